/*
 * Starts the game through the harness to the main menu, then checks that right then left soft key
 * from there reaches screen 9 and stops the midlet with an exit pending, and that an interruption
 * on screen 33 leads to screen 13.
 */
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

    @Test
    public void startReachesMainMenuAndConfirmedExitEndsTheMidlet() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(9);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitStopped();
        assertTrue(GameHarness.midlet().exitPending);
    }

    @Test
    public void interruptionDuringPlayPausesTheGame() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.play(0);
        // Keeps pressing '5' until screen 33 shows, so the interruption lands during play.
        GameHarness.pressUntil('5', 33);
        GameHarness.interrupt();
        GameHarness.waitScreen(13);
    }
}
