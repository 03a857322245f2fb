/*
 * Walks the main menu: the arrows move between items 30 and 34, Play shows its note once before
 * opening, and a locked level answers with string 194 while the menu stays in state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    @Test
    public void mainMenuMovesOpensAndGoesBack() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        assertEquals(30, Unit.items[Unit.selectedItem][0]);
        Phone.key(Canvas.DOWN);
        assertEquals(34, Unit.items[Unit.selectedItem][0]);
        Phone.key(Canvas.UP);
        Phone.soft(3);
        assertTrue("the play note shows once", Unit.isShowing());
        Phone.soft(0);
        assertEquals(30, Unit.getItemGroup(Unit.selectedItem));
        Phone.choose(50);
        assertEquals(50, Unit.getItemGroup(Unit.selectedItem));
        Phone.key(Canvas.DOWN);
        Phone.soft(3);
        assertTrue("a locked level says so", Unit.isShowing());
        // The message may fit on one line, so the second line is joined only when it is there.
        assertEquals(Unit.getString(194), Unit.messageLines[0] + (Unit.messageLines.length > 1 ? " " + Unit.messageLines[1] : ""));
        Phone.soft(0);
        assertEquals(3, GameCanvas.state);
        Phone.soft(2);
        // Two backs climb from the level list through the play menu to group 120.
        Phone.soft(2);
        assertEquals(120, Unit.getItemGroup(Unit.selectedItem));
    }
}
