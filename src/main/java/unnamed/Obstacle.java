package unnamed;

/**
 * A fuel can or a hazard on the road; bounds.y is its distance along the track.
 */
public final class Obstacle {
    public Box bounds;
    public boolean active;
    public int type;

    public Obstacle() {
        bounds = new Box();
    }
}
