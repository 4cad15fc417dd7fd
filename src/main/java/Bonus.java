import javax.microedition.lcdui.Graphics;

/**
 * Screen 32: a page titled "Bonus" (256) with the star total that Settings keeps, in the title
 * font, and a back key (5). Entered from the main menu it goes back there. Entered after the
 * last item was rated (screen 45, then branch 71), going back would show screen 45 again, so it
 * goes on with action 89, the other way out of branch 71, to level select.
 */
public final class Bonus {
    private static Dialog page;
    private static Object[] context;

    public static void enter(Object[] ctx) {
        context = ctx;
        page.activate();
    }

    /**
     * The steps before PageCarousel.stepCount() are PageCarousel's; the page is built in the next
     * one. Settings has no getter for its star total: it is the fourth int of its save block.
     */
    public static void loadStep(int step, Object[] titleFont) {
        if (step == PageCarousel.stepCount()) {
            DataBuffer state = Settings.saveState(DataBuffer.create());
            int total = DataBuffer.wrap(state.byteStream.toByteArray(), 12, 4).readInt();
            page = new Dialog();
            page.setup(0, 1, 0);
            page.setTitle(GameCanvasScreen.readString(256), null, 0);
            page.addImageItem(0, 1, GameCanvasScreen.readString(109) + " " + total, null, -1);
            page.setFonts(titleFont, titleFont, titleFont);
            page.actions[1] = 5;
            page.setBounds(0, 0, GameCanvasScreen.getScreenWidth(), GameCanvasScreen.getScreenHeight());
        }
    }

    /** -1 stays; any page event leaves: -3 back to the main menu (screen 0), else action 89. */
    public static int update(int delta) {
        if (page.update(delta) == null) {
            return -1;
        }
        return ((int[])context[3])[1] == 0 ? -3 : 89;
    }

    public static void paint(Graphics g) {
        page.paint(g);
    }

    public static void keyEvent(int key, int type) {
        page.keyEvent(key, type);
    }

    public static void release() {
        if (page != null) {
            page.dispose();
            page = null;
        }
        context = null;
    }
}
