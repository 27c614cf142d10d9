/*
 * Runs a live game test of the Harvester in which the machine's own chunk ticker does all the
 * work. A Fixture forces one chunk, overrides harvester config values and records every block and
 * setting it changes so that close can put them back. run waits eight ticks, then awaitReady polls
 * once per tick until the chunk can tick block entities, and then prepare builds the machine and
 * its wheat plot. Three timed phases follow at 42, 3 and 42 ticks: harvest with a hoe, pause
 * without one, and resume after a new hoe. Each phase runs inside phase, so any failure restores
 * the world and config before the error propagates.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Checks that a placed Harvester is driven by its chunk's own server ticker.
 * The test never calls the ticker directly: it forces the chunk, waits until
 * the chunk is ready for block-entity ticking and then waits for the machine's
 * scheduled work.
 */
public final class HarvesterLiveTickGameChecks {
    /**
     * Owns everything the test changes. previous keeps each position's first-seen state in
     * insertion order, ints and flags keep each config key's first-seen value, and closed makes
     * close idempotent, so both a failing phase and the final check can call it.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        final Map<String, Integer> ints = new LinkedHashMap<>();
        final Map<String, Boolean> flags = new LinkedHashMap<>();
        final int chunkX;
        final int chunkZ;
        /**
         * True when the chunk was force-loaded before this fixture ran, in which case close leaves
         * it forced.
         */
        final boolean alreadyForced;
        boolean closed;
        HarvesterBlockEntity machine;

        Fixture(GameTestHelper helper) {
            level = helper.getLevel();
            BlockPos origin = helper.absolutePos(new BlockPos(393216, 0, 393216));
            // floorDiv maps negative block coordinates to the correct chunk: x = -1 gives chunk
            // -1, where plain division would give 0.
            chunkX = Math.floorDiv(origin.getX(), 16);
            chunkZ = Math.floorDiv(origin.getZ(), 16);
            alreadyForced = level.getForceLoadedChunks().contains(ChunkPos.pack(chunkX, chunkZ));
            level.setChunkForced(chunkX, chunkZ, true);
            // The overrides are applied in the constructor, before prepare reads energyCost() and
            // cell(). The 42-tick waits in run are sized against the 40-tick operation set here.
            config("basePlotSide", 2);
            config("operationTicks", 40);
            config("energyCost", 250);
            config("minimumEnergyCost", 50);
            config("hoeDamagePerOperation", 1);
            flag("requireHoe", true);
            flag("autoOutput", false);
        }

        /**
         * putIfAbsent keeps only the value seen before the first override, so overriding one key
         * twice still restores the original. clearCache makes the next get return the new value.
         */
        void config(String name, int value) {
            String key = "harvester." + name;
            ModConfigSpec.IntValue setting = ModConfig.setting(key);
            ints.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }

        /**
         * Boolean counterpart of config, with the same rule that the first value seen is the one
         * restored.
         */
        void flag(String name, boolean value) {
            String key = "harvester." + name;
            ModConfigSpec.BooleanValue setting = ModConfig.booleanSetting(key);
            flags.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }

        /**
         * Saves the state from before the first change at each position; the position is made
         * immutable because callers may pass mutable positions. It then writes with only
         * UPDATE_KNOWN_SHAPE, so neighbours get no shape updates from the change.
         */
        void set(BlockPos pos, BlockState state) {
            previous.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
        }

        /**
         * Needs the chunk to be ready. It places the Harvester 32 blocks below the build top at
         * local (1,1) of the forced chunk, then builds each of the four cells as moist farmland,
         * young wheat, clear air and glowstone two blocks up. Water beside cell 0 and ripe wheat
         * at cell 0 leave exactly one harvestable crop.
         */
        void prepare() {
            BlockPos pos = new BlockPos(chunkX * 16 + 1, level.getMaxY() - 32, chunkZ * 16 + 1);
            set(pos, ValdaVik.HARVESTER.get().defaultBlockState());
            // The block entity exists because setBlock just placed the Harvester block.
            machine = (HarvesterBlockEntity) level.getBlockEntity(pos);
            for (int i = 0; i < 4; i++) {
                BlockPos cell = machine.cell(i);
                set(cell.below(), Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7));
                set(cell, Blocks.WHEAT.defaultBlockState());
                set(cell.above(), Blocks.AIR.defaultBlockState());
                set(cell.above(2), Blocks.GLOWSTONE.defaultBlockState());
            }
            set(machine.cell(0).west().below(), Blocks.WATER.defaultBlockState());
            set(machine.cell(0), ((CropBlock) Blocks.WHEAT).getStateForAge(7));
            machine.setItem(HarvesterBlockEntity.HOE_SLOT, Items.NETHERITE_HOE.getDefaultInstance());
            // Exactly one operation's energy, so the first check can require the buffer to be back
            // at zero.
            machine.energy.set(machine.energyCost());
            machine.setRunning(true);
        }

        /**
         * Restores in reverse insertion order. Every changed position is set to air before any
         * saved state is written, so no restored block is placed next to a block the test left
         * behind. The machine inventory is emptied before its block is replaced.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (machine != null) {
                machine.clearContent();
            }
            List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(previous.entrySet());
            Collections.reverse(entries);
            for (Map.Entry<BlockPos, BlockState> entry : entries) {
                level.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
            }
            for (Map.Entry<BlockPos, BlockState> entry : entries) {
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_KNOWN_SHAPE);
            }
            // The chunk is released only if this fixture was the one that forced it.
            if (!alreadyForced) {
                level.setChunkForced(chunkX, chunkZ, false);
            }
            ints.forEach((key, value) -> {
                ModConfigSpec.IntValue setting = ModConfig.setting(key);
                setting.set(value);
                setting.clearCache();
            });
            flags.forEach((key, value) -> {
                ModConfigSpec.BooleanValue setting = ModConfig.booleanSetting(key);
                setting.set(value);
                setting.clearCache();
            });
        }
    }

    /**
     * helper.fail throws, so a false condition ends the current phase and is caught by phase.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /**
     * Sums the count of item over the slots from OUTPUT_START up to but not including OUTPUT_END.
     * For example, two wheat stacks of 1 give 2.
     */
    private static int output(HarvesterBlockEntity be, Item item) {
        int count = 0;
        for (int i = HarvesterBlockEntity.OUTPUT_START; i < HarvesterBlockEntity.OUTPUT_END; i++) {
            if (be.getItem(i).is(item)) {
                count += be.getItem(i).getCount();
            }
        }
        return count;
    }

    /**
     * True only when cell 0 holds wheat below max age, meaning it was harvested and replanted. Air
     * or ripe wheat both give false.
     */
    private static boolean young(Fixture fixture) {
        BlockState state = fixture.level.getBlockState(fixture.machine.cell(0));
        return state.is(Blocks.WHEAT) && !((CropBlock) Blocks.WHEAT).isMaxAge(state);
    }

    /**
     * Any exception or error, including the one helper.fail throws, first restores the world and
     * config through close and is then rethrown unchanged to the test framework.
     */
    private static void phase(GameTestHelper helper, Fixture fixture, Runnable work) {
        try {
            work.run();
        } catch (RuntimeException | Error error) {
            fixture.close();
            throw error;
        }
    }

    /**
     * Builds a one-line report of the readiness conditions that awaitReady checks. The machine
     * position is recomputed the same way prepare derives it.
     */
    private static String diagnostic(Fixture fixture) {
        ServerLevel level = fixture.level;
        LevelChunk chunk = level.getChunkSource().getChunkNow(fixture.chunkX, fixture.chunkZ);
        BlockPos pos = new BlockPos(fixture.chunkX * 16 + 1, level.getMaxY() - 32, fixture.chunkZ * 16 + 1);
        String result = "chunk=" + fixture.chunkX + "," + fixture.chunkZ
                + ", full=" + (chunk == null ? "UNLOADED" : chunk.getFullStatus())
                + ", blockTicking=" + level.shouldTickBlocksAt(pos)
                + ", entitiesLoaded=" + level.areEntitiesLoaded(ChunkPos.pack(fixture.chunkX, fixture.chunkZ))
                + ", clockRunning=" + level.tickRateManager().runsNormally()
                + ", withinBorder=" + level.getWorldBorder().isWithinBounds(pos);
        // machine is still null before prepare runs, so only the chunk part is reported then.
        if (fixture.machine != null) {
            HarvesterBlockEntity machine = fixture.machine;
            result += ", sameInstance=" + (level.getBlockEntity(pos) == machine)
                    + ", removed=" + machine.isRemoved()
                    + ", running=" + machine.running()
                    + ", status=" + machine.status()
                    + ", work=" + machine.progress()
                    + ", scanSteps=" + machine.lastScanSteps()
                    + ", cachedCrops=" + machine.cachedCropCount()
                    + ", FE=" + machine.energy.getAmountAsLong()
                    + ", wheatOutput=" + output(machine, Items.WHEAT)
                    + ", crop=" + level.getBlockState(machine.cell(0))
                    + ", hoe=" + machine.getItem(HarvesterBlockEntity.HOE_SLOT);
        }
        return result;
    }

    /**
     * When every condition holds, work runs immediately. Otherwise the method reschedules itself
     * one tick later with waited + 1. The first unready poll with waited at 80 fails the test, so
     * work gets at most 81 polls.
     */
    private static void awaitReady(GameTestHelper helper, Fixture fixture, int waited, Runnable work) {
        phase(helper, fixture, () -> {
            ServerLevel level = fixture.level;
            LevelChunk chunk = level.getChunkSource().getChunkNow(fixture.chunkX, fixture.chunkZ);
            BlockPos pos = new BlockPos(fixture.chunkX * 16 + 1, level.getMaxY() - 32, fixture.chunkZ * 16 + 1);
            // Requires full status at BLOCK_TICKING or later, block ticking at the machine
            // position, loaded entities, and a tick clock that is not frozen or stepping.
            boolean ready = chunk != null
                    && chunk.getFullStatus().isOrAfter(FullChunkStatus.BLOCK_TICKING)
                    && level.shouldTickBlocksAt(pos)
                    && level.areEntitiesLoaded(ChunkPos.pack(fixture.chunkX, fixture.chunkZ))
                    && level.tickRateManager().runsNormally();
            if (ready) {
                work.run();
            } else {
                check(helper, waited < 80, "Forced live-harvester chunk never reached actual block-entity ticking readiness: "
                        + diagnostic(fixture));
                helper.runAfterDelay(1, () -> awaitReady(helper, fixture, waited + 1, work));
            }
        });
    }

    /**
     * onSuccess runs only after all three checks pass and the fixture has been closed. The
     * constructor forces the chunk at once, and readiness polling starts eight ticks later.
     */
    public static void run(GameTestHelper helper, Runnable onSuccess) {
        Fixture fixture = new Fixture(helper);
        helper.runAfterDelay(8, () -> awaitReady(helper, fixture, 0, () -> {
            fixture.prepare();
            HarvesterBlockEntity be = fixture.machine;
            // Seed slots from SEED_START up to OUTPUT_START must be empty, so a replant can only
            // come from the harvested loot.
            for (int i = HarvesterBlockEntity.SEED_START; i < HarvesterBlockEntity.OUTPUT_START; i++) {
                check(helper, be.getItem(i).isEmpty(), "Live wheat fixture starts with every seed-input slot empty");
            }

            // After one 40-tick operation the check expects one wheat in the output, zero energy,
            // and one point of hoe damage from hoeDamagePerOperation 1.
            helper.runAfterDelay(42, () -> phase(helper, fixture, () -> {
                check(helper, young(fixture)
                                && output(be, Items.WHEAT) == 1
                                && be.energy.getAmountAsLong() == 0
                                && be.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                        "The installed harvester's natural server ticker harvests ripe wheat, replants from its own loot "
                                + "and charges exactly one FE/hoe operation with empty input; " + diagnostic(fixture));
                // Removing the hoe, ripening cell 0 again and refilling one operation's energy
                // sets up the pause case.
                be.setItem(HarvesterBlockEntity.HOE_SLOT, ItemStack.EMPTY);
                fixture.set(be.cell(0), ((CropBlock) Blocks.WHEAT).getStateForAge(7));
                be.energy.set(be.energyCost());

                // Within 3 ticks the machine must report NEEDS_HOE, while the crop stays ripe and
                // neither the output nor the energy changes.
                helper.runAfterDelay(3, () -> phase(helper, fixture, () -> {
                    check(helper, be.status() == HarvesterBlockEntity.NEEDS_HOE
                                    && ((CropBlock) Blocks.WHEAT).isMaxAge(fixture.level.getBlockState(be.cell(0)))
                                    && output(be, Items.WHEAT) == 1
                                    && be.energy.getAmountAsLong() == be.energyCost(),
                            "Natural server ticking pauses a ripe crop without consuming anything when the hoe is removed; "
                                    + diagnostic(fixture));
                    // Starting the iron hoe at damage 17 lets the last check expect 18 after one
                    // more operation.
                    ItemStack hoe = Items.IRON_HOE.getDefaultInstance();
                    hoe.setDamageValue(17);
                    be.setItem(HarvesterBlockEntity.HOE_SLOT, hoe);

                    // An output of 2 means the second harvest added one more wheat on top of the
                    // first.
                    helper.runAfterDelay(42, () -> phase(helper, fixture, () -> {
                        check(helper, young(fixture)
                                        && output(be, Items.WHEAT) == 2
                                        && be.energy.getAmountAsLong() == 0
                                        && be.getItem(HarvesterBlockEntity.HOE_SLOT).is(Items.IRON_HOE)
                                        && be.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 18,
                                "Replacing the manual tool slot resumes the installed harvester through natural server ticks "
                                        + "and charges one operation; " + diagnostic(fixture));
                        // Closing before onSuccess restores the world and config before the
                        // framework learns the test passed.
                        fixture.close();
                        System.out.println("HARVESTER LIVE TICK CHECK PASSED: actual installed server ticker, ripe wheat "
                                + "with empty seed input, own-loot replant, exact FE/wear, missing-hoe pause and automatic "
                                + "resume after manual replacement.");
                        onSuccess.run();
                    }));
                }));
            }));
        }));
    }

    private HarvesterLiveTickGameChecks() {
    }
}
