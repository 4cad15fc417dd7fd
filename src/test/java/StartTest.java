import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The start from MidletHost: splashes, sound prompt, main menu; a pause on interruption; Exit.
 */
public class StartTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    /** Both splashes and the sound prompt ("No") lead to the main menu. */
    private static void toMainMenu() {
        GameHarness.start();
        GameHarness.waitScreen(23);
        GameHarness.press('5');
        GameHarness.waitScreen(24);
        GameHarness.press('5');
        GameHarness.waitScreen(5);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(0);
    }

    @Test
    public void startReachesMainMenuAndConfirmedExitEndsTheMidlet() {
        toMainMenu();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(9);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitStopped();
        assertTrue(GameHarness.midlet().exitPending);
    }

    @Test
    public void interruptionDuringPlayPausesTheGame() {
        toMainMenu();
        GameHarness.choose(2);
        GameHarness.waitScreen(1);
        GameHarness.choose(0);
        GameHarness.pressUntil('5', 33);
        GameHarness.interrupt();
        GameHarness.waitScreen(13);
    }
}
