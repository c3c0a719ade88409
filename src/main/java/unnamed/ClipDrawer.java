package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Manages drawing with clip regions and provides methods for drawing alpha-blended or opaque
 * rectangles and sprite regions.
 *
 */
public final class ClipDrawer {
    // Clip rectangle dimensions
    public int width;
    public int height;

    public ClipDrawer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Draws a rectangle with the specified color. If not 'opaque', blending is used.
     */
    public final void drawWithAlpha(Graphics g, int x, int y, int width, int height, int color, boolean drawAlpha) {
        g.setColor(color);
        g.setClip(0, 0, this.width, this.height);
        if(drawAlpha) {
            int alpha = color >>> 24;
            if(alpha == 255) {
                Engine.fillRect(g, x, y, width, height);
                return;
            }
            Engine.fillRectAlpha(g, x, y, width, height, alpha);
            return;
        }
        Engine.drawRect(g, x, y, width, height);
    }

    /**
     * Draws a region of the sprite image at the given destination, anchored top left.
     */
    public static void drawRegion(Graphics g, SpriteImage sprite, int x_dest, int y_dest, int x_src, int y_src, int width, int height, int transform) {
        g.drawRegion(sprite.image, x_src, y_src, width, height, transform, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
    }
}
