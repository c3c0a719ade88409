/*
 * Sprite holds one image region with a draw offset, size and source coordinates, filled from a
 * short array by load and drawn by paint relative to a caller's origin. setImage loads one image
 * and shares it across a whole array of sprites. copy wraps this sprite in a new AlphaLayer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends SpriteBase
{
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short anchorX;
    public short anchorY;
    public short rotation;
    public short alpha;
    
    /**
     * Copies the eight metadata shorts into clone; srcX, srcY and image stay unchanged on the
     * target.
     */
    final void copyTo(final Sprite clone)
    {
        clone.offsetX = this.offsetX;
        clone.offsetY = this.offsetY;
        clone.width = this.width;
        clone.height = this.height;
        clone.anchorX = this.anchorX;
        clone.anchorY = this.anchorY;
        clone.rotation = this.rotation;
        clone.alpha = this.alpha;
    }
    
    public final int getX()
    {
        return this.offsetX;
    }
    
    public final int getY()
    {
        return this.offsetY;
    }
    
    public final int getWidth()
    {
        return this.width;
    }
    
    public final int getHeight()
    {
        return this.height;
    }
    
    /**
     * Draws at the caller's origin plus the stored offset, e.g. origin (10,20) with offset (3,-4)
     * draws at (13,16).
     */
    public void paint(final Graphics g, final int x0, final int y0)
    {
        int x = x0 + this.offsetX;
        int y = y0 + this.offsetY;
        final int w = this.width;
        final int h = this.height;
        final int sx = this.srcX;
        final int sy = this.srcY;
        // A zero or negative width or height skips the drawRegion call.
        if (w > 0 && h > 0)
        {
            // Anchor 20 is TOP|LEFT, so (x, y) is the top-left corner; transform 0 draws without
            // rotation or mirroring.
            g.drawRegion(this.image, sx, sy, w, h, 0, x, y, 20);
        }
    }
    
    /**
     * Loads the image once and assigns that one reference to each element, so every entry must be
     * non-null.
     */
    static void setImage(final Sprite[] sprites, final int resIndex)
    {
        final Image image = ResourceLoader.loadImage(resIndex, null);
        for (int i = 0; i < sprites.length; ++i)
        {
            sprites[i].image = image;
        }
    }
    
    /**
     * metaData needs at least ten entries in this order, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    final void load(final short[] metaData)
    {
        this.offsetX = metaData[0];
        this.offsetY = metaData[1];
        this.srcX = metaData[2];
        this.srcY = metaData[3];
        this.width = metaData[4];
        this.height = metaData[5];
        this.anchorX = metaData[6];
        this.anchorY = metaData[7];
        this.rotation = metaData[8];
        this.alpha = metaData[9];
    }
    
    public Sprite copy()
    {
        return new AlphaLayer(this);
    }
    
    /**
     * A plain sprite has a single frame, so the frame number is ignored and isAnimated reports
     * false.
     */
    public void setFrame(int n)
    {
    }
    
    public boolean isAnimated()
    {
        return false;
    }
    
    Sprite()
    {
    }
    
    /**
     * Top-left corner of the region in image that paint copies, set by load.
     */
    short srcX;
    short srcY;
    Image image;
    
    static {
        final short[] array = new short[4];
        array[1] = 16384;
        array[2] = 8192;
        array[3] = 24576;
    }
}
