// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A screen over a client-side menu: the image is centred, slots show their items, clicks go to the server menu. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;
    protected final Component playerInventoryTitle;
    protected int imageWidth, imageHeight, leftPos, topPos;
    protected int titleLabelX = 8, titleLabelY = 6, inventoryLabelX = 8, inventoryLabelY;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu; this.playerInventory = playerInventory;
        this.imageWidth = imageWidth; this.imageHeight = imageHeight;
        this.playerInventoryTitle = Component.literal("Inventory");
        inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() { return menu; }

    @Override protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override public final void tick() {
        if (minecraft.player.isAlive() && !minecraft.player.isRemoved()) containerTick();
        else minecraft.player.closeContainer();
    }

    protected void containerTick() {}

    /**
     * No background image is drawn here, only the screen's darkening fill, item icons, stack
     * counts and hover highlights; the game's container screens draw their own background texture
     * and also item decorations such as durability bars.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.translate(leftPos, topPos);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            g.item(slot.getItem(), slot.x, slot.y);
            if (slot.getItem().getCount() > 1) g.text(font, Integer.toString(slot.getItem().getCount()), slot.x + 17 - font.width(Integer.toString(slot.getItem().getCount())), slot.y + 9, 0xFFFFFFFF, true);
            if (isHovering(slot, mouseX, mouseY)) { hoveredSlot = slot; g.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x80FFFFFF); }
        }
        extractLabels(g, mouseX, mouseY);
        g.translate(-leftPos, -topPos);
        ItemStack carried = menu.getCarried();
        // A hovered item shows only its name here; the game's container screen shows the item's
        // full tooltip lines.
        if (!carried.isEmpty()) g.item(carried, mouseX - 8, mouseY - 8);
        else if (hoveredSlot != null && hoveredSlot.hasItem() && g.tooltip() == null)
            g.setTooltipForNextFrame(hoveredSlot.getItem().getHoverName(), mouseX, mouseY);
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    protected boolean isHovering(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - leftPos, y = mouseY - topPos;
        return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
    }

    /** Widgets first; otherwise a click on a slot (shift: quick move) or outside the image (drop the carried stack). */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only plain pickup and shift quick move are sent here; the game's container screen also
        // handles drag splitting, double-click collecting, middle-click cloning and hotbar number
        // keys.
        if (super.mouseClicked(event, doubleClick)) return true;
        for (Slot slot : menu.slots) if (slot.isActive() && isHovering(slot, event.x(), event.y())) {
            slotClicked(slot, slot.index, event.button(), event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
            return true;
        }
        boolean outside = event.x() < leftPos || event.y() < topPos || event.x() >= leftPos + imageWidth || event.y() >= topPos + imageHeight;
        if (outside && !menu.getCarried().isEmpty()) { slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, event.button(), ContainerInput.PICKUP); return true; }
        return outside;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
    }

    @Override public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }
}
