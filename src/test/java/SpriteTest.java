import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Sprites as the program uses them: the splash animation, the loading animation and the dialog
 * border. The last two run GameCanvasScreen's and DialogManager's code on the state of a stopped
 * game, so that no game loop paints at the same time.
 */
public class SpriteTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    @Test
    public void firstSplashMovesOnWhenItsSpriteHasPlayed() {
        GameHarness.start();
        GameHarness.waitScreen(23);
        long shown = System.currentTimeMillis();
        AnimatedSprite splash = (AnimatedSprite) GameHarness.ctx()[14];
        GameHarness.waitScreen(24);
        long elapsed = System.currentTimeMillis() - shown;
        assertTrue(splash.isFinished());
        GameHarness.stop();
        // the play time of entry r5#2: frames times ms per frame
        DataBuffer entry = GameCanvasScreen.readResourceBuffer(327682);
        int frames = entry.readUnsignedByte();
        entry.readUnsignedByte();
        assertTrue("moved on after " + elapsed + " ms", elapsed >= frames * entry.readShort() - 100);
    }

    @Test
    public void loadingScreenShowsTheFrameOfTheProgress() {
        MidletHost midlet = GameHarness.start();
        GameHarness.waitScreen(23);
        GameHarness.stop();
        Object[] ctx = midlet.ctx;
        Object[] graph = midlet.graph.clone();
        midlet.graph = graph;
        int[] state = new int[((int[]) graph[10]).length];
        graph[10] = state;
        graph[0] = new boolean[((boolean[]) graph[0]).length];
        // loading (phase 3) with 57 or 100 of 100 steps done; the loader r6#76 has 11 frames
        state[13] = 3;
        state[8] = 100;
        state[9] = 57;
        midlet.paintFrame(Image.createImage(240, 320).getGraphics());
        assertEquals(5, ((int[]) ctx[3])[5]);
        state[9] = 100;
        midlet.paintFrame(Image.createImage(240, 320).getGraphics());
        assertEquals(10, ((int[]) ctx[3])[5]);
    }

    @Test
    public void dialogBoxShrinksWithTheBorderFrameHeights() throws Exception {
        MidletHost midlet = GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.play(0);
        GameHarness.waitScreen(41);
        GameHarness.stop();
        // Tall bottom edges (frame 5) leave too little room, so the box keeps the space left.
        Dialog box = layout(midlet.ctx, 240);
        int top = box.y;
        int height = box.height;
        box = layout(midlet.ctx, 250);
        assertEquals(top, box.y);
        assertEquals(height - 10, box.height);
    }

    /** Lays the DialogManager dialog out again with a border whose frame 5 is bottom high. */
    private static Dialog layout(Object[] ctx, int bottom) throws Exception {
        SpriteFrame[] frames = new SpriteFrame[8];
        for (int i = 0; i < 8; i++) {
            frames[i] = new SpriteFrame(null, 0, 2, i == 1 ? 2 : i == 5 ? bottom : 30, 20, 100, true);
        }
        ctx[16] = new AnimatedSprite(frames);
        DialogManager.handleCommand(13);
        Field dialog = DialogManager.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        return (Dialog) dialog.get(null);
    }
}
