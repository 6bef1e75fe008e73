/*
 * Draws an Actor with a two-point trail: every third update it records the actor's position,
 * keeping the previous one, and paint draws frames frame+1 and frame+2 at those points behind the
 * actor once phase passes 10 and state is not 1.
 */
import javax.microedition.lcdui.Graphics;

 final class TrailMarker extends Actor
{
  private int trailX, trailY;
  private int prevTrailX, prevTrailY;
  private int lastTrailTime;
  private int trailInterval;
  public int spriteIndex;

  
  public TrailMarker(TileLayer sprite)
  {
    super(sprite);
    this.trailInterval = 2;
  }

  
  public final void paint(Graphics g)
  {
    if ((this.phase > 10) && (this.state != 1)) {
      if (this.prevTrailX != -1)
      {
        this.sprite.setTranslation(this.prevTrailX, this.prevTrailY);
        this.sprite.setIndex(this.frame + 2, 0, false);
        this.sprite.paint(g);
      }
      if (this.trailX != -1)
      {
        this.sprite.setTranslation(this.trailX, this.trailY);
        this.sprite.setIndex(this.frame + 1, 0, false);
        this.sprite.paint(g);
      }
    }
    super.paint(g);
  }

  
  public final void update(int dt)
  {
    this.phase += 1;
    // With trailInterval 2, a sample is taken when three updates have passed since the last one;
    // -1 marks a trail point not yet set.
    if (this.phase - this.lastTrailTime > this.trailInterval)
    {
      if (this.trailX != -1)
      {
        this.prevTrailX = this.trailX;
        this.prevTrailY = this.trailY;
      }
      this.trailX = this.posX;
      this.trailY = this.posY;
      this.lastTrailTime = this.phase;
    }
    super.update(dt);
  }

  
  public final void stop()
  {
    // Sets every trail point to -1 so paint skips both until new samples exist, and restarts phase
    // so the trail stays hidden for another ten updates.
    this.prevTrailY = (this.prevTrailX = this.trailY = this.trailX = -1);
    this.phase = 0;
    this.lastTrailTime = this.phase;
  }
}
