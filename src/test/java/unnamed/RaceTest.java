/*
 * Plays Rancho Run on one MIDlet opened once, with tests run in name order, each going on from the
 * race state the last one left. race and hud hold the race screen and HUD of the game in slot 1.
 * get and set reach RaceScreen's private fields by reflection, so a test can clear the road, set
 * the fuel or place a can, hole or car at the player, then wait for the game to react. hold keeps
 * a key down until a condition holds; driveOverTheFinish and fuelOut build on it to reach a
 * level's end or its game-over dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rancho Run. One MIDlet for the class: the tests run in name order, each from where the last left the race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static RaceScreen race;
    static GameHud hud;

    @BeforeClass
    public static void openRace() throws Exception {
        Host.startToMenu(false);
        Host.openGame("Rancho Run");
        GameApp app = (GameApp) State.machine.slots[1];
        race = app.raceScreen;
        hud = app.hud;
    }

    static int get(String field) throws Exception {
        // Casts to Integer, so it reads only int fields.
        return (Integer) Host.get(race, field);
    }

    static void set(String field, Object value) throws Exception {
        Field f = RaceScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(race, value);
    }

    /** Holds a key (the Engine sees a press, then a release) until the condition holds. */
    static void hold(int keyCode, Callable<Boolean> until) throws Exception {
        Host.screen.keyPressed(keyCode);
        try {
            Host.waitFor(until);
        } finally {
            // The key is released even when the wait fails, so a later test does not start with it
            // held.
            Host.screen.keyReleased(keyCode);
        }
        // Gives the game time to handle the release before the next step.
        Thread.sleep(150);
    }

    /** Presses 5 through the level-intro pages (and the controls page) until the car drives. */
    static void startDriving() throws Exception {
        while (GameHud.panelVisible || hud.raceState == 11) {
            Host.press5();
        }
        // raceState 0 with ready false is the car driving.
        Host.waitFor(() -> hud.raceState == 0 && !GameApp.ready);
    }

    /** No holes, no cars: the finish can't be missed by a crash. */
    static void clearRoad() throws Exception {
        for (Obstacle hazard : (Obstacle[]) Host.get(race, "hazards")) {
            hazard.active = false;
        }
        set("enemyCount", 0);
        race.clearLanes();
    }

    /** Skips to near the finish (a level takes ~50 s at top speed here) and holds 2 across the line. */
    static void driveOverTheFinish() throws Exception {
        clearRoad();
        set("distance", get("finishDistance") - 600);
        hold(Canvas.KEY_NUM2, () -> hud.raceState != 0);
    }

    static void fuelOut() throws Exception {
        set("fuel", 1);
        set("fuelTimer", 1);
        Host.waitFor(() -> hud.raceState == 5 && !GameHud.dialogActive);
    }

    @Test
    public void a_drivesLevelOneToTheFinishByKeys() throws Exception {
        assertEquals("the saved level", 0, hud.raceLevel);
        Host.press5();
        // 5 turns the intro to page 1, then to the controls page (state 11), then starts the
        // drive.
        assertEquals(1, GameHud.panelIndex);
        Host.press5();
        Host.waitFor(() -> hud.raceState == 11);
        Host.press5();
        Host.waitFor(() -> hud.raceState == 0 && !GameApp.ready);
        clearRoad(); // a random crash would upset the speed and steering checks

        int distance = get("distance");
        int gauge = get("gaugeY");
        // UP accelerates until speed reaches 14, then the check after 300 ms shows it stays there.
        hold(Host.UP, () -> race.player.speed == 14);
        Thread.sleep(300);
        assertEquals("top speed", 14, race.player.speed);
        assertTrue("the road scrolls", get("distance") > distance + 14);

        // 4 steers left until the car reaches roadLeft, and it must not go past it.
        hold(Canvas.KEY_NUM4, () -> race.player.bounds.x == race.roadLeft);
        Thread.sleep(200);
        assertEquals("stays on the road", race.roadLeft, race.player.bounds.x);
        hold(Canvas.KEY_NUM6, () -> race.player.bounds.x > race.roadLeft + 30);
        int x = race.player.bounds.x;
        Thread.sleep(300);
        assertEquals("released: no more steering", x, race.player.bounds.x);
        assertFalse(race.keyRight);

        hold(Host.DOWN, () -> race.player.speed <= 8);
        int speed = race.player.speed;
        Thread.sleep(300);
        assertEquals("released: no more braking", speed, race.player.speed);

        driveOverTheFinish();
        assertEquals(1, hud.raceState);
        assertEquals(1, hud.raceLevel);
        // A lower gaugeY marks progress: it must drop by more than 200 over the level.
        assertTrue("the progress bar's marker rose", get("gaugeY") < gauge - 200);
        assertTrue("the level's last page first", GameHud.panelVisible);
        Host.press5();
        Host.waitFor(() -> !GameHud.panelVisible);
        assertEquals("the stats are up", 1, hud.raceState);
        assertTrue("fuel left", get("fuel") > 0 && get("fuel") <= 100);
        assertEquals("not saved before the stats are closed", 0, GameHud.racingScore);

        Host.press5();
        Host.waitFor(() -> GameHud.panelVisible && GameHud.panelIndex == 0 && hud.raceState == 0);
        // Setting -1 first shows that loadScores read the 1 back from storage.
        GameHud.racingScore = -1;
        GameHud.loadScores();
        assertEquals("level 2 saved", 1, GameHud.racingScore);
        assertEquals("level 2 starts with its intro", 1, hud.raceLevel);
        assertEquals(100, get("fuel"));
    }

    @Test
    public void b_fuelDrainsWithTimeAndACanRefillsFifteen() throws Exception {
        startDriving();
        clearRoad();
        set("fuel", 50);
        set("fuelTimer", 1);
        // A drain takes one unit, 50 to 49.
        Host.waitFor(() -> get("fuel") == 49);
        assertTrue("the drain timer restarts", get("fuelTimer") > 300);

        // 49 + 15 gives 64; 95 + 15 is capped at 100.
        for (int start : new int[] {49, 95}) {
            set("fuelTimer", 1000000);
            set("fuel", start);
            Obstacle can = ((Obstacle[]) Host.get(race, "fuelCans"))[0];
            can.bounds.x = race.player.bounds.x;
            // Road position minus the player's y puts the can on the player, as with the hole
            // below.
            can.bounds.y = get("distance") - race.player.bounds.y;
            can.active = true;
            Host.waitFor(() -> !can.active);
            assertEquals(Math.min(100, start + 15), get("fuel"));
            assertTrue("the drain timer restarts", get("fuelTimer") <= 700);
        }
    }

    @Test
    public void c_aHoleOrACarCrashesForTenFuel() throws Exception {
        startDriving();
        clearRoad();
        set("fuelTimer", 1000000);
        for (int kind = 0; kind < 2; kind++) {
            int fuel = get("fuel");
            Obstacle hole = ((Obstacle[]) Host.get(race, "hazards"))[0];
            Car car = ((Car[]) Host.get(race, "enemies"))[0];
            if (kind == 0) {
                hole.type = 0;
                // Type 0 is the hole, 28 by 16 at the player.
                hole.bounds.set(race.player.bounds.x, get("distance") - race.player.bounds.y, 28, 16);
                hole.active = true;
            } else {
                // A 23 by 40 car right on the player's bounds.
                car.bounds.set(race.player.bounds.x, race.player.bounds.y, 23, 40);
                car.active = true;
                car.visible = true;
                set("enemyCount", 1);
            }
            // A crash hides the player until it blinks back in.
            Host.waitFor(() -> !race.player.visible);
            assertEquals("crash costs 10", fuel - 10, get("fuel"));
            assertEquals("level 2's crash animation (car B)", 2, race.animator.state.track);
            Host.waitFor(() -> race.player.visible);
            assertEquals("blinks back in at speed 3", 3, race.player.speed);
            // After a crash the hole goes inactive, or the cars are moved beyond y 200.
            assertFalse(kind == 0 ? "the hole is gone" : "the cars are cleared", kind == 0 ? hole.active : car.bounds.y > 200);
        }
        set("fuelTimer", 700);
    }

    @Test
    public void d_newCarsTakeAFreeLane() throws Exception {
        startDriving();
        Car[] cars = (Car[]) Host.get(race, "enemies");
        boolean[] occupied = (boolean[]) Host.get(race, "laneOccupied");
        // Each case has lanes occupied, the car's previous lane and the expected lane. Case 0
        // leaves lanes 1 and 3 free with previous lane 3, so 1; case 1 leaves 0 and 3 with
        // previous 0, so 3; case 2 leaves 2 and 3 with previous 2, so 3.
        boolean[][] cases = {{true, false, true, false}, {false, true, true, false}, {true, true, false, false}};
        int[] previous = {3, 0, 2};
        int[] expected = {1, 3, 3};
        for (int n = 0; n < 9; n++) { // each case thrice: the lane is drawn at random
            int i = n % 3;
            GameApp.ready = true; // frozen while the lanes are set
            // Lets a frame under way finish before the fields change.
            Thread.sleep(80);
            set("enemyCount", 1);
            cars[0].active = false;
            cars[0].lane = previous[i];
            System.arraycopy(cases[i], 0, occupied, 0, 4);
            GameApp.ready = false;
            Host.waitFor(() -> cars[0].active);
            assertEquals("the only free lane but the last one", expected[i], cars[0].lane);
            assertTrue(occupied[expected[i]]);
            // Each lane is a quarter of roadWidth, and a 23-wide car must fit inside it.
            int laneLeft = race.roadLeft + expected[i] * (race.roadWidth / 4);
            assertTrue("drawn in its lane", cars[0].bounds.x >= laneLeft && cars[0].bounds.x + 23 <= laneLeft + race.roadWidth / 4);
        }
    }

    @Test
    public void e_gameOverYesReplaysTheLevelNoLeavesForTheGameSelection() throws Exception {
        startDriving();
        fuelOut();
        // SOFT_LEFT answers Yes and replays the level at full fuel.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(() -> GameHud.panelVisible && GameHud.panelIndex == 0);
        assertEquals("yes: the same level", 1, hud.raceLevel);
        assertEquals(0, hud.raceState);
        assertEquals(100, get("fuel"));

        startDriving();
        fuelOut();
        // SOFT_RIGHT answers No, leaving for slot 2 with menu state 6.
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(() -> (Integer) Host.get(State.machine, "activeSlot") == 2 && MenuScreen.menuState == 6);

        // back in by keys: Rancho Run, "continue" -> the saved level
        Host.press5();
        Host.waitFor(() -> MenuScreen.menuState == 8 && GameApp.nextMode == 2);
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(() -> GameApp.mode == 2 && GameHud.panelVisible && (Integer) Host.get(State.machine, "activeSlot") == 1);
        assertEquals("the saved level", 1, hud.raceLevel);
        assertEquals(0, GameHud.panelIndex);
    }

    @Test
    public void f_theLastLevelEndsInTheAllDoneDialog() throws Exception {
        startDriving();
        // Level 4 is the last, so crossing its finish gives state 3.
        hud.raceLevel = 4;
        driveOverTheFinish();
        assertEquals("all levels done", 3, hud.raceState);
        Host.waitFor(() -> !GameHud.dialogActive);
        Host.press5(); // the level's last page
        Host.press5();
        Host.waitFor(() -> (Integer) Host.get(State.machine, "activeSlot") == 2 && MenuScreen.menuState == 6);
    }
}
