package unnamed;

public final class GameState
{
    public World camera;
    public byte dirX;
    public byte dirY;
    public int score;
    public boolean alive;
    public boolean paused;
    public Counter primaryTimer;
    public Counter secondaryTimer;

    public GameState()
    {
        this.camera = new World();
        this.primaryTimer = new Counter();
        this.secondaryTimer = new Counter();
    }
}
