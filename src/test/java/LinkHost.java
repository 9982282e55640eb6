/** A second hosting device for LinkRaceTest, run in a JVM of its own until its input ends. */
public final class LinkHost {
    public static void main(String[] args) throws Exception {
        try {
            Menus menus = new Menus(Emulator.start());
            menus.toMainMenu();
            menus.hostLinkRace();
            System.out.println("hosting");
            while (System.in.read() >= 0) {
            }
        }
        catch (Throwable failure) {
            System.out.println("failed: " + failure);
        }
        System.exit(0);
    }
}
