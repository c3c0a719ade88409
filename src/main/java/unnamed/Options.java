package unnamed;

public final class Options
{
    public long delay;
    public boolean debugMode;
    public boolean musicOn;
    public boolean soundOn;
    public boolean vibrationOn;
    
    public Options()
    {
        this.delay = 10L;
        this.debugMode = false;
        this.musicOn = true;
        this.soundOn = true;
        this.vibrationOn = true;
    }
}
