/*
 * Runs a mobile game's screens as a state machine on a canvas. The integer `screen` decides what
 * each tick, paint and key event works on: a menu panel, a dialog, a loading view or the running
 * game. Key events are queued by `onKey` and drained in `tick`. There, panels and dialogs return
 * action arrays that `dispatchCommand` routes through `handleAction`, `handleStateAction` and
 * `handleExtraAction`, which mostly end in `changeScreen`. `changeScreen` runs one prepare method
 * chosen by screen range and then `updateTrack`. Startup goes through `handleEvent(2)`, which
 * reads the stored language and progress records and starts the staged image loader on screen 120.
 * Levels load a step per tick on screen 123 before moving to `finishScreen`.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCChallenge extends GameCanvasBase {

    /**
     * Becomes true in `loadPrefs` when a settings record exists or option 7 is set. While it stays
     * false and several languages exist, the finished loader opens the language panel (screen 1)
     * before anything else.
     */
    private boolean settingsLoaded;
    /**
     * Language row last picked on panel 6. Action 105 compares the new row with it, so picking the
     * current row only returns to screen 4 without a reload. Screen 131 reloads resources for this
     * index.
     */
    private int selectedTrack;
    /**
     * Set once in `handleEvent(2)`. Its `trigger(n)` results decide whether flows detour through
     * screen 113, where the session gets updates, paints and keys.
     */
    private static PlayerSession session;
    /**
     * Set when the session screen is entered straight after language setup. When the session ends
     * with no target in `gameFlags[4]`, this sends the player to screen 2 instead of the main menu
     * 3. It is cleared after that choice.
     */
    private static boolean returnToMenu;
    /**
     * True when the session state or its update result is 4. It decides whether the main menu gets
     * the session label at row 0 and which text panel 7 shows; a change in `tick` rebuilds every
     * panel.
     */
    private static boolean expertMode;
    /**
     * Holds one of two stage counters. On loader screens 120, 121 and 130 it runs 0..27 in
     * `loadImagesForStage`. On game screens it holds the last value from `currentGame.loadStep()`.
     * In both cases -1 marks a finished load.
     */
    private int loadStage;
    /**
     * Row of panel 1 whose locale was last applied. `tick` compares it with the selection each
     * frame, so the locale changes only when the cursor moves.
     */
    private int languageIndex;
    private String languages[][];
    private boolean soundOn;
    /**
     * Set by every key event. On loading screens the next tick drops all queued keys, skips one
     * paint and returns, so a key press costs one loading step.
     */
    private boolean inputPending;
    /**
     * When true, the next `paint` call draws nothing and clears it. It is used to hide the frame
     * in which resources are being swapped.
     */
    private boolean skipFrame;
    private boolean bannerShown;
    /**
     * True only while `reloadResources` runs. It keeps `paint` showing the banner and keeps
     * `bannerValue` from being cleared until it reaches 100.
     */
    private boolean loading;
    /**
     * Current screen id. Ids 0..16 are also indexes into `panels` and `screenHistory`.
     * `changeScreen` picks the prepare method by range: up to 21, 22..40, 41..107 and 108..132.
     */
    private static int screen;
    /**
     * Screen that was showing when `startNewGame` opened panel 0. Action 102 returns to it.
     */
    private static int previousScreen;
    /**
     * Indexed by panel screens 0..16. Each slot keeps the screen to go back to when that panel was
     * opened with `saveBack`; actions 203, 195, 109 and command 5 read it.
     */
    private int screenHistory[] = new int[17];
    /**
     * Screen saved before the unlock dialog takes over. Actions 185 and 191 return to it.
     */
    private static int returnScreen;
    /**
     * Screen entered by `tick` once loader screen 121 or 130 reaches -1.
     */
    private static int retryScreen;
    /**
     * Screen entered once a level load on screen 123 finishes. Screen 28 sets it to 33 and screen
     * 128 sets it to 100.
     */
    private static int finishScreen;
    /**
     * Set by entering the key sequence. Afterwards the 35 key ends rounds, and `saveProgress`
     * returns at once for the rest of the run.
     */
    private boolean unlocked;
    /**
     * Low four bits of each raw key code pressed, packed four bits per key. A 32-bit int keeps the
     * last eight presses, with the newest in the lowest nibble.
     */
    private int inputHistory;
    // key sequence that unlocks the cheat mode on the main menu
    private static final int secretSequence[] = {
        52, 55, 50, 54, 51, 54, 50, 55, 56, 51, 
        55
    };
    /**
     * Ring buffer as long as `secretSequence`. Entry `keyCount % length` takes each new press, so
     * it always holds the most recent presses in order of age.
     */
    private int keyHistory[];
    private int keyCount;
    /**
     * Shared slots: [0] is the music id now playing, or -1. [1] is the game clock in ms that fixed
     * 20 ms steps chase. [2] is the world index `updateTrack` uses. [4] is the screen to enter
     * after session screen 113, or -1.
     */
    public static int gameFlags[] = new int[5];
    /**
     * Bit mask of held keys, built in `onKey` only on real-time screens. `changeScreen` and
     * several events clear it to 0 so a key held across screens is not seen as pressed.
     */
    private static int keyState;
    private static int lastKeyState;
    private int screenWidth;
    private int screenHeight;
    /**
     * Milliseconds left on splash screen 20 (3000) or 21 (5000).
     */
    private int timer;
    public static int currentPanel;
    /**
     * Eighteen slots, rebuilt by `buildMenus`. The index of each panel matches the screen id that
     * shows it. Slots 1 and 6 are filled only when several languages exist.
     */
    private MenuPanel panels[];
    /**
     * Set after a language reload. The next tick on any path sends the player to the settings
     * screen 4.
     */
    private boolean pendingNext;
    /**
     * Images shared across the class, 127 slots. They are filled a few per tick by
     * `loadImagesForStage`, and some are replaced by `reloadResources`.
     */
    public static Image sprites[];
    /**
     * Message box built by `showDialog` from a queued text. On the info, game and dialog-only
     * screens it gets the keys, and its update results become actions.
     */
    private MenuPanel dialog;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Milliseconds left in the opening animation, starting at 350. While it is positive,
     * `paintBanner` draws a growing frame and `tick` does not update the dialog.
     */
    private int dialogAnim;
    private int dialogTimeout;
    private MenuPanel infoPanel;
    /**
     * One entry per level id from `currentLevelId`, 99 in all. When screen 28 loads a level, bit
     * 31 sets `currentGame.hasBonus` and the lower 31 bits go to `loadLevel`. Screen 128 passes
     * the whole value.
     */
    private static final int levelCodes[] = {
        1638404, 1703936, 1703937, 1703938, 1703939, 1703940, 1703941, 1703942, 1703943, 1703944, 
        1703945, 1703946, 1703947, 1703948, 1703949, 1703950, 1703951, 1703952, 1703953, 1703954, 
        1703955, 1703956, 1769472, 1769473, 1769474, 1769475, 1769476, 1769477, 1769478, 1769479, 
        1769480, 1769481, 1769482, 1769483, 1769484, 1769485, 1769486, 1769487, 1769488, 1769489, 
        1769490, 1769491, 1769492, 1769493, 1769494, 1769495, 1769496, 1769497, 1769498, 1835008, 
        -2145845244, -2145779712, -2145779711, -2145779710, -2145779709, -2145779708, -2145779707, -2145779706, -2145779705, -2145779704, 
        -2145779703, -2145779702, -2145779701, -2145779700, -2145779699, -2145779698, -2145779697, -2145779696, -2145779695, -2145779694, 
        -2145779693, -2145779692, -2145714176, -2145714175, -2145714174, -2145714173, -2145714172, -2145714171, -2145714170, -2145714169, 
        -2145714168, -2145714167, -2145714166, -2145714165, -2145714164, -2145714163, -2145714162, -2145714161, -2145714160, -2145714159, 
        -2145714158, -2145714157, -2145714156, -2145714155, -2145714154, -2145714153, -2145714152, -2145714151, -2145714150
    };
    /**
     * Per-level value read as the numerator of the five-step stage rating on screen 11. After a
     * finished round it is raised to at least 1 when stat 23 does not exceed stat 22.
     */
    private short targetScores[] = new short[levelCodes.length];
    /**
     * Per-level value of stat 48, stored when a round ends in mode 4. A zero entry gives a stage a
     * rating of 0.
     */
    private short scores[] = new short[levelCodes.length];
    /**
     * Highest level id reached. A world or stage is selectable when this is at least the id of its
     * first level, and `updateRecord` raises it by one each time the frontier level is finished.
     */
    private int maxProgress;
    /**
     * Set by `updateRecord` when the finished level was at or past the frontier. The world and
     * stage lists then select the last unlocked row and clear it.
     */
    private boolean newRecord;
    private int progressCount;
    /**
     * Play mode chosen by the starting action: 4 by 199 or 112, 5 by 200, 6 by 201, and 1 by 107
     * or 113. `advanceLevel` and the results paths branch on it.
     */
    private int gameMode;
    private int roundCount;
    private int roundIndex;
    /**
     * Indexed by `currentRound`. Each entry is the track passed to `loadLevel`, and the round's
     * score is added into `totalScores` at the same index.
     */
    private int roundTracks[] = new int[3];
    private int roundScores[] = new int[3];
    private int totalScores[] = new int[3];
    /**
     * Per world, the stage row to preselect on panel 11. It is written when the world or stage
     * lists are left and when progress is loaded.
     */
    private int levelStars[] = new int[4];
    private int currentWorld;
    private int currentRound;
    private int worldIndex;
    private int stageIndex;
    private int levelIndex;
    /**
     * Player number, 1 or 2, with the higher total in mode 1. Ties go to player 1.
     */
    private int winnerNow = 1;
    private int winnerLast = 1;
    /**
     * Both start true. They are stored inverted, with 0 meaning true, in the progress record.
     */
    private boolean easyUnlocked;
    private boolean hardUnlocked;
    /**
     * Created in loader stage 24 with the screen size. It is loaded, updated and painted on every
     * game screen.
     */
    private static GameState currentGame;
    /**
     * Sum of elapsed ms since start. It drives the fixed-step clock and the sprite blinking.
     */
    private int frameCounter;
    private boolean skipNextHud;
    /**
     * Raw key codes and their event types queued by `onKey`. Up to 16 are kept per tick, and later
     * events in the same tick are dropped.
     */
    private int pendingKeys[] = new int[16];
    private int pendingKeyTypes[] = new int[16];
    private int pendingCount;
    /**
     * Text ids passed to `GameServices.getText`, one per world. World names are indexed by
     * `worldIndex`, round names by world, and level names by world and stage.
     */
    public final int worldNameIds[] = {
        131086, 131087, 131088, 131089
    };
    public final int roundNameIds[] = {
        131135, 131136, 131137, 131138
    };
    public final int levelNameIds[][] = {
        {
            131142, 131143, 131144, 131145, 131146
        }, {
            131147, 131148, 131149, 131150, 131151
        }, {
            131152, 131153, 131154, 131155, 131156
        }, {
            131157, 131158, 131159, 131160, 131161
        }
    };
    private Image helpImages[];
    private String modeNames[];
    private String trackNames[];
    /**
     * Seeded from the clock at startup and advanced only by `nextRandom`.
     */
    private int randomSeed;
    /**
     * 0 when idle, 1 while the screen's swipe key is held, and 2 on the first tick after it is
     * released, which is what completes a swipe screen.
     */
    private int swipeState;
    private int swipeTimer;
    /**
     * Filled by `initLevelData` with ids passed to `playMusic` by `updateTrack`; -1 marks a slot
     * with nothing to play.
     */
    private int hudColors[];
    public static final Font smallFont;
    public static final Font largeFont;
    private Image playIcon;
    private Image settingsIcon;
    private Image helpIcon;
    private TextLabel playLabel;
    private TextLabel menuStyle;
    private TextLabel titleLabel;
    /**
     * Screen 131 waits one tick for each negative step before it reloads resources.
     */
    private int exitCounter = 0;
    /**
     * Loading progress in percent, 1..100; 0 means no banner. `paint` draws it in preference to
     * everything except screen 132.
     */
    public static int bannerValue;
    public static boolean hudHidden;
    public static boolean bonusFlag;
    public static boolean specialFlag;
    public static boolean resourcesDirty;
    /**
     * Dialog text set by `queueLevel`. The next `tick` turns it into a dialog and clears it, and
     * until then `paint` and `paintBanner` draw nothing.
     */
    public String pendingLevel;
    /**
     * Action ids for the queued dialog. Two entries give a two-button dialog; any other length
     * uses only the first entry.
     */
    public int pendingFlags[];
    private Image background;
	public static Image logo;
	private String backgroundText;
    public boolean needsRefresh;

    static {
		final int[] arr = new int[] {0,20,40,60};
        // Face 0 and style 0 are the system face and plain style of the MIDP `Font` class. The two
        // fonts are shared by every label and panel.
        smallFont = Font.getFont(0,0, Font.SIZE_SMALL);
        largeFont = Font.getFont(0,0, Font.SIZE_LARGE);
        hudHidden = false;
        bonusFlag = false;
        specialFlag = false;
        resourcesDirty = false;
    }

    /**
     * Clamps to 1..100 because 0 means no banner to `paint`; for example 0 becomes 1 and 140
     * becomes 100. The repaint is forced at once so progress shows during the blocking steps of
     * `reloadResources`. It always returns true.
     */
    public static boolean setBannerValue(int value) {
        if (value == 0) {
            value = 1;
        }
        if (value > 100) {
            value = 100;
        }
        DCChallenge.bannerValue = value;
        GameServices.repaintNow();
        return true;
    }

    /**
     * Opens panel 0 by assigning `screen` directly, so no history is saved and no prepare method
     * runs. It remembers the interrupted screen for action 102 and sets the panel's sound toggle
     * from `soundOn` before picking music.
     */
    private void startNewGame() {
        keyState = 0;
        previousScreen = screen;
        DCChallenge.currentPanel = 0;
        this.panels[DCChallenge.currentPanel].activate();
        DCChallenge.screen = 0;
        if (this.soundOn) {
            this.panels[0].setToggle(2, 1);
        } else {
            this.panels[0].setToggle(2, 0);
        }
        this.updateTrack();
    }

    /**
     * Goes to the main menu 3 unless the session asks to run first. In that case `gameFlags[4]` is
     * set to 3, so screen 113 hands over to the main menu when it ends.
     */
    private void goToMenu() {
        int nextScreen = 3;
        if (DCChallenge.session != null && DCChallenge.session.trigger(5)) {
            DCChallenge.gameFlags[4] = 3;
            nextScreen = 113;
        }
        this.changeScreen(nextScreen, false);
    }

    /**
     * Chooses what follows a finished level. Modes 4 and 5 step `levelIndex` and reload screen 28
     * while the stage has levels left and the id stays below 99; otherwise they show the stage
     * list 11. For example, `levelIndex` 4 becomes 5 and leads to screen 11. Mode 6 stops after
     * five levels, and any other mode goes to settings screen 4.
     */
    private void advanceLevel() {
        int nextScreen = 4;
        if (this.gameMode == 4 || this.gameMode == 5) {
            ++this.levelIndex;
            if (this.levelIndex < 5 && this.currentLevelId() < 99) {
                nextScreen = 28;
            } else {
                nextScreen = 11;
            }
        }
        if (this.gameMode == 6) {
            ++this.levelIndex;
            if (this.levelIndex < 5 && this.levelIndex < 99) {
                nextScreen = 28;
            } else {
                nextScreen = 11;
            }
        }
        this.changeScreen(nextScreen, false);
    }

    /**
     * Record "DCGSet" holds one int, the language index, and only when several languages exist. A
     * read failure leaves the current language but still counts the settings as loaded.
     */
    private void loadPrefs() {
        byte[] data;
        if ((data = GameServices.loadRecord("DCGSet")) != null) {
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                if (GameServices.getLanguages().length > 1) {
                    GameServices.setLanguage(dataStream.readInt());
                }
            } catch (Exception ex) {
                // a damaged record keeps the current language
            }
            this.settingsLoaded = true;
        }
        if (GameServices.getOption(7) != null) {
            this.settingsLoaded = true;
        }
    }

    /**
     * Writes the same layout that `loadPrefs` reads. With a single language the record is saved
     * empty.
     */
    private static void saveSettings() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            if (GameServices.getLanguages().length > 1) {
                dataStream.writeInt(GameServices.getLanguage());
            }
        } catch (Exception ex) {
            // an empty record is saved instead
        }
        GameServices.saveRecord("DCGSet", byteStream.toByteArray(), 1);
    }

    /**
     * Record "DCGGmS" layout: an int for each unlock flag (0 means unlocked), an int for
     * `maxProgress`, 99 shorts of `targetScores`, 99 shorts of `scores`, then an int for
     * `progressCount`. With no record, the defaults set at the start stay.
     */
    private void loadProgress() {
        this.easyUnlocked = true;
        this.hardUnlocked = true;
        try {
            byte[] data;
            if ((data = GameServices.loadRecord("DCGGmS")) != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                
                final int easyLockValue = dataStream.readInt();
                final int hardLockValue = dataStream.readInt();
                this.easyUnlocked = (easyLockValue == 0);
                this.hardUnlocked = (hardLockValue == 0);
                this.maxProgress = dataStream.readInt();
                for (int i = 0; i < this.targetScores.length; ++i) {
                    this.targetScores[i] = dataStream.readShort();
                }
                for (int i = 0; i < this.scores.length; ++i) {
                    this.scores[i] = dataStream.readShort();
                }
                this.progressCount = dataStream.readInt();
                // Only below 99, so `maxProgress / 25` stays a world index 0..3. For example
                // `maxProgress` 32 gives world 1, and stage row (33 - 1) % 5 = 2.
                if (this.maxProgress < 99) {
                    this.currentWorld = this.maxProgress / 25;
                    this.levelStars[this.currentWorld] = (this.maxProgress + 1 - this.currentWorld) % 5;
                }
            }
        } catch (Exception ex) {
            this.easyUnlocked = true;
            this.hardUnlocked = true;
        }
    }

    /**
     * Returns at once once the key sequence has been entered, so nothing from that run is stored.
     * Otherwise it writes exactly the field order `loadProgress` reads, and the two must change
     * together. Write errors are ignored.
     */
    private void saveProgress() {
        if (this.unlocked) {
            return;
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(this.easyUnlocked ? 0 : 1);
            dataStream.writeInt(this.hardUnlocked ? 0 : 1);
            dataStream.writeInt(this.maxProgress);
            for (int i = 0; i < this.targetScores.length; ++i) {
                dataStream.writeShort(this.targetScores[i]);
            }
            for (int i = 0; i < this.scores.length; ++i) {
                dataStream.writeShort(this.scores[i]);
            }
            dataStream.writeInt(this.progressCount);
            final byte[] data = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();
            GameServices.writeRecord("DCGGmS", data);
        } catch (Exception ex) {
            // progress is not saved when writing fails
        }
    }

    /**
     * Stores the text and action ids. `tick` builds the dialog from them on its next pass, after
     * any level loading, and `paint` draws nothing until then.
     */
    public final void queueLevel(final String param1, final int[] param2, final boolean param3) {
        this.pendingLevel = param1;
        this.pendingFlags = param2;
    }

    /**
     * Builds the bottom message box. For example, a 240×320 screen gives a margin of 12 and width
     * 216, and a height of 320/2 - 120 = 40. That height is raised to four small-font lines plus 6
     * and capped so the box fits above the softkeys. `args` needs at least one entry.
     */
    private void showDialog(final String text, final int[] args) {
        final int sw = GameServices.getScreenWidth();
        final int sh = GameServices.getScreenHeight();
        final int margin = sw * 5 / 100;
        int minHeight = ((DCChallenge.smallFont.getHeight() + 1) * 4 + 6);
		
        this.dialogWidth = sw - margin * 2;
        this.dialogHeight = (sh >> 1) - 120;
        if (this.dialogHeight < minHeight) {
            this.dialogHeight = minHeight;
        }
        if (this.dialogHeight > sh - GameServices.getSoftkeyHeight()) {
            this.dialogHeight = sh - GameServices.getSoftkeyHeight();
        }
        this.dialogX = margin;
        this.dialogY = sh - this.dialogHeight - GameServices.getSoftkeyHeight();
        this.dialog = new MenuPanel();
        this.dialog.init(2, 1, 1);
        this.dialog.setItem(0, 1, text, null, -1);
        this.dialog.setColors(16777215, 16777215);
        this.dialog.style = 0;
        this.dialog.setFont(this.menuStyle);
        this.dialog.setSize(this.dialogWidth, this.dialogHeight);
        // Two ids bind commands 2 and 7 to `args[0]` and `args[1]`. Otherwise command 1 alone
        // carries `args[0]`, which `dispatchCommand` later receives from `dialog.update`.
        if (args.length == 2) { //for dialog with two buttons
            this.dialog.setCommand(2, 0);
            this.dialog.setCommand(7, 1);
            this.dialog.setCommandAction(2, args[0]);
            this.dialog.setCommandAction(7, args[1]);
        } else {
            this.dialog.setCommand(1, 0);
            this.dialog.setCommandAction(1, args[0]);
        }
        this.dialog.activate();
        // Starts the 350 ms opening animation that `paintBanner` scales against. `dialogTimeout`
        // is reset to 2000 ms.
        this.dialogAnim = 350;
        this.dialogTimeout = 2000;
    }

    /**
     * Flattens world, stage and level as world × 25 + stage × 5 + level. For example world 1,
     * stage 2, level 3 gives 38. It indexes `levelCodes`, `scores` and `targetScores`, which have
     * 99 entries, so callers check id < 99 where the last world runs out.
     */
    private int currentLevelId() {
        return this.worldIndex * 5 * 5 + this.stageIndex * 5 + this.levelIndex;
    }

    /**
     * Raises `maxProgress` by one, not to id + 1, when the finished level is at or beyond it.
     * `progressCount` stops growing at 99. `newRecord` tells the world and stage lists to jump to
     * the newest row.
     */
    private void updateRecord() {
        final int id = this.currentLevelId();
        if (id >= this.maxProgress) {
            ++this.maxProgress;
            if (this.progressCount < 99) {
                ++this.progressCount;
            }
            this.newRecord = true;
        } else {
            this.newRecord = false;
        }
    }

    /**
     * Makes a full-screen panel that shows only a title. With a non-negative `nextScreen` the
     * command in slot 0 returns it as an action id; otherwise both slots are set to -1.
     */
    private void showInfo(final String text, final int nextScreen) {
        this.infoPanel = new MenuPanel();
        this.infoPanel.init(1, 0, 1);
        this.infoPanel.setTitle(text, null);
        this.infoPanel.setFont(this.menuStyle);
        this.infoPanel.setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.infoPanel.setCommand(-1, 1);
        if (nextScreen >= 0) {
            this.infoPanel.setCommand(1, 0);
            this.infoPanel.setCommandAction(1, nextScreen);
        } else {
            this.infoPanel.setCommand(-1, 0);
        }
        this.infoPanel.activate();
    }

    /**
     * Prepares screens 0..21 after `changeScreen` has switched to them and activated any panel.
     */
    private void prepareScreen() {
        switch (DCChallenge.screen) {
            case 4: {
                this.panels[4].setToggle(3, this.soundOn ? 1 : 0);
                this.panels[4].refresh();
                break;
            }
            case 10: {
                // Each of the four world rows is enabled when `maxProgress` reaches its first
                // level id, i × 25. For example `maxProgress` 30 enables worlds 0 and 1. A
                // non-zero sum of `scores` entries i × 5 .. i × 5 + 4 picks sprite 122 instead of
                // 121 as the row's icon.
                for (int i = 0; i < 4; ++i) {
                    final int start = i * 5 * 5;
                    int sum = 0;
                    for (int j = 0; j < 5; ++j) {
                        sum += this.scores[i * 5 + j];
                    }
                    int idx = 0;
                    if (sum > 0) {
                        ++idx;
                    }
                    if (this.maxProgress >= start) {
                        final Image[] icons = {
                            DCChallenge.sprites[121 + idx], DCChallenge.sprites[121 + idx], DCChallenge.sprites[15]
                        };
                        this.panels[10].setItem(i, 0, GameServices.getText(this.worldNameIds[i]), icons, 111);
						
                        this.panels[10].setItemDisabled(i, 0);
                        // With a new record the loop keeps selecting each enabled row, so the last
                        // unlocked world ends up selected. Otherwise the cursor returns to
                        // `currentWorld`.
                        if (this.newRecord) {
                            this.panels[10].select(i);
                        } else {
                            this.panels[10].select(this.currentWorld);
                        }
                    } else {
                        final Image[] icons = {
                            DCChallenge.sprites[3], DCChallenge.sprites[3], DCChallenge.sprites[15]
                        };
                        // Locked rows use text 21 and sprite 3 and are disabled so they cannot be
                        // chosen.
                        this.panels[10].setItem(i, 0, GameServices.getText(21), icons, 111);
                        this.panels[10].setItemDisabled(i, 1);
                    }
                }
                this.panels[10].refresh();
                this.newRecord = false;
                break;
            }
            case 11: {
                // For each stage of the current world, `start` is the id of its first level. The
                // rating is 5 × target / score, capped at 5. For example target 1 and score 3 give
                // 1, so sprite 4 is shown.
                for (int i = 0; i < 5; ++i) {
                    int rating = 0;
                    final int start = (this.worldIndex * 5 + i) * 5;
                    if (this.scores[start] > 0) {
                        rating = 5 * this.targetScores[start] / this.scores[start];
                        if (rating > 5) {
                            rating = 5;
                        }
                    }
                    if (this.maxProgress >= start) {
                        final Image[] icons = {
                            DCChallenge.sprites[3 + rating], DCChallenge.sprites[3 + rating], DCChallenge.sprites[15]
                        };
                        this.panels[11].setItem(i, 0, GameServices.getText(this.levelNameIds[this.worldIndex][i]), icons, 112);
                        this.panels[11].setItemDisabled(i, 0);
                        if (this.newRecord) {
                            this.panels[11].select(i);
                        } else {
                            // Without a new record the cursor goes back to the stage saved for
                            // this world in `levelStars`.
                            this.panels[11].select(this.levelStars[this.worldIndex]);
                        }
                    } else {
                        final Image[] icons = {
                            DCChallenge.sprites[3], DCChallenge.sprites[3], DCChallenge.sprites[15]
                        };
                        this.panels[11].setItem(i, 0, GameServices.getText(21), icons, 112);
                        this.panels[11].setItemDisabled(i, 1);
                    }
                }
                this.panels[11].setTitle(GameServices.getText(this.worldNameIds[this.worldIndex]), null);
                this.panels[11].refresh();
                this.newRecord = false;
                break;
            }
            case 12: {
                // Text 35 is formatted with the one-based round number.
                final String smr = GameServices.formatText(GameServices.getText(35), new String[] {"" + (this.roundIndex + 1)});
                this.panels[12].setTitle(smr, null);
                this.panels[12].refresh();
                break;
            }
            // Screen 20 sets a 3000 ms timer and then falls into the next case. There the `screen
            // == 21` test fails and it breaks, so only screen 21 gets the 5000 ms timer.
            case 20: {
                this.timer = 3000;
                DCChallenge.keyState = 0;
                GameServices.clearSoftkeys();
            }
            case 21: {
                if (DCChallenge.screen == 21) {
                    this.timer = 5000;
                    DCChallenge.keyState = 0;
                    GameServices.clearSoftkeys();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Prepares screens 22..40: level start, result and end-of-stage messages.
     */
    private void prepareLevelScreen() {
        switch (DCChallenge.screen) {
            case 33: {
                // Mode 5 always shows the get-ready dialog, whose action 119 enters gameplay
                // screen 36.
                if (this.gameMode == 5) {
                    this.queueLevel("hack TID_GETREADY", new int[] {
                        119
                    }, false);
                }
                if (this.gameMode == 4) {
                    final int[] args = new int[1];
                    final int id = this.currentLevelId();
                    // In mode 4 the world's round-name dialog appears only on the world's first
                    // level, and only when that level is the frontier. For example world 1 with
                    // `maxProgress` 25 gives id 25, so the dialog shows. Any other level goes
                    // straight to screen 36.
                    if (this.levelIndex == 0 && this.stageIndex == 0 && id == this.maxProgress) {
                        args[0] = 119;
                        this.queueLevel(GameServices.getText(this.roundNameIds[this.worldIndex]), args, false);
                    } else {
                        this.changeScreen(36, false);
                    }
                }
                // Mode 1 queues its dialog and returns without reaching the shared break.
                if (this.gameMode == 1) {
                    final String[] smr = {"" + (this.currentRound + 1)};
                    this.queueLevel("hack TID_MULTIPLAYER_GET_READY", new int[] {119}, false);
                    return;
                }
                break;
            }
            case 28: {
                // Starts loading the current level. It sets the bonus flag from bit 31 of its
                // code, resets the round scores and stat 30, and records the world for music. It
                // then hands over to loader screen 123, which returns to screen 33 when done.
                final int id = this.currentLevelId();
                GameServices.clearSoftkeys();
                DCChallenge.currentGame.hasBonus = ((levelCodes[id] & 0x80000000) != 0x0);
                DCChallenge.currentGame.loadLevel(id, this.roundTracks[this.currentRound], 0, levelCodes[id] & Integer.MAX_VALUE, 0);
                DCChallenge.bannerValue = 1;
                this.roundScores[2] = (this.roundScores[1] = (this.roundScores[0] = 0));
                GameState.stats[30] = 0;
                DCChallenge.gameFlags[2] = this.worldIndex;
                DCChallenge.finishScreen = 33;
                // This nested `changeScreen` runs its own prepare step and `updateTrack` before
                // the outer call's `updateTrack` runs with the same screen.
                this.changeScreen(123, false);
                break;
            }
            case 34: {
                final int[] args = new int[1];
                final String[] smr = {"" + GameState.stats[23], "" + GameState.stats[22]};
                // A lost round gets two buttons: 213 reloads the level through screen 28 and 214
                // opens the stage list. A won round gets one button, 121, leading to screen 40.
                // Both texts are formatted with stats 23 and 22.
                if (!GameState.isWon()) {
                    final int[] branch = {213, 214};
                    this.queueLevel(GameServices.formatText(GameServices.getText(196634), smr), branch, false);
                } else {
                    args[0] = 121;
                    this.queueLevel(GameServices.formatText(GameServices.getText(196633), smr), args, false);
                }
                break;
            }
            case 36: {
                // Copies stat 22 into stat 9 before play starts and leaves softkey 9 as the only
                // softkey.
                GameState.stats[9] = GameState.stats[22];
                GameServices.clearSoftkeys();
                GameServices.setSoftkey(9, 0);
                break;
            }
            case 37: {
                // Results info panel whose single command sends action 122.
                this.showInfo((this.gameMode == 1) ? "hack TID_RESULTS" : "hack TID_SCORECARD", 122);
                break;
            }
            case 40: {
                String text = null;
                // A world is complete in mode 4 when the last level of its fifth stage finishes as
                // a new record. For world 3 that is id 98, where id + 1 == 99 ends the stage at
                // level 3. World 3 shows text 65555; the others name the next world.
                if (this.gameMode == 4 && (this.levelIndex + 1 == 5 || this.currentLevelId() + 1 == 99) && this.stageIndex + 1 == 5 && this.newRecord) {
                    text = (this.worldIndex == 3) ? GameServices.getText(65555) : (GameServices.getText(131140) + " " + GameServices.getText(this.worldNameIds[this.worldIndex + 1]));
                } else if (this.gameMode == 1 && this.levelIndex + 1 == 5 && this.currentRound == 1) {
                    if (this.totalScores[0] == this.totalScores[1]) {
                        text = "hack TID_TRACK_END_TIE";
                    } else {
                        final int winnerId = 0;
                        text = "hack TID_MULTIPLAYER_OVER_TEXT";
                    }
                } else if (this.gameMode == 6 && this.levelIndex + 1 == 5) {
                    text = "hack TID_TUTORIAL_DONE";
                }
                // Message screens send action 125, which also calls `advanceLevel`; without a
                // message it runs at once.
                if (text != null) {
                    this.queueLevel(text, new int[] {125}, false);
                } else {
                    this.advanceLevel();
                }
                break;
            }
        }
    }

    /**
     * Swipe prompt screens show only softkey 9 and start with no swipe in progress.
     */
    private void prepareOverlayScreen() {
        switch (DCChallenge.screen) {
            case 102:
            case 104:
            case 106: {
                GameServices.clearSoftkeys();
                GameServices.setSoftkey(9, 0);
                this.swipeState = 0;
                break;
            }
        }
    }

    private void prepareExtraScreen() {
        switch (DCChallenge.screen) {
            // Clears all stored progress in memory, writes it at once, and then dispatches action
            // 189, which moves to settings screen 4 inside this same `changeScreen` call.
            case 114: {
                this.winnerLast = (this.winnerNow = 1);
                this.easyUnlocked = true;
                this.hardUnlocked = true;
                this.maxProgress = 0;
                this.newRecord = false;
                for (int i = 0; i < this.targetScores.length; ++i) {
                    this.targetScores[i] = 0;
                }
                for (int i = 0; i < this.scores.length; ++i) {
                    this.scores[i] = 0;
                }
                this.progressCount = 0;
                this.currentWorld = 0;
                for (int i = 0; i < this.levelStars.length; ++i) {
                    this.levelStars[i] = 0;
                }

                this.saveProgress();
                this.dispatchCommand(new int[] {
                    1, 189
                });
                break;
            }
            // Screens 120, 121 and 130 restart the stage loader, then fall through to reset the
            // splash wait flag and clear softkeys. Screens 132 and 131 enter further down the same
            // chain.
            case 120:
            case 121:
            case 130: {
                this.loadStage = 0;
            }
            case 132: {
                this.bannerShown = false;
            }
            case 131: {
                GameServices.clearSoftkeys();
                break;
            }
            // Loads the current level like screen 28, but passes the whole level code including
            // bit 31 and leaves the bonus flag and scores unchanged. After the load it goes to
            // screen 100.
            case 128: {
                GameServices.clearSoftkeys();
                final int id = this.currentLevelId();
                DCChallenge.currentGame.loadLevel(id, this.roundTracks[this.currentRound], 0, levelCodes[id], 0);
                DCChallenge.bannerValue = 1;
                DCChallenge.finishScreen = 100;
                this.changeScreen(123, false);
                break;
            }
        }
    }

    /**
     * Bookkeeping runs in a fixed order: keys and the queue are cleared, the new screen is set,
     * the old screen's cursor state is saved, the new panel is activated, one prepare method runs,
     * and the music is updated. Prepare methods may call this method again, so the final screen
     * can differ from `newScreen`.
     */
    private void changeScreen(final int newScreen, final boolean saveBack) {
        final int oldScreen = DCChallenge.screen;
        keyState = 0;
        this.pendingCount = 0;
        DCChallenge.screen = newScreen;
        if (oldScreen == 114 && this.panels != null && this.panels[8] != null) {
            this.panels[8].select(0);
        }
        if (oldScreen == 6) {
            this.panels[6].select(0);
        }
        // Leaving the world list stores the chosen world. If it is the frontier world, the stage
        // cursor is pointed at the frontier stage: `maxProgress` 37 in world 1 gives 38/5 - 5 = 2.
        if (oldScreen == 10) {
            this.currentWorld = this.panels[10].selected;
            if (this.currentWorld == this.maxProgress / 25) {
                this.levelStars[this.currentWorld] = (this.maxProgress + 1) / 5 - this.currentWorld * 5;
            }
        }
        if (oldScreen == 11 && this.gameMode == 4) {
            this.levelStars[this.worldIndex] = this.panels[11].selected;
        }
        if (oldScreen == 3 && this.maxProgress < 99) {
            this.currentWorld = this.maxProgress / 25;
            this.levelStars[this.currentWorld] = (this.maxProgress + 1) / 5;
        }
        // Panel screens 0..16 index `panels` directly, so the panel for the target screen must
        // have been built. History is recorded only when `saveBack` is true.
        if (DCChallenge.screen >= 0 && DCChallenge.screen <= 16) {
            if (saveBack) {
                this.screenHistory[DCChallenge.screen - 0] = oldScreen;
            }
            final int panelIdx = DCChallenge.screen - 0;
            this.panels[panelIdx].activate();
        }
        if (DCChallenge.screen <= 21) {
            this.prepareScreen();
        } else if (DCChallenge.screen >= 22 && DCChallenge.screen <= 40) {
            this.prepareLevelScreen();
        } else if (DCChallenge.screen >= 41 && DCChallenge.screen <= 107) {
            this.prepareOverlayScreen();
        } else if (DCChallenge.screen >= 108 && DCChallenge.screen <= 132) {
            this.prepareExtraScreen();
        }
        this.updateTrack();
    }

    /**
     * Draws nothing while a dialog is still queued. During the opening animation a frame grows
     * from the box centre; at `dialogAnim` 175 it is half the final width and height. The HUD is
     * hidden for that time on screens 33 and 100.
     */
    private void paintBanner(final Graphics g) {
        if (this.pendingLevel != null) {
            return;
        }
        if (this.dialogAnim > 0) {
            final int baseAnim = 350;
            final int w = this.dialogWidth * (baseAnim - this.dialogAnim) / baseAnim;
            final int h = this.dialogHeight * (baseAnim - this.dialogAnim) / baseAnim;
            final int cx = this.dialogX + (this.dialogWidth >> 1) - (w >> 1);
            final int cy = this.dialogY + (this.dialogHeight >> 1) - (h >> 1);
            if (DCChallenge.screen == 33 || DCChallenge.screen == 100) {
                DCChallenge.hudHidden = true;
            } else {
                DCChallenge.hudHidden = false;
            }
            MenuPanel.drawFrame(g, cx, cy, w, h, false, false);
            return;
        }
        this.dialog.paint(g, this.dialogX, this.dialogY);
    }

    private void tickDialog(final int elapsed) {
        if (this.dialogTimeout > 0) {
            this.dialogTimeout -= elapsed;
        }
    }

    /**
     * Draws only when `center` is true. Sprite 44 + digit × 2 alternates with its neighbour every
     * 512 ms through bit 9 of `frameCounter`; digit 2 gives sprites 48 and 49. Anchor 33 is
     * HCENTER | BOTTOM.
     */
    private void paintHud(final Graphics g, final int digit, final boolean center) {
        if (center) {
            final int offset = this.screenHeight >> 5;
            final int yBase = this.screenHeight - GameServices.getSoftkeyHeight() - 16 - offset;
            final int spriteIndex = 44 + digit * 2 + (this.frameCounter >> 9 & 0x1);
            g.drawImage(DCChallenge.sprites[spriteIndex], this.screenWidth / 2, yBase + 7 + 0, 33);
        }
    }

    /**
     * In the plain style a black bar is filled in proportion on white. For a 240-pixel width:
     * margin 30 + 15 = 45, bar width 150, bar height 9 + 4 = 13, and progress 40 fills 60 px. The
     * other style fills the screen near-black and shows the splash image instead.
     */
    private void paintProgress(final Graphics g, final int progress, final boolean easyMode) {
        final int margin = (this.screenWidth >> 3) + (this.screenWidth >> 4);
        final int barY = (this.screenHeight >> 1) + (this.screenHeight >> 6) + 3 + 2;
        final int barWidth = this.screenWidth - (margin << 1);
        final int barHeight = (barWidth >> 4) + (barWidth >> 5);
        final int filledWidth = progress * barWidth / 100;
        if (!easyMode) {
            final int cx = this.screenWidth >> 1;
            final int cy = this.screenHeight >> 1;
            // The clip top starts at a third of the screen height for progress 50 and moves up by
            // the image height × progress / 100. Higher progress shows more of the centred image.
            // The old clip is restored before returning.
            final int barLeft = this.screenHeight / 3;
            g.setColor(65793);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);

			int oldClipx = g.getClipX();
			int oldClipy = g.getClipY();
			int oldClipw = g.getClipWidth();
			int oldCliph = g.getClipHeight();

			// reveal the splash image from the bottom as loading progresses
			g.setClip(0,barLeft + background.getHeight() * (50 - progress) / 100,
				this.screenWidth, this.screenHeight);
			g.drawImage(background, cx, cy, 3);
			if(titleLabel != null)
				titleLabel.drawString(g, backgroundText, cx, this.screenHeight - titleLabel.getHeight(), 33);

			g.setClip(oldClipx, oldClipy, oldClipw, oldCliph);
			return;
        }
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
		g.drawRect(margin - 2, barY - 2, barWidth + 4 - 1, barHeight + 4 - 1);
        g.fillRect(margin, barY, filledWidth, barHeight);
    }

    /**
     * Early returns set what wins each frame: a skipped frame, then the screen 132 splash, then
     * the loading banner, then active reloads and level loads, then a queued dialog. Only after
     * those does the screen switch draw.
     */
    public final void paint(final Graphics g) {
        if (this.skipFrame) {
            this.skipFrame = false;
            return;
        }
        if (DCChallenge.screen == 132) {
            this.paintProgress(g, 1, false);
            return;
        }
        if (DCChallenge.bannerValue > 0) {
            if (DCChallenge.screen == 1) {
                this.paintProgress(g, DCChallenge.bannerValue, true);
            } else {
                this.paintProgress(g, DCChallenge.bannerValue, false);
            }
            // The banner is cleared after one draw unless a reload is still running below 100%, so
            // `setBannerValue` steps keep showing until the reload ends.
            if (!this.loading || DCChallenge.bannerValue == 100) {
                DCChallenge.bannerValue = 0;
            }
            return;
        }
        if (this.loading) {
            return;
        }
		if(DCChallenge.screen == 123)
			return;
        if (this.pendingLevel != null) {
            return;
        }
        switch (DCChallenge.screen) {
            case 20: {
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(DCChallenge.sprites[0], this.screenWidth >> 1, this.screenHeight >> 1, 3);
                return;
            }
            case 21: {
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(DCChallenge.sprites[2], this.screenWidth >> 1, this.screenHeight >> 1, 3);
                g.drawImage(DCChallenge.sprites[43], this.screenWidth >> 1, this.screenHeight - DCChallenge.sprites[43].getHeight() * 6 / 5, 17);
                return;
            }
            case 32:
            case 35:
            case 38:
            case 114: {
                this.infoPanel.paint(g, 0, 0);
                this.paintBanner(g);
                return;
            }
            // Game screens draw the level and then fall into the screen 115 case to draw the
            // dialog over it.
            case 33:
            case 34:
            case 40:
            case 100:
            case 101:
            case 103:
            case 105:
            case 107: {
                DCChallenge.currentGame.paint(g);
            }
            case 115: {
                this.paintBanner(g);
                return;
            }
            case 36:
            case 102:
            case 104:
            case 106: {
                DCChallenge.currentGame.paint(g);
                if (DCChallenge.screen == 102) {
                    // The swipe prompt sprite pair alternates every 1024 ms through bit 10 of
                    // `frameCounter`. Each swipe screen uses its own pair.
                    final int i = this.frameCounter >> 10 & 0x1;
                    g.drawImage(DCChallenge.sprites[96 + i], this.screenWidth >> 1, this.screenHeight - (this.screenHeight >> 3), 33);
                    return;
                }
                if (DCChallenge.screen == 104) {
                    final int i = this.frameCounter >> 10 & 0x1;
                    g.drawImage(DCChallenge.sprites[100 + i], this.screenWidth >> 1, this.screenHeight - (this.screenHeight >> 3), 33);
                    return;
                }
                if (DCChallenge.screen == 106) {
                    final int i = this.frameCounter >> 10 & 0x1;
                    g.drawImage(DCChallenge.sprites[98 + i], this.screenWidth >> 1, this.screenHeight - (this.screenHeight >> 3), 33);
                    return;
                }
                break;
            }
            case 37:
            case 110:
            case 112: {
                return;
            }
            case 111: {
                if (GameServices.getOption(5) != null) {
                    MenuPanel.paintBackground(g);
                    MinigameView.paint(g);
                    return;
                }
                break;
            }
            case 113: {
                DCChallenge.session.paint(g);
                break;
            }
            case 120: {
                // The loader has 28 stages, so stage 14 draws 50%. -1, after the last stage, draws
                // a full bar.
                int progress = this.loadStage * 100 / 28;
                if (this.loadStage == -1) {
                    progress = 100;
                }
                this.paintProgress(g, progress, true);
                return;
            }
            case 121:
            case 130: {
                int progress = this.loadStage * 100 / 28;
                if (this.loadStage == -1) {
                    progress = 100;
                }
                this.paintProgress(g, progress, false);
                return;
            }
            case 123: {
                int progress = this.loadStage * 10;
                if (this.loadStage == -1) {
                    progress = 100;
                }
                this.paintProgress(g, progress, false);
                return;
            }
            default: {
                // Panel screens paint the panel of the same index. Screen 12 also draws the
                // blinking number one above the selected row.
                if (DCChallenge.screen >= 0 && DCChallenge.screen <= 16) {
                    final int i = DCChallenge.screen - 0;
                    this.panels[i].paint(g, 0, 0);
                }
                if (DCChallenge.screen == 12) {
                    this.paintHud(g, this.panels[12].selected + 1, true);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Sends each queued raw key code and event type to whatever owns input on the current screen:
     * the dialog, a panel, the minigame or the session. On real-time screens only event 3 with
     * code 9 matters; it asks `tick` to open the pause panel.
     */
    private void processKeys() {
        for (int i = 0; i < this.pendingCount; ++i) {
            final int k = this.pendingKeys[i];
            final int ev = this.pendingKeyTypes[i];
            switch (DCChallenge.screen) {
                case 32:
                case 33:
                case 34:
                case 35:
                case 38:
                case 40:
                case 100:
                case 101:
                case 103:
                case 105:
                case 107:
                case 114:
                case 115: {
                    this.dialog.keyEvent(k, ev);
                    break;
                }
                case 36:
                case 102:
                case 104:
                case 106: {
                    if (ev == 3 && k == 9) {
                        this.needsRefresh = true;
                        break;
                    }
                    break;
                }
                case 37:
                case 110:
                case 112: {
                    break;
                }
                case 111: {
                    if (GameServices.getOption(5) != null) {
                        MinigameView.keyEvent(k, ev);
                    }
                    break;
                }
                case 113: {
                    DCChallenge.session.keyEvent(k, ev);
                    break;
                }
                default: {
                    if (DCChallenge.screen >= 0 && DCChallenge.screen <= 16) {
                        final int panelIdx = DCChallenge.screen - 0;
                        this.panels[panelIdx].keyEvent(k, ev);
                        break;
                    }
                    break;
                }
            }
            // After the key sequence, pressing raw code 35 sets stat 30 to 1000 and ends the round
            // with 10.
            if (ev == 0 && k == 35 && this.unlocked && DCChallenge.currentGame != null) {
                GameState.stats[30] = 1000;
                GameState.endRound(10);
            }
        }
    }

    /**
     * Sound mode and volume both go to 3 or 0. `updateTrack` then starts or stops the music to
     * match.
     */
    private void setSound(final boolean enabled) {
        this.soundOn = enabled;
        if (enabled) {
            GameServices.setSoundMode(3);
            GameServices.setVolume(3);
        } else {
            GameServices.setSoundMode(0);
            GameServices.setVolume(0);
        }
        this.updateTrack();
    }

    /**
     * `data[1]` is the action id; `dispatchCommand` sends only arrays whose `data[0]` is 1. Ids
     * unknown here go to `handleStateAction` and then to `handleExtraAction`, whose last fallback
     * opens panel screens 0..16.
     */
    private void handleAction(final int[] data) {
        switch (data[1]) {
            // Language picked on the first-run panel 1: resources are reloaded for it and saved.
            // Then the session runs, or else the sound question on screen 2 appears.
            case 104: {
                this.reloadResources(this.panels[1].selected);
                DCChallenge.saveSettings();
                if (DCChallenge.session.trigger(2)) {
                    this.changeScreen(113, false);
                    DCChallenge.returnToMenu = true;
                } else {
                    this.changeScreen(2, false);
                }
                break;
            }
            case 105: {
                final int sel = this.panels[6].selected;
                // Reselecting the current language just returns to settings. A new one is reloaded
                // at once, and the next tick opens screen 4 through `pendingNext` while this frame
                // is not painted.
                if (this.selectedTrack == sel) {
                    this.changeScreen(4, false);
                } else {
                    this.selectedTrack = sel;
                    this.reloadResources(this.selectedTrack);
                    DCChallenge.saveSettings();
                    this.pendingNext = true;
                    this.skipFrame = true;
                }
                break;
            }
            case 108: {
                this.changeScreen(16, true);
                break;
            }
            // The settings sound toggle plays sound 3932160 as a sample when turned on.
            case 180: {
                final int sel = this.panels[4].getToggle(3);
                if (sel != 0) {
                    this.setSound(true);
                    GameServices.playSound(3932160, 1);
                } else {
                    this.setSound(false);
                }
                break;
            }
            // Answers to the sound question on panel 2 both save settings and go on to splash
            // screen 20.
            case 181: {
                this.setSound(true);
                this.changeScreen(20, false);
                DCChallenge.saveSettings();
                break;
            }
            case 182: {
                this.setSound(false);
                this.changeScreen(20, false);
                DCChallenge.saveSettings();
                break;
            }
            case 187: {
                this.changeScreen(114, false);
                break;
            }
            case 189: {
                this.changeScreen(4, false);
                break;
            }
            case 198: {
                this.changeScreen(14, true);
                break;
            }
            case 203: {
                // Goes back to the screen stored when the current panel was opened.
                this.changeScreen(this.screenHistory[DCChallenge.screen - 0], false);
                break;
            }
            default: {
                this.handleStateAction(data);
                break;
            }
        }
    }

    /**
     * Handles actions that start or leave play and choose worlds, stages and modes.
     */
    private void handleStateAction(final int[] data) {
        switch (data[1]) {
            case 102: {
                DCChallenge.session.trigger(7);
                GameServices.clearSoftkeys();
                // Gameplay screen 36 is resumed by assignment, so its prepare step does not run
                // again and the game state is kept. Screen 100 reactivates its dialog and falls
                // through to a normal `changeScreen`.
                switch (DCChallenge.previousScreen) {
                    case 36: {
                        GameServices.setSoftkey(9, 0);
                        DCChallenge.screen = DCChallenge.previousScreen;
                        if (GameState.stats[4] == 1) {
                            GameState.stats[4] = 0;
                        }
                        break;
                    }
                    case 100: {
                        this.dialog.activate();
                    }
                    default: {
                        this.changeScreen(DCChallenge.previousScreen, false);
                        break;
                    }
                }
                this.updateTrack();
                break;
            }
            case 103:
            case 117:
            case 123: {
                this.goToMenu();
                break;
            }
            case 213:
			{
                this.changeScreen(28, false);
                break;
            }
            case 125: {
                this.advanceLevel();
                break;
            }
            case 214: {
                this.changeScreen(11, false);
                break;
            }
            // Round count comes from panel 9's cursor, so choosing row 0 plays one round.
            case 113: {
                this.roundCount = this.panels[9].selected + 1;
                this.roundIndex = 0;
                this.gameMode = 1;
                this.changeScreen(12, true);
                break;
            }
            case 197: {
                this.changeScreen(12, true);
                break;
            }
            case 114: {
                this.roundIndex = 1;
                this.roundCount = 1;
                this.worldIndex = 1;
                this.levelIndex = 0;
                this.currentRound = 0;
                this.roundTracks[this.roundIndex - 1] = this.panels[12].selected + 1;
                this.changeScreen(10, true);
                break;
            }
            // Two fixed tracks and cleared scores start mode 1 at the first level of round 0, then
            // show the world list.
            case 107: {
                this.roundTracks[0] = 1;
                this.roundTracks[1] = 2;
                this.roundScores[2] = (this.roundScores[1] = (this.roundScores[0] = 0));
                this.totalScores[2] = (this.totalScores[1] = (this.totalScores[0] = 0));
                this.roundCount = 2;
                this.roundIndex = 2;
                this.gameMode = 1;
                this.levelIndex = 0;
                this.currentRound = 0;
                this.changeScreen(10, true);
                break;
            }
            case 200: {
                // `% 1` is always 0, so the track is always 1.
                this.roundTracks[0] = this.nextRandom() % 1 + 1;
                this.roundScores[2] = (this.roundScores[1] = (this.roundScores[0] = 0));
                this.totalScores[2] = (this.totalScores[1] = (this.totalScores[0] = 0));
                this.roundCount = 1;
                this.roundIndex = 0;
                this.currentRound = 0;
                // Picks any level from 0 up to maxProgress, at most the last level 98, so the
                // divisor is never zero as long as maxProgress is not negative.
                final int id = this.nextRandom() % (Math.min(this.maxProgress, 98) + 1);
                // Splits the random id back into world, stage and level. For example id 27 gives
                // world 1, stage 0, level 2.
                this.worldIndex = id / 25;
                this.stageIndex = id / 5 % 5;
                this.levelIndex = id % 5;
                this.gameMode = 5;
                this.changeScreen(28, false);
                break;
            }
            case 120: {
                this.changeScreen(132, false);
                break;
            }
            // Mode 6 starts at level 0 of world 0. If the session runs first, `gameFlags[4]` makes
            // it hand over to screen 128 when it ends.
            case 201: {
                this.roundTracks[0] = this.nextRandom() % 1 + 1;
                this.roundScores[2] = (this.roundScores[1] = (this.roundScores[0] = 0));
                this.totalScores[2] = (this.totalScores[1] = (this.totalScores[0] = 0));
                this.roundCount = 1;
                this.roundIndex = 0;
                this.levelIndex = 0;
                this.worldIndex = 0;
                this.currentRound = 0;
                this.gameMode = 6;
                final int id = 0;
                if (DCChallenge.session.trigger(3)) {
                    DCChallenge.gameFlags[4] = 128;
                    this.changeScreen(113, false);
                } else {
                    this.changeScreen(128, false);
                }
                break;
            }
            case 199: {
                this.roundScores[2] = (this.roundScores[1] = (this.roundScores[0] = 0));
                this.totalScores[2] = (this.totalScores[1] = (this.totalScores[0] = 0));
                this.roundCount = 1;
                this.roundIndex = 0;
                this.levelIndex = 0;
                this.currentRound = 0;
                this.gameMode = 4;
                this.changeScreen(12, true);
                break;
            }
            // With more than one round the stage list is skipped and the level loads at once.
            case 111: {
                this.worldIndex = this.panels[10].selected;
                if (this.roundCount > 1) {
                    this.changeScreen(28, false);
                } else {
                    this.changeScreen(11, true);
                }
                break;
            }
            case 118: {
                if (this.hardUnlocked) {
                    this.changeScreen(128, false);
                    break;
                }
                this.changeScreen(28, false);
                break;
            }
            // Picking a stage starts its first level in mode 4. `progressCount` is set to that
            // level's id, for example world 1, stage 3 gives 40.
            case 112: {
                this.roundTracks[0] = 1;
                this.roundScores[2] = (this.roundScores[1] = (this.roundScores[0] = 0));
                this.totalScores[2] = (this.totalScores[1] = (this.totalScores[0] = 0));
                this.roundCount = 1;
                this.roundIndex = 0;
                this.currentRound = 0;
                this.gameMode = 4;
                this.stageIndex = this.panels[11].selected;
                this.levelIndex = 0;
                this.progressCount = (this.worldIndex * 5 + this.stageIndex) * 5 + this.levelIndex;
                this.changeScreen(28, false);
                break;
            }
            case 121: {
                this.changeScreen(40, false);
                break;
            }
            case 119: {
                this.changeScreen(36, false);
                break;
            }
            default: {
                this.handleExtraAction(data);
                break;
            }
        }
    }

    /**
     * Handles swipe prompts, leaving the unlock dialog, quitting, the session, the minigame,
     * toggles and post-results routing.
     */
    private void handleExtraAction(final int[] data) {
        switch (data[1]) {
            case 170: {
                this.changeScreen(101, false);
                break;
            }
            case 171: {
                this.changeScreen(102, false);
                break;
            }
            case 172: {
                this.changeScreen(104, false);
                break;
            }
            case 173: {
                this.changeScreen(106, false);
                break;
            }
            case 183: {
                break;
            }
            // Leaving the unlock dialog restores the saved screen by assignment and reactivates
            // main menu panel 3 directly, without `changeScreen`.
            case 185:
            case 191: {
                DCChallenge.keyState = 0;
                DCChallenge.screen = DCChallenge.returnScreen;
                GameServices.clearSoftkeys();
                this.panels[3].activate();
                break;
            }
            case 194: {
                GameCanvasBase.getInstance().quitRequested = true;
                break;
            }
            case 212: {
                DCChallenge.session.trigger(4);
                this.changeScreen(113, true);
                break;
            }
            case 174: {
                this.hardUnlocked = false;
                this.changeScreen(28, false);
                break;
            }
            case 184: {
                // Does nothing unless option 5 is set; otherwise the minigame is prepared and
                // released before screen 111 opens with history.
                if (GameServices.getOption(5) != null) {
                    GameServices.prepareMinigame();
                    DCChallenge.releaseMinigame();
                    this.changeScreen(111, true);
                }
                break;
            }
            case 202: {
                this.changeScreen(10, true);
                break;
            }
            case 195:
            case 109: {
                this.changeScreen(this.screenHistory[DCChallenge.screen - 0], false);
                break;
            }
            case 196: {
                final int sel = this.panels[0].getToggle(2);
                if (sel != 0) {
                    this.setSound(true);
                    GameServices.playSound(3932160, 1);
                } else {
                    this.setSound(false);
                }
                break;
            }
            // After results: in mode 4, a stage's last level with a new record opens the world
            // list, and anything else the stage list. Mode 5 opens screen 8. Mode 1 starts the
            // next level of round 0, or opens screen 8 after the fifth.
            case 122: {
                int nextScreen = -1;
                if (this.gameMode == 4) {
                    if (this.levelIndex + 1 == 5) {
                        nextScreen = (this.newRecord ? 10 : 11);
                    } else {
                        nextScreen = 11;
                    }
                } else if (this.gameMode == 5) {
                    nextScreen = 8;
                } else if (this.gameMode == 1) {
                    this.currentRound = 0;
                    ++this.levelIndex;
                    this.winnerLast = this.winnerNow;
                    if (this.levelIndex >= 5) {
                        nextScreen = 8;
                    } else {
                        this.changeScreen(28, false);
                    }
                }
                if (nextScreen != -1) {
                    this.changeScreen(nextScreen, false);
                }
                break;
            }
            default: {
                if (data[1] >= 0 && data[1] <= 16) {
                    this.changeScreen(data[1], true);
                    break;
                }
				break;
            }
        }
    }

    /**
     * Ignores null, which panels and dialogs return when nothing was chosen. An array whose
     * `action[0]` is 1 carries an action id. Any other array carries a command in `action[1]`: 6
     * opens exit confirmation 15, and 5 resets the panel's cursor and goes back through its
     * history.
     */
    private void dispatchCommand(final int[] action) {
        if (action == null) {
            return;
        }
        if (action[0] == 1) {
            this.handleAction(action);
            return;
        }
        switch (action[1]) {
            case 6: {
                this.changeScreen(15, true);
                break;
            }
            case 5: {
                final int panelA = DCChallenge.screen - 0;
                this.panels[panelA].select(0);
                this.changeScreen(this.screenHistory[panelA], false);
                break;
            }
        }
    }

    /**
     * Each tick runs in a fixed order: the menu frame, a 20 ms pause, the splash wait, the loader
     * exits, level-load polling, dialog creation, clocks and queued keys, refresh after a pause,
     * and then the screen's own update. Several of these steps return early.
     */
    public final void tick(final int elapsed) {
        if (DCChallenge.screen <= 16) {
            this.updateMenuFrame();
        }
        try {
            Thread.sleep(20L);
        } catch (Exception ex) {
            // an interrupted pause only shortens the frame
        }
        // Screen 132 is painted once before the second tick moves on to load the level on screen
        // 28.
        if (DCChallenge.screen == 132) {
            if (this.bannerShown) {
                this.changeScreen(28, false);
            }
            this.bannerShown = true;
        }
        if (DCChallenge.screen == 123 || DCChallenge.screen == 120 || DCChallenge.screen == 121 || DCChallenge.screen == 130 || this.pendingNext) {
            if (this.inputPending) {
                DCChallenge.keyState = 0;
                this.pendingCount = 0;
                this.inputPending = false;
                this.skipFrame = true;
                return;
            }
            if (this.pendingNext) {
                this.pendingNext = false;
                this.changeScreen(4, false);
                return;
            }
            // A finished loader leaves its screen. Screen 120 goes to the language panel on first
            // run with several languages, else to the session or the sound question. Screen 123
            // goes to `finishScreen`. Screens 121 and 130 go to `retryScreen`.
            if (this.loadStage == -1) {
                switch (DCChallenge.screen) {
                    case 120: {
                        if (GameServices.getLanguages().length > 1 && !this.settingsLoaded) {
                            this.changeScreen(1, false);
                            this.loadStage = 28;
                        } else if (DCChallenge.session.trigger(2)) {
                            this.changeScreen(113, false);
                            DCChallenge.returnToMenu = true;
                            this.loadStage = 28;
                        } else {
                            this.changeScreen(2, false);
                            this.loadStage = 28;
                        }
                        break;
                    }
                    case 123: {
                        this.updateTrack();
                        this.changeScreen(DCChallenge.finishScreen, false);
                        this.loadStage = 11;
                        break;
                    }
                    case 121:
                    case 130: {
                        this.changeScreen(DCChallenge.retryScreen, false);
                        this.loadStage = 28;
                        break;
                    }
                }
            }
        }
        int[] action = null;
        switch (DCChallenge.screen) {
            case 33:
            case 34:
            case 36:
            case 40:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 123: {
                // Polls one level-load step per tick. Values below 11 mean still loading: the
                // banner shows stage × 10 + 1, so stage 4 shows 41%. Stage 1 stops the music so
                // `updateTrack` restarts it, and stage 10 becomes -1 for the exit check above.
                this.loadStage = DCChallenge.currentGame.loadStep();
                if (this.loadStage < 11) {
                    if (this.loadStage == 1) {
                        GameServices.stopMusic();
                        DCChallenge.gameFlags[0] = -1;
                    }
                    DCChallenge.bannerValue = this.loadStage * 10 + 1;
                    DCChallenge.keyState = 0;
                    if (this.loadStage == 10) {
                        this.loadStage = -1;
                    }
                    return;
                }
                break;
            }
        }
        // The dialog is built from the queued text here and is updated only from the next tick.
        if (this.pendingLevel != null) {
            this.showDialog(this.pendingLevel, this.pendingFlags);
            this.pendingLevel = null;
            return;
        }
        // `frameCounter` advances only once loading and dialog creation have not returned early.
        // The game clock therefore does not count time spent loading.
        this.frameCounter += elapsed;
        DCChallenge.lastKeyState = DCChallenge.keyState;
        this.screenWidth = GameServices.getScreenWidth();
        this.screenHeight = GameServices.getScreenHeight();
        if (this.pendingCount > 0) {
            this.processKeys();
            this.pendingCount = 0;
        }
        // A pause or the refresh key on a game screen calls session trigger 6 and opens panel 0,
        // except on loading, splash, minigame and session screens.
        if (this.needsRefresh && DCChallenge.screen != 20 && DCChallenge.screen != 21) {
            this.updateTrack();
            if (DCChallenge.screen > 16 && DCChallenge.screen != 110 && DCChallenge.screen != 112 && DCChallenge.screen != 114 && DCChallenge.screen != 120 && DCChallenge.screen != 121 && DCChallenge.screen != 130 && DCChallenge.screen != 20 && DCChallenge.screen != 21 && DCChallenge.screen != 111 && DCChallenge.screen != 113) {
                DCChallenge.session.trigger(6);
                this.startNewGame();
            }
            this.needsRefresh = false;
        }
        switch (DCChallenge.screen) {
            case 20:
            case 21: {
                // Bit 0x400, held through the 53 key, skips the remaining time. Screen 20 then
                // leads to 21, and 21 leads to the main menu 3.
                if (this.timer > 0 && (DCChallenge.keyState & 0x400) == 0x0) {
                    this.timer -= elapsed;
                } else {
                    this.changeScreen((DCChallenge.screen == 20) ? 21 : 3, false);
                }
                break;
            }
            case 32:
            case 35:
            case 38:
            case 114: {
                // Info panels update and then fall into the dialog handling, which waits until the
                // opening animation is over.
                this.infoPanel.update(elapsed);
            }
            case 115: {
                if (this.dialogAnim > 0) {
                    this.dialogAnim -= elapsed;
                    break;
                }
                action = this.dialog.update(elapsed);
                this.tickDialog(elapsed);
                this.dispatchCommand(action);
                break;
            }
            case 33:
            case 34:
            case 40:
            case 100:
            case 101:
            case 103:
            case 105:
            case 107: {
                // Behind a dialog the game still updates, but with no keys and zero time.
                DCChallenge.currentGame.update(0, 0);
                if (this.dialogAnim > 0) {
                    this.dialogAnim -= elapsed;
                    break;
                }
                action = this.dialog.update(elapsed);
                this.tickDialog(elapsed);
                this.dispatchCommand(action);
                break;
            }
            case 36: {
                // Clamps the game clock to between 140 ms behind and 20 ms ahead. After a stall at
                // most seven 20 ms steps run. For example, `frameCounter` 1000 and clock 500 gives
                // 860, so seven steps run.
                if (DCChallenge.gameFlags[1] < this.frameCounter - 140) {
                    DCChallenge.gameFlags[1] = this.frameCounter - 140;
                }
                if (DCChallenge.gameFlags[1] > this.frameCounter + 20) {
                    DCChallenge.gameFlags[1] = this.frameCounter + 20;
                }
                // run the game in fixed 20 ms steps until it catches up with the frame time
                while (DCChallenge.gameFlags[1] < this.frameCounter) {
                    DCChallenge.gameFlags[1] += 20;
                    // The round ends when the update returns 11 or bit 0x1000 is held. Bit 0x1000
                    // comes from key 35 after the sequence is entered.
                    if (DCChallenge.currentGame.update(DCChallenge.keyState, 20) != 11 && (DCChallenge.keyState & 0x1000) == 0) {
                        continue;
                    }
                    DCChallenge.keyState = 0;
                    if (DCChallenge.screen == 36) {
                        final int id = this.currentLevelId();
                        // In mode 4 the level's score is stored, the target is raised, and the
                        // frontier may advance before progress is saved. After that the results
                        // screen 34 opens.
                        if (this.gameMode == 4) {
                            this.scores[id] = (short) GameState.stats[48];
                            if (GameState.stats[23] <= GameState.stats[22] && this.targetScores[id] < 1) {
                                this.targetScores[id] = 1;
                            }
                            if (this.gameMode == 4) {
                                this.updateRecord();
                            }
                        }
                        this.roundScores[this.currentRound] = GameState.stats[30];
                        this.totalScores[this.currentRound] += this.roundScores[this.currentRound];
                        if (this.gameMode == 1) {
                            // Equal totals count as a win for player 1. On the first level the
                            // previous winner is set to the current one.
                            this.winnerNow = this.totalScores[0] >= this.totalScores[1] ? 1 : 2;
                            if (this.levelIndex == 0) {
                                this.winnerLast = this.winnerNow;
                            }
                        }
                        this.saveProgress();
                        this.changeScreen(34, false);
                        return;
                    }
                }
                break;
            }
            case 37:
            case 110:
            case 112: {
                break;
            }
            case 111: {
                final int r;
                // A non-zero result ends the minigame. Result 1 keeps the next `updateTrack` from
                // changing the music.
                if (GameServices.getOption(5) != null && (r = MinigameView.update(elapsed)) != 0) {
                    if (r == 1) {
                        this.skipNextHud = true;
                    }
                    GameServices.finishMinigame();
                    this.changeScreen(3, false);
                }
                break;
            }
            case 113: {
                final int s = DCChallenge.session.update(elapsed);
                // Results 0 and 3 keep the session running. Any other result ends it, and 4
                // switches expert mode on, rebuilding the menus if it changed.
                if (s == 0 || s == 3) {
                    break;
                }
                final boolean wasExpert = expertMode;
                expertMode = (s == 4);
                if (expertMode != wasExpert) {
                    this.buildMenus();
                }
                if (DCChallenge.gameFlags[4] != -1) {
                    this.changeScreen(DCChallenge.gameFlags[4], false);
                    // Screen 8 opened from a session gets the main menu as its back target.
                    if (DCChallenge.gameFlags[4] == 8) {
                        this.screenHistory[DCChallenge.gameFlags[4] - 0] = 3;
                    }
                    DCChallenge.gameFlags[4] = -1;
                } else if (DCChallenge.returnToMenu) {
                    this.changeScreen(2, false);
                } else {
                    this.changeScreen(3, false);
                }
                DCChallenge.returnToMenu = false;
                break;
            }
            case 120:
            case 121:
            case 130: {
                // Loads one stage per tick so the progress bar can repaint between stages.
                this.loadImagesForStage();
                break;
            }
            case 131: {
                if (this.exitCounter < 0) {
                    ++this.exitCounter;
                    break;
                }
                this.reloadResources(this.selectedTrack);
                this.exitCounter = 0;
                DCChallenge.saveSettings();
                this.pendingNext = true;
                this.skipFrame = true;
                break;
            }
            case 102:
            case 104:
            case 106: {
                // Keeps only the bits of this screen's swipe key. Screen 106 keeps 0x4c0 but tests
                // 0x400. A press followed by a release sets `swipeState` to 2.
                int swipeMask = 0;
                if (DCChallenge.screen == 102) {
                    DCChallenge.keyState &= 0x40;
                    swipeMask = 64;
                } else if (DCChallenge.screen == 104) {
                    DCChallenge.keyState &= 0x80;
                    swipeMask = 128;
                } else {
                    DCChallenge.keyState &= 0x4c0;
                    swipeMask = 1024;
                }
                if ((DCChallenge.keyState & swipeMask) != 0x0) {
                    this.swipeState = 1;
                } else if (this.swipeState == 1) {
                    this.swipeState = 2;
                } else {
                    this.swipeState = 0;
                }
                if (DCChallenge.gameFlags[1] < this.frameCounter - 140) {
                    DCChallenge.gameFlags[1] = this.frameCounter - 140;
                }
                if (DCChallenge.gameFlags[1] > this.frameCounter + 20) {
                    DCChallenge.gameFlags[1] = this.frameCounter + 20;
                }
                while (DCChallenge.gameFlags[1] < this.frameCounter) {
                    DCChallenge.gameFlags[1] += 20;
                    DCChallenge.currentGame.update(DCChallenge.keyState, 20);
                }
                // Screens 102 and 104 move on at once. Screen 106 arms a 1 ms timer instead, which
                // opens screen 107 on the next tick.
                if (this.swipeState > 1) {
                    if (DCChallenge.screen == 102) {
                        this.changeScreen(103, false);
                    } else if (DCChallenge.screen == 104) {
                        this.changeScreen(105, false);
                    } else {
                        this.swipeState = 0;
                        this.swipeTimer = 1;
                    }
                }
                if (this.swipeTimer > 0) {
                    this.swipeTimer -= elapsed;
                    if (this.swipeTimer <= 0) {
                        this.changeScreen(107, false);
                        break;
                    }
                }
                break;
            }
            default: {
                // Panel screens dispatch the panel's result. On the first-run language panel the
                // locale follows the cursor as it moves, so the list previews each language.
                if (DCChallenge.screen >= 0 && DCChallenge.screen <= 16) {
                    final int panelIdx = DCChallenge.screen - 0;
                    action = this.panels[panelIdx].update(elapsed);
                    this.dispatchCommand(action);
                    if (DCChallenge.screen == 1) {
                        final int sel = this.panels[1].selected;
                        if (this.languageIndex != sel) {
                            this.languageIndex = sel;
                            GameServices.setLocale(0, this.languages[this.languageIndex][1]);
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Maps the key, checks the unlock sequence, updates the held-key mask on real-time screens and
     * queues the raw event for `tick`. All four happen in that order.
     */
    public final void onKey(final int keyCode, final int eventType) {
        this.inputPending = true;
        final int k = GameServices.mapKey(keyCode);
        // Checked only on the main menu, for press events, when option 16 is set. After the write,
        // `keyCount + 1` is the oldest slot, so the loop compares the last 11 presses oldest-first
        // with `secretSequence`.
        if (GameServices.getOption(16) != null && DCChallenge.screen == 3 && eventType == 0) {
            if (this.keyHistory == null) {
                this.keyHistory = new int[DCChallenge.secretSequence.length];
            }
            this.keyHistory[this.keyCount % DCChallenge.secretSequence.length] = k;
            boolean match = true;
            for (int i = 0; i < DCChallenge.secretSequence.length; ++i) {
                final int idx = (this.keyCount + i + 1) % DCChallenge.secretSequence.length;
                final int entered = this.keyHistory[idx];
                if (entered != DCChallenge.secretSequence[i]) {
                    match = false;
                }
            }
            if (match) {
                if (!this.unlocked) {
                    this.unlocked = true;
                }
                // A match takes over the screen as 115 and queues text 22 with action 191, which
                // returns to the main menu.
                DCChallenge.returnScreen = DCChallenge.screen;
                DCChallenge.screen = 115;
                final int[] flags = {191};
                this.queueLevel(GameServices.getText(22), flags, false);
            }
            ++this.keyCount;
        }
        // Maps a key to held-key bits. Keys 49, 51, 55 and 57 give one bit each. Key 50 gives 272
        // (0x110), 56 gives 0x220, and 52 and 54 set paired low and high bits. Key 48 gives 0x800,
        // key 53 gives 0x400, and key 35 gives 0x1000 only after the sequence.
        int bit = 0;
        switch (k) {
            case 49: {
                bit = 1;
                break;
            }
            case 51: {
                bit = 2;
                break;
            }
            case 55: {
                bit = 4;
                break;
            }
            case 57: {
                bit = 8;
                break;
            }
            case 50: {
                bit = 272;
                break;
            }
            case 52: {
                bit = (0x40 | 0x400000);
                break;
            }
            case 54: {
                bit = (0x80 | 0x800000);
                break;
            }
            case 56: {
                bit = 544;
                break;
            }
            case 48: {
                bit = 2048;
                break;
            }
            case 53: {
                bit = 1024;
                break;
            }
            case 35: {
                if (this.unlocked) {
                    bit = 4096;
                    break;
                }
                break;
            }
        }
        // ORs in the bits already set above for these keys. Key 50, for example, still gives
        // 0x110.
        switch (k) {
            case 50: {
                bit |= 0x10 | 0x100;
                break;
            }
            case 52: {
                bit |= 0x40 | 0x400000;
                break;
            }
            case 54: {
                bit |= 0x80 | 0x800000;
                break;
            }
            case 56: {
                bit |= 0x20 | 0x200;
                break;
            }
            case 53: {
                bit |= 0x400;
                break;
            }
        }
        // Held-key bits change only on gameplay, swipe and splash screens. Event 0 sets them and
        // event 1 clears them.
        if (DCChallenge.screen == 36 || DCChallenge.screen == 102 || DCChallenge.screen == 104 || DCChallenge.screen == 106 || DCChallenge.screen == 20 || DCChallenge.screen == 21) {
            switch (eventType) {
                case 0: {
                    DCChallenge.keyState |= bit;
                    DCChallenge.lastKeyState |= bit;
                    break;
                }
                case 1: {
                    DCChallenge.keyState &= ~bit;
                    break;
                }
            }
        }
        // Queues the unmapped key code; `processKeys` and the dialogs see raw codes.
        if (this.pendingCount < 16) {
            this.pendingKeys[this.pendingCount] = keyCode;
            this.pendingKeyTypes[this.pendingCount] = eventType;
            ++this.pendingCount;
        }
        if (eventType == 0) {
            this.inputHistory <<= 4;
            this.inputHistory |= (keyCode & 0xF);
        }
    }

    /**
     * A linear congruential step whose result is shifted right 16 bits and kept as the new seed.
     * The returned value is masked to 0..65535, so it is never negative and is safe to use with
     * `%`.
     */
    public final int nextRandom() {
        this.randomSeed = this.randomSeed * 1664525 + 1013904223;
        this.randomSeed >>= 16;
        return this.randomSeed & 0xFFFF;
    }

    /**
     * Registers softkey commands 0..16 with `GameServices`; only command 9 gets an image. It runs
     * again after each language reload.
     */
    private static void registerItems() {
        GameServices.registerCommand(0, 3, null, 0);
        GameServices.registerCommand(1, 2, null, 0);
        GameServices.registerCommand(2, 7, null, 0);
        GameServices.registerCommand(3, -2, null, 1);
        GameServices.registerCommand(4, 11, null, 1);
        GameServices.registerCommand(5, 5, null, 2);
        GameServices.registerCommand(6, 4, null, 3);
        GameServices.registerCommand(7, 8, null, 2);
        GameServices.registerCommand(8, -2, null, 4);
        GameServices.registerCommand(9, 13, GameServices.getImage(1835009), 2);
        GameServices.registerCommand(10, 12, null, 0);
        GameServices.registerCommand(11, 9, null, 2);
        GameServices.registerCommand(12, 10, null, 0);
        GameServices.registerCommand(13, 6, null, 2);
        GameServices.registerCommand(14, 15, null, 0);
        GameServices.registerCommand(15, 14, null, 0);
        GameServices.registerCommand(16, 16, null, 0);
    }

    /**
     * Builds the three text labels, each from an image and font data, with the small or large
     * font. `MenuPanel.setFonts` receives them in title, body, play order.
     */
    private void createLabels() {
        this.playLabel = null;
        this.menuStyle = null;
        this.titleLabel = null;
        this.playIcon = GameServices.getImage(3276800);
        this.playLabel = new TextLabel(this.playIcon, GameServices.getFontData(1638401), DCChallenge.smallFont);
        this.settingsIcon = GameServices.getImage(3342336);
        this.menuStyle = new TextLabel(this.settingsIcon, GameServices.getFontData(1638402), DCChallenge.smallFont);
        this.helpIcon = GameServices.getImage(3407872);
        this.titleLabel = new TextLabel(this.helpIcon, GameServices.getFontData(1638403), DCChallenge.largeFont);
        MenuPanel.setFonts(this.titleLabel, this.menuStyle, this.playLabel);
    }

    /**
     * Mutes sound if the settings toggle is on, marks a reload, and switches language. It then
     * rebuilds labels, logo, menus, session text and commands, moving the banner up to 100 as it
     * goes. Sound is restored afterwards. `panels[4]` must exist before this runs.
     */
    private void reloadResources(final int trackId) {
        boolean soundWasOn = false;
        final int sel = this.panels[4].getToggle(3);
        if (sel != 0) {
            soundWasOn = true;
            this.setSound(false);
        }
        this.loading = true;
        GameServices.setLanguage(trackId);
		backgroundText = GameServices.getText(29);
        GameServices.clearSoftkeys();
        DCChallenge.setBannerValue(10);
        DCChallenge.setBannerValue(20);
        DCChallenge.setBannerValue(30);
        TextLabel.setBitmapMode(true);
        this.createLabels();
        DCChallenge.setBannerValue(40);
        DCChallenge.sprites[43] = GameServices.getImage(2949120);
        DCChallenge.setBannerValue(60);
        this.buildMenus();
        DCChallenge.setBannerValue(70);
        if (DCChallenge.session != null) {
            DCChallenge.session.reload();
        }
        DCChallenge.setBannerValue(80);
        DCChallenge.registerItems();
        DCChallenge.setBannerValue(100);
        if (soundWasOn) {
            this.setSound(true);
        }
        this.loading = false;
    }

    /**
     * Replaces every panel with a new 18-slot array, so all cursor positions reset. Texts come
     * from the current language. Which panel does what follows from its action ids: 2 is the sound
     * question, 3 the main menu, 4 settings, 14 and 15 and 16 confirmations, 10 the world list, 11
     * the stage list and 0 the pause menu.
     */
    private void buildMenus() {
        final Image[] bgAudio = new Image[] {
            DCChallenge.sprites[31], DCChallenge.sprites[31]
        };
        final Image[] bgVibro = new Image[] {
            DCChallenge.sprites[1]
        };
        final Image[] bgGraphics = new Image[] {
            DCChallenge.sprites[16], DCChallenge.sprites[16]
        };
        final Image[] bgLanguage = new Image[] {
            DCChallenge.sprites[17], DCChallenge.sprites[17]
        };
        final Image[] bgPlay = new Image[] {
            DCChallenge.sprites[18], DCChallenge.sprites[18]
        };
        final Image[] bgResume = new Image[] {
            DCChallenge.sprites[19], DCChallenge.sprites[19]
        };
        final Image[] bgFullGame = new Image[] {
            DCChallenge.sprites[20], DCChallenge.sprites[20]
        };
        final Image[] nSplitScreen = new Image[] {
            DCChallenge.sprites[21], DCChallenge.sprites[21]
        };
        final Image[] bgGame = new Image[] {
            DCChallenge.sprites[22], DCChallenge.sprites[22]
        };
        final Image[] bgLevel = new Image[] {
            DCChallenge.sprites[25], DCChallenge.sprites[25]
        };
        final Image[] itemLevel = new Image[] {
            DCChallenge.sprites[26], DCChallenge.sprites[26]
        };
        final Image[] itemStage = new Image[] {
            DCChallenge.sprites[33], DCChallenge.sprites[33]
        };
        final Image[] itemWorld = new Image[] {
            DCChallenge.sprites[34], DCChallenge.sprites[34]
        };
        final Image[] bgHistory = new Image[] {
            DCChallenge.sprites[35], DCChallenge.sprites[35]
        };
        final Image[] bgSettings = new Image[] {
            DCChallenge.sprites[37], DCChallenge.sprites[37]
        };
        final Image[] bgCredits = new Image[] {
            DCChallenge.sprites[38], DCChallenge.sprites[38]
        };
        final Image[] bgReplay = new Image[] {
            DCChallenge.sprites[40], DCChallenge.sprites[40], DCChallenge.sprites[15]
        };
        final Image[] bgBack = new Image[] {
            DCChallenge.sprites[41], DCChallenge.sprites[41], DCChallenge.sprites[15]
        };
        final Image[] itemStarEmpty = new Image[] {
            DCChallenge.sprites[3], DCChallenge.sprites[3], DCChallenge.sprites[15]
        };
        final String[] yesno = {
            GameServices.getText(35), GameServices.getText(34)
        };
        this.panels = null;
        this.panels = new MenuPanel[18];
        // Panel 1, the first-run language list, exists only with several languages and when option
        // 7 is unset.
        if (GameServices.getLanguages().length > 1 && GameServices.getOption(7) == null) {
            this.languages = GameServices.getLanguages();
            final int cnt = this.languages.length;
            (this.panels[1] = new MenuPanel()).init(0, cnt, 3);
            for (int i = 0; i < cnt; ++i) {
                final String title = this.languages[i][0];
                this.panels[1].setItem(i, 0, title, null, 104);
            }
            this.panels[1].setColors(16777215, 16777215);
            this.panels[1].style = 0;
            this.panels[1].wrapCursor = false;
            this.panels[1].cyclic = false;
            this.panels[1].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
            this.panels[1].setCommand(0, 0);
            this.panels[1].setCommand(-1, 1);
        }
        (this.panels[2] = new MenuPanel()).init(1, 2, 3);
        this.panels[2].setItem(0, 1, null, bgVibro, -1);
        this.panels[2].setItem(1, 1, GameServices.getText(45), null, -1);
        this.panels[2].setColors(16777215, 16777215);
        this.panels[2].style = 0;
        this.panels[2].wrapCursor = false;
        this.panels[2].cyclic = false;
        this.panels[2].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.panels[2].setCommand(2, 0);
        this.panels[2].setCommand(7, 1);
        this.panels[2].setCommandAction(2, 181);
        this.panels[2].setCommandAction(7, 182);
        (this.panels[3] = new MenuPanel()).init(0, 10, 0);
        final String text;
        // Row 0 of the main menu gets the session label only in expert mode, and only when the
        // session returns one.
        if (DCChallenge.expertMode && (text = DCChallenge.session.getMenuLabel()) != null) {
            this.panels[3].setItem(0, 0, text, bgResume, 212);
        }
        this.panels[3].setItem(1, 0, GameServices.getText(26), itemLevel, 202);
        this.panels[3].setItem(3, 0, GameServices.getText(28), itemStage, 4);
        if (GameServices.getOption(5) != null) {
            this.panels[3].setItem(4, 0, GameServices.getText(54), bgResume, 184);
        }
        this.panels[3].setItem(7, 0, GameServices.getText(39), nSplitScreen, 5);
        this.panels[3].setItem(8, 0, GameServices.getText(43), bgGraphics, 7);
        if (DCChallenge.sprites[43] != null) {
            this.panels[3].setTitle(null, DCChallenge.sprites[43]);
        } else {
            this.panels[3].setTitle(GameServices.getText(58), null);
        }
        this.panels[3].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.panels[3].setCommand(0, 0);
        this.panels[3].setCommand(6, 1);
        (this.panels[4] = new MenuPanel()).init(0, 5, 0);
        if (GameServices.getLanguages().length > 1) {
            this.panels[4].setItem(2, 0, GameServices.getText(36), bgGame, 6);
        }
        // The sound row is a yes/no choice with action 180, read back through `getToggle(3)`.
        this.panels[4].setChoiceItem(3, GameServices.getText(31), bgHistory, yesno, null, 180);
        this.panels[4].setItem(4, 0, GameServices.getText(37), bgCredits, 14);
        this.panels[4].setTitle(GameServices.getText(28), null);
        this.panels[4].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.panels[4].setCommand(0, 0);
        this.panels[4].setCommand(5, 1);
        if (GameServices.getLanguages().length > 1) {
            final String[][] lg = GameServices.getLanguages();
            final int cnt = lg.length;
            (this.panels[6] = new MenuPanel()).init(0, cnt, 0);
            for (int i = 0; i < cnt; ++i) {
                final String title = lg[i][0];
                this.panels[6].setItem(i, 0, title, null, 105);
            }
            this.panels[6].setTitle(GameServices.getText(36), null);
            this.panels[6].cyclic = false;
            this.panels[6].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
            this.panels[6].setCommand(0, 0);
            this.panels[6].setCommand(5, 1);
        }
        (this.panels[14] = new MenuPanel()).init(1, 1, 3);
        this.panels[14].setItem(0, 1, GameServices.getText(38), null, -1);
        this.panels[14].setTitle(GameServices.getText(23), null);
        this.panels[14].setFont(this.menuStyle);
        this.panels[14].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.panels[14].setCommand(2, 0);
        this.panels[14].setCommand(7, 1);
        this.panels[14].setCommandAction(2, 187);
        this.panels[14].setCommandAction(7, 203);
        this.panels[14].style = 0;
        (this.panels[5] = new MenuPanel()).init(1, 4, 0);
        this.panels[5].setItem(0, 1, GameServices.getText(65537), null, -1);
        this.panels[5].setTitle(GameServices.getText(39), null);
        this.panels[5].setFont(this.menuStyle);
        this.panels[5].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.panels[5].setCommand(5, 1);
        (this.panels[7] = new MenuPanel()).init(1, 4, 0);
        if (!expertMode) {
            this.panels[7].setItem(0, 1, GameServices.getText(18), null, -1);
        } else {
            this.panels[7].setItem(0, 1, GameServices.getText(19), null, -1);
        }
        this.panels[7].setItem(2, 1, GameServices.getText(24), null, -1);
        this.panels[7].setTitle(GameServices.getText(43), null);
        this.panels[7].setFont(this.menuStyle);
        this.panels[7].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.panels[7].setCommand(5, 1);
        this.panels[7].style = 0;
        (this.panels[10] = new MenuPanel()).init(0, 4, 0);
        // World and stage rows get placeholder icons here. `prepareScreen` fills in real names,
        // icons and locks each time screens 10 and 11 open.
        this.panels[10].setItem(0, 0, GameServices.getText(131086), itemStarEmpty, 111);
        this.panels[10].setItem(1, 0, GameServices.getText(131087), itemStarEmpty, 111);
        this.panels[10].setItem(2, 0, GameServices.getText(131088), itemStarEmpty, 111);
        this.panels[10].setItem(3, 0, GameServices.getText(131089), itemStarEmpty, 111);
        this.panels[10].setTitle(GameServices.getText(196635), null);
        this.panels[10].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.panels[10].setCommand(0, 0);
        this.panels[10].setCommand(5, 1);
        (this.panels[11] = new MenuPanel()).init(0, 11, 0);
        this.panels[11].setItem(0, 0, GameServices.getText(131142), itemStarEmpty, 112);
        this.panels[11].setItem(1, 0, GameServices.getText(131143), itemStarEmpty, 112);
        this.panels[11].setItem(2, 0, GameServices.getText(131144), itemStarEmpty, 112);
        this.panels[11].setItem(3, 0, GameServices.getText(131145), itemStarEmpty, 112);
        this.panels[11].setItem(4, 0, GameServices.getText(131146), itemStarEmpty, 112);
        this.panels[11].setTitle(GameServices.getText(196635), null);
        this.panels[11].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.panels[11].setCommand(0, 0);
        this.panels[11].setCommand(5, 1);
        (this.panels[15] = new MenuPanel()).init(1, 1, 3);
        this.panels[15].setItem(0, 1, GameServices.getText(17), null, -1);
        this.panels[15].setTitle(GameServices.getText(23), null);
        this.panels[15].setFont(this.menuStyle);
        this.panels[15].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.panels[15].setCommand(2, 0);
        this.panels[15].setCommand(7, 1);
        this.panels[15].setCommandAction(2, 194);
        this.panels[15].setCommandAction(7, 195);
        this.panels[15].style = 0;
        (this.panels[16] = new MenuPanel()).init(1, 1, 3);
        this.panels[16].setItem(0, 1, GameServices.getText(47), null, -1);
        this.panels[16].setTitle(GameServices.getText(23), null);
        this.panels[16].setFont(this.menuStyle);
        this.panels[16].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.panels[16].setCommand(2, 0);
        this.panels[16].setCommand(7, 1);
        this.panels[16].setCommandAction(2, 103);
        this.panels[16].setCommandAction(7, 109);
        this.panels[16].style = 0;
        (this.panels[0] = new MenuPanel()).init(0, 4, 0);
        // Pause panel 0: Play sends 102 to resume, and its sound toggle at row 2 sends 196.
        this.panels[0].setItem(0, 0, GameServices.getText(27), bgPlay, 102);
        this.panels[0].setChoiceItem(2, GameServices.getText(31), bgHistory, yesno, null, 196);
        this.panels[0].setTitle(GameServices.getText(44), null);
        this.panels[0].setSize(GameServices.getScreenWidth(), GameServices.getScreenHeight());
        this.panels[0].setCommand(0, 0);
        this.panels[0].setCommand(13, 1);
        this.panels[0].setCommandAction(13, 108);
        this.modeNames = new String[3];
        this.modeNames[1] = "hack boy";
        this.modeNames[2] = "hack gril";
        this.trackNames = new String[2];
        for (int i = 0; i < 2; ++i) {
            final String[] trackFmt = {"" + (i + 1)};
            this.trackNames[i] = "hack" + trackFmt;
        }
    }

    /**
     * Performs one loader stage per call and then advances. Stage numbers without a case (12..21
     * and 26) only advance the bar. After stage 27 `loadStage` becomes -1. On screen 130 most menu
     * images and the game object are left as they are.
     */
    private void loadImagesForStage() {
        switch (this.loadStage) {
            case 0: {
                DCChallenge.registerItems();
                this.createLabels();
                break;
            }
            case 1: {
                // The sprite array, logo, background and splash text are created once. The
                // splash-style banner needs the background, so it cannot be drawn before stage 1
                // has run.
                GameState.releaseResources();
				if (DCChallenge.sprites == null)
				{
					DCChallenge.sprites = new Image[127];
					if(logo == null)
						logo = GameServices.getImage(3538944);
					if(background == null)
						background = GameServices.getImage(3473411);
					backgroundText = GameServices.getText(29);
				}

				if (DCChallenge.screen != 130) 
				{
					DCChallenge.sprites[0] = GameServices.getImage(1835011);
					DCChallenge.sprites[2] = GameServices.getImage(3014656);
					DCChallenge.sprites[1] = GameServices.getImage(1835012);
					DCChallenge.sprites[3] = GameServices.getImage(2031616);
					DCChallenge.sprites[4] = GameServices.getImage(2097152);
				}
				break;
            }
            case 2: {
                if (DCChallenge.screen != 130) 
				{
					DCChallenge.sprites[5] = GameServices.getImage(2162688);
					DCChallenge.sprites[6] = GameServices.getImage(2228224);
					DCChallenge.sprites[7] = GameServices.getImage(2293760);
					DCChallenge.sprites[8] = GameServices.getImage(2359296);
				}
                break;
            }
            case 3: 
			{
                DCChallenge.sprites[15] = GameServices.getImage(2752513);
                DCChallenge.sprites[12] = GameServices.getImage(2752514);
                DCChallenge.sprites[13] = GameServices.getImage(2752515);
                break;
            }
            case 4: 
			{
                DCChallenge.sprites[14] = GameServices.getImage(2752516);
				if (DCChallenge.bonusFlag)
					DCChallenge.bonusFlag = false;
				
                if (DCChallenge.screen != 130) 
				{
					DCChallenge.sprites[16] = GameServices.getImage(2752517);
					DCChallenge.sprites[17] = GameServices.getImage(2818048);
					DCChallenge.sprites[18] = GameServices.getImage(2818049);
					DCChallenge.sprites[19] = GameServices.getImage(2818050);
				}
                break;
            }
            case 5: 
			{
                if (DCChallenge.screen != 130)
				{
					DCChallenge.sprites[20] = GameServices.getImage(2818051);
					DCChallenge.sprites[21] = GameServices.getImage(2818052);
					DCChallenge.sprites[22] = GameServices.getImage(2818053);
					DCChallenge.sprites[23] = GameServices.getImage(2818054);
					DCChallenge.sprites[24] = GameServices.getImage(2818055);
				}
                break;
            }
            case 6: 
			{
				if (DCChallenge.screen != 130) 
				{
					DCChallenge.sprites[25] = GameServices.getImage(2818056);
					DCChallenge.sprites[26] = GameServices.getImage(2818057);
				}
                break;
            }
            case 7: {
                if (DCChallenge.screen != 130) 
				{
					DCChallenge.sprites[31] = GameServices.getImage(2818058);
					DCChallenge.sprites[32] = GameServices.getImage(2818059);
					DCChallenge.sprites[33] = GameServices.getImage(2818060);
					DCChallenge.sprites[34] = GameServices.getImage(2818061);
					DCChallenge.sprites[35] = GameServices.getImage(2818062);
					DCChallenge.sprites[36] = GameServices.getImage(2883585);
				}
                break;
            }
            case 8: {
                if (DCChallenge.screen != 130)
				{
					DCChallenge.sprites[37] = GameServices.getImage(2883586);
					DCChallenge.sprites[38] = GameServices.getImage(2883587);
				}

                DCChallenge.sprites[40] = GameServices.getImage(2883588);
                DCChallenge.sprites[41] = GameServices.getImage(2883589);
                break;
            }
            case 9: 
			{
				if (DCChallenge.specialFlag)
					DCChallenge.specialFlag = false;
				if (DCChallenge.screen != 130)
					DCChallenge.sprites[43] = GameServices.getImage(2949120);
                DCChallenge.sprites[121] = GameServices.getImage(2424832);
                DCChallenge.sprites[122] = GameServices.getImage(2490368);
                DCChallenge.sprites[123] = GameServices.getImage(2555904);
                DCChallenge.sprites[124] = GameServices.getImage(2621440);
                DCChallenge.sprites[125] = GameServices.getImage(2686976);
                DCChallenge.sprites[126] = GameServices.getImage(2752512);
                break;
            }
            case 10: {
				if (DCChallenge.screen != 130)
				{
					DCChallenge.sprites[46] = GameState.loadImage(196608, 0);
					DCChallenge.sprites[47] = GameState.loadImage(262145, 0);
				}
                break;
            }
            case 11: {
				if (DCChallenge.screen != 130)
				{
					DCChallenge.sprites[48] = GameState.loadImage(196609, 0);
					DCChallenge.sprites[49] = GameState.loadImage(327680, 0);
				}
                break;
            }
            case 22: {
                // Progress is written here only when `resourcesDirty` asks for it, and the flag is
                // then cleared.
                if (DCChallenge.resourcesDirty) {
                    this.saveProgress();
                    DCChallenge.resourcesDirty = false;
                }
				if (DCChallenge.screen != 130)
				{
					DCChallenge.sprites[96] = GameServices.getImage(3211264);
					DCChallenge.sprites[97] = GameServices.getImage(3211265);
					DCChallenge.sprites[98] = GameServices.getImage(3211266);
					DCChallenge.sprites[99] = GameServices.getImage(3211267);
					DCChallenge.sprites[100] = GameServices.getImage(3211268);
					DCChallenge.sprites[101] = GameServices.getImage(3211269);
				}
                break;
            }
            case 23: {
				// These five sprites are loaded only when missing, so they survive later loader
				// runs.
				if(DCChallenge.sprites[115] == null)
				DCChallenge.sprites[115] = GameServices.getImage(3211270);
                if(DCChallenge.sprites[116] == null)
				DCChallenge.sprites[116] = GameServices.getImage(3211271);
                if(DCChallenge.sprites[117] == null)
				DCChallenge.sprites[117] = GameServices.getImage(3211272);
                if(DCChallenge.sprites[118] == null)
				DCChallenge.sprites[118] = GameServices.getImage(3211273);
                if(DCChallenge.sprites[119] == null)
				DCChallenge.sprites[119] = GameServices.getImage(3211274);
                break;
            }
            case 24: {
				if(DCChallenge.screen != 130)
					DCChallenge.currentGame = new GameState(0, 0, GameServices.getScreenWidth(), GameServices.getScreenHeight());
                break;
            }
            case 25: {
                // Slot 0 of the help images stays empty; only slots 1 and 2 are loaded.
                this.helpImages = new Image[3];
                this.helpImages[1] = GameServices.getImage(1900544);
                this.helpImages[2] = GameServices.getImage(1966080);
                break;
            }
            case 27: {
				if (DCChallenge.screen != 130)
				this.buildMenus();
                break;
            }
        }
        ++this.loadStage;
        if (this.loadStage >= 28) {
            this.loadStage = -1;
        }
    }

    /**
     * Fills the sound id table used by `updateTrack`. Slot 0 is the menu music, slots 1..4 are
     * chosen by world, and slot 6 is the same id played when sound is switched on. -1 marks empty
     * slots.
     */
    private void initLevelData() {
        (this.hudColors = new int[12])[0] = 3604480;
        this.hudColors[1] = 3670016;
        this.hudColors[2] = 3735552;
        this.hudColors[3] = 3801088;
        this.hudColors[4] = 3866624;
        this.hudColors[5] = -1;
        this.hudColors[6] = 3932160;
        this.hudColors[7] = -1;
        this.hudColors[8] = -1;
        this.hudColors[9] = -1;
        this.hudColors[10] = -1;
        this.hudColors[11] = -1;
    }

    /**
     * Event codes: 4 re-lays out panels and the dialog for a new screen size; 2 starts the game; 0
     * pauses audio; 1 clears held keys; 5 opens the session screen.
     */
    public final void handleEvent(final int code) {
		
		if(code == 4) //screen size
		{
			screenHeight = GameServices.getScreenHeight();
			if(panels != null)
			{
				for(int i = 0; i <= 16; i++)
				{
					if(panels[i] != null)
						panels[i].setSize(GameServices.getScreenWidth(), screenHeight);
				}
			}

			if(infoPanel != null)
				infoPanel.setSize(GameServices.getScreenWidth(), screenHeight);

			if(dialog != null)
			{
				// After a resize the dialog takes half the screen height and stays above the
				// softkeys.
				this.dialogHeight = screenHeight >> 1;
				dialog.setSize(this.dialogWidth, this.dialogHeight);

				this.dialogY = screenHeight - this.dialogHeight - GameServices.getSoftkeyHeight();
			}

			// On game screens a resize runs one load step and opens the pause panel. Panel screens
			// reactivate their panel instead.
			if(screen > 16 && screen != 110
				&& screen != 112 && screen != 114
				&& screen != 120 && screen != 121
				&& screen != 130 && screen != 20
				&& screen != 21
				&& screen != 111)
			{
				DCChallenge.currentGame.loadStep();
				startNewGame();
			}
			else if (screen <= 16)
				panels[screen - 0].activate();
		}

        // Startup order matters: sound table, settings, progress, random seed and session must all
        // be ready before the loader on screen 120 starts.
        if (code == 2) {
            DCChallenge.gameFlags[4] = -1;
            this.initLevelData();
            this.loadPrefs();
            this.loadProgress();
            this.randomSeed = (int) System.currentTimeMillis();
            DCChallenge.session = GameServices.getSession();
            DCChallenge.expertMode = (DCChallenge.session.getState() == 4);
            this.changeScreen(120, false);
        }
        if (code == 0) {
            GameServices.stopMusic();
            GameServices.pauseAudio();
            DCChallenge.keyState = 0;
            // A pause during loading or message screens stops audio only. Other screens set
            // `needsRefresh`, so the next tick stops music changes and may open the pause panel.
            if (DCChallenge.screen == 120 || DCChallenge.screen == 121 || DCChallenge.screen == 130 || DCChallenge.screen == 123 || DCChallenge.screen == 34 || DCChallenge.screen == 40 || DCChallenge.screen == 33) {
                return;
            }
            this.needsRefresh = true;
        }
        if (code == 1) {
            DCChallenge.keyState = 0;
            return;
        }
        if (code == 5) {
            this.changeScreen(113, true);
        }
    }

    /**
     * Picks a music id for the screen. Menu screens use slot 0. Game screens choose by world:
     * world 0 uses slot 2, 1 uses slot 1, 2 uses slot 3 and 3 uses slot 2. With sound off, during
     * a refresh, or on other screens the id is -1, which stops the music.
     */
    public final void updateTrack() {
        int trackId = -1;
        if (this.soundOn && !this.needsRefresh) {
            switch (DCChallenge.screen) {
                case 3:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13: {
                    trackId = this.hudColors[0];
                    break;
                }
                case 28:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 38:
                case 40:
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107: {
                    switch (DCChallenge.gameFlags[2]) {
                        case 0:
                        case 3:
                        case 7: {
                            trackId = this.hudColors[2];
                            break;
                        }
                        case 1:
                        case 5:
                        case 9: {
                            trackId = this.hudColors[1];
                            break;
                        }
                        case 2:
                        case 6:
                        case 10: {
                            trackId = this.hudColors[3];
                            break;
                        }
                        case 4:
                        case 8: {
                            trackId = this.hudColors[4];
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // The track is restarted only when the id differs from the one recorded in `gameFlags[0]`,
        // so repeated calls on the same screen keep it playing. `skipNextHud` suppresses a single
        // change.
        if (trackId != DCChallenge.gameFlags[0] && !this.skipNextHud) {
            if (trackId == -1) {
                GameServices.stopMusic();
                DCChallenge.gameFlags[0] = -1;
            } else {
                GameServices.stopMusic();
                GameServices.stopMusic();
                GameServices.playMusic(trackId, -1);
                DCChallenge.gameFlags[0] = trackId;
            }
        }
        this.skipNextHud = false;
    }

    private static final void releaseMinigame() {
        MinigameView.release();
    }

}
