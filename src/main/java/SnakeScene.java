/*
 * Runs a mini-game round by round: a head slides in, the player picks a direction, then steers a
 * moving body around a walled area collecting items until the wave is clear or the body leaves the
 * area. update advances a state machine held in state (3 entry, 4 first direction choice, 0 play,
 * 2 out of bounds, 1 wave clear, 5 exit to a waypoint), and paint draws what that state and its
 * entryPhase or exitPhase show. Items live in foodData rows paired by index with foodSprites and
 * are placed by spawnEnemy. Successes and failures both count toward requiredCount rounds, after
 * which computeRating turns them into the result.
 */
import javax.microedition.lcdui.Graphics;

public final class SnakeScene extends GameEngine {
	private int frameCount;
	private boolean finished;
	/**
	 * Set once a direction has been chosen in state 4; after that the entry animation starts play
	 * directly with a random horizontal direction.
	 */
	private boolean carriedOver;
	/**
	 * Countdown for the out-of-bounds state, also read by drawAim to make the body blink.
	 */
	private int stateTimer;

  /**
   * Rounds played, successes and failures together, before the game finishes.
   */
  private int requiredCount = 7;
	private int progress = 0;
	private int failCount = 0;
	private int entryPhase;
	private int exitPhase;
	private int startX;
	private int startY;
	/**
	 * Straight exit path from the player's position to this round's waypoint: its length, distance
	 * covered so far, whether it heads up (1) or down (0), and the angle from arcCos.
	 */
	private int pathLength;
	private int pathDistance;
	private int pathSide;
	private int pathAngle;
	/**
	 * Successful rounds whose exit reached a waypoint; paint draws a marker on each of the first
	 * pointsGained waypoints.
	 */
	private int pointsGained;

	private int areaLeft = 44;
	private int areaTop = 52;
	private int areaWidth = 188;
	private int areaHeight = 146;
	private int cellSize = 25;
	/**
	 * x, y pairs, one per successful round, read at idx << 1 and (idx << 1) + 1; seven pairs, as
	 * many as requiredCount.
	 */
	private int[] waypoints = {
  	7, 96, 23, 99, 7, 110, 23, 115, 7, 124,23, 131, 7, 138
        };
	/**
	 * Cells excluded within one spawnEnemy call; slot 0 holds the player's cell and -1 marks a
	 * free slot.
	 */
	private int[] occupiedCells = new int[2];
	/**
	 * Integer division drops leftover pixels, so the cells cover only the top-left part of the
	 * area.
	 */
	private int columns = areaWidth / cellSize;
	private int rows = areaHeight / cellSize;
	private int cellCount = columns * rows;
	private int hitRadius = 16;

	private int centerX = areaLeft + (areaWidth / 2);
	private int centerY = areaTop + (areaHeight / 2);
	private int playerX;
	private int playerY;
	private int velocityX;
	private int velocityY;
	private int speed;
	private int minSpeed = 3;
	private int maxSpeed = 6;
	private int startSpeed;
	private int endSpeed;
	private int speedStep;
	/**
	 * Fixed-point speed progress where 1024 is one speed unit; it is reset to 0 rather than
	 * reduced once it passes 1024.
	 */
	private int speedAccumulator = 0;
	/**
	 * Items still to collect in this wave; the wave is clear at 0, and drawAim picks body frames
	 * from it.
	 */
	private int itemsLeft;
	private int spawnBudget;
	private int direction;
	/**
	 * Where the head sprite is drawn: in play it trails the body after a turn, and in entry and
	 * exit it is the animated position itself.
	 */
	private int targetX = playerX;
	private int targetY = playerY;
	private int targetDirection;
	private int moveDx;
	private int moveDy;
	private int moveTicks;
	private int moveDuration = 10;
	/**
	 * Column indices into each foodData row: 0 is x, xIndex y, then colour, active flag, size and
	 * spawn timer; spawnIndex is the row width.
	 */
	private int xIndex = 1;
	private int colorIndex = 2;
	private int activeIndex = 3;
	private int sizeIndex = 4;
	private int timerIndex = 5;
	private int spawnIndex = 6;
	private int spawnType = 1;
	private int spawnCount = 3;
	private int scoreBase;
	private int tickCount;
	private int[][] foodData;
	private TileLayer[] foodSprites;
	private TileLayer playerSprite;
	private TileLayer bodySprite;
	private TileLayer cursorSprite;
	private EffectPool effects;
	private int state;

	/** Creates a new instance of SnakeScene */
	public SnakeScene() {
		int[] arrowShape = new int[]{
			10, 0, 10, 10, 7, 14, -7, 14, -10, 10, -10, 0, -7, -14, -10, -18, -10, -22, 10, -22, 10, -18, 7, -14
		};


		foodData = new int[10][spawnIndex];
		foodSprites = new TileLayer[10];
	}

	public final boolean initGame() {
		GameEngine.setGameId(3);
		tickCount = 0;
			// Any other level keeps the field defaults, with scoreBase 0.
			switch (GameEngine.getLevel()){
				case 1: minSpeed=2;maxSpeed=4;scoreBase=2;break;
				case 2: minSpeed=3;maxSpeed=5;scoreBase=2;break;
				case 3: minSpeed=3;maxSpeed=6;scoreBase=3;break;
				case 4: minSpeed=4;maxSpeed=7;scoreBase=3;break;
				case 5: minSpeed=5;maxSpeed=7;scoreBase=4;break;
                        }
		
		playerSprite = new TileLayer();		
		playerSprite.setLayerVariant(45, 1);
		
		bodySprite = new TileLayer();		
		bodySprite.setLayerVariant(45, 0);

		cursorSprite = new TileLayer();
		cursorSprite.setLayerVariant(45, 0);
		cursorSprite.setIndex( 9, 0, true);
		cursorSprite.setTranslation(centerX, centerY);
		progress = 0;
		failCount = 0;
		pointsGained = 0;
		finished = false;
		carriedOver = false;

		effects = new EffectPool(45, 0, 16, 4, 2);
		for (int i = 0; i < foodSprites.length; i++) {
			foodSprites[i] = new TileLayer();
				foodSprites[i].setLayerVariant(45, 0);
		}
		
		// Set after the level switch, so setPhase(3) spreads this level's speed range over the
		// wave.
		startSpeed = minSpeed;
		endSpeed = maxSpeed;
		setPhase(3);
		return true;
	}

	/**
	 * Phase 3 starts a new round: the player goes off-screen at twice the screen width, the wave
	 * counters reset to 8 and speed returns to startSpeed. Any other phase prepares the exit
	 * animation. Both clear every item slot and pending keys before switching state, so a press
	 * from the old state does not act in the new one.
	 */
	private void setPhase(int phase) {
		if (phase == 3) {
			entryPhase = 0;
			targetX = -100;
			targetDirection = -1;
			playerX = GameUtil.screenWidth<<1;
			playerY = centerY;
			itemsLeft = 8;
			spawnBudget = 8;
			speed = startSpeed;
			// speed gain per hit in 10-bit fixed point
			int speedDelta = (endSpeed << 10) - (startSpeed << 10);
			// Per-hit speed gain in 10-bit fixed point, spread over the 8 items. For example,
			// start 3 and end 6 give (3072)/8 = 384, so speed rises by one roughly every third
			// hit.
			speedStep = speedDelta / 8;
		} else {
			exitPhase = 0;
			targetX = -100;
		}

		for (int i = 0; i < foodData.length; i++) {
			foodData[i][activeIndex] = 0;
			foodData[i][timerIndex] = -1;
			foodData[i][sizeIndex] = hitRadius;
		}

		GameUtil.clearKeys();
		state = phase;
	}

	/**
	 * Called each frame: ticks the engine and particles, then either waits for the result screen
	 * to be dismissed or advances the current state. Returns 0 while the scene continues.
	 */
	public final int update(int deltaTime) {
		GameEngine.tick(deltaTime);
		effects.updateParticles(deltaTime);
		if (GameEngine.isRunning()) {

			// Once finished or on game over, play stops; the result is stored only the first time
			// through.
			if (finished || GameEngine.isGameOver()) {
				if (!GameEngine.hasResult()) {
					GameEngine.setResult(GameEngine.rankForScore(computeRating()));
				}

				if ((GameEngine.isResultReady() && GameUtil.isKeyPressed(1 << 4)) || GameEngine.isSkipRequested()) {
					return GameEngine.nextState(GameEngine.finish(true));
				}

				return GameEngine.STAY;
			}

			switch (state) {
				case 0:
					bodySprite.update(deltaTime);
					// Each direction key sets velocity at the current speed along one axis and
					// calls moveTo; clearing keys after a match makes one press turn once.
					if (GameUtil.isKeyPressed(1 << 8)) {
						velocityX = 0;
						velocityY = -speed;
						direction = 2;
						moveTo(playerX, playerY, direction);
						GameUtil.clearKeys();
					} else if (GameUtil.isKeyPressed(1 << 7)){
						velocityX = 0;
						velocityY = speed;
						direction = 3;
						moveTo(playerX, playerY, direction);
						GameUtil.clearKeys();
					} else if (GameUtil.isKeyPressed(1 << 6)) {
						velocityX = -speed;
						velocityY = 0;
						direction = 0;
						moveTo(playerX, playerY, direction);
						GameUtil.clearKeys();
					} else if (GameUtil.isKeyPressed(1 << 5)) {
						velocityX = speed;
						velocityY = 0;
						direction = 1;
						moveTo(playerX, playerY, direction);
						GameUtil.clearKeys();
					}

					playerX += velocityX;
					playerY += velocityY;

					// moveTicks drops after the test, so with moveDuration 10 the head is
					// re-placed at the body plus the recoil offset for four updates (moveTicks 9
					// to 6), then stays put until the count runs out.
					if (moveTicks-- > 0) {
						if (moveDuration - moveTicks <= 4) {
							targetX = playerX + moveDx;
							targetY = playerY + moveDy;
						}
					}


					for (int i = 0; i < foodSprites.length; i++) {
						foodSprites[i].update(deltaTime);
					}

					// A timer of -1 means idle. A pending item counts down once per update and
					// turns active when the timer reaches -1, so a delay of 3 activates on the
					// fourth update.
					for (int i = 0; i < foodData.length; i++) {
						if (foodData[i][timerIndex] != -1) {
							foodData[i][timerIndex]--;
							if (foodData[i][timerIndex] == -1) {
								foodData[i][activeIndex] = 1;
							}
						}

						// Only active items whose spawn animation has finished can be collected.
						if (foodData[i][activeIndex] != 0 && foodSprites[i].isAnimationDone()) {
							int foodX = foodData[i][0];
							int foodY = foodData[i][xIndex];
							int distanceSquared = (foodX - playerX) * (foodX - playerX) + (foodY - playerY) * (foodY - playerY);
							int distance = GameUtil.sqrt(distanceSquared);
							boolean collided = distance <= hitRadius;
							if (collided) {
								foodData[i][activeIndex] = 0;
								foodData[i][timerIndex] = -1;

								// Each collected item counts down itemsLeft, and a new item is spawned
								// while spawnBudget allows. When itemsLeft drops to 5, two are spawned
								// at once with the second on a longer delay.
								if (!isWaveClear()) {
									itemsLeft--;
									speedAccumulator += speedStep;
									if (speedAccumulator > 1024) {
										speed++;
										speedAccumulator = 0;
									}

									if (speed > maxSpeed) {
										speed = maxSpeed;
									}

									// Trace with 8 items and budget 8: one item comes from the
									// round start, then hits spawn 1, 1, 2, 1, 1, 1 as the budget
									// falls to 1, exactly the 8 items the wave needs; later hits
									// spawn nothing.
									if (spawnBudget > 1) {
										if (itemsLeft == 5) {
											spawnEnemy(spawnType, spawnCount);
											// The second item's delay range, 4 to 6, begins where
											// the first's, 1 to 3, ends, so the two appear one
											// after the other.
											spawnEnemy(spawnType + spawnCount, spawnCount << 1);
											spawnBudget -= 2;
										} else {
											spawnEnemy(spawnType, spawnCount);
											spawnBudget--;
										}
									}
								}
							}
						}
					}

					// Leaving the rectangle fails the round; state 2 counts stateTimer down from
					// 10 before a restart.
					if (state != 2 && (playerX < areaLeft || playerX > areaLeft + areaWidth || playerY < areaTop || playerY > areaTop + areaHeight)) {
						state = 2;
						stateTimer = 10;
					} else if (isWaveClear()) {
						state = 1;
					}
					break;
				case 1:
					// setPhase(5) already sets state 5; progress and tickCount then record this
					// success.
					setPhase(5);
					progress++;
					tickCount++;
					state = 5;
					break;
				case 2:
					// Runs 11 updates (10 down to -1) before a new round; a failure still uses up
					// one of the requiredCount rounds.
					stateTimer--;
					if (stateTimer < 0) {
						setPhase(3);
						failCount++;
						progress++;
						if (progress >= requiredCount) {
							finished = true;
						}
					}
					break;
				case 3:
					// The head slides from the right screen edge to the centre at 10 pixels per
					// update, the body is placed there, then the head slides back out.
					switch (entryPhase) {
						case 0:
							targetX = GameUtil.screenWidth;
							targetY = centerY;
							entryPhase = 1;
							break;
						case 1:
							targetX -= 10;
							if (targetX <= centerX) {
								targetX = centerX;
								entryPhase = 2;
								playerX = targetX;
								playerY = targetY;
							}
							break;
						case 2:
							targetX += 10;
							if (targetX >= GameUtil.screenWidth) {
								// Only the first round waits for a direction in state 4; later
								// rounds start moving left or right at random.
								if (!carriedOver) {
									state = 4;
								} else {
									velocityY = 0;
									velocityX = GameUtil.random(0, 2) == 0 ? -speed : speed;
									spawnEnemy(spawnType, spawnCount);
									state = 0;
								}
							}
							break;
						default:
							break;
					}
					break;
				case 4:
					// Waits for a direction key; the first press spawns the first item and starts
					// play.
					cursorSprite.update(deltaTime);
					boolean dirChosen = false;
					if (GameUtil.isKeyPressed(1 << 6)) {
						velocityX = -speed;
						velocityY = 0;
						dirChosen = true;
						GameUtil.clearKeys();
					} else if (GameUtil.isKeyPressed(1 << 5)) {
						velocityX = speed;
						velocityY = 0;
						dirChosen = true;
						GameUtil.clearKeys();
					} else if (GameUtil.isKeyPressed(1 << 8)) {
						velocityY = -speed;
						velocityX = 0;
						dirChosen = true;
						GameUtil.clearKeys();
					} else if (GameUtil.isKeyPressed(1 << 7)) {
						velocityY = speed;
						velocityX = 0;
						dirChosen = true;
						GameUtil.clearKeys();
					}

					if (dirChosen) {
						spawnEnemy(spawnType, spawnCount);
						state = 0;
						carriedOver = true;
					}
					break;
					case 5:
					// The head drops from the top of the screen to the player's y, travels in a
					// straight line to this round's waypoint, then slides off to the left before
					// the next round or the end.
					switch (exitPhase) {
						case 0:
							targetX = playerX;
							targetY = 0;
							exitPhase = 1;
						break;
						case 1:
							targetY += 10;
							if ( (targetY > playerY)){
								targetY = playerY;
								exitPhase = 2;
								// waypoint for the current round
								int idx = progress - failCount - 1;
								int sx = waypoints[idx << 1];
								int sy = waypoints[(idx << 1) + 1];
								// idx counts successes from 0, since progress already includes
								// this success and failCount the failures; progress 4 with
								// failCount 1 uses the third pair.
								int dx = Math.abs(targetX - sx);
								int dy = Math.abs(targetY - sy);
								if (targetY > sy){
									pathSide = 1;
								} else {
									pathSide = 0;
								}
								pathLength = GameUtil.sqrt(dx*dx+dy*dy);
								// Cosine of the path angle in 10-bit fixed point: dx 30 and dy 40
								// give length 50 and (30 << 10) / 50 = 614.
								pathAngle = GameUtil.arcCos( ((dx) << 10) / pathLength );
								startX = playerX;
								startY = playerY;
								pathDistance = 0;
								}
							break;
						case 2:
						{
							pathDistance += 10;
							
							int o = 0;		
							// pathSide, set from whether the waypoint lies above the player,
							// chooses between 180 + angle and 180 - angle as the heading.
							if (pathSide == 1){
								o = 180 + pathAngle;
							}else{
								o = 180 - pathAngle;
							}
							// cos and sin results are scaled by 1024, so shifting by 10 turns them
							// into pixels along a path that grows 10 per update.
							targetX = startX + (((GameUtil.cos(o) * pathDistance )) >> 10);
							targetY = startY + (((GameUtil.sin(o) * pathDistance )) >> 10);
	
							playerY = targetY;
							playerX = targetX;
							exitPhase = 2;
							int idx = progress - failCount - 1;
							int sx = waypoints[idx << 1];
							int sy = waypoints[(idx << 1) + 1];
							// The last step can overshoot by up to 9 pixels, so the position snaps
							// onto the waypoint.
							if (pathDistance >= pathLength) {
								playerX = sx;
								playerY = sy;
								targetX = sx;
								targetY = sy;
								pointsGained++;
								exitPhase = 3;
							
								effects.spawnSweep(10, 80, 2, 73, 6, 10, 20, true);
								}
							break;
							}
						case 3:
							targetX -= 10;
							if (targetX < 0) {
								// The game ends here only when this success brought progress to
								// requiredCount; otherwise a new round starts.
								boolean allDrained = (progress) >= requiredCount;
								if (!allDrained) {
									setPhase(3);
								} else {
									finished = true;
								}
							}
							break;
						default:
							break;
						}
					break;
            	default:
					break;
			}
		}

		return 0;
	}

	/**
	 * Draws frame 0 at the origin, a marker on every waypoint reached, the sprites for the current
	 * state, then particles and the engine overlay last so they appear on top.
	 */
	public final void paint(Graphics graphics) {
		frameCount++;		
		
			playerSprite.setIndex(0, 0, false);
			playerSprite.setTranslation(0, 0);
		
			playerSprite.paint(graphics);
		int j = 0;
		playerSprite.setIndex(17, 0, false);
		for (int i = 0 ; i < pointsGained; i ++ ){
			playerSprite.setTranslation(waypoints[j], waypoints[j+1]);
			playerSprite.paint(graphics);
			j+=2;
			}

		if (finished) {
			;
		} else {
			switch (state) {
				case 3:
					// The body appears only after the head has started sliding in.
					if (entryPhase > 0) {
						drawAim(graphics);
					}

					int headFrame = 0;
					// Frame 15 while sliding in, frame 11 once the head has reached the centre.
					if (entryPhase != 2) {
						headFrame = 15;
					} else {
						headFrame = 11;
					}
					playerSprite.setIndex(headFrame, 0, false);
					playerSprite.setTranslation(targetX, targetY);
					playerSprite.paint(graphics);
					
					
				break;
				case 0:
				case 1:
				case 2:
				case 4:
					for (int i = 0; i < foodData.length; i++) {
						if (foodData[i][activeIndex] != 0) {
							foodSprites[i].setTranslation(foodData[i][0], foodData[i][xIndex]);
							foodSprites[i].paint(graphics);
						}
					}

					drawAim(graphics);
					
					if (state == 4) {
						cursorSprite.paint(graphics);
					}
				
						int frame = 0;

						// The head shows only during the moveTo countdown, with a frame for the
						// travel direction.
						if (moveTicks > 0) {
							if (velocityX > 0) {
								frame = 14;
							} else {
								if (velocityX < 0) {
									frame = 13;
								} else {
									if (velocityY < 0) {
										frame = 11;
									} else {
										if (velocityY > 0) {
											frame = 12;
										}
									}
								}
							}

							playerSprite.setIndex(frame , 0, false);
							playerSprite.setTranslation(targetX, targetY);
							playerSprite.paint(graphics);
						}
						
					break;
				case 5:
					if (exitPhase == 1) {
						drawAim(graphics);
					}
					headFrame = 0;
					// Frame 11 in exit phases 1 and 3, frame 15 in phases 0 and 2.
					if ((exitPhase != 3)&&(this.exitPhase != 1)) {
						headFrame = 15;
					} else {
						headFrame = 11;
					}
					playerSprite.setIndex(headFrame, 0, false);
					playerSprite.setTranslation(targetX, targetY);
					playerSprite.paint(graphics);
					
					break;

				default:
					break;
			}
		}

		effects.draw(graphics);
		
		GameEngine.drawOverlay(graphics);
	}

	/**
	 * Frees the particle pool and both sprite layers and drops sprite references; paint uses these
	 * sprites, so initGame must run again before the scene is drawn.
	 */
	public final void release() {
		effects.dispose();
			GameUtil.releaseLayer(45, 0);
			GameUtil.releaseLayer(45, 1);

		playerSprite = null;
		bodySprite = null;
		cursorSprite = null;

		if (foodSprites != null) {
			for (int i = 0; i < foodSprites.length; i++) {
				foodSprites[i] = null;
			}
		}
	}

	public final void setSoundLevel(int keyCode) {
		GameUtil.setSoundLevel(keyCode);
	}

	/**
	 * Draws the body at the player's position with a frame chosen by itemsLeft in pairs, 1 to 4
	 * for vertical travel and 5 to 8 for horizontal, so the body changes as items are collected;
	 * counts outside 1 to 8 keep the current frame.
	 */
	private void drawAim(Graphics graphics) {
		int frame = -1;
		if (velocityX == 0) {	//vert
			switch (itemsLeft) {
				case 1:
				case 2:
					frame = 4;
					break;
				case 3:
				case 4:
					frame = 3;
					break;
				case 5:
				case 6:
					frame = 2;
					break;
				case 7:
				case 8:
					frame = 1;
					break;
			}
		} else {
			switch (itemsLeft) {
				case 1:
				case 2:
					frame = 8;
					break;
				case 3:
				case 4:
					frame = 7;
					break;
				case 5:
				case 6:
					frame = 6;
					break;
				case 7:
				case 8:
					frame = 5;
					break;
			}
		}

		// While out of bounds, the body is hidden whenever stateTimer % 5 is 4 (timer 9 and 4),
		// giving a blink, and frame 18 is drawn over it on the other updates.
		if ((state != 2) || (state == 2 && (stateTimer % 5 <= 3))) {
			if (frame != -1) {
				if (frame != bodySprite.index) {
					bodySprite.setIndex(frame, 0, true);
				}
			}
			bodySprite.setTranslation(playerX, playerY);
			bodySprite.paint(graphics);
		}

		if (state == 2 && (stateTimer % 5 <= 3)) {
			playerSprite.setIndex(18, 0, false);
			playerSprite.setTranslation(playerX, playerY);
			playerSprite.paint(graphics);
		}
	}

	/**
	 * Starts the head's recoil after a turn: repeating the current direction does nothing;
	 * otherwise the head is anchored at x, y with a 4-pixel (hitRadius / 4) offset opposite the
	 * new velocity and the 10-update countdown restarts.
	 */
	private void moveTo(int x, int y, int dir) {
		if (targetDirection == dir) {
			return;
		}

		targetDirection = dir;
		targetX = x;
		targetY = y;

		switch (dir) {
			case 0:
				moveDx = hitRadius / 4;
				moveDy = 0;
				break;
			case 1:
				moveDx = -hitRadius / 4;
				moveDy = 0;
				break;
			case 2:
				moveDx = 0;
				moveDy = hitRadius / 4;
				break;
			case 3:
				moveDx = 0;
				moveDy = -hitRadius / 4;
				break;
			default:
				break;
		}
		moveTicks = moveDuration;
	}

	/**
	 * Fills the first idle slot with one item: a random delay between minDelay and maxDelay, spawn
	 * frame 10 and a random cell other than the player's. Does nothing when every slot is active
	 * or pending.
	 */
	private void spawnEnemy(int minDelay, int maxDelay) {
		// The player's cell within the area, counted as the spawn cells are. It is used only for
		// exclusion.
		int playerCell = (playerY - areaTop) / cellSize * columns + (playerX - areaLeft) / cellSize;
		for (int i = 0; i < occupiedCells.length; i++) {
			if (i == 0) {
				occupiedCells[i] = playerCell;
			} else {
				occupiedCells[i] = -1;
			}
		}

		for (int i = 0; i < foodData.length; i++) {
			if (foodData[i][timerIndex] == -1 && foodData[i][activeIndex] == 0) {
				foodData[i][timerIndex] = GameUtil.random(minDelay, maxDelay);
				foodSprites[i].setIndex(10, 0, false);
				int[] position = new int[2];
				boolean validPosition = false;

				// pick a random grid cell that is not already taken
				int cellIndex = 0;
				// Draws again while the cell equals a recorded one; validPosition is true here
				// when the cell is taken.
				do {
					validPosition = false;
					cellIndex = GameUtil.random(0, cellCount - 1);

					for (int j = 0; j < occupiedCells.length; j++) {
						if (occupiedCells[j] == -1) {
							continue;
						}

						if (occupiedCells[j] == cellIndex) {
							validPosition = true;
							break;
						}
					}
				} while (validPosition);

				for (int j = 0; j < occupiedCells.length; j++) {
					if (occupiedCells[j] == -1) {
						occupiedCells[j] = cellIndex;
						break;
					}
				}

				// Places the item at the cell centre. The grid is 7 columns by 5 rows of 25
				// pixels.
				position[0] = areaLeft + (cellIndex % columns) * cellSize + (cellSize / 2);
				position[1] = areaTop + (cellIndex / columns) * cellSize + (cellSize / 2);
				int colorValue = GameUtil.random(0, 0xffff00);
				
				foodData[i][0] = position[0];
				foodData[i][xIndex] = position[1];//y
				foodData[i][colorIndex] = colorValue;
				
				return;
			}
		}
	}

	private boolean isWaveClear() {
		if (itemsLeft <= 0) {
			return true;
		}

		return false;
	}

	/**
	 * tickCount counts successful rounds. Each success above scoreBase adds 5, each one short of
	 * it takes 35, and each failure takes 5, from 100 before clampScore. Level 3 (scoreBase 3)
	 * with 5 successes and 2 failures gives 100 - 10 + 10 = 100; with 1 success and 2 failures,
	 * 100 - 10 - 70 = 20.
	 */
	private int computeRating() {
		int timeDiff = tickCount - scoreBase;
		int numerator = 0;
		int denominator = 0;

		if (timeDiff > 0) {
			numerator = timeDiff;
		} else if (timeDiff < 0) {
			denominator = -timeDiff;
		}

		int rating = 100;
		// Every level uses the same formula; any other level keeps 100.
		switch (GameEngine.getLevel()) {
			case 1: rating = 100 - (failCount*5) + (numerator * 5) - (denominator * 35);break;
			case 2: rating = 100 - (failCount*5) + (numerator * 5) - (denominator * 35);break;
			case 3: rating = 100 - (failCount*5) + (numerator * 5) - (denominator * 35);break;
			case 4: rating = 100 - (failCount*5) + (numerator * 5) - (denominator * 35);break;
			case 5: rating = 100 - (failCount*5) + (numerator * 5) - (denominator * 35);break;
        };

		return GameEngine.clampScore(rating);
	}
}
