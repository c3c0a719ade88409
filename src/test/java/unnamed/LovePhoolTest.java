/*
 * Drives the throwing game through keys and reflection. Test a plays level 1 for real. Tests b to
 * d take the scene off the frame loop with frozen, set private fields by name and call update and
 * handleKey themselves. The helpers scene, get, num and set all reach the scene held in the state
 * machine's slot 1. scene starts the MIDlet and opens Love Phool only when no test has done so
 * yet, so a later test can also run alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Love Phool, the throwing game (GameScene), in the real MIDlet; the tests share one run, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LovePhoolTest {

    @Test
    public void a_playsLevelOneByKeysToItsResultAndSavesTheLevel() throws Exception {
        Host.startToMenu(false);
        Host.openGame("Love Phool");
        GameScene s = scene();
        // actionLevel 0 is level 1; its panel pages are 0 and 1 before play and 2 after the
        // result.
        assertTrue("level 1's intro, first page", GameHud.actionLevel == 0 && GameHud.panelIndex == 0);
        Host.press5();
        Host.waitFor(() -> GameHud.panelIndex == 1);
        Host.press5();
        Host.waitFor(() -> !GameHud.panelVisible);
        assertEquals("then level 1's first-intro message (string 93)", 4, s.state);
        set("power", 90); // a shortcut: a hit or two on her fills the meter
        Thread.sleep(1000); // reading the message costs no play time
        Host.press5();
        Host.waitFor(() -> s.state == 1);
        // timeLeft counts down in milliseconds from the level's limit, so being within 500 ms of
        // it shows the clock began only with state 1.
        assertTrue("the clock starts with play", num("timeLeft") > GameTables.timeLimits[0] - 500);
        // Each pass waits for a settled moment: either the result, or play with no ball in flight.
        // A throw is made only when nothing is pending, the target is action 0 (her, by test b)
        // and the round has run past 700 ms. The throw aims at the current lane with key KEY_NUM1
        // + lane, which is code 17 + lane.
        while (s.state != 3) {
            Host.waitFor(() -> s.state == 3 || s.state == 1 && !(Boolean) get("attacking"));
            long round = num("phaseTimer");
            if (s.state == 1 && num("action") == 0 && num("pendingKey") == -1 && round > 700) {
                Host.press(Canvas.KEY_NUM1 + (int) num("lane"));
                TileMap thrower = (TileMap) get("animator");
                Host.waitFor(() -> thrower.state.paused); // the throw's release frame: the ball flies
                Host.waitFor(() -> !(Boolean) get("attacking")); // and lands
            }
            // The one-element array lets the lambda keep the last phaseTimer it saw; the wait ends
            // on any rise between polls, meaning a later frame has run, or on the result.
            long[] last = {round};
            Host.waitFor(() -> {
                long now = num("phaseTimer");
                boolean next = now > last[0];
                last[0] = now;
                return next || s.state == 3;
            });
        }
        assertEquals("a full love meter passes the level", 2, num("outcome"));
        assertTrue("with level 1's last page", GameHud.panelVisible && GameHud.panelIndex == 2);
        Host.press5();
        Host.waitFor(() -> !GameHud.panelVisible);
        // Score is 10 per whole second left, minus 50 per miss, plus 100 per hit. For example,
        // 42500 ms left, 1 miss and 2 hits give 420 - 50 + 200 = 570.
        Host.waitFor(() -> num("score") == num("timeLeft") / 1000 * 10 - num("missCount") * 50 + num("hitCount") * 100);
        Host.press5();
        Host.waitFor(() -> GameHud.panelVisible && GameHud.actionLevel == 1);
        assertEquals("level 2's intro", 0, GameHud.panelIndex);
        assertEquals(1, GameHud.actionScore);
        // After skipping 8 bytes, the next four bytes, read as a big-endian int, must be 1: the
        // index of level 2.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Engine.loadRecord()));
        saved.skipBytes(8);
        assertEquals("the level is saved", 1, saved.readInt());
    }

    @Test
    public void b_aHitAppliesItsTargetsEffect() throws Exception {
        // frozen stops the game's own frames, so only the update calls below change the scene.
        GameScene s = frozen();
        // action, power, ammo, time (ms) -> power, ammo, time, outcome
        int[][] hits = {
            {0, 50, 3, 60000, 60, 3, 60000, 0}, // her: power up
            {1, 50, 3, 60000, 30, 3, 60000, 0}, // the Virus: power down
            {1, 10, 3, 60000, 0, 3, 60000, 0}, // ... not below 0
            {2, 50, 3, 60000, 50, 0, 60000, 0}, // the warden: ammo lost
            {3, 50, 3, 60000, 50, 6, 60000, 0}, // the seller: ammo full
            {4, 50, 3, 60000, 50, 3, 55000, 0}, // 5 s less
            {5, 50, 3, 60000, 50, 3, 65000, 0}, // 5 s more
            {0, 95, 3, 60000, 105, 3, 60000, 2}, // power reaching 100 passes
            {4, 50, 3, 4000, 50, 3, -1000, 1}, // no time left: game over
        };
        // Each row is tried with codes 17 to 22 (digits 1 to 6) against lane 4, and only code 21
        // hits. For example, row {0, 95, ...} hits her: power goes from 95 to 105, reaching 100,
        // so outcome is 2 and state is 3. Every miss must leave power, ammo, time and outcome as
        // set.
        for (int[] h : hits) {
            for (int key = 17; key <= 22; key++) {
                boolean hit = key == 17 + 4; // key 5, at the target in lane 5
                GameHud.actionLevel = 0;
                // State 2 with pendingKey set is where update settles the throw; every row starts
                // from a cleared outcome.
                s.state = 2;
                set("outcome", (byte) 0);
                set("lane", 4);
                set("pendingKey", key);
                set("action", h[0]);
                set("power", h[1]);
                set("ammo", h[2]);
                set("timeLeft", (long) h[3]);
                s.update();
                String what = "action " + h[0] + (hit ? " hit" : " missed, key " + key);
                assertEquals(what, hit ? h[4] : h[1], num("power"));
                assertEquals(what, hit ? h[5] : h[2], num("ammo"));
                assertEquals(what, hit ? h[6] : h[3], num("timeLeft"));
                assertEquals(what, hit ? h[7] : 0, num("outcome"));
                // Only a hit that ends the level moves to the result state 3; every other case
                // returns to 0.
                assertEquals(what, hit && h[7] != 0 ? 3 : 0, s.state);
            }
        }
    }

    @Test
    public void c_aThrowCostsAmmoThatGrowsBackByLevel() throws Exception {
        GameScene s = frozen();
        GameHud.actionLevel = 0;
        newRound(s, 2);
        s.handleKey(17);
        // A 20 ms frame is enough for the throw to start and to spend its ammo.
        elapse(s, 20);
        assertTrue("key 1 throws", (Boolean) get("attacking"));
        assertEquals("a throw costs one", 1, num("ammo"));
        set("attacking", false); // the ball has landed
        s.handleKey(19);
        elapse(s, 20);
        assertEquals("one throw a round: key 3 neither throws", 1, num("ammo"));
        assertEquals("nor moves the throw", 17, num("pendingKey"));
        // With 0 ammo, key 2 is refused outright, so pendingKey stays -1.
        newRound(s, 0);
        s.handleKey(18);
        elapse(s, 20);
        assertEquals("no ammo, no throw", -1, num("pendingKey"));

        // For each of the five levels, a frame 300 ms short of the level's regen period gives
        // nothing. A second frame of 600 ms brings the total to period + 300 and adds one.
        // newRound clears regenTicks first, so earlier frames do not count.
        for (int level = 0; level < 5; level++) {
            GameHud.actionLevel = (byte) level;
            int every = GameTables.ammoRegenMillis[level];
            newRound(s, 3);
            elapse(s, every - 300);
            assertEquals("level " + (level + 1) + ": not yet", 3, num("ammo"));
            elapse(s, 600);
            assertEquals("level " + (level + 1) + ": one back", 4, num("ammo"));
            // Starting at 6, a full period plus 300 ms still leaves 6, so the test expects ammo to
            // be capped there.
            newRound(s, 6);
            elapse(s, every + 300);
            assertEquals("6 at most", 6, num("ammo"));
        }
    }

    @Test
    public void d_theLevelEnds_timeOutYesReplaysNoLeaves_level5EndsAllDone() throws Exception {
        GameScene s = frozen();
        GameHud.actionLevel = 0;
        GameHud.panelVisible = false;
        s.state = 0;
        set("timeLeft", 300L);
        // Mode 3 hands the scene back to the game's own frames, which spend the 300 ms left and
        // reach the result without the test calling update.
        GameApp.mode = 3;
        Host.waitFor(() -> s.state == 3);
        assertEquals("the time bar ran out: game over, try again?", 1, num("outcome"));
        // The left soft key answers Yes to the retry question.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(() -> s.state == 1);
        assertTrue("Yes replays level 1 from a full time bar",
                GameHud.actionLevel == 0 && num("timeLeft") > 130000 && num("power") == 25 && num("ammo") == 6);

        // Frozen again for a second time-out, this time answered No with the right soft key, which
        // leaves for the game selection.
        frozen();
        set("timeLeft", 300L);
        GameApp.mode = 3;
        Host.waitFor(() -> s.state == 3);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(() -> activeSlot() == 2 && MenuScreen.menuState == 6);

        Host.press5(); // Love Phool again, from the game selection
        // Reopening the game may or may not ask to continue, depending on the level saved so far,
        // so both paths are accepted.
        Host.waitFor(() -> MenuScreen.menuState == 8 || activeSlot() == 1);
        if (MenuScreen.menuState == 8) {
            Host.press(Host.SOFT_LEFT); // go on at the saved level
        }
        Host.waitFor(() -> activeSlot() == 1 && GameHud.panelVisible);
        // Fakes a passed level 5: actionLevel 4 is the last level and outcome 2 is a pass. One key
        // then leads to state 5 and the next key back to the game selection.
        frozen();
        GameHud.actionLevel = 4;
        GameHud.panelVisible = false;
        s.state = 3;
        set("outcome", (byte) 2);
        GameApp.mode = 3;
        Host.press5();
        Host.waitFor(() -> s.state == 5);
        Host.press5();
        Host.waitFor(() -> activeSlot() == 2 && MenuScreen.menuState == 6);
    }

    /**
     * Starts the MIDlet and opens Love Phool only when Host has no screen yet, so every helper
     * works whichever test runs first.
     */
    private static GameScene scene() throws Exception {
        if (Host.screen == null) {
            Host.startToMenu(false);
            Host.openGame("Love Phool");
        }
        return (GameScene) Host.get(State.machine.slots[1], "actionScene");
    }

    /** Takes the scene off the game's frames (the test runs them) and lets the frame in progress end. */
    private static GameScene frozen() throws Exception {
        GameScene s = scene();
        GameApp.mode = 0;
        GameApp.ready = false;
        // Two changes of the machine's deadline are awaited, so a frame that began before mode and
        // ready were cleared has surely ended.
        for (int i = 0; i < 2; i++) {
            Object deadline = Host.get(State.machine, "deadline");
            Host.waitFor(() -> !deadline.equals(Host.get(State.machine, "deadline")));
        }
        return s;
    }

    private static void newRound(GameScene s, int ammo) throws Exception {
        // Puts the scene in play with the given ammo, no throw pending or in flight, and ample
        // phase and level time.
        s.state = 1;
        set("ammo", ammo);
        set("regenTicks", 0);
        set("phaseTimer", 100000L);
        set("timeLeft", 100000L);
        set("pendingKey", -1);
        set("hitRegistered", false);
        set("attacking", false);
    }

    /** One frame of play that took ms (its drawing clears repaintNeeded). */
    private static void elapse(GameScene s, int ms) throws Exception {
        // Backdating FrameTimer.lastTime by ms makes the next update measure a frame of ms without
        // waiting for it.
        Field last = FrameTimer.class.getDeclaredField("lastTime");
        last.setAccessible(true);
        last.setLong(GameHud.frameTimer, System.currentTimeMillis() - ms);
        s.update();
        set("throwRequested", false);
    }

    private static int activeSlot() throws Exception {
        return (Integer) Host.get(State.machine, "activeSlot");
    }

    private static Object get(String name) throws Exception {
        return Host.get(scene(), name);
    }

    /**
     * Any numeric field, from byte to long, is widened to long so the assertions compare like with
     * like.
     */
    private static long num(String name) throws Exception {
        return ((Number) get(name)).longValue();
    }

    private static void set(String name, Object value) throws Exception {
        // The field is set by reflection without conversion, so the value must be the field's
        // exact boxed type: 300L for a long, (byte) 0 for a byte.
        Field field = GameScene.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(scene(), value);
    }
}
