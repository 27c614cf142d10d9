// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.resource.Resource;

/** An immutable fluid kind, compared by fluid. */
public final class FluidResource implements Resource {
    public static final FluidResource EMPTY = new FluidResource(Fluids.EMPTY);
    private final Fluid fluid;

    private FluidResource(Fluid fluid) { this.fluid = fluid; }

    public static FluidResource of(Fluid fluid) {
        return fluid == null || fluid == Fluids.EMPTY ? EMPTY : new FluidResource(fluid);
    }

    /**
     * Keeps only the fluid and drops the stack's data components, so resources differ only by
     * fluid; NeoForge's FluidResource keeps and compares components.
     */
    public static FluidResource of(FluidStack stack) { return stack.isEmpty() ? EMPTY : of(stack.getFluid()); }

    public Fluid getFluid() { return fluid; }

    @Override public boolean isEmpty() { return fluid == Fluids.EMPTY; }

    public boolean is(Fluid fluid) { return this.fluid == fluid; }

    public FluidStack toStack(int amount) { return isEmpty() || amount <= 0 ? FluidStack.EMPTY : new FluidStack(fluid, amount); }

    @Override public boolean equals(Object o) { return o instanceof FluidResource r && r.fluid == fluid; }

    @Override public int hashCode() { return System.identityHashCode(fluid); }

    @Override public String toString() { return "FluidResource[" + toStack(1) + "]"; }
}
