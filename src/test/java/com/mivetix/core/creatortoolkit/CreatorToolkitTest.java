/*
 * Checks four creator-toolkit services separately: export presets, content plans, publishing
 * workflow stages and recording metadata. All are keyed by string ids, and the tests expect an
 * unknown id to give false, null or a silent no-op rather than an exception.
 */
package com.mivetix.core.creatortoolkit;

import com.mivetix.core.creatortoolkit.PublishingWorkflow.PublishingStage;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreatorToolkitTest {

    @Test
    void exportPresets() {
        ExportPresets presets = new ExportPresets();
        ExportPresets.ExportPreset youtube = presets.getPreset("youtube_1080p");
        assertEquals("1920x1080", youtube.getResolution());
        // The expected size goes through the same %.1f pattern, so the comparison follows the
        // default locale's decimal separator.
        assertEquals(String.format("%.1f MB", 58.59375), youtube.getEstimatedFileSize(60));

        presets.createPreset("short", new ExportPresets.ExportPreset("Short", "mp4", 1, 1, 1, 8, 0, "file://x", false));
        // Six names after one addition means five presets exist from construction.
        assertEquals(6, presets.listPresetNames().size());
        assertTrue(presets.deletePreset("short"));
        // A second delete of the same name returns false.
        assertFalse(presets.deletePreset("short"));
        assertNull(presets.getPreset("short"));
    }

    @Test
    void contentPlanning() {
        ContentPlanner planner = new ContentPlanner();
        ContentPlanner.ContentPlan plan = planner.createPlan("proj", "Episode 1", "", "video");
        planner.addSection(plan.planId(), "Intro");
        planner.updateStatus(plan.planId(), ContentPlanner.PlanStatus.REVIEW);
        // The unknown plan id is ignored, so the stored sections hold only Intro.
        planner.addSection("unknown", "Ignored");

        ContentPlanner.ContentPlan stored = planner.getPlan(plan.planId());
        assertEquals(List.of("Intro"), stored.sections());
        assertEquals(ContentPlanner.PlanStatus.REVIEW, stored.status());
        assertEquals(1, planner.getPlansForProject("proj").size());
        assertTrue(planner.deletePlan(plan.planId()));
        assertNull(planner.getPlan(plan.planId()));
    }

    @Test
    void publishingWorkflow() {
        PublishingWorkflow workflow = new PublishingWorkflow();
        // advanceStage fails before initializeWorkflow, and reverting fails at the first stage.
        assertFalse(workflow.advanceStage("proj"));
        workflow.initializeWorkflow("proj");
        assertFalse(workflow.revertStage("proj"));
        workflow.addChecklistItem("proj", "thumbnail");
        // An open checklist item does not block advancing, yet canPublish stays false.
        assertTrue(workflow.advanceStage("proj"));
        assertFalse(workflow.canPublish("proj"));

        workflow.completeChecklistItem("proj", "thumbnail");
        // Completing the item is not enough, since one more stage must be reached before
        // canPublish turns true.
        assertFalse(workflow.canPublish("proj"));
        assertTrue(workflow.advanceStage("proj"));
        assertTrue(workflow.canPublish("proj"));
        workflow.markPublished("proj");
        assertTrue(workflow.getState("proj").isPublished());
        assertTrue(workflow.advanceStage("proj"));
        // After markPublished one more advance succeeds, and after that the workflow is at its
        // last stage.
        assertFalse(workflow.advanceStage("proj"));
        assertTrue(workflow.revertStage("proj"));
        // Reverting from the last stage lands on PUBLISHED but clears the published flag.
        assertEquals(PublishingStage.PUBLISHED, workflow.getState("proj").currentStage());
        assertFalse(workflow.getState("proj").isPublished());
    }

    @Test
    void recordingMetadata() {
        RecordingMetadata recordings = new RecordingMetadata();
        RecordingMetadata.RecordingInfo info = recordings.createRecording("proj", "Run", "1.20", "world");
        recordings.updateDuration(info.recordingId(), 3725);
        recordings.addTag(info.recordingId(), "speedrun");
        recordings.addMetadata(info.recordingId(), "seed", "42");

        RecordingMetadata.RecordingInfo stored = recordings.getRecording(info.recordingId());
        // 3725 seconds are 1 hour, 2 minutes and 5 seconds, formatted with two digits per field.
        assertEquals("01:02:05", stored.formatDuration());
        assertEquals(List.of("speedrun"), stored.tags());
        assertEquals(Map.of("seed", "42"), stored.metadata());
        assertTrue(recordings.deleteRecording(info.recordingId()));
        assertFalse(recordings.deleteRecording(info.recordingId()));
    }
}
