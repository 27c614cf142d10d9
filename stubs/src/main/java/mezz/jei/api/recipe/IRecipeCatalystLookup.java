// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public interface IRecipeCatalystLookup {
    Stream<ItemStack> getItemStack();
}
