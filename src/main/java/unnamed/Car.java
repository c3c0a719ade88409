package unnamed;

/**
 * A car on the road: the player's or an enemy.
 */
public final class Car {
    public Box bounds;
    public int speed;
    public boolean active;
    public boolean visible;
    public int lane;
    public byte type;
    public byte drift;

    public Car() {
        bounds = new Box();
    }
}
