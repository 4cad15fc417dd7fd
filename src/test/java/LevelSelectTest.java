import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The level select (screen 38): browsing with wrap-around, the section lock, starting an item, the
 * rating cheat, the reset from the options, re-entry through its menu's Main menu, Settings' block
 * of the save record and the record store that holds it.
 */
public class LevelSelectTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    /** Main menu, Play, Puzzles, past the intro text, to the level select. */
    private static void toLevelSelect() {
        GameHarness.play(0);
        GameHarness.waitFor("the level select", () -> {
            if (GameHarness.screen() == 41) {
                GameHarness.press('5');
            }
            return GameHarness.screen() == 38;
        });
    }

    /** Skips the intro scroll if it plays and waits until an open item offers start (key 1). */
    private static void skipIntro() {
        if (GameCanvasScreen.getLeftKeyId() == 14) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
        GameHarness.waitFor("start offered", () -> GameCanvasScreen.getLeftKeyId() == 1);
    }

    /**
     * Settings' block of the save record as its 34 ints: section, item, solved, stars, 5,
     * unlocked[5] (from 5), then 5 and the stars of each section (item 1 at 11).
     */
    private static int[] block() {
        DataBuffer buf = Settings.saveState(DataBuffer.create());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf.byteStream.toByteArray()));
        int[] values = new int[34];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            assertEquals(-1, in.read());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    @Test
    public void browsingWrapsHeldKeyScrollsAndModeFourSavesNothing() {
        GameHarness.start();
        GameHarness.toMainMenu();
        toLevelSelect();
        skipIntro();
        assertEquals(1, PageCarousel.getCurrentPage());
        GameHarness.press('4');
        GameHarness.waitFor("item 20 at rest", () -> PageCarousel.getCurrentPage() == 20 && !PageCarousel.isMoving());
        GameHarness.sleep(200);
        // Section 4 needs 50 stars: no start, only the menu.
        assertEquals(-1, GameCanvasScreen.getLeftKeyId());
        assertEquals(168 + 19, Settings.getMessageIndex());
        // A held key scrolls on past the next item until it is released.
        GameHarness.keyPressed('6');
        GameHarness.sleep(1200);
        GameHarness.keyReleased('6');
        GameHarness.waitFor("an open item at rest", () -> GameCanvasScreen.getLeftKeyId() == 1);
        int item = PageCarousel.getCurrentPage();
        assertTrue("item " + item, item >= 2 && item <= 5);
        // The start saves progress, but not in mode 4: the restarted game has item 1 again.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(33);
        assertEquals(item, block()[1]);
        GameHarness.restart();
        assertEquals(1, block()[1]);
    }

    @Test
    public void cheatKeyRatesFiveStarsAndResetClearsThem() {
        GameHarness.start("DCHOC-16: on");
        GameHarness.toMainMenu();
        GameHarness.cheat();
        assertTrue(((boolean[]) GameHarness.ctx()[2])[8]);
        toLevelSelect();
        skipIntro();
        GameHarness.press('3');
        GameHarness.waitFor("5 stars on item 1", () -> block()[11] == 5 && block()[3] == 5);
        // The star sequence ends by moving on to the next unrated item.
        GameHarness.waitItem(2);
        // Menu, Main menu, Options, Reset data, Reset puzzles.
        GameHarness.leaveLevelSelect();
        GameHarness.choose(3);
        GameHarness.waitScreen(3);
        GameHarness.choose(4);
        GameHarness.waitScreen(12);
        GameHarness.choose(1);
        GameHarness.waitScreen(3);
        int[] values = block();
        assertEquals(0, values[3]);
        assertEquals(0, values[11]);
        // The level select is rebuilt and plays its intro again.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(0);
        toLevelSelect();
        assertEquals(14, GameCanvasScreen.getLeftKeyId());
    }

    @Test
    public void startedItemPlaysItsRoundsTenStarsOpenSectionTwoAndAreReadBack() {
        GameHarness.startBought("DCHOC-16: on");
        GameHarness.toMainMenu();
        GameHarness.cheat();
        toLevelSelect();
        skipIntro();
        GameHarness.press('3');
        GameHarness.waitItem(2);
        // Item 2 is puzzles 6..10 (LevelData runs of five).
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(33);
        assertEquals(169, Settings.getMessageIndex());
        assertEquals(6, Settings.getPuzzle());
        assertEquals(LevelData.puzzles[5], Settings.getRecord());
        // With cheats, '0' solves each board at once: five stars a round, ten in all.
        GameHarness.solveRounds();
        GameHarness.press('5');
        GameHarness.waitScreen(38);
        GameHarness.waitItem(6);
        int[] played = block();
        assertEquals(10, played[3]);
        assertEquals(1, played[6]);
        // Cheats off again (they stop saving), then a start saves; a restart reads it back.
        GameHarness.leaveLevelSelect();
        GameHarness.cheat();
        toLevelSelect();
        GameHarness.waitFor("start offered", () -> GameCanvasScreen.getLeftKeyId() == 1);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(33);
        GameHarness.restart();
        assertArrayEquals(played, block());
    }

    @Test
    public void reentryThroughTheMenusMainMenuKeepsEachItemsRoundsAndPuzzles() {
        GameHarness.start();
        GameHarness.toMainMenu();
        toLevelSelect();
        skipIntro();
        assertEquals(5, Settings.getLimit());
        // Menu, Main menu, then Play, Puzzles again: the select is built anew, not from empty counts.
        GameHarness.leaveLevelSelect();
        toLevelSelect();
        skipIntro();
        GameHarness.press('6');
        GameHarness.waitItem(2);
        assertEquals(5, Settings.getLimit());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(33);
        assertEquals(6, Settings.getPuzzle());
    }

    @Test
    public void readOfAStoreWithoutRecordOneClosesIt() throws Exception {
        GameHarness.start();
        // A store without record 1, as a failed write leaves it.
        RecordStore.openRecordStore("empty", true).closeRecordStore();
        assertNull(GameCanvasScreen.loadRecordBytes("empty"));
        // An open store cannot be deleted, so the next save could not replace it.
        RecordStore.deleteRecordStore("empty");
    }
}
