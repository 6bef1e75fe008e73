import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet headless in MicroEmulator, inside the test's JVM, and then drives its frames
 * by hand: the loop thread is stopped so that every frame is the test's own.
 */
final class Midlet {
    static final int FIRE = -5;

    static StartScreen start() throws Exception {
        // MicroEmulator starts once a JVM; later calls reuse its canvas.
        if (GameUtil.startScreen == null) {
            // The system class loader lets the MIDlet's statics, GameUtil.startScreen among them,
            // be the same ones the tests read.
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "Game_TST_2P"});
            // Waits up to 100 * 20 ms, 2 s, for the canvas to become current.
            for (int i = 0; i < 100 && GameUtil.display.getCurrent() != GameUtil.startScreen; i++) {
                Thread.sleep(20);
            }
        }
        GameUtil.setPaused(true);
        // Three frames let a loop frame already running come to its end.
        Thread.sleep(3 * StartScreen.FRAME_TIME);
        // The flag is cleared by the field, not through setPaused, so the game is not paused yet
        // its loop stays stopped.
        GameUtil.paused = false;
        return GameUtil.startScreen;
    }

    /**
     * Starts minigame id from the menu at a level, with sound off.
     */
    static GameEngine play(StartScreen screen, int id, int level) {
        // The menu's fields are set directly, bypassing its keys.
        screen.gameId = id;
        screen.level = level;
        screen.sound = false;
        screen.startGame();
        return screen.getGame();
    }

    /**
     * Runs frames of the loop's length until the minigame has left or the count runs out; returns
     * the frames run.
     */
    static int frames(StartScreen screen, int count) {
        Image image = Image.createImage(240, 320);
        for (int i = 0; i < count; i++) {
            if (screen.getGame() == null) {
                return i;
            }
            // Every frame is a full FRAME_TIME, whatever time has really passed.
            screen.step(StartScreen.FRAME_TIME);
            // Painting into an image runs each minigame's paint code too.
            screen.paint(image.getGraphics());
        }
        return count;
    }

    static void press(StartScreen screen, int keyCode) {
        // Both land before the next step, which still sees the press.
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
    }

    /** Frames from the start of a round to the end of its time. */
    static final int ROUND_FRAMES = (GameEngine.READY_TIME + GameEngine.ROUND_TIME) / StartScreen.FRAME_TIME + 1;

    /**
     * Plays out the clock and the result's key delay, then leaves with fire; the minigame must be
     * gone afterwards.
     */
    static void finish(StartScreen screen) {
        frames(screen, ROUND_FRAMES + GameEngine.RESULT_DELAY / StartScreen.FRAME_TIME + 1);
        press(screen, Canvas.KEY_NUM5);
        // Fire is held across two frames.
        screen.keyPressed(FIRE);
        frames(screen, 2);
        screen.keyReleased(FIRE);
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

    /** The colour of one pixel of an image. */
    static int pixel(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return p[0] & 0xFFFFFF;
    }
}
