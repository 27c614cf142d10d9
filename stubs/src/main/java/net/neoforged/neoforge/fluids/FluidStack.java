// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount (mB) of a fluid. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);
    /** {"id": fluid id, "amount": mB}; an empty stack is written as minecraft:empty with 0. */
    public static final Codec<FluidStack> OPTIONAL_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(FluidStack::id),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("amount").forGetter(FluidStack::getAmount))
            .apply(i, FluidStack::fromId));

    /**
     * Only a fluid and an amount are held here, while NeoForge's FluidStack also carries data
     * components and its codec writes an empty stack as an empty object.
     */
    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid == null ? Fluids.EMPTY : fluid;
        this.amount = amount;
    }

    private String id() {
        Identifier key = isEmpty() ? null : BuiltInRegistries.FLUID.getKey(fluid);
        return key == null ? "minecraft:empty" : key.toString();
    }

    private static FluidStack fromId(String id, int amount) {
        Identifier key = Identifier.tryParse(id);
        Fluid fluid = key == null ? null : BuiltInRegistries.FLUID.getValue(key);
        return fluid == null || fluid == Fluids.EMPTY || amount <= 0 ? EMPTY : new FluidStack(fluid, amount);
    }

    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public boolean isEmpty() { return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0; }

    public boolean is(Fluid fluid) { return getFluid() == fluid; }

    public FluidStack copy() { return isEmpty() ? EMPTY : new FluidStack(fluid, amount); }

    public FluidStack copyWithAmount(int amount) { return isEmpty() || amount <= 0 ? EMPTY : new FluidStack(fluid, amount); }

    @Override public String toString() { return amount + " " + id(); }
}
