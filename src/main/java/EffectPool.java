/*
 * Keeps a fixed set of particle systems built up front and hands them out by slot index instead of
 * creating new ones. A spawn call takes the first inactive system through acquire, marks it
 * active, starts its emission and returns its slot index, or -1 when every slot is busy. Callers
 * keep that index to move or release the system later. draw and updateParticles touch only active,
 * non-null entries, so resetAll returns every slot to the free set, while dispose clears the
 * systems and drops them.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool {
	/**
	 * Entries become null after dispose, so every loop checks for null before use.
	 */
	ParticleSystem[] particles;
	/**
	 * Slot chosen by the latest acquire, or -1 when it found none; the spawn methods return it to
	 * the caller.
	 */
	private int lastIndex;

	/**
	 * One particle system is made per count, all sharing the same layer, variant and frame. The
	 * fourth argument is not used.
	 */
	public EffectPool(int layer, int variant, int frame, int unused, int count) {
		particles = new ParticleSystem[count];
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new ParticleSystem();
			particles[i].setSprite(layer, variant, frame, i);
		}
	}

	public final void draw(Graphics graphics) {
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] != null && particles[i].active) {
				particles[i].render(graphics);
			}
		}
	}

	public final void updateParticles(int deltaTime) {
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] != null && particles[i].active) {
				particles[i].updateParticles();
			}
		}
	}

	/**
	 * Scans from slot 0, so lower slots are reused first; resetting lastIndex before the scan
	 * makes a failed search report -1.
	 */
	private ParticleSystem acquire() {
		lastIndex = -1;
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] != null && !particles[i].active) {
				particles[i].active = true;
				lastIndex = i;
				return particles[i];
			}
		}

		return null;
	}

	public final void dispose() {
		if (particles != null) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] != null) {
					particles[i].clear();
					particles[i] = null;
				}
			}
		}
	}

	public final void resetAll() {
		if (particles != null) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] != null && particles[i].active) {
					particles[i].active = false;
				}
			}
		}
	}

	public final void setParticle(int index, int x, int y) {
		// A negative index, as a spawn returns when the pool was full, is ignored, as is a slot
		// that is not active.
		if (index >= 0 && particles[index] != null && particles[index].active) {
			particles[index].setOffset(x, y);
		}
	}

	public final void releaseParticle(int index) {
		if (index >= 0 && particles[index] != null && particles[index].active) {
			particles[index].active = false;
		}
	}

	public final int spawnArc(int x, int y, int count, int unused, int radius, int minLife, int maxLife, boolean loop) {
		ParticleSystem p;
		if ((p = acquire()) != null) {
			// Emits over the full 0 to 360 range around x, y, out to radius.
			p.emitRandom(x, y, count, 0, radius, 0, 360, minLife, maxLife, loop);
		}

		return lastIndex;
	}

	public final int spawnSweep(int x, int y, int width, int height, int count, int minLife, int maxLife, boolean loop) {
		ParticleSystem p;
		if ((p = acquire()) != null) {
			p.emitPath(x, y, width, height, count, minLife, maxLife, loop);
		}

		return lastIndex;
	}
}
