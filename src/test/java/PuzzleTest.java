import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The puzzle (screen 33) played from the level select: item 1 (mode 1) has the records r3#0..4,
 * each switched off by one press on light 5, 2, 6, 10 and 0.
 */
public class PuzzleTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    private static MenuScreen level() {
        return GameCanvasScreen.getMenu(GameHarness.ctx());
    }

    private static void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            GameHarness.press(keys.charAt(i));
        }
    }

    /** Waits for round n to be loaded on screen 33. */
    private static void waitRound(int round) {
        GameHarness.waitFor("round " + round, () -> GameHarness.screen() == 33 && Settings.getRound() == round
                && level().isResident() && level().getCount() == 0);
    }

    @Test
    public void itemPlayedByKeysEndsRoundsAndStoresTheAveragedStars() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.play(0);
        GameHarness.waitFor("start offered", () -> {
            if (GameHarness.screen() == 41) {
                GameHarness.press('5');
            } else if (GameHarness.screen() == 38 && GameCanvasScreen.getLeftKeyId() == 14) {
                GameHarness.press(GameHarness.SOFT_LEFT);
            }
            return GameHarness.screen() == 38 && GameCanvasScreen.getLeftKeyId() == 1;
        });
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitRound(1);
        // A press, then Restart from the pause menu: the round is loaded again.
        keys("5");
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(13);
        GameHarness.choose(5);
        waitRound(1);
        // Two presses on light 0 cancel out; pause and Back (resume) keep them.
        keys("55");
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(13);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(33);
        assertEquals(2, level().getCount());
        assertEquals(10, level().getProgress());
        keys("666665");
        assertEquals(3, level().getCount());
        assertEquals(3, level().getTarget());
        assertEquals(14, level().getProgress());
        assertEquals(10, level().getScore());
        assertEquals(1, level().getStars());
        waitRound(2);
        assertEquals(3, Settings.getLastRating());
        // Ratings 3, 3, 5, 5, 5 average 4.2: four stars.
        keys("55665");
        waitRound(3);
        keys("6666665");
        waitRound(4);
        keys("86665");
        waitRound(5);
        keys("5");
        GameHarness.waitScreen(38);
        assertEquals(4, Settings.getResult());
        DataBuffer state = Settings.saveState(DataBuffer.create());
        assertEquals(4, DataBuffer.wrap(state.byteStream.toByteArray(), 12, 4).readInt());
    }
}
