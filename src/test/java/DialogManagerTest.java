import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * The DialogManager screens: the first-time intros (41, 43), the section unlock (44) and the help
 * panels (42, 46). DialogManager keeps the ctx of the first game in a JVM (group 0 hands it over
 * once), so the title is read through its own reference.
 */
public class DialogManagerTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    /** Main menu, Play, Puzzles: the intro (41) or, once it has been seen, the level select. */
    private static int enterLevelSelect() {
        GameHarness.play(0);
        GameHarness.waitFor("the intro or the level select", () -> GameHarness.screen() == 41 || GameHarness.screen() == 38);
        return GameHarness.screen();
    }

    /** Skips the level select's intro scroll and waits until an open item offers start. */
    private static void skipScroll() {
        GameHarness.waitFor("the intro scroll", () -> GameCanvasScreen.getLeftKeyId() == 14);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("start offered", () -> GameCanvasScreen.getLeftKeyId() == 1);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = (owner instanceof Dialog ? Dialog.class : DialogManager.class).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String title() throws Exception {
        return GameCanvasScreen.getStringAt((Object[]) field(null, "screenItems"), 0);
    }

    private static String[] lines() throws Exception {
        return (String[]) field(field(null, "dialog"), "texts");
    }

    @Test
    public void levelSelectIntroShowsOnceAndStaysSeenAfterASavedExit() throws Exception {
        GameHarness.startBought();
        GameHarness.toMainMenu();
        assertEquals(41, enterLevelSelect());
        assertEquals(GameCanvasScreen.readString(89), title());
        assertEquals(GameCanvasScreen.readString(90), lines()[1]);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(38);
        skipScroll();
        GameHarness.leaveLevelSelect();
        assertEquals(38, enterLevelSelect());
        // Exit saves the record; the restarted game has the intro seen.
        GameHarness.leaveLevelSelect();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(9);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitStopped();
        GameHarness.restart();
        GameHarness.toMainMenu();
        assertEquals(38, enterLevelSelect());
    }

    /** Items 1 and 2 rated 5 by the cheat key, item 3 played: 15 stars open section 2. */
    @Test
    public void openingSectionTwoShowsItsUnlockDialog() throws Exception {
        GameHarness.start("DCHOC-16: on");
        GameHarness.toMainMenu();
        GameHarness.cheat();
        enterLevelSelect();
        GameHarness.press('5');
        GameHarness.waitScreen(38);
        skipScroll();
        for (int item = 2; item <= 3; item++) {
            GameHarness.press('3');
            GameHarness.waitItem(item);
        }
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.solveRounds();
        assertEquals(GameCanvasScreen.readString(162), title());
        assertArrayEquals(new String[]{null, GameCanvasScreen.readString(165), GameCanvasScreen.readString(118), null, null},
                lines());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(38);
        assertNull(title());
        GameHarness.waitItem(6);
    }

    /**
     * The challenge intro is shown once and takes its title along; the help panel, made too small
     * for its text, scrolls, goes back and starts at the top again; About goes back to Options.
     */
    @Test
    public void challengeIntroShowsOnceAndHelpPanelScrollsAndGoesBack() throws Exception {
        GameCanvasScreen.setChoicesFlag(false);
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.play(1);
        GameHarness.waitScreen(4);
        GameHarness.choose(0);
        GameHarness.waitScreen(43);
        assertEquals(GameCanvasScreen.readString(86), title());
        GameHarness.press('5');
        GameHarness.waitScreen(37);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(0);
        GameHarness.play(1);
        GameHarness.waitScreen(37);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(0);

        GameHarness.choose(5);
        GameHarness.waitScreen(42);
        assertNull(title());
        Dialog panel = (Dialog) field(null, "firstPanel");
        panel.setBounds(panel.x, panel.y, panel.width, Dialog.lineHeight((Object[]) field(null, "titleFont")));
        assertTrue(panel.hasScrollbar);
        GameHarness.press('8');
        assertTrue(panel.offset > 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(0);
        GameHarness.press('5');
        GameHarness.waitScreen(42);
        assertEquals(0, panel.offset);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(0);

        GameHarness.choose(3);
        GameHarness.waitScreen(3);
        GameHarness.choose(5);
        GameHarness.waitScreen(46);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(3);
    }
}
