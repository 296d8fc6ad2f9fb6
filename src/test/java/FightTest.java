/*
 * Drives fights on stage 1 by stepping frames by hand, since the loop is held. Every test starts a
 * new fight with the enemy kept at a fixed gap. It then presses keys, steps frames and checks
 * fighter types, positions, hp and energy, or pixels of the painted frame. Type 0 is idle and 8 is
 * hurt, while 14, 16, 18, 12, 20 and 28 are moves.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fight, through the running MIDlet with its loop held. */
public class FightTest {
    private MainCanvas canvas;
    private Role player;
    private Role enemy;

    @BeforeClass
    public static void startGame() {
        Game.start();
        Game.hold();
    }

    /** A fresh stage 1 fight, the enemy standing its ground 10 pixels in front of the player. */
    @Before
    public void freshFight() {
        Game.fight(1);
        canvas = Game.canvas;
        player = canvas.player;
        enemy = canvas.enemy;
        // With speed 0 and reach 0 the enemy keeps walking toward the player but never moves. The
        // 30 pixel offset leaves a 10 pixel gap between the two 20 pixel bodies.
        enemy.speed = 0;
        enemy.reach = 0;
        enemy.hp = enemy.maxHp = 100;
        enemy.posX = player.posX + 30;
        // Waits for the slide bars to finish, so they cover nothing.
        Game.stepUntil(() -> canvas.slideMode == 0);
        Game.step(1);
    }

    @Test
    public void bothFightersAreDrawnAndAnimate() {
        Image image = Game.step(1);
        int frame = enemy.frameState[0];
        // Two 20x40 bodies of the body colour in rows 60 to 110 give 1600 pixels.
        assertEquals(2 * 20 * 40, Game.count(image, 0xe6c83c, 60, 111));
        Game.stepUntil(() -> enemy.frameState[0] != frame);
    }

    @Test
    public void leftAndRightWalkTurnAndStopAtTheEnemy() {
        int x = player.posX;
        // -3 becomes key 3, left. Two frames move the player by two steps, turned left in section
        // 10.
        canvas.keyPressed(-3);
        Game.step(2);
        assertEquals(x - 2 * player.speed, player.posX);
        assertEquals(1, player.facing);
        assertEquals(MainCanvas.WALK + MainCanvas.FACING_LEFT, player.frameState[1]);
        canvas.keyReleased(-3);
        Game.step(1);
        assertEquals(MainCanvas.STAND + MainCanvas.FACING_LEFT, player.frameState[1]);
        // 54 is '6', right. Twenty frames walk the player into the enemy, where walk() stops it.
        canvas.keyPressed(54);
        Game.step(20);
        canvas.keyReleased(54);
        assertEquals(0, player.facing);
        // Bodies are 20 wide and may not touch.
        assertTrue(enemy.posX - player.posX > 20);
        assertFalse(GameCanvas.hitBoxesOverlap(player, enemy));
    }

    @Test
    public void fivePlaysTheMovesInTurnAndEachHitsOnce() {
        player.energy = 50;
        // Each move must hit exactly once, for 3, 5 and 6 damage, and each hit adds 5 energy to
        // the player.
        int[] damage = {3, 5, 6};
        for (int i = 0; i < 3; i++) {
            int hp = enemy.hp;
            Game.press(-5);
            assertEquals(new byte[]{14, 16, 18}[i], player.type);
            Game.stepUntil(() -> player.type == 0);
            assertEquals(hp - damage[i], enemy.hp);
            assertEquals(55 + 5 * i, player.energy);
            Game.step(6);
        }
        // 53 is '5' itself. After three skills the rotation is back at 14.
        Game.press(53);
        assertEquals(14, player.type);
    }

    @Test
    public void aHitFighterPlaysHurtAndCannotAct() {
        Game.press(-5);
        Game.stepUntil(() -> enemy.type == 8);
        assertTrue(Role.isSpecialType(enemy));
        assertEquals(MainCanvas.HURT + MainCanvas.FACING_LEFT, enemy.frameState[1]);
        // The enemy is now in reach, yet it stays hurt for this frame.
        enemy.reach = 100;
        Game.step(1);
        assertEquals(8, enemy.type);
        Game.stepUntil(() -> enemy.type != 8);
        // Once the hurt is over, the enemy in reach attacks.
        Game.step(1);
        assertEquals(14, enemy.type);
        Game.stepUntil(() -> player.type == 8);
        int x = player.posX;
        // A hurt player ignores 5 and left: its type and x stay the same.
        Game.press(-5);
        canvas.keyPressed(-3);
        Game.step(1);
        canvas.keyReleased(-3);
        assertEquals(8, player.type);
        assertEquals(x, player.posX);
    }

    @Test
    public void aDoubleFiveWithFullEnergyIsTheSpecial() {
        // 99 is below the full 100, so the double press gives the normal move 14.
        player.energy = 99;
        Game.press(-5);
        Game.press(-5);
        assertEquals(14, player.type);
        Game.stepUntil(() -> player.type == 0);
        Game.step(6);
        player.energy = 100;
        Game.press(-5);
        Game.press(-5);
        assertEquals(12, player.type);
        assertEquals(0, player.energy);
        int hp = enemy.hp;
        Game.stepUntil(() -> player.type == 0);
        assertEquals(hp - 8, enemy.hp);
    }

    @Test
    public void aDoubleLeftOrRightIsTheDashForFiveEnergy() {
        // The dash needs 5 energy: at 4 nothing starts, at 5 it starts and takes it all.
        player.energy = 4;
        Game.press(-4);
        Game.press(-4);
        assertEquals(0, player.type);
        player.energy = 5;
        Game.press(-4);
        Game.press(-4);
        assertEquals(28, player.type);
        assertEquals(0, player.energy);
    }

    @Test
    public void theEnemyWalksUpToItsReachAndHitsThePlayer() {
        // The enemy walks 3 pixels a frame while the gap exceeds 15, so it stops at the first gap
        // of 15 or less, which is above 12.
        enemy.posX = MainCanvas.GROUND;
        enemy.speed = 3;
        enemy.reach = 15;
        Game.stepUntil(() -> enemy.type != 0);
        assertEquals(14, enemy.type);
        int gap = enemy.posX - player.posX - 20;
        assertTrue(gap <= 15 & gap > 15 - 3);
        Game.stepUntil(() -> player.hp < player.maxHp);
        assertEquals(player.maxHp - 2, player.hp);
    }

    @Test
    public void theEnemyUsesTwentyOnlyWithTwentyEnergy() {
        enemy.reach = 100;
        // With only skill 20 the enemy waits until it has 20 energy, then spends it all on the
        // move.
        enemy.skills = new byte[]{20};
        Game.step(10);
        assertEquals(0, enemy.type);
        enemy.energy = 20;
        Game.step(1);
        assertEquals(20, enemy.type);
        assertEquals(0, enemy.energy);
    }

    @Test
    public void barsTimeAndStageShowAndTheSlideBarsOpen() {
        // A new fight, to see the slide bars enter.
        Game.fight(1);
        assertEquals(1, canvas.slideMode);
        Image image = Game.step(1);
        // Bars slide in from top and bottom over the fight.
        assertEquals(6, canvas.slideOffset);
        // After one frame the top 4 rows are black across all 128 columns.
        assertEquals(4 * 128, Game.count(image, 0, 0, 4));
        Game.stepUntil(() -> canvas.slideMode == 0);
        image = Game.step(1);
        // Blue bar pixels fill the top 14 rows.
        assertTrue(Game.count(image, 0x3366ff, 0, 14) > 4 * 40);
        // The digit strip is white: seconds and stage.
        assertTrue(Game.count(image, 0xffffff, 0, 30) >= 2 * 6 * 8);
        canvas.seconds = 0;
        Game.stepUntil(() -> canvas.seconds == 1);
    }
}
