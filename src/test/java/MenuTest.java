import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/**
 * The menus as a player reaches them from a fresh record store: language, intro, main menu,
 * options, help, saving the options and quitting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static GameMidlet midlet;
    private static Menus menus;

    @Test
    public void aFirstRunChoosesTheLanguageThenShowsTheIntroAndTheMainMenu() throws Exception {
        midlet = Emulator.start();
        menus = new Menus(midlet);
        menus.awaitState(0);
        assertEquals("ENGLISH", menus.items()[0]);
        assertEquals("DEUTSCH", menus.items()[1]);
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.FIRE);
        menus.awaitState(2);
        menus.awaitState(4);
        assertEquals("DE", midlet.languageCode);
        assertEquals("SCHNELLES RENNEN", menus.items()[0]);
    }

    @Test
    public void bOptionsToggleTheirLabelsAndTheirEffects() throws Exception {
        menus.choose("OPTIONEN");
        menus.awaitState(8);
        String music = menus.items()[0];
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
        // Screen mode turns the picture: the screens see width and height swapped, while the canvas
        // keeps the display's size, else the emulator moves the picture and cuts it off.
        GameCanvas canvas = (GameCanvas) Emulator.canvas(midlet);
        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.FIRE);
        assertTrue(midlet.landscapeView);
        assertEquals(display.getFullHeight(), canvas.getScreenWidth());
        assertEquals(display.getFullWidth(), canvas.getScreenHeight());
        assertEquals(display.getFullWidth(), canvas.getWidth());
        assertEquals(display.getFullHeight(), canvas.getHeight());
        // The fade's row, drawn on every scanline, covers the turned width as well.
        assertTrue(((int[]) Emulator.field(Emulator.field(midlet, "menuView"), "animBuffer")).length >= canvas.getScreenWidth());
        // The options are laid out again with the cursor at the top. In landscape the direction
        // keys turn with the picture: right moves the cursor down, back to the screen mode.
        Emulator.press(midlet, Emulator.RIGHT);
        Emulator.press(midlet, Emulator.RIGHT);
        Emulator.press(midlet, Emulator.RIGHT);
        Emulator.press(midlet, Emulator.FIRE);
        assertFalse(midlet.landscapeView);
        assertEquals(display.getFullWidth(), canvas.getScreenWidth());
    }

    @Test
    public void cTheLanguageOptionChangesTheMenuTexts() throws Exception {
        menus.awaitState(8);
        menus.choose("SPRACHE");
        menus.awaitState(15);
        menus.choose("ENGLISH");
        menus.awaitState(8);
        assertEquals("EN", midlet.languageCode);
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        menus.awaitState(4);
        assertEquals("QUICK RACE", menus.items()[0]);
    }

    @Test
    public void dHelpPagesShowTheirTextAndScroll() throws Exception {
        menus.choose("HELP");
        menus.awaitState(5);
        String[] topics = menus.items();
        int[] pages = {12, 13, 11};
        for (int i = 0; i < pages.length; i++) {
            menus.choose(topics[i]);
            menus.awaitState(pages[i]);
            java.util.Vector lines = (java.util.Vector) Emulator.field(Emulator.field(midlet, "menuView"), "listItems");
            assertTrue(lines.size() > 1);
            Emulator.press(midlet, Emulator.DOWN);
            Emulator.press(midlet, Emulator.SOFT_RIGHT);
            menus.awaitState(5);
        }
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        menus.awaitState(4);
    }

    @Test
    public void eQuitSavesAndTheOptionsComeBackAfterARestart() throws Exception {
        menus.quit();
        midlet = Emulator.start();
        menus = new Menus(midlet);
        assertEquals("EN", midlet.languageCode);
        assertFalse(midlet.musicEnabled);
        assertFalse(midlet.soundEnabled);
        assertFalse(midlet.effectsEnabled);
        // A saved language skips the language list.
        menus.awaitState(2);
    }
}
