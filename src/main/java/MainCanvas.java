/*
 * The game's canvas: fills GameCanvas's hooks for its states, 1 the menu, 2 the story before a
 * fight, 3 the fight, 8 paused (hideNotify) and 14 the error screen (reportError). Every state is
 * loaded by loadStep with the same number and entered through startTransition.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Role.stage is static and shared by all the states: the menu sets it, the story and the fight
 * index their tables with Role.stage - 1, and fight() advances it when a stage is cleared.
 */
public class MainCanvas extends GameCanvas {
    /**
     * Sections of role.bin facing right; the same sections facing left follow from FACING_LEFT on.
     */
    public static final int STAND = 0, WALK = 1, HURT = 2, FACING_LEFT = 9;
    /** Move types in the order of their sections, which start at section 3. */
    public static final byte[] MOVES = {14, 16, 18, 12, 20, 28};
    /**
     * The y coordinate given to setPosition for the player and for each spawned enemy.
     */
    public static final int GROUND = 110;

    /**
     * Loaded on the first entry to the menu. Index 0 starts a new game, 1 continues from the saved
     * records, and any other index exits.
     */
    public String[] menuItems;
    /**
     * One text per stage, picked with Role.stage - 1, so the stage must lie in 1..stories.length.
     */
    public String[] stories;
    /** Texts of the insurance and the item purchase forms. */
    public String[] shopTexts;
    /** One row per stage: the enemy ids fought one after another, 0 for none. */
    public byte[][] stages;
    /**
     * This field and the images below are loaded on the first fight only and kept for every later
     * fight.
     */
    public TileMap roleMap;
    public Image roleImage;
    public Image numImage;
    /**
     * Replaced each time state 3 loads. The enemy is also replaced by spawn() whenever the current
     * enemy dies and its stage row has another.
     */
    public Role player;
    public Role enemy;
    /**
     * Column of the current enemy in the stage's row of stages.
     */
    public int enemyIndex;
    /** Index in the player's skills of the move that the next press of 5 starts. */
    public int skillIndex;
    /** -1 while left is held, 1 while right is held, else 0. */
    public int walkDir;
    /** Whether the current move of the player [0] and of the enemy [1] has hit already. */
    public boolean[] landed = new boolean[2];
    /**
     * Holds the result of showLifeForm, so a dead player gets one life form. It is cleared when a
     * fight loads and when a key resumes from pause, so the next death or the next frame can open
     * a new form.
     */
    public boolean lifeFormShown;

    /**
     * The scroller and the console view are built before the first transition, because the menu
     * render and the story load read them.
     */
    public MainCanvas(MainMidlet midlet) {
        super(midlet);
        this.scroller = createScroller();
        this.consoleView = new PagedText();
        startTransition(1, false);
    }

    /**
     * Each case loads its resources only when they are still null, then resets the state that must
     * be fresh on every entry.
     */
    public void loadStep(int step) {
        switch (step) {
            case 1:
                if (this.menuItems == null) {
                    iconSheet = loadImage("icon.png");
                    this.menuItems = this.scriptData.readStringsNamed("menu", '|');
                    loadAllPlayers();
                }
                playSound(0, -1);
                break;
            case 2:
                if (this.stories == null) {
                    this.stories = this.scriptData.readStringsNamed("story", '#');
                }
                this.consoleView.clear();
                // The story is laid out 4 pixels in from each side, hence the width GCW - 8.
                this.consoleView.loadTagged(this.stories[Role.stage - 1], 4, 30, 4, GCW - 8, 16777215, 1);
                // Starts the typewriter. updateGame leaves the story once this turns false again.
                this.consoleView.typing = true;
                break;
            case 3:
                if (this.roleMap == null) {
                    this.roleMap = loadSpriteData("role.bin", 2);
                    this.roleImage = loadImage("role.png");
                    this.numImage = loadImage("num.png");
                    this.stages = this.scriptData.readBytesNamed("stage");
                    this.shopTexts = this.scriptData.readStringsNamed("shop", '|');
                }
                // A fresh player each fight: type 0 at x 40, standing, with the skill rotation and
                // the enemy column back at the start.
                this.player = new Role(this.roleImage, this.roleMap);
                this.player.initType((byte) 0, 0);
                Role.setPosition(this.player, 40, GROUND);
                this.player.setFrame(STAND);
                this.enemyIndex = 0;
                this.skillIndex = 0;
                // The first enemy of the stage's row.
                this.enemy = spawn(this.stages[Role.stage - 1][0]);
                this.walkDir = 0;
                this.lifeFormShown = false;
                resetTimer(true);
                // Starts the slide bars. The fight test sees slideMode at 1 here and waits for it
                // to fall back to 0.
                setSlideMode(1);
                playSound(0, -1);
                break;
            default:
                break;
        }
    }

    /** Runs every frame, during loading too. */
    public void update() {
        // Offers the stage as the single field of the single record, which menuKey reads back with
        // getSavedInt(0, 0). The loader test shows that saveRecords clears saveRequest after
        // writing, and fight() raises that request when a stage is cleared.
        saveRecords(new String[]{Role.stage + this.separator});
    }

    public void updateGame() {
        switch (getState()) {
            case 2:
                // The story ends when typing stops after its last text.
                if (!this.consoleView.typing) {
                    startTransition(3, false);
                }
                break;
            case 3:
                fight();
                break;
            default:
                break;
        }
    }

    public void render(Graphics g) {
        switch (getState()) {
            case 1:
                drawTiledBackground(g, themeColors[0], themeColors[1], null);
                // Room for every item plus 6 pixels above and below. With three items and a
                // lineHeight of 16 it would be 60.
                int height = this.menuItems.length * lineHeight + 12;
                // The panel is centred vertically, with a margin of 24 pixels on each side.
                drawRoundPanel(g, iconSheet, themeColors, true, 24, (GCH - height) >> 1, GCW - 48, height);
                // The scroller's index picks the item drawn in the third value's colour, which the
                // menu test finds as red pixels.
                drawMenuItems(g, new int[]{0, this.scroller.index, 16711680}, this.menuItems, GCW >> 1, ((GCH - height) >> 1) + 6, lineHeight, Graphics.HCENTER | Graphics.TOP);
                drawSoftKeyIcons(g, 0);
                break;
            case 2:
                drawBackdrop(g, 0);
                this.consoleView.drawTag(4, 10, 16776960);
                this.consoleView.drawTyping();
                break;
            case 3:
                drawBackdrop(g, themeColors[0]);
                this.player.paint(g, false, 0, 0);
                this.enemy.paint(g, false, 0, 0);
                // The bars are 50 pixels wide and 4 high: hp on top and energy 6 pixels below. The
                // enemy's bars start at GCW - 52, so both sides keep a 2 pixel margin.
                drawProgressBar(g, 2, 2, this.player.hp, 50, 4, this.player.maxHp);
                drawProgressBar(g, 2, 8, this.player.energy, 50, 4, this.player.maxEnergy);
                drawProgressBar(g, GCW - 52, 2, this.enemy.hp, 50, 4, this.enemy.maxHp);
                drawProgressBar(g, GCW - 52, 8, this.enemy.energy, 50, 4, this.enemy.maxEnergy);
                // The seconds are drawn at y 10 and the stage at y 20, in 6x8 digit cells cut from
                // num.png.
                drawNumberText(this.numImage, String.valueOf(this.seconds), GCW >> 1, 10, Graphics.HCENTER | Graphics.VCENTER, 6, 8);
                drawNumberText(this.numImage, String.valueOf(Role.stage), GCW >> 1, 20, Graphics.HCENTER | Graphics.VCENTER, 6, 8);
                drawSoftKeyIcons(g, 2);
                drawSlideBars(g);
                break;
            case 14:
                drawBackdrop(g, 0);
                drawErrorText();
                break;
            default:
                // State 8 draws nothing, so the last frame stays.
                break;
        }
    }

    /** Turns a device key into the code's key: negative device codes are negated. */
    public void keyPressed(int keyCode) {
        int key = keyCode < 0 ? -keyCode : keyCode;
        onKeyPress(key);
        // onKeyPress records every key for double press detection, even during loading. The state
        // handlers wait until loading is done.
        if (!this.loaded) {
            return;
        }
        switch (getState()) {
            case 1:
                menuKey(key);
                break;
            case 2:
                this.consoleView.onKey(key);
                break;
            case 3:
                fightKey(key);
                break;
            case 8:
                // Any key resumes the state that was paused. Clearing lifeFormShown lets a still
                // dead player get the life form again on the next frame.
                applyState(lastState);
                this.lifeFormShown = false;
                playSound(0, -1);
                break;
            default:
                break;
        }
    }

    public void keyReleased(int keyCode) {
        // Only releasing the key of the direction being walked stops the walk. Releasing any other
        // key leaves walkDir as it is.
        if (direction(keyCode < 0 ? -keyCode : keyCode) == this.walkDir) {
            this.walkDir = 0;
        }
    }

    public void onInsuranceBought() {
        this.player.hp = this.player.maxHp;
    }

    public void onItemBought() {
        this.player.energy = this.player.maxEnergy;
    }

    /**
     * The highlight wraps between 0 and the last item. Soft key 6 confirms as select does.
     */
    private void menuKey(int key) {
        this.scroller.scroll(key, this.menuItems.length - 1, 1);
        if (Scroller.isSelectKey(key) | key == 6) {
            if (this.scroller.index == 0) {
                Role.stage = 1;
                startTransition(2, false);
            } else if (this.scroller.index == 1) {
                // Without saved records, Continue does nothing.
                if (hasSavedRecords()) {
                    loadRecords();
                    Role.stage = getSavedInt(0, 0);
                    startTransition(2, false);
                }
            } else {
                this.midlet.exit();
            }
        }
    }

    private void fightKey(int key) {
        // The two shop keys are checked before the dead and hurt test, so the forms open in any
        // fighter state.
        if (key == 6) {
            this.midlet.showForm("购买保险", this.shopTexts[0]);
            return;
        }
        if (key == 7) {
            this.midlet.showForm("购买道具", this.shopTexts[1]);
            return;
        }
        // A dead or hurt player ignores moves and walking. The test shows isSpecialType is true
        // for type 8.
        if (this.player.dead | Role.isSpecialType(this.player)) {
            return;
        }
        // A double 5 with full energy starts the special 12 and drains the energy. At 99 of 100 it
        // falls through to the single press branch and starts the next skill.
        if (Scroller.isSelectKey(this.secondKey) & this.player.energy >= this.player.maxEnergy) {
            startMove(this.player, 12);
            Role.drainEnergy(this.player);
        } else if (direction(this.secondKey) != 0 & this.player.energy >= 5) {
            startMove(this.player, 28);
            Role.drainEnergy(this.player);
        } else if (Scroller.isSelectKey(key)) {
            if (!Role.isAttacking(this.player)) {
                // Presses during a move are dropped without advancing the rotation. With three
                // skills the index runs 0, 1, 2, 0.
                startMove(this.player, this.player.skills[this.skillIndex]);
                this.skillIndex = (this.skillIndex + 1) % this.player.skills.length;
            }
        } else if (direction(key) != 0) {
            // Only the direction is stored here. fight() moves the player once per frame while it
            // is set.
            this.walkDir = direction(key);
        }
        // A double press counts once.
        if (this.secondKey != 0) {
            resetKeyState();
        }
    }

    private void fight() {
        if (this.player.dead) {
            // With the first saved value at 1, a death reloads the fight of the current stage at
            // once. Otherwise the life form is tried every frame until showLifeForm reports it
            // shown.
            if (MainMidlet.saveData[0] == 1) {
                startTransition(3, false);
            } else if (!this.lifeFormShown) {
                this.lifeFormShown = this.midlet.showLifeForm();
            }
            return;
        }
        // Settling first frees a fighter whose move ended last frame, so it can act in this frame.
        settle(this.player);
        settle(this.enemy);
        // Only an idle fighter (type 0) walks, stands or starts a move, so a running move or hurt
        // animation is never cut off.
        if (this.player.type == 0) {
            if (this.walkDir != 0) {
                walk(this.player, this.walkDir);
            } else {
                this.player.setFrame(section(this.player, STAND));
            }
        }
        if (this.enemy.type == 0) {
            // dir points from the enemy toward the player.
            int dir = this.player.posX < this.enemy.posX ? -1 : 1;
            // Bodies are 20 pixels wide, so the gap between them is the distance less 20.
            if (Math.abs(this.player.posX - this.enemy.posX) - 20 > this.enemy.reach) {
                walk(this.enemy, dir);
            } else {
                // Facing 1 means left, toward a player on the left.
                this.enemy.facing = (byte) (dir < 0 ? 1 : 0);
                int type = this.enemy.skills[randomInRange(0, 0, this.enemy.skills.length - 1)];
                // Only move 20 needs energy, at least 20 of it. Without it nothing starts this
                // frame and another skill is drawn next frame.
                if (type != 20 | this.enemy.energy >= 20) {
                    startMove(this.enemy, type);
                    if (type == 20) {
                        Role.drainEnergy(this.enemy);
                    }
                }
            }
        }
        // Each strike reads and returns its own flag, so a move deals damage once however many
        // frames the sprites overlap. The player's strike runs first.
        this.landed[0] = strike(this.player, this.enemy, this.landed[0]);
        this.landed[1] = strike(this.enemy, this.player, this.landed[1]);
        if (this.enemy.dead) {
            byte[] row = this.stages[Role.stage - 1];
            // A 0 ends a row early: the row {1, 2, 3, 0} has three enemies. The index is raised
            // before the check.
            if (++this.enemyIndex < row.length && row[this.enemyIndex] != 0) {
                this.enemy = spawn(row[this.enemyIndex]);
            } else if (++Role.stage > this.stages.length) {
                startTransition(1, false);
            } else {
                // Asks update() to save the new stage before its story plays.
                this.saveRequest = 1;
                startTransition(2, false);
            }
        }
    }

    /** A new enemy on the side away from the player, facing it. */
    private Role spawn(byte id) {
        Role role = new Role(this.roleImage, this.roleMap);
        // A player right of GCW / 2 + 10 gets the enemy at x 20 facing right. Otherwise the enemy
        // starts at x GCW facing left. With a GCW of 128 the threshold is 74, so a player at 40
        // meets it from the right.
        int facing = this.player.posX > (GCW >> 1) + 10 ? 0 : 1;
        role.initType(id, facing);
        role.facing = (byte) facing;
        Role.setPosition(role, facing == 1 ? GCW : 20, GROUND);
        role.setFrame(section(role, STAND));
        return role;
    }

    /** A move or a hurt ends once its animation is back in the stand section. */
    private static void settle(Role role) {
        // frameState[1] is the section playing. Taking it modulo FACING_LEFT maps the left-facing
        // sections onto the right-facing ones: left stand 9 gives 0, left hurt 11 gives 2.
        if (role.frameState[1] % FACING_LEFT == STAND) {
            role.type = 0;
        }
    }

    /**
     * The walk frame is set even when the step is undone, so a blocked fighter still walks on the
     * spot.
     */
    private void walk(Role role, int dir) {
        role.facing = (byte) (dir < 0 ? 1 : 0);
        role.posX += dir * role.speed;
        // The step is undone when the two bodies overlap, whichever fighter moved, or when x
        // leaves 20..GCW.
        if (hitBoxesOverlap(this.player, this.enemy) | role.posX < 20 | role.posX > GCW) {
            role.posX -= dir * role.speed;
        }
        role.setFrame(section(role, WALK));
    }

    /**
     * The type must be one of MOVES. Its position after section 3 gives the section: 12 is at
     * index 3, so it plays section 6, or 15 facing left. The animation then falls back to stand,
     * where settle() frees the fighter.
     */
    private void startMove(Role role, int type) {
        int move = 0;
        while (MOVES[move] != type) {
            move++;
        }
        role.type = (byte) type;
        role.setFrameThen(section(role, 3 + move), section(role, STAND));
        // Resets the mover's hit flag, so the new move may hit once.
        this.landed[role == this.player ? 0 : 1] = false;
    }

    /** One hit per move: returns whether the attacker's move has hit. */
    private boolean strike(Role attacker, Role defender, boolean hit) {
        // The flag is returned unchanged when the move has already hit, when the attacker is not
        // attacking, or when the sprites do not touch.
        if (hit || !Role.isAttacking(attacker) || !spritesOverlap(attacker, defender)) {
            return hit;
        }
        Role.attack(attacker, defender);
        // Type 8 is the hurt state. It blocks the defender's input and AI until settle() sees the
        // hurt animation return to stand.
        defender.type = 8;
        defender.setFrameThen(section(defender, HURT), section(defender, STAND));
        defender.dead = defender.hp <= 0;
        // A dead enemy is hidden, while a dead player stays drawn.
        defender.hidden = defender.dead & defender != this.player;
        return true;
    }

    /**
     * Left-facing sections lie FACING_LEFT after their right-facing ones.
     */
    private static int section(Role role, int section) {
        return role.facing == 1 ? section + FACING_LEFT : section;
    }

    /** -1 for left (3, '4'), 1 for right (4, '6'), else 0. */
    private static int direction(int key) {
        return key == 3 | key == KEY_NUM4 ? -1 : key == 4 | key == KEY_NUM6 ? 1 : 0;
    }
}
