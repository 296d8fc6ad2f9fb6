/*
 * Checks the helpers that the menu and the start rely on: reading strings and byte tables from
 * script.bin, scroller wrapping, text splitting, saving and loading records, double press timing,
 * rectangle overlap and centred drawing. The MIDlet is started once and its loop stopped, so each
 * test calls the canvas methods directly with no frame running in between.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the start and the menu rest on. */
public class CanvasRulesTest {
    @BeforeClass
    public static void startGame() {
        Game.start();
        // Holds the loop, so that no frame clears the keys under the tests.
        Game.canvas.stopThread();
        // Gives the loop time to stop before any test runs.
        Game.sleep(100);
    }

    @Test
    public void resourceLoaderCutsStringsReadsTablesAndRefusesUnknownNames() {
        ResourceLoader script = ResourceLoader.open("script.bin");
        assertArrayEquals(new String[]{"新游戏", "继续游戏", "退出游戏"}, script.readStringsNamed("menu", '|'));
        String[] stories = script.readStringsNamed("story", '#');
        assertEquals(2, stories.length);
        assertTrue(stories[1].startsWith("[少年]{"));
        // Each stage is a row of enemy ids. The first row is padded with 0 after three enemies.
        assertArrayEquals(new byte[][]{{1, 2, 3, 0}, {4, 5, 6, 7}}, script.readBytesNamed("stage"));
        // Unknown names and unknown files give null.
        assertNull(script.readStringsNamed("nothing", '|'));
        assertNull(ResourceLoader.open("nothing.bin"));
        // Puts the canvas back in the menu state after the failed opens.
        GameCanvas.applyState((byte) 1);
    }

    @Test
    public void scrollerWrapsBothWaysAndIgnoresOtherKeys() {
        GameCanvas.Scroller scroller = new GameCanvas.Scroller();
        // Key 50 is '2' and moves up, so from 0 it wraps to the last index, 4. Key 2 then moves
        // down from 4 and wraps to 0.
        scroller.scroll(50, 4, 1);
        assertEquals(4, scroller.index);
        scroller.scroll(2, 4, 1);
        assertEquals(0, scroller.index);
        // Key 56 is '8' and moves down by the given step, 3. Key 7 leaves the index alone.
        scroller.scroll(56, 4, 3);
        assertEquals(3, scroller.index);
        scroller.scroll(7, 4, 1);
        assertEquals(3, scroller.index);
        assertTrue(GameCanvas.Scroller.isSelectKey(53));
        assertFalse(GameCanvas.Scroller.isSelectKey(6));
    }

    @Test
    public void splitTextBreaksByCharactersOrPixelsAndAtCarets() {
        assertArrayEquals(new String[]{"abcd", "ef"}, GameCanvas.splitText("abcdef", 4, true));
        // A caret forces a break and is dropped.
        assertArrayEquals(new String[]{"ab", "cd"}, GameCanvas.splitText("ab^cd", 10, true));
        String text = "the quick brown fox jumps over the lazy dog";
        String[] lines = GameCanvas.splitText(text, 60, false);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // A line may pass the width by less than one wide character. Joining the lines gives
            // the text back, so no character is lost at a break.
            assertTrue(GameCanvas.font.stringWidth(lines[i]) < 60 + GameCanvas.font.charWidth('w'));
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
    }

    @Test
    public void splitByCharsTakesWhatLiesBetweenTheMarks() {
        String tagged = "[a]{bc}[d]{e}";
        assertArrayEquals(new String[]{"a", "d"}, GameCanvas.splitByChars(tagged, '[', ']'));
        assertArrayEquals(new String[]{"bc", "e"}, GameCanvas.splitByChars(tagged, '{', '}'));
        assertArrayEquals(new String[0], GameCanvas.splitByChars("abc", '[', ']'));
    }

    @Test
    public void loadRecordsSplitsFieldsAndDropsTheTail() {
        MainCanvas canvas = Game.canvas;
        canvas.saveRequest = 1;
        // The request is raised so the records are written, and the write clears it.
        canvas.saveRecords(new String[]{"12|5|x", "3|"});
        assertEquals(0, canvas.saveRequest);
        assertTrue(GameCanvas.hasSavedRecords());
        String[][] records = canvas.loadRecords();
        // Each record is cut at '|' and the part after the last separator is dropped: "12|5|x"
        // gives 12 and 5, and "3|" gives 3.
        assertArrayEquals(new String[]{"12", "5"}, records[0]);
        assertArrayEquals(new String[]{"3"}, records[1]);
        assertEquals(5, canvas.getSavedInt(0, 1));
    }

    @Test
    public void aSecondPressOfTheSameKeyIsADoublePressUntilTheTimeout() {
        MainCanvas canvas = Game.canvas;
        canvas.resetKeyState();
        canvas.onKeyPress(5);
        // The same key twice makes a double press. Key 5 and then key 4 do not.
        canvas.onKeyPress(5);
        assertEquals(5, canvas.secondKey);
        canvas.resetKeyState();
        canvas.onKeyPress(5);
        canvas.onKeyPress(4);
        assertEquals(0, canvas.secondKey);
        canvas.resetKeyState();
        canvas.onKeyPress(5);
        // Four idle checks keep the first key. The fifth clears it, so the press after it starts a
        // new pair.
        for (int i = 0; i < 4; i++) {
            canvas.checkIdleTimeout();
        }
        assertEquals(5, canvas.firstKey);
        canvas.checkIdleTimeout();
        assertEquals(0, canvas.firstKey);
        canvas.onKeyPress(5);
        assertEquals(0, canvas.secondKey);
    }

    @Test
    public void touchingEdgesOverlapAndAGapDoesNot() {
        // Corners count as inside: boxes meeting at 10,10 overlap, while a one pixel gap does not.
        assertTrue(GameCanvas.rectOverlap(0, 0, 10, 10, 10, 10, 20, 20));
        assertFalse(GameCanvas.rectOverlap(0, 0, 10, 10, 11, 0, 20, 10));
        assertFalse(GameCanvas.rectOverlap(0, 0, 10, 10, 0, 11, 10, 20));
        // Here the second box is given as x, y, width and height, and touching still counts.
        assertTrue(GameCanvas.rectIntersects(0, 0, 10, 10, 10, 10, 5, 5));
        assertFalse(GameCanvas.rectIntersects(0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse(GameCanvas.rectIntersects(20, 0, 10, 10, 0, 0, 10, 10));
    }

    @Test
    public void anchorThreeCentresRegionsAndNumbersOnThePoint() {
        Image target = Image.createImage(GameCanvas.GCW, GameCanvas.GCH);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.GCW, GameCanvas.GCH);
        GameCanvas.screenGraphics = g;
        // A new mutable image is white all over.
        GameCanvas.drawFrameAt(Image.createImage(10, 10), 64, 64, 3, 0);
        assertEquals(100, Game.count(target, 0xffffff, 59, 69));
        // One white 6x8 digit cell, centred on y 100.
        GameCanvas.drawNumberText(GameCanvas.loadImage("num.png"), "1", 64, 100, 3, 6, 8);
        // The 6x8 cell centred on y 100 covers rows 96 to 103, giving 48 pixels.
        assertEquals(48, Game.count(target, 0xffffff, 96, 104));
    }
}
