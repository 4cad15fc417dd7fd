import javax.microedition.lcdui.Graphics;

public final class Bonus {
    public static void enter(Object[] ctx) {
    }

    public static void loadStep(int step, Object[] titleFont) {
    }

    public static int update(int delta) {
        return -3;
    }

    public static void paint(Graphics g) {
    }

    public static void keyEvent(int key, int type) {
    }

    public static void release() {
    }
}
