import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Races as a player starts and drives them: quick race, single race, driving, pause and retry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    private static GameMidlet midlet;
    private static Menus menus;
    private static Race race;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        midlet = Emulator.start();
        menus = new Menus(midlet);
        race = new Race(midlet);
        menus.toMainMenu();
    }

    static void quitToMenu() throws Exception {
        // The left soft key pauses the race into state 5, whose menu holds the quit entry.
        Emulator.press(midlet, Emulator.SOFT_LEFT);
        race.awaitState(5);
        race.choose(TextResources.getString(TextResources.TEXT_QUIT));
        menus.awaitState(4);
    }

    @Test
    public void aQuickRaceStartsARandomRaceWhoseCountdownTakesThreeSecondsAndEndsInTheMenu() throws Exception {
        menus.choose("QUICK RACE");
        Emulator.await("the race", 20000, race.started());
        assertEquals(0, midlet.loadMode);
        int course = Emulator.intField(race.view(), "course");
        int track = Emulator.intField(race.view(), "playerIndex");
        assertTrue(course >= 1 && course <= 2 && track >= 1 && track <= 3);
        race.awaitState(3);
        // The countdown is timed from state 3 to state 4; the 2.5 to 4.5 second window allows for
        // the emulator's timing around three seconds.
        long countdown = System.currentTimeMillis();
        race.awaitState(4);
        countdown = System.currentTimeMillis() - countdown;
        assertTrue("countdown took " + countdown + " ms", countdown > 2500 && countdown < 4500);
        quitToMenu();
    }

    @Test
    public void bSingleRaceRunsTheChosenTypeTrackDirectionAndCar() throws Exception {
        menus.choose("SINGLE RACE");
        menus.awaitState(10);
        // The second race type on the list is taken, and its text later gives the expected
        // courseMode through indexOfName.
        String type = menus.items()[1];
        menus.choose(type);
        menus.awaitState(19);
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.FIRE);
        menus.awaitState(33);
        // The direction list's last entry sets the expected reversal: one DOWN per remaining entry
        // moves to it, and reverse is true only when it reads TEXT_SECONDARY.
        boolean reverse = menus.items()[menus.items().length - 1].equals(TextResources.getString(TextResources.TEXT_SECONDARY));
        for (int i = 1; i < menus.items().length; i++) {
            Emulator.press(midlet, Emulator.DOWN);
        }
        Emulator.press(midlet, Emulator.FIRE);
        menus.awaitState(17);
        Emulator.press(midlet, Emulator.FIRE);
        Emulator.await("the race", 20000, race.started());
        BoardState profile = midlet.playerProfile;
        // The view's course and playerIndex are each one more than the profile's group and kind
        // index for this slot.
        int slot = profile.getNonThirdSlot(1);
        assertEquals(profile.indexOfName(type, false), race.courseMode());
        assertEquals(profile.getGroup(slot) + 1, Emulator.intField(race.view(), "course"));
        assertEquals(profile.getKindIndex(slot) + 1, Emulator.intField(race.view(), "playerIndex"));
        assertEquals(Boolean.valueOf(reverse), Emulator.field(race.view(), "rotated"));
        race.awaitState(4);
        quitToMenu();
    }

    @Test
    public void cTheCarAnswersThrottleBrakeAndSteeringAndTheLapsCount() throws Exception {
        race.start(0, 1, 1, false, 0, 0);
        Vehicle car = race.player();
        int z = car.posY;
        Emulator.hold(midlet, Emulator.UP, 1500);
        int speed = car.speed;
        assertTrue(speed > 0);
        // Forward on this track is toward -z.
        assertTrue(car.posY < z);
        Emulator.hold(midlet, Emulator.DOWN, 500);
        assertTrue(car.speed < speed);
        int heading = car.heading;
        Emulator.key(midlet, "keyPressed", Emulator.UP);
        Emulator.hold(midlet, Emulator.LEFT, 400);
        Emulator.key(midlet, "keyReleased", Emulator.UP);
        assertTrue(car.heading != heading);
        // The camera key switches the view.
        Emulator.press(midlet, '#');
        // The key alternates the mode between 3 and 2 here.
        assertEquals(3, midlet.cameraMode);
        Emulator.press(midlet, '#');
        assertEquals(2, midlet.cameraMode);

        // Driving ends in state 6 after the laps, with the car past three checkpoints and the
        // rival past at least two.
        assertEquals(6, race.drive(240000));
        assertEquals(3, car.checkpoint);
        assertTrue(car.bestLapTime > 0);
        assertTrue(race.computer("checkpoint") >= 2);
        int resultCode = Emulator.intField(race.view(), "resultCode");
        // The result code follows extraScore: 8 when it is zero, 1 otherwise.
        assertEquals(car.extraScore == 0 ? 8 : 1, resultCode);
        race.choose(TextResources.getString(TextResources.TEXT_QUIT));
        menus.awaitState(4);
    }

    @Test
    public void dPauseHoldsTheRaceResumeGoesOnRetryRestartsAndQuitLeaves() throws Exception {
        race.start(0, 2, 2, true, 1, 0);
        Vehicle car = race.player();
        // The start position is saved before driving so that retry can be checked to put the car
        // back exactly there.
        int x = car.posX;
        int z = car.posY;
        Emulator.hold(midlet, Emulator.UP, 1500);
        Emulator.press(midlet, Emulator.SOFT_LEFT);
        race.awaitState(5);
        int lapTime = car.lapTime;
        Thread.sleep(500);
        // While paused, lapTime must not change over half a second; after resume it grows within
        // 300 ms.
        assertEquals(lapTime, car.lapTime);
        race.choose(TextResources.getString(TextResources.TEXT_RESUME));
        race.awaitState(4);
        Thread.sleep(300);
        assertTrue(car.lapTime > lapTime);

        Emulator.press(midlet, Emulator.SOFT_LEFT);
        race.awaitState(5);
        race.choose(TextResources.getString(TextResources.TEXT_RETRY));
        race.awaitState(3);
        assertEquals(0, car.speed);
        assertEquals(x, car.posX);
        assertEquals(z, car.posY);
        // Retry returns to countdown state 3 with the car at rest, at its start and with lap -1.
        assertEquals(-1, car.lap);
        // On the grid both markers of the lap gauge stand at its bottom.
        RaceScreen view = (RaceScreen) race.view();
        assertEquals(0, view.getPlayerScreenY());
        assertEquals(0, view.getRivalScreenY());
        race.awaitState(4);

        // The system pausing the MIDlet pauses the race.
        midlet.pauseApp();
        race.awaitState(5);
        race.choose(TextResources.getString(TextResources.TEXT_QUIT));
        menus.awaitState(4);
    }
}
