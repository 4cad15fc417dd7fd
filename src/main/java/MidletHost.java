import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MidletHost extends MIDlet {
    public static MidletHost current;
    public static boolean activity;
    public boolean exitPending;

    public static boolean openLink(String url) {
        return false;
    }

    public void terminate() {
    }

    public void onKey(int key, int type) {
    }

    public void paintFrame(Graphics g) {
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
