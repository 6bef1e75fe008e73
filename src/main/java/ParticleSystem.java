/*
 * Holds a group of animated particles drawn from one sprite set variant. setSprite creates the
 * layer that render needs; emitRandom or emitPath then fills the particle table and sets how
 * particles respawn. Each frame, render draws the live particles and cycles their animation,
 * moving a particle to a new random point whenever its frame runs past maxFrames. When loop is
 * set, updateParticles counts down lifetimes and turns active off once none are alive. clear
 * empties the table rows, and setOffset moves the whole group.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Набор анимированных частиц одного спрайтсета. setOffset смещает все частицы.
 */
public final class ParticleSystem
{
    /**
     * One layer serves all particles; render moves and repaints it once per particle.
     */
    private TileLayer sprite;
    private int offsetX;
    private int offsetY;
    /**
     * [0],[1] - позиция, [2] - жива ли частица, [3] - кадр, [4] - оставшееся время
     */
    private int[][] particles;
    private int frameIndex;
    private int spriteSetId;
    private int variantId;
    private int minRadius;
    private int maxRadius;
    private int minAngle;
    private int maxAngle;
    boolean active;
    private boolean loop;

    public int zIndex;
    private static int maxFrames;

    /**
     * @param spriteSetId спрайтсет
     * @param variantId вариант спрайтсета
     * @param frameIndex номер кадра
     * @param zIndex номер драва
     */
    public final void setSprite(int spriteSetId,
                                int variantId,
                                int frameIndex,
                                int zIndex)
    {
        // maxFrames is static, so every system shares it. Each setSprite call resets it to 4.
        this.zIndex = zIndex;

        maxFrames = 4;// максимальное кол-во фреймов
        this.spriteSetId = spriteSetId;
        this.variantId = variantId;
        this.frameIndex = frameIndex;

        sprite = new TileLayer();
        // выбираем нужный спрайтсет
        sprite.setLayerVariant(spriteSetId, variantId);
    }

    /**
     * @param offsetX смещение по x
     * @param offsetY смещение по y
     * @param particleCount кол-во частиц
     * @param loop частицы исчезают по истечении времени
     */
    public final void emitRandom(int offsetX,
                                 int offsetY,
                                 int particleCount,
                                 int minRadius,
                                 int maxRadius,
                                 int minAngle,
                                 int maxAngle,
                                 int minTime,
                                 int maxTime,
                                 boolean loop)
    {
        if(particles != null)
        {
            particles = null;
        }

        // Any previous table is replaced. Each row starts alive at a random point in the radius
        // and angle range, with a random lifetime and starting frame.
        particles = new int[particleCount][5];
        int[] position =
        {
            0, 0
        };

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.loop = loop;

        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;

        // Mode 0 makes render respawn particles in the radius and angle range.
        mode = 0;

        for(int i = 0; i < particles.length; i++)
        {
            GameUtil.randomPointInRange(minRadius, maxRadius, minAngle, maxAngle, position);
            particles[i][2] = 1;
            particles[i][0] = position[0];
            particles[i][1] = position[1];

            particles[i][4] = GameUtil.random(minTime,
                                              maxTime);
            particles[i][3] = GameUtil.random(0, maxFrames);

            if((--particleCount) <= 0)
            {
                break;
            }
        }
    }

    /**
     * 0 after emitRandom and 1 after emitPath; render respawns a particle with the matching point
     * generator.
     */
    private int mode;
    int areaWidth;
    private int areaHeight;

    public final void emitPath(int offsetX,
                               int offsetY,
                               int areaWidth,
                               int areaHeight,
                               int particleCount,
                               int minTime,
                               int maxTime,
                               boolean loop)
    {
        // Works like emitRandom, but points are picked inside an areaWidth by areaHeight area and
        // mode becomes 1.
        particles = new int[particleCount][5];
        mode = 1;

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;

        int[] position =
        {
            0, 0
        };
        this.loop = loop;

        for(int i = 0; i < particles.length; i++)
        {
            GameUtil.randomPoint(areaWidth, areaHeight, position);
            particles[i][2] = 1;
            particles[i][0] = position[0];
            particles[i][1] = position[1];

            particles[i][4] = GameUtil.random(minTime, maxTime);
            particles[i][3] = GameUtil.random(0, maxFrames);

            if((--particleCount) <= 0)
            {
                break;
            }
        }
    }

    public final void render(Graphics g)
    {
        // The frame index is set on every render, before each particle picks its animation.
        sprite.setIndex(frameIndex, 0, false);

        for(int i = 0; i < particles.length; i++)
        {
            if(particles[i][2] == 0)
            {
                continue;
            }

            sprite.setAnimation(particles[i][3]);
            sprite.setTranslation(particles[i][0] + offsetX,
                                  particles[i][1] + offsetY);
            sprite.paint(g);

            // Frames run from 0 to maxFrames inclusive. With maxFrames 4 a particle shows five
            // frames, then restarts at frame 0 from a new point.
            particles[i][3] ++;

            // пуск повторяющихся эффектов после отработки
            if(particles[i][3] > maxFrames)
            {
                int[] position =
                {
                    0, 0
                };

                switch(mode)
                {
                    case 0:
                        GameUtil.randomPointInRange(minRadius, maxRadius, minAngle, maxAngle, position);
                        break;
                    case 1:
                        GameUtil.randomPoint(areaWidth, areaHeight, position);
                        break;
                    default:
                        break;
                }

                // Respawning keeps the particle alive and leaves its lifetime unchanged.
                particles[i][0] = position[0];
                particles[i][1] = position[1];

                particles[i][3] = 0;
            }
        }
    }

    /**
     * Lifetimes count down only when loop is set, and a particle dies once its count goes below
     * zero, so a lifetime of 3 dies on the fourth call. count includes particles that die during
     * this call, so active turns false on the call after the last one dies.
     */
    public final void updateParticles()
    {
        int count = 0;
        for(int i = 0; i < particles.length; i++)
        {
            if(particles[i][2] != 0)
            {
                count++;
                if(loop)
                {
                    particles[i][4]--;

                    if(particles[i][4] < 0)
                    {
                        particles[i][2] = 0;
                    }
                }
            }
        }

        if(count == 0 && loop)
        {
            active = false;
        }
    }

    /**
     * This nulls the rows but keeps the array, and leaves the system inactive, so that its callers
     * neither render nor update it until it is taken and emitted again.
     */
    public final void clear()
    {
        active = false;
        if(particles != null)
        {
            for(int i = 0; i < particles.length; i++)
            {
                if(particles[i] != null)
                {
                    particles[i] = null;
                }
            }
        }
    }

    /**
     * Moves the whole group, since particle positions are stored relative to this offset.
     */
    public final void setOffset(int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
    }
}
