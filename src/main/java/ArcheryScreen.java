/*
 * Runs an archery mini-game as a GameEngine screen: update advances three state machines each
 * frame, and paint layers the result over animations from tile layer 51, variant 1. The stage
 * machine slides a pivot in from the right, swings an aim angle with two delayed trailing copies
 * drawn as coloured lines, and later slides it back out. The shotPhase machine reacts to key 16 by
 * either scoring a hit through an oscillating power gauge or sending a miss marker along the aim
 * line. The moveState machine moves the bow graphics and their arrow animation, and the hit, miss
 * and shot counts feed computeScore once GameEngine reports game over.
 */
import javax.microedition.lcdui.Graphics;

 public final class ArcheryScreen extends GameEngine {
   private TileLayer bowSprite;
   private TileLayer arrowSprite;
   private TileLayer targetSprite;
   private int frameCount;
   /**
    * Stage of the aim pivot: 0 slides it in from the right, 1 swings the aim, 2 slides it out to
    * the right, and resetPositions then starts again at 0.
    */
   private int stage;
   private int tipXA;
   private int tipYA;
   private int boundLeft;
   private int boundRight;
   private int boundTop;
   private int boundBottom;
   private int moveSpeed = 20;
   /**
    * Leading aim angle, kept between 80 and maxAngle while swinging; aimAngleB and aimAngleC
    * follow it after their delays run out.
    */
   private int aimAngleA;
   private boolean swingDirA;
   private boolean swingDirB;
   private boolean swingDirC;
   private boolean swinging;
   private int maxAngle = 140;
   private int pivotX;
   private int pivotY;
   private int originX = 190;
   private int originY = 57;
   /**
    * Countdown before the second aim line starts. paint also draws that line only once this
    * reaches zero or below; delayC does the same for the third line.
    */
   private int delayB;
   private int aimAngleB;
   private int delayC;
   private int aimAngleC;
   private boolean aimVisible;
   private int tipXB;
   private int tipYB;
   private int tipXC;
   private int tipYC;
   private int colorA = 16721417;
   private int colorB = 13545618;
   private int colorC = 13027241;
   /**
    * Bow motion: 1 is at rest at (118, 195), 2 rises to y 180, 3 slides right off screen, 0 slides
    * back in from the right, and 4 drops to y 195 before returning to 1.
    */
   private int moveState;
   private int bowX;
   private int bowY;
   private int stepSize = 5;
   private int bowMinX;
   /**
    * Gauge value, bouncing between 10 and 60. It is passed to GameUtil.cos and sin as an angle, so
    * the gauge marker runs along an arc.
    */
   private int power;
   private boolean powerRising;
   private boolean showPower;
   private int powerMarkerX;
   private int powerMarkerY;
   private boolean showArrow;
   private int arrowX;
   private int arrowY;
   private int arrowOffsetX = 15;
   private int arrowOffsetY = -15;
   private int arrowSpeed = 5;
   private int[] arrowPos = new int[2];
   private int arrowState;
   private int arrowWaitCount;
   private int arrowWaitMax = 5;
   private boolean bowHidden;
   /**
    * Shot progress: 0 waits for key 16, 1 judges the aim angle, 2 and 3 are a hit through the
    * power gauge, 4 and 5 are a miss flying and bouncing, 6 resets, and 7 to 9 lead into the bow's
    * arrow animation.
    */
   private int shotPhase;
   /**
    * While true, paint draws the aim marker beneath the foreground animation 2; a miss clears it
    * so the flying marker is drawn above that layer.
    */
   private boolean idle;
   private int aimX;
   private int aimY;
   private int scrollOffsetX;
   /**
    * Bottom and top extents of animation 6 in bowSprite. Phases 4 and 5 add them to aimY to test
    * against the ground (168) and the drop-out line (250).
    */
   private int hitBottom;
   private int hitTop;
   private int velX;
   private int velY;
   private int gravity;
   private int radius;
   private int timer;
   private int markerTimer;
   private int misses;
   private int bullseyes;
   private int expectedShots;
   private int shots;
   private int swingSpeed;
   private int powerSpeed;
   private int angleScale;
   private boolean arrowFlying;
   private boolean markerPending;
   private boolean arrowReady;
   private int[] targetPos = new int[2];

  
  /**
   * Returns the aim marker to (180, 60), the point the aim lines swing around, and rearms the shot
   * machine to wait for key 16.
   */
  private void resetShot()
  {
    this.aimX = 180;
    this.aimY = 60;
    this.shotPhase = 0;
    this.idle = true;
  }

  
  /**
   * Draws animation 6 as the aim marker. It is skipped while bowHidden, and at the pivot during
   * stage 0 unless a result is set. In phases 8 and 9 it shows only while arrowReady, which is
   * true from phase 8 until the arrow move ends.
   */
  private void drawAim(Graphics g)
  {
    if (this.bowHidden) {
      return;
    }
    if (this.stage == 0)
    {
      if (GameEngine.hasResult()) {
        return;
      }
      this.bowSprite.setTranslation(this.pivotX, this.pivotY);
      this.bowSprite.setIndex(6, 0, false);
      this.bowSprite.paint(g);
      return;
    }
    switch (this.shotPhase)
    {
    case 8:
    case 9: 
      if (!this.arrowReady) {
        return;
      }
      this.bowSprite.setTranslation(this.aimX, this.aimY);
      this.bowSprite.setIndex(6, 0, false);
      this.bowSprite.paint(g);
      return;
    }
    this.bowSprite.setTranslation(this.aimX, this.aimY);
    this.bowSprite.setIndex(6, 0, false);
    this.bowSprite.paint(g);
  }

  
  /**
   * Puts the pivot just past the right edge (screenWidth plus the offset of animation 6) and
   * returns to stage 0 so it slides in again. Angle A restarts at its lower limit moving up, and
   * the trailing lines are hidden again by their delays.
   */
  private void resetPositions()
  {
    this.aimAngleA = 80;
    this.delayB = 8;
    this.delayC = 16;
    this.swingDirA = true;
    this.aimVisible = false;
    this.pivotX = (GameUtil.screenWidth + this.scrollOffsetX);
    this.pivotY = 60;
    this.stage = 0;
    updateAimPoints();
  }

  
  private void restartRound()
  {
    resetPositions();
    this.swinging = true;
  }

  
  /**
   * Each tip is (180, 60) plus angleScale times (cos, sin), shifted down by 10 bits. With
   * angleScale 108 on level 1, every line is 108 pixels long, so higher levels draw shorter lines.
   */
  private void updateAimPoints()
  {
    // trig values are fixed-point, scaled by 1024
    this.tipXA = (180 + (GameUtil.cos(this.aimAngleA) * this.angleScale >> 10));
    this.tipYA = (60 + (GameUtil.sin(this.aimAngleA) * this.angleScale >> 10));
    this.tipXB = (180 + (GameUtil.cos(this.aimAngleB) * this.angleScale >> 10));
    this.tipYB = (60 + (GameUtil.sin(this.aimAngleB) * this.angleScale >> 10));
    this.tipXC = (180 + (GameUtil.cos(this.aimAngleC) * this.angleScale >> 10));
    this.tipYC = (60 + (GameUtil.sin(this.aimAngleC) * this.angleScale >> 10));
  }

  
  public final boolean initGame()
  {
    GameEngine.setGameId(10);
    this.bowSprite = new TileLayer();
    this.bowSprite.setLayerVariant(51, 1);
    this.arrowSprite = new TileLayer();
    this.arrowSprite.setLayerVariant(51, 1);
    this.arrowSprite.setIndex(9, 0, false);
    this.arrowSprite.resetBounds();
    
    // TileLayer.bounds is shared static storage that each resetBounds call overwrites. Each value
    // must be read right after the resetBounds of the animation it belongs to.
    this.boundLeft = (-TileLayer.bounds[0]);
    this.boundRight = TileLayer.bounds[2];
    this.boundTop = TileLayer.bounds[1];
    this.boundBottom = TileLayer.bounds[3];
    
    this.bowSprite.setIndex(1, 0, false);
    this.bowSprite.resetBounds();
    this.bowSprite.setIndex(3, 0, false);
    this.bowSprite.resetBounds();
    this.bowMinX = (-TileLayer.bounds[0]);
    this.bowSprite.setIndex(6, 0, false);
    this.bowSprite.resetBounds();
    this.hitBottom = TileLayer.bounds[3];
    this.hitTop = TileLayer.bounds[1];
    this.scrollOffsetX = (-TileLayer.bounds[0]);
    
    this.targetSprite = new TileLayer();
    this.targetSprite.setLayerVariant(51, 1);
    this.targetSprite.setIndex(13, 0, true);
    this.targetSprite.setTranslation(this.pivotX + (this.boundRight - this.boundLeft) + (this.boundRight - this.boundLeft >> 1), this.pivotY - (this.boundBottom - this.boundTop));
    
    this.misses = 0;
    this.bullseyes = 0;
    // Per-level tuning. expectedShots feeds computeScore, swingSpeed sets both the swing step and
    // the delay countdown, powerSpeed is the gauge step, and angleScale is the aim line length.
    // Levels outside 1 to 5 leave these fields at zero.
    switch (GameEngine.getLevel())
    {
    case 1: 
      this.expectedShots = 3;
      this.swingSpeed = 3;
      this.powerSpeed = 2;
      this.angleScale = 108;
      break;
    case 2: 
      this.expectedShots = 4;
      this.swingSpeed = 3;
      this.powerSpeed = 3;
      this.angleScale = 80;
      break;
    case 3: 
      this.expectedShots = 5;
      this.swingSpeed = 4;
      this.powerSpeed = 3;
      this.angleScale = 60;
      break;
    case 4: 
      this.expectedShots = 5;
      this.swingSpeed = 4;
      this.powerSpeed = 4;
      this.angleScale = 40;
      break;
    case 5: 
      this.expectedShots = 6;
      this.swingSpeed = 5;
      this.powerSpeed = 4;
      this.angleScale = 35;
    }
    GameEngine.resetTimers();
    restartRound();
    resetBow();
    resetShot();
    
    GameUtil.clearKeys();
    return false;
  }

  
  public final void paint(Graphics g)
  {
    // Draws from back to front: animation 0 at the origin, the aim lines, the arrowSprite layers,
    // the bow with its gauge, the shot animations, then foreground animation 2, marks and overlay.
    this.bowSprite.setIndex(0, 0, false);
    this.bowSprite.setTranslation(0, 0);
    this.bowSprite.paint(g);
    if ((this.aimVisible) && (!GameEngine.hasResult()))
    {
      if (this.delayC <= 0)
      {
        g.setColor(this.colorC);
        // Each line is drawn three times at x offsets of -1, 0 and +1 to make a three-pixel-wide
        // line.
        g.drawLine(this.originX - 1, this.originY, this.tipXC - 1, this.tipYC);
        g.drawLine(this.originX, this.originY, this.tipXC, this.tipYC);
        g.drawLine(this.originX + 1, this.originY, this.tipXC + 1, this.tipYC);
      }
      if (this.delayB <= 0)
      {
        g.setColor(this.colorB);
        g.drawLine(this.originX - 1, this.originY, this.tipXB - 1, this.tipYB);
        g.drawLine(this.originX, this.originY, this.tipXB, this.tipYB);
        g.drawLine(this.originX + 1, this.originY, this.tipXB + 1, this.tipYB);
      }
      // The leading line is drawn last so it sits over the trailing ones.
      g.setColor(this.colorA);
      g.drawLine(this.originX - 1, this.originY, this.tipXA - 1, this.tipYA);
      g.drawLine(this.originX, this.originY, this.tipXA, this.tipYA);
      g.drawLine(this.originX + 1, this.originY, this.tipXA + 1, this.tipYA);
    }
    if (!GameEngine.hasResult())
    {
      this.arrowSprite.setTranslation(this.pivotX, this.pivotY);
      // Animation 11 is started in update on each shot; keeping it here lets it play out instead
      // of being replaced by 9.
      if (this.arrowSprite.index != 11) {
        this.arrowSprite.setIndex(9, 0, false);
      }
      this.arrowSprite.paint(g);
    }
    this.bowSprite.setTranslation(this.bowX, this.bowY);
    this.bowSprite.setIndex(3, 0, false);
    this.bowSprite.paint(g);
    
    if (this.showPower)
    {
      this.bowSprite.setTranslation(this.bowX, this.bowY);
      this.bowSprite.setIndex(4, 0, false);
      this.bowSprite.paint(g);
      
      this.bowSprite.setTranslation(this.powerMarkerX, this.powerMarkerY);
      this.bowSprite.setIndex(5, 0, false);
      this.bowSprite.paint(g);
    }
    if ((this.idle) && (!GameEngine.hasResult())) {
      drawAim(g);
    }
    if (this.showArrow)
    {
      // While the bow rises or slides away (moveState 2 or 3), animation 7 follows the bow;
      // otherwise it sits at the arrow position moved in update.
      if ((this.moveState == 2) || (this.moveState == 3)) {
        this.bowSprite.setTranslation(this.bowX, this.bowY);
      } else {
        this.bowSprite.setTranslation(this.arrowX, this.arrowY);
      }
      this.bowSprite.setIndex(7, 0, false);
      this.bowSprite.paint(g);
    }
    if (this.bowHidden)
    {
      this.bowSprite.setTranslation(this.bowX, this.bowY);
      this.bowSprite.setIndex(8, 0, false);
      this.bowSprite.paint(g);
    }
    if ((!GameEngine.hasResult()) && (this.arrowSprite.index != 11))
    {
      this.arrowSprite.setTranslation(this.pivotX, this.pivotY);
      this.arrowSprite.setIndex(10, 0, false);
      this.arrowSprite.paint(g);
      
      this.targetSprite.setTranslation(this.pivotX + (this.boundRight - this.boundLeft), this.pivotY);
      this.targetSprite.paint(g);
    }
    this.bowSprite.setIndex(2, 0, false);
    this.bowSprite.setTranslation(0, 0);
    this.bowSprite.paint(g);
    // After a miss, the marker is painted above the foreground layer so its flight and bounce stay
    // visible.
    if (!this.idle) {
      drawAim(g);
    }
    GameEngine.paintMarks(g);
    
    GameEngine.drawOverlay(g);
  }

  public final int update(int elapsed)
  {
    GameEngine.tick(elapsed);
    this.frameCount += 1;
    GameEngine.updateMarks();
    // The bow motion runs every frame, even when GameEngine.isRunning is false, so the bow can
    // finish moving while the game is paused or over.
    switch (this.moveState)
    {
    case 0: 
      this.bowX -= this.moveSpeed;
      // The test allows for bowMinX, but the position is snapped to exactly 118 so it lands where
      // resetBow puts it.
      if (this.bowX <= 118 + this.bowMinX)
      {
        this.bowX = 118;
        this.moveState = 4;
      }
      break;
    case 4: 
      this.bowY += this.stepSize;
      if (this.bowY >= 195)
      {
        this.bowY = 195;
        this.moveState = 1;
        this.aimVisible = false;
        this.stage = 2;
      }
      break;
    case 2: 
      this.bowY -= this.stepSize;
      if (this.bowY <= 180)
      {
        this.bowY = 180;
        this.moveState = 3;
      }
      break;
    case 3: 
      this.bowX += this.moveSpeed;
      // The bow re-enters from the right only while no result is set, so at game over it stays off
      // screen.
      if ((this.bowX >= GameUtil.screenWidth + this.bowMinX) && (!GameEngine.hasResult()))
      {
        resetBow();
        this.bowX = (GameUtil.screenWidth + this.bowMinX);
        this.bowY = 180;
        this.moveState = 0;
      }
      break;
    case 1: 
      // Example with powerSpeed 3: 10, 13 ... 58, then 61 is clamped to 60 and the gauge turns
      // down, falling until it would pass below 10.
      if (this.showPower) {
        if (this.powerRising)
        {
          this.power += this.powerSpeed;
          if (this.power > 60)
          {
            this.power = 60;
            this.powerRising = false;
          }
        }
        else
        {
          this.power -= this.powerSpeed;
          if (this.power < 10)
          {
            this.power = 10;
            this.powerRising = true;
          }
        }
        updatePowerMarker();
      }
      if (this.showArrow) {
        switch (this.arrowState)
        {
        case 0: 
          // Starts a GameUtil move from the arrow's spot at (bowX + 15, bowY - 15) back to the bow
          // at speed 5. State 1 then copies each step from arrowPos until stepMove returns true.
          GameUtil.startMove(this.arrowX, this.arrowY, this.bowX, this.bowY, this.arrowSpeed);
          this.arrowState = 1;
          break;
        case 1: 
          if (GameUtil.stepMove(this.arrowPos))
          {
            this.arrowReady = false;
            this.arrowWaitCount = this.arrowWaitMax;
            this.arrowState = 2;
          }
          this.arrowX = this.arrowPos[0];
          this.arrowY = this.arrowPos[1];
          break;
        case 2: 
          this.arrowWaitCount -= 1;
          // arrowWaitCount starts at 5 and the move ends below 0, so the arrow waits six frames
          // before the bow rises (moveState 2). State 3 has no case, so nothing repeats.
          if (this.arrowWaitCount < 0)
          {
            this.arrowReady = false;
            this.moveState = 2;
            this.arrowState = 3;
            
            GameUtil.stopMusic();
          }
          break;
        }
      }
      break;
    }
    // Shot handling, sprite animation, the stage machine and the game-over check run only while
    // GameEngine.isRunning is true.
    if (GameEngine.isRunning()) {
      switch (this.shotPhase)
      {
      case 0: 
        if ((!GameEngine.hasResult()) && (GameUtil.isKeyPressed(16)))
        {
          this.swinging = false;
          this.aimVisible = false;
          this.shotPhase = 1;
        }
        break;
      case 1: 
        // Only a leading angle from 100 to 124 inclusive counts as a hit and opens the power
        // gauge; any other angle in the 80 to 140 swing is a miss.
        if ((this.aimAngleA >= 100) && (this.aimAngleA <= 124))
        {
          this.powerRising = true;
          this.showPower = true;
          this.power = 10;
          updatePowerMarker();
          this.bowHidden = false;
          this.shotPhase = 2;
        }
        else
        {
          // A miss sends the aim marker out along the leading angle from radius 15, starts
          // animation 11, and counts the miss after a short delay.
          this.radius = 15;
          this.arrowFlying = true;
          this.arrowSprite.setIndex(11, 0, false);
          this.markerTimer = 4;
          this.markerPending = true;
          this.shotPhase = 4;
          this.idle = false;
        }
        break;
      case 2: 
        if (GameUtil.isKeyPressed(16))
        {
          this.arrowSprite.setIndex(11, 0, false);
          this.showPower = false;
          // The move is stepped twice at once, so the marker jumps two steps toward the gauge
          // marker on the first frame; phase 3 takes the rest.
          GameUtil.startMove(this.aimX, this.aimY, this.powerMarkerX, this.powerMarkerY, 20);
          GameUtil.stepMove(this.targetPos);
          GameUtil.stepMove(this.targetPos);
          this.aimX = this.targetPos[0];
          this.aimY = this.targetPos[1];
          this.shotPhase = 3;
        }
        break;
      case 3: 
        if (GameUtil.stepMove(this.targetPos))
        {
          // Power from 30 to 50 inclusive is a bullseye (mark 2); any other power is a plain hit
          // (mark 1). Both count as a shot.
          if ((this.power >= 30) && (this.power <= 50))
          {
            GameEngine.addMark(this.aimX, this.aimY, 2);
            this.bullseyes += 1;
          }
          else
          {
            GameEngine.addMark(this.aimX, this.aimY, 1);
          }
          this.shots += 1;
          this.showPower = false;
          this.timer = 5;
          this.shotPhase = 7;
        }
        this.aimX = this.targetPos[0];
        this.aimY = this.targetPos[1];
        break;
      case 4: 
        // The marker moves outward from (180, 60) along aimAngleA. Radius grows by 20 per frame,
        // so it is 15, 35, 55, 75, 95 on the first five frames.
        this.aimX = (180 + (GameUtil.cos(this.aimAngleA) * this.radius >> 10));
        this.aimY = (60 + (GameUtil.sin(this.aimAngleA) * this.radius >> 10));
        this.radius += 20;
        if (this.markerPending)
        {
          this.markerTimer -= 1;
          // markerTimer goes 4, 3, 2, 1, 0, -1, so the miss mark is placed on the fifth frame of
          // flight, at radius 95, unless the ground is hit first.
          if (this.markerTimer < 0)
          {
            GameEngine.addMark(this.aimX, this.aimY, 0);
            this.misses += 1;
            this.markerPending = false;
          }
        }
        if ((this.arrowFlying) && (this.aimY + this.hitBottom >= 168))
        {
          this.aimY = (168 - this.hitBottom);
          // Once the marker reaches the ground, aimX is set to the point on the aim line from
          // (180, 60) at that height: dx = dy * cos / sin.
          this.aimX = ((this.aimY - 60) * GameUtil.cos(this.aimAngleA) / GameUtil.sin(this.aimAngleA));
          this.aimX += 180;
          this.arrowFlying = false;
          // The bounce moves 5 pixels left per frame. Its vertical step starts at -8 and grows by
          // 2 each frame (-8, -6, -4, -2, 0, 2 ...), giving an arc that falls until aimY + hitTop
          // reaches 250.
          this.velX = -5;
          this.velY = -8;
          this.gravity = 2;
          this.shotPhase = 5;
        }
        // Leaving the screen sideways also ends the miss, whether still flying or bouncing.
        if ((this.aimX < 0) || (this.aimX > GameUtil.screenWidth)) {
          this.shotPhase = 6;
        }
        break;
      case 5: 
        this.aimX += this.velX;
        this.aimY += this.velY;
        this.velY += this.gravity;
        if (this.aimY + this.hitTop >= 250) {
          this.shotPhase = 6;
        }
        break;
      case 6: 
        // Puts the marker back at the pivot and restarts the swing with the pivot off screen, so
        // the pivot slides in again before the next shot.
        resetShot();
        restartRound();
        break;
      case 7: 
        // Phase 7 waits six frames (5 down to -1) and then hides the bow. Phase 8 waits another
        // six and places the arrow at the bow offset. Phase 9 has no case and stays until stage 2
        // calls resetShot.
        this.timer -= 1;
        if (this.timer < 0)
        {
          this.bowHidden = true;
          this.timer = 5;
          this.shotPhase = 8;
          this.arrowReady = true;
        }
        break;
      case 8: 
        this.timer -= 1;
        if (this.timer < 0)
        {
          this.showArrow = true;
          this.arrowX = (this.bowX + this.arrowOffsetX);
          this.arrowY = (this.bowY + this.arrowOffsetY);
          this.arrowState = 0;
          this.shotPhase = 9;
        }
        break;
      }
      this.targetSprite.update(elapsed);
      this.arrowSprite.update(elapsed);
      // Once the one-shot animation 11 finishes, arrowSprite falls back to its resting animation
      // 9.
      if ((this.arrowSprite.index == 11) && 
        (this.arrowSprite.isAnimationDone())) {
        this.arrowSprite.setIndex(9, 0, false);
      }
      switch (this.stage)
      {
      case 0: 
        this.pivotX -= this.moveSpeed;
        // The pivot slides left by moveSpeed each frame. When it reaches the target, it is snapped
        // to x 180 and the swing starts with the aim lines visible.
        if (this.pivotX <= 180 + this.scrollOffsetX)
        {
          this.pivotX = 180;
          this.swinging = true;
          this.stage = 1;
          this.aimVisible = true;
        }
        break;
      case 1: 
        if (this.swinging)
        {
          // Example with swingSpeed 3 from 80: 83, 86 ... 140, then 143 is clamped to maxAngle and
          // the direction flips. The way down likewise stops at 80.
          if (this.swingDirA)
          {
            this.aimAngleA += this.swingSpeed;
            if (this.aimAngleA > this.maxAngle)
            {
              this.aimAngleA = this.maxAngle;
              this.swingDirA = false;
            }
          }
          else
          {
            this.aimAngleA -= this.swingSpeed;
            if (this.aimAngleA < 80)
            {
              this.aimAngleA = 80;
              this.swingDirA = true;
            }
          }
          if (this.swingDirB)
          {
            this.aimAngleB += this.swingSpeed;
            if (this.aimAngleB > this.maxAngle)
            {
              this.aimAngleB = this.maxAngle;
              this.swingDirB = false;
            }
          }
          else
          {
            this.aimAngleB -= this.swingSpeed;
            if (this.aimAngleB < 80)
            {
              this.aimAngleB = 80;
              this.swingDirB = true;
            }
          }
          if (this.swingDirC)
          {
            this.aimAngleC += this.swingSpeed;
            if (this.aimAngleC > this.maxAngle)
            {
              this.aimAngleC = this.maxAngle;
              this.swingDirC = false;
            }
          }
          else
          {
            this.aimAngleC -= this.swingSpeed;
            if (this.aimAngleC < 80)
            {
              this.aimAngleC = 80;
              this.swingDirC = true;
            }
          }
          // With swingSpeed 3, delayB goes 8, 5, 2, -1, so the second line starts on the third
          // frame 8 angle units behind A. delayC from 16 starts the third line on the sixth frame,
          // 16 behind.
          if (this.delayB > 0)
          {
            this.delayB -= this.swingSpeed;
            if (this.delayB <= 0)
            {
              this.aimAngleB = (this.aimAngleA - 8);
              this.swingDirB = true;
            }
          }
          if (this.delayC > 0)
          {
            this.delayC -= this.swingSpeed;
            if (this.delayC <= 0)
            {
              this.aimAngleC = (this.aimAngleA - 16);
              this.swingDirC = true;
            }
          }
          updateAimPoints();
        }
        break;
      case 2: 
        this.pivotX += this.moveSpeed;
        // Stage 2 begins when the bow drops back to rest (moveState 4). Once the pivot has left
        // the screen, both the aim and the shot state are reset for the next round.
        if (this.pivotX >= GameUtil.screenWidth + this.scrollOffsetX)
        {
          resetPositions();
          resetShot();
        }
        break;
      }
      if (GameEngine.isGameOver()) {
        if (!GameEngine.hasResult()) {
          // The rank is computed once, as setResult makes hasResult true on later frames.
          GameEngine.setResult(GameEngine.rankForScore(computeScore()));
        }
        if (((GameEngine.isResultReady()) && (GameUtil.isKeyHeld(16))) || (GameEngine.isSkipRequested()))
        {
          return GameEngine.nextState(GameEngine.finish(true));
        }
        return GameEngine.STAY;
      }
    }
    return GameEngine.STAY;
  }

  public final void release()
  {
    // Frees the shared tile layer that all three TileLayer instances were loaded from, along with
    // the marks.
    GameUtil.releaseLayer(51, 1);
    GameEngine.releaseMarks();
    this.bowSprite = null;
    this.arrowSprite = null;
  }

  
  public final void setSoundLevel(int level)
  {
    GameUtil.setSoundLevel(level);
  }

  
  /**
   * Puts the bow at rest (118, 195) in moveState 1, with gauge and arrow hidden. When called from
   * moveState 3, the caller then overrides the position and state so the bow slides in.
   */
  private void resetBow()
  {
    this.bowX = 118;
    this.bowY = 195;
    this.showPower = false;
    this.showArrow = false;
    this.moveState = 1;
    this.bowHidden = false;
  }

  
  private void updatePowerMarker()
  {
    // The marker sits 40 pixels from (93, 169) at angle power, so as power swings from 10 to 60
    // the marker sweeps that arc.
    this.powerMarkerX = (93 + (GameUtil.cos(this.power) * 40 >> 10));
    this.powerMarkerY = (169 + (GameUtil.sin(this.power) * 40 >> 10));
  }

  
  private int computeScore()
  {
    // Example: expectedShots 5, shots 4, misses 1, bullseyes 3 gives 100 - 20 + 3 = 83, minus 20
    // for the missing shot, so 63. Each shot beyond expectedShots adds 2. GameEngine.clampScore
    // bounds the total.
    int score = 100 - this.misses * 20 + this.bullseyes;
    int extraShots = 0;
    if (this.shots - this.expectedShots > 0) {
      extraShots = this.shots - this.expectedShots;
    }
    int missingShots = 0;
    if (this.expectedShots - this.shots > 0) {
      missingShots = this.expectedShots - this.shots;
    }
    score += (extraShots << 1) - missingShots * 20;
    return GameEngine.clampScore(score);
  }
}
