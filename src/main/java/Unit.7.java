import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Unit {

    public int[] attributes = new int[15];
    public int type;
    public int state;
    public int timer;
    public int counter;

    // Packed path tables, one per slot (see rowTable).
    public static int[] levelRowsA;
    public static int[] bonusValues;
    public static int[] commandIds;
    public static int[] defenseTable;
    public static short[] actionData;
    public static short[] itemData;
    public static int[] hpValues;
    public static int[] colTable;
    public static int[] frameX;
    public static int[] frameY;

    // Splash sequencing state.
    public static int effectTimer = 0;
    public static int effectCount = 0;
    public static int gameState;

    public static int[] imageSizes;
    public static int boardX, boardY;
    public static int areaWidth, areaHeight;
    public static int activeWave = 0;
    public static int funds = 0;
    public static int selectedEntry;
    public static boolean busy;
    public static byte actionCode;  // current locale index

    public static byte[][] saveSlots;
    public static Command[] commands;
    public static int[] commandCodes;

    public static int pauseTimer;
    public static long elapsedTime;

    public static String currentText;
    public static String statusText;
    public static int queuedTrack; // -1 = none, otherwise a resource ID from 24
    public static int currentTrack; // currently playing resource ID, or -1

    // Lazy audio: MIDI byte[]; Players are created on demand.
    public static int cacheBytes;
    public static byte[][] midiData;
    public static Player music;
    public static byte[][] animFrames;
    public static byte[] fontMetrics;

    public static int subState;
    public static int mode;
    public static int pendingMessage;
    public static int pressCount;
    public static boolean velocity;


    // ── MIDI music ─────────────────────────────────────────────────

    /** Starts the player for the "queued" track, if one is pending and
     *  sound is enabled. If a current track is already playing, it is stopped. */
    public static void playTrack() {
        int track = queuedTrack;
        queuedTrack = -1;
        if (!isFlagSet(0) || track < 0) return;
        try {
            stopCurrentTrack();
            stopTrack(track); // Also clears any previous Player via stopTrack.
            int midiId = track - 24;
            if (midiData[midiId] != null) {
                boolean playing = (music != null) && (music.getState() == 400); // STARTED
                music = Manager.createPlayer(new ByteArrayInputStream(midiData[midiId]), "audio/midi");
                // Only start here if musicPaused is false.
                if (!GameCanvas.musicPaused) {
                    music.start();
                }
            }
            currentTrack = track;
        } catch (Exception e) {
            queuedTrack = track; // Restore so retry on next call.
        }
    }

    public static void loadMidiTracks() {
        queuedTrack = -1;
        currentTrack = -1;
        try {
            midiData = new byte[7][];
            for (int i = 0; i < 7; i++) midiData[i] = loadResource(24 + i);
        } catch (Exception e) {
        }
        currentTrack = -1;
    }

    /** Request that 'track' (24-30) should play. Takes effect when the player is
     *  created (at playTrack). */
    public static void requestTrack(int track) {
        if (busy) return;
        queuedTrack = track;
    }

    /** Stop and close the player currently playing the track. */
    public static void stopTrack(int track) {
        if (track < 0) return;
        try {
            int midiId = track - 24;
            if (music != null) {
                music.stop();
                music.deallocate();
                music.close();
            }
            music = null;
            System.gc();
        } catch (Exception e) {
        }
        currentTrack = -1;
    }

    /** Convenience: stop the live player and clear the current track ID. */
    public static void stopCurrentTrack() {
        stopTrack(currentTrack);
    }

    // ── State Handlers ────────────────────────────────────────────

    public static void advanceStage() {
        effectTimer++;
        if (effectTimer <= 4) {
            effectCount = 20;
            prepareMenu();
        } else {
            GameCanvas.changeState(3);
            AppCore.font.init();
            unloadAllImages();
            if (confirm(getString(37), getString(160))) {
                setFlag(0);
                requestTrack(24);
            } else {
                elapsedTime &= ~(1L << 0);
            }
        }
    }

    public static void restartScreen() {
        effectTimer = 0;
        advanceStage();
        prepareMenu();
    } 

    public static void handleSoftKey(int pId) {
        if (pId == 7) {
            advanceStage();
        }
        
        if (pId == 4) {
            GameCanvas.currentPopup = null;
        }
    }

    // ── UI Setup ──────────────────────────────────────────────────

    public static void prepareMenu() {
        updateSoftkeys(0x90);
    }

    // ── Update & Render ───────────────────────────────────────────
    public static void tickTimer() {
        if (effectCount-- <= 0) {
            advanceStage();
        }
    }

    public static boolean checkTimeout(int pId) {
        if (effectCount < 20) {
            advanceStage();
        }
        return true;
    }

    public static void paintTitle(Graphics g) {
        resetClip(g);
        if (effectTimer == 4) {
            fillBackground(g);
            resetClip(g);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        g.drawImage(loadImage(effectTimer), GameCanvas.centerX, GameCanvas.centerY, 0x3);
    }

    // ── Sprite drawing ────────────────────────────────────────────

    public static void drawSprite(Graphics _g, int mm, int x, int y, int _anchor) {
        int o = mm * 7;

        int sW = 0xFF & fontMetrics[o++];
        int aX = fontMetrics[o++];
        int aY = fontMetrics[o++];
        int w = fontMetrics[o++];
        int h = fontMetrics[o++];

        if ((_anchor & 8) != 0) {
            x -= w;
        } else if ((_anchor & 1) != 0) {
            x -= w / 2;
        } else if ((_anchor & 128) != 0) {
            x -= aX;
        }
        if ((_anchor & 32) != 0) {
            y -= h;
        } else if ((_anchor & 2) != 0) {
            y -= h / 2;
        } else if ((_anchor & 128) != 0) {
            y -= aY;
        }
        _g.clipRect(x, y, w, h);
        x -= 0xFF & fontMetrics[o++];
        y -= 0xFF & fontMetrics[o++];
        _g.drawImage(loadImage(9 + sW), x, y, 0x14);
    }
    
    public static void fillBackground(Graphics _g) {
        _g.setColor(0x5A8498);
        _g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void loadSpriteTable() {
        animFrames = loadResourceBlocks(23);
        fontMetrics = animFrames[0];
    }

    public static void drawArrow2(Graphics g, int _style, int x, int y) {
        resetClip(g);
        g.setColor(_style < 92 ? 0xFFFF00 : (_style < 95 ? 0xD45555 : 0x7CC0DF));
        if (_style >= 96) {
            g.fillRect(x - 14, y + 2, 1, _style == 96 ? 15 : 31);
        } else if (_style == 89 || _style == 92) {
            x -= 16;
            y -= 8;
            for (int v = 0; v <= 16; v += 8) {
                g.drawLine(x + v, y + v / 2 + 8, x + v + 17, y + v / 2);
                g.drawLine(x + v, y - v / 2 + 8, x + v + 17, y - v / 2 + 16);
            }
        } else {
            x -= 15;
            y -= 7;
            g.drawLine(x + 15, y, x + 30, y + 7);
            g.drawLine(x + 15, y + 15, x + 30, y + 8);
            g.drawLine(x + 1, y + 7, x + 16, y);
            g.drawLine(x + 1, y + 8, x + 16, y + 15);
        }
    }

    // Draws a sprite frame at the given point. Without a Graphics, writes the
    // frame and its offsets instead when the frame lies inside the target area.
    public static void drawSpriteAt(Graphics _g, int mm, int x, int y) {
        if (_g == null) {
            int o = mm * 7;
            int aX = fontMetrics[o + 1];
            int aY = fontMetrics[o + 2];
            int w = fontMetrics[o + 3];
            int h = fontMetrics[o + 4];
            if (!isInRange(x - aX, 118, 10 - w) || !isInRange(y - aY, 99, 45 - h)) {
                return;
            } else {
                writeShort(mm);
                writeByte(x - 64);
                writeByte(y - 72);
                return;
            }
        }
        int o = mm * 7;
        int _srcIdx = 0xFF & fontMetrics[o++];
        int x1 = x - fontMetrics[o++];
        int y1 = y - fontMetrics[o++];
        _g.setClip(x1, y1, fontMetrics[o++], fontMetrics[o++]);
        x1 -= 0xFF & fontMetrics[o++];
        y1 -= 0xFF & fontMetrics[o++];
        _g.drawImage(loadImage(9 + _srcIdx), x1, y1, 0x14);
    }


    // ── String formatting ────────────────────────────────────────
    public static String formatIndex(int n) {
        String s = getString(181);
        if (s.length() == 1) return s + n;
        return "" + n + s.charAt(1);
    }


    // ── UTF-8 codepoint decoder ──────────────────────────────────
    public static String decodeUtf(byte[] b, int off, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int c = b[off + i];
            if (c == 0) break;
            if ((c & 0x80) == 0x80 && ++i < len) {
                int t = b[off + i];
                if ((c & 0xE0) == 0xE0) {
                    if (++i < len) c = ((c & 0xF) << 12) | ((t & 0x3F) << 6) | (b[off + i] & 0x3F);
                } else {
                    c = ((c & 0x3F) << 6) | (t & 0x3F);
                }
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    // ── Locale file access ───────────────────────────────────────
    public static String[] helpText2;
    public static String[] errorText;

    /** Returns the locale display name for the given index (0–4). */
    public static final String getLocaleName(int idx) {
        if (helpText2 == null) {
            helpText2 = new String[5];
            errorText = new String[5];
            byte[] buf = new byte[0x14];
            for (int i = 0; i < 5; i++) {
                try {
                    InputStream is = GameCanvas.midlet.getClass()
                            .getResourceAsStream("/" + (18 + 1 * i));
                    is.read(buf, 0, buf.length);
                    helpText2[i] = decodeUtf(buf, 5, 0xF);
                    errorText[i] = decodeUtf(buf, 2, 0x3);
                    is.close();
                } catch (Exception e) {
                    helpText2[i] = errorText[i] = "???";
                }
            }
        }
        return helpText2[idx];
    }

    public static String[] labels2;

    /** Loads the locale catalog for the player's preferred language. */
    public static void loadStrings() {
        GameCanvas.updateLoading();
        try {
            hints = new String[0xA];
            byte[] _data = loadResource(18 + 1 * actionCode);

            int _count = ((0xFF & _data[0]) << 8) | (0xFF & _data[1]);
            labels2 = new String[_count];

            int _pos = 2;
            for (int _i = 0; _i < _count; _i++) {
                int _start = _pos;

                while (_data[_pos] != 0) {
                    _pos++;
                }

                labels2[_i] = decodeUtf(_data, _start, _pos - _start);

                _pos++;
            }
        } catch (Exception _e) {
        }
        GameCanvas.updateLoading();
    }

    // ── MessageExpander ──────────────────────────────────────────
    // Expands ^1-^9 placeholders in locale strings.
    // The format string comes from the locale catalog; the corresponding
    // args are added via the appendXxx() helpers before calling expand().
    public static String[] hints;
    public static int lastIndex2;

    public static void addFormatted(int _index) {
        appendWord(formatIndex(_index));
    }


    public static final void detectLocale() {
        getLocaleName(0);
        String loc = (String) ((MIDlet) GameCanvas.midlet).getAppProperty("Locale");
        if (loc == null || loc.length() < 2) {
            loc = System.getProperty("microedition.locale");
        }
        if (loc == null || loc.length() < 2) {
            loc = "en";
        }
        actionCode = 0;
        for (byte i = 0; i < 5; i++) {
            if (loc.equals(errorText[i])) {
                actionCode = i;
            }
        }
    }

    /** Appends an arbitrary string as the next expansion argument. */
    public static void appendWord(String word) {
        hints[lastIndex2++] = word;
    }

    /** Appends an integer as the next expansion argument. */
    public static void appendInt(int pValue) {
        appendWord(Integer.toString(pValue));
    }

    /** Expands the string at the given catalog index, replacing ^N placeholders. */
    public static String expandString(int _index) {
        lastIndex2 = 0;
        if (_index < 0) return null;
        String s = getString(_index);
        StringBuffer buf = new StringBuffer();
        int i = 0;
        for (;;) {
            int j = s.indexOf('^', i);
            if (j < 0) {
                buf.append(s.substring(i));
                break;
            }
            buf.append(s.substring(i, j++));
            buf.append(hints[s.charAt(j++) - '1']);
            i = j;
        }

        return buf.toString();
    }

    public static String getString(int i) {
        return labels2[i];
    }

    // ── Path tables ──────────────────────────────────────────────
    // Sprite frame sequences for each target state; -1 draws nothing.
    public static short[][] arrayTable;
    // For each slot, a list of packed path waypoints.
    // Bits 0-8: x, 9-17: y, 18-21: key digit, 22-25: lowest level at which a target appears here
    public static int[][] rowTable;

    public static void initTables2() {
        arrayTable = new short[][]{
            {-1, 7, 8, 9, 10},
            {10, 9, 8, 7, 4, 5, 6},
            {10, 9, 8, 7, 1, 2, 3}};
        rowTable = new int[][]{
            hpValues, colTable, frameX, frameY, levelRowsA, bonusValues, commandIds, defenseTable};
    }

    public static void initMinigame() {
        if (rowTable == null) {
            initTables2();
        }
        lastIndex = 0;
        cursorIndex2 = 0;
    }

    // ── Map layout ───────────────────────────────────────────────

    public static int chosenLevel, chosenSlot, chosenCost;

    // ── Game area ────────────────────────────────────────────────
    public static int[] indexes;
    public static int[] pathIndices;
    // ── Path points and targets ──────────────────────────────────
    public static Vector listeners, activeSprites;

    // ── Animation state ──────────────────────────────────────────
    public static int cursorIndex2, lastIndex, count, frameDelay, lastLevel, loadIndex;

    // ── Shared instance ──────────────────────────────────────────
    public static Unit instance;

    public static void onEvent(int cmd) {
        if (cmd == 0x15) {
            cursorIndex2 = 1;
            setupScreen();
            count = 35;
            if (lastLevel != chosenSlot) {
                lastLevel = chosenSlot;
                loadIndex = 20;
            }
            int finalDist = areaWidth * 9 / 149;
            int offset = areaWidth * 5 / 149;
            int step = offset + (finalDist - offset) * (chosenLevel - 1) / 4;
            frameDelay = Math.max(step * 20 / loadIndex, 1);
        }
        if (cmd == 0x2) {
            listeners = activeSprites = null;
            indexes = null;
            GameCanvas.changeState(0x4);
            if (cursorIndex2 != 0) {
                funds -= chosenCost;
            }
        }
    }

    public static void setupScreen() {
        int hySoft = cursorIndex2 == 0 ? 0x200004 : 0x4;
        updateSoftkeys(hySoft);
        setMessage(getString(78));
    }

    public static void updateGame() {
        boolean flag = false;
        short[] sa;
        short[] motion;
        if (activeSprites != null) {
            flag = true;
            for (int i = activeSprites.size() - 1; i >= 0; i--) {
                sa = (short[]) activeSprites.elementAt(i);
                motion = (short[]) arrayTable[(int) sa[2]];
                if (flag && sa[3] < motion.length) {
                    flag = false;
                }
                sa[3]++;
                if (cursorIndex2 == 3 && sa[2] == 0 && lastIndex >= sa[0] + 10) {
                    sa[2] = 2;
                    sa[3] = 0;
                }
            }
        }
        if (isShowing()) {
            return;
        }
        if (cursorIndex2 == 1) {
            if (count-- == 0) {
                cursorIndex2 = 3;
            }
        } else if (cursorIndex2 == 3) {
            if (count-- <= 0) {
                lastIndex += frameDelay;
            }
            if (listeners == null || lastIndex < listeners.size() || !flag) {
                return;
            }
            cursorIndex2 = 4;
            setupScreen();
            lastIndex = 0;
            int num = 0;
            for (int i = 0; i < activeSprites.size(); i++) {
                sa = (short[]) activeSprites.elementAt(i);
                if (sa[2] == 0) {
                    sa[2] = 2;
                    sa[3] = 0;
                }
                if (sa[2] == 1) {
                    num++;
                }
            }
            int percent = num * 100 / activeSprites.size();
            String s = "";
            int size = 25;
            if (percent == 100) {
                appendWord(instance.getLabel());
                appendInt(chosenLevel);
                s = expandString(207);
                size = instance.kind == 0 ? 1128 - 1101 : 1147 - 1120;
                int fsa[] = instance.data;
                int unitType = chosenSlot;
                fsa[unitType]++;
                instance.currentZone2.save();
            } else {
                appendInt(percent);
                chosenLevel--;
                s = expandString(208);
            }
            showMessage(getString(78), s, 1, size);
            loadIndex++;
            instance.lastAction = -1;
            if (percent == 100) {
                instance.lastAction = chosenSlot;
                lastLevel = -1;
            }
            onEvent(2);
        }
    }

    public static void pauseGame() {
        if (cursorIndex2 == 0 || cursorIndex2 == 4) {
            return;
        }
        cursorIndex2 = 1;
        setupScreen();
        count = 35;
    }

    public static boolean handleKey3(int which) {
        if (cursorIndex2 == 3) {
            which -= 48;
            if (which > 0 && which <= 9) {
                for (int i = 0; i < activeSprites.size(); i++) {
                    short sa[] = (short[]) activeSprites.elementAt(i);
                    if (sa[2] == 0 && lastIndex >= sa[0] - 20 && lastIndex <= sa[0] + 10) {
                        if (sa[1] == which) {
                            sa[2] = 1;
                            sa[3] = 0;
                        } else {
                            sa[2] = 2;
                            sa[3] = 0;
                        }
                        break;
                    }
                }
                return true;
            }
        }
        return true;
    }

    public static void paintGame(Graphics g) {
        resetClip(g);
        if (listeners == null) {
            buildPath(areaWidth, areaHeight - 37);
        }
        setupFrame(g);
        g.setColor(0xEFC500);
        for (int i = 0; i < pathIndices.length - 1; i++) {
            g.drawLine(indexes[i * 2], indexes[i * 2 + 1],
                    indexes[i * 2 + 2], indexes[i * 2 + 3]);
        }
        int x = boardX + 3;
        int y = boardY + 3;
        drawIconBox(g, chosenSlot, x, y);
        x += 25;
        int gWave = chosenLevel;
        if (cursorIndex2 != 4 && GameCanvas.levelPending) {
            gWave--;
        }
        drawCount(g, gWave, x, boardY, 300);
        g.setColor(0xffffff);
        String label = getString(actionData[chosenSlot * 13 + 1]);
        AppCore.font.drawString(g, label, x, boardY + 15 + 2, Graphics.LEFT | Graphics.TOP);

        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < activeSprites.size(); i++) {
                short[] sa = (short[]) activeSprites.elementAt(i);
                short[] pos = (short[]) listeners.elementAt(sa[0]);
                int ux = boardX + pos[0];
                int uy = boardY + pos[1] + 37;
                short[] motion = (short[]) arrayTable[(int) sa[2]];
                int fIdx = clamp(0, (int) sa[3], motion.length - 1);
                if (pass == 0) {
                    if (motion[fIdx] >= 0) {
                        drawSpriteAt(g, motion[fIdx], ux, uy);
                    }
                } else if (sa[2] == 0 && fIdx == motion.length - 1) {
                    g.setColor(0xFFFFFF);
                    resetClip(g);
                    AppCore.font.drawString(g, "" + sa[1], ux, uy, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }

        // Marker at the current path position.
        boolean showMenu2 = cursorIndex2 == 3 || (cursorIndex2 == 1 && count % 10 >= 5);
        if (showMenu2 && lastIndex < listeners.size()) {
            short[] pos = (short[]) listeners.elementAt(lastIndex);
            int ux = boardX + pos[0];
            int uy = boardY + pos[1] + 37;
            drawSpriteAt(g, 0x13, ux, uy);
            if (cursorIndex2 == 1) {
                g.setColor(0x000000);
                int sec = 1 + count / 10;
                AppCore.font.drawString(g, "" + sec, ux, uy, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    public static void addLine(int x1, int y1, int x2, int y2) {
        int monie = x2 - x1;
        int pinpoint = y2 - y1;
        x1 *= 256;
        y1 *= 256;
        int turd = Math.max(Math.abs(monie), Math.abs(pinpoint));
        int q = monie * 256 / turd;
        int chart = pinpoint * 256 / turd;
        for (int i = 0; i < turd; i++) {
            x1 += q;
            y1 += chart;
            listeners.addElement(new short[]{(short) (x1 / 256), (short) (y1 / 256)});
        }
    }

    /**
     * Parses the current slot's packed waypoints into the path and its targets.
     *
     * Populates three collections from packed waypoint integers in
     * rowTable[chosenSlot]:
     * - listeners: pixel positions of every point along the path
     * - activeSprites: one entry per target: path position, key digit,
     * state and animation frame
     * - indexes: waypoint screen positions for drawing the path lines
     */
    public static void buildPath(int width, int height) {
        listeners = new Vector();
        activeSprites = new Vector();
        pathIndices = rowTable[(int) chosenSlot];
        int length = pathIndices.length;
        int x = 0;
        int y = 0;
        indexes = new int[length * 2];
        for (int i = 0; i < length; i++) {
            int waypoint = pathIndices[i];

            int newx = (waypoint & 511) * width / 400;
            int newy = ((waypoint >> 9) & 511) * height / 400;
            int unitKind = (waypoint >> 18) & 15;
            int secLowFlags = (waypoint >> 22) & 15;

            // If not the first waypoint, adds the path points from the
            // previous waypoint to this one.
            if (i != 0) {
                addLine(x, y, newx, newy);
            }
            indexes[i * 2] = boardX + newx;
            indexes[i * 2 + 1] = boardY + newy + 37;
            x = newx;
            y = newy;
            // if there's a target at this waypoint.
            if (secLowFlags > 0 && secLowFlags <= chosenLevel) {
                int fr = -activeSprites.size();
                // state 0 = pending
                // state 1 = hit
                // state 2 = missed
                activeSprites.addElement(new short[]{(short) listeners.size(), (short) unitKind, 0, (short) fr});
            }
        }
    }

    public static String getMessage(int x) {
        if (x == 7) {
            addFormatted(40000);
            appendInt(1200);
        }
        if (x == 8) {
            addFormatted(45000);
            appendInt(2000);
            appendInt(75);
        }
        if (x == 9) {
            addFormatted(0);
            appendInt(3000);
            appendInt(100);
        }
        return expandString(347 + x);
    }

    public static void updateSound(int i, int j) {
        if (isShowing()) {
            return;
        }
        if (selectedEntry < 0) {
            return;
        }
        if (pendingMessage != 0) {
            showMessage(formatLevel(selectedEntry), getMessage(pendingMessage - 347), 4);
            pendingMessage = 0;
            pressCount = 0;
            velocity = false;
        }
        if (i == 4) {
            pressCount++;
            if (velocity) {
                pendingMessage = 347 + selectedEntry;
                return;
            }
        }
    }
}
