/*
 * Animated sprite with combat stats. In map.tiles[section], pairs of bytes give a frame id and how
 * many unpaused paint calls it lasts, and map.tileCounts[section] gives the number of pairs.
 * frameState tracks the shown frame, the section, the pair index and the tick count. paint draws
 * the current frame, or overrideFrame when set, and then advances one tick unless paused; when the
 * section wraps it switches to a pending nextFrame. drawFrame builds a frame from 4-byte parts in
 * map.frames, each pointing at a source rectangle in map.coords. initType loads stats by id, and
 * attack and drainEnergy change hp and energy according to type.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Role {

    public Role() {
        this.bodyOffsets = new byte[]{0, 0, 20, 40};
        this.frameState = new int[4];
        // frameState is still all zero here, so nextFrame starts at 0.
        this.nextFrame = this.frameState[0];
        // -1 means no override, so paint shows frameState[0].
        this.overrideFrame = -1;
        // The placeholder image and 10 × 10 tiles let this Role be built before real assets are
        // assigned.
        this.image = Image.createImage(10, 10);
        this.map = new TileMap();
        this.map.tiles = new byte[10][10];
    }

    public Role(final Image image, final TileMap tiledMap) {
        this.bodyOffsets = new byte[]{0, 0, 20, 40};
        this.frameState = new int[4];
        this.nextFrame = this.frameState[0];
        this.overrideFrame = -1;
        this.image = image;
        this.map = tiledMap;
    }

    public final void resetFrom(Role other,int startFrame) {
        // restartFrames still reads from the old map here; the forced call below restarts on the
        // new map, so frameState matches it.
        restartFrames(0);
        this.image = other.image;
        this.map = other.map;
        setFrameIfChanged(startFrame, true);
    }

    public final void setFrame(int frame) {
        setFrameIfChanged(frame, false);
    }

    /**
     * The value stored in nextFrame is the section paint switches to when the current one wraps,
     * truncated to a byte.
     */
    public final void setFrameThen(int frame, int nextFrame) {
        setFrameIfChanged(frame, false);
        this.nextFrame = (byte) nextFrame;
    }

    /**
     * Restarts the section when forced or when it differs from the current one, and returns true
     * only when it left the animation untouched.
     */
    public final boolean setFrameIfChanged(int frame, boolean forceReset) {
        boolean same;
        if (forceReset | frame != this.frameState[1]) {
            restartFrames(frame);
            this.nextFrame = frame;
            same = false;
        } else {
            same = true;
        }
        return same;
    }

    /**
     * Starts a section at pair 0 and tick 0, loads that pair's frame id, clears any override and
     * cancels a pending nextFrame.
     */
    private void restartFrames(int frame) {
        this.frameState[1] = frame;
        this.frameState[2] = 0;
        this.frameState[3] = 0;
        this.frameState[0] = readTile(this.frameState[1], this.frameState[2]);
        this.finished = false;
        this.overrideFrame = -1;
        this.nextFrame = this.frameState[1];
    }

    private int readTile(int section, int tileIndex) {
        // Pair i of a section sits at tiles[section][2i] (frame id) and 2i + 1 (duration), read
        // unsigned.
        return this.map.tiles[section][tileIndex << 1] & 255;
    }

    private static boolean advanceAnimation(Role role) {
        boolean wrapped = false;
        try {
            role.frameState[3]++;
            // Example: a section {5, 3, 7, 2} with count 2 shows frame 5 for 3 ticks, then 7 for 2
            // ticks, then wraps back to 5 and returns true. Any exception, such as a section out
            // of range, is swallowed and returns false.
            if (role.frameState[3] >= role.map.tiles[role.frameState[1]][(role.frameState[2] << 1) + 1]) {
                role.frameState[2]++;
                if (role.frameState[2] > role.map.tileCounts[role.frameState[1]] - 1) {
                    role.frameState[2] = 0;
                    wrapped = true;
                }
                role.frameState[0] = role.readTile(role.frameState[1], role.frameState[2]);
                role.frameState[3] = 0;
            }
        } catch (Exception e) {
        }
        return wrapped;
    }

    public final void paint(Graphics g, boolean paused, int viewWidth, int viewHeight) {
        if (this.hidden) {
            return;
        }
        // The view offsets are subtracted from the position, giving screen coordinates.
        drawFrame(this, g, this.posX - viewWidth,
                this.posY - viewHeight, this.overrideFrame != -1 ? this.overrideFrame : this.frameState[0]);
        if (!paused) {
            this.finished = advanceAnimation(this);

            // After a wrap, a pending nextFrame that differs from the current section starts
            // playing, and nextFrame is reset so the switch happens once.
            if (this.finished & this.nextFrame != -1 & this.nextFrame != this.frameState[1]) {
                this.finished = setFrameIfChanged(this.nextFrame, false);
                this.nextFrame = this.frameState[1];
            }
        }
    }

    private static void drawFrame(Role role, Graphics g, int x, int y, int frame) {
        if (role.hidden) {
            return;
        }
        byte[] parts = role.map.frames[frame];
        for (int i = 0; i < role.map.frames[frame].length; i += 4) {
            // Each part is 4 bytes: an index into coords (4 shorts per entry: x, y, width,
            // height), a transform, and a signed x and y offset. For example, index 3 reads
            // coords[12..15].
            int srcOffset = (parts[i] & 255) << 2;
            int transform = parts[i + 1] & 255;
            short srcX = role.map.coords[srcOffset];
            short srcY = role.map.coords[srcOffset + 1];
            short srcWidth = role.map.coords[srcOffset + 2];
            short srcHeight = role.map.coords[srcOffset + 3];
            boolean mirrored = (transform & 1) != 0;
            boolean flipped = (transform & 2) != 0;
            int posX = x + parts[i + 2];
            int posY = y + parts[i + 3];
            // Transform bit 1 shifts the part left by its width and bit 2 shifts it up by its
            // height; the transform itself goes on to drawRegionClipped.
            if (mirrored) {
                posX -= srcWidth;
            }
            if (flipped) {
                posY -= srcHeight;
            }
            GameCanvas.drawRegionClipped(g, role.image, srcX, srcY, srcWidth,
                    srcHeight, transform, posX, posY, 0);
        }
    }

    public static void setPosition(Role role, final int x, final int y) {
        role.posX = x;
        role.posY = y;
    }

    public static boolean isAttacking(Role role) {
        // Non-short-circuit OR; true for exactly these six types.
        return role.type == 14 |
                role.type == 16 |
                role.type == 18 |
                role.type == 28 |
                role.type == 12 |
                role.type == 20;
    }
     public static boolean isSpecialType(Role role) {
         return role.type ==10 |
                 role.type ==8;
     }
    /**
     * Damage to defender is a damage entry of attacker, negated and chosen by attacker.type; type
     * 12 reads index 3, so it needs four entries. Types 14, 16 and 18 also give the attacker 5
     * energy, capped at maxEnergy. Other types change nothing.
     */
    public static void attack(Role attacker, Role defender) {
        int delta = 0;
        int energyBonus = 0;
       switch (attacker.type) {
            case 12:
                delta = -attacker.damage[3]; //校正参数
                break;
            case 14:
                energyBonus = 5;
                delta = -attacker.damage[0]; //校正参数
                break;
            case 16:
                energyBonus = 5;
                delta = -attacker.damage[1]; //校正参数
                break;
            case 18:
                energyBonus = 5;
                delta = -attacker.damage[2]; //校正参数
                break;
            case 28:
                delta = -attacker.damage[1]; //校正参数
                break;
            case 20:
                delta = -attacker.damage[2]; //校正参数
                break;
        }
        // hp is not clamped here, and energy is only capped from above.
        defender.hp += delta;
        attacker.energy +=energyBonus;
        if (attacker.energy>=attacker.maxEnergy) attacker.energy=attacker.maxEnergy;
    }

    /**
     * Types 12, 20 and 28 cost 100, 20 and 5 energy, and the result is clamped to 0..maxEnergy.
     * For example, energy 30 with type 20 leaves 10, and with type 12 leaves 0.
     */
    public static void drainEnergy(final Role role) {
        int delta = 0;
        switch (role.type){
            case 12:
                delta = -100; // 校正参数
                break;
            case 20:
                delta = -20; // 校正参数
                break;
            case  28:
                delta = -5; // 校正参数
                break;
        }
        role.energy += delta;
        if (role.energy>=role.maxEnergy) role.energy=role.maxEnergy;
        else
        if (role.energy<=0) role.energy=0;
    }

    public static byte defaultFrame = -1;
    public static byte savedFlag = 0;
    public int hp;
    public int maxHp;
    public int energy;
    public int maxEnergy;
    public int posX;
    public int posY;
    public boolean hitDisabled;
    public boolean dead;
    public boolean hidden;
    public byte[] bodyOffsets;
    public Image image;
    public TileMap map;
    /**
     * Index 0 is the shown frame id, 1 the section, 2 the pair index within the section, and 3 the
     * ticks spent on that pair.
     */
    public int frameState[];
    /**
     * Section to play after the current one wraps; it equals the current section when nothing is
     * pending.
     */
    private int nextFrame;
    private int overrideFrame;
    public boolean finished;
    public byte type;
    public byte[] skills;
    public static int stage=1;
    public int[] damage;
    public byte id;
    public byte state = -1;
    public static final int[] offsets = {-10, -40, 22, 40};
    public byte speed = 4;
    public byte range = 6;
    public byte facing;
    public byte armor;
    public byte rank;
    public byte reach=10;

    /**
     * Ids outside 0..7 keep the current hp, damage, skills, speed and reach. direction is
     * stored in state.
     */
    public final void initType(final byte type,final int direction) {
        this.id = type;
        this.state = (byte) direction;
        switch (this.id) {
        case 0:
            this.hp = 100;
            // Math.abs(100-200) is 100; only id 0 sets energy, so other ids keep their previous
            // energy.
            this.energy = Math.abs(100-200);
            this.damage = new int[]{3, 5, 6, 8};
            this.skills = new byte[]{14, 16, 18};
                       break;
        case 1:
            this.hp = 12;
            this.damage = new int[]{2, 3, 3};
            this.skills = new byte[]{14};
            this.speed=7;
            this.reach=15;
            break;
        case 2:
            this.hp = 14;
            this.damage = new int[]{2, 2, 3};
            this.skills = new byte[]{14};
            this.reach=25;
            this.speed=6;
            break;
        case 3:
            this.hp = 22;
            this.damage = new int[]{2, 2, 4};
            this.skills = new byte[]{14};
            this.reach=25;
             this.speed=5;
            break;

        case 4:
                       this.hp = 90;
                        this.reach=28;
                        this.damage = new int[]{3,4,4};
                                                this.skills = new byte[] {14, 16,18};
                        this.speed = 4;
                    break;
              case 5:
                        this.hp = 210;
                       this.reach=50;
                        damage = new int[]{5,5,7};
                                                this.skills = new byte[] {14, 16,18};
                        this.speed = 4;
                    break;
              case 6:
                       this.hp = 130;
                       this.reach=50;
                       damage = new int[]{4,4,5};
                       this.skills = new byte[] {14, 16,18,20};
                       this.speed = 5;
                        break;
              case 7:
                        this.hp = 150;
                        this.reach=38;
                        damage = new int[]{4,4,6};
                        this.skills = new byte[] {14, 16,18,20};
                        this.speed = 6;
                    break;
        }
        // Range follows speed: id 1 with speed 7 gets range 9.
        this.range = (byte) (this.speed + 2);
        this.maxHp = this.hp;
        this.maxEnergy = this.energy;
        // maxEnergy ends at 100 for every id, replacing the copy of energy made on the line above.
        this.maxEnergy = Math.abs(100-200);
        System.out.println("mxpHp"+this.maxHp+" id ="+this.id);
       }
}
