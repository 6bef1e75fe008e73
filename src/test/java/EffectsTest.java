/*
 * Checks GameUtil's static effect pools by drawing each onto a freshly blackened 240 x 320 image
 * and reading single pixels, so a colour proves something was drawn there and 0 proves nothing
 * was. Most tests call Midlet.start first. Each test sizes its pool with an init call, because the
 * pools are shared across tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class EffectsTest {
    /**
     * Every pixel starts at 0, so any other colour read back came from the draw call under test.
     */
    private static Image black() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        return image;
    }

    @Test
    public void animationEffectsPlayOnceAndAFullPoolTakesNoMore() throws Exception {
        Midlet.start();
        // A pool of two: the third effect, at x 130, finds no free slot and is not drawn.
        GameUtil.initAnimations(2);
        GameUtil.playAnimation(30, 50, 47, 1, 4);
        GameUtil.playAnimation(80, 50, 47, 1, 4);
        GameUtil.playAnimation(130, 50, 47, 1, 4);
        Image image = black();
        GameUtil.drawAnimations(image.getGraphics());
        assertEquals(0xFF4040, Midlet.pixel(image, 80, 50));
        assertEquals(0, Midlet.pixel(image, 130, 50));
        // After 400 ms both effects still hold their slots, so this play is refused as well. After
        // 100 ms more, 500 in all, both have ended, and the pixel at x 80 reads black.
        GameUtil.updateAnimations(400);
        GameUtil.playAnimation(130, 50, 47, 1, 4);
        GameUtil.updateAnimations(100);
        image = black();
        GameUtil.drawAnimations(image.getGraphics());
        assertEquals(0, Midlet.pixel(image, 80, 50));
        assertEquals("the full pool took no third effect", 0, Midlet.pixel(image, 130, 50));
        GameUtil.playAnimation(130, 50, 47, 1, 4);
        image = black();
        GameUtil.drawAnimations(image.getGraphics());
        assertEquals(0xFF4040, Midlet.pixel(image, 130, 50));
        // The pool is static, so it is emptied here before other tests run.
        GameUtil.clearAnimations();
    }

    @Test
    public void popupsDriftAndFade() throws Exception {
        Midlet.start();
        GameUtil.initPopups(1);
        // With a pool of one, only this popup shows, and the one at x 50 is not drawn.
        GameUtil.showPopup(100, 100, 0, -12, 2);
        GameUtil.showPopup(50, 100, 0, -12, 0);
        Image image = black();
        GameUtil.drawPopups(image.getGraphics());
        assertEquals(0x00FF00, Midlet.pixel(image, 100, 100));
        assertEquals(0, Midlet.pixel(image, 50, 100));
        // Four updates move the popup from y 100 to 88, 3 pixels each.
        for (int i = 0; i < 4; i++) {
            GameUtil.updatePopups();
        }
        image = black();
        GameUtil.drawPopups(image.getGraphics());
        assertEquals(0x00FF00, Midlet.pixel(image, 100, 88));
        // Sixteen updates in all would put it at y 52, where nothing is drawn by then.
        for (int i = 0; i < 12; i++) {
            GameUtil.updatePopups();
        }
        image = black();
        GameUtil.drawPopups(image.getGraphics());
        assertEquals(0, Midlet.pixel(image, 100, 52));
    }

    @Test
    public void particlesRiseFallUnderGravityAndEndWhenTheyFallToTheirGround() throws Exception {
        Midlet.start();
        // as GameScreen's smoke: spawned below the ground, it rises first
        GameUtil.initParticles(47, 1, 93);
        // The loop mirrors the expected motion, vy += 1 and then y += vy. Starting from y 110 with
        // vy -5, y goes 106, 103, 101, 100, 100, then 101 on frame 6. That is the first frame with
        // vy > 0 and y >= 93, so the particle is gone.
        GameUtil.spawnParticle(50, 110, 90, -5, 0, 10);
        int y = 110;
        int vy = -5;
        int frames = 0;
        while (true) {
            vy++;
            y += vy;
            GameUtil.updateParticles();
            frames++;
            Image image = black();
            GameUtil.drawParticles(image.getGraphics());
            if (vy > 0 && y >= 93) {
                assertEquals(0, Midlet.pixel(image, 50, y));
                break;
            }
            assertEquals("frame " + frames, 0xFFFFFF, Midlet.pixel(image, 50, y));
        }
        assertEquals(6, frames);
    }

    @Test
    public void aMoveCoversAtMostItsSpeedInPixelsAStep() {
        // The move goes from (10, 140) to (130, 100) at 30 a step. x reaches 40, 70 and 100 in
        // three steps, and the fourth lands on the target and returns true.
        GameUtil.startMove(10, 140, 130, 100, 30);
        int[] point = new int[2];
        for (int step = 1; step < 4; step++) {
            assertFalse(GameUtil.stepMove(point));
        }
        assertEquals(100, point[0]);
        assertTrue(GameUtil.stepMove(point));
        assertEquals(130, point[0]);
        assertEquals(100, point[1]);
    }

    @Test
    public void debrisIsThrownSidewaysByItsPower() throws Exception {
        Midlet.start();
        GameUtil.loadSpriteSet(48);
        GameUtil.spawnSprite(100, 200, 90, 8, 10, 2);
        GameUtil.updateSprites();
        Image image = black();
        GameUtil.drawSprites(image.getGraphics());
        // one frame: x + 8 * 2 / 4, y - 10 + 1
        assertEquals(0x80C0FF, Midlet.pixel(image, 104, 191));
        // Resetting the effects removes the sprite, so the same pixel reads black.
        GameUtil.resetEffects();
        image = black();
        GameUtil.drawSprites(image.getGraphics());
        assertEquals(0, Midlet.pixel(image, 104, 191));
    }
}
