/*
 * Starts game 6 at level 1 with sound on or off, runs it for 400 frames, and compares the tones
 * actually played with the cues GameUtil counted. Another test checks that a sound level of 0
 * mutes a cue and that releasing the game does not stop later cues.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    /**
     * tonesPlayed is static and keeps counting across tests, so the tones for this run are taken
     * as a difference from a reading taken before the start.
     */
    private static int[] playMisses(boolean sound) throws Exception {
        StartScreen screen = Midlet.start();
        screen.gameId = 6;
        screen.level = 1;
        screen.sound = sound;
        int tones = GameUtil.tonesPlayed;
        screen.startGame();
        Midlet.frames(screen, 400);
        return new int[]{GameUtil.tonesPlayed - tones, GameUtil.getCueCount()};
    }

    @Test
    public void missedDropsCallForTonesWhileSoundIsOn() throws Exception {
        int[] counts = playMisses(true);
        assertTrue(counts[1] > 0);
        assertEquals(counts[1], counts[0]);
    }

    @Test
    public void noToneIsPlayedWhileSoundIsOff() throws Exception {
        int[] counts = playMisses(false);
        assertTrue(counts[1] > 0);
        assertEquals(0, counts[0]);
    }

    @Test
    public void aLoadedSoundLastsUntilItsSetIsReleased() throws Exception {
        StartScreen screen = Midlet.start();
        screen.gameId = 11;
        screen.sound = true;
        screen.startGame();
        int tones = GameUtil.tonesPlayed;
        GameUtil.setSoundLevel(0);
        GameUtil.playCue();
        assertEquals(tones, GameUtil.tonesPlayed);
        GameUtil.setSoundLevel(1);
        GameUtil.playCue();
        assertEquals(tones + 1, GameUtil.tonesPlayed);
        // After release, a cue still plays a tone, so the loaded sound outlives the game.
        screen.getGame().release();
        GameUtil.playCue();
        assertEquals(tones + 2, GameUtil.tonesPlayed);
    }
}
