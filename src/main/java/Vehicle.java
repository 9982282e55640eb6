/**
 * A car in the race: the player's car, and the base of Kart (the computer cars). Positions are
 * fixed game units in the ground plane (posX is x, posY is z), speeds units per second, angles
 * fixed degrees (heading 0 drives toward +z, 90 toward +x) and times fixed seconds.
 */
public class Vehicle {
	public static final int MAX_TILT = FixedMath.fromInt(4);
	public static final int TILT_STEP = FixedMath.fromInt(1);
	public static final int MIN_SPEED = 0;
	public static final int GEAR_COUNT = 5;
	public static final int UPSHIFT_RPM = FixedMath.fromFloat(0.9F);
	public static final int DOWNSHIFT_RPM = FixedMath.fromFloat(0.4F);

	// Top speed of each gear as a share of maxSpeed, and its drive force as a multiple of accel.
	private static final int[] GEAR_RATIO = { FixedMath.fromFloat(0.3F), FixedMath.fromFloat(0.48F),
			FixedMath.fromFloat(0.65F), FixedMath.fromFloat(0.82F), FixedMath.fromInt(1) };
	private static final int[] GEAR_FORCE = { FixedMath.fromFloat(2.0F), FixedMath.fromFloat(1.45F),
			FixedMath.fromFloat(1.15F), FixedMath.fromFloat(0.95F), FixedMath.fromFloat(0.8F) };
	// Torque rises from TORQUE_START at rest to full at TORQUE_PEAK and falls to nothing between
	// LIMIT_RPM and the top of the gear.
	private static final int TORQUE_START = FixedMath.fromFloat(0.35F);
	private static final int TORQUE_PEAK = FixedMath.fromFloat(0.7F);
	private static final int LIMIT_RPM = FixedMath.fromFloat(0.92F);
	// A manual upshift inside this band is a good shift.
	private static final int SHIFT_LOW = FixedMath.fromFloat(0.84F);
	private static final int SHIFT_HIGH = FixedMath.fromFloat(0.98F);
	private static final int BRAKE_FORCE = -FixedMath.fromInt(15);
	private static final int COAST_FORCE = -FixedMath.fromInt(4);
	private static final int BOOST_FORCE = FixedMath.fromInt(6);
	private static final float BOOST_SPEED = 15.0F;
	private static final int BOOST_TIME = FixedMath.fromFloat(1.5F);
	// Turn rate at TURN_FULL_SPEED and above; slower cars turn proportionally less.
	private static final int TURN_RATE = FixedMath.fromInt(110);
	private static final int TURN_FULL_SPEED = FixedMath.fromInt(10);
	private static final int STEER_DEAD = FixedMath.fromInt(1);
	private static final int TARGET_REACH = FixedMath.fromInt(6);
	private static final int LANE = FixedMath.fromFloat(2.5F);
	private static final int START_BACK = FixedMath.fromFloat(2.75F);
	private static final int WALL_FRAMES = 10;
	private static final int WALL_GAP = FixedMath.fromFloat(0.25F);
	private static final int WALL_KEEP = FixedMath.fromFloat(0.7F);
	private static final int PUSH = FixedMath.fromFloat(0.3F);
	private static final int CONTACT_KEEP = FixedMath.fromFloat(0.9F);
	private static final int CONTACT_TIME = FixedMath.fromInt(1);
	private static final int NEAR_FINISH_POINTS = 5;

	public GameMidlet midlet;
	public RaceScreen track;
	public Mascot3DManager renderer;
	public GameCanvas canvas;
	/** Stage type of the race (RaceScreen.courseMode). */
	public int type;
	/** Scene node of the car: 0 player, 1 rival, 8 and 9 the second cars of the car swap. */
	public int slotId;
	/** Car index 0..3; indexes the KartStats per-car tables. */
	public int difficulty;
	/** Upgrade tier 0..2; indexes the KartStats per-tier tables. */
	public int gear;
	public int maxSpeed;
	public int accel;
	public int speed;
	/** Gear engaged, 1..GEAR_COUNT. */
	public int stage;
	/** Engine revs, 0..4096 of the engaged gear's range. */
	public int rpm;
	/** Drive force of the current step. */
	public int auxTimer;
	public int tilt;
	public int pitch;
	public int heading;
	public int posX;
	public int posY;
	public int deltaX;
	public int deltaY;
	/** Movement of the last step: previous x, z, then current x, z. */
	public int[] screenPos;
	/** 0 and 1 the walls, 2 the racing line steered along, 3 the racing line measured along. */
	public TrackPath[] sprites;
	/** Racing-line segment nearest the car. */
	public int segment;
	/** Squared distance from the segment's first point along the segment. */
	public int dist;
	/** Below 0 when the car is past the segment's first point, dist otherwise. */
	public int lateral;
	public int prevDist;
	/** Laps completed. */
	public int checkpoint;
	/** Line crossings: -1 behind the start line, then equal to checkpoint. */
	public int lap;
	public boolean crossedFinish;
	public int lapTime;
	public int bestLapTime;
	/** Racing-line point steered toward. */
	public int frame;
	public int frameCount;
	public int steerDir;
	public boolean hitWall;
	public boolean braking;
	public boolean boosting;
	public boolean boostEnabled;
	public boolean automatic;
	/** Race position, 0 first; kept by RaceScreen. */
	public int extraScore;
	public int sizeX;
	public int sizeZ;
	/** Footprint corners (x, y, z, w) in the car's frame, in outline order. */
	public int[] transform;

	private boolean autoSteer;
	private int speedCap;
	private int boostLeft;
	private int boostMax;
	private int startX;
	private int[] lapTimes;
	private int contactTime;
	private boolean contactLeft;
	private int[] point;
	private int[] point2;
	private int[] hit;

	public Vehicle(GameMidlet midlet, Mascot3DManager renderer, GameCanvas canvas, RaceScreen track,
			int type, int slotId, int difficulty) {
		this.midlet = midlet;
		this.renderer = renderer;
		this.canvas = canvas;
		this.track = track;
		this.type = type;
		this.slotId = slotId;
		this.difficulty = difficulty;
		this.maxSpeed = KartStats.baseMaxSpeed[difficulty];
		this.accel = KartStats.baseAccel[difficulty];
		this.gear = 0;
		// Manual gears in the sprints, the races whose rev dial shows the shift band.
		this.automatic = type != 1 && type != 7;
		this.screenPos = new int[4];
		this.lapTimes = new int[8];
		this.point = new int[2];
		this.point2 = new int[2];
		this.hit = new int[10];
		String name = track.course + "_" + track.playerIndex + "_";
		this.sprites = new TrackPath[4];
		this.sprites[0] = new TrackPath(name + "1_3", 0);
		this.sprites[1] = new TrackPath(name + "1_2", 1);
		this.sprites[2] = new TrackPath(name + track.getPlayerCount() + "_1", 2);
		this.sprites[3] = new TrackPath(name + track.getPlayerCount() + "_1", 3);
		int[] size = renderer.getNodePositions(slotId);
		this.sizeX = size[0];
		this.sizeZ = size[2];
		this.transform = new int[16];
		for (int i = 0; i < 4; i++) {
			this.transform[i * 4] = (i == 0 || i == 3) ? -this.sizeX / 2 : this.sizeX / 2;
			this.transform[i * 4 + 2] = (i < 2) ? -this.sizeZ / 2 : this.sizeZ / 2;
			this.transform[i * 4 + 3] = 4096;
		}
		// The player's lane lies on the +x side of the racing line's first point, the rival's on
		// the -x side.
		this.sprites[3].getPoint(0, this.point);
		this.startX = this.point[0] + (slotId == 0 ? LANE : -LANE);
		this.startState();
	}

	// The state at the start: on the grid behind the line, at rest in first gear.
	private void startState() {
		for (int i = 0; i < this.sprites.length; i++) {
			this.sprites[i].reset();
		}
		this.sprites[3].getPoint(0, this.point);
		boolean normal = this.track.isNormalOrientation();
		this.heading = normal ? 737280 : 0;
		this.setPosition(this.startX, this.point[1] + (normal ? START_BACK : -START_BACK));
		this.speed = 0;
		this.stage = 1;
		this.rpm = 0;
		this.auxTimer = 0;
		this.tilt = 0;
		this.pitch = 0;
		this.steerDir = 0;
		// The sprints never cross the start line, only the finish line.
		this.lap = (this.type == 1 || this.type == 7) ? 0 : -1;
		this.checkpoint = 0;
		this.crossedFinish = false;
		this.lapTime = 0;
		this.bestLapTime = 0;
		for (int i = 0; i < this.lapTimes.length; i++) {
			this.lapTimes[i] = 0;
		}
		this.braking = false;
		this.hitWall = false;
		this.frame = 0;
		this.frameCount = 0;
		this.contactTime = 0;
		this.boostLeft = this.boostMax;
		this.dist = 0;
		this.updateRaceProgress();
		this.updateSpeedCap();
		this.stopBoosting();
		this.renderer.moveNode(this.slotId, this.heading, 0, 4096, 0);
		this.renderer.moveNode(this.slotId, this.tilt, 0, 0, 4096);
	}

	/**
	 * One step of the player's car: keys (up throttle, down brake, left and right steering, fire
	 * nitro) while running, otherwise it follows the racing line, as it also does while braking.
	 */
	public void update(int dt, boolean running) {
		if (running) {
			// Stage type 3 counts the time left down from the limit RaceScreen loaded.
			if (this.type == 3) {
				this.lapTime = Math.max(0, this.lapTime - dt);
			} else {
				this.lapTime += dt;
			}
		}
		this.frameCount++;
		if (this.contactTime > 0) {
			this.contactTime -= dt;
		}
		int keys = (running && !this.braking) ? this.canvas.getKeyStates() : 0;
		if (this.autoSteer || !running || this.braking) {
			this.steerTowardPath(dt);
		} else {
			this.frame = (this.segment + 1) % this.sprites[2].pointCount;
			this.steerDir = ((keys & 4) != 0) ? 1 : (((keys & 8) != 0) ? -1 : 0);
			this.heading = FixedMath.wrapAngle(this.heading + this.steerDir * this.turnStep(dt));
		}
		if (this.steerDir == 1) {
			if (this.tilt < MAX_TILT) {
				this.tilt += TILT_STEP;
			}
		} else if (this.steerDir == -1) {
			if (this.tilt > -MAX_TILT) {
				this.tilt -= TILT_STEP;
			}
		} else if (this.tilt < 0) {
			this.tilt += TILT_STEP;
		} else if (this.tilt > 0) {
			this.tilt -= TILT_STEP;
		}
		this.renderer.moveNode(this.slotId, this.tilt, 0, 0, 4096);
		int oldSpeed = this.speed;
		int cap = this.automatic ? this.maxSpeed : this.speedCap;
		if (this.braking || (keys & 2) != 0) {
			this.auxTimer = BRAKE_FORCE;
		} else if ((keys & 1) != 0) {
			this.auxTimer = this.computeEngineForce(this.rpm);
		} else {
			this.auxTimer = COAST_FORCE;
		}
		this.auxTimer = this.boostValue(KartStats.gearAccelScale[this.gear], this.auxTimer);
		boolean wasBoosting = this.boosting;
		this.boosting = (keys & 16) != 0 && this.boostLeft > 0;
		if (this.boosting) {
			this.auxTimer += BOOST_FORCE;
			cap = this.boostValue(BOOST_SPEED, cap);
			this.boostLeft = Math.max(0, this.boostLeft - dt);
			this.renderer.setFlameActive(this.slotId, true);
			this.renderer.randomizeFlames(this.slotId);
		} else if (wasBoosting) {
			this.renderer.setFlameActive(this.slotId, false);
		}
		this.speed += FixedMath.mul(this.auxTimer, dt);
		// Above the cap (after the nitro or a downshift) the car slows down as when coasting.
		if (this.speed > cap) {
			this.speed = Math.max(cap, Math.min(this.speed, oldSpeed) + FixedMath.mul(COAST_FORCE, dt));
		}
		this.speed = Math.max(MIN_SPEED, this.speed);
		if (this.hitWall && this.speed > KartStats.wallSpeedCap[this.gear]) {
			this.speed = KartStats.wallSpeedCap[this.gear];
		}
		System.arraycopy(this.screenPos, 2, this.screenPos, 0, 2);
		int k = FixedMath.mul(this.speed, dt);
		this.deltaX = FixedMath.mul(k, FixedMath.sin(this.heading, true));
		this.deltaY = FixedMath.mul(k, FixedMath.cos(this.heading, true));
		this.posX += this.deltaX;
		this.posY += this.deltaY;
		this.screenPos[2] = this.posX;
		this.screenPos[3] = this.posY;
		if (this.bounceOffWall()) {
			this.frameCount = 0;
			this.screenPos[2] = this.posX;
			this.screenPos[3] = this.posY;
		}
		this.rpm = this.computeRpm(this.speed, this.stage);
		if (this.automatic) {
			if (this.stage < GEAR_COUNT && this.rpm >= UPSHIFT_RPM) {
				this.stage++;
				this.updateSpeedCap();
			} else if (this.stage > 1 && this.rpm <= DOWNSHIFT_RPM) {
				this.stage--;
				this.updateSpeedCap();
			}
		}
		this.renderer.translateNode(this.slotId, this.posX, 0, this.posY);
		this.renderer.moveNode(this.slotId, this.heading, 0, 4096, 0);
		this.crossedFinish = this.isCrossingLine();
		if (this.crossedFinish && this.lap == this.checkpoint) {
			this.checkpoint++;
			// Stored before onCheckpoint, which saves the time-trial record from bestLapTime.
			this.storeLap();
			if (this.checkpoint >= this.track.goal) {
				this.startBraking();
			}
			this.track.onCheckpoint();
		}
		this.updateRaceProgress();
		// The time limit is never reset, nor the time of the finishing lap.
		if (this.crossedFinish && this.type != 3 && this.checkpoint < this.track.goal) {
			this.lapTime = 0;
		}
	}

	// Turn of one step at the current speed.
	private int turnStep(int dt) {
		int rate = FixedMath.mul(TURN_RATE, FixedMath.div(Math.min(this.speed, TURN_FULL_SPEED), TURN_FULL_SPEED));
		return FixedMath.mul(rate, dt);
	}

	/**
	 * Turns toward the racing-line point frame, moving frame on once the car has reached or passed
	 * it. The sprints stop at the last point and then keep the last segment's direction.
	 */
	protected void steerTowardPath(int dt) {
		TrackPath path = this.sprites[2];
		int last = path.pointCount - 1;
		boolean sprint = this.type == 1 || this.type == 7;
		long dx = 0;
		long dz = 0;
		for (int i = 0; i < path.pointCount; i++) {
			path.getPoint(this.frame, this.point);
			path.getPoint(this.frame == 0 ? last : this.frame - 1, this.point2);
			dx = this.point[0] - this.posX;
			dz = this.point[1] - this.posY;
			boolean reached = dx * dx + dz * dz < (long) TARGET_REACH * TARGET_REACH
					|| dx * (this.point[0] - this.point2[0]) + dz * (this.point[1] - this.point2[1]) <= 0;
			if (!reached) {
				break;
			}
			if (sprint && this.frame == last) {
				// Past the finish: along the last segment.
				dx = this.point[0] - this.point2[0];
				dz = this.point[1] - this.point2[1];
				break;
			}
			this.frame = (this.frame + 1) % path.pointCount;
		}
		int diff = FixedMath.wrapAngle(FixedMath.atan2((int) dx, (int) dz) - this.heading);
		if (diff > 737280) {
			diff -= 1474560;
		}
		int step = this.turnStep(dt);
		this.steerDir = (diff > STEER_DEAD) ? 1 : ((diff < -STEER_DEAD) ? -1 : 0);
		this.heading = FixedMath.wrapAngle(this.heading + Math.max(-step, Math.min(step, diff)));
	}

	/**
	 * Drive force (units per second squared) in the engaged gear at these revs.
	 */
	protected int computeEngineForce(int rpm) {
		int torque;
		if (rpm < TORQUE_PEAK) {
			torque = TORQUE_START + FixedMath.div(FixedMath.mul(4096 - TORQUE_START, rpm), TORQUE_PEAK);
		} else if (rpm < LIMIT_RPM) {
			torque = 4096;
		} else {
			torque = FixedMath.div(Math.max(0, 4096 - rpm), 4096 - LIMIT_RPM);
		}
		return FixedMath.mul(FixedMath.mul(this.accel, GEAR_FORCE[this.stage - 1]), torque);
	}

	protected int computeRpm(int speed, int stage) {
		int top = FixedMath.mul(this.maxSpeed, GEAR_RATIO[stage - 1]);
		return Math.max(0, Math.min(4096, FixedMath.div(speed, top)));
	}

	// The speed cap of a manual gearbox: the top of the engaged gear.
	protected void updateSpeedCap() {
		this.speedCap = FixedMath.mul(this.maxSpeed, GEAR_RATIO[this.stage - 1]);
	}

	/**
	 * Tests the last movement against both walls. On a hit the car is put back on its side of the
	 * wall, turned along it and slowed down, and hitWall holds for WALL_FRAMES steps.
	 */
	protected boolean bounceOffWall() {
		if (this.frameCount > WALL_FRAMES) {
			this.hitWall = false;
		}
		for (int w = 0; w < 2; w++) {
			if (this.sprites[w].intersect(this.screenPos, false, this.hit)) {
				int wallX = this.hit[4] - this.hit[2];
				int wallZ = this.hit[5] - this.hit[3];
				if ((long) wallX * FixedMath.sin(this.heading, true) + (long) wallZ * FixedMath.cos(this.heading, true) < 0) {
					wallX = -wallX;
					wallZ = -wallZ;
				}
				// Normal of the wall toward the side the car came from.
				long normalX = -wallZ;
				long normalZ = wallX;
				if ((this.screenPos[0] - this.hit[0]) * normalX + (this.screenPos[1] - this.hit[1]) * normalZ < 0) {
					normalX = -normalX;
					normalZ = -normalZ;
				}
				long length = (long) Math.sqrt(normalX * normalX + normalZ * normalZ);
				this.posX = this.hit[0] + (int) (normalX * WALL_GAP / length);
				this.posY = this.hit[1] + (int) (normalZ * WALL_GAP / length);
				this.heading = FixedMath.wrapAngle(FixedMath.atan2(wallX, wallZ));
				this.speed = FixedMath.mul(this.speed, WALL_KEEP);
				this.hitWall = true;
				this.renderer.translateNode(this.slotId, this.posX, 0, this.posY);
				this.renderer.moveNode(this.slotId, this.heading, 0, 4096, 0);
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the last movement crossed the start line (the finish line in the sprints)
	 * forward.
	 */
	protected boolean isCrossingLine() {
		return this.lineCrossing() > 0;
	}

	// 1 for a forward crossing of the line, -1 for a backward one, 0 for none. A point on the
	// line counts as being on its -z side.
	private int lineCrossing() {
		int lineZ = this.track.getCameraY();
		int z0 = this.screenPos[1] - lineZ;
		int z1 = this.screenPos[3] - lineZ;
		int direction;
		if (z0 > 0 && z1 <= 0) {
			direction = 1;
		} else if (z0 <= 0 && z1 > 0) {
			direction = -1;
		} else {
			return 0;
		}
		long x = this.screenPos[0] + (long) (this.screenPos[2] - this.screenPos[0]) * z0 / (z0 - z1);
		if (x < this.track.trackLeft || x > this.track.trackRight) {
			return 0;
		}
		return this.track.isNormalOrientation() ? direction : -direction;
	}

	/**
	 * Finds the car on the racing line and counts line crossings: lap goes up on a forward
	 * crossing and down on a backward one.
	 */
	protected void updateRaceProgress() {
		TrackPath path = this.sprites[3];
		this.prevDist = this.dist;
		this.segment = path.findSegment(this.posX, this.posY);
		this.dist = path.segmentOffset(this.segment, this.posX, this.posY);
		path.getPoint(this.segment, this.point);
		path.getPoint((this.segment + 1) % path.pointCount, this.point2);
		long along = (long) (this.posX - this.point[0]) * (this.point2[0] - this.point[0])
				+ (long) (this.posY - this.point[1]) * (this.point2[1] - this.point[1]);
		this.lateral = (along > 0) ? -this.dist : this.dist;
		if (this.crossedFinish) {
			this.lap++;
			if (this.lap == this.checkpoint) {
				this.storeLap();
			}
		} else if (this.lineCrossing() < 0) {
			this.lap--;
		}
	}

	// Keeps the time of the lap just completed, once, and the best lap.
	private void storeLap() {
		int i = this.checkpoint - 1;
		if (i < 0 || i >= this.lapTimes.length || this.lapTimes[i] != 0) {
			return;
		}
		this.lapTimes[i] = this.lapTime;
		if (this.bestLapTime == 0 || this.lapTime < this.bestLapTime) {
			this.bestLapTime = this.lapTime;
		}
	}

	public void startBraking() {
		this.braking = true;
	}

	public void stopBraking() {
		this.braking = false;
	}

	public void stopBoosting() {
		this.boosting = false;
		this.renderer.setFlameActive(this.slotId, false);
	}

	public void setPosition(int x, int z) {
		this.posX = x;
		this.posY = z;
		this.screenPos[0] = x;
		this.screenPos[1] = z;
		this.screenPos[2] = x;
		this.screenPos[3] = z;
		this.renderer.translateNode(this.slotId, x, 0, z);
	}

	public int getCoord(int axis) {
		if (axis == 0) {
			return this.posX;
		}
		return (axis == 2) ? this.posY : 0;
	}

	/**
	 * Rotation of the car's node about x (pitch), y (heading) or z (tilt).
	 */
	public int getRotation(int axis) {
		if (axis == 0) {
			return this.pitch;
		}
		return (axis == 1) ? this.heading : this.tilt;
	}

	/**
	 * Position the car is drawn at; the same as its position.
	 */
	public int getRenderPos(int axis) {
		return this.getCoord(axis);
	}

	public void setRenderPos(int x, int z) {
		this.posX = x;
		this.posY = z;
		this.renderer.translateNode(this.slotId, x, 0, z);
	}

	public void setHeading(int h) {
		this.heading = h;
		this.renderer.moveNode(this.slotId, h, 0, 4096, 0);
	}

	public void setTilt(int t) {
		this.tilt = t;
		this.renderer.moveNode(this.slotId, t, 0, 0, 4096);
	}

	public void setCheckpoint(int c) {
		this.checkpoint = c;
		this.lap = c;
	}

	/**
	 * value changed by percent per cent (-1.0F takes 1 % off).
	 */
	public int boostValue(float percent, int value) {
		return value + (int) (value * percent / 100.0F);
	}

	public void setAutoSteer(boolean on) {
		this.autoSteer = on;
	}

	/**
	 * Fits the nitro of the given level (0 none, 1..3) and fills it.
	 */
	public void setMaxCar(int level) {
		this.boostEnabled = level > 0;
		this.boostMax = level * BOOST_TIME;
		this.boostLeft = this.boostMax;
	}

	public void setDifficulty(int car, boolean initial) {
		this.difficulty = car;
		this.maxSpeed = KartStats.baseMaxSpeed[car];
		this.accel = KartStats.baseAccel[car];
		this.updateSpeedCap();
	}

	/**
	 * Manual upshift: 3 in top gear (no shift), 1 for a shift in the good rev band, 0 otherwise.
	 */
	public int advanceStage() {
		if (this.stage >= GEAR_COUNT) {
			return 3;
		}
		int result = (this.rpm >= SHIFT_LOW && this.rpm <= SHIFT_HIGH) ? 1 : 0;
		this.stage++;
		this.updateSpeedCap();
		this.rpm = this.computeRpm(this.speed, this.stage);
		return result;
	}

	public void retreatStage() {
		if (this.stage > 1) {
			this.stage--;
			this.updateSpeedCap();
			this.rpm = this.computeRpm(this.speed, this.stage);
		}
	}

	/**
	 * Speed in km/h (units are metres).
	 */
	public int getDisplaySpeed() {
		return FixedMath.toInt(FixedMath.mul(this.speed, FixedMath.fromFloat(3.6F)));
	}

	public int getRpmRatio() {
		return this.rpm;
	}

	public int getBoostRatio() {
		if (this.boostMax == 0) {
			return 0;
		}
		return FixedMath.div(this.boostLeft, this.boostMax);
	}

	/**
	 * The other car touched this one on its left within the last second.
	 */
	public boolean isLeading() {
		return this.contactTime > 0 && this.contactLeft;
	}

	/**
	 * The other car touched this one on its right within the last second.
	 */
	public boolean isTrailing() {
		return this.contactTime > 0 && !this.contactLeft;
	}

	/**
	 * Race order: more line crossings first, then (the sprints) further along the strip, then
	 * further along the racing line.
	 */
	public boolean isAheadOf(Vehicle other) {
		if (this.lap != other.lap) {
			return this.lap > other.lap;
		}
		if (this.type == 1 || this.type == 7) {
			return this.track.isNormalOrientation() ? this.posY < other.posY : this.posY > other.posY;
		}
		if (this.segment != other.segment) {
			return this.segment > other.segment;
		}
		return this.alongSegment() > other.alongSegment();
	}

	private int alongSegment() {
		int d = FixedMath.sqrt(this.dist);
		return (this.lateral < 0) ? d : -d;
	}

	/**
	 * The last stretch of the racing line before the line, once the car is racing.
	 */
	public boolean isNearFinish() {
		return this.lap >= 0 && this.segment >= this.sprites[3].pointCount - NEAR_FINISH_POINTS;
	}

	/**
	 * Contact with the other car: pushed a little along pushAngle (away from the other car),
	 * and slowed down when it is the car behind.
	 */
	public void handleCollision(int pushAngle, int otherX, int otherZ, boolean ahead) {
		this.screenPos[0] = this.posX;
		this.screenPos[1] = this.posY;
		this.posX += FixedMath.mul(PUSH, FixedMath.sin(pushAngle, true));
		this.posY += FixedMath.mul(PUSH, FixedMath.cos(pushAngle, true));
		this.screenPos[2] = this.posX;
		this.screenPos[3] = this.posY;
		if (this.bounceOffWall()) {
			this.frameCount = 0;
			this.screenPos[2] = this.posX;
			this.screenPos[3] = this.posY;
		}
		if (!ahead) {
			this.speed = FixedMath.mul(this.speed, CONTACT_KEEP);
		}
		// The side of the other car: its offset against the car's right-hand direction.
		long side = -(long) (otherX - this.posX) * FixedMath.cos(this.heading, true)
				+ (long) (otherZ - this.posY) * FixedMath.sin(this.heading, true);
		this.contactLeft = side < 0;
		this.contactTime = CONTACT_TIME;
		this.renderer.translateNode(this.slotId, this.posX, 0, this.posY);
	}

	public int getLapTime(int i) {
		return (i < this.lapTimes.length) ? this.lapTimes[i] : 0;
	}

	public byte getBoostFlag() {
		return (byte) (this.boosting ? 1 : 0);
	}

	public void setBoostFlag(byte b) {
		this.boosting = b != 0;
		this.renderer.setFlameActive(this.slotId, this.boosting);
		if (this.boosting) {
			this.renderer.randomizeFlames(this.slotId);
		}
	}

	/**
	 * Back to the start of the race on the same track, with the nitro refilled.
	 */
	public void restart() {
		this.startState();
	}

	public void dispose() {
		for (int i = 0; i < this.sprites.length; i++) {
			this.sprites[i].release();
		}
		this.sprites = null;
		this.midlet = null;
		this.track = null;
		this.renderer = null;
		this.canvas = null;
	}

	/**
	 * True when segment (x1, z1)-(x2, z2) and segment (x3, z3)-(x4, z4) meet.
	 */
	public static boolean segmentsIntersect(int x1, int z1, int x2, int z2, int x3, int z3, int x4, int z4) {
		long d = (long) (x2 - x1) * (z4 - z3) - (long) (z2 - z1) * (x4 - x3);
		if (d == 0) {
			return false;
		}
		long t = (long) (x3 - x1) * (z4 - z3) - (long) (z3 - z1) * (x4 - x3);
		long u = (long) (x3 - x1) * (z2 - z1) - (long) (z3 - z1) * (x2 - x1);
		if (d < 0) {
			d = -d;
			t = -t;
			u = -u;
		}
		return t >= 0 && t <= d && u >= 0 && u <= d;
	}
}
