import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator, in this JVM, and drives its canvas. */
public class Game {
    public static MainMidlet midlet;
    public static MainCanvas canvas;
    /** Where the record stores live: "memory" is new with each start, "file" lasts. */
    public static String rms = "memory";

    public static void start() {
        Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "MainMidlet"});
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = (MainCanvas) midlet.gameCanvas;
        awaitState(1);
    }

    /** Waits until a transition has loaded and the canvas is in the given state. */
    public static void awaitState(int state) {
        await(() -> canvas.loaded && GameCanvas.getState() == state);
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds the loop: from here on the test runs the frames with step. */
    public static void hold() {
        canvas.stopThread();
        sleep(100);
    }

    /** Runs frames as the loop does, painting each into an image. */
    public static Image step(int frames) {
        Image image = Image.createImage(GameCanvas.GCW, GameCanvas.GCH);
        for (int i = 0; i < frames; i++) {
            canvas.tickTimer(canvas.frameDelay);
            if (canvas.loaded) {
                canvas.checkIdleTimeout();
                canvas.updateGame();
            }
            canvas.update();
            canvas.paint(image.getGraphics());
            sleep(1);
        }
        return image;
    }

    /** Runs frames until the condition holds. */
    public static void stepUntil(BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            step(1);
        }
        assertTrue("never happened", condition.getAsBoolean());
    }

    /** Starts the fight of a stage, with the loop held. */
    public static void fight(int stage) {
        Role.stage = stage;
        canvas.startTransition(3, false);
        stepUntil(() -> canvas.loaded && GameCanvas.getState() == 3);
    }

    /** Presses and releases a device key on the canvas. */
    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Paints one frame into an image while the loop is held. */
    public static Image frame() {
        canvas.stopThread();
        sleep(100);
        Image image = Image.createImage(GameCanvas.GCW, GameCanvas.GCH);
        canvas.paint(image.getGraphics());
        canvas.startThread();
        return image;
    }

    /** Counts the pixels near a colour (RGB) in a band of rows; text is drawn smoothed. */
    public static int count(Image image, int rgb, int top, int bottom) {
        int[] pixels = new int[GameCanvas.GCW * (bottom - top)];
        image.getRGB(pixels, 0, GameCanvas.GCW, 0, top, GameCanvas.GCW, bottom - top);
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            int off = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                off = Math.max(off, Math.abs((pixels[i] >> shift & 255) - (rgb >> shift & 255)));
            }
            if (off < 64) {
                n++;
            }
        }
        return n;
    }
}
