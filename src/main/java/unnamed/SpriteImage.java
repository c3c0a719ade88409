package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Represents an image asset together with its dimensions.
 * <p>
 * Fields:
 * <ul>
 *   <li>{@link #image} – the underlying {@link javax.microedition.lcdui.Image} instance used for rendering.</li>
 *   <li>{@link #width} – cached width of the image in pixels.</li>
 *   <li>{@link #height} – cached height of the image in pixels.</li>
 * </ul>
 * </p>
 */
public final class SpriteImage {
	public Image image;
	public short width;
	public short height;

	public SpriteImage() {
		reset();
	}

	public final void reset() {
		image = null;
		width = 0;
		height = 0;
	}

	public final boolean load(int resourceId) {
		reset();
		byte[] imageData = ResourceLoader.loadBytes(resourceId);
		Engine.prepare(imageData);
		image = ResourceLoader.loadImage(resourceId, imageData);

		if (image != null) {
			width = (short) image.getWidth();
			height = (short) image.getHeight();
			return true;
		}
		return false;
	}
}
