import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Map unit: pathfinding, animation and action choice, plus shared HUD, clip-stack, table-loading and record-store helpers.
public class Unit {
    public int offsetX;
    public int offsetY;
    public int tileX;
    public int tileY;
    public int typeId;
    public int moveType;
    public int controlMode;
    public int action;
    public int frameTick;
    public int frameId;
    public byte[] pathQueue;
    public byte[] data;
    public int effectHead;
    public int[] effects = new int[15];
    public String name;
    public int pose;
    public byte rank;
    public int attack;
    public int defense;
    public Zone targetZone;
    public int anchorX;
    public int anchorY;
    public int cursorIndex;
    public int cursorY;
    public int visitedMask;
    public int visitedCount;
    public int collectedCount;
    public boolean insideZone;
    public int alertLevel;
    public int maxHp;
    public int pendingAction;
    public int lastAction = -1;
    public boolean active;
    public boolean dirty;
    public int animBase;
    public int drawZ;
    public static boolean pathFound;
    static public byte[] itemCodes;
    static public int[] actionLabels;
    static public int[] levelRowsA;
    static public int[] bonusValues;
    static public int[] commandIds;
    static public int[] defenseTable;
    static public short[] actionData;
    static public short[] hitTable;
    static public int[] hpValues;
    static public int[] colTable;
    static public int[] frameX, frameY;
    static public short[] enemyStats;
    static public short[] enemyPositions;
    static public int[] highlights;
    static public byte[] moveDeltas;
    static public int dialogStyle;
    static public byte[] levelData;
    static public int count;
    static public String message;
    static public int frameCount;
    static public int coinCount;
    static public int[][] grid;
    static public int level;
    static public Unit[] units;
    static public Zone[] zones;
    static public int timerValue;
    static public int stepValue;
    static public int mapWidth;
    static public int mapHeight;
    static public int scoreDisplay;
    static public int funds;
    static public int healthPercent;
    static public int activeWave;
    static public byte[] scratchBytes;
    static public int eventValue;
    static public byte[][] animations;
    static public byte[] fontMetrics;
    static public String[] stringTable;
    static public int tick;
    static public String[] labelTable;
    static public int mode;
    static public int baseValue;
    static public boolean initialized;

    // Breadth-first search over the tile grid; returns the step directions towards the closest reachable tile.
    public static byte[] findPath(Unit unit, int targetX, int targetY, int extraSteps, int dirOffset) {
        pathFound = false;
        int bestX = unit.tileX;
        int bestY = unit.tileY;
        int bestDist = distance(targetX - bestX, targetY - bestY);
        byte[][] steps = new byte[mapWidth][mapHeight];
        byte[][] queue = new byte[192][2];
        int head = 0;
        int tail = 1;
        steps[bestX][bestY] = 1;
        queue[0][0] = (byte) bestX;
        queue[0][1] = (byte) bestY;
        int expanded = 0;
        while (head != tail) {
            int x = 0xff & queue[head][0];
            int y = 0xff & queue[head][1];
            if (x == targetX && y == targetY) {
                break;
            }
            int depth = 0xff & steps[x][y] + 1;
            if (depth == 0) {
                depth++;
            }
            head = nextIndex(head, 192);
            int dir = 0;
            do {
                int nx = x + directionDelta(dir);
                int ny = y + directionDelta(dir + 1);
                if (ny < mapHeight && nx < mapWidth && ny >= 0 && nx >= 0 && steps[nx][ny] == 0 && isWalkable(nx, ny, unit.moveType)) {
                    steps[nx][ny] = (byte) depth;
                    int dist = distance(targetX - nx, targetY - ny);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestX = nx;
                        bestY = ny;
                    }
                    if (dist == 0) {
                        pathFound = true;
                        break;
                    }
                    if (depth <= 250) {
                        queue[tail][0] = (byte) nx;
                        queue[tail][1] = (byte) ny;
                        tail = nextIndex(tail, 192);
                    }
                }
            } while (++dir < 4);
        }
        int x = bestX;
        int y = bestY;
        byte[] path = new byte[(0xff & steps[x][y]) + extraSteps - 1];
        // Walk back from the best tile to the start, recording the direction of each step.
        while (x != unit.tileX || y != unit.tileY) {
            int depth = 0xff & steps[x][y];
            if (--depth == 0) {
                depth = 255;
            }
            int dir = 0;
            do {
                int nx = x + directionDelta(dirOffset + dir);
                int ny = y + directionDelta(dirOffset + dir + 1);
                if (nx >= 0 && ny >= 0 && nx < mapWidth && ny < mapHeight && (0xff & steps[nx][ny]) == depth) {
                    x = nx;
                    y = ny;
                    path[depth - 1] = (byte) ((dir + dirOffset ^ 2) & 3);
                    break;
                }
            } while (++dir < 4);
        }
        return path;
    }

    public static void updateAnimation(Unit unit) {
        if (unit.action > 7) {
            unit.frameTick--;
            if (unit.frameTick > 0) {
                return;
            }
            unit.action = 0;
        }
        if (unit.action == 0 || unit.frameTick >= animations[unit.action].length) {
            if (unit.active && unit.action > 0 && unit.pendingAction >= 0 && actionData[13 * unit.pendingAction + 11] + unit.animBase == unit.action) {
                unit.pendingAction = -1;
                triggerEvent(27);
            }
            chooseNextAction(unit);
            if (unit.action == 0) {
                return;
            }
            if (unit.action > 7) {
                return;
            }
            if (unit.isKind(0)) {
                if (unit.action != 5 && unit.action != 7 && unit.action != 6) {
                    unit.pose = 1;
                } else {
                    unit.pose = 0;
                }
            }
            if (unit.isKind(-1)) {
                if (unit.action == 0) {
                    unit.pose = 0;
                } else {
                    unit.pose = 1;
                }
            }
        }
        if (unit.controlMode != 1) {
            unit.frameId = (0xff & animations[unit.action][0]) + ((0xff & animations[unit.action][1]) << 8) + (0xff & animations[unit.action][unit.frameTick++]);
        } else {
            unit.frameTick++;
        }
        unit.offsetX += animations[unit.action][unit.frameTick++];
        unit.offsetY += animations[unit.action][unit.frameTick++];
    }

    public static void chooseNextAction(Unit unit) {
        if (unit.controlMode == 1 && unit.updatePath()) {
            return;
        }
        if (unit.pathQueue != null) {
            // Negative head entries are wait counters; others are step directions or actions.
            if (unit.pathQueue[0] < 0) {
                if (unit.controlMode == 1 && unit.targetZone != null) {
                    Zone zone = unit.targetZone;
                    if (unit.insideZone) {
                        if (zone.dataIndex < 0) {
                            unit.insideZone = false;
                            unit.targetZone = null;
                        }
                    } else {
                        if (zone.occupants.length != 0
                                && distance(unit.tileX - clamp(zone.minX, unit.tileX, zone.maxX), unit.tileY - clamp(zone.minY, unit.tileY, zone.maxY)) <= 5) {
                            unit.collectedCount++;
                            zone.enter();
                            unit.insideZone = true;
                            funds += zone.collectValue();
                            if (zone.dataIndex >= 0) {
                                unit.showMessage(50);
                                unit.pathQueue[0] = -125;
                            }
                        } else {
                            unit.showMessage(49);
                            if (zone.occupants.length > 0) {
                                unit.pathQueue = findPath(unit, zone.entryX, zone.entryY, 1, 0);
                                if (unit.pathQueue != null && unit.pathQueue.length > 1) {
                                    unit.pathQueue[unit.pathQueue.length - 1] = -10;
                                    unit.action = 0;
                                    return;
                                }
                                zone.release();
                            }
                            unit.targetZone = null;
                        }
                        unit.visitedMask |= 1 << zone.id;
                        unit.visitedCount++;
                    }
                }
                unit.pathQueue[0]++;
                unit.action = 0;
                if (unit.pathQueue[0] == 0) {
                    if (unit.pathQueue.length <= 1) {
                        unit.pathQueue = null;
                        return;
                    }
                    byte[] rest = new byte[unit.pathQueue.length - 1];
                    System.arraycopy(unit.pathQueue, 1, rest, 0, rest.length);
                    unit.pathQueue = rest;
                }
                return;
            }
            byte step = unit.pathQueue[0];
            if (unit.pathQueue.length <= 1) {
                unit.pathQueue = null;
            } else {
                byte[] rest = new byte[unit.pathQueue.length - 1];
                System.arraycopy(unit.pathQueue, 1, rest, 0, rest.length);
                unit.pathQueue = rest;
            }
            unit.performAction(step);
            return;
        }
        if (unit.controlMode == 1) {
            if (unit.tileY >= mapHeight) {
                if (unit.tileY > mapHeight + 10) {
                    removeUnit(unit);
                    return;
                }
                if (unit.visitedMask == -1) {
                    unit.performAction(2);
                    return;
                }
                if (!unit.performAction(0)) {
                    unit.prepareMove(0);
                }
                return;
            }
            int bestDist = 0;
            int bestIndex = 0;
            for (int i = 0; i < zones.length; i++) {
                Zone zone = zones[i];
                if ((unit.visitedMask & 1 << zone.id) == 0) {
                    int dist = distance(zone.entryX - unit.tileX, zone.entryY - unit.tileY);
                    if (bestDist == 0 || bestDist > dist) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
            }
            if (bestDist <= 0) {
                unit.prepareMove(0);
                return;
            }
            Zone target = zones[bestIndex];
            unit.targetZone = target;
            if (target.occupants.length > 0) {
                unit.pathQueue = findPath(unit, target.occupants[0].tileX, target.occupants[0].tileY, 1, 0);
            } else {
                unit.pathQueue = findPath(unit, target.entryX, target.entryY, 1, 0);
            }
            if (unit.pathQueue != null) {
                unit.pathQueue[unit.pathQueue.length - 1] = -10;
            }
            if (unit.pathQueue != null) {
                chooseNextAction(unit);
                return;
            }
            if (activeWave < 0 || activeWave > 4) {
                unit.showAlert(225);
            }
        } else {
            Zone zone = unit.getZone();
            if (zone.dataIndex >= 0) {
                if (zone.holderId == unit.typeId) {
                    zone.refresh();
                }
                if (zone.holderId == -1 && zone.states[zone.dataIndex] == unit.typeId) {
                    zone.holderId = unit.typeId;
                    if (unit.performAction(zone.states[zone.dataIndex + 1] + 256)) {
                        if (zone.states[zone.dataIndex + 2] != 1) {
                            zone.states[zone.dataIndex + 2] = 1;
                            zone.commit();
                        }
                        return;
                    }
                    if (zone.states[zone.dataIndex + 2] != 0) {
                        zone.states[zone.dataIndex + 2] = 0;
                        zone.commit();
                    }
                }
            }
        }
        if (unit.lastAction >= 0 && unit.targetZone.dataIndex == -1 && unit.performAction(unit.lastAction + 256)) {
            unit.lastAction = -1;
            return;
        }
        if (unit.action != 0) {
            if (unit.isKind(0) && GameCanvas.random(100) < 20 && unit.performAction(0)) {
                return;
            }
            int dir = unit.action - unit.animBase;
            if (dir >= 0 && (dir < 4 || dir < 16 && unit.hasBlockFlag())) {
                if (GameCanvas.random(100) < 80 && unit.performAction(dir & 3)) {
                    return;
                }
                if (GameCanvas.random(100) > 50 && unit.performAction(dir + 1 & 3)) {
                    return;
                }
                if (unit.performAction(dir + 3 & 3)) {
                    return;
                }
            }
        }
        int start = GameCanvas.random(128);
        int tries = 0;
        do {
            if (isWalkable(unit.tileX + directionDelta(start), unit.tileY + directionDelta(start + 1), unit.moveType) && unit.performAction(start & 3)) {
                return;
            }
            tries++;
            start++;
        } while (tries < 4);
        if (isWalkable(unit.tileX, unit.tileY, unit.moveType)) {
            unit.action = 0;
            if (unit.hasBlockFlag()) {
                unit.pose = isTileFlagged(unit.tileX, unit.tileY) ? 1 : 0;
                return;
            }
        } else if (unit.controlMode == 1) {
            removeUnit(unit);
        }
    }

    public static void initTables() {
        actionLabels = new int[12];
        actionLabels[1] = 89;
        actionLabels[2] = 68;
        actionLabels[3] = 67;
        actionLabels[4] = 59;
        actionLabels[5] = 59;
        actionLabels[7] = 74;
        actionLabels[8] = 66;
        actionLabels[9] = 60;
        actionLabels[10] = 63;
        actionLabels[11] = 61;
        itemCodes = new byte[14];
        itemCodes[4] = 1;
        itemCodes[6] = 1;
        itemCodes[12] = -1;
        loadTables();
        defenseTable = null;
commandIds = bonusValues = null;
        levelRowsA = null;
    }

    // Clip stack: grid holds saved clip rectangles, level is the stack depth.
    public static void applyClip(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
        int[] r = grid[level - 1];
        g.setClip(r[0], r[1], r[2], r[3]);
        g.clipRect(x, y, w, h);
    }

    public static void pushClip(javax.microedition.lcdui.Graphics g) {
        int[] r = grid[level++];
        r[0] = g.getClipX();
        r[1] = g.getClipY();
        r[2] = g.getClipWidth();
        r[3] = g.getClipHeight();
    }

    public static void applyTopClip(javax.microedition.lcdui.Graphics g) {
        int[] r = grid[level - 1];
        g.setClip(r[0], r[1], r[2], r[3]);
    }

    public static void popClip(javax.microedition.lcdui.Graphics g) {
        applyTopClip(g);
        --level;
    }

    public static void drawButton(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h, int pct) {
        resetClip(g);
        int fillW = (w - 4) * pct / 100 + 1;
        for (int i = 1; i >= 0; --i) {
            g.setColor(i == 0 ? 13480527 : 3961746);
            g.drawRect(x + i, y + i, w, h);
            if (i == 0) {
                setBarColor(g, pct);
            }
            g.fillRect(x + i + 2, y + i + 2, fillW, h - 3);
        }
    }

    public static void drawProgress(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h, int pct) {
        int fillW = clamp(1, w * pct / 100, w);
        resetClip(g);
        g.setColor(0);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        setBarColor(g, pct);
        g.fillRect(x, y, fillW, h);
    }

    public static byte[][] loadResourceBlocks(int idx) {
        try {
            Object res = ((Object) GameCanvas.instance).getClass().getResourceAsStream("/" + idx);
            int count = readStreamShort((InputStream) res);
            byte[][] out = new byte[count][];
            for (int i = 0; i < count; ++i) {
                int sz = readStreamShort((InputStream) res);
                out[i] = new byte[sz];
                for (int j = 0; j < sz; ++j) out[i][j] = (byte) ((InputStream) res).read();
            }
            return out;
        } catch (Exception ex) {
            return null;
        }
    }

    public static int drawScrollbar(javax.microedition.lcdui.Graphics g, int x, int y, int h, int pos, int total) {
        if (total <= h) return 0;
        x -= 3;
        g.setClip(x, y, 3, h);
        int thumbH = h * h / total;
        int thumb = clamp(0, pos * h / total, h - thumbH - 1);
        g.setColor(8960972);
        if (thumb - 1 > 0) g.fillRect(x + 1, y, 1, thumb - 1);
        if (h - (thumb + thumbH + 2) > 0) g.fillRect(x + 1, y + (thumb + thumbH + 2), 1, h - (thumb + thumbH + 2));
        g.setColor(12311266);
        g.drawRect(x, y + thumb, 2, thumbH);
        resetClip(g);
        return 4;
    }

    public static void loadTables() {
        moveDeltas = loadResource(0);
        actionData = readShortArray();
        hitTable = readShortArray();
        hpValues = readIntArray();
        colTable = readIntArray();
        frameX = readIntArray();
        frameY = readIntArray();
        enemyStats = readShortArray();
        enemyPositions = readShortArray();
        highlights = readIntArray();
        moveDeltas = null;
    }

    public static int[] readIntArray() {
        int n = readUnsignedShort(moveDeltas, dialogStyle);
        dialogStyle += 2;
        int[] a = new int[n];
        for (int i = 0; i < n; ++i) {
            a[i] = (moveDeltas[dialogStyle] & 255) << 24 | (moveDeltas[dialogStyle + 1] & 255) << 16 | (moveDeltas[dialogStyle + 2] & 255) << 8 | moveDeltas[dialogStyle + 3] & 255;
            dialogStyle += 4;
        }
        return a;
    }

    public static short[] readShortArray() {
        int n = readUnsignedShort(moveDeltas, dialogStyle);
        dialogStyle += 2;
        short[] a = new short[n];
        for (int i = 0; i < n; ++i) {
            a[i] = (short) readUnsignedShort(moveDeltas, dialogStyle);
            dialogStyle += 2;
        }
        return a;
    }

    public static void closeStore(javax.microedition.rms.RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignore) {
            }
            sleepMillis(10L);
        }
    }

    public static void deleteStore(String name) {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (Exception ignore) {
        }
        sleepMillis(10L);
    }

    public static void growLevelBuffer(int minLen) {
        if (levelData.length > minLen) {
            return;
        }
        byte[] tmp = new byte[levelData.length + 100];
        System.arraycopy(levelData, 0, tmp, 0, levelData.length);
        levelData = tmp;
    }

    public static void writeShort(int v) {
        growLevelBuffer(count + 2);
        levelData[count++] = (byte) (v >> 8);
        levelData[count++] = (byte) v;
    }

    public static void writeByte(int v) {
        growLevelBuffer(count + 1);
        levelData[count++] = (byte) v;
    }

    public static int readUnsignedShort(byte[] buf, int pos) {
        return (buf[pos] & 255) << 8 | buf[pos + 1] & 255;
    }

    public static void drawStatusBar(javax.microedition.lcdui.Graphics g, int x, int y, int w, int pct) {
        int glyph;
        if (pct <= 30) {
            glyph = 49;
        } else if (pct <= 70) {
            glyph = 50;
        } else {
            glyph = 50;
        }
        int incomeH = 0xff & fontMetrics[glyph * 7 + 4];
        if (w > 40) {
            resetClip(g);
            drawSprite(g, glyph, x, y, 20);
            x += 15;
            w -= 15;
        }
        y += 2;
        resetClip(g);
        drawButton(g, x, y, w, 8, pct);
    }

    public static int getPanelHeight() {
        return message != null || GameCanvas.state == 4 ? 19 : 0;
    }

    public static void drawTopPanel(javax.microedition.lcdui.Graphics g) {
        if (message == null && GameCanvas.state != 4) {
            return;
        }
        frameCount = getPanelHeight();
        resetClip(g);
        fillColorRect(g, 0, 0, GameCanvas.screenWidth, frameCount, 6471653, 4877757, 1,null);
        g.setColor(15658683);
        g.fillRect(0, frameCount, GameCanvas.screenWidth, 1);
        if (message != null) {
            drawMessage2(g);
        } else if (GameCanvas.state == 4) {
            drawScoreHud(g);
        }
    }

    public static void drawStripes(javax.microedition.lcdui.Graphics g, int x, int y, int h, int color) {
        g.setColor(color);
        while (h > 0) {
            g.fillRect(x, y + h - 1, 1, 1);
            h -= 2;
        }
    }

    public static void setMessage(String msg) {
        if (message != msg) {
            message = msg;
            GameCanvas.invalidate(0);
        }
    }

    public static void drawMessage2(javax.microedition.lcdui.Graphics g) {
        int w = GameCanvas.screenWidth;
        GameCanvas.drawText(g, message, 0, GameCanvas.hudInset, (19 - AppCore.smallFont.getHeight()) / 2, w, true);
    }

    public static void drawScoreHud(javax.microedition.lcdui.Graphics g) {
        int dy = (getPanelHeight() + 1 - AppCore.font.getHeight()) / 2;
        drawSpriteAt(g, 44, 7, frameCount / 2);
        resetClip(g);
        g.setColor(16777215);
        String score = "" + (1 + (scoreDisplay >> 9));
        AppCore.font.drawString(g, score, 15, dy, 20);
        int scoreX = 15 + 2 + AppCore.font.stringWidth(score);
        drawStripes(g, scoreX, 0, frameCount, 15658683);
        String coinStr = activeWave >= 0 ? formatIndex(Math.max(coinCount, 0)) : getString(180);
        int coinW = AppCore.font.stringWidth(coinStr);
        int coinSection = 2 + 11 + coinW + 2;
        boolean showCoinIcon = true;
        if (activeWave >= 0 && coinSection > GameCanvas.hudInset) {
            coinSection = 2 + coinW + 2;
            showCoinIcon = false;
        }
        int stripeX = GameCanvas.screenWidth - coinSection;
        int coinX = stripeX;
        drawStripes(g, coinX, 0, frameCount, 15658683);
        coinX += 2;
        if (showCoinIcon) {
            drawSpriteAt(g, 45, coinX + 4, frameCount / 2);
            resetClip(g);
            coinX += 11;
        }
        int colorDelta = 0;
        if (coinCount != funds && activeWave >= 0) {
            if (coinCount > funds) {
                g.setColor(16744576);
                ++colorDelta;
            } else {
                g.setColor(8454016);
                --colorDelta;
            }
        } else {
            g.setColor(16777215);
        }
        AppCore.font.drawString(g, coinStr, coinX, dy + colorDelta, 20);
        int hp = healthPercent;
        drawStatusBar(g, scoreX + 2, (frameCount - 12) / 2, stripeX - scoreX - 4, hp);
    }
}
