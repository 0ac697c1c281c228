/*
 * Turns analysis results into plain-text reports and keeps every report it produces, in creation
 * order, in an in-memory history. generateReport lays out a region's header, biome and ore
 * tallies, dominant risk and one summary line per chunk; generateQuickReport writes a short header
 * for a single chunk and stores the report with no region attached. Both append to the same list,
 * which getReports copies, getLatestReport reads from the end and clearReports empties.
 */
package com.mivetix.core.worldintelligence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * 探索报告生成器。
 * <p>将世界分析结果转换为可读的报告格式，记录区域发现和生成日志。</p>
 */
public class ReportGenerator {

    private static final Logger log = LoggerFactory.getLogger(ReportGenerator.class);

    /** 已生成的报告列表。 */
    private final List<ExplorationReport> reports;

    /**
     * The history list only grows until clearReports is called, and it has no synchronisation.
     */
    public ReportGenerator() {
        this.reports = new ArrayList<>();
    }

    // ═════════════════════════════════════════════════════════════
    // 报告生成
    // ═════════════════════════════════════════════════════════════

    /**
     * 从区域分析结果生成完整的探索报告。
     *
     * @param regionAnalysis 区域分析结果
     * @param worldName      世界名称/标识
     * @return 探索报告
     */
    public ExplorationReport generateReport(AnalysisEngine.RegionAnalysis regionAnalysis, String worldName) {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Exploration Report ===\n");
        sb.append("World: ").append(worldName).append("\n");
        // The header time and the record's generatedAt come from two separate Instant.now() calls,
        // so they may differ slightly.
        sb.append("Generated: ").append(Instant.now()).append("\n");
        sb.append(String.format("Region: (%d,%d) -> (%d,%d), %d chunks\n\n",
                regionAnalysis.minX(), regionAnalysis.minZ(),
                regionAnalysis.maxX(), regionAnalysis.maxZ(),
                regionAnalysis.chunkCount()));

        // 生物群系分布
        sb.append("--- Biome Distribution ---\n");
        // Rows follow the map's iteration order; they end with %n, the platform line separator,
        // while headings use "\n".
        regionAnalysis.biomeDistribution().forEach((biome, count) ->
                sb.append(String.format("  %s: %d chunks%n", biome, count)));

        // 矿石分布
        sb.append("\n--- Ore Distribution ---\n");
        regionAnalysis.oreDistribution().forEach((ore, count) ->
                sb.append(String.format("  %s: %d deposits%n", ore, count)));

        // 风险评估
        sb.append("\n--- Risk Assessment ---\n");
        sb.append("  Dominant risk: ").append(regionAnalysis.dominantRisk()).append("\n");

        // 各区块详细信息
        sb.append("\n--- Chunk Details ---\n");
        // Chunk lines keep the order of regionAnalysis.chunks(), which is the order analyzeRegion
        // scanned them in.
        for (AnalysisEngine.WorldAnalysis chunkAnalysis : regionAnalysis.chunks()) {
            sb.append("  ").append(chunkAnalysis.summary()).append("\n");
        }

        String reportText = sb.toString();
        ExplorationReport report = new ExplorationReport(
                worldName, regionAnalysis, reportText, Instant.now());

        // Appending makes this report the one getLatestReport returns until another is generated.
        reports.add(report);

        log.info("Generated exploration report for {} ({} chunks)", worldName, regionAnalysis.chunkCount());
        return report;
    }

    /**
     * 生成简化报告（仅基础信息）。
     *
     * @param chunkData 区块数据
     * @param biome     生物群系数据
     * @return 简化报告
     */
    public ExplorationReport generateQuickReport(WorldScanner.ChunkData chunkData, BiomeAnalyzer.BiomeData biome) {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Quick Report ===\n");
        sb.append(String.format("Chunk: (%d,%d)%n", chunkData.x(), chunkData.z()));
        sb.append(String.format("Biome: %s (temp=%.1f, humidity=%.1f)%n",
                biome.biomeName(), biome.temperature(), biome.humidity()));
        // Reports the number of distinct block-count entries, not the total number of blocks.
        sb.append(String.format("Blocks: %d entries%n", chunkData.blockCounts().size()));

        String reportText = sb.toString();
        // The fixed world name "quick" and a null region mark quick reports; getChunkCount returns
        // 0 for them.
        ExplorationReport report = new ExplorationReport(
                "quick", null, reportText, Instant.now());

        reports.add(report);
        return report;
    }

    // ═════════════════════════════════════════════════════════════
    // 报告查询
    // ═════════════════════════════════════════════════════════════

    public List<ExplorationReport> getReports() {
        // Returns an unmodifiable snapshot, so later reports or a clear do not change a list
        // already handed out.
        return List.copyOf(reports);
    }

    public ExplorationReport getLatestReport() {
        // Returns null rather than throwing when no report exists.
        return reports.isEmpty() ? null : reports.get(reports.size() - 1);
    }

    public void clearReports() {
        reports.clear();
    }

    // ═════════════════════════════════════════════════════════════
    // 报告记录
    // ═════════════════════════════════════════════════════════════

    /**
     * 探索报告记录。
     */
    public record ExplorationReport(
            String worldName,
            AnalysisEngine.RegionAnalysis regionAnalysis,
            String reportText,
            Instant generatedAt) {

        public String getText() {
            return reportText;
        }

        public int getChunkCount() {
            // Null check covers quick reports, which carry no region analysis.
            return regionAnalysis != null ? regionAnalysis.chunkCount() : 0;
        }
    }
}
