/*
 * Saves one rule onto the given filter stack and checks, through the Modular Routers capability,
 * that the resulting matcher accepts an oak log and rejects stone. The caller's rule must
 * therefore match oak logs and not stone.
 */
package dev.valdavik;

import java.util.List;

import me.desht.modularrouters.api.MRCapabilities;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RouterFilterCompatGameChecks {
    public static void run(GameTestHelper helper, ItemStack filter, FilterRules.Rule rule) {
        new FilterRules(List.of(rule)).save(filter);
        var provider = filter.getCapability(MRCapabilities.ITEM_MATCHER);
        // A null provider fails the check. The flags argument is passed as null, which the
        // registered matcher ignores.
        if (provider == null || !provider.getMatcher(filter).matchItem(
                new ItemStack(Items.OAK_LOG), null, helper.getLevel().registryAccess())
                || provider.getMatcher(filter).matchItem(
                new ItemStack(Items.STONE), null, helper.getLevel().registryAccess())) {
            throw new AssertionError("Router API consumes saved module rules");
        }
        System.out.println("ROUTER FILTER COMPAT CHECK PASSED: Modular Routers item matcher consumes saved module rules.");
    }
}
