// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.block.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Slots: 0 input, 1 fuel, 2 result. Cooks by the loaded recipes of its recipe type. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    int litTimeRemaining, litTotalTime, cookingTimer;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(type, pos, state, 3);
        this.recipeType = recipeType;
    }

    private boolean isLit() { return litTimeRemaining > 0; }

    private <T extends AbstractCookingRecipe> Optional<? extends RecipeHolder<? extends AbstractCookingRecipe>> find(ServerLevel level, RecipeType<T> type, SingleRecipeInput input) {
        return level.getServer().getRecipeManager().getRecipeFor(type, input, level);
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit(), changed = false;
        if (furnace.isLit()) furnace.litTimeRemaining--;
        ItemStack input = furnace.items.get(0), fuel = furnace.items.get(1);
        SingleRecipeInput recipeInput = new SingleRecipeInput(input);
        AbstractCookingRecipe recipe = input.isEmpty() ? null
                : furnace.find(level, furnace.recipeType, recipeInput).map(RecipeHolder::value).orElse(null);
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.assemble(recipeInput);
        boolean canBurn = !result.isEmpty() && furnace.fits(result);
        if (!furnace.isLit() && canBurn) {
            // The full burn time is used here, but the game halves it for blast furnaces and
            // smokers.
            int burn = fuel.getBurnTime(furnace.recipeType, level.fuelValues());
            if (burn > 0) {
                furnace.litTimeRemaining = furnace.litTotalTime = burn;
                // Nothing is left behind here, but in the game a used-up fuel with a crafting
                // remainder, such as a lava bucket, leaves that remainder (an empty bucket) in the
                // fuel slot.
                fuel.shrink(1);
                changed = true;
            }
        }
        if (furnace.isLit() && canBurn) {
            if (++furnace.cookingTimer >= recipe.cookingTime()) {
                furnace.cookingTimer = 0;
                ItemStack out = furnace.items.get(2);
                // No used recipe is recorded here, but the game counts each cooked recipe to award
                // experience when results are taken out.
                if (out.isEmpty()) furnace.items.set(2, result.copy());
                else out.grow(result.getCount());
                input.shrink(1);
            }
            changed = true;
        } else if (furnace.cookingTimer > 0) {
            furnace.cookingTimer = Math.max(0, furnace.cookingTimer - 2);
        }
        if (wasLit != furnace.isLit() && state.hasProperty(BlockStateProperties.LIT)) {
            state = state.setValue(BlockStateProperties.LIT, furnace.isLit());
            level.setBlock(pos, state, Block.UPDATE_ALL);
        }
        if (changed) furnace.setChanged();
    }

    private boolean fits(ItemStack result) {
        ItemStack out = items.get(2);
        return out.isEmpty() || ItemStack.isSameItemSameComponents(out, result)
                && out.getCount() + result.getCount() <= Math.min(getMaxStackSize(), out.getMaxStackSize());
    }

    @Override public void setItem(int slot, ItemStack stack) {
        if (slot == 0 && !ItemStack.isSameItemSameComponents(items.get(0), stack)) cookingTimer = 0;
        super.setItem(slot, stack);
    }

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putShort("cooking_time_spent", (short) cookingTimer);
        output.putShort("lit_time_remaining", (short) litTimeRemaining);
        output.putShort("lit_total_time", (short) litTotalTime);
    }
    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        cookingTimer = input.getShortOr("cooking_time_spent", (short) 0);
        litTimeRemaining = input.getShortOr("lit_time_remaining", (short) 0);
        litTotalTime = input.getShortOr("lit_total_time", (short) 0);
    }
}
