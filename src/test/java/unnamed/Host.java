package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

/**
 * Runs the real MIDlet in MicroEmulator, headless, and presses its keys through the Engine.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen screen;

    private Host() {
    }

    /** Starts the MIDlet and waits until its data is loaded. */
    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "main.ThreeIdiotsMIDlet", "--propertiesjad", "src/main/jad/ThreeIdiots.jad"});
        waitFor(() -> GameScreen.instance != null && GameScreen.loadedData != null);
        screen = GameScreen.instance;
    }

    /** Presses and releases a key, a frame or more apart. */
    static void press(int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        Thread.sleep(120);
        screen.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void press5() throws InterruptedException {
        press(Canvas.KEY_NUM5);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
