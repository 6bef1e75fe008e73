import javax.microedition.lcdui.Graphics;

/**
 * Base of every minigame. A minigame implements the five lifecycle methods; the round it runs is
 * kept here in static state: a short ready phase, the play time, the result once it is set, and
 * the hit marks. update returns 101 (or 0) to stay, and the value of nextState to leave.
 */
public abstract class GameEngine {
    /**
     * update may also return 0 to stay; any leaving value comes from nextState and is above 1000.
     */
    public static final int STAY = 101;
    /** The ready phase before play, in milliseconds. */
    static final int READY_TIME = 1500;
    /** One round length for every minigame, in milliseconds. */
    static final int ROUND_TIME = 30000;
    /** The result accepts key 16 after this many milliseconds. */
    static final int RESULT_DELAY = 1000;
    /** The result leaves by itself after this many milliseconds. */
    static final int RESULT_TIMEOUT = 15000;

    /** The level 1..5 chosen in the menu. */
    static int level = 1;
    static int gameId;
    /** Milliseconds since the round was reset, ready phase included. */
    private static long clock;
    /** Milliseconds since play began. */
    private static long playTime;
    private static boolean resultSet;
    static int result;
    private static long resultTime;
    /** The clamped score that the result was ranked from. */
    static int score;
    /** The last value nextState returned, or 0 before any round ended. */
    static int lastState;

    /** Hit marks: x, y, kind, age in frames; age -1 marks a free slot. */
    private static final int MARK_LIFE = 20;
    /**
     * Eight slots: addMark drops a new mark when all eight are in use.
     */
    private static int[][] marks = new int[8][4];

    public abstract boolean initGame();

    public abstract void paint(Graphics g);

    public abstract int update(int delta);

    public abstract void release();

    public abstract void setSoundLevel(int level);

    /**
     * Called first in every init: starts a new round of minigame id (1..16).
     */
    public static void setGameId(int id) {
        gameId = id;
        // The timers are reset before the marks are freed and the cue count zeroed, so every
        // minigame starts its round the same way.
        resetTimers();
        releaseMarks();
        GameUtil.cueCount = 0;
    }

    public static int getLevel() {
        return level;
    }

    /**
     * Back to the ready phase with no result.
     */
    public static void resetTimers() {
        clock = 0;
        playTime = 0;
        resultSet = false;
        result = 0;
        score = 0;
    }

    /**
     * Restarts the play time, as a game does when its own intro ends.
     */
    public static void startRound() {
        playTime = 0;
    }

    /**
     * Advances the round by the elapsed milliseconds; the loop calls no update while paused.
     */
    public static void tick(int delta) {
        clock += delta;
        // Play time gets a tick's whole delta once the clock has passed READY_TIME: at clock 1490
        // with delta 20, play time becomes 20, not 10. It stops once a result is set, so the shown
        // seconds freeze.
        if (clock > READY_TIME && !resultSet) {
            playTime += delta;
        }
    }

    /**
     * False during the ready phase and while paused; true through play and the result.
     */
    public static boolean isRunning() {
        // At exactly READY_TIME the round already runs, but play time only starts with the next
        // tick.
        return !GameUtil.paused && clock >= READY_TIME;
    }

    public static long getElapsedTime() {
        return playTime;
    }

    /**
     * The round's time has run out.
     */
    public static boolean isGameOver() {
        // Stays true while the result shows, because play time no longer advances.
        return playTime >= ROUND_TIME;
    }

    public static boolean hasResult() {
        return resultSet;
    }

    /**
     * Sets the result once; later calls are ignored.
     */
    public static void setResult(int value) {
        if (!resultSet) {
            resultSet = true;
            result = value;
            // The result delay and timeout are measured on the round clock from this moment.
            resultTime = clock;
        }
    }

    /**
     * Ranks a clamped score: 3 from 90, 2 from 60, 1 from 30, otherwise 0. The score is kept for
     * the result display.
     */
    public static int rankForScore(int value) {
        score = value;
        // 89 ranks 2 and 90 ranks 3. The value is stored even when a result was already set.
        return value >= 90 ? 3 : value >= 60 ? 2 : value >= 30 ? 1 : 0;
    }

    public static int clampScore(int raw) {
        return raw < 0 ? 0 : raw > 100 ? 100 : raw;
    }

    public static boolean isResultReady() {
        return resultSet && clock - resultTime >= RESULT_DELAY;
    }

    /**
     * The result has been shown long enough to leave without a key.
     */
    public static boolean isSkipRequested() {
        return resultSet && clock - resultTime >= RESULT_TIMEOUT;
    }

    /**
     * Ends the round: 2 when it counts as a success, 1 otherwise.
     */
    public static int finish(boolean success) {
        return success ? 2 : 1;
    }

    /**
     * The value update returns to leave the minigame, never 101 or 0.
     */
    public static int nextState(int finishValue) {
        // finish gives 1 or 2, so the value is 1001 or 1002.
        lastState = 1000 + finishValue;
        return lastState;
    }

    public static void addMark(int x, int y, int kind) {
        for (int i = 0; i < marks.length; i++) {
            if (marks[i][3] < 0) {
                marks[i][0] = x;
                marks[i][1] = y;
                marks[i][2] = kind;
                marks[i][3] = 0;
                return;
            }
        }
    }

    public static void updateMarks() {
        for (int i = 0; i < marks.length; i++) {
            // A mark is freed once its age passes MARK_LIFE, so it rises about 20 pixels at most.
            if (marks[i][3] >= 0 && ++marks[i][3] > MARK_LIFE) {
                marks[i][3] = -1;
            }
        }
    }

    /**
     * Each mark rises as it ages; see GameUtil.drawRating for its look.
     */
    public static void paintMarks(Graphics g) {
        for (int i = 0; i < marks.length; i++) {
            if (marks[i][3] >= 0) {
                // Subtracting the age lifts the mark one pixel per frame; the radius is fixed at
                // 6.
                GameUtil.drawRating(g, marks[i][0], marks[i][1] - marks[i][3], marks[i][2], 6);
            }
        }
    }

    public static void releaseMarks() {
        for (int i = 0; i < marks.length; i++) {
            marks[i][3] = -1;
        }
    }

    /**
     * Drawn last by every minigame: the ready countdown, the seconds left, the result with its
     * score and rank, and the pause bars.
     */
    public static void drawOverlay(Graphics g) {
        int w = GameUtil.screenWidth;
        if (clock < READY_TIME) {
            // Clock 0 shows 4, 1..500 shows 3, 501..1000 shows 2 and 1001..1499 shows 1.
            drawNumber(g, (int) ((READY_TIME - clock) / 500) + 1, w / 2, 120, 0xFFFF00);
        } else if (resultSet) {
            g.setColor(0x000000);
            g.fillRect(w / 2 - 50, 100, 100, 60);
            g.setColor(0xFFFFFF);
            g.drawRect(w / 2 - 50, 100, 100, 60);
            drawNumber(g, score, w / 2, 112, 0xFFFFFF);
            for (int i = 0; i < 3; i++) {
                // The result is a rank 0..3, so that many of the three discs are lit.
                g.setColor(i < result ? 0xFFFF00 : 0x606060);
                g.fillArc(w / 2 - 36 + i * 26, 136, 20, 20, 0, 360);
            }
        } else {
            long left = ROUND_TIME - playTime;
            // Rounds up to whole seconds: 29001 ms left shows 30, and 1 ms shows 1.
            drawNumber(g, left > 0 ? (int) ((left + 999) / 1000) : 0, w - 20, 4, 0xFFFFFF);
        }
        if (GameUtil.paused) {
            g.setColor(0xFFFFFF);
            g.fillRect(w / 2 - 12, 200, 8, 24);
            g.fillRect(w / 2 + 4, 200, 8, 24);
        }
    }

    private static void drawNumber(Graphics g, int n, int x, int y, int color) {
        g.setColor(color);
        g.drawString(String.valueOf(n), x, y, Graphics.TOP | Graphics.HCENTER);
    }

    static {
        // New int arrays hold 0, which would read as live marks of age 0, so every slot is freed
        // before first use.
        releaseMarks();
    }
}
