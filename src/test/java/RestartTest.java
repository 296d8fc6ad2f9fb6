import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The save flag across a new start of the MIDlet, and the SMS sending it rests on. */
public class RestartTest {
    @Test
    public void aNewStartReadsTheFlagAndADeathThenRestartsTheFightFree() throws Exception {
        // Record stores in files, under a home of this test's own.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Game.rms = "file";
        Game.start();
        assertEquals(0, MainMidlet.saveData[0]);
        MainMidlet.saveFlag();
        Game.midlet.exit();
        MainMidlet.saveData = new byte[1];
        Game.start();
        assertEquals(1, MainMidlet.saveData[0]);
        Game.hold();
        Game.fight(1);
        Role dead = Game.canvas.player;
        dead.hp = 0;
        dead.dead = true;
        Game.stepUntil(() -> Game.canvas.loaded && Game.canvas.player != dead);
        assertNull(Game.midlet.currentForm);
        assertEquals(3, GameCanvas.getState());
    }

    @Test
    public void sendSmsSucceedsOnlyWhenTheGatewayTakesEveryMessage() {
        int sent = Connection.sent;
        assertFalse(MainMidlet.sendSms("106000000", "code", 2));
        assertEquals(sent, Connection.sent);
        Connection.paid = true;
        assertTrue(MainMidlet.sendSms("106000000", "code", 3));
        assertEquals(sent + 3, Connection.sent);
        Connection.paid = false;
    }
}
