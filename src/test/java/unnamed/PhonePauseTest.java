/*
 * Checks pauseApp and startApp in two places. At the menu, a pause leaves the screen waiting for
 * 5, so a DOWN press after resuming leaves the selection at 1 until 5 is pressed. Inside a running
 * race, the same pause enters the game's busy state with subState 0 and shows no prompt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import main.ThreeIdiotsMIDlet;

public class PhonePauseTest {
    @Test
    public void phonePauseAsksForFiveOutsideAGameAndPausesInside() throws Exception {
        Host.startToMenu(false);
        ThreeIdiotsMIDlet midlet = (ThreeIdiotsMIDlet) MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        Host.waitFor(() -> (Boolean) Host.get(Host.screen, "waitingForKey"));
        midlet.startApp();
        Host.press(Host.DOWN);
        assertEquals("keys wait for 5", 1, Host.get(MenuScreen.class, "selection"));
        Host.press5();
        assertFalse((Boolean) Host.get(Host.screen, "waitingForKey"));

        Host.openGame("Rancho Run");
        Host.driveRace();
        midlet.pauseApp();
        Host.waitFor(() -> GameApp.busy && GameApp.subState == 0);
        midlet.startApp();
        Thread.sleep(300);
        assertFalse("the pause menu shows, no prompt", (Boolean) Host.get(Host.screen, "waitingForKey"));
    }
}
