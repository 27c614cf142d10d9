// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
