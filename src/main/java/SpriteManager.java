/*
 * Keeps a fixed static pool of 15 falling target sprites shared by all callers. spawnSprite fills
 * free slots, updateAll applies gravity and drops sprites that fall below the screen, and the two
 * collision methods either hand a falling sprite to TargetBoard for stacking or bounce it away.
 * All state is static, so building an instance or calling clearAll empties the pool for everyone.
 * updateAll records lastY before each move, and handleChainCollision uses it to tell which sprites
 * lie lower.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteManager {
    // Data
    private static TargetSprite sprites[] = new TargetSprite[15];

    /**
     * Spawn limits and counts for three groups. updateAll starts a new wave only when every
     * counter has reached its limit.
     */
    private static int limits[] = new int[3];

    private static int counters[] = new int[3];

    /**
     * Number of waves started so far.
     */
    private static int waveCount;

    static {
        limits[0] = 1;
        limits[1] = 1;
        limits[2] = 1;

        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;

        waveCount = 0;
    }
    // Methods

    public SpriteManager() {
        // Building any instance clears the shared static pool.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
    }

    public static void clearAll() {
        for (int i = 0; i < SpriteManager.sprites.length; i++) {
            if (SpriteManager.sprites[i] == null) {
                continue;
            }
            SpriteManager.sprites[i] = null;
        }
    }

    /**
     * Same effect as clearAll, guarded against an unassigned array.
     */
    public static void clearIfAllocated() {
        if (SpriteManager.sprites != null) {
            for (int i = 0; i < SpriteManager.sprites.length; i++) {
                SpriteManager.sprites[i] = null;
            }
        }
    }

    /**
     * Returns null when all 15 slots are in use. Only kind, x and y reach the new sprite.
     */
    public static TargetSprite spawnSprite(int kind, int randomA, int randomB, int x, int y, int unused) {
        // Takes the first empty slot in index order.
        for (int i = 0; i < SpriteManager.sprites.length; i++) {
            if (SpriteManager.sprites[i] != null) {
                continue;
            }

            SpriteManager.sprites[i] = new TargetSprite(kind, x, y);

            return SpriteManager.sprites[i];
        }
        return null;
    }

    public static void drawAll(Graphics g) {
        boolean inSlot = false;
        for (int c = 0; c < SpriteManager.sprites.length; c++) {
            if (SpriteManager.sprites[c] == null) {
                continue;
            }

            inSlot = false;
            // Scans every board slot without stopping early. A sprite held by any slot is not
            // painted here.
            for (int p = 0; p < TargetBoard.slots.length; p++) {
                if (SpriteManager.sprites[c] == TargetBoard.slots[p]) {
                    inSlot = true;
                }
            }
            if (inSlot == true) {
                continue;
            }

            SpriteManager.sprites[c].paint(g);
        }
    }

    public static int updateAll(int elapsed) {
        // Move sprites and check if they should be deactivated
        for (int i = 0; i < SpriteManager.sprites.length; i++) {
            if (SpriteManager.sprites[i] == null) {
                continue;
            }

            final TargetSprite ts = SpriteManager.sprites[i];
            boolean removed = false;

            // Position before this step; handleChainCollision compares these values between
            // sprites. updateAll always returns 0.
            ts.lastY = ts.posY;

            // A hit sprite that is not yet settled does not move, and it becomes settled once
            // moving is false.
            if (ts.hit && !ts.settled) {
                if (!ts.moving) {
                    ts.settled = true;
                }
            } else {
                // Update position
                ts.velY += 3;

                // velY has just gained 3 of gravity and is then capped at 8. Once the sprite
                // falls, horizontal speed drops to 1 in its direction, with 0 counted as right.
                // Example: velY -5 goes to -2, then 1, and velX 4 becomes 1.
                if (ts.velY > 0) {
                    ts.velX = ts.velX < 0 ? -1 : 1;
                }

                // Limit falling speed
                if (ts.velY > 8) {
                    ts.velY = 8;
                }

                ts.posX += ts.velX;
                ts.posY += ts.velY;

                // Removal happens 10 px past the bottom edge, which frees the slot for
                // spawnSprite.
                if (ts.posY > GameUtil.screenHeight + 10) {
                    removed = true;
                }
            }

            // Remove sprites that fell below the screen
            if (removed) {
                SpriteManager.sprites[i] = null;
            }
        }

        // Check if we need another wave
        boolean allZero = true;

        for (int i = 0; i < 3; i++) {
            if ((limits[i] - counters[i]) > 0) {
                allZero = false;
                break;
            }
        }

        // Counters reset and moving is cleared on every pooled sprite, so hit sprites that are
        // waiting become settled on the next update.
        if (allZero) {
            // Reset sprite counters
            for (int i = 0; i < 3; i++) {
                counters[i] = 0;
            }

            waveCount++;

            // Clear moving state of sprites
            for (int i = 0; i < SpriteManager.sprites.length; i++) {
                if (SpriteManager.sprites[i] == null) {
                    continue;
                }

                SpriteManager.sprites[i].moving = false;
            }
        }

        return 0;
    }

    /**
     * Tests falling sprites against the rectangle x, y, w, h. The first one within captureRange is
     * offered to TargetBoard and the loop ends, whether or not addTarget accepts it; sprites out
     * of range bounce and the search goes on.
     */
    public static void handleCollision(int x, int y, int w, int h) {
        for (int i = 0; i < SpriteManager.sprites.length; i++) {
            if (SpriteManager.sprites[i] == null) {
                continue;
            }

            // Horizontal distance from the sprite to the board, taken as scroll x minus half the
            // board width.
            int distance = Math.abs(SpriteManager.sprites[i].posX - (TargetBoard.getScrollX() - GameData.widths[0] / 2));

            // Rising or still sprites (velY <= 0) never collide.
            if (SpriteManager.sprites[i].velY <= 0) {
                continue;
            }

            if (!SpriteManager.sprites[i].claimIfHit(x, y, w, h)) {
                continue;
            }

            // Check capture range
            if (distance <= GameData.captureRange) {
                // If the board accepts the sprite, its bottom is set to the board's top and
                // offsetX stores its x relative to the board's scroll x.
                if (TargetBoard.addTarget(SpriteManager.sprites[i])) {
                    // Adjust position
                    SpriteManager.sprites[i].setPosition(SpriteManager.sprites[i].posX, TargetBoard.getScrollY() - SpriteManager.sprites[i].getHeight());

                    // Compute offset
                    SpriteManager.sprites[i].offsetX = SpriteManager.sprites[i].posX - TargetBoard.getScrollX();

                    // Shift sprite so that its bottom ends at the top of board
                    if (SpriteManager.sprites[i].kind == 0 || SpriteManager.sprites[i].kind == 3 || SpriteManager.sprites[i].kind == 4) {
                        // Kinds 0, 3 and 4 sit 5 px lower into the board.
                        SpriteManager.sprites[i].offsetY = -SpriteManager.sprites[i].getHeight() + 5;
                    } else {
                        SpriteManager.sprites[i].offsetY = -SpriteManager.sprites[i].getHeight();
                    }

                    SpriteManager.sprites[i].moving = true;

                    // Check if this sprite is within snap range
                    if (distance <= GameData.captureTolerance[0] / 10) {
                        // The snap range is captureTolerance[0] / 10 in integer division, so a
                        // tolerance of 45 gives 4 px.
                        GameData.snapTo(TargetBoard.getScrollX(), TargetBoard.getScrollY());

                        // Adjust sprite offset so it snaps to left border
                        SpriteManager.sprites[i].offsetX = -GameData.widths[0] / 2;
                    }
                }

                break;
            } else {
                // Bounce target
                if (SpriteManager.sprites[i].posX - TargetBoard.getScrollX() > 0) {
                    // Sprites right of the scroll x bounce right, and the rest bounce left.
                    // Setting settled makes updateAll apply gravity to them again.
                    SpriteManager.sprites[i].velY = GameUtil.random(GameData.minBounce, GameData.maxBounce);
                    SpriteManager.sprites[i].velX = GameData.bounceSpeed;
                } else {
                    SpriteManager.sprites[i].velY = GameUtil.random(GameData.minBounce, GameData.maxBounce);
                    SpriteManager.sprites[i].velX = -GameData.bounceSpeed;
                }
                SpriteManager.sprites[i].settled = true;
            }
        }
    }

    /**
     * Stacks falling sprites onto target, a sprite already on the board, and lets the other
     * occupied slots deflect them. Slots are checked from the last one to the first.
     */
    public static void handleChainCollision(int x, int y, int w, int h, TargetSprite target) {
        for (int i = 0; i < SpriteManager.sprites.length; i++) {
            if (SpriteManager.sprites[i] == null) {
                continue;
            }

            // Compare with each item in board slot
            for (int j = TargetBoard.slots.length - 1; j >= 0; j--) {
                // Skip if board slot does not contain an item
                if (TargetBoard.slots[j] == null) {
                    continue;
                }

                // Skip the slot holding this sprite
                if (SpriteManager.sprites[i] == TargetBoard.slots[j]) {
                    continue;
                }

                // Only slots lying below this sprite can be hit
                if (TargetBoard.slots[j].lastY <= SpriteManager.sprites[i].lastY) {
                    // A larger y is lower on screen, so only slots that were below this sprite
                    // before the last move count.
                    continue;
                }

                if (TargetBoard.slots[j] == target) {
                    // Measured from the target slot's absolute x, its offsetX plus the board's
                    // scroll x.
                    int distance = Math.abs(SpriteManager.sprites[i].posX - (TargetBoard.slots[j].offsetX + TargetBoard.getScrollX()));

                    if (SpriteManager.sprites[i].velY <= 0) {
                        continue;
                    }

                    if (!SpriteManager.sprites[i].claimIfHit(x, y, w, h)) {
                        continue;
                    }

                    // Check capture range
                    if (distance <= GameData.captureRange) {
                        // On acceptance the sprite's bottom is set to the target's top, and
                        // offsetX stores its x relative to the scroll.
                        if (TargetBoard.addTarget(SpriteManager.sprites[i])) {
                            // Adjust position
                            SpriteManager.sprites[i].setPosition(SpriteManager.sprites[i].posX, TargetBoard.slots[j].posY - SpriteManager.sprites[i].getHeight());

                            // Compute offset
                            SpriteManager.sprites[i].offsetX = SpriteManager.sprites[i].posX - TargetBoard.getScrollX();

                            // Check if this sprite is within snap range
                            if (distance <= GameData.captureTolerance[0] / 10) {
                                // Snapping uses the target's position and copies its x offset.
                                GameData.snapTo(target.posX, target.posY);

                                SpriteManager.sprites[i].offsetX = target.offsetX;
                            }

                            // Shift sprite so that its bottom ends at the top of the target
                            if (target.kind == 0 || target.kind == 3 || target.kind == 4) {
                                // offsetY builds on the target's own offset, so each stacked
                                // sprite adds its height. A target of kind 0, 3 or 4 overlaps by 5
                                // px.
                                SpriteManager.sprites[i].offsetY = -SpriteManager.sprites[i].getHeight() + target.offsetY + 5;
                            } else {
                                SpriteManager.sprites[i].offsetY = -SpriteManager.sprites[i].getHeight() + target.offsetY;
                            }
                            SpriteManager.sprites[i].moving = true;
                        }

                        // Leaves only the slot loop, so later sprites in the pool are still
                        // tested.
                        break;
                    } else {
                        // Bounce target
                        if (SpriteManager.sprites[i].posX - (TargetBoard.slots[j].offsetX + TargetBoard.getScrollX()) > 0) {
                            SpriteManager.sprites[i].velY = GameUtil.random(GameData.minBounce, GameData.maxBounce);
                            SpriteManager.sprites[i].velX = GameData.bounceSpeed;
                        } else {
                            SpriteManager.sprites[i].velY = GameUtil.random(GameData.minBounce, GameData.maxBounce);
                            SpriteManager.sprites[i].velX = -GameData.bounceSpeed;
                        }
                        SpriteManager.sprites[i].settled = true;
                    }
                } else {
                    if (SpriteManager.sprites[i].velY <= 0) {
                        continue;
                    }

                    // Other slots are hit-tested at their board position instead of against x, y,
                    // w, h.
                    final int slotX = TargetBoard.getScrollX() + TargetBoard.slots[j].offsetX;
                    final int slotY = TargetBoard.getScrollY() + TargetBoard.slots[j].offsetY;

                    if (!SpriteManager.sprites[i].claimIfHit(slotX, slotY, TargetBoard.slots[j].getWidth(), TargetBoard.slots[j].getHeight())) {
                        continue;
                    }


                    int distance = Math.abs(SpriteManager.sprites[i].posX - (TargetBoard.slots[j].offsetX + TargetBoard.getScrollX()));

                    // Any contact makes the slot shake for 6 ticks.
                    TargetBoard.slots[j].shaking = true;
                    TargetBoard.slots[j].shakeTicks = 6;

                    // Check range
                    if (distance > GameData.captureRange) {
                        // Bounce target
                        if (SpriteManager.sprites[i].posX - (TargetBoard.slots[j].offsetX + TargetBoard.getScrollX()) > 0) {
                            SpriteManager.sprites[i].velY = GameUtil.random(GameData.minBounce, GameData.maxBounce);
                            SpriteManager.sprites[i].velX = GameData.bounceSpeed;
                        } else {
                            SpriteManager.sprites[i].velY = GameUtil.random(GameData.minBounce, GameData.maxBounce);
                            SpriteManager.sprites[i].velX = -GameData.bounceSpeed;
                        }
                        SpriteManager.sprites[i].settled = true;
                    } else {
                        // Within range the sprite only gets a new vertical speed and keeps its
                        // horizontal speed.
                        SpriteManager.sprites[i].settled = true;
                        SpriteManager.sprites[i].velY = GameUtil.random(GameData.minBounce, GameData.maxBounce);
                    }
                }
            }
        }
    }
}
