/*
 * Tests the park's rules directly on static state while the menu sits idle. It covers how a pool's
 * show schedule is walked and paid, which tiles each unit kind may cross, how building counts
 * follow replacements and enable tricks, and where the currency string puts the symbol.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The park's rules, on a new map while the phone waits at the main menu. */
public class RulesTest {

    static void newMap() throws Exception {
        Phone.start();
        // Builds a fresh park and map without going through the menus.
        Unit.resetPark();
        Unit.initMap();
    }

    @Test
    public void theShowSkipsLinesWithoutTheirAnimalAndChargesForTheRest() throws Exception {
        newMap();
        Zone pool = new Zone();
        Unit a = new Unit(0);
        a.unitId = 5;
        pool.enter(a);
        pool.slots = new byte[] {9, 0, 2, 3, 5, 1, 2, 2, 5, 2, 0, 4, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Entering skips the first line because its animal 9 is absent and lands on index 4, and
        // the pool collects only for the lines that remain; each refresh moves on until -1 shows
        // that none are left.
        pool.enter();
        assertEquals("animal 9 is not in the pool", 4, pool.dataIndex);
        assertEquals("the failed line is not paid", 2 * Unit.scaleValue(3), pool.collectValue());
        pool.refresh();
        assertEquals(8, pool.dataIndex);
        pool.refresh();
        assertEquals(-1, pool.dataIndex);
        pool.dropUnit(a);
        assertEquals(0, pool.slots[4]);
        assertEquals(0, pool.units.length);
    }

    @Test
    public void tilesLetEachKindWhereItBelongs() throws Exception {
        newMap();
        Unit.setTile(3, 3, 1);
        Unit.setTile(4, 3, 5);
        assertTrue(Unit.isPassable(3, 3, 1));
        assertFalse(Unit.isPassable(4, 3, 1));
        assertTrue(Unit.isPassable(4, 3, 0));
        assertFalse(Unit.isPassable(3, 3, 0));
        assertTrue("the entrance below the map", Unit.isPassable(Unit.entranceX, Unit.mapHeight + 3, 1));
        assertFalse(Unit.isPassable(Unit.entranceX + 1, Unit.mapHeight + 3, 1));
    }

    @Test
    public void buildingsAreCountedAsTheyChange() throws Exception {
        newMap();
        Unit.setBuildingTypeAt(2, 2, 21);
        // Replacing the type 21 at 2,2 with a type 23 moves the count from slot 0 to slot 2, and
        // the type 21 at column 30 adds nothing to the count.
        Unit.setBuildingTypeAt(2, 2, 23);
        Unit.setBuildingTypeAt(30, 2, 21);
        assertEquals(0, Unit.buildingCounts[0]);
        assertEquals(1, Unit.buildingCounts[2]);
        assertEquals(0, Unit.getTile(2, 2));
        Zone pool = new Zone();
        pool.left = pool.top = 5;
        pool.right = pool.bottom = 8;
        Unit.zones = new Zone[] {pool};
        assertFalse("the ring trick needs its ring", pool.canUpgrade(2));
        // A type 28 inside the pool's 5..8 bounds enables trick 2, and its tile is kept in anchors
        // 4 and 5.
        Unit.setBuildingTypeAt(6, 7, 28);
        assertTrue(pool.canUpgrade(2));
        assertEquals(6, pool.anchors[4]);
        assertEquals(7, pool.anchors[5]);
        assertTrue("the jump needs nothing", pool.canUpgrade(0));
    }

    @Test
    public void moneyIsWrittenInTheLanguagesWay() throws Exception {
        Phone.start();
        assertEquals("$250", Unit.formatMoney(250));
        // A currency string that begins with a space goes after the amount, without that space, so
        // 250 becomes 250€.
        Unit.strings[181] = " \u20ac";
        assertEquals("250\u20ac", Unit.formatMoney(250));
        Unit.strings[181] = "$";
    }
}
