/*
 * Runs a two-handed aiming level: each hand slides in from its screen edge, its aim angle swings
 * between limits, and a held key (64 left, 32 right) shoots it along that angle until it hits a
 * target zone or passes a length limit. initGame must run first, because it builds the sprites and
 * measures the area and the hand. paint stores how far each aim guide reached in leftSegments and
 * rightSegments, and update uses those values to bound its probe and extend loops. When both hands
 * aim near their outer limits, key 16 sends both charging to the centre.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene3 extends GameEngine {

    /**
     * left hand position
     */
    private int leftX, leftY;

    /**
     * left-hand state: 0-spawn,1-approaching,2-aiming,3-extending,4-retracting,5-despawning,6-hit pause,7-wait,8-charging,9-charge hit pause,10-leaving
     */
    private int leftState;

    /**
     * leftTimer counts hit-pause ticks. leftReach is the radius around the rest point (40, 110)
     * inside which guide dashes are drawn. leftLength is the extension, and half of it is the
     * pixel distance from the rest point.
     */
    private int leftTimer, leftReach, leftLength;

    /**
     * Set when the fire-time probe found the target zone; the angle is then locked at 67 and no
     * miss can be counted.
     */
    private boolean leftAttached;

    /**
     * leftSpeed is the signed angle step before division by leftDamping, and leftSwingAmplitude is
     * its size. leftTicks counts extend steps left before a miss. leftSwingTimer counts ticks
     * until level 5 rerolls leftDamping.
     */
    private int leftAngle, leftSpeed, leftSwingAmplitude, leftTicks, leftRetractStep, leftDamping, leftSwingTimer;

    /**
     * Extension reached by the aim guide in the last paint. It is zero until the hand has been
     * painted while aiming.
     */
    private int leftSegments;

    /**
     * right-hand state: 0-spawn,1-approaching,2-aiming,3-extending,4-retracting,5-despawning,6-hit pause,7-wait,8-charging,9-charge hit pause,10-leaving
     */
    private int rightState;

    private int rightTimer, rightReach, rightLength;

    private boolean rightAttached;

    private int rightAngle, rightSpeed, rightSwingAmplitude, rightTicks, rightRetractStep, rightDamping, rightSwingTimer;

    private int rightSegments;

    /**
     * Holds the area
     */
    private int areaLeft, areaRight, areaTop, areaBottom;

    private int areaHeight;

    /**
     * Right hand position, its spawn x and its resting x
     */
    private int rightX, rightSpawnX = 0, rightY, rightRestX;

    /**
     * Size of right-hand frame 2. It serves as the hit box of both hands and enters the 248 length
     * limit.
     */
    private int spriteWidth, spriteHeight;

    /**
     * reverseCountdown is reloaded from reverseDuration, and while both hands wait it must drop
     * below zero before they swing.
     */
    private int reverseCountdown, reverseDuration;

    // misses and charged hits
    private int missCount,hitCount;

    /**
     * One per hand hit and two per charge; rollHit compares it with targetHits.
     */
    private int hitsScored;

    private int targetHits;

    /**
     * True only while both hands wait at their outer limits. It shows the hint and lets key 16
     * start the charge.
     */
    private boolean hintVisible;


    /**
     * Holds the clamped point from clampToArea() method
     */
    private int[] hitPoint = new int[2];

    private TileLayer sceneSprite, leftSprite, rightSprite, hintSprite;

    /**
     * Perform level specific initialization
     */
    public final boolean initGame() {
        setGameId(16);
        sceneSprite = new TileLayer();
        sceneSprite.setLayerVariant(57, 0);
        sceneSprite.setIndex(1, 0, false);
        // resetBounds leaves the current frame's box in TileLayer.bounds as left, top, right,
        // bottom; frame 1 is the play area that clampToArea tests.
        sceneSprite.resetBounds();
        areaLeft = TileLayer.bounds[0];
        areaRight = TileLayer.bounds[2];
        areaTop = TileLayer.bounds[1];
        areaBottom = TileLayer.bounds[3];
        sceneSprite.setIndex(6, 0, false);
        sceneSprite.resetBounds();
        areaHeight = TileLayer.bounds[3] - TileLayer.bounds[1];

        leftSprite = new TileLayer();
        leftSprite.setLayerVariant(57, 0);
        rightSprite = new TileLayer();
        rightSprite.setLayerVariant(57, 0);
        rightSprite.setIndex(2, 0, false);
        rightSprite.resetBounds();
        spriteWidth = TileLayer.bounds[2] - TileLayer.bounds[0];
        spriteHeight = TileLayer.bounds[3] - TileLayer.bounds[1];

        hintSprite = new TileLayer();
        hintSprite.setLayerVariant(57, 0);
        hintSprite.setIndex(7, 0, true);

        // The right hand spawns at the screen's right edge and rests 40 pixels in, mirroring the
        // left hand's 0 and 40.
        rightSpawnX = GameUtil.screenWidth;
        rightRestX = GameUtil.screenWidth - 40;
        missCount = 0;

        hitsScored = 0;
        hitCount = 0;
        // Later levels raise the target, swing faster and shrink the guide reach and the wait.
        switch (getLevel()) {
            case 1:
            case 2:
                targetHits = 8;
                leftSwingAmplitude = 2;
                rightSwingAmplitude = 2;
                leftReach = 60;
                rightReach = 60;
                leftDamping = 1;
                rightDamping = 1;
                reverseDuration = 15;
                break;
            case 3:
            case 4:
                targetHits = 10;
                leftSwingAmplitude = 3;
                rightSwingAmplitude = 3;
                leftReach = 50;
                rightReach = 50;
                leftDamping = 1;
                rightDamping = 1;
                reverseDuration = 10;
                break;
            case 5:
                targetHits = 10;
                leftSwingAmplitude = 6;
                rightSwingAmplitude = 6;
                leftReach = 45;
                rightReach = 45;
                leftDamping = 1;
                rightDamping = 1;
                leftSwingTimer = 0;
                rightSwingTimer = 0;
                reverseDuration = 10;
                // Both swing timers start at 0, so this first call drops them below zero and rolls
                // each hand's damping at once.
                updateSwingTimers();
                break;
            default:
                break;
        }

        GameUtil.initAnimations(5);
        GameUtil.initPopups(5);
        resetLeftHand();
        resetRightHand();
        setReversing(false);
        return false;
    }

    /**
     * Initializes the left-hand variables
     */
    private void resetLeftHand() {
        leftSprite.clearIndex();
        leftRetractStep = 40;
        leftState = 0;
    }

    /**
     * Initializes the right-hand variables
     */
    private void resetRightHand() {
        rightSprite.clearIndex();
        rightRetractStep = 40;
        rightState = 0;
    }

    /**
     * Renders Graphical elements of Scene3
     */
    public final void paint(Graphics g) {

        // Background and play area
        sceneSprite.setTranslation(0, 0);
        // Frames 0 and 1 go down first, so the guide, hands and hint appear on top.
        sceneSprite.setIndex(0, 0, false);
        sceneSprite.paint(g);

        sceneSprite.setTranslation(0, 0);
        sceneSprite.setIndex(1, 0, false);
        sceneSprite.paint(g);

        int step = 0, prevY = 0, prevX = 0;

        switch (leftState) {
            case 2: // LeftHand Attack_STANDBY
                if (hasResult()) {
                    break;
                }

                // The guide walks 60 points, with point a at half of (a+1)*step along the aim. For
                // example, a step of 10 places the points 5 to 300 pixels out. Shifting right by
                // 10 treats cos and sin as fixed point with 1024 as one.
                step = (GameUtil.aimRange * 2) / 60;
                prevX = leftX;
                prevY = leftY;
                int length = step;
                int nextX = 0, nextY = 0;
                for (int a = 0; a < 60; a++) {
                    g.setColor(0xff0000);
                    nextX = leftX + ((GameUtil.cos(leftAngle)) * length / 2 >> 10);
                    nextY = leftY + ((GameUtil.sin(leftAngle)) * length / 2 >> 10);
                    // Only even points draw, each from the previous odd point, so the guide is
                    // dashed. The walk stops at the first even point that clampToArea accepts:
                    // inside the area box, or at y 248 or below.
                    if (a % 2 == 0) {
                        if (clampToArea(nextX, nextY, hitPoint)) {
                            break;
                        }
                        // Dashes ending beyond leftReach of (40, 110) are skipped while the walk
                        // continues. The three lines one pixel apart make each dash three pixels
                        // wide.
                        if (GameUtil.sqrt((nextX - 40) * (nextX - 40) + (nextY - 110) * (nextY - 110)) < leftReach) {
                            g.drawLine(prevX - 1, prevY, nextX - 1, nextY);
                            g.drawLine(prevX, prevY, nextX, nextY);
                            g.drawLine(prevX + 1, prevY, nextX + 1, nextY);
                        }
                    }
                    prevX = nextX;
                    prevY = nextY;
                    length += step;
                }

                // A stop at point 8 leaves 9 * step here; without a stop it is 61 * step.
                leftSegments = length;
                // The marker is centred on the hand's x and raised by half the hand's height and
                // half its own.
                int position = (leftY - spriteHeight / 2) - areaHeight / 2;
                sceneSprite.setTranslation(leftX, position);
                sceneSprite.setIndex(6, 0, false);
                sceneSprite.paint(g);

                break;
            default:
                break;
        }
        // Left hand
        leftSprite.setTranslation(leftX, leftY);
        leftSprite.paint(g);
        // Frame 4 is the despawn animation, and redrawing the area frame over it keeps the hand
        // beneath the area.
        if (leftSprite.index == 4) {
            sceneSprite.setTranslation(0, 0);
            sceneSprite.setIndex(1, 0, false);
            sceneSprite.paint(g);
        }

        // Right Hand

        switch (rightState) {
            case 2:// Attack_Stand_By
                if (hasResult()) {
                    break;
                }
                step = (GameUtil.aimRange * 2) / 60;
                prevX = rightX;
                prevY = rightY;
                int length = step;
                boolean inArea = false;
                int nextX = 0;
                int nextY = 0;
                for (int a = 0; a < 60; a++) {
                    g.setColor(0xff0000);
                    nextX = rightX + ((GameUtil.cos(rightAngle)) * length / 2 >> 10);
                    nextY = rightY + ((GameUtil.sin(rightAngle)) * length / 2 >> 10);

                    if (a % 2 == 0) {
                        inArea = clampToArea(nextX, nextY, hitPoint);
                        if (inArea) {
                            break;
                        }
                        // Same reach test as the left hand, pivoted on the right hand's resting
                        // point (rightRestX, 110).
                        if (GameUtil.sqrt((nextX - rightRestX) * (nextX - rightRestX) + (nextY - 110) * (nextY - 110)) < rightReach) {
                            g.drawLine(prevX - 1, prevY, nextX - 1, nextY);
                            g.drawLine(prevX, prevY, nextX, nextY);
                            g.drawLine(prevX + 1, prevY, nextX + 1, nextY);
                        }

                        if (inArea) {
                            break;
                        }
                    }
                    prevX = nextX;
                    prevY = nextY;
                    length += step;
                }
                rightSegments = length;

                int position = (rightY - spriteHeight / 2) - areaHeight / 2;
                sceneSprite.setTranslation(rightX, position);
                sceneSprite.setIndex(5, 0, false);
                sceneSprite.paint(g);

                break;
            default:
                break;
        }
        rightSprite.setTranslation(rightX, rightY);
        rightSprite.paint(g);
        if (rightSprite.index == 4) {
            sceneSprite.setTranslation(0, 0);
            sceneSprite.setIndex(1, 0, false);
            sceneSprite.paint(g);
        }

        if (hintVisible && !hasResult()) {
            hintSprite.setTranslation(GameUtil.screenWidth / 2, 110);
            hintSprite.paint(g);
        }

        GameUtil.drawAnimations(g);
        GameUtil.drawPopups(g);
        drawOverlay(g);
    }

    /**
     * Always reloads reverseCountdown, so both entering and leaving the wait restart the delay.
     */
    private void setReversing(boolean flag) {
        hintVisible = flag;
        reverseCountdown = reverseDuration;
    }

    /**
     * Implements keypad inputs and collision detection
     */
    public final int update(int deltaTime) {
        // Timers, animations and popups advance before the isRunning check, so they keep moving
        // when it is false.
        tick(deltaTime);
        GameUtil.updateAnimations(deltaTime);
        GameUtil.updatePopups();
        if (!isRunning()) {
            return STAY;
        }

        if (isGameOver()) {
            if(!hasResult()){
                // The result is ranked only once. Later ticks wait for key 16 once the result is
                // ready, or for a skip, and then finish.
                setResult(rankForScore(rollHit()));
            }
            if ((isResultReady() && GameUtil.isKeyHeld(16)) || isSkipRequested()) {
                rollHit();
                return nextState(finish(true));
            }
            return STAY;
        }
        switch (leftState) {

            case 0: // spawn
                // Frame 2 is the resting hand. Retraction later uses it to tell a hand that missed
                // from one that hit.
                leftSprite.setIndex(2, 0, false);
                leftX = 0;
                leftY = 110;
                leftState = 1;
                break;
            case 1: // approach
                // From x 0 the hand reaches 10, 20, 30, 40, then 50, which is clamped to 40; the
                // approach takes five ticks.
                leftX += 10;
                if (leftX > 40) {
                    leftX = 40;
                    launchLeftHand();
                    leftState = 2;
                }
                break;
            case 2: // aim
                swingLeftHand();
                // Before the hand moves, a probe walks the aim line from the rest point in 5-pixel
                // steps (distance grows by 10 and is halved). It makes leftSegments/10 probes,
                // each testing a hand-sized box against zone 66.
                if (GameUtil.isKeyHeld(64)) {
                    leftLength = 0;
                    int distance = 0;
                    boolean inArea = false;
                    for (int a = 0; a < leftSegments; a += 10) {
                        int nextX = 40 + ((GameUtil.cos(leftAngle)) * distance / 2 >> 10);
                        int nextY = 110 + ((GameUtil.sin(leftAngle)) * distance / 2 >> 10);
                        distance += 10;
                        if (GameUtil.hitTest(66, nextX - (spriteWidth / 2), nextX + (spriteWidth / 2), nextY - (spriteHeight / 2), nextY + (spriteHeight / 2))) {
                            inArea = true;
                            break;
                        }
                    }

                    if (inArea) {
                        leftAttached = true;
                        leftAngle = 67;
                    } else {
                        leftAttached = false;
                        leftTicks = 4;
                    }
                    leftState = 3;
                }
                break;
            case 3: // extend
                // The whole extension runs within one tick: leftSegments steps of 10, each moving
                // the hand 5 pixels, until a hit breaks out.
                for (int a = 0; a < leftSegments; a++) {
                    if (leftAttached) {
                        leftLength += 10;
                    } else {
                        leftLength += 10;
                        // For a shot that is not attached, the fifth step takes leftTicks from 4
                        // to -1 and counts one miss. Later steps go below -1 and add none, and a
                        // later hit still scores.
                        if (--leftTicks == -1) {
                            GameUtil.showPopup(leftX, leftY, 0, -12, 0);
                            missCount=missCount+1;
                        }
                    }

                    // A hit shows frame 3, scores one hit and starts the pause. The type 2 popup
                    // appears only for attached shots.
                    if (GameUtil.hitTest(66, leftX - (spriteWidth / 2), leftX + (spriteWidth / 2), leftY - (spriteHeight / 2), leftY + (spriteHeight / 2))) {
                        leftSprite.setIndex(3, leftSprite.flags, false);
                        leftTimer = 3;
                        GameUtil.playAnimation(leftX, leftY, 57, 0, 3);
                        if (leftAttached) {
                            GameUtil.showPopup(leftX, leftY, 0, -12, 2);
                        }
                        hitsScored=hitsScored+1;
                        leftState = 6;
                        break;
                    }
                    // Once the length plus the hand height passes 248, the length becomes
                    // leftSegments less the hand height and retraction is queued.
                    if ((leftLength + spriteHeight) > 248) {
                        leftLength = leftSegments - spriteHeight;
                        leftState = 4;
                    }

                    if (leftSprite.index != 3) {
                        leftX = 40 + ((GameUtil.cos(leftAngle)) * leftLength / 2 >> 10);
                        leftY = 110 + ((GameUtil.sin(leftAngle)) * leftLength / 2 >> 10);
                    }
                }

                break;
            case 4: // retract
                // The length shrinks by leftRetractStep each tick. Below zero, a hand still on
                // frame 2 re-aims with a new angle; a hand that hit shows frame 4 and despawns.
                if (((leftLength -= leftRetractStep) < 0)) {
                    if(leftSprite.index == 2) {
                        leftLength = 0;
                        launchLeftHand();
                        leftState = 2;
                    }else{
                        leftSprite.setIndex(4, leftSprite.flags, false);
                        leftState = 5;
                    }
                }

                leftX = 40 + ((GameUtil.cos(leftAngle)) * leftLength / 2 >> 10);
                leftY = 110 + ((GameUtil.sin(leftAngle)) * leftLength / 2 >> 10);
                break;
            case 5: // despawn
                leftSprite.update(deltaTime);
                // The reset returns the hand to state 0, so it slides in again from the left edge.
                if (leftSprite.isAnimationDone()) {
                    resetLeftHand();
                }
                break;

            case 6: // hit pause
                // A leftTimer of 3 gives four ticks (2, 1, 0, -1) before retraction.
                if (--leftTimer < 0) {
                    leftState = 4;
                }
                break;
            case 7: // wait
                // The hand stays still until reverseCountdown is negative, then swings so its
                // angle can leave the limit that caused the wait.
                if (reverseCountdown < 0) {
                    swingLeftHand();
                }
                break;
            case 8: // charge to the centre
                // The hand stops with its right edge at the screen centre. Only this branch scores
                // a charge, so a joint charge counts once: one hitCount and two hitsScored.
                leftX += 20;
                if (leftX > (GameUtil.screenWidth / 2 - (spriteWidth / 2))) {
                    leftX = GameUtil.screenWidth / 2 - (spriteWidth / 2);
                    leftSprite.setIndex(3, leftSprite.flags, false);
                    GameUtil.showPopup(GameUtil.screenWidth / 2, leftY, 0, -12, 2);
                    hitCount=hitCount+1;
                    hitsScored=hitsScored+2;
                    GameUtil.playAnimation(GameUtil.screenWidth / 2, leftY, 57, 0, 3);
                    leftTimer = 3;
                    leftState = 9;
                }
                break;
            case 9: // charge hit pause
                if (--leftTimer < 0) {
                    leftState = 10;
                }
                break;
            case 10: // leave
                leftX -= 10;
                if (leftX < 40) {
                    leftX = 40;
                    leftSprite.setIndex(4, leftSprite.flags, false);
                    leftState = 5;
                }
                break;
        }

        // Right-hand state machine mirrors the left, mirrored about rightRestX, using key 32, zone
        // 170 and a hit angle of 111.
        switch (rightState) {
            case 0: // spawn
                // The right hand's frame 2 is set with flags 2, and later frame changes keep
                // whatever flags the sprite holds.
                rightSprite.setIndex(2, 2, false);
                rightX = rightSpawnX;
                rightY = 110;
                rightState = 1;

                break;
            case 1: // approach
                rightX -= 10;
                if (rightX < (rightRestX)) {
                    rightX = rightRestX;
                    launchRightHand();
                    rightState = 2;
                }
                break;
            case 2: // aim
                swingRightHand();
                if (GameUtil.isKeyHeld(32)) {
                    rightLength = 0;
                    int distance = 0;
                    boolean inArea = false;
                    for (int a = 0; a < rightSegments; a += 10) {
                        int nextX = rightRestX + ((GameUtil.cos(rightAngle)) * distance / 2 >> 10);
                        int nextY = 110 + ((GameUtil.sin(rightAngle)) * distance / 2 >> 10);
                        distance += 10;
                        if (GameUtil.hitTest(170, nextX - (spriteWidth / 2), nextX + (spriteWidth / 2), nextY - (spriteHeight / 2), nextY + (spriteHeight / 2))) {
                            inArea = true;
                            break;
                        }
                    }

                    if (inArea) {
                        rightAttached = true;
                        rightAngle = 111;
                    } else {
                        rightAttached = false;
                        rightTicks = 4;
                    }
                    rightState = 3;
                }
                break;
            case 3: // extend
                for (int a = 0; a < rightSegments; a++) {
                    if (rightAttached) {
                        rightLength += 10;
                    } else {
                        rightLength += 10;
                        if (--rightTicks == -1) {
                            GameUtil.showPopup(rightX, rightY, 0, -12, 0);
                            missCount=missCount+1;
                        }
                    }

                    if (GameUtil.hitTest(0xaa, rightX - spriteWidth / 2, rightX + spriteWidth / 2, rightY - spriteHeight / 2, rightY + spriteHeight / 2)) {
                        rightSprite.setIndex(3, rightSprite.flags, false);
                        GameUtil.playAnimation(rightX, rightY, 57, 1, 3);
                        if (rightAttached) {
                            GameUtil.showPopup(rightX, rightY, 0, -12, 2);
                        }
                        hitsScored=hitsScored+1;
                        rightTimer = 3;
                        rightState = 6;
                        break;
                    }
                    if ((rightLength + spriteHeight) > 248) {
                        rightLength = rightSegments - spriteHeight;
                        rightState = 4;
                    }

                    if (rightSprite.index != 3) {
                        rightX = rightRestX + ((GameUtil.cos(rightAngle)) * rightLength / 2 >> 10);
                        rightY = 110 + ((GameUtil.sin(rightAngle)) * rightLength / 2 >> 10);
                    }
                }

                break;
            case 4: // retract
                if (((rightLength -= rightRetractStep) < 0)) {
                    if(rightSprite.index == 2) {
                        rightLength = 0;
                        launchRightHand();
                        rightState = 2;
                    }else{
                        rightSprite.setIndex(4, rightSprite.flags, false);
                        rightState = 5;
                    }
                }

                rightX = rightRestX + ((GameUtil.cos(rightAngle)) * rightLength / 2 >> 10);
                rightY = 110 + ((GameUtil.sin(rightAngle)) * rightLength / 2 >> 10);
                break;
            case 5: // despawn
                rightSprite.update(deltaTime);
                if (rightSprite.isAnimationDone()) {
                    resetRightHand();
                }
                break;

            case 6: // hit pause
                if (--rightTimer < 0) {
                    rightState = 4;
                }
                break;
            case 7: // wait
                if (reverseCountdown < 0) {
                    swingRightHand();
                }
                break;
            case 8: // charge to the centre
                rightX -= 20;
                // The hand stops with its left edge at the screen centre, meeting the left hand.
                if (rightX < (GameUtil.screenWidth / 2 + spriteWidth / 2)) {
                    rightX = (GameUtil.screenWidth / 2 + spriteWidth / 2);
                    rightSprite.setIndex(3, rightSprite.flags, false);
                    GameUtil.playAnimation(GameUtil.screenWidth / 2, rightY, 57, 1, 3);
                    rightTimer = 3;
                    rightState = 9;
                }
                break;
            case 9: // charge hit pause
                if (--rightTimer < 0) {
                    rightState = 10;
                }
                break;
            case 10: // leave
                // Subtracting -10 moves the hand right, back toward rightRestX.
                rightX -= -10;
                if (rightX > rightRestX) {
                    rightX = rightRestX;
                    rightSprite.setIndex(4, rightSprite.flags, false);
                    rightState = 5;
                }
                break;
        }

        // Both hands aiming, with the left angle below 38 and the right above 142 (near their
        // lower and upper limits), sends both into the wait.
        if ((leftAngle < 38) && (rightAngle > 142) && rightState == 2 && leftState == 2) {
            rightState = 7;
            leftState = 7;
            setReversing(true);
        } else if ((--reverseCountdown < 0) && ((leftAngle > 38) || (rightAngle < 142)) && rightState == 7 && leftState == 7) {
            rightState = 2;
            leftState = 2;
            setReversing(false);
        }

        // Key 16 during the wait sends both hands to state 8 and hides the hint.
        if (hintVisible) {
            hintSprite.update(deltaTime);
            if (GameUtil.isKeyHeld(16)) {
                leftState = 8;
                rightState = 8;
                setReversing(false);
            }
        }

        updateSwingTimers();

        return STAY;
    }

    /**
     * Picks a random starting aim angle for the left hand
     */
    private void launchLeftHand() {
        leftAngle = GameUtil.random(35, 110);
        leftSpeed = -leftSwingAmplitude;
    }


    private void swingLeftHand() {
        // Integer division slows the swing: an amplitude of 6 moves 6, 3 or 2 per step for damping
        // 1, 2 or 3. The angle bounces between 35 and 110, the range launchLeftHand draws from.
        leftAngle += leftSpeed / leftDamping;
        if (leftSpeed > 0) {
            if (leftAngle > 110) {
                leftAngle = 110;
                leftSpeed = -leftSwingAmplitude;
            }
        } else if (leftSpeed != 0 && leftSpeed < 0 && leftAngle < 35) {
                leftAngle = 35;
                leftSpeed = leftSwingAmplitude;
        }
    }


    /**
     * Returns true and fills p when the point is inside the area box, snapping it to the side
     * clipSide reports (1 left, 2 right, 3 top, 4 bottom), or when y is 248 or more, pinning y
     * there. Otherwise it returns false and leaves p as it was.
     */
    private boolean clampToArea(int x, int y, int p[]) {
        if (x >= areaLeft && x <= areaRight && y >= areaTop && y <= areaBottom) {

            switch (GameUtil.clipSide(x, y, 1, areaLeft, areaTop, areaRight - areaLeft, areaBottom - areaTop)) {
                case 1: // '\001'
                    x = areaLeft;
                    break;
                case 3: // '\003'
                    y = areaTop;
                    break;
                case 2: // '\002'
                    x = areaRight;
                    break;
                case 4: // '\004'
                    y = areaBottom;
                    break;
            }

            p[0] = x;
            p[1] = y;
            return true;
        }
        if (y >= 248) {
            p[0] = x;
            p[1] = 248;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks a random starting aim angle for the right hand
     */
    private void launchRightHand() {
        // The swing starts toward larger angles, the opposite of the left hand.
        rightAngle = GameUtil.random(70, 145);
        rightSpeed = rightSwingAmplitude;
    }

    private void swingRightHand() {
        // Same damped bounce as swingLeftHand, between 70 and 145.
        rightAngle += rightSpeed / rightDamping;
        if (rightSpeed > 0) {
            if (rightAngle > 145) {
                rightAngle = 145;
                rightSpeed = -rightSwingAmplitude;

            }
        } else if (rightSpeed != 0 && rightSpeed < 0 ) {
            if (rightAngle < 70){
                rightAngle = 70;
                rightSpeed = rightSwingAmplitude;
            }
        }
    }

    /**
     * Releases Scene3 from memory
     */
    public final void release() {
        // The sprites are null afterwards, so paint and update must not run until initGame builds
        // them again.
        GameUtil.releaseLayer(57, 0);
        GameUtil.clearAnimations();
        GameUtil.clearPopups();
        sceneSprite = null;
        leftSprite = null;
        rightSprite = null;
        hintSprite = null;
    }

    /**
     * Keypad input handling
     */
    public final void setSoundLevel(int i) {
        GameUtil.setSoundLevel(i);
    }

    // Level 5 only: periodically re-rolls each hand's swing damping
    private void updateSwingTimers() {
        // Each timer drops once per tick. Below zero, its damping is rerolled from
        // GameUtil.random(1, 3) and the timer from GameUtil.random(10, 30).
        if (getLevel() != 5) {
            return;
        }
        if (--leftSwingTimer < 0) {
            leftDamping = GameUtil.random(1, 3);
            leftSwingTimer = GameUtil.random(10, 30);
        }

        if (--rightSwingTimer < 0) {
            rightDamping = GameUtil.random(1, 3);
            rightSwingTimer = GameUtil.random(10, 30);
        }
    }

    /**
     * Computes the play rating for Scene3: starts at 100, loses 13 per miss, gains 5 per charged hit and loses 15 per required hit not scored.
     */
    private int rollHit() {
        // For example, 2 misses, 1 charge and 7 of 10 target hits give 100 - 26 + 5 = 79, minus
        // 45, which is 34 before clampScore. Surplus hits add nothing.
        int rating = 100 - (missCount * 13) + (hitCount * 5);
        if ((targetHits - hitsScored) > 0) {
            rating -= (targetHits - hitsScored) * 15;
        }

        return clampScore(rating);
    }
}
