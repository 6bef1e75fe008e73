/*
 * Runs one timed minigame round on top of GameEngine. initGame picks a layout table, particle pool
 * size and slowMotionSpeed range from the level, and builds three tile layers. In update, phase 0
 * waits until 2000 ms have elapsed, then picks a not-yet-used {A, B} entry, sizes and launches one
 * particle block and enters phase 1. Phase 1 reacts to key 16 by splitting the block, adding a
 * mark and incrementing hitCount, and then passes through phase 2 back to phase 0. paint draws the
 * layers, the particles in phase 1 and a bar whose steps it computes lazily, while update shrinks
 * and recolours that bar; at game over the score ranks the result.
 */
import javax.microedition.lcdui.Graphics;

public final class Settings extends GameEngine {
    /**
     * Size of one grid unit in pixels: a layout pair {A, B} becomes a block (B+1)*cellWidth wide
     * and (A+1)*cellHeight tall.
     */
    public static int cellWidth = 7;
    public static int cellHeight = 5;
    public static int tileSkewX = 4;
    /**
     * Evaluated once at class load from tileSkewX's initial value, so it is -4 and does not
     * follow later changes to tileSkewX.
     */
    public static int tileSkewY = -(tileSkewX);
    /**
     * Set true at every launch in phase 0; nothing in this class clears it.
     */
    public static boolean awardPending = false;
    /**
     * 0 waits and launches a block, 1 plays it, 2 returns to 0 on the next update.
     */
    private static int phase = 0;
    public static int markX = 82;
    public static int markY = 198;
    public static int rowCount = 3;
    public static int slowMotionSpeed = 0;
    /**
     * Level 1 draws slowMotionSpeed between lowestBound and lowBound, levels 2 and 3 between
     * lowBound and midBound, and levels 4 and 5 between midBound and highBound, so the ranges
     * share their endpoints.
     */
    private static int lowestBound = -10240;
    private static int lowBound = -8192;
    private static int midBound = 2048;
    private static int highBound = 8192;
    private TileLayer menuLayer;
    private TileLayer overlayLayer;
    private TileLayer bonusLayer;
    private int frameCount;
    private int barWidth;
    private int barShrinkStep;
    private int barRestoreStep;

    private int startRed;
    private int startGreen;
    private int startBlue;
    private int endRed;
    private int endGreen;
    private int flashRed;
    private int flashGreen;
    private int flashBlue;
    private int fullBarWidth;
    public static boolean barInitialized = false;

    /**
     * Each pair is {A, B}. A becomes rowCount and Particle.startCountA, and B becomes
     * Particle.startCountB.
     */
    private static int[][] layoutEasy = {
        {0, 1}, {1, 0}, {0, 2}, {2, 0}, {1, 1}, {2, 1}
    };
    private static int[][] layoutMedium = {
        {0, 3}, {3, 0}, {1, 2}, {2, 1}, {1, 3}
    };
    private static int[][] layoutHard = {
        {3, 1}, {2, 2}, {3, 2}, {2, 3}, {3, 3}
    };

    private static int[][] currentLayout;
    /**
     * One flag per currentLayout entry, 1 once that entry has been launched in the current cycle.
     */
    private static int[] usedCells;
    /**
     * Each increment takes 15 points off computeScore.
     */
    private static int hitCount = 0;
    public static int penaltyCount = 0;

    {
        // Start colour of the bonus bar and the red and green it moves toward; blue has no end
        // value and keeps startBlue.
        startRed = 0x24;
        startGreen = 0xEF;
        startBlue = 0x15;
        endRed = 0xFF;
        endGreen = 0x42;
    }

    public final boolean initGame() {
        setGameId(11);
        phase = 0;
        hitCount = 0;
        penaltyCount = 0;
        // Levels 2 and 3, and 4 and 5, share a table and speed range and differ only in pool size;
        // only levels 1 to 5 set these statics.
        switch (getLevel()) {
            case 1:
                currentLayout = layoutEasy;
                Particle.poolSize = 100;
                slowMotionSpeed = GameUtil.random(lowestBound, lowBound);
                break;
            case 2:
                currentLayout = layoutMedium;
                Particle.poolSize = 80;
                slowMotionSpeed = GameUtil.random(lowBound, midBound);
                break;
            case 3:
                currentLayout = layoutMedium;
                Particle.poolSize = 60;
                slowMotionSpeed = GameUtil.random(lowBound, midBound);
                break;
            case 4:
                currentLayout = layoutHard;
                Particle.poolSize = 35;
                slowMotionSpeed = GameUtil.random(midBound, highBound);
                break;
            case 5:
                currentLayout = layoutHard;
                Particle.poolSize = 32;
                slowMotionSpeed = GameUtil.random(midBound, highBound);
                break;
        }
        // Sized from the table just chosen so each flag index matches a layout entry.
        usedCells = new int[currentLayout.length];
        resetTimers();
        GameUtil.initAnimations(Particle.poolSize);
        Particle.clearBonus();
        menuLayer = new TileLayer();
        menuLayer.setLayerVariant(55, 0);
        overlayLayer = new TileLayer();
        overlayLayer.setLayerVariant(55, 0);
        overlayLayer.setIndex(2, 0, true);
        bonusLayer = new TileLayer();
        bonusLayer.setLayerVariant(55, 0);
        bonusLayer.setIndex(12, 0, true);
        // Index 0x10 must be selected before resetBounds so the bounds read next belong to the
        // same index that paint draws at the bar's end.
        menuLayer.setIndex(0x10, 0, true);
        menuLayer.resetBounds();
        // Bar width in whole pixels: the span of TileLayer.bounds minus 8.
        fullBarWidth = TileLayer.bounds[2] - TileLayer.bounds[0] - 8;
        GameUtil.loadSound(55, GameUtil.soundData);
        return true;
    }

    public final int update(int deltaTime) {
        int i;
        tick(deltaTime);
        updateMarks();
        GameUtil.clearKeys();
        GameUtil.updateAnimations(deltaTime);
        overlayLayer.update(deltaTime);
        bonusLayer.update(deltaTime);
        Particle.update();
        if (isRunning()) {
            switch (phase) {
                case 0:
                    if (getElapsedTime() >= 2000) {
                        int freeCells = 0;
                        for (i = 0; i < usedCells.length; i++) {
                            if (usedCells[i] == 0) {
                                freeCells++;
                            }
                        }
                        // When every entry has been used, all flags are cleared, so the retry loop
                        // below always has a free entry and terminates.
                        if (freeCells == 0) {
                            for (i = 0; i < usedCells.length; i++) {
                                usedCells[i] = 0;
                            }
                        }
                        int selectedCell;
                        // Retries random picks until it hits an entry not yet launched in this
                        // cycle.
                        do {
                            selectedCell = GameUtil.random(0, currentLayout.length);
                        } while (usedCells[selectedCell] != 0);
                        usedCells[selectedCell] = 1;
                        rowCount = currentLayout[selectedCell][0];
                        Particle.startCountA = currentLayout[selectedCell][0];
                        Particle.startCountB = currentLayout[selectedCell][1];
                        // For {2, 1}: blockWidth = (1+1)*7 = 14 and blockHeight = (2+1)*5 = 15.
                        Particle.blockWidth = (Particle.startCountB + 1) * cellWidth;
                        Particle.blockHeight = (Particle.startCountA + 1) * cellHeight;
                        Particle.initPool();
                        // Positions and velocities use 10 fractional bits, matching posX >> 10
                        // below: x 0x3B800 is 238, and -(5 << 10) = -5120 is -5.0.
                        Particle.acquire().init(0x3B800, Particle.limitY, Particle.blockWidth, Particle.blockHeight,
                                -(5 << 10), -(18 << 10), 1 << 10, Particle.startCountA, Particle.startCountB, 0, 0);
                        Particle.resetCountdown();
                        GameUtil.playCue();
                        Particle.blinkPhase = true;
                        // Makes the next paint with the bonus active recompute the bar's width,
                        // colour and steps for this block.
                        barInitialized = false;
                        Particle.finished = true;
                        // Counts the updates allowed after the block splits; from 20,
                        // --blinkCounter first drops below 0 on the 21st update with countdown
                        // above 0.
                        Particle.blinkCounter = 20;
                        phase = 1;
                        awardPending = true;
                        // Draws a fresh slowMotionSpeed for the next round from the same level
                        // range initGame used.
                        switch (getLevel()) {
                            case 1:
                                slowMotionSpeed = GameUtil.random(lowestBound, lowBound);
                                break;
                            case 2:
                                slowMotionSpeed = GameUtil.random(lowBound, midBound);
                                break;
                            case 3:
                                slowMotionSpeed = GameUtil.random(lowBound, midBound);
                                break;
                            case 4:
                                slowMotionSpeed = GameUtil.random(midBound, highBound);
                                break;
                            case 5:
                                slowMotionSpeed = GameUtil.random(midBound, highBound);
                                break;
                        }
                    }
                    break;
                case 1:
                    if (!hasResult()) {
                        // With the bonus active, each update that sees key 16 held only splits
                        // once more; the full split below runs only when bonusActive is false.
                        if (Particle.finished && Particle.bonusActive && GameUtil.isKeyHeld(16)) {
                            Particle.split();
                            GameUtil.playCue();
                        } else if (!Particle.finished || !GameUtil.isKeyHeld(16) || Particle.countdown <= 0) {
                            if (!Particle.finished && Particle.countdown > 0) {
                                if (--Particle.blinkCounter < 0) {
                                    phase = 2;
                                }
                            }
                        } else {
                            // Marks the centre of the first live particle: posX 0x3B800 and width
                            // 14 give 238 + 7 = 245.
                            for (i = 0; i < Particle.pool.length; i++) {
                                if (Particle.pool[i] != null && Particle.pool[i].alive) {
                                    addMark((Particle.pool[i].posX >> 10) + Particle.pool[i].width / 2,
                                            (Particle.pool[i].posY >> 10) + Particle.pool[i].height / 2, 1);
                                    break;
                                }
                            }
                            // Splits once per grid cell, (A+1)*(B+1) times, e.g. 3*2 = 6 for {2,
                            // 1}.
                            for (i = 0; i < (Particle.startCountA + 1) * (Particle.startCountB + 1); i++) {
                                Particle.split();
                            }
                            Particle.randomizeFrame();
                            Particle.finished = false;
                            Particle.bonusActive = false;
                            hitCount++;
                        }
                        // Checked after any split, so a block that is fully gone ends the round
                        // early.
                        if (Particle.isAllGone()) {
                            phase = 2;
                        }
                    }
                    if (barInitialized) {
                        if (!hasResult()) {
                            // barShrinkStep is the full width divided by countdownStart, so the
                            // bar reaches zero after about countdownStart updates.
                            barWidth -= barShrinkStep;
                            // Red climbs first; once it passes endRed the surplus comes off green,
                            // and green then falls until it reaches endGreen. With a step of 4,
                            // red goes 36 to 256 in 55 steps, so green loses 1 and red is held at
                            // 255.
                            if (flashRed < endRed) {
                                flashRed += barRestoreStep;
                                if (flashRed > endRed) {
                                    flashGreen -= flashRed - endRed;
                                    flashRed = endRed;
                                }
                            } else if (flashGreen > endGreen) {
                                flashGreen -= barRestoreStep;
                                if (flashGreen < endGreen) {
                                    flashGreen = endGreen;
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    // Phase 2 lasts a single update before the next wait in phase 0.
                    phase = 0;
                    break;
            }
            if (isGameOver()) {
                if (!hasResult()) {
                    // Done once, since hasResult() then stays true.
                    setResult(rankForScore(computeScore()));
                }
                // Parsed as (isResultReady() && key held) || isSkipRequested().
                if (isResultReady() && GameUtil.isKeyHeld(16) || isSkipRequested()) {
                    return nextState(finish(true));
                }
                return STAY;
            }
        }
        // Returned while the round continues or when the engine is not running.
        return 0;
    }

    public final void paint(Graphics graphics) {
        frameCount++;
        menuLayer.setTranslation(0, 0);
        menuLayer.setIndex(0, 0, false);
        menuLayer.paint(graphics);
        if (!hasResult() && Particle.bonusActive) {
            menuLayer.setIndex(1, 0, false);
            menuLayer.paint(graphics);
        }
        menuLayer.setTranslation(0, 0);
        menuLayer.setIndex(3, 0, false);
        menuLayer.paint(graphics);
        overlayLayer.setTranslation(0, 0);
        overlayLayer.paint(graphics);
        switch (phase) {
            case 1:
                if (!hasResult()) {
                    GameUtil.drawSlowMotion(graphics);
                }
                // Particles are drawn only in phase 1.
                Particle.drawAll(graphics, menuLayer);
                break;
        }
        GameUtil.drawAnimations(graphics);
        // Index 3 and the overlay are drawn again so they sit above the particles and animations.
        menuLayer.setTranslation(0, 0);
        menuLayer.setIndex(3, 0, false);
        menuLayer.paint(graphics);
        overlayLayer.setTranslation(0, 0);
        overlayLayer.paint(graphics);
        if (!hasResult() && Particle.bonusActive) {
            int barX = 12;
            int barY = 15;
            bonusLayer.setTranslation(0xC6, 0x9D);
            bonusLayer.paint(graphics);
            // Runs once per launch, because update resets barInitialized in phase 0.
            if (!barInitialized) {
                flashRed = startRed;
                flashGreen = startGreen;
                flashBlue = startBlue;
                barInitialized = true;
                // bar width is kept in fixed point with 10 fractional bits
                barShrinkStep = (fullBarWidth << 10) / Particle.countdownStart;
                // Total colour distance over the countdown: 21 + 173 + 219 = 413, divided by
                // countdownStart.
                barRestoreStep = (Math.abs(0 - startBlue) + Math.abs(endGreen - startGreen) + Math.abs(endRed - startRed)) / Particle.countdownStart;
                barWidth = fullBarWidth << 10;
            }
            if (barInitialized) {
                graphics.setColor(flashRed, flashGreen, flashBlue);
                graphics.fillRect(barX, barY, barWidth >> 10, 10);
                // Places index 0x10 at half the bar's 10-pixel height.
                menuLayer.setTranslation(barX, barY + 5);
                menuLayer.setIndex(0x10, 0, false);
                menuLayer.paint(graphics);
            }
        }
        paintMarks(graphics);
        drawOverlay(graphics);
    }

    /**
     * The layers are null afterwards, so initGame must run again before update or paint.
     */
    public final void release() {
        releaseMarks();
        GameUtil.releaseLayer(55, 0);
        Particle.clearPool();
        GameUtil.clearAnimations();
        GameUtil.endSlowMotion();
        menuLayer = null;
        overlayLayer = null;
        bonusLayer = null;
    }

    public final void setSoundLevel(int category) {
        GameUtil.setSoundLevel(category);
    }

    private static int computeScore() {
        // Two hits and one penalty give 100 - 30 - 25 = 45 before clampScore.
        int result = 100 - hitCount * 15 - penaltyCount * 25;
        return clampScore(result);
    }
}
