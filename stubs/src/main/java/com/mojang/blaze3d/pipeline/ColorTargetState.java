// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
