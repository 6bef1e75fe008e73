/*
 * Represents one target of kind 0 to 6 that can sit on the TargetBoard or fall free. While moving
 * and not frozen, paint recomputes its position each call from its offset plus the board scroll,
 * so it rides the board; otherwise it draws at its stored position. All targets share
 * GameData.sprite, which paint repositions and reindexes before each draw. claimIfHit performs a
 * one-time rectangle overlap test that marks the target as hit.
 */
import javax.microedition.lcdui.Graphics;

final class TargetSprite {
    int posX;
    int posY;
    /**
     * Position relative to the board's scroll point, used while the target is attached.
     */
    public int offsetX;
    public int offsetY;
    int lastY;
    int velX;
    int velY;
    int kind;
    boolean hit;
    boolean settled;
    boolean moving;
    boolean shaking;
    /**
     * Counts down once per paint while shaking. Its parity picks the shake side, and shaking ends
     * when it drops below 0.
     */
    int shakeTicks;
    boolean frozen;

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public TargetSprite(int kind, int x, int y) {
        this.hit = false;
        this.settled = false;
        this.moving = false;
        this.kind = kind;
        this.setPosition(x, y);
        this.velX = 0;
        this.velY = 0;
        this.hit = false;
        this.settled = false;
        this.shaking = false;
        this.frozen = false;
    }

    public final void paint(Graphics graphics) {
        int drawX;
        int drawY;
        // posX takes the shaken value, but drawX stays at the unshaken follow point. The shake
        // offset therefore affects claimIfHit through posX, while drawing uses only the jitter
        // below.
        if (this.moving && !this.frozen) {
            final int followX = this.offsetX + TargetBoard.getScrollX();
            final int followY = this.offsetY + TargetBoard.getScrollY();
            this.posX = followX;
            if (this.shaking) {
                if (--this.shakeTicks < 0) {
                    this.shaking = false;
                }
                if (this.shakeTicks % 2 == 0) {
                    this.posX = followX - GameData.shakeRange / 2;
                }
                else {
                    this.posX = followX + GameData.shakeRange / 2;
                }
            }
            this.posY = followY;
            drawX = followX;
            drawY = followY;
        }
        else {
            drawX = this.posX;
            drawY = this.posY;
        }
        int jitterX;
        // Shaking adds a second random jitter of roughly a tenth of shakeRange on top of the
        // stored position; with shakeRange 10 that is 1 pixel.
        if (this.shaking) {
            if (this.shakeTicks % 2 == 0) {
                jitterX = drawX + GameUtil.random(GameData.shakeRange / 10, GameData.shakeRange / 9);
            }
            else {
                jitterX = drawX - GameUtil.random(GameData.shakeRange / 10, GameData.shakeRange / 9);
            }
        }
        else {
            jitterX = drawX;
        }
        GameData.sprite.setTranslation(jitterX, drawY);
        int flags = 0;
        // The switch argument is the constant 0, so flags is always 0 and only the first case ever
        // runs.
        switch (Math.abs(0) % 360) {
            case 0: {
                flags = 0;
                break;
            }
            case 180: {
                flags = 3;
                break;
            }
            case 90: {
                flags = 5;
                break;
            }
            case 270: {
                flags = 6;
                break;
            }
        }
        // Kind k draws frame k + 2. A kind outside 0 to 6 keeps whatever frame the shared sprite
        // last had.
        switch (this.kind) {
            case 0: {
                GameData.sprite.setIndex(2, flags, false);
                break;
            }
            case 1: {
                GameData.sprite.setIndex(3, flags, false);
                break;
            }
            case 2: {
                GameData.sprite.setIndex(4, flags, false);
                break;
            }
            case 3: {
                GameData.sprite.setIndex(5, flags, false);
                break;
            }
            case 4: {
                GameData.sprite.setIndex(6, flags, false);
                break;
            }
            case 5: {
                GameData.sprite.setIndex(7, flags, false);
                break;
            }
            case 6: {
                GameData.sprite.setIndex(8, flags, false);
                break;
            }
        }
        GameData.sprite.paint(graphics);
    }

    /**
     * Edges count as touching. A target at x 10 with width 20 has its right edge at 30, so a
     * rectangle starting at x 30 overlaps it. After one success hit is set, and later calls return
     * false.
     */
    public final boolean claimIfHit(int x, int y, int w, int h) {
        if (this.hit) {
            return false;
        }
        final int left1 = this.posX;
        final int right1 = this.posX + this.getWidth();
        final int top1 = this.posY;
        final int bottom1 = this.posY + this.getHeight();
        final int left2 = x;
        final int right2 = x + w;
        final int top2 = y;
        final int bottom2 = y + h;
        if (right1 < left2 || left1 > right2 || bottom1 < top2 || top1 > bottom2) {
            return false;
        }
        this.hit = true;
        return true;
    }

    /**
     * Offset by one because GameData.widths[0] and heights[0] belong to the board itself.
     */
    public final int getWidth() {
        return GameData.widths[this.kind + 1];
    }

    public final int getHeight() {
        return GameData.heights[this.kind + 1];
    }
}
