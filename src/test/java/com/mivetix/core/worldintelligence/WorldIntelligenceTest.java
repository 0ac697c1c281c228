/*
 * Tests the world-intelligence pipeline, where a scanner yields per-chunk block counts, analyzers
 * derive ores, biome, terrain and risk, the engine combines them per chunk and per region, and
 * reports and a scan service wrap the results for an adapter. Assertions check how outputs relate
 * to each other rather than fixed values, relying on analysis being deterministic for a given
 * coordinate.
 */
package com.mivetix.core.worldintelligence;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldIntelligenceTest {

    private final AnalysisEngine engine = new AnalysisEngine();

    @Test
    void chunkAnalysisFollowsTheChunksBlocks() {
        AnalysisEngine.WorldAnalysis analysis = engine.analyzeChunk(3, -7);
        Map<String, Long> blocks = analysis.chunk().blockCounts();

        // A chunk is 16 by 16 columns of 64 layers, so 16384 blocks.
        assertEquals(16 * 16 * 64, analysis.totalBlocks());
        long ores = analysis.ores().stream().mapToLong(ResourceAnalyzer.OreDeposit::blockCount).sum();
        assertEquals(ores, analysis.oreBlocks());
        assertEquals((double) ores / analysis.totalBlocks(), analysis.oreRatio(), 1e-12);
        for (ResourceAnalyzer.OreDeposit ore : analysis.ores()) {
            assertEquals(blocks.get(ore.oreType()), ore.blockCount());
            // Each deposit's count must equal the chunk's raw block count for that ore, and its
            // density is that count over 16384.
            assertEquals((double) ore.blockCount() / analysis.totalBlocks(), analysis.resourceDensity().get(ore.oreType()), 1e-12);
        }
        assertTrue(Set.of("low", "medium", "high").contains(analysis.riskLevel()));
        assertTrue(Set.of("aquatic", "mountainous", "arid", "frozen", "forested", "flat").contains(analysis.terrainType()));

        // Repeating the same coordinates yields an equal analysis, while the neighbouring chunk
        // yields different block counts.
        assertEquals(analysis, engine.analyzeChunk(3, -7));
        assertNotEquals(blocks, engine.analyzeChunk(4, -7).chunk().blockCounts());
    }

    @Test
    void terrainAndRiskFollowBiomeAndBlocks() {
        BiomeAnalyzer biomes = new BiomeAnalyzer();
        WorldScanner scanner = new WorldScanner();
        int oceans = 0;
        int calmPlains = 0;
        // Scanning 200 chunks along x at z 0 is wide enough that both oceans and calm plains
        // appear, which the final assertion requires.
        for (int x = 0; x < 200; x++) {
            String biome = biomes.analyze(x, 0).biomeName();
            if (biome.equals("ocean")) {
                oceans++;
                assertEquals("aquatic", biomes.classifyTerrain(x, 0));
                assertTrue(Set.of("medium", "high").contains(biomes.riskAssessment(x, 0)));
            }
            // Plains with fewer than 25 lava blocks are expected to rate low risk and flat
            // terrain.
            if (biome.equals("plains") && scanner.scanChunk(x, 0).blockCounts().get("lava") < 25) {
                calmPlains++;
                assertEquals("low", biomes.riskAssessment(x, 0));
                assertEquals("flat", biomes.classifyTerrain(x, 0));
            }
        }
        assertTrue(oceans > 0 && calmPlains > 0);
    }

    @Test
    void regionAnalysisOverNormalizedBounds() {
        // The corners are given reversed; the engine is expected to normalise them to 0,0 through
        // 2,1, and inclusive bounds give 3 by 2, so 6 chunks.
        AnalysisEngine.RegionAnalysis region = engine.analyzeRegion(2, 1, 0, 0);
        assertEquals(6, region.chunkCount());
        assertEquals(List.of(0, 0, 2, 1), List.of(region.minX(), region.minZ(), region.maxX(), region.maxZ()));
        // Every chunk adds exactly one biome entry, so the distribution totals 6.
        assertEquals(6, region.biomeDistribution().values().stream().mapToInt(Integer::intValue).sum());
        int deposits = region.chunks().stream().mapToInt(c -> c.ores().size()).sum();
        // The ore distribution counts deposits per chunk, not ore blocks.
        assertEquals(deposits, region.oreDistribution().values().stream().mapToInt(Integer::intValue).sum());
        // The dominant risk must be a most frequent level among the chunks; a tie with another
        // level still passes.
        long dominantCount = region.chunks().stream().filter(c -> c.riskLevel().equals(region.dominantRisk())).count();
        assertTrue(region.chunks().stream().allMatch(c ->
                region.chunks().stream().filter(o -> o.riskLevel().equals(c.riskLevel())).count() <= dominantCount));
    }

    @Test
    void reports() {
        ReportGenerator reports = new ReportGenerator();
        // Bounds 0,0 to 1,1 are inclusive, giving 4 chunks.
        ReportGenerator.ExplorationReport full = reports.generateReport(engine.analyzeRegion(0, 0, 1, 1), "overworld");
        assertTrue(full.getText().contains("World: overworld"));
        assertTrue(full.getText().contains("4 chunks"));
        assertEquals(4, full.getChunkCount());

        AnalysisEngine.WorldAnalysis chunk = engine.analyzeChunk(5, 5);
        ReportGenerator.ExplorationReport quick = reports.generateQuickReport(chunk.chunk(), chunk.biome());
        assertTrue(quick.getText().contains("Chunk: (5,5)"));
        assertTrue(quick.getText().contains("Biome: " + chunk.biome().biomeName()));
        // A quick report covers one chunk yet carries a chunk count of 0.
        assertEquals(0, quick.getChunkCount());
        // Both reports are retained in order, the quick one last, until cleared.
        assertEquals(quick, reports.getLatestReport());
        assertEquals(2, reports.getReports().size());
        reports.clearReports();
        assertNull(reports.getLatestReport());
    }

    @Test
    void scanServiceTellsTheAdapterAndCounts() {
        WorldScanService service = new WorldScanService();
        List<String> calls = new ArrayList<>();
        // The adapter records each callback as a string so order and content can be compared.
        service.setWorldDataAdapter(new WorldDataAdapter() {
            @Override public void onScanStart(int x, int z) { calls.add("start " + x + "," + z); }
            @Override public void onScanComplete(int x, int z, String description) { calls.add("complete " + description); }
            @Override public void onReportGenerated(String reportText) { calls.add("report " + reportText); }
            @Override public String getWorldName() { return "overworld"; }
        });

        WorldScanService.ScanResult result = service.scanAndAnalyze(1, 2, "overworld");
        assertEquals(List.of("start 1,2", "complete " + result.analysis().summary(), "report " + result.report().getText()), calls);

        service.scanRegionAndReport(0, 0, 1, 0, "overworld");
        // The region scan is expected to add no adapter calls, leaving the three from the single
        // scan.
        assertEquals(3, calls.size());
        assertEquals(2, service.getDiagnostics().scanCount());
        // Both scans count toward diagnostics, and the structure counts likewise total 2.
        assertEquals(2, service.getDiagnostics().structureCounts().values().stream().mapToLong(Long::longValue).sum());
    }
}
