/*
 * Holds constants for the miner screen: its pixel size and one position per slot. SLOTS lists 78
 * entries in slot-index order: 6 upgrade slots, 36 output slots, 27 player inventory slots and 9
 * hotbar slots. This matches the indices the checks use, with output at 6 to 41 and the first
 * hotbar slot at 69. Output and player columns are 18 pixels apart. Output rows are 20 pixels
 * apart, player rows 18, and the hotbar sits 25 below the last player row.
 */
package dev.valdavik;

/** Fixed screen size and slot positions for the miner GUI. */
public final class GuiLayout {
    public static final int WIDTH = 384;
    public static final int HEIGHT = 300;

    /**
     * Count of the leading SLOTS entries that belong to the machine (6 upgrade + 36 output);
     * player slots start at this index.
     */
    public static final int MACHINE_SLOTS = 42;

    public record Position(int x, int y) {}

    /**
     * Upgrade slots step 20 pixels along one row at y 163, while the output grid begins at x 200
     * to the right of the player grid at x 25.
     */
    public static final Position[] SLOTS = {
        // Six upgrade slots.
        new Position(56, 163), new Position(76, 163), new Position(96, 163),
        new Position(116, 163), new Position(136, 163), new Position(156, 163),

        // Output: four rows by nine columns.
        new Position(200, 209), new Position(218, 209), new Position(236, 209),
        new Position(254, 209), new Position(272, 209), new Position(290, 209),
        new Position(308, 209), new Position(326, 209), new Position(344, 209),
        new Position(200, 229), new Position(218, 229), new Position(236, 229),
        new Position(254, 229), new Position(272, 229), new Position(290, 229),
        new Position(308, 229), new Position(326, 229), new Position(344, 229),
        new Position(200, 249), new Position(218, 249), new Position(236, 249),
        new Position(254, 249), new Position(272, 249), new Position(290, 249),
        new Position(308, 249), new Position(326, 249), new Position(344, 249),
        new Position(200, 269), new Position(218, 269), new Position(236, 269),
        new Position(254, 269), new Position(272, 269), new Position(290, 269),
        new Position(308, 269), new Position(326, 269), new Position(344, 269),

        // Player inventory: three rows by nine columns.
        new Position(25, 209), new Position(43, 209), new Position(61, 209),
        new Position(79, 209), new Position(97, 209), new Position(115, 209),
        new Position(133, 209), new Position(151, 209), new Position(169, 209),
        new Position(25, 227), new Position(43, 227), new Position(61, 227),
        new Position(79, 227), new Position(97, 227), new Position(115, 227),
        new Position(133, 227), new Position(151, 227), new Position(169, 227),
        new Position(25, 245), new Position(43, 245), new Position(61, 245),
        new Position(79, 245), new Position(97, 245), new Position(115, 245),
        new Position(133, 245), new Position(151, 245), new Position(169, 245),

        // Hotbar.
        new Position(25, 270), new Position(43, 270), new Position(61, 270),
        new Position(79, 270), new Position(97, 270), new Position(115, 270),
        new Position(133, 270), new Position(151, 270), new Position(169, 270)};

    /**
     * The private constructor keeps this a constants holder that cannot be instantiated.
     */
    private GuiLayout() {}
}
