// Stand-in for the Mascot Capsule micro3d v3 renderer, which is not available here; drawing does nothing.
package com.mascotcapsule.micro3d.v3;

/**
 * Model read from model bytes. The bytes are not parsed, so any bytes (or null) are accepted.
 */
public class Figure {
    private Texture[] textures;

    public Figure(byte[] data) {
    }

    public void setTexture(Texture[] textures) {
        this.textures = textures;
    }

    public void setPosture(ActionTable actionTable, int action, int frame) {
    }
}
