/*
 * Builds a combined picture of one chunk, or of a rectangle of chunks, by calling the scanner and
 * the three analyzers with the same chunk coordinates and folding their outputs into immutable
 * result records. analyzeChunk runs the scan, biome, resource, spawn, risk and terrain queries,
 * then derives block totals and an ore ratio from the scanned block counts. analyzeRegion calls
 * analyzeChunk for every chunk in the rectangle and tallies biomes, ore deposits and the most
 * frequent risk level. The engine keeps no state between calls beyond its four collaborators.
 */
package com.mivetix.core.worldintelligence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 世界分析引擎。
 * <p>整合世界扫描器、生物群系分析器、资源分析器和结构检测器，
 * 对区块和区域进行综合分析。</p>
 */
public class AnalysisEngine {

    private static final Logger log = LoggerFactory.getLogger(AnalysisEngine.class);

    private final WorldScanner scanner;
    private final BiomeAnalyzer biomeAnalyzer;
    private final ResourceAnalyzer resourceAnalyzer;
    private final StructureDetector structureDetector;

    /**
     * Collaborators are stored as given, with no null checks, so a null one fails only when
     * analyzeChunk first uses it.
     */
    public AnalysisEngine(WorldScanner scanner, BiomeAnalyzer biomeAnalyzer,
                          ResourceAnalyzer resourceAnalyzer, StructureDetector structureDetector) {
        this.scanner = scanner;
        this.biomeAnalyzer = biomeAnalyzer;
        this.resourceAnalyzer = resourceAnalyzer;
        this.structureDetector = structureDetector;
    }

    /**
     * Gives each engine its own fresh scanner and analyzers rather than shared ones.
     */
    public AnalysisEngine() {
        this(new WorldScanner(), new BiomeAnalyzer(), new ResourceAnalyzer(), new StructureDetector());
    }

    // ═════════════════════════════════════════════════════════════
    // 区块分析
    // ═════════════════════════════════════════════════════════════

    /**
     * 分析单个区块的综合结果。
     *
     * @param x 区块 X 坐标
     * @param z 区块 Z 坐标
     * @return 综合分析结果
     */
    public WorldAnalysis analyzeChunk(int x, int z) {
        // 扫描区块
        WorldScanner.ChunkData chunkData = scanner.scanChunk(x, z);

        // 分析生物群系
        BiomeAnalyzer.BiomeData biomeData = biomeAnalyzer.analyze(x, z);

        // 分析资源
        Map<String, Double> resourceDensity = resourceAnalyzer.analyzeResourceDensity(x, z);
        // Every collaborator call gets the same (x, z), so the results describe one chunk but come
        // from independent calls.
        List<ResourceAnalyzer.OreDeposit> ores = resourceAnalyzer.findOres(x, z);
        ResourceAnalyzer.SpawnData spawnData = resourceAnalyzer.spawnAnalysis(x, z);

        // 计算区块统计
        long totalBlocks = chunkData.blockCounts().values().stream().mapToLong(Long::longValue).sum();
        // Counts blocks whose key contains the case-sensitive substring "ore" anywhere, summing
        // their counts rather than counting distinct keys.
        long oreBlocks = chunkData.blockCounts().entrySet().stream()
                .filter(e -> e.getKey().contains("ore"))
                .mapToLong(Map.Entry::getValue)
                .sum();
        // Guards an empty chunk against division by zero; for example, 12 ore blocks out of 400
        // gives 0.03.
        double oreRatio = totalBlocks > 0 ? (double) oreBlocks / totalBlocks : 0.0;

        // 风险评估
        String riskLevel = biomeAnalyzer.riskAssessment(x, z);
        String terrainType = biomeAnalyzer.classifyTerrain(x, z);

        WorldAnalysis analysis = new WorldAnalysis(
                chunkData, biomeData, resourceDensity, ores, spawnData,
                totalBlocks, oreBlocks, oreRatio, riskLevel, terrainType);

        log.info("Analyzed chunk ({},{}): biome={}, ores={}, risk={}",
                x, z, biomeData.biomeName(), ores.size(), riskLevel);
        return analysis;
    }

    // ═════════════════════════════════════════════════════════════
    // 区域分析
    // ═════════════════════════════════════════════════════════════

    /**
     * 分析一个区域范围内的所有区块。
     *
     * @param x1 起始 X
     * @param z1 起始 Z
     * @param x2 终止 X
     * @param z2 终止 Z
     * @return 区域分析结果
     */
    public RegionAnalysis analyzeRegion(int x1, int z1, int x2, int z2) {
        // Accumulators are local to one call, so separate region analyses never share tallies.
        List<WorldAnalysis> chunkAnalyses = new ArrayList<>();
        Map<String, Integer> biomeCount = new HashMap<>();
        Map<String, Integer> oreCount = new HashMap<>();
        List<String> riskLevels = new ArrayList<>();

        // Normalising the corners makes the bounds order-independent; (3,5) to (1,4) covers x 1..3
        // and z 4..5.
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);

        // Both bounds are inclusive, so the example above yields 3 × 2 = 6 chunk analyses, in
        // x-major order with z varying fastest.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                WorldAnalysis analysis = analyzeChunk(x, z);
                chunkAnalyses.add(analysis);

                // 统计群系分布
                biomeCount.merge(analysis.biome().biomeName(), 1, Integer::sum);

                // 统计风险等级
                riskLevels.add(analysis.riskLevel());

                // 统计矿石分布
                for (ResourceAnalyzer.OreDeposit ore : analysis.ores()) {
                    // Tallies deposits, not blocks: each OreDeposit entry adds one to its ore
                    // type.
                    oreCount.merge(ore.oreType(), 1, Integer::sum);
                }
            }
        }

        // 确定主导风险等级
        String dominantRisk = riskLevels.stream()
                .max(Comparator.comparingInt(r -> (int) riskLevels.stream().filter(r::equals).count()))
                .orElse("unknown");

        // dominantRisk is the most frequent level, found by recounting the list for each element,
        // which is quadratic in the chunk count; on a tie Stream.max keeps the earliest level in
        // scan order.
        RegionAnalysis region = new RegionAnalysis(
                chunkAnalyses, biomeCount, oreCount, dominantRisk,
                minX, minZ, maxX, maxZ, chunkAnalyses.size());

        // Logs the coordinates as passed in, not the normalised bounds stored in the result.
        log.info("Analyzed region ({},{})->({},{}): {} chunks, dominant risk={}",
                x1, z1, x2, z2, chunkAnalyses.size(), dominantRisk);
        return region;
    }

    // ═════════════════════════════════════════════════════════════
    // 分析结果记录
    // ═════════════════════════════════════════════════════════════

    /**
     * 单个区块的综合分析结果。
     */
    public record WorldAnalysis(
            WorldScanner.ChunkData chunk,
            BiomeAnalyzer.BiomeData biome,
            Map<String, Double> resourceDensity,
            List<ResourceAnalyzer.OreDeposit> ores,
            ResourceAnalyzer.SpawnData spawnData,
            long totalBlocks,
            long oreBlocks,
            double oreRatio,
            String riskLevel,
            String terrainType) {

        /**
         * 返回分析摘要的文本描述。
         */
        public String summary() {
            // The ratio is scaled to a percentage with one decimal, so 0.03 prints as "3.0%".
            return String.format(
                    "Chunk(%d,%d): biome=%s, terrain=%s, risk=%s, totalBlocks=%d, "
                            + "oreBlocks=%d (%.1f%%), ores=%d",
                    chunk.x(), chunk.z(), biome.biomeName(), terrainType, riskLevel,
                    totalBlocks, oreBlocks, oreRatio * 100, ores.size());
        }
    }

    /**
     * 区域分析结果记录。
     */
    public record RegionAnalysis(
            List<WorldAnalysis> chunks,
            Map<String, Integer> biomeDistribution,
            Map<String, Integer> oreDistribution,
            String dominantRisk,
            int minX, int minZ, int maxX, int maxZ,
            int chunkCount) {

        /**
         * Biomes print through the map's own toString, so their order is whatever the map yields.
         */
        public String summary() {
            return String.format(
                    "Region(%d,%d)->(%d,%d): %d chunks, biomes=%s, dominantRisk=%s",
                    minX, minZ, maxX, maxZ, chunkCount, biomeDistribution, dominantRisk);
        }
    }
}
