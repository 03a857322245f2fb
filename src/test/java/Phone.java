import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Runs the game's MIDlet in MicroEmulator without a window and presses its keys. */
public class Phone {

    /**
     * MicroEmulator is launched only once per JVM, so every test shares one running game and its
     * static state.
     */
    static boolean started;

    public static void start() throws Exception {
        start(false);
    }

    /** Starts the game once: splash, the sound question (answered), the main menu. */
    public static synchronized void start(boolean sound) throws Exception {
        if (!started) {
            started = true;
            // The system class loader keeps the MIDlet on the same classes as the tests, so the
            // tests read the game's static fields directly.
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/test-classes/game.jad", "ParkMIDlet"});
            waitFor("the sound question", new Check() {
                public boolean ok() {
                    return GameCanvas.state == 3 && Unit.isShowing();
                }
            });
            // Action 5 answers yes to the sound question and 6 answers no.
            soft(sound ? 5 : 6);
        }
        waitIdle();
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, Check c) throws Exception {
        // Polls every 20 ms and gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the game thread has handled every queued event and run a frame. */
    public static void waitIdle() throws Exception {
        waitFor("the queue", new Check() {
            public boolean ok() {
                // The queue is null until the game creates it, and empty when the tail has caught
                // up with the head.
                return Unit.eventQueue == null || Unit.eventTail == Unit.eventHead;
            }
        });
        final int frame = GameCanvas.frame;
        waitFor("a frame", new Check() {
            public boolean ok() {
                // The frame under way at the snapshot may have started before the last event was
                // handled; two more frames ensure a whole frame ran after it.
                return GameCanvas.frame > frame + 1;
            }
        });
    }

    public static void waitMessage() throws Exception {
        waitFor("a message", new Check() {
            public boolean ok() {
                return Unit.isShowing();
            }
        });
    }

    public static void key(int gameAction) throws Exception {
        int code = GameCanvas.canvas.getKeyCode(gameAction);
        // A key is queued as a press (0) and then a release (1) of the code the canvas maps to the
        // game action.
        Unit.queueEvent(0, code);
        Unit.queueEvent(1, code);
        waitIdle();
    }

    public static void digit(char c) throws Exception {
        // On MIDP the number keys' codes equal the characters '0' to '9', so the char is queued as
        // the key code.
        Unit.queueEvent(0, c);
        Unit.queueEvent(1, c);
        waitIdle();
    }

    public static void soft(int action) throws Exception {
        // Soft actions are queued as type 2 with the action number instead of a key code.
        Unit.queueEvent(2, action);
        waitIdle();
    }

    /** Selects the item with this id in the open menu group. */
    public static void choose(int id) throws Exception {
        // Only an item with this id in the current group counts. When none matches, `at` stays
        // past the end and the cursor moves down, for at most 12 steps.
        for (int i = 0; i < 12 && Unit.items[Unit.selectedItem][0] != id; i++) {
            int at = Unit.items.length;
            for (int j = 0; j < Unit.items.length; j++) {
                if (Unit.items[j][0] == id && Unit.items[j][2] == Unit.getItemGroup(Unit.selectedItem)) {
                    at = j;
                }
            }
            key(at < Unit.selectedItem ? Canvas.UP : Canvas.DOWN);
        }
        if (Unit.items[Unit.selectedItem][0] != id) {
            throw new AssertionError("no item " + id + " here: " + Unit.items[Unit.selectedItem][0] + " state " + GameCanvas.state + " showing " + Unit.isShowing() + " " + Unit.dialogTitle);
        }
        soft(3);
    }

    /** Moves the park's cursor to a tile with the arrows. */
    public static void moveTo(int x, int y) throws Exception {
        while (Unit.cursorTileX != x) {
            key(Unit.cursorTileX < x ? Canvas.RIGHT : Canvas.LEFT);
        }
        while (Unit.cursorTileY != y) {
            key(Unit.cursorTileY < y ? Canvas.DOWN : Canvas.UP);
        }
        Thread.sleep(350);
        waitIdle();
    }

    /** Starts the first level afresh and closes its goal. */
    public static void newLevel() throws Exception {
        start();
        toMainMenu();
        // Flag 5 skips the Play note, and deleting game_comp makes the level start afresh instead
        // of resuming.
        Unit.setFlag(5);
        Unit.deleteStore("game_comp");
        choose(30);
        choose(50);
        choose(59);
        waitMessage();
        soft(0);
    }

    /** Back to the main menu from a menu of the main menu's tree, or through the game's menu. */
    public static void toMainMenu() throws Exception {
        // Messages are closed first, because soft actions would otherwise go to them.
        while (Unit.isShowing()) {
            soft(0);
        }
        // State 4 is inside a level. An open list is closed first, then action 16 leaves through
        // the game menu.
        if (GameCanvas.state == 4) {
            if (Unit.listMenu != 0) {
                soft(2);
            }
            soft(16);
        }
        // At most five backs until group 120 or 121; selectGroup then settles on 120 either way.
        for (int i = 0; i < 5 && Unit.getItemGroup(Unit.selectedItem) != 120 && Unit.getItemGroup(Unit.selectedItem) != 121; i++) {
            soft(2);
        }
        Unit.selectGroup(120, true);
    }
}
