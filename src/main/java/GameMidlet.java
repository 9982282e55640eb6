/*
 * Runs a racing game on a MIDP device. The constructor shows the canvas and reads application
 * properties and the saved settings, then creates the sound player and the menu before it starts a
 * thread that drives the frame loop. The state field records which screen is showing: 0 is the
 * menu, 1 is a race, 2 is the garage, and -1 is used while views are swapped. The frame loop,
 * pauseRace, the sound toggles and playMusicWhenReady all read that field. Settings and the player
 * profile go to one record in the "JUICED" record store through a paired save and load. For
 * multiplayer, a Bluetooth stream is opened by hosting or joining, and syncState then exchanges
 * the race setup over it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMidlet extends MIDlet implements Runnable {
    /**
     * Fixed-point value of 0.5, which the frame-rate estimate in run adds after its division.
     */
    private static final int HALF_SCALE = FixedMath.fromFloat(0.5f);

    private Mascot3DManager renderer3D;
    private GameCanvas canvas;
    private Hud sounds;
    /**
     * Chooses the lap count and gameMode in startGame. When loadMode is 2 it comes from the
     * profile, and a client receives it from the host in syncState.
     */
    public int stageType;
    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean effectsEnabled;
    public int cameraMode;
    public String languageCode;
    public String message;
    public boolean useDefaultText;
    public boolean landscapeView;
    public int gameMode;
    public int fps;
    public int levelIndex;
    private boolean pauseRequested;
    public boolean reversed;
    /**
     * The value 2 switches startGame to settings taken from the profile and makes finishStage
     * record the result into the profile.
     */
    public int loadMode;
    public boolean viewChangeEnabled;
    public boolean hosting;
    public boolean swapSoftKeys;
    /**
     * Set by startHosting or startJoining and cleared by closeLink or by a failed syncState. Every
     * read and write helper goes through it.
     */
    private ByteStream link;
    public int alternateSelection;
    public long bluetoothTimeout;
    public BoardState playerProfile;
    public boolean legacySave;
    public boolean multiplayerEnabled;
    private String gameUuid;
    private MascotStageScreen garageView;
    private RaceScreen gameView;
    private Thread gameThread;
    private MatchScreen menuView;
    private boolean running;
    /**
     * Target milliseconds per frame. loadFrameRate sets it, and run sleeps away whatever part of
     * it a frame did not use.
     */
    private int frameInterval;
    /**
     * Screen state set through setScreen. It holds -1 between releasing one view and showing the
     * next.
     */
    private int state;
    private boolean paused;
    private int sleepMillis;
    private String mascotClassName;
    private long previousTime;
    private long currentTime;
    private long elapsedAccum;
    /**
     * Counts frames in run, so that fps is recalculated on every 20th frame.
     */
    private int frameCount;
    private int frameDelta;
    private boolean saveEnabled;
    private boolean timerRequested;
    private boolean timerRunning;
    private int stateTimer;
    /**
     * Stored one higher than the values passed to setGridSize or read from the profile, so
     * setGridSize(3, 5) gives gridWidth 6 and gridHeight 4.
     */
    private int gridWidth;
    private int gridHeight;
    private int selectedIndex;
    /**
     * The three peer values are filled only by syncState. getPeerCar and its siblings return them
     * when asked for received values.
     */
    private int peerCar;
    private int peerParts;
    private int peerColor;
    private int defaultCar;
    private int defaultParts;
    private int defaultColor;
    private int selectedSlot;

    public GameMidlet() {
        // The order of setup matters. The canvas is shown and painted first, and properties are
        // read before the save record so that multiplayerEnabled and the default view exist. The
        // stored landscape flag, when a save exists, then replaces the property value before the
        // canvas orientation is set.
        this.timerRequested = false;
        this.timerRunning = false;
        this.pauseRequested = false;
        this.saveEnabled = true;
        this.message = "";
        this.canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.playerProfile = new BoardState();
        this.readAppProperties();
        if (this.multiplayerEnabled) {
            // Multiplayer needs the Bluetooth API on the device
            try {
                Class.forName("javax.bluetooth.UUID");
            }
            catch (Throwable missingApi) {
                this.multiplayerEnabled = false;
            }
        }
        // When no save record exists, the defaults below apply. When one exists, loadSettings
        // fills these fields instead. Its boolean result is ignored, so if a read fails partway,
        // the fields already read keep their loaded values.
        if (this.hasSaveRecord()) {
            this.loadSettings();
        } else {
            this.soundEnabled = true;
            this.musicEnabled = true;
            this.effectsEnabled = true;
            this.cameraMode = 2;
            this.useDefaultText = true;
        }
        this.canvas.setLandscape(this.landscapeView);
        this.sounds = new Hud(this, Display.getDisplay(this));
        if (this.useDefaultText) {
            this.enableDefaultText();
        } else {
            this.setText(this.message);
        }
        // This runs after the sound player exists, because applyMenuSelection calls into it.
        this.applyMenuSelection(0, false);
        this.menuView = new MatchScreen(this, this.canvas, true);
        this.setScreen(0, this.menuView);
        this.loadFrameRate();
        this.startThread();
        this.menuView.onMidletEvent();
    }

    /**
     * Completes startup that needs the text and the 3D renderer. The renderer class is named by
     * the 3D_MANAGER_CLASSNAME property and is created by reflection. It is then sized to the
     * canvas and handed to the menu, after which sound 0 is played.
     */
    public final void initRenderer() {
        if (!TextResources.isLoaded()) {
            TextResources.load();
        }
        try {
            this.renderer3D = (Mascot3DManager)Class.forName(this.mascotClassName).newInstance();
        }
        catch (Exception ignored) {
        }
        this.renderer3D.setup(this, this.canvas.getScreenWidth(), this.canvas.getScreenHeight());
        this.menuView.layoutMascot(this.renderer3D, 3);
        this.paused = false;
        this.sleepMillis = 100;
        this.playSound(0);
    }

    /**
     * The game loop, which runs until stopThread clears running. Each pass measures the time since
     * the last frame and ticks the canvas with the current state. It then updates the sounds and
     * the music timer, and sleeps for whatever remains of frameInterval. Every Throwable from a
     * tick is caught, so one failing frame never ends the loop.
     */
    public final synchronized void run() {
        while (this.running) {
            long frameTime;
            this.frameCount++;
            this.currentTime = System.currentTimeMillis();
            this.frameDelta = (int)(this.currentTime - this.previousTime);
            if (!this.paused) {
                this.elapsedAccum += this.frameDelta;
                if (this.frameCount % 20 == 0) {
                    // Once every 20 frames, fps is set from a fixed constant divided by the
                    // average frame time of those frames, and the half value is added. The
                    // accumulator is then cleared so that the next 20 frames are measured fresh.
                    this.fps = HALF_SCALE + FixedMath.div(4096000, FixedMath.div(FixedMath.fromInt((int)this.elapsedAccum), FixedMath.fromInt(20)));
                    this.elapsedAccum = 0L;
                }
            }
            this.previousTime = this.currentTime;
            // The frame time in milliseconds, converted by the same fixed-point division, is the
            // delta passed to the canvas and the sounds.
            int deltaFixed = FixedMath.div(FixedMath.fromInt(this.frameDelta), 4096000);
            if (!this.paused) {
                try {
                    // pauseApp only raises this flag. The race is paused here on the loop thread,
                    // and only when a race screen is showing.
                    if (this.pauseRequested) {
                        this.pauseRequested = false;
                        if (this.state == 1 && this.gameView != null) {
                            this.gameView.pause();
                        }
                    }
                    this.canvas.tick(deltaFixed, this.state);
                    this.sounds.update(deltaFixed);
                    if (this.timerRunning) {
                        this.stateTimer += this.frameDelta;
                        if (this.stateTimer >= 1000) {
                            this.timerRunning = false;
                            this.playMusicWhenReady();
                        }
                    }
                    // requestTimer arms the timer, and it starts on the next frame. About 1000 ms
                    // of unpaused frames later, playMusicWhenReady runs once.
                    if (this.timerRequested) {
                        if (this.state == 1) {
                            // Music 1 is chosen during a race, and music 0 in every other state.
                            this.sounds.setMusic(1);
                        } else {
                            this.sounds.setMusic(0);
                        }
                        this.timerRequested = false;
                        this.stateTimer = 0;
                        this.timerRunning = true;
                    }
                }
                catch (OutOfMemoryError ignored) {}
                catch (Throwable ignored) {}
            }
            // Frame took the whole interval: go straight on to the next one
            if ((frameTime = System.currentTimeMillis() - this.currentTime) >= this.frameInterval && !this.paused) continue;
            try {
                if (this.paused) {
                    Thread.sleep(this.sleepMillis);
                    this.paused = false;
                    continue;
                }
                // A frame that finished early sleeps for the rest of the interval. For example,
                // with a 50 ms interval and a 12 ms frame it sleeps 38 ms.
                Thread.sleep(this.frameInterval - frameTime);
            }
            catch (InterruptedException ignored) {}
        }
    }

    public final void playSound(int index) {
        if (this.sounds == null) {
            return;
        }
        // -1 vibrates, and only when effects are on. Other indices go to
        // play: the effects need sound on, and the music needs music on.
        if (index == -1) {
            if (this.effectsEnabled) {
                this.sounds.vibrate();
                return;
            }
            return;
        }
        if (this.soundEnabled && !this.sounds.isMusic(index)) {
            this.sounds.play(index);
            return;
        }
        if (this.musicEnabled && this.sounds.isMusic(index)) {
            this.sounds.play(index);
        }
    }

    /**
     * Stores the code and passes it to the text tables. loadSettings checks
     * TextResources.isLanguageSet afterwards and falls back to "EN".
     */
    public final void setLanguage(String langCode) {
        this.languageCode = langCode;
        TextResources.setLanguage(this.languageCode);
    }

    /**
     * Replaces the menu with the garage view. The menu is released and the collector is run before
     * renderer slot 2 is unloaded and the garage is built, and setScreen then sets state 2.
     */
    public final void openGarage() {
        // State -1 keeps the game loop, pauseRace and the pause flag from treating the screen as
        // a race or a menu while views are swapped.
        this.state = -1;
        if (this.menuView != null) {
            this.menuView.release();
            this.menuView = null;
        }
        System.gc();
        this.renderer3D.unload(2);
        this.garageView = new MascotStageScreen(this, this.canvas, this.renderer3D);
        this.garageView.refresh();
        this.setScreen(2, this.garageView);
    }

    /**
     * Releases whichever garage or race view exists and builds a fresh menu. The career menu is
     * opened only when the return came from the garage.
     */
    public final void returnToMenu() {
        // This has to be captured before garageView is cleared below.
        boolean fromGarage = false;
        this.state = -1;
        if (this.garageView != null) {
            fromGarage = true;
            this.garageView.destroy();
            this.garageView = null;
        }
        if (this.gameView != null) {
            this.gameView.releaseResources();
            this.gameView = null;
        }
        System.gc();
        this.menuView = new MatchScreen(this, this.canvas, false);
        this.menuView.layoutMascot(this.renderer3D, 4);
        if (fromGarage) {
            this.menuView.showCareerMenu();
        }
        this.setScreen(0, this.menuView);
    }

    // Start a race from the current board selection
    public final void startGame() {
        // The packed choice and reverse flag are read before the menu is released and settings are
        // saved. In loadMode 2 the reverse flag is replaced from the profile.
        int metadata = this.playerProfile.getPackedChoice(this.levelIndex);
        boolean reversed = this.reversed;
        this.selectedIndex = this.levelIndex;
        this.state = -1;
        if (this.menuView != null) {
            this.menuView.release();
            this.menuView = null;
        }
        if (this.garageView != null) {
            this.garageView.destroy();
            this.garageView = null;
        }
        this.saveSettings();
        if (this.loadMode == 2) {
            this.stageType = this.playerProfile.getPattern(this.selectedIndex);
            this.gridWidth = this.playerProfile.getSide(this.selectedIndex) + 1;
            this.gridHeight = this.playerProfile.getKind(this.selectedIndex) + 1;
            reversed = this.playerProfile.isTargetKind(this.playerProfile.getRank(this.levelIndex));
            this.playerProfile.recordPlay();
        }
        int lapCount;
        // The stage type picks the laps and game mode. Types 1 and 7 give 1 lap in mode 1, type 2
        // gives 3 laps in mode 0, and type 3 gives 1 lap in mode 0. Type 4 gives 3 laps in mode 3,
        // type 5 gives 2 laps in mode 1, and every other type gives 3 laps in mode 1.
        switch (this.stageType) {
            case 1:
            case 7: {
                lapCount = 1;
                this.gameMode = 1;
                break;
            }
            case 2: {
                lapCount = 3;
                this.gameMode = 0;
                break;
            }
            case 3: {
                lapCount = 1;
                this.gameMode = 0;
                break;
            }
            case 4: {
                lapCount = 3;
                this.gameMode = 3;
                break;
            }
            case 5: {
                lapCount = 2;
                this.gameMode = 1;
                break;
            }
            default: {
                lapCount = 3;
                this.gameMode = 1;
            }
        }
        this.gameView = new RaceScreen(this, this.canvas, this.renderer3D, this.levelIndex, this.gridWidth, this.gridHeight, lapCount, this.gameMode, metadata, reversed, this.stageType, this.loadMode, this.selectedSlot, this.alternateSelection);
        this.setScreen(1, this.gameView);
        this.gameView.initialize();
    }

    /**
     * Ends a race and returns to the menu. The link is always closed first. Only when loadMode is
     * 2 is the outcome written to the profile: a stageType of 8 counts as a win, which records a
     * step and adds the level cost to the budget, and placeTile then runs for a win or a loss. The
     * result screen is skipped when silent is true.
     */
    public final void finishStage(int levelIndex, int stageType, int score, boolean silent) {
        int loadMode = this.loadMode == 2 ? 1 : 0;
        boolean won = stageType == 8;
        this.closeLink();
        if (loadMode != 0) {
            if (won) {
                this.playerProfile.recordStep();
                this.playerProfile.addBudget(this.playerProfile.getCost(levelIndex));
            }
            this.playerProfile.placeTile(levelIndex, won);
        }
        this.state = -1;
        if (this.gameView != null) {
            this.gameView.releaseResources();
            this.gameView = null;
        }
        System.gc();
        this.menuView = new MatchScreen(this, this.canvas, false);
        this.menuView.layoutMascot(this.renderer3D, 4);
        if (loadMode != 0 && !silent) {
            this.menuView.showLevelResult(won, levelIndex);
        }
        this.setScreen(0, this.menuView);
    }

    public final void stopMusic() {
        this.sounds.stopMusic();
    }

    public final void releaseSounds() {
        this.sounds.release();
    }

    public final void playMusicWhenReady() {
        if (this.state == 1 && this.gameView != null) {
            // During a race the press waits until the race view reports active; in other
            // states it fires at once.
            if (this.gameView.active) {
                this.playSound(0);
            }
        } else {
            this.playSound(0);
        }
    }

    /**
     * Reads from the current race view, so it may be called only while gameView exists.
     */
    public final int getTrack() {
        return this.gameView.playerIndex;
    }

    public final int getCourse() {
        return this.gameView.course;
    }

    public final void quit() {
        this.destroyApp(true);
    }

    /**
     * Opens the store without creating it. A missing store throws, and the exception is caught, so
     * the method returns false. The close in finally sits in its own try, because recordStore is
     * still null in that case.
     */
    public final boolean hasSaveRecord() {
        RecordStore recordStore = null;
        boolean found = false;
        try {
            recordStore = RecordStore.openRecordStore("JUICED", false);
            if (recordStore.getNumRecords() > 0) {
                found = true;
            }
        }
        catch (Exception ignored) {}
        finally {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ignored) {}
        }
        return found;
    }

    public final void setLandscapeView(boolean landscape) {
        this.landscapeView = landscape;
        this.canvas.setLandscape(this.landscapeView);
        this.saveSettings();
    }

    public final boolean isSupported() {
        return true;
    }

    /**
     * The setting is saved before it takes effect. Turning sound on plays effect 2 only while the
     * menu is showing, and turning it off stops the effects that are playing.
     */
    public final void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        this.saveSettings();
        if (this.soundEnabled) {
            if (this.state == 0) {
                this.playSound(2);
            }
        } else {
            this.sounds.stopEffects();
        }
    }

    public final void setMusicEnabled(boolean musicEnabled) {
        // The previous value is kept so that the menu music starts only on a change from off to
        // on, not when an already-enabled setting is set again.
        boolean wasEnabled = this.musicEnabled;
        this.musicEnabled = musicEnabled;
        this.saveSettings();
        if (this.musicEnabled) {
            if (!wasEnabled && this.state == 0) {
                this.playSound(0);
            }
        } else {
            this.sounds.stopMusic();
        }
    }

    public final void loadSounds() {
        if (!this.sounds.initialized) {
            this.sounds.init();
        }
    }

    public final void requestTimer() {
        this.timerRequested = true;
    }

    /**
     * A visible entry selects its music, and a hidden one unloads it. Index 0 is always handled.
     * Any other index is handled only while useDefaultText is set.
     */
    public final void applyMenuSelection(int selectedIndex, boolean visible) {
        if (selectedIndex == 0) {
            if (visible) {
                this.sounds.selectMusic(selectedIndex);
            } else {
                this.sounds.unload(selectedIndex);
            }
            return;
        }
        if (this.useDefaultText) {
            if (visible) {
                this.sounds.selectMusic(selectedIndex);
            } else {
                this.sounds.unload(selectedIndex);
            }
        }
    }

    public final void enableDefaultText() {
        this.useDefaultText = true;
    }

    public final void setText(String text) {
        this.useDefaultText = false;
        this.message = text;
    }

    public final void setEffectsEnabled(boolean effectsEnabled) {
        this.effectsEnabled = effectsEnabled;
        this.saveSettings();
    }

    /**
     * Builds a settings line from a label. The label is compared with the localized label strings
     * to choose the on/off or landscape/portrait word, and that word's text is formatted with the
     * label as argument 0. A label that matches none of them gets the off text. For example, the
     * sound label with sound enabled yields the on text filled with that label.
     */
    public final String localize(String baseText) {
        int textId;
        if (baseText.equals(TextResources.getString(TextResources.soundLabel))) {
            if (this.soundEnabled) {
                textId = TextResources.onText;
            } else {
                textId = TextResources.offText;
            }
        } else if (baseText.equals(TextResources.getString(TextResources.musicLabel))) {
            if (this.musicEnabled) {
                textId = TextResources.onText;
            } else {
                textId = TextResources.offText;
            }
        } else if (baseText.equals(TextResources.getString(TextResources.viewLabel))) {
            if (this.landscapeView) {
                textId = TextResources.landscapeText;
            } else {
                textId = TextResources.portraitText;
            }
        } else if (baseText.equals(TextResources.getString(TextResources.effectsLabel))) {
            if (this.effectsEnabled) {
                textId = TextResources.onText;
            } else {
                textId = TextResources.offText;
            }
        } else {
            textId = TextResources.offText;
        }
        TextResources.formatArgs[0] = baseText;
        return TextResources.format(TextResources.getString(textId), TextResources.formatArgs);
    }

    public final void pauseRace() {
        if (this.state == 1 && this.gameView != null) {
            this.gameView.pause();
        }
    }

    public final void startApp() {
    }

    /**
     * Only flags the pause. The loop thread acts on it on its next unpaused frame.
     */
    public final void pauseApp() {
        this.pauseRequested = true;
    }

    /**
     * Settings are saved and the sound and link are released before the optional full teardown.
     * notifyDestroyed is then called in every case.
     */
    public final void destroyApp(boolean releaseResources) {
        this.saveSettings();
        this.sounds.release();
        if (this.link != null) {
            this.link.release();
        }
        if (releaseResources) {
            this.releaseResources();
        }
        this.notifyDestroyed();
    }

    /**
     * stopThread only clears the running flag. The loop ends after its current pass, while the
     * views, renderer and canvas are released here.
     */
    private void releaseResources() {
        this.stopThread();
        if (this.gameView != null) {
            this.gameView.releaseResources();
            this.gameView = null;
        }
        if (this.menuView != null) {
            this.menuView.release();
            this.menuView = null;
        }
        if (this.garageView != null) {
            this.garageView.destroy();
            this.garageView = null;
        }
        if (this.renderer3D != null) {
            this.renderer3D.release();
            this.renderer3D = null;
        }
        if (this.canvas != null) {
            this.canvas.release();
            this.canvas = null;
        }
        System.gc();
    }

    private void startThread() {
        if (this.gameThread != null) {
            this.stopThread();
        }
        this.running = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    private void stopThread() {
        this.running = false;
        this.gameThread = null;
    }

    /**
     * The state is set before the screen is shown, so the loop and the toggles see the new state
     * as soon as the screen appears.
     */
    private void setScreen(int state, Renderable screen) {
        this.state = state;
        this.canvas.showScreen(screen);
    }

    /**
     * Serializes the settings and profile into one byte array. The whole store is then deleted and
     * recreated, so it always holds that single record. A store that does not exist yet is ignored
     * on delete. When saveEnabled is false, nothing is written and false is returned.
     */
    private boolean saveSettings() {
        if (!this.saveEnabled) {
            return false;
        }
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        boolean saved = false;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Field order here is the record layout and must stay identical to loadSettings: four
            // booleans, the camera mode, a presence flag plus an optional language, the
            // default-text flag, the message, then the profile. writeUTF throws on a null message,
            // and the catch turns that into a false return.
            dataOutputStream.writeBoolean(this.soundEnabled);
            dataOutputStream.writeBoolean(this.musicEnabled);
            dataOutputStream.writeBoolean(this.effectsEnabled);
            dataOutputStream.writeBoolean(this.landscapeView);
            dataOutputStream.writeInt(this.cameraMode);
            dataOutputStream.writeBoolean(this.languageCode != null);
            if (this.languageCode != null) {
                dataOutputStream.writeUTF(this.languageCode);
            }
            dataOutputStream.writeBoolean(this.useDefaultText);
            dataOutputStream.writeUTF(this.message);
            this.playerProfile.save(dataOutputStream);
            byte[] data = byteArrayOutputStream.toByteArray();
            try {
                RecordStore.deleteRecordStore("JUICED");
            }
            catch (RecordStoreNotFoundException ignored) {}
            recordStore = RecordStore.openRecordStore("JUICED", true);
            recordStore.addRecord(data, 0, data.length);
            saved = true;
        }
        catch (Exception ignored) {
            saved = false;
        }
        finally {
            try {
                byteArrayOutputStream.close();
            }
            catch (Exception ignored) {}
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ignored) {}
        }
        return saved;
    }

    /**
     * Reads the single record written by saveSettings. After the store is recreated, that record
     * has id 1. The fields are read in the same order they were written. Any failure, such as a
     * short or older record, is caught and returns false.
     */
    private boolean loadSettings() {
        RecordStore recordStore = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        boolean loaded = false;
        try {
            recordStore = RecordStore.openRecordStore("JUICED", false);
            byte[] data = recordStore.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            this.soundEnabled = dataInputStream.readBoolean();
            this.musicEnabled = dataInputStream.readBoolean();
            this.effectsEnabled = dataInputStream.readBoolean();
            this.landscapeView = dataInputStream.readBoolean();
            this.cameraMode = dataInputStream.readInt();
            if (dataInputStream.readBoolean()) {
                // With legacySave set, the stored language is read and discarded. This keeps the
                // stream aligned for the fields that follow without changing the current language.
                if (this.legacySave) {
                    dataInputStream.readUTF();
                } else {
                    this.setLanguage(dataInputStream.readUTF());
                    if (!TextResources.isLanguageSet()) {
                        this.setLanguage("EN");
                    }
                }
            }
            this.useDefaultText = dataInputStream.readBoolean();
            this.message = dataInputStream.readUTF();
            this.playerProfile.load(dataInputStream);
            loaded = true;
        }
        catch (Exception ignored) {
            loaded = false;
        }
        finally {
            try {
                byteArrayInputStream.close();
            }
            catch (Exception ignored) {}
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ignored) {}
        }
        return loaded;
    }

    /**
     * Reads Frame_Rate_Limit from the bundled properties text. A limit n gives frameInterval =
     * toInt(constant / n) milliseconds. A missing key, or a value that fails to parse or convert,
     * leaves the interval at 50.
     */
    private void loadFrameRate() {
        String[] raw = TextResources.loadLines("/properties.txt");
        String value = TextResources.findValue(raw, "Frame_Rate_Limit");
        if (value == null) {
            this.frameInterval = 50;
            return;
        }
        try {
            this.frameInterval = FixedMath.toInt(FixedMath.div(4096000, FixedMath.fromInt(Integer.parseInt(value))));
        }
        catch (Exception ignored) {
            this.frameInterval = 50;
        }
    }

    /**
     * Each application property is read in its own try, so one failing property never affects the
     * others. DEFAULT_VIEW_LANDSCAPE and VIEW_CHANGE_OPTION are true only for exactly "YES", and
     * Multiplayer is on only for exactly "On".
     */
    private void readAppProperties() {
        this.mascotClassName = null;
        try {
            this.mascotClassName = this.getAppProperty("3D_MANAGER_CLASSNAME");
        }
        catch (Exception ignored) {
        }
        try {
            String viewProp = this.getAppProperty("DEFAULT_VIEW_LANDSCAPE");
            if (viewProp != null) {
                this.landscapeView = viewProp.equals("YES");
            } else {
                this.landscapeView = false;
            }
        }
        catch (Exception ignored) {
            this.landscapeView = false;
        }
        try {
            String changeProp = this.getAppProperty("VIEW_CHANGE_OPTION");
            this.viewChangeEnabled = changeProp != null ? changeProp.equals("YES") : false;
        }
        catch (Exception ignored) {
            this.viewChangeEnabled = false;
        }
        try {
            this.gameUuid = this.getAppProperty("GAME_UUID");
            if (this.gameUuid == null) {
                // Fallback service identifier used when the GAME_UUID property is absent. Host and
                // client must use the same identifier.
                this.gameUuid = "c390ab69a3c510a58eee006057a46d29";
            }
        }
        catch (Exception ignored) {
            this.gameUuid = "c390ab69a3c510a58eee006057a46d29";
        }
        try {
            this.bluetoothTimeout = -1L;
            // A missing property makes parseLong throw, and an explicit -1 is also replaced. Both
            // cases end with 500.
            this.bluetoothTimeout = Long.parseLong(this.getAppProperty("BLUETOOTH_TIMEOUT"));
            if (this.bluetoothTimeout == -1L) {
                this.bluetoothTimeout = 500L;
            }
        }
        catch (Exception ignored) {
            this.bluetoothTimeout = 500L;
        }
        try {
            this.multiplayerEnabled = false;
            this.multiplayerEnabled = this.getAppProperty("Multiplayer").equals("On");
        }
        catch (Exception ignored) {
            this.multiplayerEnabled = false;
        }
    }

    /**
     * The parameters come height first, then width. Both are stored one higher.
     */
    public final void setGridSize(int gridHeight, int gridWidth) {
        this.gridWidth = gridWidth + 1;
        this.gridHeight = gridHeight + 1;
    }

    public final void setSelectedSlot(int selectedSlot, boolean primary) {
        if (primary) {
            this.selectedSlot = selectedSlot;
            // A primary selection is also the profile's selected car.
            this.playerProfile.selectedCar = this.selectedSlot;
        } else {
            this.alternateSelection = selectedSlot;
        }
    }

    public final int randomItem() {
        // Picks a random entry of randomValues by reducing a random int modulo the table length.
        return TextResources.randomValues[Math.abs(TextResources.random.nextInt()) % TextResources.randomValues.length];
    }

    public final void startHosting() {
        this.hosting = true;
        // The server side writes first in syncState and the client side reads first; hosting
        // selects which order is used.
        this.link = new BluetoothServer(this, this.gameUuid);
    }

    public final void startJoining() {
        this.hosting = false;
        // The client end of the link, which reads first in syncState.
        this.link = new BluetoothClient(this, this.gameUuid);
    }

    public final void closeLink() {
        try {
            if (this.link != null) {
                // Close and release each have their own try, so release still runs if close throws.
                // The stream is dropped in every case.
                try {
                    this.link.close();
                }
                catch (Exception ignored) {}
                try {
                    this.link.release();
                }
                catch (Exception ignored) {}
            }
        }
        catch (Exception ignored) {}
        this.link = null;
    }

    public final void setMenuItems(String[] menuItems) {
        this.menuView.setMenuItems(menuItems);
    }

    /**
     * Requires a link from startJoining or startHosting, because it dereferences the link
     * directly.
     */
    public final void connectTo(String hostName) {
        // Connecting to the named host runs the state exchange through syncState.
        this.link.connect(hostName);
    }

    /**
     * Called with the connection outcome. On success, the race setup is exchanged over the link
     * and the menu starts the race. On failure, the link is released and dropped.
     */
    public final void syncState(boolean connected) {
        if (connected) {
            try {
                if (this.hosting) {
                    this.writeInt(this.gridWidth);
                    this.writeInt(this.gridHeight);
                    this.writeBoolean(this.reversed);
                    this.writeInt(this.selectedSlot);
                    this.writeInt(this.playerProfile.getLevel(this.selectedSlot));
                    this.writeInt(this.playerProfile.getLimit(this.selectedSlot));
                    this.writeInt(this.stageType);
                    this.peerCar = this.readInt();
                    this.peerParts = this.readInt();
                    this.peerColor = this.readInt();
                } else {
                    this.gridWidth = this.readInt();
                    this.gridHeight = this.readInt();
                    this.reversed = this.readBoolean();
                    this.peerCar = this.readInt();
                    this.peerParts = this.readInt();
                    this.peerColor = this.readInt();
                    this.stageType = this.readInt();
                    this.writeInt(this.selectedSlot);
                    this.writeInt(this.playerProfile.getLevel(this.selectedSlot));
                    this.writeInt(this.playerProfile.getLimit(this.selectedSlot));
                }
                // The two sides exchange the same fields in mirrored order, and every read must
                // meet the matching write on the other device. The server sends its grid size,
                // reverse flag, slot, level, limit and stage type, then reads three ints into the
                // peer fields. This client reads them in that order, so its peer fields
                // receive the server's slot, level and limit. It then sends its own slot, level
                // and limit, which the server reads as its peer fields. Any I/O failure returns before
                // menuView.startRace().
                this.menuView.startRace();
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
        // A host whose connection failed just drops the link. A client first switches the menu to
        // its loading display.
        if (this.hosting) {
            this.link.release();
            this.link = null;
            return;
        }
        this.menuView.showLoading();
        this.link.release();
        this.link = null;
    }

    /**
     * Clears the profile, unloads renderer slot 2, and lays out the menu again with no renderer.
     */
    public final void resetProgress() {
        this.renderer3D.unload(2);
        this.playerProfile.reset();
        this.menuView.layoutMascot(null, 4);
    }

    /**
     * Does the same as playSound(-1): it vibrates only while effects are enabled.
     */
    public final void vibrate() {
        if (this.effectsEnabled) {
            this.sounds.vibrate();
        }
    }

    /**
     * Returns the value received from the other device in syncState when received is true, and the
     * local default otherwise. The two sibling getters below follow the same rule.
     */
    public final int getPeerCar(boolean received) {
        if (received) {
            return this.peerCar;
        }
        return this.defaultCar;
    }

    public final int getPeerParts(boolean received) {
        if (received) {
            return this.peerParts;
        }
        return this.defaultParts;
    }

    public final int getPeerColor(boolean received) {
        if (received) {
            return this.peerColor;
        }
        return this.defaultColor;
    }

    /**
     * The stream helpers below delegate to the open link and pass on its IOException. syncState
     * relies on them, and each needs a non-null link.
     */
    public final void writeInt(int value) throws IOException {
        this.link.writeInt(value);
    }

    public final int readInt() throws IOException {
        return this.link.readInt();
    }

    public final void writeBoolean(boolean value) throws IOException {
        this.link.writeBoolean(value);
    }

    public final boolean readBoolean() throws IOException {
        return this.link.readBoolean();
    }

    public final void writeBytes(byte[] buffer, int offset, int length) throws IOException {
        this.link.writeBytes(buffer, offset, length);
    }

    public final void readBytes(byte[] buffer, int offset, int length) throws IOException {
        this.link.readBytes(buffer, offset, length);
    }
}
