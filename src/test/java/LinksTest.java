import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * More games (screen 26, LevelMap) and the bonus screen (32), from the main menu.
 */
public class LinksTest {
    private MicroEmulator device;

    @After
    public void tearDown() {
        if (device != null) {
            MIDletBridge.setMicroEmulator(device);
        }
        GameHarness.stop();
    }

    private static void waitPage(final Dialog page) {
        GameHarness.waitFor("the page", () -> LevelMap.current == page);
    }

    /**
     * One page per link, paged with '6'; "nolink" shows the no-link page and back returns to its
     * page; back leaves to the main menu, where More games has moved to slot 6, and a link opens.
     */
    @Test
    public void moreGamesPagesOpenLinksAndBackSwapsTheMenuItem() {
        GameHarness.start("DCHOC-5: http://a.example/!.!nolink");
        GameHarness.toMainMenu();
        GameHarness.choose(1);
        GameHarness.waitScreen(26);
        assertEquals(2, LevelMap.pages.length);
        waitPage(LevelMap.pages[0]);
        GameHarness.press('6');
        waitPage(LevelMap.pages[1]);
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitPage(LevelMap.noLinkPage);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitPage(LevelMap.pages[1]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(0);
        assertTrue(((boolean[]) GameHarness.ctx()[2])[5]);
        assertEquals(6, ((Dialog) GameHarness.graph()[11]).selection);

        GameHarness.press('5');
        GameHarness.waitScreen(26);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(0);
        assertTrue("link opened", ((boolean[]) GameHarness.ctx()[2])[4]);
    }

    /** A link the device refuses shows the error page, and back from it closes the map. */
    @Test
    public void refusedLinkShowsTheErrorPage() {
        GameHarness.start("DCHOC-5: http://a.example/");
        GameHarness.toMainMenu();
        device = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        throw new ConnectionNotFoundException();
                    }
                    return method.invoke(device, args);
                }));
        GameHarness.choose(1);
        GameHarness.waitScreen(26);
        assertEquals(1, LevelMap.pages.length);
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitPage(LevelMap.errorPage);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(0);
        assertFalse(((boolean[]) GameHarness.ctx()[2])[4]);
    }

    /** Bonus from the main menu shows screen 32, and back returns to the main menu. */
    @Test
    public void bonusShowsAndBackReturnsToTheMainMenu() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.choose(8);
        GameHarness.waitScreen(32);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(0);
    }
}
