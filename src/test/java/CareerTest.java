/*
 * Drives the real game through a full career using the Emulator, Menus and Race helpers, then
 * checks the profile's rules directly on fresh BoardState objects. The tests run in name order and
 * share one static midlet, so each test starts from the screen and saved data the previous one
 * left. For example, test b continues at level 1 because test a won level 0, and test c counts
 * both races. Test e restarts the MIDlet and replaces the shared fields, so later tests use the
 * new instances. The profile tests touch no screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career as a player goes through it (levels, a race's result and its rewards, the statistics,
 * the garage, the progress kept over a restart), then the profile's rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * Shared by every test because the order is fixed; test e reassigns all three after the
     * restart.
     */
    private static GameMidlet midlet;
    private static Menus menus;
    private static Race race;

    /**
     * Runs once before any test; test a expects to begin from the screen this leaves.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        midlet = Emulator.start();
        menus = new Menus(midlet);
        race = new Race(midlet);
        menus.toMainMenu();
    }

    /**
     * Menu entries are matched by the game's own strings, so the tests follow whatever text the
     * resources hold.
     */
    static String text(int id) {
        return TextResources.getString(id);
    }

    /**
     * Reads menuView's private caretIndex by reflection; on the level screen (state 30) the tests
     * treat it as the selected level.
     */
    static int caret() throws Exception {
        return Emulator.intField(Emulator.field(midlet, "menuView"), "caretIndex");
    }

    /** The words of a wrapped panel, without the places where it was wrapped. */
    static String words(String[] lines) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            all.append(lines[i]);
        }
        // Stripping all whitespace after joining makes the result independent of where wrapping
        // fell, e.g. {"Win the", " race"} and {"Win", " the race"} both give "Wintherace".
        return all.toString().replaceAll("\\s", "");
    }

    /**
     * Null once the garage has been left, which test d checks at its end.
     */
    static Object garage() throws Exception {
        return Emulator.field(midlet, "garageView");
    }

    static int garage(String field) throws Exception {
        return Emulator.intField(garage(), field);
    }

    /**
     * Mode changes happen on the game's thread after a key press, so each step waits until the
     * view exists, is ready and reports the mode before its fields are read; it fails after 20
     * seconds.
     */
    static void awaitMode(final int mode) throws Exception {
        Emulator.await("garage mode " + mode, 20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return garage() != null && ((Boolean) Emulator.field(garage(), "ready")).booleanValue() && garage("mode") == mode;
            }
        });
    }

    /**
     * Each press already sleeps 300 ms in Emulator.press, so n presses take about n times that.
     */
    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emulator.press(midlet, key);
        }
    }

    /**
     * Used again after a race is quit back to state 4, so the next test finds the career menu
     * (state 9).
     */
    static void toCareerMenu() throws Exception {
        menus.awaitState(4);
        menus.choose(text(TextResources.TEXT_SOLO));
        menus.awaitState(9);
    }

    @Test
    public void aNewCareerOpensOnItsFirstLevelAndAWonRacePaysMarksTheBoardAndShowsTheRewards() throws Exception {
        // A live reference: the same object is read before and after the race to measure what
        // changed.
        BoardState profile = midlet.playerProfile;
        toCareerMenu();
        assertEquals(text(TextResources.TEXT_NEW_GAME), menus.items()[0]);
        menus.choose(text(TextResources.TEXT_NEW_GAME));
        menus.awaitState(30);
        int level = caret();
        assertEquals(0, level);
        assertEquals(profile.getFilledSlot(profile.getFirstFilledRow(), 0), level);
        assertEquals(profile.getDescription(level).replaceAll("\\s", ""), words(menus.items()));
        // The first FIRE picks the level and the second confirms on state 31, which starts the
        // race.
        Emulator.press(midlet, Emulator.FIRE);
        menus.awaitState(31);
        Emulator.press(midlet, Emulator.FIRE);
        // Taken before the race so the prize can be checked as a difference at the end.
        int budget = profile.budget;
        race.awaitState(4);
        // A prompt start leads from the first lap and wins.
        assertEquals(11, race.drive(240000));
        Object view = race.view();
        // Result code 8 marks this win; test b expects 1 for a loss.
        assertEquals(8, Emulator.intField(view, "resultCode"));
        assertEquals(level, Emulator.intField(view, "speedClass"));
        assertEquals(profile.getPattern(level), race.courseMode());
        // The race view stores side and kind one-based, hence the added 1.
        assertEquals(profile.getSide(level) + 1, Emulator.intField(view, "course"));
        assertEquals(profile.getKind(level) + 1, Emulator.intField(view, "playerIndex"));
        assertEquals(Boolean.valueOf(profile.isTargetKind(profile.getRank(level))), Emulator.field(view, "rotated"));
        // The reward pages: the prize, then each thing the win opens.
        List expected = new ArrayList(Arrays.asList(new Integer[] {new Integer(0)}));
        boolean[] rewards = {profile.hasNewSlot(level), profile.hasNewType(level), profile.isBonusSlot(level), profile.isReadyRow(level)};
        for (int i = 0; i < rewards.length; i++) {
            if (rewards[i]) {
                expected.add(new Integer(i + 1));
            }
        }
        List pages = new ArrayList();
        Emulator.press(midlet, Emulator.FIRE);
        race.awaitState(12);
        String prize = Arrays.asList((String[]) Emulator.field(Emulator.field(view, "hud"), "menuItems")).toString();
        assertTrue(prize, prize.indexOf(TextResources.formatNumber(profile.getCost(level))) >= 0);
        // Each FIRE advances one page; the loop ends when the view is gone or leaves state 12, so
        // it records exactly the pages shown.
        while (race.view() != null && race.state() == 12) {
            pages.add(Emulator.field(view, "rewardPage"));
            Emulator.press(midlet, Emulator.FIRE);
        }
        assertEquals(expected, pages);
        menus.awaitState(32);
        // Read before FIRE, because pressing leaves the level-name screen.
        String shown = words(menus.items());
        Emulator.press(midlet, Emulator.FIRE);
        menus.awaitState(9);
        assertEquals(profile.getLevelName(level, true).replaceAll("\\s", ""), shown);
        assertEquals(budget + profile.getCost(level), profile.budget);
        // Slot 0 of row 0 now holds the next level to play.
        assertEquals(level + 1, profile.getFilledSlot(0, 0));
    }

    @Test
    public void bALostLevelPaysNothingAndStaysOpen() throws Exception {
        BoardState profile = midlet.playerProfile;
        // Continue is offered because test a saved progress, and it opens on level 1.
        menus.choose(text(TextResources.TEXT_CONTINUE));
        menus.awaitState(30);
        int level = caret();
        assertEquals(1, level);
        Emulator.press(midlet, Emulator.FIRE);
        menus.awaitState(31);
        Emulator.press(midlet, Emulator.FIRE);
        race.awaitState(4);
        final Object view = race.view();
        // Read only after the race has started, so the check below covers the race alone.
        int budget = profile.budget;
        // The player waits on the grid until the rival has finished, then drives in behind it.
        Emulator.await("the rival to finish", 240000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // The rival is done once its checkpoint count reaches the view's goal.
                return race.computer("checkpoint") >= Emulator.intField(view, "goal");
            }
        });
        assertEquals(11, race.drive(240000));
        assertEquals(1, Emulator.intField(view, "resultCode"));
        // Quitting from the result returns to state 4, so the career menu is entered again for
        // test c.
        race.choose(text(TextResources.TEXT_QUIT));
        menus.awaitState(4);
        assertEquals(budget, profile.budget);
        // A loss leaves level 1 as the open slot.
        assertEquals(level, profile.getFilledSlot(0, 0));
        toCareerMenu();
    }

    @Test
    public void cInfoShowsThePlaysWinsEarningsAndProgress() throws Exception {
        menus.choose(text(TextResources.TEXT_INFO));
        menus.awaitState(38);
        BoardState profile = midlet.playerProfile;
        String[] shown = menus.items();
        // Two levels played, the first won, the second lost.
        String[] values = {"2", "1", TextResources.formatAmount(profile.getCost(0)), TextResources.formatPercent(100 / 24)};
        for (int i = 0; i < 4; i++) {
            assertEquals(profile.getTitle(i), shown[2 * i]);
            assertEquals(values[i], shown[2 * i + 1]);
        }
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        menus.awaitState(9);
    }

    @Test
    public void dTheGarageSellsAModLevelAndAColourForTheirPricesAndRefusesWhatItCannotSell() throws Exception {
        BoardState profile = midlet.playerProfile;
        menus.choose(text(TextResources.TEXT_PLAY));
        awaitMode(0);
        // Its carIndex shows which car the garage is on.
        Mascot3DManager cars = (Mascot3DManager) Emulator.field(garage(), "mascotManager");
        // Only the first car is unlocked, so stepping to the next one stays on it.
        assertEquals(1, profile.countBoosts());
        Emulator.press(midlet, Emulator.RIGHT);
        assertEquals(0, cars.carIndex);
        // The screen opens on mod slot 2; down steps to slot 0, up to its level 1.
        assertEquals(2, garage("menuIndex"));
        press(Emulator.DOWN, 2);
        assertEquals(0, garage("menuIndex"));
        // FIRE on a slot opens the level list (mode 1); FIRE on a level goes to mode 3, and a
        // second FIRE buys it and returns to mode 0.
        Emulator.press(midlet, Emulator.FIRE);
        awaitMode(1);
        Emulator.press(midlet, Emulator.UP);
        assertEquals(1, garage("levelIndex"));
        int budget = profile.budget;
        Emulator.press(midlet, Emulator.FIRE);
        awaitMode(3);
        Emulator.press(midlet, Emulator.FIRE);
        awaitMode(0);
        // Charged the price of car 0, slot 0, level 1.
        budget -= profile.getPriceAt(0, 0, 1);
        assertEquals(budget, profile.budget);
        // Slot 0's two bits hold the level plus one.
        assertEquals(2, profile.getLevel(0));
        // The garage title shows the remaining budget.
        assertTrue(((String) Emulator.field(garage(), "title")).indexOf(TextResources.formatNumber(budget)) >= 0);

        // The list opens again on level 2, which costs more than is left; level 1 is bought already.
        Emulator.press(midlet, Emulator.FIRE);
        awaitMode(1);
        assertEquals(2, garage("levelIndex"));
        assertFalse(profile.isAffordable(0, 0, 2));
        // Mode is read at once without waiting: FIRE on an unaffordable level, or on one already
        // owned, leaves the list open.
        Emulator.press(midlet, Emulator.FIRE);
        assertEquals(1, garage("mode"));
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.FIRE);
        assertEquals(1, garage("mode"));
        // Backing out with SOFT_RIGHT charges nothing.
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        awaitMode(0);
        assertEquals(budget, profile.budget);
        assertEquals(2, profile.getLevel(0));

        // Slot 4 is the colour: move the cursor, let it rest, buy the colour under it.
        press(Emulator.UP, 4);
        Emulator.press(midlet, Emulator.FIRE);
        awaitMode(2);
        // Holding DOWN moves the colour cursor, and the pause lets pendingValue follow it. The
        // picked colour comes from a 50-pixel-wide row-major grid, e.g. cursor (3, 2) reads index
        // 3 + 2 × 50 = 103.
        Emulator.hold(midlet, Emulator.DOWN, 400);
        Thread.sleep(1500);
        int colour = ((int[]) Emulator.field(garage(), "curvePixels"))[garage("cursorX") + garage("cursorY") * 50];
        assertEquals(colour, garage("pendingValue"));
        Emulator.press(midlet, Emulator.FIRE);
        awaitMode(3);
        Emulator.press(midlet, Emulator.FIRE);
        awaitMode(0);
        // The colour costs the slot 4, level 0 price and is stored as the car's limit.
        assertEquals(budget - profile.getPriceAt(0, 4, 0), profile.budget);
        assertEquals(colour, profile.getLimit(0));

        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        menus.awaitState(9);
        assertEquals(null, garage());
    }

    @Test
    public void eTheBudgetThePartsAndTheBoardComeBackAfterQuittingAndStartingAgain() throws Exception {
        BoardState before = midlet.playerProfile;
        // Noted now so the caret can be compared after the restart.
        int level = before.getFilledSlot(0, 0);
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        menus.awaitState(4);
        menus.quit();
        // start() reuses the existing Common and only reinitialises the MIDlet, so the same
        // temporary user.home and its file record store keep the saved career.
        midlet = Emulator.start();
        menus = new Menus(midlet);
        race = new Race(midlet);
        BoardState after = midlet.playerProfile;
        // A new object, so equal values below prove they were loaded from storage rather than
        // shared.
        assertTrue(after != before);
        assertEquals(before.budget, after.budget);
        assertEquals(before.getLevel(0), after.getLevel(0));
        assertEquals(before.getLimit(0), after.getLimit(0));
        assertEquals(before.getStatText(1), after.getStatText(1));
        // After a restart the game waits in state 2, and FIRE leads on to the main menu.
        menus.awaitState(2);
        Emulator.press(midlet, Emulator.FIRE);
        toCareerMenu();
        menus.choose(text(TextResources.TEXT_CONTINUE));
        menus.awaitState(30);
        assertEquals(level, caret());
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        menus.awaitState(9);
    }

    @Test
    public void fNewGameOverASavedCareerAsksFirstThenStartsAfresh() throws Exception {
        BoardState profile = midlet.playerProfile;
        int budget = profile.budget;
        menus.choose(text(TextResources.TEXT_NEW_GAME));
        // With a saved career, New Game first asks in state 16; SOFT_RIGHT cancels with nothing
        // changed, and FIRE accepts and resets.
        menus.awaitState(16);
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        menus.awaitState(9);
        assertEquals(budget, profile.budget);
        menus.choose(text(TextResources.TEXT_NEW_GAME));
        menus.awaitState(16);
        Emulator.press(midlet, Emulator.FIRE);
        menus.awaitState(30);
        assertEquals(0, caret());
        // The reset values are a budget of 300, no part at slot 0 and zero plays.
        assertEquals(300, profile.budget);
        assertEquals(0, profile.getLevel(0));
        assertEquals("0", profile.getStatText(0));
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        menus.awaitState(9);
    }

    /**
     * A level is open when any of the six filled slots of its row (level / 6) holds it, e.g. level
     * 9 is looked up in row 1.
     */
    static boolean isOpen(BoardState board, int level) {
        for (int i = 0; i < 6; i++) {
            if (board.getFilledSlot(level / 6, i) == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Packs the two flags of index i into bits 2i and 2i + 1, so any change to one of the twelve
     * flags changes the result. For example, primary at 0 and secondary at 2 give 1 | 2 << 4 = 33.
     */
    static int directions(BoardState board) {
        int flags = 0;
        for (int i = 0; i < 6; i++) {
            flags |= (board.isPrimaryFlag(i) ? 1 : 0) << 2 * i | (board.isSecondaryFlag(i) ? 2 : 0) << 2 * i;
        }
        return flags;
    }

    /** Wins an open level and checks that the reward pages foresaw what the win unlocked. */
    static void win(BoardState board, int level) {
        assertTrue("level " + level + " open", isOpen(board, level));
        // The four predictions are checked, in the reward-page order of test a, against
        // countOwned, directions, countBoosts and the opening of the next row.
        boolean newType = board.hasNewSlot(level);
        boolean newDirection = board.hasNewType(level);
        boolean newRow = board.isBonusSlot(level);
        boolean newCar = board.isReadyRow(level);
        int types = board.countOwned();
        int flags = directions(board);
        int cars = board.countBoosts();
        // level / 6 * 6 + 6 is the first level of the next row, e.g. 12 for level 8; it is sampled
        // before the win so only a newly opened row counts.
        boolean rowOpen = isOpen(board, level / 6 * 6 + 6);
        board.placeTile(level, true);
        // A won level closes, except level 23, the last.
        assertFalse(level < 23 && isOpen(board, level));
        assertEquals("level " + level, newType, board.countOwned() > types);
        assertEquals("level " + level, newDirection, directions(board) != flags);
        assertEquals("level " + level, newCar, board.countBoosts() > cars);
        assertEquals("level " + level, newRow, !rowOpen && isOpen(board, level / 6 * 6 + 6));
    }

    @Test
    public void profile1LevelsOpenRowByRowAndTheRewardPagesForeseeWhatAWinUnlocks() throws Exception {
        BoardState board = new BoardState();
        // On a fresh board, placeTile(level, false) is what opens level 0.
        board.placeTile(0, false);
        assertTrue(isOpen(board, 0));
        assertFalse(isOpen(board, 1));
        // Winning all 24 levels in order sets overflowed only on the last win.
        for (int level = 0; level < 24; level++) {
            win(board, level);
            assertEquals(level == 23, board.overflowed);
        }
        assertTrue(board.isFull());
        assertEquals(4, board.countBoosts());

        // Level 3 opens the next row early; there only the first three levels open one another,
        // and once the current row is done the level after the last one won there opens.
        board = new BoardState();
        // Level 3 opens row 1 early, so 6, 7 and 8 can be won while 4 and 5 are still open.
        int[] levels = {0, 1, 2, 3, 6, 7, 8};
        for (int i = 0; i < levels.length; i++) {
            win(board, levels[i]);
        }
        assertTrue(isOpen(board, 4));
        assertFalse(isOpen(board, 9));
        win(board, 4);
        win(board, 5);
        assertTrue(isOpen(board, 9));
    }

    @Test
    public void profile2APartNeedsItsPriceInTheBudgetAndAWinCountsAsEarnings() throws Exception {
        BoardState profile = new BoardState();
        // A budget equal to the price is enough and one less is not, so a part needs budget ≥
        // price.
        profile.budget = profile.getPriceAt(1, 2, 1);
        assertTrue(profile.budget > 0 && profile.isAffordable(1, 2, 1));
        profile.budget--;
        assertFalse(profile.isAffordable(1, 2, 1));
        profile.reset();
        // After reset the budget is 300, so by the assertion level 5 pays 400 and the colour costs
        // 50; earnings count the 400 and ignore spending.
        profile.addBudget(profile.getCost(5));
        profile.spendBudget(profile.getPriceAt(0, 4, 0));
        assertEquals(300 + 400 - 50, profile.budget);
        assertEquals(TextResources.formatAmount(400), profile.getStatText(2));
    }

    @Test
    public void profile3ABestLapIsARecordOnlyWhenFasterAndRecordsAreSaved() throws Exception {
        BoardState profile = new BoardState();
        // Course 1, track 2, reversed.
        assertTrue(profile.isFlagAvailable(0, 1, 1, 50000));
        profile.setFlag(0, 1, 1, 50000);
        assertFalse(profile.isFlagAvailable(0, 1, 1, 50000));
        assertFalse(profile.isFlagAvailable(0, 1, 1, 60000));
        assertTrue(profile.isFlagAvailable(0, 1, 1, 40000));
        assertTrue(profile.isFlagAvailable(0, 1, 0, 60000));
        // Saving and loading keep the record, and a course never set reads back as 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        profile.save(new DataOutputStream(out));
        BoardState loaded = new BoardState();
        loaded.load(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(50000, loaded.getFlag(0, 1, 1));
        assertEquals(0, loaded.getFlag(1, 1, 1));
    }
}
