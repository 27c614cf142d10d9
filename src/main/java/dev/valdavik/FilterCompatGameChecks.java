/*
 * Saves one rule onto a filter stack, turns that stack into an AE2 item key and back, and checks
 * that the resulting read-only stack still counts as a filter and applies the rule.
 */
package dev.valdavik;

import java.util.List;

import appeng.api.stacks.AEItemKey;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** With AE2 loaded, a filter module seen as an ME key still carries and applies its rules. */
public final class FilterCompatGameChecks {
    public static void run(GameTestHelper helper, ItemStack filter, FilterRules.Rule rule) {
        // The caller's rule must accept oak logs and reject stone for the check below to pass.
        new FilterRules(List.of(rule)).save(filter);
        // Going through the key mimics how an export bus sees the module.
        ItemStack seen = AEItemKey.of(filter).getReadOnlyStack();
        FilterRules rules = FilterRules.read(seen);
        if (!FilterRules.isFilter(seen) || !rules.matches(new ItemStack(Items.OAK_LOG), helper.getLevel().registryAccess())
                || rules.matches(new ItemStack(Items.STONE), helper.getLevel().registryAccess())) {
            throw new AssertionError("AE2 export bus reads saved module rules from its key");
        }
        System.out.println("AE2 FILTER COMPAT CHECK PASSED: export-bus keys carry and apply saved module rules.");
    }

    private FilterCompatGameChecks() {}
}
