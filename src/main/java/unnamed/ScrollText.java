/*
 * Wraps a text to a fixed width and shows a window of visibleLines lines, shifted by scrollOffset,
 * with arrows showing whether more text lies above or below. setText must run before paint,
 * because it creates the renderer and takes the line height from the menu font. scroll then moves
 * the window one line at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollText {
	private int margin = 10;
	/**
	 * The 240-pixel screen width minus the HUD border and the margin on both sides.
	 */
	public int width = 240 - 2 * (GameHud.borderTotal + margin);
	private GameScreen owner;
	private TextRenderer layout;
	private int lineHeight = 0;
	/**
	 * Zero or negative: the number of pixels the text is shifted upward.
	 */
	int scrollOffset = 0;
	private int visibleLines = 10;
	private boolean showUpArrow;
	private boolean showDownArrow;
	private boolean scrollable = false;
	private Sprite[] arrows;

	public ScrollText(GameScreen screen) {
		reset();
		owner = screen;
	}

	public final void reset() {
		scrollOffset = 0;
		scrollable = false;
	}

	public final void paint(Graphics g, int top) {
		int h = lineHeight * (visibleLines);
		if (!GameHud.panelVisible) {
			top = GameHud.titleY + top;
		}
		g.setClip(GameScreen.screenHalfWidth - (width >> 1), top, width, lineHeight * (visibleLines));
		layout.paint(g, GameScreen.screenHalfWidth - (width >> 1), (top + scrollOffset), 4);
		if (showUpArrow) {
			drawArrow(g, 0, GameScreen.screenHalfWidth, top + 2, true);
		}
		if (showDownArrow) {
			drawArrow(g, 1, GameScreen.screenHalfWidth, top + h, false);
		}
	}

	public final void setText(String text, int visibleLines) {
		this.visibleLines = visibleLines;
		if (layout == null) {
			layout = new TextRenderer(owner);
		} else {
			layout.reset();
		}
		owner.setFont(GameScreen.menuFont);
		lineHeight = owner.getFontHeight();
		StringBuffer buf = new StringBuffer(text);
		StringTable.replaceAll(buf, "<br>", "\n");
		layout.layout(buf.toString(), width);
		// The text scrolls only when it has more lines than visibleLines, and scrollOffset keeps
		// its previous value here.
		if (lineHeight * (layout.getLineCount()) > lineHeight * (this.visibleLines)) {
			scrollable = true;
			showUpArrow = false;
			showDownArrow = true;
			return;
		}
		scrollable = false;
		showUpArrow = false;
		showDownArrow = false;
		return;
	}

	public final void scroll(boolean pageDown) {
		if (!scrollable) {
			return;
		}
		if (pageDown) {
			scrollOffset += lineHeight;
			if (scrollOffset >= 0) {
				scrollOffset = 0;
				showDownArrow = true;
				showUpArrow = false;
			} else {
				showUpArrow = true;
				showDownArrow = true;
			}
		} else {
			scrollOffset -= lineHeight;
			// The lowest offset shows the last lines, so 15 lines of height 12 with 10 visible
			// stop at -60.
			if (scrollOffset <= -(lineHeight * (layout.getLineCount() - (visibleLines)))) {
				showDownArrow = false;
				showUpArrow = true;
				scrollOffset = -(lineHeight * (layout.getLineCount() - (visibleLines)));
				return;
			}
			showUpArrow = true;
			showDownArrow = true;
		}
	}

	/**
	 * The arrows are loaded lazily from resource 2049 and both end at xOffset horizontally. The
	 * one drawn with down=true sits one to two arrow heights above yOffset, and the other sits one
	 * to two heights below it.
	 */
	private void drawArrow(Graphics g, int index, int xOffset, int yOffset, boolean down) {
		if (arrows == null) {
			arrows = ResourceLoader.loadSprites(2049);
		}
		if (down) {
			g.setClip(xOffset - (arrows[index].getWidth()), yOffset - ((arrows[index].getHeight()) << 1), (arrows[index].getWidth()), (arrows[index].getHeight()));
			arrows[index].paint(g, (xOffset - (arrows[index].getWidth())), (yOffset - ((arrows[index].getHeight()) << 1)));
			return;
		}
		g.setClip(xOffset - (arrows[index].getWidth()), yOffset + (arrows[index].getHeight()), (arrows[index].getWidth()), (arrows[index].getHeight()));
		arrows[index].paint(g, (xOffset - (arrows[index].getWidth())), (yOffset + (arrows[index].getHeight())));
	}
}
