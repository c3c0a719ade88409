/*
 * Plays the startup sequence in phases held in the static phase field. Phase 1 plays an intro
 * animation on black for fadeDelay ms, and phase 0 shows a centred background for splashDelay ms.
 * Phase 2 asks whether to enable sound, and phase 3 plays the logo animation and, once it has
 * finished, blinks a prompt and waits for a key. paint drives the timed moves from 1 to 0 to 2,
 * and onKey drives the moves from 2 to 3 and then to state 2. Each move calls loadPhase to load
 * that phase's assets. When state 2 starts, the logo position is handed to GameHud for the menu's
 * title animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends State {
    private GameScreen screen;
    private GameHud hud;
    /**
     * Static and set to 1 by the constructor, so each new instance restarts the sequence at the
     * intro animation.
     */
    private static int phase;
    /**
     * Time at which the current timed phase (1 or 0) began, in System.currentTimeMillis units.
     */
    private long phaseStart = 0;
    private static int splashDelay = 3500;
    private static int fadeDelay = 3500;
    private SpriteImage logoLayer;
    private SpriteImage pressLayer;
    private SpriteImage backgroundLayer;
    /**
     * Tick counter shared by both animated phases. It wraps to 0 after passing 100, and is tested
     * modulo blinkPeriod.
     */
    private int blinkCounter = 0;
    private boolean blinkOn = false;
    private int blinkPeriod = 2;
    private TileMap logoAnimation;
    private TileMap splashAnimation;
    /**
     * Set when the logo's looping track completes a pass. It gates both the key handling and the
     * blinking prompt in phase 3.
     */
    private boolean animationDone = false;
    private int pressTextX = 0;
    private int pressTextY = 0;
    private int pressLayerY = 0;
    private int pressLayerX = 0;

    SplashScreen() {
        options.repeat = true;
        options.interval = 50L;
        options.resetKeys = true;
        hud = (GameHud) State.context;
        phase = 1;
        screen = GameScreen.instance;
        logoAnimation = new TileMap();
        splashAnimation = new TileMap();
    }

    @Override
	public final void onFocusChanged(boolean focused) {
        if (!focused) {
            if (logoLayer != null) {
                logoLayer.reset();
                logoLayer = null;
            }
            if (backgroundLayer != null) {
                backgroundLayer.reset();
                backgroundLayer = null;
            }
            if (pressLayer != null) {
                pressLayer.reset();
                pressLayer = null;
            }
            logoAnimation.release();
            TileMap.clearBuffers(logoAnimation.state);
            logoAnimation.state = null;
        }
    }

    public final void release() {
    }

    @Override
	public final void onVisibilityChanged(boolean visible) {
        if (!visible) {
            loadPhase();
        }
    }

    /**
     * Loads only what the current phase needs. Phase 0 loads the background only if it is absent,
     * which is why paint nulls it before switching. Phase 2 and any other value load nothing.
     */
    private void loadPhase() {
        switch (phase) {
            case 0:
                if (backgroundLayer == null) {
                    backgroundLayer = new SpriteImage();
                    backgroundLayer.load(2051);
                    return;
                }
                break;
            case 1:
                int[] introLetter = {2052};
                splashAnimation.build(2048, introLetter);
                splashAnimation.state.track = 0;
                splashAnimation.state.frame = 0;
                // Because >> binds more loosely than -, this is (screenWidth - firstWidth) >> 1. A
                // 100-wide animation on a 240-wide screen is placed at x = 70. The y value centres
                // the first entry's height, or uses 0 when there are no entries.
                splashAnimation.state.bounds.x = GameHud.screenWidth - splashAnimation.state.animation.getFirstWidth() >> 1;
                splashAnimation.state.bounds.y = GameHud.screenHeight
						- (splashAnimation.state.animation.count > 0 ? splashAnimation.state.animation.entries[0].height
								: 0) >> 1;
                // Starts the phase 1 timer that paint compares with fadeDelay.
                phaseStart = System.currentTimeMillis();
                return;
            case 3:
                if (logoLayer == null) {
                    logoLayer = new SpriteImage();
                    logoLayer.load(3072);
                }
                if (pressLayer == null) {
                    pressLayer = new SpriteImage();
                    pressLayer.load(3073);
                }
                // The logo animation has two tracks. advanceAnimation plays track 0 once and then
                // loops track 1.
                int[] letter = {4098, 4099};
                logoAnimation.build(4097, letter);
                logoAnimation.state.track = 0;
                logoAnimation.state.frame = 0;
                logoAnimation.state.bounds.x = GameHud.screenWidth - logoAnimation.state.animation.getFirstWidth() >> 1;
                // The y value centres on the value of getTileIndex((byte) 0, 0), by the same
                // (screenHeight - value) >> 1 rule.
                logoAnimation.state.bounds.y = GameHud.screenHeight - logoAnimation.getTileIndex((byte) 0, 0) >> 1;
                break;
            default:
                return;
        }
    }

    @Override
	public final void onKey(int keyCode) {
        switch (phase) {
            case 3:
                // Keys are ignored until the logo animation has completed a pass.
                if (!animationDone) {
                    return;
                }
                if (keyCode == 21 || keyCode == 8) {
                    // The logo bounds are copied to GameHud.panelX and panelY.
                    // MenuScreen.onVisibilityChanged places its title animation there, so the logo
                    // stays in place across the switch to state 2.
                    GameHud.panelX = logoAnimation.state.bounds.x;
                    GameHud.panelY = logoAnimation.state.bounds.y;
                    State.switchToState(2);
                    GameHud.musicScreen = 2;
                }
                break;
            case 2:
                // Sound prompt: 27 turns sound on, 29 leaves it off
                if (keyCode == 27) {
                    phase = 3;
                    // loadPhase runs after phase is set to 3 so that it loads the logo assets.
                    // Sound is enabled and sound 0 starts playing.
                    loadPhase();
                    hud.reset();
                    SoundManager.enabled = true;
                    hud.soundManager.play(0);
                }
                if (keyCode == 29) {
                    phase = 3;
                    loadPhase();
                    hud.reset();
                    // These two flags make the menu draw its sound entry struck out from the first
                    // frame.
                    GameHud.soundStruckOut = true;
                    GameHud.showText = true;
                    SoundManager.enabled = false;
                    return;
                }
                break;
        }
    }

    @Override
	public final void paint(Graphics g) {
        String splashText;
        switch (phase) {
            case 1:
                // The intro frame is drawn before the timeout test, so the last frame before the
                // switch is still shown.
                g.setColor(0);
                g.fillRect(0, 0, GameHud.screenWidth, GameHud.screenHeight);
                splashAnimation.drawFrame(g, splashAnimation.state);
                advanceAnimation();
                if (System.currentTimeMillis() - phaseStart > fadeDelay) {
                    phase = 0;
                    phaseStart = System.currentTimeMillis();
                    // backgroundLayer is nulled so that loadPhase loads a fresh image for phase 0.
                    // The intro animation is then released and its state dropped. The early return
                    // keeps this paint from reaching the now-null state.
                    backgroundLayer = null;
                    loadPhase();
                    splashAnimation.release();
                    TileMap.clearBuffers(splashAnimation.state);
                    splashAnimation.state = null;
                    return;
                }
                break;
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, GameHud.screenWidth, GameHud.screenHeight);
                ClipDrawer.drawRegion(g, backgroundLayer, GameHud.screenWidth - backgroundLayer.width >> 1, GameHud.screenHeight - backgroundLayer.height >> 1, 0, 0, backgroundLayer.width, backgroundLayer.height, 0);
                // After splashDelay ms the background gives way to the sound prompt (phase 2),
                // whose loadPhase call loads nothing.
                if (System.currentTimeMillis() - phaseStart > splashDelay) {
                    phase = 2;
                    loadPhase();
                    return;
                }
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, GameHud.screenWidth, GameHud.screenHeight);
                screen.setFont(GameScreen.highlightFont);
                screen.drawString(g, GameScreen.strings.getString(39), GameHud.screenWidth >> 1, GameHud.screenHeight - screen.getFontHeight() >> 1, 17);
                hud.drawNameTags(g, GameScreen.strings.getString(20), GameScreen.strings.getString(23));
                break;
            case 3:
                ClipDrawer.drawRegion(g, logoLayer, GameHud.screenWidth - logoLayer.width >> 1, GameHud.screenHeight - logoLayer.height >> 1, 0, 0, logoLayer.width, logoLayer.height, 0);
                logoAnimation.drawFrame(g, logoAnimation.state);
                // The prompt layer is centred horizontally and sits flush with the bottom edge.
                // The text anchor point lies two layer heights above the bottom.
                pressLayerX = GameHud.screenWidth - pressLayer.width >> 1;
                pressLayerY = GameHud.screenHeight - pressLayer.height;
                pressTextX = (GameHud.screenWidth >> 1) + (screen.stringWidth("Press 5") / 2);
                pressTextY = GameHud.screenHeight - (pressLayer.height << 1);
                // The blinking alternates between two fonts. Anchor 40 is RIGHT | BOTTOM, so with
                // x at the centre plus half the text width, the text appears centred.
                if (animationDone) {
                    g.setClip(0, 0, GameHud.screenWidth, GameHud.screenHeight);
                    if (blinkOn) {
                        screen.setFont(GameScreen.highlightFont);
                    } else {
                        screen.setFont(GameScreen.menuFont);
                    }
                    splashText = "Press 5";
                    screen.drawString(g, splashText, pressTextX, pressTextY, 40);
                }
                // The prompt layer is drawn after the text, so it is painted over the text.
                ClipDrawer.drawRegion(g, pressLayer, pressLayerX, pressLayerY, 0, 0, pressLayer.width, pressLayer.height, 0);
                advanceAnimation();
                break;
        }
    }

    /**
     * Advances the animation for the current phase. In phase 1 the intro steps only on ticks
     * divisible by blinkPeriod, which with the value 2 is every second paint, and it loops from
     * frame 0. In phase 3 the logo steps on every paint, and blinkOn flips on ticks divisible by
     * blinkPeriod << 1, which is every fourth tick.
     */
    private void advanceAnimation() {
        switch (phase) {
            case 1:
                blinkCounter++;
                if (blinkCounter > 100) {
                    blinkCounter = 0;
                }
                if (blinkCounter % blinkPeriod == 0) {
                    switch (splashAnimation.state.track) {
                        case 0:
                            splashAnimation.state.frame++;
                            if (splashAnimation.state.frame >= splashAnimation.state.animation.entries[splashAnimation.state.track].frameCount) {
                                splashAnimation.state.frame = 0;
                                break;
                            }
                            break;
                    }
                    TileMap.loadFrame(splashAnimation.state);
                    splashAnimation.advance(splashAnimation.state);
                    return;
                }
                break;
            case 3:
                blinkCounter++;
                if (blinkCounter > 100) {
                    blinkCounter = 0;
                }
                if (blinkCounter % (blinkPeriod << 1) == 0) {
                    if (blinkOn) {
                        blinkOn = false;
                    } else {
                        blinkOn = true;
                    }
                }
                // Track 0 runs once and then hands over to track 1 at frame 1. Each time track 1
                // wraps back to frame 1, animationDone is set, which enables the key and the
                // prompt.
                switch (logoAnimation.state.track) {
                    case 0:
                        logoAnimation.state.frame++;
                        if (logoAnimation.state.frame >= logoAnimation.state.animation.entries[logoAnimation.state.track].frameCount) {
                            logoAnimation.state.track = 1;
                            logoAnimation.state.frame = 1;
                            break;
                        }
                        break;
                    case 1:
                        logoAnimation.state.frame++;
                        if (logoAnimation.state.frame >= logoAnimation.state.animation.entries[logoAnimation.state.track].frameCount) {
                            logoAnimation.state.frame = 1;
                            animationDone = true;
                        }
                        break;
                }
                // The frame is loaded and the animation advanced after the track and frame are
                // updated, so the next drawFrame shows the new frame.
                TileMap.loadFrame(logoAnimation.state);
                logoAnimation.advance(logoAnimation.state);
                break;
        }
    }
}
