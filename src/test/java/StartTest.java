/*
 * Checks the state right after start with sound answered yes: main menu group 120 in state 3 with
 * no message, its title and soft keys, flag 0 set and track 24 playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone.start(true);
        assertEquals(3, GameCanvas.state);
        assertFalse(Unit.isShowing());
        assertEquals(120, Unit.getItemGroup(Unit.selectedItem));
        assertEquals("Marine Park", Unit.panelText);
        assertEquals(3, Unit.softKeys[0]);
        assertEquals(4, Unit.softKeys[1]);
        assertTrue("yes sets the sound flag", Unit.isFlagSet(0));
        assertEquals(24, Unit.currentTrack);
    }
}
