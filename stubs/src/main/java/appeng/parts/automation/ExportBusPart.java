// Stand-in for the Applied Energistics 2 API, written from the mod's calls.
package appeng.parts.automation;

import appeng.api.behaviors.StackExportStrategy;
import appeng.api.behaviors.StackTransferContext;
import appeng.api.config.FuzzyMode;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import net.minecraft.world.level.Level;

/**
 * The export bus, reduced to what the mod's mixin targets: doBusWork exports the key in its config
 * through the strategy (with a fuzzy mode, each stored key findFuzzy matches), and asks
 * attemptCrafting for it when none could be exported. AE2 itself is not rebuilt.
 */
public class ExportBusPart {
    private final Level level;
    private final StackExportStrategy strategy;
    private final AEKey config;
    private final FuzzyMode fuzzyMode;

    /** A bus in level whose config holds the key; fuzzyMode null for an exact match. */
    public ExportBusPart(Level level, StackExportStrategy strategy, AEKey config, FuzzyMode fuzzyMode) {
        this.level = level;
        this.strategy = strategy;
        this.config = config;
        this.fuzzyMode = fuzzyMode;
    }

    public Level getLevel() { return level; }

    /** One operation, as the network's tick runs it: up to maxAmount; returns how much moved. */
    public long doBusWork(StackTransferContext context, ICraftingService crafting, long maxAmount) {
        if (fuzzyMode == null) {
            long moved = strategy.transfer(context, config, maxAmount);
            if (moved == 0) attemptCrafting(context, crafting, 0, config);
            return moved;
        }
        long moved = 0;
        for (var entry : context.getInternalStorage().getCachedInventory().findFuzzy(config, fuzzyMode))
            if (moved < maxAmount) moved += strategy.transfer(context, entry.getKey(), maxAmount - moved);
        return moved;
    }

    /** Where the bus would ask the network to craft the key; the stand-in has no auto-crafting. */
    protected void attemptCrafting(StackTransferContext context, ICraftingService crafting, int slot, AEKey key) {}
}
