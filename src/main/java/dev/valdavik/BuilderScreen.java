/*
 * Client screen for a builder machine that edits a shape card's shape, hollow flag, three sizes
 * and three offsets, and mirrors the server's state through the menu. Any edit sets dirty, which
 * keeps START off until APPLY CARD sends a payload. pendingApply and pendingMode lock the controls
 * until containerTick sees the menu report the requested settings or mode. containerTick also
 * refills the fields when server settings change and there are no unsent edits, and the background
 * shows energy, status and survey progress.
 */
package dev.valdavik;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class BuilderScreen extends AbstractContainerScreen<BuilderMenu> {
    private final EditBox[] numbers = new EditBox[6];
    private PixelButton shapeButton, hollowButton, modeButton, applyButton, startButton, stopButton;
    private AreaPreviewButton previewButton;
    private ShapeCardData.Shape shape = ShapeCardData.Shape.BOX;
    private boolean hollow;
    /**
     * True after any player edit since the last populate or apply; it keeps START disabled and
     * stops server updates from overwriting the fields.
     */
    private boolean dirty;
    /**
     * Set while populate writes field values, so the edit-box responders don't treat those writes
     * as player edits.
     */
    private boolean filling;
    /**
     * lastServer is the last settings read from the menu, compared each tick to spot changes.
     * lastGood is the last valid draft, returned by draftSettings while the fields hold invalid
     * text.
     */
    private ShapeCardData lastServer = ShapeCardData.defaults(), lastGood = ShapeCardData.defaults();
    /**
     * Empty means no error; otherwise it replaces the status line in red.
     */
    private String error = "";
    // Settings sent to the server and not yet echoed back through the menu.
    private ShapeCardData pendingApply;
    // Requested mode while waiting for the server to switch; -1 when nothing is pending.
    private int pendingMode = -1;

    public BuilderScreen(BuilderMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 314, 238);
    }

    private PixelButton button(int x, int y, int w, String label, Runnable action) {
        return addRenderableWidget(new PixelButton(leftPos + x, topPos + y, w, label, action));
    }

    @Override protected void init() {
        super.init();
        shapeButton = button(40, 22, 106, "BOX", () -> {
            // Cycles through the first five shape constants and wraps, so ordinal 4 goes back to
            // 0.
            shape = ShapeCardData.Shape.values()[(shape.ordinal() + 1) % 5];
            markDirty(); updateLabels();
        });
        hollowButton = button(152, 22, 56, "SOLID", () -> {
            hollow = !hollow; markDirty(); updateLabels();
        });
        modeButton = button(214, 22, 90, "MODE: BUILD", () -> {
            // Requests the opposite of the current mode, and any value other than BUILD requests
            // BUILD. The controls stay off until containerTick sees the menu report that mode.
            pendingMode = menu.mode() == BuilderBlockEntity.BUILD ? BuilderBlockEntity.RECLAIM : BuilderBlockEntity.BUILD;
            modeButton.active = false; startButton.active = false;
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 2);
        });
        String[] labels = {"Width", "Height", "Length", "Left/Right Offset", "Up/Down Offset", "Forward/Back Offset"};
        for (int i = 0; i < 6; i++) {
            final int n = i;
            // Three boxes per row, sizes on row 0 and offsets on row 1; for example i=4 gives col
            // 1, row 1, so x = leftPos+76 and y = topPos+84.
            int col = i % 3, row = i / 3;
            numbers[i] = addRenderableWidget(new EditBox(font, leftPos + 10 + col * 66,
                    topPos + (row == 0 ? 55 : 84), 56, 16, Component.literal(labels[i])));
            numbers[i].setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal(new String[]{
                    "Width: left/right", "Height: up/down", "Length: forward/back",
                    "Left/Right offset: positive moves right", "Up/Down offset: positive moves up",
                    "Forward/Back offset: positive moves forward"}[i])));
            // Six characters at most, so "-99999" is the widest value and parseInt cannot
            // overflow.
            numbers[i].setMaxLength(6);
            // Sizes are unsigned, offsets may be negative.
            numbers[i].setFilter(s -> s.matches(n < 3 ? "[0-9]*" : "-?[0-9]*"));
            // populate also calls setValue, which fires this responder; the filling check keeps
            // those calls from marking the screen dirty.
            numbers[i].setResponder(s -> { if (!filling) markDirty(); });
        }
        applyButton = button(10, 126, 72, "APPLY CARD", this::apply);
        startButton = button(88, 126, 42, "START",
                () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0));
        stopButton = button(136, 126, 42, "STOP",
                () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1));
        previewButton = addRenderableWidget(new AreaPreviewButton(leftPos + 184, topPos + 126, "builder", menu::machinePos));
        button(252, 126, 52, "RESET", () -> {
            // Allowed only when nothing is pending; it restores the menu's current settings and
            // clears the error.
            if (pendingApply == null && pendingMode < 0) { populate(menu.settings()); dirty = false; error = ""; }
        });
        // Fills the fields from the server's settings first, then clears the dirty flag.
        lastServer = menu.settings(); populate(lastServer); dirty = false;
    }

    private void populate(ShapeCardData s) {
        filling = true;
        shape = s.shape(); hollow = s.hollow();
        int[] values = {s.width(), s.height(), s.length(), s.offsetX(), s.offsetY(), s.offsetZ()};
        for (int i = 0; i < 6; i++) numbers[i].setValue(Integer.toString(values[i]));
        // A populated value counts as valid, so draftSettings falls back to it.
        filling = false; lastGood = s;
        updateLabels();
    }
    /**
     * startButton is assigned after the edit boxes, so the null check covers calls made earlier in
     * init.
     */
    private void markDirty() { dirty = true; if (startButton != null) startButton.active = false; }
    private void updateLabels() {
        shapeButton.setMessage(Component.literal(shape == ShapeCardData.Shape.ELLIPSOID ? "SPHERE / ELLIPSOID" : shape.name()));
        hollowButton.setMessage(Component.literal(hollow ? "HOLLOW" : "SOLID"));
    }

    /**
     * Returns null when any field is not an integer or is out of range, with sizes 1..maxDimension
     * and offsets within ±maxOffset; with maxOffset 64, "-65" gives null.
     */
    private ShapeCardData readDraft() {
        try {
            int[] v = new int[6];
            for (int i = 0; i < 6; i++) v[i] = Integer.parseInt(numbers[i].getValue());
            for (int i = 0; i < 3; i++) if (v[i] < 1 || v[i] > menu.maxDimension()) return null;
            for (int i = 3; i < 6; i++) if (v[i] < -menu.maxOffset() || v[i] > menu.maxOffset()) return null;
            return new ShapeCardData(shape, hollow, v[0], v[1], v[2], v[3], v[4], v[5]);
        } catch (NumberFormatException ignored) { return null; }
    }
    public ShapeCardData draftSettings() {
        // numbers[0] is null before init, so the last good settings are returned unchanged.
        var valid = numbers[0] == null ? null : readDraft();
        if (valid != null) lastGood = valid;
        return lastGood;
    }
    public boolean previewEnabled() { return AreaPreviewSelection.enabled("builder", menu.machinePos()); }
    private void apply() {
        ShapeCardData s = readDraft();
        // Nothing is sent on invalid input; the message shows the allowed limits.
        if (s == null) { error = "DIMENSIONS 1-" + menu.maxDimension() + "; OFFSETS +/-" + menu.maxOffset(); return; }
        ClientPacketDistributor.sendToServer(new BuilderEditPayload(menu.containerId, s.shape().ordinal(), s.hollow(),
                s.width(), s.height(), s.length(), s.offsetX(), s.offsetY(), s.offsetZ()), new CustomPacketPayload[0]);
        // The draft now counts as sent, so dirty clears, and the buttons stay locked until the
        // menu echoes these settings.
        dirty = false; pendingApply = s; startButton.active = false; applyButton.active = false; error = "";
    }

    @Override protected void containerTick() {
        super.containerTick();
        ShapeCardData configured = menu.settings();
        // Server changes refill the fields only when there are no unsent edits, so typing is not
        // overwritten.
        if (!configured.equals(lastServer)) { lastServer = configured; if (!dirty) populate(configured); }
        if (pendingApply != null && configured.equals(pendingApply)) pendingApply = null;
        if (pendingMode >= 0 && menu.mode() == pendingMode) pendingMode = -1;
        // Removing the card drops any pending request; otherwise the controls would stay locked.
        if (!menu.hasCard()) { pendingApply = null; pendingMode = -1; }
        // Editing needs a card, a stopped machine and no request in flight.
        boolean edit = menu.hasCard() && !menu.running() && pendingApply == null && pendingMode < 0;
        applyButton.active = edit; modeButton.active = edit; hollowButton.active = edit; shapeButton.active = edit;
        for (EditBox field : numbers) field.setEditable(edit);
        // START also needs no unapplied edits.
        startButton.active = menu.hasCard() && !menu.running() && !dirty && pendingApply == null && pendingMode < 0;
        stopButton.active = menu.running();
        modeButton.setMessage(Component.literal(menu.mode() == BuilderBlockEntity.BUILD ? "MODE: BUILD" : "MODE: RECLAIM"));
    }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractBackground(g, mx, my, pt);
        int x = leftPos, y = topPos;
        BentoUi.frame(g, x, y, 314, 238, BentoUi.TEAL);
        BentoUi.panel(g, x + 6, y + 19, 302, 19, "", BentoUi.TEAL);
        for (int i = 0; i < 3; i++) BentoUi.panel(g, x + 6 + i * 66, y + 37, 62, 37, "", BentoUi.TEAL);
        for (int i = 0; i < 3; i++) BentoUi.panel(g, x + 6 + i * 66, y + 75, 62, 28, "", BentoUi.TEAL);
        BentoUi.panel(g, x + 210, y + 37, 98, 66, "UPGRADES", BentoUi.TEAL);
        PixelFont.draw(g, x + 217, y + 93, "SPEED / EFF", -6507341);
        BentoUi.panel(g, x + 6, y + 105, 302, 20, "", BentoUi.TEAL);
        BentoUi.panel(g, x + 70, y + 141, 174, 86, "", BentoUi.TEAL);
        BentoUi.slots(g, menu, x, y);
        String[] sizeLabels = {"WIDTH", "HEIGHT", "LENGTH"}, axes = {"LEFT / RIGHT", "UP / DOWN", "FORWARD / BACK"};
        for (int i = 0; i < 3; i++) {
            int px = x + 10 + i * 66;
            PixelFont.draw(g, px, y + 40, sizeLabels[i], -4859429);
            PixelFont.draw(g, px, y + 47, axes[i], -6507341);
            PixelFont.draw(g, px, y + 76, new String[]{"X OFFSET", "Y OFFSET", "Z OFFSET"}[i], -4859429);
        }
        PixelFont.draw(g, x + 10, y + 112, CompactAmount.of(menu.energy()) + " / "
                + CompactAmount.of(menu.energyCapacity()) + " FE", -4859429);
        PixelFont.draw(g, x + 178, y + 112, menu.energyCost() + " FE / BLOCK", -6507341);
        BentoUi.bar(g, x + 10, y + 120, 294, 4, menu.energy(), menu.energyCapacity(), BentoUi.TEAL);
        // Status codes map to labels, and any unknown code shows STOPPED.
        String state = switch (menu.status()) {
            case BuilderBlockEntity.RUNNING -> "RUNNING"; case BuilderBlockEntity.NO_POWER -> "NEEDS POWER";
            case BuilderBlockEntity.OUTPUT_FULL -> "EXTERNAL INVENTORY FULL";
            case BuilderBlockEntity.UNLOADED -> "LOADING TARGET";
            case BuilderBlockEntity.NO_MATERIALS -> "NEEDS BUILDING BLOCKS";
            case BuilderBlockEntity.PROTECTED -> "PROTECTED";
            case BuilderBlockEntity.COMPLETE -> "COMPLETE";
            case BuilderBlockEntity.NO_CARD -> "INSERT SHAPE CARD";
            case BuilderBlockEntity.NO_INVENTORY -> "CONNECT AN INVENTORY";
            default -> "STOPPED";
        };
        // The error message comes first, then the waiting notice, then the apply reminder, then
        // the machine status.
        PixelFont.draw(g, x + 10, y + 230, error.isEmpty()
                        ? (pendingApply != null || pendingMode >= 0 ? "WAITING FOR SERVER SETTINGS"
                        : dirty ? "APPLY CARD BEFORE STARTING" : state) : error,
                error.isEmpty() ? -4859429 : -1597322);
        // Long arithmetic keeps 100*cursor from overflowing, and the result is capped at 100; a
        // cursor of 50 with a volume of 200 shows 25%.
        PixelFont.draw(g, x + 252, y + 230,
                Math.min(100L, 100L * menu.cursor() / menu.volume()) + "% SURVEY", -6507341);
    }
    @Override protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        // The coordinates here are relative to the screen's top-left corner.
        g.text(font, title, 45, 5, -2956570, false);
        PixelFont.draw(g, 76, 143, "INVENTORY", -5259578);
    }
}
