/**
 * A kart whose top speed is built by applying boostValue scalings one after another: first a base
 * or course-dependent value, then a factor for its type, and last its gear. update moves the kart
 * by one time step: it eases the body tilt, applies engine or brake force, clamps the speed, moves
 * along the heading, handles wall bounces, shifts gear from the rpm and counts finish-line
 * crossings. snapToTrack places the kart a given distance along the path in sprites[3], pointing
 * it from that segment's start point toward its end point.
 */
public final class Kart extends Vehicle {

	// Acceleration applied while braking
	public static final int BRAKE_FORCE = -FixedMath.fromFloat(15.0F);

	public Kart(GameMidlet midlet, Mascot3DManager renderer, GameCanvas canvas, RaceScreen race, int type, int slotId, int car, int tier) {
		super(midlet, renderer, canvas, race, type, slotId, car);
		this.gear = tier;
		// In course mode 5, the gear is taken from the profile only when this car matches
		// track.item on nation 2; otherwise the tier passed in is replaced by 0.
		if(track.courseMode == 5) {
			if(track.item == car && track.nation == 2)
				this.gear = this.midlet.playerProfile.getTier(track.speedClass);
			else
				this.gear = 0;
			this.maxSpeed = boostValue(KartStats.challengeSpeedScale[this.difficulty], this.maxSpeed);
		}
		if(this.type == 1) {
			// Rival scaling uses column 0 while track.item is below the difficulty, otherwise the
			// column given by getMaxCar().
			if(track.item < this.difficulty)
				this.maxSpeed = boostValue(KartStats.rivalSpeedScale[this.difficulty][0], this.maxSpeed);
			else
				this.maxSpeed = boostValue(KartStats.rivalSpeedScale[this.difficulty][track.getMaxCar()], this.maxSpeed);
		} else if(this.type == 4)
			this.maxSpeed = boostValue(KartStats.specialSpeedScale[this.difficulty], this.maxSpeed);
		else {
			this.maxSpeed = boostValue(-1.0F, this.maxSpeed);
			// A nation-2 player kart in the last position of its row gets an extra boost: 5.0 in
			// the last slot, otherwise the unlock factor.
			if(track.nation == 2 && this.midlet.playerProfile.isLastInRow(track.speedClass))
				if(this.midlet.playerProfile.isLastSlot(track.speedClass))
					this.maxSpeed = boostValue(5.0F, this.maxSpeed);
				else
					this.maxSpeed = boostValue(KartStats.unlockSpeedScale[this.difficulty], this.maxSpeed);
		}
		// The gear factor is applied last, on top of every earlier scaling.
		this.maxSpeed = boostValue(KartStats.gearSpeedScale[this.gear], this.maxSpeed);
		setAutoSteer(true);
	}

	public final void setDifficulty(int car, boolean initial) {
		difficulty = car;
		// Speed and acceleration are reloaded from base tables first, so repeated calls do not
		// compound the scaling and the challenge scaling below is kept.
		maxSpeed = KartStats.baseMaxSpeed[difficulty];
		accel = KartStats.baseAccel[difficulty];
		// On the initial call the gear depends on track.item; on later calls it depends on
		// track.enemyOffset.
		if(initial) {
			if(track.item != car)
				gear = 0;
			else
				gear = midlet.playerProfile.getTier(track.speedClass);
			maxSpeed = boostValue(KartStats.challengeSpeedScale[difficulty], maxSpeed);
		} else if(track.enemyOffset != car)
			gear = 0;
		else
			gear = midlet.playerProfile.getTier(track.speedClass);
		if(type == 1)
			maxSpeed = boostValue(KartStats.rivalSpeedScale[difficulty][track.getMaxCar()], maxSpeed);
		else if(type == 4)
			maxSpeed = boostValue(KartStats.specialSpeedScale[difficulty], maxSpeed);
		else
			maxSpeed = boostValue(-1.0F, maxSpeed);
		maxSpeed = boostValue(KartStats.gearSpeedScale[gear], maxSpeed);
	}

	public final void update(int dt, boolean running) {
		lapTime += dt;
		frameCount++;
		steerTowardPath(dt);
		// While steering, tilt moves one step toward the matching limit; when not steering, it
		// steps back toward zero.
		if(steerDir == 1) {
			if(tilt < MAX_TILT)
				tilt += TILT_STEP;
		} else if(steerDir == -1) {
			if(tilt > -MAX_TILT)
				tilt -= TILT_STEP;
		} else if(tilt != 0)
			if(tilt < 0)
				tilt += TILT_STEP;
			else
				tilt -= TILT_STEP;
		renderer.moveNode(slotId, tilt, 0, 0, 4096);
		// The engine force comes from the rpm, is replaced by the brake force while braking, and
		// is then scaled by gear.
		auxTimer = computeEngineForce(rpm);
		if(braking)
			auxTimer = BRAKE_FORCE;
		auxTimer = boostValue(KartStats.gearAccelScale[gear], auxTimer);
		speed += FixedMath.mul(auxTimer, dt);
		speed = Math.min(speed, maxSpeed);
		speed = Math.max(MIN_SPEED, speed);
		// After a wall hit, the speed is further limited by the gear's wall cap.
		if(hitWall && speed > KartStats.wallSpeedCap[gear])
			speed = KartStats.wallSpeedCap[gear];
		// Moves the current position into slots 0–1, so screenPos holds both the previous position
		// and the new one.
		System.arraycopy(screenPos, 2, screenPos, 0, 2);
		int k = FixedMath.mul(speed, dt);
		deltaX = FixedMath.mul(k, FixedMath.sin(heading, true));
		deltaY = FixedMath.mul(k, FixedMath.cos(heading, true));
		posX += deltaX;
		posY += deltaY;
		screenPos[2] = posX;
		screenPos[3] = posY;
		// A bounce changes posX and posY, so the new position is recorded again.
		if(bounceOffWall()) {
			frameCount = 0;
			screenPos[2] = posX;
			screenPos[3] = posY;
		}
		rpm = computeRpm(speed, stage);
		// At most one shift happens per frame, keeping the stage between 1 and GEAR_COUNT.
		if(stage < GEAR_COUNT && rpm >= UPSHIFT_RPM) {
			stage++;
			updateSpeedCap();
		} else if(stage > 1 && rpm <= DOWNSHIFT_RPM) {
			stage--;
			updateSpeedCap();
		}
		renderer.translateNode(slotId, posX, 0, posY);
		renderer.moveNode(slotId, heading, 0, 4096, 0);
		crossedFinish = isCrossingLine();
		// The checkpoint advances only while lap equals checkpoint, so each lap counts once;
		// reaching the goal starts braking.
		if(crossedFinish && lap == checkpoint) {
			checkpoint++;
			if(checkpoint >= track.goal)
				startBraking();
			track.markRivalCrossed();
		}
		updateRaceProgress();
		// The reset comes after updateRaceProgress, so that call still sees the time of the
		// finished lap.
		if(crossedFinish)
			lapTime = 0;
	}

	public final boolean snapToTrack(int targetDist, int startIdx, int lateralOffset) {
		int ptA[] = new int[2];
		int ptB[] = new int[2];
		int startDist = 0;
		boolean searching = true;
		boolean isLastLap = false;
		sprites[3].reset();
		int segIdx = startIdx;
		// The starting offset is the square root of the lateral offset's magnitude, with the sign
		// of the offset restored.
		int acc = FixedMath.sqrt(Math.abs(lateralOffset));
		if(lateralOffset < 0)
			acc = -acc;
		// Walk along the path until the segment containing the target distance is found
		while(searching) {
			sprites[3].getPoint(segIdx, ptA);
			sprites[3].getPoint((segIdx + 1) % sprites[3].pointCount, ptB);
			int dx = ptA[0] - ptB[0];
			int dy = ptA[1] - ptB[1];
			int segLen = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy));
			// For example, with targetDist 100, acc 0 and segment lengths 40, 50 and 30: 100 > 40
			// gives acc 40, 60 > 50 gives acc 90, and 10 ≤ 30 stops on the third segment with 10
			// remaining.
			if(targetDist - acc > segLen) {
				acc += segLen;
				segIdx = (segIdx + 1) % sprites[3].pointCount;
			} else
				searching = false;
		}
		// The result is true only when the walk stopped on the segment that starts at the last
		// point and the recomputed segment is 0.
		if(segIdx == sprites[3].pointCount - 1)
			isLastLap = true;
		int remaining = targetDist - acc;
		sprites[3].getPoint(segIdx, ptA);
		sprites[3].getPoint((segIdx + 1) % sprites[3].pointCount, ptB);
		setPosition(ptA[0], ptA[1]);
		// The heading points from the segment's start toward its end, and the remaining distance
		// is then travelled along it.
		heading = -FixedMath.atan2(posX - ptB[0], ptB[1] - posY);
		renderer.moveNode(slotId, heading, 0, 4096, 0);
		int moveX = FixedMath.mul(remaining, FixedMath.sin(heading, true));
		int moveZ = FixedMath.mul(remaining, FixedMath.cos(heading, true));
		setPosition(posX + moveX, posY + moveZ);
		sprites[3].reset();
		segment = sprites[3].findSegment(posX, posY);
		this.dist = sprites[3].segmentOffset(segment, posX, posY);
		lateral = -remaining;
		isLastLap = segment == 0 && isLastLap;
		sprites[2].reset();
		frame = (segIdx + 1) % sprites[2].pointCount;
		steerDir = 0;
		sprites[1].reset();
		sprites[0].reset();
		// Both position pairs are set to the same point, so there is no earlier movement recorded.
		screenPos[2] = posX;
		screenPos[3] = posY;
		screenPos[0] = posX;
		screenPos[1] = posY;
		renderer.moveNode(slotId, pitch, -4096, 0, 0);
		return isLastLap;
	}
}
