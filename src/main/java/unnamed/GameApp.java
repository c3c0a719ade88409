/*
 * Runs the in-game state that hosts three screens and a pause overlay drawn over them. The static
 * mode picks which screen receives focus, visibility, key, update and paint calls. While busy is
 * set, the overlay owns all keys, and subState moves between the menu, the help text and two
 * confirmation dialogs. Choosing a menu item stores cursor + 1 in subState, and the same key press
 * then runs that item. Leaving the overlay clears busy, and ready decides whether the screen's
 * per-frame update runs again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameApp extends State {
	// Cursor of the overlay menu
	private static int cursor = 0;

	// Active screen: 1 = quizScreen, 2 = raceScreen, 3 = actionScene
	public static int mode;
	// Screen to switch to when leaving the overlay
	public static int nextMode;

	// Overlay sub-state while busy:
	// 0 = overlay menu
	// 4 = scrolling text
	// 6, 7 = confirmation dialogs
	public static int subState;

	// Overlay is active
	static boolean busy = false;

	// Screens are not updated while set
	static boolean ready = false;

	QuizScreen quizScreen;

	private GameScene actionScene;

	public RaceScreen raceScreen;

	GameScreen screen;

	GameHud hud;

	/**
	 * statusText and statusTextId hold the help body and title chosen by nextMode. textShown stops
	 * them being rebuilt until the back key leaves the help page.
	 */
	private String statusText;
	private int statusTextId;
	private boolean textShown = false;

	/**
	 * Takes keys and paints whenever GameHud.panelVisible is set and the overlay is closed. It is
	 * started on hide, laid out on resume and restarted when a level restarts.
	 */
	LevelManager dialog;
	/**
	 * Top-left of the box drawn over menu item 2 while sound is struck out; recomputed on every
	 * menu paint.
	 */
	private int labelX = 0, labelY = 0;

	/**
	 * Guards the one-time load of cursorImage in paint. panelHeight is the height of the title box
	 * on the help page.
	 */
	private boolean overlayBuilt = false;
	private int panelHeight = 0;

	/**
	 * Loaded by onVisibilityChanged when missing; all but backdropImage are released when focus is
	 * lost.
	 */
	SpriteImage headerImage, rightButtonImage, sideImage, leftButtonImage, introImage, backdropImage;

	private SpriteImage cursorImage;

	/**
	 * Requests key repeat every 50 ms through options. context must already be a GameHud, or the
	 * cast throws. Starts in mode 1 with all three screens and the dialog panel built up front.
	 */
	GameApp() {
		options.repeat = true;
		options.interval = 50L;
		options.resetKeys = true;

		hud = (GameHud) context;

		screen = GameScreen.instance;

		quizScreen = new QuizScreen(this);

		mode = 1;

		actionScene = new GameScene(this);

		raceScreen = new RaceScreen(this);

		dialog = new LevelManager(this);

		hud.reset();
	}

	/**
	 * Gaining focus forwards to the current screen only when the overlay is closed and updates are
	 * running. Losing focus frees five images, and onVisibilityChanged(false) loads them again.
	 */
	public final void onFocusChanged(boolean act) {
		if (act) {
			if (!busy) {
				if (!ready) {
					SoundManager.stop();

					switch (mode) {
					case 1:
						quizScreen.onFocusChanged(act);
						break;
					case 2:
						raceScreen.onShowChanged(act);
						break;
					case 3:
						actionScene.onVisibilityChanged(act);
					}
				}
			}
		} else {
			// Release the shared images (backdropImage is kept).
			if (headerImage != null) {
				headerImage.reset();
				headerImage = null;
			}
			if (rightButtonImage != null) {
				rightButtonImage.reset();
				rightButtonImage = null;
			}
			if (sideImage != null) {
				sideImage.reset();
				sideImage = null;
			}
			if (leftButtonImage != null) {
				leftButtonImage.reset();
				leftButtonImage = null;
			}
			if (introImage != null) {
				introImage.reset();
				introImage = null;
			}
		}
	}

	/**
	 * The frame timer is reset on every call. With false, it loads any released images, prepares
	 * the current screen and starts the dialog panel. With true, it only forwards the flag to the
	 * current screen.
	 */
	public final void onVisibilityChanged(boolean show) {
		GameHud.frameTimer.reset();

		if (!show) {
			if (headerImage == null) {
				headerImage = new SpriteImage();
				headerImage.load(5120);
			}
			if (rightButtonImage == null) {
				rightButtonImage = new SpriteImage();
				rightButtonImage.load(5123);
			}
			if (sideImage == null) {
				sideImage = new SpriteImage();
				sideImage.load(5124);
			}
			if (leftButtonImage == null) {
				leftButtonImage = new SpriteImage();
				leftButtonImage.load(5121);
			}
			if (introImage == null) {
				introImage = new SpriteImage();
				introImage.load(5122);
			}
			if (backdropImage == null) {
				backdropImage = new SpriteImage();
				backdropImage.load(3072);
			}
			// Prepare the current screen.
			switch (mode) {
			case 1:
				quizScreen.load();
				break;
			case 2:
				raceScreen.activate();
				break;
			case 3:
				actionScene.startLevel(false);
				break;
			}

			dialog.start();
		} else {
			switch (mode) {
			case 1:
				quizScreen.onVisibilityChanged(show);
				break;
			case 2:
				raceScreen.onShowChanged(show);
				break;
			case 3:
				actionScene.startLevel(show);
				break;
			}
		}
	}

	/**
	 * Only the race screen (mode 2) receives key releases.
	 */
	public final void onKeyReleased(int keyCode) {
		// Key releases are ignored while the overlay is active.
		if (!busy) {
			// Key releases are ignored while the dialog panel is visible.
			if (!GameHud.panelVisible) {
				switch (mode) {
				case 1:
					// Nothing to do.
					break;
				case 2:
					raceScreen.keyReleased(keyCode);
					break;
				case 3:
					// Nothing to do.
				}
			}
		}
	}

	/**
	 * Keys 1/18 move up, 6/24 move down, 8/21/27 select and 29 goes back. The menu cursor wraps
	 * over five items: up from 0 gives 4, and down from 4 gives 0.
	 */
	public final void onKey(int keyCode) {
		if (busy) {
			// Only the overlay handles keys while it is active.

			if (GameHud.dialogActive) {
				// Input is ignored while locked.
				return;
			}

			switch (keyCode) {
			// Up key
			case 1:
			case 18:
				switch (subState) {
				case 0: // the menu

					if (--cursor < 0) {
						cursor = 4;
					}
					break;
				case 4:
					screen.panel.scroll(true);
				}
				break;

			case 6: // Down key
			case 24:
				switch (subState) {
				case 0: // the menu
					if (++cursor >= 5)
						cursor = 0; // Moves to the first option to make it circular.
					break;
				case 4:
					screen.panel.scroll(false);
				}
				break;

			// OK key or similar
			case 8:
			case 21:
			case 27:
				// Item choices: cursor 0 resumes (subState 1), 1 asks to restart (2, then 7), 3
				// opens the help text (4) and 4 asks to leave (5, then 6). Item 2 toggles sound in
				// place and returns.
				if (subState == 0) {
					// cursor 2 toggles the option without closing the menu
					if (cursor == 2 && !GameHud.soundStruckOut) {
						GameHud.soundStruckOut = true;
						GameHud.showText = true;
						SoundManager.stop();
						SoundManager.enabled = false;
						return;
					} else if (cursor == 2 && GameHud.soundStruckOut) {
						GameHud.soundStruckOut = false;
						GameHud.showText = false;
						SoundManager.enabled = true;
						hud.soundManager.play(5);
						return;
					}
					if (cursor != 2) {
						// The switch below then runs the chosen item on this same key press.
						subState = cursor + 1;

					}
				}
				switch (subState) {

				case 0: // audio
					SoundManager.enabled = !SoundManager.enabled;
					if (SoundManager.enabled) {
						hud.soundManager.play(5);
					} else {
						SoundManager.stop();
					}
					return;

				// Resuming clears busy and ready so updates run again. It then resets the HUD, the
				// text panel and the dialog layout, and puts the cursor back on the first item for
				// the next pause.
				case 1: // switch to nextMode
				{
					GameHud.frameTimer.reset();
					switch (nextMode) {
					case 1:
						mode = nextMode;
						quizScreen.onVisibilityChanged(true);
						busy = false;
						ready = false;
						break;

					case 2:
						mode = nextMode;
						raceScreen.resume();
						busy = false;
						ready = false;
						break;

					case 3:
						mode = nextMode;

						hud.soundManager.play(3);

						actionScene.startLevel(true);
						busy = false;
						ready = false;
						break;
					}

					hud.reset();
					cursor = 0;
					screen.panel.reset();
					dialog.layout();
				}
					break;

				case 2:
					subState = 7;
					return;

				case 4: // scrolling text
					// The text is set up only once.
					if (!textShown) {

						// Body strings 77, 78 and 79 and title ids 84, 85 and 86 follow nextMode
						// 1, 2 and 3. A second OK on this page does nothing.
						switch (nextMode) {

						case 1:
							statusText = GameScreen.strings.getString(77);
							// Sets the offset, zero, for the text to be drawn.
							screen.panel.scrollOffset = 0;
							screen.panel.setText(statusText, 6);
							// Id of the title text.
							statusTextId = 84;
							textShown = true;
							return;

						case 2:

							statusText = GameScreen.strings.getString(78);
							screen.panel.scrollOffset = 0;
							screen.panel.setText(statusText, 6);
							statusTextId = 85;
							textShown = true;
							return;

						case 3:

							statusText = GameScreen.strings.getString(79);
							screen.panel.scrollOffset = 0;
							screen.panel.setText(statusText, 6);
							statusTextId = 86;
							textShown = true;
						}
					}
					break;

				case 5:

					subState = 6;
					return;

				case 6: // confirmation dialog

					// Keys 8 and 21 are ignored here.
					if (!(keyCode == 8 || keyCode == 21)) {
						// Only key 27 reaches this point. The current screen is told it lost
						// focus, then control passes to state 2 with menu state 6 and music screen
						// 2.
						hud.reset();
						cursor = 0;

						// Leave the current screen.
						switch (mode) {
						case 1:
							quizScreen.onFocusChanged(false);

							break;

						case 2:
							raceScreen.onShowChanged(false);

							break;

						case 3:
							actionScene.onVisibilityChanged(false);
						}

						MenuScreen.menuState = 6;
						State.switchToState(2);
						GameHud.musicScreen = 2;

						hud.soundManager.play(0);

						busy = false;
						ready = false;
					}
					break;

				case 7: // confirmation dialog

					if (keyCode == 8 || keyCode == 21)
						break;

					// Restarts the screen for nextMode and reopens the dialog panel. Only the race
					// mode sets ready here, so paint skips raceScreen.update() until ready is
					// cleared.
					GameHud.frameTimer.reset();

					switch (nextMode) {

					case 1:
						mode = nextMode;

						busy = false;
						cursor = 0;

						quizScreen.startLevel();

						dialog.restart();

						GameHud.panelVisible = true;

						break;

					case 2:
						mode = nextMode;

						busy = false;
						cursor = 0;

						raceScreen.game.dialog.restart();

						GameHud.panelVisible = true;

						ready = true;

						raceScreen.clearLanes();
						raceScreen.resetLevel();
						raceScreen.pauseEnemies();

						raceScreen.game.hud.raceState = 0;

						break;

					case 3:
						mode = nextMode;

						busy = false;
						cursor = 0;

						actionScene.game.dialog.restart();

						GameHud.panelVisible = true;

						actionScene.reset();

						if (GameHud.actionLevel == 0) {
							actionScene.state = 4;
						}

						hud.soundManager.play(3);

						break;
					}
					hud.reset();
				}
				break;

			// Back from help returns to item 3, and back from the leave dialog returns to item 4.
			// The restart dialog keeps the cursor on item 1, because choosing it never moved the
			// cursor. subState 5 moves on to the leave dialog, and subState 3 ignores the key.
			case 29:
				switch (subState) {
				case 3:
					return;

				case 4:
					subState = 0; // back to the menu
					SoundManager.stop();
					cursor = 3;
					textShown = false;
					return;

				case 5:
					subState = 6;
					return;

				case 6:
					hud.reset();
					subState = 0; // back to the menu
					SoundManager.stop();
					cursor = 4;
					return;

				case 7:
					hud.reset();
					subState = 0; // back to the menu
					SoundManager.stop();
					break;
				}
				break;
			}
			return;
		}

		// The visible dialog panel takes the keys.
		if (GameHud.panelVisible) {
			dialog.onKey(keyCode);
			return;
		}

		// Else, the key is handled according to the current state.
		switch (mode) {
		case 1:
			quizScreen.onKey(keyCode);
			break;

		case 2:
			raceScreen.onKey(keyCode);
			break;

		case 3:
			actionScene.handleKey(keyCode);
		}
	}

	/**
	 * Each frame updates the current screen unless ready is set, draws it, then draws the overlay
	 * for subState and finally the dialog panel.
	 */
	public final void paint(Graphics g) {
		// ---- load the overlay image once ----
		if (!overlayBuilt) {
			if (cursorImage == null) {
				cursorImage = new SpriteImage();
				cursorImage.load(RESOURCE_OVERLAY);
			}
			overlayBuilt = true;
		}

		// ---- update ----
		if (!ready) {
			switch (mode) {
			case 1:
				quizScreen.updateFrame();
				break;

			case 2:
				raceScreen.update();
				break;

			case 3:
				actionScene.update();
				break;
			}
		}

		// ---- render ----

		switch (mode) {
		case 1:
			quizScreen.drawState(g);
			break;

		case 2:
			raceScreen.paint(g);
			break;

		case 3:
			actionScene.render(g);
			break;
		}

		if (busy) {

			switch (subState) {

			case 0: {
				// ================= OVERLAY MENU =================
				GameHud.drawBorder(g);

				screen.setFont(GameScreen.menuFont);

				// Items are stacked at a fixed step of font height plus gap. With a 13-pixel font
				// the step is 20 and the total is 100, so on a 320-pixel screen the first item
				// starts at 110.
				final int itemCount = 5;
				final int x = GameHud.screenWidth >> 1;

				// gap between items
				final int GAP_BETWEEN_ITEMS = 7;

				// total height (item count * (text height + gap))
				final int totalHeight = itemCount * (screen.getFontHeight() + GAP_BETWEEN_ITEMS);

				// center the list vertically
				int y = (GameHud.screenHeight - totalHeight) >> 1;

				// ---- draw all items ----
				for (int i = 0; i < itemCount; i++) {
					screen.drawString(g, GameScreen.strings.getString(59 + i), x, y,
							(Graphics.TOP | Graphics.HCENTER));

					y += screen.getFontHeight() + GAP_BETWEEN_ITEMS;
				}

				// ---- position of the selection marker ----
				final int textX = screen.stringWidth(GameScreen.strings.getString(59 + cursor)) / 2 + 5;

				// After the loop, y is the start plus totalHeight, so y - totalHeight gives back
				// the first item's top. For cursor 3 with a step of 20 and a 13-pixel font, textY
				// is 110 + 60 + 6 - lineHeight. textX is half the selected string's width plus 5,
				// not offset by the screen centre.
				final int textY = (y - totalHeight) + cursor * (screen.getFontHeight() + GAP_BETWEEN_ITEMS)
						+ (screen.getFontHeight() / 2) - GameHud.lineHeight;

				// ---- marker left of "on " in item 2 ----
				final int dotW = screen.stringWidth("on ");
				// Item 2 is centred, so its right end is the centre plus half its width; stepping
				// back by the width of "on " gives labelX. labelY finds row 2 the same way but is
				// raised by tagStep.
				final int onStartX = (GameHud.screenWidth >> 1)
						+ (screen.stringWidth(GameScreen.strings.getString(59 + 2)) / 2) - dotW;

				labelX = onStartX;
				labelY = y - totalHeight + (2 * (screen.getFontHeight() + GAP_BETWEEN_ITEMS))
						+ (screen.getFontHeight() / 2) - GameHud.tagStep;

				// While sound is struck out, a box 24 wide and lineHeight tall is drawn there in
				// shadowColor.
				if (GameHud.soundStruckOut) {
					GameHud.painter.drawWithAlpha(g, labelX, labelY, 24, GameHud.lineHeight,
							GameHud.shadowColor, true);
				}
				hud.drawSlide(g, cursorImage, textX, textY);

				hud.drawNameTags(g, GameScreen.strings.getString(19), GameScreen.strings.getString(18));
			}
				break;

			case 4: {
				GameHud.drawBorder(g);

				// Title box and the scrolling text below it.
				final String titleText = GameScreen.strings.getString(statusTextId);
				panelHeight = (screen.getFontHeight() + 4);
				// The title box reaches textWidth on each side of the centre, plus 3 pixels of
				// margin, so it is 2 * textWidth + 6 wide. leftEdge holds its right side and
				// rightEdge its left side.
				final int textWidth = (screen.stringWidth(titleText) / 2 + 5);
				GameHud.titleX = (GameHud.screenWidth >> 1);
				GameHud.leftEdge = (GameHud.screenWidth >> 1) + textWidth;
				GameHud.rightEdge = (GameHud.screenWidth >> 1) - textWidth;
				GameHud.painter.drawWithAlpha(g, (GameHud.rightEdge - 3), (GameHud.panelTop + 10 - 3),
						((GameHud.leftEdge - GameHud.rightEdge) + 6), panelHeight, GameHud.borderColor, true);
				GameHud.painter.drawWithAlpha(g, (GameHud.rightEdge - 3), (GameHud.panelTop + 10 - 3),
						((GameHud.leftEdge - GameHud.rightEdge) + 6), panelHeight, GameHud.outerColor, false);
				screen.setFont(GameScreen.menuFont);
				screen.drawString(g, titleText, GameHud.titleX, GameHud.panelTop + 10,
						(Graphics.TOP | Graphics.HCENTER));
				screen.panel.paint(g, GameHud.panelTop + 15);
				// The text panel is painted below the title. The clip is then reset to the whole
				// screen before the name tags are drawn.
				g.setClip(0, 0, GameHud.screenWidth, GameHud.screenHeight);

				hud.drawNameTags(g, GameScreen.strings.getString(18), GameScreen.strings.getString(24));
			}
				break;

			// Both dialogs share strings 20 and 23 and the same colours. Only the message differs:
			// string 64 for leaving and 66 for restarting.
			case 6:
			case 7:
				if (subState == 6) {
					hud.drawDialog(g, GameScreen.strings.getString(64), GameScreen.strings.getString(20),
							GameScreen.strings.getString(23), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor,
							true);
				} else {
					hud.drawDialog(g, GameScreen.strings.getString(66), GameScreen.strings.getString(20),
							GameScreen.strings.getString(23), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor,
							true);
				}
				break;
			}
		}

		// The dialog panel is drawn only when the overlay is not active.
		if (GameHud.panelVisible && !busy)
		{
			dialog.paint(g);
		}
	}

	// ===== RESOURCE IDs (overlay image) =====
	private static final int RESOURCE_OVERLAY = 3074;
}
