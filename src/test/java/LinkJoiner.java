/**
 * The joining device of LinkRaceTest, run in a JVM of its own: it joins the link race, reports
 * on standard output what it sees, and drives when it is told to on standard input.
 */
public final class LinkJoiner {
    public static void main(String[] args) throws Exception {
        try {
            join();
        }
        catch (Throwable failure) {
            System.out.println("failed: " + failure);
        }
        System.exit(0);
    }

    private static void join() throws Exception {
        // Commands arrive line by line from the test process on standard input; once that input
        // closes, the command loop below ends and so does the process.
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        GameMidlet midlet = Emulator.start();
        Menus menus = new Menus(midlet);
        menus.toMainMenu();
        menus.choose("MULTIPLAYER");
        // Menu state 20 offers hosting or joining, and answering NO joins; the FIRE press in state
        // 24 starts the search that the host side waits for after "searching".
        menus.awaitState(20);
        menus.choose("NO");
        menus.awaitState(24);
        Emulator.press(midlet, Emulator.FIRE);
        System.out.println("searching");
        final Race race = new Race(midlet);
        Emulator.await("the linked race, a list of hosts or none", 60000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Any of three outcomes ends the wait: a race view (joined at once), or a drawn
                // menu in state 28 (a list of hosts) or 29 (no host); the menuView check keeps
                // state() from reading an absent menu.
                return race.view() != null || Emulator.field(race.midlet, "menuView") != null && (menus.state() == 28 || menus.state() == 29);
            }
        });
        if (race.view() == null && menus.state() == 29) {
            System.out.println("no host");
            return;
        }
        if (race.view() == null) {
            // Several hosts: the test names the one to join.
            System.out.println("hosts " + menus.items().length);
            // The host side answers with the friendly name of the host to join, and choose selects
            // the first entry starting with that text.
            menus.choose(in.readLine());
            Emulator.await("the linked race", 60000, race.started());
        }
        // The host side rebuilds this line from its own race view, so both devices must agree on
        // mode, course and playerIndex.
        System.out.println("race " + race.courseMode() + " " + Emulator.intField(race.view(), "course") + " " + Emulator.intField(race.view(), "playerIndex"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.equals("drive")) {
                race.awaitState(4);
                int z = race.player("posY");
                Emulator.hold(midlet, Emulator.UP, 3000);
                // A nonzero difference in posY shows that three seconds of throttle moved the car,
                // which the host then checks on its rival car.
                System.out.println("drove " + (race.player("posY") - z));
            } else if (line.startsWith("state")) {
                // substring(6) skips "state ", so "state 8" waits for race state 8.
                race.awaitState(Integer.parseInt(line.substring(6)));
                System.out.println("state " + race.state());
            } else if (line.equals("menu")) {
                new Menus(midlet).awaitState(4);
                System.out.println("menu");
            }
        }
    }
}
