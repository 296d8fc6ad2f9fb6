/*
 * Checks the fighter, sprite-sheet and text-box rules against a started game whose loop is held,
 * so nothing moves except what a test calls. startGame loads "role.bin" in mode 2 once as the
 * shared sheet and makes one off-screen Graphics, and fighter builds roles on that sheet at ground
 * level. Each test then calls the static Role and GameCanvas checks, or PagedText methods,
 * directly and compares the fields they change, with the expected numbers worked out below.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the story and the fight rest on: fighters, their sheet and the text box. */
public class RoleRulesTest {
    /**
     * Loaded once and shared by fighter() and the sprite-data test, so its boxes decide every
     * overlap result below.
     */
    private static TileMap sheet;
    private static Graphics g;

    @BeforeClass
    public static void startGame() {
        Game.start();
        Game.hold();
        // Mode 2 also reads the attack and body boxes; mode 0 leaves attackBoxes null.
        sheet = GameCanvas.loadSpriteData("role.bin", 2);
        g = Image.createImage(128, 128).getGraphics();
    }

    /**
     * frameState[0] picks the sheet frame whose boxes the overlap checks use; facing 1 is the
     * mirrored, left-facing side.
     */
    private static Role fighter(int x, int frame, int facing) {
        Role role = new Role(Image.createImage(20, 40), sheet);
        Role.setPosition(role, x, MainCanvas.GROUND);
        role.frameState[0] = frame;
        role.facing = (byte) facing;
        return role;
    }

    @Test
    public void initTypeSetsEachIdAndOtherIdsKeepTheirValues() {
        Role role = new Role();
        role.initType((byte) 0, 0);
        assertEquals(100, role.hp);
        assertEquals(100, role.energy);
        assertEquals(100, role.maxEnergy);
        assertArrayEquals(new int[]{3, 5, 6, 8}, role.damage);
        assertArrayEquals(new byte[]{14, 16, 18}, role.skills);
        assertEquals(6, role.range);
        // A later initType call replaces only the fields its id sets: here maxHp, reach and range.
        role.initType((byte) 1, 1);
        assertEquals(12, role.maxHp);
        assertEquals(15, role.reach);
        assertEquals(9, role.range);
        role.initType((byte) 6, 1);
        assertArrayEquals(new byte[]{14, 16, 18, 20}, role.skills);
        role.hp = 50;
        // With hp at 50 beforehand, id 8 takes maxHp from it, so the current hp decides the new
        // maximum.
        role.initType((byte) 8, 1);
        assertEquals(50, role.maxHp);
        assertEquals(5, role.speed);
        assertEquals(8, role.id);
    }

    @Test
    public void attackDealsTheMovesDamageAndFeedsEnergyUpToTheCap() {
        Role attacker = new Role();
        attacker.initType((byte) 0, 0);
        Role defender = new Role();
        defender.hp = 100;
        // Each move type pairs with the damage at the same index, e.g. 12 deals 8 and 28 deals 5,
        // and type 0 deals nothing.
        byte[] types = {14, 16, 18, 12, 28, 20, 0};
        int[] damage = {3, 5, 6, 8, 5, 6, 0};
        for (int i = 0; i < types.length; i++) {
            attacker.type = types[i];
            attacker.energy = 50;
            defender.hp = 100;
            Role.attack(attacker, defender);
            assertEquals(100 - damage[i], defender.hp);
            // Only the first three types, 14, 16 and 18, earn energy: 50 becomes 55.
            assertEquals(i < 3 ? 55 : 50, attacker.energy);
        }
        attacker.type = 14;
        attacker.energy = 98;
        Role.attack(attacker, defender);
        // 98 + 5 would be 103, but energy is capped at maxEnergy, 100.
        assertEquals(100, attacker.energy);
    }

    @Test
    public void drainEnergyPaysForSpecialsBetweenZeroAndTheCap() {
        Role role = new Role();
        role.maxEnergy = 100;
        // Worked from 30: type 12 leaves 0, 20 costs 20, 28 costs 5 and 14 costs nothing.
        byte[] types = {12, 20, 28, 14};
        int[] left = {0, 10, 25, 30};
        for (int i = 0; i < types.length; i++) {
            role.type = types[i];
            role.energy = 30;
            Role.drainEnergy(role);
            assertEquals(left[i], role.energy);
        }
        role.energy = 150;
        Role.drainEnergy(role);
        // Energy above the cap is pulled back to maxEnergy even when the type costs nothing.
        assertEquals(100, role.energy);
    }

    @Test
    public void movesAreAttacksAndHurtIsSpecial() {
        Role role = new Role();
        for (int type = 0; type < 30; type++) {
            role.type = (byte) type;
            boolean move = type == 12 | type == 14 | type == 16 | type == 18 | type == 20 | type == 28;
            assertEquals(move, Role.isAttacking(role));
            assertEquals(type == 8 | type == 10, Role.isSpecialType(role));
        }
    }

    @Test
    public void animationStepsByTicksAndSwitchesSectionAfterAWrap() {
        TileMap map = new TileMap();
        map.frames = new byte[7][0];
        // Each section lists frame/tick pairs: section 1 shows frame 5 for 2 ticks, then frame 6
        // for 1 tick; section 0 shows frame 4.
        map.tiles = new byte[][]{{4, 1}, {5, 2, 6, 1}};
        map.tileCounts = new byte[]{1, 2};
        Role role = new Role(Image.createImage(1, 1), map);
        // Plays section 1 once, then switches to section 0.
        role.setFrameThen(1, 0);
        int[] frames = {5, 6, 4, 4};
        // The first paint, with true, starts the section on frame 5; later paints give 5, 6, then
        // 4 from section 0, where it stays.
        role.paint(g, true, 0, 0);
        assertEquals(5, role.frameState[0]);
        for (int i = 0; i < frames.length; i++) {
            role.paint(g, false, 0, 0);
            assertEquals(i < 2 ? 1 : 0, role.frameState[1]);
            assertEquals(frames[i], role.frameState[0]);
        }
    }

    @Test
    public void loadSpriteDataReadsBoxesOnlyInModeTwo() {
        // The sheet has 8 coords and 32 frames; frame 5's attack box spans x 0..50 and y -34..-20.
        assertEquals(8, sheet.coords.length);
        assertEquals(32, sheet.frames.length);
        assertArrayEquals(new byte[]{0, -34, 50, -20}, sheet.attackBoxes[5]);
        assertArrayEquals(new byte[]{-20, -40, 0, 0}, sheet.bodyBoxes[0]);
        assertEquals(2 * MainCanvas.FACING_LEFT, sheet.tiles.length);
        TileMap plain = GameCanvas.loadSpriteData("plain.bin", 0);
        assertArrayEquals(new short[]{1, 2, 3, 4}, plain.coords);
        assertArrayEquals(new byte[]{0, 1, -5, -6}, plain.frames[0]);
        assertNull(plain.attackBoxes);
        assertArrayEquals(new byte[]{0, 3, 0, 1}, plain.tiles[0]);
        // A missing resource gives null rather than an empty map.
        assertNull(GameCanvas.loadSpriteData("nothing.bin", 2));
    }

    @Test
    public void aStrikeReachesOnlyWhatLiesInFrontAndAlive() {
        // Frame 5 strikes 50 pixels to the right; frame 21 is the same, facing left.
        assertTrue(GameCanvas.spritesOverlap(fighter(40, 5, 0), fighter(110, 0, 1)));
        // Frame 0's body box, x -20..0, puts the defender's edge at 90 when x is 110, where the
        // strike ends (40 + 50), so touching edges count; at 111 it misses.
        assertFalse(GameCanvas.spritesOverlap(fighter(40, 5, 0), fighter(111, 0, 1)));
        // Frame 4 has no strike that reaches, even against a close target.
        assertFalse(GameCanvas.spritesOverlap(fighter(40, 4, 0), fighter(70, 0, 1)));
        assertFalse(GameCanvas.spritesOverlap(fighter(40, 5, 0), fighter(20, 0, 0)));
        assertTrue(GameCanvas.spritesOverlap(fighter(40, 21, 1), fighter(20, 0, 0)));
        Role dead = fighter(70, 0, 1);
        dead.dead = true;
        // A dead target is never hit, and a hidden attacker never strikes.
        assertFalse(GameCanvas.spritesOverlap(fighter(40, 5, 0), dead));
        Role hidden = fighter(40, 5, 0);
        hidden.hidden = true;
        assertFalse(GameCanvas.spritesOverlap(hidden, fighter(70, 0, 1)));
    }

    @Test
    public void bodiesCollideByFacingUnlessHitDisabled() {
        // Body boxes 20..40 and 40..60 share one edge and collide; at 61 they don't.
        assertTrue(GameCanvas.hitBoxesOverlap(fighter(40, 0, 0), fighter(60, 0, 1)));
        assertFalse(GameCanvas.hitBoxesOverlap(fighter(40, 0, 0), fighter(61, 0, 1)));
        Role shifted = fighter(50, 0, 0);
        // bodyOffsets shift the body box by facing, so the same role misses facing right but
        // reaches the one at 39 facing left.
        shifted.bodyOffsets = new byte[]{10, 0, 20, 30};
        assertFalse(GameCanvas.hitBoxesOverlap(shifted, fighter(39, 0, 0)));
        shifted.facing = 1;
        assertTrue(GameCanvas.hitBoxesOverlap(shifted, fighter(39, 0, 0)));
        // hitDisabled turns off body collision even where the boxes meet.
        shifted.hitDisabled = true;
        assertFalse(GameCanvas.hitBoxesOverlap(shifted, fighter(39, 0, 0)));
    }

    @Test
    public void pagedTextTypesScreensAndTextsThenStops() {
        GameCanvas.screenGraphics = g;
        PagedText text = new PagedText();
        // Tags in brackets, text in braces; lines of 4 characters, 2 lines per page, so
        // "0123456789" types as "0123", "4567", "89".
        text.loadTagged("[a]{0123456789}[b]{xy}", 0, 0, 2, 4, 0, 0);
        text.advanceTyping();
        assertTrue(text.typing);
        for (int i = 0; i < 4; i++) {
            text.drawTyping();
        }
        // Four draws type the full first line, so the count of lines rises and the character count
        // restarts.
        assertEquals(1, text.linesShown);
        assertEquals(0, text.charsShown);
        // Advancing while typing shows the rest of the page at once.
        text.advanceTyping();
        assertEquals(2, text.linesShown);
        text.advanceTyping();
        assertEquals(1, text.charIndex);
        text.drawTyping();
        text.advanceTyping();
        text.locked = true;
        // A locked box does not turn the page.
        text.advanceTyping();
        assertEquals(0, text.page);
        text.locked = false;
        text.advanceTyping();
        assertEquals(1, text.page);
        text.drawTyping();
        text.advanceTyping();
        text.advanceTyping();
        // Advancing past the last page stops typing and returns to page 0.
        assertFalse(text.typing);
        assertEquals(0, text.page);
    }

    @Test
    public void pagesWrapBothWays() {
        PagedText text = new PagedText();
        text.setText("abcdefghij", 0, 0, 2, 3, 0, true);
        assertArrayEquals(new String[]{"abc", "def", "ghi", "j"}, text.pages);
        // Four lines make two pages of two, so pageTotal gives the last page index, 1.
        assertEquals(1, text.pageTotal());
        text.nextPage();
        // Paging past the last page wraps to 0, and back from 0 wraps to the last.
        text.nextPage();
        assertEquals(0, text.page);
        text.prevPage();
        assertEquals(1, text.page);
    }
}
