/*
 * Follows visitors through a small built park: they arrive from below the map, pay for and watch
 * the dolphin's show, use stands for their needs, can be followed one by one, and leave, while the
 * day's upkeep comes out of funds. The park helper builds the path, pool and schedule through
 * menus and fields, and visitor returns the first kind 1 unit among the first 300 unit slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class VisitorTest {

    /** A pool at 11..13, 16..18 with a path to it from the entrance and a trained, scheduled dolphin. */
    static Zone park() throws Exception {
        Phone.newLevel();
        Phone.moveTo(12, 21);
        Phone.soft(24);
        Phone.choose(72);
        Phone.soft(15);
        // The path runs from 12,21 up to 12,19, the tile checked below as the pool's entry.
        Phone.moveTo(12, 19);
        Phone.soft(14);
        Phone.soft(2);
        ConstructionTest.buildPool(11, 16, 13, 18);
        Zone pool = Unit.zones[0];
        Unit dolphin = AnimalTest.buy(12, 17);
        dolphin.trickLevels[0] = 3;
        // Schedules the trained dolphin by its id in slot 0, and the schedule takes effect through
        // applySlots.
        pool.slots[0] = (byte) dolphin.unitId;
        pool.slots[2] = 2;
        pool.slots[3] = 3;
        pool.applySlots();
        assertEquals(12, pool.entryX);
        assertEquals(19, pool.entryY);
        return pool;
    }

    static Unit visitor() {
        for (int i = 0; i < 300; i++) {
            if (Unit.units[i] != null && Unit.units[i].kind == 1) {
                return Unit.units[i];
            }
        }
        return null;
    }

    @Test
    public void visitorsComeWatchPayAndLeaveHappier() throws Exception {
        final Zone pool = park();
        final int funds = Unit.funds;
        // Fast forward shortens the wait for a whole visit.
        Unit.elapsedTicks = 400;
        Unit.fastForward = true;
        final Unit[] watcher = new Unit[1];
        Phone.waitFor("a visitor who paid and watched", new Phone.Check() {
            public boolean ok() {
                for (int i = 0; i < 300; i++) {
                    Unit u = Unit.units[i];
                    if (u != null && u.kind == 1 && u.showsWatched > 0) {
                        watcher[0] = u;
                        return true;
                    }
                }
                return false;
            }
        });
        assertEquals(funds + 3 * Unit.scaleValue(3), Unit.funds);
        assertTrue(Unit.arrivals > 0);
        Phone.waitFor("the visitor gone by the entrance, the rating up", new Phone.Check() {
            public boolean ok() {
                return Zone.indexOf(Unit.units, watcher[0]) < 0 && Unit.rating > 0;
            }
        });
        // A visitor who has left keeps visitedMask at -1.
        assertEquals(-1, watcher[0].visitedMask);
    }

    @Test
    public void needsArePaidForByTheStandsOrSendVisitorsAway() throws Exception {
        park();
        // A type 21 stand beside the path at 11,21 is where the hungry visitor eats.
        Unit.setBuildingTypeAt(11, 21, 21);
        Unit.elapsedTicks = 400;
        Phone.waitFor("a visitor", new Phone.Check() {
            public boolean ok() {
                return visitor() != null;
            }
        });
        final Unit hungry = visitor();
        // A hunger of 600 sends the visitor to the stand, which brings it below 300, charges
        // scaleValue(10) and leaves 20 litter.
        hungry.hunger = 600;
        final int funds = Unit.funds;
        Phone.waitFor("a meal at the stand", new Phone.Check() {
            public boolean ok() {
                return hungry.hunger < 300;
            }
        });
        assertEquals(funds + Unit.scaleValue(10), Unit.funds);
        assertEquals(20, hungry.litter);
        Unit.barMessage = null;
        // A thirst of 800 that the park does not meet makes the visitor leave and posts bar
        // message 221; clearing barMessage first shows that the message is new.
        hungry.thirst = 800;
        Phone.waitFor("the thirsty one leaving", new Phone.Check() {
            public boolean ok() {
                return hungry.visitedMask == -1;
            }
        });
        assertEquals(Unit.getString(221), Unit.barMessage);
    }

    @Test
    public void visitorsAreFollowedInTurn() throws Exception {
        park();
        Unit.elapsedTicks = 400;
        Phone.waitFor("two visitors in the park", new Phone.Check() {
            public boolean ok() {
                int n = 0;
                for (int i = 0; i < 300; i++) {
                    // Rows at or below mapHeight are the entrance area outside the map, so only
                    // visitors already inside are counted.
                    if (Unit.units[i] != null && Unit.units[i].kind == 1 && Unit.units[i].tileY < Unit.mapHeight) {
                        n++;
                    }
                }
                return n >= 2;
            }
        });
        Phone.moveTo(15, 20);
        Phone.soft(24);
        Phone.choose(73);
        // Item 73 switches Unit.state to 11, following one visitor; right moves on to another, and
        // back returns to 0.
        assertEquals(11, Unit.state);
        Unit first = Unit.followedVisitor;
        assertNotNull(first);
        Phone.key(Canvas.RIGHT);
        assertNotSame(first, Unit.followedVisitor);
        Phone.soft(2);
        assertEquals(0, Unit.state);
    }

    @Test
    public void fastForwardRunsSeveralStepsAFrame() throws Exception {
        Phone.newLevel();
        Unit.fastForward = false;
        Phone.soft(24);
        Phone.choose(76);
        assertTrue(Unit.fastForward);
        int ticks = Unit.elapsedTicks;
        int frame = GameCanvas.frame;
        Thread.sleep(1000);
        // More ticks than frames within one second shows that each frame ran several steps.
        assertTrue(Unit.elapsedTicks - ticks > GameCanvas.frame - frame + 1);
        Phone.soft(24);
        Phone.choose(76);
        assertFalse(Unit.fastForward);
    }

    @Test
    public void theDaysUpkeepIsPaidAndTheHudCountsToIt() throws Exception {
        Phone.newLevel();
        Unit.setBuildingTypeAt(2, 2, 21);
        Unit.setBuildingTypeAt(2, 4, 25);
        final int funds = Unit.funds;
        Unit.elapsedTicks = 500;
        Phone.waitFor("the day's end", new Phone.Check() {
            public boolean ok() {
                return Unit.funds != funds;
            }
        });
        // The two buildings' upkeep of 50 and 60 comes off together, 110 in all.
        assertEquals(funds - 50 - 60, Unit.funds);
        // The HUD figure lags behind and counts down to the new funds over the following frames.
        assertTrue("falling", Unit.shownFunds > Unit.funds);
        Phone.waitFor("the HUD at the new figure", new Phone.Check() {
            public boolean ok() {
                return Unit.shownFunds == Unit.funds;
            }
        });
    }
}
