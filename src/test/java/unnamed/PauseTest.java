/*
 * Drives a race's pause menu by keys: Resume, the sound toggle, Help, Restart and Main menu. After
 * each step it checks GameApp's busy, ready and subState flags and the sound state, then pauses
 * and resumes Love Phool the same way. The helper opens the menu with the left soft key and picks
 * an item by counting downs from the top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


public class PauseTest {
    private static void pauseMenuItem(int item) throws Exception {
        Host.press(Host.SOFT_LEFT);
        // The menu must open at its list, subState 0, with busy set.
        assertTrue(GameApp.busy && GameApp.subState == 0);
        Host.press(Host.DOWN, item);
        Host.press5();
    }

    @Test
    public void pauseMenuByKeys() throws Exception {
        Host.startToMenu(true);
        Host.openGame("Rancho Run");
        Host.driveRace();

        pauseMenuItem(0);
        assertFalse("Resume", GameApp.busy || GameApp.ready);

        // Item 2 is the sound toggle; pressing 5 again with the cursor still on it turns sound
        // back on.
        pauseMenuItem(2);
        assertTrue("Sound off", GameHud.soundStruckOut && !SoundManager.enabled && !SoundManager.engine.isPlaying(-1));
        Host.press5();
        assertTrue("Sound on", !GameHud.soundStruckOut && SoundManager.enabled);

        // Help sits just below the sound item; it shows string 78 in subState 4.
        Host.press(Host.DOWN);
        Host.press5();
        assertEquals("Help", 4, GameApp.subState);
        assertEquals(GameScreen.strings.getString(78), Host.get(State.machine.slots[1], "statusText"));
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, GameApp.subState);

        // Two ups from Help reach Restart, item 1, which first asks in subState 7; the left soft
        // key is Yes.
        Host.press(Host.UP, 2);
        Host.press5();
        assertEquals("Restart asks", 7, GameApp.subState);
        Host.waitFor(() -> !GameHud.dialogActive);
        Host.press(Host.SOFT_LEFT);
        assertTrue("the level restarts with its intro", !GameApp.busy && GameHud.panelVisible && GameHud.panelIndex == 0);
        Host.driveRace();

        pauseMenuItem(4);
        assertEquals("Main menu asks", 6, GameApp.subState);
        Host.waitFor(() -> !GameHud.dialogActive);
        // Confirming Main menu lands on the game selection, menuState 6, rather than the top menu.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(() -> GameHud.musicScreen == 2 && MenuScreen.menuState == 6);

        // Love Phool pauses and resumes the same way
        Host.press(Host.DOWN);
        Host.press5();
        Host.waitFor(() -> GameHud.musicScreen == 1 && GameHud.panelVisible);
        GameScene scene = (GameScene) Host.get(State.machine.slots[1], "actionScene");
        // Up to six presses page through the intro panels until play, state 1, begins.
        for (int i = 0; i < 6 && (GameHud.panelVisible || scene.state != 1); i++) {
            Host.press5();
        }
        pauseMenuItem(0);
        assertTrue(!GameApp.busy && !GameApp.ready && scene.state == 1);
    }
}
