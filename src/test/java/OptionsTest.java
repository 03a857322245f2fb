/*
 * Exercises the options and help screens from the main menu: help scrolling, the about text, the
 * sound switch, the difficulty and language choices and how they persist through saveSettings and
 * loadSettings, the reset that removes saved games, and the one-time notes kept in settingFlags
 * bits 5 and 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {

    /**
     * Opens the options group, which is item 32 of the main menu.
     */
    static void options() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(32);
    }

    @Test
    public void helpScrollsByLineAndPageAndOkCloses() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(34);
        assertTrue(Unit.isShowing());
        assertTrue(Unit.messageLines[0].startsWith("Build a marine park"));
        int line = AppCore.textFont.getHeight();
        Phone.key(Canvas.DOWN);
        // One down press scrolls by exactly one line of the text font and a right press by a whole
        // visible page, so after both the scroll is one line plus visibleHeight; left and up undo
        // them back to 0.
        assertEquals(line, Unit.messageScroll);
        Phone.key(Canvas.RIGHT);
        assertEquals(line + Unit.visibleHeight, Unit.messageScroll);
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.UP);
        assertEquals(0, Unit.messageScroll);
        Phone.soft(0);
        assertFalse(Unit.isShowing());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        options();
        Phone.choose(39);
        assertTrue(Unit.isShowing());
        assertEquals("Version 1.0.0", Unit.messageLines[Unit.messageLines.length - 1]);
        Phone.soft(0);
    }

    @Test
    public void soundSwitchesTheFlagAndTheMusic() throws Exception {
        options();
        assertEquals("Sound off", Unit.getCurrentLabel());
        Phone.soft(3);
        assertEquals("Sound on", Unit.getCurrentLabel());
        assertTrue(Unit.isFlagSet(0));
        assertEquals(24, Unit.currentTrack);
        Phone.soft(3);
        assertFalse(Unit.isFlagSet(0));
        assertEquals(-1, Unit.currentTrack);
        assertNull(Unit.music);
    }

    @Test
    public void difficultyIsSavedAndReopensOnTheChoice() throws Exception {
        options();
        Phone.choose(96);
        assertEquals("opens on easy, the default", 97, Unit.items[Unit.selectedItem][0]);
        Phone.choose(98);
        assertTrue(Unit.isFlagSet(2));
        // Item 98 sets flag 2, and under it scaleValue returns its input unchanged; on easy the
        // same 5 becomes 10.
        assertEquals(5, Unit.scaleValue(5));
        assertEquals(32, Unit.getItemGroup(Unit.selectedItem));
        Phone.soft(3);
        assertEquals(98, Unit.items[Unit.selectedItem][0]);
        Phone.choose(97);
        assertFalse(Unit.isFlagSet(2));
        assertEquals(10, Unit.scaleValue(5));
        // Clearing the flags in memory and then reloading proves the choice came back from
        // storage.
        Unit.settingFlags = 0;
        Unit.loadSettings();
        assertFalse("kept in the settings", Unit.isFlagSet(2));
    }

    @Test
    public void languagesComeFromTheFilesAndTheChoiceIsKept() throws Exception {
        options();
        Phone.choose(100);
        String[] names = {"English", "Deutsch", "Français", "Español", "Italiano"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], Unit.getItemLabel(Unit.items[Unit.selectedItem + i]));
        }
        Phone.choose(102);
        // Item 102 is the second language, so string 29 now reads in German and language 1 is
        // stored.
        assertEquals("Spielen", Unit.getString(29));
        assertEquals(Unit.getString(50), Unit.getCurrentLabel());
        Unit.language = 0;
        Unit.loadSettings();
        assertEquals(1, Unit.language);
        Phone.soft(3);
        Phone.choose(101);
        assertEquals("Play", Unit.getString(29));
        Unit.deleteStore("settings");
        // With the settings store deleted, loadSettings falls back to the microedition.locale
        // property, and fr maps to the third name, language 2.
        System.setProperty("microedition.locale", "fr");
        Unit.loadSettings();
        assertEquals("the phone's language at the first start", 2, Unit.language);
        // Puts English back in storage so that later tests read English strings.
        Unit.language = 0;
        Unit.saveSettings();
    }

    @Test
    public void resetDeletesTheGamesAndLocksTheLevels() throws Exception {
        options();
        // A higher open level and a dummy game_comp record give the reset something to undo.
        Unit.openLevel = 9;
        Unit.saveRecord("game_comp", new byte[] {1});
        Phone.choose(46);
        assertEquals(Unit.getString(158), Unit.messageLines[0] + " " + Unit.messageLines[Unit.messageLines.length - 1]);
        // Action 5 confirms the reset, and string 159 then reports the result.
        Phone.soft(5);
        assertEquals(Unit.getString(159), Unit.messageLines[0]);
        Phone.soft(0);
        assertEquals(7, Unit.openLevel);
        assertNull(Unit.loadRecord("game_comp"));
        assertTrue(Unit.isItemLocked(60));
    }

    @Test
    public void theNotesShowOnceAndAreKept() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // Clears both note bits so that each note is due again.
        Unit.settingFlags &= ~(1L << 5 | 1L << 7);
        Phone.soft(3);
        assertTrue("the play note", Unit.isShowing());
        Phone.soft(0);
        Phone.choose(51);
        assertTrue("the free game note", Unit.isShowing());
        Phone.soft(0);
        Phone.soft(3);
        Phone.toMainMenu();
        // With both notes seen, Play opens without a message.
        Phone.soft(3);
        assertFalse(Unit.isShowing());
        Unit.settingFlags = 0;
        Unit.loadSettings();
        assertTrue(Unit.isFlagSet(5) && Unit.isFlagSet(7));
    }
}
