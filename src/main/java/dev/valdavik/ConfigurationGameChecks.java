/*
 * Game test that checks configured values take effect. Startup hardness must reach each machine
 * block's destroy speed, and startup stack sizes must reach the listed items. A server tank
 * capacity is changed briefly to confirm that TankBlock.gauge scales with it. It throws
 * AssertionError on the first mismatch.
 */
package dev.valdavik;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Startup values reach the registered blocks and items; server values reach machine rules. */
public final class ConfigurationGameChecks {
    private static void check(boolean condition, String message) { if (!condition) throw new AssertionError(message); }

    public static void run(GameTestHelper helper) {
        // Destroy speed is read at the test structure's origin.
        BlockPos pos = helper.absolutePos(BlockPos.ZERO);
        Map<Block, String> hardness = Map.of(ValdaVik.MINER.get(), "blocks.minerHardness", ValdaVik.CHEST.get(), "blocks.storageHardness",
            ValdaVik.PROCESSOR.get(), "blocks.processorHardness", ValdaVik.MILL.get(), "blocks.millHardness",
            ValdaVik.HARVESTER.get(), "blocks.harvesterHardness", ValdaVik.BUILDER.get(), "blocks.builderHardness",
            ValdaVik.SMELTER.get(), "blocks.smelterHardness", ValdaVik.COMPACTOR.get(), "blocks.compactorHardness",
            ValdaVik.TELEPORTER.get(), "blocks.teleporterHardness");
        // The comparison is exact, so each block's default state must report the configured
        // startup hardness.
        hardness.forEach((block, key) -> check(block.defaultBlockState().getDestroySpeed(helper.getLevel(), pos) == ModConfig.startup(key),
            "Startup hardness reaches " + key));
        for (Item item : new Item[] {ValdaVik.COMPRESSED_IRON_PLATE.get(), ValdaVik.BASIC_CORE.get()}) {
            check(item.getDefaultInstance().getMaxStackSize() == ModConfig.startupInt("items.craftingComponentStackSize"),
                "Startup stack size reaches the crafting components");
        }
        check(ValdaVik.SPEED.get().getDefaultInstance().getMaxStackSize() == ModConfig.startupInt("items.stackableUpgradeSize"),
            "Startup stack size reaches the stackable upgrades");

        // The capacity is changed inside try so that finally always restores it, even when the
        // check throws.
        ModConfigSpec.IntValue capacity = ModConfig.setting("storage.tankCapacity");
        int previous = capacity.get();
        try {
            capacity.set(16_000);
            // The cached value is cleared so the next read returns the new capacity, not the old
            // one.
            capacity.clearCache();
            // With capacity 16,000, a level of 8,000 gives gauge 16 (half). A level of 20,000 is
            // above capacity and is expected to give the full 32.
            check(TankBlock.gauge(8_000) == 16 && TankBlock.gauge(20_000) == 32, "The tank gauge follows the configured capacity");
        } finally {
            capacity.set(previous);
            capacity.clearCache();
        }
        System.out.println("CONFIGURATION CHECK PASSED: startup hardness and stack sizes, server tank capacity.");
    }

    private ConfigurationGameChecks() {}
}
