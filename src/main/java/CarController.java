/**
 * The race camera (a scene node, -1 for the camera) following one car: two intro shots (modes 4
 * and 0), the chase view (2), the in-car view (3) and the rear view. The camera of yaw a looks
 * along (-sin a, -cos a), so a camera at angle a around the car, yawed by a, looks at the car.
 */
public final class CarController {
	private static final int HALF_TURN = 737280;
	private static final int ORBIT_TIME = FixedMath.fromInt(3);
	private static final int ORBIT_DISTANCE = FixedMath.fromInt(14);
	private static final int ORBIT_HEIGHT = FixedMath.fromInt(4);
	private static final int SWING_TIME = FixedMath.fromFloat(2.5F);
	private static final int SWING_DISTANCE = FixedMath.fromInt(10);
	private static final int CHASE_DISTANCE = FixedMath.fromInt(6);
	private static final int CHASE_HEIGHT = FixedMath.fromFloat(1.75F);
	private static final int CABIN_AHEAD = FixedMath.fromFloat(0.5F);
	private static final int CABIN_HEIGHT = FixedMath.fromFloat(0.9F);

	private Mascot3DManager scene;
	private int node;
	private int mode;
	private int shotTime;
	public boolean rearView;
	/** The camera's last movement: previous x, z, then current x, z (fixed game units). */
	public int[] motionLine;

	public CarController(Mascot3DManager scene, RaceScreen race, int node) {
		this.scene = scene;
		this.node = node;
		this.mode = 2;
		this.motionLine = new int[4];
	}

	/**
	 * Places the camera for the car at (x, z) with the given yaw and roll. Returns true once the
	 * intro shot under way is over. keyStates, speed and flag are not needed by these shots.
	 */
	public final boolean update(int x, int z, int yaw, int roll, int dt, int keyStates, int speed, boolean flag) {
		this.shotTime += dt;
		boolean finished = false;
		int around;
		int distance;
		int height;
		switch (this.mode) {
		case 4:
			// Half a turn around the car, from its side to its front.
			finished = this.shotTime >= ORBIT_TIME;
			around = yaw + HALF_TURN / 2 + this.share(HALF_TURN, ORBIT_TIME);
			distance = ORBIT_DISTANCE;
			height = ORBIT_HEIGHT;
			break;
		case 0:
			// From in front of the car round to the chase position.
			finished = this.shotTime >= SWING_TIME;
			around = yaw + this.share(HALF_TURN, SWING_TIME);
			distance = SWING_DISTANCE - this.share(SWING_DISTANCE - CHASE_DISTANCE, SWING_TIME);
			height = CHASE_HEIGHT;
			break;
		case 3:
			// In the car, a little ahead of its centre.
			around = this.rearView ? yaw : yaw + HALF_TURN;
			distance = this.rearView ? CABIN_AHEAD : -CABIN_AHEAD;
			height = CABIN_HEIGHT;
			break;
		default:
			around = this.rearView ? yaw : yaw + HALF_TURN;
			distance = CHASE_DISTANCE;
			height = CHASE_HEIGHT;
			break;
		}
		int cameraX = x + FixedMath.mul(distance, FixedMath.sin(around, true));
		int cameraZ = z + FixedMath.mul(distance, FixedMath.cos(around, true));
		this.motionLine[0] = this.motionLine[2];
		this.motionLine[1] = this.motionLine[3];
		this.motionLine[2] = cameraX;
		this.motionLine[3] = cameraZ;
		this.scene.translateNode(this.node, cameraX, height, cameraZ);
		this.scene.moveNode(this.node, FixedMath.wrapAngle(around), 0, 4096, 0);
		if (this.mode != 3) {
			// Looks down at the car.
			this.scene.nudgeNode(this.node, -FixedMath.atan(FixedMath.div(height, distance)), 4096, 0, 0);
		}
		this.scene.nudgeNode(this.node, roll, 0, 0, 4096);
		return finished;
	}

	// The part of total reached at this point of a shot of the given length.
	private int share(int total, int length) {
		return FixedMath.mul(total, FixedMath.div(Math.min(this.shotTime, length), length));
	}

	/**
	 * 4 and 0 are the intro shots, 2 the chase view, 3 the in-car view.
	 */
	public final void setCameraMode(int mode) {
		this.mode = mode;
		this.shotTime = 0;
		this.scene.setCameraMode(mode);
	}

	public final boolean isAltCamera() {
		return this.mode == 3;
	}

	public final void toggleCamera() {
		this.setCameraMode(this.isAltCamera() ? 2 : 3);
	}

	public final void release() {
		this.scene = null;
		this.motionLine = null;
	}
}
