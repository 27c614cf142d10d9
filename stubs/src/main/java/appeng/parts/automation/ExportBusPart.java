// Stand-in for the Applied Energistics 2 API, written from the mod's calls.
package appeng.parts.automation;

import appeng.api.behaviors.StackExportStrategy;
import appeng.api.behaviors.StackTransferContext;
import appeng.api.config.FuzzyMode;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import net.minecraft.world.level.Level;

/**
 * The export bus, reduced to the methods the mod's mixin targets: doBusWork exports each
 * configured key through the strategy (fuzzy keys via findFuzzy), attemptCrafting is where a
 * missing key would be crafted. AE2 itself is not rebuilt.
 */
public class ExportBusPart {
    private final Level level;
    private final StackExportStrategy strategy;
    private final AEKey[] config;
    private final FuzzyMode fuzzyMode;

    public ExportBusPart(Level level, StackExportStrategy strategy, FuzzyMode fuzzyMode, AEKey... config) {
        this.level = level;
        this.strategy = strategy;
        this.fuzzyMode = fuzzyMode;
        this.config = config;
    }

    public Level getLevel() { return level; }

    /** One operation: up to maxAmount items over the configured slots; returns how much moved. */
    protected long doBusWork(StackTransferContext context, ICraftingService crafting, long maxAmount) {
        long moved = 0;
        for (int slot = 0; slot < config.length && moved < maxAmount; slot++) {
            AEKey key = config[slot];
            if (key == null) continue;
            if (fuzzyMode != null) {
                KeyCounter stored = context.getInternalStorage().getCachedInventory();
                for (var entry : stored.findFuzzy(key, fuzzyMode)) {
                    if (moved >= maxAmount) break;
                    moved += strategy.transfer(context, entry.getKey(), maxAmount - moved);
                }
            } else {
                long done = strategy.transfer(context, key, maxAmount - moved);
                if (done == 0) attemptCrafting(context, crafting, slot, key);
                moved += done;
            }
        }
        return moved;
    }

    protected void attemptCrafting(StackTransferContext context, ICraftingService crafting, int slot, AEKey key) {}
}
