import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class Unit {

    private static final byte UNIT_ACT_NONE = 0;

    public int posX;//pixel
    public int posY;//pixel
    public int tileX;
    public int tileY;
    public int animFrame;
    public int kind;
    public int controlMode;
    public int action;
    public int frameTick;
    public int attack;
    public byte[] pathQueue; //行进路线
    public byte[] data;
    public int effectHead;
    // 特效
    public int[] effects = new int[15];
    public String label;
    public int anchorX;
    public byte rank;
    public int energy;
    public int maxHp;
    public Zone currentZone2;
    public int attackPower;
    public int anchorY;
    public int alertLevel;
    public int level2;
    public int cursorY;
    public int ammo;
    public int cellWidth;
    public boolean active2;
    public int drawX;
    public int cursorIndex;
    public int actionIndex;
    public int actionCode = -1;
    public boolean active;
    public boolean dirty3;
    public int animBase;
    public int halfHeight;
    public int depth;

    public static boolean isLoaded;
    public static byte[] scratchBytes;
    public static int[] itemGroups;
    public static int[] hpValues;
    public static int[] bonusValues;
    public static int[] colTable;
    public static int[] cooldowns;
    public static short[] arrayTable;
    public static short[] hitTable;
    public static int[] highlights;
    public static int[] frameX;
    public static int[] frameY;
    public static int[] frameX2;
    public static short[] menuItems;
    public static short[] enemyStats;
    public static int[] frameY2;
    public static byte[] moveDeltas;
    public static int gameState;
    public static byte[] levelData;
    public static int maxUnits;
    public static String playerName;
    public static int count;
    public static int actionId;
    public static int[][] grid;
    public static int costTotal;
    public static int focusCount;
    public static int itemCount;
    public static int chosenLevel;
    public static int chosenSlot;
    public static int[] indexes;
    public static String helpText;
    public static String[] labels;
    public static long clock;
    public static int groupCount;
    public static int scoreMultiplier;
    public static int bossCount;
    public static short dialogId;
    public static int restartCount;
    public static int animOffset;
    public static int visibleCount;
    public static int maxLives;
    public static int endTick;
    public static int bestScore;
    public static boolean gameOver;
    public static boolean gameOver2;
    public static int frameCount;
    public static byte[][] mapRows;
    public static Unit[] units;
    public static Unit selectedUnit;
    public static Unit target;
    public static Zone[] zones;
    public static int[] buildingCounts;
    public static int itemCount2;
    public static int visitorCount;
    public static int iconIndex;
    public static boolean busy;
    public static boolean busy2;
    public static int screenX;
    public static int screenY;
    public static int cameraX;
    public static int cameraY;
    public static int dialogStyle;
    public static int message;
    public static int xTmp;
    public static int boardX;
    public static int menuActive;
    public static int cameraPy;
    public static int mouseTileY;
    public static int viewTileX;
    public static int cursorTileX;
    public static int mapHeight2;
    public static int centerX;
    public static int state;
    public static int cursorTileY;
    public static int bonusIndex;
    public static int deathCount;
    public static int actionFlag;
    public static int areaWidth;
    public static int areaHeight;
    public static String dialogTitle;
    public static int elapsedTicks;
    public static int funds;
    public static int tickCount;
    public static int focusSlot;
    public static int level;
    public static int activeWave;
    public static int currentType;
    public static long deadline;
    public static Zone activeDeck;
    public static int contentHeight;
    public static byte[][] itemLabels;
    public static int difficulty;
    public static int dirty;
    public static int levelIndex;
    public static boolean messageScrolling;
    public static int bonusPoints;
    public static long lastSaveTime;
    public static int attackCounter;
    public static Image[] icons;
    public static long[] imageUsage;
    public static long lastFrameTime;
    public static int[] imageSizes;
    public static int fillLevel;
    public static int fillTarget;
    public static int mapHeight;
    public static int levelNo;
    public static int currentTrack;
    public static int frameWidth;
    public static int cellCount;
    public static short[] spriteOffsets;
    public static int comboTimer;
    public static String currentText;
    public static int[] scoreTable;
    public static byte[] itemCodes;
    public static byte[][] items;
    public static int lastIndex;
    public static Zone currentZone;
    public static int comboCount;
    public static int cellSize;
    public static byte[][] saveSlots;
    public static byte[][] tileLayers;
    public static int deactY;
    public static int focusIndex;
    public static int fadeLevel;
    public static int gameOverCount;
    public static int fadeDirection;
    public static Vector itemQueue;
    public static int[] queueIndexes;
    public static int scrollPosition;
    public static int animationTimer;
    public static int blockedDirections;
    public static long messageDeadline;
    public static String footerText;
    public static int stateTimer;
    public static int hpThreshold;
    public static int hpProgress;
    public static boolean lockedFlag;
    public static long elapsedTime;
    public static int bonusAttack;
    public static byte dialogKind;
    public static Command[] commands;
    public static int[] commandIds;
    public static int fillRate;
    public static byte[][] imageData;
    public static int allowedMask;
    public static int contentOffset;
    public static Player music;
    public static int hitCount;
    public static int gameId;
    public static byte[][] animFrames;
    public static byte[] fontMetrics;
    public static String[] hints;
    public static String[] labels2;
    public static int dismissResult;
    public static String[] labels3;
    public static String[] errorText;
    public static int[][] cellTable;
    public static int[] rowOffsets;
    public static Vector activeSprites;
    public static Vector pendingSprites;
    public static short[][] spriteTables;
    public static int lastTick;
    public static int targetFps;
    public static int animCounter;
    public static int currentTime;
    public static int imageCount;
    public static int[] valueBuffer;
    public static int cacheSize;
    public static Unit currentUnit;
    public static int cameraShake;
    public static int contentOffsetX;
    public static int deathTime;
    public static int queuedTrack;
    public static int effectTimer;
    public static boolean lockFlag;

    /**
     * 特效
     *
     * @param e 特效id
     */
    public final void pushEffect(int e) {
        for (int i = 0; i < 15; i += 3) {
            if (effects[i] == e) return;
        }
        int time = elapsedTicks;
        effectHead -= 3;
        if (effectHead < 0) effectHead += 15;
        effects[effectHead] = e;
        effects[effectHead + 1] = effects[effectHead + 2] = 0;
    }


    public final void drawHud(Graphics g) {
        int d = (GameCanvas.screenWidth - 100) / 6;
        int k = 20 + d;

        int x = (GameCanvas.screenWidth - 100 - d * 4) / 2;
        int y = GameCanvas.screenHeight - 46;

        drawStatBar(g, x, y, 46, maxHp / 10);
        drawStatBar(g, x += k, y, 48, attackPower / 7);
        drawStatBar(g, x += k, y, 47, anchorY / 15);
        drawStatBar(g, x += k, y, 24, alertLevel);
        drawStatBar(g, x += k, y, 51, level2 / 10);

        int w = GameCanvas.screenWidth / 2;
        y -= 15;
        drawStatusBar(g, (GameCanvas.screenWidth - w) / 2, y, w, energy);
    }

    public final Zone getZone() {
        return currentZone2;
    }

    public final boolean prepareMove(int i) {
        currentZone2 = null;
        if (cursorY != -1) {
            pathQueue = null;
            if (i > 0 && tileY < mapHeight2) showMessage(i);
            cursorY = -1;
            ammo = zones.length;
            if (ammo == 0) ammo = 1;
            if (i != 0) pushEffect(49);
        }
        if (pathQueue == null) {
            pathQueue = findPath(this, centerX, mapHeight2 - 1, 30, 0);
            if (pathQueue.length != 30 || (tileX == centerX && tileY == mapHeight2 - 1)) {
                for (int i1 = 0; i1 < 30; i1++)
                    pathQueue[pathQueue.length - 1 - i1] = 2;
                updateUnit(this);
                return true;
            } else {
                if (!isPassable(tileX, tileY, kind)) {
                    removeUnit(this);
                    return true;
                } else {
                    pathQueue = null;
                    if (activeWave < 0 || activeWave > 4)
                        showMessage(225);
                    action = UNIT_ACT_NONE;
                    return false;
                }
            }
        }
        return false;
    }

    public final int getKindValue() {
        return hitTable[(kind << 3) + kind + 2];
    }

    public final void showMessage(int m) {
        boolean alloc = footerText != null;
        alloc = !alloc;
        if (!alloc) {
            return;
        }
        appendWord(getLabel());
        printMessage(expandString(m));
    }

    public final String getLabel() {
        return label != null ? label : "";
    }

    public final void setLabel(String label) {
        if (label.length() == 0) {
            this.label = null;
        } else {
            this.label = label;
        }
    }

    public final boolean updatePath() {
        if (!dirty3) {
            return false;
        }
        if (tileY >= mapHeight2) {
            if (tileY == mapHeight2 && ammo != 0) {
                level = (level + energy + 1) / 2;
            }
            return false;
        }
        dirty3 = false;
        int bonus = 0, last = 0, dir = 0, type;
        do {
            type = getBuildingTypeAt(tileX + dirX(dir), tileY + dirX(dir + 1));
            if (type == 0) {
                continue;
            }
            if (type == 25 && level2 >= 300) {
                level2 = 0;
                last = dir;
                funds += scaleValue(25);
                bonus = -20;
            } else if (type == 21 && maxHp >= 300) {
                alertLevel += 20;
                last = dir;
                funds += scaleValue(10);
                maxHp = 0;
                bonus = -15;
            } else if (type == 22 && attackPower >= 210) {
                alertLevel += 20;
                last = dir;
                funds += scaleValue(5);
                attackPower = 0;
                bonus = -10;
            } else if (type == 23 && anchorY >= 450) {
                anchorY = 0;
                last = dir;
                bonus = -15;
            } else if ((type == 0 || type == 0) && energy >= 70) {
                level2 += 20;
            } else if (type == 24) {
                alertLevel = 0;
            }
        } while (++dir < 4);
        if (bonus == 0) {
            if (activeWave > 4 || activeWave < 0) {
                if (alertLevel >= 100) {
                    return prepareMove(224);
                }
                if (anchorY > 1500) {
                    return prepareMove(223);
                }
                if (maxHp > 1000) {
                    return prepareMove(222);
                }
                if (attackPower > 700) {
                    return prepareMove(221);
                }
            }
            return false;
        } else {
            if (pathQueue == null) {
                pathQueue = new byte[]{(byte) bonus};
            } else {
                byte[] b = new byte[pathQueue.length + 1];
                System.arraycopy(pathQueue, 0, b, 1, pathQueue.length);
                b[0] = (byte) bonus;
                pathQueue = b;
            }
            pushEffect(50);
            action = UNIT_ACT_NONE;
            return true;
        }

    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        tileX = posX + 128 >> 8;
        tileY = posY + 128 >> 8;
        detachUnit(this, true);
        if (controlMode == 0) {
            for (int iNxtInt3D = 0; iNxtInt3D < zones.length; iNxtInt3D++) {
                if (!isInRange(tileX, zones[iNxtInt3D].left, zones[iNxtInt3D].right) ||
                        !isInRange(tileY, zones[iNxtInt3D].top, zones[iNxtInt3D].bottom)) {
                    continue;
                }
                if (currentZone2 != zones[iNxtInt3D]) {
                    if (currentZone2 != null) {
                        currentZone2.leave(this);
                    }
                    currentZone2 = zones[iNxtInt3D];
                    currentZone2.enter(this);
                }
                break;
            }
            if (label == null) {
                label = new StringBuffer().append(
                        getString(hitTable[(kind << 3) + kind + 3] + 7)).append(" ").append(itemCount2).toString();
            }
        }
        if (hasBlockFlag()) {
            anchorX = isCoastalTile(tileX, tileY) ? 1 : 0;
        }
    }

    public final int getHalfMaxHp() {
        return getKindValue() / 2;
    }

    public final int countFlags() {
        if (data == null) {
            return 0;
        }
        int count = 0;
        int i = 0;
        do {
            if (data[i] > 0) {
                count++;
            }
        } while (++i < 4);
        return count;
    }

    public static void drawStatBar(Graphics g, int x, int y, int i, int progress) {
        resetClip(g);
        drawSprite(g, i, x += 10, y + 20, 33);
        drawProgress(g, x - 10, y + 2 + 20, 20, 2, 100 - Math.min(progress, 100));
    }

    public final void paint2(Graphics g) {
        active = true;
        cameraX = posX;
        cameraY = posY;
        updateView();

        int k = attack * 7;
        halfHeight = fontMetrics[k + 4] / 2;
        depth = fontMetrics[k + 3] / 2;
        drawX = screenX - fontMetrics[k + 1] + depth;
        cursorIndex = screenY - fontMetrics[k + 2] + halfHeight;
        if (controlMode != 1) {
            drawSpriteAt(g, attack, screenX, screenY);
        } else {
            drawSpriteAt(g, 54, screenX, screenY);
            drawSpriteAt(g, 53, screenX, screenY + scratchBytes[2 * ((elapsedTicks + animFrame) % (scratchBytes.length / 2))]);
        }
        if (action == UNIT_ACT_NONE && actionIndex == 0 && frameTick >= 44 && frameTick < 50) {
            drawSpriteAt(g, (frameTick - 44) / 3 / 2, screenX, screenY);
        }

        if (anchorX == 0) {
            drawEffects(g);
        }
    }

    public Unit(int kind) {
        actionIndex = -1;
        this.kind = kind;
        attack = hitTable[(this.kind << 3) + this.kind + 1];
        anchorX = (hitTable[(this.kind << 3) + this.kind + 4] & 96) == 0 ? 0 : 1;
        animBase = hitTable[(this.kind << 3) + this.kind + 5];
        action = UNIT_ACT_NONE;
        if (kind <= 0) {
            controlMode = 0;
            itemCount2++;
            if (hitTable[(this.kind << 3) + this.kind + 8] != 0) {
                data = new byte[4];
            }
        } else if (kind == 1) {
            // 从地图下方进入
            controlMode = 1;
            visitorCount++;
            attack = 53;
            energy = 50;
            tileX = centerX;
            tileY = mapHeight2 + 10;
            posX = (tileX << 8) + (GameCanvas.random(2) << 6);
            posY = (tileY << 8) + (GameCanvas.random(2) << 6);
        } else {
            controlMode = 2;
        }
    }

    public final boolean hasBlockFlag() {
        short flags = hitTable[(kind << 3) + kind + 4];
        if ((flags & 96) == 0) {
            return false;
        }
        if ((flags & (~96)) == 0) {
            return false;
        }
        return true;
    }

    public final boolean isNone() {
        if (kind == -1) {
            return true;
        }
        if (kind == -1) {
            return true;
        }
        if (kind == -1) {
            return true;
        }
        return false;
    }

    public final int compareOrder(Unit b) {
        int i = b.anchorX - anchorX;
        if (i != 0) return i;
        i = sign(tileX + tileY - b.tileX - b.tileY);
        if (i != 0) return i;
        i = sign(tileX - b.tileX);
        if (i != 0) return i;
        return sign(posX - b.posX);
    }

    public final void drawEffects(Graphics g) {
        if (this == selectedUnit && state == 7 || !active) return;
        for (int i = effectHead; i != 15; i += 3) {
            if (i == 15) i = 0;
            if (effects[i] == 0) break;
            int dy = 0;
            if (effects[i + 2] < 10)
                dy = 12 * (10 - effects[i + 2]) / 10;
            else if (effects[i + 2] > 20) {
                dy = 36 * (20 - effects[i + 2]) / 10;
            }
            drawSpriteAt(g, effects[i], drawX + effects[i + 1], cursorIndex - 6 - halfHeight * 3 + dy);
            if (i + 3 >= 15) i = -3;
            if (i + 3 == effectHead) break;
        }
    }

    public final void tick() {
        try {
            //特效
            if (effects[effectHead] != 0) {
                if (!(tileX == centerX && tileY >= mapHeight2 - 1)) {
                    for (int i = 0; i < 15; i += 3) {
                        if (effects[i] <= 0) continue;
                        int time = effects[i + 2];
                        if (time < 12) {
                            effects[i + 2]++;
                        } else {
                            int next = i + 3;
                            if (next >= 15) next -= 15;
                            if (next == effectHead || effects[next] == 0) {
                                if (time > 30) {
                                    effects[i] = 0;
                                    continue;
                                }
                                effects[i + 2]++;
                            }
                        }
                        int dir = i - effectHead;
                        if (dir < 0) dir += 15;
                        if (effects[i + 1] < dir * 4) effects[i + 1]++;
                    }
                } else effects = new int[15];
            }

            maxHp++;
            if (controlMode == 1) {
                if (tileY < mapHeight2) {
                    attackPower++;
                    anchorY++;
                    int value = scaleRange(maxHp, 300, 1000) + scaleRange(attackPower, 210, 700)
                            + scaleRange(anchorY, 450, 1500) + scaleRange(alertLevel, 30, 100);
                    if (ammo == 0) {
                        energy = value / 2 / 4;
                    } else if (ammo < 3) {
                        energy = cellWidth * value / (ammo + 1) / 4;
                    } else {
                        energy = cellWidth * value / ammo / 4;
                    }
                    if (energy >= 70) {
                        level2++;
                    }
                } else maxHp--;
            }
            if (controlMode == 0) {
            }
            advanceFrame(this);
            tileX = posX + 128 >> 8;
            tileY = posY + 128 >> 8;

            if (kind == -1 && action == 0) {
                if (frameTick >= 32 && frameTick < 60) {
                    anchorX = 0;
                } else {
                    anchorX = 1;
                }
            }

            detachUnit(this, false);
            active = false;
        } catch (Exception e) {
        }
    }

    public static int scaleRange(int value, int min, int max) {
        if (value <= min) return 100;
        else if (value >= max) return 0;
        return 100 * (max - value) / (max - min);
    }

    public final boolean isKind(int kind) {
        return this.kind == kind;
    }

    public final boolean performAction(int id) {
        if (id >= 256) {
            id -= 256;
            actionIndex = id;
            if (arrayTable[id * 13 + 3] > 0) {
                Zone k = getZone();
                if (k.slots[id * 2] > 0) {
                    pathQueue = findPath(this,
                            k.slots[id * 2] + arrayTable[id * 13 + 8],
                            k.slots[id * 2 + 1] + arrayTable[id * 13 + 9], 3, 0);

                    if (isLoaded) {
                        for (int j = 0; j < 3; j++) {
                            pathQueue[pathQueue.length - 3 + j] = (byte) arrayTable[id * 13 + 10 + j];
                        }
                        updateUnit(this);
                        return true;
                    } else pathQueue = null;
                }
                return false;
            } else {
                Zone lvl = getZone();
                int dist = GameCanvas.random(lvl.area);
                for (int i = 0; i < lvl.area; i++) {
                    int cell = (dist + i) % lvl.area;
                    int kk = lvl.left + (cell / (lvl.right - lvl.left + 1));
                    int kk2 = lvl.top + (cell % (lvl.right - lvl.left + 1));
                    int free = 1;
                    for (int ii = 0; ii < arrayTable[id * 13 + 5]; ii++) {
                        for (int j = 0; j < arrayTable[id * 13 + 7]; j++) {
                            if (!isCoastalTile(kk + ii, kk2 + j)) {
                                free = 0;
                                break;
                            } else {
                                int type = getBuildingTypeAt(kk + ii, kk2 + j);
                                if (type != 0 && type < 21) {
                                    free = 0;
                                    break;
                                }
                            }
                        }
                    }
                    if (free != 0) {
                        pathQueue = findPath(this, kk + arrayTable[id * 13 + 8],
                                kk2 + arrayTable[id * 13 + 9], 3, 0);

                        if (isLoaded) {
                            for (int j = 0; j < 3; j++) {
                                pathQueue[pathQueue.length - 3 + j] = (byte) arrayTable[id * 13 + 10 + j];
                            }
                            updateUnit(this);
                            return true;
                        } else pathQueue = null;
                    }
                }
            }
            return false;
        } else if (id >= 0 && id < 4) {
            if (!isPassable(tileX + dirX(id), tileY + dirX(id + 1), kind)) {
                action = UNIT_ACT_NONE;
                pathQueue = null;
                return false;
            }
            if (hasBlockFlag()) {
                boolean lastSea = isCoastalTile(tileX, tileY);
                if (lastSea != isCoastalTile(tileX + dirX(id), tileY + dirX(id + 1))) {
                    id += animBase;
                    anchorX = 0;
                } else if (lastSea) {
                    id += animBase;
                    anchorX = 1;
                } else {
                    id += animBase;
                    anchorX = 0;
                }
                dirty3 = true;
            } else {
                id += animBase;
                dirty3 = true;
            }
            frameTick = 2;
        } else if (id == 127) {
            // 拆除所在格的建筑
            if (controlMode == 0) {
                int x = getBuildingTypeAt(tileX, tileY);
                if (x >= 21 && x < 22 && (1 << kind & getUnitStat(x, 5)) != 0) {
                    buildingCounts[x - 21]--;
                    mapRows[tileX][tileY] &= 7;
                    maxHp = 0;
                    updateAi();
                }
            }
            action = UNIT_ACT_NONE;
            return false;
        } else {
            int tx, ty, dx, dy, tx2, ty2;
            tx = tx2 = 0;
            ty = dx = dy = ty2 = 0;
            id += animBase;
            for (int i = 2; i < animFrames[id].length; i += 3) {
                dx += animFrames[id][i + 1];
                dy += animFrames[id][i + 2];
                tx2 = dx >> 8;
                ty2 = dy >> 8;
                if (tx != tx2 || ty != ty2) {
                    tx = tx2;
                    ty = ty2;
                    if (!isPassable(tileX + tx, tileY + ty, kind)) {
                        action = UNIT_ACT_NONE;
                        pathQueue = null;
                        return false;
                    }
                }
            }
        }
        action = id;
        frameTick = 2;
        return true;
    }
}
