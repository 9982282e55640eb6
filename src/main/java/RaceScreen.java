/*
 * Runs one race screen: the constructor and initialize load the course and cars, setFrame advances
 * a numbered state machine once per frame, and paint draws whichever state is current. The int
 * field state is read by setFrame, paint, handleKeyAction and the link code, and outside the
 * constructor only setState changes it, also preparing the camera, zone visibility and HUD menu
 * for the new value. Progress along the track comes from the cumulative segmentDistances table,
 * which drives positions, overtakes and the goal. When courseMode is 6 or more the race is linked:
 * racing and pause frames exchange a 53-byte packet with the peer, a handshake guards early state
 * changes, and a watchdog thread closes a silent link. Calls run constructor, initialize, repeated
 * setFrame and paint, then releaseResources.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Runnable side is the link watchdog in run; the constructor starts it on its own thread only
 * for linked races.
 */
public final class RaceScreen implements Renderable, Runnable {
	/**
	 * All tuning constants are fixed-point values built with FixedMath.fromFloat. This one is
	 * subtracted from the car node's extent when the contact distance is derived in loadLevel.
	 */
	private static final int trackScaleFixed = FixedMath.fromFloat(0.5F);
	/**
	 * Distance from the start line at which both cars are placed; its sign flips when rotated is
	 * set, so the cars always stand on the same side of the line.
	 */
	private static final int verticalScaleFixed = FixedMath.fromFloat(2.75F);
	/**
	 * Starts the countdown just under 3 so that toInt(timer) + 1 shows 3, then 2, then 1 before
	 * reaching zero.
	 */
	private static final int startDelay = FixedMath.fromFloat(2.999F);
	/**
	 * After GO the timer counts up to this value; crossing it sets active and plays sound 0.
	 */
	private static final int BOOST_TIME = FixedMath.fromFloat(1.5F);
	public static final int SPEED_LIMIT = FixedMath.fromFloat(75.0F);
	/**
	 * Track distance by which the player must lead the rival in checkOvertake before the rival is
	 * moved ahead of the player.
	 */
	public static final int OVERLAP_GAP = FixedMath.fromFloat(50.0F);
	/**
	 * In time-limit mode a remaining lapTime at or below this shows the low-time warning.
	 */
	private static final int warnDist = FixedMath.fromFloat(5.0F);
	public static final int MAX_STEP = FixedMath.fromFloat(0.12F);

	/**
	 * Fill colour passed to setColor whenever a paint path clears the screen.
	 */
	private static final int MIDLINE = 2301728;

	private Mascot3DManager scene3D;
	private GameMidlet midlet;
	private GameCanvas canvas;
	private Vehicle player;
	private Kart computer;
	private CarController controller;
	private RaceHud hud;
	private Thread net;
	/**
	 * HUD text; it is cleared after 30 racing frames, and also when braking after the race.
	 */
	private String message;
	private String bestTime;
	private Image ui;
	private String[] fullLines;
	/**
	 * Gate segments read by loadZones, four ints each, which isZoneInside tests against the
	 * controller's motion line.
	 */
	private int[][] zones;
	/**
	 * Cumulative distance from the start to each track point; the extra last entry closes the
	 * loop, so it holds one full lap length.
	 */
	private int[] segmentDistances;
	/**
	 * 53-byte link packet, allocated only for linked races.
	 */
	private byte[] buffer;
	/**
	 * -1 until the constructor calls setState(0); paint treats -1 as "nothing to draw yet".
	 */
	private int state;
	/**
	 * State to return to when a pause or a peer pause ends.
	 */
	private int countdown;
	/**
	 * Squared centre distance below which resolveCollision runs the scene's exact contact test.
	 */
	private int collisionDistSq;
	/**
	 * Rank base: the player holds currentSegment when ahead of the rival and currentSegment + 1
	 * when behind.
	 */
	public int currentSegment;
	/**
	 * Z of the first centre-line point, which is the start line.
	 */
	private int sectionLength;
	/**
	 * Z of the last centre-line point; set only for courseMode 1 and 7, which have a separate
	 * finish line.
	 */
	private int fzLeft;
	public int trackLeft;
	public int trackRight;
	/**
	 * Loading-bar fill from 0 to 100, moved toward progressTarget one step per state-0 frame.
	 */
	private int completion;
	private int progressTarget;
	private int mode;
	public int rivalCount;
	public int course;
	public int playerIndex;
	public int goal;
	public int resultCode;
	/**
	 * Index of the zone the car is in; updateZoneFlags shows only zones near it while racing.
	 */
	private int segmentNo;
	public int speedClass;
	public int courseMode;
	public int nation;
	private int ticks;
	/**
	 * Counts down from startDelay during state 3, then counts up to BOOST_TIME in state 4.
	 */
	private int timer;
	private int boostColor;
	public int item;
	public int enemyOffset;
	private int itemX;
	private int itemY;
	private int friendX;
	private int friendY;
	public int rewardPage;
	/**
	 * Frame counter that drives the blinking prompt on the loading overlay.
	 */
	private int turnFlags;
	/**
	 * 0 idle, 1 handshake limited to 60 s, 2 packet exchange limited to the midlet's Bluetooth
	 * timeout; run only checks 1 and 2.
	 */
	private int waitMode;
	/**
	 * Rival count given to the constructor; restart restores rivalCount from it after
	 * eliminations.
	 */
	private int initialRivalSegment;
	private long lastTick;
	private boolean running;
	public boolean rotated;
	private boolean leftDown;
	public boolean lockInput;
	/**
	 * In a linked race the hosting side writes first in each exchange and the other side reads
	 * first.
	 */
	private boolean hosting;
	/**
	 * The following flags sequence the courseMode 5 car swap that updateCarTargets carries out.
	 */
	private boolean targetsMoved;
	private boolean turning;
	private boolean exitPending;
	private boolean rivalTurning;
	private boolean needsRedraw;
	private boolean countPassed;
	private boolean lastPassed;
	private boolean promptVisible;
	private boolean flash;
	public boolean active;

	/**
	 * Builds everything the race needs and repaints the loading bar at 30, 60, 80, 90, 95 and 100
	 * percent. buildTrackBounds must run before the cars are placed and before
	 * buildSegmentLengths, because both use the sectionLength and track bounds it sets.
	 */
	private void loadLevel() {
		this.setProgress(30);
		this.hud = new RaceHud(this.midlet, this,
				this.getScreenWidth(), this.getScreenHeight());
		this.setProgress(60);
		int opponentCar = 0;
		int opponentParts = 0;
		int opponentColor = 0;
		// The opponent comes from the peer in a linked race, from the profile row of speedClass
		// when nation is 2, and otherwise uses the same car index as item.
		if (this.lockInput) {
			opponentCar = this.midlet.getPeerCar(true);
			opponentParts = this.midlet.getPeerParts(true);
			opponentColor = this.midlet.getPeerColor(true);
			// Thirteen 4-byte ints at offsets 0 to 48 plus the boost byte at 52, matching
			// writeState and readState.
			this.buffer = new byte[53];
		} else if (this.nation == 2) {
			opponentCar = this.midlet.playerProfile.getNextRow(this.speedClass);
			opponentParts = this.midlet.playerProfile.getLevel(this.item);
			opponentColor = this.midlet.randomItem();
		} else {
			opponentCar = this.item;
			opponentParts = this.midlet.playerProfile.getLevel(this.item);
			opponentColor = this.midlet.randomItem();
		}
		this.scene3D.setupBackground(
				1,
				0,
				0,
				this.getScreenWidth(),
				this.getScreenHeight(),
				this.item,
				this.midlet.playerProfile.getLevel(this.item),
				this.midlet.playerProfile.getLimit(this.item),
				opponentCar, opponentParts, opponentColor, null);
		this.setMode(this.mode);
		this.setProgress(80);
		this.controller = new CarController(this.scene3D, this, -1);
		this.player = new Vehicle(this.midlet, this.scene3D, this.canvas, this,
				this.courseMode, 0, this.midlet.playerProfile.selectedCar);
		this.player.setAutoSteer(false);
		// The player's top car comes from the profile level of its difficulty, decoded by
		// extractChoice with 5; restart and getMaxCar repeat this formula.
		int skin = MascotStageScreen
				.extractChoice(
						this.midlet.playerProfile
								.getLevel(this.player.difficulty),
						5);
		this.player.setMaxCar(skin);
		// Without rivals computer stays null and scene node 1 is hidden, so every later use of
		// computer depends on rivalCount being positive.
		if (this.rivalCount > 0) {
			int rivalTier;
			if (this.nation == 2) {
				rivalTier = this.midlet.playerProfile.getTier(this.speedClass);
			} else {
				rivalTier = 0;
			}
			this.computer = new Kart(this.midlet, this.scene3D, this.canvas,
					this, this.courseMode, 1, opponentCar, rivalTier);
			this.scene3D.setNodeVisible(1, true);
		} else {
			this.scene3D.setNodeVisible(1, false);
		}
		// Elimination mode starts the player last: with 3 rivals the player's extraScore is 3, the
		// rival's 2 and currentSegment 2.
		if (this.rivalCount > 0 && this.courseMode == 4) {
			this.scene3D.loadTexture(this.rivalCount,
					this.midlet.playerProfile.randomizeSlots(this.speedClass));
			this.setCurrentSegment(this.rivalCount - 1);
			this.computer.extraScore = this.rivalCount - 1;
		}
		this.setProgress(90);
		// extraScore is a 0-based position, shown in the HUD as extraScore + 1, so starting at
		// rivalCount puts the player behind every rival.
		this.player.extraScore = this.rivalCount;
		if (this.rivalCount > 0) {
			this.scene3D.attachLabel(this.player.extraScore, false,
					this.computer.extraScore, false);
		} else {
			this.scene3D.attachLabel(0, false, -1, false);
		}
		// squared distance under which the two cars are tested for contact
		this.collisionDistSq = this.scene3D.getNodePositions(0)[2] - trackScaleFixed;
		// For example, a node extent of 2.0 gives (2.0 - 0.5) squared, that is 2.25, compared
		// against squared centre distances.
		this.collisionDistSq = FixedMath.mul(this.collisionDistSq, this.collisionDistSq);
		this.buildTrackBounds();
		this.setProgress(95);
		// Only z is changed; each car keeps the x its Vehicle constructor gave it.
		this.player.setPosition(this.player.getCoord(0), this.sectionLength
				+ (this.rotated ? -verticalScaleFixed : verticalScaleFixed));
		if (this.computer != null) {
			this.computer.setPosition(this.computer.getCoord(0), this.sectionLength
					+ (this.rotated ? -verticalScaleFixed
							: verticalScaleFixed));
		}
		// In a linked race, the side with hosting false exchanges the two start spots. Each device
		// therefore drives its own car from the slot the peer uses for the rival.
		if (this.lockInput && !this.hosting) {
			int player1X = this.player.getCoord(0);
			int player1Y = this.player.getCoord(2);
			int player2X = this.computer.getCoord(0);
			int player2Y = this.computer.getCoord(2);
			this.player.setPosition(player2X, player2Y);
			this.computer.setPosition(player1X, player1Y);
		}
		this.buildSegmentLengths();
		// A stored value of 0 means no best time yet, shown as "--:--".
		if (this.midlet.playerProfile.getFlag(this.course - 1,
				this.playerIndex - 1, this.getPlayerCount() - 1) == 0) {
			this.bestTime = "--:--";
		} else {
			this.bestTime = TextResources
					.formatTime(this.midlet.playerProfile.getFlag(this.course - 1,
							this.playerIndex - 1, this.getPlayerCount() - 1));
		}
		Runtime.getRuntime().gc();
		this.setProgress(100);
		this.repaint();
		this.flushRepaint();
		// running is already true from the constructor, so a zero-length frame runs while state is
		// still 0, advancing the loading bar and handling keys.
		if (this.running) {
			this.setFrame(0);
			this.segmentNo = 0;
		} else {
			this.controller.update(this.player.getCoord(0),
					this.player.getCoord(2), this.player.getRotation(1),
					-this.player.tilt, 0,
					this.canvas.getKeyStates(), 0, false);
			this.segmentNo = 0;
		}
		// Time-limit mode starts lapTime at the allowed time, which setFrame compares with zero
		// and warnDist.
		if (this.courseMode == 3) {
			if (this.nation == 2) {
				this.player.lapTime = this.midlet.playerProfile.getBonusForSlot(this.speedClass);
			} else {
				this.player.lapTime = this.midlet.playerProfile.getBonusValue(this.course - 1,
						this.playerIndex - 1);
			}
		} else if (this.courseMode == 5) {
			this.targetsMoved = false;
			this.turning = false;
			this.exitPending = false;
			this.rivalTurning = false;
			this.needsRedraw = false;
			this.countPassed = false;
			this.lastPassed = false;
			// Target nodes 8 and 9 start 61440 ahead of each car in the driving direction, and
			// their x and z are remembered for the later swap.
			this.setTargetPosition(true, this.player.getCoord(0), 0, this.player
					.getCoord(2)
					+ 61440 * (this.rotated ? -1 : 1));
			this.setTargetPosition(false, this.computer.getCoord(0), 0, this.computer
					.getCoord(2)
					+ 61440 * (this.rotated ? -1 : 1));
			this.setCameraLane(true, this.player.heading);
			this.setCameraLane(false, this.computer.heading);
		}
		this.message = "";
		this.canvas.clearKeys();
		// State 1 starts the intro camera; setFrame moves on to 2 and 3 as the camera sequences
		// finish.
		this.setState(1);
	}

	/**
	 * Runs the courseMode 5 swap. Until either car nears the finish nothing happens; then both
	 * targets are moved once. After that, a car that onCheckpoint or markRivalCrossed set braking
	 * is, once stopped, moved onto its target, given its second car and released, and its old node
	 * is hidden once it nears the finish again.
	 */
	private void updateCarTargets() {
		if (this.courseMode != 5) {
			return;
		}
		if (!this.targetsMoved) {
			if (this.player.isNearFinish() || this.computer.isNearFinish()) {
				this.targetsMoved = true;
				// This offset has the opposite sign of the one loadLevel uses, so the targets move
				// to the other side of the cars' z.
				this.setTargetPosition(true, this.itemX, 0, this.itemY
						+ 184320 * (this.rotated ? 1 : -1));
				this.setTargetPosition(false, this.friendX, 0, this.friendY
						+ 184320 * (this.rotated ? 1 : -1));
				return;
			}
		} else {
			if (this.turning && !this.exitPending) {
				// The swap waits until the car has fully stopped, so the jump to the target
				// happens from rest.
				if (this.player.getDisplaySpeed() <= 0) {
					this.player.slotId = 8;
					this.scene3D.attachLabel(this.player.extraScore, false,
							this.computer.extraScore, true);
					this.player.setPosition(this.itemX, this.itemY);
					this.player.setDifficulty(this.enemyOffset, false);
					this.player.setMaxCar(MascotStageScreen.extractChoice(
							this.midlet.playerProfile.getLevel(this.player
									.difficulty), 5));
					this.player.stopBraking();
					this.exitPending = true;
					this.showMessage(TextResources.getString(TextResources.TEXT_GO),
							0xff00);
					// lastPassed keeps node 0 visible until the swapped player next nears the
					// finish.
					this.lastPassed = true;
				}
			} else if (this.lastPassed && this.player.isNearFinish()) {
				this.scene3D.setNodeVisible(0, false);
				this.lastPassed = false;
			}
			if (this.rivalTurning && !this.needsRedraw) {
				if (this.computer.getDisplaySpeed() <= 0) {
					this.computer.slotId = 9;
					this.scene3D.attachLabel(this.player.extraScore, false,
							this.computer.extraScore, true);
					this.computer.setPosition(this.friendX, this.friendY);
					if (this.nation == 2) {
						this.computer.setDifficulty(this.midlet.playerProfile
								.getNextRow(this.speedClass), false);
					} else {
						this.computer.setDifficulty(this.item, false);
					}
					this.computer.stopBraking();
					this.needsRedraw = true;
					this.countPassed = true;
					// Returning here skips the countPassed check for the rest of this frame.
					return;
				}
			} else if (this.countPassed && this.computer.isNearFinish()) {
				this.scene3D.setNodeVisible(1, false);
				this.countPassed = false;
			}
		}
	}

	/**
	 * Reads three paths whose names combine course, playerIndex and a suffix: _1 is the centre
	 * line and uses the player count, _2 and _3 always use 1. The first centre point fixes
	 * sectionLength and the start-line bounds; modes 1 and 7 also place a finish line at the last
	 * point, which overwrites trackLeft and trackRight, so later readers see the finish-line
	 * bounds in those modes.
	 */
	private void buildTrackBounds() {
		TrackPath track = new TrackPath(this.course + "_" + this.playerIndex
				+ "_" + this.getPlayerCount() + "_1", 2);
		int[] center = new int[2];
		track.getPoint(0, center);
		TrackPath left = new TrackPath(this.course + "_" + this.playerIndex
				+ "_" + 1 + "_2", 1);
		TrackPath right = new TrackPath(this.course + "_" + this.playerIndex
				+ "_" + 1 + "_3", 0);
		this.sectionLength = center[1];
		this.computeBounds(left, right, center);
		this.scene3D.spawnLapLine(this.trackLeft, this.trackRight, 0,
				this.sectionLength);
		if (this.courseMode == 1 || this.courseMode == 7) {
			track.getPoint(track.pointCount - 1, center);
			this.fzLeft = center[1];
			this.computeBounds(left, right, center);
			this.scene3D.spawnLapLine(this.trackLeft, this.trackRight, 0,
					this.fzLeft);
		}
		left.release();
		right.release();
		track.release();
		System.gc();
	}

	/**
	 * Casts a level probe 368640 to each side of the centre point and sets trackLeft from the
	 * outside hit and trackRight from the inside hit, each widened by 8192. For example, centre x
	 * 100000 hitting at 60000 gives dx 40000 and trackLeft 100000 - 40000 - 8192 = 51808. When a
	 * probe misses, that bound keeps its previous value.
	 */
	private void computeBounds(TrackPath inside, TrackPath outside,
			int[] center) {
		int[] probe = { center[0], center[1], center[0] - 368640,
				center[1] };
		int[] hit = new int[10];
		if (outside.intersect(probe, true, hit)) {
			int dx = Math.abs(center[0] - hit[0]);
			this.trackLeft = center[0] - dx - 8192;
		}
		if (inside.intersect(new int[] { center[0], center[1], center[0] + 368640,
				center[1] }, true, hit)) {
			int dx = Math.abs(hit[0] - center[0]);
			this.trackRight = center[0] + dx + 8192;
		}
	}

	/**
	 * Resetting ticks restarts the 30-frame display window counted in setFrame.
	 */
	public final void showMessage(String text, int color) {
		this.message = text;
		this.ticks = 0;
		this.boostColor = color;
	}

	public final int getCameraY() {
		if (this.courseMode != 1 && this.courseMode != 7) {
			return this.sectionLength;
		}
		return this.fzLeft;
	}

	public final int getCourseLength() {
		// fzLeft is assigned only for modes 1 and 7; otherwise it is still 0 and this returns
		// sectionLength.
		return this.sectionLength - this.fzLeft;
	}

	/**
	 * Returns the player's distance along the race. Modes 1 and 7 run straight, so it is the z
	 * travelled from the start line. Otherwise it is completed checkpoints times the lap length
	 * plus the cumulative distance to the current segment, adjusted by the root of dist on the
	 * side given by lateral. For example, checkpoint 1, lap 1000, segment start 400 and root 30
	 * with negative lateral give 1430.
	 */
	public final int getPlayerScreenY() {
		if (this.player.lap < 0) {
			return 0;
		}
		int y = 0;
		if (this.courseMode == 1 || this.courseMode == 7) {
			y = this.sectionLength - this.player.getCoord(2);
		} else {
			y = FixedMath.mul(FixedMath.fromInt(this.player.checkpoint),
					this.segmentDistances[this.segmentDistances.length - 1])
					+ this.segmentDistances[this.player.segment];
			int dist = FixedMath.sqrt(this.player.dist);
			if (this.player.lateral < 0) {
				y += dist;
			} else {
				y -= dist;
			}
		}
		return y;
	}

	/**
	 * Same measure as getPlayerScreenY for the rival; compareCarDistance uses the same formula, so
	 * these must change together.
	 */
	public final int getRivalScreenY() {
		if (this.computer.lap < 0) {
			return 0;
		}
		int y = 0;
		if (this.courseMode == 1 || this.courseMode == 7) {
			y = this.sectionLength - this.computer.getCoord(2);
		} else {
			y = FixedMath.mul(FixedMath.fromInt(this.computer.checkpoint),
					this.segmentDistances[this.segmentDistances.length - 1])
					+ this.segmentDistances[this.computer.segment];
			int dist = FixedMath.sqrt(this.computer.dist);
			if (this.computer.lateral < 0) {
				y += dist;
			} else {
				y -= dist;
			}
		}
		return y;
	}

	/**
	 * The race length on the same scale as the two getters above: goal laps of the full lap
	 * length, or the straight course length in modes 1 and 7.
	 */
	public final int getGoalY() {
		int y = 0;
		if (this.courseMode == 1 || this.courseMode == 7) {
			y = this.getCourseLength();
		} else {
			y = FixedMath.mul(FixedMath.fromInt(this.goal),
					this.segmentDistances[this.segmentDistances.length - 1]);
		}
		return y;
	}

	private void setMode(int mode2) {
		this.mode = mode2;
		this.scene3D.loadBackground(this.mode);
	}

	/**
	 * A cheap squared-distance test runs first, and only then the scene's exact contact test. Each
	 * car is pushed with the angle pointing toward the other car's side: the player receives the
	 * reversed angle, the rival the direct one, and each is told whether it is the one in front.
	 */
	private void resolveCollision() {
		int dx = this.player.getCoord(0) - this.computer.getCoord(0);
		int dz = this.player.getCoord(2) - this.computer.getCoord(2);
		int dist = FixedMath.mul(dx, dx) + FixedMath.mul(dz, dz);
		if (dist <= this.collisionDistSq
				&& this.scene3D.collides(this.player, this.computer)) {
			int angle = this.getAngleBetweenCars();
			// opposite direction, wrapped to a full turn
			int crossAngle = (angle + 737280) % 1474560;
			boolean playerImLeading = this.player.isAheadOf(this.computer);
			this.player.handleCollision(crossAngle, this.computer.getRenderPos(0),
					this.computer.getRenderPos(2), playerImLeading);
			this.computer.handleCollision(angle, this.player.getRenderPos(0),
					this.player.getRenderPos(2), !playerImLeading);
			this.vibrate();
			this.midlet.playSound(2);
		}
	}

	/**
	 * Angle of the vector from the player to the rival in the x and z render plane.
	 */
	private int getAngleBetweenCars() {
		return FixedMath.atan2(this.computer.getRenderPos(0)
				- this.player.getRenderPos(0), this.computer.getRenderPos(2)
				- this.player.getRenderPos(2));
	}

	/**
	 * Fills segmentDistances with running path length from the start point (midX, sectionLength)
	 * through every centre point, and a closing step back to the start. With the start at (0, 0),
	 * points (3, 4) and (3, 10) give 5, then 11, then about 21.4 for the whole loop.
	 */
	private void buildSegmentLengths() {
		TrackPath track = new TrackPath(this.course + "_" + this.playerIndex
				+ "_" + this.getPlayerCount() + "_1", 8);
		int[] center = new int[2];
		int midX = this.trackLeft
				+ FixedMath.div(this.trackRight - this.trackLeft, 8192);
		int prevX = midX;
		int prevY = this.sectionLength;
		this.segmentDistances = new int[track.pointCount + 1];
		for (int i = 0; i < this.segmentDistances.length; i++) {
			if (i < track.pointCount) {
				track.getPoint(i, center);
			} else {
				center[0] = midX;
				center[1] = this.sectionLength;
			}
			int dx = center[0] - prevX;
			int dy = center[1] - prevY;
			// Each entry builds on the previous sum before its own step is added; entry 0 holds
			// only the step from the start.
			if (i > 0) {
				this.segmentDistances[i] = this.segmentDistances[i - 1];
			}
			this.segmentDistances[i] += FixedMath.sqrt(FixedMath.mul(dx, dx)
					+ FixedMath.mul(dy, dy));
			prevX = center[0];
			prevY = center[1];
		}
		track.release();
		System.gc();
	}

	/**
	 * Keeps the two ranks in step with real order and, in elimination races, moves the rival ahead
	 * once the player pulls away. The rank check is skipped while the player brakes after the
	 * finish.
	 */
	private void checkOvertake() {
		boolean result = this.player.isAheadOf(this.computer);
		int expected = (result) ? this.currentSegment : this.currentSegment + 1;
		if (this.player.braking) {
			return;
		}
		if (expected != this.player.extraScore) {
			// The player ahead takes currentSegment and the rival currentSegment + 1, or the
			// reverse.
			this.player.extraScore = (result) ? this.currentSegment : this.currentSegment + 1;
			this.computer.extraScore = (result) ? this.currentSegment + 1 : this.currentSegment;
			this.scene3D.attachLabel(this.player.extraScore, false,
					this.computer.extraScore, this.needsRedraw);
		}
		int raceDist = Math.abs(this.compareCarDistance(this.player, this.computer));
		// The move applies only when the player is not already first and leads the rival.
		if (this.player.extraScore > 0
				&& this.player.extraScore < this.computer.extraScore) {
			if (raceDist > OVERLAP_GAP) {
				// For example, with currentSegment 2 and player ranks 2 against 3, currentSegment
				// becomes 1, the rival is placed near the player's segment and ranked 1, and the
				// player stays at 2 behind it.
				this.setCurrentSegment(this.currentSegment - 1);
				boolean warp = this.computer.snapToTrack(
						SPEED_LIMIT, this.player.segment,
						this.player.lateral);
				this.player.extraScore = this.currentSegment + 1;
				this.computer.extraScore = this.currentSegment;
				this.scene3D.attachLabel(this.player.extraScore, false,
						this.computer.extraScore, this.needsRedraw);
				// A rival placed at or past the player's segment shares the player's checkpoint
				// and lap time. One placed behind does so only when snapToTrack returned true;
				// otherwise it counts as one checkpoint further with a fresh lap time.
				if (this.computer.segment >= this.player.segment) {
					this.computer.setCheckpoint(this.player.checkpoint);
					this.computer.lapTime = this.player.lapTime;
				} else {
					if (warp) {
						this.computer.setCheckpoint(this.player.checkpoint);
						this.computer.lapTime = this.player.lapTime;
					} else {
						this.computer.setCheckpoint(this.player.checkpoint + 1);
						this.computer.lapTime = 0;
					}
				}
			}
		}
	}

	/**
	 * Signed race distance between two cars, using the same formula as getPlayerScreenY; positive
	 * when from is further along.
	 */
	private int compareCarDistance(Vehicle from, Vehicle to) {
		int fromOffset = 0;
		int toOffset = 0;
		int fromDistance = 0;
		int toDistance = 0;
		fromOffset += FixedMath.mul(FixedMath.fromInt(from.checkpoint),
				this.segmentDistances[this.segmentDistances.length - 1]);
		toOffset += FixedMath.mul(FixedMath.fromInt(to.checkpoint),
				this.segmentDistances[this.segmentDistances.length - 1]);
		fromDistance = fromOffset + this.segmentDistances[from.segment];
		toDistance = toOffset + this.segmentDistances[to.segment];
		int dist = FixedMath.sqrt(from.dist);
		if (from.lateral < 0) {
			fromDistance += dist;
		} else {
			fromDistance -= dist;
		}
		dist = FixedMath.sqrt(to.dist);
		if (to.lateral < 0) {
			toDistance += dist;
		} else {
			toDistance -= dist;
		}
		return fromDistance - toDistance;
	}

	/**
	 * Without rivals both currentSegment and the scene texture stay untouched.
	 */
	private void setCurrentSegment(int index) {
		if (this.rivalCount > 0) {
			this.currentSegment = index;
			this.scene3D.applyTexture(this.currentSegment);
		}
	}

	/**
	 * Moves the target node of the player (8) or the rival (9) and remembers its x and z.
	 */
	public final void setTargetPosition(boolean playerSlot, int x, int y, int z) {
		int slotId = 0;
		if (playerSlot) {
			slotId = 8;
			// updateCarTargets moves the stopped car to these stored coordinates.
			this.itemX = x;
			this.itemY = z;
		} else {
			slotId = 9;
			this.friendX = x;
			this.friendY = z;
		}
		this.scene3D.translateNode(slotId, x, y, z);
	}

	/**
	 * Turns target node 8 or 9 to heading d through moveNode.
	 */
	public final void setCameraLane(boolean playerSlot, int d) {
		int slotId = 0;
		if (playerSlot) {
			slotId = 8;
		} else {
			slotId = 9;
		}
		this.scene3D.moveNode(slotId, d, 0, 4096, 0);
	}

	/**
	 * Draws the frame for the current state. While running, state 0 shows the loading overlay;
	 * states 1 to 8 and 11 to 14 draw the 3D scene, state 1 adds the course title, and states
	 * other than 1 and 2 add the HUD. States 9 and 10 show only the cleared screen. When not
	 * running, the canvas shows the wait text after an exit, or only a fill after releaseResources
	 * has cleared it.
	 */
	public final void paint(Graphics g) {
		if (this.running && this.state != -1) {
			g.setColor(MIDLINE);
			g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
			switch (this.state) {
			case 0:
				this.drawOverlay(g);
				return;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
			case 12:
			case 13:
			case 14:
				this.scene3D.paint(g);
				if (this.state == 1) {
					String text;
					if (this.course == 1) {
						text = TextResources
								.getString(TextResources.TEXT_COURSE_FIRST);
					} else {
						text = TextResources
								.getString(TextResources.TEXT_COURSE_OTHER);
					}
					// Anchor 36 is BOTTOM|LEFT and 17 is HCENTER|TOP in the MIDP Graphics
					// constants.
					TextResources.drawText(
							g,
							TextResources
									.getString(TextResources.TEXT_COURSE),
							15, this.getScreenHeight()
									- TextResources.getFontHeight() - 15,
							36);
					// x = 15 + half the title width - half the text width centres this line under
					// the title line.
					TextResources.drawText(
							g,
							text,
							15
									+ TextResources
											.getTextWidth(TextResources
													.getString(TextResources.TEXT_COURSE))
									/ 2
									- TextResources.getTextWidth(text)
									/ 2,
							this.getScreenHeight() - 15, 36);
					return;
				}
				if (this.state != 2) {
					// Position is shown 1-based out of rivalCount + 1, the lap counter is capped
					// at goal, and -1 replaces the gear when the car shifts automatically.
					this.hud.drawHud(g, this.player.extraScore + 1,
							this.rivalCount + 1,
							TextResources.formatTime(this.player.lapTime),
							this.bestTime, this.player.getDisplaySpeed(),
							this.player.getRpmRatio(), Math.min(
									this.player.checkpoint + 1, this.goal),
							this.goal, this.player.boostEnabled,
							this.player.getBoostRatio(), this.message,
							this.boostColor, this.player.isLeading(),
							this.player.isTrailing(), this.resultCode,
							(this.player.automatic) ? -1 : this.player.stage,
							this.canvas.landscape);
				}
				break;
			default:
				break;
			}
			return;
		}
		g.setColor(MIDLINE);
		if (this.canvas != null) {
			g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
			if (this.flash) {
				TextResources.drawText(g, TextResources.getString(TextResources.TEXT_PLEASE_WAIT),
						this.getScreenWidth() / 2, this.getScreenHeight() / 2,
						17);
			}
		} else {
			// After releaseResources canvas is null, so the fill uses the clip size instead of the
			// canvas size.
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		}
	}

	/**
	 * Handles the select key for the current state; returns true when the race screen was left.
	 */
	private boolean handleKeyAction() {
		// Set whenever the race screen is being left, so setFrame stops handling this frame.
		boolean skipRender = false;
		switch (this.state) {
		case 2:
		case 3:
			// A linked race cannot be paused during its intro or countdown.
			if (!this.lockInput) {
				this.pause();
			}
			break;
		case 4:
			this.pause();
			break;
		case 5:
		case 6:
			if (this.hud.getSelectedItem().equals(
					TextResources.getString(TextResources.TEXT_RESUME))) {
				this.canvas.clearKeys();
				// Resume returns to the state pause saved in countdown.
				this.setState(this.countdown);
			} else if (this.hud.getSelectedItem().equals(
					TextResources.getString(TextResources.TEXT_QUIT))) {
				if (this.lockInput) {
					// Quitting a linked race enters state 9, which the next packet sends to the
					// peer; the race ends once both sides are in 9.
					this.setState(9);
				} else if (this.nation == 2) {
					this.exitToMenu(true);
				} else {
					this.endRace(true);
				}
				skipRender = true;
			} else if (this.hud.getSelectedItem().equals(
					TextResources.getString(TextResources.TEXT_RETRY))) {
				if (!this.lockInput) {
					this.restart();
					this.setState(3);
				}
			}
			break;
		case 11:
			// resultCode 8 is a win: rewardPage restarts at -1 so checkNextStep shows the first
			// reward page.
			if (this.resultCode == 8) {
				this.rewardPage = -1;
				if (this.checkNextStep()) {
					skipRender = true;
					this.exitToMenu(false);
				}
			} else if (this.hud.getSelectedItem().equals(
					TextResources.getString(TextResources.TEXT_QUIT))) {
				if (this.lockInput) {
					this.setState(9);
				} else if (this.nation == 2) {
					this.exitToMenu(true);
				} else {
					this.endRace(true);
				}
				skipRender = true;
			} else if (this.hud.getSelectedItem().equals(
					TextResources.getString(TextResources.TEXT_RETRY))) {
				if (!this.lockInput) {
					this.restart();
					this.setState(3);
				}
			}
			break;
		case 12:
			if (this.checkNextStep()) {
				skipRender = true;
				this.exitToMenu(false);
			}
			break;
		case 13:
			if (this.hud.getSelectedItem().equals(
					TextResources.getString(TextResources.TEXT_QUIT))) {
				this.endRace(false);
				skipRender = true;
			} else if (this.hud.getSelectedItem().equals(
					TextResources.getString(TextResources.TEXT_RETRY))) {
				this.restart();
				this.setState(3);
			}
			break;
		case 14:
			skipRender = true;
			this.endRace(true);
			break;
		}
		return skipRender;
	}

	/**
	 * Keeps resultCode for finishStage, while endRace clears it. running is cleared and flash set
	 * first, and the repaint is forced so the wait text shows while finishStage runs.
	 */
	private void exitToMenu(boolean encouragement) {
		this.midlet.applyMenuSelection(0, true);
		this.running = false;
		this.flash = true;
		this.repaint();
		this.flushRepaint();
		this.midlet.finishStage(this.speedClass, this.resultCode,
				this.player.bestLapTime, encouragement);
	}

	/**
	 * Unlike exitToMenu, this reports result code 0 instead of the race result.
	 */
	private void endRace(boolean encouragement) {
		this.midlet.applyMenuSelection(0, true);
		this.running = false;
		this.flash = true;
		this.resultCode = 0;
		this.repaint();
		this.flushRepaint();
		this.midlet.finishStage(this.speedClass, this.resultCode,
				this.player.bestLapTime, encouragement);
	}

	/**
	 * In a linked race both devices handshake before entering any state below 4, or before going
	 * from countdown to racing, so they start the intro, countdown and race together. The
	 * handshake is skipped when entering 14, so a failed wait does not start another one.
	 */
	public final void setState(int toState) {
		if (this.lockInput
				&& (toState < 4 || (this.state == 3 && toState == 4))) {
			this.enterSyncTimeout();
			// A failed wait has already switched to the link error (14), which must stay.
			if (this.state == 14) {
				return;
			}
		}
		switch (toState) {
		case 0:
			this.message = this.midlet.playerProfile.getTypeName(this.courseMode);
			this.fullLines = TextResources.wrapText(
					this.midlet.playerProfile.getHintText(this.courseMode),
					this.getScreenWidth() - 6, false);
			break;
		case 1:
			this.controller.setCameraMode(4);
			this.updateZoneFlags(true);
			break;
		case 2:
			this.controller.setCameraMode(0);
			this.scene3D.setNodeVisible(2, false);
			this.scene3D.setNodeVisible(3, false);
			this.updateZoneFlags(true);
			break;
		case 3:
			// Coming back from pause (5) leaves the camera and countdown timer as they were, so
			// the count carries on.
			if (this.state != 5) {
				this.controller.setCameraMode(this.midlet.cameraMode);
				this.scene3D.setNodeVisible(0, !this.controller.isAltCamera());
				this.timer = startDelay;
				this.updateZoneFlags(true);
			}
			break;
		case 4:
			// Racing shows only zones near segmentNo, unlike the earlier states, which show all of
			// them.
			this.refreshZones();
			if (this.state != 5) {
				this.controller.setCameraMode(this.midlet.cameraMode);
				this.scene3D.setNodeVisible(0, !this.controller.isAltCamera());
				this.scene3D.setNodeVisible(2, true);
				this.scene3D.setNodeVisible(3, true);
			}
			break;
		case 5:
		case 8:
			this.waitMode = 3;
			break;
		}
		this.state = toState;
		// hud is null until loadLevel creates it, so the constructor's setState(0) skips the menu
		// update.
		if (this.hud != null) {
			this.hud.showMenu(toState);
		}
	}

	private void refreshZones() {
		this.updateZoneFlags(false);
	}

	/**
	 * A zone is visible when showAll is set or its distance from segmentNo is below the threshold
	 * in either direction around the loop. With 10 zones, segmentNo 0 and threshold 3, zones 0, 1,
	 * 2, 8 and 9 stay visible.
	 */
	private void updateZoneFlags(boolean showAll) {
		int threshold = 3;
		if (this.courseMode == 1 || this.courseMode == 7) {
			threshold = 4;
		}
		for (int i = 0; i < this.scene3D.trackLength; i++) {
			int dist = this.zoneDistance(i, this.segmentNo);
			boolean visible = showAll || (dist < threshold)
					|| (dist > (this.scene3D.trackLength - threshold));
			this.scene3D.setTrackSegmentVisible(i, visible);
		}
	}

	private int zoneDistance(int i, int j) {
		return Math.abs(i - j);
	}

	private void loadZones() {
		InputStream in = null;
		DataInputStream dIn = null;
		try {
			try {
				in = TextResources.openStream("/zones_" + this.course
						+ "_" + this.playerIndex + ".seg");
				dIn = new DataInputStream(in);
				this.zones = new int[dIn.readShort() / 4][4];
				for (int i = 0; i < this.zones.length; i++) {
					this.zones[i][0] = dIn.readInt();
					this.zones[i][1] = dIn.readInt();
					this.zones[i][2] = dIn.readInt();
					this.zones[i][3] = dIn.readInt();
				}
			} finally {
				in.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Moves segmentNo forward when the controller's motion line crosses the current gate, wrapping
	 * to 0 after the last zone, or back one when it crosses the previous gate. Either change
	 * refreshes zone visibility; otherwise it returns false and nothing changes.
	 */
	private boolean selectNextZone() {
		int idx = this.segmentNo;
		if (this.isZoneInside(idx)) {
			this.segmentNo++;
			if (this.segmentNo >= this.scene3D.trackLength) {
				this.segmentNo = 0;
			}
			this.refreshZones();
			return true;
		}
		idx--;
		if (idx < 0) {
			idx = this.scene3D.trackLength - 1;
		}
		if (this.isZoneInside(idx)) {
			this.segmentNo = idx;
			this.refreshZones();
			return true;
		}
		return false;
	}

	private boolean isZoneInside(int idx) {
		int[] points = this.controller.motionLine;
		return Vehicle.segmentsIntersect(points[0], points[1],
				points[2], points[3], this.zones[idx][0], this.zones[idx][1],
				this.zones[idx][2], this.zones[idx][3]);
	}

	/**
	 * Pause, waiting, menu, result and link-error states; pause() does not stack a new pause on
	 * top of these. State 10 is not in the list.
	 */
	private boolean isPausedState() {
		if (this.state != 5 && this.state != 6 && this.state != 7
				&& this.state != 8 && this.state != 9 && this.state != 11
				&& this.state != 12 && this.state != 13 && this.state != 14) {
			return false;
		}
		return true;
	}

	/**
	 * Loading screen: the bar image tiled along the top and bottom, white rules beside them, the
	 * logo at the top right (anchor 24 is TOP|RIGHT), a 100-pixel progress bar or a blinking
	 * prompt, then the mode name and wrapped hint lines.
	 */
	private void drawOverlay(Graphics g) {
		g.setColor(MIDLINE);
		g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
		if (this.ui == null || this.fullLines == null) {
			return;
		}
		for (int x = 0; x < this.getScreenWidth(); x += this.ui.getWidth()) {
			g.drawImage(this.ui, x, 0, 20);
			g.drawImage(this.ui, x, this.getScreenHeight(), 36);
		}
		g.setColor(0xffffff);
		g.fillRect(0, this.ui.getHeight(), this.getScreenWidth(), 2);
		g.fillRect(0, this.getScreenHeight() - this.ui.getHeight() - 2,
				this.getScreenWidth(), 2);
		g.drawImage(TextResources.logoImage, this.getScreenWidth(), 0, 24);
		// The bar is 100 pixels wide and completion runs 0 to 100, so completion 60 fills 60
		// pixels.
		int progX = 100 * this.completion / 100;
		if (!this.promptVisible) {
			g.setColor(0xacacac);
			g.fillRect(this.getScreenWidth() / 2 - 50,
					this.getScreenHeight() - 9 - 5 - this.ui.getHeight(), 100,
					5);
			g.setColor(0xff0000);
			g.fillRect(this.getScreenWidth() / 2 - 50,
					this.getScreenHeight() - 9 - 5 - this.ui.getHeight(),
					progX, 5);
		} else {
			// blinking prompt
			if (this.turnFlags % 8 >= 4) {
				int offset = this.getScreenHeight() - 9 - 2
						- this.ui.getHeight() - TextResources.getFontHeight()
						/ 2 - 3;
				TextResources.drawText(g,
						TextResources.getString(TextResources.TEXT_PRESS_KEY),
						this.getScreenWidth() / 2, offset, 17);
			}
		}
		int offset = TextResources.logoImage.getHeight() + 3;
		TextResources.drawText(g, this.message, this.getScreenWidth() / 2, offset,
				17);
		offset = offset + (TextResources.getFontHeight() + 6);
		if (this.fullLines != null) {
			for (int i = 0; i < this.fullLines.length; i++) {
				TextResources.drawText(g, this.fullLines[i],
						this.getScreenWidth() / 2, offset + i
								* TextResources.getFontHeight(), 17);
			}
		}
	}

	/**
	 * Back only acts in pause, where it resumes like the Resume entry; it never leaves the screen,
	 * so it returns false.
	 */
	private boolean handleBack() {
		switch (this.state) {
		case 5:
			this.setState(this.countdown);
			break;
		}
		return false;
	}

	/**
	 * Only stores settings and starts loading; the cars, HUD and track come from initialize.
	 * rivals is also kept as initialRivalSegment for restart.
	 */
	public RaceScreen(GameMidlet midlet, GameCanvas canvas, Mascot3DManager scene3D, int levelIndex,
			int course, int track, int laps, int rivals, int mode, boolean rotated,
			int courseMode, int loadMode, int item, int secondCar) {
		this.midlet = midlet;
		this.canvas = canvas;
		this.scene3D = scene3D;
		this.goal = laps;
		this.rivalCount = rivals;
		this.initialRivalSegment = rivals;
		this.speedClass = levelIndex;
		this.course = course;
		this.playerIndex = track;
		this.mode = mode;
		this.rotated = rotated;
		this.courseMode = courseMode;
		this.nation = loadMode;
		this.item = item;
		this.enemyOffset = secondCar;
		this.state = -1;
		// Course modes 6 and 7 are the linked modes.
		this.lockInput = this.courseMode >= 6;
		this.flash = false;
		this.promptVisible = false;
		this.active = false;
		if (this.lockInput) {
			this.hosting = this.midlet.hosting;
			// The watchdog starts before setState(0), so it already covers the first handshake
			// that setState runs in a linked race.
			this.net = new Thread(this);
			this.net.start();
		}
		try {
			// If the image fails to load, ui stays null and drawOverlay draws only the background.
			this.ui = TextResources.loadImage("/fe_blue_bar.png");
		} catch (Exception ex) {
		}
		this.completion = 0;
		this.progressTarget = 0;
		this.setState(0);
		this.midlet.stopMusic();
		this.running = true;
		this.loadZones();
		// -1 means no result yet; restart sets it back to this.
		this.resultCode = -1;
	}

	/**
	 * Must run after the constructor and before the first racing frame, since setFrame uses the
	 * controller, cars and HUD created here.
	 */
	public final void initialize() {
		this.loadLevel();
	}

	/**
	 * setFrame returns at once while running is false, and paint then shows only the wait screen.
	 */
	public final void stop() {
		this.running = false;
	}

	public final void start() {
		this.running = true;
	}

	public final boolean isActive() {
		return this.running;
	}

	/**
	 * Clearing net ends the watchdog loop in run. The screen cannot be used after this, since its
	 * collaborators are set to null.
	 */
	public final void releaseResources() {
		this.scene3D.unload(1);
		this.scene3D = null;
		this.midlet = null;
		this.canvas = null;
		this.player.dispose();
		this.player = null;
		this.controller.release();
		this.controller = null;
		if (this.computer != null) {
			this.computer.dispose();
			this.computer = null;
		}
		this.segmentDistances = null;
		this.message = null;
		this.fullLines = null;
		this.zones = null;
		this.hud.release();
		this.hud = null;
		this.net = null;
		this.ui = null;
		this.bestTime = null;
		this.buffer = null;
		System.gc();
	}

	/**
	 * Offline any state after loading can pause; linked races also exclude the intro and countdown
	 * states 1 to 3. The current state is saved in countdown, and a linked race sends a packet at
	 * once so the peer sees state 5 and waits in state 8.
	 */
	public final void pause() {
		boolean canPause = !this.lockInput && this.state > 0
				|| this.lockInput && this.state > 0 && this.state != 1
						&& this.state != 2 && this.state != 3;
		if (!this.isPausedState() && canPause) {
			this.countdown = this.state;
			this.setState(5);
			if (this.lockInput) {
				this.syncSaveState();
			}
			this.repaint();
			this.flushRepaint();
		}
	}

	/**
	 * Advances the race by one frame of the given length.
	 */
	public final void setFrame(int deltaMS) {
		// Per frame: first the key bits, where 2048 runs handleKeyAction, 4096 handleBack, and
		// bits 1, 2 and 16 drive menus; then the interruption check; then the work of the current
		// state, and finally a repaint.
		if (!this.running) {
			return;
		}
		// The step is capped at MAX_STEP (0.12), so a long frame cannot move the cars or timers
		// further than one capped step.
		int vInterval = Math.min(deltaMS, MAX_STEP);
		this.turnFlags++;
		// Offline, any key skips the intro camera straight to the countdown.
		if ((this.state == 1 || this.state == 2) && this.canvas.isAnyKeyPressed()
				&& !this.lockInput) {
			this.setState(3);
		}
		if (this.leftDown && !this.canvas.isKeyDown(16)) {
			this.leftDown = false;
		}
		if (this.canvas.isKeyPressed(2048)) {
			if (this.handleKeyAction()) {
				return;
			}
		} else if (this.canvas.isKeyPressed(4096)) {
			if (this.handleBack()) {
				return;
			}
		}
		// Offline, an interrupted canvas ends the race through the forced-result path.
		if (this.canvas.isInterrupted() && !this.lockInput) {
			this.chooseNextState(true);
			return;
		}
		switch (this.state) {
		case 4:
			if (this.canvas.isKeyPressed(512)) {
				if (!this.player.automatic) {
					// advanceStage reports 0 as a failed shift, 3 as already at the limit and 1 as
					// success; other values show nothing.
					int result = this.player.advanceStage();
					if (result == 0) {
						this.showMessage(
								TextResources.getString(TextResources.TEXT_SHIFT_FAIL),
								0xff0000);
					} else if (result == 3) {
						this.showMessage(TextResources
								.getString(TextResources.TEXT_SHIFT_LIMIT),
								0xff0000);
					} else if (result == 1) {
						this.showMessage(TextResources
								.getString(TextResources.TEXT_SHIFT_OK),
								0xff00);
					}
				}
			} else if (this.canvas.isKeyPressed(1024)) {
				if (!this.player.automatic) {
					this.player.retreatStage();
				}
			}
			break;
		case 5:
		case 6:
		case 11:
		case 12:
		case 13:
		case 14:
			if (this.canvas.isKeyPressed(1)) {
				this.hud.selectPrevious();
			} else if (this.canvas.isKeyPressed(2)) {
				this.hud.selectNext();
			} else if (this.canvas.isKeyPressed(16)) {
				this.leftDown = true;
				if (this.handleKeyAction()) {
					return;
				}
			}
			break;
		}
		switch (this.state) {
		case 0:
			if (++this.completion > this.progressTarget) {
				this.completion = this.progressTarget;
			}
			break;
		case 1:
			if (this.controller
					.update(this.player.getCoord(0),
							this.player.getCoord(2),
							this.player.getRotation(1),
							-this.player.tilt, vInterval,
							this.canvas.getKeyStates(), 0, false)) {
				// When the intro sequence finishes, the update runs once more so the new camera
				// mode takes effect in this same frame.
				this.setState(2);
				this.controller
						.update(this.player.getCoord(0),
								this.player.getCoord(2),
								this.player.getRotation(1),
								-this.player.tilt,
								vInterval, this.canvas.getKeyStates(), 0, false);
			}
			break;
		case 2:
			if (this.controller
					.update(this.player.getCoord(0),
							this.player.getCoord(2),
							this.player.getRotation(1),
							-this.player.tilt, vInterval,
							this.canvas.getKeyStates(), 0, false)) {
				this.setState(3);
			}
			break;
		case 3:
			this.controller.update(this.player.getCoord(0),
					this.player.getCoord(2),
					this.player.getRotation(1),
					-this.player.tilt, vInterval,
					this.canvas.getKeyStates(), 0, false);
			// The digit shown before this step; sound 3 plays when the shown digit changes. From
			// 2.999 a step of 0.12 still shows 3, and the sound comes when the timer drops below
			// 2.0.
			int oldTime = FixedMath.toInt(this.timer) + 1;
			if (this.timer == startDelay) {
				this.midlet.playSound(3);
			}
			this.timer -= vInterval;
			if (this.timer <= 0) {
				this.timer = 0;
				this.midlet.playSound(4);
				this.setState(4);
				this.showMessage(
						TextResources.getString(TextResources.TEXT_GO),
						0xff00);
			} else {
				if (FixedMath.toInt(this.timer) + 1 != oldTime) {
					this.midlet.playSound(3);
				}
				this.showMessage(
						Integer.toString(FixedMath.toInt(this.timer) + 1),
						0xffffff);
			}
			break;
		case 4:
			// timer is 0 after GO and is reused here to count up to BOOST_TIME.
			if (this.timer < BOOST_TIME) {
				this.timer += vInterval;
				if (this.timer >= BOOST_TIME) {
					this.active = true;
					this.midlet.playSound(0);
				}
			}
			if (this.canvas.isKeyPressed(256)) {
				this.controller.toggleCamera();
				this.scene3D.setNodeVisible(0, !this.controller
						.isAltCamera());
				if (this.controller.isAltCamera()) {
					// The chosen camera is stored on the midlet so the next countdown starts with
					// it.
					this.midlet.cameraMode = 3;
				} else {
					this.midlet.cameraMode = 2;
				}
			}
			this.controller.rearView = this.canvas.isKeyDown(128);
			this.ticks++;
			if (this.ticks > 30) {
				this.message = "";
			}
			this.player.update(vInterval, true);
			switch (this.courseMode) {
			case 3:
				if (this.player.checkpoint == 0) {
					// Time-limit mode: the remaining time is only checked before the first
					// checkpoint. At 0 or less the race ends with result code 2; at 5 or less a warning
					// is shown.
					if (this.player.lapTime <= 0) {
						this.resultCode = 2;
						this.chooseNextState(false);
						this.player.lapTime = 0;
					} else if (this.player.lapTime <= warnDist) {
						this.showMessage(
								TextResources
										.getString(TextResources.TEXT_TIME_LOW),
								0xff0000);
					}
				}
				break;
			case 0:
			case 1:
			case 4:
			case 5:
				// Offline the rival is driven locally; in linked modes syncSaveState sets it from
				// the peer's packet instead.
				this.computer.update(vInterval, true);
				this.resolveCollision();
				this.checkOvertake();
				this.updateCarTargets();
				break;
			case 6:
			case 7:
				this.syncSaveState();
				this.resolveCollision();
				this.checkOvertake();
				this.updateCarTargets();
				break;
			}
			this.scene3D.accelerate(this.player.boosting,
					this.controller.isAltCamera());
			// The alternate camera follows the car's rotation, the normal one its heading.
			this.controller
					.update(this.player.getCoord(0),
							this.player.getCoord(2),
							(this.controller.isAltCamera()) ? this.player
									.getRotation(1) : this.player.heading,
							-this.player.tilt, vInterval,
							this.canvas.getKeyStates(),
							this.player.speed, false);
			this.selectNextZone();
			break;
		case 5:
		case 8:
		case 9:
			// While paused or quitting, a linked race keeps exchanging packets so the two sides
			// learn each other's state; a failed exchange may already have stopped the screen.
			if (this.lockInput) {
				this.syncSaveState();
				if (!this.running) {
					return;
				}
			}
			break;
		case 6:
		case 7:
		case 11:
			// After the finish the cars keep moving with update(..., false) and can still collide
			// until they stop.
			this.player.update(vInterval, false);
			if (this.rivalCount > 0) {
				if (this.lockInput) {
					this.syncSaveState();
					if (!this.running) {
						return;
					}
				} else {
					this.computer.update(vInterval, false);
				}
				this.resolveCollision();
			}
			this.controller
					.update(this.player.getCoord(0),
							this.player.getCoord(2),
							this.player.getRotation(1),
							-this.player.tilt, vInterval,
							this.canvas.getKeyStates(),
							this.player.speed, false);
			if (this.player.braking) {
				this.message = "";
			}
			break;
		}
		this.repaint();
		this.flushRepaint();
	}

	public final void vibrate() {
		this.midlet.vibrate();
	}

	/**
	 * Snaps the bar to the previous target, then lets state-0 frames creep one step per frame
	 * toward the new one; setProgress(60) after 30 starts the bar at 30.
	 */
	private void setProgress(int i) {
		this.completion = this.progressTarget;
		this.progressTarget = i;
		this.repaint();
		this.flushRepaint();
	}

	public final int getScreenWidth() {
		return this.canvas.getScreenWidth();
	}

	public final int getScreenHeight() {
		return this.canvas.getScreenHeight();
	}

	/**
	 * Two when rotated, else one; used in the track file names and the profile's best-time slot.
	 */
	public final int getPlayerCount() {
		if (this.rotated) {
			return 2;
		}
		return 1;
	}

	public final void repaint() {
		this.canvas.repaint();
	}

	public final void flushRepaint() {
		this.canvas.serviceRepaints();
	}

	/**
	 * Packs the local car state into the 53-byte link packet and sends it.
	 */
	public final void writeState(byte[] buff, int nextMode) throws IOException {
		switch (nextMode) {
		case 0:
			// Offsets 0 to 44 hold speed, position, render position, heading, tilt, checkpoint,
			// segment, dist, lateral and prevDist. The state at 48 lets the peer follow pauses and
			// quits, and the boost byte sits at 52.
			RaceScreen.writeInt(buff, this.player.speed, 0);
			RaceScreen.writeInt(buff, this.player.getCoord(0), 4);
			RaceScreen.writeInt(buff, this.player.getCoord(2), 8);
			RaceScreen.writeInt(buff, this.player.getRenderPos(0), 12);
			RaceScreen.writeInt(buff, this.player.getRenderPos(2), 16);
			RaceScreen.writeInt(buff, this.player.heading, 20);
			RaceScreen.writeInt(buff, this.player.tilt, 24);
			RaceScreen.writeInt(buff, this.player.checkpoint, 28);
			RaceScreen.writeInt(buff, this.player.segment, 32);
			RaceScreen.writeInt(buff, this.player.dist, 36);
			RaceScreen.writeInt(buff, this.player.lateral, 40);
			RaceScreen.writeInt(buff, this.player.prevDist, 44);
			RaceScreen.writeInt(buff, this.state, 48);
			buff[52] = this.player.getBoostFlag();
			this.midlet.writeBytes(buff, 0, 53);
			break;
		}
	}

	/**
	 * Receives the 53-byte link packet and applies it to the rival car.
	 */
	public final void readState(byte[] buff, int sourceMode) throws IOException {
		switch (sourceMode) {
		case 1:
			// The segment is checked before any field is applied, so a bad packet throws without
			// changing the rival; syncSaveState turns the exception into the link error state.
			this.midlet.readBytes(this.buffer, 0, 53);
			int remoteSegment = RaceScreen.readInt(buff, 32);
			if (remoteSegment < 0
					|| remoteSegment >= this.segmentDistances.length) {
				throw new IOException("segment out of range");
			}
			this.computer.speed = RaceScreen.readInt(buff, 0);
			this.computer.setPosition(RaceScreen.readInt(buff, 4),
					RaceScreen.readInt(buff, 8));
			this.computer.setRenderPos(RaceScreen.readInt(buff, 12),
					RaceScreen.readInt(buff, 16));
			this.computer.setHeading(RaceScreen.readInt(buff, 20));
			this.computer.setTilt(RaceScreen.readInt(buff, 24));
			int oldCheckpoint = this.computer.checkpoint;
			this.computer.setCheckpoint(RaceScreen.readInt(buff, 28));
			// A checkpoint rise starts the rival's courseMode 5 swap, as onCheckpoint does for the
			// player.
			if (this.computer.checkpoint > oldCheckpoint) {
				this.markRivalCrossed();
			}
			this.computer.segment = remoteSegment;
			this.computer.dist = RaceScreen.readInt(buff, 36);
			this.computer.lateral = RaceScreen.readInt(buff, 40);
			this.computer.prevDist = RaceScreen.readInt(buff, 44);
			int remoteState = RaceScreen.readInt(buff, 48);
			this.computer.setBoostFlag(buff[52]);
			// The peer's state is applied last, after the car data.
			this.onNextState(remoteState);
			break;
		}
	}

	/**
	 * Follows the peer's state from its packet. A peer pause (5) puts this side in 8, and if this
	 * side was itself paused the saved state becomes 4, so both resume racing. Leaving 5 restores
	 * the saved state. A finished side waiting in 7 moves to the result menu 6 once the peer is
	 * also in 6 or 7. A peer in 9 puts this side in 9, and the race ends when both are in 9.
	 */
	private void onNextState(int remoteState) {
		if (remoteState == 5) {
			if (this.state != 8) {
				this.countdown = this.state;
				if (this.countdown == 5) {
					this.countdown = 4;
				}
				this.setState(8);
				return;
			}
		} else if (this.state == 8) {
			if (remoteState != 5) {
				this.setState(this.countdown);
				return;
			}
		} else if (this.state == 7) {
			if (remoteState == 7 || remoteState == 6) {
				this.setState(6);
				return;
			} else if (remoteState == 9) {
				this.setState(9);
				return;
			}
		} else if (remoteState == 9) {
			if (this.state == 9) {
				this.endRace(true);
				return;
			} else {
				this.setState(9);
				return;
			}
		}
	}

	/**
	 * In courseMode 5 a rival short of the goal brakes at each checkpoint, and updateCarTargets
	 * swaps it once it stops; needsRedraw is cleared so that swap can run again.
	 */
	public final void markRivalCrossed() {
		if (this.courseMode == 5
				&& this.computer.checkpoint < this.goal) {
			this.computer.startBraking();
			this.rivalTurning = true;
			this.needsRedraw = false;
		}
	}

	/**
	 * Called at each checkpoint the player passes. Reaching the goal opens the results; after that
	 * each mode adds its own rule: mode 5 starts the player's swap, mode 4 eliminates, and mode 3
	 * counts any checkpoint as success.
	 */
	public final void onCheckpoint() {
		this.midlet.playSound(5);
		if (this.courseMode == 2 && this.midlet.playerProfile.isFlagAvailable(this.course - 1,
				this.playerIndex - 1, this.getPlayerCount() - 1,
				this.player.bestLapTime)) {
			this.bestTime = TextResources.formatTime(this.player.bestLapTime);
		}
		if (this.isGoalReached()) {
			this.chooseNextState(false);
		} else {
			if (this.isTimed() && this.player.isAheadOf(this.computer)) {
				this.computer.lapTime = this.player.lapTime;
			}
		}
		if (this.courseMode == 5) {
			this.player.stopBoosting();
			this.player.startBraking();
			this.turning = true;
			this.exitPending = false;
		} else if (this.courseMode == 4) {
			// The player survives while its 0-based rank is below goal - (checkpoint - 1). With
			// goal 3 after the first checkpoint the limit is 3, so rank 2 survives, the message
			// shows 3, and the last rival is dropped.
			if (this.player.extraScore < this.goal
					- (this.player.checkpoint - 1)) {
				TextResources.formatArgs[0] = TextResources.formatNumber(this.goal
						- (this.player.checkpoint - 1));
				this.showMessage(
						TextResources.format(TextResources.getString(TextResources.TEXT_ELIMINATION),
								TextResources.formatArgs),
						0xffffff);
				// If the rival is still standing in for the dropped last place, it is moved to the
				// next rank and placed beside the player.
				if (this.currentSegment == this.rivalCount - 1) {
					if (this.currentSegment > 0) {
						this.setCurrentSegment(this.currentSegment - 1);
						this.computer.snapToTrack(SPEED_LIMIT, this.player.segment, this.player.lateral);
						this.player.extraScore = this.currentSegment + 1;
						this.computer.extraScore = this.currentSegment;
						this.scene3D.attachLabel(this.player.extraScore,
								false, this.computer.extraScore, this.needsRedraw);
						this.computer.setCheckpoint(this.player.checkpoint);
					}
				}
				this.rivalCount--;
			} else {
				if (this.player.checkpoint < this.goal) {
					this.chooseNextState(false);
				}
			}
		} else if (this.courseMode == 3) {
			this.chooseNextState(false);
			// Set after the state change, so in mode 3 the result is 8 whatever the checkpoint
			// check in chooseNextState gave.
			this.resultCode = 8;
		}
	}

	private boolean isGoalReached() {
		// A goal of -1 means the race has no checkpoint limit.
		if (this.goal == -1) {
			return false;
		}
		if (this.player.checkpoint >= this.goal) {
			return true;
		}
		return false;
	}

	public final boolean isTimed() {
		return false;
	}

	public final int getLapTime() {
		return this.player.lapTime;
	}

	public final int getBestLapTime() {
		return this.player.bestLapTime;
	}

	public final void onTimeOut() {
		if (this.courseMode == 3) {
			this.resultCode = 4;
			this.chooseNextState(false);
		}
	}

	/**
	 * Stops both cars and switches to the result state of the current mode.
	 */
	private void chooseNextState(boolean forcedRanking) {
		this.player.stopBoosting();
		this.player.startBraking();
		this.message = "";
		if (this.rivalCount > 0) {
			this.computer.startBraking();
		}
		if (forcedRanking) {
			this.resultCode = 8;
			switch (this.courseMode) {
			case 2:
				this.setState(13);
				break;
			case 3:
				if (this.nation == 2) {
					this.setState(11);
				} else {
					this.setState(6);
				}
				break;
			case 6:
			case 7:
				this.setState(7);
				break;
			default:
				if (this.nation == 2) {
					this.setState(11);
				} else {
					this.setState(6);
				}
				break;
			}
			return;
		}
		switch (this.courseMode) {
		case 2:
			this.setState(13);
			break;
		case 3:
			if (this.player.checkpoint >= this.goal) {
				this.resultCode = 8;
			}
			if (this.nation == 2) {
				this.setState(11);
			} else {
				this.setState(6);
			}
			break;
		case 4:
			if (this.player.checkpoint < this.goal) {
				this.resultCode = 9;
			} else if (this.player.extraScore == 0) {
				this.resultCode = 8;
			} else {
				this.resultCode = 1;
			}
			if (this.nation == 2) {
				this.setState(11);
			} else {
				this.setState(6);
			}
			break;
		case 6:
		case 7:
			if (this.player.extraScore == 0) {
				this.resultCode = 8;
			} else {
				this.resultCode = 1;
			}
			this.setState(7);
			break;
		default:
			if (this.player.extraScore == 0) {
				this.resultCode = 8;
			} else {
				this.resultCode = 1;
			}
			if (this.nation == 2) {
				this.setState(11);
			} else {
				this.setState(6);
			}
			break;
		}
	}

	/**
	 * Blocking link handshake. The hosting side writes first and then reads, the other side reads
	 * first and then writes, so the two devices never both wait on a read. waitMode 1 lets the
	 * watchdog in run close the link after 60 s of silence. Any failure closes the link and moves
	 * to state 14.
	 */
	private void enterSyncTimeout() {
		this.lastTick = System.currentTimeMillis();
		this.waitMode = 1;
		try {
			// Repainting first shows the current screen while the blocking exchange runs; any
			// paint error is ignored so the handshake still happens.
			this.repaint();
			this.flushRepaint();
		} catch (Exception e) {
		}

		try {
			if (this.hosting) {
				this.midlet.writeBoolean(true);
				this.midlet.readBoolean();
			} else {
				this.midlet.readBoolean();
				this.midlet.writeBoolean(true);
			}
		} catch (Exception e) {
			this.midlet.closeLink();
			this.setState(14);
		}

		// Back to idle, so the watchdog stops timing this wait.
		this.waitMode = 0;
	}

	/**
	 * True from the player's checkpoint in courseMode 5 until updateCarTargets completes its swap.
	 */
	public final boolean isAwaitingSettle() {
		return this.courseMode == 5 && this.turning && !this.exitPending;
	}

	/**
	 * With isFar the gap is shown with a minus sign in green when the player has a lap time for
	 * diff; otherwise with a plus sign in red when the rival has one. Either way it shows the
	 * absolute difference of the two times.
	 */
	public final void showGap(boolean isFar, int diff) {
		if (isFar) {
			if (this.player.getLapTime(diff) == 0) {
				return;
			}

			int dif1 = Math.abs(this.player.getLapTime(diff) - this.computer.getLapTime(diff));
			TextResources.formatArgs[0] = "-" + TextResources.formatTime(dif1);
			this.showMessage(TextResources.format(TextResources.getString(TextResources.TEXT_GAP), TextResources.formatArgs), 0xff00);
		} else {
			if (this.computer.getLapTime(diff) == 0) {
				return;
			}

			int dif2 = Math.abs(this.player.getLapTime(diff) - this.computer.getLapTime(diff));
			TextResources.formatArgs[0] = "+" + TextResources.formatTime(dif2);
			this.showMessage(TextResources.format(TextResources.getString(TextResources.TEXT_GAP), TextResources.formatArgs), 0xff0000);
		}

	}

	// little-endian
	public static final void writeInt(byte[] buf, int value, int offset) {
		// 0x01020304 is stored as 04 03 02 01; the shifts are arithmetic, but only the low byte of
		// each step is kept.
		buf[offset] = (byte) (value & 0xff);
		value >>= 8;
		buf[offset + 1] = (byte) (value & 0xff);
		value >>= 8;
		buf[offset + 2] = (byte) (value & 0xff);
		value >>= 8;
		buf[offset + 3] = (byte) (value & 0xff);
	}

	public static final int readInt(byte[] buf, int offset) {
		// Masking each byte avoids sign extension, and the last shift puts back the sign bit, so
		// negative values round-trip.
		return (buf[offset] & 0xff) | ((buf[offset + 1] & 0xff) << 8) | ((buf[offset + 2] & 0xff) << 16) | ((buf[offset + 3] & 0xff) << 24);
	}

	public final int getMaxCar() {
		return MascotStageScreen.extractChoice(this.midlet.playerProfile.getLevel(this.player.difficulty), 5);
	}

	/**
	 * Puts the race back to the moment before the intro camera move: restores rivalCount from
	 * initialRivalSegment, clears the result, resets the scene, HUD and cars, and replaces both
	 * cars at the start. It then redoes the mode 3 time budget or the whole mode 5 setup as
	 * loadLevel does, and enters state 2 so the camera move and countdown run again.
	 */
	public final void restart() {
		this.active = false;
		this.midlet.stopMusic();
		this.rivalCount = this.initialRivalSegment;
		this.resultCode = -1;
		this.scene3D.resetStateAll();
		this.hud.clearGearHeights();
		this.controller.rearView = false;
		this.player.restart();
		this.scene3D.setNodeVisible(0, true);
		if (this.courseMode != 5) {
			int speed = MascotStageScreen.extractChoice(this.midlet.playerProfile
					.getLevel(this.player.difficulty), 5);
			this.player.setMaxCar(speed);
		}
		if (this.rivalCount > 0) {
			this.computer.restart();
			this.setCurrentSegment(this.rivalCount - 1);
			this.computer.extraScore = this.rivalCount - 1;
		} else {
			this.scene3D.setNodeVisible(1, false);
		}
		this.player.extraScore = this.rivalCount;
		if (this.rivalCount > 0) {
			this.scene3D.attachLabel(this.player.extraScore, false,
					this.computer.extraScore, false);
		} else {
			this.scene3D.attachLabel(0, false, -1, false);
		}
		this.player.setPosition(this.player.getCoord(0),
				this.sectionLength + (this.rotated ? -verticalScaleFixed : verticalScaleFixed));
		if (this.rivalCount > 0) {
			this.computer.setPosition(this.computer.getCoord(0),
					this.sectionLength + (this.rotated ? -verticalScaleFixed : verticalScaleFixed));
		}
		this.message = "";
		if (this.courseMode == 3) {
			if (this.nation == 2) {
				this.player.lapTime = this.midlet.playerProfile.getBonusForSlot(this.speedClass);
			} else {
				this.player.lapTime = this.midlet.playerProfile.getBonusValue(this.course - 1,
						this.playerIndex - 1);
			}
		} else if (this.courseMode == 5) {
			this.scene3D.setNodeVisible(1, true);
			this.player.setDifficulty(this.item, true);
			if (this.nation == 2) {
				this.computer.setDifficulty(this.midlet.playerProfile.getNextRow(
						this.speedClass), true);
			} else {
				this.computer.setDifficulty(this.item, true);
			}
			this.player.setMaxCar(MascotStageScreen.extractChoice(this.midlet.playerProfile
					.getLevel(this.player.difficulty), 5));
			// The swap changed the cars to slots 8 and 9, so slots 0 and 1 are restored before the
			// nodes are moved back.
			this.player.slotId = 0;
			this.computer.slotId = 1;
			this.player.setPosition(this.player.getCoord(0), this.sectionLength + (this.rotated ? -verticalScaleFixed : verticalScaleFixed));
			this.scene3D.moveNode(0, this.player.heading, 0, 4096, 0);
			this.computer.setPosition(this.computer.getCoord(0),
					this.sectionLength + (this.rotated ? -verticalScaleFixed : verticalScaleFixed));
			this.scene3D.moveNode(1, this.computer.heading, 0, 4096, 0);
			this.targetsMoved = false;
			this.turning = false;
			this.rivalTurning = false;
			this.exitPending = false;
			this.needsRedraw = false;
			this.countPassed = false;
			this.lastPassed = false;
			this.setTargetPosition(true, this.player.getCoord(0), 0, this.player.getCoord(2) + 61440 * (this.rotated ? -1 : 1));
			this.setTargetPosition(false, this.computer.getCoord(0), 0, this.computer.getCoord(2) + 61440 * (this.rotated ? -1 : 1));
			this.setCameraLane(true, this.player.heading);
			this.setCameraLane(false, this.computer.heading);
		}
		if (this.midlet.playerProfile.getFlag(this.course - 1, this.playerIndex - 1, this.getPlayerCount() - 1) == 0) {
			this.bestTime = "--:--";
		} else {
			this.bestTime = TextResources.formatTime(this.midlet.playerProfile
					.getFlag(this.course - 1, this.playerIndex - 1, this.getPlayerCount() - 1));
		}
		// State 2 shows every zone, so segmentNo can be reset after the state change.
		this.setState(2);
		this.segmentNo = 0;
	}

	// closes the link when the other side stays silent for too long
	public final void run() {
		// Polls every 100 ms until releaseResources clears net. Waits in waitMode 1 may last 60000
		// ms, those in waitMode 2 the midlet's Bluetooth timeout; after that the link is closed
		// and the screen enters the link error state from this thread.
		while (this.net != null) {
			long waitTime = System.currentTimeMillis() - this.lastTick;
			switch (this.waitMode) {
			case 1:
				if (waitTime > 60000L) {
					this.midlet.closeLink();
					this.setState(14);
				}
				break;
			case 2:
				if (waitTime > this.midlet.bluetoothTimeout) {
					this.midlet.closeLink();
					this.setState(14);
				}
				break;
			}
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Swaps packets with the peer in the order set by hosting. In pause and quit states the wait
	 * is not timed, because the peer may stay paused for a long time.
	 */
	private void syncSaveState() {
		this.lastTick = System.currentTimeMillis();
		if (this.state != 5 && this.state != 8 && this.state != 9) {
			this.waitMode = 2;
		}

		try {
			if (this.hosting) {
				this.writeState(this.buffer, 0);
				this.readState(this.buffer, 1);
			} else {
				this.readState(this.buffer, 1);
				this.writeState(this.buffer, 0);
			}
		} catch (Exception e) {
			// Once running is cleared nothing more is done. A failure while quitting (state 9)
			// ends the race normally; any other failure closes the link and shows the error state.
			if (this.running) {
				if (this.state == 9) {
					this.endRace(true);
				} else {
					this.midlet.closeLink();
					this.setState(14);
				}
			}
		}

		this.waitMode = 0;
	}

	public final boolean isNormalOrientation() {
		if (!this.rotated) {
			return true;
		}
		return false;
	}

	/**
	 * Steps through the reward screens after a won cup; returns true when none is left.
	 */
	private boolean checkNextStep() {
		// rewardPage starts at -1 from handleKeyAction, so the first call always shows state 12. Steps
		// 1..4 are shown only when that reward exists; missing ones are skipped through recursion,
		// which is at most 4 deep. Returns true once all are used.
		this.rewardPage++;
		if (this.rewardPage >= 5) {
			return true;
		}
		switch (this.rewardPage) {
		case 0:
			this.setState(12);
			return false;
		case 1:
			if (this.midlet.playerProfile.hasNewSlot(this.speedClass)) {
				this.setState(12);
				return false;
			}
			return this.checkNextStep();
		case 2:
			if (this.midlet.playerProfile.hasNewType(this.speedClass)) {
				this.setState(12);
				return false;
			}
			return this.checkNextStep();
		case 3:
			if (this.midlet.playerProfile.isBonusSlot(this.speedClass)) {
				this.setState(12);
				return false;
			}
			return this.checkNextStep();
		case 4:
			if (this.midlet.playerProfile.isReadyRow(this.speedClass)) {
				this.setState(12);
				return false;
			}
			return this.checkNextStep();
		default:
			return true;
		}
	}
}
