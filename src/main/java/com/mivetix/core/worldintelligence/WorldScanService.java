/*
 * Gives callers two entry points that chain the analysis engine, the report generator and the
 * diagnostics. A single-chunk scan records a scan, notifies the optional adapter, analyses the
 * chunk, builds a quick report and then sends the summary and report text to the adapter. A region
 * scan records one scan, analyses the whole rectangle, builds a full report and records each
 * chunk's biome with the diagnostics, but makes no adapter calls. Both paths add to the same
 * generator's report history, which the accessors expose.
 */
package com.mivetix.core.worldintelligence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * 世界扫描服务。
 * <p>组合 AnalysisEngine + ReportGenerator + WorldDiagnostics，
 * 提供高层的世界扫描业务接口。</p>
 */
public class WorldScanService {

    private static final Logger log = LoggerFactory.getLogger(WorldScanService.class);

    private final AnalysisEngine analysisEngine;
    private final ReportGenerator reportGenerator;
    private final WorldDiagnostics diagnostics;

    /** 世界数据适配器，用于对接客户端世界状态。 */
    private WorldDataAdapter worldDataAdapter;

    public WorldScanService(AnalysisEngine analysisEngine, ReportGenerator reportGenerator,
                            WorldDiagnostics diagnostics) {
        this.analysisEngine = analysisEngine;
        this.reportGenerator = reportGenerator;
        this.diagnostics = diagnostics;
    }

    /**
     * The default wiring creates a new engine, generator and diagnostics owned by this service.
     */
    public WorldScanService() {
        this(new AnalysisEngine(), new ReportGenerator(), new WorldDiagnostics());
    }

    // ═════════════════════════════════════════════════════════════
    // 世界数据适配器
    // ═════════════════════════════════════════════════════════════

    /**
     * 设置世界数据适配器，对接客户端世界状态。
     */
    public void setWorldDataAdapter(WorldDataAdapter adapter) {
        // The adapter is optional; both scan paths check it for null before each callback, and a
        // later call replaces it.
        this.worldDataAdapter = adapter;
        log.info("World data adapter set: {}", adapter.getClass().getSimpleName());
    }

    // ═════════════════════════════════════════════════════════════
    // 区块扫描与分析
    // ═════════════════════════════════════════════════════════════

    /**
     * 执行单个区块的完整扫描和分析。
     *
     * @param x 区块 X 坐标
     * @param z 区块 Z 坐标
     * @param worldName 世界名称
     * @return 扫描和分析结果
     */
    public ScanResult scanAndAnalyze(int x, int z, String worldName) {
        // The scan is counted before any work, so a chunk whose analysis throws is still recorded.
        diagnostics.recordScan();

        // onScanStart fires before analysis, so the adapter sees the start even if analysis later
        // fails.
        if (worldDataAdapter != null) {
            worldDataAdapter.onScanStart(x, z);
        }

        AnalysisEngine.WorldAnalysis analysis = analysisEngine.analyzeChunk(x, z);

        // 生成快速报告
        ReportGenerator.ExplorationReport report = reportGenerator.generateQuickReport(
                analysis.chunk(), analysis.biome());

        // Callbacks run in a fixed order: the chunk summary first, then the quick report's text.
        if (worldDataAdapter != null) {
            worldDataAdapter.onScanComplete(x, z, analysis.summary());
            worldDataAdapter.onReportGenerated(report.getText());
        }

        // worldName is only logged here; the quick report itself is always labelled "quick".
        log.info("Scan and analysis complete for chunk ({},{}) in {}", x, z, worldName);
        return new ScanResult(analysis, report);
    }

    /**
     * 执行区域扫描并生成完整报告。
     *
     * @param x1 起始区块 X
     * @param z1 起始区块 Z
     * @param x2 结束区块 X
     * @param z2 结束区块 Z
     * @param worldName 世界名称
     * @return 完整的探索报告
     */
    public ReportGenerator.ExplorationReport scanRegionAndReport(
            int x1, int z1, int x2, int z2, String worldName) {
        // A region counts as one scan no matter how many chunks it covers.
        diagnostics.recordScan();

        AnalysisEngine.RegionAnalysis regionAnalysis = analysisEngine.analyzeRegion(x1, z1, x2, z2);

        ReportGenerator.ExplorationReport report = reportGenerator.generateReport(
                regionAnalysis, worldName);

        // 按每个区块的群系名称记录发现
        for (AnalysisEngine.WorldAnalysis chunk : regionAnalysis.chunks()) {
            // Called once per chunk, so a biome that appears in five chunks is passed five times.
            diagnostics.recordStructureFound(chunk.biome().biomeName());
        }

        log.info("Region scan and report complete for {} ({} chunks)",
                worldName, regionAnalysis.chunkCount());
        return report;
    }

    // ═════════════════════════════════════════════════════════════
    // 访问器
    // ═════════════════════════════════════════════════════════════

    public WorldDiagnostics getDiagnostics() {
        // Accessors return the live shared instances, not copies.
        return diagnostics;
    }

    public AnalysisEngine getAnalysisEngine() {
        return analysisEngine;
    }

    public ReportGenerator getReportGenerator() {
        return reportGenerator;
    }

    // ═════════════════════════════════════════════════════════════
    // 结果记录
    // ═════════════════════════════════════════════════════════════

    /**
     * 扫描和分析结果记录。
     */
    public record ScanResult(
            AnalysisEngine.WorldAnalysis analysis,
            ReportGenerator.ExplorationReport report) {}
}
