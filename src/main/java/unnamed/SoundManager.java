/*
 * Wraps one shared SoundEngine, created as a SoundPlayer when none exists, whose seven tone slots
 * are mapped to fixed ids. play stops any sound it started before, sets up the engine if needed,
 * and does not start anything while slot 0 is playing. stop is static and both stops and
 * deactivates the engine. Sound plays only while the static enabled flag is true, and failures are
 * printed rather than thrown.
 */
package unnamed;

/**
 * 
 * This class manages the sound and the engine
 * 
 */

final public class SoundManager {
    public static SoundEngine engine;
    private static boolean playing = false;
    public static boolean enabled;
    private Engine display;

    public SoundManager(Engine gameEngine) {
        display = gameEngine;
    }

    public final void init() {
        if (engine != null) {
            engine.close();
        }
        if (engine == null) {
            engine = new SoundPlayer(display);
        }
        engine.setTone(0, 11265, -1);
        engine.setTone(6, 11270, 1);
        engine.setTone(1, 11268, 1);
        engine.setTone(2, 11269, 1);
        engine.setTone(3, 11264, -1);
        engine.setTone(4, 11266, -1);
        engine.setTone(5, 11267, 1);
        engine.setActive(true);
    }
    public final void play(int index){
        if(enabled){
            try {
                
                // The playing flag shows that an earlier play call may still be sounding, so it is
                // stopped first.
                if (playing) {
                    stop();
                }
                
                if (engine == null) {
                    init();
                }
                
                // A busy slot 0 blocks every index, not only index 0.
                if (engine.isPlaying(0)) {
                    return;
                }
                System.out.println("inside media manager");
                playing = true;
                engine.setActive(true);
                engine.play(index);
            } catch (Exception e) {
                System.out.println("error while playing the sound " + e);
            }
        }
       
    }
   /**
    * If no engine exists yet, the call on engine throws, and the catch block prints that
    * exception.
    */
   public static void stop(){
        try {
            playing = false;
            engine.stop();
            engine.setActive(false);
        } catch (Exception e) {
            System.out.println("error while stopping the sound " + e);
        }
        
    }

}
