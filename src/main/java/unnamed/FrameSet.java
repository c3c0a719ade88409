package unnamed;

/** Container for an animation track consisting of multiple frames. */
public final class FrameSet {

	/** Total number of frames in this set. */
	public int frameCount;

	/**
	 * Width and height are filled from the tile resource by TileMap.build.
	 */
	public int width;

	public int height;

	/** Array of frame data instances. */
	FrameData[] frames;
}
