/*
 * Checks which track plays where: 24 on the menus, 25 in a level and 27 while an animal is
 * selected. Also checks that hiding the canvas pauses the player and that with sound off no player
 * exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

    /** Options, Sound: switched off, and on again if asked. */
    static void sound(boolean on) throws Exception {
        Phone.start(true);
        Phone.toMainMenu();
        Phone.choose(32);
        Phone.choose(35);
        // Choosing item 35 toggles flag 0 once; if sound is on after that, this extra press turns
        // it off, so sound always ends off before the optional press turns it back on.
        if (Unit.isFlagSet(0)) {
            Phone.soft(3);
        }
        if (on) {
            Phone.soft(3);
        }
    }

    @Test
    public void theMenuTheLevelAndTheJinglesPlay() throws Exception {
        sound(true);
        assertEquals(24, Unit.currentTrack);
        assertEquals(Player.STARTED, Unit.music.getState());
        Phone.newLevel();
        assertEquals(25, Unit.currentTrack);
        assertEquals(Player.STARTED, Unit.music.getState());
        ConstructionTest.buildPool();
        AnimalTest.buy(5, 5);
        Phone.moveTo(9, 9);
        Phone.soft(24);
        Phone.choose(74);
        assertEquals("selecting an animal", 27, Unit.currentTrack);
        Phone.soft(2);
        Phone.soft(16);
        Phone.choose(49);
        Phone.soft(5);
        assertEquals(24, Unit.currentTrack);
    }

    @Test
    public void hidingTheCanvasStopsTheTrackAndShowingResumesIt() throws Exception {
        sound(true);
        Player music = Unit.music;
        assertEquals(Player.STARTED, music.getState());
        GameCanvas.canvas.hideNotify();
        assertTrue(GameCanvas.musicPaused);
        // Hiding returns the player to PREFETCHED, and the same object starts again on showNotify.
        assertEquals(Player.PREFETCHED, music.getState());
        GameCanvas.canvas.showNotify();
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void withSoundOffNothingPlays() throws Exception {
        sound(false);
        assertNull(Unit.music);
        Phone.newLevel();
        assertNull(Unit.music);
        assertEquals(-1, Unit.currentTrack);
    }
}
