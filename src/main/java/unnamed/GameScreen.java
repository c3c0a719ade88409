/*
 * Drives the game from one canvas: paintScreen first runs a six-step loader, one step per frame,
 * that builds the HUD, animation controller, state slots, sound and fonts, and afterwards hands
 * painting to the controller. checkScreenSize tracks whether the display is 240 pixels wide,
 * pausing on a switch away and resuming on return, and forwards at most one pressed and one
 * released key per call to the controller. handleCommand reacts to numeric commands for exit (3),
 * pause (1), resume (2) and sound restart (5) before passing each to the base class. The flags
 * loading, waitingForKey, hidden and wrongSize are shared between these paths and decide what each
 * one does.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * This is the main screen of the game. It loads the game step by step, handles the input and
 * draws the current state.
 * It extends the Engine class.
 * 
 */
public final class GameScreen extends Engine {

    /**
     * Created in load step 0 and reset in step 3, so it is null before the first loading frame.
     */
    private GameHud hud;
    /**
     * Created in load step 0; handleCommand only pauses or resumes it once loading is false, since
     * it may still be null before that.
     */
    private AnimationController controller;
    /**
     * Set on the first loading frame; checkScreenSize does nothing until then.
     */
    private boolean started;
    /**
     * True from construction until load step 5 finishes; while true, paintScreen runs loader
     * steps.
     */
    private boolean loading;
    
    /**
     * Shared resources filled during loading: the renderer in step 3, the three sprite fonts in
     * step 4 and the string table in step 5.
     */
    public static TextRenderer textRenderer;
    /**
     * Set to the most recently constructed screen in the constructor.
     */
    public static GameScreen instance;
    public static Sprite[] highlightFont;
    public static Sprite[] menuFont;
    public static Sprite[] hudFont;
    public static StringTable strings;
    /**
     * Half of GameHud.screenWidth, computed in step 1; a width of 240 gives 120.
     */
    public static int screenHalfWidth;
    SoundManager sound;
    public ScrollText panel;
 
    /**
     * True while the display width is not 240; only checkScreenSize changes it, and it makes
     * paintScreen show the portrait message.
     */
    private boolean wrongSize;
    /**
     * True while the width is wrong; it blocks key presses and the sound restart of command 5.
     */
    private boolean hidden;

    /** When set to true, the screen is waiting for a keypress to continue. */
    private boolean waitingForKey;

    /** When set to true, hiding the screen may make it wait for a keypress. */
    private boolean pending;

    /**
     * Default constructor instantiates and initializes this screen.
     * 
     */
    public GameScreen( MIDlet parent ) {
       super( parent );
       instance = this;
       // Loading starts over from step 0 for each new screen, so loadStep is reset alongside.
       this.loading = true;
       GameHud.loadStep = 0;
    }

    @Override
    public final void handleCommand( int command ) {
        // Command 3, also used by onExit, only silences the sound engine before the base handler
        // runs.
        if( command == 3 ) {
            if( SoundManager.engine != null ) {
                SoundManager.engine.stop();
                SoundManager.engine.setActive( false );
            }
        }
        // Command 1 pauses: sound stops and, once loading is done, the controller pauses.
        if( command == 1 ) {
            if( SoundManager.engine != null ) {
                SoundManager.engine.stop();
                SoundManager.engine.setActive( false );
            }
            if( loading == false ) {
                controller.pause();
            }
            // After a pause the player must press a key to go on, unless GameApp.busy is set;
            // pending is set true in load step 0.
            if( pending == true && loading == false ) {
                if( GameApp.busy == false ) {
                    waitingForKey = true;
                } else {
                    waitingForKey = false;
                }
            }
        }
        if( command == 2 ) {
            // Resuming is skipped while the key prompt is up, so command 2 cannot bypass it.
            if( loading == false && waitingForKey == false) {
                controller.resume();
            }
        }
        
        // Command 5 restarts sound only when the screen is not hidden by a wrong width.
        if( command == 5 ) {
            if( hidden == false ) {
                if( SoundManager.engine != null ) {
                    SoundManager.engine.setActive( true );
                }
                playScreenMusic();
            }
        }
        // Base handling runs after the game-specific part for every command.
        super.handleCommand( command );
    }

    /**
     * Plays the sound that fits the current screen.
     */
    private void playScreenMusic() {
        // Music is held back while the key prompt shows; dismissing the prompt in checkScreenSize
        // calls this again.
        if( waitingForKey == false ) {
            // Track 0 plays for musicScreen 0 or 2 when GameApp is not busy and menuState is not
            // 5.
            if( ( ( (GameHud.musicScreen == 2) || (GameHud.musicScreen == 0) ) && ( GameApp.busy == false && MenuScreen.menuState != 5 ) ) ) {
                sound.play( 0 );
            }
            
            // For musicScreen 1 the track follows GameApp.mode: mode 3 gives track 3, mode 2 gives
            // track 4.
            if( GameHud.musicScreen == 1 ) {
                if( (GameApp.mode == 3) && ( GameApp.busy == false ) ) {
                   	sound.play( 3 );
                }
                if( (GameApp.mode == 2) && ( GameApp.busy == false ) ) {
                	sound.play( 4 );
                }
            }
        }
    }

    @Override
    public final void paintScreen( Graphics g ) {
    // Everything except the portrait message needs a display exactly 240 pixels wide.
    if (wrongSize == false && 240 == getWidth()) {
        if( loading == true ) {
            g.setColor( 0xFF000000 );
            g.fillRect( 0, 0, getWidth(), getHeight() );
            g.setColor( 0xFFFFFFFF );
            g.drawString( "Loading...", getWidth() >> 1, (getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP );
            started = true;
            // Each frame performs the next loading step
            switch( GameHud.loadStep) {
                
                // Step 0 must run first: later steps use the hud and controller created here.
                case 0:
                    GameHud.screenHeight = getScreenHeight();
                    GameHud.screenWidth = getScreenWidth();
                    pending = true;
                    waitingForKey = false;
                    hud = new GameHud();
                    controller = new AnimationController();
                    break;
                case 1:
                    screenHalfWidth = ( GameHud.screenWidth >> 1);
                    panel = new ScrollText(this);
                    sound = new SoundManager(instance);
                    break;
                case 2:
                    // The slot array and State links are set up only once, while the three slots
                    // are filled each time this step runs, with slot 0, the splash screen, as the
                    // first to show.
                    if(controller.slots == null) {
                        State.machine = controller;
                        State.context = hud;
                    
                    	controller.slots = new State[3];
                    }	
                    controller.setSlot( 1, new GameApp() );
                    controller.setSlot( 2, new MenuScreen() );
                    controller.setSlot( 0, new SplashScreen() );
                    controller.pendingSlot = 0;
                    controller.redrawPending = true;
                    GameHud.musicScreen = 0;
                    break;
                case 3:
                    this.hud.reset();
                    textRenderer = new TextRenderer(GameScreen.this);
                    this.hud.soundManager = new SoundManager(GameScreen.this);
                    break;
                case 4:
                    // Fonts are loaded only while still null, so the static arrays are kept across
                    // screens.
                    if(highlightFont == null)
                        highlightFont = ResourceLoader.loadSprites( 1026 );
                    if(menuFont == null)
                        menuFont = ResourceLoader.loadSprites( 1024 );
                    if(hudFont == null)
                        hudFont = ResourceLoader.loadSprites( 1025 );
                    break;
                case 5:
                    strings = ResourceLoader.loadTable();
                    finishLoading();
                    // Clearing loading here lets this same frame fall through to controller.paint
                    // below.
                    loading = false;
                    ResourceLoader.flush();
                    GameHud.loadStep = 0;
                    break;
                default:
                    break;
            }
            
            // The counter stops at 100. Trace: the first paint runs step 0 and leaves 1, the sixth
            // runs step 5, which resets it to 0 and this leaves 1.
            if( GameHud.loadStep < 100 ) {
                GameHud.loadStep += 1;
            }

        }

        // The key prompt replaces the game picture and returns before the controller paints.
        if( waitingForKey == true ) {
            g.setColor( 0xFF000000 );
            g.fillRect( 0, 0, getWidth(), getHeight() );
            g.setColor( 0xFFFFFFFF );
            g.drawString( "Press 5 to continue", getWidth() >> 1, (getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP );
            return;
        }

        if( started == true && loading == false ) {
        	// The frame timer ticks only in mode 2.
        	if( GameApp.mode == 2 ) {	
                GameHud.frameTimer.tick();
            }
            controller.paint( g );
        }
        
     } else {
    	// Wrong width: only a request to turn the device back to portrait is drawn.
    	int w = getWidth();
	    int h = getHeight();
	    g.setColor( 0 );
	    g.fillRect( 0, 0, w, h );
	    g.setColor( 0xFFFFFF );
	    g.drawString( "TO VIEW THE APPLICATION PLEASE", w >> 1, ( h >> 1 ) - g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP );
	    g.drawString( "SWITCH BACK TO THE PORTRAIT MODE", w >> 1, h >> 1, Graphics.HCENTER | Graphics.TOP );
     }
    }

    /**
     * Checks the appropriate key input in case user changes between landscape and portrait modes.
     */
    public final void checkScreenSize() {
        // Does nothing until the first loading frame has painted.
        if( started == true ) {
        	if (240 != getWidth()) {
                // Command 1 is sent only on the change to a wrong width, not on every call while
                // it lasts.
                if( wrongSize == false ) {
                    hidden = true;
                    sendCommand( 1 );
                }
                wrongSize = true;
                hidden = true;
            } else {
                // Command 2 is sent once, on the change back to 240.
                if( wrongSize == true ) {
                    sendCommand( 2 );
                }
                wrongSize = false;
                hidden = false;
            }
            updateKeys();


            // Later checks override earlier ones, so with several keys down only the last match in
            // this list, with 3 checked last, reaches the controller.
            int key = 0;

            if( hidden == false ) {
                if( isKeyPressed( (byte) 20 ) ) {
                    key = 20;
                }
                if( isKeyPressed( (byte) 18 ) ) {
                    key = 18;
                }
                if( isKeyPressed( (byte) 17 ) ) {
                    key = 17;
                }
                if( isKeyPressed( (byte) 19 ) ) {
                    key = 19;
                }
                if( isKeyPressed( (byte) 20 ) ) {
                    key = 20;
                }
                if( isKeyPressed( (byte) 22 ) ) {
                    key = 22;
                }
                if( isKeyPressed( (byte) 24 ) ) {
                    key = 24;
                }
                if( isKeyPressed( (byte) 1 ) ) {
                    key = 1;
                }
                if( isKeyPressed( (byte) 6 ) ) {
                    key = 6;
                }
                if( isKeyPressed( (byte) 5 ) ) {
                    key = 5;
                }
                if( isKeyPressed( (byte) 2 ) ) {
                    key = 2;
                }
                if( isKeyPressed( (byte) 27 ) ) {
                    key = 27;
                }
                if( isKeyPressed( (byte) 29 ) ) {
                    key = 29;
                }
                if( isKeyPressed( (byte) 21 ) ) {
                    key = 21;
                }
                if( isKeyPressed( (byte) 8 ) ) {
                    key = 8;
                }
                if( isKeyPressed( (byte) 3 ) ) {
                    key = 3;
                }
                // While the prompt shows, only keys 21 and 8 dismiss it, resuming the controller
                // and music; any other key is dropped.
                if( waitingForKey == true && ( key == 21 || key == 8 ) ) {
                    waitingForKey = false;
                    controller.resume();
                    playScreenMusic();
                } else {
                    if( key != 0 && waitingForKey == false ) {
                        controller.pressKey( key );
                    }
                }
            }

            // Releases use the same order but are forwarded even while hidden.
            key = 0;

            if( isKeyReleased( (byte) 20 ) ) {
                key = 20;
            }
            if( isKeyReleased( (byte) 18 ) ) {
                key = 18;
            }
            if( isKeyReleased( (byte) 17 ) ) {
                key = 17;
            }
            if( isKeyReleased( (byte) 19 ) ) {
                key = 19;
            }
            if( isKeyReleased( (byte) 20 ) ) {
                key = 20;
            }
            if( isKeyReleased( (byte) 22 ) ) {
                key = 22;
            }
            if( isKeyReleased( (byte) 24 ) ) {
                key = 24;
            }
            if( isKeyReleased( (byte) 1 ) ) {
                key = 1;
            }
            if( isKeyReleased( (byte) 6 ) ) {
                key = 6;
            }
            if( isKeyReleased( (byte) 5 ) ) {
                key = 5;
            }
            if( isKeyReleased( (byte) 2 ) ) {
                key = 2;
            }
            if( isKeyReleased( (byte) 27 ) ) {
                key = 27;
            }
            if( isKeyReleased( (byte) 29 ) ) {
                key = 29;
            }
            if( isKeyReleased( (byte) 21 ) ) {
                key = 21;
            }
            if( isKeyReleased( (byte) 8 ) ) {
                key = 8;
            }
            if( isKeyReleased( (byte) 3 ) ) {
                key = 3;
            }
            if( key != 0 ) {
                 controller.releaseKey( key );
            }
        }
    }

    @Override
    public final void onExit() {
        // Exit reuses command 3 to stop the sound.
        handleCommand( 3 );
    }
}
