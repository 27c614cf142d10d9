/*
 * Defines one JEI recipe category shape, shared by the compacting, milling and fluid processing
 * recipe types, which all show a `Process` record. It lays out a 158 by 74 panel. Recipes with
 * water show water and lava slots; others show one item input. The output slot is at x 119 with an
 * arrow between input and output, and up to three lines of text from `information` appear below. A
 * yield tooltip is added to the output when the recipe has a maximum yield.
 */
package dev.valdavik;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluids;

final class MachineJeiCategory implements IRecipeCategory<MachineJeiCategory.Process> {
    /**
     * Carries a recipe's id, one input and one output stack, water and lava amounts, ticks and
     * energy, and the minimum and maximum yield. A `maxYield` of zero means no random yield is
     * shown.
     */
    record Process(Identifier id, ItemStack input, ItemStack output, int water, int lava,
            int ticks, int energy, int minYield, int maxYield) {}

    static final IRecipeType<Process> COMPACTING =
            IRecipeType.create("valdavik", "compacting", Process.class);
    static final IRecipeType<Process> MILLING =
            IRecipeType.create("valdavik", "milling", Process.class);
    static final IRecipeType<Process> FLUID_PROCESSING =
            IRecipeType.create("valdavik", "fluid_processing", Process.class);

    private final IRecipeType<Process> type;
    private final Component title;
    private final IDrawable icon;

    /**
     * The title is the hover name of the machine's default item stack, and the icon draws that
     * machine.
     */
    MachineJeiCategory(IGuiHelper gui, IRecipeType<Process> type, ItemLike machine) {
        this.type = type;
        this.title = machine.asItem().getDefaultInstance().getHoverName();
        this.icon = gui.createDrawableItemLike(machine);
    }

    @Override public IRecipeType<Process> getRecipeType() { return type; }
    @Override public Component getTitle() { return title; }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return 158; }
    @Override public int getHeight() { return 74; }

    /**
     * The recipe's own id identifies it to JEI.
     */
    @Override
    public Identifier getIdentifier(Process recipe) { return recipe.id(); }

    /**
     * A water amount above zero selects the fluid layout. The lava slot is added in that case
     * whatever the lava amount, and each gauge's capacity equals its amount.
     */
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Process recipe, IFocusGroup focuses) {
        if (recipe.water() > 0) {
            builder.addInputSlot(8, 6).setStandardSlotBackground()
                    .addFluidStack(Fluids.WATER, recipe.water())
                    .setFluidRenderer(recipe.water(), false, 16, 16);
            builder.addInputSlot(36, 6).setStandardSlotBackground()
                    .addFluidStack(Fluids.LAVA, recipe.lava())
                    .setFluidRenderer(recipe.lava(), false, 16, 16);
        } else {
            // Stacks are copied before they are handed to JEI, so the record's own stacks are
            // never the ones shown.
            builder.addInputSlot(16, 6).setStandardSlotBackground().add(recipe.input().copy());
        }
        var output = builder.addOutputSlot(119, 6).setOutputSlotBackground().add(recipe.output().copy());
        // Only recipes with a maximum yield above zero get the random-yield tooltip on the output
        // slot.
        if (recipe.maxYield() > 0) {
            output.addRichTooltipCallback((view, tooltip) -> tooltip.add(Component.literal(
                    "Random yield: " + recipe.minYield() + "–" + recipe.maxYield() + " dust per raw material")));
        }
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, Process recipe, IFocusGroup focuses) {
        builder.addRecipeArrow().setPosition(74, 6);
        List<Component> lines = information(recipe);
        for (int line = 0; line < lines.size(); line++) {
            builder.addText(List.of(lines.get(line)), 158, 12)
                    .setPosition(0, 35 + line * 11)
                    .setColor(0xff404040);
        }
    }

    /**
     * Fluid recipes get water, lava and a combined time and energy line. Other recipes get time,
     * energy and either the yield range, such as "Yield: 2-4 dust" for minimum 2 and maximum 4, or
     * a base-values note when `maxYield` is zero.
     */
    static List<Component> information(Process recipe) {
        if (recipe.water() > 0) {
            return List.of(
                    Component.literal("Water: " + recipe.water() + " mB"),
                    Component.literal("Lava: " + recipe.lava() + " mB"),
                    Component.literal(recipe.ticks() + " ticks / " + recipe.energy() + " FE"));
        }
        return List.of(
                Component.literal("Time: " + recipe.ticks() + " ticks"),
                Component.literal("Energy: " + recipe.energy() + " FE"),
                Component.literal(recipe.maxYield() > 0
                        ? "Yield: " + recipe.minYield() + "-" + recipe.maxYield() + " dust"
                        : "Per batch; base values"));
    }
}
