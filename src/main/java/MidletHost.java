import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the canvas, registers the soft keys, builds the context
 * (ctx) and the screen graph (graph) and starts the main loop; later calls, which also come from
 * the canvas's showNotify after an interruption, only resync the game. The order of the start
 * steps matters: initialize reads the app properties through current, and the soft key table it
 * creates must exist before putSoftKey.
 */
public class MidletHost extends MIDlet implements Runnable {
    public static MidletHost current;
    public static boolean activity;
    public boolean exitPending;
    Object[] ctx;
    Object[] graph;
    private volatile Thread loop;

    public MidletHost() {
        current = this;
    }

    /**
     * True unless the request throws. When the suite must exit before the request can be served,
     * the main loop is told to end.
     */
    public static boolean openLink(String url) {
        try {
            if (current.platformRequest(url)) {
                current.exitPending = true;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on every screen change, so it must not end the program.
     */
    public void terminate() {
    }

    public void onKey(int key, int type) {
        GameCanvasScreen.handleKey(graph, key, type);
    }

    public void paintFrame(Graphics g) {
        GameCanvasScreen.getPainter().setGraphics(g);
        GameCanvasScreen.renderGame(graph, g);
    }

    public void startApp() {
        if (graph != null) {
            GameCanvasScreen.resetState(graph);
            return;
        }

        GameCanvasScreen.init(this);
        GameCanvasScreen.initialize();
        // Select, OK, Yes, Back, Exit, No, Menu, Skip: text 230 + id; priority 0 is left, 2 and 3
        // are right.
        int[] keys = new int[]{0, 1, 2, 5, 6, 7, 13, 14};
        int[] priorities = new int[]{0, 0, 0, 2, 3, 2, 2, 0};
        for(int i = 0; i < keys.length; ++i) {
            GameCanvasScreen.putSoftKey(keys[i], 230 + keys[i], null, priorities[i]);
        }

        Object[] title = font(Font.STYLE_BOLD, Font.SIZE_LARGE);
        Object[] body = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Object[] menu = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Object[] small = font(Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Object[] ctx = new Object[21];
        GameCanvasScreen.enterState(ctx, this, title, body, menu, small);
        Object[] graph = new Object[19];
        GameCanvasScreen.loadGraph(graph, 0, ctx);
        this.ctx = ctx;
        this.graph = graph;
        GameCanvasScreen.showScreen(false);
        loop = new Thread(this);
        loop.start();
    }

    public void pauseApp() {
        GameCanvasScreen.clearMusic();
    }

    public void destroyApp(boolean unconditional) {
        loop = null;
        GameCanvasScreen.clearMusic();
    }

    /**
     * The main loop: one frame about every 30 ms with the time since the last frame, until
     * exitPending ends the MIDlet or destroyApp stops the loop.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            if (exitPending) {
                destroyApp(true);
                notifyDestroyed();
                return;
            }

            activity = false;
            long now = System.currentTimeMillis();
            GameCanvasScreen.updateGame(graph, (int)(now - last));
            last = now;
            GameCanvasScreen.flushInputQueue();
            GameCanvasScreen.repaintNow();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A black font on the proportional face.
     */
    private static Object[] font(int style, int size) {
        Object[] font = new Object[3];
        try {
            Dialog.createFont(font, Font.getFont(Font.FACE_PROPORTIONAL, style, size), 0, -1);
        } catch (IOException e) {
        }
        return font;
    }
}
