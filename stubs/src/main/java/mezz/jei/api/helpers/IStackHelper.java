// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.helpers;

import mezz.jei.api.ingredients.subtypes.UidContext;
import net.minecraft.world.item.ItemStack;

public interface IStackHelper {
    boolean isEquivalent(ItemStack a, ItemStack b, UidContext context);
}
