import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas of the game. A thread runs the current minigame at a steady frame rate; with no
 * minigame it runs the menu: the minigame 1..16, the level 1..5, sound on or off, and PlayScene's
 * mode 1 or 2, each shown as a number. Fire (or 5) starts the chosen minigame. On a screen with
 * pointer events a keypad of keys 1..9 is drawn along the bottom.
 */
public final class StartScreen extends Canvas implements Runnable {
    /**
     * Milliseconds per frame, so 20 frames a second; the tests derive their frame counts from it.
     */
    static final int FRAME_TIME = 50;
    private static final int ROWS = 4;

    private Thread thread;
    private GameEngine game;
    int row;
    int gameId = 1;
    int level = 1;
    boolean sound = true;
    int mode = 1;
    private ActionButton[] buttons;
    private ActionButton pressedButton;

    public StartScreen() {
        setFullScreenMode(true);
        if (hasPointerEvents()) {
            buttons = new ActionButton[9];
            for (int i = 0; i < 9; i++) {
                // Key i + 1 sits at x = 3 + 26i and is 25 wide, so keys 1..9 span x 3..236 and y
                // 290..317 of a 240 by 320 screen.
                buttons[i] = new ActionButton(3 + i * 26, 290, 25, 28, i + 1);
            }
        }
    }

    /**
     * Starts the loop, unless it runs already.
     */
    void start() {
        // A second call while the loop runs would start a second loop, so it is ignored.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Ends the loop after its current frame.
     */
    void stop() {
        thread = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        // The loop ends once thread no longer names this thread, which is how stop() ends it
        // without an interrupt.
        while (thread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - last);
            last = now;
            // A long stall counts as at most four frames: a 1000 ms gap steps the game by 200 ms
            // only.
            step(elapsed > 4 * FRAME_TIME ? 4 * FRAME_TIME : elapsed);
            repaint();
            // serviceRepaints waits for the paint, so each frame is drawn before the next step.
            serviceRepaints();
            GameUtil.display.callSerially((Runnable) GameUtil.midlet);
            // The frame's own work is taken off the wait; at least 5 ms is slept even when a frame
            // overruns, so key events still get a turn.
            long wait = FRAME_TIME - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame: the minigame's update, or the menu; a key press counts for that frame only. A
     * minigame that returns anything but 101 or 0 is released and the menu comes back.
     */
    synchronized void step(int elapsed) {
        // Synchronized with paint, so a frame is never drawn halfway through an update.
        if (game == null) {
            menu();
        } else {
            int state = game.update(elapsed);
            if (state != GameEngine.STAY && state != 0) {
                game.release();
                game = null;
                // Keys still held when the minigame ends would otherwise act on the menu.
                GameUtil.releaseKeys();
            }
        }
        // Clearing after the update makes a press act on a single frame.
        GameUtil.clearKeys();
    }

    private void menu() {
        // Only one action a frame, in this order of priority.
        if (GameUtil.isKeyPressed(256)) {
            // Adding ROWS - 1 instead of subtracting 1 keeps the result from going negative: row 0
            // goes to 3.
            row = (row + ROWS - 1) % ROWS;
        } else if (GameUtil.isKeyPressed(128)) {
            row = (row + 1) % ROWS;
        } else if (GameUtil.isKeyPressed(64 | 32)) {
            change(GameUtil.isKeyPressed(32) ? 1 : -1);
        } else if (GameUtil.isKeyPressed(16 | 32768)) {
            // Cleared first, so the press that starts the minigame is not also read by it.
            GameUtil.clearKeys();
            startGame();
        }
    }

    private void change(int step) {
        switch (row) {
            case 0:
                // Wraps within 1..16: 16 + 1 gives (16 + 15 + 1) % 16 + 1 = 1, and 1 - 1 gives 16.
                gameId = (gameId + 15 + step) % 16 + 1;
                break;
            case 1:
                // Wraps within 1..5 the same way: 1 - 1 gives (1 + 4 - 1) % 5 + 1 = 5.
                level = (level + 4 + step) % 5 + 1;
                break;
            case 2:
                sound = !sound;
                break;
            default:
                // Swaps 1 and 2; for this row and the sound row the step's sign does not matter.
                mode = 3 - mode;
                break;
        }
    }

    /**
     * The minigame of an id, each passing that id to GameEngine in its init.
     */
    GameEngine createGame(int id) {
        switch (id) {
            case 1:
                return new GameScene();
            case 2:
                return new GameScreen5();
            case 3:
                return new SnakeScene();
            case 4:
                return new DefenseScreen();
            case 5:
                return new GameData();
            case 6:
                return new GameScreen();
            case 7:
                return new GameScreen4();
            case 8:
                return new GaugeScreen();
            case 9:
                return new GameScreen2();
            case 10:
                return new ArcheryScreen();
            case 11:
                return new Settings();
            case 12:
                return new CannonGame();
            case 13:
                return new RoadGame();
            case 14:
                // The only minigame given the menu's mode.
                return new PlayScene(mode);
            case 15:
                return new GameScene2();
            default:
                // Id 16 and any id outside 1..15 land here.
                return new GameScene3();
        }
    }

    void startGame() {
        // The level is static and set before the minigame is built, so its constructor and init
        // see it.
        GameEngine.level = level;
        GameEngine next = createGame(gameId);
        next.setSoundLevel(sound ? 1 : 0);
        next.initGame();
        GameUtil.releaseKeys();
        // Set only after initGame, so step and paint never reach a minigame that has not been
        // initialised.
        game = next;
    }

    GameEngine getGame() {
        return game;
    }

    protected synchronized void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        // A minigame may narrow the clip, so it is reset before and after its paint.
        g.setClip(0, 0, w, h);
        if (game != null) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            game.paint(g);
            g.setClip(0, 0, w, h);
        } else {
            paintMenu(g, w, h);
        }
        // The keypad is drawn over the menu and over every minigame.
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].draw(g);
            }
        }
    }

    private void paintMenu(Graphics g, int w, int h) {
        g.setColor(0x102040);
        g.fillRect(0, 0, w, h);
        int[] values = {gameId, level, sound ? 1 : 0, mode};
        for (int i = 0; i < ROWS; i++) {
            // Rows are 56 apart from y 40, so row 3 sits at y 208.
            int y = 40 + i * 56;
            g.setColor(i == row ? 0xFFFF00 : 0x8080A0);
            g.drawRect(40, y, w - 80, 40);
            g.fillTriangle(20, y + 10, 20, y + 30, 32, y + 20);
            g.drawString(String.valueOf(values[i]), w / 2, y + 12, Graphics.TOP | Graphics.HCENTER);
        }
        // the level also as bars, and the minigame as one cell of a 4 x 4 grid
        for (int i = 0; i < 5; i++) {
            g.setColor(i < level ? 0x00FF00 : 0x404040);
            // Bar i is 4 pixels taller than the one before, and all bottoms meet at y 136: 128 -
            // 4i + 8 + 4i.
            g.fillRect(w - 70 + i * 6, 128 - i * 4, 4, 8 + i * 4);
        }
        for (int i = 0; i < 16; i++) {
            g.setColor(i + 1 == gameId ? 0xFFFF00 : 0x404060);
            // Cell i sits at column i % 4 and row i / 4 on a 7 pixel pitch: id 6 is cell 5, at (w
            // - 65, 55).
            g.fillRect(w - 72 + i % 4 * 7, 48 + i / 4 * 7, 5, 5);
        }
    }

    protected void keyPressed(int keyCode) {
        GameUtil.setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        GameUtil.setKey(keyCode, false);
    }

    protected void pointerPressed(int x, int y) {
        // Only the first key under the point is taken, and it is only shown pressed.
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i].contains(x, y)) {
                    pressedButton = buttons[i];
                    pressedButton.show();
                    return;
                }
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        // Whichever key was pressed is released, wherever the pointer is lifted.
        if (pressedButton != null) {
            pressedButton.hide();
            pressedButton = null;
        }
    }
}
