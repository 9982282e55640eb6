import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/**
 * J13 and J14: this JVM hosts a link race and a second JVM (LinkJoiner) joins it over BlueCove's
 * emulated Bluetooth stack. They exchange the race settings, then the cars' packets.
 */
public class LinkRaceTest {
    private Process joiner;

    @After
    public void stopJoiner() {
        if (this.joiner != null) {
            this.joiner.destroy();
        }
    }

    private GameMidlet host;
    private BufferedReader out;
    private PrintStream in;

    /**
     * Hosts a circuit race from the main menu and starts a joiner; returns once both race. With a
     * joiner already gone, it backs out of the wait instead.
     */
    private Race hostAndJoin() throws Exception {
        Menus menus = new Menus(this.host);
        menus.choose("MULTIPLAYER");
        menus.awaitState(20);
        menus.choose("YES");
        menus.awaitState(21);
        Emulator.press(this.host, Emulator.FIRE);
        menus.awaitState(22);
        // The second track of the list, so the settings differ from the joiner's defaults.
        Emulator.press(this.host, Emulator.DOWN);
        Emulator.press(this.host, Emulator.FIRE);
        menus.awaitState(23);
        Emulator.press(this.host, Emulator.FIRE);
        menus.awaitState(24);
        Emulator.press(this.host, Emulator.FIRE);
        menus.awaitState(26);
        if (this.joiner != null) {
            // Backing out of the wait closes the link.
            Emulator.press(this.host, Emulator.SOFT_RIGHT);
            menus.awaitState(24);
            assertEquals(null, Emulator.field(this.host, "saveStream"));
            return null;
        }

        this.joiner = new ProcessBuilder(new String[] {
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
            "-cp", System.getProperty("java.class.path"), "LinkJoiner"}).start();
        this.out = new BufferedReader(new InputStreamReader(this.joiner.getInputStream()));
        this.in = new PrintStream(this.joiner.getOutputStream(), true);
        assertEquals("searching", next());

        Race race = new Race(this.host);
        Emulator.await("the linked race", 60000, race.started());
        assertEquals(6, race.courseMode());
        assertEquals("race 6 " + Emulator.intField(race.view(), "course") + " " + Emulator.intField(race.view(), "playerIndex"), next());
        race.awaitState(4);
        return race;
    }

    /** The joiner's next line, waiting no longer than a minute and a half. */
    private String next() throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!this.out.ready()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the joiner said nothing");
            }
            Thread.sleep(50);
        }
        return this.out.readLine();
    }

    @Test
    public void theJoinerGetsTheHostsRaceAndEachSideSeesTheOther() throws Exception {
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        this.host = Emulator.start();
        new Menus(this.host).toMainMenu();
        Race race = hostAndJoin();

        // The joiner drives: the host sees its rival car move.
        int rivalZ = race.computer("posY");
        this.in.println("drive");
        String drove = next();
        assertTrue(drove, drove.startsWith("drove ") && Integer.parseInt(drove.substring(6)) != 0);
        assertTrue(race.computer("posY") != rivalZ);

        // A pause here pauses the other device (R8); quitting ends the race on both.
        Emulator.press(this.host, Emulator.SOFT_LEFT);
        race.awaitState(5);
        this.in.println("state 8");
        assertEquals("state 8", next());
        // A linked pause menu offers resume and quit.
        race.choose(TextResources.getString(TextResources.TEXT_QUIT));
        this.in.println("menu");
        assertEquals("menu", next());
        new Menus(this.host).awaitState(4);

        // A device closed mid-race ends the other's race with the link error (R14).
        this.joiner.destroy();
        this.joiner.waitFor();
        this.joiner = null;
        race = hostAndJoin();
        this.joiner.destroy();
        race.awaitState(14);
        Emulator.press(this.host, Emulator.FIRE);
        new Menus(this.host).awaitState(4);
        hostAndJoin();
    }
}
