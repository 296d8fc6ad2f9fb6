/*
 * Drives the running MIDlet through the Game helper with its loop held, stepping frames and
 * pressing keys to walk the story, the fights, saving and the menu. All tests share one canvas and
 * static state such as Role.stage and MainMidlet.saveData, so each one sets the stage, save data
 * or fight it needs before it acts, and restores the save flag it sets.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The story, stage progress and restarts, through the running MIDlet with its loop held. */
public class StageTest {
    /**
     * JUnit builds each instance after startGame has run, so Game.canvas is already set here.
     */
    private final MainCanvas canvas = Game.canvas;

    @BeforeClass
    public static void startGame() {
        Game.start();
        Game.hold();
    }

    /** Kills the current enemy with a real hit from the player. */
    private void kill() {
        Role player = canvas.player;
        Role enemy = canvas.enemy;
        // Type 0 is not an attack, so the press below starts a fresh move facing right.
        player.type = 0;
        player.facing = 0;
        player.posX = 40;
        enemy.reach = 0;
        // One hit kills; at 70 the enemy's body box, 50..70, lies inside the strike from 40, which
        // ends at 90.
        enemy.hp = 1;
        enemy.posX = 70;
        Game.press(-5);
        // Ends when the next enemy appears or the canvas starts loading a new scene.
        Game.stepUntil(() -> canvas.enemy != enemy | !canvas.loaded);
        assertTrue(enemy.dead & enemy.hidden);
    }

    private void menu(int item) {
        // State 1 is the menu; index 0 starts a new game and 1 continues.
        GameCanvas.applyState((byte) 1);
        canvas.scroller.index = item;
        Game.press(-5);
    }

    @Test
    public void newGameTypesTheStoryUnderItsTagThenLoadsTheFight() {
        menu(0);
        Game.stepUntil(() -> canvas.loaded && GameCanvas.getState() == 2);
        assertEquals(1, Role.stage);
        PagedText story = canvas.consoleView;
        Image image = Game.step(1);
        int shown = story.charsShown;
        Game.step(1);
        // The story types one more character per frame.
        assertEquals(shown + 1, story.charsShown);
        // The speaker's tag in yellow above the text.
        assertTrue(Game.count(image, 0xffff00, 8, 8 + GameCanvas.lineHeight) > 0);
        // Pressing while typing shows the whole page, 4 lines.
        Game.press(-5);
        assertEquals(4, story.linesShown);
        Game.press(53);
        assertEquals(1, story.page);
        assertEquals(0, story.linesShown);
        Game.press(-5);
        Game.press(-5);
        assertFalse(story.typing);
        Game.stepUntil(() -> canvas.loaded && GameCanvas.getState() == 3);
        assertEquals(1, canvas.enemy.id);
    }

    @Test
    public void aClearedRowSavesTheNextStageAndTellsItsStory() throws Exception {
        Game.fight(1);
        for (int id = 1; id <= 3; id++) {
            assertEquals(id, canvas.enemy.id);
            kill();
        }
        assertEquals(2, Role.stage);
        RecordStore store = RecordStore.openRecordStore("rs_name", false);
        // Clearing enemies 1 to 3 saves the next stage as "2|" in record 1 of "rs_name".
        assertEquals("2|", new String(store.getRecord(1)));
        store.closeRecordStore();
        Game.stepUntil(() -> canvas.loaded && GameCanvas.getState() == 2);
        assertTrue(canvas.consoleView.pages[0].startsWith("恶徒的头目"));
    }

    @Test
    public void theLastRowLeadsToTheMenu() {
        Game.fight(2);
        for (int id = 4; id <= 7; id++) {
            assertEquals(id, canvas.enemy.id);
            kill();
        }
        Game.stepUntil(() -> canvas.loaded && GameCanvas.getState() == 1);
    }

    @Test
    public void continueResumesAtTheSavedStage() {
        Role.stage = 2;
        canvas.saveRequest = 1;
        // A save request is written on the next update, so the saved stage is 2 even after
        // Role.stage goes back to 1.
        canvas.update();
        Role.stage = 1;
        menu(1);
        assertEquals(2, Role.stage);
        Game.stepUntil(() -> canvas.loaded && GameCanvas.getState() == 2);
    }

    @Test
    public void thePlayersDeathWithTheSaveFlagRestartsTheFight() {
        Game.fight(1);
        kill();
        Role player = canvas.player;
        player.hp = 0;
        player.dead = true;
        MainMidlet.saveData[0] = 1;
        Game.stepUntil(() -> canvas.loaded && canvas.player != player);
        // Cleared at once so the flag can't carry into other tests.
        MainMidlet.saveData[0] = 0;
        assertEquals(3, GameCanvas.getState());
        assertEquals(100, canvas.player.hp);
        // The restarted fight gives a full-health player and starts over from enemy 1.
        assertEquals(1, canvas.enemy.id);
    }

    @Test
    public void aSavedStageWithoutAStoryShowsTheErrorScreen() {
        Role.stage = 3;
        canvas.saveRequest = 1;
        canvas.update();
        menu(1);
        Game.stepUntil(() -> canvas.loaded);
        // Stage 3 has no story, so loading ends on state 14.
        assertEquals(14, GameCanvas.getState());
    }
}
