/*
 * Client screen for the miner's container menu: it draws the machine's status and lets the player
 * send start, stop and area-resize requests. init places the widgets, and each one reports a press
 * as an inventory button click carrying a numeric id (0 start, 1 stop, 2 to 5 area minus/plus).
 * containerTick runs every client tick and re-enables buttons from the menu's synced state.
 * extractBackground redraws every panel from menu values each frame: energy, status, rates,
 * progress, a chunk grid map and the fluid tanks. All coordinates are offsets from leftPos/topPos,
 * so the whole layout moves with the GUI origin.
 */
package dev.valdavik;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class MinerScreen extends AbstractContainerScreen<MinerMenu>
{
    private PixelButton start, stop;
    private final PixelButton[] areaButtons = new PixelButton[4];
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("valdavik", "textures/gui/miner.png");
    /**
     * Indexed by the number of unlocked tanks; slot 0 stays null because the overlay is only drawn
     * when that count is above zero.
     */
    private static final Identifier[] TANKS = {null, Identifier.fromNamespaceAndPath("valdavik", "textures/gui/tanks_1.png"), Identifier.fromNamespaceAndPath("valdavik", "textures/gui/tanks_2.png"), Identifier.fromNamespaceAndPath("valdavik", "textures/gui/tanks_3.png")};
    public MinerScreen(MinerMenu menu, Inventory inventory, Component title) { super(menu, inventory, title, GuiLayout.WIDTH, GuiLayout.HEIGHT); }
    @Override protected void init()
    {
        super.init(); addRenderableWidget(new AreaPreviewButton(leftPos + 224, topPos + 15, "miner", menu::machinePos));
        start = addRenderableWidget(new PixelButton(leftPos + 248, topPos + 15, "START", () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0)));
        stop = addRenderableWidget(new PixelButton(leftPos + 304, topPos + 15, "STOP", () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1)));
        // The id is copied into a local so the lambda captures a fixed value. Buttons go in a 2x2
        // grid: i=0 gives id 2 "-" at (24,80), i=1 id 3 "+" at (46,80), i=2 id 4 "-" at (24,104),
        // i=3 id 5 "+" at (46,104). containerTick treats the top row as width and the bottom row
        // as depth.
        for (int i = 0; i < 4; i++) { int id = i + 2; areaButtons[i] = addRenderableWidget(new PixelButton(leftPos + 24 + i % 2 * 22, topPos + 80 + i / 2 * 24, 16, i % 2 == 0 ? "-" : "+", () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id))); }
    }
    @Override protected void containerTick()
    {
        super.containerTick(); start.active = !menu.running(); stop.active = menu.running();
        boolean enabled = menu.hasAreaUpgrade() && !menu.running();
        // Minus stops at one chunk and plus stops at areaLimit, and no area button works while the
        // miner is running or lacks the area upgrade.
        areaButtons[0].active = enabled && menu.widthChunks() > 1; areaButtons[1].active = enabled && menu.widthChunks() < menu.areaLimit(); areaButtons[2].active = enabled && menu.depthChunks() > 1; areaButtons[3].active = enabled && menu.depthChunks() < menu.areaLimit();
    }
    @Override public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick)
    {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos, 0, 0, 384, 300, 384, 300);
        int tanks = menu.unlockedTanks(); if (tanks > 0) g.blit(RenderPipelines.GUI_TEXTURED, TANKS[tanks], leftPos, topPos, 0, 0, 384, 300, 384, 300);
        // The bar is at most 119 px wide, and stored is clamped to capacity so it cannot overflow
        // the frame. The long product avoids int overflow. For example, 500 of 1000 FE gives
        // 119*500/1000 = 59 px.
        int stored = menu.storedEnergy(); g.fill(leftPos + 238, topPos + 57, leftPos + 238 + (int)((long)119 * Math.min(stored, ModConfig.minerEnergyCapacity()) / ModConfig.minerEnergyCapacity()), topPos + 62, 0xff4bcfc3);
        // Any status code outside 1 to 8 shows as STOPPED. Status 1 reads differently once at
        // least one tank is unlocked.
        String state = switch (menu.status()) { case 1 -> menu.unlockedTanks() > 0 ? "MINING + FLUID" : "RUNNING"; case 2 -> "NO POWER"; case 3 -> "OUTPUT FULL"; case 4 -> "UNLOADED"; case 5 -> "COMPLETE"; case 6 -> "PROTECTED"; case 7 -> "TANKS FULL"; case 8 -> "SCANNING"; default -> "STOPPED"; };
        pixelText(g, 276, 44, state);
        pixelText(g, 236, 67, CompactAmount.of(stored) + " / " + CompactAmount.of(ModConfig.minerEnergyCapacity()) + " FE");
        pixelText(g, 112, 19, UpgradeTuning.powerDraw(menu.speedCount(), menu.speedTier(), menu.efficiencyCount(), menu.efficiencyTier()) + " FE/T");
        // Blocks per tick is (1 + speedUnits(tier) * speedCount) / baseOperationTicks. For
        // example, 2 units, 3 upgrades and 20 ticks give 7/20 = 0.350. Locale.ROOT keeps the
        // decimal point a dot.
        pixelText(g, 158, 45, "B/T " + String.format(java.util.Locale.ROOT, "%.3f", (1 + UpgradeTuning.speedUnits(menu.speedTier()) * menu.speedCount()) / (double)ModConfig.baseOperationTicks()));
        // The layer number is replaced by "--" once the status is 5 (complete). The percentage
        // uses long math: cursor 50 of 200 cells shows 25%.
        pixelText(g, 54, 122, menu.status() == 5 ? "--" : Integer.toString(menu.layer())); pixelText(g, 165, 122, (int)(100L * menu.cursor() / menu.totalCells()) + "%");
        // A dark 187 px track with an inner fill of up to 185 px, scaled by the same cursor
        // fraction as the percentage.
        g.fill(leftPos + 25, topPos + 134, leftPos + 212, topPos + 141, 0xff1d5352); g.fill(leftPos + 26, topPos + 135, leftPos + 26 + (int)(185L * menu.cursor() / menu.totalCells()), topPos + 140, 0xff4bcfc3);
        // The longer side of the area maps to 48 px and the other side is scaled to match, then
        // the map is centred in a 48x48 box. For example, nx=4 and nz=2 give a 48x24 map shifted
        // 12 px down.
        int nx = menu.blocksX() / 16, nz = menu.blocksZ() / 16, mapWidth = 48 * nx / Math.max(nx, nz), mapHeight = 48 * nz / Math.max(nx, nz), mx = leftPos + 92 + (48 - mapWidth) / 2, my = topPos + 61 + (48 - mapHeight) / 2;
        // Draws nx+1 vertical lines. Integer division puts the last one exactly at mapWidth, so
        // the grid closes on the right edge.
        for (int i = 0; i <= nx; i++) { int offset = i * mapWidth / nx; g.fill(mx + offset, my, mx + offset + 1, my + mapHeight + 1, 0xff1d5352); }
        for (int i = 0; i <= nz; i++) { int offset = i * mapHeight / nz; g.fill(mx, my + offset, mx + mapWidth + 1, my + offset + 1, 0xff1d5352); }
        // The bright outline is drawn after the grid lines so it sits on top of them.
        g.fill(mx, my, mx + mapWidth + 1, my + 1, 0xff4bcfc3); g.fill(mx, my + mapHeight, mx + mapWidth + 1, my + mapHeight + 1, 0xff4bcfc3); g.fill(mx, my, mx + 1, my + mapHeight + 1, 0xff4bcfc3); g.fill(mx + mapWidth, my, mx + mapWidth + 1, my + mapHeight + 1, 0xff4bcfc3);
        // floorDiv keeps negative block coordinates in the right chunk: block -1 gives chunk -1,
        // not 0.
        pixelText(g, 26, 55, "CHUNK " + Math.floorDiv(menu.minX(), 16) + " / " + Math.floorDiv(menu.minZ(), 16));
        pixelText(g, 158, 80, menu.widthChunks() + " X " + menu.depthChunks()); pixelText(g, 24, 70, "WIDTH " + menu.widthChunks()); pixelText(g, 24, 95, "DEPTH " + menu.depthChunks());
        pixelText(g, 158, 95, menu.widthChunks() * menu.depthChunks() + " CHUNKS");
        for (int i = 0; i < tanks; i++)
        {
            // Tank columns sit 42 px apart, starting at x 239.
            int x = 239 + i * 42, amount = menu.fluidAmount(i); Fluid fluid = BuiltInRegistries.FLUID.byId(menu.fluidId(i));
            // An empty tank shows EMPTY whatever its fluid id. Otherwise the registry path is
            // shown with underscores turned into spaces and uppercased.
            String name = amount == 0 ? "EMPTY" : BuiltInRegistries.FLUID.getKey(fluid).getPath().replace('_', ' ').toUpperCase(java.util.Locale.ROOT);
            // Cut to 8 characters so the name fits the column.
            pixelText(g, x, 102, name.substring(0, Math.min(8, name.length())));
            // Water is blue, lava orange, and every other fluid purple.
            int color = fluid == Fluids.WATER ? 0xff3282d1 : fluid == Fluids.LAVA ? 0xffe86021 : 0xff974fd2;
            // Gauge height is 48 px at full capacity, with the amount clamped so an overfilled
            // tank does not draw past the top.
            int height = (int)(48L * Math.min(amount, ModConfig.minerTankCapacity()) / ModConfig.minerTankCapacity());
            // The fill grows upward from its bottom edge at y 163.
            g.fill(leftPos + x + 6, topPos + 163 - height, leftPos + x + 25, topPos + 163, color); pixelText(g, x, 172, CompactAmount.of(amount)); pixelText(g, x, 180, CompactAmount.of(ModConfig.minerTankCapacity()) + " MB");
        }
    }
    /**
     * Left empty so the default title and inventory labels are not drawn over the custom layout.
     */
    @Override protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {}
    /**
     * Takes positions relative to the GUI origin and always draws in the pale text colour.
     */
    private void pixelText(GuiGraphicsExtractor g, int x, int y, String value) { PixelFont.draw(g, leftPos + x, topPos + y, value, 0xffadd7d0); }
}
