// Stand-in for the Applied Energistics 2 API, written from the mod's calls.
package appeng.api.behaviors;

import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKeyType;

/** What an export operation works with. */
public interface StackTransferContext {
    IStorageService getInternalStorage();

    boolean isKeyTypeEnabled(AEKeyType type);
}
