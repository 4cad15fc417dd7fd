import javax.microedition.lcdui.Image;

public final class LevelMap {
    public static String[] links = new String[0];
    public static int[][] layout;
    public static Dialog[] pages;
    public static Dialog current;
    public static Dialog errorPage;
    public static Dialog noLinkPage;
    public static int elapsed;
    public static int page;
    public static int shownPage;
    public static int lastPage;
    public static int linkAction;
    public static int pageCount;
    public static String link;
    public static Image leftArrow;
    public static Image rightArrow;

    public static String[] getTitles() {
        return new String[0];
    }

    public static void build(int[] c1, int[] c3, int[] c0, int[] c2, String[] titles, int openKey, int backKey) {
    }
}
