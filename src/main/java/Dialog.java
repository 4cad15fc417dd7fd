import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {
    public int x;
    public int y;
    public int width;
    public int height;
    public int[] values;
    public int[] actions = new int[]{-1, -1};
    public int[][] frameTimes;
    public Object[][] itemFonts;
    public int itemCount;
    public int layoutMode;
    public boolean fixedWidth;
    public int marginLeft;
    public int marginRight;
    public int[] itemBounds;
    public int contentWidth;
    public int innerWidth;
    public boolean hasScrollbar;
    public boolean hasTitleSprite;
    public AnimatedSprite titleSprite;
    public int[] itemWidths;
    public AnimatedSprite[] itemSprites;
    public AnimatedSprite[] choiceSprites;
    public int selection;
    public int offset;
    public boolean highlighted;
    public boolean animated;

    public static void createFont(Object[] out, Font font, int colour, int x) throws IOException {
        out[0] = font;
        out[1] = new Integer(colour);
        out[2] = new Integer(x);
    }

    public static int lineHeight(Object[] font) {
        return ((Font) font[0]).getHeight();
    }

    public static int stringWidth(Object[] font, String text) {
        return ((Font) font[0]).stringWidth(text);
    }

    public static int charWidth(Object[] font, char c) {
        return ((Font) font[0]).charWidth(c);
    }

    public static void drawString(Object[] font, Graphics g, String text, int x, int y, int anchor) {
    }

    public static String[] wrap(String text, Object[] font, int width) {
        return new String[]{text};
    }

    public static int padding(Object[] font) {
        return 0;
    }

    public void setup(int columns, int count, int rows) {
        itemCount = count;
        values = new int[count];
        itemBounds = new int[count << 2];
        itemWidths = new int[count];
        itemSprites = new AnimatedSprite[count];
        choiceSprites = new AnimatedSprite[count];
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    public void setTitle(String text, Image image, int style) {
    }

    public void addImageItem(int slot, int id, String text, Image[] frames, int action) {
    }

    public void addSpriteItem(int slot, int id, String text, AnimatedSprite sprite, int action) {
    }

    public void setIcons(int slot, int[] frames, int[] anchors, String text, AnimatedSprite[] sprites) {
    }

    public void addChoiceItem(int slot, String text, Image[] frames, String[] options, Image[] optionFrames, int action) {
    }

    public void addSliderItem(int slot, String text, Image[] frames, int min, int max, int action) {
    }

    public void setStyle(String text, Object[] font, Object[] itemFont) {
    }

    public void setFonts(Object[] titleFont, Object[] bodyFont, Object[] itemFont) {
    }

    public void measure(int w, int h, boolean fixed) {
        width = w;
        height = h;
    }

    public int layoutHeight(int w, int maxHeight) {
        return maxHeight;
    }

    public void setBounds(int newX, int newY, int w, int h) {
        x = newX;
        y = newY;
        width = w;
        height = h;
    }

    public boolean needsScrolling() {
        return hasScrollbar;
    }

    public void layout() {
    }

    public void setSelection(int index) {
        selection = index;
    }

    public void activate() {
    }

    public int[] update(int delta) {
        return null;
    }

    public void keyEvent(int key, int type) {
    }

    public void paint(Graphics g) {
    }

    public void paintAt(Graphics g, int px, int py) {
    }

    public void dispose() {
    }
}
