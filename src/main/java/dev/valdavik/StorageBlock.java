/*
 * Shared base of the chest and tank blocks: each position gets a StorageBlockEntity, a server-side
 * right-click opens its menu with the position as extra data, and placement records the placer as
 * owner and, for tanks, fills fluid slot 0 from the item's stored_fluid tag.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

/** Common block of the chests and tanks: one StorageBlockEntity, owned by whoever placed it. */
public abstract class StorageBlock extends BaseEntityBlock {
    protected StorageBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new StorageBlockEntity(pos, state); }

    /**
     * SUCCESS is returned on both sides even when no StorageBlockEntity is found; only the server
     * opens the menu.
     */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // StorageMenu's factory reads exactly one BlockPos from the extra data.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StorageBlockEntity storage) player.openMenu(storage, pos);
        return InteractionResult.SUCCESS;
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The base placement logic runs first; a position without a StorageBlockEntity then stops
        // here.
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!(level.getBlockEntity(pos) instanceof StorageBlockEntity storage)) return;
        // A null placer leaves the owner unset, but stored fluid is still restored.
        if (placer != null) storage.setOwner(placer.getUUID());
        // A tank item carries its fluid as stored_fluid in custom data.
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Chests skip the key entirely; a tag that fails to parse gives an empty result and leaves
        // the tank untouched.
        if (storage.isTank() && data.contains("stored_fluid")) {
            // A negative stored amount is clamped, so -5 is set as 0.
            FluidStack.OPTIONAL_CODEC.parse(NbtOps.INSTANCE, data.get("stored_fluid")).result().ifPresent(
                fluid -> storage.contents().fluids.set(0, FluidResource.of(fluid), Math.max(0, fluid.getAmount())));
        }
    }
}
