import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The one full-screen canvas. It shows the current screen, turns key events into the game's key
 * bits (1 up, 2 down, 4 left, 8 right, 16 fire, 128 rear view, 256 camera, 512 gear up, 1024 gear
 * down, 2048 left soft key, 4096 right soft key) and runs the screen's frame from tick.
 */
public final class GameCanvas extends Canvas {
    private GameMidlet midlet;
    private Renderable screen;
    /**
     * Landscape view, for the phone held turned a quarter to the right: the picture is drawn turned a
     * quarter to the left, the screens see width and height swapped and put both soft-key labels on
     * the left edge, next to the soft keys.
     */
    public boolean landscape;
    private Image buffer;
    /** Keys held now. */
    private int keyStates;
    /** Keys pressed since the last tick. */
    private int queuedKeys;
    /** Keys pressed in the current frame. */
    private int pressedKeys;
    private boolean shown;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
    }

    /**
     * The width the screens draw to, turned in landscape. Canvas.getWidth() and getHeight() stay
     * the display's, which the platform reads to place and repaint the picture.
     */
    public int getScreenWidth() {
        return this.landscape ? super.getHeight() : super.getWidth();
    }

    public int getScreenHeight() {
        return this.landscape ? super.getWidth() : super.getHeight();
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        this.buffer = null;
        // A key held across the change would be released under its other direction.
        this.clearKeys();
        this.repaint(0, 0, super.getWidth(), super.getHeight());
    }

    public void showScreen(Renderable screen) {
        this.screen = screen;
        this.repaint();
    }

    /**
     * One frame on the game thread: the keys pressed since the last tick become this frame's
     * presses, the screen runs its frame unless the views are being swapped (state -1), and the
     * presses are dropped.
     */
    public void tick(int delta, int state) {
        synchronized (this) {
            this.pressedKeys = this.queuedKeys;
            this.queuedKeys = 0;
        }
        // A race shown again after the system hid the canvas waits in its pause menu.
        if (this.shown) {
            this.shown = false;
            this.midlet.pauseRace();
        }
        if (state != -1 && this.screen != null) {
            this.screen.setFrame(delta);
        }
        this.pressedKeys = 0;
    }

    /** True if a key in bits was pressed in this frame. */
    public boolean isKeyPressed(int bits) {
        return (this.pressedKeys & bits) != 0;
    }

    /** True if a key in bits is held now. */
    public boolean isKeyDown(int bits) {
        return (this.getKeyStates() & bits) != 0;
    }

    public boolean isAnyKeyPressed() {
        return this.pressedKeys != 0;
    }

    /** The keys held now; a key pressed and released within one frame counts for that frame. */
    public int getKeyStates() {
        return this.keyStates | this.pressedKeys;
    }

    public synchronized void clearKeys() {
        this.keyStates = 0;
        this.queuedKeys = 0;
        this.pressedKeys = 0;
    }

    /** Nothing on this canvas ends a race early. */
    public boolean isInterrupted() {
        return false;
    }

    /** The controls for the help page, naming the keys this canvas maps. */
    public String getHelpText() {
        TextResources.formatArgs[0] = this.landscape ? "4, 6, 8, 2" : "2, 8, 4, 6";
        return TextResources.format(TextResources.getString(TextResources.TEXT_CONTROLS_INFO), TextResources.formatArgs);
    }

    public void release() {
        this.screen = null;
        this.buffer = null;
    }

    protected void paint(Graphics g) {
        if (!this.landscape) {
            this.paintScreen(g);
            return;
        }
        int w = super.getWidth();
        int h = super.getHeight();
        if (this.buffer == null || this.buffer.getWidth() != h || this.buffer.getHeight() != w) {
            this.buffer = Image.createImage(h, w);
        }
        this.paintScreen(this.buffer.getGraphics());
        // The top-left corner of the picture lands at the bottom left of the display.
        g.drawRegion(this.buffer, 0, 0, h, w, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void paintScreen(Graphics g) {
        Renderable current = this.screen;
        if (current == null) {
            g.setColor(0);
            g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            return;
        }
        try {
            current.paint(g);
        }
        // A screen released during a view swap may still be painted once.
        catch (RuntimeException ignored) {}
    }

    protected void keyPressed(int keyCode) {
        int bits = this.toBits(keyCode);
        synchronized (this) {
            this.keyStates |= bits;
            this.queuedKeys |= bits;
        }
    }

    protected void keyReleased(int keyCode) {
        int bits = this.toBits(keyCode);
        synchronized (this) {
            this.keyStates &= ~bits;
        }
    }

    protected void showNotify() {
        this.shown = true;
    }

    private int toBits(int keyCode) {
        int bits;
        switch (keyCode) {
            case -6:
                return 2048;
            case -7:
                return 4096;
            case KEY_NUM5:
            case -5:
                return 16;
            case KEY_NUM0:
                return 128;
            case KEY_POUND:
                return 256;
            case KEY_STAR:
                return 512;
            case KEY_NUM7:
                return 1024;
            case KEY_NUM2:
            case -1:
                bits = 1;
                break;
            case KEY_NUM8:
            case -2:
                bits = 2;
                break;
            case KEY_NUM4:
            case -3:
                bits = 4;
                break;
            case KEY_NUM6:
            case -4:
                bits = 8;
                break;
            default:
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        bits = 1;
                        break;
                    case DOWN:
                        bits = 2;
                        break;
                    case LEFT:
                        bits = 4;
                        break;
                    case RIGHT:
                        bits = 8;
                        break;
                    case FIRE:
                        return 16;
                    default:
                        return 0;
                }
        }
        if (!this.landscape) {
            return bits;
        }
        // With the phone turned a quarter to the right, the keypad's up points right, right points
        // down, and so on.
        switch (bits) {
            case 1:
                return 8;
            case 8:
                return 2;
            case 2:
                return 4;
            default:
                return 1;
        }
    }
}
