/*
 * Measures and draws text either with a sorted array of glyph sprites or, when none is set, with a
 * platform Font chosen by a style index. setGlyphs repacks the sprites once so that anchorX holds
 * each character code, which findGlyph binary-searches. Height, baseline, the advance for missing
 * characters and a width-mode flag are read from the alpha of glyphs 0, 1, 2 and 6. A static char
 * buffer is shared by all instances for String-to-char[] conversion.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
	/**
	 * Table of size and style bits indexed by style, built on first use; entry 1 stays 0.
	 */
	private static byte[] fontParams;
	// Buffer condiviso per la conversione String->char[].
	public static char[] charBuffer;

	private Font font = Font.getFont(0, 0, 0);

	/**
	 * setFontStyle only builds a new font when the requested index differs from this one.
	 */
	private int fontStyle = 1;

	private boolean useColor;
	private int color;

	Sprite[] glyphs;

	public TextFont() {
	}

	/**
	 * A glyph-based source shares its array. Otherwise only the colour is copied, masked to 24
	 * bits.
	 */
	public TextFont(TextFont copy) {
		if (copy.hasGlyphs()) {
			setGlyphs(copy.glyphs);
		} else {
			setFontStyle(fontStyle);
			if (copy.useColor) {
				color = copy.color & 0xFFFFFF;
				useColor = true;
			}
		}
	}

	private void setFontStyle(int style) {
		glyphs = null;
		if (fontStyle != style) {
			fontStyle = style;

			if (fontParams == null) {
				// Build the size/style parameter set.
				byte[] p = new byte[6];
				p[0] = Font.SIZE_SMALL;
				p[2] = Font.SIZE_LARGE;
				p[3] = Font.SIZE_SMALL | Font.STYLE_BOLD;
				p[4] = Font.STYLE_BOLD;
				p[5] = Font.SIZE_LARGE | Font.STYLE_BOLD;

				fontParams = p;
			}

			// Exact requested: create font with provided parameters; if
			// null, try to find a comparable replacement.
			byte f = fontParams[style];
			// Bits 96 select the face, bits 7 the style and bits 24 the size. For example, entry 5
			// (SIZE_LARGE | STYLE_BOLD) gives face 0, style 1 and size 16.
			font = Font.getFont(f & 96, f & 7, f & 24);

			if (font != null) {
				return;
			}

			// Fallback: probe other faces at same size/style.
			int face = f & 96;
			// Tries faces 0, 32 and 64 in turn, skipping the face already tried.
			for (int i = 0; i <= 64; i += 32) {
				if (i != face) {
					font = Font.getFont(i, f & 7, f & 24);
					if (font != null) {
						return;
					}
				}
			}
		}
	}

	public final boolean hasGlyphs() {
		return (glyphs != null);
	}

	public final void setGlyphs(Sprite[] glyphs) {
		this.glyphs = glyphs;

		// A value of 255 in glyphs[3].alpha marks an array not yet repacked; zeroing it stops a
		// later call, such as from the copy constructor, repacking it again. Each code is a
		// running sum of (offsetX << 8) + (offsetY & 255): deltas 32 then 1 give codes 32 and 33.
		// The old anchors move into offsetX and offsetY.
		if (this.glyphs != null && glyphs[3].alpha == 255) {
			glyphs[3].alpha = 0;
			short pk = 0;
			for (int i = 0; i < glyphs.length; i++) {
				Sprite g = glyphs[i];
				pk += ((g.offsetX << 8) + (g.offsetY & 255));
				g.offsetX = g.anchorX;
				g.offsetY = g.anchorY;
				g.anchorX = pk;
			}
		}
	}

	private Sprite findGlyph(char c) {
		if (glyphs != null) {
			// Binary search by character code.
			int l = 0, r = glyphs.length - 1, i;
			char glyphCode;
			while (l <= r) {
				// Needs the anchorX codes in ascending order, which the running sum in setGlyphs
				// gives for positive deltas.
				i = l + r >> 1;
				if ((glyphCode = (char) glyphs[i].anchorX) < c) {
					l = i + 1;
				} else if (glyphCode > c) {
					r = i - 1;
				} else {
					return glyphs[i];
				}
			}
		}
		return null;
	}

	public final int getHeight() {
		return (glyphs != null ? glyphs[0].alpha : (font != null ? font.getHeight() : 0));
	}

	/**
	 * Adds each glyph's rotation as its advance, and glyphs[2].alpha for characters without a
	 * glyph. The glyph loop runs from offset up to count; the Font path measures count characters
	 * from index 0.
	 */
	public final int getTextWidth(char[] chars, int offset, int count) {
		int w = 0;
		if (glyphs != null) {
			Sprite g;
			for (int i = offset; i < count; i++) {
				if ((g = findGlyph(chars[i])) != null) {
					w += g.rotation;
				} else {
					w += glyphs[2].alpha;
				}
			}
		} else if (count != 0 && font != null) {
			w = font.charsWidth(chars, 0, count);
		}
		return w;
	}

	public final void drawText(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
		Sprite glyph;

		// Turns the anchor into a top-left y: baseline anchors subtract the baseline, and bottom
		// anchors subtract the full height.
		if ((anchor & Graphics.BASELINE) != 0) {
			y -= (glyphs != null ? glyphs[1].alpha
					: (font != null ? font.getBaselinePosition() : 0));
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= getHeight();
		}
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
			final int w = (glyphs != null && 0 < chars.length && (glyph = findGlyph(chars[0])) != null ? glyph.offsetX
					: 0);
			final int mw;
			// A non-zero glyphs[6].alpha measures by advances. Otherwise glyph text is measured to
			// the right edge of its last drawn glyph, widened when the first glyph's offset is
			// negative.
			if ((glyphs != null ? glyphs[6].alpha : 0) != 0) {
				mw = getTextWidth(chars, 0, length);
			} else if (glyphs != null) {
				// Width up to the right edge of the last drawn glyph.
				int right = 0, advance = 0;
				for (int i = 0; i < length; i++) {
					if ((glyph = findGlyph(chars[i])) != null) {
						right = advance + (glyph.offsetX + glyph.width);
						advance += glyph.rotation;
					} else {
						advance += glyphs[2].alpha;
					}
				}
				if (w < 0) {
					right -= w;
				}
				mw = right;
			} else {
				mw = getTextWidth(chars, 0, length);
			}
			// HCENTER is bit 1, so centred text shifts by half its width and right-aligned text by
			// all of it; width 40 moves x by 20 or by 40.
			x -= mw >> (anchor & Graphics.HCENTER);
		}

		if (glyphs != null) {
			for (int i = offset; i < length; i++) {
				if ((glyph = findGlyph(chars[i])) != null) {
					glyph.paint(g, x, y);
					x += glyph.rotation;
				} else {
					x += glyphs[2].alpha;
				}
			}
		} else if (length != 0 && font != null) {
			if (g.getFont() != font) {
				g.setFont(font);
			}
			int color = 0;
			// The colour is swapped only when it differs and is put back after drawing, so the
			// caller's colour is kept.
			if (useColor && (color = g.getColor() & 0xFFFFFF) != this.color) {
				g.setColor(this.color);
			}
			g.drawChars(chars, 0, length, x, y, Graphics.LEFT | Graphics.TOP);
			if (useColor && color != this.color) {
				g.setColor(color);
			}
		}
	}

	// Assicura che charBuffer abbia almeno 'length' caratteri allocati.
	static void ensureCharBuffer(int length) {
		// Only grows, and a new array drops the earlier contents.
		if (charBuffer == null || charBuffer.length < length) {
			charBuffer = new char[length];
		}
	}

	// Copia una sottosequenza della stringa nel buffer condiviso.
	public static void copyToCharBuffer(String s, int start, int length) {
		// Characters land from index 0, and the next call overwrites them.
		TextFont.ensureCharBuffer(length);
		s.getChars(start, start + length, TextFont.charBuffer, 0);
	}
}
