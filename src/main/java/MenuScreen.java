import javax.microedition.lcdui.Graphics;

/**
 * Screen 33, the puzzle: a board of 2 x 7 lights read from a puzzle record (r3, see res/r3.txt:
 * u8 par, u16 lit mask with bit i = light i, row i / 7, column i % 7). Pressing a light toggles
 * it and its neighbours left, right and above or below. The round ends when every light is off or
 * after twice the par in presses. The figures Settings rates: count = presses, target = par,
 * score = 10 plus 10 per press under par for a solved board, progress = lights off (0..14), stars
 * = boards solved within par since reset, at most 5. Keys: 2/4/6/8 move the cursor, 5 presses,
 * # restarts (13), left soft key leaves (14), right soft key opens the pause menu (21).
 */
public final class MenuScreen {
    private static int screenWidth;
    private static int screenHeight;
    private Object[] font;
    private int level;
    private boolean fromSettings;
    /** Score carried in from the challenge's earlier rounds. */
    private int baseScore;
    private boolean cheats;
    private boolean resident;
    private boolean paused;
    private int lit;
    private int cursor;
    private int count;
    private int target;
    private int score;
    private int stars;
    private boolean finished;
    /** Time the ended board stays on screen before the round result. */
    private int hold;
    /** Result that update hands on at the next frame: 13, 14 or 21. */
    private int request;

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static int getMusicTrack() {
        return 65538;
    }

    public void setFonts(Object[] titleFont, Object[] bodyFont, Object[] menuFont) {
        font = bodyFont;
    }

    /**
     * A completed game plays the same.
     */
    public void setCompleted(boolean completed) {
    }

    public void configure(int level, boolean fromSettings, int score) {
        this.level = level;
        this.fromSettings = fromSettings;
        baseScore = score;
    }

    public void prepare() {
        cursor = 0;
        count = 0;
        score = 0;
        finished = false;
        hold = 0;
        request = 0;
        paused = false;
    }

    public void loadStep(int step, Object[] ctx) {
        if (step == 0) {
            byte[] record = GameCanvasScreen.loadResourceBytes(level);
            target = record[0];
            lit = (record[1] & 255) << 8 | record[2] & 255;
            resident = true;
        }
    }

    public int getLoadSteps() {
        return 1;
    }

    public boolean isResident() {
        return resident;
    }

    /**
     * Hands on a key request, or once the ended board has been shown for a second ends the round:
     * in level select Settings rates it (and on the last round stores the stars) before 12.
     */
    public int update(int delta) {
        if (paused || !resident) {
            return 0;
        }
        int result = request;
        request = 0;
        if (result == 21) {
            paused = true;
            return result;
        }
        if (result == 0 && finished && (hold += delta) >= 1000) {
            if (fromSettings) {
                Settings.chooseRating();
                if (Settings.isLastRound()) {
                    Settings.finishLevel();
                }
            }
            result = 12;
        }
        if (result != 0) {
            resident = false;
        }
        return result;
    }

    public boolean isWon() {
        return lit == 0;
    }

    public boolean isFinished() {
        return finished;
    }

    public void pause() {
        paused = true;
    }

    /**
     * Unpausing without resume gives the round up (level select, main menu, restart or a new
     * start follow), so the next entry reloads.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            resident = false;
        }
    }

    public void resume() {
        paused = false;
    }

    public void enter() {
        GameCanvasScreen.setSoftKey(13, 0);
        GameCanvasScreen.setSoftKey(5, 1);
    }

    public void paint(Graphics g) {
        g.setColor(14540253);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!resident) {
            return;
        }
        if (fromSettings) {
            Dialog.drawString(font, g, Settings.getRound() + "/" + Settings.getLimit(), 4, 4,
                    Graphics.TOP | Graphics.LEFT);
        }
        Dialog.drawString(font, g, String.valueOf(getScore()), screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        Dialog.drawString(font, g, count + "/" + target, screenWidth - 4, 4, Graphics.TOP | Graphics.RIGHT);
        int cell = (screenWidth - 8) / 7;
        int left = screenWidth - 7 * cell >> 1;
        int top = screenHeight - 2 * cell >> 1;
        for (int i = 0; i < 14; ++i) {
            g.setColor((lit >> i & 1) != 0 ? 16768256 : 3355443);
            g.fillRect(left + i % 7 * cell + 2, top + i / 7 * cell + 2, cell - 4, cell - 4);
        }
        g.setColor(16711680);
        g.drawRect(left + cursor % 7 * cell, top + cursor / 7 * cell, cell - 1, cell - 1);
    }

    public void handleKey(int key, int type) {
        if (paused || finished || !resident) {
            return;
        }
        if (type == 3) {
            request = key == 13 ? 21 : key == 5 ? 14 : 0;
            return;
        }
        if (type != 0) {
            return;
        }
        int row = cursor / 7;
        int column = cursor % 7;
        switch (GameCanvasScreen.mapGameAction(key)) {
            case '2':
                row = 0;
                break;
            case '8':
                row = 1;
                break;
            case '4':
                if (column > 0) {
                    --column;
                }
                break;
            case '6':
                if (column < 6) {
                    ++column;
                }
                break;
            case '5':
                lit ^= 1 << cursor | 1 << (cursor + 7) % 14;
                if (column > 0) {
                    lit ^= 1 << cursor - 1;
                }
                if (column < 6) {
                    lit ^= 1 << cursor + 1;
                }
                ++count;
                break;
            case '#':
                request = 13;
                return;
            case '0':
                if (cheats) {
                    lit = 0;
                }
                break;
            default:
                return;
        }
        cursor = row * 7 + column;
        if (lit == 0 || count >= target << 1) {
            finished = true;
            if (lit == 0) {
                score = (target - count + 1) * 10;
                if (score < 0) {
                    score = 0;
                }
                if (count <= target && stars < 5) {
                    ++stars;
                }
            }
        }
    }

    /**
     * With cheats on, 0 switches every light off.
     */
    public void setCheats(boolean enabled) {
        cheats = enabled;
    }

    /**
     * The level plays no sound and holds no images or sprites, and its board is a few ints, so
     * the group-2 release has nothing to free.
     */
    public void stopAll() {
    }

    public void releaseLevel() {
    }

    public void releaseImages() {
    }

    public void releaseSprites() {
    }

    public void releaseState() {
    }

    /**
     * Starts an item (round 1): the star tally restarts and the next entry reloads.
     */
    public void reset() {
        stars = 0;
        resident = false;
    }

    public int getCount() {
        return count;
    }

    public int getTarget() {
        return target;
    }

    /**
     * Settings rates each round's own points, so in level select the score it passes in is not
     * added; the challenge carries one score from round to round.
     */
    public int getScore() {
        return fromSettings ? score : baseScore + score;
    }

    public int getProgress() {
        int off = 14;
        for (int i = 0; i < 14; ++i) {
            off -= lit >> i & 1;
        }
        return off;
    }

    public int getStars() {
        return stars;
    }
}
