// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
