package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Handles layout and drawing of text using a specified font and maximum pixel width.
 * 
 */
public final class TextRenderer {
    /**
     * Lines may break at a space, '@' or '-'.
     */
    private static final char[] BREAK_CHARS = new char[] { ' ', '@', '-' };

    private Engine owner;

    private String text;

    // Stores indices of the start and length of lines
    private short[] lineRanges;
    private char[] breakChars;

    // Max display pixels width
    private int width;

    private TextFont font;
    private int lineHeight;

    // Alpha of this paragraph, defaults to 255.
    private int alpha = 255;

    /**
     * Constructor instantiates the paragraph within a given 'owner'. The owner specified is
     * required to instantiate new TextFont instances at any time.
     */
    public TextRenderer(Engine owner) {
        this.owner = owner;
        reset();
    }

    /**
     * Draws the paragraph text.
     */
    public final void paint(Graphics g, int x, int y, int anchor) {
        if(text != null) {
            // If the font contains images and part of the paragraph sets an
            // alpha lower than that of the default (255),
            // set the alpha of each sprite for this paragraph.
            if(font.hasGlyphs() && alpha != 255) {
                // sprites and glyphs are the same array as font.glyphs, so the copies below
                // replace the font's own entries.
                Sprite[] glyphs = font.glyphs;
                int alphaValue = alpha;
                Sprite[] sprites = glyphs;
                if(glyphs.length > 0 && !sprites[0].isAnimated()) {
                    for(int i = 0; i < sprites.length; i++) {
                        sprites[i] = sprites[i].copy();
                    }
                }
                for(int i = 0; i < sprites.length; i++) {
                    sprites[i].setFrame(alphaValue);
                }
            }

            int ax = x;
            int ay = y;

            // Move draw anchor point according to horizontal alignment in case the anchor is
            // specified to the right or middle
            if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                // For HCENTER the x position moves to the middle of the layout width, for RIGHT to
                // its right edge.
                ax += width >> 1;
            } else if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                ax += width;
            }

            // Get clip rectangle
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();

            int h = lineHeight;

            int endY = clipY + clipHeight;

            // Skip the lines above the clip rectangle. Only full lines are drawn.
            int i = 0;
            if(ay < clipY) {
                // Two shorts per line, so the index doubles; clipY 50, ay 10, h 12 gives 3 lines
                // skipped, ay 46, i 6.
                int lineDiff = (clipY - ay) / h;
                ay += lineDiff * h;
                i = (lineDiff << 1);
            }

            int len = lineRanges.length;

            // Start draw loop at line start index and draw all lines one by one; stop when
            // past clip boundary
            for(; i < len; i += 2) {
                // A line that starts exactly at endY is still drawn.
                if(ay > endY) {
                    break;
                }

                int offset = lineRanges[i];
                int count = lineRanges[i + 1];

                if(count > 0) {
                    TextFont.copyToCharBuffer(text, offset, count);
                    font.drawText(g, TextFont.charBuffer, 0, count, ax, ay, anchor);
                }

                ay += h;
            }
        }
    }

    /**
     * Performs layout of the text using the given font and pixel width.
     * Results can be retrieved after execution by using getLineCount().
     * 
     * @return the number of lines this paragraph spans
     */
    public final int layout(String string, int w) {
    	// A fresh font is built from the owner's current font on every layout.
    	TextFont font = new TextFont(owner.getFont());
        width = w;
        text = string;

        int length = text.length();
        this.font = font;
        lineHeight = this.font.getHeight();

        short[] ranges = null;

        // 1. Pass: determine the amount of line breaks
        // 2. Pass: set the line ranges
        for(int pass = 0; pass < 2; pass++) {
            // Both passes must produce the same line breaks, because the first pass sizes the
            // array the second fills.
            int idx = 0;

            // Start of line (0 is start of paragraph)
            int start = 0;
            for(start = 0; start < length;) {
                // Pixel width of current portion of line
                int consumed = 0;

                // Maximum length of line is 'len', but this can be reduced if line is broken
                int len = start;

                // Amount of characters to 'skip' when starting next line
                int advance = 1;
                boolean hasLineBreak = false;

                // An empty string runs no lines and yields zero lines.
                for(; consumed <= w && len < length; len++) {
                    char c = text.charAt(len);

                    // Line should not begin with space
                    if(start == len && c == ' ') {
                        // Leading spaces are dropped by moving the line start.
                        start++;
                        if(++len >= length) {
                            break;
                        }
                        c = text.charAt(len);
                    }

                    // In case of new line, set line break and advance length 1 or 2 dependent on
                    // DOS - or unix - style line separator
                    if(c == '\n' || c == '\r') {
                        advance = 1;
                        // "\r\n" is skipped as one line break of two characters.
                        if(c == '\r' && len + 1 < length && text.charAt(len + 1) == '\n') {
                            advance = 2;
                        }

                        hasLineBreak = true;
                        break;
                    }

                    int charWidth= getTextWidth(font, c);

                    // Stop adding to consumed width as soon as the line is too long (it holds one character at least)
                    if(consumed + charWidth > w && len > start) {
                        // A line always holds at least one character, even one wider than w.
                        break;
                    }
                    consumed += charWidth;
                }

                // If line was too long, try to break
                if(!hasLineBreak && len < length) {
                    // Break on rightmost, typically space character
                    int breakIndex = -1;
                    for(int a = 0; a < breakChars.length; a++) {
                        // Uses the rightmost break character at or before len among all of them.
                        breakIndex = Math.max(text.lastIndexOf(breakChars[a], len), breakIndex);
                    }

                    // The break must lie strictly inside the line; otherwise the line is cut at
                    // len.
                    if((breakIndex != -1) && breakIndex > start && breakIndex < len) {
                        len = breakIndex;

                        // If breakIndex is not in between words, break there without skipping
                        // characters
                        if(text.charAt(breakIndex) == ' ') {
                            // A space break is skipped, because advance then moves the next line
                            // past it.
                            hasLineBreak = true;
                        } else {
                            // '@' or '-' stays at the end of this line.
                            len++;
                            hasLineBreak = false;
                        }
                    }
                }

                // Write this line in the range
                if(ranges != null) {
                    // Write range at first index
                    ranges[idx] = (short)start;

                    // Write range at second index
                    ranges[idx + 1] = (short)(len - start);
                }

                // Find start of next line, set end of this one
                start = len + (hasLineBreak ? advance : 0);
                // Offsets and lengths are stored as shorts, so text longer than 32767 characters
                // overflows.
                idx += 2;
            }

            if(ranges == null) {
                // First pass: initialize array
                ranges = new short[idx];
            }
        }

        lineRanges = ranges;
        return lineRanges.length >> 1;
    }

    /**
     * Returns the width of the character.
     */
    private static int getTextWidth(TextFont font, char c) {
        // Uses the shared static buffer, so its contents are overwritten.
        TextFont.ensureCharBuffer(1);
        TextFont.charBuffer[0] = c;
        int width = font.getTextWidth(TextFont.charBuffer, 0, 1);
        return width;
    }

    /**
     * Gets the amount of lines this paragraph spans.
     * 
     * @return the number of lines
     */
    public final int getLineCount() {
        return lineRanges.length >> 1;
    }

    /**
     * Gets the pixel width this paragraph uses.
     * 
     * @return the pixel width
     */
    public final int getWidth() {
        return width;
    }

    public final void reset() {
        this.text = null;
        this.lineHeight = 0;
        this.width = 0;
        this.font = null;
        // An empty array makes getLineCount return 0 before any layout.
        this.lineRanges = new short[0];
        this.breakChars = BREAK_CHARS;
    }


}
