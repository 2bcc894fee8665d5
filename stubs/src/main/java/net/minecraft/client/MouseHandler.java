// Stand-in for Minecraft's net.minecraft.client.MouseHandler: only what Zenbeto calls, written from its callers.
package net.minecraft.client;

/** Position in window pixels (GUI units times the GUI scale). */
public class MouseHandler {
    private double x;
    private double y;
    private boolean leftPressed;

    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }

    public boolean isLeftPressed() {
        return leftPressed;
    }

    /** Host: moves the mouse to GUI coordinates. */
    public void moveTo(double guiX, double guiY) {
        // The GUI scale is fixed at 2 here, while Minecraft uses the window's current GUI scale.
        x = guiX * 2;
        y = guiY * 2;
    }

    /** Host. */
    public void setLeftPressed(boolean pressed) {
        leftPressed = pressed;
    }
}
