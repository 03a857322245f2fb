import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class Unit {

    public byte[] data;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int selection = -1;
    public boolean visible;
    public boolean enabled;
    public int offsetX;
    public int offsetY;
    public int frame;

    public static boolean initialized;
    public static byte[] buffer;
    public static int[] slotValues;
    public static int[] slotCounts;
    public static int[] slotOffsets;
    public static int[] slotFlags;
    public static int[] slotTypes;
    public static short[] unitStats;
    public static short[] hitTable;
    public static int[] levelValues;
    public static int[] levelScores;
    public static int[] levelFlags;
    public static int[] levelOffsets;
    public static short[] typeStats;
    public static short[] iconIds;
    public static int[] spriteOffsets;
    public static byte[] spriteData;
    public static int spriteCount;
    public static byte[] textData;
    public static int textCount;
    public static String playerName;
    public static int selectedOption;
    public static int optionCount;
    public static int[][] grid;
    public static int gridSize;
    public static int boardX;
    public static int boardY;
    public static int areaWidth;
    public static int areaHeight;
    public static int[] cooldowns;
    public static String dialogTitle;
    public static String[] labels;
    public static long messageDeadline;
    public static int messageFlags;
    public static int fadeLevel;
    public static int iconIndex;
    public static short bgWidth;
    public static int iconWidth;
    public static int maxRight;
    public static int messageHeight;
    public static int iconHeight;
    public static int maxBottom;
    public static int visibleHeight;
    public static boolean messageActive;
    public static int messageScroll;
    public static byte[][] tileLayers;
    public static Unit instance;
    public static int turnNumber;
    public static int playerIndex;
    public static int cursorTileX;
    public static int cursorTileY;
    public static int mapWidth;
    public static int mapHeight2;
    public static int state;
    public static int actionFlag;
    public static int currentType;
    public static int comboCount;
    public static int comboTimer;
    public static int allowedMask;
    public static String helpText;
    public static int unitCount;
    public static int funds;
    public static int income;
    public static int score;
    public static byte[][] fogMap;
    public static int alertCode;
    public static int frameCount;
    public static int[] bonusTable;
    public static int bonusIndex;
    public static int deathCount;
    public static int dismissResult;
    public static String statusText;
    public static byte displayMode;
    public static int tick;
    public static byte[] actionData;
    public static String[] menuItems;
    public static String[] typeNames;
    public static Vector events;
    public static short[][] levels;
    public static int levelIndex;
    public static int levelCount;
    public static boolean paused;

    public static int readUnsignedShort(InputStream is) throws Exception {
        return is.read() + (is.read() << 8);
    }

    public static int distanceSquared(int dx, int dy) {
        return dx*dx + dy*dy;
    }

    public static void saveRecord(String storeName, byte[] data) {
        deleteStore(storeName);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0)
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            showError("RMS", e.toString());
        }
        closeStore(store);
    }

    public static int clamp(int lo, int val, int hi) {
        return val < lo ? lo : val > hi ? hi : val;
    }

    public static void setBarColor(Graphics g, int pct) {
        g.setColor(pct <= 30 ? 0xE71414 : (pct <= 70 ? 0xF8E515 : 0x0FB11B));
    }

    public static int wrapIndex(int val, int mod) {
        ++val;
        if (val >= mod) val = 0;
        return val;
    }

    // Shortens a string with "..." until it fits maxWidth.
    public static String truncateToWidth(String str, AppCore fnt, int maxWidth) {
        int len = str.length();
        for (int j = len; j > 0; --j) {
            String test = (j == str.length())
                ? str
                : new StringBuffer().append(str.substring(0, j)).append("...").toString();
            if (fnt.stringWidth(test) <= maxWidth) return test;
        }
        return "???";
    }

    // Draws a cost, with an optional icon in front (entry -1 = no icon).
    // Returns the total pixel width used.
    public static int drawEntry(Graphics g, int cost, int x, int y, int entry) {
        int inset = 0;
        String costStr = formatIndex(cost);
        if (entry >= 0) {
            if (g != null) {
                pushClip(g);
                drawSprite(g, entry, x, y + 7, 6);
                popClip(g);
            }
            inset = 2 + (actionData[entry * 7 + 3] & 0xFF);
        }
        if (g != null) {
            if (entry >= 0 && entry != 45) {
                g.setColor(0xFFFFFF);
            } else {
                // red when the cost exceeds the funds, green otherwise
                g.setColor(cost > funds ? 0xFF8080 : 0x80FF80);
            }
            AppCore.smallFont.drawString(g, costStr, x + inset, y, Graphics.TOP | Graphics.LEFT);
        }
        return inset + AppCore.smallFont.stringWidth(costStr);
    }

    /**
     * Reads a jar resource by number.
     */
    public static byte[] loadResource(int resource) {
        try {
            InputStream is = ((Object)GameCanvas.app).getClass().getResourceAsStream("/" + resource);
            byte[] buf = new byte[500];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            return os.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the last saved record from the named store. */
    public static byte[] loadRecord(String storeName) {
        RecordStore store = null;
        byte[] rms = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            rms = store.getRecord(store.getNextRecordID() - 1);
        } catch (Exception e) {
            // fall through, rms = null
        }
        closeStore(store);
        return rms;
    }

    /**
     * Word-wrap text to maxWidth pixels.
     * Returns array of lines; sets outSize[0]=maxTextWidth, outSize[1]=totalHeight.
     */
    public static String[] wrapText(String text, AppCore font, int maxWidth, short[] outSize) {
        Vector lines = new Vector();
        char[] chars = text.toCharArray();
        int charWidth = 0;
        int lineWidth = 0;
        int breakCharCount = 0;  // current read position
        int areaSliceFirst = 0;
        int areaSliceMapped  = 1;

        if (chars.length > 150) GameCanvas.collectGarbage();

        int lineCount = 0;
        int maxLineWidth = 0;
        while (breakCharCount < chars.length) {
            areaSliceFirst = breakCharCount;   // line start
            lineWidth = 0;
            areaSliceMapped  = -1;             // last space or newline
            charWidth = -1;                    // last punctuation mark
            while (lineWidth <= maxWidth) {
                if (maxWidth > 0)
                    lineWidth += (font != null) ? font.charWidth(chars[breakCharCount]) : 0;

                if (chars[breakCharCount] == 32) {
                    areaSliceMapped = breakCharCount;
                } else if (".-\\/".indexOf(chars[breakCharCount]) >= 0) {
                    charWidth = breakCharCount;
                } else if (chars[breakCharCount] == 10) {
                    areaSliceMapped = breakCharCount;
                    break;
                }
                if (lineWidth > maxWidth) break;
                ++breakCharCount;
                if (breakCharCount >= chars.length) {
                    areaSliceMapped = breakCharCount;
                    break;
                }
            }
            int len = (areaSliceMapped >= 0)
                        ? areaSliceMapped  - areaSliceFirst
                        : (charWidth  >= 0) ? charWidth - areaSliceFirst + 1
                        : breakCharCount - areaSliceFirst;
            String line = (len != 0) ? String.valueOf(chars, areaSliceFirst, len) : "";
            lines.addElement(line);
            if (maxWidth > 0) {
                int lw = (font != null) ? font.stringWidth(line) : 0;
                maxLineWidth = Math.max(maxLineWidth, lw);
            }
            breakCharCount = areaSliceFirst + line.length();
            ++lineCount;
            if (areaSliceMapped  >= 0) ++breakCharCount;
            if (font != null) {
                // skip leading spaces on wrap
                while (breakCharCount < chars.length && chars[breakCharCount] == 32) ++breakCharCount;
            }
        }

        String[] arr = null;
        if (lineCount > 0) {
            arr = new String[lineCount];
            for (int j = 0; j < lineCount; ++j)
                arr[j] = (String) lines.elementAt(j);
        }

        if (outSize != null) {
            outSize[0] = (short) maxLineWidth;
            int lineH = (font != null) ? font.getHeight() : 0;
            outSize[1] = (short)(arr.length * lineH); // total height
        }

        if (chars.length > 150) GameCanvas.collectGarbage();
        return arr;
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static boolean isInRange(int pos, int bound1, int bound2) {
        if (pos > bound2 && pos > bound1) return false;

        return pos >= bound2 || pos >= bound1;
    }

    public static void drawTitledBox(Graphics g, int x, int y, int w, int h, String title) {
        drawFrame(g, x, y, w, h, 42);
        resetClip(g);
        if (title != null) {
            GameCanvas.drawTextCentered(g, title, 1, x + w / 2, y + (h - AppCore.titleFont.getHeight()) / 2, w - 4, true);
        }
    }

    public static void fillColorRect(Graphics g, int x, int y, int w, int h, int argb, int npoints, int npointsx2, int[] reuse) {
        g.setColor(argb);
        g.fillRect(x, y, w, h);
    }

    public static void setupFrame(Graphics g) {
        boardX = 0;
        boardY = GameCanvas.contentTop;
        areaWidth  = GameCanvas.screenWidth - boardX * 2 + 1 & 0xFFFFFFFE;
        areaHeight = GameCanvas.contentHeight;
        if (g != null) {
            drawFrame(g, boardX, boardY - 1, areaWidth, areaHeight + 1, 40 << 4);
        }
        ++boardX;
        ++boardY;
        areaWidth -= 2;
        areaHeight -= 2;
        if (g != null) resetClip(g);
    }

    public static void sleepMillis(long millis) {
        if (millis <= 0L) return;
        Thread.yield();
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            return;
        }
    }

    public static void setClipToFrame(Graphics g) {
        g.setClip(boardX, boardY, areaWidth, areaHeight);
    }

    public static int sign(int x) {
        return x > 0 ? 1 : (x == 0 ? 0 : -1);
    }

    public static void fillBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x538BCC);
        g.fillRect(x, y, w, h);
    }

    // Step of direction 0..3 along one axis: 0, 1, 0, -1
    public static int dirX(int dir) {
        return (dir & 1) * ((dir & 2) - 1);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h, int ref) {
        // Pairs of fill and border colour; the low two bits of ref pick the pair.
        if (cooldowns == null) {
            cooldowns = new int[] {
                0x4F669F, 0x909A89, 0x538BCC, 0x798173, 0x4A6DBD, 0x798173, 0x4F669F, 0xE4E4A6
            };
        }

        int ci = (ref & 3) << 1;
        resetClip(g);

        g.setColor(cooldowns[ci]);
        g.fillRect(x, y, w, h);
        g.setColor(cooldowns[ci + 1]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static int showMessage(String title, String msg, int type, int f4, int pointColor, int u_n, int arr1w) {
        requestTrack(f4);
        fadeLevel = u_n;
        messageActive = true;
        setMessage(title, msg, type, pointColor, arr1w);
        if (bonusTable != null) {
            deathCount = 0;
            bonusIndex = 0;
        }
        int result = runEventLoop();
        GameCanvas.dialogCount++;
        messageActive = false;
        return result;
    }

    public static void setMessage(String title, String msg, int flags, int timeout, int iconSlot) {
        messageScroll = 0;
        iconHeight = 0;
        iconWidth = 0;
        iconIndex = 0;
        messageFlags = flags;
        bgWidth = (short)Math.min(AppCore.titleFont.stringWidth(title) + 4, 126);
        int maxTextArea = Math.max(GameCanvas.screenWidth * 90 / 100, (int)bgWidth) - 3 - 6;
        dialogTitle = title;
        if (iconSlot >= 0) {
            iconIndex = iconIds[iconSlot];
            iconWidth = 6 + (actionData[iconIndex * 7 + 3] & 0xFF);
            iconHeight = actionData[iconIndex * 7 + 4] & 0xFF;
            maxTextArea -= iconWidth;
        }
        short[] outSize = new short[2];
        labels = wrapText(msg, AppCore.textFont, maxTextArea, outSize);
        maxRight = Math.max(outSize[0] + iconWidth + 3, (int)bgWidth - 3 - 6);
        maxBottom  = outSize[1];
        messageHeight = Math.max(iconHeight, maxBottom);
        if (timeout > 0) {
            messageDeadline = System.currentTimeMillis() + timeout;
        } else {
            messageDeadline = -1L;
        }
        resetMessage();
        GameCanvas.setInputMode(1);
    }

    // Shortcuts with the default flags
    public static void showNotice(String title, String msg, int u_n) {
        showMessage(title, msg, 1, u_n == 0 ? 25 : 25, -1, -1, u_n);
    }

    public static void showNotice(String title, String msg, int u_n, int f4) {
        showMessage(title, msg, 1, f4, -1, -1, u_n);
    }

    public static boolean isShowing() {
        return labels != null;
    }

    public static void resetMessage() {
        updateSoftkeys(messageFlags);
    }

    // Closes the message and stores the given result
    public static boolean dismissMessage(int dismissAction) {
        if (labels == null || !messageActive) return false;
        dismissResult = dismissAction;
        labels = null;
        messageActive = false;
        if (bonusTable != null) {
            deathCount = 0;
            bonusIndex = 0;
        }
        GameCanvas.requestRepaint();
        return true;
    }

    // Per-frame tick: auto-dismiss if timed out
    public static void updateMessage2() {
        if (labels == null || !messageActive) return;
        if (messageDeadline == -1L) return;
        if (System.currentTimeMillis() > messageDeadline) {
            dismissMessage(0);
        }
    }

    public static boolean confirm(String title, String msg) {
        return showMessage(title, msg,  96, 25, -1, -1, 2) == 5;
    }

    public static void showError(String title, String msg) {
        showMessage(title, msg, 1, 25, -1, -1, 1);
    }

    // Handle scroll input while message is shown — returns true if consumed
    public static boolean scrollMessage(int key) {
        if (labels == null || !messageActive) return false;
        scrollMessageLines();
        return true;
    }

    // Draws the open message box: frame, scrollbar, optional icon, text lines and title
    public static void drawMessage(Graphics g) {
        if (labels == null) return;

        int titleH = (dialogTitle != null) ? AppCore.titleFont.getHeight() + 4 : 0;

        visibleHeight = Math.min(GameCanvas.contentHeight - 6 - (titleH + 6), messageHeight);
        int popupH    = visibleHeight + titleH + 6;

        int popupY    = GameCanvas.contentTop + (GameCanvas.contentHeight - popupH) / 2;
        int popupWidth = (maxRight + 6 + 1) & 0xFFFFFFFE;
        if (visibleHeight < messageHeight) popupWidth += 2;

        int popupX    = (GameCanvas.screenWidth - popupWidth) / 2;

        int lineH = AppCore.textFont.getHeight();
        if (dialogTitle != null) {
            popupY += titleH - 1;
            popupH -= titleH;
        }

        resetClip(g);
        drawFrame(g, popupX, popupY, popupWidth, popupH, 641);

        resetClip(g);
        drawScrollbar(g, popupX + popupWidth - 3, popupY + 3, visibleHeight, messageScroll, messageHeight);
        messageScroll = clamp(0, messageScroll, messageHeight - visibleHeight);

        int textX = popupX + 3;
        int textY = popupY + 3;
        g.setClip(popupX + 3, popupY + 3, maxRight, visibleHeight);

        if (iconIndex != 0) {
            drawSprite(g, iconIndex, textX, textY, 20);
            textX += iconWidth;
            g.setClip(popupX + 3, popupY + 3, maxRight, visibleHeight);
            drawStripes(g, textX - 3, textY - messageScroll, messageHeight, 0xFFFFFF);
        }

        if (fadeLevel == -1) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xFF8080);
        }

        // centre short text next to a taller icon
        if (maxBottom < iconHeight) textY += (iconHeight - maxBottom) / 2;

        g.setClip(popupX + 3, popupY + 3, maxRight, visibleHeight);
        for (int i = 0; i < labels.length; i++) {
            AppCore.textFont.drawString(g, labels[i], textX, textY - messageScroll, 20);
            textY += lineH;
        }

        if (dialogTitle != null) {
            drawTitledBox(g, popupX, popupY - (titleH - 1), popupWidth, titleH, dialogTitle);
        }
    }

    // Scrolls the message by a line or a page depending on the key
    public static boolean scrollMessageLines() {
        if (labels == null || !messageActive) return false;
        
        if (GameCanvas.keyAction == 4) messageScroll -= AppCore.textFont.getHeight();
        if (GameCanvas.keyAction == 8) messageScroll += AppCore.textFont.getHeight();
        if (GameCanvas.keyAction == 1) messageScroll -= visibleHeight;
        if (GameCanvas.keyAction == 2) messageScroll += visibleHeight;
        return true;
    }

    public static void showInfo(String title, String msg) {
        showMessage(title, msg, 1, 25, -1, -1, 0);
    }

    public static int scaleValue(int val) {
        if (isFlagSet(2)) {
            return val;
        } else {
            return val * 2 / 1;
        }
    }

    // Breadth-first search from the selected tile towards the cursor; marks the path found in fogMap.
    public static void findPath() {
        if (fogMap != null && fogMap[cursorTileX][cursorTileY] != 0) {
        }
        fogMap = null;

        byte[][] dist = new byte[mapWidth][mapHeight2];
        byte[] tileQueue = new byte[mapWidth * mapHeight2 / 8 * 2];
        int startX = comboCount;
        int startY = comboTimer;
        int bestX   = startX;
        int bestY   = startY;
        int bestDist = distanceSquared(cursorTileX - bestX, cursorTileY - bestY);
        int ti       = 0;
        int tiMax    = 2;
        dist[bestX][bestY] = 1;
        tileQueue[ti]   = (byte) startX;
        tileQueue[ti+1] = (byte) startY;

        while (ti != tiMax) {
            int tx = 0xFF & tileQueue[ti++];
            int ty = 0xFF & tileQueue[ti];
            ti = wrapIndex(ti, tileQueue.length);

            int nextDist = (0xFF & dist[tx][ty]) + 1;
            if (nextDist == 0xFF) break;

            for (int dir = 0; dir < 4; ++dir) {
                int nx   = tx + dirX(dir);
                int ny   = ty + dirX(dir + 1);
                if (ny < mapHeight2 && nx < mapWidth && ny >= 0 && nx >= 0) {
                    if (dist[nx][ny] == 0) {
                        dist[nx][ny] = (byte)-2;

                        if (isCityAt(nx, ny)) continue;
                        int buildingType = getBuildingTypeAt(nx, ny);
                        if (buildingType != 0) {
                            findLevelEntry(buildingType);
                            if ((allowedMask & (1 << currentType)) == 0) continue;
                        }

                        dist[nx][ny] = (byte) nextDist;
                        int bd = distanceSquared(cursorTileX - nx, cursorTileY - ny);
                        if (bd < bestDist) {
                            bestX    = nx;
                            bestY    = ny;
                            bestDist = bd;
                        }
                        if (bestDist == 0) break;

                        tileQueue[tiMax++] = (byte) nx;
                        tileQueue[tiMax]   = (byte) ny;
                        tiMax = wrapIndex(tiMax, tileQueue.length);
                    }
                    if (bestDist == 0) break;
                }
            }
        }

        fogMap = new byte[mapWidth][mapHeight2];

        int px = bestX;
        int py = bestY;
        fogMap[px][py] = 1;

        // walk back along decreasing distances to the start tile
        while (px != comboCount || py != comboTimer) {
            int d = 0xFF & dist[px][py];
            if (--d == 0) d = 0xFF;
            for (int dir = 0; dir < 4; ++dir) {
                int nx = px + dirX(dir), ny = py + dirX(dir+1);
                if (nx < 0 || ny < 0 || nx >= mapWidth || ny >= mapHeight2) continue;
                if (dist[nx][ny] != d) continue;
                px = nx;
                py = ny;
                fogMap[px][py] = 1;
                break;
            }
        }
    }

    // Works out which action applies to the tile under the cursor in the current state
    public static void updateAi() {
        alertCode    = 184;
        actionFlag = 0x0;
        if (state == 4 || state == 5) {
            markSelectionRect();
        } else if (state == 9) {
            if (comboCount < 0) {
                if (getTile(cursorTileX, cursorTileY) == 1) {
                    if (!isCityAt(cursorTileX, cursorTileY)) {
                        actionFlag = 0x8000;
                        currentType = 0;
                    }
                } else if (canPlaceAtCursor()) {
                    actionFlag = 0x4000;
                    currentType = 1;
                }
            } else if (comboCount == cursorTileX && comboTimer == cursorTileY) {
                actionFlag = 0x0001;
                fogMap = null;
            } else {
                findPath();
                if (canPlaceAtCursor()) {
                    actionFlag = currentType == 1 ? 0x4000 : 0x8000;
                }
            }
        } else if (state == 1) {
            if (cursorTileX == comboCount && cursorTileY == comboTimer) {
                actionFlag = 0x0400;
            } else if (canMoveHere()) {
                actionFlag = 0x0200;
            }
        } else if (state == 0) {
            // Idle — check for building under cursor
            if (getBuildingTypeAt(cursorTileX, cursorTileY) != 0) {
                helpText = getTypeName(getBuildingTypeAt(cursorTileX, cursorTileY));
                actionFlag = 0x2000;
            }
        } else if (state == 7 || state == 8) {
            if (isPassable(cursorTileX, cursorTileY, currentType)) {
                actionFlag = 0x0200;
            }
        }
        
        GameCanvas.requestRepaint();
    }

    public static void endAction() {
        if (state == 1 && comboCount >= 0) {
            setBuildingTypeAt(comboCount, comboTimer, currentType);
        }
        state = 0;
        updateAi();
    }

    // Selects an entry of hitTable; when its cost exceeds the funds, an info message is shown instead.
    // Returns true if the selection stands.
    public static boolean selectItem(int idx) {
        state = 8;
        currentType = idx;
        short cost = hitTable[idx * 9 + 2];
        if (cost > funds) {
            appendWord(getString(hitTable[idx * 9 + 3]));
            addFormatted(cost);
            addFormatted(funds);
            showInfo(getString(21), expandString(182));
            state = 0;
        }
        updateAi();
        return state == 8;
    }

}
