package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashAndSoundPromptToTheMainMenu() throws Exception {
        Host.startToMenu(false);
        assertEquals(2, GameHud.scrollOffset);
        assertTrue("sound is off: the menu strikes out \"on\"", GameHud.dialogBusy && !SoundManager.enabled);
    }
}
