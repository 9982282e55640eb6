// Stand-in for the Mascot Capsule micro3d v3 renderer, which is not available here; drawing does nothing.
package com.mascotcapsule.micro3d.v3;

/**
 * Texture from bitmap bytes. The bytes are not parsed, so any bytes (or null) are accepted.
 */
public class Texture {
    public Texture(byte[] data, boolean isForModel) {
    }
}
