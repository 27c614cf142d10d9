// Stand-in for the Applied Energistics 2 API, written from the mod's calls.
package appeng.api.behaviors;

import appeng.api.stacks.AEKey;

/** Moves stacks out of the network into whatever a part faces. */
public interface StackExportStrategy {
    /** Exports up to amount of what; returns how much was moved. */
    long transfer(StackTransferContext context, AEKey what, long amount);
}
