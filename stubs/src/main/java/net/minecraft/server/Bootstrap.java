// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.server;

/** Creates the game's built-in registries and their vanilla entries before any mod registers. */
public final class Bootstrap {
    private static final String[] CONTENT = {
        "net.minecraft.core.registries.BuiltInRegistries", "net.neoforged.neoforge.registries.NeoForgeRegistries",
        "net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
        "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.inventory.MenuType",
        "net.minecraft.core.particles.ParticleTypes", "net.minecraft.core.component.DataComponents",
        "net.minecraft.world.item.enchantment.Enchantments", "net.minecraft.world.item.crafting.RecipeType",
        "net.minecraft.world.item.crafting.RecipeSerializer", "net.minecraft.server.level.TicketType"};
    private static boolean done;

    private Bootstrap() {}

    /** Initialises each content class (its static fields register the entries); absent ones are skipped. */
    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        for (String name : CONTENT) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException absent) {
                // content the stand-in does not hold
            }
        }
    }
}
