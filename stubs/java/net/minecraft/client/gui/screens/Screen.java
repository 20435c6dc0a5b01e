package net.minecraft.client.gui.screens;

/**
 * Stand-in for Minecraft's Screen: which modifier keys are held.
 */
public class Screen {
    private static boolean controlDown;
    private static boolean shiftDown;

    public static void setKeysHeld(boolean control, boolean shift) {
        controlDown = control;
        shiftDown = shift;
    }

    public static boolean m_96637_() {
        return controlDown;
    }

    public static boolean m_96638_() {
        return shiftDown;
    }
}
