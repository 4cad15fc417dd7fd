import javax.microedition.lcdui.Graphics;

/**
 * Holds the Graphics of the frame being painted; with none set, the fills do nothing.
 */
public final class PaintContext {
    Graphics graphics;

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    public void setColor(int color) {
        if (graphics != null) {
            graphics.setColor(color);
        }
    }

    public void fillRect(int x, int y, int w, int h) {
        if (graphics != null) {
            graphics.fillRect(x, y, w, h);
        }
    }
}
