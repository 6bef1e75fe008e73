/*
 * Manages a fixed pool of rectangular pieces whose positions use 10-bit fixed point, which are cut
 * apart, moved and drawn as skewed grids of tiles. initPool fills the slots and resets the split
 * counters. Each split() call cuts alive pieces that still have splits left along one axis, taking
 * free slots through acquire(). Once both counters are spent, the pieces are launched and
 * spreadOut() gives them easing targets. On each call, update() advances motion, runs the
 * slow-motion countdown, drops pieces that leave the screen and fires a landing effect, while
 * drawAll() paints the alive pieces.
 */
import javax.microedition.lcdui.Graphics;

final class Particle {
    /**
     * The pool array is sized from this value when the class initializes, so changing it later
     * does not resize the pool.
     */
    public static int poolSize = 40;
    public static Particle[] pool = new Particle[poolSize];
    /**
     * Holds a snapshot of the pieces that were alive when split() began, so children acquired
     * during that call are not cut again in the same call.
     */
    private static Particle[] activeBuffer = new Particle[pool.length];
    /**
     * Copied into splitsA by initPool; startCountB is also used by axis-1 splits to compute the
     * children's layerY.
     */
    public static int startCountA = 0;
    public static int startCountB = 0;
    public static int blockWidth;
    public static int blockHeight;
    private static int splitsA;
    private static int splitsB;
    public static boolean bonusActive;
    public static boolean finished;
    public static int blinkCounter;
    /**
     * Kept in the same fixed-point units as posY, hence the shift by 10.
     */
    public static final int limitY = (168 - Settings.cellHeight * Settings.rowCount) << 10;
    private static boolean allGone = false;
    private static boolean launched = false;
    // positions and velocities are fixed-point values with 10 fractional bits
    protected int posX;
    protected int posY;
    protected int width;
    protected int height;
    private int splitsLeft;
    private int altSplitsLeft;
    private int velocityX;
    private int velocityY;
    /**
     * Added to velocityY on each update, at full strength normally and at a tenth when slowed.
     */
    private int accelerationY;
    /**
     * Per-tick nudges set by spreadOut; remainingX and remainingY hold the distance still to go,
     * and a nudge is cleared once that distance crosses zero.
     */
    private int easeX;
    private int easeY;
    private int remainingX;
    private int remainingY;
    private int layerY;
    private int layer;
    /**
     * split() sets this on every pooled piece, and landParticles clears it when it shifts a piece,
     * so each piece shifts at most once per split() call.
     */
    private boolean needsSplit;
    public static int countdownStart = 40;
    private static int phaseLength = 10;
    /**
     * Counts down once per update while triggered; stays positive during slow motion, reaches 0,
     * then goes negative, and the pieces launch at -1.
     */
    public static int countdown;
    private static boolean triggered = false;
    private static boolean pendingRestart = false;
    boolean alive;
    private boolean showLabel;
    private int frameId;
    public static boolean blinkPhase = false;
    private static boolean labelPending = false;

    /**
     * Overwrites motion, size, split counts and layers, resets frameId to 4 and re-arms the
     * landing effect through showLabel; it does not touch alive, so acquire() must have set it
     * already.
     */
    public final void init(int posX, int posY, int width, int height, int velocityX, int velocityY, int accelerationY, int splitsLeft, int altSplitsLeft, int layerY, int layer) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.accelerationY = accelerationY;
        this.splitsLeft = splitsLeft;
        this.altSplitsLeft = altSplitsLeft;
        this.showLabel = true;
        this.layerY = layerY;
        this.layer = layer;
        this.frameId = 4;
    }

    /**
     * Arms a new countdown of countdownStart ticks; pendingRestart makes update() shorten it to
     * phaseLength if the pieces are already launched.
     */
    public static void resetCountdown() {
        countdown = countdownStart;
        triggered = false;
        pendingRestart = true;
    }

    public static void clearBonus() {
        bonusActive = false;
        Settings.barInitialized = false;
    }

    /**
     * Must run before acquire() can return anything, because slots stay null until here; every new
     * piece starts with alive false.
     */
    public static void initPool() {
        splitsA = startCountA;
        splitsB = startCountB;
        allGone = false;
        launched = false;
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Particle();
        }
    }

    /**
     * After this, every loop skips the null slots and acquire() returns null until initPool runs
     * again.
     */
    public static void clearPool() {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = null;
        }
    }

    public static void drawAll(Graphics g, TileLayer layer) {
        // Skips drawing only when not finished, the countdown is still positive, no bonus is
        // active and blinkCounter is an even value below 10, which makes the pieces blink; for
        // example, counts 0 to 9 draw only on odd counts.
        if (finished || countdown <= 0 || bonusActive || !(blinkCounter < 10) || !(blinkCounter % 2 == 0)) {
            // Iterates from the last slot down, so lower-index pieces are painted over higher
            // ones.
            for (int i = pool.length - 1; i >= 0; i--) {
                if (pool[i] != null && pool[i].alive) {
                    if (!pool[i].alive) {
                        return;
                    }
                    // Falling pieces are clipped at y 187; the full-screen clip is restored only
                    // after the whole loop.
                    if (pool[i].velocityY > 0) {
                        g.setClip(0, 0, GameUtil.screenWidth, 187);
                    }
                    int offsetX = 0;
                    int offsetY = 0;
                    int drawX = pool[i].posX >> 10;
                    int drawY = pool[i].posY >> 10;
                    // For example, a piece 3 cells wide and 2 cells tall paints 6 tiles; each row
                    // moves a tile right by tileSkewX and each column moves it down by tileSkewY.
                    int columns = pool[i].width / Settings.cellWidth;
                    int rows = pool[i].height / Settings.cellHeight;
                    // Only pieces on the default frame get a base pass with tile 4 before the
                    // frameId + 1 pass; pieces set to 16 or 17 by randomizeFrame get the second
                    // pass only.
                    if (pool[i].frameId == 4) {
                        int row = rows;
                        while (row > 0) {
                            for (int column = columns; column > 0; --column) {
                                layer.setTranslation(drawX + (column + 1) * Settings.cellWidth + row * Settings.tileSkewX, drawY + (row + 1) * Settings.cellHeight + column * Settings.tileSkewY);
                                layer.setIndex(pool[i].frameId, 0, false);
                                layer.paint(g);
                            }
                            --row;
                        }
                    }
                    int row = rows;
                    while (row > 0) {
                        for (int column = columns; column > 0; --column) {
                            layer.setTranslation(drawX + (column + 1) * Settings.cellWidth + row * Settings.tileSkewX, drawY + (row + 1) * Settings.cellHeight + column * Settings.tileSkewY);
                            layer.setIndex(pool[i].frameId + 1, 0, false);
                            layer.paint(g);
                        }
                        --row;
                    }
                }
            }
            g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        }
    }

    /**
     * Moves pieces still flagged needsSplit by the same offset the first child of a split
     * received: up-left for axis 0 when layer is at or below limit, left-down for axis 1 when
     * layerY is at or below limit.
     */
    private static void landParticles(int axis, int limit, int shiftX, int shiftY) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].alive && pool[i].needsSplit) {
                switch (axis) {
                    case 0:
                        if (pool[i].layer <= limit) {
                            pool[i].posY -= shiftY;
                            pool[i].posX -= shiftX;
                            pool[i].needsSplit = false;
                        }
                        break;
                    case 1:
                        if (pool[i].layerY <= limit) {
                            pool[i].posX -= shiftX;
                            pool[i].posY += shiftY;
                            pool[i].needsSplit = false;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Once slowed is set, it stays set for every remaining piece in this call, so those pieces
     * also move at a tenth of their speed.
     */
    public static void update() {
        boolean noneAlive = true;
        boolean slowed = false;
        boolean first = true;
        bonusActive = false;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].alive) {
                noneAlive = false;
                // The countdown and slow-motion switch run once per call, on the first alive
                // piece.
                if (first) {
                    if (triggered) {
                        if (--countdown > 0) {
                            slowed = true;
                            bonusActive = true;
                        } else if (countdown == -1 && !launched) {
                            launched = true;
                            finished = false;
                            spreadOut();
                        } else if (countdown == 0) {
                            pendingRestart = false;
                        }
                    } else if (finished && pool[i].velocityY > Settings.slowMotionSpeed) {
                        triggered = true;
                    }
                    // A restart requested after launch shortens the next countdown to phaseLength
                    // ticks.
                    if (pendingRestart && launched) {
                        countdown = phaseLength;
                        pendingRestart = false;
                    }
                    first = false;
                    if (bonusActive) {
                        GameUtil.beginSlowMotion();
                    } else {
                        GameUtil.endSlowMotion();
                    }
                }
                if (!finished && countdown > 0 && !bonusActive && blinkCounter < 10 && blinkCounter % 5 < 3) {
                    slowed = true;
                }
                if (!slowed) {
                    bonusActive = false;
                    // After launch, the easing nudge is added on top of velocity. For example, dx
                    // of 30720 with divisor 15 gives easeX 2048, and after 15 ticks remainingX
                    // reaches 0 and the nudge stops.
                    if (launched) {
                        pool[i].posX += pool[i].velocityX;
                        pool[i].posX += pool[i].easeX;
                        pool[i].remainingX -= pool[i].easeX;
                        if (pool[i].easeX > 0 && pool[i].remainingX <= 0) {
                            pool[i].easeX = 0;
                        } else if (pool[i].easeX < 0 && pool[i].remainingX >= 0) {
                            pool[i].easeX = 0;
                        }
                        pool[i].posY += pool[i].velocityY;
                        pool[i].posY += pool[i].easeY;
                        pool[i].remainingY -= pool[i].easeY;
                        if (pool[i].easeY > 0 && pool[i].remainingY <= 0) {
                            pool[i].easeY = 0;
                        } else if (pool[i].easeY < 0 && pool[i].remainingY >= 0) {
                            pool[i].easeY = 0;
                        }
                    } else {
                        pool[i].posX += pool[i].velocityX;
                        pool[i].posY += pool[i].velocityY;
                    }
                    pool[i].velocityY += pool[i].accelerationY;
                } else {
                    // Integer division truncates toward zero, so very small velocities stop moving
                    // entirely while slowed.
                    pool[i].posX += pool[i].velocityX / 10;
                    pool[i].posY += pool[i].velocityY / 10;
                    pool[i].velocityY += pool[i].accelerationY / 10;
                }
                // Caps vertical speed at 25 pixels per tick in either direction.
                if (pool[i].velocityY > 0 && pool[i].velocityY > 25600) {
                    pool[i].velocityY = 25600;
                }
                if (pool[i].velocityY < 0 && pool[i].velocityY < -25600) {
                    pool[i].velocityY = -25600;
                }
                // A piece is dropped once its pixel x is negative or its pixel y passes the screen
                // bottom; it still goes through the landing check in the same call.
                if (!((pool[i].posX >> 10) >= 0 && (pool[i].posY >> 10) <= GameUtil.screenHeight)) {
                    pool[i].alive = false;
                }
                // The landing effect fires once per piece, when a falling frame-4 piece's bottom
                // edge reaches y 187. It is centred on the piece, offset by two cell heights, and
                // effect 15 is used when no splits remain.
                if (pool[i].velocityY > 0 && (pool[i].posY >> 10) + pool[i].height >= 187 && pool[i].showLabel) {
                    if (pool[i].frameId == 4) {
                        byte effectType;
                        if (splitsB == 0 && splitsA == 0) {
                            effectType = 15;
                        } else {
                            effectType = 14;
                        }
                        GameUtil.playAnimation((pool[i].posX >> 10) + pool[i].width / 2 + (Settings.cellHeight << 1), 187 - GameUtil.random(5, 20), 55, 0, effectType);
                        pool[i].showLabel = false;
                        if (!Settings.awardPending) {
                            Settings.awardPending = false;
                        } else {
                            byte awardKind;
                            if (splitsB == 0 && splitsA == 0) {
                                awardKind = 2;
                            } else {
                                awardKind = 1;
                                ++Settings.penaltyCount;
                            }
                            GameEngine.addMark(Settings.markX, Settings.markY, awardKind);
                            Settings.awardPending = false;
                        }
                    }
                }
            }
        }
        // allGone is latched and only initPool clears it; an all-null pool also sets it.
        if (noneAlive) {
            allGone = true;
        }
    }

    /**
     * Marks the slot alive before returning it, so the caller must call init; returns null when
     * every slot is taken or the pool is empty.
     */
    public static Particle acquire() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && !pool[i].alive) {
                pool[i].alive = true;
                return pool[i];
            }
        }
        return null;
    }

    public static void split() {
        int axis = 0;
        // splitsA splits are all used before any splitsB split. axis 0 cuts along the height and
        // axis 1 cuts along the width.
        if (splitsA > 0) {
            --splitsA;
            axis = 0;
        } else {
            if (!(splitsB > 0)) {
                return;
            }
            --splitsB;
            axis = 1;
        }
        // Copies alive pieces first so the loop below is bounded by count; stale entries left past
        // count from earlier calls are never visited.
        int count = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].alive) {
                count++;
                activeBuffer[count - 1] = pool[i];
            }
        }
        // Ensures only the first successful cut in this call plays its animation.
        labelPending = true;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null) {
                pool[i].needsSplit = true;
            }
        }
        for (int i = 0; i < count; i++) {
            if (activeBuffer[i] != null && activeBuffer[i].alive) {
                Particle parent = activeBuffer[i];
                switch (axis) {
                    case 0:
                        if (parent.splitsLeft > 0) {
                            // acquire() returns null when no free slot is left. The split only
                            // happens when both children were obtained; a lone first one is
                            // handed back.
                            Particle first = acquire();
                            Particle second = acquire();
                            if (first != null && second != null) {
                                // A draw of 18432 (18 px) halves to 9216, placing the children
                                // 4608 apart on each side of the parent in x.
                                int offsetX = GameUtil.random(15360, 21504);
                                offsetX /= 2;
                                int offsetY = GameUtil.random(15360, 21504);
                                first.init(parent.posX - offsetX / 2, parent.posY - offsetY / 2, parent.width, Settings.cellHeight, parent.velocityX, parent.velocityY, parent.accelerationY, 0, parent.altSplitsLeft, 1000, parent.layer + 1);
                                // For example, a parent with splitsLeft 3 yields a one-cell-tall
                                // child with no cuts left and a three-cell-tall child with 2 left,
                                // on layers parent.layer + 1 and + 2.
                                second.init(parent.posX + offsetX / 2, parent.posY + offsetY / 2, parent.width, Settings.cellHeight * parent.splitsLeft, parent.velocityX, parent.velocityY, parent.accelerationY, parent.splitsLeft - 1, parent.altSplitsLeft, 1000, parent.layer + 2);
                                int effectX = parent.width / 2;
                                int effectY = Settings.cellHeight;
                                if (labelPending) {
                                    GameUtil.playAnimation((second.posX >> 10) + effectX, (second.posY >> 10) + effectY, 55, 0, 7);
                                    labelPending = false;
                                }
                                parent.alive = false;
                                // Pieces on the parent's layer or below move with the first child.
                                landParticles(0, parent.layer, offsetX / 2, offsetY / 2);
                            } else if (first != null) {
                                first.alive = false;
                            }
                        }
                        break;
                    case 1:
                        if (parent.altSplitsLeft > 0) {
                            Particle first = acquire();
                            Particle second = acquire();
                            if (first != null && second != null) {
                                int offsetX = GameUtil.random(15360, 21504);
                                int offsetY = GameUtil.random(15360, 21504);
                                offsetY /= 2;
                                // With startCountB 3 and altSplitsLeft 3, the children get layerY
                                // 1 and 2 and landParticles uses limit 0; pieces with layerY 1000
                                // from axis-0 cuts never reach such a limit.
                                first.init(parent.posX - offsetX / 2, parent.posY + offsetY / 2, Settings.cellWidth, parent.height, parent.velocityX, parent.velocityY, parent.accelerationY, parent.splitsLeft, 0, startCountB - parent.altSplitsLeft + 1, parent.layer);
                                second.init(parent.posX + offsetX / 2, parent.posY - offsetY / 2, Settings.cellWidth * parent.altSplitsLeft, parent.height, parent.velocityX, parent.velocityY, parent.accelerationY, parent.splitsLeft, parent.altSplitsLeft - 1, startCountB - parent.altSplitsLeft + 2, parent.layer);
                                int effectX = Settings.cellWidth;
                                int effectY = parent.height / 2;
                                parent.alive = false;
                                if (labelPending) {
                                    GameUtil.playAnimation((second.posX >> 10) + effectX, (second.posY >> 10) + effectY, 55, 0, 6);
                                    labelPending = false;
                                }
                                landParticles(1, startCountB - parent.altSplitsLeft, offsetX / 2, offsetY / 2);
                            } else if (first != null) {
                                first.alive = false;
                            }
                        }
                        break;
                }
            }
        }
        blinkPhase = !blinkPhase;
        // When both counters are spent, the pieces launch right away instead of waiting for the
        // countdown to reach -1 in update().
        if (splitsB == 0 && splitsA == 0) {
            launched = true;
            finished = false;
            spreadOut();
        }
    }

    /**
     * Gives each alive piece frame 16 when GameUtil.random(0, 2) returns 1, otherwise 17; such
     * pieces lose the base tile pass in drawAll and the landing effect in update.
     */
    public static void randomizeFrame() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].alive) {
                if (GameUtil.random(0, 2) == 1) {
                    pool[i].frameId = 16;
                } else {
                    pool[i].frameId = 17;
                }
            }
        }
    }

    public static boolean isAllGone() {
        return allGone;
    }

    /**
     * Finds the x span and the lowest y of the alive pieces, then gives each piece, by a separate
     * coin toss per axis, an easing toward the horizontal centre and toward that lowest y over 10
     * to 20 ticks. For example, minX 20480 and maxX 61440 give centerX 40960.
     */
    private static void spreadOut() {
        int minX = GameUtil.screenWidth << 10;
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].alive) {
                minX = minX > pool[i].posX ? pool[i].posX : minX;
                maxX = maxX < pool[i].posX ? pool[i].posX : maxX;
                maxY = maxY < pool[i].posY ? pool[i].posY : maxY;
            }
        }
        int centerX = minX + (maxX - minX) / 2;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].alive) {
                if (GameUtil.random(0, 2) != 0) {
                    int dx = centerX - pool[i].posX;
                    pool[i].easeX = dx / GameUtil.random(10, 20);
                    pool[i].remainingX = dx;
                } else {
                    pool[i].easeX = 0;
                    pool[i].remainingX = 0;
                }
                if (GameUtil.random(0, 2) != 0) {
                    int dy = maxY - pool[i].posY;
                    pool[i].easeY = dy / GameUtil.random(10, 20);
                    pool[i].remainingY = dy;
                } else {
                    pool[i].easeY = 0;
                    pool[i].remainingY = 0;
                }
            }
        }
    }
}
