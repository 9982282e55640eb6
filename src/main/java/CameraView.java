import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * View node used as the scene camera.
 */
public final class CameraView extends RenderNode {
	private Vector3D eye = new Vector3D();
	private Vector3D target = new Vector3D();
	private Vector3D up = new Vector3D();
	/** View transform built with lookAt in the constructor. */
	public AffineTrans viewTransform;
	/** Projection center and perspective settings. */
	public FigureLayout layout;

	/**
	 * The eye sits at the origin, looking down negative Z with up along positive Y. The view
	 * transform is computed only here, because eye, target and up are never changed afterwards.
	 */
	public CameraView() {
		eye.x = 0;
		eye.y = 0;
		eye.z = 0;
		target.x = 0;
		target.y = 0;
		target.z = -4096;
		up.x = 0;
		up.y = 4096;
		up.z = 0;
		this.viewTransform = new AffineTrans();
		this.viewTransform.lookAt(this.eye, this.target, this.up);
		this.layout = new FigureLayout();
	}

	/**
	 * Configures the projection center from screen coordinates.
	 *
	 * @param x Center X in pixels.
	 * @param y Center Y in pixels.
	 */
	public final void setCenter(int x, int y) {
		this.layout.setCenter(x, y);
	}

	/**
	 * Configures perspective projection state.
	 *
	 * @param fovAngle Field-of-view angle.
	 * @param nearDist Near clipping distance in fixed-point units.
	 * @param farDist Far clipping distance in fixed-point units.
	 */
	public final void setPerspective(int fovAngle, int nearDist, int farDist) {
		// FigureLayout takes near, far and then angle, so the arguments are passed in a different
		// order from this method's parameters.
		this.layout.setPerspective(nearDist, farDist, fovAngle);
	}

	/**
	 * Copies the cached view matrix.
	 *
	 * @param trans Destination transform.
	 */
	public final void copyViewTransform(AffineTrans trans) {
		trans.set(this.viewTransform);
	}

	/**
	 * Copies the camera's world matrix, brought up to date first.
	 *
	 * @param trans Destination transform.
	 */
	public final void copyCameraTransform(AffineTrans trans) {
		this.updateMatrices(true);
		trans.set(this.worldTransform);
	}

	/**
	 * Replaces the rotation from the given angle vector and clears the translation vector.
	 *
	 * @param offset Rotation angles.
	 */
	public final void setRotation(Vector3D offset) {
		TransformHelper.setInverseRotation(this.rotation, offset);
		this.translation.set(0, 0, 0);
		// Marks the node dirty so the next updateMatrices call rebuilds the world transform.
		this.setDirty(true);
	}

	/**
	 * Applies an additional rotation to the current rotation.
	 *
	 * @param delta Euler-style rotation delta.
	 */
	public final void rotate(Vector3D delta) {
		TransformHelper.setInverseRotation(this.tempRotation, delta);
		// The delta is the left operand, so it is composed on top of the rotation already held.
		this.rotation.mul(this.tempRotation, this.rotation);
		this.setDirty(true);
	}

	/**
	 * Rebuilds the world transform from position, translation, rotation and scale when dirty.
	 *
	 * @param isCamera Ignored for the camera node.
	 */
	public final void updateMatrices(boolean isCamera) {
		// Nothing is rebuilt while the node is clean, so every change to position, rotation, scale
		// or extraTransform must set dirty first.
		if (this.dirty) {
			AffineTrans scaleMat = this.tempTrans;
			scaleMat.setIdentity();
			this.worldTransform.setIdentity();
			// The position is negated because the camera moves the world the opposite way.
			this.worldTransform.m03 = -this.position.x;
			this.worldTransform.m13 = -this.position.y;
			this.worldTransform.m23 = -this.position.z;
			scaleMat.setIdentity();
			if (this.useTranslation) {
				TransformHelper.setInverseRotation(scaleMat, this.translation);
			}
			if (!TransformHelper.isIdentity(this.rotation)) {
				scaleMat.mul(scaleMat, this.rotation);
			}
			// Rotation is applied after the position offset, then scale, then extraTransform as
			// the outermost step.
			if (!TransformHelper.isIdentity(scaleMat)) {
				this.worldTransform.mul(scaleMat, this.worldTransform);
			}
			// A scale of 4096 on every axis counts as no scaling, so the multiply is skipped.
			if (this.scale.x != 4096 || this.scale.y != 4096 || this.scale.z != 4096) {
				scaleMat.setIdentity();
				scaleMat.m00 = this.scale.x;
				scaleMat.m11 = this.scale.y;
				scaleMat.m22 = this.scale.z;
				this.worldTransform.mul(scaleMat, this.worldTransform);
			}
			if (!TransformHelper.isIdentity(this.extraTransform)) {
				this.worldTransform.mul(this.extraTransform, this.worldTransform);
			}
			this.dirty = false;
		}
	}
}
