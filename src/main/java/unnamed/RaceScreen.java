package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen {
    GameApp game;

    SpriteImage bankLeft;
    SpriteImage bankRight;
    SpriteImage finishLine;
    SpriteImage gauge;
    SpriteImage obstacleSprite;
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
    int scrollY;
    int tileHeight;
    private int roadOffset;
    private int distance;
    private boolean canAccelerate;
    private boolean inputEnabled;
    Car player;
    private Car[] enemies;
    boolean keyLeft;
    boolean keyRight;
    boolean keyBrake;
    boolean keyAccelerate;
    private int finishY;
    private int gaugeY;
    private int fuel;
    private int fuelTimer;
    private Obstacle[] obstacles;
    private int obstacleCount;
    private Obstacle[] hazards;
    private int hazardCount;
    private int phase;
    private boolean hazardHit;
    private int hazardIndex;
    private boolean[] laneOccupied;
    private int enemyCount;
    private int fuelDrainRate;
    private int savedPlayerSpeed;
    private int[] savedEnemySpeeds;
    private int splashFrame;
    private boolean showSplash;
    private Box splashPos;
    private boolean steeringLeft;
    private boolean steeringRight;
    private int spawnBoost;
    private int animFrame;
    private int remainingBoosts;

    SpriteImage enemySpriteD;
    SpriteImage roadAltTile;
    SpriteImage roadOuterTile;
    TileMap animator;
    int roadLeft;
    int roadWidth;

    private byte blinkFrame;
    private int finishDistance;
    private boolean introShown = false;

    /**
     * Constructs the race logic driver.
     */
    public RaceScreen(GameApp game) {
        this.game = game;
        player = new Car();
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
        bankLeft = image(bankLeft, 6149);
        bankRight = image(bankRight, 6150);
        finishLine = image(finishLine, 6151);
        gauge = image(gauge, 6152);
        obstacleSprite = image(obstacleSprite, 6153);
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
        roadLeft = GameHud.screenWidth - roadWidth >> 1;
        tileHeight = bankLeft.height;
        // start the saved level, driving, behind its intro panel
        GameHud.loadScores();
        game.game.slideY = GameHud.racingScore;
        game.game.slideX = 0;
        player.visible = true;
        resetLevel();
        pauseEnemies();
        GameApp.ready = true;
        GameHud.panelVisible = true;
        GameHud.menuState = 0;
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

        switch (game.game.slideX) {
            case 0:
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
                    case 8:
                    case 21:
                        break;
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
                        keyLeft = false;
                        keyRight = false;
                        keyBrake = false;
                        keyAccelerate = false;
                        clearLanes();
                        if (game.game.slideY <= 4) {
                            GameHud.racingScore = game.game.slideY;
                            GameHud.saveScores();
                        }
                        resetLevel();
                        game.game.slideX = 0;
                        GameHud.racingScore = (byte) game.game.slideY;
                        pauseEnemies();
                        game.dialog.restart();
                        GameApp.ready = true;
                        GameHud.panelVisible = true;
                        GameHud.menuState = 0;
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case 8:

                    case 21:

                    case 27:
                        game.game.reset();
                        GameHud.dialogActive = true;
                        SoundManager.stop();
                        game.game.slideX = 5;
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    case 8:

                    case 21:

                    case 27:
                        game.game.reset();
                        MenuScreen.menuState = 6;
                        State.switchToState(2);
                        GameHud.scrollOffset = 2;
                        SoundManager.stop();
                        game.game.soundManager.play(0);
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case 8:

                    case 21:

                    case 27:
                        resetLevel();
                        game.game.slideX = 0;
                        break;
                }
                break;
            case 5:
                switch (keyCode) {
                    case 27:
                        resetLevel();
                        game.game.slideX = 0;
                        game.game.reset();
                        GameHud.dialogActive = false;
                        GameHud.racingScore = (byte) game.game.slideY;
                        pauseEnemies();
                        game.dialog.restart();
                        GameApp.ready = true;
                        GameHud.panelVisible = true;
                        GameHud.menuState = 0;
                        game.game.soundManager.play(4);
                        GameHud.scrollOffset = 1;
                        break;
                    case 29:
                        GameHud.dialogActive = false;
                        State.switchToState(2);
                        GameHud.scrollOffset = 2;
                        MenuScreen.menuState = 6;
                        SoundManager.stop();
                        game.game.soundManager.play(0);
                        break;
                }
                break;
            case 11:
                switch (keyCode) {
                    case 8:

                    case 21:

                    case 27:
                        game.game.slideX = 0;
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
        player.bounds.x = roadLeft + (roadWidth >> 1) - 11;
        player.bounds.y = GameHud.screenHeight - carFrameC.height - 20;
        player.bounds.width = 23;
        player.bounds.height = carFrameC.height;
        finishY = -finishLine.height;
        player.speed = 3;
        inputEnabled = true;
        canAccelerate = true;
        distance = 3;
        fuel = 100;
        introShown = false;
        hazardHit = false;
        int currentLevel = game.game.slideY;
        switch (currentLevel) {
            case 0:
                obstacleCount = 4;
                hazardCount = 8;
                enemyCount = 1;
                fuelDrainRate = 700;
                finishDistance = 9990;
                spawnBoost = 5;
                break;
            case 1:
                obstacleCount = 4;
                hazardCount = 10;
                enemyCount = 2;
                fuelDrainRate = 700;
                finishDistance = 12500;
                spawnBoost = 0;
                break;
            case 2:
                obstacleCount = 8;
                hazardCount = 10;
                enemyCount = 3;
                fuelDrainRate = 700;
                finishDistance = 15000;
                spawnBoost = 5;
                break;
            case 3:
                obstacleCount = 10;
                hazardCount = 10;
                enemyCount = 3;
                fuelDrainRate = 700;
                finishDistance = 17500;
                spawnBoost = 8;
                break;
            default:
                obstacleCount = 12;
                hazardCount = 12;
                enemyCount = 3;
                fuelDrainRate = 700;
                finishDistance = 20000;
                spawnBoost = 8;
                break;
        }
        remainingBoosts = spawnBoost;
        fuelTimer = fuelDrainRate;
        RaceScreen raceScreen = this;
        if (raceScreen.obstacles != null) {
            for (int i = raceScreen.obstacles.length - 1; i >= 0; --i) {
                if (raceScreen.obstacles[i] != null) {
                    raceScreen.obstacles[i] = null;
                }
            }
            raceScreen.obstacles = null;
        }
        raceScreen.obstacles = new Obstacle[raceScreen.obstacleCount];
        for (int obstacleIndex = 0; obstacleIndex < raceScreen.obstacleCount; ++obstacleIndex) {
            raceScreen.obstacles[obstacleIndex] = new Obstacle();
        }
        int groupSpan = (raceScreen.finishDistance - 500 - 500) / raceScreen.obstacleCount;
        int offset = groupSpan / 4;
        for (int i2 = 0; i2 < raceScreen.obstacleCount; ++i2) {
            raceScreen.obstacles[i2].bounds.width = raceScreen.obstacleSprite.width;
            raceScreen.obstacles[i2].bounds.x = GameHud.randomRange(raceScreen.roadLeft, raceScreen.roadLeft + raceScreen.roadWidth - raceScreen.obstacles[i2].bounds.width);
            raceScreen.obstacles[i2].bounds.y = GameHud.randomRange(500 + i2 * groupSpan + offset, 500 + i2 * groupSpan + groupSpan - offset);
            raceScreen.obstacles[i2].bounds.height = raceScreen.obstacleSprite.height;
            raceScreen.obstacles[i2].active = true;
        }
        if (raceScreen.hazards != null) {
            for (int i = raceScreen.hazards.length - 1; i >= 0; --i) {
                if (raceScreen.hazards[i] != null) {
                    raceScreen.hazards[i] = null;
                }
            }
            raceScreen.hazards = null;
        }
        raceScreen.hazards = new Obstacle[raceScreen.hazardCount];
        for (int hazardIndex = 0; hazardIndex < raceScreen.hazardCount; ++hazardIndex) {
            raceScreen.hazards[hazardIndex] = new Obstacle();
        }
        int cnt = (finishDistance - GameHud.screenHeight - GameHud.screenHeight) / hazardCount;
        for (int i4 = 0; i4 < hazardCount; i4++) {
            int holeType;
            if (i4 == 0) {
                holeType = GameHud.randomRange(0, 2);
            } else {
                holeType = GameHud.randomRange(0, 2);
                // never two hazards of the same type in a row
                while (holeType == hazards[i4 - 1].type) {
                    holeType = GameHud.randomRange(0, 2);
                }
            }
            hazards[i4].type = holeType;
            hazards[i4].active = true;
            int minY = GameHud.screenHeight;
            int maxY = cnt * (i4 + 1);
            if (i4 > 0) {
                minY = cnt * i4;
                if (hazards[i4 - 1].bounds.y + GameHud.screenHeight > cnt * i4) {
                    minY = hazards[i4 - 1].bounds.y + GameHud.screenHeight;
                }
            }
            hazards[i4].bounds.y = GameHud.randomRange(minY, maxY);
            switch (hazards[i4].type) {
                case 0:
                    hazards[i4].bounds.x = GameHud.randomRange(roadLeft, roadLeft + roadWidth - hazardSpriteA.width);
                    hazards[i4].bounds.width = hazardSpriteA.width;
                    hazards[i4].bounds.height = hazardSpriteA.height;
                    break;
                case 1:
                    hazards[i4].bounds.x = GameHud.randomRange(roadLeft, roadLeft + roadWidth - hazardSpriteB.width);
                    hazards[i4].bounds.width = hazardSpriteB.width;
                    hazards[i4].bounds.height = hazardSpriteB.height;
                    break;
                case 2:
                    hazards[i4].bounds.x = GameHud.randomRange(roadLeft, roadLeft + roadWidth - hazardSpriteC.width);
                    hazards[i4].bounds.width = hazardSpriteC.width;
                    hazards[i4].bounds.height = hazardSpriteC.height;
                    break;
                default: ;
            }
        }
        clearLanes();
        for (int i5 = 0; i5 < 3; ++i5) {
            enemies[i5].lane = i5;
            enemies[i5].bounds.y = 0;
        }
    }

    /**
     * Renders the heads-up display.
     */
    private void drawHud(Graphics canvas) {
        ClipDrawer.drawRegion(canvas, background, 0, 0, 0, 0, background.width, background.height, 0);
        Box gaugeRect;
        (gaugeRect = new Box()).x = 53;
        gaugeRect.width = (short) (fuel * 79 / 100);
        gaugeRect.height = 3;
        gaugeRect.y = 12;
        if (fuel > 0 && gaugeRect.width <= 0) {
            gaugeRect.width = 1;
        }
        drawOutlined(canvas, gaugeRect.x, gaugeRect.y - 1, gaugeRect.width, 1, -6225921, true);
        drawOutlined(canvas, gaugeRect.x, gaugeRect.y, gaugeRect.width, gaugeRect.height, -16728386, true);
        Graphics graphics = canvas;
        RaceScreen raceScreen = this;
        int speed = player.speed;
        if (GameApp.ready) {
            speed = raceScreen.savedPlayerSpeed;
        }
        int iconTop = 0;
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
        if (speed > 0) {
            ClipDrawer.drawRegion(graphics, raceScreen.speedIcon, 55, iconTop + 37, 0, iconTop, raceScreen.speedIcon.width, raceScreen.speedIcon.height - iconTop, 0);
        }
    }

    private void drawPlayer(Graphics canvas) {
        int carType = game.game.slideY;
        if (game.game.slideX == 1) {
            carType = game.game.slideY - 1;
        }
        switch (carType) {
            case 0:
            case 4:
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
        if (game.game.slideX == 0 || GameApp.ready) {
            Graphics graphics = canvas;
            RaceScreen raceScreen = this;
            ClipDrawer.drawRegion(graphics, raceScreen.exhaustSprite, raceScreen.player.bounds.x + (raceScreen.player.bounds.width >> 1) + 1, raceScreen.player.bounds.y + raceScreen.player.bounds.height - 4, raceScreen.blinkFrame * 10, 0, 10, raceScreen.exhaustSprite.height, 0);
            if (!GameApp.ready) {
                ++raceScreen.blinkFrame;
                if (raceScreen.blinkFrame >= 3) {
                    raceScreen.blinkFrame = 0;
                }
            }
        }
    }

    /**
     * Plays the crash animation, then restores the player and blinks the car back in.
     */
    private void drawSequence(Graphics canvas) {
        if (player.visible) {
            drawPlayer(canvas);
            return;
        }
        switch (phase) {
            case 0:
            case 1:
            case 2:
                if (animator.state.alive) {
                    animator.drawFrame(canvas, animator.state);
                }
                break;
            case 3:
                if (GameApp.ready) {
                    player.speed = 0;
                } else {
                    player.speed = 3;
                }
                player.active = true;
                canAccelerate = true;
                inputEnabled = true;
                for (int i = 0; i < enemyCount; ++i) {
                    enemies[i].active = false;
                    enemies[i].visible = false;
                    enemies[i].bounds.x = 0;
                    enemies[i].bounds.y = 0;
                    laneOccupied[enemies[i].lane] = false;
                }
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
                phase = -1;
                break;
        }
        if (game.game.slideX == 0 && !GameApp.ready) {
            ++phase;
        }
    }

    /**
     * Starts the crash sequence: costs fuel and stops all cars.
     */
    private void onHazardHit() {
        fuel -= 10;
        player.visible = false;
        player.active = false;
        player.speed = 0;
        phase = 0;
        canAccelerate = false;
        inputEnabled = false;
        for (int i = 0; i < enemyCount; ++i) {
            enemies[i].speed = 0;
        }
        animator.state.alive = true;
        animator.state.primaryTimer.x = player.bounds.x;
        animator.state.primaryTimer.y = player.bounds.y;
        switch (game.game.slideY) {
            case 0:
            case 4:
                animator.state.dirX = 1;
                break;
            case 1:
                animator.state.dirX = 2;
                break;
            case 2:
            case 3:
                animator.state.dirX = 0;
                break;
        }
        animator.state.score = 0;
    }

    /**
     * Spawns inactive enemy cars above the screen in a free lane.
     */
    private void spawnEnemies() {
        for (int enemyIndex = 0; enemyIndex < enemyCount; ++enemyIndex) {
            if (!enemies[enemyIndex].active) {
                enemies[enemyIndex].type = (byte) GameHud.randomRange(0, 2);
                enemies[enemyIndex].bounds.width = enemySpriteA.width;
                enemies[enemyIndex].bounds.height = enemySpriteA.height;
                if (spawnBoost > 0 && remainingBoosts > 0) {
                    int interval = (finishDistance - 1000) / spawnBoost;
                    if (distance > 1000 + interval * (spawnBoost - remainingBoosts)) {
                        --remainingBoosts;
                        enemies[enemyIndex].type = 3;
                        enemies[enemyIndex].bounds.width = 28;
                        enemies[enemyIndex].bounds.height = enemySpriteD.height;
                    }
                }
                int previousLane = enemies[enemyIndex].lane;
                RaceScreen raceScreen = this;
                int[] laneBuffer = {-1, -1, -1, -1};
                int laneBufferSize = 0;
                for (int lane = 0; lane < 4; ++lane) {
                    if (!raceScreen.laneOccupied[lane] && lane != previousLane) {
                        laneBuffer[laneBufferSize] = lane;
                        ++laneBufferSize;
                    }
                }
                int chosenLane;
                chosenLane = laneBuffer[GameHud.randomRange(0, laneBufferSize - 1)];
                int laneWidth = roadWidth / 4;
                enemies[enemyIndex].bounds.x = roadLeft + chosenLane * laneWidth + (laneWidth - enemies[enemyIndex].bounds.width >> 1);
                enemies[enemyIndex].lane = chosenLane;
                laneOccupied[chosenLane] = true;
                switch (game.game.slideY) {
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
                if (enemies[enemyIndex].type == 3) {
                    enemies[enemyIndex].speed = 5;
                }
                int ofsetY = -GameHud.randomRange(enemies[enemyIndex].bounds.height * 3, enemies[enemyIndex].bounds.height * 6);
                int topY = 0;
                for (int other = 0; other < enemyCount; ++other) {
                    if (enemies[other].active && enemies[other].bounds.y < topY) {
                        topY = enemies[other].bounds.y;
                    }
                }
                enemies[enemyIndex].bounds.y = topY + ofsetY <= 0 ? topY + ofsetY : 0 - (GameHud.screenHeight - topY);
                enemies[enemyIndex].active = true;
                enemies[enemyIndex].visible = true;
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
        RaceScreen raceScreen = this;
        int fuelScore = raceScreen.fuel;
        int finalScore = fuelScore * 100;
        ((Engine) raceScreen.game.hud).setFont(GameScreen.spritesA);
        int panelHeight = ((Engine) raceScreen.game.hud).getFontHeight() * 6 + 40;
        int top = (GameHud.screenHeight - panelHeight >> 1) + GameHud.borderTotal + 10;
        raceScreen.game.game.drawFrame(canvas, panelHeight, GameScreen.loadedData.getString(15), GameScreen.loadedData.getString(18));
        ((Engine) raceScreen.game.hud).drawString(canvas, GameScreen.loadedData.getString(68), GameHud.screenWidth >> 1, top, 17);
        GameHud.painter.drawWithAlpha(canvas, GameHud.screenWidth - ((Engine) raceScreen.game.hud).stringWidth(GameScreen.loadedData.getString(68)) >> 1, top + ((Engine) raceScreen.game.hud).getFontHeight(), ((Engine) raceScreen.game.hud).stringWidth(GameScreen.loadedData.getString(68)), 2, -1, true);
        ((Engine) raceScreen.game.hud).drawString(canvas, GameScreen.loadedData.getString(74), GameHud.borderTotal + 5, top + 2 * ((Engine) raceScreen.game.hud).getFontHeight(), 20);
        ((Engine) raceScreen.game.hud).drawString(canvas, new StringBuffer().append(fuelScore).toString(), (GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2), top + 2 * ((Engine) raceScreen.game.hud).getFontHeight(), 20);
        ((Engine) raceScreen.game.hud).drawString(canvas, GameScreen.loadedData.getString(73), GameHud.borderTotal + 5, top + 3 * ((Engine) raceScreen.game.hud).getFontHeight(), 20);
        ((Engine) raceScreen.game.hud).drawString(canvas, new StringBuffer().append(100).toString(), (GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2), top + 3 * ((Engine) raceScreen.game.hud).getFontHeight(), 20);
        ((Engine) raceScreen.game.hud).drawString(canvas, GameScreen.loadedData.getString(72), GameHud.borderTotal + 5, top + 4 * ((Engine) raceScreen.game.hud).getFontHeight(), 20);
        ((Engine) raceScreen.game.hud).drawString(canvas, new StringBuffer().append(finalScore).toString(), (GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2), top + 4 * ((Engine) raceScreen.game.hud).getFontHeight(), 20);
    }

    /**
     * Saves the player and enemy speeds and freezes their motion.
     */
    final void pauseEnemies() {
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
        if (minDistance - region.y + region.height < 0 || minDistance - region.y > GameHud.screenHeight) {
            return false;
        }
        return true;
    }

    /**
     * Handles visibility changes and resource cleanup.
     */
    protected final void onShowChanged(boolean visible) {
        if (visible && game.game.slideX == 0 && !GameApp.ready) {
            GameApp.busy = true;
            GameApp.ready = true;
            GameApp.subState = 0;
            pauseEnemies();
        }
        if (!visible) {
            RaceScreen self = this;
            if (self.bankLeft != null) {
                self.bankLeft.reset();
                self.bankLeft = null;
            }
            if (self.bankRight != null) {
                self.bankRight.reset();
                self.bankRight = null;
            }
            if (self.roadTile != null) {
                self.roadTile.reset();
                self.roadTile = null;
            }
            if (self.carFrameC != null) {
                self.carFrameC.reset();
                self.carFrameC = null;
            }
            if (self.finishLine != null) {
                self.finishLine.reset();
                self.finishLine = null;
            }
            if (self.gauge != null) {
                self.gauge.reset();
                self.gauge = null;
            }
            if (self.obstacleSprite != null) {
                self.obstacleSprite.reset();
                self.obstacleSprite = null;
            }
            if (self.speedIcon != null) {
                self.speedIcon.reset();
                self.speedIcon = null;
            }
            if (self.hudPanel != null) {
                self.hudPanel.reset();
                self.hudPanel = null;
            }
            if (self.enemySpriteA != null) {
                self.enemySpriteA.reset();
                self.enemySpriteA = null;
            }
            if (self.enemySpriteB != null) {
                self.enemySpriteB.reset();
                self.enemySpriteB = null;
            }
            if (self.enemySpriteC != null) {
                self.enemySpriteC.reset();
                self.enemySpriteC = null;
            }
            if (self.enemySpriteD != null) {
                self.enemySpriteD.reset();
                self.enemySpriteD = null;
            }
            if (self.roadAltTile != null) {
                self.roadAltTile.reset();
                self.roadAltTile = null;
            }
            if (self.roadOuterTile != null) {
                self.roadOuterTile.reset();
                self.roadOuterTile = null;
            }
            self.animator.release();
            TileMap.clearBuffers(self.animator.state);
            self.animator.state = null;
            if (self.carFrameA != null) {
                self.carFrameA.reset();
                self.carFrameA = null;
            }
            if (self.carFrameB != null) {
                self.carFrameB.reset();
                self.carFrameB = null;
            }
            if (self.splashSprite != null) {
                self.splashSprite.reset();
                self.splashSprite = null;
            }
            if (self.background != null) {
                self.background.reset();
                self.background = null;
            }
            if (self.hazardSpriteA != null) {
                self.hazardSpriteA.reset();
                self.hazardSpriteA = null;
            }
            if (self.hazardSpriteB != null) {
                self.hazardSpriteB.reset();
                self.hazardSpriteB = null;
            }
            if (self.hazardSpriteC != null) {
                self.hazardSpriteC.reset();
                self.hazardSpriteC = null;
            }
            if (self.exhaustSprite != null) {
                self.exhaustSprite.reset();
                self.exhaustSprite = null;
            }
        }
    }

    /**
     * Resumes gameplay after game paused.
     */
    public final void resume() {
        GameHud.helper.reset();
        keyLeft = false;
        keyRight = false;
        keyBrake = false;
        keyAccelerate = false;
        for (int enemyIndex = 0; enemyIndex < 3; ++enemyIndex) {
            enemies[enemyIndex].speed = savedEnemySpeeds[enemyIndex];
        }
        player.speed = savedPlayerSpeed;
        game.game.soundManager.play(4);
        if (game.game.slideY == 0 && !introShown) {
            game.game.slideX = 11;
            introShown = true;
        }
    }

    /**
     * Renders the controls hint panel.
     */
    private void drawControls(Graphics canvas) {
        ((Engine) game.hud).setFont(GameScreen.spritesA);
        int panelHeight = (((Engine) game.hud).getFontHeight() << 3) + 40;
        int top = (GameHud.screenHeight - panelHeight >> 1) + GameHud.borderTotal + 10;
        game.game.drawFrame(canvas, panelHeight, GameScreen.loadedData.getString(15), GameScreen.loadedData.getString(18));
        ((Engine) game.hud).drawString(canvas, "CONTROLS", GameHud.screenWidth >> 1, top, 17);
        ((Engine) game.hud).drawString(canvas, "2/ D-Pad up - Acceleration ", GameHud.borderTotal + 5, top + 2 * ((Engine) game.hud).getFontHeight(), 20);
        ((Engine) game.hud).drawString(canvas, "8/ D-Pad down - Brake", GameHud.borderTotal + 5, top + 3 * ((Engine) game.hud).getFontHeight(), 20);
        ((Engine) game.hud).drawString(canvas, "4/ D-Pad Left - Turn left", GameHud.borderTotal + 5, top + 5 * ((Engine) game.hud).getFontHeight(), 20);
        ((Engine) game.hud).drawString(canvas, "6/ D-Pad Right - Turn Right", GameHud.borderTotal + 5, top + 6 * ((Engine) game.hud).getFontHeight(), 20);
    }

    /**
     * Renders one complete game frame.
     */
    protected final void paint(Graphics canvas) {
        ClipDrawer painter = GameHud.painter;
        Graphics canvas2 = canvas;
        ClipDrawer painter2 = painter;
        canvas2.setColor(-16777216);
        canvas2.setClip(0, 0, painter2.width, painter2.height);
        canvas2.fillRect(0, 0, painter2.width, painter2.height);
        Graphics canvas3 = canvas;
        RaceScreen raceScreen = this;
        if (raceScreen.game.game.slideX == 0 && !GameHud.panelVisible) {
            if (raceScreen.player.speed > 0) {
                raceScreen.scrollY += raceScreen.player.speed;
                raceScreen.roadOffset += raceScreen.player.speed;
                raceScreen.distance += raceScreen.player.speed;
            }
            if (raceScreen.scrollY >= 0) {
                raceScreen.scrollY -= raceScreen.tileHeight;
            }
            if (raceScreen.roadOffset >= 0) {
                raceScreen.roadOffset -= raceScreen.roadTile.height;
            }
        }
        int drawY = raceScreen.roadOffset;
        int drawX = GameHud.screenWidth - raceScreen.roadTile.width >> 1;
        int levelClamped = raceScreen.game.game.slideY;
        if (raceScreen.game.game.slideX == 1) {
            levelClamped = raceScreen.game.game.slideY - 1;
        }
        SpriteImage roadTexture;
        switch (levelClamped) {
            case 0:
                roadTexture = raceScreen.roadTile;
                break;
            case 1:
                roadTexture = raceScreen.roadAltTile;
                break;
            case 3:
                roadTexture = raceScreen.roadOuterTile;
                break;
            default:
                roadTexture = raceScreen.roadTile;
        }
        int iRow = 0;
        while (iRow <= GameHud.screenHeight / raceScreen.roadTile.height + 1) {
            ClipDrawer.drawRegion(canvas3, roadTexture, drawX, drawY, 0, 0, raceScreen.roadTile.width, raceScreen.roadTile.height, 0);
            drawY += raceScreen.roadTile.height;
            ++iRow;
        }
        int bankY = raceScreen.scrollY;
        for (int iRow2 = 0; iRow2 <= GameHud.screenHeight / raceScreen.bankLeft.height + 1; ++iRow2) {
            short bankWidth = raceScreen.bankLeft.width;
            ClipDrawer.drawRegion(canvas3, raceScreen.bankRight, drawX + raceScreen.roadTile.width, bankY, 0, 0, bankWidth, raceScreen.bankRight.height, 0);
            ClipDrawer.drawRegion(canvas3, raceScreen.bankLeft, drawX - bankWidth, bankY, 0, 0, bankWidth, raceScreen.bankLeft.height, 0);
            bankY += raceScreen.tileHeight;
        }
        if (raceScreen.distance >= raceScreen.finishDistance) {
            short finishWidth = raceScreen.finishLine.width;
            ClipDrawer.drawRegion(canvas3, raceScreen.finishLine, GameHud.screenWidth - finishWidth >> 1, raceScreen.finishY, 0, 0, raceScreen.finishLine.width, raceScreen.finishLine.height, 0);
        }
        // progress bar beside the road
        Graphics canvas5 = canvas3;
        RaceScreen raceScreen2 = raceScreen;
        int barWidth = raceScreen2.roadLeft >> 2;
        int itemHeight = (GameHud.screenHeight >> 1) + (GameHud.screenHeight >> 2);
        int barX = GameHud.screenWidth - (raceScreen2.roadLeft - barWidth >> 1);
        int barY = GameHud.screenHeight - itemHeight >> 1;
        drawOutlined(canvas5, barX, barY, barWidth, itemHeight, -10263197, true);
        drawOutlined(canvas5, barX - 1, barY - 1, barWidth + 1, itemHeight + 2, -16777216, false);
        int markX = barX;
        int topMarkY = barY + 4;
        int markWidth = barWidth;
        drawOutlined(canvas5, markX, topMarkY, markWidth, 3, -1, true);
        drawOutlined(canvas5, markX - 1, topMarkY - 1, markWidth + 2, 5, -16777216, false);
        int bottomMarkY = barY + itemHeight - 6;
        drawOutlined(canvas5, markX, bottomMarkY, markWidth, 3, -1, true);
        drawOutlined(canvas5, markX - 1, bottomMarkY - 1, markWidth + 2, 5, -16777216, false);
        raceScreen2.gaugeY = barY + itemHeight - raceScreen2.gauge.height - raceScreen2.distance * (bottomMarkY - (topMarkY + 3)) / raceScreen2.finishDistance;
        ClipDrawer.drawRegion(canvas5, raceScreen2.gauge, barX + (markWidth - raceScreen2.gauge.width >> 1), raceScreen2.gaugeY, 0, 0, raceScreen2.gauge.width, raceScreen2.gauge.height, 0);
        Graphics canvas7 = canvas3;
        RaceScreen raceScreen3 = raceScreen;
        for (int iHazard = 0; iHazard < raceScreen3.hazardCount; ++iHazard) {
            if (raceScreen3.hazards[iHazard].active && inRange(raceScreen3.hazards[iHazard].bounds, raceScreen3.distance)) {
                int posY = raceScreen3.distance - raceScreen3.hazards[iHazard].bounds.y;
                switch (raceScreen3.hazards[iHazard].type) {
                    case 0:
                        ClipDrawer.drawRegion(canvas7, raceScreen3.hazardSpriteA, raceScreen3.hazards[iHazard].bounds.x, posY, 0, 0, raceScreen3.hazardSpriteA.width, raceScreen3.hazardSpriteA.height, 0);
                        break;
                    case 1:
                        ClipDrawer.drawRegion(canvas7, raceScreen3.hazardSpriteB, raceScreen3.hazards[iHazard].bounds.x, posY, 0, 0, raceScreen3.hazardSpriteB.width, raceScreen3.hazardSpriteB.height, 0);
                        break;
                    case 2:
                        ClipDrawer.drawRegion(canvas7, raceScreen3.hazardSpriteC, raceScreen3.hazards[iHazard].bounds.x, posY, 0, 0, raceScreen3.hazardSpriteC.width, raceScreen3.hazardSpriteC.height, 0);
                        break;
                }
            }
        }
        Graphics canvas9 = canvas3;
        RaceScreen raceScreen4 = raceScreen3;
        for (int j = 0; j < raceScreen4.obstacleCount; ++j) {
            if (raceScreen4.obstacles[j].active && inRange(raceScreen4.obstacles[j].bounds, raceScreen4.distance)) {
                int canvasY = raceScreen4.distance - raceScreen4.obstacles[j].bounds.y;
                ClipDrawer.drawRegion(canvas9, raceScreen4.obstacleSprite, raceScreen4.obstacles[j].bounds.x, canvasY, 0, 0, raceScreen4.obstacleSprite.width, raceScreen4.obstacleSprite.height, 0);
                Box collectibleBox;
                (collectibleBox = new Box()).set(raceScreen4.obstacles[j].bounds.x, raceScreen4.distance - raceScreen4.obstacles[j].bounds.y, raceScreen4.obstacles[j].bounds.width, raceScreen4.obstacles[j].bounds.height);
                if (overlaps(collectibleBox, raceScreen4.player.bounds)) {
                    raceScreen4.fuel += 15;
                    if (raceScreen4.fuel > 100) {
                        raceScreen4.fuel = 100;
                    }
                    raceScreen4.obstacles[j].active = false;
                    raceScreen4.fuelTimer = raceScreen4.fuelDrainRate;
                    raceScreen4.showSplash = true;
                    raceScreen4.splashFrame = 0;
                    raceScreen4.splashPos.x = raceScreen4.obstacles[j].bounds.x;
                    raceScreen4.splashPos.y = raceScreen4.distance - raceScreen4.obstacles[j].bounds.y;
                }
            }
        }
        Graphics canvas11 = canvas3;
        RaceScreen raceScreen5 = raceScreen4;
        for (int iEnemy = 0; iEnemy < 3; ++iEnemy) {
            if (raceScreen5.enemies[iEnemy].active && raceScreen5.enemies[iEnemy].visible) {
                switch (raceScreen5.enemies[iEnemy].type) {
                    case 0:
                        ClipDrawer.drawRegion(canvas11, raceScreen5.enemySpriteA, raceScreen5.enemies[iEnemy].bounds.x, raceScreen5.enemies[iEnemy].bounds.y, 0, 0, raceScreen5.enemySpriteA.width, raceScreen5.enemySpriteA.height, 0);
                        break;
                    case 1:
                        ClipDrawer.drawRegion(canvas11, raceScreen5.enemySpriteB, raceScreen5.enemies[iEnemy].bounds.x, raceScreen5.enemies[iEnemy].bounds.y, 0, 0, raceScreen5.enemySpriteB.width, raceScreen5.enemySpriteB.height, 0);
                        break;
                    case 2:
                        ClipDrawer.drawRegion(canvas11, raceScreen5.enemySpriteC, raceScreen5.enemies[iEnemy].bounds.x, raceScreen5.enemies[iEnemy].bounds.y, 0, 0, raceScreen5.enemySpriteC.width, raceScreen5.enemySpriteC.height, 0);
                        break;
                    case 3:
                        ClipDrawer.drawRegion(canvas11, raceScreen5.enemySpriteD, raceScreen5.enemies[iEnemy].bounds.x, raceScreen5.enemies[iEnemy].bounds.y, 28 * raceScreen5.animFrame, 0, 28, raceScreen5.enemySpriteD.height, 0);
                        break;
                }
            }
        }
        drawSequence(canvas3);
        if (raceScreen5.showSplash) {
            Graphics graphics = canvas3;
            RaceScreen raceScreen7 = raceScreen5;
            if (raceScreen7.splashFrame >= 10) {
                raceScreen7.showSplash = false;
            } else {
                ClipDrawer.drawRegion(graphics, raceScreen7.splashSprite, raceScreen7.splashPos.x, raceScreen7.splashPos.y - (raceScreen7.splashFrame << 2), 0, 0, raceScreen7.splashSprite.width, raceScreen7.splashSprite.height, 0);
                ++raceScreen7.splashFrame;
            }
        }
        RaceScreen raceScreen8 = raceScreen5;
        Graphics canvas13 = canvas3;
        drawHud(canvas13);
        if (!GameApp.ready) {
            raceScreen8.game.game.drawNameTags(canvas13, GameScreen.loadedData.getString(16), GameScreen.loadedData.getString(18));
        }
        if (raceScreen8.game.game.slideX == 1 && !GameHud.panelVisible) {
            drawStatsScreen(canvas13);
        }
        if (raceScreen8.game.game.slideX == 2) {
            Graphics graphics = canvas3;
            raceScreen8.player.speed = 0;
            raceScreen8.game.game.drawDialog(graphics, "Game Over", GameScreen.loadedData.getString(15), GameScreen.loadedData.getString(18), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
        }
        if (raceScreen8.game.game.slideX == 3) {
            Graphics graphics = canvas3;
            raceScreen8.player.speed = 0;
            raceScreen8.game.game.drawDialog(graphics, GameScreen.loadedData.getString(83), GameScreen.loadedData.getString(15), GameScreen.loadedData.getString(18), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
        }
        if (raceScreen8.game.game.slideX == 5) {
            Graphics graphics = canvas3;
            raceScreen8.player.speed = 0;
            raceScreen8.game.game.drawDialog(graphics, GameScreen.loadedData.getString(49), GameScreen.loadedData.getString(20), GameScreen.loadedData.getString(23), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
        }
        if (raceScreen8.game.game.slideX == 11) {
            drawControls(canvas3);
        }
    }

    /**
     * Advances player physics and collision detection.
     */
    protected final void update() {
        RaceScreen self = this;
        RaceScreen self2 = this;
        if (self.game.game.slideX == 0) {
            self2.steeringLeft = false;
            self2.steeringRight = false;
            if (self2.keyLeft && self2.inputEnabled) {
                self2.player.bounds.x -= 6;
                self2.steeringLeft = true;
                if (self2.player.bounds.x <= self2.roadLeft) {
                    self2.player.bounds.x = self2.roadLeft;
                    self2.steeringLeft = false;
                }
            } else if (self2.keyRight && self2.inputEnabled) {
                self2.player.bounds.x += 6;
                self2.steeringRight = true;
                if (self2.player.bounds.x + self2.player.bounds.width >= self2.roadLeft + self2.roadWidth) {
                    self2.player.bounds.x = self2.roadLeft + self2.roadWidth - self2.player.bounds.width;
                    self2.steeringRight = false;
                }
            }
            if (self2.canAccelerate) {
                if (self2.keyAccelerate) {
                    ++self2.player.speed;
                    if (self2.player.speed >= 14) {
                        self2.player.speed = 14;
                    }
                } else if (self2.keyBrake) {
                    --self2.player.speed;
                    if (self2.player.speed <= 0) {
                        self2.player.speed = 0;
                    }
                }
            }
        }
        RaceScreen self3 = self;
        Box hazardRect = new Box();
        Box carRect;
        (carRect = new Box()).set(self3.player.bounds.x, self3.player.bounds.y, self3.player.bounds.width, self3.player.bounds.height - 12);
        for (int iHazard = 0; iHazard < self3.hazardCount; ++iHazard) {
            if (self3.hazards[iHazard].active && inRange(self3.hazards[iHazard].bounds, self3.distance)) {
                hazardRect.set(self3.hazards[iHazard].bounds.x, self3.distance - self3.hazards[iHazard].bounds.y, self3.hazards[iHazard].bounds.width, self3.hazards[iHazard].bounds.height);
                if (overlaps(hazardRect, carRect)) {
                    if (!self3.hazardHit) {
                        self3.player.speed = 3;
                        if (self3.hazards[iHazard].type == 2 || self3.hazards[iHazard].type == 0) {
                            self3.player.speed = 0;
                            self3.onHazardHit();
                            self3.hazardHit = true;
                            self3.hazardIndex = iHazard;
                        }
                    }
                }
            }
        }
        if (self.fuel > 0 && self.game.game.slideX == 0) {
            self.fuelTimer -= GameHud.helper.deltaMillis;
            if (self.fuelTimer <= 0) {
                self.fuelTimer = self.fuelDrainRate;
                --self.fuel;
            }
        }
        if (self.fuel <= 0 && self.game.game.slideX == 0) {
            self.game.game.reset();
            GameHud.dialogActive = true;
            SoundManager.stop();
            self.game.game.slideX = 5;
            GameHud.scrollOffset = GameHud.maxScroll;
        }
        RaceScreen self4 = self;
        if (self.animator.state.alive) {
            switch (self4.animator.state.dirX) {
                case 0:
                    ++self4.animator.state.score;
                    if (self4.animator.state.score >= self4.animator.state.camera.entries[self4.animator.state.dirX].frameCount) {
                        self4.animator.state.score = 0;
                        self4.animator.state.dirX = 0;
                        self4.animator.state.alive = false;
                    }
                    break;
                case 1:
                    ++self4.animator.state.score;
                    if (self4.animator.state.score >= self4.animator.state.camera.entries[self4.animator.state.dirX].frameCount) {
                        self4.animator.state.score = 0;
                        self4.animator.state.dirX = 1;
                        self4.animator.state.alive = false;
                    }
                    break;
                case 2:
                    ++self4.animator.state.score;
                    if (self4.animator.state.score >= self4.animator.state.camera.entries[self4.animator.state.dirX].frameCount) {
                        self4.animator.state.score = 0;
                        self4.animator.state.dirX = 2;
                        self4.animator.state.alive = false;
                    }
                    break;
            }
        }
        if (distance >= finishDistance && game.game.slideX == 0) {
            finishY += player.speed;
            if (player.bounds.y + player.bounds.height <= finishY + finishLine.height) {
                player.bounds.y = finishY + finishLine.height - player.bounds.height;
                ++game.game.slideY;
                game.game.slideX = 1;
                if (GameHud.menuState != 0) {
                    GameHud.panelVisible = true;
                    GameApp.ready = true;
                }
                if (game.game.slideY >= 5) {
                    game.game.slideX = 3;
                    SoundManager.stop();
                    game.game.soundManager.play(6);
                    GameHud.scrollOffset = GameHud.maxScroll;
                }
                player.speed = 0;
            }
        }
        if (game.game.slideX == 0) {
            RaceScreen self5 = this;
            for (byte iEnemy = 0; iEnemy < self5.enemyCount; ++iEnemy) {
                if (self5.enemies[iEnemy].active && self5.enemies[iEnemy].visible) {
                    Box enemyBox = self5.enemies[iEnemy].bounds;
                    if ((enemyBox.y + enemyBox.height >= 0 & enemyBox.y <= GameHud.screenHeight) && self5.enemies[iEnemy].speed > 0) {
                        switch (self5.enemies[iEnemy].drift) {
                            case 1:
                                self5.enemies[iEnemy].bounds.x -= 3;
                                if (self5.enemies[iEnemy].bounds.x <= self5.roadLeft) {
                                    self5.enemies[iEnemy].bounds.x = self5.roadLeft;
                                    self5.enemies[iEnemy].drift = 0;
                                }
                                break;
                            case 2:
                                self5.enemies[iEnemy].bounds.x += 3;
                                if (self5.enemies[iEnemy].bounds.x + self5.enemies[iEnemy].bounds.width >= self5.roadLeft + self5.roadWidth) {
                                    self5.enemies[iEnemy].bounds.x = self5.roadLeft + self5.roadWidth - self5.enemies[iEnemy].bounds.width;
                                    self5.enemies[iEnemy].drift = 0;
                                }
                                break;
                            default: ;
                        }
                    }
                    self5.enemies[iEnemy].bounds.y += self5.player.speed + self5.enemies[iEnemy].speed;
                    if (self5.enemies[iEnemy].type == 3) {
                        ++self5.animFrame;
                        if (self5.animFrame >= 2) {
                            self5.animFrame = 0;
                        }
                    }
                    byte enemyIndex = iEnemy;
                    RaceScreen self6 = self5;
                    new Box();
                    Box playerRect;
                    (playerRect = new Box()).set(self6.player.bounds.x, self6.player.bounds.y, self6.player.bounds.width, self6.player.bounds.height - 12);
                    if (self6.enemies[enemyIndex].visible && self6.player.visible && self6.enemies[enemyIndex].active && overlaps(self6.enemies[enemyIndex].bounds, playerRect)) {
                        if (!self6.hazardHit) {
                            self6.player.speed = 0;
                            self6.onHazardHit();
                        }
                    }
                    for (int iHazard = 0; iHazard < self5.hazardCount; ++iHazard) {
                        if (self5.hazards[iHazard].active) {
                            if (self5.hazards[iHazard].type == 0 || self5.hazards[iHazard].type == 2) {
                                if (inRange(self5.hazards[iHazard].bounds, self5.distance)) {
                                    Box hazardBox;
                                    (hazardBox = new Box()).set(self5.hazards[iHazard].bounds.x, self5.distance - self5.hazards[iHazard].bounds.y, self5.hazards[iHazard].bounds.width, self5.hazards[iHazard].bounds.height);
                                    if (overlaps(hazardBox, self5.enemies[iEnemy].bounds)) {
                                        self5.enemies[iEnemy].speed = 0;
                                    }
                                }
                            }
                        }
                    }
                    if (self5.enemies[iEnemy].bounds.y > GameHud.screenHeight) {
                        self5.enemies[iEnemy].active = false;
                        self5.laneOccupied[self5.enemies[iEnemy].lane] = false;
                    }
                }
            }
            resolveEnemyCollisions();
            spawnEnemies();
        }
    }
}
