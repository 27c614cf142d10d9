// Stand-in for the Applied Energistics 2 API, written from the mod's calls.
package appeng.api.stacks;

import appeng.api.config.FuzzyMode;

/** An immutable kind of stored thing. */
public abstract class AEKey {
    public abstract AEKeyType getType();

    /** Whether other is the same thing, ignoring what the fuzzy mode lets differ (here: components). */
    public abstract boolean fuzzyEquals(AEKey other, FuzzyMode mode);
}
