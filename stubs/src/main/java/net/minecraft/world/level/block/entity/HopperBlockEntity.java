// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.item.ContainerOrHandler;

public class HopperBlockEntity extends BaseContainerBlockEntity {
    /**
     * This hopper never ticks, whereas the game's hopper pulls and pushes items on a cooldown.
     */
    public HopperBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.HOPPER, pos, state, 5); }

    /** The Container at pos (a whole double chest for a chest half), else the item capability seen from side. */
    public static ContainerOrHandler getContainerOrHandlerAt(Level level, BlockPos pos, Direction side) {
        BlockState state = level.getBlockState(pos);
        Container container = null;
        if (state.getBlock() instanceof ChestBlock chest) container = ChestBlock.getContainer(chest, state, level, pos, true);
        else if (level.getBlockEntity(pos) instanceof Container c) container = c;
        if (container != null) return new ContainerOrHandler(container, null);
        return new ContainerOrHandler(null, level.getCapability(Capabilities.Item.BLOCK, pos, state, level.getBlockEntity(pos), side));
    }

    /** Moves as much of stack as fits into destination through face; returns what is left. */
    public static ItemStack addItem(Container source, Container destination, ItemStack stack, Direction face) {
        if (destination instanceof WorldlyContainer worldly && face != null) {
            for (int slot : worldly.getSlotsForFace(face)) {
                if (stack.isEmpty()) break;
                stack = tryMoveInItem(source, destination, stack, slot, face);
            }
        } else {
            for (int slot = 0; slot < destination.getContainerSize() && !stack.isEmpty(); slot++)
                stack = tryMoveInItem(source, destination, stack, slot, face);
        }
        return stack;
    }

    private static ItemStack tryMoveInItem(Container source, Container destination, ItemStack stack, int slot, Direction face) {
        if (!destination.canPlaceItem(slot, stack)) return stack;
        if (destination instanceof WorldlyContainer w && !w.canPlaceItemThroughFace(slot, stack, face)) return stack;
        ItemStack there = destination.getItem(slot);
        int max = destination.getMaxStackSize(stack);
        if (there.isEmpty()) {
            int moved = Math.min(stack.getCount(), max);
            destination.setItem(slot, stack.split(moved));
        } else if (ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < Math.min(max, there.getMaxStackSize())) {
            int moved = Math.min(stack.getCount(), Math.min(max, there.getMaxStackSize()) - there.getCount());
            stack.shrink(moved);
            there.grow(moved);
        } else return stack;
        // Unlike the game, a destination hopper that was empty before the move gets no transfer
        // cooldown here, as this stub keeps no cooldown.
        destination.setChanged();
        return stack;
    }
}
