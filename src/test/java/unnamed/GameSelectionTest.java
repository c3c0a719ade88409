/*
 * Checks the game selection in the running MIDlet. The first test shows that a saved level brings
 * up the continue prompt and that No resets that level. The second test shows that the list of
 * games follows the three JAD property fields, which it sets directly and then restores.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import main.ThreeIdiotsMIDlet;

public class GameSelectionTest {
    @Test
    public void continuePromptKeepsOrRestartsTheSavedLevel() throws Exception {
        Host.startToMenu(false);
        // A nonzero saved level for C.I.T, the third entry, makes choosing that game ask whether
        // to continue.
        GameHud.triviaScore = 2;
        GameHud.saveScores();
        Host.press5();
        Host.waitFor(() -> MenuScreen.menuState == 6);
        // Two downs move the cursor from Rancho Run to C.I.T.
        Host.press(Host.DOWN, 2);
        Host.press5();
        assertEquals("a saved level asks whether to continue", 8, MenuScreen.menuState);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(() -> GameHud.musicScreen == 1 && GameApp.mode == 1);
        // Overwriting the field before loading proves that the 0 comes from the stored record.
        GameHud.triviaScore = 5;
        GameHud.loadScores();
        assertEquals("No starts at level 1 and saves it", 0, GameHud.triviaScore);
    }

    @Test
    public void gameListFollowsTheJadProperties() throws Exception {
        MenuScreen menu = new MenuScreen();
        Method load = MenuScreen.class.getDeclaredMethod("loadMenuItems");
        load.setAccessible(true);
        String[] saved = {ThreeIdiotsMIDlet.racingProperty, ThreeIdiotsMIDlet.actionProperty, ThreeIdiotsMIDlet.triviaProperty};
        try {
            // With all three unset, the list falls back to every game.
            ThreeIdiotsMIDlet.racingProperty = ThreeIdiotsMIDlet.actionProperty = ThreeIdiotsMIDlet.triviaProperty = null;
            load.invoke(menu);
            assertArrayEquals("none set lists all three", new String[] {"Rancho Run", "Love Phool", "C.I.T"}, (String[]) Host.get(menu, "menuItems"));
            // Once one property is set, the test expects any game whose property is unset or 0 to
            // be dropped, so only C.I.T stays.
            ThreeIdiotsMIDlet.triviaProperty = "1";
            ThreeIdiotsMIDlet.racingProperty = "0";
            load.invoke(menu);
            assertArrayEquals(new String[] {"C.I.T"}, (String[]) Host.get(menu, "menuItems"));
        } finally {
            ThreeIdiotsMIDlet.racingProperty = saved[0];
            ThreeIdiotsMIDlet.actionProperty = saved[1];
            ThreeIdiotsMIDlet.triviaProperty = saved[2];
        }
    }
}
