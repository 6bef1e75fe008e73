/*
 * A timed key-press game screen: a figure slides in from the right, and a random number of
 * projectiles are released one per press of key 16. Pressing once more when none remain sends a
 * second piece falling and bouncing off to the left. initGame sets per-level limits and sprites.
 * update first runs phase 0 once to reset positions, then in phase 1 drives the subState machine
 * (0 to 6) and steps every active bulletTable row. paint draws the same shared positions, with a
 * layer order that depends on subState. At game over, computeScore turns missCount and the cue
 * count into a rank.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameEngine {
    /**
     * One layer reused for several frames per paint: each draw first sets a frame index and a
     * translation, so the order of those calls matters.
     */
    private TileLayer mainSprite;
    private TileLayer bonusSprite;
    private TileLayer effectSprite;
    private TileLayer hudSprite;

    /**
     * 0 until the first update resets positions, then 1 for the rest of the screen's life.
     */
    private int phase;

    /**
     * mainX/mainY and altX/altY move together, except in subState 4 where alt falls on its own.
     */
    private int mainX;
    private int mainY;
    private int altX;
    private int altY;

    /**
     * Taken from TileLayer.bounds right after resetBounds on frame 3 of mainSprite, so these sizes
     * describe that frame.
     */
    private int baseOffset;
    private int boundRight;
    private int boundBottom;
    private int startX;

    /**
     * Field initializers run in textual order, so baseRow copies startY as 90, panelX is 190 + 30
     * = 220 and panelY is 90 + 28 = 118.
     */
    private int startY = 90;
    private int minX = 0xBE;
    private int baseRow = startY;
    private int stepX = 0x14;
    private int jumpX = 0x1E;
    private int jumpY = 0x14;

    /**
     * Velocity of the falling alt piece in subState 4; only set when a press arrives with
     * pendingCount already 0.
     */
    private int dropVelX;
    private int dropVelY;

    /**
     * Counts down in subState 1 (from reloadTime) and in subState 2 after the last launch (from
     * 15).
     */
    private int timer;
    private int subState;

    /**
     * Starting motion for every launched row: x moves -6 per frame, y starts at 10 and grows by 2
     * each frame.
     */
    private int initVelX = -6;
    private int initVelY = 10;
    private int initAccel = 2;

    /**
     * Bounds passed to GameUtil.random for the leftward x jump given to a row when it is launched.
     */
    private int randMin = 50;
    private int randMax = 70;

    /**
     * Rows still waiting (state 0); equals the number of state-0 rows, since each launch is
     * followed by one decrement in subState 3.
     */
    private int pendingCount;

    /**
     * Row k of bulletTable is drawn with spriteList[bulletTable[k][8]]. Column 0 is 1 when active
     * and -1 when not. Column 1 is 0 while waiting, 1 in flight and 2 while the landing animation
     * plays.
     */
    private TileLayer[] spriteList = new TileLayer[6];

    // per entry: active, state, x, y, velX, velY, accelX, accelY, sprite index
    private int[][] bulletTable = new int[6][9];

    private final int panelX = minX + 0x1E;
    private final int panelY = baseRow + 28;

    /**
     * Incremented every update, including paused frames; paint uses it for the 6-frame blink.
     */
    private int frameCount;

    private int rangeLow;
    private int rangeHigh;
    private int missCount;
    private int expectedCues;
    private int reloadTime;

    /**
     * Only levels 1 to 5 set the limits; any other level keeps whatever values the fields already
     * hold. Returns false and leaves phase 0 so the next update does the positional reset.
     */
    public final boolean initGame() {
        missCount = 0;

        switch (GameEngine.getLevel()) {
            case 1:
                expectedCues = 3;
                rangeLow = 2;
                rangeHigh = 3;
                reloadTime = 30;
                break;
            case 2:
                expectedCues = 3;
                rangeLow = 2;
                rangeHigh = 4;
                reloadTime = 20;
                break;
            case 3:
                expectedCues = 4;
                rangeLow = 3;
                rangeHigh = 5;
                reloadTime = 20;
                break;
            case 4:
                expectedCues = 4;
                rangeLow = 3;
                rangeHigh = 5;
                reloadTime = 10;
                break;
            case 5:
                expectedCues = 5;
                rangeLow = 3;
                rangeHigh = 6;
                reloadTime = 5;
                break;
            default:
                break;
        }

        GameEngine.setGameId(9);

        mainSprite = new TileLayer();
        mainSprite.setLayerVariant(52, 1);
        mainSprite.setIndex(3, 0, false);
        mainSprite.resetBounds();

        // Negated so that adding it to the screen width lines the frame's bounds[0] edge up with
        // the right screen edge.
        baseOffset = -TileLayer.bounds[0];
        boundRight = TileLayer.bounds[2];
        boundBottom = TileLayer.bounds[3];

        bonusSprite = new TileLayer();
        bonusSprite.setLayerVariant(52, 1);
        bonusSprite.setIndex(12, 0, true);
        // The bonus layer stays fixed at the panel point; paint shows it only while launches
        // remain.
        bonusSprite.setTranslation(panelX, panelY);

        effectSprite = new TileLayer();
        effectSprite.setLayerVariant(52, 1);

        hudSprite = new TileLayer();
        hudSprite.setLayerVariant(52, 1);
        hudSprite.setIndex(11, 0, false);
        hudSprite.resetBounds();
        hudSprite.setTranslation(21, 50);

        GameUtil.clearKeys();

        phase = 0;
        return false;
    }

    /**
     * Puts both pieces off screen at the right. For example, a screen width of 240 with bounds[0]
     * of -10 gives startX 250.
     */
    private void resetPosition() {
        startX = GameUtil.screenWidth + baseOffset;
        mainX = startX;
        mainY = startY;
        altX = mainX;
        altY = startY;
    }

    /**
     * The background frame 0 is always drawn at the origin. The figure frames are drawn only in
     * phase 1, which falls to the default branch.
     */
    public final void paint(Graphics graphics) {
        mainSprite.setTranslation(0, 0);
        mainSprite.setIndex(0, 0, false);
        mainSprite.paint(graphics);

        switch (phase) {
            default:
                // During subState 1 the waiting rows are drawn between frames 3 and 2; otherwise
                // all rows go behind the figure.
                if (subState != 1) {
                    drawBullets(graphics);
                }

                mainSprite.setIndex(1, 0, false);
                mainSprite.setTranslation(mainX, mainY);
                mainSprite.paint(graphics);

                mainSprite.setIndex(3, 0, false);
                mainSprite.setTranslation(altX, altY);
                mainSprite.paint(graphics);

                if (subState == 1) {
                    drawBullets(graphics);
                }

                mainSprite.setIndex(2, 0, false);
                mainSprite.setTranslation(mainX, mainY);
                mainSprite.paint(graphics);

                if (subState != 1) {
                    mainSprite.setIndex(10, 0, false);
                    mainSprite.setTranslation(altX, altY);
                    mainSprite.paint(graphics);
                }

                // Visible when frameCount % 6 is 0, 1 or 2, so it blinks on for 3 frames and off
                // for 3 while the piece falls.
                if (subState == 4 && (frameCount % 6) < 3) {
                    mainSprite.setIndex(15, 0, false);
                    mainSprite.setTranslation(mainX, mainY);
                    mainSprite.paint(graphics);
                }

                if (subState >= 2 && pendingCount >= 1) {
                    bonusSprite.paint(graphics);
                }

                effectSprite.paint(graphics);
                break;
            case 0:
                break;
        }

        GameEngine.drawOverlay(graphics);
    }

    /**
     * Paused frames only tick the engine. Every path returns STAY except leaving the finished
     * screen.
     */
    public final int update(int elapsedTime) {
        GameEngine.tick(elapsedTime);
        frameCount++;
        if (!GameEngine.isRunning()) {
            return GameEngine.STAY;
        }

        if (GameEngine.isGameOver()) {
            // The rank is computed once; later frames only wait for the exit condition.
            if (!GameEngine.hasResult()) {
                GameEngine.setResult(GameEngine.rankForScore(computeScore()));
            }

            // Leaving the finished screen needs key 16 while isResultReady() holds, or a timeout.
            // Every other frame returns 101 and stays here.
            if ((!GameEngine.isResultReady() || !GameUtil.isKeyPressed(16)) && !GameEngine.isSkipRequested()) {
                return GameEngine.STAY;
            }

            return GameEngine.nextState(GameEngine.finish(true));
        }

        int i;
        int j;

        switch (phase) {
            case 1:
                bonusSprite.update(elapsedTime);

                switch (subState) {
                    // Slides left 20 per frame until past minX. From startX 250: 230, 210, 190,
                    // then 170 is clamped to 190, and the round is set up on that frame.
                    case 0:
                        mainX -= stepX;
                        altX -= stepX;

                        if (mainX < minX) {
                            mainX = minX;
                            altX = minX;

                            timer = reloadTime;

                            // Layers are created once and then reused. Row i gets frame i + 4, so
                            // each row has its own frame.
                            for (i = 0; i < spriteList.length; i++) {
                                if (spriteList[i] == null) {
                                    spriteList[i] = new TileLayer();
                                }
                                spriteList[i].setLayerVariant(52, 1);
                                spriteList[i].setIndex(i + 4, 0, false);
                            }

                            pendingCount = GameUtil.random(rangeLow, rangeHigh + 1);

                            int remaining = pendingCount;
                            int spriteIndex = 0;

                            // The first pendingCount rows become waiting rows with sprite index
                            // equal to their row number; the rest are cleared to -1.
                            for (int k = 0; k < bulletTable.length; k++) {
                                if (remaining > 0) {
                                    bulletTable[k][0] = 1;
                                    bulletTable[k][1] = 0;
                                    bulletTable[k][2] = mainX;
                                    bulletTable[k][3] = mainY;
                                    bulletTable[k][4] = initVelX;
                                    bulletTable[k][5] = initVelY;
                                    bulletTable[k][6] = 0;
                                    bulletTable[k][7] = initAccel;
                                    bulletTable[k][8] = spriteIndex;
                                    spriteIndex++;
                                    remaining--;
                                } else {
                                    bulletTable[k][0] = -1;
                                }
                            }

                            subState = 1;
                        }
                        break;
                    case 1:
                        // With reloadTime 30 the timer reaches -1 on the 31st frame, so waiting
                        // lasts reloadTime + 1 frames.
                        if (--timer < 0) {
                            GameUtil.playCue();
                            subState = 2;
                        }
                        break;
                    case 2:
                        // Once nothing is left, the 15-frame window set in subState 3 runs; when
                        // it expires with no press, the round ends as a miss notice and the pieces
                        // retreat.
                        if (pendingCount < 1) {
                            timer--;
                            if (timer < 0) {
                                GameUtil.notifyMiss();
                                subState = 6;
                            }
                        }

                        // A press shifts the figure by (-30, +20); subState 3 undoes this on the
                        // next frame.
                        if (GameUtil.isKeyPressed(16)) {
                            GameUtil.playCue();
                            mainX -= jumpX;
                            mainY += jumpY;
                            altX = mainX;
                            altY = mainY;
                            subState = 3;

                            if (pendingCount > 0) {
                                // pick a random entry that is still waiting
                                while (true) {
                                    j = GameUtil.random(0, bulletTable.length);
                                    if (bulletTable[j][0] != 1 || bulletTable[j][1] != 0) {
                                        continue;
                                    }
                                    break;
                                }
                                spriteList[bulletTable[j][8]].setIndex(14, 0, false);
                                bulletTable[j][1] = 1;
                                bulletTable[j][2] -= GameUtil.random(randMin, randMax);
                            }
                        }
                        break;
                    case 3:
                        // A press with launches left just counts one down and returns the figure.
                        // Reaching 0 starts the 15-frame window.
                        if (pendingCount > 0) {
                            pendingCount--;

                            if (pendingCount < 1) {
                                timer = 0x0F;
                            }

                            mainX += jumpX;
                            mainY -= jumpY;
                            altX = mainX;
                            altY = mainY;
                            subState = 2;
                        } else {
                            dropVelX = -12;
                            dropVelY = 0x1E;
                            subState = 4;
                            mainX += jumpX;
                            mainY -= jumpY;
                            altX += dropVelX;
                            altY += dropVelY;
                        }
                        break;
                    case 4:
                        // Gravity adds 6 per frame. On reaching the floor, altY is set so altY +
                        // boundBottom is 249 and velY is reversed and halved, truncating toward
                        // zero (42 becomes -21). The effect frame plays at the contact point.
                        altX += dropVelX;
                        altY += dropVelY;
                        dropVelY += 6;

                        if ((altY + boundBottom) > 248) {
                            altY = 248 - boundBottom + 1;
                            effectSprite.setTranslation(altX, altY);
                            effectSprite.setIndex(16, 0, false);
                            dropVelY = -dropVelY / 2;
                        }

                        // The drop counts as a miss once the piece's right edge passes x 0.
                        if ((altX + boundRight) < 0) {
                            missCount++;
                            subState = 5;
                        }
                        break;
                    case 5:
                        // Only the figure walks back; resetPosition returns alt to start as well.
                        mainX += stepX;
                        if (mainX > startX) {
                            resetPosition();
                            subState = 0;
                        }
                        break;
                    case 6:
                        // Both pieces walk back together after the timeout.
                        mainX += stepX;
                        altX += stepX;
                        if (mainX > startX) {
                            resetPosition();
                            subState = 0;
                        }
                        break;
                    default:
                        break;
                }

                // Flying rows move by their velocity, then the velocity gains the acceleration.
                // For y: 10, 12, 14 and so on. A row landing at y 248 switches to frame 13, and it
                // is deactivated once that animation finishes.
                for (int k = 0; k < bulletTable.length; k++) {
                    if (bulletTable[k][0] == 1) {
                        switch (bulletTable[k][1]) {
                            case 1:
                                bulletTable[k][2] += bulletTable[k][4];
                                bulletTable[k][3] += bulletTable[k][5];
                                bulletTable[k][4] += bulletTable[k][6];
                                bulletTable[k][5] += bulletTable[k][7];

                                if (bulletTable[k][3] >= 248) {
                                    bulletTable[k][3] = 248;
                                    bulletTable[k][1] = 2;
                                    spriteList[bulletTable[k][8]].setIndex(13, 0, false);
                                }
                                break;
                            case 2:
                                spriteList[bulletTable[k][8]].update(elapsedTime);
                                if (spriteList[bulletTable[k][8]].isAnimationDone()) {
                                    bulletTable[k][0] = -1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // The effect frame is cleared once its animation ends, so paint stops showing it.
                effectSprite.update(elapsedTime);
                if (effectSprite.isAnimationDone()) {
                    effectSprite.clearIndex();
                }
                break;
            case 0:
                // Clearing every row keeps drawBullets from touching spriteList before the first
                // setup in subState 0 creates it.
                resetPosition();

                for (i = 0; i < bulletTable.length; i++) {
                    bulletTable[i][0] = -1;
                }

                phase = 1;
                break;
            default:
                break;
        }

        return GameEngine.STAY;
    }

    public final void release() {
        // Frees the level-52 layer set that all sprites here were built from, then drops the
        // references.
        GameUtil.releaseLayer(52, 1);

        mainSprite = null;
        bonusSprite = null;
        effectSprite = null;
        hudSprite = null;
    }

    public final void setSoundLevel(int level) {
        GameUtil.setSoundLevel(level);
    }

    /**
     * Waiting rows are visible only during subState 1; launched and landing rows are always drawn.
     */
    private void drawBullets(Graphics graphics) {
        for (int i = 0; i < bulletTable.length; i++) {
            if (bulletTable[i][0] == 1 && (bulletTable[i][1] != 0 || subState == 1)) {
                spriteList[bulletTable[i][8]].setTranslation(bulletTable[i][2], bulletTable[i][3]);
                spriteList[bulletTable[i][8]].paint(graphics);
            }
        }
    }

    private int computeScore() {
        int cues = GameUtil.getCueCount();
        // Each miss costs 20. A counter below expectedCues costs 20 per unit short, and a counter
        // above it adds 2 per unit. For example, with 1 miss, expectedCues 4 and a counter of 2,
        // the score is 100 - 20 - 40 = 40. A counter of 6 gives 80 + 4 = 84.
        int score = 100 - missCount * 20;

        if ((expectedCues - cues) > 0) {
            score -= (expectedCues - cues) * 20;
        } else if ((expectedCues - cues) < 0) {
            score += (cues - expectedCues) << 1;
        }


        // The raw score can drop below 0 or rise above 100; GameEngine.clampScore gets the final
        // value.
        return GameEngine.clampScore(score);
    }
}
