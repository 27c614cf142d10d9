// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/**
 * Unlike the game's, elements here are bare names.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position", List.of("Position"), 12);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", List.of("Position", "UV0", "Color"), 24);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", List.of("Position", "Color"), 16);

    private DefaultVertexFormat() {}
}
