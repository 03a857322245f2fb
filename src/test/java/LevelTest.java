/*
 * Plays the level and free-game flows on the running emulator: starting a level and closing its
 * goal, moving the park cursor, using the game menu in group 121, saving to the game_comp and
 * game_free stores and loading back, and the two ways a level ends. Each test sends Phone's queued
 * keys and soft actions, then reads the game's static state directly, so the order of steps
 * matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelTest {

    /** Play, Levels, the first level: its goal shows. */
    static void startLevel() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // Flag 5 marks the play note as seen, so choosing item 30 goes straight into its menu
        // instead of showing the note first.
        Unit.setFlag(5);
        Phone.choose(30);
        Phone.choose(50);
        Phone.choose(59);
        Phone.waitMessage();
    }

    @Test
    public void aLevelStartsWithItsParkHudAndGoal() throws Exception {
        // With no saved level, the first level begins from its starting funds of 30000 rather than
        // from a save.
        Unit.deleteStore("game_comp");
        startLevel();
        assertEquals(4, GameCanvas.state);
        // The goal text wraps over two message lines, which are rejoined here with a space.
        assertEquals(Unit.getGoalText(7), Unit.messageLines[0] + " " + Unit.messageLines[1]);
        Phone.soft(0);
        assertEquals(7, Unit.currentLevel);
        assertEquals(30000, Unit.funds);
        assertEquals(30000, Unit.shownFunds);
        assertEquals(1, Unit.getTile(Unit.entranceX, Unit.mapHeight - 1));
        assertEquals(Unit.entranceX, Unit.cursorTileX);
        // The cursor starts on the entrance column, two rows above the bottom row where tile 1
        // lies.
        assertEquals(Unit.mapHeight - 3, Unit.cursorTileY);
        assertEquals(24, Unit.softKeys[0]);
        assertEquals(16, Unit.softKeys[1]);
        assertNull("the HUD, no help", Unit.panelText);
    }

    @Test
    public void theFreeGameStartsAndContinuesSaved() throws Exception {
        Unit.deleteStore("game_free");
        Phone.start();
        Phone.toMainMenu();
        Unit.setFlag(5);
        Unit.setFlag(7);
        Phone.choose(30);
        Phone.choose(51);
        assertEquals(4, GameCanvas.state);
        assertEquals(-1, Unit.currentLevel);
        // The tick count is raised before saving, so a reload can be told apart from a fresh
        // start.
        Unit.elapsedTicks = 2000;
        Phone.soft(16);
        Phone.choose(49);
        Phone.soft(5);
        assertEquals(3, GameCanvas.state);
        assertNotNull(Unit.loadRecord("game_free"));
        Phone.choose(30);
        Phone.choose(51);
        assertEquals(4, GameCanvas.state);
        // The check is at least rather than equal, because the loaded game keeps adding ticks
        // before this line runs.
        assertTrue("the saved day", Unit.elapsedTicks >= 2000);
    }

    @Test
    public void arrowsMoveTheCursorAndTheViewFollows() throws Exception {
        startLevel();
        Phone.soft(0);
        int x = Unit.cursorTileX;
        int y = Unit.cursorTileY;
        Phone.key(Canvas.UP);
        Phone.key(Canvas.LEFT);
        assertEquals(y - 1, Unit.cursorTileY);
        assertEquals(x - 1, Unit.cursorTileX);
        // Cursor pixels are tile units shifted left by 8, so tile 10 sits at 2560.
        assertEquals(Unit.cursorTileX << 8, Unit.cursorPx);
        for (int i = 0; i < 8; i++) {
            Phone.key(Canvas.UP);
        }
        // The view recentres only once the keys have stopped, so the test pauses before it waits
        // for an idle frame.
        Thread.sleep(600);
        Phone.waitIdle();
        assertEquals("recentred when idle", GameCanvas.drawX0, Unit.screenX);
        assertEquals(GameCanvas.drawY0, Unit.screenY);
        // A type 21 building just above the cursor makes the next up press land on it, which shows
        // help string 170 at once and soft key 13 a little later.
        Unit.setBuildingTypeAt(Unit.cursorTileX, Unit.cursorTileY - 1, 21);
        Phone.key(Canvas.UP);
        assertEquals(Unit.getString(170), Unit.helpText);
        Phone.waitFor("the move soft key", new Phone.Check() {
            public boolean ok() {
                return Unit.softKeys[0] == 13;
            }
        });
    }

    @Test
    public void theGameMenuResumesInformsRestartsAndSaves() throws Exception {
        startLevel();
        Phone.soft(0);
        Phone.soft(16);
        assertEquals(3, GameCanvas.state);
        assertEquals(121, Unit.getItemGroup(Unit.selectedItem));
        Phone.soft(2);
        assertEquals("back", 4, GameCanvas.state);
        Phone.soft(16);
        Phone.choose(43);
        assertEquals("resume", 4, GameCanvas.state);
        Phone.soft(16);
        Phone.choose(44);
        assertEquals(Unit.getString(44), Unit.dialogTitle);
        Phone.soft(0);
        Phone.choose(48);
        assertEquals(35, Unit.items[Unit.selectedItem][0]);
        Phone.soft(2);
        // Ticks are set to 700 so that the restart confirmed by action 5 shows up as a fall below
        // that figure.
        Unit.elapsedTicks = 700;
        Phone.choose(45);
        Phone.soft(5);
        assertEquals(4, GameCanvas.state);
        assertTrue("restarted", Unit.elapsedTicks < 700);
        Phone.soft(16);
        Phone.choose(49);
        Phone.soft(5);
        assertEquals(3, GameCanvas.state);
        // Saving with item 49 and confirming leads back to main menu group 120 and leaves a
        // game_comp record.
        assertEquals(120, Unit.getItemGroup(Unit.selectedItem));
        assertNotNull(Unit.loadRecord("game_comp"));
    }

    @Test
    public void reachingTheGoalOpensTheNextLevel() throws Exception {
        startLevel();
        Phone.soft(0);
        Phone.soft(24);
        Phone.soft(2);
        // Funds of 50000 and 1200 arrivals meet the first level's goal, and the test then only
        // waits for the resulting message 215.
        Unit.funds = 50000;
        Unit.arrivals = 1200;
        Phone.waitMessage();
        assertEquals(Unit.getString(215), Unit.messageLines[0] + " " + Unit.messageLines[1]);
        Phone.soft(0);
        assertEquals(3, GameCanvas.state);
        assertEquals(50, Unit.getItemGroup(Unit.selectedItem));
        assertEquals(60, Unit.items[Unit.selectedItem][0]);
        assertEquals(8, Unit.openLevel);
        assertFalse(Unit.isItemLocked(60));
        assertNull(Unit.loadRecord("game_comp"));
    }

    @Test
    public void runningOutOfMoneyEndsTheLevel() throws Exception {
        startLevel();
        Phone.soft(0);
        Phone.soft(24);
        Phone.soft(2);
        // A type 25 building adds upkeep, and with only 10 in funds the next payment runs the park
        // out of money.
        Unit.setBuildingTypeAt(1, 1, 25);
        Unit.funds = 10;
        Unit.elapsedTicks = 511;
        Phone.waitMessage();
        // Only the first ten characters are compared, so whatever follows them in the message need
        // not match string 214.
        assertEquals(Unit.getString(214).substring(0, 10), Unit.messageLines[0].substring(0, 10));
        Phone.soft(0);
        assertEquals(3, GameCanvas.state);
        assertEquals(50, Unit.getItemGroup(Unit.selectedItem));
    }

    @Test
    public void aSavedParkLoadsBack() throws Exception {
        // Builds a pool holding a dolphin with trick 2 at level 3 and a type 23 building, saves
        // through the game menu, then reopens the first level, which loads that save.
        Phone.newLevel();
        ConstructionTest.buildPool();
        Unit dolphin = AnimalTest.buy(5, 5);
        dolphin.trickLevels[2] = 3;
        Unit.setBuildingTypeAt(10, 12, 23);
        Unit.elapsedTicks = 1500;
        int funds = Unit.funds;
        Phone.soft(16);
        Phone.choose(49);
        Phone.soft(5);
        Phone.choose(30);
        Phone.choose(50);
        Phone.choose(59);
        Phone.waitMessage();
        Phone.soft(0);
        assertEquals(4, GameCanvas.state);
        assertEquals(funds, Unit.funds);
        assertTrue(Unit.elapsedTicks >= 1500);
        assertEquals(1, Unit.zones.length);
        assertEquals(4, Unit.zones[0].left);
        assertTrue(Unit.isWater(7, 7));
        assertEquals(23, Unit.getBuildingTypeAt(10, 12));
        assertEquals(1, Unit.buildingCounts[2]);
        assertEquals(1, Unit.zones[0].units.length);
        Unit loaded = Unit.zones[0].units[0];
        assertEquals(dolphin.getLabel(), loaded.getLabel());
        assertEquals(dolphin.unitId, loaded.unitId);
        assertEquals(3, loaded.trickLevels[2]);
    }
}
