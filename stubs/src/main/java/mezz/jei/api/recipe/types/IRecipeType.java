// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;

/** Names a kind of recipe JEI shows; equal when the uids are equal. */
public interface IRecipeType<T> {
    Identifier getUid();

    Class<? extends T> getRecipeClass();

    static <T> IRecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new Simple<>(Identifier.fromNamespaceAndPath(namespace, path), recipeClass);
    }

    record Simple<T>(Identifier getUid, Class<? extends T> getRecipeClass) implements IRecipeType<T> {
        @Override public boolean equals(Object o) { return o instanceof IRecipeType<?> t && t.getUid().equals(getUid); }
        @Override public int hashCode() { return getUid.hashCode(); }
    }
}
