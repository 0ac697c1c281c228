/*
 * Collects finished combat sessions in an in-memory list and folds them into one summary on
 * request. recordSession appends and logs each session, and getSummary recomputes every figure
 * from the whole list on each call, so nothing is cached and clear() simply empties the list.
 * Accuracy is pooled over all hits and misses, while CPS and reach are plain means of the
 * per-session averages, so each session weighs the same whatever its length.
 */
package com.mivetix.core.pvp;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CombatStats {

    private static final Logger log = LoggerFactory.getLogger(CombatStats.class);

    private final List<CombatSession> sessions = new ArrayList<>();

    public record CombatSummary(
            int totalSessions,
            int totalHits,
            int totalMisses,
            double avgAccuracy,
            double avgCps,
            double avgReach,
            int bestSessionHits,
            int worstSessionMisses,
            double totalPlayTimeSeconds
    ) {
        /**
         * Accuracy is stored as a fraction and shown as a percentage, e.g. 0.75 prints as "75.0%";
         * reach, best/worst counts and play time are not part of this line.
         */
        public String summary() {
            return String.format(
                    "Combat: %d sessions, %d hits, %d misses, %.1f%% accuracy, %.1f CPS",
                    totalSessions, totalHits, totalMisses, avgAccuracy * 100, avgCps);
        }
    }

    public void recordSession(CombatSession session) {
        sessions.add(session);
        log.info("Recorded combat session: {} hits, {} misses, accuracy={}%",
                session.hits(), session.misses(), String.format("%.1f", session.accuracy() * 100));
    }

    public CombatSummary getSummary() {
        if (sessions.isEmpty()) {
            // An empty list yields an all-zero summary, so no average is taken over no sessions.
            return new CombatSummary(0, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        int totalSessions = sessions.size();
        int totalHits = sessions.stream().mapToInt(CombatSession::hits).sum();
        int totalMisses = sessions.stream().mapToInt(CombatSession::misses).sum();

        // Pooled rather than averaged per session: 9 hits/1 miss plus 1 hit/9 misses gives 10/20 =
        // 0.5. The guard returns 0 when no session recorded any swing, avoiding 0/0.
        double avgAccuracy = totalHits + totalMisses > 0
                ? (double) totalHits / (totalHits + totalMisses) : 0;

        double avgCps = sessions.stream().mapToDouble(CombatSession::averageCps).average().orElse(0);
        double avgReach = sessions.stream().mapToDouble(CombatSession::averageReach).average().orElse(0);

        int bestSessionHits = sessions.stream().mapToInt(CombatSession::hits).max().orElse(0);
        // The largest miss count in any single session, not a total.
        int worstSessionMisses = sessions.stream().mapToInt(CombatSession::misses).max().orElse(0);

        // Each session adds its start-to-end span in seconds, e.g. 90,500 ms becomes 90.5; an end
        // before the start gives a negative span.
        double totalPlayTime = sessions.stream()
                .mapToDouble(s -> Duration.between(s.started(), s.ended()).toMillis() / 1000.0)
                .sum();

        return new CombatSummary(totalSessions, totalHits, totalMisses, avgAccuracy, avgCps, avgReach,
                bestSessionHits, worstSessionMisses, totalPlayTime);
    }

    public List<CombatSession> getSessions() {
        // Returns an unmodifiable snapshot, so callers cannot change the recorded sessions through
        // it.
        return List.copyOf(sessions);
    }

    public void clear() {
        sessions.clear();
    }
}
