/*
 * Holds layer images, a tile grid and frame sets, and reports the width of its first frame set.
 */
package unnamed;

public final class World
{
	byte kind;
	int count;
	SpriteImage[] layers;
	ShortRect[][] tileGrid;
	public FrameSet[] entries;

	Box motion;

	public World()
	{
		new ShortReader();

		motion = new Box();
		new Box();
	}
        
    public final int getFirstWidth()
    {
		int i = 0;

		if( this.count > 0 )
		{
			//! Return the first entry's width.
			i = this.entries[ 0 ].width;
		}

		return i;
    }
}
