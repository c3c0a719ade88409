package unnamed;

public final class GameState
{
    public World camera;
    public byte dirX;
    public byte dirY;
    public int score;
    public boolean alive;
    public boolean paused;
    public Box primaryTimer;
    public Box secondaryTimer;

    public GameState()
    {
        this.camera = new World();
        this.primaryTimer = new Box();
        this.secondaryTimer = new Box();
    }
}
