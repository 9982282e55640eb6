/*
 * Runs one race of each stage type 1 to 5 from GO to its end on a single emulated MIDlet brought
 * to the main menu once in @BeforeClass. Each test starts its race through Race.start rather than
 * the menus, checks the rules of that type through the race view's fields, and quits back to menu
 * state 4 so the next test, in name order, can begin. resultCode and message read the view's
 * result and on-screen message through Emulator. The engine level the first test sets in
 * playerProfile is set back before it quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each race type run from GO to its result, with the rules that type rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTypesTest {
    private static GameMidlet midlet;
    private static Race race;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        midlet = Emulator.start();
        race = new Race(midlet);
        new Menus(midlet).toMainMenu();
    }

    static int resultCode() throws Exception {
        return Emulator.intField(race.view(), "resultCode");
    }

    static String message() throws Exception {
        return (String) Emulator.field(race.view(), "message");
    }

    static void quit() throws Exception {
        race.choose(TextResources.getString(TextResources.TEXT_QUIT));
        new Menus(midlet).awaitState(4);
    }

    @Test
    public void type1SprintHasOneLapManualGearsAndWallsThatHoldTheCar() throws Exception {
        // The engine's first level gives the car its nitro.
        midlet.playerProfile.setLevel(0, 1 << 10);
        race.start(1, 1, 3, false, 0, 0);
        Vehicle car = race.player();
        assertTrue(!car.automatic);
        // A shift at low revs is a bad one.
        Emulator.hold(midlet, Emulator.UP, 300);
        // After only 300 ms of throttle the shift comes at low revs: it shows TEXT_SHIFT_FAIL yet
        // leaves stage at 2, and '7' lowers it again.
        Emulator.press(midlet, '*');
        assertEquals(TextResources.getString(TextResources.TEXT_SHIFT_FAIL), message());
        assertEquals(2, car.stage);
        Emulator.press(midlet, '7');
        assertEquals(1, car.stage);
        // Steering hard into the side wall bounces off it and keeps the car on the track.
        Emulator.key(midlet, "keyPressed", Emulator.UP);
        boolean bounced = false;
        // At most 40 steps of 50 ms, about two seconds of steering left with the throttle down,
        // stopping at the first step where the car reports hitWall.
        for (int i = 0; i < 40 && !bounced; i++) {
            Emulator.hold(midlet, Emulator.LEFT, 50);
            bounced = car.hitWall;
        }
        Emulator.key(midlet, "keyReleased", Emulator.UP);
        assertTrue(bounced);
        // A segment runs 40 units from the car away from x = 0; its crossing either of the first
        // two paths in sprites shows a boundary still lies beyond the car on that side.
        int[] line = {car.posX, car.posY, car.posX + (car.posX > 0 ? 1 : -1) * FixedMath.fromInt(40), car.posY};
        assertTrue(car.sprites[0].intersect(line, true, new int[10]) || car.sprites[1].intersect(line, true, new int[10]));
        // From the grid again, the nitro held from the start wins the sprint.
        Emulator.press(midlet, Emulator.SOFT_LEFT);
        race.awaitState(5);
        race.choose(TextResources.getString(TextResources.TEXT_RETRY));
        race.awaitState(4);
        // FIRE stays pressed through drive, which itself presses only UP and direction keys, so
        // the nitro is held for the whole sprint.
        Emulator.key(midlet, "keyPressed", Emulator.FIRE);
        assertEquals(6, race.drive(120000));
        Emulator.key(midlet, "keyReleased", Emulator.FIRE);
        // The sprint ends after a single checkpoint, with result code 8.
        assertEquals(1, car.checkpoint);
        assertEquals(8, resultCode());
        // The engine level goes back to 0 so the later races run without nitro.
        midlet.playerProfile.setLevel(0, 0);
        quit();
    }

    @Test
    public void type2BestLapIsDrivenAloneAndKeepsTheRecord() throws Exception {
        race.start(2, 1, 1, false, 0, 0);
        // Best lap races alone: the view has no computer car, so drive has no rival to pass.
        assertNull(Emulator.field(race.view(), "computer"));
        assertEquals(13, race.drive(240000));
        int best = race.player().bestLapTime;
        assertTrue(best > 0);
        // The finished lap's bestLapTime must equal what the profile keeps under getFlag(0, 0, 0).
        assertEquals(best, midlet.playerProfile.getFlag(0, 0, 0));
        quit();
    }

    @Test
    public void type3TimeLimitEndsTheRaceWhenTheTimeRunsOutAndWinsWhenTheLapIsDoneInTime() throws Exception {
        race.start(3, 1, 1, false, 0, 0);
        Vehicle car = race.player();
        // The limit comes from the profile, and lapTime starts within two units below it, so the
        // lap time begins at the limit rather than at zero.
        int limit = midlet.playerProfile.getBonusValue(0, 0);
        assertTrue(car.lapTime <= limit && car.lapTime > limit - FixedMath.fromInt(2));
        Emulator.await("the time to run out", 60000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // With no driving the wait ends only when the time runs out, giving result code 2;
                // retry then puts lapTime back near the limit.
                return race.state() == 6;
            }
        });
        assertEquals(2, resultCode());
        race.choose(TextResources.getString(TextResources.TEXT_RETRY));
        race.awaitState(4);
        assertTrue(car.lapTime > limit - FixedMath.fromInt(2));
        assertEquals(6, race.drive(60000));
        assertEquals(8, resultCode());
        quit();
    }

    @Test
    public void type4EliminationRacesThreeRivalsOneAtATime() throws Exception {
        race.start(4, 2, 1, false, 0, 0);
        // Three rivals are set at the start, and rivalCount falls to 0 by the win.
        assertEquals(3, Emulator.intField(race.view(), "rivalCount"));
        // Going round each slower rival, the car outlasts all three.
        assertEquals(6, race.drive(300000));
        assertEquals(8, resultCode());
        assertEquals(0, Emulator.intField(race.view(), "rivalCount"));
        quit();
    }

    @Test
    public void type5CarSwapChangesCarsAtTheCheckpoint() throws Exception {
        race.start(5, 1, 2, true, 0, 1);
        Vehicle car = race.player();
        // The first car runs at difficulty 0 in slot 0; after the swap slotId reads 8 and
        // difficulty 1.
        assertEquals(0, car.difficulty);
        assertEquals(0, car.slotId);
        // Retry sets the computer's car again: base speed, the car swap's scaling, its own, its gear.
        Emulator.press(midlet, Emulator.SOFT_LEFT);
        race.awaitState(5);
        race.choose(TextResources.getString(TextResources.TEXT_RETRY));
        race.awaitState(4);
        Kart rival = (Kart) Emulator.field(race.view(), "computer");
        // The expected maxSpeed chains boostValue: baseMaxSpeed scaled by challengeSpeedScale for
        // the rival's difficulty, then a -1.0F step, then gearSpeedScale for its gear.
        int speed = rival.boostValue(KartStats.challengeSpeedScale[rival.difficulty], KartStats.baseMaxSpeed[rival.difficulty]);
        assertEquals(rival.boostValue(KartStats.gearSpeedScale[rival.gear], rival.boostValue(-1.0F, speed)), rival.maxSpeed);
        // The state this drive ends in goes unchecked; it only has to carry the car to the swap
        // that the next wait looks for.
        race.drive(90000);
        Emulator.await("the second car", 30000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return race.player().slotId == 8;
            }
        });
        assertEquals(1, car.difficulty);
        assertEquals(6, race.drive(120000));
        // The swap race finishes with two checkpoints passed.
        assertEquals(2, car.checkpoint);
        quit();
    }
}
