import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound, music and vibration. Items: 0 the music, which plays the menu (0) or race (1) music
 * chosen by setMusic, 2 crash, 3 countdown beep, 4 GO, 5 checkpoint. Each item is a WAV file
 * played through MMAPI; a player is created on first use, or ahead of it by init and selectMusic.
 */
public final class Hud {
    private static final String[] FILES = {"/music_menu.wav", "/music_race.wav", "/crash.wav", "/beep.wav", "/go.wav", "/checkpoint.wav"};

    private Display display;
    private Player[] players;
    /** The music that item 0 plays: 0 menu, 1 race. */
    private int music;
    public boolean initialized;

    public Hud(GameMidlet midlet, Display display) {
        this.display = display;
        this.players = new Player[FILES.length];
    }

    public synchronized void init() {
        for (int i = 0; i < FILES.length; i++) {
            this.load(i);
        }
        this.initialized = true;
    }

    /** True for the music, which the music option gates; the others are effects. */
    public boolean isMusic(int item) {
        return item < 2;
    }

    public synchronized void play(int item) {
        if (item == 0) {
            this.stopMusic();
            item = this.music;
        }
        try {
            Player player = this.load(item);
            player.stop();
            player.setMediaTime(0L);
            player.setLoopCount(item < 2 ? -1 : 1);
            player.start();
        }
        catch (Exception ignored) {}
    }

    public void setMusic(int music) {
        this.music = music;
    }

    /** Chooses music set item (0 menu, 1 race) for item 0 and loads it. */
    public synchronized void selectMusic(int item) {
        this.music = item;
        this.load(item);
    }

    public synchronized void unload(int item) {
        this.close(item);
    }

    /** The players loop and end by themselves, so a frame has nothing to advance. */
    public void update(int delta) {
    }

    public void vibrate() {
        this.display.vibrate(200);
    }

    /** Stops the effects. */
    public synchronized void stopEffects() {
        for (int i = 2; i < FILES.length; i++) {
            this.stop(i);
        }
    }

    /** Stops the music. */
    public synchronized void stopMusic() {
        this.stop(0);
        this.stop(1);
    }

    /** Stops and releases everything. */
    public synchronized void release() {
        for (int i = 0; i < FILES.length; i++) {
            this.close(i);
        }
        this.initialized = false;
    }

    private Player load(int item) {
        if (this.players[item] == null) {
            try {
                this.players[item] = Manager.createPlayer(this.getClass().getResourceAsStream(FILES[item]), "audio/x-wav");
                this.players[item].realize();
                this.players[item].prefetch();
            }
            catch (Exception ignored) {}
        }
        return this.players[item];
    }

    private void stop(int item) {
        try {
            if (this.players[item] != null) {
                this.players[item].stop();
            }
        }
        catch (Exception ignored) {}
    }

    private void close(int item) {
        try {
            if (this.players[item] != null) {
                this.players[item].close();
            }
        }
        catch (Exception ignored) {}
        this.players[item] = null;
    }
}
