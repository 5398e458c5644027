/*
 * Runs a mobile racing game. The constructor shows the shared canvas, starts the frame thread and
 * settles the language, then initGame loads sound, screen and frame-rate settings, key bindings,
 * the saved account, career progress, best times and settings, raising a load percentage for the
 * intro as it goes. Each screen change releases the previous scene, builds the next one and hands
 * it to the canvas, whose updateScene the run loop calls at most once every 50 ms. Persistent data
 * lives in one record store per key, each holding one record: "0" settings, "1" account, "2" best
 * times, "3" career progress and "5" language, while "4" is only checked or cleared.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements Runnable {

    /**
     * Five sequences of eight steps each, whose entries all fall in 7..10, the action ids MENU_UP
     * through MENU_RIGHT.
     */
    public static final int secretSequences[][] = { { 7, 7, 8, 8, 7, 8, 7, 8 }, { 8, 8, 7, 7, 8, 7, 8, 7 }, { 7, 10, 8, 9, 7, 10, 8, 9 },
            { 7, 9, 8, 10, 7, 9, 8, 10 }, { 7, 7, 9, 9, 7, 7, 10, 10 } };
    /**
     * The game mode in which finishRace checks a finished race for a new best time.
     */
    private static final byte MODE_TIME = 0;
    /**
     * These three values index the second dimension of keys: 0 holds raw key codes, 1 holds Canvas
     * game actions and 2 holds GameCanvas key-state bit masks, which matchesKey tests bitwise.
     */
    private static final int KEY_TYPE_CODE = 0;
    private static final int KEY_TYPE_ACTION = 1;
    private static final int KEY_TYPE_MASK = 2;
    /**
     * Action ids 0..17 index the first dimension of keys and are produced from the names in
     * keymappings.txt by actionIdOf.
     */
    private static final byte GAME_UP = 0;
    private static final byte GAME_DOWN = 1;
    private static final byte GAME_LEFT = 2;
    private static final byte GAME_RIGHT = 3;
    private static final byte GAME_FIRE = 4;
    private static final byte GAME_LOOK_BEHIND = 5;
    private static final byte GAME_CHANGE_VIEW = 6;
    private static final byte MENU_UP = 7;
    private static final byte MENU_DOWN = 8;
    private static final byte MENU_LEFT = 9;
    private static final byte MENU_RIGHT = 10;
    private static final byte MENU_FIRE = 11;
    private static final byte MENU_LEFT_SOFTKEY = 12;
    private static final byte MENU_RIGHT_SOFTKEY = 13;
    private static final byte GAME_NOS_AND_LEFT = 14;
    private static final byte GAME_NOS_AND_RIGHT = 15;
    private static final byte GAME_BRAKE_AND_LEFT = 16;
    private static final byte GAME_BRAKE_AND_RIGHT = 17;
    /**
     * Value that keyCodeFromName returns for any name it does not know; getKeyLabel has no label
     * for it and returns null.
     */
    private static final int INVALID_KEY = -9999;
    // Actions listed in the help text, in display order
    private static final int[] KEY_LIST = { GAME_LEFT, GAME_RIGHT, GAME_DOWN, GAME_FIRE, GAME_CHANGE_VIEW, GAME_LOOK_BEHIND,
            GAME_NOS_AND_LEFT, GAME_NOS_AND_RIGHT, GAME_BRAKE_AND_LEFT, GAME_BRAKE_AND_RIGHT };
    /**
     * The race scene. Its replay and skipStats flags decide how finishRace and showMenu treat the
     * race that has just ended.
     */
    private GameWorld raceScreen;
    public ScoreCounter account;
    public GameProgress progress;
    /**
     * Scene references are kept so that later transitions can release them and so that startApp
     * can check which of them matches the canvas scene.
     */
    private BoardScreen garageScreen;
    private GameMenuScreen menuScreen;
    private IntroScene introScene;
    private MenuScreen languageScreen;
    private LetterWheelForm nameEntryScreen;
    private GameScreen gameCanvas;
    /**
     * Created in initGame. playEvent, stopSounds and stopMusic use it without a null check, so
     * they need initGame to have run.
     */
    private SoundManager audioManager;
    /**
     * run loops while this is non-null, so stopGameThread ends the loop after the pass in
     * progress.
     */
    private Thread gameThread = null;
    private Image backgroundImage;
    /**
     * Opened and closed within each record helper call, so no store stays open between calls.
     */
    private RecordStore recordStore = null;
    private RecordEnumeration recordEnumeration = null;
    public String languageCode = null;
    /**
     * keys[action][source] is the array of bound values for one action id and one KEY_TYPE_*
     * source.
     */
    private int keys[][][];
    /**
     * Four best-time slots, two per track (see finishRace), where 0 means empty; bestNames holds
     * the name for the same index.
     */
    public int bestTimes[];
    public String bestNames[];
    public String helpLines[];
    /**
     * Written and read only through the settings record; defaults to 0 when no record exists.
     */
    public float soundVolume;
    /**
     * Frames per second, recomputed every 20 frames in run.
     */
    public float fps;
    /**
     * Milliseconds summed across frames since the last fps update.
     */
    private long frameTimeAccum;
    private long currentTime;
    private long lastTime;
    /**
     * Milliseconds from Sound_Pause. When it is above 0, requestBackgroundPause makes run sleep
     * this long once instead of updating.
     */
    private long pauseDelay;
    /**
     * Milliseconds per frame derived from FPS_Limit in loadFpsLimit.
     */
    public int frameDelay;
    private int frameCount;
    public int languageIndex;
    /**
     * Best-time index chosen by finishRace and used by setBestName once the name is entered.
     */
    private int selectedSlot;
    /**
     * Stays -1 unless properties.txt gives a positive value; passed to the canvas in initGame.
     */
    private int screenWidth;
    private int screenHeight;
    public int selectedCar;
    public int loadProgress;
    public boolean vibrationSupported;
    public boolean soundSupported;
    public boolean networkSupported;
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrateOn;
    private boolean raceWon;
    public boolean trainingMode;
    /**
     * These flags are flipped by toggleOption ids 1..4. The first three are passed to every
     * GameWorld, while instantWin is only read through getOption.
     */
    private boolean noTimeLimit;
    private boolean noDamage;
    private boolean infiniteNitro;
    private boolean instantWin;
    /**
     * Set by finishRace only for the race whose win first reaches the max stage, then passed to
     * the career result view.
     */
    private boolean careerCompleted;
    private boolean pauseRequested;
    public boolean letterboxView;
    /**
     * True once record "3" existed at start-up or a saved race was resumed; destroyApp writes
     * record "3" only when it is set.
     */
    private boolean hasSavedSession;
    /**
     * True from building a race until finishTransition ends, so that pauseApp schedules a resume
     * instead of pausing a half-built race.
     */
    private boolean transitioning;

    public GameMidlet() {
        loadProgress = 0;
        hasSavedSession = false;
        // The canvas is shown and painted synchronously before any loading, so the screen is not
        // blank while resources load.
        gameCanvas = new GameScreen(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
        // The thread starts before any scene exists; run skips updateScene while the canvas scene
        // is null.
        startGameThread();
        try {
            // When the property is missing, lang is null and equalsIgnoreCase throws, which the
            // empty catch absorbs, leaving languageCode null. Each row's column 1 is compared
            // ignoring case, and the last matching row wins.
            String lang = getAppProperty("UNITYFORCELANGUAGE");
            for (int i = 0; i < MenuScreen.texts.length; i++) {
                if (lang.equalsIgnoreCase(MenuScreen.texts[i][1])) {
                    languageCode = lang.toUpperCase();
                    languageIndex = i;
                }
            }

        } catch (Exception exception) {
        }
        boolean restoreLang = false;
        // Record "5" holds a single byte, the language index that destroyApp saves when the
        // language was not forced.
        if (languageCode == null && hasRecord("5")) {
            restoreLang = true;
            languageIndex = loadRecord("5")[0];
        }
        // With neither a forced nor a saved language, the player picks one on the language screen;
        // restartWithLanguage repeats the steps of the else branch.
        if (languageCode == null && !restoreLang) {
            showLanguageScreen();
        } else {
            showIntro();
            setProgress(20);
            // The language is loaded before initGame because initGame builds help lines and
            // prompts from GameResources texts.
            GameResources.loadLanguage(languageIndex);
            setProgress(30);
            initGame();
        }
    }

    public final void initGame() {
        // Each loading step is followed by setProgress, so the intro bar moves through 40..90 and
        // reaches 100 only when the intro starts.
        loadSoundProperties();
        setProgress(40);
        audioManager = new SoundManager(this);
        setProgress(50);
        GameResources.loadDigits();
        setProgress(60);
        // The screen size must be read before setSize; -1 is passed on when properties.txt gives
        // no positive value.
        loadScreenSize();
        gameCanvas.setSize(screenWidth, screenHeight);
        setProgress(70);
        loadFpsLimit();
        setProgress(73);
        loadKeyMappings();
        // The help text needs the key bindings loaded first. Its width is the canvas width less
        // 10, capped at 166: a 176-pixel canvas gives 166, and a 128-pixel canvas gives 118.
        helpLines = buildHelpLines(Math.min(gameCanvas.width - 10, 166));
        setProgress(80);
        // All five options start off on every initialisation, so the account and progress below
        // are loaded unmodified.
        trainingMode = false;
        noTimeLimit = false;
        noDamage = false;
        infiniteNitro = false;
        instantWin = false;
        account = new ScoreCounter();
        account.setInfinite(trainingMode);
        // The count before the saved record is loaded is kept so that updateVisibleParts receives
        // both the old and the new count.
        int oldCount = account.count;
        if (hasRecord("1"))
            account.load(loadRecord("1"));
        GameResources.updateVisibleParts(GameResources.models[2], account.count, oldCount, false);
        progress = new GameProgress();
        progress.setUnlockAll(trainingMode);
        if (hasRecord("3")) {
            // A stored progress record marks a saved session, which keeps destroyApp writing
            // record "3" on exit.
            hasSavedSession = true;
            progress.load(loadRecord("3"));
        }
        loadScores();
        setProgress(90);
        // Each platform flag is true only when the property equals "Y" exactly. A missing property
        // throws inside equals and is caught as false.
        try {
            soundSupported = getAppProperty("Sound-support").equals("Y");
        } catch (Exception exception) {
            soundSupported = false;
        }
        try {
            vibrationSupported = getAppProperty("Vibration").equals("Y");
        } catch (Exception exception) {
            vibrationSupported = false;
        }
        try {
            networkSupported = getAppProperty("Network-support").equals("Y");
        } catch (Exception exception) {
            networkSupported = false;
        }
        try {
            letterboxView = getAppProperty("Letterbox-view").equals("Y");
        } catch (Exception exception) {
            letterboxView = false;
        }
        // A settings record overrides every default. Otherwise sound follows "Sound-default",
        // music follows sound, vibration is on and the volume is 0.
        if (hasRecord("0")) {
            loadSettings(loadRecord("0"));
        } else {
            try {
                soundOn = getAppProperty("Sound-default").equals("On");
            } catch (Exception exception) {
                soundOn = false;
            }
            musicOn = soundOn;
            vibrateOn = true;
            soundVolume = 0.0F;
        }
        // Only when an intro scene exists does the bar reach 100 and the intro start playing.
        if (introScene != null) {
            setProgress(100);
            introScene.startIntro();
        }
        selectedCar = 2;
    }

    /**
     * repaint followed by serviceRepaints paints at once, so the load bar updates even though
     * loading blocks the calling thread.
     */
    public final void setProgress(int p) {
        if (introScene != null && gameCanvas.scene instanceof IntroScene)
            introScene.loadProgress = loadProgress;
        loadProgress = p;
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
    }

    /**
     * Runs the same sequence as the constructor's else branch, using the index the caller chose.
     */
    public final void restartWithLanguage(int languageIdx) {
        languageIndex = languageIdx;
        showIntro();
        setProgress(20);
        GameResources.loadLanguage(languageIndex);
        setProgress(30);
        initGame();
    }

    public final void showLanguageScreen() {
        languageScreen = new MenuScreen(this, gameCanvas);
        gameCanvas.setScene(languageScreen);
    }

    public final void showIntro() {
        // The language screen is destroyed and memory collected before the intro is built, so both
        // are never held at once.
        if (languageScreen != null) {
            languageScreen.destroy();
            languageScreen = null;
            Runtime.getRuntime().gc();
        }
        introScene = new IntroScene(this, gameCanvas);
        gameCanvas.setScene(introScene);
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
        // The canvas loop starts only once the intro is its scene.
        gameCanvas.startLoop();
    }

    public final void showGarage() {
        // The menu is stopped and disposed before the garage is created; the garage receives the
        // account count and the shared background image.
        if (menuScreen != null) {
            menuScreen.stop();
            menuScreen.dispose();
            menuScreen = null;
            Runtime.getRuntime().gc();
        }
        garageScreen = new BoardScreen(this, gameCanvas, account.count, backgroundImage);
        gameCanvas.setScene(garageScreen);
    }

    public final void backToMenu() {
        showMenu(backgroundImage);
    }

    public final void finishRace(boolean won, int prize, int trackNumber, int time, byte gameMode) {
        // raceWon and careerCompleted are kept in fields because showMenu, reached later through
        // backToMenu or setBestName, passes them to the career result.
        raceWon = won;
        account.add(prize);
        boolean quickRace = raceScreen.skipStats;
        boolean reachedMaxBefore = progress.isMaxStage();
        careerCompleted = false;
        // Switches the music back before the menu returns, whichever branch below runs.
        audioManager.loadIntroMusic();
        // Progress is updated and saved only for career races. A quick race (skipStats) only adds
        // the prize.
        if (!quickRace)
            progress.updateCurrent();
        if (won && !quickRace) {
            progress.advance();
            // careerCompleted is set only when this finish is the one that reaches the max stage.
            if (!reachedMaxBefore && progress.isMaxStage())
                careerCompleted = true;
        }
        if (!quickRace) {
            saveRecord("1", account.save());
            saveRecord("3", progress.save());
        }
        // Two best-time slots per track, the second chosen by reversed. bestTimes has 4 entries,
        // so trackNumber is 1 or 2: track 2 with the second slot gives index 3.
        int slotIndex = (trackNumber - 1) * 2;
        // raceScreen.reversed selects the second slot of the track.
        if (raceScreen.reversed)
            slotIndex++;
        selectedSlot = slotIndex;
        // A time of 0 never counts. Example: a time of 5000 against a best of 6000 replaces it;
        // against an empty slot (0), any non-zero time does. The new time lives only in memory
        // until saveScores runs in destroyApp.
        if (gameMode == MODE_TIME && (time < bestTimes[slotIndex] || bestTimes[slotIndex] == 0) && time != 0) {
            bestTimes[slotIndex] = time;
            // The race is stopped but still referenced, so showMenu can read its flags and dispose
            // of it after the name is entered.
            raceScreen.stop();
            showNameEntry();
        } else {
            backToMenu();
        }
    }

    public final void showNameEntry() {
        // The name-entry scene is created with prompt text 83 and reports back through
        // setBestName.
        nameEntryScreen = new LetterWheelForm(this, gameCanvas, GameResources.getText(83));
        gameCanvas.setScene(nameEntryScreen);
    }

    public final void setBestName(String n) {
        // Pairs the entered name with the slot that finishRace chose, then returns to the menu
        // with the stored background.
        bestNames[selectedSlot] = n;
        backToMenu();
    }

    public final void showMenu(Image background) {
        // The origin flags are computed first because the releases below clear the scene
        // references that the checks depend on.
        boolean fromRace = false;
        boolean fromCareer = false;
        boolean fromGarage = gameCanvas.scene instanceof BoardScreen;
        // A quick race counts whether the menu is reached straight from the race or from the name
        // entry that followed it.
        boolean fromQuickRace = (gameCanvas.scene instanceof GameWorld && raceScreen != null && raceScreen.skipStats)
                || (gameCanvas.scene instanceof LetterWheelForm && raceScreen != null && raceScreen.skipStats);
        // The background is stored so that backToMenu and the race scenes can reuse it.
        backgroundImage = background;
        if (introScene != null) {
            introScene.stop();
            introScene.release();
            introScene = null;
            Runtime.getRuntime().gc();
        }
        if (nameEntryScreen != null) {
            nameEntryScreen.release();
            nameEntryScreen = null;
            Runtime.getRuntime().gc();
        }
        if (garageScreen != null) {
            garageScreen.release();
            garageScreen = null;
            Runtime.getRuntime().gc();
        }
        if (raceScreen != null) {
            // A career race, neither the demo replay started by startReplay nor a quick race, shows
            // the career result.
            fromRace = !raceScreen.replay;
            fromCareer = !raceScreen.replay && !raceScreen.skipStats;
            raceScreen.dispose();
            raceScreen = null;
            Runtime.getRuntime().gc();
            // Event 3 is the same event that setMusicOn replays while the menu is current.
            if (fromRace)
                playEvent((byte) 3);
        }
        menuScreen = new GameMenuScreen(this, gameCanvas, background);
        // Only one sub-view is opened. The career result has priority over the garage and quick
        // race cases.
        if (fromCareer)
            menuScreen.showCareerResult(raceWon, careerCompleted);
        else if (fromGarage)
            menuScreen.showCareerMenu();
        else if (fromQuickRace)
            menuScreen.showSingleRaceMenu();
        gameCanvas.setScene(menuScreen);
    }

    public final void startRace(byte stageId, byte opponentModel, byte playerModel) {
        // Other screens are released and memory collected before the race scene is allocated.
        releaseScreens();
        raceScreen = new GameWorld(this, gameCanvas, backgroundImage, keys, account.count, playerModel, opponentModel, stageId, false, true, noDamage, noTimeLimit, infiniteNitro);
        gameCanvas.setScene(raceScreen);
        // Set before the music loads, so a pauseApp during loading schedules a resume rather than
        // opening the race menu.
        transitioning = true;
        audioManager.loadGameMusic();
        finishTransition();
    }

    public final void startDefaultRace() {
        releaseScreens();
        // The same as startRace, with stage, opponent and player model ids all 0.
        raceScreen = new GameWorld(this, gameCanvas, backgroundImage, keys, account.count, (byte) 0, (byte) 0, (byte) 0, false, true, noDamage, noTimeLimit, infiniteNitro);
        gameCanvas.setScene(raceScreen);
        transitioning = true;
        audioManager.loadGameMusic();
        finishTransition();
    }

    public final void startReplay() {
        // Unlike the other race starts, no game music is loaded. The stage comes from
        // progress.computeIndex, and the replay flag is passed as true.
        releaseScreens();
        raceScreen = new GameWorld(this, gameCanvas, backgroundImage, keys, account.count, (byte) 2, (byte) 1,
                progress.computeIndex((byte) 3, 0, (byte) 0), true, false, noDamage, noTimeLimit, infiniteNitro);
        gameCanvas.setScene(raceScreen);
        transitioning = true;
        finishTransition();
    }

    public final void releaseScreens() {
        // Only garage, race and menu scenes are released here; intro and name-entry scenes are
        // left as they are.
        if (garageScreen != null) {
            garageScreen.release();
            garageScreen = null;
        }
        if (raceScreen != null) {
            raceScreen.dispose();
            raceScreen = null;
        }
        if (menuScreen != null) {
            menuScreen.dispose();
            menuScreen = null;
        }
        Runtime.getRuntime().gc();
    }

    public final void resumeSavedRace() {
        // Set before anything else, so destroyApp will save record "3" from now on.
        hasSavedSession = true;
        releaseScreens();
        // Progress is written here only when no slot-3 save exists yet and training, no time
        // limit, no damage and infinite nitro are off.
        if (!hasPendingSave() && canAutoSave()) {
            saveRecord("1", account.save());
            saveRecord("3", progress.save());
        }
        // The opponent group and stage are taken from the saved career progress.
        raceScreen = new GameWorld(this, gameCanvas, backgroundImage, keys, account.count, (byte) 2,
                progress.getCursorGroup(), progress.getCurrentStage(), false, false, noDamage, noTimeLimit, infiniteNitro);
        gameCanvas.setScene(raceScreen);
        transitioning = true;
        audioManager.loadGameMusic();
        finishTransition();
    }

    public final void requestBackgroundPause() {
        // The flag is set only during a race and only with a Sound_Pause delay configured; run
        // clears it after sleeping once.
        if (gameCanvas.scene instanceof GameWorld && pauseDelay > 0L) {
            pauseRequested = true;
            return;
        }
    }

    public final void run() {
        // Read once when the loop starts, so frames are never spaced under 50 ms and later changes
        // to frameDelay have no effect on this loop.
        long minimumFrame = Math.max(50, frameDelay);
        while (gameThread != null) {
            if (!pauseRequested) {
                frameCount++;
                currentTime = System.currentTimeMillis();
                frameTimeAccum += currentTime - lastTime;
                // Every 20 frames, fps is 20000 divided by the summed milliseconds, plus 0.5: 20
                // frames over 1000 ms give 20.5.
                if (frameCount % 20 == 0) {
                    fps = 20000F / frameTimeAccum + 0.5F;
                    frameTimeAccum = 0L;
                }
                lastTime = currentTime;
            }
            if (gameCanvas.scene != null && !pauseRequested) {
                try {
                    // Any Throwable from a scene update is swallowed, so a failing frame does not
                    // end the thread.
                    gameCanvas.updateScene();
                } catch (Throwable exception) {
                }
            }
            long elapsed;
            // When the frame already took at least minimumFrame, the loop goes on without
            // sleeping.
            if ((elapsed = System.currentTimeMillis() - currentTime) >= minimumFrame && !pauseRequested) {
                continue;
            }
            try {
                if (pauseRequested) {
                    // A requested pause replaces the next update with a single sleep of
                    // pauseDelay, after which normal frames resume.
                    Thread.sleep(pauseDelay);
                    pauseRequested = false;
                    continue;
                }
                // Sleeps the rest of the frame: with minimumFrame 50 and an update taking 30 ms,
                // it sleeps 20 ms.
                Thread.sleep(minimumFrame - elapsed);
            } catch (InterruptedException exception) {
            }
        }
    }

    public final String getVersionString() {
        // Returns text 43 followed by the MIDlet-Version property, or null when either lookup
        // throws.
        String result = null;
        try {
            result = GameResources.formatText("{0}{1}", (new Object[] { GameResources.getText(43), getAppProperty("MIDlet-Version") }));
        } catch (Exception exception) {
        }
        return result;
    }

    public final void quit() {
        // Passing true makes destroyApp run shutdown after saving.
        destroyApp(true);
    }

    public final void playEvent(byte eventIndex) {
        // Event -1 is vibration. Intro-type events are gated by musicOn and all others by soundOn,
        // and each kind also needs its platform support flag.
        if (eventIndex == -1) {
            if (!vibrateOn || !vibrationSupported)
                return;
            audioManager.vibrate();
        } else if (audioManager.isIntro(eventIndex)) {
            if (!musicOn || !soundSupported)
                return;
            audioManager.playSound(eventIndex);
        } else {
            if (!soundOn || !soundSupported)
                return;
            audioManager.playSound(eventIndex);
        }
    }

    public final void stopSounds() {
        audioManager.rewindAll();
    }

    public final void stopMusic() {
        audioManager.rewindMusic();
    }

    public final void setSoundOn(boolean sfxEnabled) {
        // Turning sound off rewinds all sounds; turning it on plays the collision sound once.
        soundOn = sfxEnabled;
        if (!soundOn) {
            stopSounds();
        } else {
            audioManager.playCollision();
        }
    }

    public final void setMusicOn(boolean musicEnabled) {
        musicOn = musicEnabled;
        // Turning music on restarts event 3 at once only while the menu is the current scene.
        if (!musicOn) {
            stopMusic();
        } else if (gameCanvas.scene instanceof GameMenuScreen) {
            playEvent((byte) 3);
        }
    }

    public final void setVibrateOn(boolean enabled) {
        vibrateOn = enabled;
        // Turning vibration on vibrates once through playEvent, which still needs
        // vibrationSupported.
        if (vibrateOn)
            playEvent((byte) -1);
    }

    public final boolean hasSlotFour() {
        // hasRecord opens the store with creation enabled, so checking a key also creates its
        // empty store.
        return hasRecord("4");
    }

    public final boolean hasSlotThree() {
        return hasRecord("3");
    }

    public final boolean hasPendingSave() {
        // Training counts as a pending save, so resumeSavedRace never writes records while
        // training is on.
        if (trainingMode || hasSlotThree()) {
            return true;
        }
        return false;
    }

    /**
     * Progress is persisted only while training, no time limit, no damage and infinite nitro are
     * off.
     */
    public final boolean canAutoSave() {
        if (!trainingMode && !noTimeLimit && !noDamage && !infiniteNitro) {
            return true;
        }
        return false;
    }

    public final void clearSlotThree() {
        // Deletes every record in store "3"; the store itself remains.
        clearRecord("3");
    }

    public final void toggleOption(int id) {
        switch (id) {
            case 0:
                // Entering training saves the real account and progress before setInfinite and
                // setUnlockAll replace them. Leaving it reloads both from records "1" and "3",
                // with the same updateVisibleParts call as initGame. Unknown ids change nothing.
                trainingMode = !trainingMode;
                if (trainingMode) {
                    saveRecord("1", account.save());
                    saveRecord("3", progress.save());
                }
                account.setInfinite(trainingMode);
                progress.setUnlockAll(trainingMode);
                if (!trainingMode) {
                    int oldCount = account.count;
                    if (hasRecord("1"))
                        account.load(loadRecord("1"));
                    GameResources.updateVisibleParts(GameResources.models[2], account.count, oldCount, false);
                    if (hasRecord("3"))
                        progress.load(loadRecord("3"));
                }
                break;
            case 1:
                noTimeLimit = !noTimeLimit;
                break;
            case 2:
                noDamage = !noDamage;
                break;
            case 3:
                infiniteNitro = !infiniteNitro;
                break;
            case 4:
                instantWin = !instantWin;
                break;
        }
    }

    /**
     * Any id outside 0..3 returns instantWin.
     */
    public final boolean getOption(int id) {
        switch (id) {
            case 0:
                return trainingMode;
            case 1:
                return noTimeLimit;
            case 2:
                return noDamage;
            case 3:
                return infiniteNitro;
        }
        return instantWin;
    }

    public final void refreshHelpLines() {
        // Rebuilds the help text using the current canvas width and the current texts and
        // bindings.
        helpLines = buildHelpLines(Math.min(gameCanvas.width - 10, 166));
    }

    private void loadSettings(byte data[]) {
        // Reads a float and then three booleans, in the same order saveSettings writes them. On
        // missing or short data the exception is caught, and the fields read before it keep their
        // new values.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            soundVolume = dis.readFloat();
            soundOn = dis.readBoolean();
            musicOn = dis.readBoolean();
            vibrateOn = dis.readBoolean();
            bais.close();
            bais = null;
        } catch (Exception exception) {
        }
        Runtime.getRuntime().gc();
    }

    private byte[] saveSettings() {
        // Returns null when writing fails.
        byte data[] = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeFloat(soundVolume);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(vibrateOn);
            data = baos.toByteArray();
            baos.close();
            baos = null;
        } catch (Exception exception) {
        }
        Runtime.getRuntime().gc();
        return data;
    }

    private void shutdown() {
        // The thread is stopped first so that run stops calling updateScene on scenes that are
        // about to be released.
        stopGameThread();
        if (audioManager != null) {
            stopSounds();
        }
        if (raceScreen != null) {
            raceScreen.dispose();
        }
        if (garageScreen != null) {
            garageScreen.release();
        }
        if (menuScreen != null) {
            menuScreen.dispose();
        }
        if (introScene != null) {
            introScene.release();
        }
        if (progress != null) {
            progress.releaseBuffers();
        }
        if (gameCanvas != null) {
            gameCanvas.release();
        }
        GameResources.clearCaches();
        progress = null;
        account = null;
        raceScreen = null;
        garageScreen = null;
        menuScreen = null;
        introScene = null;
        gameCanvas = null;
        // Audio is released last, after stopSounds and after every scene has been released.
        if (audioManager != null) {
            audioManager.release();
            audioManager = null;
        }
        backgroundImage = null;
        Runtime.getRuntime().gc();
    }

    private void openRecordStore(String key) throws Exception {
        // The create flag is true, so a missing store is created rather than reported.
        recordStore = RecordStore.openRecordStore(key, true);
    }

    private void closeRecordStore() throws Exception {
        recordStore.closeRecordStore();
        recordEnumeration = null;
        recordStore = null;
    }

    private void loadScores() {
        // Four ints followed by four UTF strings, matching saveScores. Without a record, times
        // stay 0 and names become "".
        bestTimes = new int[4];
        bestNames = new String[4];
        if (hasRecord("2")) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(loadRecord("2"));
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < bestTimes.length; i++)
                    bestTimes[i] = dis.readInt();
                for (int i = 0; i < bestNames.length; i++)
                    bestNames[i] = dis.readUTF();
                bais.close();
                bais = null;
            } catch (Exception exception) {
            }
            Runtime.getRuntime().gc();
        } else {
            for (int i = 0; i < bestNames.length; i++)
                bestNames[i] = "";

        }
    }

    private void saveScores() {
        // Writes the four times and then the four names, in the order loadScores reads them.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < bestTimes.length; i++)
                dos.writeInt(bestTimes[i]);

            for (int i = 0; i < bestNames.length; i++)
                dos.writeUTF(bestNames[i]);

            saveRecord("2", baos.toByteArray());
            baos.close();
            baos = null;
        } catch (Exception exception) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Each line of keymappings.txt has the form "ActionName: KEY;KEY;...", with the keys spread
     * over the three source arrays of that action.
     */
    private void loadKeyMappings() {
        Vector outputList = new Vector();
        String temp = "";
        // Every action starts with three empty arrays, so matchesKey returns false for actions
        // that the file does not mention.
        keys = new int[18][3][0];
        try {
            InputStream is = getClass().getResourceAsStream("/keymappings.txt");
            int read = is.read();
            for (char ch = (char) read; read != -1; ch = (char) read) {
                if (ch == '\n') {
                    outputList.addElement(temp);
                    temp = "";
                } else {
                    temp += ch;
                }
                read = is.read();
            }

            outputList.addElement(temp);
            is.close();
            is = null;
        } catch (Exception exception) {
        }
        for (int i = 0; i < outputList.size(); i++) {
            int n = 0;
            Vector list1 = new Vector();
            Vector list2 = new Vector();
            Vector list3 = new Vector();
            String str = (String) outputList.elementAt(i);
            int index = str.indexOf(":");
            // A line without a colon ends parsing entirely, so no line after it is read; an empty
            // text after the final newline ends it the same way.
            if (index == -1)
                return;
            int end;
            int type = actionIdOf(str.substring(0, index));
            // Key names start two characters after the colon, so "Game_LEFT: LEFT;KEY_NUM4" yields
            // LEFT as its first key.
            n = (index + 1) + 1;
            if ((end = str.indexOf(";", n)) != -1) {
                do {
                    String key = str.substring(n, end).trim();
                    int keyType;
                    // Names that are neither masks nor game actions go to the code list; unknown
                    // ones become INVALID_KEY there.
                    if ((keyType = actionTypeOf(key)) == KEY_TYPE_CODE) {
                        list1.addElement(key);
                    } else if (keyType == KEY_TYPE_ACTION) {
                        list2.addElement(key);
                    } else {
                        list3.addElement(key);
                    }
                    n = end + 1;
                } while ((end = str.indexOf(";", n)) != -1);
                n++;
            }
            String key = str.substring(n, str.length()).trim();
            int keyType;
            if ((keyType = actionTypeOf(key)) == KEY_TYPE_CODE) {
                list1.addElement(key);
            } else if (keyType == KEY_TYPE_ACTION) {
                list2.addElement(key);
            } else {
                list3.addElement(key);
            }
            // Source 0 takes the code list, 1 the action list and 2 the mask list. A later line
            // for the same action replaces its arrays.
            for (int source = 0; source < 3; source++) {
                Vector list = source != 0 ? source != 1 ? list3 : list2 : list1;
                keys[type][source] = new int[list.size()];
                for (int keyIndex = 0; keyIndex < list.size(); keyIndex++)
                    keys[type][source][keyIndex] = keyCodeFromName((String) list.elementAt(keyIndex));

            }
        }
    }

    private int keyCodeFromName(String str) {
        // The *_PRESSED names map to GameCanvas bit flags, the bare direction and GAME_ names map
        // to Canvas game actions, and the KEY_ names map to key codes; the two softkeys map to the
        // fixed codes -6 and -7.
        if (str.equals("UP_PRESSED"))
            return GameCanvas.UP_PRESSED;
        if (str.equals("DOWN_PRESSED"))
            return GameCanvas.DOWN_PRESSED;
        if (str.equals("LEFT_PRESSED"))
            return GameCanvas.LEFT_PRESSED;
        if (str.equals("RIGHT_PRESSED"))
            return GameCanvas.RIGHT_PRESSED;
        if (str.equals("FIRE_PRESSED"))
            return GameCanvas.FIRE_PRESSED;
        if (str.equals("GAME_A_PRESSED"))
            return GameCanvas.GAME_A_PRESSED;
        if (str.equals("GAME_B_PRESSED"))
            return GameCanvas.GAME_B_PRESSED;
        if (str.equals("GAME_C_PRESSED"))
            return GameCanvas.GAME_C_PRESSED;
        if (str.equals("GAME_D_PRESSED"))
            return GameCanvas.GAME_D_PRESSED;
        if (str.equals("UP"))
            return Canvas.UP;
        if (str.equals("DOWN"))
            return Canvas.DOWN;
        if (str.equals("LEFT"))
            return Canvas.LEFT;
        if (str.equals("RIGHT"))
            return Canvas.RIGHT;
        if (str.equals("FIRE"))
            return Canvas.FIRE;
        if (str.equals("GAME_A"))
            return Canvas.GAME_A;
        if (str.equals("GAME_B"))
            return Canvas.GAME_B;
        if (str.equals("GAME_C"))
            return Canvas.GAME_C;
        if (str.equals("GAME_D"))
            return Canvas.GAME_D;
        if (str.equals("KEY_NUM0"))
            return Canvas.KEY_NUM0;
        if (str.equals("KEY_NUM1"))
            return Canvas.KEY_NUM1;
        if (str.equals("KEY_NUM2"))
            return Canvas.KEY_NUM2;
        if (str.equals("KEY_NUM3"))
            return Canvas.KEY_NUM3;
        if (str.equals("KEY_NUM4"))
            return Canvas.KEY_NUM4;
        if (str.equals("KEY_NUM5"))
            return Canvas.KEY_NUM5;
        if (str.equals("KEY_NUM6"))
            return Canvas.KEY_NUM6;
        if (str.equals("KEY_NUM7"))
            return Canvas.KEY_NUM7;
        if (str.equals("KEY_NUM8"))
            return Canvas.KEY_NUM8;
        if (str.equals("KEY_NUM9"))
            return Canvas.KEY_NUM9;
        if (str.equals("KEY_STAR"))
            return Canvas.KEY_STAR;
        if (str.equals("KEY_POUND"))
            return Canvas.KEY_POUND;
        if (str.equals("KEY_SOFTKEY1"))
            return -6;
        return !str.equals("KEY_SOFTKEY2") ? INVALID_KEY : -7;
    }

    private int actionTypeOf(String str) {
        // Any name that is not a *_PRESSED or game-action name counts as KEY_TYPE_CODE, including
        // softkeys and unknown names.
        if (str.equals("UP_PRESSED") || str.equals("DOWN_PRESSED") || str.equals("LEFT_PRESSED") || str.equals("RIGHT_PRESSED") || str.equals("FIRE_PRESSED")
                || str.equals("GAME_A_PRESSED") || str.equals("GAME_B_PRESSED") || str.equals("GAME_C_PRESSED") || str.equals("GAME_D_PRESSED"))
            return KEY_TYPE_MASK;
        return !str.equals("UP") && !str.equals("DOWN") && !str.equals("LEFT") && !str.equals("RIGHT") && !str.equals("FIRE") && !str.equals("GAME_A") && !str.equals("GAME_B")
                && !str.equals("GAME_C") && !str.equals("GAME_D") ? KEY_TYPE_CODE : KEY_TYPE_ACTION;
    }

    private int actionIdOf(String str) {
        // Matching is case-sensitive; an unknown name returns -1.
        if (str.equals("Game_UP"))
            return GAME_UP;
        if (str.equals("Game_DOWN"))
            return GAME_DOWN;
        if (str.equals("Game_LEFT"))
            return GAME_LEFT;
        if (str.equals("Game_RIGHT"))
            return GAME_RIGHT;
        if (str.equals("Game_FIRE"))
            return GAME_FIRE;
        if (str.equals("Game_LOOK_BEHIND"))
            return GAME_LOOK_BEHIND;
        if (str.equals("Game_CHANGE_VIEW"))
            return GAME_CHANGE_VIEW;
        if (str.equals("Menu_UP"))
            return MENU_UP;
        if (str.equals("Menu_DOWN"))
            return MENU_DOWN;
        if (str.equals("Menu_LEFT"))
            return MENU_LEFT;
        if (str.equals("Menu_RIGHT"))
            return MENU_RIGHT;
        if (str.equals("Menu_FIRE"))
            return MENU_FIRE;
        if (str.equals("Left_Softkey"))
            return MENU_LEFT_SOFTKEY;
        if (str.equals("Right_Softkey"))
            return MENU_RIGHT_SOFTKEY;
        if (str.equals("Game_NOS_AND_LEFT"))
            return GAME_NOS_AND_LEFT;
        if (str.equals("Game_NOS_AND_RIGHT"))
            return GAME_NOS_AND_RIGHT;
        if (str.equals("Game_BRAKE_AND_LEFT"))
            return GAME_BRAKE_AND_LEFT;
        if (str.equals("Game_BRAKE_AND_RIGHT"))
            return GAME_BRAKE_AND_RIGHT;
        else
            return -1;
    }

    public final boolean matchesKey(int action, int source, int keyValue) {
        // For the mask source the test is bitwise: a state of LEFT_PRESSED|FIRE_PRESSED matches an
        // action bound to FIRE_PRESSED. Other sources need an exact match.
        for (int i = 0; i < keys[action][source].length; i++) {
            if (source == KEY_TYPE_MASK) {
                if ((keyValue & keys[action][source][i]) > 0)
                    return true;
            } else if (keyValue == keys[action][source][i])
                return true;
        }
        return false;
    }

    public final boolean matchesAction(int action, int code, int pressed) {
        // Only key codes and game actions are checked here; mask bindings need matchesKey with
        // KEY_TYPE_MASK.
        if (matchesKey(action, KEY_TYPE_CODE, code) || matchesKey(action, KEY_TYPE_ACTION, pressed))
            return true;
        else
            return false;
    }

    public final int[] getKeyBindings(int action, int source) {
        // Returns the stored array itself, so changes made by a caller alter the bindings.
        return keys[action][source];
    }

    public final String getKeyLabel(int key, int type) {
        // Digit, star and pound codes get literal labels, while directions and GAME_A..D get
        // localised texts. Unlisted values, such as softkeys or INVALID_KEY, give null.
        String label = null;
        switch (type) {
            case KEY_TYPE_CODE:
                switch (key) {
                    case Canvas.KEY_NUM0:
                        label = "0";
                        break;
                    case Canvas.KEY_NUM1:
                        label = "1";
                        break;
                    case Canvas.KEY_NUM2:
                        label = "2";
                        break;
                    case Canvas.KEY_NUM3:
                        label = "3";
                        break;
                    case Canvas.KEY_NUM4:
                        label = "4";
                        break;
                    case Canvas.KEY_NUM5:
                        label = "5";
                        break;
                    case Canvas.KEY_NUM6:
                        label = "6";
                        break;
                    case Canvas.KEY_NUM7:
                        label = "7";
                        break;
                    case Canvas.KEY_NUM8:
                        label = "8";
                        break;
                    case Canvas.KEY_NUM9:
                        label = "9";
                        break;
                    case Canvas.KEY_STAR:
                        label = "*";
                        break;
                    case Canvas.KEY_POUND:
                        label = "#";
                        break;
                }
                break;
            case KEY_TYPE_ACTION:
                switch (key) {
                    case Canvas.UP:
                        label = GameResources.getText(113);
                        break;
                    case Canvas.DOWN:
                        label = GameResources.getText(114);
                        break;
                    case Canvas.LEFT:
                        label = GameResources.getText(111);
                        break;
                    case Canvas.RIGHT:
                        label = GameResources.getText(112);
                        break;
                    case Canvas.FIRE:
                        label = GameResources.getText(115);
                        break;
                    case Canvas.GAME_A:
                        label = GameResources.getText(116);
                        break;
                    case Canvas.GAME_B:
                        label = GameResources.getText(117);
                        break;
                    case Canvas.GAME_C:
                        label = GameResources.getText(118);
                        break;
                    case Canvas.GAME_D:
                        label = GameResources.getText(119);
                        break;
                }
                break;
            default:
                // key-state bit masks
                switch (key) {
                    case GameCanvas.UP_PRESSED:
                        label = GameResources.getText(113);
                        break;
                    case GameCanvas.DOWN_PRESSED:
                        label = GameResources.getText(114);
                        break;
                    case GameCanvas.LEFT_PRESSED:
                        label = GameResources.getText(111);
                        break;
                    case GameCanvas.RIGHT_PRESSED:
                        label = GameResources.getText(112);
                        break;
                    case GameCanvas.FIRE_PRESSED:
                        label = GameResources.getText(115);
                        break;
                    case GameCanvas.GAME_A_PRESSED:
                        label = GameResources.getText(116);
                        break;
                    case GameCanvas.GAME_B_PRESSED:
                        label = GameResources.getText(117);
                        break;
                    case GameCanvas.GAME_C_PRESSED:
                        label = GameResources.getText(118);
                        break;
                    case GameCanvas.GAME_D_PRESSED:
                        label = GameResources.getText(119);
                        break;
                }
                break;
        }
        return label;
    }

    public final byte[] loadRecord(String key) {
        // Returns the first record of the store, or null when the store is empty or any step
        // throws.
        byte record[] = null;
        try {
            openRecordStore(key);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if (recordEnumeration.hasNextElement()) {
                record = recordEnumeration.nextRecord();
            }
            closeRecordStore();
        } catch (Exception exception) {
        }
        return record;
    }

    public final void saveRecord(String key, byte data[]) {
        // Overwrites the first record if one exists and adds one otherwise, so each store written
        // here holds a single record.
        try {
            openRecordStore(key);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if (recordEnumeration.hasNextElement()) {
                int recordId = recordEnumeration.nextRecordId();
                recordStore.setRecord(recordId, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            closeRecordStore();
        } catch (Exception exception) {
            return;
        }
    }

    public final void clearRecord(String key) {
        // Deletes every record but keeps the store, so hasRecord reports false afterwards.
        try {
            openRecordStore(key);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            }

            closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public final boolean hasRecord(String key) {
        // False also when opening the store fails.
        boolean hasData = false;
        try {
            openRecordStore(key);
            if (recordStore.getNumRecords() > 0)
                hasData = true;
            closeRecordStore();
        } catch (Exception exception) {
        }
        return hasData;
    }

    public final void resetScores() {
        // Clears memory only; the cleared table reaches record "2" when destroyApp calls
        // saveScores.
        for (int i = 0; i < bestNames.length; i++) {
            bestTimes[i] = 0;
            bestNames[i] = "";
        }
    }

    public final void resumeFromPause() {
        // Resumes audio only when the sound manager reports itself paused.
        if (audioManager != null && audioManager.paused) {
            audioManager.resumeAll();
        }
    }

    @Override
    public final void startApp() {
        // The emulator may notify the canvas before the constructor set its scene, so the scene
        // is started here if it is not running yet.
        if (gameCanvas != null)
            gameCanvas.showNotify();
        if (languageScreen == null && gameCanvas != null) {
            if (!gameCanvas.isShown()) {
                Display.getDisplay(this).setCurrent(gameCanvas);
            }
            // Menu music is replayed only when the canvas shows an intro, menu or garage scene
            // whose field is set; a race scene plays nothing here.
            if (gameCanvas.scene instanceof IntroScene && introScene != null || gameCanvas.scene instanceof GameMenuScreen && menuScreen != null
                    || gameCanvas.scene instanceof BoardScreen && garageScreen != null) {
                if (audioManager != null) {
                    playEvent((byte) 3);
                    return;
                }
            }
        }
    }

    private void loadFpsLimit() {
        // FPS_Limit 25 gives 1000/25 = 40 ms. A missing or non-numeric value gives 50 ms.
        String props[] = GameResources.readLines("/properties.txt");
        String value;
        if ((value = findProperty(props, "FPS_Limit")) == null) {
            frameDelay = 50;
        } else {
            try {
                frameDelay = (int) ((1.0F / Integer.parseInt(value)) * 1000F);
            } catch (Exception exception) {
                frameDelay = 50;
            }
        }
    }

    private void loadSoundProperties() {
        // pauseDelay stays 0 when the resource is missing. Negative values are ignored, and a
        // later Sound_Pause line overrides an earlier one.
        pauseDelay = 0L;
        Vector outputList = new Vector();
        String temp = "";
        try {
            InputStream is = getClass().getResourceAsStream("/soundproperties.txt");
            int read = is.read();
            for (char ch = (char) read; read != -1; ch = (char) read) {
                if (ch == '\n') {
                    outputList.addElement(temp);
                    temp = "";
                } else {
                    temp += ch;
                }
                read = is.read();
            }

            outputList.addElement(temp);
            is.close();
            is = null;
        } catch (Exception exception) {
            return;
        }
        for (int i = 0; i < outputList.size(); i++) {
            String str = (String) outputList.elementAt(i);
            String key = getPropertyKey(str);
            String value = getPropertyValue(str);
            try {
                if (key != null && key.equals("Sound_Pause") & value != null && Integer.parseInt(value) >= 0)
                    pauseDelay = Integer.parseInt(value);
            } catch (Exception exception) {
            }
        }

        Runtime.getRuntime().gc();
    }

    private void loadScreenSize() {
        // Zero, negative or non-numeric values are ignored and leave -1; the last valid line for
        // each key wins.
        screenWidth = -1;
        screenHeight = -1;
        Vector outputList = new Vector();
        String temp = "";
        try {
            InputStream is = getClass().getResourceAsStream("/properties.txt");
            int read = is.read();
            for (char ch = (char) read; read != -1; ch = (char) read) {
                if (ch == '\n') {
                    outputList.addElement(temp);
                    temp = "";
                } else {
                    temp += ch;
                }
                read = is.read();
            }

            outputList.addElement(temp);
            is.close();
            is = null;
        } catch (Exception exception) {
            return;
        }
        for (int i = 0; i < outputList.size(); i++) {
            String str = (String) outputList.elementAt(i);
            String key = getPropertyKey(str);
            String value = getPropertyValue(str);
            try {
                if (key != null && key.equals("Screen_Width") & value != null && Integer.parseInt(value) > 0)
                    screenWidth = Integer.parseInt(value);
            } catch (Exception exception) {
            }
            try {
                if (key != null && key.equals("Screen_Height") & value != null && Integer.parseInt(value) > 0)
                    screenHeight = Integer.parseInt(value);
            } catch (Exception exception) {
            }
        }

        Runtime.getRuntime().gc();
    }

    /**
     * Races other than the demo replay clear record "4" when they begin.
     */
    private void finishTransition() {
        // The canvas loop starts before the race loads.
        gameCanvas.startLoop();
        raceScreen.load();
        if (!raceScreen.replay)
            clearRecord("4");
        transitioning = false;
    }

    /**
     * Nothing is paused while a race is being set up. The demo replay stores the key code for game
     * action 8 as its pending key, so it leaves, and any other race opens its pause menu.
     */
    @Override
    public final void pauseApp() {
        if (gameCanvas == null)
            return;
        if (!transitioning && audioManager != null)
            audioManager.pauseAll();
        if (gameCanvas.scene instanceof GameWorld && raceScreen != null) {
            if (!transitioning) {
                if (raceScreen.replay) {
                    raceScreen.keyCode = gameCanvas.getKeyCode(8);
                } else {
                    raceScreen.enterMenu(false);
                }
            } else {
                raceScreen.scheduleResume();
            }
        }
    }

    /**
     * Language is saved only when it was not forced by the property. Progress is saved only
     * under canAutoSave, and record "3" only once a session exists. While the language screen is
     * up, nothing is saved.
     */
    @Override
    public final void destroyApp(boolean destroyForced) {
        if (languageScreen == null) {
            if (languageCode == null)
                saveRecord("5", new byte[] { (byte) languageIndex });
            saveRecord("0", saveSettings());
            if (canAutoSave() && account != null && progress != null) {
                saveRecord("1", account.save());
                if (hasSavedSession)
                    saveRecord("3", progress.save());
            }
            if (bestTimes != null) {
                saveScores();
            }
            // Shutdown runs only when forced, but notifyDestroyed is called in every case.
            if (destroyForced) {
                shutdown();
            }
        } else {
            languageScreen.destroy();
            languageScreen = null;
            Runtime.getRuntime().gc();
        }
        notifyDestroyed();
    }

    private void startGameThread() {
        // Any previous thread is signalled to stop before the new one replaces it.
        if (gameThread != null) {
            stopGameThread();
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void stopGameThread() {
        gameThread = null;
    }

    public static final String getPropertyValue(String str) {
        String value = null;
        int index;
        // Splits at the first colon: "Screen_Width: 176" gives "176", and "a:b:c" gives "b:c".
        // Without a colon, or with a colon as the last character, it returns null.
        if ((index = str.indexOf(":")) != -1 && index != str.length() - 1)
            value = str.substring(index + 1, str.length()).trim();
        return value;
    }

    public static final String getPropertyKey(String str) {
        String key = null;
        int index;
        // Uses the same rule as getPropertyValue, so a line yields a key only when it also yields
        // a value.
        if ((index = str.indexOf(":")) != -1 && index != str.length() - 1)
            key = str.substring(0, index).trim();
        return key;
    }

    public static final String findProperty(String pairs[], String key) {
        String value = null;
        String pairKey = null;
        // Returns the value of the first line whose trimmed key equals key exactly, or null when
        // none does.
        for (int i = 0; i < pairs.length; i++) {
            if ((pairKey = getPropertyKey(pairs[i])) != null && getPropertyKey(pairs[i]).equals(key)) {
                value = getPropertyValue(pairs[i]);
                break;
            }
        }

        return value;
    }

    private String getActionName(int index) {
        // The index is a position in KEY_LIST, not an action id: 0..4 use texts 90..94, 5 uses
        // text 105, and 6..9 use texts 220..223, so index 7 gives text 221.
        if (index < 5)
            return GameResources.getText(90 + index);
        if (index == 5)
            return GameResources.getText(105);
        else
            return GameResources.getText(220 + (index - 6));
    }

    private String[] buildHelpLines(int maxWidth) {
        String singleTemplate = "{0} {1}";
        String doubleTemplate = "{0} {1} {2} {3}";
        Vector lines = new Vector();
        String keyLabels[] = null;
        Object formatArgs[] = new Object[4];
        for (int actionIdx = 0; actionIdx < KEY_LIST.length; actionIdx++) {
            Vector keyList = new Vector();
            // Labels are gathered from codes, then game actions, then masks, so a code binding is
            // listed before a game-action binding.
            for (int type = 0; type < 3; type++) {
                for (int keyIdx = 0; keyIdx < getKeyBindings(KEY_LIST[actionIdx], type).length; keyIdx++)
                    keyList.addElement(getKeyLabel(getKeyBindings(KEY_LIST[actionIdx], type)[keyIdx], type));

            }

            formatArgs[0] = getActionName(actionIdx);
            // Only the first two labels are shown, joined by text 104: GAME_LEFT bound to KEY_NUM4
            // and Canvas.LEFT gives "<name> 4 <text 104> <left label>". Actions with no bindings
            // add no lines.
            if (keyList.size() > 1) {
                formatArgs[1] = keyList.elementAt(0);
                formatArgs[2] = GameResources.getText(104);
                formatArgs[3] = keyList.elementAt(1);
                // Each formatted entry is wrapped to maxWidth, so one action may span several
                // lines.
                keyLabels = GameResources.wrapTextWidth(GameResources.formatText(doubleTemplate, formatArgs), maxWidth);
            } else if (keyList.size() == 1) {
                formatArgs[1] = keyList.elementAt(0);
                keyLabels = GameResources.wrapTextWidth(GameResources.formatText(singleTemplate, formatArgs), maxWidth);
            } else {
                keyLabels = new String[0];
            }
            for (int k = 0; k < keyLabels.length; k++) {
                lines.addElement(keyLabels[k]);
            }
        }

        String result[] = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }

        lines = null;
        Runtime.getRuntime().gc();
        return result;
    }
}
