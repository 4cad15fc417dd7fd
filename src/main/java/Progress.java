import javax.microedition.lcdui.Graphics;

/**
 * The challenge: a run of ROUNDS puzzles from LevelData.puzzles, starting at a random one, played
 * through MenuScreen with one score carried from round to round. Screen 37 shows the run between
 * rounds. A run that reaches its end earns one reward of the chosen kind per round won; finish
 * then prepares the block handed to Choices, queues the awards, and screen 37 shows the reward
 * and award dialogs (DialogManager states 6/7, 9 and 10 on screen 45) before it leaves with 10.
 * The fourth block of the save record keeps the run, so a run left through the pause menu goes
 * on at the next start.
 */
public final class Progress {
    static final int ROUNDS = 3;
    private static Object[] res;
    private static Object[] titleFont;
    private static Object[] bodyFont;
    private static String title;
    private static String roundsLabel;
    private static String countTemplate;
    private static String[] kindNames = new String[3];
    private static boolean loaded;
    private static boolean active;
    /** True from the start of a round on screen 33 until its result is taken. */
    private static boolean playing;
    private static int first;
    /** 1-based; ROUNDS + 1 once every round has been played or skipped. */
    private static int round = 1;
    private static int score;
    private static int won;
    private static boolean cheats;
    private static boolean playRequested;
    private static boolean leaveRequested;
    private static boolean cheatRequested;
    private static byte[] choiceData;
    /** DialogManager states still to show after a finished run; shown is set while one is up. */
    private static int[] shows = new int[3];
    private static int showCount;
    private static int showIndex;
    private static boolean shown;

    public static DataBuffer read(DataBuffer buf) {
        active = buf.readBoolean();
        first = buf.readInt();
        round = buf.readInt();
        score = buf.readInt();
        won = buf.readInt();
        return buf;
    }

    public static DataBuffer write(DataBuffer buf) {
        return buf.writeBoolean(active).writeInt(first).writeInt(round).writeInt(score).writeInt(won);
    }

    public static DataBuffer writeReset(DataBuffer buf) {
        active = false;
        playing = false;
        first = 0;
        round = 1;
        score = 0;
        won = 0;
        return write(buf);
    }

    /** Action 2: goes on with a run that has not ended, or begins a new one. */
    public static void start() {
        if (!active) {
            active = true;
            first = GameCanvasScreen.randomBelow(LevelData.puzzles.length);
            round = 1;
            score = 0;
            won = 0;
            showCount = 0;
            showIndex = 0;
            shown = false;
            choiceData = null;
        }
    }

    public static void chooseFirst() {
        choose(0);
    }

    public static void chooseSecond() {
        choose(1);
    }

    public static void chooseThird() {
        choose(2);
    }

    /** The choice is kept in Choices; the flag stops branch 72 from offering dialog 4 again. */
    private static void choose(int kind) {
        Choices.kind = kind;
        GameCanvasScreen.setChoicesFlag(true);
    }

    /** Group 5 calls this for every step; the eight from base are the screen's own. */
    public static void loadStep(int base, int step, Object[] titleFont, Object[] bodyFont, Object[] ctx) {
        switch (step - base) {
            case 0:
                res = ctx;
                Progress.titleFont = titleFont;
                Progress.bodyFont = bodyFont;
                break;
            case 1:
                title = GameCanvasScreen.readString(259);
                break;
            case 2:
                roundsLabel = GameCanvasScreen.readString(61);
                break;
            case 3:
            case 4:
            case 5:
                kindNames[step - base - 3] = GameCanvasScreen.readString(48 + step - base - 3);
                break;
            case 6:
                countTemplate = GameCanvasScreen.readString(96);
                break;
            case 7:
                loaded = true;
                break;
            default:
                break;
        }
    }

    /** Kept over group changes while a run is on, so screen 37 is not rebuilt between rounds. */
    public static boolean isResident() {
        return loaded && active;
    }

    public static void unload() {
        loaded = false;
        titleFont = null;
        bodyFont = null;
        title = null;
        roundsLabel = null;
        countTemplate = null;
        kindNames = new String[3];
    }

    /**
     * Runs on every entry to screen 37, also on the return from a reward or award dialog, which
     * moves on to the next one. No round is being played here, even when the pause menu's level
     * select left one unfinished.
     */
    public static void enter() {
        playing = false;
        playRequested = false;
        leaveRequested = false;
        cheatRequested = false;
        if (shown) {
            shown = false;
            ++showIndex;
        }
        GameCanvasScreen.resetSoftKeys();
        GameCanvasScreen.setSoftKey(1, 0);
        GameCanvasScreen.setSoftKey(5, 0);
    }

    /**
     * 33 shows the next dialog of a finished run on screen 45, 8 plays the next round and 10
     * leaves (a run left before its end earns nothing); -1 stays. Requests are served here, as the
     * zero-delta call on entry discards the result.
     */
    public static int update(int delta) {
        if (showIndex < showCount) {
            shown = true;
            DialogManager.setState(shows[showIndex]);
            return 33;
        }
        if (cheatRequested) {
            cheatRequested = false;
            if (active) {
                GameCanvasScreen.disableSaves();
                won += ROUNDS + 1 - round;
                round = ROUNDS + 1;
                finish();
            }
            return -1;
        }
        if (playRequested) {
            playRequested = false;
            if (active) {
                playing = true;
                return 8;
            }
            return 10;
        }
        if (leaveRequested) {
            leaveRequested = false;
            return 10;
        }
        return -1;
    }

    public static void paint(Graphics g) {
        if (!loaded) {
            return;
        }
        int x = GameCanvasScreen.getScreenWidth() >> 1;
        int y = GameCanvasScreen.getScreenHeight() >> 2;
        int line = Dialog.lineHeight(bodyFont);
        Dialog.drawString(titleFont, g, title, x, y, Graphics.TOP | Graphics.HCENTER);
        y += Dialog.lineHeight(titleFont) + line;
        int kind = Choices.kind;
        if (kind >= 0 && kind < 3) {
            Dialog.drawString(bodyFont, g, kindNames[kind], x, y, Graphics.TOP | Graphics.HCENTER);
        }
        y += line;
        Dialog.drawString(bodyFont, g, roundsLabel + " " + Math.min(round, ROUNDS) + "/" + ROUNDS, x, y,
                Graphics.TOP | Graphics.HCENTER);
        y += line;
        Dialog.drawString(bodyFont, g, "" + score, x, y, Graphics.TOP | Graphics.HCENTER);
        y += line;
        Dialog.drawString(bodyFont, g, GameCanvasScreen.formatTemplate(countTemplate, new String[]{"" + won}), x, y,
                Graphics.TOP | Graphics.HCENTER);
    }

    /** OK or '5' plays on, Back leaves; with cheats '0' wins the rest of the run at once. */
    public static void keyEvent(int key, int type) {
        if (type == 3 && key == 1 || type == 0 && GameCanvasScreen.mapGameAction(key) == 53) {
            playRequested = true;
        } else if (type == 3 && key == 5) {
            leaveRequested = true;
        } else if (type == 0 && key == 48 && cheats) {
            cheatRequested = true;
        }
    }

    /** True when the round that has just ended is the run's last. */
    public static boolean isComplete() {
        return round >= ROUNDS;
    }

    /**
     * Ends the run, taking the result of a round that has just ended. A run whose rounds have all
     * been played earns its reward; any other earns nothing. Does nothing without a run.
     */
    public static void finish() {
        if (!active) {
            return;
        }
        if (playing) {
            takeRound();
        }
        active = false;
        playing = false;
        if (round <= ROUNDS) {
            return;
        }
        Reward.count = won;
        ++Profile.runs;
        int total = Choices.total + won;
        choiceData = Choices.write(DataBuffer.create(), Choices.kind, total).byteStream.toByteArray();
        showCount = 0;
        showIndex = 0;
        shown = false;
        // state 6 names the count only when it is at least 1; state 7 shows any count
        shows[showCount++] = won > 0 ? 6 : 7;
        if (won == ROUNDS && Choices.kind >= 0 && Awards.give(Awards.ids[Choices.kind])) {
            shows[showCount++] = 9;
        }
        Awards.check(Profile.runs, total);
        int[] pending = Awards.getPending();
        if (pending[0] != -1 || pending[1] != -1) {
            shows[showCount++] = 10;
        }
    }

    public static void nextRound() {
        takeRound();
        playing = false;
    }

    /** Plays the run again from its first puzzle, straight into the game. */
    public static void restart() {
        round = 1;
        score = 0;
        won = 0;
        active = true;
        playing = true;
        GameCanvasScreen.getMenu(res).reset();
    }

    public static boolean hasChoices() {
        return choiceData != null;
    }

    /** Hands the Choices block over once. */
    public static DataBuffer getChoiceData() {
        byte[] data = choiceData;
        choiceData = null;
        return DataBuffer.wrap(data, 0, data.length);
    }

    public static int getLevel() {
        return LevelData.puzzles[(first + round - 1) % LevelData.puzzles.length];
    }

    public static int getScore() {
        return score;
    }

    public static void setCheats(boolean enabled) {
        cheats = enabled;
    }

    /** Action 40: the round counts as played, not won, and keeps the score it started with. */
    public static void skip() {
        if (!active) {
            return;
        }
        ++round;
        playing = false;
        GameCanvasScreen.getMenu(res).reset();
        if (round > ROUNDS) {
            finish();
        }
    }

    /** The level's score is the run's score from now on. */
    private static void takeRound() {
        MenuScreen level = GameCanvasScreen.getMenu(res);
        score = level.getScore();
        if (level.isWon()) {
            ++won;
        }
        ++round;
    }
}
