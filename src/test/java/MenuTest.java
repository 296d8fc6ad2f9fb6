/*
 * Checks the path from the MIDlet start to the menu with the loop running: the menu strings and
 * images, the flag record written on the first start, wrapping of the highlight, pausing and
 * resuming, and the error screen. Frames are captured with Game.frame().
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start up to the menu, through the running MIDlet. */
public class MenuTest {
    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    @Test
    public void startLoadsTheMenuWithItsThreeItems() {
        assertArrayEquals(new String[]{"新游戏", "继续游戏", "退出游戏"}, Game.canvas.menuItems);
        assertNotNull(GameCanvas.loadingImage);
        assertNotNull(GameCanvas.iconSheet);
        // The highlighted item is drawn red, inside the panel.
        assertTrue(Game.count(Game.frame(), 0xff0000, 0, 128) > 0);
    }

    @Test
    public void firstStartSavesTheFlagZero() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Hsgx2Msg", false);
        // The first start stores a single 0 as record 1.
        assertArrayEquals(new byte[]{0}, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void upAndDownMoveTheHighlightAndWrap() {
        GameCanvas.Scroller scroller = Game.canvas.scroller;
        scroller.reset();
        // -1 becomes up. From 0 the highlight wraps to the last item, 2, and -2 moves it down and
        // back to 0.
        Game.press(-1);
        assertEquals(2, scroller.index);
        Game.press(-2);
        assertEquals(0, scroller.index);
        Game.press(56);
        assertEquals(1, scroller.index);
        Image second = Game.frame();
        Game.press(50);
        Image first = Game.frame();
        // The red highlight moves up by a line.
        assertTrue(Game.count(first, 0xff0000, 0, 64) > Game.count(second, 0xff0000, 0, 64));
    }

    @Test
    public void hidingPausesAndAKeyReturns() {
        Game.midlet.pauseApp();
        // Pausing the MIDlet hides the canvas, which enters state 8. Any key returns to the menu.
        assertEquals(8, GameCanvas.getState());
        Game.press(-3);
        assertEquals(1, GameCanvas.getState());
    }

    @Test
    public void aMissingResourceShowsTheErrorScreen() {
        assertNull(GameCanvas.loadImage("missing.png"));
        // A missing image gives null and the error screen, with the file name in the text.
        assertEquals(14, GameCanvas.getState());
        assertTrue(GameCanvas.errorText.startsWith("fileName missing.png"));
        assertTrue(Game.count(Game.frame(), 0xffffff, 0, 128) > 0);
        // Returns to the state that was left.
        GameCanvas.applyState(GameCanvas.lastState);
    }
}
