// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;

/** How a test runs: its environment, structure, tick limit, setup ticks and whether it must pass. */
public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks, int setupTicks,
                                        boolean required) {
}
