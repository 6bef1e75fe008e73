/*
 * Checks that Midlet.start makes the StartScreen current at 240 pixels wide, that it paints the
 * menu background, and that one run of the MIDlet advances frameCounter by exactly one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StartupTest {
    @Test
    public void theStartScreenIsCurrentAndPaintsTheMenu() throws Exception {
        StartScreen screen = Midlet.start();
        assertSame(screen, GameUtil.display.getCurrent());
        assertEquals(240, GameUtil.screenWidth);
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        assertEquals(0x102040, Midlet.pixel(image, 5, 5));
        // the MIDlet's own run, served once a frame, counts the frames
        int frames = GameUtil.frameCounter;
        ((Runnable) GameUtil.midlet).run();
        assertEquals(frames + 1, GameUtil.frameCounter);
    }
}
