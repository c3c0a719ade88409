/*
 * Abstract base with no state; its protected constructor only calls Object's constructor.
 */
package unnamed;

public abstract class SpriteBase
{
    protected SpriteBase()
    {
        super();
    }
}
