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
	private SpriteImage playerSprite;
	private SpriteImage idleSprite;
	private SpriteImage altIdleSprite;
	private SpriteImage attackSprite;
	private SpriteImage attackSpriteAlt;
	private SpriteImage hitMarker;
	private SpriteImage bannerImage;
	private SpriteImage footerImage;

	private int lane;
	private int action;
	private long phaseTimer;
	private long timeLeft;      // time bar (ms)
	private int power;          // fills to 100
	private int pendingKey;     // key of the lane the player threw at
	private boolean attacking;
	private boolean repaintNeeded;
	private boolean hitRegistered; // ammo already spent in this round
	private int ammo;
	private int targetX = GameHud.screenWidth >> 1;
	private int targetY = GameHud.screenHeight;

	// Player animation
	private TileMap animator;
	private byte outcome;

	private Offset ballPos;
	// Lane hit rectangles {x, y, w, h}
	private int centerX = GameHud.screenWidth >> 1;
	private int[][] laneOffsets = new int[][] {
			{centerX - 106, 55, 31, 30}, {centerX - 34, 70, 63, 42}, {centerX + 72, 54, 31, 30},
			{centerX - 106, 149, 31, 30}, {centerX - 34, 171, 63, 42}, {centerX + 72, 149, 31, 30} };
	private int groundY = GameHud.screenHeight - 16 - 39;
	private int baseX = GameHud.screenWidth - 29 - 12;
	private int[][] slotPositions = new int[][] {
			{baseX + 5, groundY}, {baseX - 4, groundY + 13}, {baseX + 14, groundY + 13},
			{baseX + 5 - 18, groundY + 26}, {baseX + 5, groundY + 26}, {baseX + 5 + 18, groundY + 26} };
	private int regenTicks;
	private int missCount;
	private int hitCount;
	private int score;
	private int frameIndex;

	public GameScene(GameApp game) {
		this.game = game;
		ballPos = new Offset();
		animator = new TileMap();
	}

	public final void handleKey(int key) {
		switch (key) {
		case 3:
			return;

		case 8:
		case 21:
		case 27:
			switch (state) {
			case 1:
				if (key == 27) {
					GameApp.subState = 0;
					SoundManager.stop();
					GameApp.busy = true;
					GameApp.ready = true;
					GameHud.dialogActive = false;
				}
				break;

			case 3:
				switch (outcome) {
				case 1:
					if (key == 27) {
						GameHud.helper.reset();
						game.game.reset();
						reset();
						game.dialog.restart();
						game.game.soundManager.play(3);
						GameHud.scrollOffset = 1;
					}
					break;

				case 2:
					if (GameHud.flagByte < 4) {
						GameHud.bonusScore = ++GameHud.flagByte;
						GameHud.saveScores();
						reset();
						game.dialog.restart();
						GameApp.ready = true;
						GameHud.panelVisible = true;
						GameHud.menuState = 0;
					} else {
						state = 5;
						GameHud.dialogActive = true;
						GameHud.scrollOffset = GameHud.maxScroll;
					}
					break;

				default:
					break;
				}
				break;

			case 4:
				GameHud.helper.reset();
				state = 0;
				break;

			case 5: {
				game.game.reset();
				GameHud.flagByte = 4;
				GameHud.bonusScore = 4;
				State.switchToState(2);
				MenuScreen.menuState = 6;
				GameHud.scrollOffset = 2;
				GameScene scene = this;
				scene.phaseTimer = GameHud.randomRange(GameTables.priceRanges[GameHud.flagByte][0],
						GameTables.priceRanges[GameHud.flagByte][1]);
				scene.ammo = 6;
				scene.timeLeft = GameTables.incomeLimits[GameHud.flagByte];
				scene.power = GameTables.weights[GameHud.flagByte];
				scene.animator.state.paused = false;
				scene.pendingKey = -1;
				scene.animator.state.dirX = 0;
				GameHud.flagByte = 0;
				scene.attacking = false;
				scene.regenTicks = 0;
				SoundManager.stop();
				game.game.soundManager.play(0);
				break;
			}

			default:
				break;
			}

			if (key == 21 && !hitRegistered && ammo > 0) {
				pendingKey = 21;
				animator.state.dirY = 1;
				animator.state.alive = true;
				repaintNeeded = true;
				return;
			}
			break;

		case 17:
			if (!hitRegistered && ammo > 0) {
				pendingKey = 17;
				animator.state.dirY = 2;
				animator.state.alive = true;
				repaintNeeded = true;
				return;
			}
			break;

		case 18:
			if (!hitRegistered && ammo > 0) {
				pendingKey = 18;
				animator.state.dirY = 1;
				animator.state.alive = true;
				repaintNeeded = true;
				return;
			}
			break;

		case 19:
			if (!hitRegistered && ammo > 0) {
				pendingKey = 19;
				animator.state.dirY = 3;
				animator.state.alive = true;
				repaintNeeded = true;
				return;
			}
			break;

		case 20:
			if (!hitRegistered && ammo > 0) {
				pendingKey = 20;
				animator.state.dirY = 2;
				animator.state.alive = true;
				repaintNeeded = true;
				return;
			}
			break;

		case 22:
			if (!hitRegistered && ammo > 0) {
				pendingKey = 22;
				animator.state.dirY = 3;
				animator.state.alive = true;
				repaintNeeded = true;
			}
			break;

		case 29:
			switch (state) {
			case 3:
				switch (outcome) {
				case 1:
					game.dialog.restart();
					game.game.reset();
					MenuScreen.menuState = 6;
					SoundManager.stop();
					game.game.soundManager.play(0);
					State.switchToState(2);
					GameHud.scrollOffset = 2;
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
		int powerWidth = (power << 5) / 100;
		int timeWidth = (int)(timeLeft / 1000L * 28L / (GameTables.incomeLimits[GameHud.flagByte] / 1000L));
		ClipDrawer.drawRegion(g, bannerImage,
				GameHud.screenWidth - bannerImage.width >> 1,
				0, 0, 0,
				bannerImage.width, bannerImage.height, 0);
		GameHud.painter.drawWithAlpha(g, (GameHud.screenWidth >> 1) - 50, 7, powerWidth, 6, -55391, true);
		GameHud.painter.drawWithAlpha(g, (GameHud.screenWidth >> 1) + 64, 7, timeWidth, 6, -16728147, true);
		((Engine)GameScreen.instance).setFont(GameScreen.spritesA);
		((Engine)GameScreen.instance).drawString(g, "" + ammo, (GameHud.screenWidth >> 1) + 30, 3, 20);
		int labelWidth = ((Engine)GameScreen.instance).stringWidth("L 1");
		((Engine)GameScreen.instance).drawString(g, new StringBuffer("L ").append(GameHud.flagByte + 1).toString(),
				GameHud.screenWidth - 50 + (50 - labelWidth >> 1), 19, 20);
	}



	public final void reset() {
		ammo = 6;
		outcome = 0;
		state = 0;
		repaintNeeded = false;
		GameScene scene = this;
		scene.ammo = 6;
		scene.timeLeft = GameTables.incomeLimits[GameHud.flagByte];
		scene.power = GameTables.weights[GameHud.flagByte];
		scene.animator.state.paused = false;
		scene.attacking = false;
		scene.regenTicks = 0;
	}

	public final void update() {
		if (GameApp.ready) {
			return;
		}

		// Step the throw animation.
		if (attacking) {
			GameScene scene = this;
			if (animator.state.alive && scene.animator.state.dirX == 0 && scene.animator.state.score == 0) {
				scene.animator.state.alive = false;
				scene.animator.state.dirX = scene.animator.state.dirY;
			}
			switch (scene.animator.state.dirX) {
			case 0:
				scene.animator.state.score++;
				if (scene.animator.state.score >= scene.animator.state.camera.entries[scene.animator.state.dirX].frameCount) {
					scene.animator.state.score = 0;
					scene.animator.state.dirX = 0;
				}
				break;

			case 1:
			case 2:
			case 3:
				scene.animator.state.score++;
				if (scene.animator.state.score >= scene.animator.state.camera.entries[scene.animator.state.dirX].frameCount) {
					scene.animator.state.score = 1;
					scene.animator.state.dirX = 0;
				}
				break;

			default:
				break;
			}

			TileMap.loadFrame(scene.animator.state);
			animator.advance(animator.state);
		}

		switch (state) {
		case 0: {
			hitRegistered = false;
			GameScene scene = this;
			scene.phaseTimer = GameHud.randomRange(GameTables.priceRanges[GameHud.flagByte][0], GameTables.priceRanges[GameHud.flagByte][1]);
			scene.lane = GameHud.nextRandom(scene.laneOffsets.length);
			scene.state = 1;
			scene.pendingKey = -1;
			scene.animator.state.dirX = 0;
			scene.animator.state.paused = false;
			GameScene scene2 = scene;
			int roll = GameHud.randomRange(1, 100);
			byte tier0 = GameTables.tierRates[GameHud.flagByte];
			int tier1 = tier0 + GameTables.tierLimits[GameHud.flagByte];
			int tier2 = tier1 + GameTables.bonusA[GameHud.flagByte];
			int tier3 = tier2 + GameTables.bonusB[GameHud.flagByte];
			int tier4 = tier3 + GameTables.costsA[GameHud.flagByte];
			int tier5 = tier4 + GameTables.costsB[GameHud.flagByte];
			if (roll <= tier0) {
				scene2.action = 1;
				return;
			}

			if (roll > tier0 && roll <= tier1) {
				scene2.action = 0;
				return;
			}

			if (roll > tier1 && roll <= tier2) {
				scene2.action = 3;
				return;
			}

			if (roll > tier2 && roll <= tier3) {
				scene2.action = 2;
				return;
			}

			if (roll > tier3 && roll <= tier4) {
				scene2.action = 4;
				return;
			}

			if (roll > tier4 && roll <= tier5) {
				scene2.action = 5;
				return;
			}
			break;
		}

		case 1: {
			GameHud.helper.tick();
			GameScene scene = this;
			if (timeLeft > 0L) {
				scene.timeLeft -= GameHud.helper.deltaMillis;
			} else {
				scene.timeLeft = 0L;
			}

			GameScene scene2 = this;
			if (timeLeft % 2000L < GameHud.helper.deltaMillis) {
				scene2.power -= GameTables.scales[GameHud.flagByte];
				if (scene2.power < 0) {
					scene2.power = 0;
				}
			}

			GameScene scene3 = this;
			if (phaseTimer > 0L) {
				scene3.phaseTimer -= GameHud.helper.deltaMillis;
				if (scene3.phaseTimer < 0L) {
					scene3.phaseTimer = 0L;
				}

				if (scene3.repaintNeeded && scene3.ammo > 0 && scene3.phaseTimer > 0L && !scene3.hitRegistered && scene3.pendingKey != -1
						&& scene3.pendingKey >= 17 && scene3.pendingKey <= 22) {
					scene3.attacking = true;
				}

				if (scene3.repaintNeeded) {
					if (!scene3.hitRegistered) {
						scene3.ammo--;
						if (scene3.ammo < 0) {
							scene3.ammo = 0;
						}
					}
					scene3.hitRegistered = true;
				}
			}

			GameScene scene4 = this;
			scene4.regenTicks += GameHud.helper.deltaMillis;
			if (scene4.regenTicks > GameTables.capacities[GameHud.flagByte]) {
				scene4.regenTicks = 0;
				scene4.ammo++;
				if (scene4.ammo > 6) {
					scene4.ammo = 6;
				}
			}

			if (phaseTimer <= 0L && !attacking) {
				phaseTimer = 0L;
				state = 2;
			}

			if (power > 100) {
				power = 100;
			}

			if (timeLeft <= 0L) {
				state = 3;
				outcome = 1;
				GameHud.scrollOffset = GameHud.maxScroll;
				GameHud.dialogActive = true;
				SoundManager.stop();
			}

			// Release frame of a throw: the ball starts at the last frame part's position.
			if ((animator.state.dirX == 2 && animator.state.score == 4) || (animator.state.dirX == 1 && animator.state.score == 3)
					|| (animator.state.dirX == 3 && animator.state.score == 4)) {
				animator.state.paused = true;
				targetX = animator.state.primaryTimer.x
						+ animator.state.camera.entries[animator.state.dirX].frames[animator.state.score].frames[animator.state.camera.entries[animator.state.dirX].frames[animator.state.score].frameCount - 1].posX;
				targetY = animator.state.primaryTimer.y
						+ animator.state.camera.entries[animator.state.dirX].frames[animator.state.score].frames[animator.state.camera.entries[animator.state.dirX].frames[animator.state.score].frameCount - 1].posY;
				ballPos.x = targetX;
				ballPos.y = targetY;
				return;
			}
			break;
		}

		case 2:
			if (outcome == 0) {
				if (lane == pendingKey - 17) {
					switch (action) {
					case 0:
						power += GameTables.thresholds[GameHud.flagByte];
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

				GameScene scene = this;
				if (timeLeft <= 0L) {
					scene.state = 3;
					scene.outcome = 1;
					GameHud.scrollOffset = GameHud.maxScroll;
					GameHud.dialogActive = true;
					SoundManager.stop();
					return;
				}

				if (scene.power >= 100) {
					if (GameHud.menuState != 0) {
						GameHud.panelVisible = true;
						GameApp.ready = true;
					}

					scene.state = 3;
					if (GameHud.flagByte == 4) {
						scene.game.game.soundManager.play(6);
						GameHud.scrollOffset = GameHud.maxScroll;
					}

					scene.outcome = 2;
					return;
				}

				if (scene.ammo <= 0) {
					scene.state = 0;
					return;
				}

				scene.phaseTimer = GameHud.randomRange(GameTables.priceRanges[GameHud.flagByte][0], GameTables.priceRanges[GameHud.flagByte][1]);
				scene.state = 0;
			}
			break;
		}
	}

	public final void render(Graphics g) {
		switch (state) {
		case 0:
			drawScene(g);
			drawHud(g);
			if (!GameApp.busy) {
				game.game.drawNameTags(g, GameScreen.loadedData.getString(16), GameScreen.loadedData.getString(18));
			}
			break;

		case 1: {
			Graphics graphics = g;
			GameScene scene = this;
			SpriteImage activeImage = new SpriteImage();
			if (scene.lane == 1 || scene.lane == 4) {
				activeImage = scene.altIdleSprite;
			} else {
				activeImage = scene.idleSprite;
			}

			int spriteX = scene.laneOffsets[scene.lane][0] - (activeImage.width - scene.laneOffsets[scene.lane][GameHud.statePlaying] >> 1);
			int spriteY = scene.laneOffsets[scene.lane][GameHud.stateIdle] - (activeImage.height - scene.laneOffsets[scene.lane][GameHud.stateDone] >> 1);
			int laneW = scene.laneOffsets[scene.lane][GameHud.statePlaying];
			int laneH = scene.laneOffsets[scene.lane][GameHud.stateDone];
			int inX = scene.laneOffsets[scene.lane][0] + (laneW - GameTables.routeTable[scene.action][GameHud.statePlaying] >> 1);
			int inY = scene.laneOffsets[scene.lane][GameHud.stateIdle] + laneH - GameTables.routeTable[scene.action][GameHud.stateDone];
			scene.drawBackground(graphics);
			scene.animator.drawFrame(graphics, scene.animator.state);
			if (scene.lane == 1 || scene.lane == 4) {
				ClipDrawer.drawRegion(graphics, scene.attackSprite,
						spriteX, spriteY,
						0, 0,
						scene.attackSprite.width, scene.attackSprite.height,
						0);
			} else {
				ClipDrawer.drawRegion(graphics, scene.attackSpriteAlt,
						spriteX, spriteY,
						0, 0,
						scene.attackSpriteAlt.width, scene.attackSpriteAlt.height,
						0);
			}

			if (scene.action == 1 && scene.frameIndex > 0) {
				ClipDrawer.drawRegion(graphics, scene.playerSprite,
						inX, inY,
						GameTables.routeTable[6][0], GameTables.routeTable[6][GameHud.stateIdle],
						GameTables.routeTable[6][GameHud.statePlaying], GameTables.routeTable[6][GameHud.stateDone],
						0);
			} else {
				ClipDrawer.drawRegion(graphics, scene.playerSprite,
						inX, inY,
						GameTables.routeTable[scene.action][0], GameTables.routeTable[scene.action][GameHud.stateIdle],
						GameTables.routeTable[scene.action][GameHud.statePlaying], GameTables.routeTable[scene.action][GameHud.stateDone],
						0);
			}

			ClipDrawer.drawRegion(graphics, activeImage,
					spriteX, spriteY,
					0, 0,
					activeImage.width, activeImage.height,
					0);
			scene.drawFooter(graphics);
			if (attacking && animator.state.paused) {
				Graphics graphics2 = g;
				GameScene scene2 = this;
				int hitLane = scene2.pendingKey - 17;

				int reachW = scene2.laneOffsets[hitLane][GameHud.statePlaying];
				int reachH = scene2.laneOffsets[hitLane][GameHud.stateDone];
				int hitX = scene2.laneOffsets[hitLane][0] + (reachW - GameTables.routeTable[scene2.action][GameHud.statePlaying] >> 1);
				int hitY = scene2.laneOffsets[hitLane][GameHud.stateIdle] + reachH - GameTables.routeTable[scene2.action][GameHud.stateDone];
				int markerX = hitX + (GameTables.routeTable[scene2.action][GameHud.statePlaying] - scene2.hitMarker.width >> 1);
				int markerY = hitY + (GameTables.routeTable[scene2.action][GameHud.stateDone] - scene2.hitMarker.height);
				if (!GameApp.ready) {
					int startX = scene2.ballPos.x;
					int originX = scene2.targetX;
					int originY = scene2.targetY;
					int endY = markerY;
					int endX = markerX;
					int startY = originY;
					int originX2 = originX;
					int startX2 = startX;
					GameScene scene3 = scene2;
					int dx = endX - originX2;
					int dy = endY - startY;
					int cy = (dy * startX2) / dx - (dy * originX2) / dx + startY;
					scene3.ballPos.y = cy;
					scene3.ballPos.x = startX2;
					if (scene2.ballPos.y < markerY) {
						scene2.ballPos.y = markerY;
						scene2.ballPos.x = markerX;
						int drawX = 0;
						int drawY = 0;
						int srcX = 0;
						int srcY = 0;
						int srcW = 0;
						int srcH = 0;
						if (scene2.lane == scene2.pendingKey - 17) {
							switch (scene2.action) {
							case 0:
								srcW = GameTables.dimsC[GameHud.statePlaying];
								srcH = GameTables.dimsC[GameHud.stateDone];
								drawX = hitX + (GameTables.routeTable[scene2.action][GameHud.statePlaying] - srcW >> 1);
								drawY = hitY + (GameTables.routeTable[scene2.action][GameHud.stateDone] - srcH >> 1) - scene2.frameIndex * 5;
								srcX = GameTables.dimsC[0];
								srcY = GameTables.dimsC[GameHud.stateIdle];
								break;

							case 1:
								if (scene2.frameIndex < GameTables.statTable.length) {
									srcW = GameTables.statTable[scene2.frameIndex][GameHud.statePlaying];
									srcH = GameTables.statTable[scene2.frameIndex][GameHud.stateDone];
									drawX = hitX + GameTables.statTable[scene2.frameIndex][4];
									drawY = hitY + GameTables.statTable[scene2.frameIndex][5];
									srcX = GameTables.statTable[scene2.frameIndex][0];
									srcY = GameTables.statTable[scene2.frameIndex][GameHud.stateIdle];
								}
								break;

							case 2:
								if (scene2.frameIndex < GameTables.levelTable.length) {
									srcW = GameTables.levelTable[scene2.frameIndex][GameHud.statePlaying];
									srcH = GameTables.levelTable[scene2.frameIndex][GameHud.stateDone];
									drawX = hitX + GameTables.levelTable[scene2.frameIndex][4];
									drawY = hitY + GameTables.levelTable[scene2.frameIndex][5];
									srcX = GameTables.levelTable[scene2.frameIndex][0];
									srcY = GameTables.levelTable[scene2.frameIndex][GameHud.stateIdle];
								}
								break;

							case 3:
								srcW = GameTables.dimsD[GameHud.statePlaying];
								srcH = GameTables.dimsD[GameHud.stateDone];
								drawX = hitX + (GameTables.routeTable[scene2.action][GameHud.statePlaying] - srcW >> 1);
								drawY = hitY + (GameTables.routeTable[scene2.action][GameHud.stateDone] - srcH >> 1) - scene2.frameIndex * 5;
								srcX = GameTables.dimsD[0];
								srcY = GameTables.dimsD[GameHud.stateIdle];
								break;

							case 4:
								srcW = GameTables.dimsB[GameHud.statePlaying];
								srcH = GameTables.dimsB[GameHud.stateDone];
								drawX = hitX + (GameTables.routeTable[scene2.action][GameHud.statePlaying] - srcW >> 1);
								drawY = hitY + (GameTables.routeTable[scene2.action][GameHud.stateDone] - srcH >> 1) - scene2.frameIndex * 5;
								srcX = GameTables.dimsB[0];
								srcY = GameTables.dimsB[GameHud.stateIdle];
								break;

							case 5:
								srcW = GameTables.dimsA[GameHud.statePlaying];
								srcH = GameTables.dimsA[GameHud.stateDone];
								drawX = hitX + (GameTables.routeTable[scene2.action][GameHud.statePlaying] - srcW >> 1);
								drawY = hitY + (GameTables.routeTable[scene2.action][GameHud.stateDone] - srcH >> 1) - scene2.frameIndex * 5;
								srcX = GameTables.dimsA[0];
								srcY = GameTables.dimsA[GameHud.stateIdle];
								break;

							default:
								break;
							}
						} else {
							scene2.frameIndex = 6;
						}

						if (scene2.lane == scene2.pendingKey - 17) {
							ClipDrawer.drawRegion(graphics2, scene2.playerSprite,
									drawX, drawY,
									srcX, srcY,
									srcW, srcH,
									0);
						}

						scene2.frameIndex++;
						if (scene2.frameIndex > 6) {
							scene2.frameIndex = 0;
							scene2.attacking = false;
						}
					}
				}

				if (scene2.attacking && scene2.frameIndex == 0) {
					ClipDrawer.drawRegion(graphics2, scene2.hitMarker,
							scene2.ballPos.x, scene2.ballPos.y,
							0, 0,
							scene2.hitMarker.width, scene2.hitMarker.height,
							0);
				}

				if (!GameApp.ready) {
					if (scene2.lane <= 2) {
						scene2.ballPos.x += (markerX - scene2.targetX) / 5;
					} else {
						scene2.ballPos.x += (markerX - scene2.targetX) / 3;
					}
				}
			}

			drawHud(g);
			if (!GameApp.busy) {
				game.game.drawNameTags(g, GameScreen.loadedData.getString(16), GameScreen.loadedData.getString(18));
			}
			break;
		}

		case 3:
			drawScene(g);
			drawHud(g);
			if (!GameHud.panelVisible) {
				drawResultScreen(g);
			}
			break;

		case 4:
			drawScene(g);
			drawHud(g);
			if (!GameHud.panelVisible) {
				Graphics graphics = g;
				GameScene scene = this;
				scene.drawScene(graphics);
				scene.drawHud(graphics);
				((Engine)GameScreen.instance).setFont(GameScreen.spritesB);
				String txt = GameScreen.loadedData.getString(93);
				GameScreen.textRenderer.layout(txt, GameHud.screenWidth - 40);
				((Engine)GameScreen.instance).stringWidth(txt);
				int panelH = ((Engine)GameScreen.instance).getFontHeight() * GameScreen.textRenderer.getLineCount() + 40;
				scene.game.game.drawFrame(graphics, panelH, GameScreen.loadedData.getString(15), GameScreen.loadedData.getString(18));
				GameScreen.textRenderer.paint(graphics,
						GameHud.screenWidth - GameScreen.textRenderer.getWidth() >> 1,
						(GameHud.screenHeight - panelH >> 1) + (panelH - GameScreen.textRenderer.getLineCount() * ((Engine)GameScreen.instance).getFontHeight() >> 1),
						17);
			}
			break;

		case 5:
			drawScene(g);
			drawHud(g);
			game.game.drawDialog(g, GameScreen.loadedData.getString(83), GameScreen.loadedData.getString(15), GameScreen.loadedData.getString(18),
					GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
			break;

		default:
			break;
		}

		repaintNeeded = false;
	}

	private void drawResultScreen(Graphics g) {
		switch (outcome) {
		case 1:
			game.game.drawDialog(g, GameScreen.loadedData.getString(49), GameScreen.loadedData.getString(20), GameScreen.loadedData.getString(23),
					GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
			break;

		case 2: {
			Graphics graphics = g;
			GameScene scene = this;
			int timeScore = (int)(timeLeft / 1000L) * 10;
			int missPenalty = -(scene.missCount * 50);
			int hitScore = scene.hitCount * 100;
			scene.score = timeScore + missPenalty + hitScore;
			((Engine)scene.game.hud).setFont(GameScreen.spritesA);
			int lineBlock = ((Engine)scene.game.hud).getFontHeight() * 6 + 40;
			int lineTop = (GameHud.screenHeight - lineBlock >> 1) + GameHud.borderTotal + 10;
			scene.game.game.drawFrame(graphics, lineBlock, GameScreen.loadedData.getString(15), GameScreen.loadedData.getString(18));
			((Engine)scene.game.hud).drawString(graphics, GameScreen.loadedData.getString(68),
					GameHud.screenWidth >> 1,
					lineTop,
					17);
			GameHud.painter.drawWithAlpha(graphics,
					GameHud.screenWidth - ((Engine)scene.game.hud).stringWidth(GameScreen.loadedData.getString(68)) >> 1,
					lineTop + ((Engine)scene.game.hud).getFontHeight(),
					((Engine)scene.game.hud).stringWidth(GameScreen.loadedData.getString(68)),
					2, -1, true);
			((Engine)scene.game.hud).drawString(graphics, GameScreen.loadedData.getString(69),
					GameHud.borderTotal + 5,
					lineTop + 2 * ((Engine)scene.game.hud).getFontHeight(),
					20);
			((Engine)scene.game.hud).drawString(graphics, "" + timeScore,
					(GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2),
					lineTop + 2 * ((Engine)scene.game.hud).getFontHeight(),
					20);
			((Engine)scene.game.hud).drawString(graphics, GameScreen.loadedData.getString(71),
					GameHud.borderTotal + 5,
					lineTop + 3 * ((Engine)scene.game.hud).getFontHeight(),
					20);
			((Engine)scene.game.hud).drawString(graphics, "" + hitScore,
					(GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2),
					lineTop + 3 * ((Engine)scene.game.hud).getFontHeight(),
					20);
			((Engine)scene.game.hud).drawString(graphics, GameScreen.loadedData.getString(70),
					GameHud.borderTotal + 5,
					lineTop + 4 * ((Engine)scene.game.hud).getFontHeight(),
					20);
			((Engine)scene.game.hud).drawString(graphics, "" + missPenalty,
					(GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2),
					lineTop + 4 * ((Engine)scene.game.hud).getFontHeight(),
					20);
			((Engine)scene.game.hud).drawString(graphics, GameScreen.loadedData.getString(72),
					GameHud.borderTotal + 5,
					lineTop + 5 * ((Engine)scene.game.hud).getFontHeight(),
					20);
			((Engine)scene.game.hud).drawString(graphics, "" + scene.score,
					(GameHud.screenWidth >> 1) + (GameHud.screenWidth >> 2),
					lineTop + 5 * ((Engine)scene.game.hud).getFontHeight(),
					20);
			break;
		}

		default:
			break;
		}

	}

	private void drawBackground(Graphics g) {
		ClipDrawer.drawRegion(g, background,
				GameHud.screenWidth - background.width >> 1,
				0, 0, 0, background.width, background.height, 0);
	}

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

		for (int i = slotPositions.length - 1; i >= 6 - ammo; i--) {
			ClipDrawer.drawRegion(g, hitMarker,
					slotPositions[i][0],
					slotPositions[i][GameHud.stateIdle],
					0, 0, hitMarker.width, hitMarker.height, 0);
		}

		((Engine)GameScreen.instance).setFont(GameScreen.spritesC);
	}

	public final void onVisibilityChanged(boolean visible) {
		if (visible) {
			if (state == 0 || state == 1 || state == 2) {
				GameApp.busy = true;
				GameApp.ready = true;
				GameApp.subState = 0;
			}

			SoundManager.stop();
		} else {
			GameScene scene = this;
			if (background != null) {
				scene.background.reset();
				scene.background = null;
			}

			if (scene.playerSprite != null) {
				scene.playerSprite.reset();
				scene.playerSprite = null;
			}

			if (scene.idleSprite != null) {
				scene.idleSprite.reset();
				scene.idleSprite = null;
			}

			if (scene.altIdleSprite != null) {
				scene.altIdleSprite.reset();
				scene.altIdleSprite = null;
			}

			if (scene.attackSprite != null) {
				scene.attackSprite.reset();
				scene.attackSprite = null;
			}

			if (scene.attackSpriteAlt != null) {
				scene.attackSpriteAlt.reset();
				scene.attackSpriteAlt = null;
			}

			if (scene.hitMarker != null) {
				scene.hitMarker.reset();
				scene.hitMarker = null;
			}

			if (scene.footerImage != null) {
				scene.footerImage.reset();
				scene.footerImage = null;
			}

			if (scene.bannerImage != null) {
				scene.bannerImage.reset();
				scene.bannerImage = null;
			}

			scene.animator.release();
			TileMap.clearBuffers(scene.animator.state);
			scene.animator.state = null;
		}

	}

	public final void startLevel(boolean returning) {
		// Start at the level stored in bonusScore.
		if (!returning) {
			GameHud.flagByte = (byte)GameHud.bonusScore;
			GameApp.ready = true;
			GameHud.panelVisible = true;
			GameHud.menuState = 0;
			GameScene scene = this;
			// Load the sprites that are not loaded yet.
			if (background == null) { scene.background = new SpriteImage(); scene.background.load(10243); }
			if (scene.playerSprite == null) { scene.playerSprite = new SpriteImage(); scene.playerSprite.load(10245); }
			if (scene.idleSprite == null) { scene.idleSprite = new SpriteImage(); scene.idleSprite.load(10248); }
			if (scene.altIdleSprite == null) { scene.altIdleSprite = new SpriteImage(); scene.altIdleSprite.load(10242); }
			if (scene.attackSprite == null) { scene.attackSprite = new SpriteImage(); scene.attackSprite.load(10249); }
			if (scene.attackSpriteAlt == null) { scene.attackSpriteAlt = new SpriteImage(); scene.attackSpriteAlt.load(10250); }
			if (scene.hitMarker == null) { scene.hitMarker = new SpriteImage(); scene.hitMarker.load(10246); }
			if (scene.bannerImage == null) { scene.bannerImage = new SpriteImage(); scene.bannerImage.load(10244); }
			if (scene.footerImage == null) { scene.footerImage = new SpriteImage(); scene.footerImage.load(10247); }
			int[] ids = {10241};
			scene.animator.build(10240, ids);
			scene.animator.state.primaryTimer.x = GameHud.screenWidth - scene.animator.state.camera.entries[1].frames[0].frameWidth >> 1;
			if (320 - scene.animator.getTileIndex((byte)1, 3) > scene.laneOffsets[4][GameHud.stateIdle] + scene.laneOffsets[4][GameHud.stateDone] - (GameTables.routeTable[1][GameHud.stateDone] >> 1)) {
				scene.animator.state.primaryTimer.y = GameHud.screenHeight - scene.animator.getTileIndex((byte)1, 0) + 3;
			} else {
				scene.animator.state.primaryTimer.y = GameHud.screenHeight - scene.animator.getTileIndex((byte)1, 0) + 3
						+ (scene.animator.getTileIndex((byte)1, 0) >> 2);
			}

			reset();
			game.game.soundManager.play(3);
			if (GameHud.flagByte == 0) {
				state = 4;
			} else {
				state = 0;
			}
		}
	}
}
