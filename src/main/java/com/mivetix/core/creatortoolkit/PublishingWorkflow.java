/*
 * Tracks a publishing stage, a checklist of open items and a published flag per project in an
 * in-memory map of immutable state records. A project must first be set up with
 * initializeWorkflow; every other call looks up its record and does nothing, or returns false or
 * null, when none exists. Stage moves follow the fixed order DRAFT, REVIEW, APPROVED, PUBLISHED,
 * ARCHIVED, one step at a time, through the two switch helpers. Each change builds a fresh record
 * and puts it in place of the old one, keeping startedAt from the first.
 */
package com.mivetix.core.creatortoolkit;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Workflow publikasi konten.
 * 
 * Fitur:
 * - Publishing checklist
 * - Review process
 */
public class PublishingWorkflow {

    private static final Logger log = LoggerFactory.getLogger(PublishingWorkflow.class);

    // --- Properties ----------------------------------------------------------

    private final Map<String, PublishingState> projectStates = new HashMap<>();

    // --- Constructor ---------------------------------------------------------

    public PublishingWorkflow() {
    }

    // --- Workflow Management -------------------------------------------------

    /**
     * Inisialisasi workflow untuk project.
     */
    public void initializeWorkflow(String projectId) {
        // Overwrites any existing state for the project, resetting stage, checklist and published
        // flag; the two Instant.now() calls may differ slightly.
        projectStates.put(projectId, new PublishingState(
                projectId,
                PublishingStage.DRAFT,
                Instant.now(),
                Instant.now(),
                new ArrayList<>(),
                false
        ));
        log.info("Initialized publishing workflow for project {}", projectId);
    }

    /**
     * Maju ke stage berikutnya.
     */
    public boolean advanceStage(String projectId) {
        PublishingState state = projectStates.get(projectId);
        if (state == null) {
            return false;
        }

        // getNextStage returns null only for ARCHIVED, the one stage that cannot advance.
        PublishingStage nextStage = getNextStage(state.currentStage());
        if (nextStage == null) {
            log.warn("Cannot advance: project {} is already at final stage", projectId);
            return false;
        }

        // The checklist and published flag carry over unchanged, so advancing from APPROVED to
        // PUBLISHED leaves isPublished as it was, and open checklist items do not block any step;
        // only markPublished sets the flag.
        projectStates.put(projectId, new PublishingState(
                projectId,
                nextStage,
                state.startedAt(),
                Instant.now(),
                state.checklist(),
                state.isPublished()
        ));

        log.info("Advanced project {} to stage: {}", projectId, nextStage);
        return true;
    }

    /**
     * Kembali ke stage sebelumnya.
     */
    public boolean revertStage(String projectId) {
        PublishingState state = projectStates.get(projectId);
        // The DRAFT check comes first, so getPreviousStage never yields null below.
        if (state == null || state.currentStage() == PublishingStage.DRAFT) {
            return false;
        }

        PublishingStage prevStage = getPreviousStage(state.currentStage());
        // Reverting always clears the published flag, even when moving from ARCHIVED back to
        // PUBLISHED; no log line is written.
        projectStates.put(projectId, new PublishingState(
                projectId,
                prevStage,
                state.startedAt(),
                Instant.now(),
                state.checklist(),
                false
        ));

        return true;
    }

    /**
     * Menambahkan item ke checklist.
     */
    public void addChecklistItem(String projectId, String item) {
        PublishingState state = projectStates.get(projectId);
        if (state != null) {
            // Copies the checklist so the previous record's list stays unchanged; duplicate items
            // are allowed and lastUpdated is left as it was.
            List<String> checklist = new ArrayList<>(state.checklist());
            checklist.add(item);
            projectStates.put(projectId, new PublishingState(
                    projectId,
                    state.currentStage(),
                    state.startedAt(),
                    state.lastUpdated(),
                    checklist,
                    state.isPublished()
            ));
        }
    }

    /**
     * Menyelesaikan item checklist.
     */
    public void completeChecklistItem(String projectId, String item) {
        PublishingState state = projectStates.get(projectId);
        if (state != null) {
            List<String> checklist = new ArrayList<>(state.checklist());
            // Removes only the first equal item; an item not on the list leaves the checklist as
            // it was.
            checklist.remove(item);
            projectStates.put(projectId, new PublishingState(
                    projectId,
                    state.currentStage(),
                    state.startedAt(),
                    state.lastUpdated(),
                    checklist,
                    state.isPublished()
            ));
        }
    }

    /**
     * Menandai project sebagai published.
     */
    public void markPublished(String projectId) {
        PublishingState state = projectStates.get(projectId);
        if (state != null) {
            // Sets stage PUBLISHED and the flag directly from any stage, without consulting
            // canPublish.
            projectStates.put(projectId, new PublishingState(
                    projectId,
                    PublishingStage.PUBLISHED,
                    state.startedAt(),
                    Instant.now(),
                    state.checklist(),
                    true
            ));
            log.info("Project {} marked as published", projectId);
        }
    }

    /**
     * Mengambil state project.
     */
    public PublishingState getState(String projectId) {
        // Returns null for a project that was never initialized.
        return projectStates.get(projectId);
    }

    /**
     * Memeriksa apakah project siap dipublish.
     */
    public boolean canPublish(String projectId) {
        PublishingState state = projectStates.get(projectId);
        // Publishing is allowed only from APPROVED with no open checklist items. An unknown
        // project gives false.
        return state != null && state.checklist().isEmpty() && 
               state.currentStage() == PublishingStage.APPROVED;
    }

    // --- Helpers -------------------------------------------------------------

    private PublishingStage getNextStage(PublishingStage current) {
        // The switch expression must cover every constant, so adding a stage needs a case here and
        // in getPreviousStage.
        return switch (current) {
            case DRAFT -> PublishingStage.REVIEW;
            case REVIEW -> PublishingStage.APPROVED;
            case APPROVED -> PublishingStage.PUBLISHED;
            case PUBLISHED -> PublishingStage.ARCHIVED;
            case ARCHIVED -> null;
        };
    }

    /**
     * DRAFT maps to null, which revertStage avoids by guarding first.
     */
    private PublishingStage getPreviousStage(PublishingStage current) {
        return switch (current) {
            case DRAFT -> null;
            case REVIEW -> PublishingStage.DRAFT;
            case APPROVED -> PublishingStage.REVIEW;
            case PUBLISHED -> PublishingStage.APPROVED;
            case ARCHIVED -> PublishingStage.PUBLISHED;
        };
    }

    // --- Data Classes ---------------------------------------------------------

    /**
     * State publikasi.
     */
    public record PublishingState(
            String projectId,
            PublishingStage currentStage,
            Instant startedAt,
            Instant lastUpdated,
            List<String> checklist,
            boolean isPublished
    ) {
        public int getChecklistSize() {
            return checklist.size();
        }
    }

    /**
     * Stage publikasi.
     */
    public enum PublishingStage {
        DRAFT,
        REVIEW,
        APPROVED,
        PUBLISHED,
        ARCHIVED
    }
}
