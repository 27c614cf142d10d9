/*
 * Defines three NeoForge config specs (server, startup and client) in one static initializer and
 * records each defined value in a string-keyed map under the same dotted path it has in the config
 * file. Callers read settings by path through value, flag, allowedSide, startup, startupInt,
 * clientFlag and clientInt, or through the named helpers that wrap value. Every reader first asks
 * whether the owning spec is loaded and falls back to the value's declared default otherwise, so
 * code that runs before config load still gets consistent numbers. Tier helpers clamp an upgrade
 * level to 0..4 and build the matching "tiers.<name>." key. The client loading handler runs two
 * one-time preview migrations, tracked by two version integers, and saves the client file only
 * when one of them changed something.
 */
package dev.valdavik;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Indexed config facade with default fallbacks before config load. */
public final class ModConfig {
    /**
     * Built from builder b and holding every world-restart machine, performance, storage, filter,
     * compatibility and teleporter value; value, flag, allowedSide and replacementState all check
     * its isLoaded state before reading.
     */
    public static final ModConfigSpec SERVER_SPEC;
    /**
     * Holds block hardness/resistance doubles and item stack sizes, read back through startup and
     * startupInt; these entries carry no worldRestart marker.
     */
    public static final ModConfigSpec STARTUP_SPEC;
    /**
     * Holds the survey preview settings; onClientConfigLoading acts only on events for this exact
     * instance, and setClientFlag writes only while it is loaded.
     */
    public static final ModConfigSpec CLIENT_SPEC;
    /**
     * Server integer values keyed by their full config path, so the map key and the defined path
     * are identical strings; value() reads this map without a null check, so callers must pass a
     * key that was put here.
     */
    private static final Map<String, ModConfigSpec.IntValue> INTS = new LinkedHashMap<>();
    /**
     * Server booleans keyed by path, read by flag() and exposed raw through booleanSetting().
     */
    private static final Map<String, ModConfigSpec.BooleanValue> FLAGS = new LinkedHashMap<>();
    /**
     * Side-access modes; every entry is defined with a validator that accepts only the four
     * strings allowedSide switches on.
     */
    private static final Map<String, ModConfigSpec.ConfigValue<String>> SIDES = new LinkedHashMap<>();
    /**
     * Startup integers (item stack sizes), kept apart from STARTUP because those are doubles.
     */
    private static final Map<String, ModConfigSpec.IntValue> STARTUP_INTS = new LinkedHashMap<>();
    /**
     * Startup doubles for block hardness and resistance; startup() narrows them to float.
     */
    private static final Map<String, ModConfigSpec.DoubleValue> STARTUP = new LinkedHashMap<>();
    /**
     * Client booleans; the migration handler writes several of these by key, so renaming a key
     * here must be mirrored there.
     */
    private static final Map<String, ModConfigSpec.BooleanValue> CLIENT_FLAGS = new LinkedHashMap<>();
    /**
     * Client integers for preview geometry and budgets, read by clientInt().
     */
    private static final Map<String, ModConfigSpec.IntValue> CLIENT_INTS = new LinkedHashMap<>();
    /**
     * Block id string for dirt replacement, defined without a validator; replacementState parses
     * it on each call and falls back to dirt.
     */
    private static final ModConfigSpec.ConfigValue<String> REPLACEMENT;

    /**
     * Migration marker in the range 0..1: 0 means the style reset in onClientConfigLoading has not
     * run yet, 1 means it has; it is outside CLIENT_INTS, so clientInt cannot reach it.
     */
    private static final ModConfigSpec.IntValue PREVIEW_STYLE_VERSION;
    /**
     * Second migration marker, 0..1, gating the one-time enabling of held miner/harvester
     * previews.
     */
    private static final ModConfigSpec.IntValue PLACEMENT_PREVIEW_VERSION;

    static {
        // Every server entry below chains comment(), worldRestart() and a define call on this
        // builder; comment() applies to the very next define, so the order within each chain
        // matters.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Pattern for each integer: defineInRange(path, default, min, max); here the default is
        // 20,000,000 FE and the ceiling 2,000,000,000 stays below Integer.MAX_VALUE, leaving
        // headroom for int arithmetic on the buffer.
        INTS.put("miner.energyCapacity", b.comment("Internal FE buffer. Lowering preserves existing FE.").worldRestart().defineInRange("miner.energyCapacity", 20_000_000, 1, 2_000_000_000));
        INTS.put("miner.energyInputLimit", b.comment("Maximum FE accepted by one insertion call.").worldRestart().defineInRange("miner.energyInputLimit", 20_000_000, 0, 2_000_000_000));
        INTS.put("miner.tankCapacity", b.comment("mB per internal tank. Existing excess remains drainable.").worldRestart().defineInRange("miner.tankCapacity", 32_000, 1, 2_000_000_000));
        // Minimum 1 keeps this usable as a divisor; the default of 60 ticks is the per-cycle base
        // that tiers.*.speedOperationsPerCycle is measured against.
        INTS.put("miner.baseOperationTicks", b.comment("Ticks per base mining operation. Also the denominator for speed contributions.").worldRestart().defineInRange("miner.baseOperationTicks", 60, 1, 12_000));
        INTS.put("miner.baseEnergyCost", b.comment("FE per productive mining tick before speed/efficiency.").worldRestart().defineInRange("miner.baseEnergyCost", 500, 0, 100_000_000));
        INTS.put("miner.extraEnergyPerSpeed", b.comment("Additional FE per extra operation per tick from speed upgrades.").worldRestart().defineInRange("miner.extraEnergyPerSpeed", 100, 0, 1_000_000));
        INTS.put("miner.speedUpgradeLimit", b.comment("Maximum active speed upgrades.").worldRestart().defineInRange("miner.speedUpgradeLimit", 8, 1, 64));
        INTS.put("miner.efficiencyUpgradeLimit", b.comment("Maximum active efficiency upgrades.").worldRestart().defineInRange("miner.efficiencyUpgradeLimit", 8, 1, 64));
        INTS.put("miner.areaUpgradeLimit", b.comment("Maximum active Size Upgrades.").worldRestart().defineInRange("miner.areaUpgradeLimit", 8, 1, 64));
        // Capped at 2 so base tank plus expansions never exceeds three tanks.
        INTS.put("miner.tankExpansionLimit", b.comment("Additional active tanks; geometry supports three total.").worldRestart().defineInRange("miner.tankExpansionLimit", 2, 0, 2));
        INTS.put("miner.sourceFluidAmount", b.comment("mB recovered from a standalone source fluid block.").worldRestart().defineInRange("miner.sourceFluidAmount", 1000, 1, 1_000_000));
        INTS.put("miner.sandPerBlock", b.comment("Sand Crusher output per solid block.").worldRestart().defineInRange("miner.sandPerBlock", 1, 1, 64));
        INTS.put("miner.gravelPerBlock", b.comment("Gravel Crusher output per solid block.").worldRestart().defineInRange("miner.gravelPerBlock", 1, 1, 64));
        INTS.put("miner.outputInterval", b.comment("Ticks between automatic neighbor pushes.").worldRestart().defineInRange("miner.outputInterval", 5, 1, 12_000));
        INTS.put("miner.itemOutputLimit", b.comment("Total items pushed per automatic transfer cycle.").worldRestart().defineInRange("miner.itemOutputLimit", 64, 0, 1_000_000));
        INTS.put("miner.fluidOutputLimit", b.comment("mB pushed per internal tank per transfer cycle.").worldRestart().defineInRange("miner.fluidOutputLimit", 1000, 0, 2_000_000_000));

        // Performance budgets share the INTS map and are read through value() like any machine
        // setting.
        INTS.put("performance.scanStepsPerTick", b.comment("Seek iterations per miner tick. High values can cause lag.").worldRestart().defineInRange("performance.scanStepsPerTick", 32_768, 1, 1_048_576));
        INTS.put("performance.newChunksPerTick", b.comment("Previously unloaded target chunks requested per miner tick.").worldRestart().defineInRange("performance.newChunksPerTick", 1, 1, 16));
        INTS.put("performance.startupChunksPerTick", b.comment("Target chunks surveyed per startup tick.").worldRestart().defineInRange("performance.startupChunksPerTick", 1, 1, 16));

        // Processor settings: its water and lava costs have minimum 1, while energy cost may be 0.
        INTS.put("processor.energyCapacity", b.comment("Internal FE buffer; stored excess is retained.").worldRestart().defineInRange("processor.energyCapacity", 100_000, 1, 2_000_000_000));
        INTS.put("processor.tankCapacity", b.comment("mB in each dedicated water/lava tank.").worldRestart().defineInRange("processor.tankCapacity", 32_000, 1, 2_000_000_000));
        INTS.put("processor.recipeTicks", b.comment("Productive ticks per recipe.").worldRestart().defineInRange("processor.recipeTicks", 60, 1, 12_000));
        INTS.put("processor.energyCost", b.comment("FE consumed per completed recipe.").worldRestart().defineInRange("processor.energyCost", 500, 0, 100_000_000));
        INTS.put("processor.waterCost", b.comment("mB water consumed per completed recipe.").worldRestart().defineInRange("processor.waterCost", 1000, 1, 2_000_000_000));
        INTS.put("processor.lavaCost", b.comment("mB lava consumed per completed recipe.").worldRestart().defineInRange("processor.lavaCost", 1000, 1, 2_000_000_000));
        INTS.put("processor.outputInterval", b.comment("Ticks between output pushes.").worldRestart().defineInRange("processor.outputInterval", 5, 1, 12_000));
        INTS.put("processor.outputLimit", b.comment("Maximum items automatically pushed per transfer cycle.").worldRestart().defineInRange("processor.outputLimit", 64, 0, 1_000_000));
        INTS.put("processor.obsidianPerRecipe", b.comment("Obsidian produced per completed recipe.").worldRestart().defineInRange("processor.obsidianPerRecipe", 1, 1, 64));

        // Mill settings; the minimum and maximum dust yields are reconciled later by millMaxYield
        // rather than validated against each other here.
        INTS.put("mill.energyCapacity", b.comment("Internal FE buffer; stored excess is retained.").worldRestart().defineInRange("mill.energyCapacity", 100_000, 1, 2_000_000_000));
        INTS.put("mill.recipeTicks", b.comment("Productive ticks per raw material.").worldRestart().defineInRange("mill.recipeTicks", 100, 1, 12_000));
        INTS.put("mill.energyCost", b.comment("FE consumed per completed raw material.").worldRestart().defineInRange("mill.energyCost", 1000, 0, 100_000_000));
        INTS.put("mill.minimumDustYield", b.comment("Minimum dust output per raw material.").worldRestart().defineInRange("mill.minimumDustYield", 1, 1, 64));
        // Range checking is per value only, so this can be configured below minimumDustYield;
        // millMaxYield returns the larger of the two.
        INTS.put("mill.maximumDustYield", b.comment("Maximum dust output per raw material; never below minimum.").worldRestart().defineInRange("mill.maximumDustYield", 4, 1, 64));
        INTS.put("mill.unsupportedRetryTicks", b.comment("Ticks before retrying an unsupported raw-ore input. Input changes retry immediately.").worldRestart().defineInRange("mill.unsupportedRetryTicks", 20, 1, 12_000));
        INTS.put("mill.outputInterval", b.comment("Ticks between automatic output pushes.").worldRestart().defineInRange("mill.outputInterval", 5, 1, 12_000));
        INTS.put("mill.outputLimit", b.comment("Maximum items pushed per automatic transfer cycle.").worldRestart().defineInRange("mill.outputLimit", 64, 0, 1_000_000));

        // Smelter group; speed, efficiency and size settings for it are added by the loops further
        // down.
        INTS.put("smelter.energyCapacity", b.comment("Internal smelter FE buffer; stored overflow is preserved.").worldRestart().defineInRange("smelter.energyCapacity", 100_000, 1, 2_000_000_000));
        INTS.put("smelter.recipeTicks", b.comment("Base productive ticks per smelting batch, in either fuel or electric mode.").worldRestart().defineInRange("smelter.recipeTicks", 100, 1, 12_000));
        INTS.put("smelter.energyCost", b.comment("FE charged per completed recipe before efficiency.").worldRestart().defineInRange("smelter.energyCost", 1000, 0, 100_000_000));
        INTS.put("smelter.unsupportedRetryTicks", b.comment("Ticks before retrying unsupported identical input; new input retries immediately.").worldRestart().defineInRange("smelter.unsupportedRetryTicks", 20, 1, 12_000));
        INTS.put("smelter.outputInterval", b.comment("Ticks between bounded automatic smelter output pushes.").worldRestart().defineInRange("smelter.outputInterval", 5, 1, 12_000));
        INTS.put("smelter.outputLimit", b.comment("Maximum smelted items pushed per automatic cycle.").worldRestart().defineInRange("smelter.outputLimit", 64, 0, 1_000_000));

        // Compactor group; its speed and efficiency upgrade settings also come from the shared
        // loop below.
        INTS.put("compactor.energyCapacity", b.comment("Internal compactor FE buffer; stored overflow is preserved.").worldRestart().defineInRange("compactor.energyCapacity", 100_000, 1, 2_000_000_000));
        INTS.put("compactor.recipeTicks", b.comment("Base productive ticks per completed compaction batch.").worldRestart().defineInRange("compactor.recipeTicks", 100, 1, 12_000));
        INTS.put("compactor.energyCost", b.comment("FE charged once per completed batch, before efficiency.").worldRestart().defineInRange("compactor.energyCost", 1000, 0, 100_000_000));
        INTS.put("compactor.ironPlateInputCount", b.comment("Iron ingots consumed per compressed iron plate batch.").worldRestart().defineInRange("compactor.ironPlateInputCount", 4, 1, 64));
        INTS.put("compactor.diamondPlateInputCount", b.comment("Diamonds consumed per compressed diamond plate batch.").worldRestart().defineInRange("compactor.diamondPlateInputCount", 4, 1, 64));
        INTS.put("compactor.plateOutputCount", b.comment("Plates produced per compaction batch; pending batches retain their saved counts.").worldRestart().defineInRange("compactor.plateOutputCount", 1, 1, 64));
        INTS.put("compactor.outputInterval", b.comment("Ticks between bounded automatic output pushes.").worldRestart().defineInRange("compactor.outputInterval", 5, 1, 12_000));
        INTS.put("compactor.outputLimit", b.comment("Maximum items pushed per automatic output cycle.").worldRestart().defineInRange("compactor.outputLimit", 64, 0, 1_000_000));

        // Harvester group, the largest block of server integers, covering energy, hoe wear,
        // scanning, crop cache, fertilizer, irrigation, output and area.
        INTS.put("harvester.energyCapacity", b.comment("Internal FE buffer; stored excess is preserved.").worldRestart().defineInRange("harvester.energyCapacity", 100_000, 1, 2_000_000_000));
        INTS.put("harvester.hoeDamagePerOperation", b.comment("Durability charged to the installed hoe after each committed planting or harvest/replant operation; Unbreaking applies.").worldRestart().defineInRange("harvester.hoeDamagePerOperation", 1, 0, 1024));
        INTS.put("harvester.operationTicks", b.comment("Base productive ticks per planting or harvesting operation.").worldRestart().defineInRange("harvester.operationTicks", 40, 1, 12_000));
        INTS.put("harvester.energyCost", b.comment("Base FE per productive operation before efficiency.").worldRestart().defineInRange("harvester.energyCost", 250, 0, 100_000_000));
        INTS.put("harvester.minimumEnergyCost", b.comment("Minimum FE per operation after efficiency.").worldRestart().defineInRange("harvester.minimumEnergyCost", 50, 0, 100_000_000));
        INTS.put("harvester.efficiencyReduction", b.comment("FE reduction per tier-weighted efficiency upgrade.").worldRestart().defineInRange("harvester.efficiencyReduction", 25, 0, 100_000_000));
        // Scan budgets throughout are per tick and bounded to 4096 or less, limiting work done in
        // a single server tick.
        INTS.put("harvester.scanStepsPerTick", b.comment("Maximum new crop positions inspected per tick; scanning continues while an operation is waiting.").worldRestart().defineInRange("harvester.scanStepsPerTick", 128, 1, 4096));
        INTS.put("harvester.cropRecheckTicks", b.comment("Minimum ticks between revisits to known crops; does not change crop growth speed.").worldRestart().defineInRange("harvester.cropRecheckTicks", 4, 1, 12_000));
        INTS.put("harvester.cropRechecksPerTick", b.comment("Maximum cached crop positions revisited per tick, independent of the discovery scan.").worldRestart().defineInRange("harvester.cropRechecksPerTick", 64, 1, 4096));
        INTS.put("harvester.cropCacheSize", b.comment("Maximum crop positions remembered for fast maturity checks per harvester.").worldRestart().defineInRange("harvester.cropCacheSize", 4096, 1, 65_536));
        INTS.put("harvester.fertilizerIntervalTicks", b.comment("Ticks between FE-only fertilizer work cycles; independent of Speed/Efficiency Upgrades.").worldRestart().defineInRange("harvester.fertilizerIntervalTicks", 20, 1, 12_000));
        INTS.put("harvester.fertilizerEnergyCost", b.comment("FE per valid fertilizer attempt. Normal bonemeal success chance applies; no fertilizer input is needed.").worldRestart().defineInRange("harvester.fertilizerEnergyCost", 250, 0, 100_000_000));
        INTS.put("harvester.fertilizerAttemptsPerCycle", b.comment("Maximum valid crop fertilizer attempts per work cycle.").worldRestart().defineInRange("harvester.fertilizerAttemptsPerCycle", 4, 1, 64));
        INTS.put("harvester.fertilizerScanStepsPerCycle", b.comment("Maximum plot positions inspected per fertilizer cycle; does not request target chunks.").worldRestart().defineInRange("harvester.fertilizerScanStepsPerCycle", 64, 1, 4096));
        INTS.put("harvester.irrigationIntervalTicks", b.comment("Ticks between FE-only irrigation payments; independent of Speed/Efficiency Upgrades.").worldRestart().defineInRange("harvester.irrigationIntervalTicks", 20, 1, 12_000));
        INTS.put("harvester.irrigationEnergyCost", b.comment("FE per selected-area unit per irrigation interval; no water input is needed.").worldRestart().defineInRange("harvester.irrigationEnergyCost", 10, 0, 100_000_000));
        // Example of the rounding described: with 256 blocks per unit, a 300-block plot costs two
        // units, so 20 FE per interval at the default 10 FE.
        INTS.put("harvester.irrigationAreaUnitBlocks", b.comment("Selected plot blocks per irrigation cost unit; fractional units round up.").worldRestart().defineInRange("harvester.irrigationAreaUnitBlocks", 256, 1, 65_536));
        INTS.put("harvester.maximumOperationsPerTick", b.comment("Hard cap on productive operations per tick.").worldRestart().defineInRange("harvester.maximumOperationsPerTick", 16, 1, 1024));
        INTS.put("harvester.newChunksPerTick", b.comment("Maximum previously unloaded target chunks requested per tick.").worldRestart().defineInRange("harvester.newChunksPerTick", 1, 1, 4));
        INTS.put("harvester.outputInterval", b.comment("Ticks between automatic item pushes.").worldRestart().defineInRange("harvester.outputInterval", 5, 1, 12_000));
        INTS.put("harvester.outputLimit", b.comment("Maximum output items pushed per cycle.").worldRestart().defineInRange("harvester.outputLimit", 64, 0, 1_000_000));
        INTS.put("harvester.areaUpgradeLimit", b.comment("Maximum active Size Upgrades.").worldRestart().defineInRange("harvester.areaUpgradeLimit", 8, 1, 64));
        INTS.put("harvester.speedUpgradeLimit", b.comment("Maximum active Speed Upgrades.").worldRestart().defineInRange("harvester.speedUpgradeLimit", 8, 1, 64));
        INTS.put("harvester.efficiencyUpgradeLimit", b.comment("Maximum active Efficiency Upgrades.").worldRestart().defineInRange("harvester.efficiencyUpgradeLimit", 8, 1, 64));
        // Minimum side 2 and maximum 16 keep the base plot within one chunk width.
        INTS.put("harvester.basePlotSide", b.comment("Centered plot side in blocks without area upgrades.").worldRestart().defineInRange("harvester.basePlotSide", 2, 2, 16));
        INTS.put("harvester.baseAreaStep", b.comment("Additional blocks per side for each base Size Upgrade.").worldRestart().defineInRange("harvester.baseAreaStep", 2, 0, 16));
        INTS.put("harvester.maxBasePlotSide", b.comment("Maximum base-tier plot side; stays in the machine chunk.").worldRestart().defineInRange("harvester.maxBasePlotSide", 16, 2, 16));
        INTS.put("harvester.areaChunksPerUpgrade", b.comment("Additional chunks per side for higher tier Size Upgrades.").worldRestart().defineInRange("harvester.areaChunksPerUpgrade", 1, 0, 16));
        // Caps the side in chunks for higher tiers; the per-tier base values below (1, 9, 17, 25)
        // sit under the default cap of 33.
        INTS.put("harvester.maxAreaChunks", b.comment("Hard cap on higher-tier square area side in chunks.").worldRestart().defineInRange("harvester.maxAreaChunks", 33, 1, 128));
        INTS.put("harvester.baseSpeedBonus", b.comment("Additional cadence units per base Speed Upgrade.").worldRestart().defineInRange("harvester.baseSpeedBonus", 1, 0, 4096));
        INTS.put("harvester.ironSpeedBonus", b.comment("Additional cadence units per iron Speed Upgrade.").worldRestart().defineInRange("harvester.ironSpeedBonus", 2, 0, 4096));
        // The four tiered area-base entries default to 1, 9, 17 and 25 chunks, each 8 apart.
        INTS.put("harvester.ironAreaBaseChunks", b.comment("Starting chunk-side size before adding higher tier upgrade count.").worldRestart().defineInRange("harvester.ironAreaBaseChunks", 1, 0, 128));
        INTS.put("harvester.goldSpeedBonus", b.comment("Additional cadence units per gold Speed Upgrade.").worldRestart().defineInRange("harvester.goldSpeedBonus", 4, 0, 4096));
        INTS.put("harvester.goldAreaBaseChunks", b.comment("Starting chunk-side size before adding higher tier upgrade count.").worldRestart().defineInRange("harvester.goldAreaBaseChunks", 9, 0, 128));
        INTS.put("harvester.diamondSpeedBonus", b.comment("Additional cadence units per diamond Speed Upgrade.").worldRestart().defineInRange("harvester.diamondSpeedBonus", 8, 0, 4096));
        INTS.put("harvester.diamondAreaBaseChunks", b.comment("Starting chunk-side size before adding higher tier upgrade count.").worldRestart().defineInRange("harvester.diamondAreaBaseChunks", 17, 0, 128));
        INTS.put("harvester.netheriteSpeedBonus", b.comment("Additional cadence units per netherite Speed Upgrade.").worldRestart().defineInRange("harvester.netheriteSpeedBonus", 16, 0, 4096));
        INTS.put("harvester.netheriteAreaBaseChunks", b.comment("Starting chunk-side size before adding higher tier upgrade count.").worldRestart().defineInRange("harvester.netheriteAreaBaseChunks", 25, 0, 128));

        // Shared upgrade limits, energy floors and per-tier speed bonuses for the socketed machines.
        for (String machine : new String[]{"processor", "mill", "builder", "compactor", "smelter"}) {
            // Keys are built by concatenation, for example "builder.speedUpgradeLimit"; the
            // builder gets these keys even though it has no dedicated speed group above.
            INTS.put(machine + ".speedUpgradeLimit", b.comment("Maximum active Speed Upgrades across the six manual sockets.").worldRestart().defineInRange(machine + ".speedUpgradeLimit", 8, 1, 64));
            INTS.put(machine + ".efficiencyUpgradeLimit", b.comment("Maximum active Efficiency Upgrades across the six manual sockets.").worldRestart().defineInRange(machine + ".efficiencyUpgradeLimit", 8, 1, 64));
            // Default floor is 50 FE for the processor and 100 FE for the mill, builder, compactor
            // and smelter.
            INTS.put(machine + ".minimumEnergyCost", b.comment("Minimum FE per completed operation after Efficiency; never exceeds the base cost.").worldRestart().defineInRange(machine + ".minimumEnergyCost", machine.equals("processor") ? 50 : 100, 0, 100_000_000));
            // Default reduction is 50 FE for mill, compactor and smelter, and 25 FE for processor
            // and builder.
            INTS.put(machine + ".efficiencyReduction", b.comment("FE reduction per Efficiency Upgrade, weighted by two to the tier.").worldRestart().defineInRange(machine + ".efficiencyReduction", machine.equals("mill") || machine.equals("compactor") || machine.equals("smelter") ? 50 : 25, 0, 100_000_000));
            // Post-increment inside the shift yields defaults 1, 2, 4, 8 and 16 for base, iron,
            // gold, diamond and netherite; the counter is redeclared per machine so every machine
            // restarts at 1.
            int tier = 0;
            for (String name : new String[]{"base", "iron", "gold", "diamond", "netherite"})
                INTS.put(machine + "." + name + "SpeedBonus", b.comment("Additional cadence multiplier units per Speed Upgrade; productive time never falls below one tick.").worldRestart().defineInRange(machine + "." + name + "SpeedBonus", 1 << tier++, 0, 4096));
        }

        // Size Upgrades add queued input/output pairs to the mill and smelter.
        for (String machine : new String[]{"mill", "smelter"}) {
            // Applies only to the mill and smelter; other machines have no sizeUpgradeLimit key,
            // and value() on one would fail.
            INTS.put(machine + ".sizeUpgradeLimit", b.comment("Maximum active Size Upgrades across the six shared sockets; one tier at a time.").worldRestart().defineInRange(machine + ".sizeUpgradeLimit", 8, 1, 64));
            // Range 0..15 matches the fifteen physical extra pairs.
            INTS.put(machine + ".maxExtraSlots", b.comment("Maximum additional queued input/output pairs from Size Upgrades; physical limit is fifteen. Occupied excess remains recoverable.").worldRestart().defineInRange(machine + ".maxExtraSlots", 15, 0, 15));
            // Same shift pattern as the speed loop, giving 1, 2, 4, 8 and 16 extra pairs per
            // upgrade tier before the maxExtraSlots bound.
            int tier = 0;
            for (String name : new String[]{"base", "iron", "gold", "diamond", "netherite"})
                INTS.put(machine + "." + name + "SizeSlots", b.comment("Additional input/output pairs per Size Upgrade of this tier, bounded by maxExtraSlots. Storage is queued, not parallel processing.").worldRestart().defineInRange(machine + "." + name + "SizeSlots", 1 << tier++, 0, 1024));
        }
        // In thousandths of a fuel tick: the default 1000 burns one native tick per productive
        // tick, while 500 would burn half as much.
        INTS.put("smelter.fuelUsePermille", b.comment("Fuel burn-time use per productive tick before Efficiency; 1000 means one native fuel tick. Idle and blocked work preserves fuel.").worldRestart().defineInRange("smelter.fuelUsePermille", 1000, 1, 1_000_000));
        // Floor for the fuel rate after Efficiency; both limits have minimum 1, so a productive
        // tick always uses some fuel.
        INTS.put("smelter.minimumFuelUsePermille", b.comment("Minimum fuel burn-time use after Efficiency, in thousandths of a native fuel tick per productive tick.").worldRestart().defineInRange("smelter.minimumFuelUsePermille", 100, 1, 1_000_000));

        // Builder energy and pacing; its speed, efficiency and floor settings came from the shared
        // loop above.
        INTS.put("builder.energyCapacity", b.comment("Internal FE buffer; lowering capacity preserves existing FE.").worldRestart().defineInRange("builder.energyCapacity", 100_000, 1, 2_000_000_000));
        INTS.put("builder.operationTicks", b.comment("Productive ticks per successful build or reclaim operation.").worldRestart().defineInRange("builder.operationTicks", 20, 1, 12_000));
        INTS.put("builder.energyCost", b.comment("FE consumed per successfully placed or reclaimed block.").worldRestart().defineInRange("builder.energyCost", 500, 0, 100_000_000));
        INTS.put("builder.scanStepsPerTick", b.comment("Maximum enclosing shape cells inspected per tick.").worldRestart().defineInRange("builder.scanStepsPerTick", 256, 1, 4096));
        INTS.put("builder.maximumOperationsPerTick", b.comment("Maximum productive world changes per tick.").worldRestart().defineInRange("builder.maximumOperationsPerTick", 16, 1, 1024));
        INTS.put("builder.newChunksPerTick", b.comment("Maximum previously unloaded target chunks requested per tick.").worldRestart().defineInRange("builder.newChunksPerTick", 1, 1, 4));
        // Dimension range 1..256 bounds each axis of the selectable shape, alongside maxOffset for
        // its placement.
        INTS.put("builder.maxDimension", b.comment("Maximum selectable Width, Height and Length in blocks.").worldRestart().defineInRange("builder.maxDimension", 128, 1, 256));
        INTS.put("builder.maxOffset", b.comment("Maximum absolute local offset in blocks.").worldRestart().defineInRange("builder.maxOffset", 512, 0, 4096));
        // Budget for connected-inventory slots, separate from the shape-cell budget in
        // scanStepsPerTick.
        INTS.put("builder.inventoryScanSlotsPerTick", b.comment("Maximum new connected-inventory slots inspected per tick, shared by complete-pass random source selection and merge-first reclaim discovery. Cached plans are revalidated atomically.").worldRestart().defineInRange("builder.inventoryScanSlotsPerTick", 128, 1, 4096));
        // Storage, filter and compatibility settings follow, all read through value() or the named
        // helpers below.
        INTS.put("storage.tankCapacity", b.comment("mB in base/linked storage tanks.").worldRestart().defineInRange("storage.tankCapacity", 32_000, 1, 2_000_000_000));
        INTS.put("storage.maximumChannels", b.comment("Maximum new/selectable channel; old higher channels remain accessible.").worldRestart().defineInRange("storage.maximumChannels", 32, 1, 1024));
        INTS.put("storage.gaugeInterval", b.comment("Tank gauge update interval. One updates immediately.").worldRestart().defineInRange("storage.gaugeInterval", 1, 1, 12_000));
        // Ceiling 64 equals the default, so the editable-rule cap can only be lowered.
        INTS.put("filters.maximumEditableRules", b.comment("New rule cap; existing saved rules are retained up to the safety limit64.").worldRestart().defineInRange("filters.maximumEditableRules", 64, 1, 64));
        INTS.put("filters.inspectionDepth", b.comment("Nested sample data inspection depth.").worldRestart().defineInRange("filters.inspectionDepth", 16, 1, 32));
        INTS.put("filters.inspectionEntries", b.comment("Maximum sample information entries.").worldRestart().defineInRange("filters.inspectionEntries", 1024, 16, 8192));
        // Budget for candidate keys inspected per filter operation in the compatibility
        // integration.
        INTS.put("compatibility.ae2ScanEntries", b.comment("Candidate ME keys inspected per filter operation.").worldRestart().defineInRange("compatibility.ae2ScanEntries", 128, 1, 4096));

        // Array position equals upgrade level: tier() indexes the same five names, so level 0 is
        // base and level 4 is netherite.
        String[] tiers = {"base", "iron", "gold", "diamond", "netherite"};
        // Four parallel arrays, each of length five and indexed like tiers; speed grows eightfold
        // per tier (15, 120, 960, 7,680, 61,440) while the efficiency floor falls from 100 to 20.
        int[] speed = {15, 120, 960, 7_680, 61_440}, floor = {100, 75, 50, 35, 20}, areaBase = {0, 8, 16, 32, 64}, areaStep = {1, 1, 2, 4, 8};
        for (int i = 0; i < tiers.length; i++) {
            // Prefix such as "tiers.gold.", which the speedUnits, efficiencyFloor, areaBase and
            // areaStep helpers rebuild from a level.
            String p = "tiers." + tiers[i] + ".";
            // Example for iron (i = 1): speed 120, floor 75, area base 8, area step 1 become the
            // defaults of its four keys.
            INTS.put(p + "speedOperationsPerCycle", b.comment("Additional operations per baseOperationTicks for each speed upgrade.").worldRestart().defineInRange(p + "speedOperationsPerCycle", speed[i], 0, 1_000_000));
            INTS.put(p + "efficiencyFloor", b.comment("Equivalent FE cost at the configured efficiency upgrade maximum.").worldRestart().defineInRange(p + "efficiencyFloor", floor[i], 0, 100_000_000));
            INTS.put(p + "areaBase", b.comment("Area side limit before adding the installed upgrade count.").worldRestart().defineInRange(p + "areaBase", areaBase[i], 0, 128));
            INTS.put(p + "areaPerUpgrade", b.comment("Additional chunks per side per area upgrade; final side capped128.").worldRestart().defineInRange(p + "areaPerUpgrade", areaStep[i], 0, 128));
        }

        // Harvester feature switches; all default to true.
        FLAGS.put("harvester.fertilizerEnabled", b.comment("Allow installed Fertilizer Modules to use FE for normal crop bonemeal attempts.").worldRestart().define("harvester.fertilizerEnabled", true));
        FLAGS.put("harvester.irrigationEnabled", b.comment("Allow installed Irrigation Modules to spend FE to hydrate the selected farmland plane without water blocks.").worldRestart().define("harvester.irrigationEnabled", true));
        FLAGS.put("harvester.requireHoe", b.comment("Pause and resume automatically when a tagged hoe is missing or broken. Disabling the requirement still wears an installed hoe.").worldRestart().define("harvester.requireHoe", true));
        FLAGS.put("harvester.autoOutput", b.comment("Automatically push harvested output to neighbors.").worldRestart().define("harvester.autoOutput", true));
        FLAGS.put("harvester.loadTargetChunks", b.comment("Allow bounded target chunk requests while the harvester itself ticks.").worldRestart().define("harvester.loadTargetChunks", true));
        FLAGS.put("builder.loadTargetChunks", b.comment("Allow bounded target chunk requests while the builder itself ticks.").worldRestart().define("builder.loadTargetChunks", true));

        // Feature toggles.
        FLAGS.put("miner.autoOutput", b.comment("Automatically push items and fluids to neighbors.").worldRestart().define("miner.autoOutput", true));
        // Defaults to false, so only source fluid blocks are credited sourceFluidAmount.
        FLAGS.put("miner.recoverFlowingFluid", b.comment("Also credit sourceFluidAmount for flowing fluid. False prevents renewable-flow duplication.").worldRestart().define("miner.recoverFlowingFluid", false));
        FLAGS.put("miner.pauseOnFullFluid", b.comment("Wait/resume when fluid cannot fit. False discards excess and continues.").worldRestart().define("miner.pauseOnFullFluid", true));
        FLAGS.put("smelter.autoOutput", b.comment("Automatically push smelted items into adjacent configured output faces.").worldRestart().define("smelter.autoOutput", true));
        FLAGS.put("smelter.preferBlasting", b.comment("Try blasting before smelting; false reverses recipe preference. Both native types remain supported.").worldRestart().define("smelter.preferBlasting", true));
        FLAGS.put("compactor.autoOutput", b.comment("Automatically push completed plates into adjacent configured output faces.").worldRestart().define("compactor.autoOutput", true));
        FLAGS.put("mill.autoOutput", b.comment("Automatically push dust into adjacent output faces.").worldRestart().define("mill.autoOutput", true));
        FLAGS.put("mill.preferExternalDusts", b.comment("Prefer compatible dusts from other mods; hide duplicate fallback dusts.").worldRestart().define("mill.preferExternalDusts", true));
        FLAGS.put("mill.genericFallback", b.comment("Produce a material-specific fallback dust when no compatible dust exists and the raw material can be smelted.").worldRestart().define("mill.genericFallback", true));
        FLAGS.put("processor.autoOutput", b.comment("Automatically push obsidian into horizontal neighbors.").worldRestart().define("processor.autoOutput", true));
        // Compatibility switches for two external integrations; both default to true and are read
        // like any other flag.
        FLAGS.put("compatibility.ae2FilterEnabled", b.comment("Interpret Filter Modules in standard AE2 export buses.").worldRestart().define("compatibility.ae2FilterEnabled", true));
        FLAGS.put("compatibility.modularRoutersFilterEnabled", b.comment("Expose Filter Modules through the Modular Routers matching capability.").worldRestart().define("compatibility.modularRoutersFilterEnabled", true));
        // Plain define without a validator: any string is stored, and replacementState handles
        // malformed or unknown ids.
        REPLACEMENT = b.comment("Block ID placed by Dirt Replacement; invalid/unknown IDs fall back to minecraft:dirt.").worldRestart().define("miner.replacementBlock", "minecraft:dirt");
        // Twelve side-access keys share one comment and one validator; only their defaults differ.
        for (String key : new String[]{"processor.fluidAccess", "processor.itemAccess", "storage.fluidAccess", "mill.inputAccess", "mill.outputAccess", "compactor.inputAccess", "compactor.outputAccess", "smelter.inputAccess", "smelter.outputAccess", "harvester.inputAccess", "harvester.outputAccess", "builder.inventoryAccess"}) {
            // Nested ternary: the builder key and every compactor or smelter key default to "all";
            // otherwise processor.itemAccess and keys ending in outputAccess get "horizontal"; the
            // rest (for example mill.inputAccess, storage.fluidAccess) get "vertical".
            String d = key.equals("builder.inventoryAccess") || key.startsWith("compactor.") || key.startsWith("smelter.") ? "all" : key.equals("processor.itemAccess") || key.endsWith("outputAccess") ? "horizontal" : "vertical";
            // The predicate accepts only a String equal to one of the four modes; any other value
            // fails validation.
            SIDES.put(key, b.comment("Allowed pipe/hopper sides: vertical, horizontal, all, disabled. Buckets remain manual input.").worldRestart().define(key, d, value -> value instanceof String mode && List.of("vertical", "horizontal", "all", "disabled").contains(mode)));
        }
        // Defaults to false, keeping automation off the mining face unless enabled.
        FLAGS.put("miner.automationOnMiningFace", b.comment("Allow pipes/hoppers/FE on the mining face as well as other faces.").worldRestart().define("miner.automationOnMiningFace", false));
        // Teleporter settings: two pads per channel, a departure energy cost, and
        // bounded destination chunk requests that never scan the world or generate terrain.
        INTS.put("teleporter.maximumChannels", b.comment("Owner-specific teleporter channels; each channel holds exactly two pads. Existing higher channels retain their identity when lowered.").worldRestart().defineInRange("teleporter.maximumChannels", 32, 1, 1024));
        // Range 1..40 means at least one tick of contact before travel.
        INTS.put("teleporter.standTicks", b.comment("Consecutive ticks standing on a pad before travel. Contact confirmation only; no extra charging or timed cooldown.").worldRestart().defineInRange("teleporter.standTicks", 5, 1, 40));
        // Minimum 0 permits free travel, which is the default.
        INTS.put("teleporter.energyCost", b.comment("FE spent by the departure pad on a successful teleport. Zero enables free travel.").worldRestart().defineInRange("teleporter.energyCost", 0, 0, 100_000_000));
        INTS.put("teleporter.energyCapacity", b.comment("Optional FE buffer; existing excess is preserved when lowered.").worldRestart().defineInRange("teleporter.energyCapacity", 100_000, 1, 2_000_000_000));
        // Bounded to 1..1200 ticks per destination chunk request.
        INTS.put("teleporter.destinationLoadTimeoutTicks", b.comment("Maximum time to wait for one destination chunk request before reporting unavailable.").worldRestart().defineInRange("teleporter.destinationLoadTimeoutTicks", 100, 1, 1200));
        INTS.put("teleporter.maximumPendingLoads", b.comment("Maximum simultaneous temporary teleporter destination chunk loads per server.").worldRestart().defineInRange("teleporter.maximumPendingLoads", 32, 1, 1024));
        INTS.put("teleporter.retryIntervalTicks", b.comment("Retry interval for unavailable destinations while occupied; successful travel has no cooldown.").worldRestart().defineInRange("teleporter.retryIntervalTicks", 20, 1, 1200));
        // Zero is allowed here and disables particles; the ceiling is 128 per burst.
        INTS.put("teleporter.particleCount", b.comment("Maximum particles per successful departure or arrival burst; zero disables particles.").worldRestart().defineInRange("teleporter.particleCount", 32, 0, 128));
        FLAGS.put("teleporter.particleGlow", b.comment("Render teleport particles at full brightness, including in darkness. Shader bloom is controlled by the shader pack.").worldRestart().define("teleporter.particleGlow", true));
        // Client-side queue bound for arrival bursts, defined in the server spec like the other
        // teleporter settings.
        INTS.put("teleporter.maximumPendingEffects", b.comment("Maximum queued arrival bursts on each client while its destination is loading.").worldRestart().defineInRange("teleporter.maximumPendingEffects", 64, 1, 256));
        INTS.put("teleporter.particleWaitTicks", b.comment("Maximum client ticks to retain an arrival burst while waiting for the destination to be visible.").worldRestart().defineInRange("teleporter.particleWaitTicks", 200, 1, 1200));
        FLAGS.put("teleporter.loadDestinationChunks", b.comment("Temporarily request existing destination chunks to validate the linked pad; never generate terrain or scan the world for pads.").worldRestart().define("teleporter.loadDestinationChunks", true));
        // Freezes the server spec; every INTS, FLAGS and SIDES entry above belongs to it, and
        // nothing later adds to builder b.
        SERVER_SPEC = b.build();

        // Separate builder for values read at registration time; these entries do not use
        // worldRestart.
        ModConfigSpec.Builder s = new ModConfigSpec.Builder();
        // Stored as doubles; startup() returns them as float, so 2.0 becomes 2.0f.
        STARTUP.put("blocks.minerHardness", s.comment("Requires a full game/server restart.").defineInRange("blocks.minerHardness", 2.0, 0, 1000.0));
        STARTUP.put("blocks.minerResistance", s.comment("Requires a full game/server restart.").defineInRange("blocks.minerResistance", 4.0, 0, 1_000_000.0));
        STARTUP.put("blocks.storageHardness", s.comment("Requires a full game/server restart.").defineInRange("blocks.storageHardness", 1.5, 0, 1000.0));
        STARTUP.put("blocks.storageResistance", s.comment("Requires a full game/server restart.").defineInRange("blocks.storageResistance", 3.0, 0, 1_000_000.0));
        STARTUP.put("blocks.processorHardness", s.comment("Requires a full game/server restart.").defineInRange("blocks.processorHardness", 1.5, 0, 1000.0));
        STARTUP.put("blocks.processorResistance", s.comment("Requires a full game/server restart.").defineInRange("blocks.processorResistance", 3.0, 0, 1_000_000.0));
        STARTUP.put("blocks.millHardness", s.comment("Requires a full game/server restart.").defineInRange("blocks.millHardness", 1.5, 0, 1000.0));
        STARTUP.put("blocks.millResistance", s.comment("Requires a full game/server restart.").defineInRange("blocks.millResistance", 3.0, 0, 1_000_000.0));
        STARTUP.put("blocks.harvesterHardness", s.comment("Requires a full game/server restart.").defineInRange("blocks.harvesterHardness", 1.5, 0, 1000.0));
        STARTUP.put("blocks.harvesterResistance", s.comment("Requires a full game/server restart.").defineInRange("blocks.harvesterResistance", 3.0, 0, 1_000_000.0));
        STARTUP.put("blocks.builderHardness", s.comment("Requires a full game/server restart.").defineInRange("blocks.builderHardness", 1.5, 0, 1000.0));
        STARTUP.put("blocks.builderResistance", s.comment("Requires a full game/server restart.").defineInRange("blocks.builderResistance", 3.0, 0, 1_000_000.0));
        STARTUP.put("blocks.smelterHardness", s.comment("Requires a full restart.").defineInRange("blocks.smelterHardness", 1.5, 0, 1000.0));
        STARTUP.put("blocks.smelterResistance", s.comment("Requires a full restart.").defineInRange("blocks.smelterResistance", 3.0, 0, 1_000_000.0));
        STARTUP.put("blocks.compactorHardness", s.comment("Requires a full restart.").defineInRange("blocks.compactorHardness", 1.5, 0, 1000.0));
        STARTUP.put("blocks.compactorResistance", s.comment("Requires a full restart.").defineInRange("blocks.compactorResistance", 3.0, 0, 1_000_000.0));

        // Ordinary inventory stack sizes, independent of the machine upgrade limits.
        STARTUP_INTS.put("items.craftingComponentStackSize", s.comment("Inventory stack size for compressed plates, control circuits and machine cores.").defineInRange("items.craftingComponentStackSize", 64, 1, 64));
        // Both stack-size settings are capped at 64 and live in STARTUP_INTS, not STARTUP.
        STARTUP_INTS.put("items.stackableUpgradeSize", s.comment("Inventory stack size for speed/efficiency/area/tank upgrades; machine caps are separate.").defineInRange("items.stackableUpgradeSize", 64, 1, 64));
        // Teleporter block values join the same STARTUP map after the item entries; map order does
        // not affect lookup.
        STARTUP.put("blocks.teleporterHardness", s.comment("Requires a full restart.").defineInRange("blocks.teleporterHardness", 1.5, 0, 1000.0));
        STARTUP.put("blocks.teleporterResistance", s.comment("Requires a full restart.").defineInRange("blocks.teleporterResistance", 3.0, 0, 1_000_000.0));
        // Freezes the startup spec after the teleporter block values are added.
        STARTUP_SPEC = s.build();

        // Client builder; entries here use neither worldRestart nor a shared comment pattern, and
        // some have no comment at all.
        ModConfigSpec.Builder cl = new ModConfigSpec.Builder();
        // Defined without a comment and default true.
        CLIENT_FLAGS.put("survey.enabled", cl.define("survey.enabled", true));
        // Creates survey.minerPreview, survey.harvesterPreview and survey.builderPreview, the
        // first two of which the placement migration forces back to true.
        for (String machine : new String[]{"miner", "harvester", "builder"}) {
            // Builder previews default off; miner and harvester previews default on.
            CLIENT_FLAGS.put("survey." + machine + "Preview", cl.comment("Automatic held-block survey for this machine type; requires placementPreview. Grid icons independently select placed machines.").define("survey." + machine + "Preview", !machine.equals("builder")));
        }
        // Also forced to true once by the placement migration in onClientConfigLoading.
        CLIENT_FLAGS.put("survey.placementPreview", cl.comment("Show temporary miner/harvester surveys while holding a block and aiming at a placement surface. Placed machines remain off until individually toggled.").define("survey.placementPreview", true));
        // Kept out of CLIENT_FLAGS and CLIENT_INTS so only the migration handler reads and writes
        // it.
        PLACEMENT_PREVIEW_VERSION = cl.comment("One-time migration enabling held miner/harvester previews from the former disabled defaults. Later manual choices are retained.").defineInRange("survey.placementPreviewVersion", 0, 0, 1);
        CLIENT_FLAGS.put("survey.builderPlacementPreview", cl.comment("Show the forward construction shape while holding the builder. Placed machines still require their own preview toggle.").define("survey.builderPlacementPreview", true));
        // Range 1..64 guarantees at least one explicit preview slot per connection.
        CLIENT_INTS.put("survey.maximumActivePreviews", cl.comment("Maximum explicitly enabled machine surveys per connection. Oldest selection is removed at this bound.").defineInRange("survey.maximumActivePreviews", 8, 1, 64));
        CLIENT_INTS.put("survey.beaconHeight", cl.comment("Miner and harvester pylon height in blocks. Builder previews show only the exact selected shape and label, without pylons.").defineInRange("survey.beaconHeight", 4, 1, 16));
        CLIENT_INTS.put("survey.beaconLineWidth", cl.comment("Legacy screen-line width; filled preview beams use beamThicknessPixels.").defineInRange("survey.beaconLineWidth", 3, 1, 8));
        // Range 1..4 pixels; the style migration resets this to 1 once.
        CLIENT_INTS.put("survey.beamThicknessPixels", cl.comment("Uniform filled beam thickness in texture pixels: 1 means exactly 1/16 block for every edge, dash and corner.").defineInRange("survey.beamThicknessPixels", 1, 1, 4));
        // Style marker, 0 until the first loading pass sets thickness to one pixel, then 1 so
        // later thickness choices survive.
        PREVIEW_STYLE_VERSION = cl.comment("Managed style migration revision. First restored-style load applies one-pixel beams; later thickness overrides are retained.").defineInRange("survey.previewStyleVersion", 0, 0, 1);
        // Minimum 128 keeps a usable segment budget even at the lowest setting.
        CLIENT_INTS.put("survey.maximumBeamSegments", cl.comment("Shared builder source-edge and split-dash geometry cap, also bounded by voxelTotalEdgeLimit; each rendered beam has six quads. Over-limit profiles show DETAIL LIMIT without partial geometry.").defineInRange("survey.maximumBeamSegments", 8192, 128, 32_768));
        // Per-tick budget with minimum 64, so incremental builder preview work always advances.
        CLIENT_INTS.put("survey.voxelScanBudget", cl.comment("Shared exact builder work per game tick, including generation checks, source-edge consumption and each emitted dash. Larger shapes build incrementally.").defineInRange("survey.voxelScanBudget", 4096, 64, 262_144));
        CLIENT_INTS.put("survey.voxelEdgeLimit", cl.comment("Per-builder cap on both merged source edges and expanded dash beams. Over-limit profiles show DETAIL LIMIT and release incomplete geometry.").defineInRange("survey.voxelEdgeLimit", 16_384, 128, 262_144));
        // Shared cap across builders, separate from the per-builder voxelEdgeLimit above.
        CLIENT_INTS.put("survey.voxelTotalEdgeLimit", cl.comment("Shared builder cap counting remaining source edges, a pending split edge and every cached dash prism; also bounds rendered beams. The smaller maximumBeamSegments cap applies. Profiles are never partially shown.").defineInRange("survey.voxelTotalEdgeLimit", 32_768, 128, 131_072));
        CLIENT_INTS.put("survey.beaconSegments", cl.comment("Maximum whole-block dashes per miner/harvester corner pylon, bounded by available height and maximumBeaconLines. Does not limit exact builder profile runs.").defineInRange("survey.beaconSegments", 6, 2, 16));
        CLIENT_INTS.put("survey.beaconDashLengthBlocks", cl.comment("Whole-block length shared by pylon dashes, inward ground ticks and exact builder profile dashes. Builder edges too short for two dashes and a gap stay whole.").defineInRange("survey.beaconDashLengthBlocks", 1, 1, 16));
        CLIENT_INTS.put("survey.beaconDashGapBlocks", cl.comment("Minimum whole-block gap for normal pylon and builder profile runs. Builder dashes retain both actual corners and distribute spare whole blocks among gaps; short edges stay whole.").defineInRange("survey.beaconDashGapBlocks", 1, 1, 16));
        CLIENT_INTS.put("survey.maximumBeaconLines", cl.comment("Hard marker-line budget per selected miner/harvester, independent of area size. Exact builder profiles use the shared voxel/beam caps.").defineInRange("survey.maximumBeaconLines", 96, 32, 512));
        // Spacing range 1..64 blocks; 1 would mark every block along the perimeter.
        CLIENT_INTS.put("survey.beaconMarkerSpacing", cl.comment("Preferred whole-block miner/harvester ground tick pitch; exact divisors distribute marks evenly, with integer pitches for awkward widths.").defineInRange("survey.beaconMarkerSpacing", 4, 1, 64));
        CLIENT_INTS.put("survey.beaconOpacity", cl.comment("Opacity in percent for miner/harvester markers and exact builder profile beams.").defineInRange("survey.beaconOpacity", 85, 10, 100));
        CLIENT_FLAGS.put("survey.beaconGroundMarkers", cl.comment("Show sparse miner/harvester perimeter calibration ticks. Builder previews contain only the selected shape and label.").define("survey.beaconGroundMarkers", true));
        CLIENT_FLAGS.put("survey.beaconLabels", cl.comment("Show one camera-facing machine name and area-size label.").define("survey.beaconLabels", true));
        // Forced to false by the style migration regardless of earlier user choice.
        CLIENT_FLAGS.put("survey.boundingFrames", cl.comment("Legacy troubleshooting option; inactive in the restored dashed survey style.").define("survey.boundingFrames", false));
        CLIENT_INTS.put("survey.labelPixelHeight", cl.comment("Legacy troubleshooting value; original plain labels use a fixed world scale.").defineInRange("survey.labelPixelHeight", 14, 10, 32));
        // Also forced to false by the style migration.
        CLIENT_FLAGS.put("survey.labelBackdrop", cl.comment("Legacy troubleshooting option; original plain labels have no panel.").define("survey.labelBackdrop", false));
        CLIENT_FLAGS.put("survey.fill", cl.comment("Show faint miner/harvester ground tint. Exact builder shape previews have no bounding-ground fill.").define("survey.fill", true));
        // The last three client settings are defined without a comment.
        CLIENT_FLAGS.put("survey.pulse", cl.define("survey.pulse", true));
        CLIENT_INTS.put("survey.maximumGridLines", cl.defineInRange("survey.maximumGridLines", 128, 0, 256));
        CLIENT_INTS.put("survey.lineWidth", cl.defineInRange("survey.lineWidth", 2, 1, 8));
        // Freezes the client spec; CLIENT_FLAGS and CLIENT_INTS hold its readable values, the two
        // version markers its migration state.
        CLIENT_SPEC = cl.build();
    }

    /** Applies one-time client preview migrations and saves the client config if anything changed. */
    public static void onClientConfigLoading(ModConfigEvent.Loading event) {
        // Loading events arrive for each config; the identity check makes this handler ignore the
        // server and startup specs.
        if (event.getConfig().getSpec() != CLIENT_SPEC) return;
        // Tracks whether either migration wrote a value, so the file is saved at most once per
        // load.
        boolean changed = false;
        // A value of 0 marks a config that has not had the style reset; bumping it to 1 afterwards
        // means later manual thickness or frame choices are not overwritten.
        if (PREVIEW_STYLE_VERSION.get() < 1) {
            CLIENT_INTS.get("survey.beamThicknessPixels").set(1);
            CLIENT_FLAGS.get("survey.boundingFrames").set(false);
            CLIENT_FLAGS.get("survey.labelBackdrop").set(false);
            PREVIEW_STYLE_VERSION.set(1);
            changed = true;
        }
        // Independent of the style migration: a fresh file with both markers at 0 runs both blocks
        // and is saved once.
        if (PLACEMENT_PREVIEW_VERSION.get() < 1) {
            // Runs once; later manual choices are kept.
            CLIENT_FLAGS.get("survey.placementPreview").set(true);
            CLIENT_FLAGS.get("survey.minerPreview").set(true);
            CLIENT_FLAGS.get("survey.harvesterPreview").set(true);
            PLACEMENT_PREVIEW_VERSION.set(1);
            changed = true;
        }
        // Saving only on change avoids rewriting the client file on every load once both markers
        // are 1.
        if (changed) CLIENT_SPEC.save();
    }

    /**
     * Example: before the server config loads, value("miner.baseOperationTicks") returns the
     * default 60; afterwards it returns the stored value. A key absent from INTS leaves v null,
     * and the following get dereferences it.
     */
    public static int value(String key) {
        ModConfigSpec.IntValue v = INTS.get(key);
        return SERVER_SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    /**
     * Same loaded-or-default rule as value(), applied to FLAGS.
     */
    public static boolean flag(String key) {
        ModConfigSpec.BooleanValue v = FLAGS.get(key);
        return SERVER_SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    /**
     * Unboxes whichever Double applies, then narrows to float; a default of 1.5 returns 1.5f.
     */
    public static float startup(String key) {
        ModConfigSpec.DoubleValue v = STARTUP.get(key);
        return (float) (STARTUP_SPEC.isLoaded() ? v.get() : v.getDefault()).doubleValue();
    }

    /**
     * Same pattern against STARTUP_SPEC, for the item stack sizes.
     */
    public static int startupInt(String key) {
        ModConfigSpec.IntValue v = STARTUP_INTS.get(key);
        return STARTUP_SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    /**
     * Resolves the mode with the same loaded-or-default rule as value(), then tests the side
     * against it.
     */
    public static boolean allowedSide(String key, Direction side) {
        ModConfigSpec.ConfigValue<String> v = SIDES.get(key);
        String mode = SERVER_SPEC.isLoaded() ? v.get() : v.getDefault();
        // The null test short-circuits, so a null side returns false before the switch runs.
        // "vertical" admits UP and DOWN, "horizontal" the four compass sides; "disabled" and any
        // other string fall to false. Example: the default "horizontal" for mill.outputAccess
        // allows NORTH but rejects UP.
        return side != null && switch (mode) {
            case "all" -> true; case "vertical" -> side.getAxis().isVertical(); case "horizontal" -> side.getAxis().isHorizontal(); default -> false;};
    }
    /**
     * Client counterpart of flag(), switching on CLIENT_SPEC instead of SERVER_SPEC.
     */
    public static boolean clientFlag(String key) { var v = CLIENT_FLAGS.get(key); return CLIENT_SPEC.isLoaded() ? v.get() : v.getDefault(); }

    /** Persists a client toggle when the client config is loaded. */
    public static void setClientFlag(String key, boolean value) {
        // An unknown key or an unloaded client spec makes this return without writing anything.
        ModConfigSpec.BooleanValue setting = CLIENT_FLAGS.get(key);
        if (setting == null || !CLIENT_SPEC.isLoaded()) return;
        // set then save stores the new value and writes it to the client file in one call.
        setting.set(value);
        setting.save();
    }
    /**
     * Client counterpart of value(), reading CLIENT_INTS.
     */
    public static int clientInt(String key) { var v = CLIENT_INTS.get(key); return CLIENT_SPEC.isLoaded() ? v.get() : v.getDefault(); }

    /**
     * Package-private raw handle into INTS, bypassing the loaded check; returns null for an
     * unregistered key.
     */
    static ModConfigSpec.IntValue setting(String key) { return INTS.get(key); }
    /**
     * Raw boolean handle, also without a loaded check or default fallback.
     */
    static ModConfigSpec.BooleanValue booleanSetting(String key) { return FLAGS.get(key); }
    /**
     * Clamps the level before indexing, so -1 maps to "base" and 7 to "netherite"; the name array
     * is rebuilt on each call.
     */
    private static String tier(int level) { return new String[]{"base", "iron", "gold", "diamond", "netherite"}[Math.clamp(level, 0, 4)]; }
    /**
     * Example: level 2 builds "tiers.gold.speedOperationsPerCycle", default 960.
     */
    public static int speedUnits(int level) { return value("tiers." + tier(level) + ".speedOperationsPerCycle"); }
    /**
     * Example: level 3 builds "tiers.diamond.efficiencyFloor", default 35.
     */
    public static int efficiencyFloor(int level) { return value("tiers." + tier(level) + ".efficiencyFloor"); }
    /**
     * Example: level 1 reads "tiers.iron.areaBase", default 8.
     */
    public static int areaBase(int level) { return value("tiers." + tier(level) + ".areaBase"); }
    /**
     * Example: level 4 reads "tiers.netherite.areaPerUpgrade", default 8.
     */
    public static int areaStep(int level) { return value("tiers." + tier(level) + ".areaPerUpgrade"); }
    /**
     * The named helpers from here on each wrap value() with one fixed key, so they share its
     * loaded-or-default rule.
     */
    public static int baseOperationTicks() { return value("miner.baseOperationTicks"); }
    public static int minerEnergyCapacity() { return value("miner.energyCapacity"); }
    public static int minerTankCapacity() { return value("miner.tankCapacity"); }
    public static int processorEnergyCapacity() { return value("processor.energyCapacity"); }
    public static int processorTankCapacity() { return value("processor.tankCapacity"); }
    public static int processorRecipeTicks() { return value("processor.recipeTicks"); }
    public static int processorEnergyCost() { return value("processor.energyCost"); }
    public static int processorWaterCost() { return value("processor.waterCost"); }
    public static int processorLavaCost() { return value("processor.lavaCost"); }
    public static int processorOutputInterval() { return value("processor.outputInterval"); }
    public static int processorOutputLimit() { return value("processor.outputLimit"); }
    public static int millEnergyCapacity() { return value("mill.energyCapacity"); }
    public static int millUnsupportedRetryTicks() { return value("mill.unsupportedRetryTicks"); }
    public static int millRecipeTicks() { return value("mill.recipeTicks"); }
    public static int millEnergyCost() { return value("mill.energyCost"); }
    public static int millOutputInterval() { return value("mill.outputInterval"); }
    public static int millOutputLimit() { return value("mill.outputLimit"); }
    public static int millMinYield() { return value("mill.minimumDustYield"); }
    /**
     * Reconciles the two independently ranged yields: with a minimum of 5 and a configured maximum
     * of 3, this returns 5.
     */
    public static int millMaxYield() { return Math.max(millMinYield(), value("mill.maximumDustYield")); }
    public static int storageTankCapacity() { return value("storage.tankCapacity"); }
    public static int maxChannels() { return value("storage.maximumChannels"); }
    public static int storageGaugeInterval() { return value("storage.gaugeInterval"); }
    public static int filterRuleLimit() { return value("filters.maximumEditableRules"); }

    /**
     * Re-reads and re-parses the string on each call, so after the server config loads the stored
     * id is used without caching.
     */
    public static BlockState replacementState() {
        String value = SERVER_SPEC.isLoaded() ? REPLACEMENT.get() : REPLACEMENT.getDefault();
        // tryParse returns null for a malformed id such as "Not Valid!", which the next line turns
        // into an empty Optional.
        Identifier id = Identifier.tryParse(value);
        // Both a null id and a well-formed id that is not in the block registry resolve to
        // Blocks.DIRT; "minecraft:stone" resolves to stone.
        Block block = (id == null ? Optional.<Block>empty() : BuiltInRegistries.BLOCK.getOptional(id)).orElse(Blocks.DIRT);
        return block.defaultBlockState();
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private ModConfig() {}
}
