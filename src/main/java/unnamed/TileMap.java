/*
 * Reads tile rectangles, frame sets and layer images into the World held by state.animation, then
 * draws a frame by cutting each of its cells out of a layer image. build must run before
 * drawFrame, advance or getTileIndex, since all three read this.state.animation; loadFrame and
 * clearBuffers work only on the GameState passed to them. A frame set holds frames, a frame holds
 * cells, and each cell names a layer (cellType) and a tile in that layer's rectangle list. release
 * resets the images and drops these references.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Loads and draws frame-based tile animations.
 */
public final class TileMap {

	GameState state;

	/** Releases the loaded tile data and associated resources. */
	public final void release() {
		// Images are reset before their slots are cleared; then the cell arrays, frames, frame
		// sets and tile rows are dropped in turn.
		if (state.animation != null) {
			int i;
			int j;
			int k;
			World w;
			for (i = 0; i < (w = state.animation).layers.length; i++) {
				if (w.layers[i] != null) {
					w.layers[i].reset();
					w.layers[i] = null;
				}
			}
			if (w.layers != null) {
				w.layers = null;
			}
			k = (w = state.animation).count;
			if (w.entries != null) {
				for (i = 0; i < k; i++) {
					j = w.entries[i].frameCount;
					for (int l = 0; l < j; l++) {
						if (w.entries[i].frames[l].frames != null) {
							w.entries[i].frames[l].frames = null;
						}
					}

					w.entries[i].frameCount = 0;
					if (w.entries[i].frames != null) {
						w.entries[i].frames = null;
					}
				}
				w.entries = null;
			}
			if (w.tileGrid != null) {
				for (i = 0; i < w.tileGrid.length; i++) {
					if (w.tileGrid[i] != null) {
						w.tileGrid[i] = null;
					}
				}
				w.tileGrid = null;
			}
			w.count = 0;
			state.animation = null;
		}
	}

	/**
	 * Builds the tile set from resource data.
	 *
	 * @param tilesRaw   resource id of the tile and frame data
	 * @param framesRaw  resource ids of the images used by the tiles
	 */
	public final void build(int tilesRaw, int[] framesRaw) {
		int i = 0;
		int j = 0;
		short s = 0;
		int k = 0;
		int l = 0;
		state = new GameState();
		// Reading only happens when the new GameState already carries an animation World.
		if (state.animation != null) {
			World w = state.animation;
			// Its return value is ignored; the reads below then follow in this fixed order.
			ResourceLoader.getLength(tilesRaw);
			// The first byte is the number of layers, each with its own list of tile rectangles.
			w.kind = Engine.readByte();
			w.tileGrid = new ShortRect[w.kind][];
			for (i = 0; i < w.kind; i++) {
				s = ShortReader.readShort();
				w.tileGrid[i] = new ShortRect[s];
				short coords[] = new short[4];
				// The row has s slots, of which the first s>>3 are read as four shorts each, so s
				// = 16 reads two rectangles.
				for (j = 0; j < s >> 3; j++) {
					for (k = 0; k < 4; k++) {
						coords[k] = ShortReader.readShort();
					}

					w.tileGrid[i][j] = new ShortRect(coords[0], coords[1], coords[2], coords[3]);
				}
			}

			// Next comes a short count of frame sets, each with a frame count, width and height.
			s = ShortReader.readShort();
			w.count = s;
			w.entries = new FrameSet[w.count];
			for (i = 0; i < s; i++) {
				k = ShortReader.readShort();
				j = ShortReader.readShort();
				l = ShortReader.readShort();
				w.entries[i] = new FrameSet();
				w.entries[i].frameCount = k;
				w.entries[i].width = j;
				w.entries[i].height = l;
				FrameData frameArray[] = new FrameData[k];
				w.entries[i].frames = frameArray;
				for (j = 0; j < k; j++) {
					// Each frame gives a cell count, size and origin, followed by that many cells.
					short cellCount = ShortReader.readShort();
					short width = ShortReader.readShort();
					short height = ShortReader.readShort();
					short originX = ShortReader.readShort();
					short originY = ShortReader.readShort();
					w.entries[i].frames[j] = new FrameData();
					w.entries[i].frames[j].frameCount = cellCount;
					w.entries[i].frames[j].frameWidth = width;
					w.entries[i].frames[j].frameHeight = height;
					w.entries[i].frames[j].originX = originX;
					w.entries[i].frames[j].originY = originY;
					Cell cells[] = new Cell[cellCount];
					w.entries[i].frames[j].frames = cells;
					for (int m = 0; m < cellCount; m++) {
						Cell cell = w.entries[i].frames[j].frames[m] = new Cell();
						// Each cell gives a position, a tile index, a flag and a byte naming its
						// layer.
						cell.posX = ShortReader.readShort();
						cell.posY = ShortReader.readShort();
						cell.frame = ShortReader.readShort();
						cell.visible = Engine.readBoolean();
						cell.cellType = Engine.readByte();
						w.entries[i].frames[j].frames[m] = cell;
					}

				}

			}

			w = state.animation;
			// One image per resource id; an image that fails to load leaves its SpriteImage empty
			// instead of stopping the build.
			w.layers = new SpriteImage[framesRaw.length];
			for (i = 0; i < framesRaw.length; i++) {
				w.layers[i] = new SpriteImage();
				w.layers[i].load(framesRaw[i]);
			}
		}
	}

	/** Clears the rectangles referenced by the given state. */
	public static void clearBuffers(GameState state) {
		if (state.bounds != null) {
			state.bounds = null;
		}
		if (state.motion != null) {
			state.motion = null;
		}
	}

	/**
	 * Copies the current frame's origin and size into the World's shared motion rectangle, then
	 * points state.motion at that same object, so later calls overwrite it.
	 */
	public static void loadFrame(GameState state) {
		byte frameSet = state.track;
		int frameIndex = state.frame;
		World w = state.animation;
		if (frameSet < w.count) {
			if (frameIndex < w.entries[frameSet].frameCount) {
				if (frameSet >= 0 && frameIndex >= 0) {
					w.motion.x = w.entries[frameSet].frames[frameIndex].originX;
					w.motion.y = w.entries[frameSet].frames[frameIndex].originY;
					w.motion.width = w.entries[frameSet].frames[frameIndex].frameWidth;
					w.motion.height = w.entries[frameSet].frames[frameIndex].frameHeight;
				}
			}
		}
		state.motion = w.motion;
	}

	/**
	 * Returns the frame height stored for the given frame set and frame.
	 */
	public final int getTileIndex(byte frameSet, int frameIndex) {
		return (state.animation.entries[frameSet]).frames[frameIndex].frameHeight;
	}

	/**
	 * Offsets the state's primary rectangle by its secondary one and takes the
	 * current frame's size.
	 */
	public final void advance(GameState state) {
		// Needs bounds and motion to be set, and reads the frame from this TileMap's own animation
		// even though track and frame come from the given state.
		state.bounds.x += state.motion.x;
		state.bounds.y += state.motion.y;
		state.bounds.width = (this.state.animation.entries[state.track].frames[state.frame]).frameWidth;
		state.bounds.height = (this.state.animation.entries[state.track].frames[state.frame]).frameHeight;
	}

	/**
	 * Draws the current animation frame at the specified position using the
	 * provided tile offset rectangle.
	 */
	public final void drawFrame(Graphics graphics, GameState state) {
		int baseX = state.bounds.x;
		int baseY = state.bounds.y;
		World w = this.state.animation;
		byte frameSet = state.track;
		int frameIndex = state.frame;
		if(w.entries != null) {
			// A negative track, or a frame at or past frameCount, draws nothing.
			if(frameSet >= 0 && frameIndex < w.entries[frameSet].frameCount) {
				int cellCount = (w.entries[frameSet]).frames[frameIndex].frameCount;
				for(int cell = 0; cell < cellCount; cell++) {
					FrameData framedata = (w.entries[frameSet]).frames[frameIndex];
					int cellX = framedata.frames[cell].posX;
					int cellY = framedata.frames[cell].posY;
					int tile = framedata.frames[cell].frame;
					byte layer = framedata.frames[cell].cellType;
					// The cell's tile index picks a rectangle from its layer's list, and the image
					// is drawn from that same layer.
					short right = w.tileGrid[layer][tile].right;
					short bottom = w.tileGrid[layer][tile].bottom;
					short top = w.tileGrid[layer][tile].top;
					int drawY = cellY + baseY;
					int transformFlag = 0;
					int drawX = cellX + baseX;
					short left = w.tileGrid[layer][tile].left;
					// A set visible flag selects transform 2 instead of 0 for drawRegion.
					if(framedata.frames[cell].visible) {
						transformFlag = 1;
					}

					SpriteImage imgBase = w.layers[layer];
					if(transformFlag == 0) {
						ClipDrawer.drawRegion(graphics, imgBase, drawX, drawY, left, top, right, bottom, 0);
					} else
					if(transformFlag != 0) {
						ClipDrawer.drawRegion(graphics, imgBase, drawX, drawY, left, top, right, bottom, 2);
					}
				}

				return;
			}
		}

	}
}
