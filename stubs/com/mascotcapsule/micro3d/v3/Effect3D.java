// Stand-in for the Mascot Capsule micro3d v3 renderer, which is not available here; drawing does nothing.
package com.mascotcapsule.micro3d.v3;

/**
 * Drawing effects. The value is only stored.
 */
public class Effect3D {
    private boolean transparency;

    public Effect3D() {
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
