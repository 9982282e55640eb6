// Stand-in for the Mascot Capsule micro3d v3 renderer, which is not available here; drawing does nothing.
package com.mascotcapsule.micro3d.v3;

/**
 * 3x4 fixed-point matrix (4096 = 1.0) acting on column vectors: r = M*v + t, where m03, m13 and
 * m23 are the translation. Angles are 4096 per turn.
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
        this.setIdentity();
    }

    public void setIdentity() {
        this.m00 = 4096; this.m01 = 0;    this.m02 = 0;    this.m03 = 0;
        this.m10 = 0;    this.m11 = 4096; this.m12 = 0;    this.m13 = 0;
        this.m20 = 0;    this.m21 = 0;    this.m22 = 4096; this.m23 = 0;
    }

    public void set(AffineTrans a) {
        this.m00 = a.m00; this.m01 = a.m01; this.m02 = a.m02; this.m03 = a.m03;
        this.m10 = a.m10; this.m11 = a.m11; this.m12 = a.m12; this.m13 = a.m13;
        this.m20 = a.m20; this.m21 = a.m21; this.m22 = a.m22; this.m23 = a.m23;
    }

    /**
     * Reads a[0..11] row by row: m00, m01, m02, m03, m10, ..., m23.
     */
    public void set(int[] a) {
        this.m00 = a[0]; this.m01 = a[1]; this.m02 = a[2];  this.m03 = a[3];
        this.m10 = a[4]; this.m11 = a[5]; this.m12 = a[6];  this.m13 = a[7];
        this.m20 = a[8]; this.m21 = a[9]; this.m22 = a[10]; this.m23 = a[11];
    }

    /**
     * Writes the 12 elements to a[0..11] in the order set(int[]) reads them.
     */
    public void get(int[] a) {
        a[0] = this.m00; a[1] = this.m01; a[2] = this.m02;  a[3] = this.m03;
        a[4] = this.m10; a[5] = this.m11; a[6] = this.m12;  a[7] = this.m13;
        a[8] = this.m20; a[9] = this.m21; a[10] = this.m22; a[11] = this.m23;
    }

    /**
     * this = a * b (b is applied first). Either operand may be this object.
     */
    public void mul(AffineTrans a, AffineTrans b) {
        int r00 = (int) (((long) a.m00 * b.m00 + (long) a.m01 * b.m10 + (long) a.m02 * b.m20) >> 12);
        int r01 = (int) (((long) a.m00 * b.m01 + (long) a.m01 * b.m11 + (long) a.m02 * b.m21) >> 12);
        int r02 = (int) (((long) a.m00 * b.m02 + (long) a.m01 * b.m12 + (long) a.m02 * b.m22) >> 12);
        int r03 = (int) (((long) a.m00 * b.m03 + (long) a.m01 * b.m13 + (long) a.m02 * b.m23) >> 12) + a.m03;
        int r10 = (int) (((long) a.m10 * b.m00 + (long) a.m11 * b.m10 + (long) a.m12 * b.m20) >> 12);
        int r11 = (int) (((long) a.m10 * b.m01 + (long) a.m11 * b.m11 + (long) a.m12 * b.m21) >> 12);
        int r12 = (int) (((long) a.m10 * b.m02 + (long) a.m11 * b.m12 + (long) a.m12 * b.m22) >> 12);
        int r13 = (int) (((long) a.m10 * b.m03 + (long) a.m11 * b.m13 + (long) a.m12 * b.m23) >> 12) + a.m13;
        int r20 = (int) (((long) a.m20 * b.m00 + (long) a.m21 * b.m10 + (long) a.m22 * b.m20) >> 12);
        int r21 = (int) (((long) a.m20 * b.m01 + (long) a.m21 * b.m11 + (long) a.m22 * b.m21) >> 12);
        int r22 = (int) (((long) a.m20 * b.m02 + (long) a.m21 * b.m12 + (long) a.m22 * b.m22) >> 12);
        int r23 = (int) (((long) a.m20 * b.m03 + (long) a.m21 * b.m13 + (long) a.m22 * b.m23) >> 12) + a.m23;
        this.m00 = r00; this.m01 = r01; this.m02 = r02; this.m03 = r03;
        this.m10 = r10; this.m11 = r11; this.m12 = r12; this.m13 = r13;
        this.m20 = r20; this.m21 = r21; this.m22 = r22; this.m23 = r23;
    }

    /**
     * Sets the rotation part to a right-handed turn about X (y toward z); the translation is kept.
     */
    public void rotationX(int angle) {
        int s = sin(angle);
        int c = cos(angle);
        this.m00 = 4096; this.m01 = 0; this.m02 = 0;
        this.m10 = 0;    this.m11 = c; this.m12 = -s;
        this.m20 = 0;    this.m21 = s; this.m22 = c;
    }

    /**
     * Sets the rotation part to a right-handed turn about Y (z toward x); the translation is kept.
     */
    public void rotationY(int angle) {
        int s = sin(angle);
        int c = cos(angle);
        this.m00 = c;  this.m01 = 0;    this.m02 = s;
        this.m10 = 0;  this.m11 = 4096; this.m12 = 0;
        this.m20 = -s; this.m21 = 0;    this.m22 = c;
    }

    /**
     * Sets the rotation part to a right-handed turn about Z (x toward y); the translation is kept.
     */
    public void rotationZ(int angle) {
        int s = sin(angle);
        int c = cos(angle);
        this.m00 = c; this.m01 = -s; this.m02 = 0;
        this.m10 = s; this.m11 = c;  this.m12 = 0;
        this.m20 = 0; this.m21 = 0;  this.m22 = 4096;
    }

    /**
     * Returns a new vector M*v + t.
     */
    public Vector3D transform(Vector3D v) {
        return new Vector3D(
            (int) (((long) this.m00 * v.x + (long) this.m01 * v.y + (long) this.m02 * v.z) >> 12) + this.m03,
            (int) (((long) this.m10 * v.x + (long) this.m11 * v.y + (long) this.m12 * v.z) >> 12) + this.m13,
            (int) (((long) this.m20 * v.x + (long) this.m21 * v.y + (long) this.m22 * v.z) >> 12) + this.m23);
    }

    /**
     * Sets a view matrix: the rows are right, up and back (eye minus target), each 4096 long, and
     * the translation is -R*eye.
     */
    public void lookAt(Vector3D eye, Vector3D target, Vector3D up) {
        double bx = eye.x - target.x;
        double by = eye.y - target.y;
        double bz = eye.z - target.z;
        double len = Math.sqrt(bx * bx + by * by + bz * bz);
        bx /= len;
        by /= len;
        bz /= len;
        // right = up x back
        double rx = up.y * bz - up.z * by;
        double ry = up.z * bx - up.x * bz;
        double rz = up.x * by - up.y * bx;
        len = Math.sqrt(rx * rx + ry * ry + rz * rz);
        rx /= len;
        ry /= len;
        rz /= len;
        // true up = back x right (already unit length)
        double ux = by * rz - bz * ry;
        double uy = bz * rx - bx * rz;
        double uz = bx * ry - by * rx;
        this.m00 = round(rx); this.m01 = round(ry); this.m02 = round(rz);
        this.m10 = round(ux); this.m11 = round(uy); this.m12 = round(uz);
        this.m20 = round(bx); this.m21 = round(by); this.m22 = round(bz);
        this.m03 = 0;
        this.m13 = 0;
        this.m23 = 0;
        Vector3D t = this.transform(eye);
        this.m03 = -t.x;
        this.m13 = -t.y;
        this.m23 = -t.z;
    }

    private static int sin(int angle) {
        return round(Math.sin(angle * (2.0 * Math.PI / 4096.0)));
    }

    private static int cos(int angle) {
        return round(Math.cos(angle * (2.0 * Math.PI / 4096.0)));
    }

    // Scales a unit value to 4096 and rounds to the nearest integer.
    private static int round(double v) {
        return (int) Math.floor(v * 4096.0 + 0.5);
    }
}
