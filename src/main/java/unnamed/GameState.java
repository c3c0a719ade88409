/*
 * Plain mutable holder whose constructor creates the World and both Box objects, so those
 * references start non-null.
 */
package unnamed;

public final class GameState
{
    public World animation;
    public byte track;
    public byte nextTrack;
    public int frame;
    public boolean playing;
    public boolean paused;
    public Box bounds;
    public Box motion;

    public GameState()
    {
        this.animation = new World();
        this.bounds = new Box();
        this.motion = new Box();
    }
}
