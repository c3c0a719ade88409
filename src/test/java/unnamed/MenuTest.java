/*
 * Walks the main menu of the real MIDlet, started with sound on, by keys alone. It covers the
 * sound toggle and its struck-out label, the help list and one scrolled topic, the shorter help
 * list when Rancho Run's property is 0, About, the game list, and the exit prompt. Each step is
 * checked through menuState, private fields read by Host.get, and the sound engine. The final Yes
 * ends the MIDlet, so nothing can follow it in this test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import main.ThreeIdiotsMIDlet;

public class MenuTest {
    @Test
    public void mainMenuByKeys() throws Exception {
        Host.startToMenu(true);
        assertTrue(SoundManager.enabled && SoundManager.engine.isPlaying(0));

        // Sound: toggled off, then on again
        Host.press(Host.DOWN);
        Host.press5();
        // The toggle is checked only after the cursor's slide has finished.
        Host.waitFor(() -> !GameHud.cursorSliding);
        assertFalse(SoundManager.enabled || SoundManager.engine.isPlaying(-1));
        assertTrue("\"on\" is struck out", GameHud.soundStruckOut);
        Host.press5();
        Host.waitFor(() -> !GameHud.cursorSliding && SoundManager.enabled);
        assertFalse(GameHud.soundStruckOut);
        Host.waitFor(() -> SoundManager.engine.isPlaying(0));

        // Help: the three topics, one opened, scrolled down and up, back to the list and the menu
        Host.press(Host.DOWN);
        Host.press5();
        Host.waitFor(() -> MenuScreen.menuState == 3 && !GameHud.cursorSliding);
        State menu = State.machine.slots[2];
        Host.press(Host.DOWN);
        Host.press5();
        // subState 2 is an opened topic; the second topic's text is string 79.
        assertEquals(2, Host.get(menu, "subState"));
        assertEquals(GameScreen.strings.getString(79), Host.get(menu, "message"));
        ScrollText text = GameScreen.instance.panel;
        assertTrue("the down arrow shows more text", (Boolean) Host.get(text, "showDownArrow"));
        Host.press(Host.DOWN, 2);
        // Scrolling down makes scrollOffset negative, and two presses up bring it back to exactly
        // 0.
        assertTrue(text.scrollOffset < 0 && (Boolean) Host.get(text, "showUpArrow"));
        Host.press(Host.UP, 2);
        assertEquals(0, text.scrollOffset);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, Host.get(menu, "subState"));
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, MenuScreen.menuState);

        // With Rancho Run left out of the JAD the list holds two topics, each its own game's
        String racing = ThreeIdiotsMIDlet.racingProperty;
        // The test expects the help list to be rebuilt from the property each time it opens, so
        // setting it here changes the next opening; the old value is restored afterwards.
        ThreeIdiotsMIDlet.racingProperty = "0";
        Host.press5();
        Host.waitFor(() -> MenuScreen.menuState == 3 && !GameHud.cursorSliding);
        Host.press(Host.DOWN, 2);
        assertEquals("the cursor wraps after the second", 1, Host.get(menu, "selection"));
        Host.press(Host.DOWN);
        Host.press5();
        assertEquals("C.I.T's help", GameScreen.strings.getString(77), Host.get(menu, "message"));
        Host.press(Host.SOFT_RIGHT, 2);
        ThreeIdiotsMIDlet.racingProperty = racing;
        assertEquals(0, MenuScreen.menuState);

        // About
        Host.press(Host.DOWN);
        Host.press5();
        Host.waitFor(() -> MenuScreen.menuState == 4);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, MenuScreen.menuState);

        // Play lists the games; Back returns
        Host.press(Host.DOWN);
        Host.press5();
        Host.waitFor(() -> MenuScreen.menuState == 6);
        assertEquals(3, ((String[]) Host.get(menu, "menuItems")).length);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, MenuScreen.menuState);

        // Exit asks: No returns to the menu, Yes ends the MIDlet
        Host.press(Host.SOFT_RIGHT);
        assertEquals(5, MenuScreen.menuState);
        Host.waitFor(() -> !GameHud.dialogActive);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, MenuScreen.menuState);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(() -> !GameHud.dialogActive);
        // Host.press would wait for pressedKeys to clear, which no frame does once the loop has
        // stopped.
        Host.screen.keyPressed(Host.SOFT_LEFT); // Yes: the loop ends and takes no more keys
        Host.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ThreeIdiotsMIDlet));
    }
}
