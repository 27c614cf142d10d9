/*
 * Defines the compactor's two recipes, iron ingots or diamonds into their compressed plates, with
 * input and output counts read from config at each call.
 */
package dev.valdavik;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CompactorRecipes {

    public record CompactingResult(ItemStack output, int inputCount) {}

    private CompactorRecipes() {}

    public static boolean isInputCandidate(ItemStack input) {
        // Only these two items may enter slot 0, and empty stacks never qualify.
        return !input.isEmpty() && (input.is(Items.IRON_INGOT) || input.is(Items.DIAMOND));
    }

    /**
     * Returns null for any other item, an empty stack included; both plates share the configured
     * output count.
     */
    public static CompactingResult resolve(ItemStack input) {
        int output = ModConfig.value("compactor.plateOutputCount");
        if (input.is(Items.IRON_INGOT)) {
            return new CompactingResult(new ItemStack(ValdaVik.COMPRESSED_IRON_PLATE.get(), output),
                    ModConfig.value("compactor.ironPlateInputCount"));
        }
        if (input.is(Items.DIAMOND)) {
            return new CompactingResult(new ItemStack(ValdaVik.COMPRESSED_DIAMOND_PLATE.get(), output),
                    ModConfig.value("compactor.diamondPlateInputCount"));
        }
        return null;
    }
}
