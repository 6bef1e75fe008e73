/*
 * Keeps one static, horizontally scrollable board with 15 slots for TargetSprite objects, plus a
 * capacity and a count for each of six kinds (capacity 1 each). addTarget is the counted entry
 * point. It stores a target while its kind has room; otherwise it knocks targets off with a random
 * vertical speed and increments GameData.missedCount. insertTarget stores without touching counts.
 * Attached targets read getScrollX and getScrollY each paint, so they move with the board.
 * initBoard resets slots and scroll, but neither it nor clear resets counts.
 */
import javax.microedition.lcdui.Graphics;

final class TargetBoard {
    /**
     * scrollX is the board's horizontal centre: paint draws the board at scrollX minus half of
     * GameData.widths[0].
     */
    private static int scrollX;
    private static int scrollY;
    public static TargetSprite[] slots;
    public static int[] capacities;
    public static int[] counts;

    public static void paint(final Graphics graphics) {
        GameData.sprite.setTranslation(TargetBoard.scrollX - GameData.widths[0] / 2, TargetBoard.scrollY);
        GameData.sprite.setIndex(1, 0, false);
        GameData.sprite.paint(graphics);
        for (int i = 0; i < TargetBoard.slots.length; ++i) {
            if (TargetBoard.slots[i] != null) {
                TargetBoard.slots[i].paint(graphics);
            }
        }
    }

    /**
     * Moves 7 px left and, if the left edge goes below 0, puts it at x 2. For example, with width
     * 60, scrollX is clamped to 32.
     */
    public static void scrollLeft() {
        if ((TargetBoard.scrollX -= 7) - GameData.widths[0] / 2 < 0) {
            TargetBoard.scrollX = GameData.widths[0] / 2 + 2;
        }
    }

    /**
     * Moves 7 px right, stopping where the board's right edge meets the screen's right edge.
     */
    public static void scrollRight() {
        if ((TargetBoard.scrollX += 7) > GameUtil.screenWidth - GameData.widths[0] / 2) {
            TargetBoard.scrollX = GameUtil.screenWidth - GameData.widths[0] / 2;
        }
    }

    public static int getScrollX() {
        return TargetBoard.scrollX;
    }

    /**
     * The board's left edge, matching the offset used in paint.
     */
    public static int getLeftEdge() {
        return TargetBoard.scrollX - GameData.widths[0] / 2;
    }

    public static int getScrollY() {
        return TargetBoard.scrollY;
    }

    /**
     * Returns true only when the target was stored. If the kind has room but all 15 slots are
     * taken, nothing changes and the result is false.
     */
    public static boolean addTarget(final TargetSprite targetSprite) {
        final int kind = targetSprite.kind;
        if (TargetBoard.counts[kind] < TargetBoard.capacities[kind]) {
            for (int i = 0; i < TargetBoard.slots.length; ++i) {
                if (TargetBoard.slots[i] == null) {
                    ++TargetBoard.counts[kind];
                    TargetBoard.slots[i] = targetSprite;
                    return true;
                }
            }
        }
        else {
            // Kind already full: drop the last stored target together with the new one
            for (int j = TargetBoard.slots.length - 1; j >= 0; --j) {
                if (TargetBoard.slots[j] != null) {
                    // The removed target may be of a different kind. Its own count is decremented,
                    // so its kind regains room.
                    --TargetBoard.counts[TargetBoard.slots[j].kind];
                    TargetBoard.slots[j].hit = true;
                    TargetBoard.slots[j].settled = true;
                    TargetBoard.slots[j].moving = false;
                    TargetBoard.slots[j].velY = GameUtil.random(GameData.minKnock, GameData.maxKnock);
                    // Converts the removed target's board-relative offset into a screen position,
                    // so it falls from where it was drawn.
                    TargetBoard.slots[j].setPosition(TargetBoard.slots[j].offsetX + TargetBoard.scrollX, TargetBoard.slots[j].offsetY + TargetBoard.scrollY);
                    targetSprite.hit = true;
                    targetSprite.settled = true;
                    targetSprite.velY = GameUtil.random(GameData.minKnock, GameData.maxKnock);
                    TargetBoard.slots[j] = null;
                    ++GameData.missedCount;
                    return false;
                }
            }
            // Reached only when the board is empty: the new target alone is knocked off and still
            // counts as a miss.
            targetSprite.hit = true;
            targetSprite.settled = true;
            targetSprite.velY = GameUtil.random(GameData.minKnock, GameData.maxKnock);
            ++GameData.missedCount;
        }
        return false;
    }

    /**
     * Fills the first free slot without checking or changing counts. Returns false when all 15
     * slots are taken.
     */
    public static boolean insertTarget(final TargetSprite targetSprite) {
        for (int i = 0; i < TargetBoard.slots.length; ++i) {
            if (TargetBoard.slots[i] == null) {
                TargetBoard.slots[i] = targetSprite;
                return true;
            }
        }
        return false;
    }

    public static TargetSprite getLastTarget() {
        for (int i = TargetBoard.slots.length - 1; i >= 0; --i) {
            if (TargetBoard.slots[i] != null) {
                return TargetBoard.slots[i];
            }
        }
        return null;
    }

    public static void clear() {
        GameUtil.releaseLayer(42, 0);
        GameUtil.releaseLayer(42, 1);
        if (TargetBoard.slots != null) {
            for (int i = 0; i < TargetBoard.slots.length; ++i) {
                TargetBoard.slots[i] = null;
            }
        }
    }

    public static void initBoard() {
        for (int i = 0; i < TargetBoard.slots.length; ++i) {
            TargetBoard.slots[i] = null;
        }
        TargetBoard.scrollX = 120;
        TargetBoard.scrollY = 212;
    }

    /**
     * True only when each kind's count equals its capacity exactly.
     */
    public static boolean isComplete() {
        for (int i = 0; i < TargetBoard.counts.length; ++i) {
            if (TargetBoard.counts[i] != TargetBoard.capacities[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sum of free capacity. For an empty board with six capacities of 1, this is 6.
     */
    public static int getRemaining() {
        int n = 0;
        for (int i = 0; i < TargetBoard.counts.length; ++i) {
            n += TargetBoard.capacities[i] - TargetBoard.counts[i];
        }
        return n;
    }

    static {
        TargetBoard.slots = new TargetSprite[15];
        TargetBoard.capacities = new int[]{1, 1, 1, 1, 1, 1};
        TargetBoard.counts = new int[]{0, 0, 0, 0, 0, 0};
    }
}
