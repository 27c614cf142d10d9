/*
 * Redirects an AE2 export bus so that, when the config flag is on and its configured key is a
 * filter item, the bus exports any stored items matching the filter's rules instead of that key.
 * Both redirects in doBusWork share three fields: a cursor over the network's cached inventory,
 * the inventory object that cursor belongs to, and the key that last moved items. Each call scans
 * at most a configured number of entries, so a large inventory is covered over several calls.
 * Crafting attempts for filter keys are cancelled.
 */
package dev.valdavik.mixin;

import appeng.api.behaviors.StackExportStrategy;
import appeng.api.behaviors.StackTransferContext;
import appeng.api.config.FuzzyMode;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.parts.automation.ExportBusPart;

import dev.valdavik.FilterRules;
import dev.valdavik.ModConfig;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import net.minecraft.core.RegistryAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ExportBusPart.class, remap = false)
public abstract class AEExportBusMixin {
    // Kept between bus ticks so a large inventory is scanned in bounded slices.
    @Unique
    private Iterator<Object2LongMap.Entry<AEKey>> valdavik$iterator;

    /**
     * Compared by reference with the current cached inventory; a different object means the cursor
     * and preferred key belong to stale data and are discarded.
     */
    @Unique
    private KeyCounter valdavik$inventory;

    /**
     * The last key that actually moved items, tried first on the next call so a matching stack
     * keeps flowing without waiting for the cursor to reach it again.
     */
    @Unique
    private AEItemKey valdavik$preferred;

    /**
     * Replaces the single-key transfer: a filter key is expanded into every matching stored item,
     * up to the amount the bus asked for.
     */
    @Redirect(
            method = "doBusWork",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/api/behaviors/StackExportStrategy;transfer(Lappeng/api/behaviors/StackTransferContext;Lappeng/api/stacks/AEKey;J)J"
            )
    )
    private long valdavik$export(StackExportStrategy strategy, StackTransferContext transferContext, AEKey key, long defaultAmount) {
        // Keys that are not filter items, or a disabled flag, take the unmodified transfer path.
        if (!ModConfig.flag("compatibility.ae2FilterEnabled") || !(key instanceof AEItemKey itemKey) || !FilterRules.isFilter(itemKey.getReadOnlyStack())) {
            return strategy.transfer(transferContext, key, defaultAmount);
        }

        ExportBusPart self = (ExportBusPart) (Object) this;
        FilterRules rules = FilterRules.read(itemKey.getReadOnlyStack());
        // A filter with no rule entries matches nothing, so nothing is exported.
        if (rules.entries().isEmpty()) {
            return 0;
        }

        RegistryAccess registries = self.getLevel().registryAccess();
        KeyCounter available = transferContext.getInternalStorage().getCachedInventory();
        if (available != valdavik$inventory) {
            valdavik$inventory = available;
            valdavik$iterator = null;
            valdavik$preferred = null;
        }

        long transferred = 0;
        // The preferred key is rechecked for stock and for a match, since either may have changed
        // since it was stored.
        if (valdavik$preferred != null && available.get(valdavik$preferred) > 0 && rules.matches(valdavik$preferred.getReadOnlyStack(), registries)) {
            transferred = strategy.transfer(transferContext, valdavik$preferred, defaultAmount);
        }

        // For example, with 64 requested and 64 moved from the preferred key, the cursor is not
        // advanced at all this call.
        if (transferred >= defaultAmount) {
            return transferred;
        }

        if (valdavik$iterator == null) {
            valdavik$iterator = available.iterator();
        }

        int scanned = 0;
        int limit = ModConfig.value("compatibility.ae2ScanEntries");
        try {
            // scanned counts skipped entries too, so the limit bounds work, not matches. Each
            // transfer asks only for the remaining amount: with 64 requested and 20 already moved,
            // the next asks for 44.
            while (scanned++ < limit && valdavik$iterator.hasNext() && transferred < defaultAmount) {
                Object2LongMap.Entry<AEKey> entry = valdavik$iterator.next();
                // Skips empty counts, non-item keys, module items, key types the context has
                // disabled and items the rules reject.
                if (entry.getLongValue() <= 0 || !(entry.getKey() instanceof AEItemKey stored)
                        || FilterRules.isModule(stored.getReadOnlyStack())
                        || !transferContext.isKeyTypeEnabled(stored.getType())
                        || !rules.matches(stored.getReadOnlyStack(), registries)) {
                    continue;
                }

                long moved = strategy.transfer(transferContext, stored, defaultAmount - transferred);
                transferred += moved;
                if (moved > 0) {
                    valdavik$preferred = stored;
                }
            }

            // An exhausted cursor is dropped so the next call starts again at the beginning of the
            // inventory.
            if (!valdavik$iterator.hasNext()) {
                valdavik$iterator = null;
            }
        } catch (ConcurrentModificationException exception) {
            valdavik$iterator = null;
        }

        return transferred;
    }

    /**
     * Replaces fuzzy lookup for filter keys with a map of matching stored items and their amounts,
     * built from the same shared cursor, so each call returns only one slice plus the preferred
     * key.
     */
    @Redirect(
            method = "doBusWork",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/api/stacks/KeyCounter;findFuzzy(Lappeng/api/stacks/AEKey;Lappeng/api/config/FuzzyMode;)Ljava/util/Collection;"
            )
    )
    private Collection<Object2LongMap.Entry<AEKey>> valdavik$fuzzy(KeyCounter available, AEKey key, FuzzyMode fuzzyMode) {
        if (!ModConfig.flag("compatibility.ae2FilterEnabled") || !(key instanceof AEItemKey itemKey) || !FilterRules.isFilter(itemKey.getReadOnlyStack())) {
            return available.findFuzzy(key, fuzzyMode);
        }

        FilterRules rules = FilterRules.read(itemKey.getReadOnlyStack());
        Object2LongOpenHashMap<AEKey> result = new Object2LongOpenHashMap<>();
        if (rules.entries().isEmpty()) {
            return result.object2LongEntrySet();
        }

        RegistryAccess registries = ((ExportBusPart) (Object) this).getLevel().registryAccess();
        if (available != valdavik$inventory) {
            valdavik$inventory = available;
            valdavik$iterator = null;
            valdavik$preferred = null;
        }

        // The preferred key is added with its full current amount even when the cursor has already
        // passed it.
        if (valdavik$preferred != null && available.get(valdavik$preferred) > 0 && rules.matches(valdavik$preferred.getReadOnlyStack(), registries)) {
            result.put(valdavik$preferred, available.get(valdavik$preferred));
        }

        if (valdavik$iterator == null) {
            valdavik$iterator = available.iterator();
        }

        int scanned = 0;
        int limit = ModConfig.value("compatibility.ae2ScanEntries");
        try {
            while (scanned++ < limit && valdavik$iterator.hasNext()) {
                Object2LongMap.Entry<AEKey> entry = valdavik$iterator.next();
                if (entry.getLongValue() > 0 && entry.getKey() instanceof AEItemKey stored && !FilterRules.isModule(stored.getReadOnlyStack()) && rules.matches(stored.getReadOnlyStack(), registries)) {
                    result.put(stored, entry.getLongValue());
                }
            }

            if (!valdavik$iterator.hasNext()) {
                valdavik$iterator = null;
            }
        } catch (ConcurrentModificationException exception) {
            valdavik$iterator = null;
        }

        return result.object2LongEntrySet();
    }

    /**
     * Cancels at the head, so no crafting request is made for a filter key; other keys reach the
     * original method.
     */
    @Inject(method = "attemptCrafting", at = @At("HEAD"), cancellable = true)
    private void valdavik$noCrafting(StackTransferContext transferContext, ICraftingService crafting, int slot, AEKey key, CallbackInfo callback) {
        if (ModConfig.flag("compatibility.ae2FilterEnabled") && key instanceof AEItemKey itemKey && FilterRules.isFilter(itemKey.getReadOnlyStack())) {
            callback.cancel();
        }
    }
}
