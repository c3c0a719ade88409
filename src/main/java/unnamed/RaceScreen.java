/*
 * Runs one level of a top-down driving game on a MIDP canvas, where the car moves up a scrolling
 * road, avoids enemy cars and hazards, and collects fuel cans. activate loads sprites and starts
 * the saved level. onKey and keyReleased turn keys into held flags and into moves between numbered
 * game.hud.raceState values. update steers, burns fuel, checks crashes and the finish, and moves
 * and respawns enemies; paint scrolls the road, draws every layer and collects cans. Hazards and
 * cans keep track positions shown at row distance minus their y, while enemies live in screen
 * rows, and pauseEnemies and resume pair up to freeze and restore speeds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen {
    GameApp game;

    /**
     * Sprites are filled by activate through image, and onShowChanged(false) resets and nulls each
     * one; resetLevel, paint and update read their sizes, so they need activate to have run first.
     */
    SpriteImage bankLeft;
    SpriteImage bankRight;
    SpriteImage finishLine;
    SpriteImage gauge;
    SpriteImage fuelCanSprite;
    SpriteImage background;
    SpriteImage speedIcon;
    SpriteImage hazardSpriteA;
    SpriteImage hazardSpriteB;
    SpriteImage hazardSpriteC;
    SpriteImage hudPanel;
    SpriteImage roadTile;
    SpriteImage carFrameC;
    SpriteImage enemySpriteA;
    SpriteImage enemySpriteB;
    SpriteImage enemySpriteC;
    SpriteImage carFrameA;
    SpriteImage carFrameB;
    SpriteImage splashSprite;
    SpriteImage exhaustSprite;
    /**
     * Row of the first pair of bank tiles; paint adds the player's speed and subtracts one
     * tileHeight whenever it reaches zero, so the rows keep starting at or above the screen top.
     */
    int scrollY;
    /**
     * Height of one bank tile, taken from bankLeft in activate; it is both the bank wrap amount
     * and the step between bank rows.
     */
    int tileHeight;
    /**
     * Same scrolling as scrollY but for the road tiles, wrapped by the road tile's own height.
     */
    private int roadOffset;
    /**
     * Track distance travelled; starts at 3 in resetLevel and grows by the player's speed on each
     * driving paint. Hazards and cans appear at screen row distance minus their y, so raising it
     * moves them down the screen.
     */
    private int distance;
    /**
     * Cleared during a crash so update ignores the accelerate and brake flags until the restore
     * step of drawSequence.
     */
    private boolean canAccelerate;
    /**
     * While false, onKey drops movement keys and update ignores steering; onHazardHit clears it
     * and drawSequence sets it again.
     */
    private boolean inputEnabled;
    Car player;
    private Car[] enemies;
    /**
     * Held-key flags set by onKey and cleared by keyReleased, by resume and on a level change;
     * update reads them every frame.
     */
    boolean keyLeft;
    boolean keyRight;
    boolean keyBrake;
    boolean keyAccelerate;
    /**
     * Screen row of the finish line's top; starts one line height above the screen and only moves
     * once distance reaches finishDistance.
     */
    private int finishY;
    private int gaugeY;
    /**
     * Fuel from 0 to 100: a pickup adds 15 up to 100, a crash takes 10, and one unit drains every
     * fuelDrainRate milliseconds of driving.
     */
    private int fuel;
    /**
     * Milliseconds left until the next unit drains; refilled to fuelDrainRate on each drain and on
     * each pickup.
     */
    private int fuelTimer;
    /**
     * Fuel cans for the level, rebuilt by resetLevel; their y is a track distance, not a screen
     * row.
     */
    private Obstacle[] fuelCans;
    private int fuelCanCount;
    /**
     * Hazards in rising track-distance order, rebuilt by resetLevel; type picks the sprite, and
     * only types 0 and 2 crash the car.
     */
    private Obstacle[] hazards;
    private int hazardCount;
    /**
     * Step counter of the crash sequence in drawSequence, advanced once per driving, unpaused
     * paint; it matters only while player.visible is false.
     */
    private int phase;
    /**
     * Set when a hazard caused the crash, so the stopped car, still on top of that hazard, does
     * not crash again on every update; drawSequence clears it after switching that hazard off.
     */
    private boolean hazardHit;
    /**
     * Index in hazards of the hazard that caused the current crash.
     */
    private int hazardIndex;
    /**
     * One flag per quarter of the road; a spawned enemy reserves its lane, freed again when it
     * passes the bottom, on a crash restore or in clearLanes.
     */
    private boolean[] laneOccupied;
    /**
     * How many of the three enemies the level uses, 1 to 3; spawning, movement and enemy
     * collisions look only at the first enemyCount entries.
     */
    private int enemyCount;
    /**
     * Milliseconds per unit of fuel; 700 on every level, so a full tank of 100 lasts 70 seconds of
     * driving without pickups.
     */
    private int fuelDrainRate;
    /**
     * Speeds kept by pauseEnemies for resume; drawHud shows savedPlayerSpeed while GameApp.ready
     * is set because the live speed is zero then.
     */
    private int savedPlayerSpeed;
    private int[] savedEnemySpeeds;
    /**
     * Paints since the current pickup splash began; the splash lasts 10 paints.
     */
    private int splashFrame;
    private boolean showSplash;
    /**
     * Screen position where the splash starts, at the collected can.
     */
    private Box splashPos;
    /**
     * Set by update only on a frame where the car really moved sideways; drawPlayer picks the
     * steering frame from them, and reaching a road edge clears them so the car is drawn straight.
     */
    private boolean steeringLeft;
    private boolean steeringRight;
    /**
     * Number of special type 3 enemy cars spread over the level; specialCarsLeft counts those
     * still to come.
     */
    private int specialCars;
    /**
     * Frame, 0 or 1, of the 28-pixel-wide special car sheet; shared by all type 3 cars and stepped
     * once per type 3 car per update.
     */
    private int animFrame;
    private int specialCarsLeft;

    SpriteImage enemySpriteD;
    SpriteImage roadAltTile;
    SpriteImage roadOuterTile;
    /**
     * Plays the crash animation; its state holds the track, frame and playing flag that
     * onHazardHit starts, update steps and drawSequence draws.
     */
    TileMap animator;
    /**
     * Left edge of the road on screen, with roadWidth its width; steering, enemy lanes and item
     * placement are all kept inside this span.
     */
    int roadLeft;
    int roadWidth;

    /**
     * Exhaust frame 0 to 2, each 10 pixels wide in exhaustSprite.
     */
    private byte blinkFrame;
    /**
     * Track distance at which the finish line appears; set per level in resetLevel.
     */
    private int finishDistance;
    /**
     * Lets the controls panel appear only on the first resume after resetLevel on level 0.
     */
    private boolean introShown = false;

    /**
     * Constructs the race logic driver.
     */
    public RaceScreen(GameApp game) {
        this.game = game;
        player = new Car();
        // Three enemy cars and four lanes exist whatever enemyCount the level uses; spare enemies
        // stay inactive.
        enemies = new Car[3];
        for (int i = enemies.length - 1; i >= 0; --i) {
            enemies[i] = new Car();
        }
        laneOccupied = new boolean[4];
        savedEnemySpeeds = new int[3];
        splashPos = new Box();
        animator = new TileMap();
    }

    /**
     * Loads the race's images and starts the saved level behind its intro panel.
     */
    public final void activate() {
        // image loads a sprite only when its field is null, so a repeat activate keeps sprites
        // still loaded and reloads only those onShowChanged released.
        bankLeft = image(bankLeft, 6149);
        bankRight = image(bankRight, 6150);
        finishLine = image(finishLine, 6151);
        gauge = image(gauge, 6152);
        fuelCanSprite = image(fuelCanSprite, 6153);
        background = image(background, 6154);
        speedIcon = image(speedIcon, 6155);
        hazardSpriteA = image(hazardSpriteA, 6156);
        hazardSpriteB = image(hazardSpriteB, 6157);
        hazardSpriteC = image(hazardSpriteC, 6158);
        hudPanel = image(hudPanel, 6159);
        roadTile = image(roadTile, 6146);
        roadAltTile = image(roadAltTile, 6147);
        roadOuterTile = image(roadOuterTile, 6148);
        carFrameA = image(carFrameA, 6160);
        carFrameB = image(carFrameB, 6161);
        carFrameC = image(carFrameC, 6162);
        enemySpriteA = image(enemySpriteA, 6163);
        enemySpriteB = image(enemySpriteB, 6164);
        enemySpriteC = image(enemySpriteC, 6165);
        enemySpriteD = image(enemySpriteD, 6166);
        splashSprite = image(splashSprite, 6167);
        exhaustSprite = image(exhaustSprite, 6168);
        int[] ids = {6145};
        animator.build(6144, ids);
        // the road is drawn centred with the banks outside it (see paint)
        roadWidth = roadTile.width;
        // The shift applies to the whole difference: a 240-wide screen and a 120-wide road give
        // roadLeft 60, with equal margins for the banks.
        roadLeft = GameHud.screenWidth - roadWidth >> 1;
        tileHeight = bankLeft.height;
        // start the saved level, driving, behind its intro panel
        GameHud.loadScores();
        // The saved racing score is used directly as the level index to play.
        game.hud.raceLevel = GameHud.racingScore;
        game.hud.raceState = 0;
        player.visible = true;
        // resetLevel needs roadLeft, roadWidth and the sprites above, so it runs after them;
        // pauseEnemies then saves the starting speed 3 and zeroes it, so nothing moves until
        // resume restores it.
        resetLevel();
        pauseEnemies();
        GameApp.ready = true;
        GameHud.panelVisible = true;
        GameHud.panelIndex = 0;
    }

    /** The image already loaded, or the one with this id. */
    private static SpriteImage image(SpriteImage loaded, int id) {
        if (loaded == null) {
            loaded = new SpriteImage();
            loaded.load(id);
        }
        return loaded;
    }

    /**
     * Responds to keyboard inputs.
     */
    public final void onKey(int keyCode) {
        if (GameHud.dialogActive) {
            return;
        }

        // Each raceState has its own keys: 0 is driving, 1 the level stats, 2 the game-over
        // dialog, 3 the all-levels-done dialog, 4 a plain restart, 5 the retry-or-quit dialog and
        // 11 the controls panel.
        switch (game.hud.raceState) {
            case 0:
                // Two codes share each movement branch; the keys only set flags that update
                // applies, and inputEnabled keeps them off during a crash.
                switch (keyCode) {
                    case 1:

                    case 18:
                        if (inputEnabled) {
                            keyAccelerate = true;
                        }
                        break;
                    case 6:

                    case 24:
                        if (inputEnabled) {
                            keyBrake = true;
                        }
                        break;
                    case 2:

                    case 20:
                        if (inputEnabled) {
                            keyLeft = true;
                        }
                        break;
                    case 5:

                    case 22:
                        if (inputEnabled) {
                            keyRight = true;
                        }
                        break;
                    // These two codes do nothing while driving.
                    case 8:
                    case 21:
                        break;
                    // Pauses the race: speeds are saved and zeroed and sound stops; GameApp.ready
                    // marks the paused state that paint, drawPlayer and drawHud check.
                    case 27:
                        pauseEnemies();
                        GameApp.subState = 0;
                        SoundManager.stop();
                        GameApp.busy = true;
                        GameApp.ready = true;
                        break;
                }
                break;
            case 1:
                switch (keyCode) {
                    case 8:

                    case 21:

                    case 27:
                        // Continuing from the stats screen: update raised raceLevel when the
                        // finish line was reached, so what is saved and built here is the next
                        // level.
                        keyLeft = false;
                        keyRight = false;
                        keyBrake = false;
                        keyAccelerate = false;
                        clearLanes();
                        if (game.hud.raceLevel <= 4) {
                            GameHud.racingScore = game.hud.raceLevel;
                            GameHud.saveScores();
                        }
                        // Same start as activate: a fresh level, speeds parked by pauseEnemies,
                        // and the intro panel shown.
                        resetLevel();
                        game.hud.raceState = 0;
                        GameHud.racingScore = game.hud.raceLevel;
                        pauseEnemies();
                        game.dialog.restart();
                        GameApp.ready = true;
                        GameHud.panelVisible = true;
                        GameHud.panelIndex = 0;
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case 8:

                    case 21:

                    case 27:
                        // Moves from the game-over dialog on to the retry-or-quit dialog of state
                        // 5.
                        game.hud.reset();
                        GameHud.dialogActive = true;
                        SoundManager.stop();
                        game.hud.raceState = 5;
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    case 8:

                    case 21:

                    case 27:
                        // Leaves the race for State 2 after the final level, restarting sound 0.
                        game.hud.reset();
                        MenuScreen.menuState = 6;
                        State.switchToState(2);
                        GameHud.musicScreen = 2;
                        SoundManager.stop();
                        game.hud.soundManager.play(0);
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case 8:

                    case 21:

                    case 27:
                        resetLevel();
                        game.hud.raceState = 0;
                        break;
                }
                break;
            case 5:
                switch (keyCode) {
                    // Retry: the same raceLevel is rebuilt and parked behind the intro panel, as
                    // after a finished level but without raising the level.
                    case 27:
                        resetLevel();
                        game.hud.raceState = 0;
                        game.hud.reset();
                        GameHud.dialogActive = false;
                        GameHud.racingScore = game.hud.raceLevel;
                        pauseEnemies();
                        game.dialog.restart();
                        GameApp.ready = true;
                        GameHud.panelVisible = true;
                        GameHud.panelIndex = 0;
                        game.hud.soundManager.play(4);
                        GameHud.musicScreen = 1;
                        break;
                    // Quits to State 2 without rebuilding the level.
                    case 29:
                        GameHud.dialogActive = false;
                        State.switchToState(2);
                        GameHud.musicScreen = 2;
                        MenuScreen.menuState = 6;
                        SoundManager.stop();
                        game.hud.soundManager.play(0);
                        break;
                }
                break;
            case 11:
                switch (keyCode) {
                    case 8:

                    case 21:

                    case 27:
                        // Closes the controls panel and returns to driving.
                        game.hud.raceState = 0;
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the flag a key set in onKey.
     */
    public final void keyReleased(int keyCode) {
        // Runs in every raceState, so a key let go while a panel is open still ends up released.
        switch (keyCode) {
            case 1:

            case 18:
                keyAccelerate = false;
                break;
            case 6:

            case 24:
                keyBrake = false;
                break;
            case 2:

            case 20:
                keyLeft = false;
                break;
            case 5:

            case 22:
                keyRight = false;
                break;
        }
    }

    /**
     * Initialises level parameters based on current difficulty.
     */
    final void resetLevel() {
        // Centres the 23-pixel car on the road: half the road width minus 11, half of 23 rounded
        // down.
        player.bounds.x = roadLeft + (roadWidth >> 1) - 11;
        // The car sits 20 pixels above the screen bottom.
        player.bounds.y = GameHud.screenHeight - carFrameC.height - 20;
        player.bounds.width = 23;
        player.bounds.height = carFrameC.height;
        // The finish line starts just above the screen top and stays there until distance reaches
        // finishDistance.
        finishY = -finishLine.height;
        player.speed = 3;
        inputEnabled = true;
        canAccelerate = true;
        distance = 3;
        fuel = 100;
        introShown = false;
        hazardHit = false;
        // Level 4 and any higher value share the default settings; level 1 is the one level with
        // no special cars.
        int currentLevel = game.hud.raceLevel;
        switch (currentLevel) {
            case 0:
                fuelCanCount = 4;
                hazardCount = 8;
                enemyCount = 1;
                fuelDrainRate = 700;
                finishDistance = 9990;
                specialCars = 5;
                break;
            case 1:
                fuelCanCount = 4;
                hazardCount = 10;
                enemyCount = 2;
                fuelDrainRate = 700;
                finishDistance = 12500;
                specialCars = 0;
                break;
            case 2:
                fuelCanCount = 8;
                hazardCount = 10;
                enemyCount = 3;
                fuelDrainRate = 700;
                finishDistance = 15000;
                specialCars = 5;
                break;
            case 3:
                fuelCanCount = 10;
                hazardCount = 10;
                enemyCount = 3;
                fuelDrainRate = 700;
                finishDistance = 17500;
                specialCars = 8;
                break;
            default:
                fuelCanCount = 12;
                hazardCount = 12;
                enemyCount = 3;
                fuelDrainRate = 700;
                finishDistance = 20000;
                specialCars = 8;
                break;
        }
        specialCarsLeft = specialCars;
        fuelTimer = fuelDrainRate;
        if (fuelCans != null) {
            for (int i = fuelCans.length - 1; i >= 0; --i) {
                if (fuelCans[i] != null) {
                    fuelCans[i] = null;
                }
            }
            fuelCans = null;
        }
        fuelCans = new Obstacle[fuelCanCount];
        for (int obstacleIndex = 0; obstacleIndex < fuelCanCount; ++obstacleIndex) {
            fuelCans[obstacleIndex] = new Obstacle();
        }
        // Cans are spread between track distance 500 and finishDistance minus 500: each owns a
        // slice of groupSpan and lands in its middle half. Level 0 gives (9990 - 1000) / 4 = 2247
        // and offset 561, so can 0 lands between 1061 and 2186 and neighbouring cans are at least
        // 1122 apart.
        int groupSpan = (finishDistance - 500 - 500) / fuelCanCount;
        int offset = groupSpan / 4;
        for (int i = 0; i < fuelCanCount; ++i) {
            fuelCans[i].bounds.width = fuelCanSprite.width;
            // The x range keeps the whole can on the road.
            fuelCans[i].bounds.x = GameHud.randomRange(roadLeft, roadLeft + roadWidth - fuelCans[i].bounds.width);
            fuelCans[i].bounds.y = GameHud.randomRange(500 + i * groupSpan + offset, 500 + i * groupSpan + groupSpan - offset);
            fuelCans[i].bounds.height = fuelCanSprite.height;
            fuelCans[i].active = true;
        }
        if (hazards != null) {
            for (int i = hazards.length - 1; i >= 0; --i) {
                if (hazards[i] != null) {
                    hazards[i] = null;
                }
            }
            hazards = null;
        }
        hazards = new Obstacle[hazardCount];
        for (int hazardIndex = 0; hazardIndex < hazardCount; ++hazardIndex) {
            hazards[hazardIndex] = new Obstacle();
        }
        // Hazards are spread from one screen height in to two screen heights short of the finish;
        // with screen height 320, level 0 gives (9990 - 640) / 8 = 1168.
        int hazardSpacing = (finishDistance - GameHud.screenHeight - GameHud.screenHeight) / hazardCount;
        for (int i = 0; i < hazardCount; i++) {
            // Types are rolled so no two consecutive hazards match; hazard 0 has no previous one
            // to compare with.
            int holeType;
            if (i == 0) {
                holeType = GameHud.randomRange(0, 2);
            } else {
                holeType = GameHud.randomRange(0, 2);
                // never two hazards of the same type in a row
                while (holeType == hazards[i - 1].type) {
                    holeType = GameHud.randomRange(0, 2);
                }
            }
            hazards[i].type = holeType;
            hazards[i].active = true;
            // Hazard i falls in slice i of hazardSpacing, but at least a screen height after the
            // previous hazard. With spacing 1168 and screen height 320, hazard 0 lands in 320 to
            // 1168; if it lands at 1000, hazard 1 is drawn from 1320 to 2336.
            int minY = GameHud.screenHeight;
            int maxY = hazardSpacing * (i + 1);
            if (i > 0) {
                minY = hazardSpacing * i;
                if (hazards[i - 1].bounds.y + GameHud.screenHeight > hazardSpacing * i) {
                    minY = hazards[i - 1].bounds.y + GameHud.screenHeight;
                }
            }
            hazards[i].bounds.y = GameHud.randomRange(minY, maxY);
            // The x range and box size come from the chosen type's sprite, so the hazard stays on
            // the road and its box matches what paint draws.
            switch (hazards[i].type) {
                case 0:
                    hazards[i].bounds.x = GameHud.randomRange(roadLeft, roadLeft + roadWidth - hazardSpriteA.width);
                    hazards[i].bounds.width = hazardSpriteA.width;
                    hazards[i].bounds.height = hazardSpriteA.height;
                    break;
                case 1:
                    hazards[i].bounds.x = GameHud.randomRange(roadLeft, roadLeft + roadWidth - hazardSpriteB.width);
                    hazards[i].bounds.width = hazardSpriteB.width;
                    hazards[i].bounds.height = hazardSpriteB.height;
                    break;
                case 2:
                    hazards[i].bounds.x = GameHud.randomRange(roadLeft, roadLeft + roadWidth - hazardSpriteC.width);
                    hazards[i].bounds.width = hazardSpriteC.width;
                    hazards[i].bounds.height = hazardSpriteC.height;
                    break;
                default: ;
            }
        }
        // Enemies start inactive with lane i recorded as their last lane, which spawnEnemies
        // avoids when placing each first car.
        clearLanes();
        for (int i = 0; i < 3; ++i) {
            enemies[i].lane = i;
            enemies[i].bounds.y = 0;
        }
    }

    /**
     * Renders the heads-up display.
     */
    private void drawHud(Graphics canvas) {
        ClipDrawer.drawRegion(canvas, background, 0, 0, 0, 0, background.width, background.height, 0);
        Box gaugeRect;
        (gaugeRect = new Box()).x = 53;
        // Bar width scales fuel 0 to 100 onto 0 to 79 pixels; fuel 50 gives 39.
        gaugeRect.width = (short) (fuel * 79 / 100);
        gaugeRect.height = 3;
        gaugeRect.y = 12;
        // Low fuel rounds to zero (fuel 1 gives 79 / 100 = 0), so any fuel left keeps at least one
        // pixel of bar.
        if (fuel > 0 && gaugeRect.width <= 0) {
            gaugeRect.width = 1;
        }
        drawOutlined(canvas, gaugeRect.x, gaugeRect.y - 1, gaugeRect.width, 1, -6225921, true);
        drawOutlined(canvas, gaugeRect.x, gaugeRect.y, gaugeRect.width, gaugeRect.height, -16728386, true);
        int speed = player.speed;
        // While paused the live speed is zero, so the speed saved by pauseEnemies is shown.
        if (GameApp.ready) {
            speed = savedPlayerSpeed;
        }
        int iconTop = 0;
        // iconTop is how many rows are cut from the icon's top: speed 14 shows all of it, down to
        // 20 rows cut at speed 1. The rest is drawn at row 37 + iconTop, so its bottom stays fixed
        // and the icon grows upward with speed.
        switch (speed) {
            case 1:
                iconTop = 20;
                break;
            case 2:
                iconTop = 19;
                break;
            case 3:
                iconTop = 17;
                break;
            case 4:
                iconTop = 16;
                break;
            case 5:
                iconTop = 14;
                break;
            case 6:
                iconTop = 13;
                break;
            case 7:
                iconTop = 11;
                break;
            case 8:
                iconTop = 10;
                break;
            case 9:
                iconTop = 8;
                break;
            case 10:
                iconTop = 7;
                break;
            case 11:
                iconTop = 5;
                break;
            case 12:
                iconTop = 4;
                break;
            case 13:
                iconTop = 2;
                break;
            case 14:
                iconTop = 0;
                break;
            default:
        }
        // At speed 0 no icon is drawn.
        if (speed > 0) {
            ClipDrawer.drawRegion(canvas, speedIcon, 55, iconTop + 37, 0, iconTop, speedIcon.width, speedIcon.height - iconTop, 0);
        }
    }

    private void drawPlayer(Graphics canvas) {
        // The car sprite follows the level: 0 and 4 use carFrameA, 1 carFrameB, 2 and 3 carFrameC.
        // On the stats screen raceLevel is already one ahead, so one is taken off to keep the
        // finished level's car.
        int carType = game.hud.raceLevel;
        if (game.hud.raceState == 1) {
            carType = game.hud.raceLevel - 1;
        }
        switch (carType) {
            case 0:
            case 4:
                // Each sheet holds the straight frame at x 0 and the steering frame at x equal to
                // the car width; steering right draws that same frame with transform 2.
                if (steeringLeft) {
                    ClipDrawer.drawRegion(canvas, carFrameA, player.bounds.x, player.bounds.y, player.bounds.width, 0, player.bounds.width, player.bounds.height, 0);
                } else if (steeringRight) {
                    ClipDrawer.drawRegion(canvas, carFrameA, player.bounds.x, player.bounds.y, player.bounds.width, 0, player.bounds.width, player.bounds.height, 2);
                } else {
                    ClipDrawer.drawRegion(canvas, carFrameA, player.bounds.x, player.bounds.y, 0, 0, player.bounds.width, player.bounds.height, 0);
                }
                break;
            case 1:
                if (steeringLeft) {
                    ClipDrawer.drawRegion(canvas, carFrameB, player.bounds.x, player.bounds.y, player.bounds.width, 0, player.bounds.width, player.bounds.height, 0);
                } else if (steeringRight) {
                    ClipDrawer.drawRegion(canvas, carFrameB, player.bounds.x, player.bounds.y, player.bounds.width, 0, player.bounds.width, player.bounds.height, 2);
                } else {
                    ClipDrawer.drawRegion(canvas, carFrameB, player.bounds.x, player.bounds.y, 0, 0, player.bounds.width, player.bounds.height, 0);
                }
                break;
            case 2:
            case 3:
                if (steeringLeft) {
                    ClipDrawer.drawRegion(canvas, carFrameC, player.bounds.x, player.bounds.y, player.bounds.width, 0, player.bounds.width, player.bounds.height, 0);
                } else if (steeringRight) {
                    ClipDrawer.drawRegion(canvas, carFrameC, player.bounds.x, player.bounds.y, player.bounds.width, 0, player.bounds.width, player.bounds.height, 2);
                } else {
                    ClipDrawer.drawRegion(canvas, carFrameC, player.bounds.x, player.bounds.y, 0, 0, player.bounds.width, player.bounds.height, 0);
                }
                break;
        }
        // Exhaust is drawn while driving or paused, from just right of the car's centre line near
        // its bottom; it steps through its three frames one per paint only when not paused.
        if (game.hud.raceState == 0 || GameApp.ready) {
            ClipDrawer.drawRegion(canvas, exhaustSprite, player.bounds.x + (player.bounds.width >> 1) + 1, player.bounds.y + player.bounds.height - 4, blinkFrame * 10, 0, 10, exhaustSprite.height, 0);
            if (!GameApp.ready) {
                ++blinkFrame;
                if (blinkFrame >= 3) {
                    blinkFrame = 0;
                }
            }
        }
    }

    /**
     * Plays the crash animation, then restores the player and blinks the car back in.
     */
    private void drawSequence(Graphics canvas) {
        // drawPlayer is reached only from here, so the car is hidden from paint whenever
        // player.visible is false.
        if (player.visible) {
            drawPlayer(canvas);
            return;
        }
        // Crash steps, one per driving paint: 0 to 2 draw the crash animation, 3 gives control
        // back, 4 to 10 blink the car (drawn on 5, 7 and 9, hidden on the even steps), and 11
        // shows it for good.
        switch (phase) {
            case 0:
            case 1:
            case 2:
                // update advances and stops the animation; here it is drawn only during the first
                // three steps.
                if (animator.state.playing) {
                    animator.drawFrame(canvas, animator.state);
                }
                break;
            case 3:
                // If the game is paused at this step the car restarts at speed 0, otherwise at 3.
                if (GameApp.ready) {
                    player.speed = 0;
                } else {
                    player.speed = 3;
                }
                player.active = true;
                canAccelerate = true;
                inputEnabled = true;
                // All enemies are cleared and their lanes freed, so the road is empty after a
                // crash; spawnEnemies refills them on the next driving update.
                for (int i = 0; i < enemyCount; ++i) {
                    enemies[i].active = false;
                    enemies[i].visible = false;
                    enemies[i].bounds.x = 0;
                    enemies[i].bounds.y = 0;
                    laneOccupied[enemies[i].lane] = false;
                }
                // The hazard that caused the crash is switched off so the car, still on top of it,
                // cannot hit it again once hazardHit is cleared.
                if (hazardHit) {
                    hazards[hazardIndex].active = false;
                    hazardHit = false;
                }
                break;
            case 5:
            case 7:
            case 9:
                drawPlayer(canvas);
                break;
            case 11:
                drawPlayer(canvas);
                player.visible = true;
                // Set to -1 so the increment below leaves phase at 0.
                phase = -1;
                break;
        }
        // Steps do not advance while paused or on any panel state, so a paused step simply repeats
        // on each paint.
        if (game.hud.raceState == 0 && !GameApp.ready) {
            ++phase;
        }
    }

    /**
     * Starts the crash sequence: costs fuel and stops all cars.
     */
    private void onHazardHit() {
        // If this takes fuel to 0 or below, the fuel check in update opens the state 5 dialog.
        fuel -= 10;
        player.visible = false;
        player.active = false;
        player.speed = 0;
        phase = 0;
        canAccelerate = false;
        inputEnabled = false;
        // With enemy speeds and the player's speed both zero, every car stands still during the
        // crash, since update moves enemies by the sum of the two.
        for (int i = 0; i < enemyCount; ++i) {
            enemies[i].speed = 0;
        }
        // The animation starts at the car's position; its track follows the same level grouping as
        // the car sprites in drawPlayer.
        animator.state.playing = true;
        animator.state.bounds.x = player.bounds.x;
        animator.state.bounds.y = player.bounds.y;
        switch (game.hud.raceLevel) {
            case 0:
            case 4:
                animator.state.track = 1;
                break;
            case 1:
                animator.state.track = 2;
                break;
            case 2:
            case 3:
                animator.state.track = 0;
                break;
        }
        animator.state.frame = 0;
    }

    /**
     * Spawns inactive enemy cars above the screen in a free lane.
     */
    private void spawnEnemies() {
        // Refills every inactive slot the level uses; it runs at the end of each driving update,
        // so a car that drove off the bottom comes back from above on that same update.
        for (int enemyIndex = 0; enemyIndex < enemyCount; ++enemyIndex) {
            if (!enemies[enemyIndex].active) {
                enemies[enemyIndex].type = (byte) GameHud.randomRange(0, 2);
                // Normal cars all take enemySpriteA's size, whichever of the three sprites type
                // picks.
                enemies[enemyIndex].bounds.width = enemySpriteA.width;
                enemies[enemyIndex].bounds.height = enemySpriteA.height;
                // Special cars are spread evenly from distance 1000 to the finish: the k-th (k =
                // specialCars - specialCarsLeft) comes once distance passes 1000 + k * interval.
                // Level 0 gives (9990 - 1000) / 5 = 1798, so they come after 1000, 2798, 4596 and
                // so on. The specialCars > 0 test keeps level 1, which has none, away from the
                // division.
                if (specialCars > 0 && specialCarsLeft > 0) {
                    int interval = (finishDistance - 1000) / specialCars;
                    if (distance > 1000 + interval * (specialCars - specialCarsLeft)) {
                        --specialCarsLeft;
                        enemies[enemyIndex].type = 3;
                        // 28 is the width of one frame of the two-frame special car sheet that
                        // paint draws.
                        enemies[enemyIndex].bounds.width = 28;
                        enemies[enemyIndex].bounds.height = enemySpriteD.height;
                    }
                }
                // Candidate lanes are free and not the lane this car used last. Other enemies hold
                // at most two lanes and one more is excluded, so at least one of the four always
                // remains.
                int previousLane = enemies[enemyIndex].lane;
                int[] laneBuffer = {-1, -1, -1, -1};
                int laneBufferSize = 0;
                for (int lane = 0; lane < 4; ++lane) {
                    if (!laneOccupied[lane] && lane != previousLane) {
                        laneBuffer[laneBufferSize] = lane;
                        ++laneBufferSize;
                    }
                }
                int chosenLane;
                chosenLane = laneBuffer[GameHud.randomRange(0, laneBufferSize - 1)];
                int laneWidth = roadWidth / 4;
                // The car is centred in its quarter of the road: roadWidth 120 and a 20-wide car
                // in lane 2 give roadLeft + 60 + 5.
                enemies[enemyIndex].bounds.x = roadLeft + chosenLane * laneWidth + (laneWidth - enemies[enemyIndex].bounds.width >> 1);
                enemies[enemyIndex].lane = chosenLane;
                laneOccupied[chosenLane] = true;
                // Each level sets a speed range and a chance of drifting sideways (drift 1 left, 2
                // right, moved in update): rolls of 75 and up on level 1, 50 on level 2, 40 on
                // levels 3 and 4, and none on level 0.
                switch (game.hud.raceLevel) {
                    case 0:
                        enemies[enemyIndex].speed = GameHud.randomRange(2, 5);
                        enemies[enemyIndex].drift = 0;
                        break;
                    case 1: {
                        enemies[enemyIndex].speed = GameHud.randomRange(3, 6);
                        int roll;
                        if ((roll = (byte) GameHud.randomRange(0, 100)) < 0 || roll >= 75) {
                            byte steerValue = (byte) GameHud.randomRange(1, 2);
                            enemies[enemyIndex].drift = steerValue;
                            break;
                        }
                        enemies[enemyIndex].drift = 0;
                        break;
                    }
                    case 2: {
                        enemies[enemyIndex].speed = GameHud.randomRange(4, 6);
                        int roll;
                        if ((roll = (byte) GameHud.randomRange(0, 100)) < 0 || roll >= 50) {
                            byte steerValue = (byte) GameHud.randomRange(1, 2);
                            enemies[enemyIndex].drift = steerValue;
                            break;
                        }
                        enemies[enemyIndex].drift = 0;
                        break;
                    }
                    case 3: {
                        enemies[enemyIndex].speed = GameHud.randomRange(4, 7);
                        int roll;
                        if ((roll = (byte) GameHud.randomRange(0, 100)) < 0 || roll >= 40) {
                            byte steerValue = (byte) GameHud.randomRange(1, 2);
                            enemies[enemyIndex].drift = steerValue;
                            break;
                        }
                        enemies[enemyIndex].drift = 0;
                        break;
                    }
                    case 4: {
                        enemies[enemyIndex].speed = GameHud.randomRange(4, 7);
                        int roll;
                        if ((roll = (byte) GameHud.randomRange(0, 100)) < 0 || roll >= 40) {
                            byte steerValue = (byte) GameHud.randomRange(1, 2);
                            enemies[enemyIndex].drift = steerValue;
                            break;
                        }
                        enemies[enemyIndex].drift = 0;
                        break;
                    }
                }
                // Special cars always drive at speed 5, whatever the level's range.
                if (enemies[enemyIndex].type == 3) {
                    enemies[enemyIndex].speed = 5;
                }
                // Places the car 3 to 6 of its own heights above the highest active enemy, or
                // above the screen top if none is higher, so cars arrive spaced out.
                int offsetY = -GameHud.randomRange(enemies[enemyIndex].bounds.height * 3, enemies[enemyIndex].bounds.height * 6);
                int topY = 0;
                for (int other = 0; other < enemyCount; ++other) {
                    if (enemies[other].active && enemies[other].bounds.y < topY) {
                        topY = enemies[other].bounds.y;
                    }
                }
                enemies[enemyIndex].bounds.y = topY + offsetY <= 0 ? topY + offsetY : 0 - (GameHud.screenHeight - topY);
                enemies[enemyIndex].active = true;
                enemies[enemyIndex].visible = true;
                // If any part would already be on screen, the car is moved down by the height of
                // the first crashing hazard, type 0 or 2, it overlaps.
                if (enemies[enemyIndex].bounds.y + enemies[enemyIndex].bounds.height > 0) {
                    // push the car past a hazard it would spawn on
                    for (int k = 0; k < hazardCount; ++k) {
                        if (hazards[k].active && (hazards[k].type == 0 || hazards[k].type == 2)) {
                            Box hazardBox;
                            (hazardBox = new Box()).set(hazards[k].bounds.x, distance - hazards[k].bounds.y, hazards[k].bounds.width, hazards[k].bounds.height);
                            if (overlaps(hazardBox, enemies[enemyIndex].bounds)) {
                                enemies[enemyIndex].bounds.y = enemies[enemyIndex].bounds.y + hazardBox.height;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops overlapping enemies from steering.
     */
    private void resolveEnemyCollisions() {
        // Each pair is checked once; both cars of an overlapping pair lose their drift, and since
        // drift is only set at spawn they keep their column for the rest of their run.
        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i].active && enemies[i].visible) {
                for (int k = i + 1; k < enemyCount; ++k) {
                    if (enemies[k].active && enemies[k].visible && overlaps(enemies[i].bounds, enemies[k].bounds)) {
                        enemies[i].drift = 0;
                        enemies[k].drift = 0;
                    }
                }
            }
        }
    }

    /**
     * Frees all active enemies and lane reservations.
     */
    final void clearLanes() {
        // Covers all three enemies and all four lanes, not just enemyCount, so a level with fewer
        // enemies starts with the spares off.
        for (int enemyIndex = 0; enemyIndex < 3; ++enemyIndex) {
            enemies[enemyIndex].active = false;
            enemies[enemyIndex].visible = false;
        }
        for (int laneIndex = 0; laneIndex < 4; ++laneIndex) {
            laneOccupied[laneIndex] = false;
        }
    }

    /**
     * Renders the level statistics panel.
     */
    private void drawStatsScreen(Graphics canvas) {
        // The score is fuel left times 100; the three rows show the fuel, the fixed 100 and their
        // product, for example 42, 100 and 4200.
        int fuelScore = fuel;
        int finalScore = fuelScore * 100;
        game.screen.setFont(GameScreen.highlightFont);
        // The panel fits six font lines plus 40 pixels, centred vertically and then moved down by
        // the border and 10 pixels.
        int panelHeight = game.screen.getFontHeight() * 6 + 40;
        int top = (GameHud.screenHeight - panelHeight >> 1) + GameHud.borderTotal + 10;
        game.hud.drawFrame(canvas, panelHeight, GameScreen.strings.getString(15), GameScreen.strings.getString(18));
        // Anchor 17 is Graphics.HCENTER | TOP and 20 is TOP | LEFT; the numbers start at three
        // quarters of the screen width.
        game.screen.drawString(canvas, GameScreen.strings.getString(68), GameHud.screenWidth >> 1, top, 17);
        // An underline as wide as the title, two pixels high, one font line below the title's top.
        GameHud.painter.drawWithAlpha(canvas, GameHud.screenWidth - game.screen.stringWidth(GameScreen.strings.getString(68)) >> 1, top + game.screen.getFontHeight(), game.screen.stringWidth(GameScreen.strings.getString(68)), 2, -1, true);
        game.screen.drawString(canvas, GameScreen.strings.getString(74), GameHud.borderTotal + 5, top + 2 * game.screen.getFontHeight(), 20);
        game.screen.drawString(canvas, new StringBuffer().append(fuelScore).toString(), (GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2), top + 2 * game.screen.getFontHeight(), 20);
        game.screen.drawString(canvas, GameScreen.strings.getString(73), GameHud.borderTotal + 5, top + 3 * game.screen.getFontHeight(), 20);
        game.screen.drawString(canvas, new StringBuffer().append(100).toString(), (GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2), top + 3 * game.screen.getFontHeight(), 20);
        game.screen.drawString(canvas, GameScreen.strings.getString(72), GameHud.borderTotal + 5, top + 4 * game.screen.getFontHeight(), 20);
        game.screen.drawString(canvas, new StringBuffer().append(finalScore).toString(), (GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2), top + 4 * game.screen.getFontHeight(), 20);
    }

    /**
     * Saves the player and enemy speeds and freezes their motion.
     */
    final void pauseEnemies() {
        // Saves all three enemies whatever enemyCount is; a second call before resume would save
        // the already zeroed speeds in place of the real ones.
        savedPlayerSpeed = player.speed;
        for (int enemyIndex = 0; enemyIndex < 3; ++enemyIndex) {
            savedEnemySpeeds[enemyIndex] = enemies[enemyIndex].speed;
            enemies[enemyIndex].speed = 0;
        }
        player.speed = 0;
    }

    /**
     * Determines whether two boxes intersect.
     */
    private static boolean overlaps(Box first, Box second) {
        // Edges that only touch do not overlap along x, but along y a box whose bottom equals the
        // other's top still counts: first at y 0 with height 10 and second at y 10 overlap.
        if (first.x + first.width <= second.x || first.x >= second.x + second.width || first.y + first.height < second.y || first.y >= second.y + second.height) {
            return false;
        }
        return true;
    }

    /**
     * Draws filled and outlined rectangles.
     */
    private static void drawOutlined(Graphics canvas, int x, int y, int width, int height, int color, boolean fill) {
        GameHud.painter.drawWithAlpha(canvas, x, y, width, height, color, fill);
    }

    /**
     * Returns true when a box falls inside the render window.
     */
    private static boolean inRange(Box region, int minDistance) {
        // region.y is a track distance; its screen row is minDistance - region.y, and the box is
        // in range when that row lies between -height and the screen height. At distance 1000 a
        // hazard at 900 sits on row 100.
        if (minDistance - region.y + region.height < 0 || minDistance - region.y > GameHud.screenHeight) {
            return false;
        }
        return true;
    }

    /**
     * Handles visibility changes and resource cleanup.
     */
    protected final void onShowChanged(boolean visible) {
        // Becoming visible mid-race pauses it; the GameApp.ready test keeps a race that is already
        // paused from being paused again, which would overwrite the saved speeds.
        if (visible && game.hud.raceState == 0 && !GameApp.ready) {
            GameApp.busy = true;
            GameApp.ready = true;
            GameApp.subState = 0;
            pauseEnemies();
        }
        if (!visible) {
            // On hide every sprite is reset and nulled so image() in activate loads it again; the
            // crash animator is released and its state dropped.
            if (bankLeft != null) {
                bankLeft.reset();
                bankLeft = null;
            }
            if (bankRight != null) {
                bankRight.reset();
                bankRight = null;
            }
            if (roadTile != null) {
                roadTile.reset();
                roadTile = null;
            }
            if (carFrameC != null) {
                carFrameC.reset();
                carFrameC = null;
            }
            if (finishLine != null) {
                finishLine.reset();
                finishLine = null;
            }
            if (gauge != null) {
                gauge.reset();
                gauge = null;
            }
            if (fuelCanSprite != null) {
                fuelCanSprite.reset();
                fuelCanSprite = null;
            }
            if (speedIcon != null) {
                speedIcon.reset();
                speedIcon = null;
            }
            if (hudPanel != null) {
                hudPanel.reset();
                hudPanel = null;
            }
            if (enemySpriteA != null) {
                enemySpriteA.reset();
                enemySpriteA = null;
            }
            if (enemySpriteB != null) {
                enemySpriteB.reset();
                enemySpriteB = null;
            }
            if (enemySpriteC != null) {
                enemySpriteC.reset();
                enemySpriteC = null;
            }
            if (enemySpriteD != null) {
                enemySpriteD.reset();
                enemySpriteD = null;
            }
            if (roadAltTile != null) {
                roadAltTile.reset();
                roadAltTile = null;
            }
            if (roadOuterTile != null) {
                roadOuterTile.reset();
                roadOuterTile = null;
            }
            animator.release();
            TileMap.clearBuffers(animator.state);
            animator.state = null;
            if (carFrameA != null) {
                carFrameA.reset();
                carFrameA = null;
            }
            if (carFrameB != null) {
                carFrameB.reset();
                carFrameB = null;
            }
            if (splashSprite != null) {
                splashSprite.reset();
                splashSprite = null;
            }
            if (background != null) {
                background.reset();
                background = null;
            }
            if (hazardSpriteA != null) {
                hazardSpriteA.reset();
                hazardSpriteA = null;
            }
            if (hazardSpriteB != null) {
                hazardSpriteB.reset();
                hazardSpriteB = null;
            }
            if (hazardSpriteC != null) {
                hazardSpriteC.reset();
                hazardSpriteC = null;
            }
            if (exhaustSprite != null) {
                exhaustSprite.reset();
                exhaustSprite = null;
            }
        }
    }

    /**
     * Resumes gameplay after game paused.
     */
    public final void resume() {
        GameHud.frameTimer.reset();
        // Key flags start cleared, so a key that was down when the pause began does not keep
        // steering or accelerating.
        keyLeft = false;
        keyRight = false;
        keyBrake = false;
        keyAccelerate = false;
        for (int enemyIndex = 0; enemyIndex < 3; ++enemyIndex) {
            // Restores what pauseEnemies saved, including the 3 that resetLevel set, so a fresh
            // level starts rolling here.
            enemies[enemyIndex].speed = savedEnemySpeeds[enemyIndex];
        }
        player.speed = savedPlayerSpeed;
        game.hud.soundManager.play(4);
        // On level 0 the controls panel of state 11 opens once per level start; introShown is
        // cleared only by resetLevel.
        if (game.hud.raceLevel == 0 && !introShown) {
            game.hud.raceState = 11;
            introShown = true;
        }
    }

    /**
     * Renders the controls hint panel.
     */
    private void drawControls(Graphics canvas) {
        game.screen.setFont(GameScreen.highlightFont);
        int panelHeight = (game.screen.getFontHeight() << 3) + 40;
        int top = (GameHud.screenHeight - panelHeight >> 1) + GameHud.borderTotal + 10;
        game.hud.drawFrame(canvas, panelHeight, GameScreen.strings.getString(15), GameScreen.strings.getString(18));
        game.screen.drawString(canvas, "CONTROLS", GameHud.screenWidth >> 1, top, 17);
        game.screen.drawString(canvas, "2/ D-Pad up - Acceleration ", GameHud.borderTotal + 5, top + 2 * game.screen.getFontHeight(), 20);
        game.screen.drawString(canvas, "8/ D-Pad down - Brake", GameHud.borderTotal + 5, top + 3 * game.screen.getFontHeight(), 20);
        game.screen.drawString(canvas, "4/ D-Pad Left - Turn left", GameHud.borderTotal + 5, top + 5 * game.screen.getFontHeight(), 20);
        game.screen.drawString(canvas, "6/ D-Pad Right - Turn Right", GameHud.borderTotal + 5, top + 6 * game.screen.getFontHeight(), 20);
    }

    /**
     * Renders one complete game frame.
     */
    protected final void paint(Graphics canvas) {
        ClipDrawer painter = GameHud.painter;
        canvas.setColor(-16777216);
        canvas.setClip(0, 0, painter.width, painter.height);
        canvas.fillRect(0, 0, painter.width, painter.height);
        // Scrolling happens here, not in update: each driving paint without a panel moves the
        // banks, road and distance by the player's speed.
        if (game.hud.raceState == 0 && !GameHud.panelVisible) {
            if (player.speed > 0) {
                scrollY += player.speed;
                roadOffset += player.speed;
                distance += player.speed;
            }
            // Subtracting one tile height keeps the first row at or above the screen top as the
            // rows move down.
            if (scrollY >= 0) {
                scrollY -= tileHeight;
            }
            if (roadOffset >= 0) {
                roadOffset -= roadTile.height;
            }
        }
        int drawY = roadOffset;
        int drawX = GameHud.screenWidth - roadTile.width >> 1;
        // The road texture follows the level, one back on the stats screen as in drawPlayer: level
        // 1 uses roadAltTile, level 3 roadOuterTile, the rest roadTile.
        int levelClamped = game.hud.raceLevel;
        if (game.hud.raceState == 1) {
            levelClamped = game.hud.raceLevel - 1;
        }
        SpriteImage roadTexture;
        switch (levelClamped) {
            case 0:
                roadTexture = roadTile;
                break;
            case 1:
                roadTexture = roadAltTile;
                break;
            case 3:
                roadTexture = roadOuterTile;
                break;
            default:
                roadTexture = roadTile;
        }
        int iRow = 0;
        // screenHeight / tile height + 2 rows are drawn, enough to fill the screen from an offset
        // up to one tile above it; screen height 320 and 64-high tiles give 7 rows.
        while (iRow <= GameHud.screenHeight / roadTile.height + 1) {
            ClipDrawer.drawRegion(canvas, roadTexture, drawX, drawY, 0, 0, roadTile.width, roadTile.height, 0);
            drawY += roadTile.height;
            ++iRow;
        }
        int bankY = scrollY;
        for (int bankRow = 0; bankRow <= GameHud.screenHeight / bankLeft.height + 1; ++bankRow) {
            short bankWidth = bankLeft.width;
            // Both banks use bankLeft's width and sit right against the road's edges.
            ClipDrawer.drawRegion(canvas, bankRight, drawX + roadTile.width, bankY, 0, 0, bankWidth, bankRight.height, 0);
            ClipDrawer.drawRegion(canvas, bankLeft, drawX - bankWidth, bankY, 0, 0, bankWidth, bankLeft.height, 0);
            bankY += tileHeight;
        }
        // The line shows only once distance has reached finishDistance; update moves finishY.
        if (distance >= finishDistance) {
            short finishWidth = finishLine.width;
            ClipDrawer.drawRegion(canvas, finishLine, GameHud.screenWidth - finishWidth >> 1, finishY, 0, 0, finishLine.width, finishLine.height, 0);
        }
        // progress bar beside the road
        int barWidth = roadLeft >> 2;
        int barHeight = (GameHud.screenHeight >> 1) + (GameHud.screenHeight >> 2);
        // Worked numbers: a screen 240 wide with roadLeft 60 gives barWidth 15 and barX 218; the
        // bar is three quarters of the screen height and centred vertically.
        int barX = GameHud.screenWidth - (roadLeft - barWidth >> 1);
        int barY = GameHud.screenHeight - barHeight >> 1;
        drawOutlined(canvas, barX, barY, barWidth, barHeight, -10263197, true);
        drawOutlined(canvas, barX - 1, barY - 1, barWidth + 1, barHeight + 2, -16777216, false);
        int markX = barX;
        int topMarkY = barY + 4;
        int markWidth = barWidth;
        // White marks near the bar's top and bottom bound the travel of the gauge marker.
        drawOutlined(canvas, markX, topMarkY, markWidth, 3, -1, true);
        drawOutlined(canvas, markX - 1, topMarkY - 1, markWidth + 2, 5, -16777216, false);
        int bottomMarkY = barY + barHeight - 6;
        drawOutlined(canvas, markX, bottomMarkY, markWidth, 3, -1, true);
        drawOutlined(canvas, markX - 1, bottomMarkY - 1, markWidth + 2, 5, -16777216, false);
        // The marker rises from the bar's bottom by distance / finishDistance of the span between
        // the marks. With barY 40 and barHeight 240 the span is 274 - 47 = 227, so at half
        // distance it sits 113 rows above its start.
        gaugeY = barY + barHeight - gauge.height - distance * (bottomMarkY - (topMarkY + 3)) / finishDistance;
        ClipDrawer.drawRegion(canvas, gauge, barX + (markWidth - gauge.width >> 1), gaugeY, 0, 0, gauge.width, gauge.height, 0);
        // Hazards are drawn at row distance minus their track y; crashes against them are checked
        // in update, not here.
        for (int iHazard = 0; iHazard < hazardCount; ++iHazard) {
            if (hazards[iHazard].active && inRange(hazards[iHazard].bounds, distance)) {
                int posY = distance - hazards[iHazard].bounds.y;
                switch (hazards[iHazard].type) {
                    case 0:
                        ClipDrawer.drawRegion(canvas, hazardSpriteA, hazards[iHazard].bounds.x, posY, 0, 0, hazardSpriteA.width, hazardSpriteA.height, 0);
                        break;
                    case 1:
                        ClipDrawer.drawRegion(canvas, hazardSpriteB, hazards[iHazard].bounds.x, posY, 0, 0, hazardSpriteB.width, hazardSpriteB.height, 0);
                        break;
                    case 2:
                        ClipDrawer.drawRegion(canvas, hazardSpriteC, hazards[iHazard].bounds.x, posY, 0, 0, hazardSpriteC.width, hazardSpriteC.height, 0);
                        break;
                }
            }
        }
        // Fuel cans are drawn and also collected here, against the full car box, while update uses
        // a shortened box for hazards and enemies.
        for (int j = 0; j < fuelCanCount; ++j) {
            if (fuelCans[j].active && inRange(fuelCans[j].bounds, distance)) {
                int canvasY = distance - fuelCans[j].bounds.y;
                ClipDrawer.drawRegion(canvas, fuelCanSprite, fuelCans[j].bounds.x, canvasY, 0, 0, fuelCanSprite.width, fuelCanSprite.height, 0);
                Box collectibleBox;
                (collectibleBox = new Box()).set(fuelCans[j].bounds.x, distance - fuelCans[j].bounds.y, fuelCans[j].bounds.width, fuelCans[j].bounds.height);
                if (overlaps(collectibleBox, player.bounds)) {
                    // Each pickup adds 15 fuel up to 100, restarts the drain timer and starts the
                    // splash at the can's spot.
                    fuel += 15;
                    if (fuel > 100) {
                        fuel = 100;
                    }
                    fuelCans[j].active = false;
                    fuelTimer = fuelDrainRate;
                    showSplash = true;
                    splashFrame = 0;
                    splashPos.x = fuelCans[j].bounds.x;
                    splashPos.y = distance - fuelCans[j].bounds.y;
                }
            }
        }
        // All three slots are checked; spare ones stay inactive. Type 3 draws frame animFrame of
        // its 28-wide sheet.
        for (int iEnemy = 0; iEnemy < 3; ++iEnemy) {
            if (enemies[iEnemy].active && enemies[iEnemy].visible) {
                switch (enemies[iEnemy].type) {
                    case 0:
                        ClipDrawer.drawRegion(canvas, enemySpriteA, enemies[iEnemy].bounds.x, enemies[iEnemy].bounds.y, 0, 0, enemySpriteA.width, enemySpriteA.height, 0);
                        break;
                    case 1:
                        ClipDrawer.drawRegion(canvas, enemySpriteB, enemies[iEnemy].bounds.x, enemies[iEnemy].bounds.y, 0, 0, enemySpriteB.width, enemySpriteB.height, 0);
                        break;
                    case 2:
                        ClipDrawer.drawRegion(canvas, enemySpriteC, enemies[iEnemy].bounds.x, enemies[iEnemy].bounds.y, 0, 0, enemySpriteC.width, enemySpriteC.height, 0);
                        break;
                    case 3:
                        ClipDrawer.drawRegion(canvas, enemySpriteD, enemies[iEnemy].bounds.x, enemies[iEnemy].bounds.y, 28 * animFrame, 0, 28, enemySpriteD.height, 0);
                        break;
                }
            }
        }
        // The car and crash sequence go over road items and enemies, and the HUD over all of them.
        drawSequence(canvas);
        // The splash rises 4 rows per paint for 10 paints.
        if (showSplash) {
            if (splashFrame >= 10) {
                showSplash = false;
            } else {
                ClipDrawer.drawRegion(canvas, splashSprite, splashPos.x, splashPos.y - (splashFrame << 2), 0, 0, splashSprite.width, splashSprite.height, 0);
                ++splashFrame;
            }
        }
        drawHud(canvas);
        if (!GameApp.ready) {
            game.hud.drawNameTags(canvas, GameScreen.strings.getString(16), GameScreen.strings.getString(18));
        }
        // Panel overlays by raceState; the dialog states also hold player.speed at 0 on every
        // paint.
        if (game.hud.raceState == 1 && !GameHud.panelVisible) {
            drawStatsScreen(canvas);
        }
        if (game.hud.raceState == 2) {
            player.speed = 0;
            game.hud.drawDialog(canvas, "Game Over", GameScreen.strings.getString(15), GameScreen.strings.getString(18), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
        }
        if (game.hud.raceState == 3) {
            player.speed = 0;
            game.hud.drawDialog(canvas, GameScreen.strings.getString(83), GameScreen.strings.getString(15), GameScreen.strings.getString(18), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
        }
        if (game.hud.raceState == 5) {
            player.speed = 0;
            game.hud.drawDialog(canvas, GameScreen.strings.getString(49), GameScreen.strings.getString(20), GameScreen.strings.getString(23), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
        }
        if (game.hud.raceState == 11) {
            drawControls(canvas);
        }
    }

    /**
     * Advances player physics and collision detection.
     */
    protected final void update() {
        // Steering and speed change only while driving.
        if (game.hud.raceState == 0) {
            steeringLeft = false;
            steeringRight = false;
            // 6 pixels per update, clamped to the road; left wins if both are held.
            if (keyLeft && inputEnabled) {
                player.bounds.x -= 6;
                steeringLeft = true;
                if (player.bounds.x <= roadLeft) {
                    player.bounds.x = roadLeft;
                    steeringLeft = false;
                }
            } else if (keyRight && inputEnabled) {
                player.bounds.x += 6;
                steeringRight = true;
                if (player.bounds.x + player.bounds.width >= roadLeft + roadWidth) {
                    player.bounds.x = roadLeft + roadWidth - player.bounds.width;
                    steeringRight = false;
                }
            }
            // Speed moves by 1 per update within 0 to 14, and accelerate wins over brake.
            if (canAccelerate) {
                if (keyAccelerate) {
                    ++player.speed;
                    if (player.speed >= 14) {
                        player.speed = 14;
                    }
                } else if (keyBrake) {
                    --player.speed;
                    if (player.speed <= 0) {
                        player.speed = 0;
                    }
                }
            }
        }
        // Hazards are checked in every raceState.
        Box hazardRect = new Box();
        Box carRect;
        (carRect = new Box()).set(player.bounds.x, player.bounds.y, player.bounds.width, player.bounds.height - 12);
        for (int iHazard = 0; iHazard < hazardCount; ++iHazard) {
            if (hazards[iHazard].active && inRange(hazards[iHazard].bounds, distance)) {
                hazardRect.set(hazards[iHazard].bounds.x, distance - hazards[iHazard].bounds.y, hazards[iHazard].bounds.width, hazards[iHazard].bounds.height);
                if (overlaps(hazardRect, carRect)) {
                    // Any hazard hit outside a crash sets speed to 3, so type 1 hazards only slow
                    // the car; types 0 and 2 also crash it, and hazardHit then blocks further hits
                    // until drawSequence clears it.
                    if (!hazardHit) {
                        player.speed = 3;
                        if (hazards[iHazard].type == 2 || hazards[iHazard].type == 0) {
                            player.speed = 0;
                            onHazardHit();
                            hazardHit = true;
                            hazardIndex = iHazard;
                        }
                    }
                }
            }
        }
        if (fuel > 0 && game.hud.raceState == 0) {
            // One unit drains per fuelDrainRate milliseconds of frame time; the timer is refilled
            // rather than carried over, so any overshoot past zero is dropped.
            fuelTimer -= GameHud.frameTimer.deltaMillis;
            if (fuelTimer <= 0) {
                fuelTimer = fuelDrainRate;
                --fuel;
            }
        }
        // An empty tank ends the run with the retry-or-quit dialog of state 5.
        if (fuel <= 0 && game.hud.raceState == 0) {
            game.hud.reset();
            GameHud.dialogActive = true;
            SoundManager.stop();
            game.hud.raceState = 5;
            GameHud.musicScreen = GameHud.noMusic;
        }
        // Steps the crash animation one frame per update until its track's frameCount, then stops
        // it on the same track.
        if (animator.state.playing) {
            switch (animator.state.track) {
                case 0:
                    ++animator.state.frame;
                    if (animator.state.frame >= animator.state.animation.entries[animator.state.track].frameCount) {
                        animator.state.frame = 0;
                        animator.state.track = 0;
                        animator.state.playing = false;
                    }
                    break;
                case 1:
                    ++animator.state.frame;
                    if (animator.state.frame >= animator.state.animation.entries[animator.state.track].frameCount) {
                        animator.state.frame = 0;
                        animator.state.track = 1;
                        animator.state.playing = false;
                    }
                    break;
                case 2:
                    ++animator.state.frame;
                    if (animator.state.frame >= animator.state.animation.entries[animator.state.track].frameCount) {
                        animator.state.frame = 0;
                        animator.state.track = 2;
                        animator.state.playing = false;
                    }
                    break;
            }
        }
        // After distance reaches finishDistance the line moves down at the car's speed; once its
        // bottom reaches the car's bottom the car is aligned to it and the level is done.
        if (distance >= finishDistance && game.hud.raceState == 0) {
            finishY += player.speed;
            if (player.bounds.y + player.bounds.height <= finishY + finishLine.height) {
                player.bounds.y = finishY + finishLine.height - player.bounds.height;
                // raceLevel moves on here, before the stats screen; onKey in state 1 builds that
                // next level.
                ++game.hud.raceLevel;
                game.hud.raceState = 1;
                if (GameHud.panelIndex != 0) {
                    GameHud.panelVisible = true;
                    GameApp.ready = true;
                }
                // Finishing level 4 ends the game in state 3 in place of the stats screen.
                if (game.hud.raceLevel >= 5) {
                    game.hud.raceState = 3;
                    SoundManager.stop();
                    game.hud.soundManager.play(6);
                    GameHud.musicScreen = GameHud.noMusic;
                }
                player.speed = 0;
            }
        }
        // Enemies move, collide and respawn only while driving.
        if (game.hud.raceState == 0) {
            for (byte iEnemy = 0; iEnemy < enemyCount; ++iEnemy) {
                if (enemies[iEnemy].active && enemies[iEnemy].visible) {
                    Box enemyBox = enemies[iEnemy].bounds;
                    // Drift applies only while the car is on screen and moving, 3 pixels per
                    // update, and ends at the road edge.
                    if ((enemyBox.y + enemyBox.height >= 0 & enemyBox.y <= GameHud.screenHeight) && enemies[iEnemy].speed > 0) {
                        switch (enemies[iEnemy].drift) {
                            case 1:
                                enemies[iEnemy].bounds.x -= 3;
                                if (enemies[iEnemy].bounds.x <= roadLeft) {
                                    enemies[iEnemy].bounds.x = roadLeft;
                                    enemies[iEnemy].drift = 0;
                                }
                                break;
                            case 2:
                                enemies[iEnemy].bounds.x += 3;
                                if (enemies[iEnemy].bounds.x + enemies[iEnemy].bounds.width >= roadLeft + roadWidth) {
                                    enemies[iEnemy].bounds.x = roadLeft + roadWidth - enemies[iEnemy].bounds.width;
                                    enemies[iEnemy].drift = 0;
                                }
                                break;
                            default: ;
                        }
                    }
                    // Enemy rows grow by the player's speed plus their own, so every enemy moves
                    // down the screen; one stopped at speed 0 moves by player.speed, the step
                    // paint scrolls the road by, and so stays put on the road.
                    enemies[iEnemy].bounds.y += player.speed + enemies[iEnemy].speed;
                    if (enemies[iEnemy].type == 3) {
                        ++animFrame;
                        if (animFrame >= 2) {
                            animFrame = 0;
                        }
                    }
                    new Box();
                    Box playerRect;
                    (playerRect = new Box()).set(player.bounds.x, player.bounds.y, player.bounds.width, player.bounds.height - 12);
                    // Hitting an enemy crashes the car unless a hazard crash is under way;
                    // player.visible is false during any crash, so this cannot repeat mid-crash.
                    if (enemies[iEnemy].visible && player.visible && enemies[iEnemy].active && overlaps(enemies[iEnemy].bounds, playerRect)) {
                        if (!hazardHit) {
                            player.speed = 0;
                            onHazardHit();
                        }
                    }
                    // An enemy on a crashing hazard, type 0 or 2, stops.
                    for (int iHazard = 0; iHazard < hazardCount; ++iHazard) {
                        if (hazards[iHazard].active) {
                            if (hazards[iHazard].type == 0 || hazards[iHazard].type == 2) {
                                if (inRange(hazards[iHazard].bounds, distance)) {
                                    Box hazardBox;
                                    (hazardBox = new Box()).set(hazards[iHazard].bounds.x, distance - hazards[iHazard].bounds.y, hazards[iHazard].bounds.width, hazards[iHazard].bounds.height);
                                    if (overlaps(hazardBox, enemies[iEnemy].bounds)) {
                                        enemies[iEnemy].speed = 0;
                                    }
                                }
                            }
                        }
                    }
                    // A car whose top has passed the screen bottom is freed along with its lane,
                    // and spawnEnemies below refills it.
                    if (enemies[iEnemy].bounds.y > GameHud.screenHeight) {
                        enemies[iEnemy].active = false;
                        laneOccupied[enemies[iEnemy].lane] = false;
                    }
                }
            }
            resolveEnemyCollisions();
            spawnEnemies();
        }
    }
}
