/*
 * Tests the miner block entity's rules directly, with no player. It covers the caps on upgrade
 * slots and which modules can go together. It checks how speed, silk touch, fortune, dirt
 * replacement, gravel crusher, filter and void modules shape what one tick mines and drops. It
 * also shows that fluid recovery fills the tank, pauses when the tank is full and resumes after
 * draining. Each check goes through mine(): it rewrites all slots, lays blocks across the area at
 * y 101 and runs a single tick. Output is then counted over slots 6 to 41.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the miner's upgrades and modules follow: slot caps, drops shaped by modules, fluid recovery. */
class MinerUpgradesTest {
    @TempDir static Path dir;

    /** A miner facing north at (x*16+8, 100, 8); its area is the chunk at x*16, z -16. */
    private static MinerBlockEntity miner(ServerLevel level, int chunkX) {
        BlockPos pos = new BlockPos(chunkX * 16 + 8, 100, 8);
        level.setBlock(pos, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(pos);
        // The large charge lets exact costs be read as differences from the starting value.
        miner.energy.set(1_000_000);
        return miner;
    }

    private static ItemStack of(Item item) { return new ItemStack(item); }

    /** Installs the upgrades, sets the blocks in rows of 16 at y 101 from the area's corner, mines one tick. */
    private static long mine(MinerBlockEntity miner, List<ItemStack> upgrades, BlockState... row) {
        // All 42 slots are rewritten, the unused ones emptied. This clears output slots 6 to 41,
        // so each call's counts start from zero.
        for (int i = 0; i < 42; i++) miner.setItem(i, i < upgrades.size() ? upgrades.get(i) : ItemStack.EMPTY);
        for (int i = 0; i < row.length; i++) miner.getLevel().setBlock(cell(miner, i), row[i], Block.UPDATE_ALL);
        // Running is on only for this one tick, so nothing is mined between calls.
        miner.setRunning(true);
        miner.tick();
        miner.setRunning(false);
        return miner.energy.getAmountAsLong();
    }

    private static BlockPos cell(MinerBlockEntity miner, int i) {
        // Index i maps to column i % 16 and row i / 16 from the area's minimum corner. For
        // example, index 17 is one block east and one south of it.
        return new BlockPos(miner.area().minX() + i % 16, 101, miner.area().minZ() + i / 16);
    }

    private static int count(MinerBlockEntity miner, Item item) {
        int n = 0;
        for (int i = 6; i < 42; i++) if (miner.getItem(i).is(item)) n += miner.getItem(i).getCount();
        return n;
    }

    private static BlockState at(MinerBlockEntity miner, int i) { return miner.getLevel().getBlockState(cell(miner, i)); }

    @Test
    void slotCapsAndMixingRules() {
        MinerBlockEntity miner = miner(StartedGame.server(dir).overworld(), 0);
        // 5 in slot 0 leaves 8 - 5 = 3 for slot 1.
        miner.setItem(0, new ItemStack(ValdaVik.SPEED_IRON.get(), 5));
        assertEquals(3, miner.upgradeSlotLimit(1, new ItemStack(ValdaVik.SPEED_IRON.get(), 64)), "8 speed upgrades across slots");
        assertEquals(0, miner.upgradeSlotLimit(1, new ItemStack(ValdaVik.SPEED_GOLD.get())), "no mixed tiers in one family");
        miner.setItem(1, new ItemStack(ValdaVik.SPEED_IRON.get(), 64));
        assertEquals(3, miner.getItem(1).getCount(), "setItem trims to the cap");
        miner.setItem(2, new ItemStack(ValdaVik.SILK_TOUCH.get()));
        assertFalse(miner.canPlaceItem(3, new ItemStack(ValdaVik.FORTUNE_3.get())), "silk touch and fortune exclude each other");
        miner.setItem(3, new ItemStack(ValdaVik.FILTER.get()));
        assertEquals(0, miner.upgradeSlotLimit(4, new ItemStack(ValdaVik.FILTER.get())), "one filter module");
        assertTrue(miner.canPlaceItem(4, new ItemStack(ValdaVik.VOID.get())), "filter and void mix");
        assertFalse(miner.canPlaceItem(5, new ItemStack(ValdaVik.FERTILIZER.get())), "harvester modules refused");
        assertFalse(miner.canPlaceItem(6, new ItemStack(ValdaVik.AREA.get())), "output slots take nothing");
    }

    @Test
    void modulesShapeWhatIsMinedAndDropped() {
        ServerLevel level = StartedGame.server(dir).overworld();
        MinerBlockEntity miner = miner(level, 1);
        BlockState stone = Blocks.STONE.defaultBlockState(), dirt = Blocks.DIRT.defaultBlockState(), ore = Blocks.DIAMOND_ORE.defaultBlockState();
        // Netherite speed: the whole row in one tick, one charge for the batch.
        ItemStack speed = of(ValdaVik.SPEED_NETHERITE.get());
        long before = miner.energy.getAmountAsLong();
        // One tick mines all three stones for a single powerDraw charge, not one charge per block.
        assertEquals(before - UpgradeTuning.powerDraw(1, 4, 0, 0), mine(miner, List.of(speed), stone, stone, stone));
        assertEquals(3, count(miner, Items.COBBLESTONE));
        // Silk touch reaches the virtual pickaxe; dirt replacement leaves dirt.
        mine(miner, List.of(speed, of(ValdaVik.SILK_TOUCH.get()), of(ValdaVik.DIRT_REPLACEMENT.get())), ore);
        assertTrue(count(miner, Items.DIAMOND_ORE) == 1 && at(miner, 0).is(Blocks.DIRT));
        // Fortune III raises ore drops (32 ores all giving one diamond is vanishingly unlikely).
        BlockState[] ores = new BlockState[32];
        Arrays.fill(ores, ore);
        mine(miner, List.of(speed, of(ValdaVik.FORTUNE_3.get())), ores);
        assertTrue(count(miner, Items.DIAMOND) > 32, "fortune drops: " + count(miner, Items.DIAMOND));
        // A crusher turns the drops into gravel.
        mine(miner, List.of(speed, of(ValdaVik.GRAVEL_CRUSHER.get())), stone, dirt);
        assertTrue(count(miner, Items.GRAVEL) == 2 && count(miner, Items.COBBLESTONE) == 0);
        // The filter mines stone only (dirt stays); the void module deletes the cobblestone.
        ItemStack filter = of(ValdaVik.FILTER.get()), voider = of(ValdaVik.VOID.get());
        // Each module's rule list is saved onto its own stack before the stack is installed.
        new FilterRules(List.of(new FilterRules.Rule(FilterRules.Kind.ITEM, "minecraft:stone", "", false))).save(filter);
        new FilterRules(List.of(new FilterRules.Rule(FilterRules.Kind.ITEM, "minecraft:cobblestone", "", false))).save(voider);
        mine(miner, List.of(speed, filter, voider), stone, dirt);
        // Cell 0 (stone) is mined to air and cell 1 (dirt) is left standing. The cobblestone is
        // deleted rather than stored.
        assertTrue(at(miner, 0).isAir() && at(miner, 1).is(Blocks.DIRT) && count(miner, Items.COBBLESTONE) == 0);
    }

    @Test
    void fluidRecoveryFillsTankPausesWhenFullAndResumesWhenDrained() {
        ServerLevel level = StartedGame.server(dir).overworld();
        MinerBlockEntity miner = miner(level, 2);
        try (Transaction tx = Transaction.openRoot()) {
            // 31,000 water leaves room for exactly one 1,000 block of water before the tank
            // reaches 32,000.
            miner.tanks.insert(0, FluidResource.of(Fluids.WATER), 31_000, tx);
            tx.commit();
        }
        mine(miner, List.of(of(ValdaVik.RECOVERY.get()), of(ValdaVik.SPEED_NETHERITE.get())), Blocks.WATER.defaultBlockState(), Blocks.LAVA.defaultBlockState());
        assertEquals(32_000, miner.tanks.getAmountAsLong(0));
        assertTrue(at(miner, 0).isAir() && at(miner, 1).is(Blocks.LAVA), "the lava waits while the tank is full");
        miner.setRunning(true);
        miner.tick();
        // With the tank still full, the miner stays running with status 7 and leaves the lava in
        // place.
        assertTrue(miner.running() && miner.status() == 7 && at(miner, 1).is(Blocks.LAVA));
        try (Transaction tx = Transaction.openRoot()) {
            // Drains all 32,000 water through the miner's fluid capability on its up side, which
            // empties the tank.
            assertEquals(32_000, level.getCapability(Capabilities.Fluid.BLOCK, miner.getBlockPos(), Direction.UP)
                .extract(FluidResource.of(Fluids.WATER), 32_000, tx));
            tx.commit();
        }
        miner.tick();
        // The next tick mines the lava, so the tank now holds 1,000 of lava.
        assertTrue(at(miner, 1).isAir() && miner.tanks.getResource(0).equals(FluidResource.of(Fluids.LAVA)) && miner.tanks.getAmountAsLong(0) == 1000);
    }
}
