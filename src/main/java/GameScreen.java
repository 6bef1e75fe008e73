/*
 * Runs a three-lane tapping game. Drops appear at the top of a random lane, play an intro
 * animation, fall at a speed set by the level down to the line at y 183, and the player presses
 * one of three keys to claim the lowest drop in that lane. initGame builds every layer and table
 * and must run before update, paint or release. update advances engine timers, effects, the drop
 * state machine, input and spawning once per frame, and paint draws from the same arrays. Late
 * drops and badly timed presses both raise the miss count, which sets the final score once the
 * engine reports game over.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameEngine {
    private TileLayer background;
    private TileLayer highlight;
    private TileLayer frame;
    /**
     * 0 until the first hit, then 1 to 3 for the lane (0 to 2) of the latest hit. It selects the
     * highlight frame and the particle burst rate.
     */
    private int activeLane;
    private int frameCount;
    /**
     * Frames left until the next particle burst. It starts at 0, so the first update after a hit
     * bursts straight away.
     */
    private int dropCountdown;
    /**
     * Per lane: [0] and [1] place the looping lane sprite, [2] to [5] place the two one-shot
     * sprites, and [6] is set to 1 by a hit so that update advances those two sprites.
     */
    private int[][] laneSlots;
    private TileLayer[][] laneSprites;
    /**
     * Half the drop sprite's width, measured in initGame. A press counts as a hit only within
     * twice this distance of y 183.
     */
    private static int halfWidth;
    /**
     * Pixels a falling drop moves per update. The field is static, so a level outside 1 to 5 keeps
     * whatever value was set last.
     */
    private static int dropSpeed;
    private int spawnTimer;
    /**
     * Per drop: [0] x, [1] y, [2] speed, [3] state, [4] -1 when the slot is free and 1 when live,
     * [5] lane, [6] grace frames after landing. State 0 is intro, 1 falling, 4 landed, 2 playing
     * the miss animation, and 3 hit.
     */
    private int[][] drops;
    /**
     * Index-parallel to drops: dropSprites[i] draws drops[i].
     */
    private TileLayer[] dropSprites;
    private EffectPool animator;
    /**
     * Counts both drops that land unclaimed and presses made too far from the line. Each one costs
     * 6 points of the final score.
     */
    private int missed;
    private int hitCount;

    public GameScreen() {
        // The array sizes fix the game at three lanes, three sprites per lane and at most ten live
        // drops.
        this.laneSlots = new int[3][7];
        this.laneSprites = new TileLayer[3][3];
        this.drops = new int[10][7];
        this.dropSprites = new TileLayer[10];
    }

    /**
     * Resets all game state and allocates every layer. Every TileLayer here uses layer 47, variant
     * 1, which release frees as one resource.
     */
    public final boolean initGame() {
        GameEngine.setGameId(6);
        GameUtil.resetEffects();
        GameUtil.initAnimations(5);
        this.background = new TileLayer();
        this.background.setLayerVariant(47, 1);
        this.background.setIndex(0, 0, true);
        this.highlight = new TileLayer();
        this.highlight.setLayerVariant(47, 1);
        this.highlight.setIndex(7, 0, true);
        this.activeLane = 0;
        this.frame = new TileLayer();
        this.frame.setLayerVariant(47, 1);
        this.frame.setIndex(2, 0, true);
        // Lanes are 34 px apart starting at x 139, so their x values are 139, 173 and 207.
        for (int i = 0; i < this.laneSlots.length; ++i) {
            this.laneSlots[i][0] = 139 + i * 34;
            this.laneSlots[i][1] = 183;
            this.laneSlots[i][2] = i * 34;
            this.laneSlots[i][3] = 0;
            this.laneSlots[i][4] = i * 34;
            this.laneSlots[i][5] = 0;
            this.laneSlots[i][6] = 0;
        }
        // For each lane, sprites 0 and 1 are one-shot animations restarted on a hit, and sprite 2
        // is a looping sprite using frame 15 plus the lane number.
        for (int j = 0; j < this.laneSprites.length; ++j) {
            for (int k = 0; k < this.laneSprites[j].length; ++k) {
                this.laneSprites[j][k] = new TileLayer();
                this.laneSprites[j][k].setLayerVariant(47, 1);
                switch (k) {
                    case 0: {
                        this.laneSprites[j][k].setIndex(3, 0, false);
                        this.laneSprites[j][k].setTranslation(this.laneSlots[j][2], this.laneSlots[j][3]);
                        break;
                    }
                    case 1: {
                        this.laneSprites[j][k].setIndex(1, 0, false);
                        this.laneSprites[j][k].setTranslation(this.laneSlots[j][4], this.laneSlots[j][5]);
                        break;
                    }
                    case 2: {
                        this.laneSprites[j][k].setIndex(15 + j, 0, true);
                        this.laneSprites[j][k].setTranslation(this.laneSlots[j][0], this.laneSlots[j][1]);
                        break;
                    }
                }
            }
        }
        // Marks every drop slot as free, so no drop is drawn or updated until the spawner fills
        // one.
        for (int l = 0; l < this.drops.length; ++l) {
            this.drops[l][4] = -1;
            this.drops[l][3] = 0;
        }
        for (int n = 0; n < this.dropSprites.length; ++n) {
            this.dropSprites[n] = new TileLayer();
            this.dropSprites[n].setLayerVariant(47, 1);
        }
        // Selects the drop's falling frame and then runs resetBounds, which leaves its drawn
        // extent in TileLayer.bounds. For example, bounds spanning x -10 to 10 give width 21,
        // halfWidth 10 and a 20 px hit window.
        this.dropSprites[0].setIndex(6, 0, false);
        this.dropSprites[0].setAnimation(0);
        this.dropSprites[0].resetBounds();
        GameScreen.halfWidth = TileLayer.bounds[2] - TileLayer.bounds[0] + 1;
        GameScreen.halfWidth /= 2;
        this.missed = 0;
        this.hitCount = 0;
        // Maps level 1 to 5 onto a speed of 4 to 8 px per frame. For example, level 3 gives 6.
        switch (GameEngine.getLevel()) {
            case 1: {
                GameScreen.dropSpeed = 4;
                break;
            }
            case 2: {
                GameScreen.dropSpeed = 5;
                break;
            }
            case 3: {
                GameScreen.dropSpeed = 6;
                break;
            }
            case 4: {
                GameScreen.dropSpeed = 7;
                break;
            }
            case 5: {
                GameScreen.dropSpeed = 8;
                break;
            }
        }
        GameEngine.startRound();
        GameUtil.initParticles(47, 1, 93);
        this.animator = new EffectPool(47, 1, 14, 4, 5);
        this.frameCount = 0;
        this.spawnTimer = 0;
        return false;
    }

    /**
     * Draw order sets the layering: background, the highlight only after a hit, the frame, drops
     * not playing the miss animation, the lane sprites, missed drops on top of the lanes, then
     * marks and effects.
     */
    public final void paint(final Graphics graphics) {
        this.background.paint(graphics);
        if (this.activeLane != 0) {
            this.highlight.paint(graphics);
        }
        this.frame.paint(graphics);
        for (int i = 0; i < this.drops.length; ++i) {
            // Sprite index 4 is the miss animation set by update. Those drops are skipped here and
            // drawn in the later loop, so they appear over the lane sprites.
            if (this.drops[i][4] != -1 && this.dropSprites[i].index != 4) {
                this.dropSprites[i].setTranslation(this.drops[i][0], this.drops[i][1]);
                this.dropSprites[i].paint(graphics);
            }
        }
        for (int j = 0; j < this.laneSprites.length; ++j) {
            for (int k = 0; k < this.laneSprites[j].length; ++k) {
                this.laneSprites[j][k].paint(graphics);
            }
        }
        for (int l = 0; l < this.drops.length; ++l) {
            if (this.drops[l][4] != -1 && this.dropSprites[l].index == 4) {
                // Missed drops are drawn 1 px left of their stored x.
                this.dropSprites[l].setTranslation(this.drops[l][0] - 1, this.drops[l][1]);
                this.dropSprites[l].paint(graphics);
            }
        }
        GameEngine.paintMarks(graphics);
        this.animator.draw(graphics);
        GameUtil.drawParticles(graphics);
        if (GameEngine.isRunning()) {
            GameUtil.drawAnimations(graphics);
        }
        GameEngine.drawOverlay(graphics);
    }

    /**
     * Engine, particle and highlight updates run before the game-over check. That check returns
     * early, so once it fires the drops, input and spawning stop advancing.
     */
    public final int update(int delta) {
        ++this.frameCount;
        GameEngine.tick(delta);
        GameEngine.updateMarks();
        GameUtil.updateParticles();
        this.animator.updateParticles(delta);
        this.highlight.update(delta);
        // The frame is set only when it differs, because setIndex restarts playback and calling it
        // every frame would freeze the animation.
        switch (this.activeLane) {
            case 1: {
                if (this.highlight.index != 7) {
                    this.highlight.setIndex(7, 0, true);
                    break;
                }
                break;
            }
            case 2: {
                if (this.highlight.index != 8) {
                    this.highlight.setIndex(8, 0, true);
                    break;
                }
                break;
            }
            case 3: {
                if (this.highlight.index != 9) {
                    this.highlight.setIndex(9, 0, true);
                    break;
                }
                break;
            }
        }
        // Bursts repeat only after a hit. In lane 1, for example, the countdown of 9 reaches -1 on
        // the tenth update, so a burst comes every ten frames, and lanes 2 and 3 burst faster and
        // larger.
        if (this.activeLane != 0 && --this.dropCountdown < 0) {
            int maxBurst = 0;
            switch (this.activeLane) {
                case 1: {
                    this.dropCountdown = 9;
                    maxBurst = 2;
                    break;
                }
                case 2: {
                    this.dropCountdown = 6;
                    maxBurst = 4;
                    break;
                }
                case 3: {
                    this.dropCountdown = 3;
                    maxBurst = 6;
                    break;
                }
            }
            for (int total = GameUtil.random(1, maxBurst), l = 0; l < total; ++l) {
                GameUtil.spawnParticle(31 + GameUtil.random(0, 93), 130 - GameUtil.random(0, 20), 90, -5, GameUtil.random(0, 2) == 1 ? 5 : -5, 10);
            }
        }
        if (GameEngine.isRunning()) {
            GameUtil.updateAnimations(delta);
        }
        if (GameEngine.isRunning()) {
            // The result is computed only once. For example, 5 misses give 100 - 30 = 70 before
            // clampScore and rankForScore.
            if (GameEngine.isGameOver()) {
                if (!GameEngine.hasResult()) {
                    GameEngine.setResult(GameEngine.rankForScore(GameEngine.clampScore(100 - this.missed * 6)));
                }
                // The screen leaves only when the result is ready and key mask 16 is pressed, or
                // when the engine reports a skip. Otherwise it stays.
                if ((GameEngine.isResultReady() && GameUtil.isKeyPressed(16)) || GameEngine.isSkipRequested()) {
                    return GameEngine.nextState(GameEngine.finish(true));
                }
                return GameEngine.STAY;
            }
            // Only lanes flagged by a hit advance their one-shot sprites. Unflagged lanes hold
            // their current frame.
            for (int i = 0; i < this.laneSlots.length; ++i) {
                switch (this.laneSlots[i][6]) {
                    case 1: {
                        this.laneSprites[i][0].update(delta);
                        this.laneSprites[i][1].update(delta);
                        break;
                    }
                }
            }
            for (int i = 0; i < this.drops.length; ++i) {
                if (this.drops[i][4] != -1) {
                    this.dropSprites[i].update(delta);
                    // Intro (0) switches to the looping fall frame once its animation ends.
                    // Falling (1) lands at 183, landed (4) counts down, a miss (2) frees the slot
                    // when its animation ends, and a hit (3) frees the slot on the next update.
                    switch (this.drops[i][3]) {
                        case 0: {
                            if (this.dropSprites[i].isAnimationDone()) {
                                this.dropSprites[i].setIndex(6, 0, true);
                                this.drops[i][3] = 1;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // At speed 6 a drop spawned at y 54 is at 180 after 21 updates and
                            // passes 183 on the 22nd, where it is clamped to 183 and given 3 grace
                            // frames.
                            this.drops[i][1] += this.drops[i][2];
                            if (this.drops[i][1] > 183) {
                                this.drops[i][1] = 183;
                                this.drops[i][3] = 4;
                                this.drops[i][6] = 3;
                                break;
                            }
                            break;
                        }
                        case 4: {
                            // Grace trace: the counter is set to 3 on landing, reads 2, 1 and 0 on
                            // the following updates, and on the fourth reaches -1, which records
                            // the miss. The key check accepts the drop only while the counter is
                            // above 0.
                            if (--this.drops[i][6] < 0) {
                                GameEngine.addMark(139 + this.drops[i][5] * 34, 168, 0);
                                this.drops[i][3] = 2;
                                this.dropSprites[i].setIndex(4, 0, false);
                                ++this.missed;
                                GameUtil.notifyMiss();
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.dropSprites[i].isAnimationDone()) {
                                this.drops[i][4] = -1;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            this.drops[i][4] = -1;
                            break;
                        }
                    }
                }
            }
            // Keys are tested in a fixed priority, and clearKeys drops the rest of the input, so
            // at most one lane is pressed per update.
            int lane = -1;
            if (GameUtil.isKeyPressed(8192)) {
                GameUtil.clearKeys();
                lane = 0;
            }
            else if (GameUtil.isKeyPressed(4096)) {
                GameUtil.clearKeys();
                lane = 1;
            }
            else if (GameUtil.isKeyPressed(2048)) {
                GameUtil.clearKeys();
                lane = 2;
            }
            if (lane != -1) {
                int target = -1;
                int lowestY = 0;
                // pick the lowest falling drop in the chosen lane
                for (int i = 0; i < this.drops.length; ++i) {
                    if (this.drops[i][4] != -1 && this.drops[i][5] == lane) {
                        // Eligible drops are falling ones, or landed ones whose grace counter is
                        // still above 0. The strict comparison keeps the lower slot index when two
                        // drops share a y.
                        if (this.drops[i][3] == 1 || (this.drops[i][3] == 4 && this.drops[i][6] > 0)) {
                            if (this.drops[i][1] > lowestY) {
                                lowestY = this.drops[i][1];
                                target = i;
                            }
                        }
                    }
                }
                if (target != -1) {
                    int markKind;
                    // Compares the distance to the line with twice halfWidth. With halfWidth 10, a
                    // drop at y 160 is 23 px away and counts as a miss, while one at y 170 is 13
                    // px away and counts as a hit.
                    if (Math.abs(this.drops[target][1] - 183) > GameScreen.halfWidth << 1) {
                        this.drops[target][3] = 2;
                        this.dropSprites[target].setIndex(4, 0, false);
                        markKind = 0;
                        ++this.missed;
                        GameUtil.notifyMiss();
                    }
                    else {
                        // A hit removes the drop on the next update, restarts the lane's one-shot
                        // sprites, and makes this lane drive the highlight and the particle rate.
                        this.drops[target][3] = 3;
                        this.laneSlots[lane][6] = 1;
                        this.laneSprites[lane][0].setIndex(3, 0, false);
                        this.laneSprites[lane][1].setIndex(1, 0, false);
                        switch (lane) {
                            case 0: {
                                this.activeLane = 1;
                                break;
                            }
                            case 1: {
                                this.activeLane = 2;
                                break;
                            }
                            case 2: {
                                this.activeLane = 3;
                                break;
                            }
                        }
                        GameUtil.notifyHit();
                        markKind = 2;
                        ++this.hitCount;
                        this.animator.spawnArc(139 + lane * 34, 183, 5, 0, GameScreen.halfWidth, 3, 6, true);
                    }
                    // The mark goes at the drop's lane x and y 168. Kind 0 marks a miss and kind 2
                    // a hit.
                    GameEngine.addMark(139 + this.drops[target][5] * 34, 168, markKind);
                }
            }
            // Spawning waits 2 seconds into the round, then every 6 to 15 frames; a spawn is
            // skipped when all ten drops are live.
            if (--this.spawnTimer < 0 && GameEngine.getElapsedTime() > 2000L) {
                this.spawnTimer = GameUtil.random(5, 15);
                // GameUtil.random leaves out its upper bound, so the lane is 0, 1 or 2.
                final int spawnLane = GameUtil.random(0, 3);
                for (int i = 0; i < this.drops.length; ++i) {
                    if (this.drops[i][4] == -1) {
                        // A new drop starts at y 54 in the intro state, with sprite index 5
                        // playing once before it falls.
                        this.drops[i][4] = 1;
                        this.drops[i][3] = 0;
                        this.drops[i][5] = spawnLane;
                        this.drops[i][0] = 139 + spawnLane * 34;
                        this.drops[i][1] = 54;
                        this.drops[i][2] = GameScreen.dropSpeed;
                        this.dropSprites[i].setIndex(5, 0, false);
                        break;
                    }
                }
            }
        }
        return GameEngine.STAY;
    }

    /**
     * Frees the shared layer resource, drops the arrays and disposes the animator. animator is
     * created only in initGame, so initGame must run before this.
     */
    public final void release() {
        GameUtil.releaseLayer(47, 1);
        this.background = null;
        this.highlight = null;
        this.dropSprites = null;
        for (int i = 0; i < this.laneSlots.length; ++i) {
            this.laneSlots[i] = null;
        }
        if (this.laneSlots != null) {
            for (int j = 0; j < this.laneSlots.length; ++j) {
                this.laneSlots[j] = null;
            }
        }
        if (this.laneSprites != null) {
            for (int k = 0; k < this.laneSprites.length; ++k) {
                for (int l = 0; l < this.laneSprites[k].length; ++l) {
                    this.laneSprites[k][l] = null;
                }
            }
        }
        if (this.drops != null) {
            for (int n = 0; n < this.drops.length; ++n) {
                this.drops[n] = null;
            }
            this.drops = null;
        }
        if (this.dropSprites != null) {
            for (int n2 = 0; n2 < this.dropSprites.length; ++n2) {
                this.dropSprites[n2] = null;
            }
            this.dropSprites = null;
        }
        this.animator.dispose();
        GameEngine.releaseMarks();
        GameUtil.resetEffects();
    }

    public final void setSoundLevel(final int level) {
        GameUtil.setSoundLevel(level);
    }

    static {
        // Speed used until initGame sets a level's value.
        GameScreen.dropSpeed = 5;
    }
}
