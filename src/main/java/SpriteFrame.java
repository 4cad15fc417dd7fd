import javax.microedition.lcdui.Image;

/**
 * One frame of a sprite: the cell at x in the strip image, its size, the anchor of the reference
 * point, how long it shows and whether its sprite loops. A frame without image draws nothing.
 */
public final class SpriteFrame {
    final Image image;
    final int x;
    final int width;
    final int height;
    final int anchor;
    final int time;
    final boolean loop;

    SpriteFrame(Image image, int x, int width, int height, int anchor, int time, boolean loop) {
        this.image = image;
        this.x = x;
        this.width = width;
        this.height = height;
        this.anchor = anchor;
        this.time = time;
        this.loop = loop;
    }
}
