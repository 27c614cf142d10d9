// Stand-in for the Applied Energistics 2 API, written from the mod's calls.
package appeng.api.networking.storage;

import appeng.api.stacks.KeyCounter;

public interface IStorageService {
    /** What the network holds, as last counted. */
    KeyCounter getCachedInventory();
}
