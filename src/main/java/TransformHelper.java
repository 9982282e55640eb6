import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Utility class for transform operations.
 * Contains pre-allocated temporaries shared by the helpers.
 */
public final class TransformHelper {

    // Pre-allocated temporaries
    public static final Vector3D tempVector = new Vector3D();
    /**
     * Shared scratch for setRotation and setInverseRotation. A trans argument must not be this
     * object, and calls must not overlap across threads.
     */
    public static final AffineTrans tempTrans = new AffineTrans();
    /**
     * Receives the transposed cofactors in invert, then the scaled result.
     */
    public static final int[] tempMatrix = new int[16];

    // Static arrays for matrix operations
    public static final int[] matrixCopy = new int[16];
    public static final int[] minorMatrix = new int[9];

    /**
     * Scales a value by 1/360.
     */
    public static final int toUnitAngle(int degrees) {
        // Truncates toward zero, so 720 gives 2 and 359 gives 0.
        return (int)((1.0f / 360.0f) * degrees);
    }

    /**
     * Sets a rotation on a transform from Vector3D (Z, then X, then Y).
     */
    public static final void setRotation(AffineTrans trans, Vector3D rotation) {
        AffineTrans temp = tempTrans;
        // Post-multiplies, so the result is Rz*Rx*Ry. Zero angles are skipped, and all-zero angles
        // leave identity.
        trans.setIdentity();

        if (rotation.z != 0) {
            temp.setIdentity();
            temp.rotationZ(rotation.z);
            trans.mul(trans, temp);
        }

        if (rotation.x != 0) {
            temp.setIdentity();
            temp.rotationX(rotation.x);
            trans.mul(trans, temp);
        }

        if (rotation.y != 0) {
            temp.setIdentity();
            temp.rotationY(rotation.y);
            trans.mul(trans, temp);
        }
    }

    /**
     * Sets inverse rotation values on a transform (backwards from setRotation order).
     */
    public static final void setInverseRotation(AffineTrans trans, Vector3D rotation) {
        AffineTrans temp = tempTrans;
        // Negated angles in reverse order give Ry(-y)*Rx(-x)*Rz(-z), the inverse of setRotation's
        // result.
        trans.setIdentity();

        if (rotation.y != 0) {
            temp.setIdentity();
            temp.rotationY(-rotation.y);
            trans.mul(trans, temp);
        }

        if (rotation.x != 0) {
            temp.setIdentity();
            temp.rotationX(-rotation.x);
            trans.mul(trans, temp);
        }

        if (rotation.z != 0) {
            temp.setIdentity();
            temp.rotationZ(-rotation.z);
            trans.mul(trans, temp);
        }
    }

    /**
     * Copies the 3x3 minor of a 4x4 matrix, skipping the given row and column.
     */
    public static final void cofactorMinor(int[] src, int[] dst, int skipRow, int skipCol) {
        int dstRow = 0;
        int dstCol = 0;
        int i, j;

        for (i = 0; i < 4; i++) {
            if (i == skipRow) {
                // Steps over the skipped row. When skipRow is 3 this reaches 4 and the guard below
                // stops the copy. dst needs at least 9 slots.
                i++;
            }
            if (i < 4) {
                for (j = 0; j < 4; j++) {
                    if (j != skipCol) {
                        dst[3 * dstRow + dstCol] = src[4 * i + j];
                        dstCol++;
                    }
                }
                dstRow++;
            }
            dstCol = 0;
        }
    }

    /**
     * 3x3 determinant calculation.
     */
    private static int determinant3(int[] m) {
        // Cofactor expansion along the first row, with every product taken through FixedMath.mul.
        return FixedMath.mul(m[0], FixedMath.mul(m[4], m[8]) - FixedMath.mul(m[7], m[5]))
             - FixedMath.mul(m[1], FixedMath.mul(m[3], m[8]) - FixedMath.mul(m[6], m[5]))
             + FixedMath.mul(m[2], FixedMath.mul(m[3], m[7]) - FixedMath.mul(m[6], m[4]));
    }

    /**
     * Inverts an affine transform matrix.
     * Returns false if matrix is singular (non-invertible).
     */
    public static final boolean invert(AffineTrans trans) {
        int[] cof = tempMatrix;
        int[] src = matrixCopy;
        trans.get(src);
        // Sets the bottom-right element to fixed-point 1.0, as in a homogeneous affine matrix.
        src[15] = 4096;

        int[] submatrix = minorMatrix;
        int det = 0;
        int sign = 4096; // fixed-point 1.0

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                cofactorMinor(src, submatrix, i, j);
                // Stored at (j,i), so cof ends up as the transposed cofactor matrix, the adjugate.
                cof[4 * j + i] = FixedMath.mul(determinant3(submatrix), sign);
                if (i == 0) {
                    // Only row 0 feeds the determinant, as a first-row cofactor expansion.
                    det += FixedMath.mul(src[4 * i + j], cof[4 * j + i]);
                }
                sign = sign < 0 ? 0x00001000 : -0x00001000;
            }
            sign = (i % 2 == 0) ? -0x00001000 : 0x00001000; // row i + 1 starts with (-1)^(i+1)
        }

        // A zero determinant returns false and leaves trans untouched.
        if (det != 0) {
            // Fixed-point reciprocal, e.g. det 8192 (2.0) gives 2048 (0.5).
            int inverseDet = FixedMath.div(0x00001000, det);
            for (int i = 0; i < 16; i++) {
                cof[i] = FixedMath.mul(inverseDet, cof[i]);
            }
            trans.set(cof);
            return true;
        }

        return false;
    }

    /**
     * Checks if a transform is the identity matrix.
     */
    public static final boolean isIdentity(AffineTrans trans) {
        // Compares only the 12 stored elements: the diagonal must be 4096 (1.0), and everything
        // else, translation included, must be 0.
        return trans.m00 == 4096 && trans.m01 == 0 && trans.m02 == 0  && trans.m03 == 0
            && trans.m10 == 0    && trans.m11 == 4096 && trans.m12 == 0  && trans.m13 == 0
            && trans.m20 == 0    && trans.m21 == 0    && trans.m22 == 4096 && trans.m23 == 0;
    }

    /**
     * Transforms a set of vertices by an affine transform.
     */
    public static final void transformVertices(AffineTrans trans, float[] vertices, int startIndex) {
        int end = vertices.length;
        Vector3D v = tempVector;

        // Vertices are packed in strides of 4 from startIndex. Only the first three of each group
        // change, and a trailing group shorter than three throws.
        for (int i = startIndex; i < end; i += 4) {
            v.x = FixedMath.fromFloat(vertices[i + 0]);
            v.y = FixedMath.fromFloat(vertices[i + 1]);
            v.z = FixedMath.fromFloat(vertices[i + 2]);

            Vector3D result = trans.transform(v);

            vertices[i + 0] = FixedMath.toFloat(result.x);
            vertices[i + 1] = FixedMath.toFloat(result.y);
            vertices[i + 2] = FixedMath.toFloat(result.z);
        }
    }
}
