/**
 * Spawns a {@link TargetSprite} and moves it up and down in a bouncing motion,
 * creating a new one each time it has fallen back.
 */
final class BouncingBall {
    private int dropHeight = 30;
    private int offset;
    private int x = 50;
    private int floorY = GameUtil.screenHeight - dropHeight;
    private int size = 10;
    private int restOffset = dropHeight;
    private int speed = 1;
    private int state = 0;
    private int kind;
    private TargetSprite sprite;
    private static int maxSpeed = 2;
    private static int maxRiseSpeed = -1;

    /**
     * @param startX The X coordinate where balls will spawn.
     */
    public BouncingBall(int startX) {
        this.x = startX;
        reset();
    }

    private void reset() {
        maxSpeed = 2;
        maxRiseSpeed = -1;
        speed = 1;
        if (GameEngine.getLevel() != 1) {
            if (GameEngine.getLevel() == 2) {
                speed = speed;
            } else if (GameEngine.getLevel() == 3) {
                speed = speed;
            } else if (GameEngine.getLevel() == 4) {
                maxSpeed <<= 1;
                maxRiseSpeed <<= 1;
                speed <<= 1;
            } else if (GameEngine.getLevel() == 5) {
                maxSpeed <<= 1;
                maxRiseSpeed <<= 1;
                speed <<= 1;
            }
        }
        // y is computed before offset is reset, so it uses the offset from the previous bounce; at
        // the end of a bounce that offset is 0, giving floorY + dropHeight.
        int y = floorY + restOffset - offset;
        // About seven times in ten, while the board is not complete, the kind is drawn only from
        // stock items that have capacity and are below it.
        if (GameUtil.random(0, 10) <= 6 && !TargetBoard.isComplete()) {
            do {
                this.kind = GameUtil.random(0, 6);
            } while (TargetBoard.capacities[this.kind] <= 0 || TargetBoard.counts[this.kind] >= TargetBoard.capacities[this.kind]);
        } else {
            this.kind = GameUtil.random(0, 6);
        }
        offset = dropHeight;
        int rndA = GameUtil.random(0, 255);
        int rndB = GameUtil.random(0, 255);
        // The third random draw is discarded; it still advances the shared random sequence.
        GameUtil.random(0, 255);
        sprite = SpriteManager.spawnSprite(kind, rndA, rndB, x + size / 2, y, 0);
        state = 0;
    }

    /**
     * Advances the bounce and moves the sprite along with it.
     */
    public final void update() {
        if (state == 0) {
            speed++;
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
            offset += speed;
            if (sprite != null) {
                int y = floorY + restOffset - offset;
                sprite.setPosition(x + size / 2, y);
            }
            // At the peak the speed is reversed, and the sprite gets its random velocities so it
            // can act on its own.
            if (offset > dropHeight) {
                offset = dropHeight;
                speed = -speed;
                state = 1;
                sprite.velX = GameUtil.random(-10, -15);
                sprite.velY = GameUtil.random(-45, -40);
                return;
            }
        } else if (state == 1) {
            speed++;
            // The rising speed climbs to maxRiseSpeed and is capped there, so the offset always
            // shrinks back toward zero.
            if (speed >= maxRiseSpeed) {
                speed = maxRiseSpeed;
            }
            offset += speed;
            // Once the offset passes zero, the state returns to falling and a new sprite is
            // spawned by reset.
            if (offset < 0) {
                speed = 1;
                offset = 0;
                state = 0;
                reset();
            }
        }
    }
}
