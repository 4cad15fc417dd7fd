import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    public static void setScreenSize(int width, int height) {
    }

    public static int getMusicTrack() {
        return 65538;
    }

    public void setFonts(Object[] titleFont, Object[] bodyFont, Object[] menuFont) {
    }

    public void setCompleted(boolean completed) {
    }

    public void configure(int level, boolean fromSettings, int score) {
    }

    public void prepare() {
    }

    public void loadStep(int step, Object[] ctx) {
    }

    public int getLoadSteps() {
        return 0;
    }

    public boolean isResident() {
        return false;
    }

    public int update(int delta) {
        return 0;
    }

    public boolean isWon() {
        return false;
    }

    public boolean isFinished() {
        return false;
    }

    public void pause() {
    }

    public void setPaused(boolean paused) {
    }

    public void resume() {
    }

    public void enter() {
    }

    public void paint(Graphics g) {
    }

    public void handleKey(int key, int type) {
    }

    public void setCheats(boolean enabled) {
    }

    public void stopAll() {
    }

    public void releaseLevel() {
    }

    public void releaseImages() {
    }

    public void releaseSprites() {
    }

    public void releaseState() {
    }

    public void reset() {
    }

    public int getCount() {
        return 0;
    }

    public int getTarget() {
        return 0;
    }

    public int getScore() {
        return 0;
    }

    public int getProgress() {
        return 0;
    }

    public int getStars() {
        return 0;
    }
}
