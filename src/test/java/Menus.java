/** Walks MatchScreen's menus as a player does: waits for a state, finds an entry, selects it. */
final class Menus {
    private final GameMidlet midlet;

    Menus(GameMidlet midlet) {
        this.midlet = midlet;
    }

    int state() throws Exception {
        return Emulator.intField(Emulator.field(this.midlet, "menuView"), "currentState");
    }

    String[] items() throws Exception {
        return (String[]) Emulator.field(Emulator.field(this.midlet, "menuView"), "menuItems");
    }

    void awaitState(final int state) throws Exception {
        Emulator.await("menu state " + state, 20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Object menu = Emulator.field(Menus.this.midlet, "menuView");
                return menu != null && state() == state && ((Boolean) Emulator.field(menu, "isDrawn")).booleanValue();
            }
        });
    }

    /** Moves the cursor from the top to the entry that starts with this text and selects it. */
    void choose(String entry) throws Exception {
        moveTo(entry);
        Emulator.press(this.midlet, Emulator.FIRE);
    }

    void moveTo(String entry) throws Exception {
        String[] items = items();
        for (int i = 0; i < items.length; i++) {
            if (items[i].startsWith(entry)) {
                for (int j = 0; j < i; j++) {
                    Emulator.press(this.midlet, Emulator.DOWN);
                }
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Chooses QUIT in the main menu and waits until the MIDlet has ended. */
    void quit() throws Exception {
        moveTo(TextResources.getString(TextResources.TEXT_QUIT));
        // The MIDlet ends on the press, before the key comes up.
        Emulator.key(this.midlet, "keyPressed", Emulator.FIRE);
        Emulator.await("the MIDlet to end", 5000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.field(Menus.this.midlet, "gameThread") == null;
            }
        });
    }

    /** From the main menu: hosts a link race on the second track and waits for a joiner (S26). */
    void hostLinkRace() throws Exception {
        choose("MULTIPLAYER");
        awaitState(20);
        choose("YES");
        awaitState(21);
        Emulator.press(this.midlet, Emulator.FIRE);
        awaitState(22);
        Emulator.press(this.midlet, Emulator.DOWN);
        Emulator.press(this.midlet, Emulator.FIRE);
        awaitState(23);
        Emulator.press(this.midlet, Emulator.FIRE);
        awaitState(24);
        Emulator.press(this.midlet, Emulator.FIRE);
        awaitState(26);
    }

    /** From a fresh record store: English, then past the intro to the main menu. */
    void toMainMenu() throws Exception {
        awaitState(0);
        choose("ENGLISH");
        awaitState(2);
        Emulator.press(this.midlet, Emulator.FIRE);
        awaitState(4);
    }
}
