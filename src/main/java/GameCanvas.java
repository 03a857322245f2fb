/*
 * GameCanvas runs the game on its own thread. run loads the game's data through Unit, enters state
 * 1 with the splash and hands control to Unit.runEventLoop; once that returns, the music stops and
 * the MIDlet ends. The phone's key and command callbacks only queue events; onKeyPressed,
 * onKeyReleased and handleSoftKey are static handlers that branch on state, as tick does for each
 * frame's logic and paint does for drawing. The static fields hold the screen geometry, the state,
 * the held-key bits and the frame timing that the rest of the game reads.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and thread: start-up, the state of the screen, input and
 * painting. States: 1 splash, 3 menu, 4 park, 6 training, 0 the end.
 */
public class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * The static helpers check this for null before they repaint.
     */
    public static GameCanvas canvas;
    public static MIDlet midlet;
    public static Thread mainThread;
    public static Random random = new Random();

    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int contentTop;
    public static int contentHeight;
    public static int hudInset;
    public static int layout = 3;
    // the map's screen centre in paintMap's 128-pixel view
    public static int drawX0 = 64;
    public static int drawY0 = 72;

    public static int state;
    /**
     * Holds keyBit masks. onKeyPressed replaces the value instead of OR-ing into it, so it holds
     * at most the last pressed key's bit, and moveCursor compares it with single bits.
     */
    public static int keyState;
    /**
     * Set on every key press and soft key; moveCursor copies it into Unit.lastFrameMillis.
     */
    public static long lastActionTime;
    public static long frameStart;
    public static int frame;
    public static boolean paused;
    public static boolean musicPaused;
    public static boolean blink;
    /**
     * Set by setState and handleSoftKey; tick clears it and runs the state's refresh hook once,
     * after any message has closed.
     */
    public static boolean refresh;
    public static int dialogCount;

    /**
     * sizeChanged is called directly, so the geometry fields hold values from construction on.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        setCommandListener(this);
        sizeChanged(getWidth(), getHeight());
    }

    /**
     * contentTop stays 36 at any size. On a 176 by 208 screen, centerX and hudInset are 88 and
     * centerY is 104; if Unit.getBarHeight() returns 20, contentHeight is 208 - 36 - 20 - 1 = 151.
     */
    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        centerX = w / 2;
        centerY = h / 2;
        hudInset = w / 2;
        contentTop = 36;
        contentHeight = h - contentTop - Unit.getBarHeight() - 1;
    }

    /**
     * Tables, settings, strings and items load before Unit.reset. paint returns at once while
     * Unit.softKeys is null, so nothing is drawn until these arrays exist, just before the splash
     * starts.
     */
    public void run() {
        Unit.initTables();
        Unit.loadSpriteTable();
        Unit.loadSettings();
        Unit.loadStrings();
        Unit.initItems();
        Unit.loadMidiTracks();
        Unit.reset();
        Unit.commands = new Command[2];
        Unit.softKeys = new int[2];
        setState(1);
        Unit.startSplash();
        Unit.runEventLoop();
        Unit.stopCurrentTrack();
        midlet.notifyDestroyed();
    }

    /**
     * refresh makes the next tick run the new state's hook. Track 25 is requested only when
     * another track is current.
     */
    public static void setState(int s) {
        state = s;
        refresh = true;
        if (s == 4) {
            Unit.lastState = -1;
            // the park's music
            if (Unit.currentTrack != 25) {
                Unit.requestTrack(25);
            }
        }
        if (s == 6) {
            Unit.initTraining();
            Unit.updateTrainingSoftkeys();
        }
        requestRepaint();
    }

    /** One frame: the state's logic (none under a modal message), music and painting. */
    public static void tick() {
        // Stamped before any logic, so isTimeUp measures the whole frame.
        frameStart = System.currentTimeMillis();
        frame++;
        // frame / 5 % 2 is 0 for frames 0 to 4 and 1 for frames 5 to 9, so blink flips every five
        // ticks.
        blink = frame / 5 % 2 == 0;
        // While a message shows, only its timeout runs. State logic and the refresh hook wait for
        // it to close.
        if (Unit.isShowing()) {
            Unit.updateMessageTimeout();
        } else {
            if (state == 1) {
                Unit.tickSplash();
            } else if (state == 3) {
                Unit.updateMessageBar();
            } else if (state == 4) {
                // levelLoaded is consumed on the first park frame after a load, which copies the
                // level into goalLevel and sets goalPending.
                if (Unit.levelLoaded) {
                    Unit.levelLoaded = false;
                    Unit.goalLevel = Unit.currentLevel;
                    Unit.goalPending = true;
                }
                Unit.runGameLoop();
                // the HUD's funds count towards the real ones
                Unit.shownFunds += (Unit.funds - Unit.shownFunds) / 4 + Unit.sign(Unit.funds - Unit.shownFunds);
                Unit.updateMessageBar();
                Unit.updateGoalNotice(state, 0);
            } else if (state == 6 && !paused) {
                Unit.updateTraining();
                Unit.updateMessageBar();
            }
            // refresh is cleared before the hook runs, so a hook that calls setState leaves it set
            // for the next frame.
            if (refresh && !Unit.isShowing()) {
                refresh = false;
                if (state == 3) {
                    Unit.refreshHint();
                } else if (state == 4) {
                    Unit.onIdle();
                } else if (state == 6) {
                    Unit.updateTrainingSoftkeys();
                }
            }
        }
        // Music and painting run every frame, even under a message. serviceRepaints finishes paint
        // before tick returns.
        Unit.playTrack();
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * The splash paints alone. Every other state draws the background, then its own content, then
     * the top panel, message bar, message and soft keys, in that order. A RuntimeException is
     * printed and that frame is dropped, and the next frame paints again.
     */
    protected void paint(Graphics g) {
        if (Unit.softKeys == null) {
            return;
        }
        try {
            Unit.resetClip(g);
            if (state == 1) {
                Unit.paintSplash(g);
                return;
            }
            Unit.fillBackground(g);
            if (state == 3) {
                Unit.paintMenu(g);
            } else if (state == 4) {
                Unit.paintMap(g);
                Unit.paintList(g);
            } else if (state == 6) {
                Unit.paintTraining(g);
            }
            Unit.drawTopPanel(g);
            Unit.paintMessageBar(g);
            Unit.drawMessage(g);
            Unit.paintSoftkeys(g);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Presses and repeats both queue type 0, so a held key repeats as presses; releases queue type
     * 1.
     */
    protected void keyPressed(int keyCode) {
        Unit.queueEvent(0, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        Unit.queueEvent(0, keyCode);
    }

    protected void keyReleased(int keyCode) {
        Unit.queueEvent(1, keyCode);
    }

    public void commandAction(Command c, Displayable d) {
        Unit.queueCommand(c);
    }

    /**
     * Training is paused as well. Exceptions from stopping or starting the music are ignored, so
     * the pause flags are always set.
     */
    protected void hideNotify() {
        paused = true;
        musicPaused = true;
        if (state == 6) {
            Unit.pauseTraining();
        }
        if (Unit.music != null) {
            try {
                Unit.music.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only the flags and the music resume; training stays as pauseTraining left it.
     */
    protected void showNotify() {
        paused = false;
        musicPaused = false;
        if (Unit.music != null) {
            try {
                Unit.music.start();
            } catch (Exception e) {
            }
        }
    }

    /** The keyState bit of a key: 1 left, 2 right, 4 up, 8 down, 16 fire, 128 '0'. */
    public static int keyBit(int keyCode) {
        // '0' is checked before the game action, so it gives 128 in every state.
        if (keyCode == KEY_NUM0) {
            return 128;
        }
        // In training, digits 1 to 9 give 0, so keys the phone maps to game actions don't also
        // move.
        if (state == 6 && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return 0;
        }
        int a = 0;
        // getGameAction can throw for a code that isn't a key; the bit is then 0.
        try {
            a = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (a == LEFT) return 1;
        if (a == RIGHT) return 2;
        if (a == UP) return 4;
        if (a == DOWN) return 8;
        if (a == FIRE) return 16;
        return 0;
    }

    /**
     * Codes -6 and -7 go to soft key slot 0 and 1 before any message or state sees them. Then come
     * special keys, then message scrolling, and last the state's own handling. In the park, an
     * open list menu takes the arrows instead of the cursor.
     */
    public static void onKeyPressed(int keyCode) {
        lastActionTime = System.currentTimeMillis();
        keyState = keyBit(keyCode);
        if (keyCode == -6 || keyCode == -7) {
            handleSoftKey(Unit.softKeys[keyCode == -6 ? 0 : 1]);
            return;
        }
        if (Unit.handleSpecialKey(keyCode)) {
            return;
        }
        if (Unit.isShowing()) {
            Unit.scrollMessage(keyCode);
            return;
        }
        if (state == 1) {
            Unit.skipSplash(keyCode);
        } else if (state == 3) {
            Unit.handleKeyMove(keyCode);
        } else if (state == 4) {
            if (Unit.listMenu != 0) {
                Unit.handleListMove(keyCode);
            } else {
                moveCursor();
            }
        } else if (state == 6) {
            Unit.handleTrainingKey(keyCode);
        }
        requestRepaint();
    }

    /** Arrows over the park: the cursor tile, or the animal or visitor to look at. */
    public static void moveCursor() {
        // This reads Unit.state, not this class's state. In Unit.state 6, right cycles the
        // selection with 2 and left with 3; in Unit.state 11, right follows visitor +1 and left
        // -1. Up and down do nothing in either.
        if (Unit.state == 6 && (keyState & 3) != 0) {
            Unit.cycleSelection(keyState == 2 ? 2 : 3);
            return;
        }
        if (Unit.state == 11 && (keyState & 3) != 0) {
            Unit.followNextVisitor(keyState == 2 ? 1 : -1);
            return;
        }
        // Fire, '0' or no key leaves the cursor where it is.
        if (Unit.state == 6 || Unit.state == 11 || (keyState & 15) == 0) {
            return;
        }
        // keyState holds a single bit, so each move is one tile along one axis, bounded by
        // Unit.clamp with 0 and the map size less one.
        int x = Unit.cursorTileX + (keyState == 2 ? 1 : keyState == 1 ? -1 : 0);
        int y = Unit.cursorTileY + (keyState == 8 ? 1 : keyState == 4 ? -1 : 0);
        Unit.cursorTileX = Unit.clamp(0, x, Unit.mapWidth - 1);
        Unit.cursorTileY = Unit.clamp(0, y, Unit.mapHeight - 1);
        // Pixel positions are 256 per tile: tile 5 gives 1280.
        Unit.cursorPx = Unit.cursorTileX << 8;
        Unit.cursorPy = Unit.cursorTileY << 8;
        Unit.lastFrameMillis = lastActionTime;
        Unit.updateCursorAction();
    }

    /**
     * Releasing a key whose bit isn't set changes nothing.
     */
    public static void onKeyReleased(int keyCode) {
        keyState &= ~keyBit(keyCode);
    }

    /**
     * A negative action is an empty soft key: held keys are still dropped, but nothing else
     * happens. An open message takes the action before the state does.
     */
    public static void handleSoftKey(int action) {
        lastActionTime = System.currentTimeMillis();
        keyState = 0;
        if (action < 0) {
            return;
        }
        refresh = true;
        if (Unit.isShowing()) {
            Unit.dismissMessage(action);
            return;
        }
        if (state == 1) {
            Unit.handleSoftKey(action);
        } else if (state == 3) {
            Unit.handleCommand(action);
        } else if (state == 4) {
            if (Unit.listMenu != 0) {
                Unit.handleListKey(action);
            } else {
                Unit.handleGameCommand(action);
            }
        } else if (state == 6) {
            Unit.handleTrainingCommand(action);
        }
    }

    public static int random(int n) {
        // The unsigned shift clears the sign bit, so the remainder falls in 0 to n - 1. An n of 0
        // or less gives 0.
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    public static void requestRepaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void delay(int ms) {
        Unit.sleepMillis(ms);
    }

    /** True once this frame has had its share of time. */
    public static boolean isTimeUp() {
        // More than 80 ms since tick stamped frameStart.
        return System.currentTimeMillis() - frameStart > 80;
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * Takes a bit index, not a mask: clearKey(4) clears 16, fire.
     */
    public static void clearKey(int bit) {
        keyState &= ~(1 << bit);
    }

    public static void clearKeys() {
        keyState = 0;
    }

    /** A message box takes the keys: held ones are let go. */
    public static void setInputMode(int mode) {
        // mode isn't read; only the held keys are cleared.
        keyState = 0;
    }

    public static void menuFeedback() {
        lastActionTime = System.currentTimeMillis();
        requestRepaint();
    }

    /**
     * serviceRepaints paints the busy change at once rather than on the next frame.
     */
    public static void toggleBusy() {
        Unit.busy = !Unit.busy;
        updateLoading();
    }

    public static void updateLoading() {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * 0 is small, 1 is title, any other id is text. After AppCore.init, small and text are the
     * same font object.
     */
    public static AppCore fontOf(int id) {
        return id == 0 ? AppCore.smallFont : id == 1 ? AppCore.titleFont : AppCore.textFont;
    }

    /** A line in font id across width w: centred in it, or from x. */
    public static void drawText(Graphics g, String text, int id, int x, int y, int w, boolean centered) {
        // Centred text ignores x: it is centred on w / 2 and cut to w - 4, leaving 2 pixels each
        // side. Otherwise it starts at x and is cut to w - x, so x 10 with w 176 allows 166
        // pixels.
        if (centered) {
            drawTextCentered(g, text, id, w / 2, y, w - 4, true);
        } else {
            drawTextLine(g, text, id, x, y, w - x, false);
        }
    }

    /**
     * The text is cut to w, then anchored by its top centre at x.
     */
    public static void drawTextCentered(Graphics g, String text, int id, int x, int y, int w, boolean shadow) {
        AppCore f = fontOf(id);
        f.drawString(g, Unit.truncateToWidth(text, f, w), x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The text is cut to w, then anchored by its top-left corner at x.
     */
    public static void drawTextLine(Graphics g, String text, int id, int x, int y, int w, boolean selected) {
        AppCore f = fontOf(id);
        f.drawString(g, Unit.truncateToWidth(text, f, w), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
