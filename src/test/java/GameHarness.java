import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs MidletHost headless in MicroEmulator as org.microemu.app.Headless does (no UI, record
 * stores in memory), on the large 240x320 device. The game loop runs in real time, so tests wait
 * for states with a timeout instead of counting frames. One game runs at a time. The game classes
 * are loaded once per JVM, so their statics carry over from one start to the next, as in a phone
 * VM; surefire runs each test class in a fresh JVM.
 */
public final class GameHarness {
    /** Soft key codes as the canvas receives them. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** How long the waits wait. */
    public static final long TIMEOUT_MS = 10000;

    private static MidletHost midlet;
    private static RecordStoreManager records;
    private static Throwable loopFailure;

    private GameHarness() {
    }

    /** Starts a new game with empty record stores; props are JAD lines such as "DCHOC-16: x". */
    public static MidletHost start(String... props) {
        return launch(false, null, props);
    }

    /** Starts like start, with the try-and-buy stand-in set to "bought" (mode 0) first. */
    public static MidletHost startBought(String... props) {
        return launch(true, null, props);
    }

    /** Stops the game and starts it again on the record stores of the last run (a saved game). */
    public static MidletHost restart(String... props) {
        stop();
        return launch(GameCanvasScreen.getSoundManager().getMode() != 4, records, props);
    }

    private static MidletHost launch(boolean bought, RecordStoreManager keep, String... props) {
        stop();
        GameCanvasScreen.getSoundManager().mode = bought ? 0 : 4;
        loopFailure = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            loopFailure = e;
            e.printStackTrace();
        });
        try {
            List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory",
                    "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system",
                    "MidletHost"));
            if (props.length > 0) {
                File jad = File.createTempFile("game", ".jad");
                jad.deleteOnExit();
                try (FileWriter out = new FileWriter(jad)) {
                    for (String line : props) {
                        out.write(line + "\n");
                    }
                }
                args.add("--propertiesjad");
                args.add(jad.getPath());
            }
            // a new canvas, as in a new VM: the old one is bound to the old emulator's display
            Field canvas = GameCanvasScreen.class.getDeclaredField("instance");
            canvas.setAccessible(true);
            canvas.set(null, null);
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(new Headless());
            emulator.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            if (keep != null) {
                emulator.setRecordStoreManager(keep);
            }
            records = emulator.getRecordStoreManager();
            MidletHost.current = null;
            emulator.initMIDlet(true);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        midlet = MidletHost.current;
        if (midlet == null || midlet.graph == null) {
            throw new IllegalStateException("MidletHost did not start");
        }
        waitFor("the canvas to show", () -> display().getCurrent() instanceof GameCanvasScreen);
        return midlet;
    }

    /** Ends the running game (as exitPending does) and waits until the MIDlet is destroyed. */
    public static void stop() {
        if (midlet != null && !stopped()) {
            midlet.exitPending = true;
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (!stopped() && loopFailure == null && System.currentTimeMillis() < end) {
                sleep(10);
            }
            if (!stopped()) {
                // the loop is gone: end the MIDlet as the loop would have
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
        }
        midlet = null;
    }

    /** True once the MIDlet has called notifyDestroyed (MicroEmulator's launcher took over). */
    public static boolean stopped() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Waits until the MIDlet has ended by itself. */
    public static void waitStopped() {
        waitFor("the MIDlet to end", GameHarness::stopped);
    }

    /** The running MidletHost. */
    public static MidletHost midlet() {
        return midlet;
    }

    /** The screen graph array (graph[10][0] is the current screen). */
    public static Object[] graph() {
        return midlet.graph;
    }

    /** The context array built by enterState. */
    public static Object[] ctx() {
        return midlet.ctx;
    }

    /** The current screen id, or -1 while a screen change (or its loading) is under way. */
    public static int screen() {
        int[] state = (int[]) midlet.graph[10];
        return state[1] == -1 && state[13] == 0 ? state[0] : -1;
    }

    /** Waits until the given screen is current and settled; fails with the screen seen last. */
    public static void waitScreen(int screen) {
        waitFor("screen " + screen, () -> screen() == screen);
    }

    /** Waits until the condition holds; fails with what was awaited and the screen seen last. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (loopFailure != null || System.currentTimeMillis() > end) {
                throw new AssertionError("waiting for " + what + ": game at screen "
                        + (midlet != null && midlet.graph != null ? ((int[]) midlet.graph[10])[0] : -1)
                        + (loopFailure != null ? ", failed with " + loopFailure : ", timed out"),
                        loopFailure);
            }
            sleep(10);
        }
    }

    /** Presses and releases a key (a MIDP key code such as '5' or SOFT_LEFT). */
    public static void press(int key) {
        keyPressed(key);
        keyReleased(key);
    }

    /** Presses the key every 200 ms until the given screen is current (at most TIMEOUT_MS). */
    public static void pressUntil(int key, int screen) {
        waitFor("screen " + screen + " on key " + key, () -> {
            if (screen() == screen) {
                return true;
            }
            press(key);
            sleep(40);
            return screen() == screen;
        });
    }

    /** On a dialog screen: moves with '8' until the item in the given slot is selected, then '5'. */
    public static void choose(int slot) {
        waitFor("slot " + slot + " selected", () -> {
            Dialog dialog = (Dialog) midlet.graph[11];
            if (dialog != null && dialog.selection == slot) {
                return true;
            }
            press('8');
            return false;
        });
        press('5');
    }

    /** From the first splash: both splashes with '5' and the sound prompt "No", to the main menu. */
    public static void toMainMenu() {
        waitScreen(23);
        press('5');
        waitScreen(24);
        press('5');
        waitScreen(5);
        press(SOFT_RIGHT);
        waitScreen(0);
    }

    /** From the main menu: Play, then the mode in the given slot (0 puzzles, 1 challenge). */
    public static void play(int slot) {
        choose(2);
        waitScreen(1);
        choose(slot);
    }

    /** The cheat key sequence on the main menu (string 16 set): turns cheats on or off. */
    public static void cheat() {
        for (char key : "47263627837".toCharArray()) {
            press(key);
        }
    }

    /** From the level select at rest: Menu, then Main menu. */
    public static void leaveLevelSelect() {
        press(SOFT_RIGHT);
        waitScreen(17);
        choose(2);
        waitScreen(0);
    }

    /** Waits until the level select rests on the given item and offers start. */
    public static void waitItem(int item) {
        waitFor("item " + item + " at rest", () -> PageCarousel.getCurrentPage() == item && !PageCarousel.isMoving()
                && GameCanvasScreen.getLeftKeyId() == 1);
    }

    /** With cheats on, in a started item: solves its five rounds with '0' up to screen 44. */
    public static void solveRounds() {
        for (int round = 1; round <= 5; round++) {
            int r = round;
            waitFor("round " + r, () -> screen() == 33 && Settings.getRound() == r);
            press('0');
        }
        waitScreen(44);
    }

    /** Sends a key press through the emulator's display, as a device key does. */
    public static void keyPressed(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        sleep(80);
    }

    /** Sends a key release through the emulator's display. */
    public static void keyReleased(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        sleep(80);
    }

    /** An interruption such as a call: another screen hides the canvas, then the canvas returns. */
    public static void interrupt() {
        Displayable canvas = display().getCurrent();
        display().setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        waitFor("the canvas to hide", () -> display().getCurrent() != canvas);
        display().setCurrent(canvas);
        waitFor("the canvas to return", () -> display().getCurrent() == canvas);
        sleep(80);
    }

    /** Lets the game run for the given time. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Display display() {
        return Display.getDisplay(midlet);
    }
}
