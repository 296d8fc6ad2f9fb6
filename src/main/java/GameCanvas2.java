/*
 * Base class for a fixed-size MIDP game screen. It supplies the frame loop, a shared state byte,
 * static drawing, text and image helpers, palette recoloring, animation-file parsing, record-store
 * save and load, a double-press key detector and box collision tests. start launches a thread
 * whose run method, on each frame, advances the second timer, calls tickPending and logic once
 * ready is set, then repaints and waits out the rest of the 35 ms frame. paint stores its Graphics
 * in the static gfx, which setColor, drawString and drawError use, so those helpers only draw
 * after a paint has run. showError and hideNotify move the shared state to 14 or 8, keeping the
 * earlier value in prevState.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses provide update, render, handleKey and logic. This class calls them from paint, run
 * and the switchState and setStates methods.
 */
public abstract class GameCanvas2 extends Canvas implements Runnable, CommandListener {

	/**
	 * Always false, so drawRoundedBorder always uses its second inset formula.
	 */
	public static final boolean usesAltRound() {
		return false;
	}

	/**
	 * Static, so every instance reads and writes the same state. It is -1 until a constructor sets
	 * it to 0.
	 */
	private static byte state = -1;
	public byte lastState;
	/**
	 * Initialised from state when the class loads, so it starts at -1.
	 */
	public static byte prevState = state;

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public String text;
	public int value;
	public int selected;

	public static int[] borderColors = { 7289368, 11491874, 14392886, 14392886 };
	public PagedText pagedText;
	public Command leftCommand;
	public Command rightCommand;
	public Counter counter;

	/**
	 * state is static, so this writes the shared value and records the previous shared value in
	 * this instance's lastState.
	 */
	public final void setState(int state) {
		this.lastState = this.state;
		this.state = (byte) state;
	}

	public static byte getState() {
		return state;
	}

	/**
	 * When dirtyRect is non-null, run repaints only the box given by entries 0 to 3 as x, y, width
	 * and height.
	 */
	public static int mode, tick, dirtyRect[];

	/**
	 * Any mode other than 6 or 7 is left unchanged.
	 */
	public static void toggleMode() {
		if (mode == 6) {
			mode = 7;
		} else if (mode == 7) {
			mode = 6;
		}
	}

	public static boolean enabled;
	public ResourceLoader script;
	public static final PagedText console = null;

	/**
	 * The timer starts enabled, and the shared state is reset to 0 for every new instance.
	 */
	public GameCanvas2(MainMidlet owner) {
		this.owner = owner;
		resetTimer(true);

		state = 0;

		script = ResourceLoader.open("script.bin");

		System.out.println("phoneType 12");

		debugLog("GCW=128 GCH=110");
	}

	/**
	 * The first call creates placeholder commands and registers this object as listener. Every
	 * call then swaps in freshly labelled OK and HELP commands, which commandAction maps to keys 6
	 * and 7.
	 */
	public final void setCommands(String left, String right) {
		if (leftCommand == null) {
			leftCommand = new Command(" ", Command.OK, 0);
			rightCommand = new Command(" ", Command.HELP, 1);
			addCommand(leftCommand);
			addCommand(rightCommand);
			setCommandListener(this);
		}
		removeCommand(leftCommand);
		addCommand(leftCommand = new Command(left + " ", Command.OK, 0));
		removeCommand(rightCommand);
		addCommand(rightCommand = new Command(right + " ", Command.HELP, 1));
	}

	public void commandAction(Command command, Displayable displayable) {
		// soft commands are forwarded as key codes 6 and 7
		if (command == leftCommand) {
			keyPressed(6);
			return;
		}
		if (command == rightCommand) {
			keyPressed(7);
		}
	}

	/**
	 * Fills 128x130, which is taller than the 110-pixel clip that paint sets.
	 */
	public static void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 128, 130);
	}

	public static Random random = new Random(System.currentTimeMillis());// 随机

	/**
	 * Each input element gets a '^' appended in place, and that '^' both breaks lines and flushes
	 * the last partial line. Index 0 is never tested, so an empty string yields no line and a
	 * leading '^' is not a break. Consecutive '^' characters give empty lines.
	 */
	public static java.util.Vector wrapLines(String strings[], int maxLen, boolean cjkByChars) {
		java.util.Vector lines = new java.util.Vector();
		for (int i = 0; i < strings.length; i++) {
			int start = 0, w = 0;
			strings[i] = strings[i] + '^';
			for (int j = 0; j < strings[i].length(); j++) {
				if (j > 0) {
					if (cjkByChars) {
						// Breaks once a line holds maxLen characters. With maxLen 5, "abcdefg"
						// gives "abcde" and "fg".
						if (j - start == maxLen | strings[i].charAt(j) == '^') {
							lines.addElement(new String(strings[i].substring(start, j)));
							start = j;
							if (strings[i].charAt(j) == '^') {
								start++;
							}
						}
					} else {
						// Pixel mode example, with maxLen 30 and 6-px characters: w reaches 24 at
						// j = 4, and 24 >= 30 - 6, so substring(0, 4) becomes a line and character
						// 4 starts the next.
						w += font.charWidth(strings[i].charAt(j));
						if (w >= maxLen - font.charWidth(strings[i].charAt(j)) | strings[i].charAt(j) == '^') {
							lines.addElement(new String(strings[i].substring(start, j)));
							start = j;
							if (strings[i].charAt(j) == '^') {
								start++;
							}
							w = 0;
						}
					}
				}
			}
		}
		return lines;
	}

	public MainMidlet owner;
	/**
	 * Target frame period in milliseconds. run sleeps so that each frame takes at least this long.
	 */
	public int frameDelay = 35;
	public boolean active;

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void handleKey(int key);

	public abstract void logic();

	/**
	 * Until set, paint shows only the loading text, and run skips tickPending and logic.
	 */
	public boolean ready;

	/** ENABLE DEBUG MESSAGES? */
	public static boolean logEnabled = false;

	public static void debugLog(final String str) {
		if (logEnabled) {
			System.out.println(str);
			appendConsole(str);
		}
	}

	public static void debugPrint(final String str) {
		if (logEnabled) {
			System.out.print(str);
			appendConsole(str);
		}
	}

	/**
	 * Each call appends the text plus a '^' break and re-pages the console text. Once there are
	 * more than 100 pages, the text is emptied, but the pages already built stay until the next
	 * setText.
	 */
	public static void appendConsole(final String str) {
		if (console != null) {
			console.text = console.text + str + "^";
			console.setText(console.text, 4, 10, 9, 128, 0xff0000, false);
			if (console.pages.length > 100) {
				console.text = "";
			}
		}
	}

	public final void drawLoading(Graphics g) {
		fillBackground(g, 0);
		g.setColor(0xffffff);
		// Centers the text in the 128x110 area. Example: a 50-px-wide string starts at x = 39.
		drawString(loadingText, (128 - font.stringWidth(loadingText)) >> 1, (110 - fontHeight) >> 1, 0);
	}

	public void paint(Graphics graphics) {

		// Stored first so that the static draw helpers called from render target this Graphics.
		gfx = graphics;

		graphics.setClip(0, 0, 128, 110);
		if (!ready) {
			drawLoading(graphics);
		} else {
			render(graphics);

			// update runs after render, inside the same paint.
			update();
		}
	}

	/**
	 * Counts frames and wraps back to 0 after reaching 50.
	 */
	public static byte frameCount;

	public void run() {
		{
			if (running != 0) {
				// The loop ends when stop sets running to 0 or clears thread, so a replaced thread
				// exits after its current frame.
				while (running == 1 & thread == Thread.currentThread()) {
					try {
						long nextTime = System.currentTimeMillis();

						frameCount++;

						if (frameCount > 50) {
							frameCount = 0;
						}

						updateTimer(frameDelay);

						if (ready) {

							tickPending();

							this.logic();
						}

						// The repaint is followed by serviceRepaints, so paint finishes before the
						// frame's timing is measured.
						if (dirtyRect != null) {
							repaint(dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
						} else {
							repaint();
						}

						serviceRepaints();

						System.gc();

						// Elapsed frame time. Example: a 10 ms frame sleeps 25 ms, while a frame
						// at or over 35 ms only yields.
						long sleep = System.currentTimeMillis() - nextTime;
						if (sleep < frameDelay) {
							Thread.sleep(frameDelay - sleep);
						} else {
							Thread.yield();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * On failure, returns null and moves the shared state to the error state through showError.
	 */
	public static Image loadImage(String fileName) {
		try {
			System.out.println(fileName + " ok");
			return Image.createImage("/" + fileName);
		} catch (Exception e) {
			System.out.println("*err* " + fileName);
			e.printStackTrace();
			showError(e, "fileName " + fileName);
			return null;
		}

	}

	/**
	 * Cuts a horizontal strip into frames of cutW x cutH.
	 */
	public static Image[] splitImage(Image srcBMP, int cutW, int cutH) {
		Image imgs[], dstBMP = null;
		Graphics g = null;
		final int bw = srcBMP.getWidth();
		// Leftover columns narrower than cutW are dropped. A 100-px strip with cutW 30 gives 3
		// frames.
		imgs = new Image[bw / cutW];
		for (int i = 0; i < imgs.length; i++) {
			// Images from createImage(width, height) are mutable and start white in MIDP, so
			// transparent source pixels come out white.
			dstBMP = Image.createImage(cutW, cutH);
			g = dstBMP.getGraphics();
			// Shifting the source left by i * cutW places frame i at the frame's origin.
			g.drawImage(srcBMP, -i * cutW, 0, Graphics.TOP | Graphics.LEFT);
			imgs[i] = dstBMP;
		}
		return imgs;
	}

	/**
	 * The bytes are recolored in memory before decoding, so the resource itself is not changed.
	 */
	public static Image loadRecoloredImage(String fileName, int colors[]) {
		byte bs[] = readResource(fileName);
		recolorPng(bs, colors);
		return Image.createImage(bs, 0, bs.length);
	}

	/**
	 * Falls back to 16 when the font reports a non-positive width for a CJK character. lineHeight
	 * falls back in the same way to that width plus 2.
	 */
	public static final int cjkCharWidth = font.charWidth('中') <= 0 ? 16 : font.charWidth('中');

	public static final int fontHeight = font.getHeight(), lineHeight = font.getHeight() <= 0 ? cjkCharWidth + 2 : font
			.getHeight();

	public static byte[] readResource(String filename) {
		try {
			// The leading "/" makes the path absolute from the jar root. A missing resource gives
			// a null stream, the read then throws, and the method returns null.
			InputStream input = "QN".getClass().getResourceAsStream("/" + filename);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int b;
			while ((b = input.read()) != -1) {
				buffer.write(b);
			}
			input.close();
			return buffer.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("no" + filename);
			return null;
		}
	}

	/**
	 * Scratch values for recolorPng, zeroed at the end of each call.
	 */
	private static int dataOffset, dataEnd, entryCount;

	/**
	 * Replaces palette colours of a PNG (pairs of old/new RGB in colors) and
	 * rewrites the PLTE chunk CRC.
	 */
	public static void recolorPng(byte png[], int colors[]) {

		if (png == null | colors == null) {
			return;
		}
		// A PNG begins with an 8-byte signature. Each chunk then holds a 4-byte length, a 4-byte
		// type, the data and a 4-byte CRC.
		int pos = 8, length;

		// Skips chunks until the type is PLTE. Example: a 13-byte IHDR at position 8 moves pos to
		// 8 + 8 + 13 + 4 = 33. The PNG must contain a PLTE chunk, since the loop does not check
		// the array end.
		while ((png[pos + 4] != 'P') | (png[pos + 5] != 'L') | (png[pos + 6] != 'T') | (png[pos + 7] != 'E')) {
			pos += 8 + readInt(png, pos) + 4;
		}
		entryCount = (length = readInt(png, pos)) / 3;
		pos += 8;

		dataOffset = pos;
		dataEnd = pos + length;

		// colors holds old/new pairs, and an odd trailing entry is ignored. For each pair, only
		// the first palette entry equal to the old colour changes. Pairs apply in order, so a
		// later pair can match an entry an earlier pair just wrote.
		for (int i = 0; i < colors.length / 2; i++) {
			byte r1 = (byte) ((colors[i * 2] >> 16) & 0xff), g1 = (byte) ((colors[i * 2] >> 8) & 0xff),
					b1 = (byte) (colors[i * 2] & 0xff);

			for (int j = 0, p = dataOffset; j < entryCount; j++, p += 3) {
				if (((r1 == png[p]) & (g1 == png[p + 1]) & (b1 == png[p + 2]))) {
					png[p] = (byte) ((colors[i * 2 + 1] >> 16) & 0xff);
					png[p + 1] = (byte) ((colors[i * 2 + 1] >> 8) & 0xff);
					png[p + 2] = (byte) (colors[i * 2 + 1] & 0xff);
					break;
				}

			}
		}

		// The PNG CRC covers the chunk type and data, so it starts 4 bytes before the data. It is
		// written big-endian into the 4 bytes after the data.
		int crc = crc32(png, dataOffset - 4, entryCount * 3 + 4);
		png[dataEnd + 0] = (byte) ((crc >> 24) & 0xff);
		png[dataEnd + 1] = (byte) ((crc >> 16) & 0xff);
		png[dataEnd + 2] = (byte) ((crc >> 8) & 0xff);
		png[dataEnd + 3] = (byte) (crc & 0xff);

		entryCount = dataOffset = dataEnd = 0;

	}

	/**
	 * Big-endian 32-bit read. Example: bytes 00 00 00 0D give 13.
	 */
	public static int readInt(byte[] data, int i) {
		return ((data[i] & 0xff) << 24) | ((data[i + 1] & 0xff) << 16) | ((data[i + 2] & 0xff) << 8) | ((data[i + 3] & 0xff));
	}

	public static void setColor(int color) {
		gfx.setColor(color);
	}

	public static void drawColoredString(String text, int x, int y, int anchor, int rgb) {
		setColor(rgb);
		drawString(text, x, y, anchor);
	}

	/**
	 * Standard CRC-32 as used by PNG. The 256-entry table is rebuilt on every call. Only the low 8
	 * bits of each signed byte matter, because of the & 0xff after the XOR.
	 */
	private static int crc32(byte[] buffer, final int offset, final int dataLength) {
		boolean a;
		int crc, v, i, j;
		crc = 0xffffffff;
		final int width = 256;
		int[] table = new int[width];
		for (i = 0; i < table.length; i++) {
			v = i;
			for (j = 0; j < 8; j++) {
				a = (v & 0x1) == 1;
				if (a) {
					v = (0xedb88320 ^ (v >>> 1));
				} else {
					v = (v >>> 1);
				}
			}
			table[i] = v;
		}
		for (i = offset; i < dataLength + offset; i++) {
			crc = table[(crc ^ buffer[i]) & 0xff] ^ (crc >>> 8);
		}
		return ~crc;
	}

	public static void drawImageRegion(Graphics g, int x, int y, Image img, int srcX, int srcY, int w, int h) {
		if (img != null) {
			// Clips to the target box and shifts the image so that source point (srcX, srcY) lands
			// at (x, y). Anchor 0 is treated as TOP|LEFT.
			g.setClip(x, y, w, h);
			g.drawImage(img, x - srcX, y - srcY, 0);
			g.setClip(0, 0, 128, 130);
		}
	}

	/**
	 * The last colour fills the interior, and each earlier colour draws a ring inset one more
	 * pixel. With 4 colours, the rings sit at insets 0 to 2 and the fill starts at inset 3 with
	 * width w - 4. An empty array draws nothing.
	 */
	public static void drawRoundedBorder(Graphics g, int colors[], boolean fill, int x, int y, int w, int h) {

		if (colors.length - 1 >= 0 & fill) {
			setColor(colors[colors.length - 1]);
			g.fillRoundRect(x + colors.length - 1, y + colors.length - 1, w - (colors.length), h - (colors.length), 5, 5);
		}
		for (int i = 0; i < colors.length - 1; i++) {
			setColor(colors[i]);
			if (usesAltRound()) {
				g.drawRoundRect(x + i, y + i, w - 1 - (i * 2 + 1), h - 1 - (i * 2 + 1), 5, 5);

			} else {
				g.drawRoundRect(x + i, y + i, w - (i * 2 + 1), h - (i * 2 + 1), 5, 5);
			}
		}

	}

	/**
	 * colors[0] is the normal text colour, colors[1] the highlighted item index and colors[2] the
	 * highlight colour. Every item is first drawn in grey one pixel down and right as a shadow,
	 * and the previous colour is restored at the end.
	 */
	public static void drawMenuItems(Graphics g, int colors[], String itms[], int mx, int my, int lh, int anchor) {
		int col = g.getColor();
		int i;

		setColor(0xb8b8b8);
		for (i = 0; i < itms.length; i++) {
			drawString(itms[i], mx + 1, my + i * lh + 1, anchor);
		}

		setColor(colors[0]);
		for (i = 0; i < itms.length; i++) {
			if (i == colors[1]) {
				setColor(colors[2]);
			} else {
				setColor(colors[0]);
			}
			drawString(itms[i], mx, my + i * lh, anchor);
		}

		setColor(col);
	}

	public static Image background;

	public static final void drawRegionClipped(Graphics g, Image srcImg, int srcX, int srcY, int width, int height,
			int transform, int dstX, int dstY, int anchor) {

		// Converts a centre anchor to top-left. Example: centre (64, 55) with a 20x10 region
		// becomes (54, 50).
		if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
			dstX -= width >> 1;
			dstY -= height >> 1;
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.setClip(dstX, dstY, width, height);
		int i = 0;
		// Transform values other than 0 to 3 draw nothing.
		switch (transform) {
		case 0:
			g.drawImage(srcImg, dstX - srcX, dstY - srcY, anchor);
			break;
		case 1:
			// Draws one-pixel columns so the image comes out mirrored horizontally. With a
			// top-left anchor, column i shows source column srcX + width - 1 - i; for srcX 0 and
			// width 4, column 0 shows source column 3. Case 2 does the same for rows, and case 3
			// does it for both, pixel by pixel.
			for (i = 0; i < width; i++) {
				g.setClip(dstX + i, dstY + 0, 1, height);
				g.drawImage(srcImg, dstX - srcX + (i * 2 - width + 1), dstY - srcY, anchor);
			}
			break;
		case 2:
			for (i = 0; i < height; i++) {
				g.setClip(dstX, dstY + i, width, 1);
				g.drawImage(srcImg, dstX - srcX, dstY - srcY + (2 * i - height + 1), anchor);
			}
			break;
		case 3:
			for (i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					g.setClip(dstX + j, dstY + i, 1, 1);
					g.drawImage(srcImg, dstX - srcX + (j * 2 - width + 1), dstY - srcY + (2 * i - height + 1), anchor);
				}
				g.setClip(0, 0, 128, 130);
			}
			break;
		}
		// Resets the clip to 128x150 whatever the transform.
		g.setClip(0, 0, 128, 150);
	}

	public static void drawString(String text, int x, int y, int anchor) {
		gfx.drawString(text, x, y, anchor);
	}

	public static Graphics gfx;

	/**
	 * Wraps a single string. The temporary array takes the appended '^', so the caller's string is
	 * unchanged.
	 */
	public static String[] wrapText(String text, int width, boolean cjkByChars) {
		String sl[];
		java.util.Vector v = wrapLines(new String[] { text }, width, cjkByChars);
		v.copyInto(sl = new String[v.size()]);
		return sl;
	}

	/**
	 * Collects the text between each start and end character. Example: "[a][bc]" gives "a" and
	 * "bc". An end with no start before it uses the last start seen (or 0), so "[a]b]" gives "a"
	 * and "a]b".
	 */
	public static String[] splitBetween(String text, char start, char end) {
		String sl[];
		Vector v = new Vector();
		int s = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == start) {
				s = i + 1;
			} else if (text.charAt(i) == end) {
				v.addElement(new String(text.substring(s, i)));
			}
		}

		sl = new String[v.size()];
		for (int i = 0; i < v.size(); i++) {
			sl[i] = (String) v.elementAt(i);
			debugLog("substring[" + i + "]" + sl[i]);
		}

		return sl;
	}

	/**
	 * Returns 0 whenever max <= 0. Otherwise min must not exceed max. Type 0 gives min..max, and
	 * type 1 gives -max..-min. Types 2 and 3 pick either range by a random sign. Example: min 2
	 * and max 5 give positive % 4 + 2, which is 2..5.
	 */
	public static int randomInt(int type, int min, int max) {

		if (max <= 0) {
			return 0;
		}
		int range = max + 1;
		int positive = random.nextInt() >>> 1;
		int result;
		switch (type) {
		case 0:
			result = positive % (range - min) + min;
			break;
		case 1:
			// In Java, % keeps the dividend's sign, so -positive % 4 lies in -3..0, and
			// subtracting min gives -5..-2.
			result = -positive % (range - min) - min;
			break;
		case 2: {
			int next;
			result = (next = random.nextInt()) < 0 ? next % (range - min) - min : next % (range - min) + min;
			break;
		}
		case 3:
			result = random.nextInt() < 0 ? -positive % (range - min) - min
					: positive % (range - min) + min;
			break;
		default:
			return 0;
		}
		return result;
	}

	/**
	 * The file holds an unsigned-short count of 4-byte coordinate records, then an unsigned-short
	 * frame count. Each frame has, in mode 2 only, a 4-byte attack box and a 4-byte body box, then
	 * an unsigned-byte part count with 4 bytes per part. Last come an unsigned-short count of tile
	 * groups, each an unsigned-byte count followed by 2 bytes per entry. Any read failure returns
	 * null.
	 */
	public static TileMap loadAnimation(final String filename, int mode) {
		try {
			final TileMap map = new TileMap();

			DataInputStream dinp = new DataInputStream(map.getClass().getResourceAsStream(
					"/" + filename));

			// 坐标信息
			map.coords = new short[dinp.readUnsignedShort() * 4];

			for (int i = 0; i < (map.coords.length / 4); i++) {
				map.coords[i * 4] = ((short) (dinp.readByte() & 0xff));
				map.coords[i * 4 + 1] = ((short) (dinp.readByte() & 0xff));
				map.coords[i * 4 + 2] = ((short) (dinp.readByte() & 0xff));
				map.coords[i * 4 + 3] = ((short) (dinp.readByte() & 0xff));
			}

			int frameCount = dinp.readUnsignedShort();

			map.frames = new byte[frameCount][];

			if (mode == 2) {
				map.attackBoxes = new byte[frameCount][];
				map.bodyBoxes = new byte[frameCount][];
			}
			for (int j = 0; j < frameCount; j++) {

				// The box bytes are signed, and spritesCollide adds them to sprite positions as
				// offsets.
				if (mode == 2) {
					map.attackBoxes[j] = new byte[4];
					dinp.readFully(map.attackBoxes[j], 0, map.attackBoxes[j].length);
					map.bodyBoxes[j] = new byte[4];
					dinp.readFully(map.bodyBoxes[j], 0, map.bodyBoxes[j].length);
				}

				int i = dinp.readUnsignedByte();

				map.frames[j] = new byte[i * 4];
				dinp.readFully(map.frames[j], 0, i * 4);
			}
			int i = dinp.readUnsignedShort();

			map.tileCounts = new byte[i];
			map.tiles = new byte[i][];
			for (int j = 0; j < i; j++) {
				int count = dinp.readUnsignedByte();
				map.tileCounts[j] = (byte) count;
				map.tiles[j] = new byte[count * 2];
				dinp.readFully(map.tiles[j], 0, count * 2);
			}
			dinp.close();
			System.out.println(filename + "   ok");
			return map;
		} catch (Exception e) {
			System.out.println("no " + filename);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Height in pixels of the black bars that drawSlide draws at the top and bottom of the
	 * 110-pixel screen. At 55 the two bars meet.
	 */
	public short slideOffset = 0;
	public byte slideState = 0;
	public byte slideSpeed = 6;

	/**
	 * True once the bars have fully closed and turned to open again.
	 */
	public final boolean isSlideFinished() {
		return slideSpeed < 0 & slideOffset == 55;
	}

	public final void setSlideState(int state) {
		slideState = (byte) state;
	}

	public final boolean isSliding() {
		return slideSpeed != 0 & slideOffset != 0;
	}

	/**
	 * The offset moves before the state checks run. In state 1, the offsets go 6, 12, ..., 54, 60,
	 * which clamps to 55 and reverses, then back down to -5, where the state returns to 0. State 2
	 * stops at 30, the first step at or past 27. State 3 reverses until the offset reaches -6.
	 * State 0 resets the offset to 0 and the speed to 6.
	 */
	public final void drawSlide(Graphics g) {

		if (slideState != 0) {
			slideOffset += slideSpeed;
		}

		switch (slideState) {
		case 0:
			slideOffset = 0;
			slideState = 0;
			slideSpeed = 6;
			break;
		case 1:
			if ((slideOffset > 55 & slideSpeed > 0)) {
				slideOffset = 55;
				slideSpeed = -6;
			} else if ((slideOffset < 0 & slideSpeed < 0)) {
				slideState = 0;
			}
			break;
		case 2:
		case 3:

			if (slideOffset >= 27 & slideSpeed > 0 & slideState == 2) {
				slideSpeed = 0;
			} else if (slideOffset != 0 & slideState == 3) {
				slideSpeed = -6;
			}
			if (slideOffset <= -6 & slideSpeed < 0) {
				slideState = 0;
			}
			break;
		}
		int col = g.getColor();
		setColor(0x000000);
		g.fillRect(0, 0, 128, slideOffset);
		// A negative offset gives a negative height, which fillRect does not draw.
		g.fillRect(0, 110 - slideOffset, 128, slideOffset);
		setColor(col);
	}

	public int scrollY;

	public int scrollX;

	/**
	 * Tiles 20x20 cells from (scrollX, scrollY) across 128x110. Without an image it draws a
	 * checkerboard of c1 and c2. Each call moves the grid 2 px up and left. The 200-px wrap is 10
	 * cells, an even count, so the checker colours line up across the jump.
	 */
	public final void drawScrollingBackground(Graphics g, int c1, int c2, Image forgroundImage) {

		int y = scrollY, yc = 0;
		while (y < 110) {
			int x = scrollX, xc = 0;
			while (x < 128) {
				if (forgroundImage == null) {
					g.setColor(((xc + yc) & 0x1) == 0 ? c1 : c2);
					g.fillRect(x, y, 20, 20);
				} else {
					g.drawImage(forgroundImage, x, y, 0);
				}

				x += 20;
				xc++;
			}
			y += 20;
			yc++;
		}
		scrollX -= 2;
		scrollY -= 2;
		if (scrollX < -200) {
			scrollX += 200;
		}
		if (scrollY < -200) {
			scrollY += 200;
		}
	}

	/**
	 * Seconds counted by updateTimer. It returns to 0 after 1001.
	 */
	public int secondCount;
	public int tickAccum;
	public boolean timerEnabled;

	public final void resetTimer(boolean enabled) {

		secondCount = 0;
		tickAccum = 0;
		timerEnabled = enabled;
	}

	public final int updateTimer(int frameDelay) {
		// The & does not short-circuit, so tickAccum counts up even while the timer is disabled.
		// With frameDelay = 35, the condition first holds when tickAccum was 28 (28 * 35 + 35 =
		// 1015), so one second is counted every 29 calls.
		if (timerEnabled & tickAccum++ * frameDelay + frameDelay >= 1000) {
			debugLog("sec " + secondCount);// 计时器

			if (secondCount++ > 1000) {
				secondCount = 0;
			}
			tickAccum = 0;
		}
		return secondCount;
	}

	public int level = 1;

	public static String loadingText = "资源载入中", errorMessage;

	/**
	 * Records the error and switches to the error state (14).
	 */
	public static void showError(Exception e, String text) {
		// While the state is already 14, later errors are dropped, so errorMessage and prevState
		// keep the first failure.
		if (state != 14) {
			prevState = state;
			errorMessage = text + "出错提示" + e.toString();
			System.out.println(errorMessage);
			e.printStackTrace();
			state = 14;
		}
	}

	public RecordStore recordStore;

	public static void drawError() {
		if (state != 14) {
			return;
		}

		// Wraps the message to 128 px and draws it in red from y = 10, one lineHeight per line.
		String strs[] = wrapText(errorMessage, 128, false);
		for (int i = 0; i < strs.length; i++) {
			drawColoredString(strs[i], 0, 10 + i * (lineHeight), 0, 0xff0000);
		}

	}

	/**
	 * Bit 0 requests a save. saveRecords clears it after both success and failure.
	 */
	public byte saveRequested;

	public final static String statusMessages[] = { "正在保存", "保存成功", "保存失败", "读取成功", "数据出错" };

	public String statusText = statusMessages[0];

	public String records[][];

	public String separator = "|";

	/**
	 * Does nothing unless bit 0 of saveRequested is set. Array index i is stored as record ID i +
	 * 1, which getRecord probes. A missing ID is added, on the assumption that addRecord gives it
	 * the next ID, and an existing one is overwritten. loadRecords expects each string to end its
	 * fields with the separator.
	 */
	public final void saveRecords(String arecords[]) {
		if (saveRequested == 1) {

			try {
				recordStore = RecordStore.openRecordStore("rs_name", true);
				for (int i = 0; i < arecords.length; i++) {
					boolean hasRecord = false;
					try {
						recordStore.getRecord(i + 1);
						hasRecord = true;
					} catch (Exception ex) {
					}

					if (!hasRecord) {
						// addRecord
						recordStore.addRecord(arecords[i].getBytes(), 0, arecords[i].getBytes().length);
					} else {
						// setRecord
						recordStore.setRecord(i + 1, arecords[i].getBytes(), 0, arecords[i].getBytes().length);
					}
				}
				recordStore.closeRecordStore();
				debugLog("S vOk");

				statusText = statusMessages[1];
				// On failure, the store is also closed and the error state is entered through
				// showError.
				saveRequested &= ~ 1;
			} catch (Exception ex) {
				statusText = statusMessages[2];
				showError(ex, statusText);

				saveRequested &= ~ 1;
				try {
					recordStore.closeRecordStore();
				} catch (Exception ex2) {
				}

			}
		}
	}

	public static boolean hasSavedRecords() {
		try {
			// Opening with create set to true makes an empty store if none exists. Any exception
			// counts as no records.
			RecordStore rs = RecordStore.openRecordStore("rs_name", true);
			if (rs.getNumRecords() > 0) {
				rs.closeRecordStore();
				return true;
			} else
				rs.closeRecordStore();
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	public final String[][] loadRecords() {
		if (!hasSavedRecords()) {
			return null;
		}
		try {
			recordStore = RecordStore.openRecordStore("rs_name", false);
			int nmRcds = recordStore.getNumRecords();
			records = new String[nmRcds][];
			byte bRec[] = null;
			int index1 = 0;
			int index0 = 0;
			int filed = 0;
			String strRec = null;
			for (int i = 0; i < nmRcds; i++) {
				bRec = recordStore.getRecord(i + 1);
				strRec = new String(bRec);
				index1 = 0;
				index0 = 0;
				filed = 0;
				// Counts separators from index 1 on, giving one field per separator.
				while ((index1 = strRec.indexOf(separator, index1 + 1)) != -1) {
					filed++;
				}
				records[i] = new String[filed];
				// Takes the text before each separator, and text after the last separator is
				// dropped. Example: "3|10|" gives "3" and "10". An empty field stops the split and
				// leaves its slot and any later slots null.
				while ((index1 = strRec.indexOf(separator)) > 0) {
					String stm = strRec.substring(0, index1);
					filed = strRec.indexOf(separator);
					index0++;
					records[i][index0 - 1] = stm;
					strRec = strRec.substring(filed + 1);
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			showError(ex, "Lo D");
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex2) {
			}

		}
		// The result is also kept in records for getRecordInt. If an error occurs, it may be
		// partly filled.
		return records;
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the field is not a number.
	 */
	public final int getRecordInt(int recordIdx, int fieldIdx) {
		return parseInt(records[recordIdx][fieldIdx]);
	}

	public static int parseInt(String c) {
		return Integer.parseInt(c);
	}

	public final Counter newCounter() {
		return new Counter();
	}

	/** Wrapping menu cursor moved by key codes. */
	public static final class Counter {
		public int value;

		public final void reset() {
			value = 0;
		}

		public final void press(int keyCode, int limit, int step) {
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

		public static boolean isSelectKey(int k) {
			return (k == 5 | k == KEY_NUM5);
		}

		/**
		 * Example with limit 3 and step 1: moving up from 0 gives 3, and moving down from 3 gives
		 * 0.
		 */
		private void move(int direction, int limit, int step) {
			if (direction == 0) {
				value -= step;
				if (value < 0) {
					// Wraps in both directions between 0 and limit. limit is cast to byte, so it has
					// to fit in -128..127.
					value = (byte) (limit);
				}
			} else if (direction == 1) {
				value += step;
				if (value > (byte) (limit)) {
					value = 0;
				}

			}
		}

	}

	public void hideNotify() {
		// 8 is the paused state
		if (state != 8) {
			prevState = state;
			state = 8;
		}
	}

	public void showNotify() {
	}

	/**
	 * pendingKey holds a first press. secondKey is set when the same key is pressed again before
	 * tickPending clears it.
	 */
	public int pendingKey;

	public byte idleCounter;

	public int secondKey;

	/**
	 * Example: pressing 4 twice within the window leaves pendingKey 0 and secondKey 4. While
	 * secondKey is set, a new press becomes pending, and a further press clears everything if the
	 * pending key differs from secondKey.
	 */
	public final void handlePendingKey(int nKeyCode) {

		if (pendingKey == 0) {
			pendingKey = nKeyCode;
			idleCounter = 0;
			return;
		}

		if (secondKey == 0 & pendingKey == nKeyCode) {
			pendingKey = 0;
			secondKey = nKeyCode;
			return;
		}

		if ((secondKey != 0 & pendingKey != 0) & (pendingKey != secondKey)) {
			clearPending();
		}

	}

	public final void tickPending() {

		// idleCounter is tested before it increments, so a pending key is cleared on the fifth
		// loop frame, about 175 ms at the 35 ms frame delay. secondKey alone is never timed out
		// here.
		if ((pendingKey != 0) & (idleCounter++ >= 4)) {
			clearPending();
			System.out.println("updat reste");
		}
	}

	public final void clearPending() {

		pendingKey = 0;
		idleCounter = 0;
		secondKey = 0;
	}

	public final void start() {
		// Only one loop thread is started while thread is set. stop clears it, and the loop then
		// exits after its current frame, even when start has set running again.
		if (thread == null) {
			running = 1;
			thread = new Thread(this);
			debugLog("mainThreadRuning");
			thread.start();
		}
	}

	public final void stop() {
		running = 0;
		thread = null;
	}

	/**
	 * 1 while the loop should run. thread is static, so only one loop thread exists across
	 * instances.
	 */
	public byte running;
	public static Thread thread;

	/**
	 * The key value is passed to handleKey and then also used as the new state.
	 */
	public final void switchState(int key) {
		handleKey(key);
		System.out.println("b");
		setState(key);
	}

	public final void setStates(int key, int newstate) {
		handleKey(key);
		setState(newstate);
	}

	/**
	 * Overlap test for two boxes given as (left, top, right, bottom).
	 */
	public static boolean rectOverlap(int left1, int top1, int right1, int bottom1,
			int left2, int top2, int right2, int bottom2) {
		// Edges are inclusive, so boxes that only touch count as overlapping. Example: right1 = 10
		// and left2 = 10 overlap.
		if ((left2 > right1)) {
			return false;
		}
		if ((left1 > right2)) {
			return false;
		}
		if ((top2 > bottom1)) {
			return false;
		}
		if ((top1 > bottom2)) {
			return false;
		}

		return true;
	}

	public static boolean spritesCollide(Role sp1, Role sp2) {

		// A hidden or dead sprite on either side never collides.
		if (sp1.hidden | sp2.hidden | sp1.dead | sp2.dead) {
			return false;
		}

		// Tests sp1's attack box against sp2's body box for each sprite's current frame, as
		// offsets from its position. Both maps must have been loaded in mode 2, because otherwise
		// these arrays are null.
		return rectOverlap(sp1.map.attackBoxes[sp1.frameState[0]][0] +

				sp1.posX, sp1.map.attackBoxes[sp1.frameState[0]][1] +
				sp1.posY, sp1.map.attackBoxes[sp1.frameState[0]][2] +
				sp1.posX, sp1.map.attackBoxes[sp1.frameState[0]][3] +
				sp1.posY,
				sp2.map.bodyBoxes[sp2.frameState[0]][0] +
						sp2.posX, sp2.map.bodyBoxes[sp2.frameState[0]][1] +
						sp2.posY, sp2.map.bodyBoxes[sp2.frameState[0]][2] +
						sp2.posX, sp2.map.bodyBoxes[sp2.frameState[0]][3] +
						sp2.posY);

	}

	public static boolean rectsCollide(Role a, Role b) {
		if (a.hitDisabled | b.hitDisabled) {
			return false;
		}
		// Boxes are built as x, y, width, height from bodyOffsets, with the bottom at posY +
		// offset 1. Example: posX 50, offset 5 and width 10 give x = 35 when facing is 1, and x =
		// 45 otherwise.
		return rectIntersects(
				((a.facing) == 1 ? a.posX - a.bodyOffsets[0] - a.bodyOffsets[2]
						: a.posX + a.bodyOffsets[0] - a.bodyOffsets[2]),
				a.posY + a.bodyOffsets[1] - a.bodyOffsets[3],
				a.bodyOffsets[2], a.bodyOffsets[3],
				((b.facing) == 1 ? b.posX - b.bodyOffsets[0] - b.bodyOffsets[2]
						: b.posX + b.bodyOffsets[0] - b.bodyOffsets[2]),
				b.posY + b.bodyOffsets[1] - b.bodyOffsets[3],
				b.bodyOffsets[2], b.bodyOffsets[3]);
	}

	public static boolean rectIntersects(int x0, int y0, int w0, int h0,
			int x1, int y1, int w1, int h1) {

		// Also inclusive. Boxes at x 0 and x 10 with w0 10 intersect, since 10 > 10 is false.
		return !(
				(y1 + h1 < y0)
						| (y1 > (y0 + h0))
						| (x1 + w1 < x0)
						| (x1 > x0 + w0)
		);

	}

}
