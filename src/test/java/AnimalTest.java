/*
 * Drives the animal flows end to end through the Phone test helper: buying a dolphin into a pool,
 * cycling the selection across pools, moving and selling an animal, and editing a show schedule
 * and then watching the show run. Each test starts from Phone.newLevel and builds pools with
 * ConstructionTest.buildPool. buy and setDown wrap the menu steps, and waits poll game state
 * through Phone.Check, because the game thread moves animals and runs shows on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimalTest {

    /** Buys a dolphin through the pool menu and sets it at the cursor's tile. */
    static Unit buy(int x, int y) throws Exception {
        // Soft key action 25 and item 78 must leave Unit.state at 8, the state setDown waits to
        // leave.
        Phone.moveTo(x, y);
        Phone.soft(25);
        Phone.choose(78);
        assertEquals(8, Unit.state);
        setDown(8);
        // The animal is found by its tile before waitIdle, because it may swim off that tile
        // afterwards.
        Unit animal = Unit.units[indexAt(x, y)];
        Phone.waitIdle();
        return animal;
    }

    /** Presses Place and returns as soon as the animal is set down, before it swims on. */
    static void setDown(final int placingState) throws Exception {
        // Event type 2 with action 9 is queued directly, so the wait returns as soon as Unit.state
        // changes.
        Unit.queueEvent(2, 9);
        Phone.waitFor("the animal set down", new Phone.Check() {
            public boolean ok() {
                return Unit.state != placingState;
            }
        });
    }

    static int indexAt(int x, int y) {
        for (int i = 0; i < 300; i++) {
            // Only kind 0 counts. If nothing matches, an AssertionError names the tile.
            if (Unit.units[i] != null && Unit.units[i].kind == 0 && Unit.units[i].tileX == x && Unit.units[i].tileY == y) {
                return i;
            }
        }
        throw new AssertionError("no animal at " + x + "," + y);
    }

    static void waitFor(String what, Phone.Check c) throws Exception {
        Phone.waitFor(what, c);
    }

    @Test
    public void anAnimalIsBoughtNamedAndSwims() throws Exception {
        Phone.newLevel();
        ConstructionTest.buildPool();
        int funds = Unit.funds;
        final Unit dolphin = buy(5, 5);
        // The price shows in the funds drop: 3000.
        assertEquals(funds - 3000, Unit.funds);
        assertEquals(Unit.getString(137) + " " + Unit.animalCount, dolphin.getLabel());
        assertSame(Unit.zones[0], dolphin.getZone());
        assertEquals(1, Unit.zones[0].units.length);
        waitFor("it swims", new Phone.Check() {
            public boolean ok() {
                return dolphin.tileX != 5 || dolphin.tileY != 5;
            }
        });
        assertTrue(Unit.isWater(dolphin.tileX, dolphin.tileY));
        // With 100 in funds the purchase opens a message instead; soft key 0 dismisses it and
        // leaves state 0.
        Unit.funds = 100;
        Phone.soft(25);
        Phone.choose(78);
        assertTrue("too little money", Unit.isShowing());
        Phone.soft(0);
        assertEquals(0, Unit.state);
        Unit.funds = 30000;
        int bought = Unit.animalCount;
        // Tile type 5 at 12,12 lies outside every pool. Placing is refused, so the state stays 8
        // and animalCount is unchanged.
        Unit.setTile(12, 12, 5);
        Phone.soft(25);
        Phone.choose(78);
        Phone.moveTo(12, 12);
        assertEquals("water, but in no pool", 0, Unit.cursorActions);
        Phone.soft(9);
        assertEquals(8, Unit.state);
        assertEquals("none bought", bought, Unit.animalCount);
    }

    @Test
    public void animalsAreSelectedInTurnAcrossPools() throws Exception {
        Phone.newLevel();
        ConstructionTest.buildPool();
        Unit a = buy(5, 5);
        Unit b = buy(6, 6);
        ConstructionTest.buildPool(16, 4, 18, 6);
        Unit c = buy(17, 5);
        // The cursor stands just outside the first pool, so the first selection is one of its two
        // animals.
        Phone.moveTo(8, 6);
        Phone.soft(24);
        Phone.choose(74);
        assertEquals(6, Unit.state);
        Unit first = Unit.selectedUnit;
        assertTrue("the nearest, in the pool by the cursor", first == a || first == b);
        Unit[] seen = new Unit[3];
        // With three animals, three presses of right return to the first; then left goes back one,
        // to seen[1].
        for (int i = 0; i < 3; i++) {
            Phone.key(javax.microedition.lcdui.Canvas.RIGHT);
            seen[i] = Unit.selectedUnit;
        }
        assertSame("both pools in turn, then back", first, seen[2]);
        assertTrue(seen[0] == c || seen[1] == c);
        Phone.key(javax.microedition.lcdui.Canvas.LEFT);
        assertSame(seen[1], Unit.selectedUnit);
        Phone.soft(2);
        assertEquals(0, Unit.state);
    }

    @Test
    public void anAnimalIsMovedAndSold() throws Exception {
        Phone.newLevel();
        ConstructionTest.buildPool();
        Unit a = buy(5, 5);
        Phone.moveTo(9, 9);
        Phone.soft(24);
        Phone.choose(74);
        // Item 86 enters the moving state 7, and placing returns to 6 with the animal at the new
        // tile.
        Phone.soft(26);
        Phone.choose(86);
        assertEquals(7, Unit.state);
        Phone.moveTo(7, 7);
        setDown(7);
        assertEquals(6, Unit.state);
        assertEquals(7, a.tileX);
        assertEquals(7, a.tileY);
        Phone.waitIdle();
        int funds = Unit.funds;
        Phone.soft(26);
        Phone.choose(93);
        Phone.soft(5);
        // Selling refunds 1500, half the 3000 price.
        assertEquals(funds + 1500, Unit.funds);
        assertEquals(0, Unit.zones[0].units.length);
        assertEquals(0, Unit.state);
    }

    @Test
    public void theScheduleIsEditedAndTheShowPerformsIt() throws Exception {
        Phone.newLevel();
        ConstructionTest.buildPool();
        final Unit a = buy(5, 5);
        // Levels set directly: trick 0 at 2 and trick 1 at 1.
        a.trickLevels[0] = 2;
        a.trickLevels[1] = 1;
        Phone.soft(25);
        Phone.choose(84);
        assertEquals(9, Unit.listMenu);
        assertEquals(8, Unit.itemCount);
        Phone.digit('0');
        // The value of a line is its level times Unit.scaleValue(3), as Zone.collectValue sums it:
        // level 2 here.
        assertEquals(2 * Unit.scaleValue(3), Unit.showValue);
        assertTrue(Unit.panelText.endsWith("(" + Unit.formatMoney(Unit.showValue) + ")"));
        Phone.key(javax.microedition.lcdui.Canvas.DOWN);
        Phone.digit('0');
        Phone.key(javax.microedition.lcdui.Canvas.RIGHT);
        Phone.soft(18);
        final Zone pool = Unit.zones[0];
        assertEquals(a.unitId, pool.slots[0]);
        assertEquals(0, pool.slots[1]);
        assertEquals(1, pool.slots[5]);
        assertEquals(2, pool.slots[3]);
        // Starts the show directly instead of waiting for a visitor.
        pool.enter();
        waitFor("the jump done and the ball failed, no ball in the pool", new Phone.Check() {
            public boolean ok() {
                return pool.slots[2] == 1 && pool.slots[6] == 0;
            }
        });
        waitFor("the show's end", new Phone.Check() {
            public boolean ok() {
                return pool.dataIndex == -1;
            }
        });
        Phone.soft(25);
        Phone.choose(84);
        assertEquals("the lock shows in the schedule", 0, Unit.scheduleCodes[6]);
        Phone.soft(2);
        assertFalse(Unit.isShowing());
    }
}
