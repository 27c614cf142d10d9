// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.registration;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;

public interface ISubtypeRegistration {
    void registerFromDataComponentTypes(Item item, DataComponentType<?>... types);
}
