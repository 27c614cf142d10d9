// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.recipe;

import java.util.List;

public interface IFocusGroup {
    boolean isEmpty();

    List<IFocus<?>> getAllFocuses();
}
