// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.ArrayList;
import java.util.List;

/** The window's colour target: no pixels, only the render passes drawn into it this frame. */
public class RenderTarget {
    public int width, height;
    private final GpuTextureView view = new GpuTextureView(this);
    private final List<RenderPass.Draw> draws = new ArrayList<>();

    public RenderTarget(int width, int height) { this.width = width; this.height = height; }

    public GpuTextureView getColorTextureView() { return view; }
    public List<RenderPass.Draw> draws() { return draws; }
    public void clear() { draws.clear(); }
}
