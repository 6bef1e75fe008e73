/*
 * Runs a timed minigame in which each turn adds to a horizontal charge gauge, and the score loses
 * points for misses, for an unfilled gauge and for a fall. Positions are fixed point with 10
 * fractional bits: posX/posY move the cursor and camX/camY move the hero sprite, and the lane
 * markers are laid out around the hero. Each update runs three state machines in a fixed order:
 * phase (cursor moves and per-turn input), then mode (hero motion, including the jump), then
 * turnState/subState (turn setup, ring spawning and countdowns). paint reads the same fields to
 * draw the frame. Turns cycle through turnIndex 0 to 4: three ring patterns, a repeated-press turn
 * and a jump turn, and advanceTurn stops play once the gauge is full.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The unqualified helpers used here (tick, isRunning, setResult, finish and the like) are
 * inherited. initGame must run before paint or update, because it creates every layer and the
 * effect pool those methods use.
 */
public final class GameScene2 extends GameEngine {
    /**
     * Each layer is created in initGame and set to null in release. hit is reused for every lane
     * marker and highlight by changing its index before each paint.
     */
    private TileLayer bg;
    private TileLayer cursor;
    private TileLayer hero;
    private TileLayer hit;
    private TileLayer progressGauge;
    /**
     * Half the screen width. The cursor slides in to this x at the start and returns to (centerX,
     * 140) between steps.
     */
    private final int centerX;
    /**
     * Hero position in fixed point: the hero is painted here and computeLanes places the markers
     * around it. Modes 0, 2 and 5 copy the cursor into it, and modes 3 and 6 move it on their own.
     */
    private int camX;
    private int camY;
    /**
     * Cursor position on the same fixed-point scale, driven by the phase machine through stepMove.
     */
    private int posX;
    private int posY;
    /**
     * Vertical speed and its per-frame gain, both fixed point. maxVel caps velY only in mode 3.
     */
    private int velY;
    private int accel;
    private int maxVel;
    /**
     * Landing height of the jump, 10 px above the launch point. pendingBounce snaps the hero onto
     * it the first time it falls that far.
     */
    private int floorY;
    /**
     * Frames the hero hovers at the top of the jump. While it is above zero, the spin frames and
     * the fast charge also keep running.
     */
    private int bounceCount;
    private boolean pendingBounce;
    /**
     * True during the slow drop after landing. paint switches the background to variant 2 while it
     * holds in mode 3.
     */
    private boolean descending;
    /**
     * Hero motion state: 0 follows the cursor in, 1 plays the intro animation, 2 and 5 follow the
     * cursor, 3 runs the jump and 6 is the fall after a late press. Mode 4 has no case in update,
     * so the hero stays where it is.
     */
    private int mode;
    /**
     * Top bound of hero frame 1. Phase 7 uses it as the vertical offset of the red-flash
     * animation.
     */
    private int handOffset;
    private int spriteWidth;
    private int spriteHeight;
    /**
     * Left and right bounds (bounds[0] and bounds[2]) of hero frame 2. They place the left and
     * right lanes.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Top and bottom bounds of hero frame 2. They place the top and bottom lanes.
     */
    private int boundTop;
    private int boundBottom;
    /**
     * State 0 sets up the turn named by turnIndex and moves to 1. State 1 runs the work chosen by
     * subState: 0 for rings, 1 for the press countdown, 2 for the jump.
     */
    private int turnState;
    private int subState;
    /**
     * Starts at -1, so the first advanceTurn selects turn 0. After that it steps 0..4 and wraps
     * back to 0.
     */
    private int turnIndex;
    /**
     * Pixels each ring's radius shrinks per frame: 1, 2 or 3 depending on level.
     */
    private int slotSpeed;
    /**
     * Gauge gain per advanceCharge call, in fixed point. midRate is 1% of groundWidth, slowRate is
     * half of that and fastRate is a quarter more.
     */
    private int slowRate;
    private int midRate;
    private int fastRate;
    /**
     * Lane sequence of the current ring turn, taken from one of the three tables. patternPos is
     * the step the cursor replay has reached.
     */
    private int[] pattern;
    private int patternPos;
    private int patternLen;
    /**
     * Guards failPattern so that each pattern enters replay phase 2 only once.
     */
    private boolean patternDone;
    /**
     * Pool of 20 ring rows. Column [0] is -1 when free and 1 when active, [1] is the radius, [2]
     * the lane (0, 2, 3 or 4) and [3] the pattern step the ring belongs to.
     */
    private int[][] slots;
    /**
     * Outcome of each pattern step: 0 unresolved, 1 hit, 2 missed or pressed early. Phase 2 waits
     * on a 0 and adds charge only for a 1.
     */
    private int[] patternHits;
    /**
     * Height of lane marker frame 6. A ring is lost once its radius falls below laneTop minus
     * twice slotSpeed.
     */
    private int laneTop;
    /**
     * Marker positions in pixels, set by computeLanes from the hero: lane 0 above, lane 4 below,
     * lane 2 left and lane 3 right.
     */
    private int lane0X;
    private int lane0Y;
    private int lane2X;
    private int lane2Y;
    private int lane3X;
    private int lane3Y;
    private int lane4X;
    private int lane4Y;
    /**
     * Lane sequences for turns 0, 1 and 2. setupPattern picks one row at random, and every row
     * holds three or four steps.
     */
    private final int[][] patternTableA;
    private final int[][] patternTableB;
    private final int[][] patternTableC;
    /**
     * Next pattern step to spawn. spawnFinished is set once every step has been handed out.
     */
    private int spawnIndex;
    /**
     * Shared counter. In turn 2 it counts frames until the next ring; in the jump turn it counts
     * the frames left in the landing window.
     */
    private int spawnCooldown;
    private boolean spawnFinished;
    /**
     * Only initGame clears this flag. Once advanceTurn sets it, the turn machine runs on every
     * playing frame.
     */
    private boolean turnPending;
    /**
     * Frames after a press until the next ring spawns, firing exactly at -1. spawnSlot parks it at
     * -1000 so it stays silent until the next press.
     */
    private int respawnDelay;
    /**
     * Frames left in the press turn (starting from hitCountdown) or in the jump-start turn
     * (starting from turnLimit). In the press turn it keeps going negative, and missLimit and
     * hitLimit grade late presses.
     */
    private int countdown;
    private int hitCountdown;
    /**
     * Thresholds on countdown in the press turn. At -1 the press window closes; a press below -1
     * flashes red, and a press below -10 makes the hero fall.
     */
    private int missLimit;
    private int hitLimit;
    /**
     * Shows the press-turn marker. It is cleared when the window closes during phase 7.
     */
    private boolean highlightOn;
    /**
     * Frames the jump turn waits for key 16 before counting a miss. cooldownReset is the length of
     * the landing window.
     */
    private int turnLimit;
    private int cooldownReset;
    /**
     * Shows the jump-turn highlight. startHighlight sets it; the swing start, the landing press
     * and isTimeout clear it.
     */
    private boolean chargeReady;
    /**
     * Centre of the swing circle used by positionOnCircle, which has a radius of 30 px.
     */
    private int jumpBaseX;
    private int jumpBaseY;
    /**
     * Angles the cursor visits one per frame during the swing. Reaching the 270 entry launches the
     * jump.
     */
    private final int[] jumpAngles;
    private int angleIndex;
    /**
     * Hero pixel position saved by computeLanes. The jump highlight is drawn 50 px to its right.
     */
    private int highlightX;
    private int highlightY;
    /**
     * True from the jump-turn setup until the hero first enters the slow drop. While it is true,
     * isTimeout neither counts down nor fires.
     */
    private boolean jumping;
    /**
     * Set once the gauge is full. The next advanceTurn then sets stage 1.
     */
    private boolean landed;
    /**
     * Left bound of cursor frame 5. It offsets the cursor's starting x.
     */
    private int cursorLeft;
    /**
     * Inner size of the gauge frame: 8 px narrower and 3 px shorter than its bounds. groundWidth
     * is the full gauge length in pixels.
     */
    private int groundWidth;
    private int groundHeight;
    /**
     * Gauge fill in fixed point, capped at groundWidth << 10.
     */
    private int progressFixed;
    /**
     * Index of the sweep particle in effects that tracks the fill width.
     */
    private int gaugeEffect;
    private EffectPool effects;
    /**
     * True while the replay is striking a hit step. Phase 4 hides the cursor and sets hero frames
     * 3 or 4 while it holds.
     */
    private boolean hitFlag;
    /**
     * Cursor and input state. Values 1 and 18 have no case in update, so they wait until something
     * else changes phase.
     */
    private int phase;
    /**
     * Frames left in the strike pose of phase 4 or phase 7. It starts at 4, so the pose lasts five
     * frames.
     */
    private int phaseTimer;
    /**
     * Slide-in speed of 30 px per frame, in fixed point.
     */
    private int fallSpeed;
    /**
     * Frames since the last visible gauge gain. Below zero, the sweep particle is released every
     * frame.
     */
    private int idleTimer;
    /**
     * Counts playing frames. Modulo 4, it picks the spin frame during the jump.
     */
    private int frameCount;
    /**
     * Start and end of the gauge colour ramp. Only their absolute differences size the step, and
     * only blue and green change per column.
     */
    private int colorR;
    private int colorG;
    private int colorB;
    private int targetColorR;
    private int targetColorG;
    private int targetColorB;
    /**
     * 0 while playing. 1 after the gauge fills and the turn ends, 2 after the hero drops below the
     * screen, which costs 25 points.
     */
    private int stage;
    /**
     * Makes paint fill the screen red for a single frame, after which paint clears it.
     */
    private boolean flashRed;
    /**
     * Number of painted frames to fill white. Because paint tests --flashTimer >= 0, a value of 2
     * gives two white frames.
     */
    private int flashTimer;
    /**
     * Each miss costs one point in computeScore.
     */
    private int missCount;
    /**
     * Shared two-slot buffer, read as x then y, that receives points from stepMove and
     * positionOnCircle.
     */
    private static int[] tmpPoint;

    /**
     * Fills the fixed tables and the gauge colours; the scene itself is built in initGame.
     */
    public GameScene2() {
        this.centerX = GameUtil.screenWidth / 2;
        this.patternTableA = new int[][]{{0, 2, 3, 4}, {4, 3, 0, 2}, {2, 3, 4}};
        this.patternTableB = new int[][]{{0, 0, 4, 4}, {2, 2, 3, 3}, {3, 3, 4, 4}};
        this.patternTableC = new int[][]{{0, 4, 0, 4}, {2, 3, 2, 3}};
        this.slots = new int[20][4];
        this.patternHits = new int[20];
        this.missLimit = -1;
        this.hitLimit = -10;
        this.jumpAngles = new int[]{180, 170, 160, 60, 300, 270, 180};
        this.colorR = 33;
        this.colorG = 255;
        this.colorB = 33;
        this.targetColorR = 33;
        this.targetColorG = 33;
        this.targetColorB = 255;
    }

    /**
     * Builds the layers, measures their frames, picks the level's speeds and timings, creates the
     * effect pool and puts the cursor to the side for its slide-in. TileLayer.bounds is a static
     * array that each resetBounds overwrites, so every measurement must be read right after its
     * resetBounds. Width is bounds[2] - bounds[0] + 1, so the four entries read as left, top,
     * right and bottom.
     */
    public final boolean initGame() {
        setGameId(15);
        resetTimers();
        bg = new TileLayer();
        bg.setLayerVariant(56, 1);
        bg.setIndex(0, 0, false);
        bg.setTranslation(0, 0);

        // Set up lane marker sprite
        hit = new TileLayer();
        hit.setLayerVariant(56, 1);
        hit.setIndex(6, 0, false);
        hit.resetBounds();

        // Rings that shrink below the marker height count as missed
        laneTop = TileLayer.bounds[3] - TileLayer.bounds[1] + 1;

        // Set up hero sprite
        hero = new TileLayer();
        hero.setLayerVariant(56, 1);
        hero.setIndex(2, 0, true);
        hero.resetBounds();

        // Hero frame 2 gives the sprite size and the lane bounds. Frame 1 then gives handOffset,
        // and the hero is left on frame 1 for mode 1 to animate.
        spriteWidth = TileLayer.bounds[2] - TileLayer.bounds[0] + 1;
        spriteHeight = TileLayer.bounds[3] - TileLayer.bounds[1] + 1;
        boundTop = TileLayer.bounds[1];
        boundBottom = TileLayer.bounds[3];

        offsetX = TileLayer.bounds[0];
        offsetY = TileLayer.bounds[2];
        hero.setIndex(1, 0, true);
        hero.resetBounds();

        handOffset = TileLayer.bounds[1];
        hero.setIndex(1, 0, false);

        // Set up cursor sprite
        cursor = new TileLayer();
        cursor.setLayerVariant(56, 1);
        cursor.setIndex(5, 0, false);
        cursor.resetBounds();

        cursorLeft = TileLayer.bounds[0];

        // Set up progress gauge sprite
        progressGauge = new TileLayer();
        progressGauge.setLayerVariant(56, 1);
        progressGauge.setIndex(18, 0, false);
        progressGauge.setTranslation(42, 20);
        progressGauge.resetBounds();

        // The gauge's inner area sets both the fill length and the column height drawn in paint.
        groundWidth = TileLayer.bounds[2] - TileLayer.bounds[0] - 8;
        groundHeight = TileLayer.bounds[3] - TileLayer.bounds[1] - 3;

        // Levels 1 to 5 set ring speed, countdown lengths and charge rates. Any other level leaves
        // all of them at zero.
        switch (getLevel()) {
            case 1:
            case 2: {
                this.slotSpeed = 1;
                this.hitCountdown = 50;
                this.turnLimit = 30;
                this.cooldownReset = 20;
                // Example with groundWidth 80: rate = (80 << 10) / 100 = 819. That gives slowRate
                // 409, midRate 819 and fastRate 819 + 204 = 1023, so a full gauge of 81920 needs
                // about 200 slow, 100 mid or 80 fast calls.
                int rate = (this.groundWidth << 10) / 100;
                this.slowRate = rate / 2;
                this.midRate = rate;
                this.fastRate = rate + (rate >> 2);
                break;
            }
            case 3:
            case 4: {
                this.slotSpeed = 2;
                this.hitCountdown = 40;
                this.turnLimit = 30;
                this.cooldownReset = 15;
                int rate = (this.groundWidth << 10) / 100;
                this.slowRate = rate / 2;
                this.midRate = rate;
                this.fastRate = rate + (rate >> 2);
                break;
            }
            case 5: {
                this.slotSpeed = 3;
                this.hitCountdown = 40;
                this.turnLimit = 20;
                this.cooldownReset = 10;
                int rate = (this.groundWidth << 10) / 100;
                this.slowRate = rate / 2;
                this.midRate = rate;
                this.fastRate = rate + (rate >> 2);
                break;
            }
            default:
                break;
        }

        GameUtil.initAnimations(15);
        GameUtil.initPopups(15);

        this.effects = new EffectPool(56, 1, 20, 4, 2);
        // The sweep starts at the gauge's left edge, one pixel wide, and is released at once.
        // advanceCharge turns it back on and widens it as the gauge fills.
        this.gaugeEffect = this.effects.spawnSweep(42, 20 - this.groundHeight / 2, 1, this.groundHeight, 5, 0,
                0, false);
        this.effects.releaseParticle(this.gaugeEffect);

        // Positions are fixed point with 10 fractional bits
        posX = (GameUtil.screenHeight - cursorLeft) << 10;
        posY = 140 << 10;
        // Phase 0 moves the cursor left by fallSpeed each frame until it reaches centerX.
        fallSpeed = 30 << 10;
        phase = 0;
        hitFlag = false;
        flashRed = false;
        camX = posX;
        camY = posY;
        // mode = phase copies 0, so the hero follows the cursor during the slide-in.
        mode = phase;
        turnPending = false;
        turnIndex = -1;
        turnState = 0;
        progressFixed = 0;
        landed = false;
        idleTimer = 0;
        stage = 0;
        return false;
    }

    /**
     * Draws back to front: the background or a full-screen flash, the hero, the cursor, the
     * current turn's markers, the gauge, then animations, particles, popups and the engine
     * overlay. The red flash wins over the white one and lasts one frame. paint itself counts
     * flashTimer down, so the white flash is measured in painted frames.
     */
    public final void paint(Graphics graphics) {
        if (!flashRed) {
            if (--flashTimer >= 0) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, GameUtil.screenWidth, 288);
            } else {
                // Background variant 2 is shown only during the slow landing drop of the jump.
                if (mode == 3 && descending) {
                    bg.variant = 2;
                } else {
                    bg.variant = 1;
                }
                bg.paint(graphics);
            }
        } else {
            graphics.setColor(255, 0, 0);
            graphics.fillRect(0, 0, GameUtil.screenWidth, 288);
            flashRed = false;
        }

        // Draw character sprite
        hero.setTranslation(camX >> 10, camY >> 10);
        graphics.setClip(0, 0, GameUtil.screenWidth, 288);
        hero.paint(graphics);

        // Reset clip to game bounds
        graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

        // Draw cursor
        if ((phase != 4 || !hitFlag) && phase != 7) {
            cursor.setTranslation(posX >> 10, posY >> 10);
            cursor.paint(graphics);
        }

        // Turn markers are drawn while playing, or until a result is set, and only after a turn
        // has been set up (turnState 1).
        if (stage == 0 || !hasResult()) {
            switch (turnState) {
                case 1:
                    switch (subState) {
                        case 0:
                            boolean has0 = false;
                            boolean has2 = false;
                            boolean has3 = false;
                            boolean has4 = false;
                            int frame0 = 0;
                            int frame2 = 0;
                            int frame3 = 0;
                            int frame4 = 0;
                            int ringX = 0;
                            int ringY = 0;

                            // Each active ring is drawn as three circles of radius r, r-1 and r-2
                            // around its lane marker, offset by -2. The colour is red at radius 45
                            // or more, yellow from 40 to 44 and green below. The markers are drawn
                            // afterwards so they sit on top, once per lane that has a ring.
                            for (int i = 0; i < this.slots.length; ++i) {
                                if (this.slots[i][0] != -1) {
                                    switch (this.slots[i][2]) {
                                        case 0:
                                            frame0 = 8;
                                            has0 = true;
                                            ringX = this.lane0X - 2;
                                            ringY = this.lane0Y - 2;
                                            break;
                                        case 2:
                                            frame2 = 11;
                                            has2 = true;
                                            ringX = this.lane2X - 2;
                                            ringY = this.lane2Y - 2;
                                            break;
                                        case 3:
                                            frame3 = 13;
                                            has3 = true;
                                            ringX = this.lane3X - 2;
                                            ringY = this.lane3Y - 2;
                                            break;
                                        case 4:
                                            frame4 = 15;
                                            has4 = true;
                                            ringX = this.lane4X - 2;
                                            ringY = this.lane4Y - 2;
                                            break;
                                        default:
                                            break;
                                    }

                                    int color;
                                    if (this.slots[i][1] >= 45) {
                                        color = 16711680;
                                    } else if (this.slots[i][1] >= 40) {
                                        color = 16776960;
                                    } else {
                                        color = 65280;
                                    }

                                    GameUtil.drawCircle(graphics, ringX, ringY, this.slots[i][1], color);
                                    GameUtil.drawCircle(graphics, ringX, ringY, this.slots[i][1] - 1, color);
                                    GameUtil.drawCircle(graphics, ringX, ringY, this.slots[i][1] - 2, color);
                                }
                            }

                            if (has0) {
                                hit.setIndex(frame0, 0, false);
                                hit.setTranslation(this.lane0X, this.lane0Y);
                                hit.paint(graphics);
                            }

                            if (has2) {
                                hit.setIndex(frame2, 0, false);
                                hit.setTranslation(this.lane2X, this.lane2Y);
                                hit.paint(graphics);
                            }

                            if (has3) {
                                hit.setIndex(frame3, 0, false);
                                hit.setTranslation(this.lane3X, this.lane3Y);
                                hit.paint(graphics);
                            }

                            if (has4) {
                                hit.setIndex(frame4, 0, false);
                                hit.setTranslation(this.lane4X, this.lane4Y);
                                hit.paint(graphics);
                            }
                            break;
                        case 1:
                            // The press marker sits 50 px to the right of the top lane while
                            // highlightOn holds and the countdown has not yet gone negative.
                            if (this.highlightOn && this.countdown >= 0) {
                                this.hit.setTranslation(this.lane0X + 50, this.lane0Y);
                                this.hit.paint(graphics);
                            }
                            break;
                        case 2:
                            // The jump highlight sits 50 px to the right of the hero position
                            // saved by computeLanes.
                            if (this.chargeReady) {
                                this.hit.setTranslation(this.highlightX + 50, this.highlightY);
                                this.hit.paint(graphics);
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

        // Draw charge gauge, one column at a time with a colour ramp
        try {
            // The ramp spreads the total colour difference over the fill width. With these colours
            // the span is 0 + 222 + 222 = 444, so a 100 px fill gives a step of 4. At x = 56 blue
            // would be 257, so it is held at 225 and green drops by the 2 over 255. Blue can
            // exceed 255 by less than 222, so green stays above 33.
            int barWidth = this.progressFixed >> 10;
            int colorSpan = Math.abs(this.colorR - this.targetColorR) + Math.abs(
                    this.colorG - this.targetColorG) + Math.abs(this.colorB - this.targetColorB);
            int step = barWidth != 0 ? colorSpan / barWidth : 0;

            for (int x = 0; x < barWidth; ++x) {
                int blue = this.colorB;
                int green = this.colorG;
                int red = this.colorR;
                int overflow = 0;
                blue += step * x;
                if (blue > 255) {
                    overflow = blue - 255;
                    blue = 225;
                }

                if (overflow > 0) {
                    green -= overflow;
                }

                graphics.setColor(red, green, blue);
                // One column per filled pixel, starting at x 42 and centred on y 20, the same
                // point the gauge frame is translated to.
                graphics.fillRect(x + 42, 20 - this.groundHeight / 2, 1, this.groundHeight);
            }

            progressGauge.paint(graphics);
        } catch (Exception e1) {
        }

        // Draw particles
        GameUtil.drawAnimations(graphics);
        effects.draw(graphics);
        GameUtil.drawPopups(graphics);

        drawOverlay(graphics);
    }

    /**
     * Runs one frame and returns STAY until the result is accepted. Timers, animations, particles
     * and popups advance on every call. During play the phase, mode and turn machines run in that
     * order, so a turn chosen by advanceTurn in either of the first two is set up in the same
     * update.
     */
    public final int update(int elapsed) {
        tick(elapsed);
        GameUtil.updateAnimations(elapsed);
        this.effects.updateParticles(elapsed);
        GameUtil.updatePopups();
        if (isRunning()) {
            // Game over, or any stage above 0, switches to the result branch below.
            if (!isGameOver() && (stage <= 0)) {
                ++frameCount;
                switch (phase) {
                    // The slide-in snaps to centerX on the frame it would pass it, so it never
                    // overshoots. That also hands the hero from mode 0 to the intro animation.
                    case 0:
                        posX -= fallSpeed;
                        if ((posX >> 10) <= centerX) {
                            posX = centerX << 10;
                            phase = 1;
                        }
                        break;
                    // Replays the pattern one step at a time once the first ring resolves. A hit
                    // step sends the cursor to its lane; a missed step, or the closing step at
                    // patternLen, sends it to the centre. A step still at 0 only restarts the
                    // centre move each frame, which holds the replay until that ring resolves.
                    // patternPos passes patternLen only after the closing step, which ends the
                    // turn.
                    case 2:
                        if (patternPos > patternLen) {
                            advanceTurn();
                            phase = 1;
                            break;
                        }
                        if (patternPos >= patternLen || patternHits[patternPos] != 1) {
                            GameUtil.startMove(posX >> 10, posY >> 10, centerX, 140, 30);
                            hitFlag = false;
                            if (patternPos == patternLen) {
                                phase = 3;
                            }
                        } else {
                            switch (pattern[patternPos]) {
                                case 0:
                                    GameUtil.startMove(posX >> 10, posY >> 10, lane0X, lane0Y, 30);
                                    break;
                                case 2:
                                    GameUtil.startMove(posX >> 10, posY >> 10, lane2X, lane2Y, 30);
                                    break;
                                case 3:
                                    GameUtil.startMove(posX >> 10, posY >> 10, lane3X, lane3Y, 30);
                                    break;
                                case 4:
                                    GameUtil.startMove(posX >> 10, posY >> 10, lane4X, lane4Y, 30);
                                    break;
                                default:
                                    break;
                            }

                            hitFlag = true;
                            phase = 3;
                        }

                        // A step marked 2 forces phase 3 even below patternLen, so missed steps
                        // still advance the replay.
                        if (patternHits[patternPos] == 2) {
                            GameUtil.startMove(posX >> 10, posY >> 10, centerX, 140, 30);
                            hitFlag = false;
                            phase = 3;
                        }
                        break;
                    case 3:
                        // When stepMove reports the move done, a hit plays hero frame 3 for the
                        // top and bottom lanes or frame 4 for the side lanes. patternPos advances
                        // either way.
                        if (GameUtil.stepMove(tmpPoint)) {
                            phase = 4;
                            phaseTimer = 4;
                            if (hitFlag) {
                                switch (pattern[patternPos]) {
                                    case 0:
                                    case 4:
                                        hero.setIndex(3, 0, true);
                                        break;
                                    case 2:
                                    case 3:
                                        hero.setIndex(4, 0, true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            ++patternPos;
                        }

                        // The cursor takes the point left in tmpPoint on every frame, including
                        // the last one.
                        posX = tmpPoint[0] << 10;
                        posY = tmpPoint[1] << 10;
                        break;
                    case 4:
                        // Each of the five pose frames adds slowRate when the step just replayed
                        // was a hit. With slowRate 409 that is 2045, about 2 px of gauge per hit.
                        hero.update(elapsed);
                        if (patternHits[patternPos - 1] == 1) {
                            advanceCharge();
                        }

                        --phaseTimer;
                        if (phaseTimer < 0) {
                            phase = 2;
                            hero.setIndex(2, 0, false);
                            hitFlag = false;
                        }
                        break;
                    // Phases 5 to 9 run the press turn. Key 256 sends the cursor to the top lane
                    // and phase 7 holds the pose. The cursor then returns to centre and either
                    // waits for another press (phase 5) or ends the turn once countdown has passed
                    // missLimit.
                    case 5:
                        if (GameUtil.isKeyPressed(256)) {
                            GameUtil.clearKeys();
                            GameUtil.startMove(posX >> 10, posY >> 10, lane0X, lane0Y, 30);
                            phase = 6;
                        }
                        break;
                    case 6:
                        if (GameUtil.stepMove(tmpPoint)) {
                            phaseTimer = 4;
                            phase = 7;
                            hero.setIndex(3, 0, true);
                        }

                        posX = tmpPoint[0] << 10;
                        posY = tmpPoint[1] << 10;
                        break;
                    case 7:
                        hero.update(elapsed);
                        if (GameUtil.isKeyPressed(256)) {
                            phaseTimer = 4;
                            GameUtil.clearKeys();
                            // Presses are graded by how far countdown has run past zero. Below -10
                            // the hero starts falling in mode 6 at 10 px per frame, gaining 2 px
                            // each frame. From -10 to -2 the press flashes red, and otherwise it
                            // shows popup kind 2. Each press resets phaseTimer, so steady pressing
                            // keeps phase 7 and its charge going.
                            if (this.countdown < this.hitLimit) {
                                this.posY -= 20480;
                                this.phase = 18;
                                this.camY += 20480;
                                this.velY = 10240;
                                this.accel = 2048;
                                this.hero.setIndex(2, 0, false);
                                this.mode = 6;
                            } else if (this.countdown < this.missLimit) {
                                GameUtil.playAnimation((this.posX >> 10) + GameUtil.random(-this.spriteWidth / 2,
                                        this.spriteWidth / 2),
                                        (this.posY >> 10) + this.handOffset + GameUtil.random(-5, 5), 56, 1, 19);
                                this.flashRed = true;
                            } else {
                                GameUtil.showPopup(this.lane0X + 50, this.lane0Y, 0, -15, 2);
                            }
                        }

                        // The press pose adds midRate on every frame, whether or not a key was
                        // pressed in it.
                        advanceCharge();
                        --this.phaseTimer;
                        if (this.phaseTimer < 0) {
                            GameUtil.startMove(this.posX >> 10, this.posY >> 10, this.centerX, 140, 30);
                            this.phase = 8;
                            this.hero.setIndex(2, 0, false);
                        }
                        break;
                    case 8:
                        if (GameUtil.stepMove(tmpPoint)) {
                            // A countdown already past -1 means the window has closed, so phase 9
                            // ends the turn instead of waiting for another press.
                            if (this.countdown < this.missLimit) {
                                this.phase = 9;
                            } else {
                                this.phase = 5;
                            }
                        }

                        this.posX = tmpPoint[0] << 10;
                        this.posY = tmpPoint[1] << 10;
                        break;
                    case 9:
                        // The cursor is normally already at centre here, so this usually finishes
                        // at once and starts the next turn.
                        if (GameUtil.stepMove(tmpPoint)) {
                            this.advanceTurn();
                            this.phase = 1;
                        }

                        this.posX = tmpPoint[0] << 10;
                        this.posY = tmpPoint[1] << 10;
                        break;
                    case 10:
                        // The jump-start press puts the cursor at the 180-degree point of the
                        // swing circle. Without a press the turn counts a miss once countdown
                        // falls below zero, which is turnLimit + 1 frames after setup.
                        if (GameUtil.isKeyPressed(16)) {
                            this.angleIndex = 0;
                            this.positionOnCircle(tmpPoint, this.jumpAngles[this.angleIndex]);
                            GameUtil.startMove(this.posX >> 10, this.posY >> 10, tmpPoint[0], tmpPoint[1], 30);
                            GameUtil.clearKeys();
                            this.phase = 11;
                            this.chargeReady = false;
                        } else {
                            --this.countdown;
                            if (this.countdown < 0) {
                                this.phase = 1;
                                GameUtil.showPopup(this.lane0X + 50, this.jumpBaseY, 0, -15, 0);
                                ++this.missCount;
                                this.advanceTurn();
                            }
                        }
                        break;
                    case 11:
                        if (GameUtil.stepMove(tmpPoint)) {
                            this.phase = 12;
                        }

                        this.posX = tmpPoint[0] << 10;
                        this.posY = tmpPoint[1] << 10;
                        break;
                    case 12:
                        // One angle per frame. After the cursor is placed at 300, the index
                        // reaches the 270 entry and the hero launches from the 0-degree point. Two
                        // more frames place the cursor at 270 and 180, then phase 13 begins.
                        this.positionOnCircle(tmpPoint, this.jumpAngles[this.angleIndex]);
                        this.posX = tmpPoint[0] << 10;
                        this.posY = tmpPoint[1] << 10;
                        ++this.angleIndex;
                        if (this.angleIndex < this.jumpAngles.length) {
                            // Launch the jump once the swing reaches the top of the circle
                            if (this.jumpAngles[this.angleIndex] == 270) {
                                this.positionOnCircle(tmpPoint, 0);
                                int startX = tmpPoint[0] << 10;
                                int startY = tmpPoint[1] << 10;
                                this.camX = startX;
                                this.camY = startY;
                                // Starting at -20 px per frame and gaining 2 each frame, the hero
                                // climbs 20 + 18 + ... + 2 = 110 px in ten frames. It then hovers
                                // for 19 frames and falls with doubled gain back to floorY.
                                this.velY = -20480;
                                this.accel = 2048;
                                this.maxVel = 30720;
                                this.floorY = this.camY - 10240;
                                this.mode = 3;
                                this.bounceCount = 19;
                                this.pendingBounce = true;
                            }
                        } else {
                            this.phase = 13;
                        }
                        break;
                    case 13:
                        // The landing window is open only after jumping has cleared and while
                        // spawnCooldown is still positive, which is up to cooldownReset frames
                        // after landing. Key 16 then stops the hero in mode 4, flashes white and
                        // brings the cursor back to centre.
                        boolean ready = !this.jumping && this.spawnCooldown > 0;
                        if (ready && GameUtil.isKeyPressed(16)) {
                            GameUtil.startMove(this.posX >> 10, this.posY >> 10, this.centerX, 140, 30);
                            this.mode = 4;
                            GameUtil.clearKeys();
                            this.chargeReady = false;
                            this.flashTimer = 2;
                            this.phase = 14;
                        }
                        break;
                    case 14:
                        if (GameUtil.stepMove(tmpPoint)) {
                            this.mode = 5;
                            this.phase = 15;
                            GameUtil.showPopup(this.lane0X + 50, this.jumpBaseY, 0, -15, 2);
                        }

                        this.posX = tmpPoint[0] << 10;
                        this.posY = tmpPoint[1] << 10;
                        break;
                    case 15:
                        // Phases 15 and 16 each push the cursor 2 px right for one frame. Phase 17
                        // snaps it back to centerX and ends the turn, and the next turn's setup
                        // runs later in the same update.
                        this.posX += 2048;
                        this.phase = 16;
                        break;
                    case 16:
                        this.posX += 2048;
                        this.phase = 17;
                        break;
                    case 17:
                        this.posX = this.centerX << 10;
                        this.advanceTurn();
                        break;
                    default:
                        break;
                }

                // Hero motion runs after the phase machine, so it sees this frame's cursor
                // position.
                switch (mode) {
                    case 0:
                        this.camX = this.posX;
                        this.camY = this.posY;
                        if (this.phase == 1) {
                            this.mode = 1;
                        }
                        break;
                    case 1:
                        this.hero.update(elapsed);
                        // When the intro animation finishes, the first turn is selected and
                        // startRound is called. Mode 2 means this runs only once.
                        if (this.hero.isAnimationDone()) {
                            this.hero.setIndex(2, 0, false);
                            this.mode = 2;
                            this.advanceTurn();
                            startRound();
                        }
                        break;
                    case 2:
                        this.hero.update(elapsed);
                        this.camX = this.posX;
                        this.camY = this.posY;
                        break;
                    case 3:
                        // The first branch covers the rise, the hover and any fall after the
                        // landing window closes; the else branch is the slow landing drop. Because
                        // the condition short-circuits, isTimeout, which counts spawnCooldown
                        // down, runs only when the hero is falling at or below floorY.
                        if (this.velY <= 0 || this.floorY > this.camY || this.isTimeout()) {
                            // isTimeout runs again here when this branch is taken. With the launch
                            // values, the spin and fast charge last 11 rising plus 19 hovering
                            // frames. At fastRate 1023 against 81920 that is 30690, about 37% of
                            // the gauge.
                            if (!this.isTimeout() && this.bounceCount > 0) {
                                this.advanceCharge();
                                switch (this.frameCount % 4) {
                                    case 0:
                                        this.hero.setIndex(2, 0, false);
                                        break;
                                    case 1:
                                        this.hero.setIndex(2, 4, false);
                                        break;
                                    case 2:
                                        this.hero.setIndex(2, 1, false);
                                        break;
                                    case 3:
                                        this.hero.setIndex(2, 7, false);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (this.hero.index != 2 || this.hero.flags != 0) {
                                this.hero.setIndex(2, 0, false);
                            }

                            // While hovering, the hero does not move and bounceCount counts down.
                            // After that the gain is doubled.
                            if (this.velY > 0 && this.bounceCount > 0) {
                                --this.bounceCount;
                            } else {
                                this.camX = this.camX;
                                this.camY += this.velY;
                                if (this.bounceCount > 0) {
                                    this.velY += this.accel;
                                } else {
                                    this.velY += this.accel << 1;
                                }

                                if (this.velY > this.maxVel) {
                                    this.velY = this.maxVel;
                                }
                            }

                            // The first time the falling hero reaches floorY it is placed exactly
                            // on it. The next frame then fails all three tests, because jumping
                            // still holds, and takes the slow branch.
                            if (this.pendingBounce && this.floorY <= this.camY) {
                                this.camY = this.floorY;
                                this.pendingBounce = false;
                            }

                            this.descending = false;
                        } else {
                            // Slow descent while the landing window is open
                            if (this.hero.index != 2 || this.hero.flags != 0) {
                                this.hero.setIndex(2, 0, false);
                            }

                            this.camX = this.camX;
                            // Speed and gain are divided by 100 here. At maxVel 30720 the hero
                            // sinks 307/1024 of a pixel per frame.
                            this.camY += this.velY / 100;
                            this.velY += this.accel / 100;
                            if (this.velY > this.maxVel) {
                                this.velY = this.maxVel;
                            }

                            this.descending = true;
                            // On the first frame of the drop only, this opens the landing window
                            // for cooldownReset frames and shows the highlight.
                            if (this.jumping) {
                                this.spawnCooldown = this.cooldownReset;
                                this.jumping = false;
                                this.startHighlight();
                                this.flashTimer = 2;
                            }
                        }

                        // Play ends with stage 2 once the hero's y minus its height passes 168.
                        if ((this.camY >> 10) - this.spriteHeight > 168) {
                            this.stage = 2;
                        }
                        break;
                    case 5:
                        this.camX = this.posX;
                        this.camY = this.posY;
                        break;
                    case 6:
                        // The fall after a late press has no speed cap and ends play the same way
                        // as a missed landing.
                        this.camX = this.camX;
                        this.camY += this.velY;
                        this.velY += this.accel;
                        if ((this.camY >> 10) - this.spriteHeight > 168) {
                            this.stage = 2;
                        }
                        break;
                    default:
                        break;
                }

                // turnState 0 sets up the chosen turn once and then switches to 1, which runs that
                // turn's work on every frame after.
                if (this.turnPending) {
                    switch (this.turnState) {
                        case 0:
                            switch (this.turnIndex) {
                                case 0:
                                    this.setupPattern(this.turnIndex);
                                    break;
                                case 1:
                                    this.setupPattern(this.turnIndex);
                                    break;
                                case 2:
                                    this.setupPattern(this.turnIndex);
                                    break;
                                // Press turn: countdown starts at hitCountdown, and the hit layer
                                // switches to frame 10.
                                case 3:
                                    this.hit.setIndex(10, 0, true);
                                    this.computeLanes();
                                    this.countdown = this.hitCountdown;
                                    this.highlightOn = true;
                                    this.phase = 5;
                                    this.subState = 1;
                                    break;
                                case 4:
                                    // Jump turn: the swing circle is centred 30 px left of centre
                                    // at y 140, and the player has turnLimit frames to start the
                                    // jump.
                                    this.hit.setIndex(6, 0, true);
                                    this.computeLanes();
                                    this.startHighlight();
                                    this.phase = 10;
                                    this.jumpBaseX = this.centerX - 30;
                                    this.jumpBaseY = 140;
                                    this.angleIndex = 0;
                                    this.jumping = true;
                                    this.countdown = this.turnLimit;
                                    this.subState = 2;
                                    break;
                                default:
                                    break;
                            }

                            this.turnState = 1;
                            break;
                        case 1:
                            switch (this.subState) {
                                case 0:
                                    // spawnCooldown drops on every ring-turn frame but paces
                                    // spawning only in turn 2. There the first ring spawns after 5
                                    // frames and each later ring 9 frames after the one before.
                                    --this.spawnCooldown;
                                    if (this.spawnCooldown < 0 && !this.spawnFinished && this.turnIndex == 2) {
                                        this.spawnCooldown = 8;
                                        this.spawnSlot();
                                    }

                                    // Smallest ring per lane is the one a key press resolves
                                    int nearest0 = -1;
                                    int nearest2 = -1;
                                    int nearest3 = -1;
                                    int nearest4 = -1;

                                    for (int i = 0; i < this.slots.length; ++i) {
                                        if (this.slots[i][0] != -1) {
                                            this.slots[i][1] -= this.slotSpeed;
                                            // Example with a 20 px marker and slotSpeed 2: a ring
                                            // is lost once its radius is below 16, which from the
                                            // start radius of 50 takes 18 frames.
                                            if (this.slots[i][1] < this.laneTop - (this.slotSpeed << 1)) {
                                                this.slots[i][0] = -1;
                                                int missX = 0;
                                                int missY = 0;
                                                switch (this.slots[i][2]) {
                                                    case 0:
                                                        missX = this.lane0X - 2;
                                                        missY = this.lane0Y - 2;
                                                        break;
                                                    case 2:
                                                        missX = this.lane2X - 2;
                                                        missY = this.lane2Y - 2;
                                                        break;
                                                    case 3:
                                                        missX = this.lane3X - 2;
                                                        missY = this.lane3Y - 2;
                                                        break;
                                                    case 4:
                                                        missX = this.lane4X - 2;
                                                        missY = this.lane4Y - 2;
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                GameUtil.showPopup(missX, missY, 0, -15, 0);
                                                ++this.missCount;
                                                this.failPattern();
                                                // The ring's own step is marked missed before a
                                                // replacement may take its slot; turns other than 2
                                                // spawn one at once because they have no timer.
                                                this.patternHits[this.slots[i][3]] = 2;
                                                if (this.turnIndex != 2) {
                                                    this.spawnSlot();
                                                }
                                            } else {
                                                switch (this.slots[i][2]) {
                                                    case 0:
                                                        if (nearest0 == -1) {
                                                            nearest0 = i;
                                                        } else if (this.slots[i][1] < this.slots[nearest0][1]) {
                                                            nearest0 = i;
                                                        }
                                                        break;
                                                    case 2:
                                                        if (nearest2 == -1) {
                                                            nearest2 = i;
                                                        } else if (this.slots[i][1] < this.slots[nearest2][1]) {
                                                            nearest2 = i;
                                                        }
                                                        break;
                                                    case 3:
                                                        if (nearest3 == -1) {
                                                            nearest3 = i;
                                                        } else if (this.slots[i][1] < this.slots[nearest3][1]) {
                                                            nearest3 = i;
                                                        }
                                                        break;
                                                    case 4:
                                                        if (nearest4 == -1) {
                                                            nearest4 = i;
                                                        } else if (this.slots[i][1] < this.slots[nearest4][1]) {
                                                            nearest4 = i;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }

                                    // Keys map to lanes: 256 to lane 0, 128 to lane 4, 64 to lane
                                    // 2 and 32 to lane 3. A radius above 45 is early and costs a
                                    // miss, 41 to 45 shows no popup, and 40 or less shows popup
                                    // kind 2. In every case the step is marked, and any remaining
                                    // step spawns ten frames later.
                                    if (GameUtil.isKeyPressed(256)) {
                                        if (nearest0 != -1) {
                                            this.slots[nearest0][0] = -1;
                                            if (this.slots[nearest0][1] > 45) {
                                                this.dropSlotScored(0);
                                            } else if (this.slots[nearest0][1] <= 40) {
                                                this.dropSlot(0);
                                            }

                                            this.markSlotHit(nearest0);
                                            this.respawnDelay = 10;
                                        }

                                        GameUtil.clearKeys();
                                    }

                                    if (GameUtil.isKeyPressed(128)) {
                                        if (nearest4 != -1) {
                                            this.slots[nearest4][0] = -1;
                                            if (this.slots[nearest4][1] > 45) {
                                                this.dropSlotScored(4);
                                            } else if (this.slots[nearest4][1] <= 40) {
                                                this.dropSlot(4);
                                            }

                                            this.markSlotHit(nearest4);
                                            this.respawnDelay = 10;
                                        }

                                        GameUtil.clearKeys();
                                    }

                                    if (GameUtil.isKeyPressed(64)) {
                                        if (nearest2 != -1) {
                                            this.slots[nearest2][0] = -1;
                                            if (this.slots[nearest2][1] > 45) {
                                                this.dropSlotScored(2);
                                            } else if (this.slots[nearest2][1] <= 40) {
                                                this.dropSlot(2);
                                            }

                                            this.markSlotHit(nearest2);
                                            this.respawnDelay = 10;
                                        }

                                        GameUtil.clearKeys();
                                    }

                                    if (GameUtil.isKeyPressed(32)) {
                                        if (nearest3 != -1) {
                                            this.slots[nearest3][0] = -1;
                                            if (this.slots[nearest3][1] > 45) {
                                                this.dropSlotScored(3);
                                            } else if (this.slots[nearest3][1] <= 40) {
                                                this.dropSlot(3);
                                            }

                                            this.markSlotHit(nearest3);
                                            this.respawnDelay = 10;
                                        }

                                        GameUtil.clearKeys();
                                    }

                                    --this.respawnDelay;
                                    // This fires only ten frames after a press. A spawn resets the
                                    // counter to -1000, so the test does not repeat.
                                    if (this.respawnDelay == -1) {
                                        this.spawnSlot();
                                    }
                                    break;
                                case 1:
                                    // At countdown -1 the press window closes. Outside phase 7 the
                                    // cursor returns to centre and a miss is counted; inside phase
                                    // 7 only the marker is hidden.
                                    this.hit.update(elapsed);
                                    --this.countdown;
                                    if (this.countdown == this.missLimit) {
                                        if (this.phase != 7) {
                                            GameUtil.startMove(this.posX >> 10, this.posY >> 10, this.centerX, 140, 30);
                                            this.hero.setIndex(2, 0, false);
                                            this.phase = 9;
                                            GameUtil.showPopup(this.lane0X + 50, this.lane0Y, 0, -15, 0);
                                            ++this.missCount;
                                        } else {
                                            this.highlightOn = false;
                                        }
                                    }
                                    break;
                                case 2:
                                    this.hit.update(elapsed);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            this.turnState = 0;
                            break;
                        default:
                            break;
                    }
                }

                // advanceCharge resets this counter to 10, so the sweep is released from the
                // eleventh frame without new charge.
                --idleTimer;
                if (idleTimer < 0) {
                    this.effects.releaseParticle(gaugeEffect);
                }

                return STAY;
            } else {
                // The rank is set once, from computeScore. The scene then finishes on key 16 once
                // the result is ready, or on a skip.
                if (!hasResult()) {
                    setResult(rankForScore(this.computeScore()));
                }

                if ((isResultReady() && GameUtil.isKeyPressed(16)) || isSkipRequested()) {
                    this.computeScore();
                    return nextState(finish(true));
                } else {
                    return STAY;
                }
            }
        } else {
            return STAY;
        }
    }

    /**
     * Frees layer set 56 in variants 1 and 2, clears the shared animation, popup and effect state,
     * and sets the layers to null. initGame must run again before the scene is painted.
     */
    public final void release() {
        GameUtil.releaseLayer(56, 1);
        GameUtil.releaseLayer(56, 2);
        GameUtil.clearAnimations();
        GameUtil.clearPopups();
        GameUtil.resetEffects();
        this.effects.dispose();
        this.bg = null;
        this.hit = null;
        this.hero = null;
        this.cursor = null;
        this.progressGauge = null;
    }

    public final void setSoundLevel(int keyCode) {
        GameUtil.setSoundLevel(keyCode);
    }

    /**
     * Marks the step of the ring pressed in a slot: 1 for a hit, 2 for a press too early (radius
     * above 45), which counts as a miss.
     */
    private void markSlotHit(int slot) {
        patternHits[slots[slot][3]] = slots[slot][1] > 45 ? 2 : 1;
        // Any resolved ring, hit or early, starts the replay through failPattern.
        failPattern();
    }

    /**
     * Switches the phase machine to replay (phase 2) on the first ring resolved in a pattern.
     * Later calls do nothing until setupPattern clears patternDone.
     */
    private void failPattern() {
        if (!patternDone) {
            patternDone = true;
            phase = 2;
        }
    }

    /**
     * Moves to the next of the five turns, wrapping from 4 to 0, and rearms turnState 0. Every
     * caller runs before the turn machine in update, so the new turn is set up in the same update.
     * If the gauge filled, stage 1 also stops play from the next update on.
     */
    private void advanceTurn() {
        turnIndex++;
        if (turnIndex > 4) turnIndex = 0;
        if (landed) stage = 1;
        turnPending = true;
        turnState = 0;
    }

    /**
     * Prepares a ring turn: it picks the lane sequence and resets spawning, lanes, step outcomes
     * and all 20 slots, and phase 1 idles the cursor. Turns 0 and 1 get their first ring at once,
     * while turn 2 waits for its spawn timer. Any other noteType keeps the previous pattern.
     */
    private void setupPattern(int noteType) {
        switch (noteType) {
            case 0: {
                int rand = GameUtil.random(0, patternTableA.length);
                pattern = patternTableA[rand];
                break;
            }
            case 1: {
                int rand = GameUtil.random(0, patternTableB.length);
                pattern = patternTableB[rand];
                break;
            }
            case 2: {
                int rand = GameUtil.random(0, patternTableC.length);
                pattern = patternTableC[rand];
                break;
            }
            default:
                break;
        }

        spawnCooldown = 4;
        spawnFinished = false;
        spawnIndex = 0;
        computeLanes();
        patternPos = 0;
        patternLen = pattern.length;

        // The first patternLen entries are cleared, and the one at patternLen that the closing
        // step reads; patterns hold at most four steps, within the array of 20.
        for (int i = 0; i <= patternLen; i++) {
            patternHits[i] = 0;
        }

        patternDone = false;

        for (int i = 0; i < slots.length; i++) {
            slots[i][0] = -1;
        }

        phase = 1;
        if (noteType != 2) spawnSlot();
        subState = 0;
    }

    /**
     * Lays the four markers 30 px beyond the hero's frame-2 bounds at its current pixel position.
     * The lanes do not follow later hero moves, so this must run after the hero has settled for
     * the turn.
     */
    private void computeLanes() {
        lane0X = camX >> 10;
        lane0Y = (camY >> 10) + boundTop - 30;
        lane2X = ((camX >> 10) + offsetX) - 30;
        lane2Y = camY >> 10;
        lane3X = ((camX >> 10) + offsetY) + 30;
        lane3Y = camY >> 10;
        lane4X = camX >> 10;
        lane4Y = ((camY >> 10) + boundBottom) + 30;
        highlightX = camX >> 10;
        highlightY = camY >> 10;
    }

    /**
     * Gives the next pattern step to the first free slot, starting at radius 50. If all 20 slots
     * are busy, the step is still used up and no ring appears. Parking respawnDelay at -1000 keeps
     * its -1 trigger from firing again until a press sets it to 10.
     */
    private void spawnSlot() {
        if (spawnFinished) return;
        int lane = pattern[spawnIndex];

        for (int h = 0; h < slots.length; h++) {
            if (slots[h][0] != -1) continue;
            slots[h][0] = 1;
            slots[h][2] = lane;
            slots[h][1] = 50;
            slots[h][3] = spawnIndex;
            break;
        }

        spawnIndex++;
        if (spawnIndex >= pattern.length) spawnFinished = true;
        respawnDelay = -1000;
    }

    /**
     * Shows popup kind 2 at the lane's ring centre, for a press at radius 40 or less.
     */
    private void dropSlot(int lane) {
        int x = 0;
        int y = 0;
        switch (lane) {
            case 0:
                x = lane0X - 2;
                y = lane0Y - 2;
                break;
            case 2:
                x = lane2X - 2;
                y = lane2Y - 2;
                break;
            case 3:
                x = lane3X - 2;
                y = lane3Y - 2;
                break;
            case 4:
                x = lane4X - 2;
                y = lane4Y - 2;
                break;
            default:
                break;
        }

        GameUtil.showPopup(x, y, 0, -15, 2);
    }

    /**
     * Uses the same placement with popup kind 1 and counts a miss, for a press while the radius is
     * still above 45.
     */
    private void dropSlotScored(int lane) {
        int x = 0;
        int y = 0;
        switch (lane) {
            case 0:
                x = lane0X - 2;
                y = lane0Y - 2;
                break;
            case 2:
                x = lane2X - 2;
                y = lane2Y - 2;
                break;
            case 3:
                x = lane3X - 2;
                y = lane3Y - 2;
                break;
            case 4:
                x = lane4X - 2;
                y = lane4Y - 2;
                break;
            default:
                break;
        }

        GameUtil.showPopup(x, y, 0, -15, 1);
        ++missCount;
    }

    /**
     * Counts the landing window down, but only after jumping has cleared. When the count drops
     * below zero it hides the highlight, sets a two-frame white flash and returns true, and it
     * keeps returning true on every later call.
     */
    private boolean isTimeout() {
        if (!jumping && --spawnCooldown < 0) {
            chargeReady = false;
            flashTimer = 2;
            return true;
        }
        return false;
    }

    /**
     * The sine and cosine results are multiplied by the radius 30 and shifted right by 10, so they
     * are used as values scaled by 1024.
     */
    private void positionOnCircle(int[] out, int angle) {
        out[0] = jumpBaseX + (GameUtil.cos(angle) * 30 >> 10);
        out[1] = jumpBaseY + (GameUtil.sin(angle) * 30 >> 10);
    }

    /**
     * Shows the jump highlight, frame 7 of the hit layer, which paint draws while chargeReady
     * holds.
     */
    private void startHighlight() {
        chargeReady = true;
        hit.setIndex(7, 0, true);
    }

    /**
     * Adds the rate for the current subState: slow for ring turns, mid for the press turn and fast
     * for the jump. Filling the gauge clamps it and sets landed, which ends play at the next turn
     * change. Any fill of at least one pixel widens the sweep particle to match and resets
     * idleTimer.
     */
    private void advanceCharge() {
        switch (subState) {
            case 0:
                progressFixed += slowRate;
                break;
            case 1:
                progressFixed += midRate;
                break;
            case 2:
                progressFixed += fastRate;
                break;
            default:
                break;
        }

        if (progressFixed >= groundWidth << 10) {
            progressFixed = groundWidth << 10;
            landed = true;
        }

        if ((progressFixed >> 10) > 0) {
            if (gaugeEffect >= 0 && effects.particles[gaugeEffect] != null) {
                effects.particles[gaugeEffect].active = true;
            }

            if (gaugeEffect >= 0 && effects.particles[gaugeEffect] != null && effects.particles[gaugeEffect].active) {
                effects.particles[gaugeEffect].areaWidth = progressFixed >> 10;
            }

            idleTimer = 10;
        }
    }

    /**
     * Starts from 100, takes one point per miss, two per unfilled gauge pixel and 25 for a fall,
     * then passes the total to clampScore. Example: 5 misses, groundWidth 80 and 70 px filled give
     * 100 - 5 - 20 = 75, or 50 after a fall.
     */
    private int computeScore() {
        int score = 100 - missCount;
        int filled = progressFixed >> 10;
        if (filled < groundWidth) {
            score -= (groundWidth - filled) << 1;
        }

        if (stage == 2) {
            score -= 25;
        }

        return clampScore(score);
    }

    static {
        // A single buffer shared by all instances, which is enough because only one move is
        // stepped per frame.
        tmpPoint = new int[2];
    }
}
