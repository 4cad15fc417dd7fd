import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The challenge (screen 37): a run from the choice to its reward dialog and the record it leaves,
 * and a restart from the game.
 */
public class ChallengeTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    /**
     * Starts a fresh game and goes through the main menu, Play, Challenge, the choice in the given
     * slot and the help text to screen 37. The flag is cleared as on a new phone: statics outlive
     * the emulator's restarts in one JVM.
     */
    private static void toChallenge(boolean bought, int slot) {
        GameCanvasScreen.setChoicesFlag(false);
        if (bought) {
            GameHarness.startBought();
        } else {
            GameHarness.start();
        }
        GameHarness.toMainMenu();
        GameHarness.play(1);
        GameHarness.waitScreen(4);
        GameHarness.choose(slot);
        GameHarness.waitScreen(43);
        GameHarness.press('5');
        GameHarness.waitScreen(37);
    }

    /** From screen 37 plays a round, pressing the first light until the board ends. */
    private static void playRound(int next) {
        GameHarness.press('5');
        GameHarness.waitScreen(33);
        MenuScreen level = GameCanvasScreen.getMenu(GameHarness.ctx());
        GameHarness.waitFor("screen " + next, () -> {
            if (GameHarness.screen() == 33 && !level.isFinished()) {
                GameHarness.press('5');
            }
            return GameHarness.screen() == next;
        });
    }

    /** The Choices, Profile and Progress blocks as saveProgress writes them. */
    private static byte[] blocks() {
        return Progress.write(Profile.write(Choices.write(DataBuffer.create()))).byteStream.toByteArray();
    }

    @Test
    public void runEndsWithItsRewardAndTheRecordReadsBack() {
        toChallenge(true, 2);
        for (int round = 1; round < Progress.ROUNDS; round++) {
            playRound(37);
        }
        playRound(45);
        assertEquals(2, Reward.getKind());
        int won = Reward.getCount();
        // through the reward and award dialogs back to 37, which leaves for the main menu
        GameHarness.pressUntil('5', 0);
        assertEquals(2, Choices.kind);
        assertEquals(won, Choices.total);
        byte[] saved = blocks();
        // Zeroed here, the state can come back only from the record.
        Progress.read(Profile.read(Choices.read(DataBuffer.wrap(new byte[64], 0, 64))));
        GameHarness.restart();
        assertArrayEquals(saved, blocks());
    }

    @Test
    public void restartPlaysTheRunAgainFromItsFirstPuzzle() {
        toChallenge(false, 0);
        int first = Progress.getLevel();
        playRound(37);
        assertTrue(Progress.getLevel() != first);
        GameHarness.press('5');
        GameHarness.waitScreen(33);
        GameHarness.press('#');
        MenuScreen level = GameCanvasScreen.getMenu(GameHarness.ctx());
        GameHarness.waitFor("round 1 loaded again", () -> GameHarness.screen() == 33 && level.isResident()
                && Progress.getLevel() == first && level.getCount() == 0);
        assertEquals(0, Progress.getScore());
    }
}
