/*
 * Covers the building package. BlueprintSystem saves, searches, deletes and reloads blueprints
 * from a text file. StructureGenerator turns a blueprint's box and material list into block
 * placements, either whole or one layer at a time. MaterialCalculator compares material needs
 * against MaterialManager stock, for one blueprint or several.
 */
package com.mivetix.core.building;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildingTest {

    private static Blueprint blueprint(String id, String name, int w, int h, int d, Map<String, Integer> materials) {
        // Only id, name, size and materials vary. The other constructor fields are fixed, since
        // none of these tests depend on them.
        return new Blueprint(id, name, "steve", "1.20", w, h, d, materials, "schem");
    }

    @Test
    void blueprintsPersist(@TempDir Path dir) {
        // The parent directory bp does not exist yet, so saving has to create it.
        Path file = dir.resolve("bp/blueprints.txt");
        BlueprintSystem system = new BlueprintSystem(file);
        system.saveBlueprint(blueprint("hut", "Small Hut", 3, 2, 3, Map.of("oak_planks", 12, "glass", 4)));
        system.saveBlueprint(blueprint("tower", "Stone Tower", 2, 8, 2, Map.of("stone", 30)));
        // A name and author containing | and % must survive the write and the reload unchanged.
        system.saveBlueprint(new Blueprint("gate", "Gate | 100%", "ann|bo", "1.20", 1, 1, 1, Map.of(), "schem"));

        // The search ignores case, and STONE matches only the tower.
        assertEquals(List.of("tower"), system.searchBlueprints("STONE").stream().map(Blueprint::blueprintId).toList());
        assertTrue(system.deleteBlueprint("tower"));
        assertFalse(system.deleteBlueprint("tower"));

        // A fresh instance reads the same file. It must not see tower, so a delete has to rewrite
        // the file and not only change memory.
        BlueprintSystem reloaded = new BlueprintSystem(file);
        reloaded.loadFromDisk();
        assertEquals(2, reloaded.count());
        assertEquals(system.loadBlueprint("hut"), reloaded.loadBlueprint("hut"));
        assertEquals(system.loadBlueprint("gate"), reloaded.loadBlueprint("gate"));
        assertNull(reloaded.loadBlueprint("tower"));
    }

    @Test
    void structureAndLayerGeneration() {
        Map<String, Integer> materials = new LinkedHashMap<>();
        materials.put("stone", 10);
        materials.put("glass", 2);
        Blueprint hut = blueprint("hut", "Hut", 2, 3, 2, materials);
        StructureGenerator generator = new StructureGenerator();

        // A 2 × 3 × 2 box holds 12 blocks, filled by exactly the 10 stone and 2 glass. The last
        // placement is the origin plus (w−1, h−1, d−1) = (101, 66, −4).
        StructureGenerator.GeneratedStructure structure = generator.generate(hut, 100, 64, -5);
        assertEquals(12, structure.getTotalBlocks());
        assertEquals(12, structure.getBlockCount("stone") + structure.getBlockCount("glass"));
        StructureGenerator.BlockPlacement last = structure.placements().get(11);
        assertEquals(List.of(101, 66, -4), List.of(last.x(), last.y(), last.z()));

        // Layer 1 is a single y-slice of 2 × 2 = 4 blocks at relative y 1. Layer 3 lies past the
        // top, since height 3 gives layers 0 to 2, so it is empty.
        StructureGenerator.GeneratedStructure layer = generator.generateLayer(hut, 1, 0, 0, 0);
        assertEquals(4, layer.getTotalBlocks());
        assertTrue(layer.placements().stream().allMatch(p -> p.y() == 1));
        assertEquals(0, generator.generateLayer(hut, 3, 0, 0, 0).getTotalBlocks());
    }

    @Test
    void materialsAgainstStock() {
        MaterialManager stock = new MaterialManager();
        stock.setAvailable("glass", 60);
        stock.setAvailable("stone", 130);
        MaterialCalculator calculator = new MaterialCalculator(stock);
        Blueprint a = blueprint("a", "A", 1, 1, 1, Map.of("glass", 40, "stone", 100, "gold", 3));
        Blueprint b = blueprint("b", "B", 1, 1, 1, Map.of("glass", 40));

        // Stock has 60 glass and 130 stone, so 40 glass and 100 stone fit, while 3 gold are wholly
        // missing.
        MaterialCalculator.MaterialCalculationResult single = calculator.calculate(a);
        assertFalse(single.canBuild());
        assertEquals(List.of("gold x3"), single.getMissingMaterials());
        // Stacks round up by 64: glass 40 → 1, stone 100 → 2, gold 3 → 1.
        assertEquals(Map.of("glass", 1, "stone", 2, "gold", 1), calculator.calculateStacksNeeded(a));

        // Needs add up across blueprints before the comparison: glass 40 + 40 = 80 against 60
        // leaves 20 missing. Adding gold's 3 gives a total of 23.
        MaterialCalculator.MaterialCalculationResult combined = calculator.calculateForMultiple(List.of(a, b));
        assertEquals(20, combined.missing().get("glass"));
        assertEquals(23, combined.totalMissing());
        // Exactly 64 stone against 130 is enough; a need equal to or under stock counts as
        // available.
        assertTrue(calculator.calculate(blueprint("c", "C", 1, 1, 1, Map.of("stone", 64))).canBuild());
    }
}
