/*
 * Starts the game to its main menu with sound off, then switches the emulated display to landscape
 * and back. It checks the screen's wrongSize and waitingForKey fields and the menu selection as
 * DOWN and 5 are pressed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class StartTest {
    private static void resize(int width, int height) {
        Rectangle area = new Rectangle();
        area.width = width;
        area.height = height;
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(area);
        // Tells the running MIDlet's display that its size changed, so the shown screen is told
        // about the new rectangle.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    @Test
    public void startsThroughSplashAndSoundPromptToTheMainMenu() throws Exception {
        Host.startToMenu(false);
        assertEquals(2, GameHud.musicScreen);
        assertTrue("sound is off: the menu strikes out \"on\"", GameHud.soundStruckOut && !SoundManager.enabled);

        // Landscape shows the portrait message and pauses; back at 240 wide, 5 resumes
        resize(320, 240);
        Host.waitFor(() -> (Boolean) Host.get(Host.screen, "wrongSize"));
        Host.press(Host.DOWN);
        assertEquals(1, Host.get(MenuScreen.class, "selection"));
        resize(240, 320);
        Host.waitFor(() -> !(Boolean) Host.get(Host.screen, "wrongSize"));
        Host.press5();
        // After 5 the screen no longer waits for a key, so the next DOWN moves the selection from
        // 1 to 2.
        assertFalse((Boolean) Host.get(Host.screen, "waitingForKey"));
        Host.press(Host.DOWN);
        assertEquals(2, Host.get(MenuScreen.class, "selection"));
    }
}
