/*
 * Runs as a game test over real storage and miner block entities, and fails by throwing
 * AssertionError. First, two tanks with one owner, one in the overworld and one in the Nether,
 * trade lava 4096 times. Throughout, the test checks that both tanks keep returning the same
 * contents object and item wrapper. Then a miner is placed near build height, given lava in five
 * chunk columns and ticked. The test checks its chunk-visit count, that the farthest lava is gone,
 * and that exactly 5,000 units are stored, both then and after one more tick.
 */
package dev.valdavik;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Checks that repeated cross-dimension transfers reuse the shared storage and its wrappers, and that a wide
 * mining scan bounds its target chunk visits and resumes without losing or duplicating fluid.
 */
public final class StorageMemoryGameChecks {
    /**
     * Throws instead of logging, so the first failed condition ends the game test with its
     * message.
     */
    private static void check(boolean passed, String message) {
        if (!passed) throw new AssertionError(message);
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Both entities get the same owner and block state but sit in different dimensions, which
        // is what makes the identity check below a cross-dimension check.
        UUID owner = UUID.randomUUID();
        StorageBlockEntity overworld = new StorageBlockEntity(BlockPos.ZERO,
            ValdaVik.INTERDIMENSIONAL_TANK.get().defaultBlockState());
        overworld.setLevel(level);
        overworld.setOwner(owner);
        StorageBlockEntity other = new StorageBlockEntity(BlockPos.ZERO, overworld.getBlockState());
        other.setLevel(level.getServer().getLevel(Level.NETHER));
        other.setOwner(owner);

        // Captured once so every later call can be compared to it by identity.
        StorageContents contents = overworld.contents();
        ResourceHandler<ItemResource> itemHandler = contents.itemHandler;
        // Each of the 4096 rounds must move exactly 1000 units in and 1000 out, so any leak or
        // duplication shows as a failed round or as lava left at the end.
        for (int i = 0; i < 4096; i++) {
            // Checked every round, so a fresh StorageContents or item wrapper from any later call
            // fails at that round rather than only at the end.
            check(overworld.contents() == contents && other.contents() == contents
                && overworld.contents().itemHandler == itemHandler, "Transfers reuse the same storage and item wrapper");
            try (Transaction insert = Transaction.openRoot()) {
                check(overworld.fluidHandler.insert(FluidResource.of(Fluids.LAVA), 1000, insert) == 1000,
                    "Repeated lava insert");
                // Without commit the root transaction rolls back on close, and the extract below
                // would find nothing to take.
                insert.commit();
            }
            try (Transaction extract = Transaction.openRoot()) {
                check(other.fluidHandler.extract(FluidResource.of(Fluids.LAVA), 1000, extract) == 1000,
                    "Repeated cross-dimension lava extract");
                extract.commit();
            }
        }
        // 4096 × 1000 in and 4096 × 1000 out must leave slot 0 of the shared fluids at zero.
        check(contents.fluids.getAmountAsLong(0) == 0, "4096 bucket transfers leave no duplicate contents");

        int y = level.getMaxY() - 8;
        // atY replaces only the Y, keeping the far X and Z offset from the test origin.
        BlockPos minerPos = helper.absolutePos(new BlockPos(2048, 0, 2048)).atY(y);
        level.setBlock(minerPos, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), 3);
        MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(minerPos);
        miner.setItem(0, new ItemStack(ValdaVik.RECOVERY.get()));
        miner.setItem(2, new ItemStack(ValdaVik.AREA_IRON.get(), 8));
        miner.setItem(5, new ItemStack(ValdaVik.SPEED_NETHERITE.get(), 8));
        // A false result fails the test before any lava is placed.
        check(miner.configureArea(16, 1), "Wide memory-test area");

        ChunkArea area = miner.area();
        for (int i = 0; i < 5; i++) {
            // X steps of 16 put each lava block in a different chunk column, at offsets 0, 16, 32,
            // 48 and 64 from area.minX().
            level.setBlock(new BlockPos(area.minX() + 16 * i, y, area.minZ()), Blocks.LAVA.defaultBlockState(), 2);
        }
        miner.energy.set(20_000_000);
        miner.setRunning(true);
        for (int i = 0; i < 15; i++) miner.tick();

        check(miner.lastTargetChunkVisits() <= 4,
            "Mining visits at most four target chunks in a tick");
        BlockPos farLava = new BlockPos(area.minX() + 16 * 4, y, area.minZ());
        // 5,000 is five lava sources at 1000 each, so every one of the five chunks, including the
        // one at offset 64, must have been drained.
        check(!level.getBlockState(farLava).is(Blocks.LAVA)
            && miner.tanks.getAmountAsLong(0) == 5_000,
            "Already-loaded target chunks progress without artificial visit limits");

        // One more tick after all lava is collected must leave the amount at 5,000; collecting any
        // source twice would push it higher.
        miner.tick();
        check(!level.getBlockState(farLava).is(Blocks.LAVA)
            && miner.tanks.getAmountAsLong(0) == 5_000
            && miner.lastTargetChunkVisits() <= 4, "Next tick resumes collection without duplicate fluid");
        miner.setRunning(false);
        System.out.println("STORAGE MEMORY CHECK PASSED: 4096 cross-dimension lava transfers reuse storage/wrappers; wide mining scan bounds target chunks and resumes without resource loss.");
    }
}
