// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.gui.widgets;

public interface ITextWidget extends IPlaceable<ITextWidget> {
    ITextWidget setColor(int color);
}
