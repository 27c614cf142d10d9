// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
    int getWidth();

    int getHeight();
}
