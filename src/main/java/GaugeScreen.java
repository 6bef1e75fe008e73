/*
 * Runs a timed tapping round: balls appear one after another at nodes of a three-by-three grid
 * along a randomly chosen path, each shown as a shrinking circle that must be hit with that node's
 * key, and each graded step moves a vertical bar up or down. update drives four machines over
 * shared fields: barState moves barFill by pendingMove at up to one pixel per update, the slots
 * table holds the live balls, phase spawns the path's balls, and cursorState walks a cursor along
 * the same path, waiting on stepResults that the slot code writes through recordStepResult. A new
 * path is picked only after the cursor has visited every step and returned home, because only then
 * does phase go from 3 back to 0. The round ends when the bar reaches targetHeight or the engine
 * reports game over, and calculateScore turns misses, inner-band hits and the bar's level into the
 * result.
 */
import javax.microedition.lcdui.Graphics;

public final class GaugeScreen extends GameEngine {
    private TileLayer backdrop;
    private TileLayer gauge;
    private TileLayer selector;
    private TileLayer pointer;
    private TileLayer hitEffect;
    /**
     * Height in pixels the bar must reach, kept with the same 10 fractional bits as barFill; it is
     * the gauge image's height minus 8.
     */
    private int targetHeight;
    private int barWidth = 8;
    /**
     * Solid colour used for the whole bar while it falls, in place of the gradient.
     */
    private int barColor = 16711680;
    /**
     * Gradient ends; paint spreads the summed per-channel distance between them over the bar's
     * rows.
     */
    private int startRed = 33;
    private int startGreen = 255;
    private int startBlue = 33;
    private int endRed = 33;
    private int endGreen = 33;
    private int endBlue = 255;
    // Bar fill is kept in fixed point with 10 fractional bits.
    private int barFill;
    private int barState; // 0=Holding, 1=Rising, 2=Falling
    /**
     * Fixed-point distance still owed to the bar's current rise or fall; each graded step adds
     * targetHeight / dropDivisor, and the bar consumes at most 1024 (one pixel) of it per update.
     */
    private int pendingMove;
    /**
     * Column indexes into each slots row; column 0 is the in-use flag, -1 for a free row and 1 for
     * a live ball.
     */
    private static int SLOT_STATE = 1;
    private static int SLOT_DISTANCE = 2;
    private static int SLOT_ORDER = 3;
    private static int SLOT_X = 4;
    private static int SLOT_Y = 5;
    private static int SLOT_PATH = 6;
    private static int SLOT_COUNTDOWN = 7;
    private static int SLOT_HIT = 8;
    private static int SLOT_DIRECTION = 9;
    private static int SLOT_COUNT = 10;
    /**
     * Pixels a live circle's radius shrinks per update, set per level in initGame.
     */
    private int speed = 1;
    /**
     * Updates a graded ball stays visible; its countdown runs from 10 down past zero, so the row
     * is freed 11 updates after grading.
     */
    private int resetDelay = 10;
    private int[][] slots = new int[9][SLOT_COUNT];
    /**
     * (x, y) pairs of the nine ball nodes, read at node << 1 and (node << 1) + 1; node 4, the
     * centre, is (118, 170).
     */
    private static int[] slotPositions = {88, 139, 118, 139, 148, 139, 88, 170, 118, 170, 148, 170, 88, 201, 118, 201, 148, 201};
    /**
     * Same layout for each node's cursor marker; node 4's marker (119, 74) is also the cursor's
     * home.
     */
    private static int[] cursorPositions = {101, 56, 119, 56, 135, 56, 101, 74, 119, 74, 135, 74, 101, 95, 119, 95, 135, 95};
    /**
     * Radius a new circle starts at, and the two grading band limits; initGame overwrites them
     * with 55, 45 and 35.
     */
    private int startDistance = 50;
    private int farLimit = 40;
    private int midLimit = 30;
    /**
     * Node sequences, one per path, used for levels below 4; hardPaths serves level 4 and up.
     */
    private static final int[][] easyPaths = {{0, 4, 8}, {2, 4, 6}, {3, 4, 5}, {1, 4, 7}, {0, 4, 6}, {2, 4, 8}, {0, 1, 4}, {1, 3, 7, 5}};
    private static final int[][] hardPaths = {{0, 4, 8}, {2, 4, 6}, {0, 1, 2, 4}, {8, 7, 6, 4}, {1, 3, 7, 5}, {1, 5, 7, 3}, {0, 3, 4, 5}, {4, 1, 0, 3}, {7, 4, 1, 3}};
    private int[][] paths;
    private int trackWidth;
    /**
     * One flag per path so that each path is picked once before any path repeats.
     */
    private int[] pathUsed;
    /**
     * Grade for each step of the current path: 0 pending, 1 miss, 2 middle band, 3 inner band; the
     * entry just past the path's last step is set to 4.
     */
    private int[] stepResults = new int[10];
    private int initialSpawnDelay = 5;
    private int spawnDelay = 5;
    private int pathStep;
    private int pathIndex;
    private int spawnCountdown;
    private int phase; // 0=Init, 1=Delay, 2=Spawning, 3=Done
    private EffectPool animation;
    /**
     * Number of graded steps whose moves add up to roughly targetHeight, so higher levels need
     * more steps to fill the bar.
     */
    private int dropDivisor;
    private int frameCount;
    private int ballCount;
    private int cursorState; // 1=Check, 2=MoveTo, 3=InMotion, 4=Feedback, 5=End
    private int homeX;
    private int homeY;
    private int cursorX;
    private int cursorY;
    /**
     * Index into the current path of the step the cursor is showing.
     */
    private int cursorStep;
    /**
     * Tallies read by calculateScore.
     */
    private int missCount = 0;
    private int perfectCount = 0;
    private boolean pathFinished;
    private boolean isRising;    // Whether the bar rises after the current feedback animation.
    /**
     * Out-parameter that GameUtil.stepMove fills with the cursor's next position.
     */
    private int[] cursorPos = new int[2];

    /**
     * Sets up one round: the level picks the path set and per-level dropDivisor and speed (levels
     * 1–2: 9 and 1, 3–4: 12 and 2, 5: 15 and 2). The bar limit and track width are read from the
     * static TileLayer.bounds straight after the matching resetBounds call on the gauge and
     * pointer layers. Every slot row is freed, and phase and cursorState start at Init and Check.
     * Returns false.
     */
    public final boolean initGame() {
        GameEngine.setGameId(8);
        GameUtil.clearKeys();
        animation = new EffectPool(49, 1, 24, 4, 2);
        if (GameEngine.getLevel() < 4) {
            paths = easyPaths;
        } else {
            paths = hardPaths;
        }
        missCount = 0;
        perfectCount = 0;
        pathUsed = new int[paths.length];
        for (int k = 0; k < pathUsed.length; k++) {
            pathUsed[k] = 0;
        }
        startDistance = 55;
        farLimit = 45;
        midLimit = 35;
        switch (GameEngine.getLevel()) {
            case 1:
                dropDivisor = 9;
                speed = 1;
                break;
            case 2:
                dropDivisor = 9;
                speed = 1;
                break;
            case 3:
                dropDivisor = 12;
                speed = 2;
                break;
            case 4:
                dropDivisor = 12;
                speed = 2;
                break;
            case 5:
                dropDivisor = 15;
                speed = 2;
                break;
        }
        backdrop = new TileLayer();
        backdrop.setLayerVariant(49, 1);
        backdrop.setIndex(0, 0, true);
        gauge = new TileLayer();
        gauge.setLayerVariant(49, 1);
        gauge.setIndex(1, 0, true);
        gauge.setTranslation(50, 165);
        gauge.resetBounds();
        // Example: if the gauge image spans 100 rows, targetHeight is 92, then 92 << 10 = 94208 in
        // fixed point.
        targetHeight = TileLayer.bounds[3] - TileLayer.bounds[1] - 8;
        targetHeight <<= 10;
        selector = new TileLayer();
        selector.setLayerVariant(49, 1);
        selector.setIndex(21, 0, false);
        selector.setTranslation(homeX, homeY);
        pointer = new TileLayer();
        pointer.setLayerVariant(49, 1);
        pointer.setIndex(20, 0, false);
        pointer.resetBounds();
        // Width of the pointer image, used as the spread of the particle arc shown when the bar
        // fills.
        trackWidth = TileLayer.bounds[2] - TileLayer.bounds[0];
        hitEffect = new TileLayer();
        hitEffect.setLayerVariant(49, 1);
        barFill = 0;
        barState = 0;
        // Home is the cursor marker of the centre node 4.
        homeX = cursorPositions[8];
        homeY = cursorPositions[9];
        cursorX = homeX;
        cursorY = homeY;
        cursorState = 1;
        pathFinished = false;
        cursorStep = 0;
        for (int k = 0; k < slots.length; k++) {
            slots[k][0] = -1;
            slots[k][SLOT_STATE] = 0;
        }
        ballCount = 0;
        phase = 0;
        GameEngine.startRound();
        return false;
    }

    /**
     * Draws backdrop, bar, gauge and marks, then, while no result is set, the cursor and each live
     * ball, and finally particles and the engine overlay.
     */
    public final void paint(Graphics graphics) {
        backdrop.paint(graphics);
        int barHeight = barFill >> 10;
        // While falling, the bar flashes: solid barColor for 3 of every 6 frames, gradient
        // otherwise.
        if (barState == 2 && frameCount % 6 < 3) {
            graphics.setColor(barColor);
            graphics.fillRect(50 - barWidth / 2, 165 - barHeight, barWidth, barHeight);
        } else {
            // With the default ends colorDist is 0 + 222 + 222 = 444, and each row adds stepSize
            // to blue; blue over 255 is capped and the excess taken from green, while red stays at
            // startRed. Example: a 100-pixel bar gives stepSize 4, so row 60 has blue 273, capped
            // to 255, with green 255 - 18 = 237.
            int colorDist = Math.abs(startRed - endRed) + Math.abs(startGreen - endGreen) + Math.abs(startBlue - endBlue);
            int stepSize;
            // An empty bar would divide by zero, so the step is 0 and the loop below draws
            // nothing.
            if (barHeight != 0) {
                stepSize = colorDist / barHeight;
            } else {
                stepSize = 0;
            }
            for (int row = 0; row < barHeight; row++) {
                int blue = startBlue;
                int green = startGreen;
                int red = startRed;
                int excess = 0;
                int blueVal;
                if ((blueVal = blue + stepSize * row) > 255) {
                    excess = blueVal - 255;
                    blueVal = 255;
                }
                if (excess > 0) {
                    green -= excess;
                }
                graphics.setColor(red, green, blueVal);
                // Row 0 sits at y 165, the bar's base, and rows grow upward.
                graphics.fillRect(50 - barWidth / 2, 165 - row, barWidth, 1);
            }
        }
        gauge.paint(graphics);
        GameEngine.paintMarks(graphics);
        if (!GameEngine.hasResult()) {
            selector.setTranslation(cursorX, cursorY);
            selector.paint(graphics);
        }
        if (!GameEngine.hasResult()) {
            for (int slot = 0; slot < slots.length; slot++) {
                if (slots[slot][0] != -1) {
                    hitEffect.setTranslation(0, 0);
                    // A live ball shows its node's frame ((node << 1) + 2) with a circle three
                    // pixels thick whose radius is its distance, coloured by band; a graded ball
                    // shows frame +3 after a key press and frame +2 after timing out, plus frame
                    // 23 at its position when its hit flag is 1.
                    switch (slots[slot][SLOT_STATE]) {
                        case 0:
                            int color;
                            // Outer band above farLimit, middle band above midLimit, inner band
                            // otherwise, matching how update grades a press.
                            if (slots[slot][SLOT_DISTANCE] > farLimit) {
                                color = 16711680;
                            } else if (slots[slot][SLOT_DISTANCE] > midLimit) {
                                color = 16776960;
                            } else {
                                color = 65280;
                            }
                            GameUtil.drawCircle(graphics, slots[slot][SLOT_X], slots[slot][SLOT_Y], slots[slot][SLOT_DISTANCE], color);
                            GameUtil.drawCircle(graphics, slots[slot][SLOT_X], slots[slot][SLOT_Y], slots[slot][SLOT_DISTANCE] - 1, color);
                            GameUtil.drawCircle(graphics, slots[slot][SLOT_X], slots[slot][SLOT_Y], slots[slot][SLOT_DISTANCE] - 2, color);
                            hitEffect.setIndex((slots[slot][SLOT_PATH] << 1) + 2, 0, false);
                            hitEffect.paint(graphics);
                            break;
                        case 1:
                            if (slots[slot][SLOT_DIRECTION] == 1) {
                                hitEffect.setIndex((slots[slot][SLOT_PATH] << 1) + 3, 0, false);
                            } else {
                                hitEffect.setIndex((slots[slot][SLOT_PATH] << 1) + 2, 0, false);
                            }
                            hitEffect.paint(graphics);
                            if (slots[slot][SLOT_HIT] == 1) {
                                hitEffect.setTranslation(slots[slot][SLOT_X] + 2, slots[slot][SLOT_Y] + 1);
                                hitEffect.setIndex(23, 0, false);
                                hitEffect.paint(graphics);
                            }
                            break;
                    }
                }
            }
        }
        GameEngine.paintMarks(graphics);
        animation.draw(graphics);
        GameEngine.drawOverlay(graphics);
    }

    /**
     * Advances one frame and returns GameEngine.STAY until the player leaves the result screen.
     */
    public final int update(int ticks) {
        frameCount++;
        GameEngine.tick(ticks);
        GameEngine.updateMarks();
        animation.updateParticles(ticks);
        if (GameEngine.isRunning()) {
            // The bar counts as full once it is within 1024, one pixel, of targetHeight; it is
            // then snapped to exactly targetHeight so the score sees a full bar.
            if (GameEngine.isGameOver() || Math.abs(barFill - targetHeight) < 1024) {
                if (Math.abs(barFill - targetHeight) < 1024) {
                    barFill = targetHeight;
                }
                // The result is set only once, and the particle arc is spawned only when the bar
                // is full.
                if (!GameEngine.hasResult()) {
                    GameEngine.setResult(GameEngine.rankForScore(calculateScore()));
                    if (barFill >= targetHeight) {
                        animation.spawnArc(cursorX, cursorY, 10, 0, trackWidth / 2, 3, 6, false);
                    }
                }
                // Parsed as (result ready and key 16 pressed) or skip requested, so a skip leaves
                // without waiting for the result.
                if (GameEngine.isResultReady() && GameUtil.isKeyPressed(16) || GameEngine.isSkipRequested()) {
                    return GameEngine.nextState(GameEngine.finish(true));
                }
                return GameEngine.STAY;
            }
            switch (barState) {
                case 0:
                default:
                    break;
                case 1:
                    // Takes min(pendingMove, 1024), so the bar moves at most one pixel per update.
                    // Example: pendingMove 2500 gives 1024, 1024, 452, then 0, which returns the
                    // bar to Holding. Reaching targetHeight clamps and stops early, leaving any
                    // remainder in pendingMove.
                    int riseIncrement = pendingMove - 1024 >= 0 ? 1024 : pendingMove;
                    pendingMove -= riseIncrement;
                    // Once nothing is left to apply, the state resets.
                    if (riseIncrement > 0) {
                        barFill += riseIncrement;
                        if (barFill > targetHeight) {
                            barFill = targetHeight;
                            barState = 0;
                        }
                        break;
                    } else {
                        barState = 0;
                        pendingMove = 0;
                        break;
                    }
                case 2:
                    // A fall that starts from an empty bar drops the owed distance at once.
                    if (barFill <= 0) {
                        pendingMove = 0;
                        barState = 0;
                        break;
                    }
                    int fallDecrement = pendingMove - 1024 >= 0 ? 1024 : pendingMove;
                    pendingMove -= fallDecrement;
                    if (fallDecrement > 0) {
                        barFill -= fallDecrement;
                        if (barFill <= 0) {
                            barFill = 0;
                            barState = 0;
                        }
                    } else {
                        barState = 0;
                        pendingMove = 0;
                    }
                    break;
            }
            // Each live ball shrinks by speed before its key is checked, so the first check sees
            // startDistance - speed.
            for (int slot = 0; slot < slots.length; slot++) {
                if (slots[slot][0] != -1) {
                    if (slots[slot][SLOT_STATE] == 0) {
                        slots[slot][SLOT_DISTANCE] -= speed;
                        // Each node has its own key bit, and a key is tested only while a live,
                        // ungraded ball sits on its node.
                        switch (slots[slot][SLOT_PATH]) {
                            case 0:
                                if (GameUtil.consumeKey(524288)) {
                                    slots[slot][SLOT_STATE] = 1;
                                }
                                break;
                            case 1:
                                if (GameUtil.consumeKey(256)) {
                                    slots[slot][SLOT_STATE] = 1;
                                }
                                break;
                            case 2:
                                if (GameUtil.consumeKey(131072)) {
                                    slots[slot][SLOT_STATE] = 1;
                                }
                                break;
                            case 3:
                                if (GameUtil.consumeKey(64)) {
                                    slots[slot][SLOT_STATE] = 1;
                                }
                                break;
                            case 4:
                                if (GameUtil.consumeKey(32768)) {
                                    slots[slot][SLOT_STATE] = 1;
                                }
                                break;
                            case 5:
                                if (GameUtil.consumeKey(32)) {
                                    slots[slot][SLOT_STATE] = 1;
                                }
                                break;
                            case 6:
                                if (GameUtil.consumeKey(8192)) {
                                    slots[slot][SLOT_STATE] = 1;
                                }
                                break;
                            case 7:
                                if (GameUtil.consumeKey(128)) {
                                    slots[slot][SLOT_STATE] = 1;
                                }
                                break;
                            case 8:
                                if (GameUtil.consumeKey(2048)) {
                                    slots[slot][SLOT_STATE] = 1;
                                }
                                break;
                        }
                        if (slots[slot][SLOT_STATE] == 1) {
                            // Grading uses the radius at the press: above farLimit is too early
                            // and counts as a miss (result 1, hit flag set), above midLimit scores
                            // 2, anything closer scores 3. Example at speed 1 with 55/45/35:
                            // presses on updates 1–9 miss, 10–19 score 2, 20–36 score 3, and an
                            // unpressed ball times out on update 36.
                            if (slots[slot][SLOT_DISTANCE] > farLimit) {
                                GameEngine.addMark(slots[slot][SLOT_X], slots[slot][SLOT_Y], 1);
                                slots[slot][SLOT_HIT] = 1;
                                recordStepResult(slots[slot][SLOT_PATH], 1);
                            } else if (slots[slot][SLOT_DISTANCE] > midLimit) {
                                GameEngine.addMark(slots[slot][SLOT_X], slots[slot][SLOT_Y], 3);
                                recordStepResult(slots[slot][SLOT_PATH], 2);
                            } else {
                                GameEngine.addMark(slots[slot][SLOT_X], slots[slot][SLOT_Y], 2);
                                recordStepResult(slots[slot][SLOT_PATH], 3);
                            }
                            slots[slot][SLOT_COUNTDOWN] = resetDelay;
                        } else if (slots[slot][SLOT_DISTANCE] < 20) {
                            GameEngine.addMark(slots[slot][SLOT_X], slots[slot][SLOT_Y], 0);
                            slots[slot][SLOT_HIT] = 1;
                            slots[slot][SLOT_DIRECTION] = -1;
                            slots[slot][SLOT_STATE] = 1;
                            slots[slot][SLOT_COUNTDOWN] = resetDelay;
                            recordStepResult(slots[slot][SLOT_PATH], 1);
                        }
                    } else if (slots[slot][SLOT_STATE] == 1 && --slots[slot][SLOT_COUNTDOWN] < 0) {
                        slots[slot][SLOT_DISTANCE] = 0;
                        slots[slot][0] = -1;
                    }
                }
            }
            // Spawning: Init loads initialSpawnDelay, Delay picks a path, Spawning releases one
            // ball every 6 updates with the default delay of 5, and Done holds until the cursor's
            // End step sets phase back to 0.
            switch (phase) {
                case 0:
                    spawnCountdown = initialSpawnDelay;
                    phase = 1;
                    break;
                case 1:
                    if (--spawnCountdown < 0) {
                        spawnCountdown = spawnDelay;
                        phase = 2;
                        // Draws until an unused path comes up; once every path has been used,
                        // they all come up again.
                        int used = 0;
                        // When the used flags add up to the path count they are all cleared, so
                        // the do-while below always has an unused path to find.
                        for (int k = 0; k < pathUsed.length; k++) {
                            used += pathUsed[k];
                        }
                        if (used == paths.length) {
                            pathUsed = new int[paths.length];
                        }
                        do {
                            pathIndex = GameUtil.random(0, paths.length);
                        } while (pathUsed[pathIndex] == 1);
                        pathUsed[pathIndex] = 1;
                        int length = paths[pathIndex].length;
                        // Clears the grades for the path's steps and writes 4 just past the last
                        // one; the paths here have at most four nodes, so that index stays inside
                        // the ten entries.
                        for (int k = 0; k < stepResults.length; k++) {
                            if (k == length) {
                                stepResults[k] = 4;
                                break;
                            }
                            stepResults[k] = 0;
                        }
                        pathStep = 0;
                    }
                    break;
                case 2:
                    if (--spawnCountdown < 0) {
                        spawnCountdown = spawnDelay;
                        // The ball goes into the first free row; if none is free, this step gets
                        // no ball but pathStep still advances.
                        int node = paths[pathIndex][pathStep];
                        int slot = 0;
                        while (slot < slots.length) {
                            if (slots[slot][0] != -1) {
                                slot++;
                            } else {
                                slots[slot][0] = 1;
                                slots[slot][SLOT_STATE] = 0;
                                slots[slot][SLOT_DISTANCE] = startDistance;
                                // Stores the running ball count as the ball's sequence number.
                                slots[slot][SLOT_ORDER] = ballCount;
                                slots[slot][SLOT_X] = slotPositions[node << 1];
                                slots[slot][SLOT_Y] = slotPositions[(node << 1) + 1];
                                slots[slot][SLOT_PATH] = node;
                                slots[slot][SLOT_HIT] = -1;
                                slots[slot][SLOT_DIRECTION] = 1;
                                ballCount++;
                                break;
                            }
                        }
                        pathStep++;
                        if (pathStep >= paths[pathIndex].length) {
                            phase = 3;
                        }
                    }
                    break;
            }
            // Cursor: Check waits until the current step has a grade, MoveTo starts a glide of 5
            // pixels a step, InMotion follows it and reacts on arrival, Feedback plays the
            // reaction and queues the bar move, and End resets for the next path.
            switch (cursorState) {
                case 1: {
                    if (stepResults[cursorStep] != 0) {
                        cursorState = 2;
                    }
                    break;
                }
                case 2:
                    if (!pathFinished) {
                        // It travels to the cursor marker of the current path node, or home once
                        // the path is finished, 5 pixels a step.
                        GameUtil.startMove(cursorX, cursorY, cursorPositions[paths[pathIndex][cursorStep] << 1], cursorPositions[(paths[pathIndex][cursorStep] << 1) + 1], 5);
                    } else {
                        GameUtil.startMove(cursorX, cursorY, homeX, homeY, 5);
                    }
                    cursorState = 3;
                    break;
                case 3:
                    if (GameUtil.stepMove(cursorPos)) {
                        if (pathFinished) {
                            cursorState = 5;
                        } else {
                            // A miss shows selector frame 22 and makes the bar fall; grades 2 and
                            // 3 show frame 21 and make it rise, and only grade 3 counts toward
                            // perfectCount.
                            if (stepResults[cursorStep] == 1) {
                                selector.setIndex(22, 0, false);
                                pointer.setIndex(20, 0, false);
                                isRising = false;
                                missCount++;
                                GameUtil.playCue();
                            } else {
                                if (stepResults[cursorStep] == 3) {
                                    perfectCount++;
                                    GameUtil.notifyHit();
                                } else {
                                    GameUtil.playCue();
                                }
                                selector.setIndex(21, 0, false);
                                pointer.setIndex(20, 0, false);
                                isRising = true;
                            }
                            cursorState = 4;
                        }
                    }
                    // Copied on every update, arrival included, so the cursor is drawn along the
                    // glide.
                    cursorX = cursorPos[0];
                    cursorY = cursorPos[1];
                    break;
                case 4:
                    selector.update(ticks);
                    if (isRising) {
                        pointer.update(ticks);
                    }
                    if (selector.isAnimationDone()) {
                        cursorStep++;
                        selector.setIndex(21, 0, false);
                        pointer.setIndex(20, 0, false);
                        // Every graded step queues the same distance, up or down. Example:
                        // targetHeight 94208 with dropDivisor 9 queues 10467, about ten pixels,
                        // which the bar consumes over 11 updates; nine rising steps leave it 5
                        // short, which the within-1024 rule treats as full.
                        int riseStep = targetHeight / dropDivisor;
                        pendingMove += riseStep;
                        if (isRising) {
                            barState = 1;
                        } else {
                            barState = 2;
                        }
                        // After the last step the cursor heads home instead of to another node.
                        if (!pathFinished && cursorStep == paths[pathIndex].length) {
                            pathFinished = true;
                        }
                        cursorState = 2;
                    }
                    break;
                case 5:
                    selector.setIndex(21, 0, false);
                    pointer.setIndex(20, 0, false);
                    cursorState = 1;
                    cursorStep = 0;
                    pathFinished = false;
                    // Only here does spawning restart, so a new path never begins while the cursor
                    // is still walking the old one.
                    if (phase == 3) {
                        phase = 0;
                    }
                    for (int k = 0; k < stepResults.length; k++) {
                        stepResults[k] = 0;
                    }
                    break;
            }
        }
        return GameEngine.STAY;
    }

    /**
     * Frees layer set 49/1 loaded by initGame, the marks and the particle pool, then drops the
     * layer references, so paint would fail on the nulled layers after this.
     */
    public final void release() {
        GameUtil.releaseLayer(49, 1);
        GameEngine.releaseMarks();
        animation.dispose();
        backdrop = null;
        gauge = null;
        selector = null;
        pointer = null;
        hitEffect = null;
    }

    public final void setSoundLevel(int level) {
        GameUtil.setSoundLevel(level);
    }

    /**
     * Writes the grade to the first step of the current path whose node matches; a node not on the
     * path is ignored.
     */
    private void recordStepResult(int node, int result) {
        for (int k = 0; k < paths[pathIndex].length; k++) {
            if (paths[pathIndex][k] == node) {
                stepResults[k] = result;
                return;
            }
        }
    }

    /**
     * Starts at 100, takes 10 off if the bar is not full, then 10 per miss, and adds 1 per
     * inner-band grade; the engine clamps the total. Example: full bar, 2 misses and 7 inner
     * grades give 100 - 20 + 7 = 87. Levels outside 1–5 keep only the bar penalty.
     */
    private int calculateScore() {
        int score = 100;
        if (barFill < targetHeight) {
            score -= 10;
        }
        switch (GameEngine.getLevel()) {
            case 1:
                score = score - missCount * 10 + perfectCount;
                break;
            case 2:
                score = score - missCount * 10 + perfectCount;
                break;
            case 3:
                score = score - missCount * 10 + perfectCount;
                break;
            case 4:
                score = score - missCount * 10 + perfectCount;
                break;
            case 5:
                score = score - missCount * 10 + perfectCount;
                break;
        }
        return GameEngine.clampScore(score);
    }
}
