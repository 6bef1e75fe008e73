import javax.microedition.lcdui.Graphics;

final class TargetSprite {
    int posX;
    int posY;
    public int offsetX;
    public int offsetY;
    int lastY;
    int timer;
    int dropDelay;
    int kind;
    boolean hit;
    boolean settled;
    boolean moving;
    boolean shaking;
    int shakeTicks;
    boolean frozen;

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public TargetSprite(int kind, int x, int y) {
        final int[] sizes = {100, 100, 100, 100, 100, 100};
        this.hit = false;
        this.settled = false;
        this.moving = false;
        this.kind = kind;
        this.setPosition(x, y);
        this.timer = 0;
        this.dropDelay = 0;
        this.hit = false;
        this.settled = false;
        this.shaking = false;
        this.frozen = false;
    }

    public final void paint(Graphics graphics) {
        int x2;
        int y2;
        // While attached to the board, a target follows the scroll each frame; frozen or detached
        // targets keep their last stored position.
        if (this.moving && !this.frozen) {
            final int n = this.offsetX + TargetBoard.getScrollX();
            final int n2 = this.offsetY + TargetBoard.getScrollY();
            this.posX = n;
            if (this.shaking) {
                // shakeTicks is decremented before the parity test, so the side of the offset
                // alternates every frame and shaking ends once the count goes below zero.
                if (--this.shakeTicks < 0) {
                    this.shaking = false;
                }
                if (this.shakeTicks % 2 == 0) {
                    this.posX = n - GameData.shakeRange / 2;
                }
                else {
                    this.posX = n + GameData.shakeRange / 2;
                }
            }
            this.posY = n2;
            x2 = n;
            y2 = n2;
        }
        else {
            x2 = this.posX;
            y2 = this.posY;
        }
        int n3;
        // Shaking adds a second random jitter of roughly a tenth of shakeRange on top of the
        // stored position; with shakeRange 90 that is 9 to 10 pixels.
        if (this.shaking) {
            if (this.shakeTicks % 2 == 0) {
                n3 = x2 + GameUtil.random(GameData.shakeRange / 10, GameData.shakeRange / 9);
            }
            else {
                n3 = x2 - GameUtil.random(GameData.shakeRange / 10, GameData.shakeRange / 9);
            }
        }
        else {
            n3 = x2;
        }
        GameData.sprite.setTranslation(n3, y2);
        int n4 = 0;
        // The switch argument is the constant 0, so n4 is always 0 and only the first case ever
        // runs.
        switch (Math.abs(0) % 360) {
            case 0: {
                n4 = 0;
                break;
            }
            case 180: {
                n4 = 3;
                break;
            }
            case 90: {
                n4 = 5;
                break;
            }
            case 270: {
                n4 = 6;
                break;
            }
        }
        // Frame index is kind plus 2; a kind outside 0 to 6 leaves the previously selected frame
        // on the shared sprite.
        switch (this.kind) {
            case 0: {
                GameData.sprite.setIndex(2, n4, false);
                break;
            }
            case 1: {
                GameData.sprite.setIndex(3, n4, false);
                break;
            }
            case 2: {
                GameData.sprite.setIndex(4, n4, false);
                break;
            }
            case 3: {
                GameData.sprite.setIndex(5, n4, false);
                break;
            }
            case 4: {
                GameData.sprite.setIndex(6, n4, false);
                break;
            }
            case 5: {
                GameData.sprite.setIndex(7, n4, false);
                break;
            }
            case 6: {
                GameData.sprite.setIndex(8, n4, false);
                break;
            }
        }
        GameData.sprite.paint(graphics);
    }

    /**
     * Returns true only once per target, because a success sets hit; touching edges count as
     * overlap, since the tests are strict.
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
     * Size tables are offset by one, because entry 0 holds the board's own size.
     */
    public final int getWidth() {
        return GameData.widths[this.kind + 1];
    }

    public final int getHeight() {
        return GameData.heights[this.kind + 1];
    }
}
