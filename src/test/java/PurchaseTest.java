/*
 * Checks the purchase forms through the running MIDlet with the loop held. Soft keys 6 and 7 and a
 * player's death open forms, and showing a form pauses the canvas, so tests wait for the form and
 * resume with a key. Connection.paid decides whether sending succeeds, and Connection.sent counts
 * the messages. Each test ends unpaid, with the flag cleared and the canvas shown again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The purchase forms, through the running MIDlet with its loop held. */
public class PurchaseTest {
    private MainMidlet midlet;
    private MainCanvas canvas;

    @BeforeClass
    public static void startGame() {
        Game.start();
        Game.hold();
    }

    @Before
    public void freshFight() {
        Game.fight(1);
        midlet = Game.midlet;
        canvas = Game.canvas;
        // The enemy is kept still so it cannot change the player's hp during a test.
        canvas.enemy.speed = 0;
        canvas.enemy.reach = 0;
    }

    @After
    public void unpaid() {
        Connection.paid = false;
        MainMidlet.saveData[0] = 0;
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /** Waits until the display shows d: MicroEmulator switches it on its event thread. */
    private void shows(Displayable d) {
        // Waits on the event thread's switch to the given display, not on a fixed delay.
        Game.await(() -> Display.getDisplay(midlet).getCurrent() == d);
    }

    /** Waits for the form built last; showing it hides the canvas, which pauses the game. */
    private Form form() {
        Form form = midlet.currentForm;
        shows(form);
        Game.await(() -> GameCanvas.getState() == 8);
        return form;
    }

    /** Back on the canvas, paused: a key resumes the fight. */
    private void resume() {
        shows(canvas);
        assertEquals(8, GameCanvas.getState());
        Game.press(-5);
        assertEquals(3, GameCanvas.getState());
    }

    private void ok(Displayable form) {
        midlet.commandAction(midlet.okCommand, form);
    }

    private void cancel(Displayable form) {
        midlet.commandAction(midlet.cancelCommand, form);
    }

    private void die() {
        // One frame after death, fight() opens the life form.
        canvas.player.hp = 0;
        canvas.player.dead = true;
        Game.step(1);
    }

    private static String text(Displayable form) {
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    @Test
    public void deathWithoutTheFlagOpensTheLifeFormOnce() {
        die();
        Form form = form();
        assertEquals("购买生命", form.getTitle());
        // Back in the fight and still dead, three more frames open no new form, because
        // lifeFormShown stays set.
        GameCanvas.applyState((byte) 3);
        Game.step(3);
        assertSame(form, midlet.currentForm);
    }

    @Test
    public void theSoftKeysOpenInsuranceAndItem() {
        Game.press(-6);
        Form form = form();
        assertEquals("购买保险", form.getTitle());
        assertEquals(canvas.shopTexts[0], text(form));
        cancel(form);
        resume();
        Game.press(-7);
        form = form();
        assertEquals("购买道具", form.getTitle());
        assertEquals(canvas.shopTexts[1], text(form));
    }

    @Test
    public void unpaidOkGivesTheRetryFormAndItsCancelPausesTheGame() {
        die();
        Form life = form();
        ok(life);
        Form retry = midlet.failForm;
        shows(retry);
        assertEquals("发送失败！", retry.getTitle());
        // OK on the retry form sends again. Unpaid, it fails and keeps the same form.
        ok(retry);
        assertSame(retry, midlet.failForm);
        shows(retry);
        cancel(retry);
        // Resuming clears lifeFormShown, so the next frame builds a new life form.
        resume();
        Game.step(1);
        assertNotSame(life, midlet.currentForm);
        assertEquals("购买生命", midlet.currentForm.getTitle());
    }

    @Test
    public void cancelOnTheLifeFormGoesToTheMenuAndOnTheOthersBackToTheFight() {
        Game.press(-7);
        // Cancel on a shop form returns to the paused fight, while cancel on the life form leads
        // to the menu.
        cancel(form());
        resume();
        die();
        cancel(form());
        shows(canvas);
        assertEquals(1, GameCanvas.getState());
    }

    @Test
    public void paidLifeSendsTwoMessagesSavesTheFlagAndRestartsAtStageTwo() throws Exception {
        // Paying for a life sends two messages, raises the stage to 2 and saves 1 as the flag.
        Connection.paid = true;
        int sent = Connection.sent;
        die();
        ok(form());
        assertEquals(sent + 2, Connection.sent);
        assertEquals(2, Role.stage);
        RecordStore store = RecordStore.openRecordStore("Hsgx2Msg", false);
        assertArrayEquals(new byte[]{1}, store.getRecord(1));
        store.closeRecordStore();
        Role dead = canvas.player;
        resume();
        // With the flag at 1, the dead player's fight reloads at stage 2, whose first enemy id is
        // 4.
        Game.stepUntil(() -> canvas.loaded && canvas.player != dead);
        assertEquals(3, GameCanvas.getState());
        assertEquals(4, canvas.enemy.id);
    }

    @Test
    public void paidInsuranceRefillsHpAndPaidItemRefillsEnergy() {
        Connection.paid = true;
        canvas.player.hp = 10;
        canvas.player.energy = 10;
        Game.press(-6);
        // Insurance refills only hp, and the item then refills energy.
        ok(form());
        assertEquals(canvas.player.maxHp, canvas.player.hp);
        assertEquals(10, canvas.player.energy);
        resume();
        Game.press(-7);
        ok(form());
        assertEquals(canvas.player.maxEnergy, canvas.player.energy);
        resume();
        // Any title but the life and the insurance counts as the item.
        canvas.player.energy = 10;
        midlet.showForm("其他", "");
        ok(form());
        assertEquals(canvas.player.maxEnergy, canvas.player.energy);
    }
}
