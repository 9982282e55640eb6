/** Reads a running race (RaceScreen and its cars) and drives the player's car with the keys. */
final class Race {
    /**
     * Package-visible so LinkJoiner's wait condition can reach the midlet through its Race.
     */
    final GameMidlet midlet;
    /**
     * The direction key that steer last pressed and has not released, or 0 for none; it carries
     * over between drive calls.
     */
    private int steering;

    Race(GameMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Null while no race view exists, which is why started and awaitState test for null before
     * reading any field.
     */
    Object view() throws Exception {
        return Emulator.field(this.midlet, "gameView");
    }

    int state() throws Exception {
        return Emulator.intField(view(), "state");
    }

    int courseMode() throws Exception {
        return Emulator.intField(view(), "courseMode");
    }

    Vehicle player() throws Exception {
        return (Vehicle) Emulator.field(view(), "player");
    }

    int player(String field) throws Exception {
        return Emulator.intField(player(), field);
    }

    int computer(String field) throws Exception {
        return Emulator.intField(Emulator.field(view(), "computer"), field);
    }

    Emulator.Condition started() {
        return new Emulator.Condition() {
            public boolean holds() throws Exception {
                return view() != null;
            }
        };
    }

    void awaitState(final int state) throws Exception {
        Emulator.await("race state " + state, 30000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return view() != null && state() == state;
            }
        });
    }

    /** Starts a race the way the menus hand it over (MatchScreen state 14). */
    void start(int stageType, int course, int track, boolean reversed, int car, int secondCar) throws Exception {
        // The fields are set before startGame reads them; course and track are 1-based here and
        // passed 0-based, so course 2 and track 1 give setGridSize(0, 1).
        this.midlet.loadMode = 0;
        this.midlet.stageType = stageType;
        this.midlet.reversed = reversed;
        this.midlet.setGridSize(track - 1, course - 1);
        this.midlet.setSelectedSlot(car, true);
        this.midlet.setSelectedSlot(secondCar, false);
        this.midlet.startGame();
        // Returns only once the race reaches state 4, which follows the countdown state 3.
        awaitState(4);
    }

    /**
     * Holds UP and steers toward the racing line a little ahead of the car, as a player does,
     * until the race leaves state 4 or the time runs out. A rival within 12 units ahead is passed
     * 2.5 units beside the line, on the car's side of it. Returns the state it ends in.
     */
    int drive(long millis) throws Exception {
        Vehicle car = player();
        int[] point = new int[2];
        long end = System.currentTimeMillis() + millis;
        Emulator.key(this.midlet, "keyPressed", Emulator.UP);
        try {
            while (state() == 4 && System.currentTimeMillis() < end) {
                TrackPath line = car.sprites[2];
                // The target is the path point two past the car's segment; for types 1 and 7 it is
                // clamped to the last point, otherwise it wraps, so with 40 points segment 39 aims
                // at point 39 or at point 1.
                int ahead = car.segment + 2;
                line.getPoint(car.type == 1 || car.type == 7 ? Math.min(ahead, line.pointCount - 1) : ahead % line.pointCount, point);
                Vehicle rival = (Vehicle) Emulator.field(view(), "computer");
                if (rival != null) {
                    int sin = FixedMath.sin(car.heading, true);
                    int cos = FixedMath.cos(car.heading, true);
                    // Offsets are widened to long so the squared fixed-point values cannot
                    // overflow an int, and comparing squares avoids a square root.
                    long dx = rival.posX - car.posX;
                    long dz = rival.posY - car.posY;
                    long near = FixedMath.fromInt(12);
                    // The projection on the heading is positive only for a rival in front; the
                    // sign of the cross term picks the side, and the target moves 2.5 units across
                    // the heading that way.
                    if (dx * dx + dz * dz < near * near && dx * sin + dz * cos > 0) {
                        int side = dx * cos - dz * sin > 0 ? -1 : 1;
                        point[0] += side * FixedMath.mul(FixedMath.fromFloat(2.5f), cos);
                        point[1] -= side * FixedMath.mul(FixedMath.fromFloat(2.5f), sin);
                    }
                }
                // Values above 737280 are folded by 1474560 to make the turn signed, so 1400000
                // becomes -74560 and counts as a negative turn.
                int turn = FixedMath.wrapAngle(FixedMath.atan2(point[0] - car.posX, point[1] - car.posY) - car.heading);
                if (turn > 737280) {
                    turn -= 1474560;
                }
                // Inside three units either way steer gets 0 and releases any held direction key.
                steer(turn > FixedMath.fromInt(3) ? Emulator.LEFT : turn < -FixedMath.fromInt(3) ? Emulator.RIGHT : 0);
                // Only manual cars shift, upward with '*', once the revs reach 0.9 of their range
                // and stage is still below GEAR_COUNT.
                if (!car.automatic && car.getRpmRatio() >= FixedMath.fromFloat(0.9f) && car.stage < Vehicle.GEAR_COUNT) {
                    Emulator.press(this.midlet, '*');
                }
                Thread.sleep(20);
            }
        }
        finally {
            // Releasing in finally keeps UP or a direction key from staying pressed into the next
            // race when the loop throws or times out.
            steer(0);
            Emulator.key(this.midlet, "keyReleased", Emulator.UP);
        }
        return state();
    }

    private void steer(int key) throws Exception {
        // Events are sent only on a change, releasing the old direction before pressing the new
        // one, so a held key is never pressed twice.
        if (key != this.steering) {
            if (this.steering != 0) {
                Emulator.key(this.midlet, "keyReleased", this.steering);
            }
            if (key != 0) {
                Emulator.key(this.midlet, "keyPressed", key);
            }
            this.steering = key;
        }
    }

    /** Moves the race menu's selection to this text and selects it. */
    void choose(String item) throws Exception {
        RaceHud hud = (RaceHud) Emulator.field(view(), "hud");
        // At most four DOWN presses are tried, stopping as soon as the selection matches; an item
        // further down ends in the AssertionError.
        for (int i = 0; i < 4 && !hud.getSelectedItem().equals(item); i++) {
            Emulator.press(this.midlet, Emulator.DOWN);
        }
        if (!hud.getSelectedItem().equals(item)) {
            throw new AssertionError("no race menu item " + item);
        }
        Emulator.press(this.midlet, Emulator.FIRE);
    }
}
