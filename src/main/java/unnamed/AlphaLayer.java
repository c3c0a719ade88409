/*
 * Draws a sprite's pixels at an alpha level set through setFrame: 0 draws nothing, and -1 (that
 * is, 255) draws the pixels as loaded. The buffer is converted once, when a partial level first
 * arrives, and later level changes only rewrite the alpha bytes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class AlphaLayer extends Sprite {
	private byte alphaLevel = -1;
	/**
	 * Alpha level the buffer currently holds; 0 means it has not been converted yet.
	 */
	private byte lastAlpha;
	private int[] pixels;
	private byte[] alphaMask;

	AlphaLayer(Sprite sprite) {
		sprite.copyTo(this);
		pixels = new int[width * height];
		Engine.copyPixels(sprite.image, pixels, width, sprite.srcX, sprite.srcY, width, height);
	}

	@Override
	public final void paint(Graphics graphics, int x, int y) {
		if (alphaLevel == 0) {
			return;
		}

		int offsetX = x + getX();
		int offsetY = y + getY();

		if (alphaLevel != lastAlpha && alphaLevel != 0) {
			if (lastAlpha == 0) {
				// Opaque and still unconverted: draw the raw pixels and leave the conversion for a
				// later partial level.
				if ((alphaLevel & 0xFF) == 255) {
					Engine.drawPixels(graphics, pixels, 0, width, offsetX, offsetY, width, height);
					return;
				}

				int semiTransparentIndex = 0;
				boolean hasSemiTransparent = false;

				for (semiTransparentIndex = pixels.length - 1; semiTransparentIndex >= 0; semiTransparentIndex--) {
					int alphaValue;
					if ((alphaValue = pixels[semiTransparentIndex] >>> 24) != 0 && alphaValue != 255) {
						hasSemiTransparent = true;
						break;
					}
				}

				if (hasSemiTransparent) {
					alphaMask = new byte[pixels.length];

					for (int i = pixels.length - 1; i >= 0; i--) {
						alphaMask[i] = (byte) (pixels[i] >> 24);
					}
				} else {
					for (int i = pixels.length - 1; i >= 0; i--) {
						int pixel;
						if (((pixel = pixels[i]) & 0xFF000000) != 0) {
							pixels[i] = 0xFF000000 | pixel & 16777215;
						} else {
							// Marks fully transparent pixels so that the alpha XOR below skips
							// them.
							pixels[i] = 16711935;
						}
					}
				}

				lastAlpha = -1;
			}

			if (alphaMask != null) {
				// The new alpha is mask*(level+1)>>8, so mask 255 with level 127 gives 127.
				int scale = (alphaLevel & 255) + 1 << 16;

				for (int i = pixels.length - 1; i >= 0; i--) {
					pixels[i] = (alphaMask[i] & 255) * scale & -16777216 | pixels[i] & 16777215;
				}
			} else {
				// Flips each alpha byte from lastAlpha to alphaLevel, so 0xFF^(0xFF^0x80) gives
				// 0x80.
				int alphaDiff = (alphaLevel ^ lastAlpha) << 24;

				for (int i = pixels.length - 1; i >= 0; i--) {
					if (pixels[i] != 16711935) {
						pixels[i] ^= alphaDiff;
					}
				}
			}

			lastAlpha = alphaLevel;
		}

		Engine.drawPixels(graphics, pixels, 0, width, offsetX, offsetY, width, height);
	}

	public final void setFrame(int frame) {
		alphaLevel = (byte) frame;
	}

	public final Sprite copy() {
		return this;
	}

	public final boolean isAnimated() {
		return true;
	}

	private AlphaLayer() {
	}
}
