// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.pipeline.RenderTarget;

/** A view of a render target's colour texture; render passes record into its target. */
public record GpuTextureView(RenderTarget target) {
}
