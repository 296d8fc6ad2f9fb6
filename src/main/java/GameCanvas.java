/*
 * Provides the shared base of a MIDP game screen: a fixed-rate loop thread, loading transitions,
 * static drawing helpers, text wrapping, random numbers, sprite data parsing, collision tests,
 * MIDI playback and record-store saves. The loop in run calls updateGame and update each frame and
 * then repaints. paint draws the loading screen until loaded is set and the subclass's render
 * after that. A transition starts a worker thread that calls the subclass's loadStep while paint
 * advances the progress bar; once the bar is full, the worker sets loaded and the new state. The
 * static helpers draw through screenGraphics, which paint stores, so they only work inside a paint
 * call.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply loadStep, update, render and updateGame. Screen size, state, players and the
 * drawing target are static, so every instance shares them.
 */
public abstract class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Screen state shared by all code; it is -1 until the constructor sets 0. setState saves the
     * old value in previousState, while applyState, reportError and hideNotify write it directly.
     */
    private static byte state = -1;
    public boolean active;
    public String title;
    public int value;
    public byte previousState;
    /**
     * Copied from state when the class loads, so it starts at -1; reportError and hideNotify store
     * here the state they interrupt.
     */
    public static byte lastState = GameCanvas.state;
    public static int unlockFlags;
    public static boolean paused;
    public static final PagedText console = null;
    public static boolean debugEnabled = false;
    /**
     * Target frame length in milliseconds for run and the tick length passed to tickTimer; 35
     * gives about 28 frames per second.
     */
    public int frameDelay = 35;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Falls back to 16 pixels when the device font reports no width for the CJK sample character.
     */
    public static final int chineseCharWidth = font.charWidth('\u4e2d') <= 0 ? 16 : font.charWidth('\u4e2d');
    /**
     * Falls back to the character width plus 2 (18 with the fallback above) when the font reports
     * no height.
     */
    public static final int lineHeight = font.getHeight() <= 0 ? chineseCharWidth + 2 : font.getHeight();
    /**
     * 1 keeps the run loop going; 0 makes run return at once, or leave its loop after the current
     * frame.
     */
    public byte runState;
    public static Thread mainThread;
    public MainMidlet midlet;
    public volatile boolean loaded;
    /**
     * Frame counter advanced by run, wrapping from 51 back to 0.
     */
    public static byte tick;
    /**
     * Graphics of the paint call in progress; every static draw helper writes through it.
     */
    public static Graphics screenGraphics;
    public Scroller scroller;
    public static int GCW;
    public static int GCH;
    public static int screenMode;
    /**
     * Optional x, y, width and height for a partial repaint; null repaints the whole canvas. Both
     * transitions clear it.
     */
    public static int[] dirtyRect;
    public static Image iconSheet;
    public ResourceLoader scriptData;
    public static int[] themeColors = {7289368, 11491874, 14392886, 14392886};
    public PagedText consoleView;
    public Command leftCommand;
    public Command rightCommand;
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Height in pixels of each black bar drawn by drawSlideBars.
     */
    public short slideOffset = 0;
    /**
     * 0 idle, 1 close to the middle and reopen, 2 close to a quarter and hold, 3 reopen.
     */
    public byte slideMode = 0;
    /**
     * Pixels added to slideOffset on each call; negative while the bars open, 0 while they are
     * held.
     */
    public byte slideSpeed = 6;
    /**
     * Scroll offsets of drawTiledBackground, kept between -200 and 0.
     */
    public int tileOffsetY;
    public int tileOffsetX;
    /**
     * Seconds counted by tickTimer; the count runs up to 1001 and then restarts at 0.
     */
    public int seconds;
    /**
     * Frames counted toward the next second; tickTimer increments it on every call.
     */
    public int frameCount;
    public boolean timerOn;
    /**
     * Loaded when the class initializes; a missing file leaves it null and switches to the error
     * state through reportError.
     */
    public static Image loadingImage = loadImage("load.png");
    /**
     * Picks the frame of the three-frame loading image for loadProgress % 3.
     */
    public int[] loadFrameOrder;
    public static String errorText;
    /**
     * Value at which the loading bar counts as full; both transitions set it back to 100 when they
     * finish.
     */
    public int loadMax;
    /**
     * When set, drawLoadingScreen draws nothing and the transition ends as soon as loadStep
     * returns.
     */
    public boolean skipLoad;
    /**
     * Bar position, advanced by drawLoadingScreen on each paint and by the transition worker.
     */
    public volatile int loadProgress;
    /**
     * True until the worker's loadStep call returns.
     */
    public volatile boolean loading;
    public static final String[] soundFiles = {"0.mid"};
    /**
     * 0 makes playSound do nothing.
     */
    public static int soundOn = 1;
    public static Player[] players = null;
    public VolumeControl volumeControl;
    /**
     * Player most recently started by playSound; hideNotify checks it before stopping playback.
     */
    public static Player currentPlayer = null;
    public RecordStore recordStore;
    /**
     * Status texts; saveRecords picks index 1 after a good save and 2 after a failed one.
     */
    public static final String[] saveMessages = {"正在保存", "保存成功", "保存失败", "读取成功", "数据出错"};
    public String saveMessage;
    /**
     * saveRecords writes only while this is 1, and clears it on success and on failure.
     */
    public byte saveRequest;
    /**
     * Fields of each saved record, one row per record, filled by loadRecords.
     */
    public String[][] records;
    public int slot;
    /**
     * Field delimiter used by loadRecords; the parser skips exactly one character past it.
     */
    public String separator;
    /**
     * Frames since firstKey was set; checkIdleTimeout clears the key pair after five.
     */
    public byte keyHoldTicks;
    /**
     * Key of a pending first press, 0 when none is pending.
     */
    public int firstKey;
    /**
     * Key confirmed by a second press of the same key, 0 when none.
     */
    public int secondKey;

    /**
     * previousState gets the shared state before it changes, so callers can return to the screen
     * they left.
     */
    public final void setState(int newState) {
        this.previousState = state;
        state = (byte) newState;
    }

    public static byte getState() {
        return state;
    }

    public static final boolean isSoftKeyPhone() {
        return false;
    }

    public static final boolean isNarrowScreen() {
        return false;
    }

    /**
     * Swaps unlockFlags between 6 and 7 when either screen check holds; any other value is left
     * unchanged.
     */
    public static void toggleUnlockFlags() {
        if (isSoftKeyPhone() | isNarrowScreen()) {
            if (unlockFlags == 6) {
                unlockFlags = 7;
            } else if (unlockFlags == 7) {
                unlockFlags = 6;
            }
        }
    }

    /**
     * Fixes the logical screen at 128 by 128, starts the frame timer and sets state 0 directly, so
     * previousState keeps its default of 0.
     */
    public GameCanvas(MainMidlet midlet) {
        this.loadFrameOrder = new int[]{0, 1, 2, 1};
        this.loadMax = 100;
        this.loadProgress = 0;
        this.volumeControl = null;
        this.saveMessage = saveMessages[0];
        this.separator = "|";
        this.loading = true;
        this.midlet = midlet;
        resetTimer(true);
        state = 0;
        GCW = 128;
        GCH = 128;
        setFullScreenMode(true);
        // Script data is loaded once here, before any transition runs.
        this.scriptData = ResourceLoader.open("script.bin");
        System.out.println("phoneType 12");
        logLine("GCW=" + GCW + " GCH=" + GCH);
    }

    /**
     * Feeds the two soft-key commands into the same keyPressed path as key codes 6 and 7; other
     * commands are ignored.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.leftCommand) {
            keyPressed(6);
        } else if (command == this.rightCommand) {
            keyPressed(7);
        }
    }

    public abstract void loadStep(int step);

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void updateGame();

    public abstract void onInsuranceBought();

    public abstract void onItemBought();

    /**
     * Stores the Graphics first, because render and the loading screen reach it through the static
     * helpers.
     */
    public void paint(Graphics graphics) {
        screenGraphics = graphics;
        // Resets any clip left over from the previous frame to the 128 by 128 screen.
        graphics.setClip(0, 0, GCW, GCH);
        if (!this.loaded) {
            drawLoadingScreen(graphics);
        } else {
            render(graphics);
        }
    }

    /**
     * Fills 20 pixels past GCH, matching the taller clip that the helpers restore.
     */
    public static void drawBackdrop(Graphics g, int color) {
        setDrawColor(color);
        g.fillRect(0, 0, GCW, GCH + 20);
    }

    /**
     * Runs until stopThread sets runState to 0; each pass ticks the timer, updates, repaints and
     * then sleeps for what remains of frameDelay.
     */
    public void run() {
        if (this.runState == 0) {
            return;
        }
        while (this.runState == 1 & mainThread == Thread.currentThread()) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                tick++;
                if (tick > 50) {
                    tick = 0;
                }
                tickTimer(this.frameDelay);
                // Game logic and the key timeout run only after a transition has finished loading;
                // update runs on every frame, during loading as well.
                if (this.loaded) {
                    checkIdleTimeout();
                    updateGame();
                }
                update();
                // A set dirtyRect limits the repaint to that area; otherwise the whole canvas is
                // redrawn.
                if (dirtyRect != null) {
                    repaint(dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                } else {
                    repaint();
                }
                // Waits for paint to finish, so the measured frame time includes drawing.
                serviceRepaints();
                long currentTimeMillis2 = System.currentTimeMillis();
                // With frameDelay 35 and a frame that took 10 ms, the thread sleeps 25 ms; a frame
                // longer than 35 ms is followed by no sleep.
                if (currentTimeMillis2 - currentTimeMillis < this.frameDelay) {
                    Thread.sleep(this.frameDelay - (currentTimeMillis2 - currentTimeMillis));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The name is taken from the jar root. On failure this returns null and reportError switches
     * to state 14.
     */
    public static Image loadImage(String name) {
        try {
            System.out.println(name + " ok");
            return Image.createImage("/" + name);
        } catch (Exception e) {
            System.out.println("*err* " + name);
            e.printStackTrace();
            reportError(e, "fileName " + name);
            return null;
        }
    }

    /**
     * 将一张图片按照指定的宽度和高度进行切割
     *
     * @param image 需要切割的图片
     * @param width 切割后每个小图的宽度
     * @param height 切割后每个小图的高度
     * @return 切割后的小图数组
     */
    public static Image[] splitFrames(Image image, int width, int height) {
        // Cuts a horizontal strip into equal frames from its top rows; for a strip 100 pixels wide
        // and width 30, integer division gives 3 frames and the last 10 columns are left out.
        int frameCount = image.getWidth() / width;
        Image[] frames = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = Image.createImage(image, i * width, 0, width, height, 0);
        }
        return frames;
    }

    public static void drawFrameAt(Image image, int x, int y, int anchor, int flip) {
        // Draws the whole image on the current paint target, with the game's flip code.
        drawRegionClipped(screenGraphics, image, 0, 0, image.getWidth(), image.getHeight(), flip, x, y, anchor);
    }

    public static final void drawRegionClipped(Graphics g, Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        // For a centred anchor, the shifts move the destination to the region's top left corner,
        // from which it is then drawn.
        if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
            x_dest -= width >> 1;
            y_dest -= height >> 1;
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // The clip is one region in size at the destination, so neighbouring cells of a sheet
        // never bleed in.
        g.setClip(x_dest, y_dest, width, height);
        // maps the game's flip codes to Sprite transform constants
        int flipMode = Sprite.TRANS_NONE;
        // A code other than 0 to 3 draws untransformed.
        switch (transform) {
            case 0:
                flipMode = Sprite.TRANS_NONE;
                break;
            case 1:
                flipMode = Sprite.TRANS_MIRROR;
                break;
            case 2:
                flipMode = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 3:
                flipMode = Sprite.TRANS_ROT180;
                break;
            default:
                break;
        }
        g.drawRegion(image, x_src, y_src, width, height, flipMode, x_dest, y_dest, anchor);
        // Restores the full clip of GCW by GCH+20 for the drawing that follows.
        g.setClip(0, 0, GCW, GCH + 20);
    }

    /**
     * Draws text from a strip of equal cells: digits in cells 0 to 9, letters of either case in 10
     * to 35, '.' in 36 and ':' in 37. A missing strip is reported as an error and nothing is
     * drawn.
     */
    public static void drawNumberText(Image img_number, String input, int x, int y, int anchor, int digitWidth, int digitHeight) {
        if (img_number == null) {
            reportError(new Exception(), "no img_english");
            return;
        }
        int length = input.length();
        int offsetX = 0;
        int offsetY = 0;
        // HCENTER|VCENTER centers the text on x, RIGHT|TOP ends it at x, and LEFT|BOTTOM raises it
        // by one cell height.
        switch (anchor) {
            case Graphics.HCENTER | Graphics.VCENTER:
                offsetX = (-(length * digitWidth)) >> 1;
                offsetY = -(digitHeight >> 1);
                break;
            case Graphics.RIGHT | Graphics.TOP:
                offsetX = -length * digitWidth;
                break;
            // RIGHT|BOTTOM falls through into the LEFT|BOTTOM case, so it gets both the right
            // shift and the upward shift.
            case Graphics.RIGHT | Graphics.BOTTOM:
                offsetX = -length * digitWidth;
            case Graphics.LEFT | Graphics.BOTTOM:
                offsetY = -digitHeight;
                break;
            default:
                break;
        }
        // For each character the strip is shifted left by its cell index times digitWidth and
        // clipped to one cell. With digitWidth 6, '3' at i 0 and x 10, the clip spans 10 to 16 and
        // the strip starts at -8, which shows its columns 18 to 24.
        for (int i = 0; i < input.length(); i++) {
            int ch = input.charAt(i);
            // Codes 48 to 57 are '0' to '9' and give cells 0 to 9.
            if (ch > 47 & ch < 58) {
                ch -= 48;
                screenGraphics.setClip((x + (i * digitWidth)) + offsetX, y + offsetY, digitWidth, digitHeight);
                screenGraphics.drawImage(img_number, (x + (i * digitWidth)) - (ch * digitWidth) + offsetX, y + offsetY, 0);
            } else {
                // Lower case subtracts 87 and upper case 55, so both 'a' and 'A' give cell 10 and
                // 'z' gives 35.
                if ((ch > 64 & ch < 91) | (ch > 96 & ch < 123)) {
                    if (ch > 96 & ch < 123) {
                        ch -= 87;
                    } else {
                        ch -= 55;
                    }
                    screenGraphics.setClip((x + (i * digitWidth)) + offsetX, y + offsetY, digitWidth, digitHeight);
                    screenGraphics.drawImage(img_number, (x + (i * digitWidth)) - (ch * digitWidth) + offsetX, y + offsetY, 0);
                }
                // After a letter is converted, ch lies in 10 to 35, so these punctuation checks
                // only match characters that were not letters.
                if (ch == 46) {
                    ch = 36;
                    screenGraphics.setClip((x + (i * digitWidth)) + offsetX, y + offsetY, digitWidth, digitHeight);
                    screenGraphics.drawImage(img_number, (x + (i * digitWidth)) - (36 * digitWidth) + offsetX, y + offsetY, 0);
                }
                if (ch == 58) {
                    ch = 37;
                    screenGraphics.setClip((x + (i * digitWidth)) + offsetX, y + offsetY, digitWidth, digitHeight);
                    screenGraphics.drawImage(img_number, (x + (i * digitWidth)) - (37 * digitWidth) + offsetX, y + offsetY, 0);
                }
                // '/' is drawn from cell 18; any other character leaves its cell blank but still
                // takes up width.
                if (ch == 47) {
                    screenGraphics.setClip((x + (i * digitWidth)) + offsetX, y + offsetY, digitWidth, digitHeight);
                    screenGraphics.drawImage(img_number, (x + (i * digitWidth)) - (18 * digitWidth) + offsetX, y + offsetY, 0);
                }
            }
        }
        screenGraphics.setClip(0, 0, GCW, GCH + 20);
    }

    /**
     * Shows the width by height part of img that starts at offsetX, offsetY, placing it at x, y by
     * shifting the image and clipping; a null image draws nothing.
     */
    public static void drawClippedImage(Graphics g, int x, int y, Image img, int offsetX, int offsetY, int width, int height) {
        if (img != null) {
            g.setClip(x, y, width, height);
            g.drawImage(img, x - offsetX, y - offsetY, 0);
            g.setClip(0, 0, GCW, GCH + 20);
        }
    }

    /**
     * The fill is length * value / maxValue pixels wide: length 128, value 50 and maxValue 100
     * give 64. A maxValue of 0 makes the integer division throw ArithmeticException.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int value, int length, int height, int maxValue) {
        setDrawColor(8421504);
        g.drawRect(x, y, length, height);
        setDrawColor(8857);
        g.drawRect(x, y, ((length * value) / maxValue) - 1, height);
        setDrawColor(11724);
        g.fillRect(x + 1, y + 1, ((length * value) / maxValue) - 1, height - 1);
        setDrawColor(3368703);
        g.fillRect(x + 1, y + 2, ((length * value) / maxValue) - 1, height - 4);
    }

    /**
     * The last entry of colors is the fill color; each earlier entry draws one rounded outline,
     * inset one pixel more than the one before it. An empty array draws neither fill nor outlines.
     */
    public static void drawRoundPanel(Graphics g, Image border, int[] colors, boolean fill, int x_off, int y_off, int width, int height) {
        if (border != null) {
            int i = 0;
            // With a border image the fill is a plain rectangle inset by 2, and the image's
            // corners cover its square ends.
            if (colors.length - 1 >= 0 & fill) {
                setDrawColor(colors[colors.length - 1]);
                g.fillRect(x_off + 2, y_off + 2, width - 4, height - 4);
            }
            for (i = 0; i < colors.length - 1; i++) {
                setDrawColor(colors[i]);
                if (isSoftKeyPhone()) {
                    g.drawRoundRect(x_off + i, y_off + i, (width - 1) - ((i * 2) + 1), (height - 1) - ((i * 2) + 1), 5, 5);
                } else {
                    g.drawRoundRect(x_off + i, y_off + i, width - ((i * 2) + 1), height - ((i * 2) + 1), 5, 5);
                }
            }
            // corner pieces
            drawClippedImage(g, x_off, y_off, border, 0, 0, 10, 10);
            // Together with the call above, the four 10 by 10 corners come from strip offsets 0,
            // 10, 20 and 30, in the order top-left, top-right, bottom-left, bottom-right.
            drawClippedImage(g, (x_off + width) - 10, y_off, border, 10, 0, 10, 10);
            drawClippedImage(g, x_off, (y_off + height) - 10, border, 20, 0, 10, 10);
            drawClippedImage(g, (x_off + width) - 10, (y_off + height) - 10, border, 30, 0, 10, 10);
            return;
        }
        // Without a border image the fill is rounded and inset by colors.length - 1; three colors
        // give two outlines and a fill starting 2 pixels in.
        if (colors.length - 1 >= 0 & fill) {
            setDrawColor(colors[colors.length - 1]);
            g.fillRoundRect((x_off + colors.length) - 1, (y_off + colors.length) - 1, width - colors.length, height - colors.length, 5, 5);
        }
        for (int j = 0; j < colors.length - 1; j++) {
            setDrawColor(colors[j]);
            if (isSoftKeyPhone()) {
                g.drawRoundRect(x_off + j, y_off + j, (width - 1) - ((j * 2) + 1), (height - 1) - ((j * 2) + 1), 5, 5);
            } else {
                g.drawRoundRect(x_off + j, y_off + j, width - ((j * 2) + 1), height - ((j * 2) + 1), 5, 5);
            }
        }
    }

    /**
     * Mode 0 draws the icon at strip offset 50 in the left corner, mode 1 the icon at 60 in the
     * right corner, and any other mode draws both; the soft-key check swaps the corners.
     */
    public static void drawSoftKeyIcons(Graphics g, int mode) {
        if (mode == 0) {
            drawClippedImage(g, isSoftKeyPhone() ? GCW - 10 : 0, GCH - 10, iconSheet, 50, 0, 10, 10);
        } else if (mode == 1) {
            drawClippedImage(g, isSoftKeyPhone() ? 0 : GCW - 10, GCH - 10, iconSheet, 60, 0, 10, 10);
        } else {
            drawClippedImage(g, isSoftKeyPhone() ? GCW - 10 : 0, GCH - 10, iconSheet, 50, 0, 10, 10);
            drawClippedImage(g, isSoftKeyPhone() ? 0 : GCW - 10, GCH - 10, iconSheet, 60, 0, 10, 10);
        }
    }

    /** colors: normal color, selected index, selected color */
    public static void drawMenuItems(Graphics g, int[] colors, String[] items, int x, int y, int lineHeight, int anchor) {
        // The caller's color is saved so it can be restored after both passes.
        int col = g.getColor();
        setDrawColor(12105912);
        // First pass: every item in a shadow color, one pixel right and down.
        for (byte i = 0; i < items.length; i++) {
            drawText(items[i], x + 1, (y + (i * lineHeight)) + 1, anchor);
        }
        setDrawColor(colors[0]);
        // Second pass: items in colors[0], except the one whose index equals colors[1], which gets
        // colors[2].
        for (byte index = 0; index < items.length; index++) {
            if (index == colors[1]) {
                setDrawColor(colors[2]);
            } else {
                setDrawColor(colors[0]);
            }
            drawText(items[index], x, y + (index * lineHeight), anchor);
        }
        setDrawColor(col);
    }

    public static void drawColoredText(String text, int x, int y, int anchor, int color) {
        setDrawColor(color);
        drawText(text, x, y, anchor);
    }

    /**
     * Uses screenGraphics, so it only works during paint.
     */
    public static void drawText(String s, int x, int y, int anchor) {
        screenGraphics.drawString(s, x, y, anchor);
    }

    public static void setDrawColor(int color) {
        screenGraphics.setColor(color);
    }

    /**
     * Wraps one string into lines of at most lineWidth characters when isChinese is set, or pixels
     * otherwise.
     */
    public static String[] splitText(String text, int lineWidth, boolean isChinese) {
        Vector vector = wrapLines(new String[]{text}, lineWidth, isChinese);
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /** '^' marks a forced line break; the input array is modified. */
    public static Vector wrapLines(String[] lines, int lineLength, boolean useCharCount) {
        // Lines from all inputs are collected in order into one vector.
        Vector result = new Vector();
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            int start = 0;
            int width = 0;
            String current = lines[lineIndex];
            // The appended '^' forces the final break, so the text after the last automatic break
            // is also emitted.
            lines[lineIndex] = current + '^';
            // Position 0 is never a break point, so each line holds at least one character.
            for (int pos = 0; pos < lines[lineIndex].length(); pos++) {
                if (pos > 0) {
                    // Character mode breaks once a line holds lineLength characters: "abcdef"
                    // with length 4 gives "abcd" and then "ef", the latter emitted at the added
                    // '^'.
                    if (useCharCount) {
                        if ((pos - start == lineLength) | (lines[lineIndex].charAt(pos) == '^')) {
                            result.addElement(new String(lines[lineIndex].substring(start, pos)));
                            start = pos;
                            // A '^' is dropped from the output by starting the next line after it;
                            // a character at an automatic break begins the next line.
                            if (lines[lineIndex].charAt(pos) == '^') {
                                start++;
                            }
                        }
                    } else {
                        // Pixel mode adds each character's width and breaks once the total would
                        // leave no room for the current character; the width count restarts at
                        // every break.
                        width += font.charWidth(lines[lineIndex].charAt(pos));
                        if ((width >= lineLength - font.charWidth(lines[lineIndex].charAt(pos))) | (lines[lineIndex].charAt(pos) == '^')) {
                            result.addElement(new String(lines[lineIndex].substring(start, pos)));
                            start = pos;
                            if (lines[lineIndex].charAt(pos) == '^') {
                                start++;
                            }
                            width = 0;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects the text between startChar and each endChar: "(a)(bc)" with '(' and ')' gives "a"
     * and "bc". start moves only at a startChar, so a second endChar without one reuses the same
     * start.
     */
    public static String[] splitByChars(String s, char startChar, char endChar) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == startChar) {
                start = i + 1;
            } else if (s.charAt(i) == endChar) {
                parts.addElement(new String(s.substring(start, i)));
            }
        }
        String[] strings = new String[parts.size()];
        for (int index = 0; index < parts.size(); index++) {
            strings[index] = (String) parts.elementAt(index);
            logLine("substring[" + index + "]" + strings[index]);
        }
        return strings;
    }

    /**
     * Returns 0 when max is 0 or less. n below is max - min + 1, the count of values in the range.
     */
    public static int randomInRange(int mode, int min, int max) {
        if (max <= 0) {
            return 0;
        }
        int result = 0;
        int upper = max + 1;
        // Dropping the sign bit with >>> 1 gives a value from 0 to 2^31 - 1.
        int positive = random.nextInt() >>> 1;
        switch (mode) {
            case 0:
                // Mode 0 gives min to max: min 2 and max 5 make n 4, and positive % 4 + 2 lies in
                // 2 to 5.
                result = (positive % (upper - min)) + min;
                break;
            case 1:
                // Mode 1 mirrors the range: with min 2 and max 5 the result lies in -5 to -2.
                result = ((-positive) % (upper - min)) - min;
                break;
            // Mode 2 takes the sign from one draw: negative draws give -max to -min and others
            // give min to max.
            case 2: {
                int next = random.nextInt();
                if (next < 0) {
                    result = (next % (upper - min)) - min;
                } else {
                    result = (next % (upper - min)) + min;
                }
                break;
            }
            case 3:
                // Mode 3 is like mode 2, but the sign and the value come from two separate draws.
                if (random.nextInt() < 0) {
                    result = ((-positive) % (upper - min)) - min;
                } else {
                    result = (positive % (upper - min)) + min;
                }
                break;
            default:
                return 0;
        }
        return result;
    }

    /** mode 2 also reads the per-frame attack and body boxes. */
    public static TileMap loadSpriteData(String filename, int mode) {
        // Reads a big-endian resource: a u16 clip count and four unsigned bytes per clip; a u16
        // frame count and, per frame, an optional 4-byte attack box and 4-byte body box, a u8 part
        // count and four bytes per part; then a u16 sequence count and, per sequence, a u8 length
        // and two bytes per step.
        try {
            TileMap data = new TileMap();
            DataInputStream dis = new DataInputStream(data.getClass().getResourceAsStream("/" + filename));
            int clipCount = dis.readUnsignedShort();
            data.coords = new short[clipCount * 4];
            for (int i = 0; i < clipCount; i++) {
                // Masking with 255 keeps clip values 0 to 255 instead of sign-extending them.
                data.coords[4 * i] = (short) (dis.readByte() & 255);
                data.coords[(4 * i) + 1] = (short) (dis.readByte() & 255);
                data.coords[(4 * i) + 2] = (short) (dis.readByte() & 255);
                data.coords[(4 * i) + 3] = (short) (dis.readByte() & 255);
            }
            int frameCount = dis.readUnsignedShort();
            data.frames = new byte[frameCount][];
            // Only mode 2 allocates the box arrays; in other modes they stay unset, so
            // spritesOverlap cannot use that sheet.
            if (mode == 2) {
                data.attackBoxes = new byte[frameCount][];
                data.bodyBoxes = new byte[frameCount][];
            }
            for (int i = 0; i < frameCount; i++) {
                if (mode == 2) {
                    data.attackBoxes[i] = new byte[4];
                    dis.readFully(data.attackBoxes[i], 0, 4);
                    data.bodyBoxes[i] = new byte[4];
                    dis.readFully(data.bodyBoxes[i], 0, 4);
                }
                int partCount = dis.readUnsignedByte();
                data.frames[i] = new byte[partCount * 4];
                // Part and box bytes stay signed, so offsets from -128 to 127 can be stored.
                dis.readFully(data.frames[i], 0, partCount * 4);
            }
            int sequenceCount = dis.readUnsignedShort();
            data.tileCounts = new byte[sequenceCount];
            data.tiles = new byte[sequenceCount][];
            for (int i = 0; i < sequenceCount; i++) {
                int sequenceLength = dis.readUnsignedByte();
                data.tileCounts[i] = (byte) sequenceLength;
                data.tiles[i] = new byte[sequenceLength * 2];
                dis.readFully(data.tiles[i], 0, sequenceLength * 2);
            }
            dis.close();
            System.out.println(filename + "   ok");
            return data;
        } catch (Exception e) {
            System.out.println("no " + filename);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only on the frame where mode 1 has just clamped the bars at GCH/2 and turned them back;
     * the next call moves them away again.
     */
    public final boolean isSlideAtCenter() {
        int y = GCH >> 1;
        // With GCH 128 this is offset 64 and speed -6.
        return this.slideSpeed < 0 & this.slideOffset == y;
    }

    public final void setSlideMode(int mode) {
        this.slideMode = (byte) mode;
    }

    /**
     * False once the bars are fully open or held with speed 0.
     */
    public final boolean isSlideActive() {
        return this.slideSpeed != 0 & this.slideOffset != 0;
    }

    /** Black bars that close in from top and bottom. */
    public final void drawSlideBars(Graphics g) {
        // Moves the bars first, then applies the mode's limits; a new mode takes effect on the
        // next call.
        if (this.slideMode != 0) {
            this.slideOffset += this.slideSpeed;
        }
        switch (this.slideMode) {
            // Idle resets offset and speed, so the next mode starts closed at 0 with speed 6.
            case 0:
                this.slideOffset = 0;
                this.slideMode = 0;
                this.slideSpeed = 6;
                break;
            // With GCH 128 the offset goes 6, 12 and on to 66, is clamped to 64 and turns to -6,
            // then falls to -2, where mode 0 takes over.
            case 1:
                if ((this.slideOffset > (GCH >> 1)) & (this.slideSpeed > 0)) {
                    this.slideOffset = (short) (GCH >> 1);
                    this.slideSpeed = -6;
                } else if ((this.slideOffset < 0) & (this.slideSpeed < 0)) {
                    this.slideMode = 0;
                }
                break;
            case 2:
            case 3:
                // Mode 2 stops once the offset reaches GCH/4: with GCH 128 it runs 6 to 36 and
                // holds at 36.
                if ((this.slideOffset >= GCH >> 2) & (this.slideSpeed > 0) & (this.slideMode == 2)) {
                    this.slideSpeed = 0;
                } else if ((this.slideOffset != 0) & (this.slideMode == 3)) {
                    this.slideSpeed = -6;
                }
                if ((this.slideOffset <= -6) & (this.slideSpeed < 0)) {
                    this.slideMode = 0;
                }
                break;
            default:
                break;
        }
        // The bars are drawn in black over the frame, and the caller's color is restored
        // afterwards.
        int col = g.getColor();
        setDrawColor(0);
        g.fillRect(0, 0, GCW, this.slideOffset);
        g.fillRect(0, GCH - this.slideOffset, GCW, this.slideOffset);
        setDrawColor(col);
    }

    /** Scrolling checkerboard of 20px tiles, or the given tile image. */
    public final void drawTiledBackground(Graphics g, int color1, int color2, Image img) {
        // Tiles of 20 pixels start at the current offsets, which are 0 or negative, so the left
        // and top edges are always covered.
        int y = this.tileOffsetY;
        int row = 0;
        while (y < GCH) {
            int x = this.tileOffsetX;
            int column = 0;
            while (x < GCW) {
                if (img == null) {
                    // Alternating colors by the parity of column plus row draws a checkerboard.
                    if (((column + row) & 1) == 0) {
                        g.setColor(color1);
                    } else {
                        g.setColor(color2);
                    }
                    g.fillRect(x, y, 20, 20);
                } else {
                    g.drawImage(img, x, y, 0);
                }
                x += 20;
                column++;
            }
            y += 20;
            row++;
        }
        // The pattern scrolls up and left by 2 pixels per call. Wrapping by 200, which is 10 tiles
        // and so an even count, keeps the colors in line: -202 becomes -2.
        this.tileOffsetX -= 2;
        this.tileOffsetY -= 2;
        if (this.tileOffsetX < -200) {
            this.tileOffsetX += 200;
        }
        if (this.tileOffsetY < -200) {
            this.tileOffsetY += 200;
        }
    }

    /**
     * Clears both counters; timerOn decides whether tickTimer counts seconds.
     */
    public final void resetTimer(boolean timerOn) {
        this.seconds = 0;
        this.frameCount = 0;
        this.timerOn = timerOn;
    }

    /**
     * Returns the seconds count after this tick.
     */
    public final int tickTimer(int frameDelay) {
        // frameCount advances even while the timer is off
        if (this.timerOn & (this.frameCount++ * frameDelay) + frameDelay >= 1000) {
            logLine("sec " + this.seconds);
            // The check runs before the increment, so seconds reaches 1001 and the next tick puts
            // it back to 0.
            if (this.seconds++ > 1000) {
                this.seconds = 0;
            }
            this.frameCount = 0;
        }
        return this.seconds;
    }

    /**
     * While loadStep runs, the bar cycles 1 per paint and wraps at loadMax. After it returns, the
     * bar jumps 4 per paint up to loadMax, which the transition worker waits for.
     */
    public final void drawLoadingScreen(Graphics g) {
        if (this.loading & !this.skipLoad) {
            drawBackdrop(g, 0);
            this.loadProgress++;
            // The sprite walks right as progress grows; each frame is one third of the loading
            // image's width, cut from offset frameIndex times that width.
            drawClippedImage(g, 10 + (this.loadProgress + 1), (GCH - loadingImage.getHeight()) - 10, loadingImage, this.loadFrameOrder[this.loadProgress % 3] * (loadingImage.getWidth() / 3), 0, loadingImage.getWidth() / 3, 100);
            drawProgressBar(g, 0, GCH - 1, this.loadProgress, GCW, 1, this.loadMax);
            if (this.loadProgress > this.loadMax - 1) {
                this.loadProgress = 0;
            }
        } else if (!this.loading & this.loadProgress < this.loadMax) {
            this.loadProgress += 4;
            if (!this.skipLoad) {
                drawBackdrop(g, 0);
                drawClippedImage(g, 10 + (this.loadProgress + 1), (GCH - loadingImage.getHeight()) - 10, loadingImage, this.loadFrameOrder[this.loadProgress % 3] * (loadingImage.getWidth() / 3), 0, loadingImage.getWidth() / 3, 100);
                drawProgressBar(g, 0, GCH - 1, this.loadProgress, GCW, 1, this.loadMax);
            }
        }
    }

    /** Switches to the error state (14) once and keeps the message for drawErrorText. */
    public static void reportError(Exception e, String text) {
        // Only the first error is kept: while state is 14, later errors are neither stored nor
        // printed.
        if (state != 14) {
            lastState = state;
            // The message is the given text, a fixed label and the exception's toString.
            errorText = text + "出错提示" + e.toString();
            System.out.println(errorText);
            e.printStackTrace();
            state = 14;
        }
    }

    /**
     * Wraps errorText to the screen width in pixels and draws it in white, one line every
     * lineHeight from y 10.
     */
    public static void drawErrorText() {
        String[] split = splitText(errorText, GCW, false);
        for (int i = 0; i < split.length; i++) {
            drawColoredText(split[i], 0, 10 + (i * lineHeight), 0, 16777215);
        }
    }

    /**
     * The static mainThread keeps a second loop from starting while one is running.
     */
    public final void startThread() {
        if (mainThread == null) {
            this.runState = 1;
            mainThread = new Thread(this);
            logLine("mainThreadRuning");
            mainThread.start();
        }
    }

    /**
     * The loop ends after its current frame; clearing mainThread lets startThread start a new one,
     * and the old loop ends as well once it is no longer mainThread.
     */
    public final void stopThread() {
        this.runState = 0;
        mainThread = null;
    }

    /** Loads the given step on a worker thread, then switches to the state of the same number. */
    public final void startTransition(final int step, final boolean skipLoad) {
        // The Runnable starts its own worker thread from its initializer; constructing it is the
        // whole call.
        new Runnable() {
            public byte loadStep;
            public int nextState;

            {
                // These resets make paint switch to the loading screen right away and keep game
                // logic paused in run.
                GameCanvas.dirtyRect = null;
                GameCanvas.this.loaded = false;
                GameCanvas.this.loading = true;
                GameCanvas.this.skipLoad = skipLoad;
                GameCanvas.this.loadProgress = 0;
                this.loadStep = (byte) step;
                // Here the state entered after loading has the same number as the load step.
                this.nextState = (byte) step;
                new Thread(this).start();
                System.out.println("\tStart");
            }

            // Polls until loaded is set; loadStep runs on this thread, never on the paint thread.
            public final void run() {
                while (!GameCanvas.this.loaded) {
                    if (GameCanvas.this.loading) {
                        try {
                            GameCanvas.logLine("\tOk1");
                            GameCanvas.this.loadStep(this.loadStep);
                            Thread.sleep(15L);
                            // Clearing loading hands the bar to drawLoadingScreen, which fills it
                            // 4 per paint.
                            GameCanvas.this.loading = false;
                            if (GameCanvas.this.loadProgress < GameCanvas.this.loadMax - 10) {
                                GameCanvas.this.loadProgress += 10;
                            }
                        } catch (Exception e) {
                            GameCanvas.reportError(e, "\t!!iniRun");
                            // Ends the loading, so that the error screen is shown.
                            GameCanvas.this.loaded = true;
                        }
                    } else if (!GameCanvas.this.loading & GameCanvas.this.loadProgress >= GameCanvas.this.loadMax) {
                        GameCanvas.this.loaded = true;
                        GameCanvas.this.loadMax = 100;
                        GameCanvas.applyState((byte) this.nextState);
                        System.out.println("\tOk true");
                    } else if (GameCanvas.this.skipLoad) {
                        GameCanvas.this.loaded = true;
                        GameCanvas.this.loadMax = 100;
                        GameCanvas.applyState((byte) this.nextState);
                        System.out.println("\tisLEnd true");
                    }
                }
            }
        };
    }

    /** Loads the given step on a worker thread, then switches to nextState. */
    public final void startTransitionTo(final int step, final int nextState, final boolean skipLoad) {
        // Same worker as startTransition, except that the state entered afterwards is given apart
        // from the load step.
        new Runnable() {
            public byte loadStep;
            public int nextState;

            {
                GameCanvas.dirtyRect = null;
                GameCanvas.this.loaded = false;
                GameCanvas.this.loading = true;
                GameCanvas.this.skipLoad = skipLoad;
                GameCanvas.this.loadProgress = 0;
                this.loadStep = (byte) step;
                this.nextState = (byte) nextState;
                new Thread(this).start();
                System.out.println("\tStart");
            }

            public final void run() {
                while (!GameCanvas.this.loaded) {
                    if (GameCanvas.this.loading) {
                        try {
                            GameCanvas.logLine("\tOk1");
                            GameCanvas.this.loadStep(this.loadStep);
                            Thread.sleep(15L);
                            GameCanvas.this.loading = false;
                            if (GameCanvas.this.loadProgress < GameCanvas.this.loadMax - 10) {
                                GameCanvas.this.loadProgress += 10;
                            }
                        } catch (Exception e) {
                            GameCanvas.reportError(e, "\t!!iniRun");
                            // Ends the loading, so that the error screen is shown.
                            GameCanvas.this.loaded = true;
                        }
                    } else if (!GameCanvas.this.loading & GameCanvas.this.loadProgress >= GameCanvas.this.loadMax) {
                        GameCanvas.this.loaded = true;
                        GameCanvas.this.loadMax = 100;
                        GameCanvas.applyState((byte) this.nextState);
                        System.out.println("\tOk true");
                    } else if (GameCanvas.this.skipLoad) {
                        GameCanvas.this.loaded = true;
                        GameCanvas.this.loadMax = 100;
                        GameCanvas.applyState((byte) this.nextState);
                        System.out.println("\tisLEnd true");
                    }
                }
            }
        };
    }

    /**
     * Prints and mirrors to the console only when debugEnabled is set.
     */
    public static void logLine(String s) {
        if (debugEnabled) {
            System.out.println(s);
            appendLog(s);
        }
    }

    public static void logPrint(String s) {
        if (debugEnabled) {
            System.out.print(s);
            appendLog(s);
        }
    }

    public static void appendLog(String s) {
        if (GameCanvas.console != null) {
            // Each message ends with '^', the break marker that wrapLines also uses.
            GameCanvas.console.text = GameCanvas.console.text + s + "^";
            GameCanvas.console.setText(GameCanvas.console.text, 4, 10, 9, GCW, 16711680, false);
            // More than 100 laid-out lines clears the console text.
            if (GameCanvas.console.pages.length > 100) {
                GameCanvas.console.text = "";
            }
        }
    }

    /**
     * Replaces the player array, then loads every sound in soundFiles order.
     */
    public final void loadAllPlayers() {
        players = new Player[soundFiles.length];
        for (int i = 0; i < players.length; i++) {
            loadPlayer(i);
        }
    }

    /**
     * Creates the array on first use and loads the player at index once; later calls return early.
     */
    public final void loadPlayer(int index) {
        if (players == null) {
            players = new Player[soundFiles.length];
        }
        if (players[index] != null) {
            return;
        }
        try {
            DataInputStream dataInputStream = openResource("/" + soundFiles[index]);
            players[index] = Manager.createPlayer(dataInputStream, getMimeType(soundFiles[index]));
            players[index].realize();
            // Realizes the player so that its VolumeControl can be fetched, then sets it to the
            // maximum level of 100.
            this.volumeControl = (VolumeControl) players[index].getControl("VolumeControl");
            this.volumeControl.setLevel(100);
        } catch (Exception e) {
            // A load failure switches to the error state with an empty message.
            reportError(e, "");
        }
    }

    /**
     * Starts the sound at index after stopping all others; an out-of-range index, a missing
     * player, sound off or no players array do nothing.
     */
    public final void playSound(int index, int loopCount) {
        if (soundOn != 0 && players != null) {
            if (index >= soundFiles.length) {
                return;
            }
            if (players[index] != null && (currentPlayer != players[index] || currentPlayer.getState() != Player.STARTED)) {
                stopPlayers(0, soundFiles.length);
                try {
                    currentPlayer = players[index];
                    // -1 loops forever; any other count leaves the player's own loop setting
                    // unchanged.
                    if (loopCount == -1) {
                        currentPlayer.setLoopCount(-1);
                    }
                    players[index].start();
                } catch (Exception e) {
                    reportError(e, "");
                }
            }
        }
    }

    /**
     * Only a started player is stopped and deallocated; any exception, such as a missing players
     * array, is swallowed.
     */
    public static void stopPlayer(int index) {
        try {
            if (players[index] == null || players[index].getState() != Player.STARTED) {
                return;
            }
            players[index].stop();
            players[index].deallocate();
        } catch (Exception e) {
        }
    }

    /**
     * Stops indices from start up to, but not including, end.
     */
    public final void stopPlayers(int start, int end) {
        for (int i = start; i < end; i++) {
            stopPlayer(i);
        }
    }

    /**
     * Picks the MIME type from the file suffix, ignoring case; anything not ending in wav or mp3
     * is treated as MIDI.
     */
    private static final String getMimeType(String s) {
        String mimeType = "audio/midi";
        if (s.toLowerCase().endsWith("wav")) {
            mimeType = "audio/x-wav";
        } else if (s.toLowerCase().endsWith("mp3")) {
            mimeType = "audio/mpeg";
        }
        return mimeType;
    }

    /**
     * Resolves the path through the String class's class loader, so it must begin with '/'.
     */
    public static DataInputStream openResource(String s) throws Exception {
        return new DataInputStream("QN".getClass().getResourceAsStream(s));
    }

    /**
     * Writes records[i] to record ID i + 1, replacing an existing record or adding a new one.
     */
    public final void saveRecords(String[] records) {
        if (this.saveRequest == 1) {
            try {
                this.recordStore = RecordStore.openRecordStore("rs_name", true);
                for (int idx = 0; idx < records.length; idx++) {
                    boolean found = false;
                    try {
                        // getRecord throws when the ID is missing, which sends that entry to
                        // addRecord.
                        this.recordStore.getRecord(idx + 1);
                        found = true;
                    } catch (Exception e) {
                    }
                    if (!found) {
                        // The bytes use the platform's default encoding, the same one loadRecords
                        // uses to decode them.
                        this.recordStore.addRecord(records[idx].getBytes(), 0, records[idx].getBytes().length);
                    } else {
                        this.recordStore.setRecord(idx + 1, records[idx].getBytes(), 0, records[idx].getBytes().length);
                    }
                }
                this.recordStore.closeRecordStore();
                logLine("S vOk");
                this.saveMessage = saveMessages[1];
                this.saveRequest = 0;
            } catch (Exception e) {
                this.saveMessage = saveMessages[2];
                reportError(e, this.saveMessage);
                this.saveRequest = 0;
                try {
                    this.recordStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Opens with create set, so this check creates an empty store if none exists; any failure
     * counts as no records.
     */
    public static boolean hasSavedRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("rs_name", true);
            if (store.getNumRecords() > 0) {
                store.closeRecordStore();
                return true;
            }
            store.closeRecordStore();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** Each record holds fields separated by the separator string. */
    public final String[][] loadRecords() {
        // Returns null when the store is empty, leaving any earlier records untouched.
        if (!hasSavedRecords()) {
            return null;
        }
        try {
            this.recordStore = RecordStore.openRecordStore("rs_name", false);
            int numRecords = this.recordStore.getNumRecords();
            this.records = new String[numRecords][];
            for (int recordIdx = 0; recordIdx < numRecords; recordIdx++) {
                String data = new String(this.recordStore.getRecord(recordIdx + 1));
                byte fieldCount = 0;
                int pos = 0;
                // Counts separators after the first character: "12|5|" finds them at 2 and 4, so
                // fieldCount is 2.
                while (pos != -1) {
                    pos = data.indexOf(this.separator, pos + 1);
                    if (pos != -1) {
                        fieldCount++;
                    }
                }
                this.records[recordIdx] = new String[fieldCount];
                int idx = 0;
                // Takes fields while a separator follows them: "12|5|" yields "12" and then "5".
                // Text after the last separator is dropped, and an empty field ends the record.
                while (data.indexOf(this.separator) > 0) {
                    String value = data.substring(0, data.indexOf(this.separator));
                    int nextPos = data.indexOf(this.separator);
                    idx++;
                    this.records[recordIdx][idx - 1] = value;
                    data = data.substring(nextPos + 1);
                }
            }
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            reportError(e, "Lo D");
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return this.records;
    }

    /**
     * Needs loadRecords to have filled the row first.
     */
    public final int getSavedInt(int recordIdx, int fieldIdx) {
        return parseSavedInt(this.records[recordIdx][fieldIdx]);
    }

    /**
     * Integer.parseInt throws NumberFormatException for text that is not a plain decimal integer.
     */
    public static int parseSavedInt(String s) {
        return Integer.parseInt(s);
    }

    public final Scroller createScroller() {
        return new Scroller();
    }

    /**
     * Switches to state 8 once when the canvas is hidden, keeping the earlier state in lastState
     * and stopping the first player if any sound has played.
     */
    public void hideNotify() {
        if (state != 8) {
            lastState = state;
            if (currentPlayer != null) {
                stopPlayer(0);
            }
            state = 8;
        }
    }

    /**
     * Nothing here leaves state 8 or restores lastState.
     */
    public void showNotify() {
    }

    /**
     * Detects a double press: the first press of a key is stored, and a second press of the same
     * key moves it to secondKey.
     */
    public final void onKeyPress(int key) {
        if (this.firstKey == 0) {
            this.firstKey = key;
            this.keyHoldTicks = 0;
            return;
        }
        // A different key while only firstKey is set matches no branch and changes nothing.
        if (this.secondKey == 0 & this.firstKey == key) {
            this.firstKey = 0;
            this.secondKey = key;
            return;
        }
        // After a double press, a new first key that differs from the confirmed one clears the
        // whole pair.
        if (this.secondKey != 0 & this.firstKey != 0 & this.firstKey != this.secondKey) {
            resetKeyState();
        }
    }

    /**
     * Called once per loaded frame from run, so the repeat must come within five frames, about 175
     * ms at frameDelay 35.
     */
    public final void checkIdleTimeout() {
        // Ticks go 0 to 4 over the checks, and the fifth check clears the pair.
        if (this.firstKey != 0 & this.keyHoldTicks++ >= 4) {
            resetKeyState();
            System.out.println("updat reste");
        }
    }

    public final void resetKeyState() {
        this.firstKey = 0;
        this.keyHoldTicks = 0;
        this.secondKey = 0;
    }

    /** Rectangles given by their corners. */
    public static boolean rectOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Edges count as inside: left 0, right 10 against left 10, right 20 overlaps.
        if (left2 > right1) {
            return false;
        }
        if (left1 > right2) {
            return false;
        }
        if (top2 > bottom1) {
            return false;
        }
        if (top1 > bottom2) {
            return false;
        }
        return true;
    }

    /** Attack box of the first sprite against the body box of the second. */
    public static boolean spritesOverlap(Role a, Role b) {
        // A hidden or inactive sprite never hits or is hit.
        if (a.hidden | b.hidden | a.dead | b.dead) {
            return false;
        }
        // Boxes come from each sprite's current frame, frame[0], and are offsets from the sprite's
        // x and y.
        return rectOverlap(a.map.attackBoxes[a.frameState[0]][0] + a.posX, a.map.attackBoxes[a.frameState[0]][1] + a.posY,
                a.map.attackBoxes[a.frameState[0]][2] + a.posX, a.map.attackBoxes[a.frameState[0]][3] + a.posY,
                b.map.bodyBoxes[b.frameState[0]][0] + b.posX, b.map.bodyBoxes[b.frameState[0]][1] + b.posY,
                b.map.bodyBoxes[b.frameState[0]][2] + b.posX, b.map.bodyBoxes[b.frameState[0]][3] + b.posY);
    }

    /**
     * hitBox holds an x offset, y offset, width and height; the box's right and bottom edges sit
     * at the offset point.
     */
    public static boolean hitBoxesOverlap(Role a, Role b) {
        if (a.hitDisabled | b.hitDisabled) {
            return false;
        }
        // Direction 1 subtracts the x offset instead of adding it: x 50 with hitBox {10, 0, 20,
        // 30} gives a left edge of 20 in direction 1 and 40 otherwise.
        int ax = a.facing == 1 ? (a.posX - a.bodyOffsets[0]) - a.bodyOffsets[2] : (a.posX + a.bodyOffsets[0]) - a.bodyOffsets[2];
        int bx = b.facing == 1 ? (b.posX - b.bodyOffsets[0]) - b.bodyOffsets[2] : (b.posX + b.bodyOffsets[0]) - b.bodyOffsets[2];
        return rectIntersects(ax, (a.posY + a.bodyOffsets[1]) - a.bodyOffsets[3], a.bodyOffsets[2], a.bodyOffsets[3], bx, (b.posY + b.bodyOffsets[1]) - b.bodyOffsets[3], b.bodyOffsets[2], b.bodyOffsets[3]);
    }

    /**
     * Takes x, y, width and height; touching edges count as intersecting.
     */
    public static boolean rectIntersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if ((by + bh < ay) | (by > ay + ah) | (bx + bw < ax) | (bx > ax + aw)) {
            return false;
        }
        return true;
    }

    /**
     * Sets the state without updating previousState.
     */
    public static void applyState(byte newState) {
        GameCanvas.state = newState;
    }

    /** Menu cursor moved by up (1/'2') and down (2/'8') keys. */
    public static class Scroller {
        /**
         * Selected row; starts at 0 and stays between 0 and the limit last used.
         */
        public int index;

        public final void reset() {
            this.index = 0;
        }

        /**
         * Keys other than the four listed leave the index unchanged.
         */
        public final void scroll(int keyCode, int limit, int step) {
            switch (keyCode) {
                case 1:
                case KEY_NUM2:
                    move(0, limit, step);
                    return;
                case 2:
                case KEY_NUM8:
                    move(1, limit, step);
                    break;
                default:
                    break;
            }
        }

        /**
         * Key code 5 or the 5 key confirms the selection.
         */
        public static boolean isSelectKey(int keyCode) {
            return keyCode == 5 | keyCode == KEY_NUM5;
        }

        /**
         * Direction 0 moves up and 1 moves down by step, wrapping at the ends; limit is cast to a
         * byte.
         */
        private void move(int direction, int limit, int step) {
            if (direction == 0) {
                this.index -= step;
                // Moving up past the top jumps to the last row: limit 4 and index 0 give 4.
                if (this.index < 0) {
                    this.index = (byte) limit;
                    return;
                }
            } else if (direction == 1) {
                this.index += step;
                // Moving down past limit jumps to the first row: limit 4 and index 4 give 0.
                if (this.index > (byte) limit) {
                    this.index = 0;
                }
            }
        }
    }
}
