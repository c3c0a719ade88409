/*
 * Runs the main menu as a state machine keyed on the static menuState: 0 is the four-entry main
 * list, 5 lays a confirm dialog over it, 6 lists the enabled games, 3 lists games and then shows a
 * scrolling text for the chosen one, 4 shows a scrolling text, and 8 asks whether to continue a
 * saved game. onKey changes only selection, menuState, subState and shared GameHud flags. paint
 * advances the title animation, completes any cursor slide that onKey started by acting on the
 * highlighted entry, rebuilds menuItems, and draws the current state. onVisibilityChanged(false)
 * loads the images and animation that paint draws, and onFocusChanged(false) releases them, so
 * paint depends on the former having run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.ThreeIdiotsMIDlet;

public final class MenuScreen extends State {
    private GameScreen screen;
    private GameHud hud;
    /**
     * One-based index of the highlighted row: 1 to 4 in state 0, and 1 to menuItems.length in
     * states 3 and 6. It is static, so it keeps its value across instances until
     * onVisibilityChanged(false) resets it to 1.
     */
    private static int selection = 1;
    private SpriteImage cursorImage;
    /**
     * Zero while the game list of state 3 is being browsed; otherwise the one-based index of the
     * game whose text is shown.
     */
    private int subState;
    private String message;
    /**
     * String id that paintContinuePrompt uses as the title while a game text is shown.
     */
    private int messageId;
    private String[] menuItems;
    /**
     * Position of the strike mark that paintMenu draws over the sound entry; it is recomputed on
     * every paintMenu call.
     */
    private int textX = 0;
    private int textY = 0;
    private TileMap animation;
    private SpriteImage backgroundLayer;
    /**
     * Set once a game is picked in state 3, so further confirm keys do not reload its text; the
     * back key clears it.
     */
    private boolean selectionLocked = false;
    /**
     * Height of the title box. paintTitle sets it, and paintMenu then uses it to derive
     * GameHud.belowTitleY in the same frame.
     */
    private int panelHeight = 0;
    public static int menuState;

    /**
     * Casts State.context to GameHud, so the context must already be a GameHud when this screen is
     * constructed.
     */
    MenuScreen() {
        screen = GameScreen.instance;
        options.repeat = true;
        options.interval = 50L;
        options.resetKeys = true;
        hud = (GameHud) State.context;
        animation = new TileMap();
    }

    /**
     * Builds menuItems from three properties in the fixed order racing, action, trivia, keeping
     * each name whose property is nonzero. The first pass counts the matches so the array is
     * exactly sized, and the second pass fills it. For example, property values {1, 0, 5} give
     * {"Rancho Run", "C.I.T"}. paint calls this on every frame, so menuItems and its length can
     * change between frames.
     */
    private void loadMenuItems() {
        int[] properties = new int[3];
        properties[0] = Engine.toInt(ThreeIdiotsMIDlet.racingProperty);
        properties[1] = Engine.toInt(ThreeIdiotsMIDlet.actionProperty);
        properties[2] = Engine.toInt(ThreeIdiotsMIDlet.triviaProperty);
        String[] names = {"Rancho Run", "Love Phool", "C.I.T"};
        int validCount = 0;
        for (int i = 0; i < properties.length; i++) {
            if (properties[i] != 0) {
                validCount++;
            }
        }
        menuItems = new String[validCount];
        int idx = 0;
        for (int i = 0; i < properties.length; i++) {
            if (properties[i] != 0) {
                menuItems[idx] = names[i];
                idx++;
            }
        }
        // No game enabled: offer all of them
        if (menuItems.length == 0) {
            String[] defaultItems = {"Rancho Run", "Love Phool", "C.I.T"};
            menuItems = new String[defaultItems.length];
            for (int i = 0; i < defaultItems.length; i++) {
                menuItems[i] = defaultItems[i];
            }
        }
    }

    @Override
	public final void onFocusChanged(boolean focused) {
        // On losing focus, each image is reset and nulled so onVisibilityChanged reloads it. The
        // animation is released, its buffers are cleared and its state is dropped. paint
        // dereferences animation.state, so it must not run again until onVisibilityChanged
        // rebuilds it.
        if (!focused) {
            if (cursorImage != null) {
                cursorImage.reset();
                cursorImage = null;
            }
            if (backgroundLayer != null) {
                backgroundLayer.reset();
                backgroundLayer = null;
            }
            animation.release();
            TileMap.clearBuffers(animation.state);
            animation.state = null;
        }
    }

    @Override
	public final void onVisibilityChanged(boolean visible) {
        // On the false call, resets the cursor and the HUD, loads each image only if it is absent,
        // and always rebuilds the title animation. The animation is placed at
        // GameHud.panelX/panelY, which SplashScreen copies from its logo bounds just before it
        // switches to this state.
        if (!visible) {
            selection = 1;
            hud.reset();
            if (cursorImage == null) {
                cursorImage = new SpriteImage();
                cursorImage.load(3074);
            }
            if (backgroundLayer == null) {
                backgroundLayer = new SpriteImage();
                backgroundLayer.load(3072);
            }
            int[] letterFrames = {4098};
            animation.build(4096, letterFrames);
            animation.state.track = 0;
            animation.state.frame = 0;
            animation.state.bounds.x = GameHud.panelX;
            animation.state.bounds.y = GameHud.panelY;
        }
    }

    @Override
	public final void onKey(int keyCode) {
        // Keys are ignored while a cursor slide or a dialog is in progress; the slide finishes in
        // paint.
        if (GameHud.cursorSliding) {
            return;
        }
        if (GameHud.dialogActive) {
            return;
        }
        switch (keyCode) {
            // Keys 18 and 1 move the cursor up with wraparound. In state 0, row 1 wraps to 4. In
            // state 6, and in state 3 while browsing, row 1 wraps to the last game: with two
            // games, 1 becomes 2. In state 4, or while a state 3 text is shown, these keys scroll
            // the panel instead.
            case 18:
            case 1:
                switch (menuState) {
                    case 0:
                        selection--;
                        if (selection <= 0) {
                            selection = 4;
                        }
                        break;
                    case 4:
                        screen.panel.scroll(true);
                        break;
                    case 3:
                        switch (subState) {
                            case 0:
                                selection--;
                                if (selection <= 0) {
                                    selection = menuItems.length;
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                                screen.panel.scroll(true);
                                break;
                        }
                        break;
                    case 6:
                        selection--;
                        if (selection <= 0) {
                            selection = menuItems.length;
                        }
                        break;
                }
                break;
            // Keys 6 and 24 mirror the up keys: the cursor moves down and wraps past the last row
            // back to 1, or the panel scrolls the other way.
            case 6:
            case 24:
                switch (menuState) {
                    case 0:
                        selection++;
                        if (selection > 4) {
                            selection = 1;
                        }
                        break;
                    case 4:
                        screen.panel.scroll(false);
                        break;
                    case 3:
                        switch (subState) {
                            case 0:
                                selection++;
                                if (selection > menuItems.length) {
                                    selection = 1;
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                                screen.panel.scroll(false);
                                break;
                        }
                        break;
                    case 6:
                        selection++;
                        if (selection > menuItems.length) {
                            selection = 1;
                        }
                        break;
                }
                break;
            case 8:
            case 27:
            case 21:
                // In states 5 and 8 only key 27 acts; keys 8 and 21 are ignored there. In state 5,
                // key 27 calls screen.onExit.
                switch (menuState) {
                    case 5:
                        if (keyCode == 8 || keyCode == 21) {
                            break;
                        }
                        screen.onExit();
                        break;
                    case 0:
                        // In state 0, confirm only starts the cursor slide. The chosen action runs
                        // later in paint, once the slide passes GameHud.rightEdge. The sound entry
                        // is the exception, because it also toggles sound at once.
                        switch (selection) {
                            case 1:
                                GameHud.cursorSliding = true;
                                break;
                            case 3:
                                GameHud.cursorSliding = true;
                                break;
                            case 4:
                                GameHud.cursorSliding = true;
                                break;
                            case 2:
                                // Toggle sound on or off
                                GameHud.cursorSliding = true;
                                // slideMode is set only for the sound entry. paint clears it when
                                // that slide ends.
                                GameHud.slideMode = true;
                                SoundManager.enabled = !SoundManager.enabled;
                                if (SoundManager.enabled) {
                                    hud.soundManager.play(0);
                                } else {
                                    SoundManager.stop();
                                }
                                break;
                            case 111:
                                GameHud.cursorSliding = true;
                                break;
                        }
                        break;
                    case 6:
                        // Scores are loaded first so the checks below see the stored values. The
                        // chosen name selects GameApp.mode: "C.I.T" gives 1, "Rancho Run" gives 2
                        // and "Love Phool" gives 3. A stored score above zero opens the continue
                        // prompt (state 8); otherwise sound stops and state 1 starts.
                        GameHud.loadScores();
                        if (menuItems[selection - 1].equals("C.I.T")) {
                            GameApp.nextMode = (GameApp.mode = 1);
                            if (GameHud.triviaScore > 0) {
                                menuState = 8;
                            } else {
                                SoundManager.stop();
                                State.switchToState(1);
                                GameHud.musicScreen = 1;
                            }
                        } else if (menuItems[selection - 1].equals("Rancho Run")) {
                            GameApp.nextMode = (GameApp.mode = 2);
                            if (GameHud.racingScore > 0) {
                                menuState = 8;
                            } else {
                                SoundManager.stop();
                                State.switchToState(1);
                                GameHud.musicScreen = 1;
                            }
                        } else if (menuItems[selection - 1].equals("Love Phool")) {
                            GameApp.nextMode = (GameApp.mode = 3);
                            if (GameHud.actionScore > 0) {
                                menuState = 8;
                            } else {
                                SoundManager.stop();
                                State.switchToState(1);
                                GameHud.musicScreen = 1;
                            }
                        }
                        break;
                    case 8:
                        if (keyCode == 8 || keyCode == 21) {
                            break;
                        }
                        // Confirming the continue prompt keeps the stored score and starts state 1
                        // in the mode already chosen.
                        SoundManager.stop();
                        State.switchToState(1);
                        GameHud.musicScreen = 1;
                        break;
                    case 3:
                        if (selectionLocked) {
                            break;
                        }
                        // The first confirm copies the highlighted row into subState and locks it.
                        // The topic comes from the chosen name: "C.I.T" gives 3, "Love Phool"
                        // gives 2, and any other name gives 1. Each topic loads its text into the
                        // panel from the top and records the title id, so "Rancho Run" shows
                        // string 78 under title 85.
                        if (subState == 0) {
                            subState = selection;
                            selectionLocked = true;
                        }
                        int topic = menuItems[subState - 1].equals("C.I.T") ? 3 : menuItems[subState - 1].equals("Love Phool") ? 2 : 1;
                        switch (topic) {
                            case 1:
                                message = GameScreen.strings.getString(78);
                                screen.panel.scrollOffset = 0;
                                screen.panel.setText(message, 6);
                                messageId = 85;
                                break;
                            case 2:
                                message = GameScreen.strings.getString(79);
                                screen.panel.scrollOffset = 0;
                                screen.panel.setText(message, 6);
                                messageId = 86;
                                break;
                            case 3:
                                message = GameScreen.strings.getString(77);
                                screen.panel.scrollOffset = 0;
                                screen.panel.setText(message, 6);
                                messageId = 84;
                                break;
                        }
                        break;
                }
                break;
            case 29:
                switch (menuState) {
                    case 0:
                        // Key 29 from the main list opens the confirm dialog (state 5) and stops
                        // the sound. From the dialog it returns to the list, restarts the sound if
                        // it is enabled, and resets the HUD.
                        menuState = 5;
                        if (SoundManager.enabled) {
                            SoundManager.stop();
                        }
                        break;
                    case 6:
                        selection = 1;
                        menuState = 0;
                        break;
                    case 5:
                        menuState = 0;
                        if (SoundManager.enabled) {
                            hud.soundManager.play(0);
                        }
                        hud.reset();
                        break;
                    case 8:
                        // Declining the continue prompt clears and saves the stored score for the
                        // current mode, then starts state 1 fresh.
                        switch (GameApp.mode) {
                            case 1:
                                SoundManager.stop();
                                GameHud.triviaScore = 0;
                                GameHud.saveScores();
                                break;
                            case 2:
                                SoundManager.stop();
                                GameHud.racingScore = 0;
                                GameHud.saveScores();
                                break;
                            case 3:
                                SoundManager.stop();
                                GameHud.actionScore = 0;
                                GameHud.saveScores();
                                break;
                        }
                        State.switchToState(1);
                        GameHud.musicScreen = 1;
                        break;
                    case 3:
                        switch (subState) {
                            case 1:
                            case 2:
                            case 3:
                                // Backing out of a game text returns to the game list with the
                                // cursor on that game and unlocks the selection.
                                selection = subState;
                                subState = 0;
                                selectionLocked = false;
                                break;
                            case 0:
                                // selection = menuState puts the cursor back on the main entry
                                // numbered like the state: row 3 when leaving state 3, and row 4
                                // when leaving state 4.
                                selection = menuState;
                                menuState = 0;
                                break;
                        }
                        break;
                    case 4:
                        selection = menuState;
                        menuState = 0;
                        break;
                }
                break;
        }
    }

    @Override
	public final void paint(Graphics g) {
        // The title animation advances once per paint. After its first pass it loops from frame 1,
        // not from frame 0.
        animation.state.frame++;
        if (animation.state.frame >= animation.state.animation.entries[animation.state.track].frameCount) {
            animation.state.frame = 1;
        }
        TileMap.loadFrame(animation.state);
        animation.advance(animation.state);
        // The cursor slide that onKey started ends here, and each branch waits until
        // GameHud.textRight passes GameHud.rightEdge, which paintTitle sets from the title width.
        // Ending a slide clears cursorSliding and the slide widths so the next confirm starts from
        // zero.
        if (GameHud.cursorSliding) {
            switch (menuState) {
                case 0:
                    switch (selection) {
                        case 2:
                            // For the sound entry, if showText is already set, the flags are
                            // cleared only while soundStruckOut is false. Otherwise the end of the
                            // slide sets soundStruckOut and showText, which makes paintMenu draw
                            // the strike mark.
                            if (GameHud.showText) {
                                if (!GameHud.soundStruckOut) {
                                    GameHud.showText = false;
                                    GameHud.cursorSliding = false;
                                    GameHud.dialogWidth = 0;
                                    GameHud.textRight = 0;
                                    GameHud.slideMode = false;
                                }
                            } else if (GameHud.textRight > GameHud.rightEdge) {
                                GameHud.soundStruckOut = true;
                                GameHud.showText = true;
                                GameHud.cursorSliding = false;
                                GameHud.dialogWidth = 0;
                                GameHud.textRight = 0;
                                GameHud.slideMode = false;
                            }
                            break;
                        case 111:
                            if (GameHud.textRight > GameHud.rightEdge) {
                                State.switchToState(1);
                                GameHud.musicScreen = 1;
                                GameHud.cursorSliding = false;
                                GameHud.dialogWidth = 0;
                            }
                            break;
                        case 1:
                            if (GameHud.textRight > GameHud.rightEdge) {
                                // With exactly one enabled game, the first entry goes straight to
                                // that game, or to its continue prompt; with more games it opens
                                // the game list (state 6) at row 1.
                                if (menuItems.length == 1) {
                                    if (menuItems[selection - 1].equals("C.I.T")) {
                                        GameApp.nextMode = (GameApp.mode = 1);
                                        if (GameHud.triviaScore > 0) {
                                            menuState = 8;
                                        } else {
                                            State.switchToState(1);
                                            GameHud.musicScreen = 1;
                                        }
                                    } else if (menuItems[selection - 1].equals("Rancho Run")) {
                                        GameApp.nextMode = (GameApp.mode = 2);
                                        if (GameHud.racingScore > 0) {
                                            menuState = 8;
                                        } else {
                                            State.switchToState(1);
                                            GameHud.musicScreen = 1;
                                        }
                                    } else if (menuItems[selection - 1].equals("Love Phool")) {
                                        GameApp.nextMode = (GameApp.mode = 3);
                                        if (GameHud.actionScore > 0) {
                                            menuState = 8;
                                        } else {
                                            State.switchToState(1);
                                            GameHud.musicScreen = 1;
                                        }
                                    }
                                } else {
                                    menuState = 6;
                                    selection = 1;
                                }
                                GameHud.cursorSliding = false;
                                GameHud.dialogWidth = 0;
                                GameHud.textRight = 0;
                            }
                            break;
                        case 4:
                            if (GameHud.textRight > GameHud.rightEdge) {
                                // The about text is assembled from string 80, a fixed middle
                                // section and string 81. It is loaded into the panel from the top,
                                // and state 4 then shows it.
                                String versionText = "\n\n3Idiots\n\n Version : 1.0.1\n\n Game Software \u00a9 Northwind Studio\n\n";
                                String textBefore = GameScreen.strings.getString(80);
                                String textAfter = GameScreen.strings.getString(81);
                                String fullText = new StringBuffer(String.valueOf(textBefore)).append(versionText).append(textAfter).toString();
                                screen.panel.scrollOffset = 0;
                                screen.panel.setText(fullText, 6);
                                menuState = 4;
                                GameHud.cursorSliding = false;
                                GameHud.dialogWidth = 0;
                                GameHud.textRight = 0;
                            }
                            break;
                        case 3:
                            if (GameHud.textRight > GameHud.rightEdge) {
                                menuState = 3;
                                selection = 1;
                                subState = 0;
                                GameHud.cursorSliding = false;
                                GameHud.dialogWidth = 0;
                                GameHud.textRight = 0;
                            }
                            break;
                        case 5:
                            menuState = 5;
                            break;
                    }
                    break;
            }
        }
        // menuItems is rebuilt before any drawing, so the game lists and their cursor rows use
        // this frame's values.
        loadMenuItems();
        // States 6, 3, 4 and 8 return after drawing. States 0 and 5 fall out of the switch. Any
        // other state draws nothing, although the animation has still advanced.
        switch (menuState) {
            case 0:
                paintMenu(g);
                break;
            default:
                break;
            case 6:
                paintLevelSelect(g);
                return;
            case 3:
                paintContinuePrompt(g);
                return;
            case 5:
                paintMenu(g);
                // The confirm dialog is drawn over the full main menu.
                hud.drawDialog(g, GameScreen.strings.getString(65), GameScreen.strings.getString(20), GameScreen.strings.getString(23), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
                break;
            case 4:
                paintTitle(g, GameScreen.strings.getString(5));
                screen.panel.paint(g, 30);
                // Restores the full-screen clip after the panel is painted, so the name tags draw
                // regardless of any clip set while painting it.
                g.setClip(0, 0, GameHud.screenWidth, GameHud.screenHeight);
                hud.drawNameTags(g, GameScreen.strings.getString(18), GameScreen.strings.getString(24));
                return;
            case 8:
                paintTitle(g, GameScreen.strings.getString(1));
                String promptFirstLine = "Do You want to Continue ";
                String promptSecondLine = "previous game? ";
                // Anchor 17 is HCENTER | TOP in MIDP Graphics. Both lines are centred, and the
                // second one starts one font height below the first.
                screen.drawString(g, promptFirstLine, GameHud.screenWidth >> 1, GameHud.belowTitleY, 17);
                screen.drawString(g, promptSecondLine, GameHud.screenWidth >> 1, GameHud.belowTitleY + screen.getFontHeight(), 17);
                hud.drawNameTags(g, GameScreen.strings.getString(20), GameScreen.strings.getString(23));
                return;
        }
    }

    /**
     * Lays out rows fontHeight + 7 apart from menuTop = (screenHeight / 2 + belowTitleY - 3 *
     * (fontHeight + 7)) / 2. With screenHeight 320, belowTitleY 60 and fontHeight 13, this gives
     * (160 + 60 - 60) / 2 = 80, so rows fall at 80, 100 and 120. The layout always reserves three
     * rows, whatever the length of menuItems.
     */
    private void paintLevelSelect(Graphics g) {
        paintTitle(g, GameScreen.strings.getString(82));
        screen.setFont(GameScreen.menuFont);
        int menuTop = ((GameHud.screenHeight >> 1) + GameHud.belowTitleY - ((screen.getFontHeight() + 7) * 3)) >> 1;
        int menuY = menuTop;
        for (int i = 0; i < menuItems.length; i++) {
            screen.drawString(g, menuItems[i], GameHud.screenWidth >> 1, menuY, 17);
            menuY += 7 + screen.getFontHeight();
        }
        // The cursor offset is half the selected text width plus 5. Its y is the row top moved to
        // mid-font and then raised by GameHud.lineHeight.
        int cursorX = (screen.stringWidth(menuItems[0 + (selection - 1)]) / 2) + 5;
        int cursorY = menuTop + ((selection - 1) * (7 + screen.getFontHeight()));
        cursorY = cursorY + (screen.getFontHeight() / 2) - GameHud.lineHeight;
        hud.drawSlide(g, cursorImage, cursorX, cursorY);
        hud.drawNameTags(g, GameScreen.strings.getString(19), GameScreen.strings.getString(24));
    }

    /**
     * Draws the title and the four fixed entries (strings 2 to 5), the cursor and, when sound is
     * struck out, a 24-wide mark over the sound entry.
     */
    private void paintMenu(Graphics g) {
        paintTitle(g, GameScreen.strings.getString(0));
        screen.setFont(GameScreen.menuFont);
        // belowTitleY is derived from the titleY and panelHeight that paintTitle set just above.
        // The other list layouts reuse the last value written here.
        GameHud.belowTitleY = GameHud.titleY + panelHeight + 20;
        // Same centring rule as the game list, but for four rows. With screenHeight 320,
        // belowTitleY 60 and fontHeight 13, this gives (160 + 60 - 80) / 2 = 70.
        int menuTop = ((GameHud.screenHeight >> 1) + GameHud.belowTitleY - ((screen.getFontHeight() + 7) * 4)) >> 1;
        int menuY = menuTop;
        for (int i = 0; i < 4; i++) {
            screen.drawString(g, GameScreen.strings.getString(i + 2), GameHud.screenWidth >> 1, menuY, 17);
            menuY += 7 + screen.getFontHeight();
        }
        int cursorX = (screen.stringWidth(GameScreen.strings.getString(2 + (selection - 1))) / 2) + 5;
        int cursorY = menuTop + ((selection - 1) * (7 + screen.getFontHeight()));
        cursorY = cursorY + (screen.getFontHeight() / 2) - GameHud.tagStep;
        // Position just after the second menu entry, where its "on " suffix starts
        textX = (GameHud.screenWidth >> 1) + (screen.stringWidth(GameScreen.strings.getString(3)) / 2) - screen.stringWidth("on ");
        // Row index 1 places the strike mark on the second entry, the sound entry.
        textY = menuTop + (1 * (7 + screen.getFontHeight()));
        textY = textY + (screen.getFontHeight() / 2) - GameHud.tagStep;
        if (GameHud.soundStruckOut) {
            GameHud.painter.drawWithAlpha(g, textX, textY, 24, GameHud.lineHeight, GameHud.shadowColor, true);
        }
        hud.drawSlide(g, cursorImage, cursorX, cursorY);
        hud.drawNameTags(g, GameScreen.strings.getString(19), GameScreen.strings.getString(6));
    }

    private void paintTitle(Graphics g, String title) {
        // Because >> binds more loosely than -, the x value is (screenWidth - width) >> 1, which
        // centres the background horizontally.
        ClipDrawer.drawRegion(g, backgroundLayer, GameHud.screenWidth - backgroundLayer.width >> 1, 0, 0, 0, backgroundLayer.width, backgroundLayer.height, 0);
        animation.drawFrame(g, animation.state);
        // The title box spans half the title width plus 5 on each side of the centre. For a title
        // 80 pixels wide on a 240-pixel screen, the edges are 75 and 165, and the box drawn from x
        // = 72 is 96 wide. rightEdge is the threshold that ends a cursor slide in paint.
        int textWidth = (screen.stringWidth(title) / 2) + 5;
        panelHeight = screen.getFontHeight() + 4;
        GameHud.titleX = GameHud.screenWidth >> 1;
        GameHud.titleY = GameHud.borderThickness + GameHud.borderInset + 21 + 4;
        GameHud.rightEdge = (GameHud.screenWidth >> 1) + textWidth;
        GameHud.leftEdge = (GameHud.screenWidth >> 1) - textWidth;
        // The same rectangle is painted twice, first in borderColor with the flag set and then in
        // outerColor with it cleared.
        GameHud.painter.drawWithAlpha(g, GameHud.leftEdge - 3, GameHud.titleY - 3, GameHud.rightEdge - GameHud.leftEdge + 6, panelHeight, GameHud.borderColor, true);
        GameHud.painter.drawWithAlpha(g, GameHud.leftEdge - 3, GameHud.titleY - 3, GameHud.rightEdge - GameHud.leftEdge + 6, panelHeight, GameHud.outerColor, false);
        screen.setFont(GameScreen.menuFont);
        screen.drawString(g, title, GameHud.titleX, GameHud.titleY, 17);
    }

    private void paintContinuePrompt(Graphics g) {
        // While a game text is open (subState 1 to 3), the panel shows it under the title recorded
        // in messageId. While browsing (0), the game list is drawn with the same three-row layout
        // as paintLevelSelect.
        switch (subState) {
            case 1:
            case 2:
            case 3:
                paintTitle(g, GameScreen.strings.getString(messageId));
                screen.panel.paint(g, 30);
                g.setClip(0, 0, GameHud.screenWidth, GameHud.screenHeight);
                hud.drawNameTags(g, GameScreen.strings.getString(18), GameScreen.strings.getString(24));
                break;
            case 0:
                paintTitle(g, GameScreen.strings.getString(4));
                screen.setFont(GameScreen.menuFont);
                int menuTop = ((GameHud.screenHeight >> 1) + GameHud.belowTitleY - ((screen.getFontHeight() + 7) * 3)) >> 1;
                int menuY = menuTop;
                for (int i = 0; i < menuItems.length; i++) {
                    screen.drawString(g, menuItems[i], GameHud.screenWidth >> 1, menuY, 17);
                    menuY += 7 + screen.getFontHeight();
                }
                int cursorX = (screen.stringWidth(menuItems[0 + (selection - 1)]) / 2) + 5;
                int cursorY = menuTop + ((selection - 1) * (7 + screen.getFontHeight()));
                cursorY = cursorY + (screen.getFontHeight() / 2) - GameHud.lineHeight;
                hud.drawSlide(g, cursorImage, cursorX, cursorY);
                hud.drawNameTags(g, GameScreen.strings.getString(19), GameScreen.strings.getString(24));
                break;
        }
    }
}
