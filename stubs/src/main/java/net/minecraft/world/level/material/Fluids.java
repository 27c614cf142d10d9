// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = register("empty", new Fluid(false, () -> Fluids.EMPTY, () -> Fluids.EMPTY, () -> Blocks.AIR.defaultBlockState(), () -> Items.AIR));
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid(false, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER.defaultBlockState(), () -> Items.WATER_BUCKET));
    public static final Fluid WATER = register("water", new Fluid(true, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER.defaultBlockState(), () -> Items.WATER_BUCKET));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid(false, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA.defaultBlockState(), () -> Items.LAVA_BUCKET));
    public static final Fluid LAVA = register("lava", new Fluid(true, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA.defaultBlockState(), () -> Items.LAVA_BUCKET));

    private static Fluid register(String id, Fluid fluid) { return Registry.register(BuiltInRegistries.FLUID, id, fluid); }
}
