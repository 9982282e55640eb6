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

    @Test
    public void theJoinerGetsTheHostsRaceAndBothSeeTheOtherCarMove() throws Exception {
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        GameMidlet host = Emulator.start();
        Menus menus = new Menus(host);
        menus.toMainMenu();
        menus.choose("MULTIPLAYER");
        menus.awaitState(20);
        menus.choose("YES");
        menus.awaitState(21);
        Emulator.press(host, Emulator.FIRE);
        menus.awaitState(22);
        // The second track of the list, so the settings differ from the joiner's defaults.
        Emulator.press(host, Emulator.DOWN);
        Emulator.press(host, Emulator.FIRE);
        menus.awaitState(23);
        Emulator.press(host, Emulator.FIRE);
        menus.awaitState(24);
        Emulator.press(host, Emulator.FIRE);
        menus.awaitState(26);

        this.joiner = new ProcessBuilder(new String[] {
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
            "-cp", System.getProperty("java.class.path"), "LinkJoiner"}).redirectErrorStream(false).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(this.joiner.getInputStream()));
        PrintStream in = new PrintStream(this.joiner.getOutputStream(), true);
        assertEquals("searching", out.readLine());

        Race race = new Race(host);
        Emulator.await("the linked race", 60000, race.started());
        assertEquals(6, race.courseMode());
        String joined = out.readLine();
        assertEquals("race 6 " + Emulator.intField(race.view(), "course") + " " + Emulator.intField(race.view(), "playerIndex"), joined);

        // The joiner drives: the host sees its rival car move.
        race.awaitState(4);
        int rivalZ = race.computer("posY");
        in.println("drive");
        String drove = out.readLine();
        assertTrue(drove, drove.startsWith("drove ") && Integer.parseInt(drove.substring(6)) != 0);
        assertTrue(race.computer("posY") != rivalZ);

        // A pause here pauses the other device (R8); quitting ends the race on both.
        Emulator.press(host, Emulator.SOFT_LEFT);
        race.awaitState(5);
        in.println("state 8");
        assertEquals("state 8", out.readLine());
        // A linked pause menu offers resume and quit.
        Emulator.press(host, Emulator.DOWN);
        Emulator.press(host, Emulator.FIRE);
        in.println("menu");
        assertEquals("menu", out.readLine());
        new Menus(host).awaitState(4);
    }
}
