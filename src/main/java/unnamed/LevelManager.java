/*
 * Builds and runs a sequence of text panels. initRules picks a set of GlyphRecords from
 * GameApp.mode and that mode's GameHud level score; each record holds a string id, a list of icon
 * codes and a flag. layout sizes and centres the panel for the record at GameHud.panelIndex, and
 * loadSlots maps that record's icon codes to images. paint then draws the backdrop, the bordered
 * box, the icons and the text. onKey steps through the records, and reaching one flagged 2 hides
 * the panel and resumes the current mode. start or restart must run before layout, paint or onKey,
 * since those read parts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelManager
{

	public LevelManager(GameApp game)
	{
		// Three image slots, the most icon codes any record's data holds; the slots array itself
		// is only created by start.
		slotCount = 3;
		this.game = game;
	}

	/**
	 * Replaces parts with the records for the current mode and level score; within every case the
	 * string ids are consecutive, running from 94 up to 134 overall. Records flagged 0 carry
	 * primaryRule as icon codes, flagged 1 carry the single code 6, which paint skips, and flagged
	 * 2 carry secondaryRule. A mode other than 1, 2 or 3, or a score outside 0 to 4, matches no
	 * case and leaves parts as clearRules left it, null.
	 */
	private void initRules()
	{
		switch (GameApp.mode)
		{
		default:
			break;

		case 2: // '\002'
			switch (GameHud.racingScore)
			{
			case 0:
			{
				primaryRule = (new byte[]
				{ 2, 4, 1 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 2 });
				count = 3;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(94, primaryRule, (byte) 0);
				parts[1].set(95, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[2].set(96, secondaryRule, (byte) 2);
				break;
			}

			case 1: // '\001'
			{
				primaryRule = (new byte[]
				{ 2, 1 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 2 });
				count = 3;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(97, primaryRule, (byte) 0);
				parts[1].set(98, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[2].set(99, secondaryRule, (byte) 2);
				break;
			}

			case 2: // '\002'
			{
				primaryRule = (new byte[]
				{ 1, 2 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 2 });
				count = 3;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(100, primaryRule, (byte) 0);
				parts[1].set(101, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[2].set(102, secondaryRule, (byte) 2);
				break;
			}

			case 3: // '\003'
			{
				primaryRule = (new byte[]
				{ 1, 2 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 1, 2 });
				count = 3;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(103, primaryRule, (byte) 0);
				parts[1].set(104, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[2].set(105, secondaryRule, (byte) 2);
				break;
			}

			case 4: // '\004'
			{
				primaryRule = (new byte[]
				{ 1, 4, 2 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 2 });
				count = 3;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(106, primaryRule, (byte) 0);
				parts[1].set(107, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[2].set(108, secondaryRule, (byte) 2);
				break;
			}
			}
			break;

		case 1: // '\001'
			switch (GameHud.triviaScore)
			{
			case 0:
			{
				primaryRule = (new byte[]
				{ 0, 2, 1 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 2, 0 });
				count = 3;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(109, primaryRule, (byte) 0);
				parts[1].set(110, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[2].set(111, secondaryRule, (byte) 2);
				break;
			}

			case 1: // '\001'
			{
				primaryRule = (new byte[]
				{ 0, 2, 3 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 2, 0 });
				count = 3;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(112, primaryRule, (byte) 0);
				parts[1].set(113, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[2].set(114, secondaryRule, (byte) 2);
				break;
			}

			case 2: // '\002'
			{
				primaryRule = (new byte[]
				{ 0, 2, 1 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 2, 0 });
				count = 3;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(115, primaryRule, (byte) 0);
				parts[1].set(116, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[2].set(117, secondaryRule, (byte) 2);
				break;
			}

			case 3: // '\003'
			{
				primaryRule = (new byte[]
				{ 0, 2, 3 });
				byte noImageSlot = 6;
				// A new byte array is zero-filled, so this yields {0, 2}, and code 0 maps to
				// headerImage in loadSlots.
				secondaryRule = (new byte[2]);
				secondaryRule[1] = 2;
				count = 3;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(118, primaryRule, (byte) 0);
				parts[1].set(119, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[2].set(120, secondaryRule, (byte) 2);
				break;
			}

			case 4: // '\004'
			{
				primaryRule = (new byte[]
				{ 2, 3, 1 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 2, 3, 1 });
				count = 3;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(121, primaryRule, (byte) 0);
				parts[1].set(122, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[2].set(123, secondaryRule, (byte) 2);
				break;
			}
			}
			break;

		case 3: // '\003'
			switch (GameHud.actionScore)
			{
			default:
				break;

			case 0:
			{
				primaryRule = (new byte[]
				{ 3, 2, 1 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 4, 2, 1 });
				count = 3;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(124, primaryRule, (byte) 0);
				parts[1].set(125, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[2].set(126, secondaryRule, (byte) 2);
				break;
			}

			case 1: // '\001'
			{
				primaryRule = (new byte[]
				{ 6 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 3, 2, 4 });
				// Only two records here, so a single advance from the first record lands on the
				// flag-2 record and closes the panel.
				count = 2;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(127, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[1].set(128, secondaryRule, (byte) 2);
				break;
			}

			case 2: // '\002'
			{
				primaryRule = (new byte[]
				{ 6 });
				byte noImageSlot = 6;
				secondaryRule = (new byte[]
				{ 4, 2, 3 });
				count = 2;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(129, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[1].set(130, secondaryRule, (byte) 2);
				break;
			}

			case 3: // '\003'
			{
				System.out.println("LEVEL4..........");
				primaryRule = new byte[0];
				byte noImageSlot = 6;
				// Zero fill makes this {4, 2, 0}, which loadSlots turns into the intro, side and
				// header images in that order.
				secondaryRule = new byte[3];
				secondaryRule[0] = 4;
				secondaryRule[1] = 2;
				count = 2;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(131, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[1].set(132, secondaryRule, (byte) 2);
				break;
			}

			case 4: // '\004'
			{
				System.out.println("LEVEL5..........");
				primaryRule = (new byte[]
				{ 6 });
				byte noImageSlot = 6;
				secondaryRule = new byte[3];
				secondaryRule[0] = 4;
				secondaryRule[1] = 2;
				count = 2;
				parts = new GlyphRecord[count];
				for (int i = count - 1; i >= 0; i--)
					parts[i] = new GlyphRecord();

				parts[0].set(133, new byte[]
				{ noImageSlot }, (byte) 1);
				parts[1].set(134, secondaryRule, (byte) 2);
				break;
			}
			}
			break;
		}
	}

	/**
	 * Recomputes panel geometry for the record at GameHud.panelIndex, wrapping its string to the
	 * panel width after switching to the highlight font.
	 */
	public final void layout()
	{
		game.screen.setFont(GameScreen.highlightFont);
		GameScreen.textRenderer.layout(GameScreen.strings.getString(parts[GameHud.panelIndex].code), game.screen.panel.width);
		int maxLines = 10;
		// Visible lines are capped at 10; longer text is left to panel.scroll, driven by the
		// scroll keys in onKey.
		int size = maxLines <= GameScreen.textRenderer.getLineCount() ? maxLines : GameScreen.textRenderer.getLineCount();

		barHeight = size * game.screen.getFontHeight();
		// Flag-1 records add two font heights of padding, all others four. Example: font height
		// 12, 5 lines, flag 0 gives barHeight 60 and barSize 60 + 48 = 108.
		barSize = barHeight + ((parts[GameHud.panelIndex].flag) == 1 ? (game.screen.getFontHeight() << 1) : (game.screen.getFontHeight() << 2));
		// Binary minus binds tighter than the shift, so this is (screenHeight - barSize) / 2,
		// centring the box vertically; with screenHeight 320 and barSize 108, topY is 106.
		topY = (GameHud.screenHeight - barSize >> 1);
		// Text starts one font height below the top for flag 1 and two otherwise, leaving room for
		// the icons drawn above it; in the example above, lowerY is 106 + 24 = 130.
		lowerY = topY + (parts[GameHud.panelIndex].flag == 1 ? (game.screen.getFontHeight()) : (game.screen.getFontHeight() << 1));
		game.screen.panel.setText(GameScreen.strings.getString(parts[GameHud.panelIndex].code), size);
	}

	/**
	 * Fills slots index by index from the current record's icon codes 0 to 4. Code 6, or any other
	 * value, leaves that slot holding whatever image it had before, and paint still counts that
	 * width when placing later icons.
	 */
	private void loadSlots()
	{
		for (int i = 0; i < parts[GameHud.panelIndex].data.length; i++)
			switch (parts[GameHud.panelIndex].data[i])
			{
			case 0: // '\0'
				slots[i] = game.headerImage;
				break;

			case 1: // '\001'
				slots[i] = game.rightButtonImage;
				break;

			case 2: // '\002'
				slots[i] = game.sideImage;
				break;

			case 3: // '\003'
				slots[i] = game.leftButtonImage;
				break;

			case 4: // '\004'
				slots[i] = game.introImage;
				break;

			default:
				break;
			}

	}

	public final void paint(Graphics g)
	{
		// Nothing is drawn while the panel is hidden, which is how onKey dismisses it.
		if (GameHud.panelVisible)
		{
			// Flag-1 records skip the full-screen backdrop; all other records draw it first.
			if (parts[GameHud.panelIndex].flag != 1)
				ClipDrawer.drawRegion(g, game.backdropImage, 0, 0, 0, 0, game.backdropImage.width, game.backdropImage.height, 0);
			// Three nested rectangles, each inset 2 pixels per side from the one before, are drawn
			// with drawWithAlpha in the three border colours.
			GameHud.painter.drawWithAlpha(g, 0, topY, GameHud.screenWidth, barSize, outerBorder, true);
			GameHud.painter.drawWithAlpha(g, 2, topY + 2, GameHud.screenWidth - 4, barSize - 4, middleBorder, true);
			GameHud.painter.drawWithAlpha(g, 4, topY + 4, GameHud.screenWidth - 8, barSize - 8, innerBorder, true);
			for (int i = 0; i < parts[GameHud.panelIndex].data.length; i++)
				if (parts[GameHud.panelIndex].data[i] != 6)
				{
					// Icons run left to right from x 4, each one placed after the widths of all
					// earlier slots, including slots whose code is 6 and so are not drawn.
					int x = 4;
					for (int j = 0; j < i; j++)
						x += slots[j].width;

					// The icon's bottom sits a quarter of its height above lowerY; a 16-pixel icon
					// at lowerY 130 is drawn at y 130 - 16 - 4 = 110.
					ClipDrawer.drawRegion(g, slots[i], x, (lowerY - slots[i].height - (slots[i].height >> 2)), 0, 0, slots[i].width, slots[i].height, 0);
				}

			game.screen.panel.paint(g, lowerY);
			// Resets the clip to the whole screen so the name tags are not cut off by any clip set
			// during the drawing above.
			g.setClip(0, 0, GameHud.screenWidth, GameHud.screenHeight);
			game.hud.drawNameTags(g, GameScreen.strings.getString(15), GameScreen.strings.getString(18));
		}
	}

	/**
	 * Keys 8, 21 and 27 advance to the next record, 1 and 18 scroll the panel one way, 6 and 24
	 * the other, and 22 and 29 are taken without effect.
	 */
	public final void onKey(int k)
	{
		switch (k)
		{
		case 8: // '\b'
		case 21: // '\025'
		case 27: // '\033'
		{
			if (GameHud.panelIndex < parts.length - 1)
			{
				GameHud.panelIndex++;
				game.screen.panel.scrollOffset = 0;
				// The new record is laid out and its icons loaded even when it is flagged 2 and
				// the panel is then hidden straight away.
				layout();
				loadSlots();
				// A flag-2 record ends the sequence: the panel is hidden, both GameApp flags are
				// cleared, and the activity for the current mode resumes.
				if (parts[GameHud.panelIndex].flag == 2)
				{
					GameApp.busy = false;
					GameApp.ready = false;
					GameHud.panelVisible = false;
					switch (GameApp.mode)
					{
					case 1: // '\001'
						game.quizScreen.onVisibilityChanged(true);
						break;

					case 2: // '\002'
						game.raceScreen.resume();
						break;

					case 3: // the clock starts when play does
						GameHud.frameTimer.reset();
						break;

					default:
						break;
					}
				}
			}
			else
			{
				// Advancing past the last record only closes the panel, without the mode-specific
				// resume done above.
				GameApp.ready = false;
				GameApp.busy = false;
				GameHud.panelVisible = false;
			}
			break;
		}

		case 1: // '\001'
		case 18: // '\022'
			game.screen.panel.scroll(true);
			break;

		case 6: // '\006'
		case 24: // '\030'
			game.screen.panel.scroll(false);
			break;

		case 22: // '\026'
		case 29: // '\035'
			break;
		}
	}

	/**
	 * Uses count from the previous initRules to null each record before dropping the array; when
	 * parts is already null nothing happens.
	 */
	private void clearRules()
	{
		if (parts != null)
		{
			for (int i = 0; i < count; i++)
				parts[i] = null;

			parts = null;
		}
	}

	/**
	 * Resets the panel index and scroll, rebuilds the records, and allocates the slot images only
	 * once, so repeated starts reuse them.
	 */
	public final void start()
	{
		GameHud.panelIndex = 0;
		game.screen.panel.scrollOffset = 0;
		clearRules();
		initRules();
		if (slots == null)
		{
			slots = new SpriteImage[slotCount];
			for (int i = slots.length - 1; i >= 0; i--)
				slots[i] = new SpriteImage();

		}
		layout();
		loadSlots();
	}

	/**
	 * Same steps as start but never allocates slots, so it needs start to have run at least once
	 * on this instance.
	 */
	public final void restart()
	{
		GameHud.panelIndex = 0;
		game.screen.panel.scrollOffset = 0;
		clearRules();
		initRules();
		layout();
		loadSlots();
	}

	private GameApp game;
	/**
	 * Records for the current mode and level, indexed by GameHud.panelIndex; null between
	 * clearRules and a matching initRules case.
	 */
	private GlyphRecord parts[];
	/**
	 * Number of records initRules created; clearRules relies on it matching the length of parts.
	 */
	private byte count;
	private byte primaryRule[];
	private byte secondaryRule[];
	private int barHeight;
	/**
	 * Panel geometry in pixels, written by layout and read by paint: barSize is the box height,
	 * topY its top edge, and lowerY the row where text starts and icon bottoms are measured from.
	 */
	private int barSize;
	private int topY;
	private int lowerY;
	private int slotCount;
	/**
	 * Images for up to slotCount icons, reassigned by loadSlots and shared across all records.
	 */
	private SpriteImage slots[];
	private static int outerBorder;
	private static int middleBorder;
	private static int innerBorder;

	/**
	 * The border colours are copied once when the class initializes, so later changes to the
	 * GameHud values do not reach them.
	 */
	static
	{
		outerBorder = GameHud.innerColor;
		middleBorder = GameHud.outerColor;
		innerBorder = GameHud.borderColor;
	}
}
