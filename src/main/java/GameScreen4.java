/*
 * Runs a mini-game round after round. An object slides in to a base point, the player holds key
 * code 16 to charge a meter whose pointer climbs a pole, and presses key code 128 to release while
 * the pointer is inside a flashing band. update drives everything: it ticks engine timers and
 * effects, calls updatePhysics for the meter and the integer state machine in state, and spawns
 * sprite bursts whose rate follows hitType. paint reads the same fields to draw the scene. Each
 * round allows two releases, and overshooting the band's top starts a drop sequence instead. Miss,
 * hit, drop and completed-round counts feed computeScore once the engine reports the game over.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen4 extends GameEngine
{
    private TileLayer background;
    private TileLayer marker;
    private TileLayer aimer;
    private TileLayer pointer;
    private TileLayer cloud;
    private TileLayer shadow;
    private TileLayer flag;
    private TileLayer objectSprite;
    private TileLayer splash;
    /**
     * Rest point of the object. State 0 sets it to 130,135, state 5 raises baseY by dropOffset,
     * and states 6 and 100 put baseY back to 135.
     */
    private int baseX;
    private int baseY;
    /**
     * Shows the aim line under the marker. While the meter runs, updatePhysics sets it to the
     * inverse of isAirborne each frame.
     */
    private boolean aiming;
    private boolean charging;
    /**
     * Only its sign is read, to pick the aim line colour in drawAim.
     */
    private int wind = 13;
    /**
     * State 5 sets cursorY and baseY to 135 minus this, 120. cursorY keeps that height until the
     * result animation ends in state 7.
     */
    private int dropOffset = 15;
    /**
     * Gates the shadow in drawPower. It is set when the cloud reaches its rest spot, and cleared
     * when the pointer is inside the band, on a release or on an overshoot.
     */
    private boolean onGround;
    /**
     * Set by a release in updatePhysics. State 5 reads it to choose between scoring the release
     * and the other result frames.
     */
    private boolean released;
    private int resultAnim;
    /**
     * Object sprite frame that state 8 shows for the second charge: 2 after a miss, 3 after a hit.
     */
    private int nextAnim;
    /**
     * posX and posY place the cloud layer. posX moves by moveStep each frame toward a target set
     * per state, and maxPosY is its right-hand stop.
     */
    private int posX;
    private int posY;
    /**
     * Round phase: 0 set up, 1 slide in, 2 cloud to rest, 3 idle, 4 charging, 5 release, 6 and 7
     * result animation, 8 second charge, 100 and 101 overshoot, 103 and 104 return and blink, 102
     * slide out.
     */
    private int state;
    private int frameCount;
    /**
     * Frames until the next sprite burst in update. It is reloaded from shotInterval, which
     * hitType changes.
     */
    private int shotCountdown;
    private int shotInterval;
    /**
     * posX is clamped to 190 whenever the cloud moves right, in states 2 and 100 and in
     * finaliseBase.
     */
    private int maxPosY = 190;
    /**
     * In state 4 the cloud stops at 130 plus this margin, which is 140 px.
     */
    private int snapMargin = 10;
    private int poleColor = 0x9C16E9;
    private int bandColorA = 0xA3FF28;
    private int bandColorB = 0xFFFFFF;
    /**
     * Foot of the meter pole. Every bar height is drawn upward from poleY.
     */
    private int poleX = 44;
    private int poleY = 145;
    /**
     * Tallest meter height in px. heightPx is clamped to it, and state 0 derives topLimit, the
     * band and targetHeight from it.
     */
    private int maxHeight;
    /**
     * Meter heights in px, measured up from poleY. After state 0, highLimit equals topLimit and
     * lowLimit sits one slice below it. A release hits only when heightPx lies strictly between
     * lowLimit and highLimit, and any height above topLimit is an overshoot.
     */
    private int topLimit;
    private int highLimit;
    private int lowLimit;
    /**
     * Random height. Passing it while the meter runs sets hitType to 1, which doubles the burst
     * rate from one per 20 frames to one per 10.
     */
    private int targetHeight;
    /**
     * Half the pointer sprite's height, added to the pointer's y in drawPower.
     */
    private int pointerOffset;
    /**
     * Current meter height in px: gravityForce shifted right by 10 bits.
     */
    private int heightPx;
    /**
     * Length of the blink in state 104. Counting from 15 down to below zero takes 16 frames.
     */
    private int blink;
    /**
     * Countdown for each overshoot stage in state 100, reloaded from hitDelay.
     */
    private int hitTimer;
    private int hitDelay = 15;
    private int objectWidth;
    private int objectHeight;
    /**
     * Negative, so adding it moves a position left by 20 px per frame and subtracting it moves it
     * right.
     */
    private int moveStep = -20;
    /**
     * 0 normally, 1 once heightPx passed targetHeight, and 2 and 3 for the two overshoot stages.
     * It sets burst interval and size in update, and selects the drop handling in states 103 and
     * 104.
     */
    private int hitType;
    private EffectPool effects;
    /**
     * cursorX and cursorY position the object sprite and are the centre for spawned sprites and
     * effects.
     */
    private int cursorX;
    private int cursorY;
    private int trackColor = 0xF95215;
    /**
     * Static, so every instance shares it. It flips between odd and even on each paint, which
     * flashes the band between two colours.
     */
    private static int colorTimer = 0;
    /**
     * Number of frames the object still shifts left in state 104 after a drop. Starting from 2,
     * that gives two shifts of 2 px.
     */
    private int waitTicks;
    private boolean wallHit;
    /**
     * pass1 and pass2 hold the status of the first and second release, 1 for a miss and 2 for a
     * hit. Both must be 2 for state 103 to spawn the sweep effect, and state 0 resets both to 1.
     */
    private int pass1;
    private int pass2;

    /**
     * Resets the score counters, sets difficulty from the level, loads sprite set 48 and builds
     * every layer. It then runs updatePhysics once with state 0, so the first round is set up
     * before any update. Returns false.
     */
    public final boolean initGame()
    {
        GameEngine.setGameId(7);
        GameEngine.resetTimers();
        this.missCount = 0;
        this.perfectCount = this.dropCount = this.bonusCount = 0;
        this.difficulty = 0;

        // difficulty is the number of completed rounds computeScore expects: 1 for levels 1 and 2,
        // 2 for levels 3 and 4, 3 for level 5, and 0 for any other level.
        switch(GameEngine.getLevel())
        {
            case 1:
                this.difficulty = 1;
                break;
            case 2:
                this.difficulty = 1;
                break;
            case 3:
                this.difficulty = 2;
                break;
            case 4:
                this.difficulty = 2;
                break;
            case 5:
                this.difficulty = 3;
                break;
        }

        GameUtil.loadSpriteSet(48);
        this.effects = new EffectPool(48, 1, 23, 4, 2);
        this.background = new TileLayer();
        this.background.setLayerVariant(48, 1);
        this.background.setIndex(0, 0, true);
        this.marker = new TileLayer();
        this.marker.setLayerVariant(48, 1);
        this.marker.setIndex(1, 0, true);
        this.aimer = new TileLayer();
        this.aimer.setLayerVariant(48, 1);
        this.aimer.setIndex(28, 0, true);
        this.cloud = new TileLayer();
        this.cloud.setLayerVariant(48, 1);
        this.cloud.setIndex(13, 0, true);
        this.shadow = new TileLayer();
        this.shadow.setLayerVariant(48, 1);
        this.shadow.setIndex(10, 0, true);
        this.flag = new TileLayer();
        this.flag.setLayerVariant(48, 1);
        this.flag.setIndex(11, 0, true);
        this.pointer = new TileLayer();
        this.pointer.setLayerVariant(48, 1);
        this.pointer.setIndex(12, 0, true);
        // The static TileLayer.bounds is read right after the matching layer's resetBounds, so
        // each read depends on that order. Indices 1 and 3 serve as top and bottom, and 0 and 2 as
        // left and right.
        this.pointer.resetBounds();
        this.pointerOffset = (TileLayer.bounds[3] - TileLayer.bounds[1]) / 2;
        this.flag.resetBounds();
        // maxHeight is the negated top bound of the flag less 5 px, so the meter stays within the
        // flag sprite's span above poleY.
        this.maxHeight = -TileLayer.bounds[1] - 5;
        this.objectSprite = new TileLayer();
        this.objectSprite.setLayerVariant(48, 1);
        this.objectSprite.setIndex(2, 0, true);
        this.objectSprite.resetBounds();
        // Width and height of the object sprite, inclusive of both edges. These bound the random
        // spread of the spawned sprites and the sweep effect.
        this.objectWidth = TileLayer.bounds[2] - TileLayer.bounds[0] + 1;
        this.objectHeight = TileLayer.bounds[3] - TileLayer.bounds[1] + 1;
        this.splash = new TileLayer();
        this.splash.setLayerVariant(48, 1);
        // The splash layer is drawn only during the blink in state 104.
        this.splash.setIndex(27, 0, false);
        this.state = 0;
        // With state 0 the physics block is skipped, and the state 0 branch sets up the first
        // round.
        this.updatePhysics(0);
        return false;
    }

    /**
     * Draws the marker at the base and, only while aiming, a coloured line and the aimer sprite 45
     * px below it.
     */
    private void drawAim(Graphics graphics)
    {
        this.marker.setTranslation(this.baseX, this.baseY);
        this.marker.paint(graphics);

        if(this.aiming)
        {
            if(0 > this.wind)
            {
                graphics.setColor(41, 255, 222);
            }
            else
            {
                graphics.setColor(255, 47, 47);
            }
            graphics.fillRect(-3 + this.baseX, 45 + this.baseY, 7, 0);
            this.aimer.setTranslation(0 + this.baseX, 45 + this.baseY);
            this.aimer.paint(graphics);
        }
    }

    /**
     * Draws the cloud and the vertical meter in this order: full track, flashing hit band,
     * overshoot zone, flag, then the pointer at heightPx.
     */
    private void drawPower(Graphics graphics)
    {
        this.cloud.setTranslation(this.posX, this.posY);
        this.cloud.paint(graphics);
        colorTimer++;

        graphics.setColor(this.trackColor);
        // Track rectangle from maxHeight above poleY down to poleY. The later rectangles paint
        // over parts of it.
        graphics.fillRect(this.poleX - 3, this.poleY - this.maxHeight, 5, this.maxHeight);

        if((colorTimer % 2) == 0)
        {
            graphics.setColor(this.bandColorB);
            colorTimer = 0;
        }
        else
        {
            graphics.setColor(this.bandColorA);
        }

        // The target band spans lowLimit to highLimit above poleY. A y value of poleY minus h turns
        // a bar height h into a screen row.
        graphics.fillRect(this.poleX - 3, this.poleY - this.highLimit, 5, this.highLimit - this.lowLimit);
        graphics.setColor(this.poleColor);
        // Covers from maxHeight down to topLimit, the zone where heightPx counts as an overshoot.
        graphics.fillRect(this.poleX - 3, this.poleY - this.maxHeight, 5, this.maxHeight - this.topLimit);
        this.flag.setTranslation(this.poleX, this.poleY);
        this.flag.paint(graphics);
        // A larger heightPx moves the pointer up the screen, since its y is poleY minus heightPx.
        this.pointer.setTranslation(this.poleX, this.poleY - this.heightPx + this.pointerOffset);
        this.pointer.paint(graphics);

        // The shadow shows while the cloud rests and the pointer is outside the band, and hides
        // while charging.
        if(this.onGround && !this.charging)
        {
            this.shadow.paint(graphics);
        }
    }

    private void drawHud(Graphics graphics)
    {
        // The object sprite is drawn 9 px above cursorY.
        this.objectSprite.setTranslation(this.cursorX, this.cursorY - 9);
        this.objectSprite.paint(graphics);
    }

    /**
     * Draws back to front: background, then the scene layers in an order chosen by state, then
     * engine sprites, marks, effects, and the overlay last.
     */
    public final void paint(Graphics graphics)
    {
        this.background.paint(graphics);
        switch(this.state)
        {
            case 0:
            case 1:
            case 2:
            case 7:
            case 102:
            case 103:
            case 104:
                {
                    this.drawAim(graphics);
                    this.drawPower(graphics);
                    this.drawHud(graphics);

                    // мигание: 3 кадра видно, 3 кадра нет
                    if((this.state == 104) && this.wallHit && ((this.frameCount % 6) < 3))
                    {
                        this.splash.setTranslation(this.cursorX, this.cursorY - this.objectHeight / 4);
                        this.splash.paint(graphics);
                    }
                    break;
                }
            // In every state not listed above, such as charging, release and the first overshoot
            // states, the meter and cloud are drawn after the object and so cover it.
            default:
                this.drawAim(graphics);
                this.drawHud(graphics);
                this.drawPower(graphics);
                break;
        }

        GameUtil.drawSprites(graphics);
        GameEngine.paintMarks(graphics);
        this.effects.draw(graphics);
        GameEngine.drawOverlay(graphics);
    }

    /**
     * Advances one frame. Engine timers, marks, sprites, effects and the aimer always tick; the
     * rest runs only while the engine is running. Returns GameEngine.STAY unless the finished game
     * is dismissed.
     */
    public final int update(int msDelta)
    {
        this.frameCount++;
        GameEngine.tick(msDelta);
        GameEngine.updateMarks();
        GameUtil.updateSprites();
        this.effects.updateParticles(msDelta);
        this.aimer.update(msDelta);

        if(GameEngine.isRunning())
        {
            this.marker.update(msDelta);

            if(GameEngine.isGameOver())
            {
                // The rank is set once; hasResult keeps later frames from setting it again.
                if(!GameEngine.hasResult())
                {
                    GameEngine.setResult(GameEngine.rankForScore(this.computeScore()));
                }

                // Leaving needs either the result ready with key 16 held, or an engine skip
                // request.
                if((GameEngine.isResultReady() && GameUtil.isKeyHeld(16)) || GameEngine.isSkipRequested())
                {
                    this.computeScore();
                    return GameEngine.nextState(GameEngine.finish(true));
                }
                else
                {
                    return GameEngine.STAY;
                }
            }
            else
            {
                // updatePhysics runs before the burst, so the tier chosen below uses this frame's
                // height.
                this.updatePhysics(msDelta);

                // shotCountdown counts frames between bursts of sprites. Bursts only happen once
                // the charge phase has begun (state above 2), and never during the overshoot
                // states from 102 up.
                if(--this.shotCountdown < 0)
                {
                    if(this.state > 2)
                    {
                        if(this.state >= 102)
                        {
                            return GameEngine.STAY;
                        }
                        this.shotCountdown = this.shotInterval;
                        int t = 0;

                        // Tier t splits the meter into quarters of maxHeight. With maxHeight 100 a
                        // quarter is 25, so heightPx 30 gives t 2 and 80 gives t 4.
                        if(this.heightPx < (this.maxHeight / 4))
                        {
                            t = 1;
                        }
                        else if(this.heightPx < ((this.maxHeight / 4) << 1))
                        {
                            t = 2;
                        }
                        else if(this.heightPx < ((this.maxHeight / 4) * 3))
                        {
                            t = 3;
                        }
                        else
                        {
                            t = 4;
                        }
                        int height = 90;
                        int force = 15;

                        // Burst size and next interval follow hitType: one sprite every 20 frames
                        // at first, one every 10 after targetHeight, and a GameUtil.random(2, 5)
                        // count with force 19 every 5 frames during an overshoot. Each sprite
                        // lands at a random point within half the object's size around the cursor,
                        // with a horizontal value of plus or minus 10.
                        switch(this.hitType)
                        {
                            case 0:
                                this.shotInterval = 20;
                                GameUtil.spawnSprite(this.cursorX + GameUtil.random(-this.objectWidth / 2, this.objectWidth / 2), this.cursorY - GameUtil.random(-this.objectHeight / 2, this.objectHeight / 2), height, (GameUtil.random(0, 2) == 1 ? 10 : -10), force, t);
                                break;
                            case 1:
                                this.shotInterval = 10;
                                GameUtil.spawnSprite(this.cursorX + GameUtil.random(-this.objectWidth / 2, this.objectWidth / 2), this.cursorY - GameUtil.random(-this.objectHeight / 2, this.objectHeight / 2), height, (GameUtil.random(0, 2) == 1 ? 10 : -10), force, t);
                                break;
                            case 2:
                            case 3:
                                this.shotInterval = 5;

                                int count = GameUtil.random(2, 5);
                                for(int i = 0; i < count; i++)
                                {
                                    GameUtil.spawnSprite(this.cursorX + GameUtil.random(-this.objectWidth / 2, this.objectWidth / 2), this.cursorY - GameUtil.random(-this.objectHeight / 2, this.objectHeight / 2), height, (GameUtil.random(0, 2) == 1 ? 10 : -10), 19, t);
                                }
                                break;
                        }
                    }
                }

                return GameEngine.STAY;
            }
        }
        else
        {
            return GameEngine.STAY;
        }
    }

    /**
     * Meter physics in fixed point with 10 fraction bits. gravity is added each frame, speed grows
     * by accel while charging, and walk is an extra push on level 5.
     */
    private int gravity = 100;
    private int speed;
    private int accel = 25;
    /**
     * Accumulated meter height in 1/1024 px. States 0 and 8 reset it to zero.
     */
    private int gravityForce;
    private int minHeight = 10;// минимальная высота цели
    /**
     * When charging starts on level 5 it is set to gravity shifted left by 2, which is 400. On
     * frames with key 16 up it is added to gravityForce and then drops by 40, so it adds 400, 360
     * and so on down to 40: 2200 in all, about 2 px.
     */
    private int walk;

    /**
     * Runs once per update: first the meter physics for states above 1 other than 6 and 7, then
     * the switch on state. Most branches set the next state and return, so that state's work
     * starts on the next frame.
     */
    private void updatePhysics(int msDelta)
    {
        this.cloud.update(msDelta);
        this.objectSprite.update(msDelta);
        this.shadow.update(msDelta);

        if(this.state > 1)
        {
            switch(this.state)
            {
                case 6:
                case 7:
                    break;
                default:
                    {
                        // The height keeps creeping up by gravity per frame in states 2 to 4 and 8
                        // even without charging, about one pixel every 10 frames at 100 per frame.
                        // State 5 and the overshoot states stop this.
                        if(this.state != 5 && this.state < 100)
                        {
                            this.gravityForce += this.gravity;
                            if(this.walk > 0)
                            {
                                if(!GameUtil.isKeyHeld(16))
                                {
                                    this.gravityForce += this.walk;
                                    this.walk -= 40;
                                }
                            }
                        }

                        // Starting from zero, 10 frames of charging add 25 times 55, which is
                        // 1375, on top of 1000 from gravity. That totals 2375, and 2375 >> 10
                        // gives heightPx 2.
                        if(this.charging)
                        {
                            this.speed += this.accel;
                            this.gravityForce += this.speed;
                        }

                        this.heightPx = this.gravityForce >> 10;
                        // The state < 100 check keeps hitType from falling back to 1 during the
                        // overshoot stages.
                        if(this.heightPx > this.targetHeight && this.state < 100)
                        {
                            this.hitType = 1;
                        }

                        // указатель вне зоны попадания
                        if(this.heightPx >= this.highLimit || this.heightPx <= this.lowLimit)
                        {
                            this.aimer.setAnimation(0);
                        }

                        // An overshoot clamps the pointer at the top and enters state 100 once. It
                        // counts a drop and switches the object to frame 4, while hitTimer and
                        // waitTicks start the staged sequence that states 100 to 104 play.
                        if(this.heightPx > this.topLimit)
                        {
                            if(this.heightPx > this.maxHeight)
                            {
                                this.heightPx = this.maxHeight;
                            }
                            if(this.state < 100)
                            {
                                this.hitType = 2;
                                this.state = 100;
                                this.aiming = false;
                                this.onGround = false;
                                this.hitTimer = this.hitDelay;
                                this.waitTicks = 2;

                                this.dropCount++;

                                if(this.objectSprite.index != 4)
                                {
                                    this.objectSprite.setIndex(4, 0, false);
                                }
                            }
                        }

                        // aiming is off while charging and in every state from 100 up.
                        if(this.isAirborne())
                        {
                            this.aiming = false;
                        }
                        else
                        {
                            this.aiming = true;
                        }

                        // A release is taken only when not charging and below state 100. Key code
                        // 128 sets state 5, whose branch in the switch below runs in this same
                        // call.
                        if(!this.isAirborne())
                        {
                            if(GameUtil.isKeyPressed(128))
                            {
                                this.released = true;
                                this.state = 5;
                                this.aiming = false;
                                this.onGround = false;
                            }
                        }
                        break;
                    }
            }
        }

        switch(this.state)
        {
            case 0: // init
                {
                    // total is how many slices the band's top height is divided into; more slices
                    // give a narrower band.
                    int total = 3;    // кол-во промежуточных точек для делителя
                    switch(GameEngine.getLevel())
                    {
                        case 1:
                            total = 3;
                            break;
                        case 2:
                            total = 3;
                            break;
                        case 3:
                            total = 4;
                            break;
                        case 4:
                            total = 4;
                            break;
                        case 5:
                            total = 5;
                            break;
                    }

                    int dist = this.maxHeight / 5;

                    // topLimit lies a random whole number of fifths of maxHeight below the top.
                    // With maxHeight 100 and a draw of 1, it is 80.
                    this.topLimit = this.maxHeight - (dist * GameUtil.random(1, 3));

                    // The band is the top slice below topLimit. With topLimit 80, level 5 gives a
                    // slice of 16 and a band from 64 to 80, while level 1 gives 26, so 54 to 80.
                    int dist2 = this.topLimit / total;
                    this.highLimit = this.topLimit;
                    this.lowLimit = this.highLimit - dist2;

                    GameUtil.resetEffects();

                    GameUtil.resetEffects();

                    this.baseX = 130;
                    this.baseY = 135;
                    this.aiming = false;
                    // Cloud and object start one object width past screenWidth and slide in during
                    // state 1.
                    this.posX = GameUtil.screenWidth + this.objectWidth;
                    this.posY = 135;
                    this.charging = false;
                    this.onGround = false;
                    this.heightPx = 0;
                    this.gravityForce = 0;
                    this.speed = 0;

                    // targetHeight lies between minHeight and 6 px below maxHeight.
                    this.targetHeight = GameUtil.random(this.minHeight, this.maxHeight - 6);

                    this.cursorX = GameUtil.screenWidth + this.objectWidth;
                    this.cursorY = 135;
                    this.hitType = 0;

                    this.objectSprite.setIndex(2, 0, false);
                    this.cloud.setIndex(13, 0, true);

                    // Per-round release tracking restarts here; the score counters carry over
                    // across rounds.
                    this.releases = 0;
                    this.firstInBand = false;
                    this.secondInBand = false;

                    this.pass1 = 1;
                    this.pass2 = 1;

                    this.state = 1;
                    this.shotInterval = 20;
                    this.shotCountdown = this.shotInterval;
                    this.wallHit = false;
                    return;
                }
            // Slides cloud and object left 20 px per frame until the object reaches baseX. Both
            // then snap to baseX, so neither goes past it.
            case 1:
                this.posX += this.moveStep;
                this.cursorX += this.moveStep;

                if(this.cursorX <= this.baseX)
                {
                    this.cursorX = this.baseX;
                    this.posX = this.baseX;
                    this.state = 2;
                    return;
                }
                return;
            // Moves the cloud 20 px per frame toward a point half an object width plus 10 px right
            // of baseX, then goes to state 103. Coming from the left, it clamps on the target and
            // switches state on the following frame.
            case 101:
                {
                    int target = this.baseX + this.objectWidth / 2 + 10;

                    if(this.posX < target)
                    {
                        this.posX -= this.moveStep;

                        if(this.posX > target)
                        {
                            this.posX = target;
                        }
                    }
                    else if(this.posX > target)
                    {
                        this.posX += this.moveStep;

                        if(this.posX < target)
                        {
                            this.state = 103;
                        }
                    }
                    else
                    {
                        this.state = 103;
                    }
                    return;
                }
            // Moves the cloud right to its rest x of 190. onGround starts true so the shadow
            // shows, unless the pointer is already in the band.
            case 2:
                if(this.marker.index != 1)
                {
                    this.marker.setIndex(1, 0, true);
                }
                this.posX -= this.moveStep;

                if(this.posX >= this.maxPosY)
                {
                    this.posX = this.maxPosY;
                    this.state = 3;
                    this.onGround = true;

                    if(this.heightPx < this.highLimit && this.heightPx > this.lowLimit)
                    {
                        this.onGround = false;
                    }
                    this.aiming = true;
                    return;
                }
                return;
            // Slides cloud and object right off screen, then state 0 starts a new round.
            case 102:
                this.posX -= this.moveStep;
                this.cursorX -= this.moveStep;
                if(this.cursorX > GameUtil.screenWidth + this.objectWidth)
                {
                    this.state = 0;
                }
                return;
            // Moves the cloud back to baseX. On arrival a sweep plays if both releases hit;
            // otherwise a drop in this round sets wallHit, so paint flashes the splash.
            case 103:
                this.posX += this.moveStep;

                if(this.posX <= this.baseX)
                {
                    this.posX = this.baseX;
                    this.state = 104;

                    this.blink = 15;

                    // оба попадания удачные
                    if((this.pass1 >= 2) && (this.pass2 >= 2))
                    {
                        this.effects.spawnSweep(this.cursorX - this.objectWidth / 2, this.cursorY - this.objectHeight / 2, this.objectWidth, this.objectHeight,
                            8, 7, 15, true);

                    }
                    else
                    if(this.hitType >= 2)
                    {
                        this.wallHit = true;
                    }
                }
                return;
            // After a drop the object shifts 2 px left during the waitTicks frames. When blink
            // runs out, state 102 slides everything away.
            case 104:
                if(this.hitType >= 2)
                {
                    if(--this.waitTicks >= 0)
                    {
                        this.cursorX -= 2;
                    }
                }

                if(--this.blink < 0)
                {
                    this.state = 102;
                }
                return;
            // The cloud returns to 190 while hitTimer counts down, and with hitDelay 15 each stage
            // lasts 16 frames. At the end of the first stage the object switches to frame 5 and
            // hitType becomes 3. The second stage resets base and object height and moves to state
            // 101.
            case 100:
                this.posX -= this.moveStep;
                if(this.posX >= this.maxPosY)
                {
                    this.posX = this.maxPosY;
                }

                if(--this.hitTimer < 0)
                {
                    switch(this.hitType)
                    {
                        case 2:
                            this.hitTimer = this.hitDelay;
                            this.hitType = 3;

                            if(this.objectSprite.index != 5)
                            {
                                this.objectSprite.setIndex(5, 0, false);
                            }
                            break;
                        case 3:
                            this.cursorY = this.baseY = 135;
                            this.state = 101;
                            break;
                    }
                }
                return;
            // Idle at rest. Holding key code 16 without key code 128 starts charging in state 4;
            // otherwise the cloud keeps settling and charging stays off.
            case 3:
                if(GameUtil.isKeyHeld(128) || !GameUtil.isKeyHeld(16))
                {
                    this.finaliseBase();
                    if(this.heightPx < this.highLimit && this.heightPx > this.lowLimit)
                    {
                        this.onGround = false;
                    }
                    this.charging = false;
                }
                else
                {
                    this.charging = true;
                    // Level 5 adds the walk push, which acts only on frames when key code 16 is
                    // up.
                    if (GameEngine.getLevel()==5)
                    {
                        this.walk=this.gravity<<2;
                    }

                    this.state = 4;
                }
                return;
            // While key code 16 is held, the cloud moves left to 140 and switches to frame 14
            // there. Letting go stops charging, returns to state 3 and restores frame 13.
            case 4:
                if(GameUtil.isKeyHeld(16))
                {
                    if(130 + this.snapMargin < this.posX)
                    {
                        this.posX += this.moveStep;
                        if(this.posX <= 130 + this.snapMargin)
                        {
                            this.posX = 130 + this.snapMargin;
                            this.cloud.setIndex(14, 0, true);
                        }
                    }
                    this.charging = true;
                }
                else
                {
                    this.charging = false;
                    this.state = 3;
                    this.cloud.setIndex(13, 0, true);
                }
                return;
            case 5:
                this.finaliseBase();

                // Object and base are lifted by dropOffset to 120, and the object is placed at the
                // base.
                this.cursorY = this.baseY = 135 - this.dropOffset;
                this.cursorX = this.baseX;

                // resultAnim is the object sprite's frame for state 6. Its value depends on whether
                // this is the first or second release and on which releases landed in the band.
                this.resultAnim = 25;
                // When hitType is 2 this block is skipped and state stays 5, so the case repeats
                // on the next frame.
                if(this.hitType != 2)
                {
                    this.nextAnim = this.objectSprite.index;
                    if(this.released)
                    {
                        this.releases++;

                        int visPos = this.heightPx;
                        int status = 1;
                        // The hit test uses strict bounds, so a height exactly on lowLimit or
                        // highLimit is a miss. status 2 is a hit and 1 a miss.
                        if(visPos < this.highLimit && visPos > this.lowLimit)
                        {
                            status = 2;
                            this.perfectCount++;
                        }
                        else
                        {
                            this.missCount++;
                        }

                        // Leaves a mark on the pole at the release height, with y equal to poleY
                        // minus that height.
                        GameEngine.addMark(this.poleX, this.poleY - visPos, status);

                        if(this.releases == 1)
                        {
                            this.pass1 = status;
                        }
                        else
                        {
                            this.pass2 = status;
                        }

                        if(status == 1)
                        {
                            this.nextAnim = 2;
                        }
                        else
                        {
                            this.nextAnim = 3;
                        }

                        // firstInBand and secondInBand record hits by release number and pick
                        // resultAnim below. For example, a miss then a hit gives frame 6, and two
                        // hits give frame 8.
                        if(status != 1)
                        {
                            switch(this.releases)
                            {
                                case 1:
                                    this.firstInBand = true;
                                    break;
                                case 2:
                                    this.secondInBand = true;
                                    break;
                            }
                        }

                        if(this.releases == 1)
                        {
                            if(this.firstInBand)
                            {
                                this.resultAnim = 6;
                            }
                            else
                            {
                                this.resultAnim = 25;
                            }
                        }
                        else if(this.releases == 2)
                        {
                            if(this.firstInBand && this.secondInBand)
                            {
                                this.resultAnim = 8;
                            }
                            else if(!this.firstInBand && this.secondInBand)
                            {
                                this.resultAnim = 6;
                            }
                            else
                            {
                                this.resultAnim = 25;
                            }
                        }

                    }
                    else
                    {
                        // Without a release the frame is 9 if the first release hit, else 7; both
                        // release counts make the same choice.
                        if(this.releases <= 1)
                        {
                            if(this.firstInBand)
                            {
                                this.resultAnim = 9;
                            }
                            else
                            {
                                this.resultAnim = 7;
                            }
                        }
                        else if(this.releases == 2)
                        {
                            if(this.firstInBand)
                            {
                                this.resultAnim = 9;
                            }
                            else
                            {
                                this.resultAnim = 7;
                            }
                        }
                    }

                    this.state = 6;
                    return;
                }
                break;
            // Shows the chosen result frame with the object 15 px above the base, then waits in
            // state 7.
            case 6:
                this.finaliseBase();

                this.objectSprite.setIndex(this.resultAnim, 0, false);

                this.baseY = 135;
                this.cursorY = this.baseY - 15;
                this.state = 7;
                return;
            // Waits for the result animation to finish. After one release, state 8 sets up the
            // second charge; after two, bonusCount counts the round and state 103 brings the cloud
            // home. Meanwhile the cloud moves left on a second release and otherwise keeps
            // settling right.
            case 7:
                if(this.objectSprite.isAnimationDone())
                {
                    this.cursorX = this.baseX;
                    this.cursorY = this.baseY;

                    if(this.releases != 2)
                    {
                        this.state = 8;
                    }
                    else
                    {
                        this.state = 103;
                        this.bonusCount++;
                    }
                }

                if(this.releases == 2)
                {
                    this.posX += this.moveStep;
                    if(this.posX <= this.baseX)
                    {
                        this.posX = this.baseX;
                    }
                }
                else
                {
                    this.finaliseBase();
                }
                return;
            // Second charge: the meter restarts at zero and control returns to state 2, with the
            // marker on frame 24 and the object on nextAnim.
            case 8:
                this.marker.setIndex(24, 0, false);
                this.objectSprite.setIndex(this.nextAnim, 0, false);

                this.state = 2;
                this.onGround = true;
                this.aiming = true;

                this.heightPx = 0;
                this.gravityForce = 0;
                this.speed = 0;
                return;
            case 10:
                break;
        }
    }

    /**
     * Frees sprite set 48, marks, sprites and effects, and drops the layers. paint and update use
     * these layers, so they must not run after this.
     */
    public final void release()
    {
        GameUtil.releaseLayer(48, 1);
        GameEngine.releaseMarks();
        GameUtil.clearSprites();
        this.effects.dispose();
        this.background = null;
        this.cloud = null;
        this.shadow = null;
        this.flag = null;
        this.pointer = null;
        this.objectSprite = null;
        this.marker = null;
        this.aimer = null;
        this.splash = null;
    }

    public final void setSoundLevel(int level)
    {
        GameUtil.setSoundLevel(level);
    }

    /**
     * releases counts the releases in the current round, from 0 to 2. The other counters feed
     * computeScore and are reset only in initGame.
     */
    private int releases;
    private int difficulty;
    private boolean secondInBand;
    private boolean firstInBand;
    private int missCount;
    private int dropCount;
    private int perfectCount;
    private int bonusCount;

    /**
     * Moves posX 20 px right toward 190 and clamps it there. A call with posX already at or past
     * 190 does nothing.
     */
    private void finaliseBase()
    {
        if(this.posX < this.maxPosY)
        {
            this.posX -= this.moveStep;

            if(this.posX >= this.maxPosY)
            {
                this.posX = this.maxPosY;
            }
        }
    }

    /**
     * True while charging or in any state from 100 up; on such frames no release is taken and no
     * aim line is shown.
     */
    private boolean isAirborne()
    {
        if(this.charging || this.state >= 100)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The score starts at 100, loses 10 per miss and 20 or 25 per drop, gains 2 per hit, and
     * compares completed rounds with difficulty. At level 1, 1 miss, no drops, 3 hits and 2 rounds
     * against difficulty 1 give 100 - 10 + 6 + 2 = 98 before clampScore.
     */
    private int computeScore()
    {
        int score;

        int surplus;
        // surplus is how many bonuses exceed difficulty and shortfall how many are missing. At
        // most one of them is non-zero.
        if((this.bonusCount - this.difficulty) > 0)
        {
            surplus = (this.bonusCount - this.difficulty);
        }
        else
        {
            surplus = 0;
        }

        int shortfall;
        if((this.bonusCount - this.difficulty) < 0)
        {
            shortfall = ((this.bonusCount - this.difficulty));
            shortfall = -shortfall;
        }
        else
        {
            shortfall = 0;
        }

        // Levels 4 and 5 take 25 per drop, and level 5 also takes 25 per missing round. Any other
        // level scores 100.
        switch(GameEngine.getLevel())
        {
            case 1:
                score = 100 - ((missCount) * 10) - (((dropCount) * 20)) + ((
                    (perfectCount) << 1)) + (surplus << 1) - (shortfall * 20);
                break;
            case 2:
                score = 100 - ((missCount) * 10) - (((dropCount) * 20)) + ((
                    (perfectCount) << 1)) + (surplus << 1) - (shortfall * 20);
                break;
            case 3:
                score = 100 - ((missCount) * 10) - (((dropCount) * 20)) + ((
                    (perfectCount) << 1)) + (surplus << 1) - (shortfall * 20);
                break;
            case 4:
                score = 100 - ((missCount) * 10) - (((dropCount) * 25)) + ((
                    (perfectCount) << 1)) + (surplus << 1) - (shortfall * 20);
                break;
            case 5:
                score = 100 - ((missCount) * 10) - (((dropCount) * 25)) + ((
                    (perfectCount) << 1)) + (surplus << 1) - (shortfall * 25);
                break;
            default:
                score = 100;
                break;
        }

        return GameEngine.clampScore(score);
    }
}
