// Stand-in for the Mascot Capsule micro3d v3 renderer, which is not available here; drawing does nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/**
 * Renderer bound to a Graphics target. Every call does nothing.
 */
public class Graphics3D {
    public Graphics3D() {
    }

    public void bind(Graphics g) {
    }

    public void release(Graphics g) {
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int count, int[] vertices, int[] normals, int[] texCoords, int[] colors) {
    }
}
