// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true, false), THIRD_PERSON_BACK(false, false), THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson, mirrored;

    CameraType(boolean firstPerson, boolean mirrored) { this.firstPerson = firstPerson; this.mirrored = mirrored; }

    public boolean isMirrored() { return mirrored; }
    public CameraType cycle() { return values()[(ordinal() + 1) % values().length]; }
}
