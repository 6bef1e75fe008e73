/*
 * Runs a minigame scene in which a cursor swings along an arc carrying one target, releases it on
 * a thrown path, and key 16 triggers a hook strike that knocks passing targets upward. initGame
 * reads the level and measures sprite frames, and it must run before paint or update. update
 * advances the hook state machine, the swing, every target's motion and the round cycle, while
 * paint only draws from the shared fields. Targets live in a fixed three-slot int table that is
 * reused across rounds. The score falls for each bonus target that lands in the lower area and for
 * each caught ordinary target, and rises by one per caught bonus.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScene extends GameEngine
{
    private TileLayer sceneSprite;
    private TileLayer trailSprite;
    private TileLayer hookSprite;
    /**
     * Vertical position of the hook pivot; hit distances in update are measured from (0, baseY).
     */
    private int baseY;
    /**
     * Hook state machine: 0 arms the idle frame, 1 waits for key 16, 2 plays the strike and tests
     * for hits, 3 counts hookTimer down before rearming.
     */
    private int hookState;
    private int hookTimer;
    /**
     * Radius of the ring on which a strike catches targets, and also the hook's resting x offset.
     */
    private int anchorX;
    private int spriteOffsetX;
    private int spriteOffsetY;
    /**
     * Width of frame 5 plus one pixel; it sets the thickness of the catch ring.
     */
    private int targetWidth;
    private int originX;
    private int originY;
    /**
     * Pivot heights for the two swing sides: side 1 uses lowY with a falling swingPos, side 2 uses
     * highY with a rising one.
     */
    private int lowY;
    private int highY;
    private int cursorX;
    private int cursorY;
    /**
     * Round phase: 0 while swinging, 1 once the swing has stopped at an end of its arc, 2 while
     * waiting to deal the next round after a target left play.
     */
    private int mode;
    private int side;
    private int swingRadius;
    /**
     * The swing angle stays between minSwing and maxSwing; turnPos, which lies swingMargin past
     * the starting end, is where the carried target is released.
     */
    private int swingPos;
    private int maxSwing;
    private int swingMargin;
    private int turnPos;
    private int minSwing;
    private boolean launched;
    private int activeIndex;
    /**
     * Right and top edges of frame 1. A target with x in (0, limitX) and y at or below limitY
     * splashes and leaves play.
     */
    private int limitX;
    private int limitY;
    /**
     * Sizes of frames 18 to 26, indexed by sprite type minus 18, used to centre a carried target
     * on the cursor.
     */
    private int[] spriteWidths;
    private int[] spriteHeights;
    private int frameCount;
    // Per target: 0/1 position, 2 active flag, 3/4 acceleration, 7 side, 8 sprite type,
    // 9 motion mode, 10/11 velocity, 12 hit flag, 13/14 fixed-point position
    private int[][] targets;
    private int[] targetTypes;
    private static int[] shallowTypes = {22, 23, 26};
    private static int[] deepTypes = {18, 20, 24, 25};
    public static int MODE_SHALLOW = 1;
    public static int MODE_DEEP = 2;
    private static int difficulty = 2;
    private static final int MAX_TARGETS = 3;
    private static final int TARGET_FIELDS = 15;
    private static final int SHOTS_MIN = 0, SHOTS_MAX = 3;
    /**
     * Type ids counted as bonus targets; update tests for 19 and 21 directly.
     */
    private static int[] bonusTypes = {19, 21};
    /**
     * One flag per entry of targetTypes, whichever list was chosen, set once that type has been
     * dealt.
     */
    private int[] shallowUsed;
    private int[] bonusUsed;
    private int shotCountdown;
    private int shotInterval;
    private int speedLevel;
    private int swingStep;
    /**
     * Speed scale for fixed-point motion: each step moves by velocity times moveFactor over
     * moveDivisor.
     */
    private int moveFactor;
    private int moveDivisor;
    private int bonusChance;
    private int lostBonus;
    private int caughtFish;
    private int caughtBonus;
    /**
     * Sets layout constants only. The static difficulty is shared by all instances and picks the
     * type list in initGame.
     */
    public PlayScene(int difficulty)
    {
        baseY                   = 170 ;
        anchorX                 = 78 ;
        spriteOffsetX           = 17 ;
        spriteOffsetY           = 13 ;
        originX                 = GameUtil.screenWidth;
        lowY                    = 60 ;
        highY                   = 130 ;
        swingRadius             = 30 ;
        maxSwing                = 300 ;
        swingMargin             = 100 ;
        minSwing                = 60 ;
        spriteWidths            = new int[9];
        spriteHeights           = new int[9];
        shotInterval            = 10;
        this.difficulty         = difficulty;
    }


    public final boolean initGame()
    {
        GameEngine.setGameId(14);
        lostBonus = 0;
        caughtFish = 0;
        caughtBonus = 0;
        // Levels 1 to 5 set swing speed, motion scale and bonus odds; any other level keeps the
        // fields' previous values, which are zero on a fresh instance.
        switch (GameEngine.getLevel())
        {
            case 1:
                speedLevel = 1;
                swingStep = 8;
                moveFactor = 6;
                moveDivisor = 10;
                bonusChance = 50;
                break;
            case 2:
                speedLevel = 1;
                swingStep = 8;
                moveFactor = 6;
                moveDivisor = 10;
                bonusChance = 50;
                break;
            case 3:
                speedLevel = 2;
                swingStep = 14;
                moveFactor = 8;
                moveDivisor = 10;
                bonusChance = 50;
                break;
            case 4:
                speedLevel = 2;
                swingStep = 14;
                moveFactor = 8;
                moveDivisor = 10;
                bonusChance = 50;
                break;
            case 5:
                speedLevel = 2;
                swingStep = 20;
                moveFactor = 10;
                moveDivisor = 10;
                bonusChance = 70;
                break;
        }
        // Each setIndex followed by resetBounds fills the shared TileLayer.bounds for that frame.
        // Entries 0 and 2 are treated as left and right, 1 and 3 as top and bottom.
        sceneSprite = new TileLayer();
        sceneSprite.setLayerVariant(50, 1);
        sceneSprite.setIndex(5, 0, true);
        sceneSprite.resetBounds();
        targetWidth = TileLayer.bounds[2] - TileLayer.bounds[0] + 1;
        trailSprite = new TileLayer();
        trailSprite.setLayerVariant(50, 1);
        trailSprite.setIndex(2, 0, true);
        hookSprite = new TileLayer();
        hookSprite.setLayerVariant(50, 1);
        hookSprite.setTranslation(0 + anchorX + spriteOffsetX, baseY + spriteOffsetY);
        sceneSprite.setIndex(1, 0, true);
        sceneSprite.resetBounds();
        limitX = TileLayer.bounds[2];
        limitY = TileLayer.bounds[1];
        // Measures frames 18 to 26, which covers every type id in shallowTypes, deepTypes and
        // bonusTypes.
        for (int i = 0; i < spriteWidths.length; i++)
        {
            sceneSprite.setIndex(i + 18, 0, true);
            sceneSprite.resetBounds();
            spriteWidths[i] = TileLayer.bounds[2] - TileLayer.bounds[0];
            spriteHeights[i] = TileLayer.bounds[3] - TileLayer.bounds[1];
        }
        // These tables must exist before resetRound below, which fills the first free slot and
        // reads the used flags.
        targets = new int[MAX_TARGETS][TARGET_FIELDS];
        if (difficulty == MODE_SHALLOW)
        {
            targetTypes = shallowTypes;
            shallowUsed = new int[shallowTypes.length];
        }
        else
        {
            targetTypes = deepTypes;
            shallowUsed = new int[deepTypes.length];
        }
        bonusUsed = new int[bonusTypes.length];
        GameUtil.initAnimations(3);
        GameUtil.initPopups(3);
        GameUtil.initParticles(50, 1, limitY);
        hookState = 0;
        hookSprite.setIndex(3, 0, true);
        resetRound();
        // The first particle burst comes after a full interval.
        shotCountdown = shotInterval;
        return false;
    }


    public final void paint(Graphics g)
    {
        // Layers draw back to front: frames 0 and 1 at the origin, then the trail, the cursor's
        // back piece, the targets, the cursor's front piece, and finally the hook and GameUtil
        // effects.
        sceneSprite.setTranslation(0, 0);
        sceneSprite.setIndex(0, 0, false);
        sceneSprite.paint(g);
        sceneSprite.setTranslation(0, 0);
        sceneSprite.setIndex(1, 0, false);
        sceneSprite.paint(g);
        trailSprite.setTranslation(0, 0);
        trailSprite.paint(g);
        if (mode == 0)
        {
            // The back piece depends on side and on release: side 1 uses frame 9 or 11, side 2
            // uses frame 6 or 8.
            switch (side)
            {
                case 1:
                    if (!launched)
                        sceneSprite.setIndex(9, 0, false);
                    else
                        sceneSprite.setIndex(11, 0, false);
                    break;
                case 2:
                    if (!launched)
                        sceneSprite.setIndex(6, 0, false);
                    else
                        sceneSprite.setIndex(8, 0, false);
                    break;
            }
            sceneSprite.setTranslation(cursorX, cursorY);
            sceneSprite.paint(g);
        }

        for (int i = 0; i < targets.length; i++)
        {
            if (targets[i][2] != 0)
            {
                // Targets left of limitX are clipped to the rows above limitY, so they vanish into
                // the lower area; the clip is reset to the full screen after each target.
                if (targets[i][0] < limitX)
                    g.setClip(0, 0, GameUtil.screenWidth, limitY);
                sceneSprite.setTranslation(targets[i][0], targets[i][1]);
                // A caught target (field 12 set) alternates between variants 0 and 4 on even and
                // odd frames, so it flickers.
                if (targets[i][12] == 0)
                    sceneSprite.setIndex(targets[i][8], 0, false);
                else
                if (frameCount % 2 == 0)
                    sceneSprite.setIndex(targets[i][8], 0, false);
                else
                    sceneSprite.setIndex(targets[i][8], 4, false);
                sceneSprite.paint(g);
                g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            }
        }

        // The front piece covers the targets only before release, so the carried target appears
        // held between the two pieces.
        if (mode == 0 && !launched)
        {
            switch (side)
            {
                case 1:
                    sceneSprite.setIndex(10, 0, false);
                    break;
                case 2:
                    sceneSprite.setIndex(7, 0, false);
                    break;
            }
            sceneSprite.setTranslation(cursorX, cursorY);
            sceneSprite.paint(g);
        }
        hookSprite.paint(g);
        GameUtil.drawAnimations(g);
        GameUtil.drawPopups(g);
        GameUtil.drawParticles(g);
        GameEngine.drawOverlay(g);
    }

    public final int update(int time)
    {
        frameCount++;
        GameEngine.tick(time);
        GameUtil.updateAnimations(time);
        GameUtil.updatePopups();
        GameUtil.updateParticles();
        // Fires every shotInterval + 1 updates because the countdown must drop below zero:
        // starting from 10, that is the 11th call. Each burst spawns a random count of particles
        // at random x left of limitX, up to 20 pixels above limitY.
        if (--shotCountdown < 0)
        {
            int count = GameUtil.random(SHOTS_MIN, SHOTS_MAX);
            for (int i = 0; i < count; i++)
                GameUtil.spawnParticle(0 + GameUtil.random(0, limitX),
                    limitY - GameUtil.random(0, 20), 90, -3, GameUtil.random(0, 2) == 1 ? 2 : -2, 12);

            shotCountdown = shotInterval;
        }
        trailSprite.update(time);
        if (GameEngine.isRunning())
        {
            switch (hookState)
            {
                case 0:
                    hookSprite.setIndex(3, 0, true);
                    hookState = 1;
                    break;
                case 1:
                    // A press is ignored once a result exists, so no strike starts after the game
                    // has ended.
                    if (!GameEngine.hasResult() && GameUtil.isKeyPressed(16))
                    {
                        hookSprite.setTranslation(0, baseY);
                        hookSprite.setIndex(5, 0, false);
                        hookState = 2;
                    }
                    break;
                case 2:
                    // While the strike animation plays, every active, uncaught target is tested on
                    // each update. The update on which the animation finishes ends the strike
                    // before any test.
                    hookSprite.update(time);
                    if (hookSprite.isAnimationDone())
                    {
                        hookSprite.setTranslation(0 + anchorX + spriteOffsetX, baseY + spriteOffsetY);
                        hookSprite.setIndex(4, 0, true);
                        // Holds the rest frame for six updates, with the timer going from 5 down
                        // to -1, before state 0 rearms.
                        hookTimer = 5;
                        hookState = 3;
                        break;
                    }

                    for (int i = 0; i < targets.length; i++)
                    {
                        if (targets[i][2] == 0 || targets[i][12] != 0)
                            continue;
                        int x = targets[i][0];
                        int y = targets[i][1];
                        // Distance from (0, baseY) to the target's stored position; it must lie
                        // strictly inside a ring of radius anchorX and width targetWidth. With
                        // targetWidth 21, that means above 68 and below 88.
                        int distance = GameUtil.sqrt(Math.abs(0 - x) * Math.abs(0 - x)
                            + Math.abs(baseY - y) * Math.abs(baseY - y));
                        if (distance > anchorX - targetWidth/2 && distance < anchorX + (targetWidth/2))
                        {
                            if (i >= 0)
                            {
                                // A hit switches the target to plain pixel motion: a random
                                // horizontal speed, 20 pixels up per update and no acceleration,
                                // so it rises until it leaves the top. Field 12 keeps it from
                                // being hit again.
                                targets[i][9] = 1;
                                targets[i][10] = GameUtil.random(-10, 10);
                                targets[i][11] = -20;
                                targets[i][3] = 0;
                                targets[i][4] = 0;
                                targets[i][12] = 1;
                                GameUtil.playAnimation(targets[i][0], targets[i][1], 50, 1, 27);
                                // Types 19 and 21 are the bonus types; every other type counts as
                                // an ordinary catch.
                                if (targets[i][8] == 19 || targets[i][8] == 21)
                                {
                                    GameUtil.showPopup(targets[i][0], targets[i][1], 0, -12, 2);
                                    caughtBonus++;
                                }
                                else
                                {
                                    GameUtil.showPopup(targets[i][0], targets[i][1], 0, -12, 0);
                                    caughtFish++;
                                }
                            }
                        }
                    }

                    break;
                case 3:
                    if (--hookTimer < 0)
                        hookState = 0;
                    break;
            }

            switch (mode)
            {
                case 0:
                    // Advances the swing. Overshooting an end clamps to it, reverses the step and
                    // sets mode 1, which has no case here, so the cursor stays put until the next
                    // round.
                    swingPos += swingStep;
                    if (swingStep > 0 && swingPos > maxSwing)
                    {
                        swingStep = -swingStep;
                        swingPos = maxSwing;
                        mode = 1;
                    }
                    else
                    if (swingStep < 0 && swingPos < minSwing)
                    {
                        swingStep = -swingStep;
                        swingPos = minSwing;
                        mode = 1;
                    }
                    // The >> 10 treats GameUtil.sin and cos results as having 10 fraction bits,
                    // giving an arc of radius swingRadius around (originX, originY).
                    cursorX = originX + (GameUtil.sin(swingPos) * swingRadius >> 10);
                    cursorY = originY + (GameUtil.cos(swingPos) * swingRadius >> 10);
                    // Release happens once per round, when swingPos passes turnPos in the swing's
                    // direction. On side 2, starting at 60 with steps of 8, turnPos is 160 and
                    // release comes at 164 on the 13th update.
                    if (!launched)
                    {
                        if (swingStep > 0 && swingPos >= turnPos)
                        {
                            launched = true;
                            if (activeIndex >= 0)
                            {
                                // The launch velocity and downward acceleration are set in pixels
                                // and then converted by toFixedPoint. A rising swing throws up and
                                // left with gravity 2; a falling swing throws left and down with
                                // gravity 1.
                                targets[activeIndex][9] = 1;
                                targets[activeIndex][10] = -8;
                                targets[activeIndex][11] = -18;
                                targets[activeIndex][3] = 0;
                                targets[activeIndex][4] = 2;
                                toFixedPoint(activeIndex);
                            }
                        }
                        else
                        if (swingStep < 0 && swingPos <= turnPos)
                        {
                            launched = true;
                            if (activeIndex >= 0)
                            {
                                targets[activeIndex][9] = 1;
                                targets[activeIndex][10] = -18;
                                targets[activeIndex][11] = 8;
                                targets[activeIndex][3] = 0;
                                targets[activeIndex][4] = 1;
                                toFixedPoint(activeIndex);
                            }
                        }
                    }
                    break;
                case 2:
                    // Waits until GameEngine reports at least 2000 elapsed before dealing the next
                    // round.
                    if (GameEngine.getElapsedTime() >= 2000L)
                        resetRound();
                    break;
            }

            for (int i = 0; i < targets.length; i++)
            {
            	if (targets[i][2] == 0)
                    continue;
                switch (targets[i][9])
                {
                    default:
                        break;

                    case 0:
                        // A carried target (motion 0) is centred on the cursor using its frame
                        // size.
                        targets[i][0] = cursorX - spriteWidths[targets[i][8] - 18] / 2;
                        targets[i][1] = cursorY - spriteHeights[targets[i][8] - 18] / 2;
                        break;

                    case 1:
                        if (targets[i][12] == 0)
                        {
                            // Fixed-point step scaled by moveFactor over moveDivisor. At level 1,
                            // a velocity of -8 pixels (-8192) moves -4915 units per update, about
                            // 4.8 pixels.
                            targets[i][13] += (targets[i][10] * moveFactor) / moveDivisor;
                            targets[i][14] += (targets[i][11] * moveFactor) / moveDivisor;
                            targets[i][0] = targets[i][13] >> 10;
                            targets[i][1] = targets[i][14] >> 10;
                            targets[i][10] += (targets[i][3] * moveFactor) / moveDivisor;
                            targets[i][11] += (targets[i][4] * moveFactor) / moveDivisor;
                        }
                        else
                        {
                            // Caught targets were given pixel velocities when hit, so they move
                            // unscaled.
                            targets[i][0] += targets[i][10];
                            targets[i][1] += targets[i][11];
                            targets[i][10] += targets[i][3];
                            targets[i][11] += targets[i][4];
                        }
                        break;
                }
                // Leaving past the left, bottom or top edge removes a target without effects.
                if (targets[i][0] < 0 || targets[i][1] > GameUtil.screenHeight || targets[i][1] < 0)
                {
                    targets[i][2] = 0;
                }
                else
                if (targets[i][0] > 0 && targets[i][0] < limitX && targets[i][1] >= limitY)
                {
                    // Landing inside the lower area plays a splash and removes the target; a bonus
                    // type lost this way lowers the score through lostBonus.
                    GameUtil.playAnimation(targets[i][0], limitY, 50, 1, 17);
                    targets[i][2] = 0;
                    if (targets[i][8] == 19 || targets[i][8] == 21)
                    {
                        GameUtil.showPopup(targets[i][0], limitY, 0, -12, 1);
                        lostBonus++;
                    }
                }
                // Only targets removed during this update reach here, because inactive ones were
                // skipped above; any removal starts the wait for the next round.
                if (targets[i][2] == 0)
                	mode = 2;
            }
            if (GameEngine.isGameOver())
            {
                // The result is computed only once. After that the scene stays until the result is
                // ready and key 16 is held, or until a skip is requested.
                if (!GameEngine.hasResult())
                	GameEngine.setResult(GameEngine.rankForScore(computeScore()));
                if ((GameEngine.isResultReady() && GameUtil.isKeyHeld(16)) || GameEngine.isSkipRequested())
                {
                	return GameEngine.nextState(GameEngine.finish(true));
                }
                else
                    return GameEngine.STAY;
            }
        }
        return GameEngine.STAY;
    }

    public final void release()
    {
        // Frees the layer variant loaded in initGame and clears the GameUtil effects. targets
        // becomes null, so initGame must run again before update or paint.
        GameUtil.releaseLayer(50, 1);
        sceneSprite = null;
        trailSprite = null;
        hookSprite = null;
        GameUtil.clearAnimations();
        GameUtil.clearPopups();
        GameUtil.clearParticles();
        targets = null;
    }

    public final void setSoundLevel(int n)
    {
    	GameUtil.setSoundLevel(n);
    }

    /**
     * Starts a round: picks a side, resets the swing to that side's starting end, and deals a new
     * type into the first free target slot. activeIndex stays -1 when all three slots are busy.
     */
    private void resetRound()
    {
        mode = 0;
        cursorX = 1000;
        int side = 0;
        // A draw of 0 picks side 2, high with a rising swing; any other draw picks side 1, low
        // with a falling swing.
        int j = GameUtil.random(0, speedLevel);
        if (j == 0)
        {
            this.side = 2;
            cursorY = highY;
            swingStep = Math.abs(swingStep);
            swingPos = minSwing;
            originY = highY;
            // The release point lies swingMargin into the swing: 60 + 100 = 160 on this side, and
            // 300 - 100 = 200 on the other.
            turnPos = swingPos + swingMargin;
        }
        else
        {
            this.side = 1;
            cursorY = lowY;
            swingStep = -Math.abs(swingStep);
            swingPos = maxSwing;
            originY = lowY;
            turnPos = swingPos - swingMargin;
        }
        launched = false;
        side = this.side;
        int index = -1;
        int i = 0;
        for (; i < targets.length; i++)
        {
            if (targets[i][2] != 0)
            {
                continue;
            }
            targets[i][2] = 1;
            targets[i][9] = 0;
            index = i;
            j = GameUtil.random(0, 100);
            // bonusChance is a percentage: at 70, draws below 70 deal a bonus type.
            if (j < bonusChance)
            {
                int t = 0;
                // Types are dealt without repeats until each has been used, and then the flags
                // clear. With two bonus types, the second bonus dealt is always the other one.
                for(int q = 0; q < bonusUsed.length; q++)
                {
                	if (bonusUsed[q] == 0)
                	{
                		t++;
                		break;
                	}
                }
                // Every bonus type has been used: start over
                if (t == 0)
                    for(int q = 0; q < bonusUsed.length; q++)
                        bonusUsed[q] = 0;
                
                do
                {
                    j = GameUtil.random(0, bonusTypes.length);
                }
                while (bonusUsed[j] == 1);
                targets[i][8] = bonusTypes[j];
                bonusUsed[j] = 1;
            }
            else
            {
            	int t = 0;
            	for(int q = 0; q < shallowUsed.length; q++)
                {
                	if (shallowUsed[q] == 0)
                	{
                		t++;
                		break;
                	}
                }
                // Every target type has been used: start over
                if (t == 0)
                    for(int q = 0; q < shallowUsed.length; q++)
                        shallowUsed[q] = 0;
                
                do
                {
                    j = GameUtil.random(0, targetTypes.length);
                }
                while (shallowUsed[j] == 1);
                targets[i][8] = targetTypes[j];
                shallowUsed[j] = 1;
            }
            // The new target starts at the cursor with motion 0, so update keeps it on the cursor
            // until release; field 12 clears the caught flag.
            targets[i][0] = cursorX;
            targets[i][1] = cursorY;
            targets[i][7] = side;
            targets[i][12] = 0;
            break;
        }

        activeIndex = index;
        // A hook still in its cooldown is rearmed at once for the new round.
        if (hookState == 3)
            hookState = 0;
    }

    // Switches a target's position, velocity and acceleration to fixed point (10 fraction bits)
    private void toFixedPoint(int i)
    {
        // Position moves to fields 13 and 14, so fields 0 and 1 keep whole pixels for drawing and
        // bounds tests.
        targets[i][13] = targets[i][0] << 10;
        targets[i][14] = targets[i][1] << 10;
        targets[i][10] <<= 10;
        targets[i][11] <<= 10;
        targets[i][3] <<= 10;
        targets[i][4] <<= 10;
    }
    
    private int computeScore()
    {
    	// Each lost bonus costs 15, each ordinary catch costs 20 and each caught bonus adds 1: one
    	// lost, two caught and three bonuses give 100 - 15 - 40 + 3 = 48 before clamping.
    	int score = 100 - lostBonus * 15 - caughtFish * 20 + caughtBonus;
    	return GameEngine.clampScore(score);
    }
}
