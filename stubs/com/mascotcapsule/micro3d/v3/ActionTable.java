// Stand-in for the Mascot Capsule micro3d v3 renderer, which is not available here; drawing does nothing.
package com.mascotcapsule.micro3d.v3;

/**
 * Animation data. The bytes are not parsed, so no action has any frames.
 */
public class ActionTable {
    public ActionTable(byte[] data) {
    }

    public int getNumFrames(int action) {
        return 0;
    }
}
