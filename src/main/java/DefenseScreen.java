/*
 * Runs a three-lane timing mini-game: each lane cycles through numbered states in a per-lane int
 * row, and pressing that lane's key during its ready window advances the lane's stage until it is
 * released. A missed window starts an escalation that ends with the lane dropping away as a
 * failure. Alongside the lanes, a cursor picks one eligible lane at a time and fires four shots
 * down it, and finishing all four marks that lane for a bonus. initGame must run before update and
 * paint, because it builds the lanes and reads the shared TileLayer.bounds that later layout
 * depends on. computeScore turns the static counters into the final result.
 */
import javax.microedition.lcdui.Graphics;

public final class DefenseScreen extends GameEngine {

	private TileLayer backdrop;
	private int frameCount;
	/**
	 * Column indices into each laneData row; column 0 holds the lane's x position and has no named
	 * index.
	 */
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
	/**
	 * Ready-window length in frames; initGame sets it from the level: 90 for levels 1 and 2,
	 * (90/3)<<1 = 60 for levels 3 and 4, and 90/3 = 30 for level 5.
	 */
	private static int maxWait = 60;
	private static int escapedCount;
	private static int laneHeight;
	private static int laneWidth;
	private static int baseY;
	private static int hitCount;
	/**
	 * One row per lane, indexed by the column constants above; laneData.length also sizes the
	 * candidate list.
	 */
	private int[][] laneData = new int[3][columnCount];
	/**
	 * Tile index for each of a lane's six segments; -1 marks an empty segment, which the side flip
	 * in state 2 skips.
	 */
	private int[][] laneKinds = new int[3][6];

	private TileLayer[][] laneSegments = new TileLayer[3][6];
	/**
	 * Per-lane extra sprite, painted and animated only while its lane is in state 4.
	 */
	private TileLayer[] laneExtras = new TileLayer[3];
	private TileLayer warningSprite;
	private TileLayer aimSprite;
	private TileLayer fireSprite;
	private EffectPool effects;
	/**
	 * Height of the extra sprites, read from TileLayer.bounds after resetBounds; paint uses it to
	 * place the extra at the lane's y plus twice this value.
	 */
	private int spriteHeight;
	private int cursorX = 100;
	private int cursorY = 150;
	private int angle = 0;
	private int angleStep = 10;
	/**
	 * Cursor phase: 0 waits turnTimer frames before picking a lane, and 1 aims and fires at
	 * targetLane, with subPhase tracking the step.
	 */
	private int phase;
	private int subPhase;
	private int turnTimer;
	private int[] candidates = new int[laneData.length];
	private int candidateCount;
	private int targetLane;
	/**
	 * Number of finished shots on the current target; 0 means the player still has to fire, 1 to 3
	 * fire on their own, and 4 completes the lane.
	 */
	private int hitStep;
	private int shotTimer = 40;
	private int stepHeight = 27;
	private int baseLineY = 215;
	/**
	 * Fixed pool of four shot sprites; a slot is reused once its animation reports done.
	 */
	private TileLayer[] projectiles = new TileLayer[4];
	private boolean[] projectileActive = new boolean[4];

	/**
	 * Result counters read by computeScore: misses and final escalations, lanes fully released,
	 * and released lanes the cursor also completed.
	 */
	private static int failCount;
	private static int releasedCount;
	private static int bonusCount;
	/**
	 * Number of releases expected for the level; each one short lowers the score.
	 */
	private static int quota;

	public final boolean initGame() {
		failCount = 0;
		bonusCount = 0;
		hitCount = 0;
		frameCount = 0;
		// The game id and timer reset run before the level is read and the counters are cleared.
		GameEngine.setGameId(4);
		GameEngine.resetTimers();
		bonusCount = 0;
		failCount = 0;
		releasedCount = 0;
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
		escapedCount = 0;
		// resetLane creates the segment layers, so it must run before laneSegments[0] is measured
		// below.
		for (int i = 0; i < laneData.length; i++) {
			resetLane(i);
		}
		for (int i = 0; i < laneExtras.length; i++) {
			laneExtras[i] = new TileLayer();
			laneExtras[i].setLayerVariant(46, 4);
			laneExtras[i].setIndex(i + 27, 0, true);
			// resetBounds fills the static TileLayer.bounds array, and the next line reads it; the
			// value left is that of the last extra.
			laneExtras[i].resetBounds();
			spriteHeight = TileLayer.bounds[3] - TileLayer.bounds[1] + 1;
		}
		// Measuring the last segment of lane 0 fixes laneWidth, laneHeight and baseY for all
		// lanes, so this must follow the lane resets.
		laneSegments[0][laneSegments[0].length - 1].resetBounds();
		laneWidth = TileLayer.bounds[2] - TileLayer.bounds[0] + 1;
		laneHeight = TileLayer.bounds[3] - TileLayer.bounds[1] + 1;
		baseY = TileLayer.bounds[1];
		phase = 0;
		turnTimer = 60;
		aimSprite = new TileLayer();
		aimSprite.setLayerVariant(46, 0);
		aimSprite.setIndex(26, 0, true);
		fireSprite = new TileLayer();
		fireSprite.setLayerVariant(46, 0);
		for (int i = 0; i < projectiles.length; i++) {
			projectiles[i] = new TileLayer();
			projectiles[i].setLayerVariant(46, 0);
			projectileActive[i] = false;
		}
		GameUtil.clearKeys();
		TileLayer unused = new TileLayer();
		GameUtil.initParticles(46, 0, 130);
		return true;
	}

	public final void paint(Graphics g) {
		backdrop.paint(g);
		int rowY = 0;
		for (int lane = 0; lane < laneSegments.length; lane++) {
			// Segments are drawn from last to first: the last sits at the lane's y, and the others
			// stack from rowY = y + 15 + baseY in steps of 20 pixels.
			for (int seg = laneSegments[lane].length - 1; seg >= 0; seg--) {
				if (seg == laneSegments[lane].length - 1) {
					laneSegments[lane][seg].setTranslation(laneData[lane][0], laneData[lane][yIndex]);
					rowY = laneData[lane][yIndex] + 15 + baseY;
				} else {
					laneSegments[lane][seg].setTranslation(laneData[lane][0], rowY + seg * 20);
				}
				laneSegments[lane][seg].paint(g);
			}
			if (laneData[lane][stateIndex] == 4) {
				int ty = laneData[lane][yIndex] + (spriteHeight << 1);
				laneExtras[lane].setTranslation(laneData[lane][0], ty);
				laneExtras[lane].paint(g);
			}
		}
		for (int i = 0; i < laneData.length; i++) {
			// The blink counter is decremented here, once per painted frame. It starts at 12 when
			// a lane enters state 5, and the warning shows while the old value is positive and the
			// new value mod 6 is at most 3, so it blinks on and off for 12 frames.
			if (laneData[i][blinkIndex]-- > 0 && laneData[i][blinkIndex] % 6 <= 3 && laneData[i][stateIndex] == 5) {
				int topY = 185 + baseY + laneHeight / 2 - 20;
				warningSprite.setTranslation(laneData[i][0], topY);
				warningSprite.paint(g);
				topY = 185 + baseY + laneHeight / 2 - 60;
				warningSprite.setTranslation(laneData[i][0], topY);
				warningSprite.paint(g);
			}
		}
		GameUtil.drawParticles(g);
		if (!GameEngine.isGameOver()) {
			for (int i = 0; i < projectiles.length; i++) {
				if (projectileActive[i]) {
					projectiles[i].paint(g);
				}
			}
			switch (phase) {
			case 1:
				if (subPhase > 0) {
					fireSprite.setTranslation(cursorX, cursorY);
					fireSprite.paint(g);
					if (hitStep <= 0) {
						aimSprite.setTranslation(cursorX, cursorY);
						aimSprite.paint(g);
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
				// The score is computed and ranked only once; later frames just wait.
				if (!GameEngine.hasResult()) {
					finalScore = computeScore();
					GameEngine.setResult(GameEngine.rankForScore(finalScore));
				}
				// After game over the screen stays until the result is ready and key 16 is
				// pressed, or a skip is requested.
				if (!GameEngine.isResultReady() || !GameUtil.isKeyPressed(16)) {
					if (!GameEngine.isSkipRequested()) {
						return GameEngine.STAY;
					}
				}
				return GameEngine.nextState(GameEngine.finish(true));
			}
			backdrop.update(delta);
			int laneKey = 0;
			for (int lane = 0; lane < laneData.length; lane++) {
				// Lanes in states 2 to 6 emit a particle every 10 to 19 frames, at the lane x with
				// a random height offset and direction; the size grows with the state and, in
				// state 5, with the escalation kind.
				if (laneData[lane][stateIndex] == 2 || laneData[lane][stateIndex] == 3 || laneData[lane][stateIndex] == 4 || laneData[lane][stateIndex] == 5 || laneData[lane][stateIndex] == 6) {
					if (--laneData[lane][delayIndex] < 0) {
						int jitter = GameUtil.random(0, laneHeight / 3);
						int dirX;
						if (GameUtil.random(0, 2) == 0) {
							dirX = -10;
						} else {
							dirX = 10;
						}
						int size;
						switch (laneData[lane][stateIndex]) {
						case 3:
							size = 13;
							break;
						case 4:
							size = 17;
							break;
						case 5:
							size = signalSize(lane);
							break;
						default:
							size = 13;
							break;
						}
						GameUtil.spawnParticle(laneData[lane][0], 160 - jitter, 90, -5, dirX, size);
						randomizeDelay(lane);
					}
				}
				switch (laneData[lane][stateIndex]) {
				case 0:
					// State 0 rises 15 pixels a frame back to y 170, then waits in state 3.
					laneData[lane][yIndex] -= 15;
					if (laneData[lane][yIndex] < 170) {
						laneData[lane][yIndex] = 170;
						laneData[lane][timerIndex] = GameUtil.random(30, 70);
						laneData[lane][stateIndex] = 3;
					}
					continue;
				case 1:
					// State 1 falls 15 pixels a frame; once off screen the lane counts as escaped,
					// is rebuilt, and re-enters from just below the screen in state 0.
					laneData[lane][yIndex] += 15;
					if (laneData[lane][yIndex] + baseY > GameUtil.screenHeight) {
						escapedCount++;
						resetLane(lane);
						laneData[lane][yIndex] = GameUtil.screenHeight - baseY + 10;
						laneData[lane][stateIndex] = 0;
					}
					continue;
				case 2:
					for (int seg = laneSegments[lane].length - 1; seg >= 0; seg--) {
						laneSegments[lane][seg].update(delta);
					}
					// When the last segment's animation ends, the lane waits again, every
					// non-empty segment's tile index moves by one toward the other side, and the
					// side flag toggles; stages 1 and 3 also switch the segments' layer variant.
					if (laneSegments[lane][laneSegments[lane].length - 1].isAnimationDone()) {
						laneData[lane][stateIndex] = 3;
						laneData[lane][timerIndex] = GameUtil.random(30, 70);
						int seg = 0;
						while (seg < laneSegments[lane].length) {
							if (laneSegments[lane][seg].index != -1) {
								if (laneData[lane][sideIndex] == 0) {
									laneSegments[lane][seg].setIndex(laneSegments[lane][seg].index + 1, 0, false);
								} else {
									laneSegments[lane][seg].setIndex(laneSegments[lane][seg].index - 1, 0, false);
								}
							}
							seg++;
						}
						if (laneData[lane][sideIndex] == 0) {
							laneData[lane][sideIndex] = 1;
						} else {
							laneData[lane][sideIndex] = 0;
						}
						switch (laneData[lane][stageIndex]) {
						case 1:
							setLaneSpeed(lane, 2);
							break;
						case 3:
							setLaneSpeed(lane, 3);
							break;
						default:
							break;
						}
					}
					continue;
				case 3:
					// State 3 is a random 30 to 69 frame pause before the ready window opens for
					// maxWait frames.
					laneData[lane][timerIndex]--;
					if (laneData[lane][timerIndex] < 0) {
						laneData[lane][timerIndex] = maxWait;
						laneData[lane][stateIndex] = 4;
					}
					continue;
				case 4:
					laneData[lane][timerIndex]--;
					laneExtras[lane].update(delta);
					// Missing the window counts one failure and starts escalation, with the first
					// kind taken from the stage reached.
					if (laneData[lane][timerIndex] < 0) {
						laneData[lane][stateIndex] = 5;
						laneData[lane][flagIndex] = 1;
						laneData[lane][timerIndex] = 4;
						laneData[lane][blinkIndex] = 12;
						laneData[lane][kindIndex] = convertKind(lane);
						failCount++;
						continue;
					}
					switch (lane) {
					case 0:
						laneKey = 8192;
						break;
					case 1:
						laneKey = 4096;
						break;
					case 2:
						laneKey = 2048;
						break;
					default:
						break;
					}
					// Each lane has its own key code (8192, 4096, 2048 for lanes 0 to 2). A press
					// clears all keys and raises the stage, and the fourth success (stage above 3)
					// sends the lane to state 6 instead of another animation.
					if (GameUtil.isKeyPressed(laneKey)) {
						GameUtil.clearKeys();
						laneData[lane][timerIndex] = GameUtil.random(30, 70);
						laneData[lane][stageIndex]++;
						if (laneData[lane][stageIndex] > 3) {
							laneData[lane][stateIndex] = 6;
							laneData[lane][flagIndex] = 0;
							laneData[lane][timerIndex] = 10;
						} else {
							laneData[lane][stateIndex] = 2;
						}
						laneExtras[lane].setAnimation(0);
					}
					continue;
				case 5:
					// Every 5 frames the escalation steps kind 0, 2, 3, 4, 5, changing the
					// segments' variant each time; at kind 5 the lane falls away and counts a
					// second failure. Any other kind just restarts the 4-frame timer.
					laneData[lane][timerIndex]--;
					if (laneData[lane][timerIndex] < 0) {
						boolean advanced;
						switch (laneData[lane][kindIndex]) {
						case 0:
							setLaneSpeed(lane, 2);
							laneData[lane][kindIndex] = 2;
							advanced = true;
							break;
						case 2:
							setLaneSpeed(lane, 3);
							laneData[lane][kindIndex] = 3;
							advanced = true;
							break;
						case 3:
							setLaneSpeed(lane, 4);
							laneData[lane][kindIndex] = 4;
							advanced = true;
							break;
						case 4:
							setLaneSpeed(lane, 5);
							laneData[lane][kindIndex] = 5;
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
							laneData[lane][stateIndex] = 1;
							failCount++;
						} else {
							laneData[lane][timerIndex] = 4;
						}
					}
					continue;
				case 6:
					// A released lane rises to y 130 and spawns a sweep effect on each frame it
					// sits there, for 11 frames in all, then falls away as state 1.
					laneData[lane][yIndex] -= 15;
					if (laneData[lane][yIndex] < 130) {
						laneData[lane][yIndex] = 130;
						effects.spawnSweep(laneData[lane][0] - laneWidth / 2, 130 + baseY, laneWidth, laneHeight - 50, 10, 5, 10, true);
					}
					laneData[lane][timerIndex]--;
					if (laneData[lane][timerIndex] < 0) {
						// The bonus goes to a released lane that the cursor has also completed.
						if (laneData[lane][doneIndex] == 1) {
							bonusCount++;
						}
						releasedCount++;
						laneData[lane][stateIndex] = 1;
					}
					break;
				default:
					break;
				}
			}
			GameEngine.updateMarks();
			GameUtil.updateParticles();
			for (int proj = 0; proj < projectiles.length; proj++) {
				if (projectileActive[proj]) {
					// A finished shot is freed before its update, so its slot can be reused on the
					// next spawn.
					if (projectiles[proj].isAnimationDone()) {
						projectileActive[proj] = false;
					}
					projectiles[proj].update(delta);
				}
			}
			switch (phase) {
			case 0:
				if (--turnTimer < 0) {
					turnTimer = 60;
					candidateCount = 0;
					for (int k = 0; k < laneData.length; k++) {
						// Only lanes not yet picked since their last reset, and not escalating,
						// rising or falling, can be targeted; if none qualify, the timer restarts
						// and the cursor waits another 60 frames.
						if (laneData[k][markedIndex] == 0 && laneData[k][stateIndex] != 5 && laneData[k][stateIndex] != 0 && laneData[k][stateIndex] != 1) {
							candidates[candidateCount] = k;
							candidateCount++;
						}
					}
					if (candidateCount != 0) {
						int pickIdx = GameUtil.random(0, candidateCount);
						targetLane = candidates[pickIdx];
						laneData[targetLane][markedIndex] = 1;
						phase = 1;
						subPhase = 0;
						hitStep = 0;
					}
				}
				break;
			case 1:
				// If the target leaves a playable state the cursor returns to waiting, but the
				// subPhase step below still runs for this frame.
				if (laneData[targetLane][stateIndex] == 5 || laneData[targetLane][stateIndex] == 0 || laneData[targetLane][stateIndex] == 1 || laneData[targetLane][stateIndex] == 2) {
					turnTimer = 60;
					phase = 0;
				}
				switch (subPhase) {
				case 0:
					subPhase = 1;
					// Each aim starts at a random angle spinning 10 degrees a frame either way,
					// with 40 frames to fire before the cursor gives up on this lane.
					angle = GameUtil.random(0, 360);
					if (GameUtil.random(0, 2) == 0) {
						angleStep = 10;
					} else {
						angleStep = -10;
					}
					shotTimer = 40;
					cursorX = laneData[targetLane][0];
					// At hitStep 0 the cursor starts at a fixed height of 215; later steps keep
					// the lane-based y set after the previous hit.
					if (hitStep == 0) {
						cursorY = baseLineY;
					}
					fireSprite.setIndex(25, 0, false);
					break;
				case 1:
					// Only the first shot needs key 16; shots 2 to 4 fire as soon as the previous
					// animation ends.
					if (hitStep <= 0) {
						aimSprite.update(delta);
						angle += angleStep;
						shotTimer--;
						if (shotTimer < 0) {
							turnTimer = 60;
							phase = 0;
						}
					}
					if (hitStep > 0) {
						fireSprite.setIndex(25, 0, false);
						spawnProjectile(cursorX, cursorY);
						subPhase = 2;
						hitCount++;
						GameUtil.clearKeys();
						break;
					}
					if (GameUtil.isKeyPressed(16)) {
						fireSprite.setIndex(25, 0, false);
						spawnProjectile(cursorX, cursorY);
						subPhase = 2;
						hitCount++;
						GameUtil.clearKeys();
					}
					break;
				case 2:
					fireSprite.update(delta);
					int savedY = cursorY;
					if (fireSprite.isAnimationDone()) {
						// Each finished shot moves the cursor 27 pixels further down the lane from
						// its top. After the fourth, the cursor is moved off screen, a mark is
						// placed where that shot landed (savedY), and the lane is flagged done for
						// the bonus.
						hitStep++;
						if (hitStep < 4) {
							cursorY = laneData[targetLane][yIndex] + baseY + stepHeight * hitStep;
						} else {
							cursorY = -1000;
						}
						fireSprite.setIndex(25, 0, false);
						if (hitStep < 4) {
							subPhase = 0;
						} else {
							hitStep = 0;
							phase = 0;
							GameEngine.addMark(cursorX, savedY, 2);
							laneData[targetLane][doneIndex] = 1;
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
		// Frees layer variants 0 to 5 of set 46, then drops this screen's references to its lanes,
		// sprites and marks.
		GameUtil.releaseLayer(46, 0);
		GameUtil.releaseLayer(46, 1);
		GameUtil.releaseLayer(46, 2);
		GameUtil.releaseLayer(46, 3);
		GameUtil.releaseLayer(46, 4);
		GameUtil.releaseLayer(46, 5);
		for (int i = 0; i < projectiles.length; i++) {
			projectiles[i] = null;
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
		// Lanes sit at x 90, 120 and 150. Even lanes start on side 0 and odd lanes on side 1, and
		// the done and blink columns start at -1.
		laneData[lane][0] = 90 + lane * 30;
		laneData[lane][yIndex] = 170;
		laneData[lane][stateIndex] = 3;
		laneData[lane][timerIndex] = GameUtil.random(30, 70);
		laneData[lane][stageIndex] = 0;
		laneData[lane][markedIndex] = 0;
		laneData[lane][phaseIndex] = 0;
		laneData[lane][blinkIndex] = ~0;
		laneData[lane][doneIndex] = ~0;
		if (lane % 2 == 0) {
			laneData[lane][sideIndex] = 0;
		} else {
			laneData[lane][sideIndex] = 1;
		}
		for (int j = 0; j < laneKinds[lane].length; j++) {
			// The first five segments take their tile from GameScene.laneSlots (for example slot 5
			// gives 1), the last segment always uses 11, and side-1 lanes add one, so slot 5 there
			// gives 2.
			if (j != laneKinds[lane].length - 1) {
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
			// Segments are created once and reused, so a reset only changes their variant and
			// tile.
			if (laneSegments[lane][j] == null) {
				laneSegments[lane][j] = new TileLayer();
			}
			laneSegments[lane][j].setLayerVariant(46, laneData[lane][phaseIndex]);
			laneSegments[lane][j].setIndex(laneKinds[lane][j], 0, false);
		}
	}

	private void setLaneSpeed(int lane, int speed) {
		for (int k = 0; k < laneSegments[lane].length; k++) {
			// The last segment keeps its variant; only the others change.
			if (laneSegments[lane] != null && k != laneKinds[lane].length - 1) {
				laneSegments[lane][k].setLayerVariant(46, speed);
			}
		}
	}

	private int signalSize(int lane) {
		// Particle size for an escalating lane: 13 for kind 0, 17 for kinds 2 and 3, 21 for kinds
		// 4 and 5.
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
		// Maps the stage reached before a miss to the starting escalation kind: stages 1 and 2
		// start at kind 2, stage 3 at kind 3, and others at 0.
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
		// Uses the first idle slot; if all four are active, no shot is drawn.
		for (int k = 0; k < projectiles.length; k++) {
			if (!projectileActive[k]) {
				projectiles[k].setTranslation(x, y);
				projectileActive[k] = true;
				projectiles[k].setIndex(32, 0, false);
				return;
			}
		}
	}

	private static int computeScore() {
		// Starts at 100, loses 20 per failure and 10, 15 or 20 per missing release by level, and
		// gains 5 per bonus. For example, at level 1 with 1 failure, 2 of 4 releases and 1 bonus:
		// 100 - 20 - 20 + 5 = 65, before clamping.
		int score = 100;
		int shortfall = 0;
		switch (GameEngine.getLevel()) {
		case 1:
			score -= failCount * 20;
			shortfall = quota - releasedCount;
			if (shortfall > 0) {
				score -= shortfall * 10;
			}
			score += bonusCount * 5;
			break;
		case 2:
			score -= failCount * 20;
			shortfall = quota - releasedCount;
			if (shortfall > 0) {
				score -= shortfall * 10;
			}
			score += bonusCount * 5;
			break;
		case 3:
			score -= failCount * 20;
			shortfall = quota - releasedCount;
			if (shortfall > 0) {
				score -= shortfall * 15;
			}
			score += bonusCount * 5;
			break;
		case 4:
			score -= failCount * 20;
			shortfall = quota - releasedCount;
			if (shortfall > 0) {
				score -= shortfall * 15;
			}
			score += bonusCount * 5;
			break;
		case 5:
			score -= failCount * 20;
			shortfall = quota - releasedCount;
			if (shortfall > 0) {
				score -= shortfall * 20;
			}
			score += bonusCount * 5;
			break;
		default:
			break;
		}
		return GameEngine.clampScore(score);
	}
}
