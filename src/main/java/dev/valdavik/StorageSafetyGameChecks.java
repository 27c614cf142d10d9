/*
 * Game test that places the storage blocks in the live level and checks hopper discovery, the
 * fluid-only tank contract, NBT round trips, loot contents and what block removal drops. Every
 * placement and removal goes through a Fixture. The Fixture remembers each position's first prior
 * state, records placed storage entities, and on close empties them and restores the level.
 * Removal drops are measured by listening for item entities that join near the removed block
 * during the setBlock call. Each scenario gets its own X offset from a far-away origin so their
 * blocks do not overlap.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ContainerOrHandler;

/** Real block placement/removal, hopper discovery, capability absence, and NBT round-trip checks. */
public final class StorageSafetyGameChecks {
    /**
     * Prefixes every failure so it is identifiable among other game tests.
     */
    private static void check(boolean passed, String message) {
        if (!passed) throw new AssertionError("Storage safety: " + message);
    }

    /** Restores every test block and removes captured test-owned item entities even if an assertion fails. */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        /**
         * Insertion-ordered map from each touched position to its state before the first set;
         * putIfAbsent keeps that first state even when a position is replaced several times, as
         * the replacement tanks and barrels are.
         */
        final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        final List<StorageBlockEntity> storage = new ArrayList<>();

        Fixture(ServerLevel level) {
            this.level = level;
        }

        void set(BlockPos pos, BlockState state) {
            // immutable() stores a position that later changes to a mutable caller position cannot
            // alter.
            previous.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            // Flag 16 alone writes the block without neighbour notification or client sync.
            level.setBlock(pos, state, 16);
        }

        /**
         * Goes through set so the position is restored on close, and records the entity so close
         * can empty it.
         */
        StorageBlockEntity place(BlockPos pos, Block block, UUID owner) {
            set(pos, block.defaultBlockState());
            // A different block entity type fails this cast, and the check below rejects a null
            // one.
            StorageBlockEntity result = (StorageBlockEntity) level.getBlockEntity(pos);
            check(result != null, "Registered storage block creates its native block entity");
            result.setOwner(owner);
            storage.add(result);
            return result;
        }

        List<ItemStack> remove(BlockPos pos) {
            List<ItemStack> captured = new ArrayList<>();
            List<ItemEntity> entities = new ArrayList<>();
            // AABB(pos) is the block's unit cube; inflating by 2 on each side gives a 5×5×5 box
            // around it.
            AABB bounds = new AABB(pos).inflate(2.0);
            Consumer<EntityJoinLevelEvent> listener = event -> {
                // Entities joining any other level, such as another dimension in the same tick,
                // are ignored.
                if (event.getLevel() != level) return;
                if (event.getEntity() instanceof ItemEntity item && bounds.contains(item.position())) {
                    // Copied when the entity joins, so the stack survives the discard below.
                    captured.add(item.getItem().copy());
                    entities.add(item);
                }
            };
            // The listener exists only around this one setBlock call, so drops from other
            // scenarios are never counted here.
            NeoForge.EVENT_BUS.addListener(listener);
            try {
                set(pos, Blocks.AIR.defaultBlockState());
            }
            finally {
                // finally unregisters and discards even when setBlock throws, so neither the
                // listener nor the test's drops outlive this call.
                NeoForge.EVENT_BUS.unregister(listener);
                entities.forEach(Entity::discard);
            }
            return captured;
        }

        @Override
        public void close() {
            // Contents are emptied before any block is reset, so restoring the level cannot drop
            // test items; for linked blocks this also empties the shared channel.
            for (StorageBlockEntity machine : storage) {
                machine.contents().items.clearContent();
                machine.contents().fluids.set(0, FluidResource.EMPTY, 0);
            }
            List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(previous.entrySet());
            // Reversed so later placements are undone first.
            Collections.reverse(entries);
            // Every position becomes air in one pass before any prior state is written in a
            // second, so no restored block is set while a test block still stands in the set.
            for (var entry : entries) level.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), 16);
            for (var entry : entries) level.setBlock(entry.getKey(), entry.getValue(), 16);
        }
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Y is capped at 240 and at 24 below the world top, far from the test structure's own
        // blocks.
        BlockPos origin = helper.absolutePos(new BlockPos(786_432, 0, 786_432));
        BlockPos first = new BlockPos(origin.getX(), Math.min(240, level.getMaxY() - 24), origin.getZ());
        // try-with-resources closes the fixture even when a check throws, so a failed run still
        // restores every block.
        try (Fixture test = new Fixture(level)) {
            // Offsets keep scenarios apart: hopper blocks use 0 to 12, the base tank 24, linked
            // tanks 40 and 44, linked barrels 64 to 72, the base barrel 80.
            hopperAccess(test, first);
            legacyBaseTank(test, first.east(24));
            legacyLinkedTank(test, first.east(40));
            linkedBarrelRemoval(test, first.east(64));
            baseBarrelRemoval(test, first.east(80));
        }
        System.out.println("STORAGE SAFETY CHECKS PASSED: native hopper discovery/insertion, both tanks reject items, 54-slot barrels merge stacks, saved hidden tank items recovered once, shared legacy tank recovery persists without changing fluids and linked barrels preserve their inventory");
    }

    /** Checks hopper discovery and insertion for all four storage block types. */
    private static void hopperAccess(Fixture test, BlockPos pos) {
        // Blocks are spaced four apart along X, at offsets 0, 4, 8 and 12.
        int offset = 0;
        for (StorageBlock block : List.of(ValdaVik.FLUID_TANK.get(), ValdaVik.INTERDIMENSIONAL_TANK.get(),
            ValdaVik.CHEST.get(), ValdaVik.INTERDIMENSIONAL_CHEST.get())) {
            StorageBlockEntity storage = test.place(pos.east(offset), block, UUID.randomUUID());
            offset += 4;
            ContainerOrHandler discovered = HopperBlockEntity.getContainerOrHandlerAt(
                test.level, storage.getBlockPos(), Direction.UP);
            check(discovered.container() == storage,
                "Native hopper discovers the registered Container before item capabilities");
            if (storage.isTank()) {
                // Tank's loose hidden inventory is legacy persistence only. The
                // public contract is fluid-only: no item capability on any face,
                // no Container slots, and no generic Container write path.
                for (Direction side : Direction.values()) {
                    check(test.level.getCapability(Capabilities.Item.BLOCK, storage.getBlockPos(), side) == null,
                        "Tank has no pipe item capability on any face");
                    // With a null source hopper, the returned stack is whatever the container
                    // refused.
                    ItemStack remaining = HopperBlockEntity.addItem(null, discovered.container(),
                        new ItemStack(Items.STONE, 11), side);
                    check(remaining.is(Items.STONE) && remaining.getCount() == 11
                        && storage.contents().items.isEmpty(),
                        "Native hopper insertion leaves every item in the source for both tank types");
                }
                check(storage.getContainerSize() == 0 && storage.isEmpty()
                    && !storage.canPlaceItem(0, Items.STONE.getDefaultInstance()),
                    "Tank Container exposes zero item slots and rejects insertion");
                // setItem must have no effect on a tank, and the reads after it must come back
                // empty even though a hidden inventory exists.
                storage.setItem(0, new ItemStack(Items.STONE, 11));
                check(storage.contents().items.isEmpty() && storage.getItem(0).isEmpty()
                    && storage.removeItem(0, 1).isEmpty()
                    && storage.removeItemNoUpdate(0).isEmpty(),
                    "Generic Container writes/reads cannot reach a tank's legacy hidden inventory");
                continue;
            }
            check(storage.getContainerSize() == 54, "Both barrel variants retain all 54 slots");
            // 37 stone go into empty slot 0.
            check(HopperBlockEntity.addItem(null, discovered.container(), new ItemStack(Items.STONE, 37), Direction.UP).isEmpty(),
                "Native hopper inserts a barrel stack");
            // 27 more make 37 + 27 = 64, one full stack, so slot 0 at 64 with slot 1 empty shows
            // the insert merged instead of starting a new slot.
            check(HopperBlockEntity.addItem(null, discovered.container(), new ItemStack(Items.STONE, 27), Direction.UP).isEmpty()
                && storage.getItem(0).getCount() == 64 && storage.getItem(1).isEmpty(),
                "Native hopper merges matching items instead of filling separate slots");
        }
    }

    private static int stones(List<ItemStack> drops) {
        // Non-stone drops, such as the tank item itself, are not counted.
        return drops.stream().filter(stack -> stack.is(Items.STONE)).mapToInt(ItemStack::getCount).sum();
    }

    private static void legacyBaseTank(Fixture test, BlockPos pos) {
        StorageBlockEntity tank = test.place(pos, ValdaVik.FLUID_TANK.get(), UUID.randomUUID());
        // Written straight into the hidden items, since the tank's Container refuses stone.
        tank.contents().items.setItem(0, new ItemStack(Items.STONE, 37));
        tank.contents().fluids.set(0, FluidResource.of(Fluids.WATER), 2_000);

        CompoundTag save = tank.saveWithoutMetadata(test.level.registryAccess());
        // Cleared between save and load, so the 37 seen afterwards can only come from the saved
        // tag.
        tank.contents().items.clearContent();
        tank.loadWithComponents(TagValueInput.create(
            ProblemReporter.DISCARDING, test.level.registryAccess(), save));
        check(tank.contents().items.getItem(0).getCount() == 37
            && tank.contents().fluids.getAmountAsLong(0) == 2_000,
            "Old base tank item/fluid NBT still loads without discarding trapped items");

        // Clearing goes through the tank's Container and must leave the hidden stack untouched.
        tank.clearContent();
        check(tank.contents().items.getItem(0).getCount() == 37,
            "Generic tank Container clearing cannot silently delete recoverable legacy items");

        // Loot is computed with the block entity so the tank item carries its data; orElseThrow
        // fails the test if no tank item drops.
        ItemStack portable = Block.getDrops(tank.getBlockState(), test.level, pos, tank).stream()
            .filter(item -> item.is(ValdaVik.FLUID_TANK_ITEM.get()))
            .findFirst().orElseThrow();
        CustomData portableData = portable.get(DataComponents.CUSTOM_DATA);
        // Fluid lives under stored_fluid and no Items key exists, so the 37 stone are not packed
        // into the portable item.
        check(portableData != null && portableData.copyTag().contains("stored_fluid")
            && !portableData.copyTag().contains("Items"),
            "Portable tank loot keeps fluid separately from recovered loose items");

        // Real removal must drop all 37 stone as entities and empty the hidden inventory.
        check(stones(test.remove(pos)) == 37 && tank.contents().items.isEmpty(),
            "Actual base tank removal recovers all hidden items once");
        // Same position again; the fixture keeps the original state there because of putIfAbsent.
        StorageBlockEntity replacement = test.place(pos, ValdaVik.FLUID_TANK.get(), UUID.randomUUID());
        check(stones(test.remove(pos)) == 0 && replacement.contents().items.isEmpty(),
            "Replacing and removing an empty tank cannot duplicate recovered items");
    }

    private static void legacyLinkedTank(Fixture test, BlockPos pos) {
        UUID owner = UUID.randomUUID();
        StorageBlockEntity first = test.place(pos, ValdaVik.INTERDIMENSIONAL_TANK.get(), owner);
        StorageBlockEntity second = test.place(pos.east(4), ValdaVik.INTERDIMENSIONAL_TANK.get(), owner);
        StorageContents shared = first.contents();
        check(shared == second.contents(), "Two linked tanks share exactly one fluids channel");
        // Set on the shared contents, so both endpoints see the stone and the 2,000 water.
        shared.items.setItem(0, new ItemStack(Items.STONE, 37));
        shared.fluids.set(0, FluidResource.of(Fluids.WATER), 2_000);

        SharedStorage saved = SharedStorage.get(test.level);
        // Reset so that a dirty flag afterwards can only come from the removal.
        saved.setDirty(false);
        check(stones(test.remove(pos)) == 37 && shared.items.isEmpty() && saved.isDirty(),
            "Removing one linked endpoint recovers hidden items once and marks the shared inventory dirty");
        check(second.contents() == shared && shared.fluids.getResource(0).equals(FluidResource.of(Fluids.WATER))
            && shared.fluids.getAmountAsLong(0) == 2_000,
            "Legacy item recovery preserves the remaining endpoint's shared fluid");
        // The second removal must drop no stone and leave the 2,000 water in the channel.
        check(stones(test.remove(pos.east(4))) == 0
            && shared.items.isEmpty() && shared.fluids.getAmountAsLong(0) == 2_000,
            "Removing another linked endpoint never repeats recovered items or drains its saved fluid");
    }

    /**
     * Removing a linked barrel keeps its items in the shared channel, both for
     * the remaining endpoint and for a barrel placed later.
     */
    private static void linkedBarrelRemoval(Fixture test, BlockPos pos) {
        UUID owner = UUID.randomUUID();
        StorageBlockEntity first = test.place(pos, ValdaVik.INTERDIMENSIONAL_CHEST.get(), owner);
        StorageBlockEntity second = test.place(pos.east(4), ValdaVik.INTERDIMENSIONAL_CHEST.get(), owner);
        check(first.contents() == second.contents(),
            "Linked barrel fixture uses the same owner and shared item channel");
        // Written through the first barrel's Container, so it lands in shared slot 0.
        first.setItem(0, new ItemStack(Items.STONE, 37));

        int loose = stones(test.remove(pos));
        int remaining = second.getItem(0).getCount();
        // Nothing may drop, and the other endpoint must still see all 37 stone.
        check(loose == 0 && remaining == 37,
            "Removing a linked barrel preserves shared ordinary items without spawning duplicates; loose=" + loose + ", remaining=" + remaining);

        loose = stones(test.remove(pos.east(4)));
        // A new endpoint at a third position, placed after both others are gone, must still see
        // the 37 stone.
        StorageBlockEntity replacement = test.place(pos.east(8), ValdaVik.INTERDIMENSIONAL_CHEST.get(), owner);
        remaining = replacement.getItem(0).getCount();
        check(loose == 0 && remaining == 37,
            "Removing the last endpoint preserves inventory for a later linked barrel; loose=" + loose + ", replacement=" + remaining);
    }

    /**
     * Removing an unlinked barrel drops and clears its local items exactly once,
     * and a replacement barrel starts empty.
     */
    private static void baseBarrelRemoval(Fixture test, BlockPos pos) {
        StorageBlockEntity barrel = test.place(pos, ValdaVik.CHEST.get(), UUID.randomUUID());
        barrel.setItem(0, new ItemStack(Items.STONE, 37));
        int loose = stones(test.remove(pos));
        // An unlinked barrel's items are its own, so removal must drop all 37 and leave its
        // contents empty.
        check(loose == 37 && barrel.contents().items.isEmpty(),
            "Removing a basic barrel still drops and clears its local inventory exactly once; loose=" + loose);

        // A replacement at the same position must start empty, so removing it drops no stone.
        test.place(pos, ValdaVik.CHEST.get(), UUID.randomUUID());
        loose = stones(test.remove(pos));
        check(loose == 0, "Replacing an emptied basic barrel cannot duplicate inventory; loose=" + loose);
    }

    private StorageSafetyGameChecks() {}
}
