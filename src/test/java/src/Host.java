package src;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host and drives it through the host's display. */
final class Host {

    static Midlet midlet;
    static PuzzleCanvas canvas;

    /** Starts the Midlet with these JAD attributes, its HTTP going through a proxy on 127.0.0.1:proxyPort. */
    static void start(String jad, int proxyPort) throws Exception {
        // Set before the Midlet starts, so that its HTTP connections use them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        // Headless reads the JAD attributes from a file.
        File file = File.createTempFile("puzzle", ".jad");
        Files.write(file.toPath(), jad.getBytes("UTF-8"));
        // The tests read Midlet's statics directly, so the Midlet has to come from the tests' own
        // class loader.
        Headless.main(new String[] {"--device", "device/puzzle.xml", "--propertiesjad", file.getPath(),
                "--usesystemclassloader", "src.Midlet"});
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        // Waits up to 5 s for startApp to set the canvas.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        canvas = (PuzzleCanvas) Display.getDisplay(midlet).getCurrent();
    }

    static void key(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        settle();
    }

    static void tap(int x, int y) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().pointerPressed(x, y);
        settle();
    }

    /** Waits until the host has handled the events sent before. */
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the task after the events already queued.
        Display.getDisplay(midlet).callSerially(done::countDown);
        // Gives up silently after 5 s.
        done.await(5, TimeUnit.SECONDS);
    }

    /** The pixel at (x, y) of the screen as the canvas paints it, as 0xRRGGBB. */
    static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha.
        return rgb[0] & 0xFFFFFF;
    }

    static Image screen() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Paints into an image of its own, so the device's screen is not read.
        canvas.paint(image.getGraphics());
        return image;
    }

    /** A private field of the canvas. */
    static Field field(String name) throws Exception {
        Field field = PuzzleCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static int get(String name) throws Exception {
        // Number covers int fields and any other numeric type.
        return ((Number) field(name).get(canvas)).intValue();
    }
}
