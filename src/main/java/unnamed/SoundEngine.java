package unnamed;

/**
 * 
 * This is a interface for the sound engines
 * 
 */

public interface SoundEngine {
    public void setActive(boolean active);

    /**
     * SoundManager.init fills slots 0 to 6 with ids 11264 to 11270.
     */
    public void setTone(int index, int id, int type);

    public void play(int index);

    public void stop();

    public boolean isPlaying(int index);

    public void close();

}
