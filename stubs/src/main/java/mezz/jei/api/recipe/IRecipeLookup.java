// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.stream.Stream;

public interface IRecipeLookup<R> {
    IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> focuses);

    IRecipeLookup<R> includeHidden();

    Stream<R> get();
}
