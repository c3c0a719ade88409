/*
 * Runs a timed throwing minigame in which each round shows an item in one of six lane rectangles,
 * and the player throws at a lane to apply that item's effect. update() steps a state machine:
 * state 0 picks a lane and a weighted random action, state 1 counts down the time bar and the
 * round timer, drains power and spends or regains ammo, and state 2 applies the action when the
 * thrown lane matches. render() draws each state, and during a throw it also moves the ball and
 * steps the hit-effect frames. handleKey() queues throws through pendingKey and throwRequested,
 * which render() clears at the end of every frame, and it also drives the overlay dialogs.
 * startLevel(false) loads the sprites and builds the animator before play begins, and
 * onVisibilityChanged(false) releases them again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Throwing minigame sub-screen. Each round a target appears in one of six lanes;
 * throws use ammo that regenerates over time, and the power meter has to reach
 * 100 before the time bar runs out.
 */
public final class GameScene implements GameTables {

	// Owning screen.
	GameApp game;
	/** Scene state: 0=new round, 1=play, 2=resolve, 3=result overlay, 4=intro message, 5=final dialog. */
	byte state;

	// Sprite-sheets
	private SpriteImage background;
	/**
	 * Sheet that is cut by source rectangles: routeTable rows for the lane item, and the dims,
	 * statTable and levelTable rows for the hit effects.
	 */
	private SpriteImage playerSprite;
	/**
	 * Drawn over the side lanes (0, 2, 3, 5) in state 1; altIdleSprite is used for the middle
	 * lanes 1 and 4.
	 */
	private SpriteImage idleSprite;
	private SpriteImage altIdleSprite;
	/**
	 * Drawn behind the item on lanes 1 and 4; attackSpriteAlt is drawn behind the item on every
	 * other lane.
	 */
	private SpriteImage attackSprite;
	private SpriteImage attackSpriteAlt;
	/**
	 * Used both as the flying ball and as each ammo icon in the footer.
	 */
	private SpriteImage hitMarker;
	private SpriteImage bannerImage;
	private SpriteImage footerImage;

	/**
	 * Index into laneOffsets of the lane where the current item sits; state 2 compares it with
	 * pendingKey - 17.
	 */
	private int lane;
	/**
	 * Item effect resolved in state 2: 0 adds powerGain, 1 takes 20 power, 2 empties ammo and
	 * counts a miss, 3 refills ammo and counts a hit, 4 takes 5000 ms of time, 5 adds 5000 ms. It
	 * also selects the routeTable row that is drawn.
	 */
	private int action;
	/**
	 * Milliseconds left on the current round; a throw can only start while this is above zero.
	 */
	private long phaseTimer;
	private long timeLeft;      // time bar (ms)
	private int power;          // fills to 100
	/**
	 * -1 means no throw; keys 17..22 map to lanes 0..5 by subtracting 17.
	 */
	private int pendingKey;     // key of the lane the player threw at
	/**
	 * True from the start of a throw until the hit-effect sequence in render ends; while it is
	 * true, state 1 cannot move on to state 2.
	 */
	private boolean attacking;
	/**
	 * Set in handleKey and read by update; render clears it, so a request lasts for one
	 * update/render pair.
	 */
	private boolean throwRequested;
	private boolean hitRegistered; // ammo already spent in this round
	/**
	 * Kept between 0 and 6, and drawFooter shows one icon per unit.
	 */
	private int ammo;
	/**
	 * Release point of the ball, taken from the animation frame on which the throw is let go, and
	 * used as the start of the flight line.
	 */
	private int targetX = GameHud.screenWidth >> 1;
	private int targetY = GameHud.screenHeight;

	// Player animation
	private TileMap animator;
	/**
	 * 0 while playing, 1 when the time bar ran out, 2 when power reached 100.
	 */
	private byte outcome;

	private Offset ballPos;
	// Lane hit rectangles {x, y, w, h}
	private int centerX = GameHud.screenWidth >> 1;
	/**
	 * Lanes 0-2 form the top row and lanes 3-5 the bottom row. The middle lanes 1 and 4 are 63x42,
	 * while the side lanes are 31x30.
	 */
	private int[][] laneOffsets = new int[][] {
			{centerX - 106, 55, 31, 30}, {centerX - 34, 70, 63, 42}, {centerX + 72, 54, 31, 30},
			{centerX - 106, 149, 31, 30}, {centerX - 34, 171, 63, 42}, {centerX + 72, 149, 31, 30} };
	/**
	 * Top of the ammo pyramid; for example, a screen height of 320 gives 265.
	 */
	private int groundY = GameHud.screenHeight - 16 - 39;
	/**
	 * Left edge of the footer; for example, a screen width of 240 gives 199.
	 */
	private int baseX = GameHud.screenWidth - 29 - 12;
	/**
	 * Ammo icon spots arranged as one, then two, then three. drawFooter fills them from index 5
	 * downward, so spent ammo removes icons from the top of the pyramid first.
	 */
	private int[][] slotPositions = new int[][] {
			{baseX + 5, groundY}, {baseX - 4, groundY + 13}, {baseX + 14, groundY + 13},
			{baseX + 5 - 18, groundY + 26}, {baseX + 5, groundY + 26}, {baseX + 5 + 18, groundY + 26} };
	/**
	 * Milliseconds gathered toward the next ammo refill; any leftover is dropped when a refill
	 * happens.
	 */
	private int regenTicks;
	/**
	 * missCount and hitCount count matched actions 2 and 3 and feed the win score. reset() does
	 * not clear them.
	 */
	private int missCount;
	private int hitCount;
	private int score;
	/**
	 * Step of the hit-effect sequence, from 0 to 6, advanced in render after the ball lands.
	 */
	private int frameIndex;

	public GameScene(GameApp game) {
		this.game = game;
		ballPos = new Offset();
		animator = new TileMap();
	}

	/**
	 * Keys 17 to 22 queue a throw at lane key - 17, but only when ammo remains and no throw was
	 * spent this round. Keys 8, 21 and 27 move through dialogs depending on state, and key 29 is
	 * the second choice on the result overlay. Key 21 does both jobs.
	 */
	public final void handleKey(int key) {
		switch (key) {
		// Key 3 is ignored.
		case 3:
			return;

		case 8:
		case 21:
		case 27:
			switch (state) {
			case 1:
				// In play, only key 27 leaves the round. It sets GameApp.ready, which makes
				// update() return at once.
				if (key == 27) {
					GameApp.subState = 0;
					SoundManager.stop();
					GameApp.busy = true;
					GameApp.ready = true;
					GameHud.dialogActive = false;
				}
				break;

			// On the result overlay, a loss restarts the same level only on key 27, while a win
			// moves on with any of the three keys.
			case 3:
				switch (outcome) {
				case 1:
					if (key == 27) {
						GameHud.frameTimer.reset();
						game.hud.reset();
						reset();
						game.dialog.restart();
						game.hud.soundManager.play(3);
						GameHud.musicScreen = 1;
					}
					break;

				case 2:
					// Winning below level 4 advances the level and saves it in actionScore. For
					// example, a win at level 2 stores 3, so a later startLevel(false) resumes at
					// level 3.
					if (GameHud.actionLevel < 4) {
						GameHud.actionScore = ++GameHud.actionLevel;
						GameHud.saveScores();
						reset();
						game.dialog.restart();
						GameApp.ready = true;
						GameHud.panelVisible = true;
						GameHud.panelIndex = 0;
					} else {
						// A win on level 4 opens the final dialog instead of another level.
						state = 5;
						GameHud.dialogActive = true;
						GameHud.musicScreen = GameHud.noMusic;
					}
					break;

				default:
					break;
				}
				break;

			// Dismissing the intro message starts the first round.
			case 4:
				GameHud.frameTimer.reset();
				state = 0;
				break;

			// The round fields are reloaded from the level 4 table rows first, and only then does
			// actionLevel drop to 0; actionScore stays at 4.
			case 5: {
				game.hud.reset();
				GameHud.actionLevel = 4;
				GameHud.actionScore = 4;
				State.switchToState(2);
				MenuScreen.menuState = 6;
				GameHud.musicScreen = 2;
				phaseTimer = GameHud.randomRange(GameTables.targetTimeRanges[GameHud.actionLevel][0],
						GameTables.targetTimeRanges[GameHud.actionLevel][1]);
				ammo = 6;
				timeLeft = GameTables.timeLimits[GameHud.actionLevel];
				power = GameTables.startPower[GameHud.actionLevel];
				animator.state.paused = false;
				pendingKey = -1;
				animator.state.track = 0;
				GameHud.actionLevel = 0;
				attacking = false;
				regenTicks = 0;
				SoundManager.stop();
				game.hud.soundManager.play(0);
				break;
			}

			default:
				break;
			}

			// Runs after the dialog handling above, so key 21 also queues a throw at lane 4 in any
			// state.
			if (key == 21 && !hitRegistered && ammo > 0) {
				pendingKey = 21;
				// The throw animation depends on the column: lanes 0 and 3 use track 2, lanes 1
				// and 4 use track 1, lanes 2 and 5 use track 3.
				animator.state.nextTrack = 1;
				animator.state.playing = true;
				throwRequested = true;
				return;
			}
			break;

		// Lane 0, top left.
		case 17:
			if (!hitRegistered && ammo > 0) {
				pendingKey = 17;
				animator.state.nextTrack = 2;
				animator.state.playing = true;
				throwRequested = true;
				return;
			}
			break;

		// Lane 1, top middle.
		case 18:
			if (!hitRegistered && ammo > 0) {
				pendingKey = 18;
				animator.state.nextTrack = 1;
				animator.state.playing = true;
				throwRequested = true;
				return;
			}
			break;

		// Lane 2, top right.
		case 19:
			if (!hitRegistered && ammo > 0) {
				pendingKey = 19;
				animator.state.nextTrack = 3;
				animator.state.playing = true;
				throwRequested = true;
				return;
			}
			break;

		// Lane 3, bottom left.
		case 20:
			if (!hitRegistered && ammo > 0) {
				pendingKey = 20;
				animator.state.nextTrack = 2;
				animator.state.playing = true;
				throwRequested = true;
				return;
			}
			break;

		// Lane 5, bottom right. Without a return it simply reaches the break, with the same
		// effect.
		case 22:
			if (!hitRegistered && ammo > 0) {
				pendingKey = 22;
				animator.state.nextTrack = 3;
				animator.state.playing = true;
				throwRequested = true;
			}
			break;

		// Key 29 only acts on the result overlay: after a loss it returns to the menu state, and
		// after a win it only restarts the dialog.
		case 29:
			switch (state) {
			case 3:
				switch (outcome) {
				case 1:
					game.dialog.restart();
					game.hud.reset();
					MenuScreen.menuState = 6;
					SoundManager.stop();
					game.hud.soundManager.play(0);
					State.switchToState(2);
					GameHud.musicScreen = 2;
					return;

				case 2:
					game.dialog.restart();
					return;

				default:
					return;
				}

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	private void drawHud(Graphics g) {
		// Power from 0 to 100 is scaled to a 32-pixel bar; for example, power 50 gives 1600 / 100
		// = 16.
		int powerWidth = (power << 5) / 100;
		// Both times are cut to whole seconds before scaling to a 28-pixel bar, so the bar moves
		// in one-second steps. For example, 30500 ms of a 60000 ms limit gives 30 * 28 / 60 = 14.
		int timeWidth = (int)(timeLeft / 1000L * 28L / (GameTables.timeLimits[GameHud.actionLevel] / 1000L));
		ClipDrawer.drawRegion(g, bannerImage,
				GameHud.screenWidth - bannerImage.width >> 1,
				0, 0, 0,
				bannerImage.width, bannerImage.height, 0);
		// The power bar sits left of center and the time bar right of center, both on the banner
		// row.
		GameHud.painter.drawWithAlpha(g, (GameHud.screenWidth >> 1) - 50, 7, powerWidth, 6, -55391, true);
		GameHud.painter.drawWithAlpha(g, (GameHud.screenWidth >> 1) + 64, 7, timeWidth, 6, -16728147, true);
		GameScreen.instance.setFont(GameScreen.highlightFont);
		GameScreen.instance.drawString(g, "" + ammo, (GameHud.screenWidth >> 1) + 30, 3, 20);
		// The width of "L 1" is used to center the level label in the 50-pixel right column for
		// every level.
		int labelWidth = GameScreen.instance.stringWidth("L 1");
		// The level is shown counting from 1.
		GameScreen.instance.drawString(g, new StringBuffer("L ").append(GameHud.actionLevel + 1).toString(),
				GameHud.screenWidth - 50 + (50 - labelWidth >> 1), 19, 20);
	}



	/**
	 * Restores the round values from the tables for the current actionLevel, so actionLevel must
	 * be set before calling it. lane, missCount, hitCount and frameIndex keep their values.
	 */
	public final void reset() {
		ammo = 6;
		outcome = 0;
		state = 0;
		throwRequested = false;
		ammo = 6;
		timeLeft = GameTables.timeLimits[GameHud.actionLevel];
		power = GameTables.startPower[GameHud.actionLevel];
		animator.state.paused = false;
		attacking = false;
		regenTicks = 0;
	}

	public final void update() {
		// While ready is set by a dialog or panel, no timers, ammo or animation advance.
		if (GameApp.ready) {
			return;
		}

		// Step the throw animation.
		if (attacking) {
			// A queued track takes over only when the idle track is back at frame 0, so a throw
			// always starts at a loop boundary.
			if (animator.state.playing && animator.state.track == 0 && animator.state.frame == 0) {
				animator.state.playing = false;
				animator.state.track = animator.state.nextTrack;
			}
			switch (animator.state.track) {
			// The idle track loops back to frame 0.
			case 0:
				animator.state.frame++;
				if (animator.state.frame >= animator.state.animation.entries[animator.state.track].frameCount) {
					animator.state.frame = 0;
					animator.state.track = 0;
				}
				break;

			// Throw tracks end by dropping back to the idle track at frame 1.
			case 1:
			case 2:
			case 3:
				animator.state.frame++;
				if (animator.state.frame >= animator.state.animation.entries[animator.state.track].frameCount) {
					animator.state.frame = 1;
					animator.state.track = 0;
				}
				break;

			default:
				break;
			}

			TileMap.loadFrame(animator.state);
			animator.advance(animator.state);
		}

		switch (state) {
		// New round: clears hitRegistered so one throw can be spent again, then draws a timer, a
		// lane and an action.
		case 0: {
			hitRegistered = false;
			phaseTimer = GameHud.randomRange(GameTables.targetTimeRanges[GameHud.actionLevel][0], GameTables.targetTimeRanges[GameHud.actionLevel][1]);
			lane = GameHud.nextRandom(laneOffsets.length);
			state = 1;
			pendingKey = -1;
			animator.state.track = 0;
			animator.state.paused = false;
			// Cumulative thresholds. For example, chances 10, 30, 10, 10, 20, 20 give tiers 10,
			// 40, 50, 60, 80, 100, so a roll of 45 falls in (40, 50] and gives action 3. If the
			// roll is above tier5, action keeps its previous value.
			int roll = GameHud.randomRange(1, 100);
			byte tier0 = GameTables.powerDownChances[GameHud.actionLevel];
			int tier1 = tier0 + GameTables.powerUpChances[GameHud.actionLevel];
			int tier2 = tier1 + GameTables.refillChances[GameHud.actionLevel];
			int tier3 = tier2 + GameTables.emptyChances[GameHud.actionLevel];
			int tier4 = tier3 + GameTables.timeLossChances[GameHud.actionLevel];
			int tier5 = tier4 + GameTables.timeGainChances[GameHud.actionLevel];
			if (roll <= tier0) {
				action = 1;
				return;
			}

			if (roll > tier0 && roll <= tier1) {
				action = 0;
				return;
			}

			if (roll > tier1 && roll <= tier2) {
				action = 3;
				return;
			}

			if (roll > tier2 && roll <= tier3) {
				action = 2;
				return;
			}

			if (roll > tier3 && roll <= tier4) {
				action = 4;
				return;
			}

			if (roll > tier4 && roll <= tier5) {
				action = 5;
				return;
			}
			break;
		}

		case 1: {
			// tick() supplies deltaMillis, which every countdown below uses.
			GameHud.frameTimer.tick();
			if (timeLeft > 0L) {
				timeLeft -= GameHud.frameTimer.deltaMillis;
			} else {
				timeLeft = 0L;
			}

			// Power drains once each time timeLeft crosses a 2000 ms mark within a frame. For
			// example, with a delta of 50, timeLeft 4030 gives 4030 % 2000 = 30, which is below
			// 50, so power drains.
			if (timeLeft % 2000L < GameHud.frameTimer.deltaMillis) {
				power -= GameTables.powerDrain[GameHud.actionLevel];
				if (power < 0) {
					power = 0;
				}
			}

			// Throws only count while the round timer is still running.
			if (phaseTimer > 0L) {
				phaseTimer -= GameHud.frameTimer.deltaMillis;
				if (phaseTimer < 0L) {
					phaseTimer = 0L;
				}

				// Only keys 17 to 22 start the throw animation.
				if (throwRequested && ammo > 0 && phaseTimer > 0L && !hitRegistered && pendingKey != -1
						&& pendingKey >= 17 && pendingKey <= 22) {
					attacking = true;
				}

				// The first request of a round spends one ammo, and hitRegistered then blocks
				// further throws until state 0.
				if (throwRequested) {
					if (!hitRegistered) {
						ammo--;
						if (ammo < 0) {
							ammo = 0;
						}
					}
					hitRegistered = true;
				}
			}

			// With a threshold of 3000 ms, about one ammo returns every three seconds, capped at
			// 6.
			regenTicks += GameHud.frameTimer.deltaMillis;
			if (regenTicks > GameTables.ammoRegenMillis[GameHud.actionLevel]) {
				regenTicks = 0;
				ammo++;
				if (ammo > 6) {
					ammo = 6;
				}
			}

			// The round resolves only once its timer is spent and no throw is in progress, so a
			// throw in flight holds the round open.
			if (phaseTimer <= 0L && !attacking) {
				phaseTimer = 0L;
				state = 2;
			}

			if (power > 100) {
				power = 100;
			}

			// Running out of time gives the loss overlay and overrides the state = 2 set above in
			// the same frame.
			if (timeLeft <= 0L) {
				state = 3;
				outcome = 1;
				GameHud.musicScreen = GameHud.noMusic;
				GameHud.dialogActive = true;
				SoundManager.stop();
			}

			// Release frame of a throw: the ball starts at the last frame part's position.
			if ((animator.state.track == 2 && animator.state.frame == 4) || (animator.state.track == 1 && animator.state.frame == 3)
					|| (animator.state.track == 3 && animator.state.frame == 4)) {
				animator.state.paused = true;
				targetX = animator.state.bounds.x
						+ animator.state.animation.entries[animator.state.track].frames[animator.state.frame].frames[animator.state.animation.entries[animator.state.track].frames[animator.state.frame].frameCount - 1].posX;
				targetY = animator.state.bounds.y
						+ animator.state.animation.entries[animator.state.track].frames[animator.state.frame].frames[animator.state.animation.entries[animator.state.track].frames[animator.state.frame].frameCount - 1].posY;
				ballPos.x = targetX;
				ballPos.y = targetY;
				return;
			}
			break;
		}

		// Runs once per round while no outcome is set. With no throw, pendingKey - 17 is -18,
		// which never matches, so the round counts as a miss.
		case 2:
			if (outcome == 0) {
				if (lane == pendingKey - 17) {
					switch (action) {
					case 0:
						power += GameTables.powerGain[GameHud.actionLevel];
						break;

					case 1:
						power -= 20;
						if (power < 0) {
							power = 0;
						}
						break;

					case 2:
						missCount++;
						ammo = 0;
						break;

					case 3:
						hitCount++;
						ammo = 6;
						break;

					case 4:
						// This can push timeLeft below zero, which the check below catches.
						timeLeft -= 5000L;
						break;

					case 5:
						timeLeft += 5000L;
						break;

					default:
						break;
					}
				} else {
					state = 0;
				}

				// The time check comes before the power check, so a time loss that empties the bar
				// ends the level even at full power.
				if (timeLeft <= 0L) {
					state = 3;
					outcome = 1;
					GameHud.musicScreen = GameHud.noMusic;
					GameHud.dialogActive = true;
					SoundManager.stop();
					return;
				}

				// When panelIndex is not 0, a panel is shown and ready pauses play over the
				// result.
				if (power >= 100) {
					if (GameHud.panelIndex != 0) {
						GameHud.panelVisible = true;
						GameApp.ready = true;
					}

					state = 3;
					// The last level plays its own sound and turns off screen music.
					if (GameHud.actionLevel == 4) {
						game.hud.soundManager.play(6);
						GameHud.musicScreen = GameHud.noMusic;
					}

					outcome = 2;
					return;
				}

				if (ammo <= 0) {
					state = 0;
					return;
				}

				// The timer is drawn again here, and state 0 draws it once more on the next
				// update.
				phaseTimer = GameHud.randomRange(GameTables.targetTimeRanges[GameHud.actionLevel][0], GameTables.targetTimeRanges[GameHud.actionLevel][1]);
				state = 0;
			}
			break;
		}
	}

	/**
	 * Besides drawing, render advances the ball position and frameIndex and clears throwRequested.
	 * Throw timing therefore depends on it running once per update.
	 */
	public final void render(Graphics g) {
		switch (state) {
		case 0:
			drawScene(g);
			drawHud(g);
			if (!GameApp.busy) {
				game.hud.drawNameTags(g, GameScreen.strings.getString(16), GameScreen.strings.getString(18));
			}
			break;

		case 1: {
			// The middle lanes 1 and 4 use the larger sprite.
			SpriteImage activeImage = new SpriteImage();
			if (lane == 1 || lane == 4) {
				activeImage = altIdleSprite;
			} else {
				activeImage = idleSprite;
			}

			// Centers the sprite on the lane rectangle; for example, lane 0 at x 14, width 31,
			// with a 41-pixel sprite gives 14 - 5 = 9.
			int spriteX = laneOffsets[lane][0] - (activeImage.width - laneOffsets[lane][GameHud.rectWidth] >> 1);
			int spriteY = laneOffsets[lane][GameHud.rectY] - (activeImage.height - laneOffsets[lane][GameHud.rectHeight] >> 1);
			int laneW = laneOffsets[lane][GameHud.rectWidth];
			int laneH = laneOffsets[lane][GameHud.rectHeight];
			// The item is centered across the lane and its bottom edge sits on the lane bottom,
			// using the item size from the action's routeTable row.
			int inX = laneOffsets[lane][0] + (laneW - GameTables.routeTable[action][GameHud.rectWidth] >> 1);
			int inY = laneOffsets[lane][GameHud.rectY] + laneH - GameTables.routeTable[action][GameHud.rectHeight];
			// Back to front: background, player, attack sprite, item, idle sprite, footer.
			drawBackground(g);
			animator.drawFrame(g, animator.state);
			if (lane == 1 || lane == 4) {
				ClipDrawer.drawRegion(g, attackSprite,
						spriteX, spriteY,
						0, 0,
						attackSprite.width, attackSprite.height,
						0);
			} else {
				ClipDrawer.drawRegion(g, attackSpriteAlt,
						spriteX, spriteY,
						0, 0,
						attackSpriteAlt.width, attackSpriteAlt.height,
						0);
			}

			// Action 1 switches to routeTable row 6 once its hit effect has started.
			if (action == 1 && frameIndex > 0) {
				ClipDrawer.drawRegion(g, playerSprite,
						inX, inY,
						GameTables.routeTable[6][0], GameTables.routeTable[6][GameHud.rectY],
						GameTables.routeTable[6][GameHud.rectWidth], GameTables.routeTable[6][GameHud.rectHeight],
						0);
			} else {
				ClipDrawer.drawRegion(g, playerSprite,
						inX, inY,
						GameTables.routeTable[action][0], GameTables.routeTable[action][GameHud.rectY],
						GameTables.routeTable[action][GameHud.rectWidth], GameTables.routeTable[action][GameHud.rectHeight],
						0);
			}

			ClipDrawer.drawRegion(g, activeImage,
					spriteX, spriteY,
					0, 0,
					activeImage.width, activeImage.height,
					0);
			drawFooter(g);
			// The ball only flies while a throw is frozen on its release frame.
			if (attacking && animator.state.paused) {
				int hitLane = pendingKey - 17;

				int reachW = laneOffsets[hitLane][GameHud.rectWidth];
				int reachH = laneOffsets[hitLane][GameHud.rectHeight];
				int hitX = laneOffsets[hitLane][0] + (reachW - GameTables.routeTable[action][GameHud.rectWidth] >> 1);
				int hitY = laneOffsets[hitLane][GameHud.rectY] + reachH - GameTables.routeTable[action][GameHud.rectHeight];
				// The marker is centered on the bottom edge of the item in the thrown lane.
				int markerX = hitX + (GameTables.routeTable[action][GameHud.rectWidth] - hitMarker.width >> 1);
				int markerY = hitY + (GameTables.routeTable[action][GameHud.rectHeight] - hitMarker.height);
				if (!GameApp.ready) {
					// The ball's y is read off the line from the release point to the marker at
					// the current x, split into two integer divisions. For example, release
					// (100,250), marker (150,100), x 120 give dy -150, dx 50, and -360 + 300 + 250
					// = 190.
					int startX = ballPos.x;
					int dx = markerX - targetX;
					int dy = markerY - targetY;
					int cy = (dy * startX) / dx - (dy * targetX) / dx + targetY;
					ballPos.y = cy;
					ballPos.x = startX;
					// The ball moves upward, so it has arrived once its y is above the marker; it
					// then snaps onto the marker.
					if (ballPos.y < markerY) {
						ballPos.y = markerY;
						ballPos.x = markerX;
						int drawX = 0;
						int drawY = 0;
						int srcX = 0;
						int srcY = 0;
						int srcW = 0;
						int srcH = 0;
						// The effect is chosen by action and shown only when the thrown lane
						// matches the item's lane.
						if (lane == pendingKey - 17) {
							switch (action) {
							case 0:
								srcW = GameTables.dimsC[GameHud.rectWidth];
								srcH = GameTables.dimsC[GameHud.rectHeight];
								drawX = hitX + (GameTables.routeTable[action][GameHud.rectWidth] - srcW >> 1);
								// This effect rises 5 pixels per step.
								drawY = hitY + (GameTables.routeTable[action][GameHud.rectHeight] - srcH >> 1) - frameIndex * 5;
								srcX = GameTables.dimsC[0];
								srcY = GameTables.dimsC[GameHud.rectY];
								break;

							case 1:
								// Actions 1 and 2 take their source rectangle and offset (columns
								// 4 and 5) per step from their own tables, and draw nothing past
								// the table's end.
								if (frameIndex < GameTables.statTable.length) {
									srcW = GameTables.statTable[frameIndex][GameHud.rectWidth];
									srcH = GameTables.statTable[frameIndex][GameHud.rectHeight];
									drawX = hitX + GameTables.statTable[frameIndex][4];
									drawY = hitY + GameTables.statTable[frameIndex][5];
									srcX = GameTables.statTable[frameIndex][0];
									srcY = GameTables.statTable[frameIndex][GameHud.rectY];
								}
								break;

							case 2:
								if (frameIndex < GameTables.levelTable.length) {
									srcW = GameTables.levelTable[frameIndex][GameHud.rectWidth];
									srcH = GameTables.levelTable[frameIndex][GameHud.rectHeight];
									drawX = hitX + GameTables.levelTable[frameIndex][4];
									drawY = hitY + GameTables.levelTable[frameIndex][5];
									srcX = GameTables.levelTable[frameIndex][0];
									srcY = GameTables.levelTable[frameIndex][GameHud.rectY];
								}
								break;

							case 3:
								srcW = GameTables.dimsD[GameHud.rectWidth];
								srcH = GameTables.dimsD[GameHud.rectHeight];
								drawX = hitX + (GameTables.routeTable[action][GameHud.rectWidth] - srcW >> 1);
								drawY = hitY + (GameTables.routeTable[action][GameHud.rectHeight] - srcH >> 1) - frameIndex * 5;
								srcX = GameTables.dimsD[0];
								srcY = GameTables.dimsD[GameHud.rectY];
								break;

							case 4:
								srcW = GameTables.dimsB[GameHud.rectWidth];
								srcH = GameTables.dimsB[GameHud.rectHeight];
								drawX = hitX + (GameTables.routeTable[action][GameHud.rectWidth] - srcW >> 1);
								drawY = hitY + (GameTables.routeTable[action][GameHud.rectHeight] - srcH >> 1) - frameIndex * 5;
								srcX = GameTables.dimsB[0];
								srcY = GameTables.dimsB[GameHud.rectY];
								break;

							case 5:
								srcW = GameTables.dimsA[GameHud.rectWidth];
								srcH = GameTables.dimsA[GameHud.rectHeight];
								drawX = hitX + (GameTables.routeTable[action][GameHud.rectWidth] - srcW >> 1);
								drawY = hitY + (GameTables.routeTable[action][GameHud.rectHeight] - srcH >> 1) - frameIndex * 5;
								srcX = GameTables.dimsA[0];
								srcY = GameTables.dimsA[GameHud.rectY];
								break;

							default:
								break;
							}
						} else {
							// On a miss, frameIndex jumps to 6, so the increment below ends the
							// throw on this frame.
							frameIndex = 6;
						}

						if (lane == pendingKey - 17) {
							ClipDrawer.drawRegion(g, playerSprite,
									drawX, drawY,
									srcX, srcY,
									srcW, srcH,
									0);
						}

						// After the 7th step, clearing attacking lets update() move the round to
						// state 2.
						frameIndex++;
						if (frameIndex > 6) {
							frameIndex = 0;
							attacking = false;
						}
					}
				}

				// The ball is drawn only before the effect starts.
				if (attacking && frameIndex == 0) {
					ClipDrawer.drawRegion(g, hitMarker,
							ballPos.x, ballPos.y,
							0, 0,
							hitMarker.width, hitMarker.height,
							0);
				}

				// The step is a fifth of the x distance when the item is in the top row and a
				// third when it is in the bottom row. The choice follows the item's lane, not the
				// thrown lane.
				if (!GameApp.ready) {
					if (lane <= 2) {
						ballPos.x += (markerX - targetX) / 5;
					} else {
						ballPos.x += (markerX - targetX) / 3;
					}
				}
			}

			drawHud(g);
			if (!GameApp.busy) {
				game.hud.drawNameTags(g, GameScreen.strings.getString(16), GameScreen.strings.getString(18));
			}
			break;
		}

		case 3:
			drawScene(g);
			drawHud(g);
			// The result is hidden while a panel covers the screen.
			if (!GameHud.panelVisible) {
				drawResultScreen(g);
			}
			break;

		case 4:
			drawScene(g);
			drawHud(g);
			if (!GameHud.panelVisible) {
				drawScene(g);
				drawHud(g);
				GameScreen.instance.setFont(GameScreen.menuFont);
				String txt = GameScreen.strings.getString(93);
				// Text wraps at screen width - 40. The panel is as tall as its lines plus 40
				// pixels, and the text is centered vertically inside it.
				GameScreen.textRenderer.layout(txt, GameHud.screenWidth - 40);
				GameScreen.instance.stringWidth(txt);
				int panelH = GameScreen.instance.getFontHeight() * GameScreen.textRenderer.getLineCount() + 40;
				game.hud.drawFrame(g, panelH, GameScreen.strings.getString(15), GameScreen.strings.getString(18));
				GameScreen.textRenderer.paint(g,
						GameHud.screenWidth - GameScreen.textRenderer.getWidth() >> 1,
						(GameHud.screenHeight - panelH >> 1) + (panelH - GameScreen.textRenderer.getLineCount() * GameScreen.instance.getFontHeight() >> 1),
						17);
			}
			break;

		case 5:
			drawScene(g);
			drawHud(g);
			game.hud.drawDialog(g, GameScreen.strings.getString(83), GameScreen.strings.getString(15), GameScreen.strings.getString(18),
					GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
			break;

		default:
			break;
		}

		// Cleared every frame, so a throw request does not carry into the next round.
		throwRequested = false;
	}

	/**
	 * A loss shows a fixed dialog. A win works out the score again on every frame: whole seconds
	 * left times 10, plus 100 per hit, minus 50 per miss. For example, 23.4 s left, 2 hits and 1
	 * miss give 230 + 200 - 50 = 380.
	 */
	private void drawResultScreen(Graphics g) {
		switch (outcome) {
		case 1:
			game.hud.drawDialog(g, GameScreen.strings.getString(49), GameScreen.strings.getString(20), GameScreen.strings.getString(23),
					GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
			break;

		case 2: {
			int timeScore = (int)(timeLeft / 1000L) * 10;
			int missPenalty = -(missCount * 50);
			int hitScore = hitCount * 100;
			score = timeScore + missPenalty + hitScore;
			game.screen.setFont(GameScreen.highlightFont);
			// The block holds a title, an underline and four label/value rows, sized as six font
			// lines plus 40 pixels.
			int lineBlock = game.screen.getFontHeight() * 6 + 40;
			int lineTop = (GameHud.screenHeight - lineBlock >> 1) + GameHud.borderTotal + 10;
			game.hud.drawFrame(g, lineBlock, GameScreen.strings.getString(15), GameScreen.strings.getString(18));
			game.screen.drawString(g, GameScreen.strings.getString(68),
					GameHud.screenWidth >> 1,
					lineTop,
					17);
			GameHud.painter.drawWithAlpha(g,
					GameHud.screenWidth - game.screen.stringWidth(GameScreen.strings.getString(68)) >> 1,
					lineTop + game.screen.getFontHeight(),
					game.screen.stringWidth(GameScreen.strings.getString(68)),
					2, -1, true);
			game.screen.drawString(g, GameScreen.strings.getString(69),
					GameHud.borderTotal + 5,
					lineTop + 2 * game.screen.getFontHeight(),
					20);
			game.screen.drawString(g, "" + timeScore,
					(GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2),
					lineTop + 2 * game.screen.getFontHeight(),
					20);
			game.screen.drawString(g, GameScreen.strings.getString(71),
					GameHud.borderTotal + 5,
					lineTop + 3 * game.screen.getFontHeight(),
					20);
			game.screen.drawString(g, "" + hitScore,
					(GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2),
					lineTop + 3 * game.screen.getFontHeight(),
					20);
			game.screen.drawString(g, GameScreen.strings.getString(70),
					GameHud.borderTotal + 5,
					lineTop + 4 * game.screen.getFontHeight(),
					20);
			game.screen.drawString(g, "" + missPenalty,
					(GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2),
					lineTop + 4 * game.screen.getFontHeight(),
					20);
			game.screen.drawString(g, GameScreen.strings.getString(72),
					GameHud.borderTotal + 5,
					lineTop + 5 * game.screen.getFontHeight(),
					20);
			game.screen.drawString(g, "" + score,
					(GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2),
					lineTop + 5 * game.screen.getFontHeight(),
					20);
			break;
		}

		default:
			break;
		}

	}

	/**
	 * Centered horizontally at the top of the screen.
	 */
	private void drawBackground(Graphics g) {
		ClipDrawer.drawRegion(g, background,
				GameHud.screenWidth - background.width >> 1,
				0, 0, 0, background.width, background.height, 0);
	}

	/**
	 * Draws the scene without the lane item, for the non-play states.
	 */
	private void drawScene(Graphics g) {
		drawBackground(g);
		animator.drawFrame(g, animator.state);
		drawFooter(g);
	}

	private void drawFooter(Graphics g) {
		ClipDrawer.drawRegion(g, footerImage,
				baseX,
				GameHud.screenHeight - 16,
				0, 0, footerImage.width, footerImage.height, 0);

		// Draws slots 5 down to 6 - ammo, which is ammo icons in all; with ammo 0 the loop draws
		// nothing.
		for (int i = slotPositions.length - 1; i >= 6 - ammo; i--) {
			ClipDrawer.drawRegion(g, hitMarker,
					slotPositions[i][0],
					slotPositions[i][GameHud.rectY],
					0, 0, hitMarker.width, hitMarker.height, 0);
		}

		GameScreen.instance.setFont(GameScreen.hudFont);
	}

	/**
	 * When visible is true, it pauses play in states 0 to 2 and stops sound. When false, it
	 * releases every sprite and sets animator.state to null, and update and render rely on
	 * animator.state.
	 */
	public final void onVisibilityChanged(boolean visible) {
		if (visible) {
			if (state == 0 || state == 1 || state == 2) {
				GameApp.busy = true;
				GameApp.ready = true;
				GameApp.subState = 0;
			}

			SoundManager.stop();
		} else {
			if (background != null) {
				background.reset();
				background = null;
			}

			if (playerSprite != null) {
				playerSprite.reset();
				playerSprite = null;
			}

			if (idleSprite != null) {
				idleSprite.reset();
				idleSprite = null;
			}

			if (altIdleSprite != null) {
				altIdleSprite.reset();
				altIdleSprite = null;
			}

			if (attackSprite != null) {
				attackSprite.reset();
				attackSprite = null;
			}

			if (attackSpriteAlt != null) {
				attackSpriteAlt.reset();
				attackSpriteAlt = null;
			}

			if (hitMarker != null) {
				hitMarker.reset();
				hitMarker = null;
			}

			if (footerImage != null) {
				footerImage.reset();
				footerImage = null;
			}

			if (bannerImage != null) {
				bannerImage.reset();
				bannerImage = null;
			}

			animator.release();
			TileMap.clearBuffers(animator.state);
			animator.state = null;
		}

	}

	/**
	 * Does nothing when returning is true. Otherwise it loads any sprites that are not yet loaded,
	 * builds the animator, places it and starts the level.
	 */
	public final void startLevel(boolean returning) {
		// Start at the level stored in actionScore.
		if (!returning) {
			// actionScore holds the level saved by the last win.
			GameHud.actionLevel = (byte)GameHud.actionScore;
			GameApp.ready = true;
			GameHud.panelVisible = true;
			GameHud.panelIndex = 0;
			// Load the sprites that are not loaded yet.
			if (background == null) { background = new SpriteImage(); background.load(10243); }
			if (playerSprite == null) { playerSprite = new SpriteImage(); playerSprite.load(10245); }
			if (idleSprite == null) { idleSprite = new SpriteImage(); idleSprite.load(10248); }
			if (altIdleSprite == null) { altIdleSprite = new SpriteImage(); altIdleSprite.load(10242); }
			if (attackSprite == null) { attackSprite = new SpriteImage(); attackSprite.load(10249); }
			if (attackSpriteAlt == null) { attackSpriteAlt = new SpriteImage(); attackSpriteAlt.load(10250); }
			if (hitMarker == null) { hitMarker = new SpriteImage(); hitMarker.load(10246); }
			if (bannerImage == null) { bannerImage = new SpriteImage(); bannerImage.load(10244); }
			if (footerImage == null) { footerImage = new SpriteImage(); footerImage.load(10247); }
			int[] ids = {10241};
			animator.build(10240, ids);
			// Centers the animator on the width of track 1, frame 0.
			animator.state.bounds.x = GameHud.screenWidth - animator.state.animation.entries[1].frames[0].frameWidth >> 1;
			// Vertical placement depends on comparing getTileIndex values with the bottom of lane
			// 4 minus half the item height. In the lower case, the animator moves down by a
			// further quarter of getTileIndex((byte)1, 0).
			if (320 - animator.getTileIndex((byte)1, 3) > laneOffsets[4][GameHud.rectY] + laneOffsets[4][GameHud.rectHeight] - (GameTables.routeTable[1][GameHud.rectHeight] >> 1)) {
				animator.state.bounds.y = GameHud.screenHeight - animator.getTileIndex((byte)1, 0) + 3;
			} else {
				animator.state.bounds.y = GameHud.screenHeight - animator.getTileIndex((byte)1, 0) + 3
						+ (animator.getTileIndex((byte)1, 0) >> 2);
			}

			// reset() reads the tables for actionLevel, which was set above.
			reset();
			game.hud.soundManager.play(3);
			// Only level 0 shows the intro message first; every other level starts a round at
			// once.
			if (GameHud.actionLevel == 0) {
				state = 4;
			} else {
				state = 0;
			}
		}
	}
}
