/*
 * Moves a sprite by a per-tick velocity plus a vertical acceleration, and draws it at its position
 * using frame as the sprite's frame index. Only state 0 moves it.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

  public int posX;
    public int posY;
    public int accelY;
    public int velX;
    public int velY;
    private int maxSpeed=20;
    public int frame;

    public int phase;

    public int state;

    public TileLayer sprite;

    boolean visible;

    public Actor(TileLayer _sprite) {
        sprite = _sprite;
        state = 0;
    }

    public void paint(Graphics graphics) {
        sprite.setIndex(frame, 0, false);
        sprite.setTranslation(posX, posY);
        sprite.paint(graphics);
    }

    public void update(int deltaTime) {
        sprite.update(deltaTime);
        switch (state) {
            default:
                break;
            case 0:
                // Position uses the velocity from before this tick's acceleration: velY 18 with
                // accelY 5 moves 18 pixels, then velY is capped at 20.
                int stepY = velY;
                velY += accelY;
                if (accelY > 0 && velY > maxSpeed) {
                    velY = maxSpeed;
                }
                if (accelY < 0 && velY < -maxSpeed) {
                    velY = -maxSpeed;
                }
                posX += velX;
                posY += stepY;
                break;
        }
    }

    public void stop() {

    }

}
