/*
 * Puts an on-screen button together: the constructor binds a kind to a key code and an icon,
 * contains hit-tests a point against the rectangle, show and hide press or release that key
 * through GameUtil, and draw paints a shared backdrop with the icon centred over it.
 */
import javax.microedition.lcdui.Graphics;

public final class ActionButton
{
    /**
     * Kinds 1 to 9 map in order to key codes 49 to 57, each with its own icon image. Any other
     * kind leaves frame at 0 and icon null.
     */
    public ActionButton(int x, int y, int width, int height, int kind)
    {
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
        this.kind = kind;
        visible = true;
        switch (this.kind)
        {
            case 1:
                frame = 49;
                icon = new GameUtil(GameUtil.loadImage(0x2000137));
                break;
            case 2:
                frame = 50;
                icon = new GameUtil(GameUtil.loadImage(0x200013b));
                break;
            case 3:
                frame = 51;
                icon = new GameUtil(GameUtil.loadImage(0x200013d));
                break;
            case 4:
                frame = 52;
                icon = new GameUtil(GameUtil.loadImage(0x2000139));
                break;
            case 5:
                frame = 53;
                icon = new GameUtil(GameUtil.loadImage(0x200013a));
                break;
            case 6:
                frame = 54;
                icon = new GameUtil(GameUtil.loadImage(0x2000134));
                break;
            case 7:
                frame = 55;
                icon = new GameUtil(GameUtil.loadImage(0x2000133));
                break;
            case 8:
                frame = 56;
                icon = new GameUtil(GameUtil.loadImage(0x2000136));
                break;
            case 9:
                frame = 57;
                icon = new GameUtil(GameUtil.loadImage(0x2000135));
                break;
        }
    }

    /**
     * Both edges are inclusive, so the hit area is one pixel wider and taller than the stored
     * size. With left 10 and width 20, any x from 10 to 30 counts.
     */
    public final boolean contains(int x, int y)
    {
        if (x >= this.left && x <= this.left + this.width && y >= this.top && y <= this.top + this.height)
            return true;
        else
            return false;
    }

    /**
     * Presses or releases the button's key through GameUtil. The visible field, which gates draw,
     * is not touched.
     */
    public final void show()
    {
        GameUtil.setKey(frame, true);
    }

    public final void hide()
    {
        GameUtil.setKey(frame, false);
    }

    /**
     * Both images are centred on the rectangle's midpoint. The backdrop is drawn first so the icon
     * lands on top, and the backdrop is loaded again on every call.
     */
    public final void draw(Graphics g)
    {
        if (visible)
        {
            new GameUtil(GameUtil.loadImage(0x2000130)).drawAt(g, left + width / 2, top + height / 2);
            icon.drawAt(g, left + width / 2, top + height / 2);
        }
    }

    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Package-visible, and set true on construction; draw paints nothing while it is false.
     */
    boolean visible;
    private int kind;
    private GameUtil icon;
    private int frame;
}
