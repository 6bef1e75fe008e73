/*
 * Drives minigame 5 frame by frame through Midlet, placing items by hand with SpriteManager and
 * checking how TargetBoard catches, rejects or knocks them off. The board, GameData and GameEngine
 * keep static state, so each test calls start to begin a new round before dropping items.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameDataTest {
    private StartScreen screen;

    /**
     * The stacking game at level 1, past its ready phase, with the thrown items cleared.
     */
    private void start() throws Exception {
        // Level 1 is started, and frames run one past READY_TIME. Thrown sprites are then cleared,
        // so only the items dropped by the test are on screen.
        screen = Midlet.start();
        Midlet.play(screen, 5, 1);
        Midlet.frames(screen, GameEngine.READY_TIME / StartScreen.FRAME_TIME + 1);
        SpriteManager.clearAll();
    }

    /**
     * An item of a kind falling onto y from just above, at x.
     */
    private TargetSprite drop(int kind, int x, int y) {
        // The item is spawned 4 pixels plus its listed height above y, falling at 5 a frame. One
        // frame therefore carries it onto y.
        TargetSprite item = SpriteManager.spawnSprite(kind, 0, 0, x, y - GameData.heights[kind + 1] - 4, 0);
        item.velY = 5;
        Midlet.frames(screen, 1);
        return item;
    }

    @Test
    public void anAlignedItemIsCaughtOnTheTray() throws Exception {
        start();
        assertEquals(64, GameData.widths[0]);
        int left = TargetBoard.getLeftEdge();
        TargetSprite item = drop(1, left + 3, TargetBoard.getScrollY());
        assertSame(item, TargetBoard.getLastTarget());
        assertEquals(1, TargetBoard.counts[1]);
        // The six kinds of a full stack, less the one caught.
        assertEquals(5, TargetBoard.getRemaining());
        assertEquals("a near-perfect catch snaps to the tray's edge", -32, item.offsetX);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        assertEquals("the snap shows its mark", 0x00FF00, Midlet.pixel(image, 120, 212));
        // the stack follows the tray
        GameUtil.setKey(javax.microedition.lcdui.Canvas.KEY_NUM4, true);
        Midlet.frames(screen, 1);
        GameUtil.releaseKeys();
        assertEquals(left - 7, item.posX);
    }

    @Test
    public void aMisalignedItemBouncesOff() throws Exception {
        start();
        // Forty pixels past the edge is too far to catch. The item is thrown up and sideways at
        // bounceSpeed, and no miss is counted.
        TargetSprite item = drop(2, TargetBoard.getLeftEdge() + 40, TargetBoard.getScrollY());
        assertNull(TargetBoard.getLastTarget());
        assertTrue(item.velY < 0);
        assertEquals(GameData.bounceSpeed, item.velX);
        assertEquals(0, GameData.missedCount);
    }

    @Test
    public void aKindCaughtTwiceKnocksTheTopOffAsAMiss() throws Exception {
        start();
        TargetSprite first = drop(1, TargetBoard.getLeftEdge(), TargetBoard.getScrollY());
        assertSame(first, TargetBoard.getLastTarget());
        // The second item of kind 1 lands on the first. Both are thrown up, the count for that
        // kind goes back to 0, and one miss is added.
        TargetSprite second = drop(1, first.posX, first.posY);
        assertNull(TargetBoard.getLastTarget());
        assertEquals(1, GameData.missedCount);
        assertEquals(0, TargetBoard.counts[1]);
        assertTrue(first.velY < 0 && second.velY < 0);
    }

    @Test(timeout = 20000)
    public void aCompleteStackEndsTheRoundAndStopsTheLauncher() throws Exception {
        start();
        // Kinds 0 to 5 are each dropped on the previous top, or on the tray for the first, which
        // fills the board.
        for (int kind = 0; kind < 6; kind++) {
            TargetSprite top = TargetBoard.getLastTarget();
            if (top == null) {
                drop(kind, TargetBoard.getLeftEdge(), TargetBoard.getScrollY());
            } else {
                drop(kind, top.posX, top.posY);
            }
        }
        assertTrue(TargetBoard.isComplete());
        Midlet.frames(screen, 1);
        assertTrue(GameEngine.hasResult());
        assertEquals(100, GameEngine.score);
        Midlet.frames(screen, 100);
        assertTrue(TargetBoard.isComplete());
        // a ball thrown at the complete board still comes, of any kind
        for (int i = 0; i < 10; i++) {
            // Each construction must return; the timeout fails the test if one never does.
            new BouncingBall(205);
        }
    }
}
