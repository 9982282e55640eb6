import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.bluetooth.LocalDevice;

import org.junit.After;
import org.junit.Test;

/**
 * This JVM hosts a link race and a second JVM (LinkJoiner) joins it over BlueCove's
 * emulated Bluetooth stack. They exchange the race settings, then the cars' packets.
 */
public class LinkRaceTest {
    private GameMidlet host;
    private Process joiner;
    private Process otherHost;
    private BufferedReader out;
    private PrintStream in;

    @After
    public void stopDevices() {
        if (this.joiner != null) {
            this.joiner.destroy();
        }
        if (this.otherHost != null) {
            this.otherHost.destroy();
        }
    }

    private static Process device(String mainClass) throws Exception {
        return new ProcessBuilder(new String[] {
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
            "-cp", System.getProperty("java.class.path"), mainClass}).start();
    }

    /** Hosts a circuit race from the main menu and starts a joiner; returns once both race. */
    private Race hostAndJoin(boolean severalHosts) throws Exception {
        new Menus(this.host).hostLinkRace();
        this.joiner = device("LinkJoiner");
        this.out = new BufferedReader(new InputStreamReader(this.joiner.getInputStream()));
        this.in = new PrintStream(this.joiner.getOutputStream(), true);
        assertEquals("searching", next());
        String joined = next();
        if (severalHosts) {
            // The joiner lists the hosts (S28) and joins the one chosen there.
            assertEquals("hosts 2", joined);
            this.in.println(LocalDevice.getLocalDevice().getFriendlyName());
            joined = next();
        }
        Race race = new Race(this.host);
        Emulator.await("the linked race", 60000, race.started());
        assertEquals(6, race.courseMode());
        assertEquals("race 6 " + Emulator.intField(race.view(), "course") + " " + Emulator.intField(race.view(), "playerIndex"), joined);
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

    /** Pauses here, sees the joiner pause too (R8), then quits the race on both devices. */
    private void pauseAndQuit(Race race) throws Exception {
        Emulator.press(this.host, Emulator.SOFT_LEFT);
        race.awaitState(5);
        this.in.println("state 8");
        assertEquals("state 8", next());
        race.choose(TextResources.getString(TextResources.TEXT_QUIT));
        this.in.println("menu");
        assertEquals("menu", next());
        new Menus(this.host).awaitState(4);
        this.joiner.destroy();
        this.joiner.waitFor();
    }

    @Test
    public void theJoinerGetsTheHostsRaceAndEachSideSeesTheOther() throws Exception {
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        this.host = Emulator.start();
        new Menus(this.host).toMainMenu();

        // Before the host starts the device registry the emulated stack is off: the search fails.
        this.joiner = device("LinkJoiner");
        this.out = new BufferedReader(new InputStreamReader(this.joiner.getInputStream()));
        assertEquals("searching", next());
        assertEquals("no host", next());
        Race race = hostAndJoin(false);

        // The joiner drives: the host sees its rival car move.
        int rivalZ = race.computer("posY");
        this.in.println("drive");
        String drove = next();
        assertTrue(drove, drove.startsWith("drove ") && Integer.parseInt(drove.substring(6)) != 0);
        assertTrue(race.computer("posY") != rivalZ);
        pauseAndQuit(race);

        // A device closed mid-race ends the other's race with the link error (R14).
        race = hostAndJoin(false);
        this.joiner.destroy();
        race.awaitState(14);
        Emulator.press(this.host, Emulator.FIRE);
        new Menus(this.host).awaitState(4);

        // With a second host about, the joiner lists both and joins the one it chooses.
        this.otherHost = device("LinkHost");
        this.out = new BufferedReader(new InputStreamReader(this.otherHost.getInputStream()));
        assertEquals("hosting", next());
        pauseAndQuit(hostAndJoin(true));

        // Backing out of the wait closes the link.
        Menus menus = new Menus(this.host);
        menus.hostLinkRace();
        Emulator.press(this.host, Emulator.SOFT_RIGHT);
        menus.awaitState(24);
        assertEquals(null, Emulator.field(this.host, "link"));
    }
}
