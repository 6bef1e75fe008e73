import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Each minigame from the menu to its result and back, at level 1 and 5, with a known input: the
 * score is what its own rules give for that input.
 */
public class MinigamesTest {
    /** What a player does before each frame of a round. */
    interface Player {
        void frame(StartScreen screen, GameEngine game, int frame) throws Exception;
    }

    /**
     * Plays minigame id at a level with a player, and returns the score of its result once it
     * has gone back to the menu.
     */
    private static int play(int id, int level, Player player) throws Exception {
        StartScreen screen = Midlet.start();
        GameEngine game = Midlet.play(screen, id, level);
        for (int f = 0; f < 2 * Midlet.ROUND_FRAMES && !GameEngine.hasResult(); f++) {
            player.frame(screen, game, f);
            Midlet.frames(screen, 1);
        }
        GameUtil.releaseKeys();
        assertTrue(game.getClass().getName(), GameEngine.hasResult());
        Midlet.finish(screen);
        assertNull(screen.getGame());
        return GameEngine.score;
    }

    /**
     * Plays minigame id at a level, pressing keyCode every 20 frames (none for 0).
     */
    private static int score(int id, int level, int keyCode) throws Exception {
        return play(id, level, (screen, game, f) -> {
            if (keyCode != 0 && f % 20 == 0) {
                screen.keyPressed(keyCode);
            } else if (keyCode != 0 && f % 20 == 2) {
                screen.keyReleased(keyCode);
            }
        });
    }

    /** A private field of a minigame. */
    static Object get(Object game, String name) throws Exception {
        java.lang.reflect.Field field = game.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    static int field(Object game, String name) throws Exception {
        return ((Integer) get(game, name)).intValue();
    }

    @Test
    public void gameSceneWithNoBallPlacedLosesTheTimeoutPenalty() throws Exception {
        assertEquals(0, score(1, 1, 0));
        assertTrue(GameEngine.isGameOver());
    }

    @Test
    public void gameScreen5CatchesTargetsThatSwingAcrossTheTop() throws Exception {
        // fire held every other frame stacks what the hook catches
        int[] stacked = {0};
        play(2, 1, (screen, game, f) -> {
            // targets come at intervals of real time
            Thread.sleep(10);
            if (f % 2 == 0) {
                screen.keyPressed(Midlet.FIRE);
            } else {
                screen.keyReleased(Midlet.FIRE);
            }
            stacked[0] = field(game, "s_nosignal");
        });
        assertTrue(stacked[0] > 0);
    }

    @Test
    public void snakeSceneScoresTheRoundsItWasShortAtItsLevel() throws Exception {
        assertEquals(30, score(3, 1, 0));
        assertEquals(0, score(3, 5, 0));
    }

    @Test
    public void defenseScreenCountsTheReleasesShortOfItsQuota() throws Exception {
        assertEquals(0, score(4, 1, 0));
        assertEquals(0, score(4, 5, 0));
    }

    @Test
    public void gameDataEarnsNoStarWithNoInputAndScoresWhatTheTrayCatches() throws Exception {
        assertEquals(0, score(5, 1, 0));
        assertEquals(0, GameEngine.result);
        // the tray moved left, under where the throws come down
        int score = play(5, 1, (screen, game, f) -> {
            if (f == 0) {
                screen.keyPressed(Canvas.KEY_NUM4);
            } else if (f == GameEngine.READY_TIME / StartScreen.FRAME_TIME + 6) {
                screen.keyReleased(Canvas.KEY_NUM4);
            }
        });
        assertTrue(TargetBoard.getRemaining() < 6);
        assertEquals(GameEngine.clampScore(100 - GameData.missedCount * 15 - TargetBoard.getRemaining() * 20), score);
    }

    @Test
    public void gameScreenLosesSixForEveryDropMissed() throws Exception {
        assertEquals(0, score(6, 1, 0));
    }

    @Test
    public void gameScreen4ScoresTheBonusShortfallByLevel() throws Exception {
        assertEquals(80, score(7, 1, 0));
        assertEquals(25, score(7, 5, 0));
    }

    @Test
    public void gaugeScreenCountsEveryBallLetShrinkAsAMiss() throws Exception {
        assertEquals(0, score(8, 1, 0));
    }

    @Test(timeout = 30000)
    public void gaugeScreenGoesOnOnceEveryPathIsUsed() throws Exception {
        Midlet.start();
        // its own canvas, so that a frozen frame holds no lock that the other tests need
        StartScreen screen = new StartScreen();
        Midlet.play(screen, 8, 1);
        // every ring pressed as it appears is a miss, and the eight paths are used up in the round
        while (!GameEngine.hasResult()) {
            for (int digit = 1; digit <= 9; digit++) {
                Midlet.press(screen, Canvas.KEY_NUM0 + digit);
            }
            Midlet.frames(screen, 1);
        }
        assertEquals(0, GameEngine.score);
        Midlet.finish(screen);
        assertNull(screen.getGame());
    }

    @Test
    public void gameScreen2ScoresTheCuesAgainstItsExpectedValue() throws Exception {
        assertEquals(60, score(9, 1, 0));
        assertEquals(20, score(9, 5, 0));
    }

    @Test
    public void archeryScreenMissesAtAWrongAngleAndHitsTheBullseyeAtTheRightOne() throws Exception {
        int score = play(10, 1, (screen, game, f) -> {
            int angle = field(game, "aimAngleA");
            int phase = field(game, "shotPhase");
            int misses = field(game, "misses");
            if (phase == 0 && angle <= 84 && misses == 0
                    || phase == 0 && angle >= 106 && angle <= 118 && misses == 1 && field(game, "shots") == 0
                    || phase == 2 && field(game, "power") >= 36 && field(game, "power") <= 44) {
                Midlet.press(screen, Midlet.FIRE);
            }
        });
        // 3 shots expected: 100, less 20 for the miss, 1 for the bullseye, less 20 for each of
        // the two shots not taken
        assertEquals(100 - 20 + 1 - 2 * 20, score);
    }

    @Test
    public void settingsPenalisesEveryBlockThatLandsUncut() throws Exception {
        assertEquals(0, score(11, 5, 0));
        assertTrue(score(11, 1, Midlet.FIRE) >= 70);
    }

    @Test
    public void cannonGameCountsAShotThatBouncesOffATargetOntoTheWall() throws Exception {
        // no input: 100, less 40 for the one hit expected at level 1; one hit and no escape
        assertEquals(60, score(12, 1, 0));
        int score = play(12, 1, (screen, game, f) -> {
            int[][] targets = (int[][]) get(game, "targets");
            int angle = field(game, "angle");
            // where the aim line meets the top of the target zone
            int x = 187 + (field(game, "floorLimit") - 100) * GameUtil.cos(angle) / GameUtil.sin(angle);
            if (field(game, "state") == 0 && field(game, "missCount") + field(game, "escapedCount") == 0
                    && Math.abs(targets[0][0] - x) <= 1) {
                screen.keyPressed(Midlet.FIRE);
            } else if (field(game, "state") == 1 && field(game, "power") >= 24) {
                screen.keyReleased(Midlet.FIRE);
            }
        });
        assertEquals(100, score);
    }

    @Test
    public void roadGameWithNothingThrownMissesNothing() throws Exception {
        assertEquals(100, score(13, 1, 0));
        assertEquals(100, score(13, 5, 0));
    }

    @Test
    public void playSceneTakesItsModeFromTheMenu() throws Exception {
        StartScreen screen = Midlet.start();
        for (int mode = 1; mode <= 2; mode++) {
            screen.mode = mode;
            int score = score(14, 1, Canvas.KEY_NUM5);
            assertTrue(score >= 0 && score <= 100);
            java.lang.reflect.Field kind = PlayScene.class.getDeclaredField("difficulty");
            kind.setAccessible(true);
            assertEquals(mode, kind.getInt(null));
        }
    }

    @Test
    public void gameScene2EndsByTheClock() throws Exception {
        assertEquals(0, score(15, 1, 0));
    }

    @Test
    public void gameScene3ScoresTheHitsOfTheLeftHand() throws Exception {
        assertEquals(0, score(16, 1, 0));
        assertTrue(score(16, 1, Canvas.KEY_NUM4) > 0);
    }
}
