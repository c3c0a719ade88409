package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

/**
 * Runs the real MIDlet in MicroEmulator, headless, and presses its keys through the Engine.
 */
final class Host {
    /**
     * Negative codes as passed to the screen's keyPressed; number keys use Canvas's positive
     * KEY_NUM codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen screen;

    private Host() {
    }

    /** Starts the MIDlet and waits until its data is loaded. */
    static void start() throws Exception {
        // The record store is kept in memory, not on disk.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "main.ThreeIdiotsMIDlet", "--propertiesjad", "src/main/jad/ThreeIdiots.jad"});
        // Tests read text through GameScreen.strings, so both must be set before going on.
        waitFor(() -> GameScreen.instance != null && GameScreen.strings != null);
        screen = GameScreen.instance;
    }

    /** Starts the MIDlet and goes by keys through the splash and the sound prompt to the main menu. */
    static void startToMenu(boolean sound) throws Exception {
        start();
        State splash = State.machine.slots[0];
        waitFor(() -> (Integer) get(splash, "phase") == 2);
        // Soft left turns sound on at the prompt, soft right leaves it off.
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor(() -> (Boolean) get(splash, "animationDone"));
        press5();
        waitFor(() -> GameHud.musicScreen == 2 && MenuScreen.menuState == 0 && !GameHud.dialogActive);
    }

    /** From the main menu: Play, then the game of that name in the game selection. */
    static void openGame(String name) throws Exception {
        press5();
        waitFor(() -> MenuScreen.menuState == 6);
        String[] games = {"Rancho Run", "Love Phool", "C.I.T"};
        // Counts DOWN presses by the game's place in the full list; a name not in it runs past the
        // end and throws.
        for (int i = 0; !games[i].equals(name); i++) {
            press(DOWN);
        }
        press5();
        waitFor(() -> GameHud.musicScreen == 1 && GameHud.panelVisible);
    }

    /** Pages through the race's level-intro panels and its controls until the car is driven. */
    static void driveRace() throws Exception {
        GameHud hud = ((GameApp) State.machine.slots[1]).hud;
        // At most 8 presses, so a race that never starts fails below instead of hanging.
        for (int i = 0; i < 8 && (GameHud.panelVisible || hud.raceState != 0); i++) {
            press5();
        }
        if (GameHud.panelVisible || hud.raceState != 0 || GameApp.ready) {
            throw new AssertionError("the race did not start");
        }
    }

    /** Presses and releases a key: each is taken by a frame of its own, and a frame handles it. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        // The key is released only after a frame has taken the press, so press and release are
        // never handled in one frame.
        waitFor(() -> (Integer) get(screen, "pressedKeys") == 0);
        screen.keyReleased(keyCode);
        waitFor(() -> (Integer) get(screen, "releasedKeys") == 0);
        // Gives the frame that handles the key time to act before the next press.
        Thread.sleep(80);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void press5() throws Exception {
        press(Canvas.KEY_NUM5);
    }

    /** A private field of the game's, read as the test's window on its state. */
    static Object get(Object owner, String name) throws Exception {
        // A Class reads a static field, anything else an instance field; superclasses are
        // searched, and a name found nowhere ends in a NullPointerException past Object.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 20 seconds in all, polled every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
