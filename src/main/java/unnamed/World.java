package unnamed;

public final class World
{
	byte kind;
	int count;
	SpriteImage[] layers;
	ShortRect[][] tileGrid;
	public FrameSet[] entries;

	Box audio;

	public World()
	{
		new ShortReader();

		audio = new Box();
		new Box();
	}
        
    public final int getFirstEntryValue()
    {
		int i = 0;

		if( this.count > 0 )
		{
			//! Return the first entry's rate.
			i = this.entries[ 0 ].rate;
		}

		return i;
    }
}
