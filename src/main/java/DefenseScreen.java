import javax.microedition.lcdui.Graphics;

/**
 * Mini-game with three lanes, each a column of tile segments plus a per-lane int record in
 * laneData; a roaming aim cursor targets one lane at a time while the player answers lane prompts
 * with the lane keys.
 */
public final class DefenseScreen extends GameEngine {

	private TileLayer backdrop;
	private int frameCount;
	private static int yIndex = 1;
	private static int sideIndex = 2;
	private static int stateIndex = 3;
	private static int timerIndex = 5;
	private static int stageIndex = 7;
	private static int flagIndex = 8;
	private static int delayIndex = 9;
	private static int markedIndex = 10;
	private static int phaseIndex = 11;
	private static int kindIndex = 12;
	private static int blinkIndex = 13;
	private static int doneIndex = 14;
	private static int columnCount = 15;
	private static int maxWait = 60;
	private static int escapedCount;
	private static int laneHeight;
	private static int laneWidth;
	private static int baseY;
	private static int hitCount;
	/**
	 * One row per lane, indexed by the *Index constants; slot 0 is the lane's x position. The row
	 * length is columnCount, so any new index must stay below 15.
	 */
	private int[][] laneData = new int[3][columnCount];
	/**
	 * Six tile indices per lane, one per segment; the last entry is always the top piece, and -1
	 * marks a slot with no tile.
	 */
	private int[][] laneKinds = new int[3][6];

	private TileLayer[][] laneSegments = new TileLayer[3][6];
	private TileLayer[] laneExtras = new TileLayer[3];
	private TileLayer warningSprite;
	private TileLayer aimSprite;
	private TileLayer fireSprite;
	private EffectPool effects;
	private int spriteHeight;
	private int cursorX = 100;
	private int cursorY = 150;
	private int angle = 0;
	private int angleStep = 10;
	private int phase;
	private int subPhase;
	private int turnTimer;
	/**
	 * Sized to the lane count so every lane can be a candidate at once.
	 */
	private int[] candidates = new int[laneData.length];
	private int candidateCount;
	private int targetLane;
	private int hitStep;
	private int shotTimer = 40;
	private int stepHeight = 27;
	private int baseLineY = 215;
	private TileLayer[] projectiles = new TileLayer[4];
	private boolean[] projectileActive = new boolean[4];

	private static int failCount;
	private static int releasedCount;
	private static int bonusCount;
	private static int quota;

	public final boolean initGame() {
		failCount = 0;
		bonusCount = 0;
		hitCount = 0;
		frameCount = 0;
		GameEngine.setGameId(4);
		GameEngine.resetTimers();
		bonusCount = 0;
		failCount = 0;
		releasedCount = 0;
		// The base wait is reset to 90 before the difficulty cut, so a replay never scales an
		// already reduced value: levels 3 and 4 give 90 / 3 << 1 = 60 frames, level 5 gives 30.
		maxWait = 90;
		switch (GameEngine.getLevel()) {
		case 1:
			quota = 4;
			break;
		case 2:
			quota = 4;
			break;
		case 3:
			quota = 5;
			maxWait = maxWait / 3 << 1;
			break;
		case 4:
			quota = 5;
			maxWait = maxWait / 3 << 1;
			break;
		case 5:
			quota = 5;
			maxWait /= 3;
			break;
		default:
			break;
		}
		backdrop = new TileLayer();
		backdrop.setLayerVariant(46, 0);
		backdrop.setIndex(0, 0, true);
		backdrop.setTranslation(0, 0);
		warningSprite = new TileLayer();
		warningSprite.setLayerVariant(46, 0);
		warningSprite.setIndex(30, 0, false);
		effects = new EffectPool(46, 0, 31, 4, 3);
		DefenseScreen self = this;
		escapedCount = 0;
		// resetLane creates the segment layers, so it must run before the resetBounds call below
		// reads the top segment.
		for (int i = 0; i < self.laneData.length; i++) {
			self.resetLane(i);
		}
		for (int i = 0; i < self.laneExtras.length; i++) {
			self.laneExtras[i] = new TileLayer();
			self.laneExtras[i].setLayerVariant(46, 4);
			self.laneExtras[i].setIndex(i + 27, 0, true);
			self.laneExtras[i].resetBounds();
			// Every extra sprite is assumed to share one height; the last one measured wins.
			self.spriteHeight = TileLayer.bounds[3] - TileLayer.bounds[1] + 1;
		}
		// Lane width, height and baseY come from the top segment's bounds of lane 0 and are shared
		// by all lanes.
		self.laneSegments[0][self.laneSegments[0].length - 1].resetBounds();
		laneWidth = TileLayer.bounds[2] - TileLayer.bounds[0] + 1;
		laneHeight = TileLayer.bounds[3] - TileLayer.bounds[1] + 1;
		baseY = TileLayer.bounds[1];
		DefenseScreen self1 = this;
		self1.phase = 0;
		self1.turnTimer = 60;
		self1.aimSprite = new TileLayer();
		self1.aimSprite.setLayerVariant(46, 0);
		self1.aimSprite.setIndex(26, 0, true);
		self1.fireSprite = new TileLayer();
		self1.fireSprite.setLayerVariant(46, 0);
		DefenseScreen self2 = self1;
		for (int i = 0; i < self2.projectiles.length; i++) {
			self2.projectiles[i] = new TileLayer();
			self2.projectiles[i].setLayerVariant(46, 0);
			self2.projectileActive[i] = false;
		}
		GameUtil.clearKeys();
		TileLayer unused = new TileLayer();
		GameUtil.initParticles(46, 0, 130);
		return true;
	}

	public final void paint(Graphics g) {
		backdrop.paint(g);
		Graphics gfx = g;
		DefenseScreen self = this;
		int rowY = 0;
		for (int lane = 0; lane < self.laneSegments.length; lane++) {
			// Drawn from the top segment down: the top piece sits at the lane y, and each lower
			// piece is placed 20 pixels apart starting 15 below the top plus baseY.
			for (int seg = self.laneSegments[lane].length - 1; seg >= 0; seg--) {
				if (seg == self.laneSegments[lane].length - 1) {
					self.laneSegments[lane][seg].setTranslation(self.laneData[lane][0], self.laneData[lane][yIndex]);
					rowY = self.laneData[lane][yIndex] + 15 + baseY;
				} else {
					self.laneSegments[lane][seg].setTranslation(self.laneData[lane][0], rowY + seg * 20);
				}
				self.laneSegments[lane][seg].paint(gfx);
			}
			if (self.laneData[lane][stateIndex] == 4) {
				int ty = self.laneData[lane][yIndex] + (self.spriteHeight << 1);
				self.laneExtras[lane].setTranslation(self.laneData[lane][0], ty);
				self.laneExtras[lane].paint(gfx);
			}
		}
		for (int i = 0; i < self.laneData.length; i++) {
			// blinkIndex is decremented on every paint, not in update, so the blink speed follows
			// the paint rate. With 12 frames left and the test % 6 <= 3, the warning shows for 4
			// frames out of every 6.
			if (self.laneData[i][blinkIndex]-- > 0 && self.laneData[i][blinkIndex] % 6 <= 3 && self.laneData[i][stateIndex] == 5) {
				int topY = 185 + baseY + laneHeight / 2 - 20;
				self.warningSprite.setTranslation(self.laneData[i][0], topY);
				self.warningSprite.paint(gfx);
				topY = 185 + baseY + laneHeight / 2 - 60;
				self.warningSprite.setTranslation(self.laneData[i][0], topY);
				self.warningSprite.paint(gfx);
			}
		}
		GameUtil.drawParticles(g);
		if (!GameEngine.isGameOver()) {
			Graphics gfx2 = g;
			DefenseScreen self1 = this;
			Graphics gfx3 = gfx2;
			DefenseScreen self2 = this;
			for (int i = 0; i < self2.projectiles.length; i++) {
				if (self2.projectileActive[i]) {
					self2.projectiles[i].paint(gfx3);
				}
			}
			switch (self1.phase) {
			case 1:
				if (self1.subPhase > 0) {
					self1.fireSprite.setTranslation(self1.cursorX, self1.cursorY);
					self1.fireSprite.paint(gfx2);
					if (self1.hitStep <= 0) {
						self1.aimSprite.setTranslation(self1.cursorX, self1.cursorY);
						self1.aimSprite.paint(gfx2);
					}
				}
				break;
			default:
				break;
			}
		}
		effects.draw(g);
		GameEngine.paintMarks(g);
		GameEngine.drawOverlay(g);
	}

	public final int update(int delta) {
		frameCount++;
		GameEngine.tick(delta);
		effects.updateParticles(delta);
		if (GameEngine.isRunning()) {
			if (GameEngine.isGameOver()) {
				int finalScore;
				if (!GameEngine.hasResult()) {
					finalScore = computeScore();
					GameEngine.setResult(GameEngine.rankForScore(finalScore));
				}
				// Waits on the result screen until the result is ready and key 16 is pressed, or
				// until a skip is requested; either one ends the level.
				if (!GameEngine.isResultReady() || !GameUtil.isKeyPressed(16)) {
					if (!GameEngine.isSkipRequested()) {
						return GameEngine.STAY;
					}
				}
				finalScore = computeScore();
				return GameEngine.nextState(GameEngine.finish(true));
			}
			backdrop.update(delta);
			int dt = delta;
			DefenseScreen self = this;
			int leftKey = 0;
			for (int lane = 0; lane < self.laneData.length; lane++) {
				// Lanes in states 2 to 6 puff particles every 10 to 20 frames; the particle size
				// grows with the state, and in state 5 with the lane's kind.
				if (self.laneData[lane][stateIndex] == 2 || self.laneData[lane][stateIndex] == 3 || self.laneData[lane][stateIndex] == 4 || self.laneData[lane][stateIndex] == 5 || self.laneData[lane][stateIndex] == 6) {
					if (--self.laneData[lane][delayIndex] < 0) {
						int pad = 0;
						int jitter = GameUtil.random(0, laneHeight / 3);
						int dirX;
						if (GameUtil.random(0, 2) == 0) {
							dirX = -10;
						} else {
							dirX = 10;
						}
						int size;
						int extra = size = 0;
						switch (self.laneData[lane][stateIndex]) {
						case 3:
							size = 13;
							break;
						case 4:
							size = 17;
							break;
						case 5:
							size = self.signalSize(lane);
							break;
						default:
							size = 13;
							break;
						}
						GameUtil.spawnParticle(self.laneData[lane][0], 160 - jitter, 90, -5, dirX, size);
						self.randomizeDelay(lane);
					}
				}
				// Lane states: 0 rising into place, 1 dropping off screen, 2 flipping, 3 idle, 4
				// prompting, 5 failing, 6 released. Every branch except state 6 ends with
				// continue, so only state 6 reaches the break.
				switch (self.laneData[lane][stateIndex]) {
				case 0:
					self.laneData[lane][yIndex] -= 15;
					if (self.laneData[lane][yIndex] < 170) {
						self.laneData[lane][yIndex] = 170;
						self.laneData[lane][timerIndex] = GameUtil.random(30, 70);
						self.laneData[lane][stateIndex] = 3;
					}
					continue;
				case 1:
					self.laneData[lane][yIndex] += 15;
					// Once the lane has fallen past the screen it is rebuilt and placed 10 pixels
					// below the bottom edge in state 0, so it climbs back to y 170.
					if (self.laneData[lane][yIndex] + baseY > GameUtil.screenHeight) {
						escapedCount++;
						self.resetLane(lane);
						self.laneData[lane][yIndex] = GameUtil.screenHeight - baseY + 10;
						self.laneData[lane][stateIndex] = 0;
					}
					continue;
				case 2:
					for (int seg = self.laneSegments[lane].length - 1; seg >= 0; seg--) {
						self.laneSegments[lane][seg].update(dt);
					}
					if (self.laneSegments[lane][self.laneSegments[lane].length - 1].isAnimationDone()) {
						self.laneData[lane][stateIndex] = 3;
						self.laneData[lane][timerIndex] = GameUtil.random(30, 70);
						int seg = 0;
						// Each flip moves every tile one index toward the other side's art (left
						// tiles are odd, right tiles +1, as built in resetLane) and then toggles
						// sideIndex so the two stay in step.
						while (seg < self.laneSegments[lane].length) {
							if (self.laneSegments[lane][seg].index != -1) {
								if (self.laneData[lane][sideIndex] == 0) {
									self.laneSegments[lane][seg].setIndex(self.laneSegments[lane][seg].index + 1, 0, false);
								} else {
									self.laneSegments[lane][seg].setIndex(self.laneSegments[lane][seg].index - 1, 0, false);
								}
							}
							seg++;
						}
						if (self.laneData[lane][sideIndex] == 0) {
							self.laneData[lane][sideIndex] = 1;
						} else {
							self.laneData[lane][sideIndex] = 0;
						}
						int laneIdx = lane;
						DefenseScreen self1 = self;
						switch (self.laneData[laneIdx][stageIndex]) {
						case 1:
							self1.setLaneSpeed(laneIdx, 2);
							break;
						case 3:
							self1.setLaneSpeed(laneIdx, 3);
							break;
						default:
							break;
						}
					}
					continue;
				case 3:
					self.laneData[lane][timerIndex]--;
					if (self.laneData[lane][timerIndex] < 0) {
						self.laneData[lane][timerIndex] = maxWait;
						self.laneData[lane][stateIndex] = 4;
					}
					continue;
				case 4:
					self.laneData[lane][timerIndex]--;
					self.laneExtras[lane].update(dt);
					// If the prompt runs out before the key press, the lane turns to failing and
					// the miss counts once here.
					if (self.laneData[lane][timerIndex] < 0) {
						self.laneData[lane][stateIndex] = 5;
						self.laneData[lane][flagIndex] = 1;
						self.laneData[lane][timerIndex] = 4;
						self.laneData[lane][blinkIndex] = 12;
						self.laneData[lane][kindIndex] = self.convertKind(lane);
						failCount++;
						continue;
					}
					switch (lane) {
					case 0:
						leftKey = 8192;
						break;
					case 1:
						leftKey = 4096;
						break;
					case 2:
						leftKey = 2048;
						break;
					default:
						break;
					}
					// Keys 8192, 4096 and 2048 answer lanes 0, 1 and 2. clearKeys stops one press
					// from answering two lanes in the same frame.
					if (GameUtil.isKeyPressed(leftKey)) {
						GameUtil.clearKeys();
						self.laneData[lane][timerIndex] = GameUtil.random(30, 70);
						self.laneData[lane][stageIndex]++;
						// The fourth correct answer (stage above 3) releases the lane; earlier
						// answers flip it and return it to idle through state 2.
						if (self.laneData[lane][stageIndex] > 3) {
							self.laneData[lane][stateIndex] = 6;
							self.laneData[lane][flagIndex] = 0;
							self.laneData[lane][timerIndex] = 10;
						} else {
							self.laneData[lane][stateIndex] = 2;
						}
						self.laneExtras[lane].setAnimation(0);
					}
					continue;
				case 5:
					self.laneData[lane][timerIndex]--;
					if (self.laneData[lane][timerIndex] < 0) {
						int laneIdx = lane;
						DefenseScreen self1 = self;
						boolean advanced;
						// Every 4 frames the failing lane moves to the next speed variant, 0 to 2
						// to 3 to 4 to 5. Once it reaches kind 5 it drops, and a second fail is
						// counted for the same lane.
						switch (self.laneData[laneIdx][kindIndex]) {
						case 0:
							self1.setLaneSpeed(laneIdx, 2);
							self1.laneData[laneIdx][kindIndex] = 2;
							advanced = true;
							break;
						case 2:
							self1.setLaneSpeed(laneIdx, 3);
							self1.laneData[laneIdx][kindIndex] = 3;
							advanced = true;
							break;
						case 3:
							self1.setLaneSpeed(laneIdx, 4);
							self1.laneData[laneIdx][kindIndex] = 4;
							advanced = true;
							break;
						case 4:
							self1.setLaneSpeed(laneIdx, 5);
							self1.laneData[laneIdx][kindIndex] = 5;
							advanced = true;
							break;
						case 5:
							advanced = false;
							break;
						default:
							advanced = true;
							break;
						}
						if (!advanced) {
							self.laneData[lane][stateIndex] = 1;
							failCount++;
						} else {
							self.laneData[lane][timerIndex] = 4;
						}
					}
					continue;
				case 6:
					self.laneData[lane][yIndex] -= 15;
					if (self.laneData[lane][yIndex] < 130) {
						self.laneData[lane][yIndex] = 130;
						self.effects.spawnSweep(self.laneData[lane][0] - laneWidth / 2, 130 + baseY, laneWidth, laneHeight - 50, 10, 5, 10, true);
					}
					self.laneData[lane][timerIndex]--;
					if (self.laneData[lane][timerIndex] < 0) {
						// The bonus goes to a released lane that the cursor has also completed.
						if (self.laneData[lane][doneIndex] == 1) {
							bonusCount++;
						}
						releasedCount++;
						self.laneData[lane][stateIndex] = 1;
					}
					break;
				default:
					break;
				}
			}
			GameEngine.updateMarks();
			GameUtil.updateParticles();
			int stepDt = delta;
			DefenseScreen self1 = this;
			int dtCopy = stepDt;
			DefenseScreen self2 = this;
			for (int proj = 0; proj < self2.projectiles.length; proj++) {
				if (self2.projectileActive[proj]) {
					if (self2.projectiles[proj].isAnimationDone()) {
						self2.projectileActive[proj] = false;
					}
					self2.projectiles[proj].update(dtCopy);
				}
			}
			switch (self1.phase) {
			case 0:
				if (--self1.turnTimer < 0) {
					self1.turnTimer = 60;
					self1.candidateCount = 0;
					for (int k = 0; k < self1.laneData.length; k++) {
						// A lane can be picked only once per reset (markedIndex) and only while it
						// is not failing, rising or dropping.
						if (self1.laneData[k][markedIndex] == 0 && self1.laneData[k][stateIndex] != 5 && self1.laneData[k][stateIndex] != 0 && self1.laneData[k][stateIndex] != 1) {
							self1.candidates[self1.candidateCount] = k;
							self1.candidateCount++;
						}
					}
					if (self1.candidateCount != 0) {
						// The pick index lies below candidateCount, so it always names a filled
						// entry.
						int pickIdx = GameUtil.random(0, self1.candidateCount);
						self1.targetLane = self1.candidates[pickIdx];
						self1.laneData[self1.targetLane][markedIndex] = 1;
						self1.phase = 1;
						self1.subPhase = 0;
						self1.hitStep = 0;
					}
				}
				break;
			case 1:
				// The target has become unusable, so the turn is abandoned; the subPhase step
				// below still runs once in this frame.
				if (self1.laneData[self1.targetLane][stateIndex] == 5 || self1.laneData[self1.targetLane][stateIndex] == 0 || self1.laneData[self1.targetLane][stateIndex] == 1 || self1.laneData[self1.targetLane][stateIndex] == 2) {
					self1.turnTimer = 60;
					self1.phase = 0;
				}
				switch (self1.subPhase) {
				case 0:
					self1.subPhase = 1;
					self1.angle = GameUtil.random(0, 360);
					if (GameUtil.random(0, 2) == 0) {
						self1.angleStep = 10;
					} else {
						self1.angleStep = -10;
					}
					self1.shotTimer = 40;
					self1.cursorX = self1.laneData[self1.targetLane][0];
					// At hitStep 0 the cursor starts at a fixed height of 215; later steps keep
					// the lane-based y set after the previous hit.
					if (self1.hitStep == 0) {
						self1.cursorY = self1.baseLineY;
					}
					self1.fireSprite.setIndex(25, 0, false);
					break;
				case 1:
					if (self1.hitStep <= 0) {
						self1.aimSprite.update(stepDt);
						self1.angle += self1.angleStep;
						self1.shotTimer--;
						if (self1.shotTimer < 0) {
							self1.turnTimer = 60;
							self1.phase = 0;
						}
					}
					// After the first manual shot, each later step fires on its own without a key
					// press.
					if (self1.hitStep > 0) {
						self1.fireSprite.setIndex(25, 0, false);
						self1.spawnProjectile(self1.cursorX, self1.cursorY);
						self1.subPhase = 2;
						hitCount++;
						GameUtil.clearKeys();
						break;
					}
					if (GameUtil.isKeyPressed(16)) {
						self1.fireSprite.setIndex(25, 0, false);
						self1.spawnProjectile(self1.cursorX, self1.cursorY);
						self1.subPhase = 2;
						hitCount++;
						GameUtil.clearKeys();
					}
					break;
				case 2:
					self1.fireSprite.update(stepDt);
					int savedY = self1.cursorY;
					if (self1.fireSprite.isAnimationDone()) {
						self1.hitStep++;
						// Four hits walk the cursor 27 pixels down the lane per step. After the
						// fourth, the cursor is sent to -1000 and the popup uses the last
						// on-screen y saved above.
						if (self1.hitStep < 4) {
							self1.cursorY = self1.laneData[self1.targetLane][yIndex] + baseY + self1.stepHeight * self1.hitStep;
						} else {
							self1.cursorY = -1000;
						}
						self1.fireSprite.setIndex(25, 0, false);
						if (self1.hitStep < 4) {
							self1.subPhase = 0;
						} else {
							self1.hitStep = 0;
							self1.phase = 0;
							GameEngine.addMark(self1.cursorX, savedY, 2);
							self1.laneData[self1.targetLane][doneIndex] = 1;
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
			return GameEngine.STAY;
		}
		return GameEngine.STAY;
	}

	public final void release() {
		GameUtil.releaseLayer(46, 0);
		GameUtil.releaseLayer(46, 1);
		GameUtil.releaseLayer(46, 2);
		GameUtil.releaseLayer(46, 3);
		GameUtil.releaseLayer(46, 4);
		GameUtil.releaseLayer(46, 5);
		DefenseScreen self = this;
		for (int i = 0; i < self.projectiles.length; i++) {
			self.projectiles[i] = null;
		}
		GameEngine.releaseMarks();
		for (int i = 0; i < laneData.length; i++) {
			laneData[i] = null;
		}
		for (int i = 0; i < laneKinds.length; i++) {
			laneKinds[i] = null;
		}
		for (int i = 0; i < laneSegments.length; i++) {
			for (int j = 0; j < laneSegments[i].length; j++) {
				laneSegments[i][j] = null;
			}
		}
		for (int i = 0; i < laneExtras.length; i++) {
			laneExtras[i] = null;
		}
		effects.dispose();
	}

	public final void setSoundLevel(int level) {
		GameUtil.setSoundLevel(level);
	}

	private void resetLane(int lane) {
		randomizeDelay(lane);
		laneData[lane][0] = 90 + lane * 30;
		laneData[lane][yIndex] = 170;
		laneData[lane][stateIndex] = 3;
		laneData[lane][timerIndex] = GameUtil.random(30, 70);
		laneData[lane][stageIndex] = 0;
		laneData[lane][markedIndex] = 0;
		laneData[lane][phaseIndex] = 0;
		// ~0 is -1, which keeps the blink and done checks false until they are set.
		laneData[lane][blinkIndex] = ~0;
		laneData[lane][doneIndex] = ~0;
		if (lane % 2 == 0) {
			laneData[lane][sideIndex] = 0;
		} else {
			laneData[lane][sideIndex] = 1;
		}
		for (int j = 0; j < laneKinds[lane].length; j++) {
			if (j != laneKinds[lane].length - 1) {
				// Per-slot tile choice for the left side; the last slot is always tile 11.
				// Right-side lanes use the next index for every present tile.
				switch (GameScene.laneSlots[j]) {
				case 5:
					laneKinds[lane][j] = 1;
					break;
				case 9:
					laneKinds[lane][j] = 9;
					break;
				case 13:
					laneKinds[lane][j] = 5;
					break;
				case 17:
					laneKinds[lane][j] = 7;
					break;
				case 21:
					laneKinds[lane][j] = 3;
					break;
				default:
					laneKinds[lane][j] = -1;
					break;
				}
			} else {
				laneKinds[lane][j] = 11;
			}
			if (laneData[lane][sideIndex] != 0 && laneKinds[lane][j] != -1) {
				laneKinds[lane][j] = laneKinds[lane][j] + 1;
			}
		}
		for (int j = 0; j < laneSegments[lane].length; j++) {
			if (laneSegments[lane][j] == null) {
				laneSegments[lane][j] = new TileLayer();
			}
			laneSegments[lane][j].setLayerVariant(46, laneData[lane][phaseIndex]);
			laneSegments[lane][j].setIndex(laneKinds[lane][j], 0, false);
		}
	}

	private void setLaneSpeed(int lane, int speed) {
		for (int k = 0; k < laneSegments[lane].length; k++) {
			// The top segment keeps its layer variant, so only the lower pieces change speed art.
			if (laneSegments[lane] != null && k != laneKinds[lane].length - 1) {
				laneSegments[lane][k].setLayerVariant(46, speed);
			}
		}
	}

	private int signalSize(int lane) {
		switch (laneData[lane][kindIndex]) {
		case 0:
			return 13;
		case 2:
		case 3:
			return 17;
		case 4:
		case 5:
			return 21;
		default:
			return 1;
		}
	}

	private void randomizeDelay(int lane) {
		laneData[lane][delayIndex] = GameUtil.random(10, 20);
	}

	private int convertKind(int lane) {
		switch (laneData[lane][stageIndex]) {
		case 0:
			return 0;
		case 1:
		case 2:
			return 2;
		case 3:
			return 3;
		default:
			return 0;
		}
	}

	private void spawnProjectile(int x, int y) {
		// If all four projectiles are active, the shot is dropped without any sign.
		for (int k = 0; k < projectiles.length; k++) {
			if (!projectileActive[k]) {
				projectiles[k].setTranslation(x, y);
				projectileActive[k] = true;
				projectiles[k].setIndex(32, 0, false);
				return;
			}
		}
	}

	/**
	 * Starts at 100, takes 20 off per fail, takes 10, 15 or 20 (by difficulty) off per release
	 * short of quota, and adds 5 per bonus. For example, at difficulty 3 with 1 fail and 3 of 5
	 * released: 100 - 20 - 30 = 50.
	 */
	private static int computeScore() {
		int score = 100;
		int dk = 0;
		switch (GameEngine.getLevel()) {
		case 1:
			score -= failCount * 20;
			dk = quota - releasedCount;
			if (dk > 0) {
				score -= dk * 10;
			}
			score += bonusCount * 5;
			break;
		case 2:
			score -= failCount * 20;
			dk = quota - releasedCount;
			if (dk > 0) {
				score -= dk * 10;
			}
			score += bonusCount * 5;
			break;
		case 3:
			score -= failCount * 20;
			dk = quota - releasedCount;
			if (dk > 0) {
				score -= dk * 15;
			}
			score += bonusCount * 5;
			break;
		case 4:
			score -= failCount * 20;
			dk = quota - releasedCount;
			if (dk > 0) {
				score -= dk * 15;
			}
			score += bonusCount * 5;
			break;
		case 5:
			score -= failCount * 20;
			dk = quota - releasedCount;
			if (dk > 0) {
				score -= dk * 20;
			}
			score += bonusCount * 5;
			break;
		default:
			break;
		}
		return GameEngine.clampScore(score);
	}
}
