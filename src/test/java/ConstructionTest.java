/*
 * Exercises building through the park menus end to end with Phone: buying and placing buildings,
 * moving and selling them, laying and removing footpaths, placing pools under the rules on
 * neighbours, map edge and size, placing pool toys in the water, and selling a pool with what
 * stands in it. buildPool is shared with AnimalTest. Every test starts from Phone.newLevel, whose
 * funds are 30000, as the first test's arithmetic shows. Unit.cursorActions is 0x200 where the
 * cursor may place and 0 where it may not.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConstructionTest {

    /** A 4 by 4 pool at 4..7, 4..7 through the park menu. */
    static void buildPool() throws Exception {
        // 16 tiles at 20 each, so the pool costs 320.
        buildPool(4, 4, 7, 7);
    }

    /** A pool from corner x0, y0 to corner x1, y1 through the park menu. */
    static void buildPool(int x0, int y0, int x1, int y1) throws Exception {
        // Item 71 enters Unit.state 4. Soft key 9 fixes the first corner and enters 5, where
        // areaCost follows the cursor; a second 9 buys the pool.
        Phone.moveTo(x0, y0);
        Phone.soft(24);
        Phone.choose(71);
        assertEquals(4, Unit.state);
        Phone.soft(9);
        assertEquals(5, Unit.state);
        Phone.moveTo(x1, y1);
        assertEquals(20 * (x1 - x0 + 1) * (y1 - y0 + 1), Unit.areaCost);
        Phone.soft(9);
    }

    @Test
    public void buildingsAreBoughtAndPlaced() throws Exception {
        Phone.newLevel();
        Phone.moveTo(10, 15);
        Phone.soft(24);
        Phone.choose(70);
        // Item 70 opens list menu 2 with five entries; soft key 19 takes type 21 for 1500.
        assertEquals(2, Unit.listMenu);
        assertEquals(5, Unit.itemCount);
        Phone.soft(19);
        assertEquals(1, Unit.state);
        assertEquals(21, Unit.currentType);
        assertEquals(0x200, Unit.cursorActions);
        Phone.soft(9);
        assertEquals(21, Unit.getBuildingTypeAt(10, 15));
        assertEquals(1, Unit.buildingCounts[0]);
        assertEquals(30000 - 1500, Unit.funds);
        assertEquals(0, Unit.state);
        // Short of money, a message titled with the building's name opens; soft key 0 closes it
        // and 2 backs out.
        Unit.funds = 100;
        Phone.soft(24);
        Phone.choose(70);
        Phone.soft(19);
        assertTrue("too little money", Unit.isShowing());
        assertEquals(Unit.getString(21), Unit.dialogTitle);
        Phone.soft(0);
        Phone.soft(2);
        assertEquals(0, Unit.state);
    }

    @Test
    public void aBuildingMovesGoesBackAndSellsOnItsOwnTile() throws Exception {
        Phone.newLevel();
        // Set directly, so no purchase is made. Soft key 13 lifts the building off its tile.
        Unit.setBuildingTypeAt(10, 10, 22);
        Phone.moveTo(10, 10);
        Phone.soft(13);
        assertEquals(1, Unit.state);
        assertEquals(0, Unit.getBuildingTypeAt(10, 10));
        Phone.moveTo(11, 10);
        Phone.soft(9);
        assertEquals(22, Unit.getBuildingTypeAt(11, 10));
        Phone.soft(13);
        Phone.moveTo(13, 10);
        // Backing out while carrying puts the building back where it stood.
        Phone.soft(2);
        assertEquals("back puts it back", 22, Unit.getBuildingTypeAt(11, 10));
        Phone.moveTo(11, 10);
        Phone.soft(13);
        int funds = Unit.funds;
        // While carrying, slot 1 offers action 10 to sell; confirming with 5 refunds 600 and drops
        // type 22's count at index 1 to 0.
        assertEquals(10, Unit.softKeys[1]);
        Phone.soft(10);
        assertTrue(Unit.isShowing());
        Phone.soft(5);
        assertEquals(funds + 600, Unit.funds);
        assertEquals(0, Unit.getBuildingTypeAt(11, 10));
        assertEquals(0, Unit.buildingCounts[1]);
    }

    @Test
    public void footpathsAreLaidAndRemoved() throws Exception {
        Phone.newLevel();
        Phone.moveTo(12, 18);
        Phone.soft(24);
        Phone.choose(72);
        assertEquals(9, Unit.state);
        // Action 14 marks the first end and then the second; pathMarks holds the preview between
        // them. Once the cursor is on a path, slot 0 offers 15 to remove one instead.
        assertEquals(14, Unit.softKeys[0]);
        Phone.soft(14);
        Phone.moveTo(12, 15);
        assertNotNull(Unit.pathMarks);
        Phone.soft(14);
        for (int y = 15; y <= 18; y++) {
            assertEquals(1, Unit.getTile(12, y));
        }
        Phone.moveTo(12, 16);
        assertEquals(15, Unit.softKeys[0]);
        // Removing from 12,16 to 12,15 leaves 12,17 and 12,18 as path.
        Phone.soft(15);
        Phone.moveTo(12, 15);
        Phone.soft(15);
        assertEquals(0, Unit.getTile(12, 15));
        assertEquals(0, Unit.getTile(12, 16));
        assertEquals(1, Unit.getTile(12, 17));
        buildPool();
        Phone.soft(24);
        Phone.choose(72);
        // A path from 5,8 up to 5,6 would cross into the pool at rows 4 to 7, so it is refused.
        Phone.moveTo(5, 8);
        Phone.soft(14);
        Phone.moveTo(5, 6);
        assertEquals("no path into a pool", 0, Unit.cursorActions);
        assertEquals(2, Unit.softKeys[1]);
        Phone.soft(2);
        assertEquals(0, Unit.state);
    }

    @Test
    public void poolsArePlacedWhereTheyMay() throws Exception {
        Phone.newLevel();
        int funds = Unit.funds;
        buildPool();
        assertEquals(1, Unit.zones.length);
        Zone pool = Unit.zones[0];
        assertEquals(4, pool.left);
        assertEquals(7, pool.bottom);
        assertEquals(16, pool.area);
        assertTrue(Unit.isWater(5, 5));
        assertEquals(funds - 320, Unit.funds);
        Phone.moveTo(10, 10);
        Phone.soft(24);
        Phone.choose(71);
        Phone.soft(9);
        // A corner at 8,8 touches the first pool's corner at 7,7 diagonally, and is refused.
        Phone.moveTo(8, 8);
        assertEquals("next to the pool", 0, Unit.cursorActions);
        Phone.soft(2);
        Phone.moveTo(1, 18);
        Phone.soft(24);
        Phone.choose(71);
        Phone.soft(9);
        Phone.moveTo(3, 20);
        // Corner 1,18 to 3,20 may be placed, but a corner at 3,23 lies at the map's edge.
        assertEquals(0x200, Unit.cursorActions);
        Phone.moveTo(3, 23);
        assertEquals("at the map's edge", 0, Unit.cursorActions);
        Phone.moveTo(22, 20);
        // A pool too large sets errorMessage 189, and its text reaches the panel a little later.
        assertEquals("too large", 189, Unit.errorMessage);
        Phone.waitFor("the reason", new Phone.Check() {
            public boolean ok() {
                return Unit.getString(189).equals(Unit.panelText);
            }
        });
        Phone.soft(2);
        assertEquals(1, Unit.zones.length);
    }

    @Test
    public void poolToysArePlacedInTheWater() throws Exception {
        Phone.newLevel();
        buildPool();
        Phone.moveTo(5, 5);
        Phone.soft(25);
        // Item 80 opens list menu 3 with two toys; type 27 goes in the water.
        Phone.choose(80);
        assertEquals(3, Unit.listMenu);
        assertEquals(2, Unit.itemCount);
        Phone.soft(19);
        assertEquals(27, Unit.currentType);
        assertEquals(0x200, Unit.cursorActions);
        Phone.soft(9);
        assertEquals(27, Unit.getBuildingTypeAt(5, 5));
        // anchors[2] is the x of trick slot 1's building, so type 27 serves that trick.
        assertEquals(5, Unit.zones[0].anchors[2]);
        Phone.soft(25);
        Phone.choose(80);
        Phone.soft(19);
        Phone.moveTo(6, 6);
        // A second type 27 in the same pool is refused with message 188.
        assertEquals("one ball a pool", 0, Unit.cursorActions);
        assertEquals(188, Unit.errorMessage);
        Phone.moveTo(9, 9);
        assertEquals("not on grass", 0, Unit.cursorActions);
        Phone.soft(2);
    }

    @Test
    public void aPoolIsSoldWithWhatIsInIt() throws Exception {
        Phone.newLevel();
        buildPool();
        // Set directly, so the pool holds a type 28 building without a purchase.
        Unit.setBuildingTypeAt(5, 5, 28);
        Phone.moveTo(6, 6);
        int funds = Unit.funds;
        Phone.soft(25);
        Phone.choose(85);
        assertTrue(Unit.isShowing());
        Phone.soft(5);
        // The refund is 600 plus 10 for each of the 16 tiles, half the 20 paid per tile. The water
        // and the building are cleared and the zone is gone.
        assertEquals(funds + 600 + 16 * 10, Unit.funds);
        assertEquals(0, Unit.zones.length);
        assertEquals(0, Unit.getTile(5, 5));
        assertEquals(0, Unit.getBuildingTypeAt(5, 5));
        assertFalse(Unit.isPoolAt(6, 6));
        assertNull(Unit.findZoneAt(6, 6));
    }
}
