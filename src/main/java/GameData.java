import javax.microedition.lcdui.Graphics;

/**
 * The stacking minigame (sprite set 42). Items of six kinds are thrown up from the bottom and
 * fall; the player slides the tray with left and right to catch one of each and stack them. A
 * misaligned item bounces off, a near-perfect one snaps, and a kind caught twice knocks the top
 * item off as a miss. The round ends when the stack is complete or the time runs out.
 */
public final class GameData extends GameEngine {
    /** The shared layer of the board (frame 1) and the items (frames 2..8). */
    static TileLayer sprite;
    /** Entry 0 is the board, entry k + 1 the item of kind k. */
    static int[] widths = new int[8];
    static int[] heights = new int[8];
    /** Largest horizontal misalignment of a catch, in pixels. */
    static int captureRange;
    /** A catch within captureTolerance[0] / 10 pixels snaps. */
    static int[] captureTolerance = new int[1];
    static int minBounce = -14;
    static int maxBounce = -10;
    static int bounceSpeed = 4;
    static int minKnock = -16;
    static int maxKnock = -12;
    static int missedCount;
    static int shakeRange = 10;
    private TileLayer background;
    private BouncingBall launcher;

    public final boolean initGame() {
        setGameId(5);
        background = new TileLayer().setLayerVariant(42, 0).setIndex(0, 0, true);
        sprite = new TileLayer().setLayerVariant(42, 1);
        // Entry i is measured from frame i + 1, so entry 0 is the board (frame 1) and entry k + 1
        // the item of kind k.
        for (int i = 0; i < widths.length; i++) {
            sprite.setIndex(i + 1, 0, false);
            // The bounds are reset after choosing the frame, so TileLayer.bounds holds this
            // frame's box when the size is read.
            sprite.resetBounds();
            widths[i] = TileLayer.bounds[2] - TileLayer.bounds[0];
            heights[i] = TileLayer.bounds[3] - TileLayer.bounds[1];
        }
        // A level outside 1..5 keeps the values left by the last round.
        switch (getLevel()) {
            case 1:
                captureRange = 20;
                // In tenths of a pixel: 50 snaps within 5 pixels of a catch that may be up to 20
                // pixels off.
                captureTolerance[0] = 50;
                break;
            case 2:
            case 3:
                captureRange = 15;
                captureTolerance[0] = 40;
                break;
            case 4:
            case 5:
                captureRange = 10;
                captureTolerance[0] = 30;
                break;
        }
        missedCount = 0;
        for (int i = 0; i < TargetBoard.counts.length; i++) {
            TargetBoard.counts[i] = 0;
        }
        TargetBoard.initBoard();
        SpriteManager.clearAll();
        launcher = new BouncingBall(205);
        return true;
    }

    public final void paint(Graphics g) {
        background.setTranslation(0, 0);
        background.paint(g);
        SpriteManager.drawAll(g);
        TargetBoard.paint(g);
        paintMarks(g);
        drawOverlay(g);
    }

    public final int update(int delta) {
        tick(delta);
        background.update(delta);
        updateMarks();
        if (!isRunning()) {
            return STAY;
        }
        // Once the time is up or the stack is complete, the tray and the items freeze while the
        // result shows.
        if (isGameOver() || TargetBoard.isComplete()) {
            // rankForScore also stores the score, so it runs only once per round.
            if (!hasResult()) {
                setResult(rankForScore(computeScore()));
            }
            // Key 16 is fire. It counts only RESULT_DELAY after the result, and the round leaves
            // anyway after RESULT_TIMEOUT. The round always finishes as a success, so this returns
            // 1002.
            if ((isResultReady() && GameUtil.isKeyPressed(16)) || isSkipRequested()) {
                return nextState(finish(true));
            }
            return STAY;
        }
        // 64 is left and 32 right; with both held, both scrolls happen in the same frame.
        if (GameUtil.isKeyHeld(64)) {
            TargetBoard.scrollLeft();
        }
        if (GameUtil.isKeyHeld(32)) {
            TargetBoard.scrollRight();
        }
        SpriteManager.updateAll(delta);
        launcher.update();
        // Until an item is caught, the falling items hit the board itself; after that they hit the
        // top item of the stack.
        TargetSprite top = TargetBoard.getLastTarget();
        if (top == null) {
            SpriteManager.handleCollision(TargetBoard.getLeftEdge(), TargetBoard.getScrollY(), widths[0], heights[0]);
        } else {
            SpriteManager.handleChainCollision(top.posX, top.posY, top.getWidth(), top.getHeight(), top);
        }
        return STAY;
    }

    public final void release() {
        TargetBoard.clear();
        SpriteManager.clearAll();
        sprite = null;
        background = null;
        launcher = null;
    }

    public final void setSoundLevel(int level) {
        GameUtil.setSoundLevel(level);
    }

    /**
     * A perfect catch at (x, y).
     */
    static void snapTo(int x, int y) {
        addMark(x, y, 2);
        GameUtil.notifyHit();
    }

    /**
     * 100, less 15 for each item knocked off and 20 for each kind still missing.
     */
    private static int computeScore() {
        // Two knocked off and one kind missing give 100 - 30 - 20 = 50, rank 1. Five kinds missing
        // go below 0 and clamp to 0.
        return clampScore(100 - missedCount * 15 - TargetBoard.getRemaining() * 20);
    }
}
