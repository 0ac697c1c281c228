/*
 * Keeps content plans for projects in an in-memory list and lets callers create, look up, edit and
 * delete them by a generated ID. Plans are immutable records, so every edit finds the plan with
 * getPlan, builds a changed copy through a with-method, and swaps it in by removing the old record
 * and appending the new one. An edited plan therefore moves to the end of the list, which also
 * changes the order getPlansForProject returns.
 */
package com.mivetix.core.creatortoolkit;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Perencanaan konten untuk creator.
 * 
 * Fitur:
 * - Rencana konten per project
 * - Section dan status rencana
 */
public class ContentPlanner {

    private static final Logger log = LoggerFactory.getLogger(ContentPlanner.class);

    // --- Properties ----------------------------------------------------------

    private final List<ContentPlan> plans = new ArrayList<>();

    // --- Constructor ---------------------------------------------------------

    public ContentPlanner() {
    }

    // --- Content Planning ----------------------------------------------------

    /**
     * Membuat rencana konten baru.
     */
    public ContentPlan createPlan(String projectId, String title, String description, String contentType) {
        // Each plan gets a random UUID string as its ID and starts as DRAFT with an empty, mutable
        // section list.
        ContentPlan plan = new ContentPlan(
                UUID.randomUUID().toString(),
                projectId,
                title,
                description,
                contentType,
                new ArrayList<>(),
                PlanStatus.DRAFT
        );
        plans.add(plan);
        log.info("Created content plan: {} for project {}", title, projectId);
        return plan;
    }

    /**
     * Mengambil plan berdasarkan ID.
     */
    public ContentPlan getPlan(String planId) {
        // Returns the first plan with a matching ID, or null when none matches; a null planId
        // matches nothing because equals(null) is false.
        return plans.stream()
                .filter(p -> p.planId().equals(planId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Mengambil semua plan untuk project.
     */
    public List<ContentPlan> getPlansForProject(String projectId) {
        // The result cannot be modified, and an unknown project yields an empty list.
        return plans.stream()
                .filter(p -> p.projectId().equals(projectId))
                .toList();
    }

    /**
     * Menambahkan section ke plan.
     */
    public void addSection(String planId, String sectionTitle) {
        ContentPlan plan = getPlan(planId);
        if (plan != null) {
            // Copies the sections before adding, so the old record's list is left as it was.
            List<String> sections = new ArrayList<>(plan.sections());
            sections.add(sectionTitle);
            // remove relies on record equality, so it drops the element getPlan just found; the
            // replacement is then appended at the end. An unknown ID falls through silently with
            // no log line.
            plans.remove(plan);
            plans.add(plan.withSections(sections));
            log.info("Added section '{}' to plan {}", sectionTitle, planId);
        }
    }

    /**
     * Mengubah status plan.
     */
    public void updateStatus(String planId, PlanStatus status) {
        ContentPlan plan = getPlan(planId);
        if (plan != null) {
            plans.remove(plan);
            plans.add(plan.withStatus(status));
            log.info("Updated plan {} status to {}", planId, status);
        }
    }

    /**
     * Menghapus plan.
     */
    public boolean deletePlan(String planId) {
        // Returns true if at least one plan had the ID and false otherwise; unlike the other edits
        // it writes no log line.
        return plans.removeIf(p -> p.planId().equals(planId));
    }

    // --- Data Classes ---------------------------------------------------------

    /**
     * Rencana konten.
     */
    public record ContentPlan(
            String planId,
            String projectId,
            String title,
            String description,
            String contentType,
            List<String> sections,
            PlanStatus status
    ) {
        /**
         * Copy with only the sections replaced; the given list is stored as passed.
         */
        public ContentPlan withSections(List<String> newSections) {
            return new ContentPlan(planId, projectId, title, description, contentType, newSections, status);
        }

        public ContentPlan withStatus(PlanStatus newStatus) {
            return new ContentPlan(planId, projectId, title, description, contentType, sections, newStatus);
        }

        public int getSectionCount() {
            return sections.size();
        }
    }

    /**
     * Status plan.
     */
    public enum PlanStatus {
        DRAFT,
        IN_PROGRESS,
        REVIEW,
        COMPLETED,
        PUBLISHED
    }
}
