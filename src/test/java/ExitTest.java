/*
 * Pressing down twice from the first item and then select picks exit, ending the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitInTheMenuEndsTheMidlet() {
        Game.start();
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        assertNull(Game.midlet.gameCanvas);
        assertEquals(0, Game.canvas.runState);
    }
}
