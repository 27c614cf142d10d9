// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client;

public class Options {
    public boolean pauseOnLostFocus = true, hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    /**
     * Fixed at 2 here; the game's default 0 means automatic.
     */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(2);

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Integer> guiScale() { return guiScale; }
}
