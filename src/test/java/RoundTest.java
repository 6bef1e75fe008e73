/*
 * Drives a started StartScreen frame by frame through one minigame round and reads GameEngine's
 * static state at each boundary: the ready phase, the running phase, the result, and leaving by
 * fire or by timeout. Other tests call GameEngine's static helpers directly for score clamping,
 * ranks, pause timing and hit marks. GameEngine and GameUtil keep their state in static fields, so
 * each round test begins with Midlet.start before reading them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class RoundTest {
    @Test
    public void aMinigameGoesFromReadyThroughPlayToItsResultAndLeavesOnFire() throws Exception {
        StartScreen screen = Midlet.start();
        Midlet.play(screen, 10, 1);
        // Integer division gives the number of frames READY_TIME spans; stopping one frame short
        // checks that the ready phase has not ended early, and the next two frames check that it
        // ends inside that window.
        Midlet.frames(screen, GameEngine.READY_TIME / StartScreen.FRAME_TIME - 1);
        assertFalse(GameEngine.isRunning());
        Midlet.frames(screen, 2);
        assertTrue(GameEngine.isRunning());
        // The same check for ROUND_TIME: two frames short of it the game is not over, and two more
        // frames finish it.
        Midlet.frames(screen, GameEngine.ROUND_TIME / StartScreen.FRAME_TIME - 2);
        assertFalse(GameEngine.isGameOver());
        Midlet.frames(screen, 2);
        assertTrue(GameEngine.isGameOver());
        assertTrue(GameEngine.hasResult());
        // ArcheryScreen at level 1 expects 3 shots; none taken costs 20 each: 100 - 60
        assertEquals(40, GameEngine.score);
        // A result of 1 matches rankForScore(40), since the rank test below puts every score from
        // 30 to 59 at rank 1.
        assertEquals(1, GameEngine.result);

        // Fire pressed right after game over comes before RESULT_DELAY has passed, so the game
        // stays.
        screen.keyPressed(Midlet.FIRE);
        Midlet.frames(screen, 1);
        screen.keyReleased(Midlet.FIRE);
        assertNotNull("fire before the result is ready stays", screen.getGame());
        // Once RESULT_DELAY's worth of frames has passed, the next fire leaves the game.
        Midlet.frames(screen, GameEngine.RESULT_DELAY / StartScreen.FRAME_TIME);
        screen.keyPressed(Midlet.FIRE);
        Midlet.frames(screen, 1);
        assertNull(screen.getGame());
        assertEquals(1002, GameEngine.lastState);
    }

    @Test
    public void theResultIsSetOnceAndLeavesByItselfAfterItsTimeout() throws Exception {
        StartScreen screen = Midlet.start();
        Midlet.play(screen, 10, 1);
        Midlet.frames(screen, Midlet.ROUND_FRAMES);
        assertTrue(GameEngine.hasResult());
        // The result can be set only once: this second call with 3 leaves the earlier 1 in place
        // and requests no skip.
        GameEngine.setResult(3);
        assertEquals(1, GameEngine.result);
        assertFalse(GameEngine.isSkipRequested());
        // One frame past RESULT_TIMEOUT, with no key pressed, the game leaves by itself.
        Midlet.frames(screen, GameEngine.RESULT_TIMEOUT / StartScreen.FRAME_TIME + 1);
        assertNull(screen.getGame());
    }

    @Test
    public void scoresClampTo0To100AndRankBy30s() {
        assertEquals(0, GameEngine.clampScore(-2));
        assertEquals(100, GameEngine.clampScore(124));
        assertEquals(57, GameEngine.clampScore(57));
        // Each 30 points is one rank, with the lower bound included: 29 gives 0, 30 gives 1, 60
        // gives 2 and 90 gives 3.
        assertEquals(0, GameEngine.rankForScore(29));
        assertEquals(1, GameEngine.rankForScore(30));
        assertEquals(2, GameEngine.rankForScore(60));
        assertEquals(3, GameEngine.rankForScore(90));
        assertTrue(GameEngine.nextState(GameEngine.finish(false)) != GameEngine.nextState(GameEngine.finish(true)));
    }

    @Test
    public void theClockStopsWhilePausedAndTheRoundDoesNotRun() throws Exception {
        StartScreen screen = Midlet.start();
        Midlet.play(screen, 10, 1);
        Midlet.frames(screen, 40);
        long elapsed = GameEngine.getElapsedTime();
        // Pausing and resuming between frames must leave the elapsed time unchanged, and the next
        // frame then adds exactly one FRAME_TIME.
        GameUtil.paused = true;
        assertFalse(GameEngine.isRunning());
        GameUtil.paused = false;
        assertEquals(elapsed, GameEngine.getElapsedTime());
        Midlet.frames(screen, 1);
        assertEquals(elapsed + StartScreen.FRAME_TIME, GameEngine.getElapsedTime());
    }

    @Test
    public void hitMarksAgeOutAndAFullSetTakesNoMore() {
        // The mark set is static, so it is emptied first to drop marks left by other tests.
        GameEngine.releaseMarks();
        for (int i = 0; i < 9; i++) {
            GameEngine.addMark(10 + i * 25, 100, 2);
        }
        // The marks sit at x = 10, 35, …, 210. The one at 185 (i = 7) is painted green, and the
        // one at 210 (i = 8) shows white, so the ninth add was refused.
        assertEquals(0x00FF00, markPixel(185));
        assertEquals(0xFFFFFF, markPixel(210));
        // Twenty-one updates age every mark out, and the pixel at 185 is back to white.
        for (int i = 0; i <= 20; i++) {
            GameEngine.updateMarks();
        }
        assertEquals(0xFFFFFF, markPixel(185));
    }

    /**
     * Paints the current marks onto a fresh 240 by 320 image and reads row 100, where every mark
     * was added.
     */
    private static int markPixel(int x) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        GameEngine.paintMarks(image.getGraphics());
        return Midlet.pixel(image, x, 100);
    }
}
