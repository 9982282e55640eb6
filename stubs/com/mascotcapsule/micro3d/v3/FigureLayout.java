// Stand-in for the Mascot Capsule micro3d v3 renderer, which is not available here; drawing does nothing.
package com.mascotcapsule.micro3d.v3;

/**
 * Projection and placement for one draw. The values are only stored.
 */
public class FigureLayout {
    private int centerX;
    private int centerY;
    private int near;
    private int far;
    private int angle;
    private AffineTrans trans;

    public FigureLayout() {
    }

    public void setCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }

    /**
     * Near and far distances, then the view angle (4096 per turn).
     */
    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }
}
