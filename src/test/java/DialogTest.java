import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The dialogs built from the screen graph, used through the keys.
 */
public class DialogTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    private static Dialog current() {
        return (Dialog) GameHarness.graph()[11];
    }

    /**
     * Up from the first item wraps to Exit; fire on Options opens it, and its Back soft key (no
     * pair, priority 2) returns to the main menu with Options still selected.
     */
    @Test
    public void mainMenuFiresTheChosenItemAndSoftKeyGoesBack() {
        GameHarness.start();
        GameHarness.toMainMenu();
        assertEquals("slot 0 is hidden", 1, current().selection);
        GameHarness.press('2');
        assertEquals(9, current().selection);
        GameHarness.press('8');
        GameHarness.press('8');
        GameHarness.press('8');
        assertEquals(3, current().selection);
        GameHarness.press('5');
        GameHarness.waitScreen(3);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(0);
        assertEquals(3, current().selection);
    }

    /**
     * A main menu too tall for its box scrolls so that the selected item stays inside the
     * margins, down to Exit and back to the top.
     */
    @Test
    public void tallMenuScrollsToKeepTheSelectionVisible() {
        GameHarness.start();
        GameHarness.toMainMenu();
        Dialog menu = current();
        menu.setBounds(0, 0, 240, 90);
        assertTrue(menu.hasScrollbar);
        int moves = 0;
        do {
            GameHarness.press('8');
            int top = menu.itemBounds[(menu.selection << 2) + 1] - menu.offset;
            int bottom = top + menu.itemBounds[(menu.selection << 2) + 3];
            assertTrue("slot " + menu.selection + " at " + top + ".." + bottom,
                    top >= menu.marginLeft && bottom <= menu.height - menu.marginLeft);
        } while (menu.selection != 9 && ++moves < 10);
        assertTrue(menu.offset > 0);
        GameHarness.press('8');
        assertEquals(1, menu.selection);
        assertEquals(0, menu.offset);
    }

    /**
     * A page of text longer than the screen (a long link text) scrolls a line per key and stops
     * at its end.
     */
    @Test
    public void longTextScrollsToItsEnd() {
        // JAD lines are read as a manifest: long values go on continuation lines (" ...").
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 200; ++i) {
            text.append(i % 8 == 7 ? "word \n " : "word ");
        }
        GameHarness.start("DCHOC-5: " + text);
        GameHarness.toMainMenu();
        GameHarness.choose(1);
        GameHarness.waitScreen(26);
        GameHarness.waitFor("the page", () -> LevelMap.current == LevelMap.pages[0]);
        Dialog page = LevelMap.current;
        assertTrue(page.hasScrollbar);
        GameHarness.press('8');
        assertTrue(page.offset > 0);
        for (int i = 0; i < 40; ++i) {
            GameHarness.press('8');
        }
        int end = page.offset;
        GameHarness.press('8');
        assertEquals(end, page.offset);
        GameHarness.press('2');
        assertTrue(page.offset < end);
    }

    /**
     * Right on the music choice of the options dialog turns music on through action 18; the
     * dialog shows it again when re-entered.
     */
    @Test
    public void musicChoiceChangesValueAndFiresItsAction() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.choose(3);
        GameHarness.waitScreen(3);
        Dialog options = current();
        assertEquals(1, options.selection);
        assertEquals("music is off after No", 0, options.values[1]);
        GameHarness.press('6');
        assertEquals(1, options.values[1]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(0);
        options.values[1] = 0;
        GameHarness.press('5');
        GameHarness.waitScreen(3);
        assertEquals("music was turned on", 1, current().values[1]);
    }
}
