/**
 * Stand-in for the game's try-and-buy component, which is not rebuilt (see README). It always
 * answers "not bought": mode 4, the restricted mode in which no progress is saved, no screen of
 * its own to show, and no label for the main menu.
 */
public final class ScreenState {
    public boolean visible;
    public boolean closing;
    public Dialog dialog;
    // 4 is the restricted mode; only test code changes it
    int mode = 4;

    public int getMode() {
        return mode;
    }

    public boolean select(int request) {
        return false;
    }

    public void start() {
    }

    public int update(int delta) {
        return 4;
    }

    public String getLabel() {
        return null;
    }
}
