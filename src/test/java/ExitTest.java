/*
 * Checks that both the exit item and back on the top menu ask before quitting: action 6 answers no
 * and stays in state 3, and action 5 stops the game thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksFirstAndYesEndsTheGame() throws Exception {
        Phone.start();
        Phone.choose(4);
        assertTrue(Unit.isShowing());
        assertEquals(Unit.getString(6), Unit.dialogTitle);
        Phone.soft(6);
        assertEquals("no stays", 3, GameCanvas.state);
        Phone.soft(4);
        assertTrue("back on the top menu asks too", Unit.isShowing());
        final Thread game = GameCanvas.mainThread;
        // Queued directly rather than through Phone.soft, because its waitIdle waits for new
        // frames that a stopped game thread never draws.
        Unit.queueEvent(2, 5);
        game.join(5000);
        assertEquals(0, GameCanvas.state);
        assertNull(GameCanvas.mainThread);
        assertTrue(!game.isAlive());
    }
}
