/*
 * Checks TileLayer against the sprite data that Midlet.start loads: the bounds it computes, the
 * pixels it paints, when one-shot and looping animations end, where setAnimation starts, and how
 * flags change the rectangle. The setters return the layer, so calls chain. bounds is a static
 * array that resetBounds overwrites, so it is read right after each reset.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SpriteDataTest {
    @Test
    public void aLayerFromTheDataFilePaintsItsRectangleWithTheBoundsTheCodeReads() throws Exception {
        Midlet.start();
        // GameScreen's falling drop: 21 pixels from left to right edge give a half width of 10
        TileLayer drop = new TileLayer().setLayerVariant(47, 1).setIndex(6, 0, true).setTranslation(100, 50);
        drop.resetBounds();
        // The bounds are relative to the translation. Painting at (100, 50) colours the centre,
        // while y = 70 lies 20 below it, past the bottom edge at +10, and stays white.
        assertArrayEquals(new int[]{-10, -10, 10, 10}, TileLayer.bounds);
        Image image = Image.createImage(240, 320);
        drop.paint(image.getGraphics());
        assertEquals(0x40A0FF, Midlet.pixel(image, 100, 50));
        assertEquals(0xFFFFFF, Midlet.pixel(image, 100, 70));
    }

    @Test
    public void aOneShotAnimationEndsAndALoopingOneDoesNot() throws Exception {
        Midlet.start();
        TileLayer layer = new TileLayer().setLayerVariant(47, 1).setIndex(4, 0, false);
        // Index 4 is one-shot and ends at 500 ms: 499 ms leaves it running, one more millisecond
        // finishes it, and further time keeps it done.
        layer.update(499);
        assertFalse(layer.isAnimationDone());
        layer.update(1);
        assertTrue(layer.isAnimationDone());
        layer.update(1000);
        assertTrue(layer.isAnimationDone());

        // The looping index 6 never reports done, even after 10000 ms.
        layer.setIndex(6, 0, true);
        layer.update(10000);
        assertFalse(layer.isAnimationDone());
    }

    @Test
    public void setAnimationPicksAFramePositionWithinTheAnimation() throws Exception {
        Midlet.start();
        // an effect frame needs five positions; a later one stays on the last
        TileLayer layer = new TileLayer().setLayerVariant(47, 1).setIndex(14, 0, false);
        // Starting at position 4 leaves only the last step, so 99 ms is not enough and one more
        // millisecond finishes it.
        layer.setAnimation(4);
        layer.update(99);
        assertFalse(layer.isAnimationDone());
        layer.update(1);
        assertTrue(layer.isAnimationDone());
        // Position 9 is past the end and is held at the last position, so 100 ms finishes it.
        layer.setIndex(4, 0, false).setAnimation(9);
        layer.update(100);
        assertTrue(layer.isAnimationDone());
    }

    @Test
    public void flagsMirrorTheRectangleAroundTheOrigin() throws Exception {
        Midlet.start();
        TileLayer layer = new TileLayer().setLayerVariant(42, 1).setIndex(1, 2, false);
        layer.resetBounds();
        // Flag 2 moves the rectangle to the left of the origin, and flag 4 gives a 10 by 64
        // rectangle instead.
        assertArrayEquals(new int[]{-64, 0, 0, 10}, TileLayer.bounds);
        layer.setIndex(1, 4, false).resetBounds();
        assertArrayEquals(new int[]{0, 0, 10, 64}, TileLayer.bounds);
    }
}
