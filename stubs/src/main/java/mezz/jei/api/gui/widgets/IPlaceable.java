// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.gui.widgets;

public interface IPlaceable<THIS extends IPlaceable<THIS>> {
    THIS setPosition(int x, int y);
}
