import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sequence of frames drawn at a reference point. Mode 0 loops, mode 1 plays once and stops on
 * the last frame; getMode() reports 4 once a play-once run has ended. The animation time runs
 * through the frames by their display times, so with 4 frames of 100 ms a time of 250 shows
 * frame 2.
 */
public final class AnimatedSprite {
    private SpriteFrame[] frames;
    private int frame;
    private int time;
    private int mode;

    /**
     * Loads sprite entry id; -1 gives an empty sprite that draws nothing.
     */
    public AnimatedSprite(int id) {
        this(getSpriteData(id));
    }

    public AnimatedSprite(SpriteFrame[] frames) {
        this.frames = frames;
        mode = frames[0].loop ? 0 : 1;
    }

    /**
     * Reads a sprite entry: u8 frame count, u8 loop, u16 ms per frame, u16 cell width, u16 cell
     * height, u8 anchor, then the PNG strip to the end of the entry; cell f starts at x = f *
     * width. Id -1 gives one 0x0 frame without image.
     */
    public static SpriteFrame[] getSpriteData(int id) {
        if (id == -1) {
            return new SpriteFrame[] {new SpriteFrame(null, 0, 0, 0, 0, 0, false)};
        }
        DataBuffer in = GameCanvasScreen.readResourceBuffer(id);
        int count = in.readUnsignedByte();
        boolean loop = in.readUnsignedByte() != 0;
        int time = in.readShort() & 0xffff;
        int width = in.readShort() & 0xffff;
        int height = in.readShort() & 0xffff;
        int anchor = in.readUnsignedByte();
        Image image = Image.createImage(in.bytes, in.offset + 9, in.length - 9);
        SpriteFrame[] frames = new SpriteFrame[count];
        for (int i = 0; i < count; i++) {
            frames[i] = new SpriteFrame(image, i * width, width, height, anchor, time, loop);
        }
        return frames;
    }

    /**
     * The first frame of entry id; a dialog joins such frames into one sprite.
     */
    public static SpriteFrame loadFrame(int id) {
        return getSpriteData(id)[0];
    }

    /**
     * The whole strip image of entry id, or null for -1.
     */
    public static Image loadImage(int id) {
        return getSpriteData(id)[0].image;
    }

    /**
     * Sprites are decoded when they are created, so nothing is ever left for the second pass.
     */
    public static void loadPending() {
    }

    public static int pendingCount() {
        return 0;
    }

    public void setTime(int time) {
        this.time = time;
        update();
    }

    public void setPlayMode(int mode) {
        this.mode = mode;
        update();
    }

    public int getMode() {
        return isFinished() ? 4 : mode;
    }

    /**
     * Shows frame and restarts the animation from it.
     */
    public void setFrame(int frame) {
        this.frame = frame;
        time = 0;
        for (int i = 0; i < frame; i++) {
            time += frames[i].time;
        }
    }

    public int getFrameCount() {
        return frames.length;
    }

    public int getFrameHeight(int frame) {
        return frames[frame].height;
    }

    public int getWidth() {
        return frames[frame].width;
    }

    public int getHeight() {
        return frames[frame].height;
    }

    public int getDuration() {
        int duration = 0;
        for (int i = 0; i < frames.length; i++) {
            duration += frames[i].time;
        }
        return duration;
    }

    /**
     * Draws the current frame with its anchor at (x, y). Only the part of the cell inside the
     * image is drawn.
     */
    public void draw(Graphics g, int x, int y) {
        SpriteFrame f = frames[frame];
        if (f.image == null) {
            return;
        }
        if ((f.anchor & Graphics.HCENTER) != 0) {
            x -= f.width >> 1;
        }
        if ((f.anchor & Graphics.VCENTER) != 0) {
            y -= f.height >> 1;
        }
        int w = Math.min(f.width, f.image.getWidth() - f.x);
        int h = Math.min(f.height, f.image.getHeight());
        if (w > 0 && h > 0) {
            g.drawRegion(f.image, f.x, 0, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws through the Graphics of the frame being painted (GameCanvasScreen.getPainter()).
     */
    public void drawAt(int x, int y) {
        Graphics g = GameCanvasScreen.getPainter().graphics;
        if (g != null) {
            draw(g, x, y);
        }
    }

    public void tick(int delta) {
        time += delta;
        update();
    }

    /**
     * True once a play-once animation has shown its last frame for its full time; a looping one
     * never finishes.
     */
    public boolean isFinished() {
        return mode == 1 && time >= getDuration();
    }

    /**
     * The cell of frame around the reference point, relative to it.
     */
    public Rect getBounds(int frame) {
        SpriteFrame f = frames[frame];
        Rect bounds = new Rect();
        bounds.x = (f.anchor & Graphics.HCENTER) != 0 ? -(f.width >> 1) : 0;
        bounds.y = (f.anchor & Graphics.VCENTER) != 0 ? -(f.height >> 1) : 0;
        bounds.width = f.width;
        bounds.height = f.height;
        return bounds;
    }

    /**
     * Drops the frames; the sprite is empty afterwards, so a second call does no harm.
     */
    public void release() {
        frames = getSpriteData(-1);
        frame = 0;
        time = 0;
    }

    /**
     * Keeps time within the animation (wrapped when looping, held at the end when playing once)
     * and picks the frame it falls in.
     */
    private void update() {
        int duration = getDuration();
        if (mode == 0 && duration > 0) {
            time %= duration;
        } else if (time > duration) {
            time = duration;
        }
        int t = time;
        frame = frames.length - 1;
        for (int i = 0; i < frames.length; i++) {
            if (t < frames[i].time) {
                frame = i;
                break;
            }
            t -= frames[i].time;
        }
    }
}
