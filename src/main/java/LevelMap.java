import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The more-games pages of screen 26: one page per link of string 5. GameCanvasScreen shows them,
 * pages with '4' and '6', opens a link on the link key and shows errorPage or noLinkPage.
 */
public final class LevelMap {
    /** Starts empty, since the first frame on screen 26 reads it; no links close the map. */
    public static String[] links = new String[0];
    /** The four columns of r2 #63, one int per entry, filled by GameCanvasScreen. */
    public static int[][] layout;
    public static Dialog[] pages;
    public static Dialog current;
    public static Dialog errorPage;
    public static Dialog noLinkPage;
    public static int elapsed;
    /** The page to show: an index into pages, -1 for errorPage or -2 for noLinkPage. */
    public static int page;
    public static int shownPage;
    public static int lastPage;
    public static int linkAction;
    public static int pageCount;
    public static String link;
    public static Image leftArrow;
    public static Image rightArrow;

    /**
     * The parts of string 5 split on "!.!", leaving out parts switched off as "none"; p holds no
     * other text per link, so each page shows its link. A trailing separator adds no part.
     */
    public static String[] getLinks() {
        Vector parts = new Vector();
        String list = GameCanvasScreen.getString(5);
        if (list != null) {
            int pos = 0;
            while (pos < list.length()) {
                int next;
                if ((next = list.indexOf("!.!", pos)) == -1) {
                    next = list.length();
                }
                String part = list.substring(pos, next);
                if (!part.equals("none")) {
                    parts.addElement(part);
                }
                pos = next + "!.!".length();
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Builds one page per link, titled "More games" (252) with the link as its line, plus
     * errorPage (280) and noLinkPage (281). Pages carry openKey left and backKey right; the other
     * two pages carry backKey only. With more than one page, room is left for the arrows. The
     * layout columns have no reader that tells their meaning, so the pages do not use them.
     */
    public static void build(int[] c1, int[] c3, int[] c0, int[] c2, String[] newLinks, int openKey, int backKey) {
        links = newLinks;
        pageCount = newLinks.length;
        page = 0;
        linkAction = openKey;
        int width = GameCanvasScreen.getScreenWidth();
        if (pageCount > 1) {
            leftArrow = arrow(true);
            rightArrow = arrow(false);
            width -= 2 * (rightArrow.getWidth() + 5);
        }
        String title = GameCanvasScreen.readString(252);
        pages = new Dialog[pageCount];
        for (int i = 0; i < pageCount; ++i) {
            pages[i] = newPage(title, newLinks[i], openKey, backKey, width);
        }
        errorPage = newPage(title, GameCanvasScreen.readString(280), -1, backKey, GameCanvasScreen.getScreenWidth());
        noLinkPage = newPage(title, GameCanvasScreen.readString(281), -1, backKey, GameCanvasScreen.getScreenWidth());
    }

    private static Dialog newPage(String title, String text, int leftKey, int rightKey, int width) {
        Dialog dialog = new Dialog();
        dialog.setup(0, 1, 0);
        dialog.setTitle(title, null, 0);
        dialog.addImageItem(0, 1, text, null, -1);
        dialog.actions[0] = leftKey;
        dialog.actions[1] = rightKey;
        dialog.setBounds(0, 0, width, GameCanvasScreen.getScreenHeight());
        return dialog;
    }

    /** A 7 by 13 triangle pointing left or right. */
    private static Image arrow(boolean left) {
        Image image = Image.createImage(7, 13);
        Graphics g = image.getGraphics();
        g.setColor(0);
        if (left) {
            g.fillTriangle(0, 6, 6, 0, 6, 12);
        } else {
            g.fillTriangle(6, 6, 0, 0, 0, 12);
        }
        return image;
    }
}
