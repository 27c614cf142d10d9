// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

/** A kind of block capability; providers are registered per block entity type. */
public final class BlockCapability<T, C> {
    private final Identifier name;
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> providers = new HashMap<>();

    private BlockCapability(Identifier name) { this.name = name; }

    /**
     * Each call makes a new capability and ignores both classes, unlike NeoForge, which returns
     * the one capability already made for that name.
     */
    public static <T, C> BlockCapability<T, C> create(Identifier name, Class<T> type, Class<C> context) {
        return new BlockCapability<>(name);
    }

    public static <T> BlockCapability<T, Direction> createSided(Identifier name, Class<T> type) {
        return new BlockCapability<>(name);
    }

    public Identifier name() { return name; }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        providers.computeIfAbsent(type, k -> new ArrayList<>()).add((ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    /** Asks the providers registered for the block entity's type, in order; the first non-null answer wins. */
    @SuppressWarnings("unchecked")
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        // A null block entity gives null here, whereas NeoForge looks the block entity up at pos
        // itself.
        if (blockEntity == null || blockEntity.isRemoved()) return null;
        for (ICapabilityProvider<BlockEntity, C, T> provider : providers.getOrDefault(blockEntity.getType(), List.of())) {
            T found = provider.getCapability(blockEntity, context);
            if (found != null) return found;
        }
        // NeoForge's own providers for the game's container blocks.
        if (this == Capabilities.Item.BLOCK && (context == null || context instanceof Direction))
            return (T) VanillaContainerWrapper.forVanillaBlock(level, pos, state, blockEntity, (Direction) context);
        return null;
    }

    @Override public String toString() { return "BlockCapability[" + name + "]"; }
}
