/** Reads a running race (RaceScreen and its cars) the way the HUD does. */
final class Race {
    private final GameMidlet midlet;

    Race(GameMidlet midlet) {
        this.midlet = midlet;
    }

    Object view() throws Exception {
        return Emulator.field(this.midlet, "gameView");
    }

    int state() throws Exception {
        return Emulator.intField(view(), "state");
    }

    int courseMode() throws Exception {
        return Emulator.intField(view(), "courseMode");
    }

    int player(String field) throws Exception {
        return Emulator.intField(Emulator.field(view(), "player"), field);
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
}
