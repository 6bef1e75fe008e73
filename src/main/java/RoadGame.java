/*
 * A throwing mini-game: a gauge angle swings between minSweep and maxSweep, the player steers it
 * with held keys, and each throw's speed comes from where the gauge stood. The launcher throws on
 * a timer. initGame sets the level's zone and speeds and measures sprite boxes into fields. update
 * then moves the projectiles pixel by pixel against the target box, counts hits and misses, and
 * drives the gauge. paint draws from the same fields. The gauge's state is kept in 1/1024 fixed
 * point, which the >>10 shifts turn into whole angle steps.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Mini-game: a launcher throws objects whose range is set with a swinging aiming gauge.
 * Objects landing on top of the target area count as hits; objects leaving the screen
 * count as misses.
 */
public final class RoadGame extends GameEngine {

    // ---- launcher ----
    private int baseX = 175, baseY = 130;        // launcher centre
    /**
     * angle and radius place the release point in update (sin for x, cos for y, half the radius).
     * jumpTarget is the throw strength worked out when the gauge is read, and lastJumpTarget keeps
     * it until the projectile is created.
     */
    private int radius = 80, startAngle = 230, angle = startAngle, jumpTarget = 0, lastJumpTarget = 0;
    /**
     * Filled by initGame from the target frame's box. The target spans x from 0 to groundTop and y
     * from groundY to groundY+spriteHeight. spriteOffsetX shifts the shadow.
     */
    private int groundY, groundTop, spriteHeight, spriteOffsetX;
    // per slot: 0 active, 1-2 position, 3-4 size, 5 life, 6 random value, 7-8 velocity,
    // 9-10 acceleration, 11 animation, 12 collidable, 13 in flight, 14 effect id (-1 = none)
    private final int[][] projectiles = new int[10][15];
    /**
     * Parallel to projectiles: slot i is drawn with projectileSprites[i].
     */
    private TileLayer[] projectileSprites = new TileLayer[10];
    /**
     * The bound* values are the box of projectile frame 7, relative to a slot's position, and are
     * used for every slot's collision and edge tests. frameCount only counts paint calls.
     */
    private int lifeCount = 10, boundLeft, boundRight, boundTop, boundBottom, frameCount;
    /**
     * A throw is allowed once more than spawnDelay milliseconds have passed since lastSpawnTime.
     */
    private long lastSpawnTime, spawnDelay = 700;
    /**
     * With baseX 175 and baseY 130: cursorY is 90 and originY is 90+80-15 = 155, the pivot of the
     * gauge tip.
     */
    private int cursorX = baseX, cursorY = baseY - 40, scale = 80, originX = baseX, originY = cursorY + scale - 15, spriteWidth;

    // ---- aiming gauge ----
    private int sweepAngle, minSweep = 243, maxSweep = 300, midSweep = minSweep + (maxSweep - minSweep) / 2, zoneStart, zoneEnd,
            edgeMargin = 5, zoneMargin, speedOffset,
            speedNear, speedFar, sweepSpeed, maxSweepSpeed, acceleration, accelStep, accelUnit, pauseTicks, pauseDuration,
            spriteFrame, spriteHeightAdjust, floorY = 168, frameIndex, particleCountdown, particleInterval = 10, jumpFrames;

    /**
     * sceneSprite is reused for several frames in one paint, so each draw sets its own index and
     * translation first.
     */
    private TileLayer sceneSprite, shadowSprite, bodySprite, leftWheel, rightWheel;

    /**
     * hitCount and missCount feed computeScore. scoreBase is the hit count above which bonus
     * points start.
     */
    private int hitCount, missCount, scoreBase;
    private EffectPool effects;

    // Set when a throw is requested; the throw animation then starts on the next frame.
    private boolean pendingShot = false;

    /**
     * spawnRequested marks the next created projectile for a sweep effect. hasBarrier turns on the
     * pull-in of near misses.
     */
    private boolean spawnRequested, hasBarrier;

    @Override
    public final boolean initGame() {
        GameEngine.setGameId(13);
        hitCount = missCount = 0;

        // Levels outside 1 to 5 match no case, so the zone, speed and frame fields keep their zero
        // defaults.
        switch (GameEngine.getLevel()) {
            case 1:
            case 2:
            case 3:
                frameIndex = 2; spriteFrame = 14; zoneStart = 260; zoneEnd = 280;
                speedNear = 10; speedFar = 10; zoneMargin = 10; scoreBase = 20; hasBarrier = false;
                break;
            case 4:
            case 5:
                frameIndex = 5; spriteFrame = 13; zoneStart = 265; zoneEnd = 275;
                speedNear = 14; speedFar = 15; zoneMargin = 20; scoreBase = 25; hasBarrier = true;
                break;
        }

        // the scene layer: backdrop, target, cursor and gauge tip
        sceneSprite = new TileLayer();
        sceneSprite.setLayerVariant(54, 1);
        sceneSprite.setIndex(frameIndex, 0, false); sceneSprite.resetBounds();
        // The target box is read from frame frameIndex. TileLayer.bounds holds left, top, right
        // and bottom after resetBounds, so each read must follow its own resetBounds call.
        groundTop = TileLayer.bounds[2] - 2;
        // Bounds are inclusive, so height is bottom - top + 1.
        spriteHeight = TileLayer.bounds[3] - TileLayer.bounds[1] + 1;
        // floorY is the ground line, so the target's top sits spriteHeight above it.
        groundY = floorY - spriteHeight;
        sceneSprite.setIndex(2, 0, false); sceneSprite.resetBounds();
        int frame2Left = TileLayer.bounds[0];
        sceneSprite.setIndex(frameIndex, 0, false); sceneSprite.resetBounds();
        // The offset of the target frame's left edge from frame 2's left edge. On levels 1 to 3
        // frameIndex is 2, so the shadow offset is 0.
        spriteOffsetX = TileLayer.bounds[0] - frame2Left;
        sceneSprite.setIndex(spriteFrame, 0, false); sceneSprite.resetBounds();
        // The width of the cursor frame. paint puts the two wheels at cursorX minus and plus half
        // of it.
        spriteWidth = TileLayer.bounds[2] - TileLayer.bounds[0] + 1;
        shadowSprite = new TileLayer(); shadowSprite.setLayerVariant(54, 1); shadowSprite.setIndex(3, 0, true);
        bodySprite = new TileLayer(); bodySprite.setLayerVariant(54, 1); bodySprite.setIndex(1, 0, true);
        leftWheel = new TileLayer(); leftWheel.setLayerVariant(54, 1); leftWheel.setIndex(10, 0, true);
        rightWheel = new TileLayer(); rightWheel.setLayerVariant(54, 1); rightWheel.setIndex(18, 0, true);
        leftWheel.resetBounds();
        // The wheel height read from frame 10. paint draws both wheels this far above cursorY.
        spriteHeightAdjust = TileLayer.bounds[3] - TileLayer.bounds[1] + 1;
        for (int i = 0; i < projectileSprites.length; i++) { projectileSprites[i] = new TileLayer(); projectileSprites[i].setLayerVariant(54, 1); }
        projectileSprites[0].setIndex(7, 0, false); projectileSprites[0].resetBounds();
        // Every slot uses frame 7 at launch, so one box measured on slot 0 serves all ten.
        boundLeft = TileLayer.bounds[0]; boundRight = TileLayer.bounds[2];
        boundTop = TileLayer.bounds[1]; boundBottom = TileLayer.bounds[3];

        GameUtil.initAnimations(5);
        GameUtil.initPopups(5);
        particleCountdown = particleInterval;
        GameUtil.initParticles(54, 1, floorY - spriteHeight);
        GameUtil.resetEffects();
        lastSpawnTime = System.currentTimeMillis();

        // The gauge starts at midSweep, 243 + 57/2 = 271. A speed of -100 shifted right by 10
        // gives -1, so the first frames move it down one step each.
        sweepAngle = minSweep + (maxSweep - minSweep) / 2;
        sweepSpeed = -100;
        // One accelUnit of 1024 equals one angle step per frame. maxSweepSpeed 2048 caps the gauge
        // at two steps per frame.
        acceleration = 0; accelUnit = 1024; maxSweepSpeed = 2048; pauseDuration = 1; pauseTicks = 0; accelStep = 50;
        // -1 marks a slot with no effect attached. The release and follow code in update checks
        // for it.
        for (int i = 0; i < projectiles.length; i++) projectiles[i][14] = -1;
        effects = new EffectPool(54, 1, 25, 4, 5);

        pendingShot = false;
        return false;
    }

    @Override
    public final void paint(Graphics g) {
        frameCount++;
        // The backdrop (frame 0) is drawn first, then the level's target frame over it.
        sceneSprite.setTranslation(0, 0); sceneSprite.setIndex(0, 0, false); sceneSprite.paint(g);
        sceneSprite.setTranslation(0, 0); sceneSprite.setIndex(frameIndex, 0, false); sceneSprite.paint(g);
        shadowSprite.setTranslation(spriteOffsetX, 0); shadowSprite.paint(g);

        bodySprite.setTranslation(baseX, baseY); bodySprite.paint(g);

        // The gauge tip lies scale pixels from the pivot along sweepAngle. GameUtil's sin and cos
        // are read as 1024-scaled by the shift.
        int shotX = originX + (GameUtil.cos(sweepAngle) * scale >> 10);
        int shotY = originY + (GameUtil.sin(sweepAngle) * scale >> 10);
        sceneSprite.setTranslation(cursorX, cursorY); sceneSprite.setIndex(spriteFrame, 0, false); sceneSprite.paint(g);
        sceneSprite.setTranslation(shotX, shotY); sceneSprite.setIndex(15, 0, false); sceneSprite.paint(g);
        leftWheel.setTranslation(cursorX - spriteWidth / 2, cursorY - spriteHeightAdjust); leftWheel.paint(g);
        rightWheel.setTranslation(cursorX + spriteWidth / 2, cursorY - spriteHeightAdjust); rightWheel.paint(g);

        for (int i = 0; i < projectiles.length; i++) {
            // Only active slots are drawn. Inactive slots keep stale positions.
            if (projectiles[i][0] != 0) { projectileSprites[i].setTranslation(projectiles[i][1], projectiles[i][2]); projectileSprites[i].paint(g); }
        }

        // Animations, popups, effects and particles are drawn after the projectiles, so they
        // appear on top of them.
        GameUtil.drawAnimations(g);
        GameUtil.drawPopups(g);
        effects.draw(g);
        GameUtil.drawParticles(g);
        GameEngine.drawOverlay(g);
    }

    @Override
    public final int update(int time) {
        // Timers, popups, particles and the shadow advance even when the game is not running. The
        // play logic below only runs while it is.
        GameEngine.tick(time);
        GameUtil.updatePopups();
        GameUtil.updateParticles();
        GameUtil.updateAnimations(time);
        effects.updateParticles(time);
        shadowSprite.update(time);

        if (GameEngine.isRunning()) {
            bodySprite.update(time);
            leftWheel.update(time);
            rightWheel.update(time);

            for (int i = 0; i < projectiles.length; i++) {
                int vx = projectiles[i][7], vy = projectiles[i][8];
                if (projectiles[i][0] != 0) {
                    projectileSprites[i].update(time);
                    int ax = Math.abs(vx), ay = Math.abs(vy);
                    // step is the larger of the two magnitudes, so the loop covers the longer axis
                    // one pixel per pass.
                    int step = Math.abs(ax > ay ? ax : ay);
                    int signX = vx <= 0 ? -1 : 1, signY = vy <= 0 ? -1 : 1;
                    // vx and vy are rebuilt as the offset walked so far. Only that offset is
                    // applied afterwards, so a break stops the move at the point of contact.
                    vx = 0; vy = 0;
                    // Walk the move one pixel at a time along the larger axis so a fast projectile
                    // cannot pass through the target between frames. With vx=6, vy=-3 the loop
                    // runs seven steps, and x and y each advance while k stays below their own
                    // magnitude.
                    for (int k = 0; k <= step; k++) {
                        if (k < ax) vx += signX;
                        if (k < ay) vy += signY;
                        // A slot whose in-flight flag was cleared (after a landing) is deactivated
                        // on its next update. Because [0] is already 0, the edge test below does
                        // not count it as a miss.
                        if (projectiles[i][13] == 0) { projectiles[i][0] = 0; break; }
                        if (projectiles[i][12] != 0) {
                            int px = projectiles[i][1] + vx, py = projectiles[i][2] + vy;
                            int mode = 0, gy = groundY, gt = groundTop, sh = spriteHeight;
                            // The projectile box overlaps the target box. The next line picks a
                            // top landing (3) unless more than half the projectile's width sticks
                            // out past the target's right edge (2). With a width of 20, a right
                            // edge 15 past groundTop gives a side hit.
                            if (px + boundLeft <= gt && px + boundRight >= 0 && py + boundTop <= gy + sh && py + boundBottom >= gy)
                                mode = (px + boundRight - gt <= (boundRight - boundLeft) / 2) ? 3 : 2;
                            if (mode == 3) {                      // landed on top of the target
                                projectiles[i][12] = projectiles[i][13] = 0;
                                vx = 0; vy = 0;
                                // Sets y so the projectile's bottom edge rests on groundY.
                                projectiles[i][2] = groundY - boundBottom;
                                GameUtil.playAnimation(projectiles[i][1], projectiles[i][2], 54, 1, 16);
                                GameUtil.showPopup(projectiles[i][1], projectiles[i][2], 0, -12, 2);
                                hitCount++;
                                break;
                            }
                            if (mode == 2) {                      // hit the side of the target and drops
                                vx = 0; vy = 0;
                                // After a side hit the motion stops and only a downward
                                // acceleration of 1 remains, so the projectile falls past the
                                // target and is later counted as a miss at floorY.
                                projectiles[i][7] = projectiles[i][8] = 0; projectiles[i][10] = 1; projectiles[i][9] = 0;
                                // Snaps x to the target's right edge.
                                projectiles[i][1] = 0 + groundTop;
                                projectileSprites[i].setIndex(8, 0, false);
                                projectiles[i][12] = 0; break;
                            }
                        }
                        // Frame 8 plays once, then frame 9 loops.
                        if (projectileSprites[i].index == 8 && projectileSprites[i].isAnimationDone()) projectileSprites[i].setIndex(9, 0, true);
                        // Once not collidable, only vertical movement continues in the remaining
                        // steps.
                        if (projectiles[i][12] == 0) { vx = 0; }
                    }
                }
                projectiles[i][1] += vx; projectiles[i][2] += vy;
                // Acceleration is added after the move, and the clamp to ±20 applies only in the
                // direction of acceleration. With vy -8 and ay 2, vy passes 0 after four frames
                // and stops at 20.
                projectiles[i][7] += projectiles[i][9]; projectiles[i][8] += projectiles[i][10];
                if (projectiles[i][9] > 0 && projectiles[i][7] > 20) projectiles[i][7] = 20;
                if (projectiles[i][9] < 0 && projectiles[i][7] < -20) projectiles[i][7] = -20;
                if (projectiles[i][10] > 0 && projectiles[i][8] > 20) projectiles[i][8] = 20;
                if (projectiles[i][10] < 0 && projectiles[i][8] < -20) projectiles[i][8] = -20;
                // Leaving the left, top or right of the screen, or dropping below floorY, ends the
                // slot as a miss. Each matching edge shows a popup pointing back inward.
                if (projectiles[i][0] != 0 && (projectiles[i][1] + boundLeft < 0 || projectiles[i][2] + boundTop < 0
                        || projectiles[i][1] + boundRight > GameUtil.screenWidth || projectiles[i][2] + boundBottom > floorY)) {
                    projectiles[i][0] = 0;
                    if (projectiles[i][1] + boundLeft < 0) GameUtil.showPopup(0, projectiles[i][2], 12, 0, 1);
                    if (projectiles[i][2] + boundTop < 0) GameUtil.showPopup(projectiles[i][1], 0, 0, 12, 1);
                    if (projectiles[i][1] + boundRight > GameUtil.screenWidth) GameUtil.showPopup(GameUtil.screenWidth, projectiles[i][2], -12, 0, 1);
                    if (projectiles[i][2] + boundBottom > floorY) GameUtil.showPopup(projectiles[i][1], floorY, 0, -12, 1);
                    missCount++;
                }
                // An attached effect follows the box's top-left corner while the slot is active.
                // It is freed once the slot ends.
                if (projectiles[i][0] != 0 && projectiles[i][14] != -1) effects.setParticle(projectiles[i][14], projectiles[i][1] + boundLeft, projectiles[i][2] + boundTop);
                if (projectiles[i][0] == 0 && projectiles[i][14] != -1) { effects.releaseParticle(projectiles[i][14]); projectiles[i][14] = -1; }
            }

            // launcher throws a projectile once the spawn delay has passed
            int rx = baseX + (GameUtil.sin(angle) * radius / 2 >> 10);
            int ry = baseY + (GameUtil.cos(angle) * radius / 2 >> 10);
            // The gauge is read only while the launcher is idle (frame 1), the delay has passed,
            // and no result is set yet.
            if (bodySprite.index == 1 && System.currentTimeMillis() - lastSpawnTime > spawnDelay) {
                if (!GameEngine.hasResult()) {
                    pendingShot = true;
                    // A lower gauge angle gives a larger jumpTarget. Level 1 at 270: 300-270 = 30,
                    // inside the zone (260–280), plus speedNear 10 = 40.
                    jumpTarget = maxSweep - sweepAngle;
                    if (sweepAngle < zoneEnd) speedOffset = speedNear; else speedOffset = speedFar;
                    // Inside the zone the throw is marked for an effect. With hasBarrier, a miss
                    // within edgeMargin of the zone is pulled just inside its nearer edge instead:
                    // jumpTarget becomes maxSweep-zoneEnd+1 above midSweep, or maxSweep-zoneStart-1
                    // below it.
                    if (sweepAngle > zoneStart && sweepAngle < zoneEnd) {
                        spawnRequested = true;
                    } else if (hasBarrier) {
                        if (sweepAngle > zoneStart - edgeMargin && sweepAngle < zoneEnd + edgeMargin) {
                            if (sweepAngle > midSweep) jumpTarget = maxSweep - zoneEnd + 1;
                            else jumpTarget = maxSweep - zoneStart - 1;
                            spawnRequested = true;
                        } else {
                            spawnRequested = false;
                        }
                    } else {
                        spawnRequested = false;
                    }
                    // Barrier example on level 4: at 278, 278 > 271 gives 300-275+1 = 26, and 278
                    // is not below zoneEnd, so speedFar 15 is added for 41.
                    jumpTarget += speedOffset;
                    bodySprite.setIndex(6, 0, false);
                    // The launcher stays in frame 6 for two updates before the projectile appears.
                    jumpFrames = 2;
                    pendingShot = false;
                    lastJumpTarget = jumpTarget;
                }
            } else if (pendingShot) {
                pendingShot = false;
                jumpFrames = 2;
                bodySprite.setIndex(6, 0, false);
            } else if (bodySprite.index == 6) {
                if (--jumpFrames == 0) {
                    // Integer division drops the units digit: 40 or 41 both give 4*-2 = -8. That
                    // speed is used for both axes, so the throw goes up and to the left.
                    int speed = lastJumpTarget / 10 * -2;
                    int seed = GameUtil.random(0, 33554432);
                    // The first free slot takes the throw. If all ten are busy there is no throw,
                    // but lastSpawnTime is still reset.
                    for (int i = 0; i < projectiles.length; i++) {
                        if (projectiles[i][0] != 0) continue;
                        projectiles[i][0] = 1;
                        projectiles[i][1] = rx; projectiles[i][2] = ry;
                        projectiles[i][6] = seed; projectiles[i][7] = speed;
                        // The vertical acceleration of 2 is the gravity that bends the arc.
                        projectiles[i][8] = speed; projectiles[i][9] = 0; projectiles[i][10] = 2;
                        projectiles[i][5] = lifeCount; projectiles[i][3] = boundRight - boundLeft; projectiles[i][4] = boundBottom - boundTop;
                        projectiles[i][11] = 7; projectiles[i][12] = 1; projectiles[i][13] = 1;
                        projectileSprites[i].setIndex(projectiles[i][11], 0, true);
                        projectiles[i][14] = -1;
                        if (spawnRequested) {
                            projectiles[i][14] = effects.spawnSweep(projectiles[i][1] + boundLeft, projectiles[i][2] + boundTop,
                                    projectiles[i][3], projectiles[i][4], 4, 0, 0, false);
                            // spawnRequested is cleared only when a slot was actually filled.
                            spawnRequested = false;
                        }
                        break;
                    }
                    lastSpawnTime = System.currentTimeMillis();
                }
                if (bodySprite.isAnimationDone()) {
                    // Going back to frame 1 re-arms the timed throw check above.
                    bodySprite.setIndex(1, 0, false);
                }
            }

            // Every particleInterval+1 frames, spawn 0 to 2 particles along the target.
            if (--particleCountdown < 0) {
                int count = GameUtil.random(0, 3);
                for (int i = 0; i < count; i++) {
                    // Particles fall across the target's width and up to 20 pixels above its top.
                    int px = 0 + GameUtil.random(0, 0 + groundTop);
                    int py = groundY - GameUtil.random(0, 20);
                    // + binds tighter than ==, so this is 2 or -2 depending on whether the random
                    // value is 1.
                    int vx = 0 + GameUtil.random(0, 2) == 1 ? 2 : -2;
                    GameUtil.spawnParticle(px, py, 90, -3, vx, 21);
                }
                particleCountdown = particleInterval;
            }

            if (GameEngine.isGameOver()) {
                // The result is set once, from the score at the moment of game over.
                if (!GameEngine.hasResult()) GameEngine.setResult(GameEngine.rankForScore(computeScore()));
                // && binds before ||, so a skip request leaves at once even if the result is not
                // ready. While over, the gauge below is not updated.
                if (GameEngine.isResultReady() && GameUtil.isKeyPressed(16) || GameEngine.isSkipRequested()) {
                    return GameEngine.nextState(GameEngine.finish(true));
                }
                return GameEngine.STAY;
            }

            // sweep of the aiming gauge
            sweepAngle += sweepSpeed >> 10;
            // When the gauge slows to rest exactly on midSweep, it waits pauseDuration updates.
            // Then it gets a random kick of one accelUnit up or down.
            if (sweepAngle == midSweep && sweepSpeed < 1024 && acceleration == 0 && pauseTicks <= 0) {
                pauseTicks = pauseDuration;
            } else if (pauseTicks > 0 && --pauseTicks <= 0) {
                acceleration = (GameUtil.random(0, 2) == 0) ? accelUnit : -accelUnit;
            }
            sweepSpeed += acceleration;
            // While a key is held, acceleration grows by one unit each update, so speed builds
            // faster the longer it is held, up to the cap below. Key 64 pushes down and key 32
            // pushes up.
            if (GameUtil.isKeyHeld(64)) acceleration -= accelUnit;
            else if (GameUtil.isKeyHeld(32)) acceleration += accelUnit;
            else {
                // With no key held, the gauge feels a small acceleration (accelStep) away from the
                // middle.
                acceleration = 0;
                if (sweepAngle < midSweep) acceleration -= accelStep;
                else if (sweepAngle > midSweep) acceleration += accelStep;
            }
            // Key held or not, the gauge stops dead at maxSweep or minSweep.
            if (sweepAngle >= maxSweep && sweepSpeed > 0) { sweepAngle = maxSweep; sweepSpeed = 0; }
            else if (sweepAngle < minSweep && sweepSpeed < 0) { sweepAngle = minSweep; sweepSpeed = 0; }
            if (sweepSpeed < 0 && sweepSpeed < -maxSweepSpeed) sweepSpeed = -maxSweepSpeed;
            if (sweepSpeed > 0 && sweepSpeed > maxSweepSpeed) sweepSpeed = maxSweepSpeed;

            // The wheel frames show how close the gauge is. Inside the zone both show the base
            // frames. Within zoneMargin, the wheel on the far side changes to its second frame,
            // and further out to its third. Exactly at midSweep, neither wheel changes outside the
            // zone.
            if (sweepAngle > zoneStart && sweepAngle < zoneEnd) {
                if (leftWheel.index != 10) leftWheel.setIndex(10, 0, true);
                if (rightWheel.index != 18) rightWheel.setIndex(18, 0, true);
            } else if (sweepAngle > zoneStart - zoneMargin && sweepAngle < zoneEnd + zoneMargin) {
                if (sweepAngle > midSweep && leftWheel.index != 11) leftWheel.setIndex(11, 0, true);
                if (sweepAngle < midSweep && rightWheel.index != 19) rightWheel.setIndex(19, 0, true);
            } else {
                if (sweepAngle > midSweep && leftWheel.index != 12) leftWheel.setIndex(12, 0, true);
                if (sweepAngle < midSweep && rightWheel.index != 20) rightWheel.setIndex(20, 0, true);
            }
        }
        return GameEngine.STAY;
    }

    @Override
    public final void release() {
        // Frees the sprite layer and effects. The sprite fields are nulled afterwards, so paint
        // and update must not run after release.
        GameUtil.releaseLayer(54, 1);
        effects.dispose();
        GameUtil.clearAnimations();
        GameUtil.clearParticles();
        sceneSprite = shadowSprite = bodySprite = leftWheel = rightWheel = null;
    }

    @Override
    public final void setSoundLevel(int index) { GameUtil.setSoundLevel(index); }

    private int computeScore() {
        // Each miss costs 8 and each hit adds 1, plus 1 more per hit above scoreBase. Example: 30
        // hits, 2 misses, base 20 gives 100+30-16 = 114, then +10 = 124, before clampScore.
        int score = 100 + hitCount - (missCount << 3);
        if (hitCount - scoreBase > 0) score += hitCount - scoreBase;
        return GameEngine.clampScore(score);
    }
}
