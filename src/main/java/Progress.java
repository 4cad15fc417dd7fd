import javax.microedition.lcdui.Graphics;

public final class Progress {
    public static DataBuffer read(DataBuffer buf) {
        return buf;
    }

    public static DataBuffer write(DataBuffer buf) {
        return buf;
    }

    public static DataBuffer writeReset(DataBuffer buf) {
        return buf;
    }

    public static void start() {
    }

    public static void chooseFirst() {
    }

    public static void chooseSecond() {
    }

    public static void chooseThird() {
    }

    public static void loadStep(int base, int step, Object[] titleFont, Object[] bodyFont, Object[] ctx) {
    }

    public static boolean isResident() {
        return false;
    }

    public static void unload() {
    }

    public static void enter() {
    }

    public static int update(int delta) {
        return -1;
    }

    public static void paint(Graphics g) {
    }

    public static void keyEvent(int key, int type) {
    }

    public static boolean isComplete() {
        return false;
    }

    public static void finish() {
    }

    public static void nextRound() {
    }

    public static void restart() {
    }

    public static boolean hasChoices() {
        return false;
    }

    public static DataBuffer getChoiceData() {
        return null;
    }

    public static int getLevel() {
        return 0;
    }

    public static int getScore() {
        return 0;
    }

    public static void setCheats(boolean enabled) {
    }

    public static void skip() {
    }
}
