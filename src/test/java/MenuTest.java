import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus as a player reaches them from a fresh record store: language, intro, main menu,
 * options, help, saving the options and quitting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static GameMidlet midlet;

    static int state() throws Exception {
        return ((Integer) Emulator.field(Emulator.field(midlet, "menuView"), "currentState")).intValue();
    }

    static String[] items() throws Exception {
        return (String[]) Emulator.field(Emulator.field(midlet, "menuView"), "menuItems");
    }

    static void awaitState(final int state) throws Exception {
        Emulator.await("menu state " + state, 10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Object menu = Emulator.field(midlet, "menuView");
                return menu != null && state() == state && ((Boolean) Emulator.field(menu, "isDrawn")).booleanValue();
            }
        });
    }

    /** Moves the cursor from the top to the entry with this text and selects it. */
    static void choose(String entry) throws Exception {
        moveTo(entry);
        Emulator.press(midlet, Emulator.FIRE);
    }

    static void moveTo(String entry) throws Exception {
        String[] items = items();
        for (int i = 0; i < items.length; i++) {
            if (items[i].startsWith(entry)) {
                for (int j = 0; j < i; j++) {
                    Emulator.press(midlet, Emulator.DOWN);
                }
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    @Test
    public void j1FirstRunChoosesTheLanguageThenShowsTheIntroAndTheMainMenu() throws Exception {
        midlet = Emulator.start();
        awaitState(0);
        assertEquals("ENGLISH", items()[0]);
        assertEquals("DEUTSCH", items()[1]);
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.FIRE);
        awaitState(2);
        awaitState(4);
        assertEquals("DE", midlet.languageCode);
        assertEquals("SCHNELLES RENNEN", items()[0]);
    }

    @Test
    public void j2OptionsToggleTheirLabelsAndTheirEffects() throws Exception {
        choose("OPTIONEN");
        awaitState(8);
        String music = items()[0];
        assertTrue(music, midlet.localize(music).endsWith("AN"));
        Emulator.press(midlet, Emulator.FIRE);
        assertFalse(midlet.musicEnabled);
        assertTrue(midlet.localize(music).endsWith("AUS"));
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.FIRE);
        assertFalse(midlet.soundEnabled);
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.FIRE);
        assertFalse(midlet.effectsEnabled);
        // Screen mode turns the canvas: width and height swap.
        int width = Emulator.canvas(midlet).getWidth();
        int height = Emulator.canvas(midlet).getHeight();
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.FIRE);
        assertTrue(midlet.landscapeView);
        assertEquals(height, Emulator.canvas(midlet).getWidth());
        assertEquals(width, Emulator.canvas(midlet).getHeight());
        // The options are laid out again with the cursor at the top. In landscape the direction
        // keys turn with the picture: right moves the cursor down, back to the screen mode.
        Emulator.press(midlet, Emulator.RIGHT);
        Emulator.press(midlet, Emulator.RIGHT);
        Emulator.press(midlet, Emulator.RIGHT);
        Emulator.press(midlet, Emulator.FIRE);
        assertFalse(midlet.landscapeView);
    }

    @Test
    public void j3TheLanguageOptionChangesTheMenuTexts() throws Exception {
        awaitState(8);
        choose("SPRACHE");
        awaitState(15);
        choose("ENGLISH");
        awaitState(8);
        assertEquals("EN", midlet.languageCode);
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        awaitState(4);
        assertEquals("QUICK RACE", items()[0]);
    }

    @Test
    public void j4HelpPagesShowTheirTextAndScroll() throws Exception {
        choose("HELP");
        awaitState(5);
        String[] topics = items();
        int[] pages = {12, 13, 11};
        for (int i = 0; i < pages.length; i++) {
            choose(topics[i]);
            awaitState(pages[i]);
            java.util.Vector lines = (java.util.Vector) Emulator.field(Emulator.field(midlet, "menuView"), "listItems");
            assertTrue(lines.size() > 1);
            Emulator.press(midlet, Emulator.DOWN);
            Emulator.press(midlet, Emulator.SOFT_RIGHT);
            awaitState(5);
        }
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        awaitState(4);
    }

    @Test
    public void j5QuitSavesAndTheOptionsComeBackAfterARestart() throws Exception {
        moveTo("QUIT");
        // The MIDlet ends on the press, before the key comes up.
        Emulator.key(midlet, "keyPressed", Emulator.FIRE);
        Emulator.await("the MIDlet to end", 5000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.field(midlet, "gameThread") == null;
            }
        });
        midlet = Emulator.start();
        assertEquals("EN", midlet.languageCode);
        assertFalse(midlet.musicEnabled);
        assertFalse(midlet.soundEnabled);
        assertFalse(midlet.effectsEnabled);
        // A saved language skips the language list.
        awaitState(2);
    }
}
