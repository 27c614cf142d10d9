// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.gui.widgets;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface IRecipeExtrasBuilder {
    IPlaceable<?> addRecipeArrow();

    ITextWidget addText(List<Component> lines, int maxWidth, int maxHeight);
}
