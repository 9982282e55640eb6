import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Base of every scene node: placement, flags and the matrices built from them.
 */
public abstract class RenderNode {
    public int id;
    public boolean visible = true;
    public NodeGroup parent;
    /** Drawn semi-transparent (shadows, lap line, garage floor). */
    public boolean shaded;
    public boolean depthWrite;
    public boolean lighting = true;
    public Vector3D position = new Vector3D();
    public Vector3D scale = new Vector3D(4096, 4096, 4096);
    public AffineTrans rotation = new AffineTrans();
    /** Extra angles, applied only while useTranslation is set. */
    public Vector3D translation = new Vector3D();
    public boolean useTranslation;
    public AffineTrans extraTransform = new AffineTrans();
    public boolean dirty = true;
    /** T * R * S * extraTransform, rebuilt when dirty. */
    public AffineTrans localTransform = new AffineTrans();
    /** parent's world matrix * localTransform. */
    public AffineTrans worldTransform = new AffineTrans();
    public AffineTrans tempRotation = new AffineTrans();
    public AffineTrans tempTrans = new AffineTrans();
    /** Scratch for render. */
    public AffineTrans layoutTransform = new AffineTrans();
    public AffineTrans matrix = new AffineTrans();
    /** Passed to updateMatrices by render; object nodes ignore it. */
    public boolean transformData;
    public boolean flushOnRender;

    /**
     * Sets the absolute position.
     */
    public void translate(int x, int y, int z) {
        this.position.set(x, y, z);
        this.dirty = true;
    }

    /**
     * Replaces the rotation (Z, then X, then Y; 4096 per turn).
     */
    public void setRotation(Vector3D angles) {
        TransformHelper.setRotation(this.rotation, angles);
        this.dirty = true;
    }

    /**
     * Adds a rotation after the current one.
     */
    public void rotate(Vector3D delta) {
        TransformHelper.setRotation(this.tempRotation, delta);
        this.rotation.mul(this.rotation, this.tempRotation);
        this.dirty = true;
    }

    public void scale(Vector3D s) {
        this.scale.set(s.x, s.y, s.z);
        this.dirty = true;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Rebuilds the local matrix when dirty, then the world matrix from the parent's, which the
     * parent's render has already brought up to date.
     */
    public void updateMatrices(boolean flag) {
        if (this.dirty) {
            this.localTransform.setIdentity();
            this.localTransform.m03 = this.position.x;
            this.localTransform.m13 = this.position.y;
            this.localTransform.m23 = this.position.z;
            this.localTransform.mul(this.localTransform, this.rotation);
            if (this.scale.x != 4096 || this.scale.y != 4096 || this.scale.z != 4096) {
                this.tempTrans.setIdentity();
                this.tempTrans.m00 = this.scale.x;
                this.tempTrans.m11 = this.scale.y;
                this.tempTrans.m22 = this.scale.z;
                this.localTransform.mul(this.localTransform, this.tempTrans);
            }
            if (!TransformHelper.isIdentity(this.extraTransform)) {
                this.localTransform.mul(this.localTransform, this.extraTransform);
            }
            this.dirty = false;
        }
        if (this.parent != null) {
            this.worldTransform.mul(this.parent.worldTransform, this.localTransform);
        } else {
            this.worldTransform.set(this.localTransform);
        }
    }

    /**
     * Copies this node's world matrix.
     */
    public void copyViewTransform(AffineTrans trans) {
        this.updateMatrices(this.transformData);
        trans.set(this.worldTransform);
    }

    /**
     * Sets trans to the matrix taking this node's local coordinates into target's.
     */
    public void setTransformTo(RenderNode target, AffineTrans trans) {
        this.updateMatrices(this.transformData);
        target.updateMatrices(target.transformData);
        trans.set(target.worldTransform);
        TransformHelper.invert(trans);
        trans.mul(trans, this.worldTransform);
    }

    /**
     * Copies values, not references, and leaves parent and children alone.
     */
    public void copyStateTo(RenderNode target) {
        target.id = this.id;
        target.visible = this.visible;
        target.shaded = this.shaded;
        target.depthWrite = this.depthWrite;
        target.lighting = this.lighting;
        target.position.set(this.position.x, this.position.y, this.position.z);
        target.scale.set(this.scale.x, this.scale.y, this.scale.z);
        target.rotation.set(this.rotation);
        target.translation.set(this.translation.x, this.translation.y, this.translation.z);
        target.useTranslation = this.useTranslation;
        target.extraTransform.set(this.extraTransform);
        target.transformData = this.transformData;
        target.flushOnRender = this.flushOnRender;
        target.dirty = true;
    }

    public Texture getTexture() {
        return null;
    }

    public boolean setTexture(Texture texture) {
        return false;
    }

    public void render(Graphics3D g3d, RenderNode camera, Effect3D effect, int x, int y) {
    }

    public RenderNode copy() {
        return null;
    }
}
