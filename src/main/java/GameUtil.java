import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;

/**
 * The game's static core: display and screen size, keys, random numbers and fixed-point maths,
 * the sprite tables that TileLayer reads, the effect pools and the sound cues. An instance wraps
 * one image.
 */
public class GameUtil {
    public static MIDlet midlet;
    public static Display display;
    /** The screen waiting to be shown; run() clears it. */
    public static Displayable[] screens = new Displayable[1];
    public static int frameCounter;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    static boolean paused;
    static StartScreen startScreen;

    public static StartScreen createStartScreen() {
        display = Display.getDisplay(midlet);
        startScreen = new StartScreen();
        // Until the start screen exists, the size stays at 240 x 320.
        screenWidth = startScreen.getWidth();
        screenHeight = startScreen.getHeight();
        screens[0] = startScreen;
        return startScreen;
    }

    /**
     * Pauses the loop and with it the round.
     */
    public static void setPaused(boolean pause) {
        paused = pause;
        if (pause) {
            // setPaused(false) only clears the flag; resumeGame also starts the screen again.
            startScreen.stop();
        }
    }

    public static void resumeGame() {
        paused = false;
        startScreen.start();
    }

    /** Keys held down now. */
    private static int keysHeld;
    /** Keys pressed since the last clearKeys, latched until cleared. */
    private static int keysPressed;

    /**
     * The mask of a key code: digit d is 1 << (20 - d), and 2/4/6/8 also set up, left, right and
     * down; other keys go by their game action.
     */
    static int keyMask(int keyCode) {
        // Digit masks run from 1 << 20 for 0 down to 1 << 11 for 9, above the action bits 16..256,
        // so a digit and an action can both be tested in one mask.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            int digit = keyCode - Canvas.KEY_NUM0;
            int mask = 1 << (20 - digit);
            switch (digit) {
                case 2:
                    return mask | 256;
                case 4:
                    return mask | 64;
                case 6:
                    return mask | 32;
                case 8:
                    return mask | 128;
            }
            return mask;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a key; such a
            // code maps to no bits.
            action = startScreen.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case Canvas.FIRE:
                return 16;
            case Canvas.RIGHT:
                return 32;
            case Canvas.LEFT:
                return 64;
            case Canvas.DOWN:
                return 128;
            case Canvas.UP:
                return 256;
        }
        return 0;
    }

    /**
     * Presses or releases a key, from the phone's keys or the on-screen keypad.
     */
    public static void setKey(int keyCode, boolean down) {
        int mask = keyMask(keyCode);
        if (down) {
            // A press stays latched after the key is released, until clearKeys or consumeKey takes
            // it.
            keysHeld |= mask;
            keysPressed |= mask;
        } else {
            keysHeld &= ~mask;
        }
    }

    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    /**
     * Tests a pressed key and takes the press, leaving the other keys.
     */
    public static boolean consumeKey(int mask) {
        boolean pressed = (keysPressed & mask) != 0;
        keysPressed &= ~mask;
        return pressed;
    }

    public static void clearKeys() {
        keysPressed = 0;
    }

    static void releaseKeys() {
        keysPressed = 0;
        keysHeld = 0;
    }

    private static Random rand = new Random();

    /**
     * A number from min up to, not including, max; min when the range is empty. A range given
     * backwards, such as (-10, -15), runs from min toward max.
     */
    public static int random(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            // >>> 1 drops the sign bit so the remainder is never negative. (-10, -15) gives
            // -10..-14, never -15.
            return min - (rand.nextInt() >>> 1) % (min - max);
        }
        return min + (rand.nextInt() >>> 1) % (max - min);
    }

    /**
     * A random point inside a w x h rectangle whose corner is at the origin.
     */
    public static void randomPoint(int w, int h, int[] out) {
        out[0] = random(0, w);
        out[1] = random(0, h);
    }

    /**
     * A random point at distance rMin..rMax from the origin, at an angle of aMin..aMax degrees.
     */
    public static void randomPointInRange(int rMin, int rMax, int aMin, int aMax, int[] out) {
        int r = random(rMin, rMax);
        int a = random(aMin, aMax);
        // The product is taken before the shift. For r 20 at 60 degrees, x is 512 * 20 >> 10 = 10.
        // Negative results round down, not toward zero.
        out[0] = cos(a) * r >> 10;
        out[1] = sin(a) * r >> 10;
    }

    /** Sine of 0..90 degrees, scaled by 1024. */
    private static final short[] SINES = {
        0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316,
        333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602,
        616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828,
        839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974,
        979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023,
        1024, 1024
    };

    /**
     * Sine of an angle in degrees, any sign or size, scaled by 1024.
     */
    public static int sin(int degrees) {
        // Java's % keeps the sign of the dividend, so -30 gives -30 here and becomes 330.
        int a = degrees % 360;
        if (a < 0) {
            a += 360;
        }
        if (a <= 90) {
            return SINES[a];
        }
        if (a <= 180) {
            return SINES[180 - a];
        }
        if (a <= 270) {
            return -SINES[a - 180];
        }
        return -SINES[360 - a];
    }

    public static int cos(int degrees) {
        // Shifting by 90 degrees gives cosine from the sine table, so cos(0) is sin(90) = 1024.
        return sin(degrees + 90);
    }

    /**
     * The angle 0..180 in degrees whose cosine, scaled by 1024, is nearest the argument.
     */
    public static int arcCos(int cosine) {
        // A linear search over 181 angles. Because the comparison is strict, a tie keeps the
        // smaller angle. An argument beyond ±1024 gives 0 or 180.
        int best = 0;
        for (int a = 1; a <= 180; a++) {
            if (Math.abs(cos(a) - cosine) < Math.abs(cos(best) - cosine)) {
                best = a;
            }
        }
        return best;
    }

    /**
     * The angle -90..90 in degrees whose sine, scaled by 1024, is nearest the argument.
     */
    public static int arcSin(int sine) {
        // A sine of 1024 gives 90 - 0 = 90, and -1024 gives -90.
        return 90 - arcCos(sine);
    }

    /**
     * Integer Newton iteration rounding down: for 10 it goes 10, 5, 3 and stops at 3.
     */
    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int x = n;
        int y = (x + 1) / 2;
        while (y < x) {
            x = y;
            y = (x + n / x) / 2;
        }
        return x;
    }

    private static int moveFromX;
    private static int moveFromY;
    private static int moveToX;
    private static int moveToY;
    private static int moveSteps;
    private static int moveStep;

    /**
     * Sets up the one straight move that stepMove walks, covering up to speed pixels a step.
     */
    public static void startMove(int fromX, int fromY, int toX, int toY, int speed) {
        moveFromX = fromX;
        moveFromY = fromY;
        moveToX = toX;
        moveToY = toY;
        int distance = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY));
        // Steps round up and are at least one: 10 pixels at speed 4 take 3 steps. speed must be
        // positive.
        moveSteps = Math.max(1, (distance + speed - 1) / speed);
        moveStep = 0;
    }

    /**
     * Takes one step, writes the point reached and returns true once the target is reached.
     */
    public static boolean stepMove(int[] out) {
        // Calls after the last step keep returning the target and true.
        if (moveStep < moveSteps) {
            moveStep++;
        }
        // Multiplying before dividing makes the last step land exactly on the target.
        out[0] = moveFromX + (moveToX - moveFromX) * moveStep / moveSteps;
        out[1] = moveFromY + (moveToY - moveFromY) * moveStep / moveSteps;
        return moveStep >= moveSteps;
    }

    /**
     * Returns 1 for the left side or corners, 2 for the right side or corners, 3 for the top edge,
     * 4 for the bottom edge, 5 for inside, and 0 when no contact is within radius/2.
     */
    static int clipSide(int pointX, int pointY, int radius, int zoneLeft, int zoneTop, int zoneWidth, int zoneHeight) {
        // Radius 10 allows contact within 5 pixels of an edge or corner.
        int cornerHitThreshold = radius / 2;
        int left = zoneLeft;
        int right = zoneLeft + zoneWidth;
        int top = zoneTop;
        int bottom = zoneTop + zoneHeight + 0;

        if (left <= pointX && pointX <= right && top <= pointY && pointY <= left) 
        {
            return 5;
        }

        //是否在 9 格中
        int col = 0;
        // A point exactly on an edge falls in the outer column or row, so it is tested against
        // that edge.
        if (pointX <= left) 
        {
            col = 1;
        } 
        else if (pointX >= right) 
        {
            col = 3;
        } 
        else 
        {
            col = 2;
        }
        int row = 0;
        if (pointY <= top) 
        {
            row = 1;
        } 
        else if (pointY >= bottom) 
        {
            row = 3;
        } 
        else 
        {
            row = 2;
        }

        // Cells are numbered 1 to 9 row by row, with 5 the zone interior.
        switch (col + (row - 1) * 3) 
        {
            case 1:
                // A corner is measured by straight distance to the corner point; a side is
                // measured only across that side.
                if (GameUtil.sqrt((pointX - left) * (pointX - left) + (pointY - top) * (pointY - top)) <= cornerHitThreshold) 
                {
                    return 1;
                }
                break;
            case 2:
                if (Math.abs(pointY - top) <= cornerHitThreshold) 
                {
                    return 3;
                }
                break;
            case 3:
                if (GameUtil.sqrt((pointX - right) * (pointX - right) + (pointY - top) * (pointY - top)) <= cornerHitThreshold) 
                {
                    return 2;
                }
                break;
            case 4:
                if (Math.abs(pointX - left) <= cornerHitThreshold) 
                {
                    return 1;
                }
                break;
            case 5:
                return 5;
            case 6:
                if (Math.abs(pointX - right) <= cornerHitThreshold) 
                {
                    return 2;
                }
                break;
            case 7:
                if (GameUtil.sqrt((pointX - left) * (pointX - left) + (pointY - bottom) * (pointY - bottom)) <= cornerHitThreshold) 
                {
                    return 1;
                }
                break;
            case 8:
                if (Math.abs(pointY - bottom) <= cornerHitThreshold) 
                {
                    return 4;
                }
                break;
            case 9:
                if (GameUtil.sqrt((pointX - right) * (pointX - right) + (pointY - bottom) * (pointY - bottom)) <= cornerHitThreshold) 
                {
                    return 2;
                }
                break;
            default:
        }
        return 0;
    }

    /** The reach of the dashed aim guides, in pixels. */
    public static int aimRange = 60;

    /**
     * True when the box from left to right and top to bottom spans the column x of a zone.
     */
    public static boolean hitTest(int zoneX, int left, int right, int top, int bottom) {
        // top and bottom only have to form a box that is not upside down; the zone's own height is
        // not tested.
        return left <= zoneX && zoneX <= right && top <= bottom;
    }

    /** Per set and animation: frame count and milliseconds per frame. */
    static int[][][] layerTable = new int[64][][];
    static short[][][] frameTable = new short[64][][];
    static short[][] framePartCounts = new short[64][];
    static short[][][] framePartModules = new short[64][][];
    static int[][][] framePartOffsets = new int[64][][];
    static short[][] moduleCellCounts = new short[64][];
    static short[][][] moduleCells = new short[64][][];
    static int[][][] moduleCellOffsets = new int[64][][];
    static byte[][] variantRemaps = new byte[64][];
    static short[][] remapKeys = new short[0][];
    static short[][] remapValues = new short[0][];
    /** Image cells (ids below 857): transform, image set and index in it. */
    static byte[] cellTransforms = new byte[857];
    static short[] cellImageSets = new short[857];
    static short[] cellImageIndices = new short[857];
    /** Images by set; a released set's images are dropped. */
    static GameUtil[][] cellImages = new GameUtil[64][];
    /** Colour cells (ids from 857): colour, and size packed as width << 16 | height. */
    static int[] cellColors;
    private static int[] colorCellSizes;
    private static final int FRAME_TIME = 100;
    private static final int VARIANTS = 6;

    /**
     * Reads /sprites.txt. Each line is a set, an animation, its frame count and then one or more
     * rectangles x,y,w,h,rrggbb: every frame of the animation shows those coloured rectangles,
     * relative to the layer's translation.
     */
    static void loadSprites() {
        String text = readText("/sprites.txt");
        java.util.Vector lines = new java.util.Vector();
        int maxAnim[] = new int[64];
        int start = 0;
        // Lines split on '\n'; trim also removes a trailing '\r'. Blank lines and lines starting
        // with '#' are skipped.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int[] rec = parseLine(line);
            lines.addElement(rec);
            // A set must be 0..63. The animation count is the highest animation + 1, so an
            // animation number with no line keeps null tables.
            if (rec[1] + 1 > maxAnim[rec[0]]) {
                maxAnim[rec[0]] = rec[1] + 1;
            }
        }
        Hashtable colorIds = new Hashtable();
        java.util.Vector colors = new java.util.Vector();
        for (int set = 0; set < 64; set++) {
            // A set absent from the file keeps null tables.
            if (maxAnim[set] == 0) {
                continue;
            }
            int n = maxAnim[set];
            layerTable[set] = new int[n][];
            frameTable[set] = new short[n][];
            framePartCounts[set] = new short[n];
            framePartModules[set] = new short[n][];
            framePartOffsets[set] = new int[n][];
            // Every one of the six variants of a loaded set starts at -1.
            variantRemaps[set] = new byte[VARIANTS];
            for (int v = 0; v < VARIANTS; v++) {
                variantRemaps[set][v] = -1;
            }
            // Loaded sets have no image cells, only colour cells.
            cellImages[set] = new GameUtil[0];
            int modules = 0;
            for (int i = 0; i < lines.size(); i++) {
                int[] rec = (int[]) lines.elementAt(i);
                if (rec[0] == set) {
                    // Each full group of five numbers after the first three is one rectangle; a
                    // short trailing group is ignored.
                    modules += (rec.length - 3) / 5;
                }
            }
            moduleCellCounts[set] = new short[modules];
            moduleCells[set] = new short[modules][];
            moduleCellOffsets[set] = new int[modules][];
            int module = 0;
            for (int i = 0; i < lines.size(); i++) {
                int[] rec = (int[]) lines.elementAt(i);
                if (rec[0] != set) {
                    continue;
                }
                int anim = rec[1];
                int parts = (rec.length - 3) / 5;
                // Every frame lasts FRAME_TIME, 100 ms, before selectFrame scales it by speed.
                layerTable[set][anim] = new int[]{rec[2], FRAME_TIME};
                frameTable[set][anim] = new short[rec[2]];
                for (int f = 0; f < rec[2]; f++) {
                    // Every frame of an animation has the same id, the animation number, so its
                    // frames all show the same rectangles.
                    frameTable[set][anim][f] = (short) anim;
                }
                framePartCounts[set][anim] = (short) parts;
                framePartModules[set][anim] = new short[parts];
                framePartOffsets[set][anim] = new int[parts];
                for (int p = 0; p < parts; p++) {
                    int k = 3 + p * 5;
                    // Rectangles with the same size and colour share one cell id, across all sets.
                    String key = rec[k + 2] + "x" + rec[k + 3] + ":" + rec[k + 4];
                    Integer id = (Integer) colorIds.get(key);
                    if (id == null) {
                        // Colour ids start at 857, after the image cell ids, which is how cellSize
                        // tells them apart.
                        id = new Integer(857 + colors.size());
                        colorIds.put(key, id);
                        colors.addElement(new int[]{rec[k + 4], rec[k + 2] << 16 | rec[k + 3]});
                    }
                    framePartModules[set][anim][p] = (short) module;
                    // x goes in the high 16 bits and y in the low 16. y is masked so that a
                    // negative y cannot overwrite x: x 3, y -2 packs as 0x0003FFFE.
                    framePartOffsets[set][anim][p] = rec[k] << 16 | (rec[k + 1] & 0xFFFF);
                    // One module per rectangle, each holding a single cell at offset 0.
                    moduleCellCounts[set][module] = 1;
                    moduleCells[set][module] = new short[]{(short) id.intValue()};
                    moduleCellOffsets[set][module] = new int[]{0};
                    module++;
                }
            }
        }
        // Built once after all sets, so colour ids are indices into one shared table.
        cellColors = new int[colors.size()];
        colorCellSizes = new int[colors.size()];
        for (int i = 0; i < cellColors.length; i++) {
            int[] c = (int[]) colors.elementAt(i);
            cellColors[i] = c[0];
            colorCellSizes[i] = c[1];
        }
    }

    /**
     * Splits "set anim frames x,y,w,h,rrggbb ..." into set, anim, frames and five numbers per
     * rectangle.
     */
    private static int[] parseLine(String line) {
        java.util.Vector tokens = new java.util.Vector();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == ' ' || c == ',' || c == '\t') {
                i++;
                continue;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) != ' ' && line.charAt(j) != ',' && line.charAt(j) != '\t') {
                j++;
            }
            tokens.addElement(line.substring(i, j));
            i = j;
        }
        int[] rec = new int[tokens.size()];
        for (int k = 0; k < rec.length; k++) {
            // every fifth number after the first three is a colour, written in hex
            boolean color = k >= 3 && (k - 3) % 5 == 4;
            // A token that is not a number throws NumberFormatException from the static
            // initializer. Colours are hex such as FF0000.
            rec[k] = Integer.parseInt((String) tokens.elementAt(k), color ? 16 : 10);
        }
        return rec;
    }

    private static String readText(String name) {
        StringBuffer sb = new StringBuffer();
        try {
            InputStream in = GameUtil.class.getResourceAsStream(name);
            int c;
            // Each byte becomes one char, so the file is read as single-byte text.
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }
            in.close();
        } catch (java.io.IOException e) {
            throw new RuntimeException(name);
        }
        return sb.toString();
    }

    /**
     * New animation state: [0][1] running, [2] looping, [7] frame count, [8] position, [9] frame
     * time and [10] frame timer.
     */
    static int[][] newTileData() {
        // Slots not listed in the doc are not used by this class.
        return new int[1][11];
    }

    static void selectFrame(int[][] data, int[] animation, int position, int speed, boolean loop) {
        data[0][1] = 1;
        data[0][2] = loop ? 1 : 0;
        data[0][7] = animation[0];
        // Positions are 1-based: position 1 selects frame 0.
        data[0][8] = position - 1;
        // speed multiplies the frame time, so speed 2 shows each 100 ms frame for 200 ms.
        data[0][9] = animation[1] * speed;
        data[0][10] = 0;
    }

    /**
     * Advances by elapsed milliseconds; a one-shot animation stops on its last frame with the
     * timer at its limit, a looping one starts over.
     */
    static void advanceFrames(int[][] data, int elapsed) {
        if (data[0][1] == 0) {
            return;
        }
        data[0][10] += elapsed;
        // A loop, so one large elapsed value can pass several frames.
        while (data[0][10] >= data[0][9]) {
            if (data[0][8] < data[0][7] - 1) {
                data[0][8]++;
                data[0][10] -= data[0][9];
            } else if (data[0][2] != 0) {
                data[0][8] = 0;
                data[0][10] -= data[0][9];
            } else {
                // The timer is pinned at its limit and the running flag cleared, so later calls
                // return at once.
                data[0][10] = data[0][9];
                data[0][1] = 0;
                return;
            }
        }
    }

    /**
     * Jumps to a frame position of the selected animation, the last one at most.
     */
    static void setAnimation(int[][] data, int position) {
        // A position past the end shows the last frame.
        data[0][8] = position < data[0][7] ? position : data[0][7] - 1;
        data[0][10] = 0;
    }

    static int cellSize(int cell) {
        if (cell >= 857) {
            // Packed as width << 16 | height, the same as image cells below.
            return colorCellSizes[cell - 857];
        }
        Image image = cellImages[cellImageSets[cell]][cellImageIndices[cell]].image;
        return image.getWidth() << 16 | image.getHeight();
    }

    /** Transform codes as flips: 2 mirrors x, 1 mirrors y, 4 swaps the axes afterwards. */
    private static int[] transformMatrix(int t) {
        // The matrix is {a, b, c, d} for rows (a b) and (c d).
        int[] m = {(t & 2) != 0 ? -1 : 1, 0, 0, (t & 1) != 0 ? -1 : 1};
        if ((t & 4) != 0) {
            m = new int[]{m[2], m[3], m[0], m[1]};
        }
        return m;
    }

    /**
     * The transform that applies the cell's own transform and then the layer's flags.
     */
    static int combineTransform(int flags, byte cellTransform) {
        int[] a = transformMatrix(flags);
        int[] b = transformMatrix(cellTransform);
        // The product a x b applies b, the cell's transform, first and then a, the layer's.
        int[] ab = {a[0] * b[0] + a[1] * b[2], a[0] * b[1] + a[1] * b[3], a[2] * b[0] + a[3] * b[2], a[2] * b[1] + a[3] * b[3]};
        // Flips and swaps form exactly these eight matrices, and any product of two of them is one
        // of the eight, so this loop always returns.
        for (int t = 0; t < 8; t++) {
            int[] m = transformMatrix(t);
            if (m[0] == ab[0] && m[1] == ab[1] && m[2] == ab[2] && m[3] == ab[3]) {
                return t;
            }
        }
        return 0;
    }

    /**
     * Frees the images of a sprite set; the tables stay for the next round that draws it.
     */
    public static void releaseLayer(int layer, int variant) {
        // Only the set's slots are emptied; the array keeps its length, and images cached by
        // loadImage stay in its table.
        if (cellImages[layer] != null) {
            for (int i = 0; i < cellImages[layer].length; i++) {
                cellImages[layer][i] = null;
            }
        }
        // Releasing the set that owns the cue sequence drops it, so later cues fall back to a
        // single tone.
        if (layer == soundSet) {
            cueSequence = null;
            soundSet = -1;
        }
    }

    private Image image;
    private static Hashtable images = new Hashtable();

    public GameUtil(Image image) {
        this.image = image;
    }

    /**
     * The image of a resource id, from /<id in hex>.png, loaded once.
     */
    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image img = (Image) images.get(key);
        if (img == null) {
            try {
                // Lower-case hex: id 42 reads /2a.png.
                img = Image.createImage("/" + Integer.toHexString(id) + ".png");
            } catch (java.io.IOException e) {
                throw new RuntimeException(Integer.toHexString(id));
            }
            images.put(key, img);
        }
        return img;
    }

    public void draw(Graphics g, int x, int y, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawAt(Graphics g, int cx, int cy) {
        g.drawImage(image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Animation effects: one-shot animations played where they were spawned. */
    private static TileLayer[] animations = new TileLayer[0];

    public static void initAnimations(int capacity) {
        // Replaces the whole pool, dropping any animations still playing.
        animations = new TileLayer[capacity];
        for (int i = 0; i < capacity; i++) {
            animations[i] = new TileLayer();
        }
    }

    /**
     * Plays an animation of a sprite set once at (x, y); nothing happens when the pool is full.
     */
    public static void playAnimation(int x, int y, int layer, int variant, int animation) {
        for (int i = 0; i < animations.length; i++) {
            // A layer whose index is -1 is a free slot.
            if (animations[i].index == -1) {
                animations[i].setLayerVariant(layer, variant).setIndex(animation, 0, false).setTranslation(x, y);
                return;
            }
        }
    }

    public static void updateAnimations(int elapsed) {
        for (int i = 0; i < animations.length; i++) {
            if (animations[i].index != -1) {
                animations[i].update(elapsed);
                // Clearing a finished animation frees its slot for playAnimation.
                if (animations[i].isAnimationDone()) {
                    animations[i].clearIndex();
                }
            }
        }
    }

    public static void drawAnimations(Graphics g) {
        for (int i = 0; i < animations.length; i++) {
            if (animations[i].index != -1) {
                animations[i].paint(g);
            }
        }
    }

    public static void clearAnimations() {
        for (int i = 0; i < animations.length; i++) {
            animations[i].clearIndex();
        }
    }

    /** Popups: x, y, dx, dy, kind and age; age -1 marks a free slot. */
    private static int[][] popups = new int[0][];
    private static final int POPUP_LIFE = 16;

    public static void initPopups(int capacity) {
        // New rows hold 0, which reads as a live popup of age 0, so every slot is freed at once.
        popups = new int[capacity][6];
        clearPopups();
    }

    /**
     * A rating marker (kind 0 miss, 1 other, 2 good) that drifts by a quarter of (dx, dy) each
     * frame and shrinks away.
     */
    public static void showPopup(int x, int y, int dx, int dy, int kind) {
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][5] < 0) {
                popups[i][0] = x;
                popups[i][1] = y;
                popups[i][2] = dx;
                popups[i][3] = dy;
                popups[i][4] = kind;
                popups[i][5] = 0;
                return;
            }
        }
    }

    public static void updatePopups() {
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][5] >= 0) {
                // The quarter truncates toward zero: dx 3 does not move, and dx -6 moves -1.
                popups[i][0] += popups[i][2] / 4;
                popups[i][1] += popups[i][3] / 4;
                // Ages 0..15 are drawn, and the slot is freed at 16.
                if (++popups[i][5] >= POPUP_LIFE) {
                    popups[i][5] = -1;
                }
            }
        }
    }

    public static void drawPopups(Graphics g) {
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][5] >= 0) {
                // The radius shrinks from 8 at age 0 to 8 - 90 / 16 = 3 at age 15.
                drawRating(g, popups[i][0], popups[i][1], popups[i][4], 8 - popups[i][5] * 6 / POPUP_LIFE);
            }
        }
    }

    public static void clearPopups() {
        for (int i = 0; i < popups.length; i++) {
            popups[i][5] = -1;
        }
    }

    /**
     * A miss (kind 0) is a red cross, 1 a yellow ring, 2 and 3 a green disc, of radius r.
     */
    static void drawRating(Graphics g, int x, int y, int kind, int r) {
        switch (kind) {
            case 0:
                g.setColor(0xFF0000);
                g.drawLine(x - r, y - r, x + r, y + r);
                g.drawLine(x - r, y + r, x + r, y - r);
                break;
            case 1:
                g.setColor(0xFFFF00);
                g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
                break;
            // Every kind above 1 draws the green disc.
            default:
                g.setColor(0x00FF00);
                g.fillArc(x - r, y - r, r * 2, r * 2, 0, 360);
                break;
        }
    }

    /**
     * Falling sprites: pool 0 holds the particles, pool 1 the sprites of loadSpriteSet. Each
     * entry is x, y, vx, vy, animation and frames left; 0 frames left marks a free slot.
     */
    private static final int FALLER_CAPACITY = 24;
    private static int[][][] fallers = new int[2][FALLER_CAPACITY][6];
    private static TileLayer[] fallerLayers = new TileLayer[2];
    private static int[] fallerGround = new int[2];

    private static void initFallers(int pool, int layer, int variant, int ground) {
        fallerLayers[pool] = new TileLayer().setLayerVariant(layer, variant);
        fallerGround[pool] = ground;
        clearFallers(pool);
    }

    private static void spawnFaller(int pool, int x, int y, int life, int vy, int vx, int animation) {
        for (int i = 0; i < FALLER_CAPACITY; i++) {
            int[] f = fallers[pool][i];
            // A slot is free once its frames left reach 0; with every slot in use, the new one is
            // dropped.
            if (f[5] <= 0) {
                f[0] = x;
                f[1] = y;
                f[2] = vx;
                f[3] = vy;
                f[4] = animation;
                f[5] = life;
                return;
            }
        }
    }

    /**
     * Moves each under gravity; it ends when it falls to the ground or its frames run out.
     */
    private static void updateFallers(int pool) {
        for (int i = 0; i < FALLER_CAPACITY; i++) {
            int[] f = fallers[pool][i];
            if (f[5] > 0) {
                // Gravity adds 1 before moving. Started at vy -10, a faller rises 9, 8, ... pixels
                // and peaks after ten frames.
                f[3] += 1;
                f[0] += f[2];
                f[1] += f[3];
                f[5]--;
                // It ends at the ground only while falling, so one thrown up from below the ground
                // still rises first.
                if (f[3] > 0 && f[1] >= fallerGround[pool]) {
                    f[5] = 0;
                }
            }
        }
    }

    private static void drawFallers(int pool, Graphics g) {
        for (int i = 0; i < FALLER_CAPACITY; i++) {
            int[] f = fallers[pool][i];
            if (f[5] > 0) {
                fallerLayers[pool].setIndex(f[4], 0, true).setTranslation(f[0], f[1]).paint(g);
            }
        }
    }

    private static void clearFallers(int pool) {
        for (int i = 0; i < FALLER_CAPACITY; i++) {
            fallers[pool][i][5] = 0;
        }
    }

    /**
     * Particles of a sprite set that fall until they reach ground y.
     */
    public static void initParticles(int layer, int variant, int ground) {
        initFallers(0, layer, variant, ground);
    }

    /**
     * A particle that lives up to `life` frames, starting upward at vy and sideways at vx.
     */
    public static void spawnParticle(int x, int y, int life, int vy, int vx, int animation) {
        spawnFaller(0, x, y, life, vy, vx, animation);
    }

    public static void updateParticles() {
        updateFallers(0);
    }

    public static void drawParticles(Graphics g) {
        drawFallers(0, g);
    }

    public static void clearParticles() {
        clearFallers(0);
    }

    /**
     * GameScreen4's debris: splashes of the set's variant 1 that fall off the screen.
     */
    public static void loadSpriteSet(int layer) {
        // Ground is the screen height, so the debris ends once it falls below the screen.
        initFallers(1, layer, 1, screenHeight);
    }

    /**
     * Thrown upward at speed, sideways at vx scaled by power 1..4.
     */
    public static void spawnSprite(int x, int y, int life, int vx, int speed, int power) {
        // Speed is upward, so it becomes a negative vy. vx 6 at power 2 moves 3 pixels sideways a
        // frame. Animation 27 is always used.
        spawnFaller(1, x, y, life, -speed, vx * power / 4, 27);
    }

    public static void updateSprites() {
        updateFallers(1);
    }

    public static void drawSprites(Graphics g) {
        drawFallers(1, g);
    }

    public static void clearSprites() {
        clearFallers(1);
    }

    /**
     * Empties every effect pool.
     */
    public static void resetEffects() {
        clearAnimations();
        clearPopups();
        clearParticles();
        clearSprites();
    }

    public static void drawCircle(Graphics g, int cx, int cy, int r, int rgb) {
        g.setColor(rgb);
        g.drawArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
    }

    private static boolean slowMotion;

    public static void beginSlowMotion() {
        slowMotion = true;
    }

    public static void endSlowMotion() {
        slowMotion = false;
    }

    /**
     * Frames the screen while slow motion is on.
     */
    public static void drawSlowMotion(Graphics g) {
        if (slowMotion) {
            g.setColor(0x4080FF);
            g.drawRect(0, 0, screenWidth - 1, 287);
            // The second rectangle sits one pixel inside the first, so the frame is two pixels
            // wide.
            g.drawRect(1, 1, screenWidth - 3, 285);
        }
    }

    private static int soundLevel;
    /** Cues called since the minigame started, sounding or not. */
    static int cueCount;
    /** Tones actually played. */
    static int tonesPlayed;
    /** The jingle a minigame can load for its cues. */
    static byte[] soundData = {
        ToneControl.VERSION, 1, ToneControl.TEMPO, 30, 72, 4, 76, 4, 79, 8
    };
    /** The tone sequence loaded for a sprite set's cues, and that set. */
    private static byte[] cueSequence;
    private static int soundSet = -1;
    private static Player cuePlayer;

    /**
     * The sound level the menu chose; 0 is off.
     */
    public static void setSoundLevel(int level) {
        soundLevel = level;
    }

    private static void tone(int note, int ms) {
        // Playing needs a sound level above 0; cueCount is counted by the callers whether or not a
        // tone sounds.
        if (soundLevel > 0) {
            tonesPlayed++;
            try {
                // Notes are MIDI numbers played at volume 80 of 100, so a miss (60) is an octave
                // below the plain cue (72) and a hit (84) an octave above.
                Manager.playTone(note, ms, 80);
            } catch (MediaException e) {
                // no audio device: the game goes on silent
            }
        }
    }

    /**
     * Loads the tone sequence that set's cues play until the set is released.
     */
    public static void loadSound(int layer, byte[] sequence) {
        soundSet = layer;
        cueSequence = sequence;
    }

    public static void playCue() {
        cueCount++;
        if (cueSequence == null) {
            tone(72, 80);
        } else if (soundLevel > 0) {
            tonesPlayed++;
            try {
                // Closes the previous player first, so only one cue sequence plays at a time.
                stopMusic();
                cuePlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
                cuePlayer.realize();
                ((ToneControl) cuePlayer.getControl("ToneControl")).setSequence(cueSequence);
                cuePlayer.start();
            } catch (Exception e) {
                // no audio device: the game goes on silent
            }
        }
    }

    /**
     * Stops the cue sequence that plays, if any.
     */
    public static void stopMusic() {
        if (cuePlayer != null) {
            // Closing frees the tone device for the next player.
            cuePlayer.close();
            cuePlayer = null;
        }
    }

    public static void notifyHit() {
        cueCount++;
        tone(84, 100);
    }

    public static void notifyMiss() {
        cueCount++;
        tone(60, 150);
    }

    public static int getCueCount() {
        return cueCount;
    }

    static {
        // Runs when the class is first used, so a malformed /sprites.txt fails that first use.
        loadSprites();
    }
}
