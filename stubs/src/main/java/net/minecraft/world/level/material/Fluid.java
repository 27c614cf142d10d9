// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid kind: empty, or the source / flowing form of water or lava. */
public class Fluid {
    private final boolean source;
    private final Supplier<Fluid> sourceForm, flowingForm;
    private final Supplier<BlockState> block;
    private final Supplier<Item> bucket;
    private final FluidState[] states = new FluidState[9];
    private Holder<Fluid> holder;

    Fluid(boolean source, Supplier<Fluid> sourceForm, Supplier<Fluid> flowingForm, Supplier<BlockState> block, Supplier<Item> bucket) {
        this.source = source; this.sourceForm = sourceForm; this.flowingForm = flowingForm; this.block = block; this.bucket = bucket;
    }

    public FluidState defaultFluidState() { return getState(this == Fluids.EMPTY ? 0 : source ? 8 : 7); }
    /** amount 1..8; 8 is a full (source) block, smaller amounts are flowing further away. */
    public FluidState getState(int amount) {
        int a = Math.max(0, Math.min(8, amount));
        if (states[a] == null) states[a] = new FluidState(this, a);
        return states[a];
    }
    public Fluid getSource() { return sourceForm.get(); }
    public Fluid getFlowing() { return flowingForm.get(); }
    public boolean isSource(FluidState state) { return source; }
    public boolean isSame(Fluid other) { return other == this || this != Fluids.EMPTY && other != null && other.getSource() == getSource(); }
    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }
    BlockState createLegacyBlock(FluidState state) {
        if (this == Fluids.EMPTY) return Blocks.AIR.defaultBlockState();
        // Falling fluid is not modelled here, and a non-source amount of 8 gives level 1; the game
        // gives 0 for that amount and adds 8 to the level of a falling flow.
        return block.get().setValue(LiquidBlock.LEVEL, source ? 0 : Math.max(1, 8 - state.getAmount()));
    }
    public Holder<Fluid> builtInRegistryHolder() {
        if (holder == null) holder = BuiltInRegistries.FLUID.createIntrusiveHolder(this);
        return holder;
    }
    @Override public String toString() { return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}"; }
}
