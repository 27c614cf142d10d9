// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);
    void set(int index, int value);
    int getCount();
}
