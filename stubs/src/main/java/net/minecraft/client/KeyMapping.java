// Stand-in for Minecraft's KeyMapping: a named key binding with its held state and a count of presses not yet consumed.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean isDown;
    private int clickCount;

    /** The default key and the category only matter to the game's controls screen. */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** True once per press made since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Stand-in host hook (the game counts presses through the static click(Key)): one more press to consume. */
    public void click() {
        clickCount++;
    }
}
