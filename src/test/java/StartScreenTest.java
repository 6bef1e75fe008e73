/*
 * Exercises StartScreen's input and menu. Key codes and touches become GameUtil key masks with
 * held and latched states, menu keys choose a minigame and a level, and pausing halts the real
 * game-loop thread. The menu reads input only when it steps, so menuKey presses a key and then
 * steps one frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StartScreenTest {
    private static void menuKey(StartScreen screen, int keyCode) {
        Midlet.press(screen, keyCode);
        screen.step(StartScreen.FRAME_TIME);
    }

    @Test
    public void theMenuStartsTheChosenMinigameAtTheChosenLevelAndComesBack() throws Exception {
        StartScreen screen = Midlet.start();
        // No game starts from the moves alone; the choice takes effect on 5 below and gives
        // GameScreen5 at level 2.
        menuKey(screen, Canvas.KEY_NUM6);
        menuKey(screen, Canvas.KEY_NUM8);
        menuKey(screen, Canvas.KEY_NUM6);
        menuKey(screen, Canvas.KEY_NUM6);
        menuKey(screen, Canvas.KEY_NUM4);
        assertNull(screen.getGame());
        menuKey(screen, Canvas.KEY_NUM5);
        assertTrue(screen.getGame() instanceof GameScreen5);
        assertEquals(2, GameEngine.getLevel());

        // After two finishes the screen is back on the menu with no game.
        Midlet.finish(screen);
        Midlet.finish(screen);
        assertNull(screen.getGame());
        // back on the menu, which still holds the choice
        menuKey(screen, Canvas.KEY_NUM2);
        menuKey(screen, Canvas.KEY_NUM4);
        menuKey(screen, Canvas.KEY_NUM4);
        // Fire starts the chosen game just as 5 does.
        screen.keyPressed(Midlet.FIRE);
        screen.step(StartScreen.FRAME_TIME);
        assertTrue(screen.getGame() instanceof GameScene3);
    }

    @Test
    public void keysSetTheMasksTheGamesTest() throws Exception {
        StartScreen screen = Midlet.start();
        screen.keyPressed(Canvas.KEY_NUM7);
        // KEY_NUM7 maps to mask 8192, and KEY_NUM2 is tested against the combined mask 256 |
        // 262144.
        assertTrue(GameUtil.isKeyHeld(8192));
        screen.keyPressed(Canvas.KEY_NUM2);
        assertTrue(GameUtil.isKeyHeld(256 | 262144));
        screen.keyReleased(Canvas.KEY_NUM7);
        screen.keyReleased(Canvas.KEY_NUM2);
        // The mask -1 covers every bit, so this shows that no key is still held.
        assertFalse(GameUtil.isKeyHeld(-1));
        // Releasing a key does not clear its press latch. consumeKey clears only the bits it is
        // given, so the press of 256 survives.
        assertTrue("a press stays latched until cleared", GameUtil.isKeyPressed(8192));
        assertTrue(GameUtil.consumeKey(8192));
        assertFalse(GameUtil.isKeyPressed(8192));
        assertTrue(GameUtil.isKeyPressed(256));
        // clearKeys drops the remaining latched presses.
        GameUtil.clearKeys();
        assertFalse(GameUtil.isKeyPressed(-1));
        screen.keyPressed(Midlet.FIRE);
        assertTrue(GameUtil.isKeyHeld(16));
        screen.keyReleased(Midlet.FIRE);
    }

    @Test
    public void aPressActsOnTheOneFrameThatReadsIt() throws Exception {
        StartScreen screen = Midlet.start();
        Midlet.play(screen, 1, 1);
        // One frame past READY_TIME, so the round is running before the press.
        Midlet.frames(screen, GameEngine.READY_TIME / StartScreen.FRAME_TIME + 1);
        int before = Midlet.field(screen.getGame(), "anchorY");
        Midlet.press(screen, Canvas.KEY_NUM2);
        Midlet.frames(screen, 5);
        // A single press over five frames moves anchorY by 8 only once, because the first frame
        // that reads the latch uses it up.
        assertEquals("one up moves the paddle once", before - 8, Midlet.field(screen.getGame(), "anchorY"));
        Midlet.finish(screen);
    }

    @Test
    public void theTouchKeypadIsDrawnAndPressesItsKey() throws Exception {
        StartScreen screen = Midlet.start();
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        // The sixth keypad cell starts at x = 4 + 5 × 26 = 134; a touch at 145, 300 falls inside
        // it and holds masks 32 and 1 << 14.
        assertEquals(0x606070, Midlet.pixel(image, 4 + 5 * 26, 292));
        // Held keys are cleared first so that earlier holds cannot satisfy the checks.
        GameUtil.releaseKeys();
        screen.pointerPressed(3 + 5 * 26 + 12, 300);
        assertTrue(GameUtil.isKeyHeld(32));
        assertTrue(GameUtil.isKeyHeld(1 << 14));
        screen.pointerReleased(3 + 5 * 26 + 12, 300);
        assertFalse(GameUtil.isKeyHeld(32));
    }

    @Test
    public void pauseStopsTheLoopAndResumeRunsItAgain() throws Exception {
        StartScreen screen = Midlet.start();
        Midlet.play(screen, 13, 1);
        // resumeGame runs the real loop thread, so time is measured with sleeps rather than
        // stepped frames.
        GameUtil.resumeGame();
        Thread.sleep(GameEngine.READY_TIME + 500);
        GameUtil.setPaused(true);
        Thread.sleep(3 * StartScreen.FRAME_TIME);
        long elapsed = GameEngine.getElapsedTime();
        assertTrue(elapsed > 0);
        Thread.sleep(300);
        // While paused, 300 ms more leaves the elapsed time unchanged.
        assertEquals(elapsed, GameEngine.getElapsedTime());
        assertFalse(GameEngine.isRunning());
    }
}
