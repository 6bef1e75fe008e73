/*
 * Runs one round in which a rotating arm carries a ball around a circle and releases it on a
 * random leftward arc. A paddle pivots on an anchor the player moves and swings at balls that come
 * within 25 px; each ball it brings back is carried off and stored in laneSlots. paint works out
 * the arm point and paddle tip and stores them in centerX/centerY and paddleX/paddleY, and update
 * launches balls and tests hits from those stored values. initGame must run before either, and
 * release after both. The round ends after five carried balls or when isGameOver reports true, and
 * misses lower the score.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameEngine {

    private TileLayer background;
    private EffectPool effects;

    /**
     * Sizes the pool when the scene is built; findFreeSprite returns null once all of these are
     * visible.
     */
    private static int MAX_SPRITES = 20;
    private TrailMarker sprites[] = new TrailMarker[MAX_SPRITES];

    private int centerX;

    private int centerY;

    /**
     * Centre of the arm's circle. The arm point is origin plus cos or sin of angle times radius /
     * 2, shifted right by 10, so the trig values are read as 1024-scaled and the effective radius
     * is 40 px.
     */
    private int originX = GameUtil.screenWidth / 2;

    private int originY = GameUtil.screenHeight / 2;

    private int radius = 80;

    private int angle;

    private int angleStep;

    /**
     * angle runs from startAngle up past endAngle and then wraps. The ball rides the arm while
     * angle is below stopAngle and is launched once it reaches it.
     */
    private int startAngle = 90;

    private int endAngle = 360;

    private int stopAngle = 180;

    private int launchCount = 0;

    private int misses = 0;

    private TileLayer armSprite;

    private Actor activeBall;

    private boolean ballLanded = false;

    // paddle
    private int paddleX;

    /**
     * initGame puts the anchor at (40, 160). While the paddle is idle, update moves anchorY by 8
     * per frame and keeps it within 57..155.
     */
    private int paddleY;

    private int anchorX = 20;

    private int anchorY = GameUtil.screenHeight / 2 - 50;

    /**
     * Signed paddle reach: 0 to 50 when swinging right, 0 to -50 when swinging left. paint halves
     * it, so the tip ends at most 25 px from the anchor.
     */
    private int swing = 0;

    private int swingAngle;

    private int swingStep = 20;

    private int returnStep = 20;

    /**
     * 0 idle and looking for a target, 1 extending, 2 returning.
     */
    private int phase = 0;

    private TileLayer paddleSprite;

    private Actor hitTarget;

    /**
     * Set when a target is chosen and cleared when the paddle is back; the carry starts only while
     * it is set.
     */
    private boolean hitLocked = false;

    private boolean swingDirectionRight = false;

    private int riseX;

    private int riseY;

    /**
     * riseState 1 moves the carried ball right by riseStep up to riseLimit, state 2 moves it down
     * until riseY passes screenHeight - 40, and 0 means no carry.
     */
    private int riseStep = 10;

    private int riseLimit;

    private int riseState;

    private Actor riseBall;

    private int gravity = 2;

    /**
     * The vertical speed is drawn from -23 to -15. Negative values make the ball rise first, and
     * the range width of 8 is used by the spacing rule in update.
     */
    private int velYMax = -15;

    /**
     * The spacing rule uses velYMax - velYMin, which is 8, as its modulus.
     */
    private int velYMin = -23;

    private int velXMax = -9;

    private int velXMin = -10;

    private int hits;

    private int frames;

    private int ballKind;

    private int kindCount = 5;

    /**
     * Zero before the first launch, which turns the spacing rule off for that ball.
     */
    private int lastVelY = 0;

    private static int VEL_Y_GAP = 4;

    /**
     * Static, so it is shared by every scene and readable from other classes. -1 marks an empty
     * slot; otherwise a slot holds the frame of a stored ball.
     */
    public static int laneSlots[] = new int[6];

    /**
     * finish(true) is chosen only when at least one ball was stored this round.
     */
    private static int placedCount;

    /**
     * Sets the arm speed for the level, builds the layers and the sprite pool, and attaches the
     * first ball to the arm. paint and update dereference all of these.
     */
    public final boolean initGame() {
        setGameId(1);

        angleStep = 6;

        // Levels 3 and 4 double the step to 12, level 5 triples it to 18, and other levels keep 6.
        switch (getLevel()) {
            case 3:
                angleStep <<= 1;
                break;

            case 4:
                angleStep <<= 1;
                break;

            case 5:
                angleStep *= 3;
                break;

            default:
                break;
        }

        hits = 0;

        ballKind = 1;

        anchorX = 40;

        anchorY = 160;

        launchCount = 0;

        misses = 0;


        background = new TileLayer();
        background.setLayerVariant(41, 1);
        background.setTranslation(0, 0);

        for (int i = 0; i < sprites.length; i++) {
            TileLayer spr = new TileLayer();
            spr.setLayerVariant(41, 0);
            spr.setTranslation(0, 0);
            sprites[i] = new TrailMarker(spr);
        }

        angle = startAngle;

        armSprite = new TileLayer();
        armSprite.setLayerVariant(41, 0);
        armSprite.setTranslation(0, 0);

        ballLanded = false;

        // Initialize active ball
        activeBall = findFreeSprite();
        // ballKind was just set to 1, so this first call returns frame 6.
        int frame = nextSpriteFrame();
        activeBall.sprite.setIndex(frame, 0, false);
        ((TrailMarker) activeBall).spriteIndex = frame;
        activeBall.frame = frame;
        // centerX/centerY still hold the last painted arm point (0 before any paint); paint moves
        // the ball onto the arm before drawing it.
        activeBall.posX = centerX;
        activeBall.posY = centerY;
        activeBall.state = 1;

        swing = 0;

        paddleX = anchorX;

        paddleY = anchorY;

        swing = 0;

        swingAngle = 0;

        phase = 0;

        paddleSprite = new TileLayer();
        paddleSprite.setLayerVariant(41, 0);

        effects = new EffectPool(41, 0, 27, 4, 2);

        for (int i = 0; i < laneSlots.length; i++)
            laneSlots[i] = -1;

        placedCount = 0;
        GameUtil.playCue();

        return true;
    }

    /**
     * Draws back to front: background frames 0 and 1, the arm, every visible ball, the front arm
     * frame over the held ball, and then the paddle and effects.
     */
    public final void paint(Graphics g) {
        background.setIndex(0, 0, false);
        background.paint(g);

        background.setIndex(1, 0, false);
        background.paint(g);

        // Calculate position from rotation if game is not paused
        if (!hasResult()) {
            // Skipped once a result is set, so the arm and paddle are not drawn on the result
            // screen. Example: angle 90 gives cos 0 and a sine of 1024, so the point is originX,
            // originY + 40.
            int nx = originX + (GameUtil.cos(angle) * radius / 2 >> 10);
            int ny = originY + (GameUtil.sin(angle) * radius / 2 >> 10);
            armSprite.setTranslation(nx, ny);

            // Update sprite's position
            centerX = nx;
            centerY = ny;
            // A held ball sits 15 px above the arm point; the launch in update uses the same
            // offset.
            if (angle < stopAngle) {
                if (activeBall != null) {
                    activeBall.posX = centerX;
                    activeBall.posY = centerY - 15;
                }
            }

            if (angle < stopAngle) {
                armSprite.setIndex(24, 0, false);
            } else {
                armSprite.setIndex(26, 0, false);
            }
            armSprite.paint(g);
        }

        if (riseState != 0) {
            armSprite.setTranslation(riseX, riseY);
            armSprite.setIndex(24, 0, false);
            armSprite.paint(g);
        }

        // Draw sprites
        for (int i = 0; i < sprites.length; i++) {
            if (!sprites[i].visible) {
                continue;
            }

            sprites[i].paint(g);
        }

        // Drawn after the balls so frame 25 covers the ball still held on the arm.
        if (!ballLanded && activeBall != null) {
            if (angle <= stopAngle) {
                armSprite.setTranslation(centerX, centerY);
                armSprite.setIndex(25, 0, false);
                armSprite.paint(g);
            }
        }

        if (riseState != 0) {
            armSprite.setTranslation(riseX, riseY);
            armSprite.setIndex(25, 0, false);
            armSprite.paint(g);
        }

        // Calculate position from rotation if game is not paused
        if (!hasResult()
        ) {
            // The same polar formula as the arm, around the anchor with swing as the radius.
            // update negates swingAngle for targets right of the anchor.
            int nx = anchorX + (GameUtil.cos(swingAngle) * swing / 2 >> 10);
            int ny = anchorY + (GameUtil.sin(swingAngle) * swing / 2 >> 10);
            paddleSprite.setTranslation(nx, ny);

            paddleX = nx;
            paddleY = ny;
            if (phase != 2) {
                paddleSprite.setIndex(22, 0, false);
            } else {
                // Frame 23 is set only when it is not already current, so it is not set again on
                // every paint while phase stays 2.
                if (paddleSprite.index != 23) {
                    paddleSprite.setIndex(23, 0, false);
                }
            }
            paddleSprite.paint(g);
        }

        effects.draw(g);

        drawOverlay(g);
    }

    /**
     * Runs one frame in this order: the carry, the end-of-round check, sprite motion and misses,
     * the paddle, then the arm. It returns STAY unless the finished round has been confirmed.
     */
    public final int update(int dt) {
        frames++;

        tick(dt);

        if (isRunning()) {
            effects.updateParticles(dt);

            if (riseState != 0) {
                switch (riseState) {
                    case 1:
                        riseX += riseStep;
                        if (riseX >= riseLimit) {
                            riseX = riseLimit;
                            riseState = 2;
                            // The sweep starts where this carry stopped. It only appears once hits
                            // is already 5 or more.
                            if (hits >= 5) {
                                int sweepX = 150 - 20 * hits;
                                effects.spawnSweep(sweepX, 187, 130, 20, 10, 0, 0, false);
                            }
                        }
                        // Switches the carried ball to its frame spriteIndex + 3 once it passes x
                        // 55. State 2 forces the same frame if the ball never got that far.
                        if (riseBall.frame != ((TrailMarker) riseBall).spriteIndex + 3) {
                            if (riseBall.posX > 55) {
                                riseBall.frame = ((TrailMarker) riseBall).spriteIndex + 3;
                            }
                        }
                        riseBall.posX = riseX;
                        riseBall.posY = riseY - 15;
                        break;
                    case 2:
                        riseY += riseStep;
                        if (riseY > GameUtil.screenHeight - 40) {
                            riseState = 0;

                            if (riseBall.frame != ((TrailMarker) riseBall).spriteIndex + 3) {
                                riseBall.frame = ((TrailMarker) riseBall).spriteIndex + 3;
                            }
                            int newKind = riseBall.frame;
                            // Fills the highest free slot, from index 4 down to 0, so index 5 is
                            // never written here. When slots 0..4 are full the ball is not stored,
                            // but hits still goes up.
                            for (int i = laneSlots.length - 2; i >= 0; i--) {
                                if (laneSlots[i] == -1) {
                                    laneSlots[i] = newKind;
                                    placedCount++;
                                    break;
                                }
                            }

                            hits++;
                        }
                        break;
                    default:
                        break;
                }
            }

            // After the round ends, everything below is skipped, so the scene stops moving.
            // setResult runs once. Leaving needs key code 16 after the result is ready, or a skip
            // request.
            if (hits >= 5 || isGameOver()) {
                if (!hasResult()) {
                    setResult(rankForScore(computeReward()));
                }

                if ((isResultReady() && GameUtil.isKeyPressed(16)
                ) || isSkipRequested()) {
                    if (placedCount > 0) {
                        return nextState(finish(true));
                    }
                    return nextState(finish(false));
                }

                return STAY;
            }


            // Update sprites
            for (int i = 0; i < sprites.length; i++) {
                if (!sprites[i].visible) {
                    continue;
                }
                sprites[i].update(dt);

                sprites[i].sprite.resetBounds();
                // resetBounds fills the shared TileLayer.bounds, and entries 0 and 2 give the
                // horizontal extent, both edges counted: 0..15 gives 16.
                int spriteWidth = TileLayer.bounds[2] - TileLayer.bounds[0] + 1;

                // Deactivate sprites that left the screen
                if (sprites[i].posY > 288 || sprites[i].posX < -spriteWidth) {
                    // Each sprite that leaves through the bottom or left edge costs 15 points in
                    // computeReward.
                    sprites[i].visible = false;
                    misses++;
                }
            }

            // Paddle movement
            if (phase == 0) {
                // Key 128 moves the anchor down and key 256 moves it up. Example: anchorY 152 plus
                // 8 is 160, and 160 + 25 > 180, so it clamps to 155.
                if (GameUtil.isKeyPressed(128
                )) {
                    anchorY += 8;

                    if (anchorY + 25 > 180) {
                        anchorY = 155;
                    }
                } else if (GameUtil.isKeyPressed(256
                )) {
                    anchorY -= 8;

                    if (anchorY - 25 < 32) {
                        anchorY = 57;
                    }
                }
            }

            switch (phase) {
                case 0:

                    // Find colliding target, if any
                    int[] distanceOut = new int[1];
                    distanceOut[0] = 0;

                    hitTarget = getCollidingTarget(distanceOut);

                    if (hitTarget != null) {
                        if (distanceOut[0] != 0) {
                            // Shift binds more loosely than minus, so this is (anchorY - posY) <<
                            // 10 divided by the distance: the 1024-scaled sine of the direction to
                            // the target. The else branch avoids dividing by a zero distance.
                            swingAngle = GameUtil.arcSin((anchorY - hitTarget.posY << 10) / distanceOut[0]);
                        } else {
                            swingAngle = 0;
                        }
                        hitTarget.state = 1;
                        hitLocked = true;

                        // A target right of the anchor gets a positive swing and a mirrored angle;
                        // any other target gets a negative swing.
                        if (hitTarget.posX >= anchorX) {
                            swingDirectionRight = true;
                            swingAngle = -swingAngle;
                        } else {
                            swingDirectionRight = false;
                        }

                        swing = 0;

                        phase = 1;
                        GameUtil.playCue();
                    } else {
                        swingAngle = 0;
                        swingDirectionRight = true;
                    }
                    break;

                case 1:
                case 2:
                    // Extends by swingStep per frame. The contact test below reads paddleX/paddleY
                    // from the last paint, one step behind swing.
                    if (phase == 1) {
                        // Extend paddle
                        if (swingDirectionRight) {
                            swing += swingStep;

                            // Reaching full reach moves to phase 2 whether or not the target was
                            // touched.
                            if (swing > 50) {
                                swing = 50;

                                phase = 2;
                            }
                        } else {
                            swing -= swingStep;

                            if (Math.abs(swing) > 50) {
                                swing = -50;

                                phase = 2;
                            }
                        }

                        if (hitTarget != null) {
                            boolean hit = false;
                            if (hitTarget != null && hitTarget.visible) {
                                int distance = GameUtil.sqrt((paddleX - hitTarget.posX) * (paddleX - hitTarget.posX) + (paddleY - hitTarget.posY) * (paddleY - hitTarget.posY));

                                // Contact within 10 px pins the ball to the paddle tip and starts
                                // the return.
                                if (distance < 10) {
                                    hit = true;
                                }
                            }

                            if (hit) {
                                hitTarget.posX = paddleX;
                                hitTarget.posY = paddleY;
                                phase = 2;
                                effects.spawnArc(paddleX, paddleY, 6, 0, 20, 10, 20, true);
                            }
                        }
                    } else {
                        if (swingDirectionRight) {
                            swing -= returnStep;
                        } else {
                            swing += returnStep;
                        }

                        // The return ends when swing crosses zero, against the direction it was
                        // extended in.
                        if ((swingDirectionRight && swing < 0) || (!swingDirectionRight && swing > 0)) {
                            if (hitLocked && hitTarget != null) {
                                hitTarget.sprite.clearIndex();
                                swing = 0;

                                if (hitTarget != null) {
                                    riseBall = hitTarget;
                                    riseX = 0;
                                    riseY = 207;
                                    riseState = 1;
                                    // Each stored ball stops 20 px further left: hits 0 gives 150,
                                    // and hits 3 gives 90.
                                    riseLimit = 150 - 20 * hits;
                                    hitTarget = null;
                                }
                            }

                            paddleX = anchorX;
                            paddleY = anchorY;
                            swingAngle = 0;
                            phase = 0;
                            hitLocked = false;
                        }
                    }
                    // While the paddle returns, the held ball follows the tip from the last paint.
                    if (phase == 2 && hitTarget != null) {
                        hitTarget.posX = paddleX;
                        hitTarget.posY = paddleY;
                    }
                    break;

                default:
                    break;
            }

            // Update angle
            angle += angleStep;

            // A full turn brings a new ball. Doubling angleStep undoes the halving done at launch,
            // for example 6 to 3 and back to 6.
            if (angle > endAngle) {
                angle = startAngle;

                angleStep <<= 1;

                ballLanded = false;

                // Get a free sprite
                activeBall = findFreeSprite();

                // Attach the new ball to the rotating arm
                activeBall.posX = centerX;
                activeBall.posY = centerY - 15;

                int frame = nextSpriteFrame();
                ((TrailMarker) activeBall).spriteIndex = frame;
                activeBall.sprite.setIndex(frame, 0, false);
                activeBall.frame = frame;
                activeBall.state = 1;
            } else if (angle >= stopAngle && !ballLanded) {
                // Runs once per turn, on the first frame where angle reaches stopAngle; ballLanded
                // blocks repeats until the wrap clears it.
                if (activeBall != null) {
                    // Launch the ball
                    activeBall.posX = centerX;
                    activeBall.posY = centerY - 15;
                    // Both X bounds are negative, so every ball moves left.
                    activeBall.velX = GameUtil.random(velXMin, velXMax);
                    activeBall.velY = GameUtil.random(velYMin, velYMax);
                    int diff = Math.abs(lastVelY - activeBall.velY);
                    // A speed within 4 of the last one is moved elsewhere in the range, which
                    // may still land near it. Example: last -20, new -18, so the new value is
                    // -15 - |(-22) % 8| = -15 - 6 = -21.
                    if (lastVelY < 0 && diff < VEL_Y_GAP) {
                        activeBall.velY = velYMax - Math.abs((activeBall.velY - VEL_Y_GAP) % (velYMax - velYMin));
                    }

                    activeBall.accelY = gravity;
                    activeBall.state = 0;
                    activeBall.stop();
                    launchCount++;
                }
                ballLanded = true;
                // Between launch and wrap the arm turns at half speed.
                angleStep /= 2;
                lastVelY = activeBall.velY;
                activeBall = null;
            }
        }

        return STAY;
    }

    /**
     * Frees both layer variants and empties the pool. Any paint or update after this would reach
     * null sprites.
     */
    public final void release() {
        GameUtil.releaseLayer(41, 0);
        GameUtil.releaseLayer(41, 1);

        // Deallocate graphic objects
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        effects.dispose();
    }

    public final void setSoundLevel(int soundLevel) {
        GameUtil.setSoundLevel(soundLevel);
    }

    /**
     * Claims the first hidden sprite by making it visible.
     */
    private Actor findFreeSprite() {
        for (int i = 0; i < sprites.length; i++) {
            if (!sprites[i].visible) {
                sprites[i].visible = true;
                return sprites[i];
            }
        }
        return null;
    }

    // Returns the first visible sprite within reach of the paddle anchor
    private TrailMarker getCollidingTarget(int[] distanceOut) {
        for (int i = 0; i < sprites.length; i++) {
            int distance;
            // Reach means less than 25 px, using GameUtil.sqrt of the integer squared distance.
            // The lowest index wins when several sprites qualify.
            if (sprites[i].visible && (distance = GameUtil.sqrt((anchorX - sprites[i].posX) * (anchorX - sprites[i].posX)
                    + (anchorY - sprites[i].posY) * (anchorY - sprites[i].posY))) < 25) {
                distanceOut[0] = distance;
                return sprites[i];
            }
        }
        return null;
    }

    /**
     * Moves ballKind on, wrapping from kindCount back to 1, and maps kind k to frame 4k - 2: 2, 6,
     * 10, 14, 18. The gap of 4 leaves room for the + 3 frame used in update. Example: kind 5 wraps
     * to 1 and gives 2.
     */
    private int nextSpriteFrame() {
        ballKind++;

        if (ballKind > kindCount) {
            ballKind = 1;
        }

        int index;
        switch (ballKind) {
            default:
            case 1:
                index = 2;
                break;
            case 2:
                index = 6;
                break;
            case 3:
                index = 10;
                break;
            case 4:
                index = 14;
                break;
            case 5:
                index = 18;
                break;
        }

        return index;
    }

    /**
     * Each miss costs 15 points, and an engine timeout costs 20, 30 or 50 more depending on
     * difficulty. Example: difficulty 3 with two misses and done gives 100 - 30 - 30 = 40.
     */
    private int computeReward() {
        // Set score formula
        int result = 100;
        // Levels outside 1..5 keep 100 whatever the misses. Results are not floored before
        // clampScore: level 1 with 7 misses gives -5.
        switch (getLevel()) {
            case 1:
                result = 100 - misses * 15;

                if (isGameOver()) {
                    result -= 20;
                }
                break;
            case 2:
                result = 100 - misses * 15;

                if (isGameOver()) {
                    result -= 20;
                }
                break;
            case 3:
                result = 100 - misses * 15;

                if (isGameOver()) {
                    result -= 30;
                }
                break;
            case 4:
                result = 100 - misses * 15;

                if (isGameOver()) {
                    result -= 30;
                }
                break;
            case 5:
                result = 100 - misses * 15;

                if (isGameOver()) {
                    result -= 50;
                }
                break;
            default:
                break;
        }

        return clampScore(result);
    }
}
