// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.inventory;

/** The kinds of slot click a player makes in a menu. */
public enum ContainerInput { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
