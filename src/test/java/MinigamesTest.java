import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Each minigame from the menu to its result and back with a known input that hits or catches:
 * the score is what its own rules give for that input.
 */
public class MinigamesTest {
    /** What a player does before each frame of a round. */
    interface Player {
        void frame(StartScreen screen, GameEngine game, int frame) throws Exception;
    }

    /**
     * Plays minigame id at a level with a player until its result is set, with the score of the
     * result in GameEngine.score.
     */
    private static GameEngine round(int id, int level, Player player) throws Exception {
        StartScreen screen = Midlet.start();
        GameEngine game = Midlet.play(screen, id, level);
        // Capped at two rounds, so a minigame that never gives a result fails the assertion after
        // the loop instead of hanging.
        for (int f = 0; f < 2 * Midlet.ROUND_FRAMES && !GameEngine.hasResult(); f++) {
            player.frame(screen, game, f);
            Midlet.frames(screen, 1);
        }
        // Keys a player left held would act on the result screen.
        GameUtil.releaseKeys();
        assertTrue(game.getClass().getName(), GameEngine.hasResult());
        return game;
    }

    /**
     * Leaves the result for the menu and returns its score.
     */
    private static int leave() throws Exception {
        StartScreen screen = GameUtil.startScreen;
        Midlet.finish(screen);
        assertNull(screen.getGame());
        return GameEngine.score;
    }

    private static int play(int id, int level, Player player) throws Exception {
        round(id, level, player);
        return leave();
    }

    /**
     * Plays minigame id at a level, pressing keyCode every 20 frames (none for 0).
     */
    private static int score(int id, int level, int keyCode) throws Exception {
        return play(id, level, (screen, game, f) -> {
            // Pressed at frame 0 of every 20 and released at frame 2, so held for two frames.
            if (keyCode != 0 && f % 20 == 0) {
                screen.keyPressed(keyCode);
            } else if (keyCode != 0 && f % 20 == 2) {
                screen.keyReleased(keyCode);
            }
        });
    }

    @Test
    public void gameSceneGrabsTheBallsThatMeetThePaddle() throws Exception {
        GameEngine game = round(1, 1, (screen, scene, f) -> {
            // the paddle follows the free ball nearest to it from the right, 8 pixels a press
            Actor next = null;
            for (Actor ball : (Actor[]) Midlet.get(scene, "sprites")) {
                // Only visible balls right of x 40 with state 0 are followed.
                if (ball.visible && ball.state == 0 && ball.posX > 40 && (next == null || ball.posX < next.posX)) {
                    next = ball;
                }
            }
            int anchorY = Midlet.field(scene, "anchorY");
            // A dead band of 4 pixels each way keeps the paddle from moving on every frame.
            if (next != null && next.posY > anchorY + 4) {
                Midlet.press(screen, Canvas.KEY_NUM8);
            } else if (next != null && next.posY < anchorY - 4) {
                Midlet.press(screen, Canvas.KEY_NUM2);
            }
        });
        int hits = Midlet.field(game, "hits");
        assertTrue(hits > 0);
        // 15 for each ball missed, 20 more when the time ran out before five were placed
        assertEquals(GameEngine.clampScore(100 - Midlet.field(game, "misses") * 15 - (hits < 5 ? 20 : 0)), GameEngine.score);
        leave();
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
            stacked[0] = Midlet.field(game, "s_stacked");
        });
        assertTrue(stacked[0] > 0);
    }

    @Test
    public void snakeSceneSteersOntoTheFood() throws Exception {
        GameEngine game = round(3, 1, (screen, snake, f) -> {
            int state = Midlet.field(snake, "state");
            int[] food = null;
            for (int[] item : (int[][]) Midlet.get(snake, "foodData")) {
                if (item[3] != 0) {
                    food = item;
                }
            }
            if (state == 4) {
                // the first round asks for a direction
                Midlet.press(screen, Canvas.KEY_NUM4);
            }
            if (food == null || state != 0) {
                return;
            }
            // turn when the food is level with the head or behind it
            int dx = food[0] - Midlet.field(snake, "playerX");
            int dy = food[1] - Midlet.field(snake, "playerY");
            int vx = Midlet.field(snake, "velocityX");
            int vy = Midlet.field(snake, "velocityY");
            int speed = Midlet.field(snake, "speed");
            // A turn is taken when the food is behind on this axis or within one step of it.
            if (vx != 0 && (dx * vx < 0 || Math.abs(dx) <= speed)) {
                Midlet.press(screen, dy < 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
            } else if (vy != 0 && (dy * vy < 0 || Math.abs(dy) <= speed)) {
                Midlet.press(screen, dx < 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
            }
        });
        int rounds = Midlet.field(game, "tickCount");
        int base = Midlet.field(game, "scoreBase");
        assertTrue(rounds > 0);
        // 35 for each round short of the level's count, 5 for each round over it and 5 off for
        // each round failed
        assertEquals(GameEngine.clampScore(100 - Midlet.field(game, "failCount") * 5 + Math.max(0, rounds - base) * 5
                - Math.max(0, base - rounds) * 35), GameEngine.score);
        leave();
    }

    @Test
    public void defenseScreenReleasesEveryLaneWhosePromptIsAnswered() throws Exception {
        // With no input at level 5 the score falls to 0.
        assertEquals(0, score(4, 5, 0));
        // 7, 8 or 9 answers the prompt of lane 0, 1 or 2
        assertEquals(100, play(4, 5, (screen, game, f) -> {
            int[][] lanes = (int[][]) Midlet.get(game, "laneData");
            for (int lane = 0; lane < lanes.length; lane++) {
                if (lanes[lane][3] == 4) {
                    Midlet.press(screen, Canvas.KEY_NUM7 + lane);
                    return;
                }
            }
        }));
    }

    @Test
    public void defenseScreenWalksItsShotsDownTheTargetLane() throws Exception {
        int[] shots = {0};
        round(4, 1, (screen, game, f) -> {
            // Only while a shot is being aimed.
            if (Midlet.field(game, "phase") != 1 || Midlet.field(game, "subPhase") != 1) {
                return;
            }
            int step = Midlet.field(game, "hitStep");
            if (step == 0) {
                Midlet.press(screen, Midlet.FIRE);
            } else {
                // each shot after the first lands 27 pixels further down from the lane's top
                int laneY = ((int[][]) Midlet.get(game, "laneData"))[Midlet.field(game, "targetLane")][1];
                assertEquals(laneY + Midlet.field(game, "baseY") + 27 * step, Midlet.field(game, "cursorY"));
                shots[0]++;
            }
        });
        leave();
        assertTrue(shots[0] > 0);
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
        // At least one of the six kinds was caught.
        assertTrue(TargetBoard.getRemaining() < 6);
        assertEquals(GameEngine.clampScore(100 - GameData.missedCount * 15 - TargetBoard.getRemaining() * 20), score);
    }

    @Test
    public void gameScreenCatchesEveryDropAtItsLaneLine() throws Exception {
        // 6 off for every drop missed
        assertEquals(0, score(6, 1, 0));
        assertEquals(100, play(6, 1, (screen, game, f) -> {
            for (int[] drop : (int[][]) Midlet.get(game, "drops")) {
                // A drop is pressed when it is within 10 pixels of y 183, with 7 plus its lane as
                // the key.
                if (drop[4] != -1 && (drop[3] == 1 || drop[3] == 4) && Math.abs(drop[1] - 183) <= 10) {
                    Midlet.press(screen, Canvas.KEY_NUM7 + drop[5]);
                    return;
                }
            }
        }));
    }

    @Test
    public void gameScreen4ScoresAReleaseInsideTheBand() throws Exception {
        GameEngine game = round(7, 5, (screen, pole, f) -> {
            // fire held charges the bar; down releases it inside the band
            int state = Midlet.field(pole, "state");
            int height = Midlet.field(pole, "heightPx");
            int low = Midlet.field(pole, "lowLimit");
            int high = Midlet.field(pole, "highLimit");
            // Fire is held until the height is 2 short of the band's middle, then let go.
            if ((state == 3 || state == 4) && height < (low + high) / 2 - 2) {
                screen.keyPressed(Midlet.FIRE);
            } else {
                screen.keyReleased(Midlet.FIRE);
                if (state >= 2 && state <= 4 && height > low && height < high) {
                    Midlet.press(screen, Canvas.KEY_NUM8);
                }
            }
        });
        int perfect = Midlet.field(game, "perfectCount");
        int extra = Midlet.field(game, "bonusCount") - Midlet.field(game, "difficulty");
        assertTrue(perfect > 0);
        // at level 5: 10 off a miss, 25 off an overshoot and each bonus short, 2 for a perfect
        // and each bonus over
        assertEquals(GameEngine.clampScore(100 - Midlet.field(game, "missCount") * 10 - Midlet.field(game, "dropCount") * 25 + perfect * 2
                + Math.max(0, extra) * 2 + Math.min(0, extra) * 25), GameEngine.score);
        leave();
    }

    @Test
    public void gaugeScreenFillsItsBarWithPerfectHits() throws Exception {
        assertEquals(0, score(8, 1, 0));
        // each ring's digit pressed once it has shrunk inside the perfect range
        assertEquals(100, play(8, 1, (screen, game, f) -> {
            for (int[] slot : (int[][]) Midlet.get(game, "slots")) {
                // A ring whose size is between 22 and 33.
                if (slot[0] != -1 && slot[1] == 0 && slot[2] <= 33 && slot[2] >= 22) {
                    Midlet.press(screen, Canvas.KEY_NUM1 + slot[6]);
                    return;
                }
            }
        }));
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
                // All nine digits on every frame.
                Midlet.press(screen, Canvas.KEY_NUM0 + digit);
            }
            Midlet.frames(screen, 1);
        }
        assertEquals(0, GameEngine.score);
        Midlet.finish(screen);
        assertNull(screen.getGame());
    }

    @Test
    public void gameScreen2ScoresTheEntriesLaunched() throws Exception {
        // 20 off for each cue short of the level's expected count
        assertEquals(20, score(9, 5, 0));
        // fire launches the waiting entries one by one
        assertEquals(100, play(9, 5, (screen, game, f) -> {
            if (Midlet.field(game, "subState") == 2 && Midlet.field(game, "pendingCount") > 0) {
                Midlet.press(screen, Midlet.FIRE);
            }
        }));
    }

    @Test
    public void archeryScreenMissesAtAWrongAngleAndHitsTheBullseyeAtTheRightOne() throws Exception {
        int[] markerShown = {0};
        int score = play(10, 1, (screen, game, f) -> {
            int angle = Midlet.field(game, "aimAngleA");
            int phase = Midlet.field(game, "shotPhase");
            int misses = Midlet.field(game, "misses");
            // the miss flies out along the aim line with its marker drawn, below the miss mark
            int x = Midlet.field(game, "aimX");
            int y = Midlet.field(game, "aimY") + 8;
            if (phase == 4 && x >= 0 && x < 240 && y >= 0 && y < 320) {
                Image image = Image.createImage(240, 320);
                screen.paint(image.getGraphics());
                markerShown[0] += Midlet.pixel(image, x, y) == 0xFF0000 ? 1 : 0;
            }
            // A first shot at an angle of 84 or less, then a second at 106..118, each let go when
            // the power is 36..44.
            if (phase == 0 && angle <= 84 && misses == 0
                    || phase == 0 && angle >= 106 && angle <= 118 && misses == 1 && Midlet.field(game, "shots") == 0
                    || phase == 2 && Midlet.field(game, "power") >= 36 && Midlet.field(game, "power") <= 44) {
                Midlet.press(screen, Midlet.FIRE);
            }
        });
        // 3 shots expected: 100, less 20 for the miss, 1 for the bullseye, less 20 for each of
        // the two shots not taken
        assertEquals(100 - 20 + 1 - 2 * 20, score);
        assertTrue(markerShown[0] > 0);
    }

    @Test
    public void settingsPenalisesEveryBlockThatLandsUncut() throws Exception {
        assertEquals(0, score(11, 5, 0));
        // Fire every 20 frames cuts enough blocks for at least 70.
        assertTrue(score(11, 1, Midlet.FIRE) >= 70);
    }

    @Test
    public void cannonGameCountsAShotThatBouncesOffATargetOntoTheWall() throws Exception {
        // no input: 100, less 40 for the one hit expected at level 1; one hit and no escape
        assertEquals(60, score(12, 1, 0));
        int score = play(12, 1, (screen, game, f) -> {
            int[][] targets = (int[][]) Midlet.get(game, "targets");
            int angle = Midlet.field(game, "angle");
            // where the aim line meets the top of the target zone
            int x = 187 + (Midlet.field(game, "floorLimit") - 100) * GameUtil.cos(angle) / GameUtil.sin(angle);
            if (Midlet.field(game, "state") == 0 && Midlet.field(game, "hitCount") + Midlet.field(game, "escapedCount") == 0
                    && Math.abs(targets[0][0] - x) <= 1) {
                screen.keyPressed(Midlet.FIRE);
            } else if (Midlet.field(game, "state") == 1 && Midlet.field(game, "power") >= 24) {
                screen.keyReleased(Midlet.FIRE);
            }
        });
        assertEquals(100, score);
    }

    @Test
    public void roadGameLandsTheThrowsWhileTheGaugeIsKeptInTheZone() throws Exception {
        GameEngine game = round(13, 1, (screen, road, f) -> {
            // throws come at intervals of real time
            Thread.sleep(10);
            // left and right push the gauge back to the middle of the zone
            int ahead = Midlet.field(road, "sweepAngle") + (Midlet.field(road, "sweepSpeed") >> 10) * 3;
            int middle = Midlet.field(road, "midSweep");
            // Both keys are let go every frame, so at most one is held.
            screen.keyReleased(Canvas.KEY_NUM4);
            screen.keyReleased(Canvas.KEY_NUM6);
            // A dead band of 1 each way around the middle.
            if (ahead < middle - 1) {
                screen.keyPressed(Canvas.KEY_NUM6);
            } else if (ahead > middle + 1) {
                screen.keyPressed(Canvas.KEY_NUM4);
            }
        });
        int hits = Midlet.field(game, "hitCount");
        assertTrue(hits > 0);
        assertEquals(GameEngine.clampScore(100 + hits - Midlet.field(game, "missCount") * 8
                + Math.max(0, hits - Midlet.field(game, "scoreBase"))), GameEngine.score);
        leave();
    }

    @Test
    public void roadGameStopsItsGaugeAtEitherEndWhileAKeyIsHeld() throws Exception {
        StartScreen screen = Midlet.start();
        GameEngine road = Midlet.play(screen, 13, 1);
        Midlet.frames(screen, GameEngine.READY_TIME / StartScreen.FRAME_TIME + 1);
        screen.keyPressed(Canvas.KEY_NUM6);
        // Forty frames with 6 held are enough to reach the end, and the gauge stays there.
        Midlet.frames(screen, 40);
        assertEquals(Midlet.field(road, "maxSweep"), Midlet.field(road, "sweepAngle"));
        screen.keyReleased(Canvas.KEY_NUM6);
        screen.keyPressed(Canvas.KEY_NUM4);
        // Held 120 frames, the gauge crosses to the other end and stops there.
        Midlet.frames(screen, 120);
        assertEquals(Midlet.field(road, "minSweep"), Midlet.field(road, "sweepAngle"));
        screen.keyReleased(Canvas.KEY_NUM4);
        Midlet.finish(screen);
    }

    @Test
    public void playSceneHooksTheBonusTargetsInEitherModeOfTheMenu() throws Exception {
        for (int mode = 1; mode <= 2; mode++) {
            // Set on the shared canvas before round starts the minigame.
            Midlet.start().mode = mode;
            GameEngine game = round(14, 1, (screen, scene, f) -> {
                // fire strikes when a bonus target comes onto the hook's band, 66 to 90 pixels
                // from (0, 170)
                for (int[] target : (int[][]) Midlet.get(scene, "targets")) {
                    // Fire only within 70..86, 4 pixels inside the band at each edge.
                    int distance = GameUtil.sqrt(target[0] * target[0] + (170 - target[1]) * (170 - target[1]));
                    if (Midlet.field(scene, "hookState") == 1 && target[2] != 0 && target[12] == 0
                            && (target[8] == 19 || target[8] == 21) && distance > 70 && distance < 86) {
                        Midlet.press(screen, Midlet.FIRE);
                    }
                }
            });
            // The menu's mode becomes the minigame's difficulty.
            assertEquals(mode, Midlet.field(game, "difficulty"));
            int bonus = Midlet.field(game, "caughtBonus");
            assertTrue(bonus > 0);
            assertEquals(GameEngine.clampScore(100 - Midlet.field(game, "lostBonus") * 15 - Midlet.field(game, "caughtFish") * 20 + bonus),
                    GameEngine.score);
            leave();
        }
    }

    @Test
    public void gameScene2FillsItsGaugeWithEveryTurnPlayed() throws Exception {
        assertEquals(0, score(15, 1, 0));
        GameEngine game = round(15, 1, (screen, scene, f) -> {
            int phase = Midlet.field(scene, "phase");
            int turn = Midlet.field(scene, "turnIndex");
            if (Midlet.field(scene, "subState") == 0 && turn >= 0 && turn <= 2) {
                // a ring's lane key once it has shrunk to 40: up, down, left or right for lanes
                // 0, 4, 2 and 3
                for (int[] ring : (int[][]) Midlet.get(scene, "slots")) {
                    if (ring[0] != -1 && ring[1] <= 40) {
                        int lane = ring[2];
                        Midlet.press(screen, lane == 0 ? Canvas.KEY_NUM2 : lane == 4 ? Canvas.KEY_NUM8 : lane == 2 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
                        return;
                    }
                }
            } else if (phase == 5 || phase == 7 && Midlet.field(scene, "countdown") >= -1 && Midlet.field(scene, "countdown") < 3) {
                Midlet.press(screen, Canvas.KEY_NUM2);
            } else if (phase == 10 || phase == 13 && !((Boolean) Midlet.get(scene, "jumping")).booleanValue() && Midlet.field(scene, "spawnCooldown") > 0) {
                Midlet.press(screen, Midlet.FIRE);
            }
        });
        // the full gauge ends the round before the clock does
        assertFalse(GameEngine.isGameOver());
        assertEquals(GameEngine.clampScore(100 - Midlet.field(game, "missCount")), GameEngine.score);
        leave();
    }

    @Test
    public void gameScene3ScoresTheHitsOfTheLeftHand() throws Exception {
        assertEquals(0, score(16, 1, 0));
        // Key 4 every 20 frames scores at least one hit.
        assertTrue(score(16, 1, Canvas.KEY_NUM4) > 0);
    }
}
