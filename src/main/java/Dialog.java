/*
 * Lays out, scrolls, animates and paints a box of items kept in numbered slots, and turns key
 * input into events. setup sizes the per-slot arrays and the add and set methods fill slots.
 * measure, setBounds or layout then run relayout, which wraps text through place, records
 * itemBounds, adds a scrollbar when the content is too tall and lets reveal clamp the scroll
 * offset. keyEvent moves the selection or changes values and queues one event through post, and
 * update advances the animations each frame and hands that event out. paintAt draws from the
 * stored bounds and offset, activate restarts the animations, and dispose releases the sprites the
 * dialog owns.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box with an optional title above a column of items. Each item sits in a slot; an empty slot
 * takes no room. Items are text with an image or sprite (selectable or static), a row of sprites,
 * choices and sliders. Content taller than the box scrolls, with a scrollbar on the right.
 * A font is an Object[3]: Font, Integer colour, Integer outline colour (-1 none).
 */
public final class Dialog {
    /**
     * Top-left corner of the box; paintAt adds its px and py to these before drawing.
     */
    public int x;
    public int y;
    /**
     * Box size; measure and setBounds relayout after changing it, while a direct write takes
     * effect only at the next layout call.
     */
    public int width;
    public int height;
    /**
     * Per-slot value: the chosen option index of a choice or the position of a slider, 0 after
     * setup.
     */
    public int[] values;
    /**
     * Soft key ids that activate passes to GameCanvasScreen, left then right; -1 places nothing.
     */
    public int[] actions = new int[]{-1, -1};
    /**
     * Optional per-slot frame durations read by update; a null array or null entry leaves that
     * slot's sprite on its own tick, and a duration of 0 or less holds the animation on that
     * frame.
     */
    public int[][] frameTimes;
    /**
     * Optional per-slot font that fontFor prefers over the text or item font.
     */
    public Object[][] itemFonts;
    public int itemCount;
    public int layoutMode;
    public boolean fixedWidth;
    /**
     * marginLeft also serves as the top and bottom margin in place, reveal and paintAt.
     */
    public int marginLeft = 4;
    public int marginRight = 4;
    /**
     * Four ints per slot: x, y measured from the top of the box before scrolling, natural width
     * and height; an empty slot gets zero width and height.
     */
    public int[] itemBounds;
    /**
     * contentWidth is innerWidth plus both margins and padding; innerWidth is the width text wraps
     * to, narrowed when the scrollbar shows.
     */
    public int contentWidth;
    public int innerWidth;
    public boolean hasScrollbar;
    public boolean hasTitleSprite;
    public AnimatedSprite titleSprite;
    /**
     * Widest frame of a slot's images, recorded by addImageItem and reset to 0 by addItem; place
     * starts each item's natural width from it.
     */
    public int[] itemWidths;
    /**
     * Owned by the dialog, so dispose releases them.
     */
    public AnimatedSprite[] itemSprites;
    /**
     * Owned like itemSprites; update sets each one's frame from the slot's value.
     */
    public AnimatedSprite[] choiceSprites;
    public int selection;
    /**
     * Pixels the content is scrolled up, kept between 0 and maxOffset by reveal and move.
     */
    public int offset;
    /**
     * Picks the pale yellow background instead of white in paintAt.
     */
    public boolean highlighted;
    public boolean animated;

    /**
     * PAD sits inside the margins on every side; GAP separates consecutive non-empty items.
     */
    private static final int PAD = 2;
    private static final int GAP = 2;
    private static final int SCROLLBAR = 8;
    private static final int SLIDER_WIDTH = 60;
    private static final int SLIDER_HEIGHT = 8;
    /**
     * Item kinds stored in kinds; 0, the array's initial value, marks an empty slot that place and
     * paintAt skip.
     */
    private static final int TEXT = 1;
    private static final int ICONS = 2;
    private static final int CHOICE = 3;
    private static final int SLIDER = 4;
    /**
     * Shared by every Dialog and created by the first setup call.
     */
    private static Object[] defaultTitleFont;
    private static Object[] defaultTextFont;
    private static Object[] defaultItemFont;

    private int[] kinds;
    private boolean[] selectable;
    private String[] texts;
    /**
     * Wrapped text of each slot, rebuilt by every place call for the current inner width.
     */
    private String[][] lines;
    private Image[][] images;
    private int[] itemActions;
    private String[][] options;
    private Image[][] optionImages;
    private int[] minimums;
    private int[] maximums;
    private int[][] iconFrames;
    private int[][] iconAnchors;
    private AnimatedSprite[][] iconSprites;
    /**
     * Current frame index and the time spent in it per slot, advanced by update from frameTimes
     * and reset by activate.
     */
    private int[] animFrames;
    private int[] animTimes;
    private String titleText;
    private Image titleImage;
    private String[] titleLines;
    private int titleHeight;
    private Object[] titleFont;
    private Object[] textFont;
    private Object[] itemFont;
    /**
     * Content height from the last place call, margins included; it bounds the scroll offset.
     */
    private int contentHeight;
    /**
     * At most one unread event; post keeps the first and drops later ones until update hands it
     * out.
     */
    private int[] pending;

    public static void createFont(Object[] out, Font font, int colour, int outline) throws IOException {
        // out must hold at least three entries; colour and outline are stored boxed so drawString
        // and padding can read them back.
        out[0] = font;
        out[1] = new Integer(colour);
        out[2] = new Integer(outline);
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

    /**
     * An outline colour other than -1 draws four copies one pixel around the text first.
     */
    public static void drawString(Object[] font, Graphics g, String text, int x, int y, int anchor) {
        // A null text draws nothing.
        if (text == null) {
            return;
        }
        g.setFont((Font) font[0]);
        // The outline copies are drawn first so that the main-colour pass lands on top of them.
        int outline = ((Integer) font[2]).intValue();
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(((Integer) font[1]).intValue());
        g.drawString(text, x, y, anchor);
    }

    /**
     * Breaks at spaces to fit width, inside a word only when it alone is too wide, and always at a
     * newline or at the two characters backslash and n. Example: "a\\n" gives "a" and "".
     */
    public static String[] wrap(String text, Object[] font, int width) {
        Vector out = new Vector();
        int start = 0;
        int length = text.length();
        // start <= length lets a text that ends in a separator yield a final empty paragraph, and
        // gives an empty text one empty line.
        while (start <= length) {
            // The earlier of the two separators ends the paragraph, and skip holds its length so
            // the next paragraph starts right after it; a, a real newline, then b gives the lines
            // a and b.
            int end = text.indexOf("\\n", start);
            int skip = 2;
            int newline = text.indexOf('\n', start);
            if (newline != -1 && (end == -1 || newline < end)) {
                end = newline;
                skip = 1;
            }
            if (end == -1) {
                end = length;
            }
            wrapParagraph(text.substring(start, end), font, width, out);
            start = end + skip;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /**
     * Appends the lines of one paragraph to out; an empty paragraph still adds one empty line, so
     * blank lines keep their height.
     */
    private static void wrapParagraph(String text, Object[] font, int width, Vector out) {
        int length = text.length();
        if (length == 0) {
            out.addElement("");
            return;
        }
        int start = 0;
        while (start < length) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            // Takes characters while they fit; end > start forces at least one character onto each
            // line, so a glyph wider than width still advances the loop.
            while (end < length) {
                char c = text.charAt(end);
                int w = charWidth(font, c);
                if (lineWidth + w > width && end > start) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = end;
                }
                lineWidth += w;
                ++end;
            }
            // When the line stops inside a word and a space lies after the line's first character,
            // the line is cut back to that space. Example with room for five equal characters: "ab
            // cdef" stops before e, cuts back to the space at 2 and gives "ab", then "cdef".
            if (end < length && text.charAt(end) != ' ' && lastSpace > start) {
                end = lastSpace;
            }
            out.addElement(text.substring(start, end));
            start = end;
            // Spaces at the break are dropped, so the next line never starts with one.
            while (start < length && text.charAt(start) == ' ') {
                ++start;
            }
        }
    }

    /**
     * Room kept beside text: 2 pixels, one more for an outline.
     */
    public static int padding(Object[] font) {
        return ((Integer) font[2]).intValue() == -1 ? 2 : 3;
    }

    /**
     * Proportional face, black text, no outline.
     */
    private static Object[] font(int style, int size) {
        return new Object[]{Font.getFont(Font.FACE_PROPORTIONAL, style, size), new Integer(0), new Integer(-1)};
    }

    /**
     * Only the slot count matters; the column and row styles change nothing here.
     */
    public void setup(int columns, int count, int rows) {
        // Must run before any add call, layout or key handling: it allocates every per-slot array,
        // so slot numbers must lie below count, and it discards any earlier items.
        itemCount = count;
        values = new int[count];
        itemBounds = new int[count << 2];
        itemWidths = new int[count];
        itemSprites = new AnimatedSprite[count];
        choiceSprites = new AnimatedSprite[count];
        kinds = new int[count];
        selectable = new boolean[count];
        texts = new String[count];
        lines = new String[count][];
        images = new Image[count][];
        itemActions = new int[count];
        options = new String[count][];
        optionImages = new Image[count][];
        minimums = new int[count];
        maximums = new int[count];
        iconFrames = new int[count][];
        iconAnchors = new int[count][];
        iconSprites = new AnimatedSprite[count][];
        animFrames = new int[count];
        animTimes = new int[count];
        if (defaultTitleFont == null) {
            defaultTitleFont = font(Font.STYLE_BOLD, Font.SIZE_LARGE);
            defaultTextFont = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            defaultItemFont = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        // Each setup resets the fonts to the defaults, undoing any setStyle or setFonts call made
        // before it.
        titleFont = defaultTitleFont;
        textFont = defaultTextFont;
        itemFont = defaultItemFont;
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    public void setTitle(String text, Image image, int style) {
        titleText = text;
        titleImage = image;
    }

    /**
     * style 0 makes the item selectable (firing action), 1 static.
     */
    public void addImageItem(int slot, int style, String text, Image[] frames, int action) {
        // addItem runs first because it clears itemWidths, which the loop below then fills; null
        // frames are skipped.
        addItem(slot, TEXT, style == 0, text, action);
        images[slot] = frames;
        if (frames != null) {
            for (int i = 0; i < frames.length; ++i) {
                if (frames[i] != null) {
                    itemWidths[slot] = Math.max(itemWidths[slot], frames[i].getWidth());
                }
            }
        }
    }

    public void addSpriteItem(int slot, int style, String text, AnimatedSprite sprite, int action) {
        addItem(slot, TEXT, style == 0, text, action);
        // The sprite becomes the dialog's, and dispose releases it.
        itemSprites[slot] = sprite;
    }

    /**
     * A static row of sprites, each placed by its anchor (as in Graphics) in an equal share of the
     * width. A frame of -1 leaves that sprite's frame alone. The sprites stay the caller's.
     */
    public void setIcons(int slot, int[] frames, int[] anchors, String text, AnimatedSprite[] sprites) {
        // Never selectable and fires no action; dispose leaves these sprites alone.
        addItem(slot, ICONS, false, text, -1);
        iconFrames[slot] = frames;
        iconAnchors[slot] = anchors;
        iconSprites[slot] = sprites;
    }

    /**
     * The chosen option is values[slot]; changing it fires action.
     */
    public void addChoiceItem(int slot, String text, Image[] frames, String[] options, Image[] optionFrames, int action) {
        // options must be non-null, since place and paintItem read its length. values[slot] is
        // left as it was, 0 after setup, so the first option shows.
        addItem(slot, CHOICE, true, text, action);
        images[slot] = frames;
        this.options[slot] = options;
        optionImages[slot] = optionFrames;
    }

    public void addSliderItem(int slot, String text, Image[] frames, int min, int max, int action) {
        addItem(slot, SLIDER, true, text, action);
        images[slot] = frames;
        minimums[slot] = min;
        maximums[slot] = max;
        // The slider starts at its minimum.
        values[slot] = min;
    }

    private void addItem(int slot, int kind, boolean canSelect, String text, int action) {
        // Only the fields shared by all kinds are overwritten; images, sprites and options left
        // from an earlier item in the same slot stay.
        kinds[slot] = kind;
        selectable[slot] = canSelect;
        texts[slot] = text;
        itemActions[slot] = action;
        itemWidths[slot] = 0;
    }

    /**
     * A non-null text becomes the title; font is for static text, itemFont for selectable items.
     */
    public void setStyle(String text, Object[] font, Object[] itemFont) {
        if (text != null) {
            titleText = text;
        }
        // Unlike setFonts, this keeps the title font.
        textFont = font;
        this.itemFont = itemFont;
    }

    public void setFonts(Object[] titleFont, Object[] bodyFont, Object[] itemFont) {
        this.titleFont = titleFont;
        textFont = bodyFont;
        this.itemFont = itemFont;
    }

    public void measure(int w, int h, boolean fixed) {
        fixedWidth = fixed;
        width = w;
        height = h;
        // Any change of size must be followed by a relayout so that bounds, wrapping and scrolling
        // match it.
        relayout();
    }

    /**
     * Height of the whole content at width w, at most maxHeight.
     */
    public int layoutHeight(int w, int maxHeight) {
        // Runs place without the scrollbar pass and overwrites itemBounds, lines and titleLines
        // for width w, so a relayout is needed before painting at the dialog's own width. Example:
        // no title and one item of two 16-pixel lines gives 6 + 32 + 6 = 44.
        return Math.min(maxHeight, place(w - marginLeft - marginRight - (PAD << 1)));
    }

    public void setBounds(int newX, int newY, int w, int h) {
        x = newX;
        y = newY;
        width = w;
        height = h;
        relayout();
    }

    public boolean needsScrolling() {
        return hasScrollbar;
    }

    public void layout() {
        relayout();
    }

    /**
     * Wraps and places everything for the current size; content taller than the box gets the
     * scrollbar, which narrows the items.
     */
    private void relayout() {
        // Example: width 176 leaves 176 - 4 - 4 - 4 = 164 pixels for text, and 156 once the
        // scrollbar takes its 8.
        int inner = width - marginLeft - marginRight - (PAD << 1);
        hasScrollbar = false;
        // The first pass assumes no scrollbar; hasScrollbar is cleared so that a dialog which grew
        // and then shrank loses it.
        contentHeight = place(inner);
        if (contentHeight > height) {
            hasScrollbar = true;
            inner -= SCROLLBAR;
            // The narrower width can wrap text into more lines, so everything is placed again and
            // contentHeight rises with it.
            contentHeight = place(inner);
        }
        innerWidth = inner;
        contentWidth = inner + marginLeft + marginRight + (PAD << 1);
        // reveal comes last, once contentHeight is final, so the offset is clamped to the new
        // scroll range.
        reveal();
    }

    /**
     * Sets the item bounds (relative to the top of the box, before scrolling) and returns the
     * content height, margins included.
     */
    private int place(int inner) {
        // The title wraps at the same inner width; its image, sprite and lines stack in that
        // order, matching paintAt.
        titleLines = titleText == null ? null : wrap(titleText, titleFont, inner);
        titleHeight = 0;
        if (titleImage != null) {
            titleHeight += titleImage.getHeight();
        }
        if (titleSprite != null) {
            titleHeight += titleSprite.getHeight();
        }
        if (titleLines != null) {
            titleHeight += titleLines.length * lineHeight(titleFont);
        }
        // The top margin reuses marginLeft, followed by PAD and then the title block.
        int top = marginLeft + PAD + titleHeight;
        // Without a title, the first item gets no gap above it.
        boolean first = titleHeight == 0;
        for (int i = 0; i < itemCount; ++i) {
            int at = i << 2;
            // Empty slots take no room and keep zero size, which paintAt uses to skip them.
            if (kinds[i] == 0) {
                itemBounds[at + 2] = 0;
                itemBounds[at + 3] = 0;
                continue;
            }
            if (!first) {
                top += GAP;
            }
            first = false;
            Object[] font = fontFor(i);
            int itemHeight = 0;
            // The natural width is the widest part of the item: images, sprites, the icon row,
            // wrapped lines and options all raise it, and it is not capped at inner.
            int natural = itemWidths[i];
            Image image = imageFor(i);
            if (image != null) {
                itemHeight += image.getHeight();
                natural = Math.max(natural, image.getWidth());
            }
            if (itemSprites[i] != null) {
                itemHeight += itemSprites[i].getHeight();
                natural = Math.max(natural, itemSprites[i].getWidth());
            }
            if (iconSprites[i] != null) {
                int rowHeight = 0;
                int rowWidth = 0;
                for (int k = 0; k < iconSprites[i].length; ++k) {
                    rowHeight = Math.max(rowHeight, iconSprites[i][k].getHeight());
                    // Each icon counts its width plus PAD on both sides, and the row is as tall as
                    // its tallest icon.
                    rowWidth += iconSprites[i][k].getWidth() + (PAD << 1);
                }
                itemHeight += rowHeight;
                natural = Math.max(natural, rowWidth);
            }
            lines[i] = texts[i] == null ? null : wrap(texts[i], font, inner);
            if (lines[i] != null) {
                itemHeight += lines[i].length * lineHeight(font);
                for (int k = 0; k < lines[i].length; ++k) {
                    natural = Math.max(natural, stringWidth(font, lines[i][k]));
                }
            }
            // A choice adds one row as tall as the tallest of a text line, any option image and
            // the choice sprite; the width covers every option in its arrow brackets.
            if (kinds[i] == CHOICE) {
                int rowHeight = lineHeight(font);
                for (int k = 0; k < options[i].length; ++k) {
                    natural = Math.max(natural, stringWidth(font, optionText(i, k)));
                    if (optionImages[i] != null && optionImages[i][k] != null) {
                        rowHeight = Math.max(rowHeight, optionImages[i][k].getHeight());
                        natural = Math.max(natural, optionImages[i][k].getWidth());
                    }
                }
                if (choiceSprites[i] != null) {
                    rowHeight = Math.max(rowHeight, choiceSprites[i].getHeight());
                }
                itemHeight += rowHeight;
            } else if (kinds[i] == SLIDER) {
                // A slider adds a fixed 60 by 8 bar.
                itemHeight += SLIDER_HEIGHT;
                natural = Math.max(natural, SLIDER_WIDTH);
            }
            // Every item starts at the inner left edge; the vertical positions accumulate in top.
            itemBounds[at] = marginLeft + PAD;
            itemBounds[at + 1] = top;
            itemBounds[at + 2] = natural;
            itemBounds[at + 3] = itemHeight;
            top += itemHeight;
        }
        // Closes with PAD and a bottom margin equal to marginLeft.
        return top + PAD + marginLeft;
    }

    private Object[] fontFor(int slot) {
        // A per-slot font wins; otherwise selectable items use itemFont and static ones textFont.
        if (itemFonts != null && itemFonts[slot] != null) {
            return itemFonts[slot];
        }
        return selectable[slot] ? itemFont : textFont;
    }

    /**
     * With frame times the item's images and sprite follow its own frame count; otherwise the
     * first image shows.
     */
    private Image imageFor(int slot) {
        Image[] frames = images[slot];
        if (frames == null || frames.length == 0) {
            return null;
        }
        // The modulo lets an image array shorter than the frame count cycle: frame 5 with three
        // images shows image 2.
        return frames[animFrames[slot] % frames.length];
    }

    private String optionText(int slot, int option) {
        String text = options[slot][option];
        // A null option shows as empty brackets, so measuring and drawing never get null text.
        return "< " + (text == null ? "" : text) + " >";
    }

    private boolean canSelect(int slot) {
        // Returns false for an index out of range or an empty slot, so callers can test selection
        // without their own bounds checks.
        return slot >= 0 && slot < itemCount && kinds[slot] != 0 && selectable[slot];
    }

    /**
     * A slot that cannot be selected moves on to the next one that can, from the top if none
     * follows. Without any, the content scrolls back to the top.
     */
    public void setSelection(int index) {
        // Walking down from the last slot, found ends at the lowest selectable slot at or after
        // index, or at the lowest of all when none follows. Example with selectable slots 1, 3 and
        // 5: index 4 gives 5, index 2 gives 3, and index 6 gives 1.
        int found = -1;
        for (int i = itemCount - 1; i >= 0; --i) {
            if (canSelect(i) && (i >= index || found < index)) {
                found = i;
            }
        }
        if (found == -1) {
            // No selectable slot: selection falls to 0, which canSelect rejects, so the up and
            // down keys scroll the text instead.
            found = 0;
            offset = 0;
        }
        selection = found;
        reveal();
    }

    private int maxOffset() {
        // 0 when the content fits, so the offset then stays 0.
        return Math.max(0, contentHeight - height);
    }

    /**
     * Scrolls as little as keeps the selected item inside the margins; the first selectable item
     * scrolls to the top and the last to the bottom as far as it stays in view.
     */
    private void reveal() {
        int max = maxOffset();
        // Without a selectable selection, the offset is only clamped to the current range.
        if (!canSelect(selection)) {
            offset = Math.max(0, Math.min(offset, max));
            return;
        }
        // first and last are the lowest and highest selectable slots, used to pin the scroll to
        // the ends.
        int first = -1;
        int last = -1;
        for (int i = 0; i < itemCount; ++i) {
            if (canSelect(i)) {
                if (first == -1) {
                    first = i;
                }
                last = i;
            }
        }
        int top = itemBounds[(selection << 2) + 1];
        // lowest brings the item's bottom to the bottom margin, and highest keeps its top at the
        // top margin; highest is applied last, so an item taller than the view shows its top.
        // Example: height 100, item at 150 and 20 tall, offset 0, max 200: lowest 74, highest 146,
        // offset becomes 74.
        int lowest = Math.max(0, top + itemBounds[(selection << 2) + 3] - (height - marginLeft));
        int highest = Math.min(max, top - marginLeft);
        int target = selection == first ? 0 : selection == last ? max : offset;
        offset = Math.max(0, Math.min(highest, Math.max(lowest, target)));
    }

    /**
     * Places the soft keys actions[0] and actions[1] (-1 none) by their priority and restarts the
     * item animations.
     */
    public void activate() {
        if (actions[0] != -1) {
            GameCanvasScreen.setSoftKey(actions[0], 0);
        }
        if (actions[1] != -1) {
            GameCanvasScreen.setSoftKey(actions[1], 0);
        }
        // Any event left over from an earlier showing is dropped so that it cannot fire now.
        pending = null;
        // Without setup there are no items to restart.
        if (kinds == null) {
            return;
        }
        for (int i = 0; i < itemCount; ++i) {
            animFrames[i] = 0;
            animTimes[i] = 0;
            if (itemSprites[i] != null) {
                itemSprites[i].setTime(0);
            }
            if (choiceSprites[i] != null) {
                choiceSprites[i].setTime(0);
            }
        }
        if (titleSprite != null) {
            titleSprite.setTime(0);
        }
    }

    /**
     * Advances the animations and returns the oldest unread event: {0, soft key id} or {1, item
     * action}, or null.
     */
    public int[] update(int delta) {
        if (kinds != null) {
            for (int i = 0; i < itemCount; ++i) {
                // A slot with frame times keeps its own clock, and its sprite is set to that
                // frame, wrapped by the sprite's own frame count.
                int[] times = frameTimes == null ? null : frameTimes[i];
                if (times != null) {
                    animTimes[i] += delta;
                    // Advances as many frames as delta covers and carries the rest. Example: times
                    // 100 and 50, 0 elapsed, delta 170: frame 1 with 70 left, then frame 0 with 20
                    // left. A time of 0 or less stops the loop on that frame; times must not be
                    // empty.
                    while (times[animFrames[i]] > 0 && animTimes[i] >= times[animFrames[i]]) {
                        animTimes[i] -= times[animFrames[i]];
                        animFrames[i] = (animFrames[i] + 1) % times.length;
                    }
                    if (itemSprites[i] != null) {
                        itemSprites[i].setFrame(animFrames[i] % itemSprites[i].getFrameCount());
                    }
                } else if (itemSprites[i] != null) {
                    // Without frame times, the sprite runs on its own tick.
                    itemSprites[i].tick(delta);
                }
                if (choiceSprites[i] != null) {
                    // A choice sprite shows the frame numbered by the chosen option.
                    choiceSprites[i].setFrame(values[i]);
                }
            }
            if (titleSprite != null) {
                titleSprite.tick(delta);
            }
        }
        // The event is handed out once and then cleared.
        int[] event = pending;
        pending = null;
        return event;
    }

    private void post(int type, int value) {
        // Later events are dropped while one is pending.
        if (pending == null) {
            pending = new int[]{type, value};
        }
    }

    /**
     * Type 3 is a soft key. Presses and repeats of up and down move the selection (or scroll text
     * without one), left and right change a choice or slider; a press of fire chooses the item,
     * and on a choice it also steps to the next option.
     */
    public void keyEvent(int key, int type) {
        // soft key 0 is "Select": like fire, it chooses the selected item
        if (type == 3 && key != 0) {
            // Any other soft key is reported as {0, key} without touching the items.
            post(0, key);
            return;
        }
        // Type 1 does nothing; a type 2 repeat moves and changes values but never chooses, since
        // fire checks type != 2.
        if (type == 1 || kinds == null) {
            return;
        }
        // Soft key 0 maps to '5', fire; other keys go through mapGameAction and are compared as
        // the digits 2 up, 8 down, 4 left, 6 right and 5 fire.
        int action = type == 3 ? '5' : GameCanvasScreen.mapGameAction(key);
        if (action == '2' || action == '8') {
            // Up and down work even without a selectable selection, scrolling the text instead.
            move(action == '2' ? -1 : 1);
        } else if (canSelect(selection)) {
            int kind = kinds[selection];
            if (action == '4' || action == '6') {
                change(action == '4' ? -1 : 1);
            } else if (action == '5' && type != 2) {
                if (kind == CHOICE) {
                    // A choice steps to its next option, and change fires the action only when the
                    // value moves, so a single option fires nothing.
                    change(1);
                } else {
                    post(1, itemActions[selection]);
                }
            }
        }
    }

    private void move(int step) {
        if (!canSelect(selection)) {
            // No selection: scrolls by one line of the text font, clamped to the range.
            offset = Math.max(0, Math.min(maxOffset(), offset + step * lineHeight(textFont)));
            return;
        }
        int i = selection;
        // Steps with wrap-around until it reaches a selectable slot; the current selection is
        // selectable, so at worst the loop ends back on it. Example: four slots, selection 0, step
        // -1 tries 3 first.
        do {
            i = (i + step + itemCount) % itemCount;
        } while (!canSelect(i));
        selection = i;
        reveal();
    }

    /**
     * Choices wrap around, sliders stop at their ends; only a change fires the item's action.
     */
    private void change(int step) {
        int slot = selection;
        int value = values[slot] + step;
        if (kinds[slot] == CHOICE) {
            int count = options[slot].length;
            // Choices wrap: with three options, 2 + 1 gives 0 and 0 - 1 gives (-1 + 3) % 3 = 2;
            // with no options the value becomes 0.
            value = count == 0 ? 0 : (value + count) % count;
        } else if (kinds[slot] == SLIDER) {
            // Sliders clamp, so a step past either end leaves the value where it was.
            value = Math.max(minimums[slot], Math.min(maximums[slot], value));
        } else {
            return;
        }
        // Only a real change stores the value and posts the action.
        if (value != values[slot]) {
            values[slot] = value;
            post(1, itemActions[slot]);
        }
    }

    public void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    /**
     * Paints the box moved by px, py. Content shorter than the box is centred vertically.
     */
    public void paintAt(Graphics g, int px, int py) {
        // An empty box paints nothing and leaves the clip untouched.
        if (width <= 0 || height <= 0) {
            return;
        }
        int left = x + px;
        int top = y + py;
        // The caller's clip is saved so it can be restored at the end, because clipRect only
        // narrows it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(left, top, width, height);
        g.setColor(highlighted ? 0xFFEEAA : 0xFFFFFF);
        g.fillRect(left, top, width, height);
        if (kinds != null) {
            // Short content is centred: height 100 and content 44 shift it down by 28, since the
            // shift binds as (height - contentHeight) >> 1; otherwise the content moves up by
            // offset.
            int shift = contentHeight < height ? height - contentHeight >> 1 : -offset;
            int innerLeft = left + marginLeft + PAD;
            int centre = innerLeft + (innerWidth >> 1);
            // Content is clipped inside the top and bottom margins so that scrolled items
            // disappear at their edges.
            g.clipRect(left, top + marginLeft, width, height - (marginLeft << 1));
            // rowTop starts where place began its top, so the title lines up with itemBounds.
            int rowTop = top + shift + marginLeft + PAD;
            if (titleImage != null) {
                g.drawImage(titleImage, centre, rowTop, Graphics.TOP | Graphics.HCENTER);
                rowTop += titleImage.getHeight();
            }
            if (titleSprite != null) {
                drawSprite(g, titleSprite, centre - (titleSprite.getWidth() >> 1), rowTop);
                rowTop += titleSprite.getHeight();
            }
            if (titleLines != null) {
                for (int k = 0; k < titleLines.length; ++k) {
                    drawString(titleFont, g, titleLines[k], centre, rowTop, Graphics.TOP | Graphics.HCENTER);
                    rowTop += lineHeight(titleFont);
                }
            }
            for (int i = 0; i < itemCount; ++i) {
                int itemTop = top + shift + itemBounds[(i << 2) + 1];
                int itemHeight = itemBounds[(i << 2) + 3];
                // Only non-empty items that overlap the box are painted.
                if (kinds[i] != 0 && itemTop + itemHeight > top && itemTop < top + height) {
                    paintItem(g, i, innerLeft, itemTop, centre);
                }
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(left, top, width, height);
            if (hasScrollbar) {
                int barX = left + width - marginRight - SCROLLBAR;
                int barY = top + marginLeft;
                int barHeight = height - (marginLeft << 1);
                // The thumb takes the visible share of the total height, at least 8 pixels: bar
                // 92, height 100, content 200 gives 46.
                int thumb = Math.max(SCROLLBAR, barHeight * height / contentHeight);
                g.setColor(0xCCCCCC);
                g.fillRect(barX + 2, barY, SCROLLBAR - 2, barHeight);
                g.setColor(0x666666);
                // The thumb travels the free length of the bar in proportion to offset: offset 50
                // of 100 with a 46-pixel thumb puts it 23 pixels down.
                g.fillRect(barX + 2, barY + (barHeight - thumb) * offset / maxOffset(), SCROLLBAR - 2, thumb);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void paintItem(Graphics g, int i, int innerLeft, int top, int centre) {
        Object[] font = fontFor(i);
        int lineHeight = lineHeight(font);
        // The highlight spans the inner width plus PAD on each side, with one extra pixel above
        // and below.
        if (i == selection && selectable[i]) {
            g.setColor(0xFFCC44);
            g.fillRect(innerLeft - PAD, top - 1, innerWidth + (PAD << 1), itemBounds[(i << 2) + 3] + 2);
        }
        Image image = imageFor(i);
        if (image != null) {
            g.drawImage(image, centre, top, Graphics.TOP | Graphics.HCENTER);
            top += image.getHeight();
        }
        if (itemSprites[i] != null) {
            drawSprite(g, itemSprites[i], centre - (itemSprites[i].getWidth() >> 1), top);
            top += itemSprites[i].getHeight();
        }
        if (iconSprites[i] != null) {
            AnimatedSprite[] row = iconSprites[i];
            // Each icon gets an equal cell, and its anchor places it within that cell and within
            // the height of the row's tallest icon.
            int cell = innerWidth / row.length;
            int rowHeight = 0;
            for (int k = 0; k < row.length; ++k) {
                rowHeight = Math.max(rowHeight, row[k].getHeight());
            }
            for (int k = 0; k < row.length; ++k) {
                int anchor = iconAnchors[i][k];
                int left = innerLeft + k * cell;
                int rowTop = top;
                if ((anchor & Graphics.HCENTER) != 0) {
                    // The shift binds as (cell - width) >> 1, so a 20-pixel sprite in a 50-pixel
                    // cell moves 15 pixels right.
                    left += cell - row[k].getWidth() >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    left += cell - row[k].getWidth();
                }
                if ((anchor & Graphics.VCENTER) != 0) {
                    rowTop += rowHeight - row[k].getHeight() >> 1;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    rowTop += rowHeight - row[k].getHeight();
                }
                // -1 leaves the sprite on whatever frame it already has.
                if (iconFrames[i][k] != -1) {
                    row[k].setFrame(iconFrames[i][k]);
                }
                drawSprite(g, row[k], left, rowTop);
            }
            top += rowHeight;
        }
        if (lines[i] != null) {
            for (int k = 0; k < lines[i].length; ++k) {
                drawString(font, g, lines[i][k], centre, top, Graphics.TOP | Graphics.HCENTER);
                top += lineHeight;
            }
        }
        if (kinds[i] == CHOICE) {
            int value = values[i];
            // A choice shows its sprite first, else the chosen option's image, else its text; a
            // value beyond the arrays shows nothing.
            if (choiceSprites[i] != null) {
                drawSprite(g, choiceSprites[i], centre - (choiceSprites[i].getWidth() >> 1), top);
            } else if (optionImages[i] != null && value < optionImages[i].length && optionImages[i][value] != null) {
                g.drawImage(optionImages[i][value], centre, top, Graphics.TOP | Graphics.HCENTER);
            } else if (value < options[i].length) {
                drawString(font, g, optionText(i, value), centre, top, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (kinds[i] == SLIDER) {
            int barLeft = centre - (SLIDER_WIDTH >> 1);
            // range is at least 1, so a slider whose min equals its max avoids division by zero.
            int range = Math.max(1, maximums[i] - minimums[i]);
            g.setColor(0x666666);
            g.drawRect(barLeft, top + 1, SLIDER_WIDTH - 1, SLIDER_HEIGHT - 3);
            // The filled width is the value's share of the 58 inner pixels: a 0 to 10 slider at 5
            // fills 29.
            g.fillRect(barLeft + 1, top + 2, (SLIDER_WIDTH - 2) * (values[i] - minimums[i]) / range, SLIDER_HEIGHT - 4);
        }
    }

    /**
     * Draws the sprite with the top left corner of its cell at left, top, whatever its anchor.
     */
    private static void drawSprite(Graphics g, AnimatedSprite sprite, int left, int top) {
        // Frame 0's bounds give the offset for every frame, so all frames line up on the same
        // cell.
        Rect cell = sprite.getBounds(0);
        sprite.draw(g, left - cell.x, top - cell.y);
    }

    /**
     * Releases the sprites the items own; the sprites of a row stay the caller's. Safe to repeat.
     */
    public void dispose() {
        pending = null;
        if (kinds == null) {
            return;
        }
        for (int i = 0; i < itemCount; ++i) {
            // Each owned sprite is released and its reference cleared, so a later call skips it.
            if (itemSprites[i] != null) {
                itemSprites[i].release();
                itemSprites[i] = null;
            }
            if (choiceSprites[i] != null) {
                choiceSprites[i].release();
                choiceSprites[i] = null;
            }
        }
        if (titleSprite != null) {
            titleSprite.release();
            titleSprite = null;
        }
    }
}
