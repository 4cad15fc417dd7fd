import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    public AnimatedSprite(int id) {
    }

    public AnimatedSprite(SpriteFrame[] frames) {
    }

    public static SpriteFrame[] getSpriteData(int id) {
        return null;
    }

    public static SpriteFrame loadFrame(int id) {
        return null;
    }

    public static Image loadImage(int id) {
        return null;
    }

    public static void loadPending() {
    }

    public static int pendingCount() {
        return 0;
    }

    public void setAnimation(int time) {
    }

    public void setPlayMode(int mode) {
    }

    public int getMode() {
        return 0;
    }

    public void setFrame(int frame) {
    }

    public int getFrameCount() {
        return 1;
    }

    public int getFrameHeight(int frame) {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getDuration() {
        return 0;
    }

    public void draw(Graphics g, int x, int y) {
    }

    public void drawAt(int x, int y) {
    }

    public void tick(int delta) {
    }

    public boolean isFinished() {
        return true;
    }

    public Rect getBounds(int frame) {
        return new Rect();
    }

    public void release() {
    }
}
