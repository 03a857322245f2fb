import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game entity plus the global game state: map, units, camera, states and rendering.
 * States: 0=main, 1=placing a building, 4/5=choosing a pool's area, 6=animal selected,
 * 7=moving an animal, 8=placing a bought animal, 9=footpath, 11=following visitors.
 */
// Map unit: pathfinding, animation and action choice, plus shared HUD, clip-stack, table-loading and record-store helpers.
public class Unit {
    /**
     * Fine units, 256 per tile. The tile is (pos + 128) >> 8.
     */
    public int posX;//pixel
    public int posY;//pixel
    public int tileX;
    public int tileY;
    public int unitId;
    public int kind;
    public int role;
    public int action;
    public int frameTick;
    public int spriteId;
    /**
     * Read front to back. Values 0-3 are step directions, negative values are wait counters, and
     * other values are actions for performAction.
     */
    public byte[] pathQueue; //行进路线
    public byte[] trickLevels;
    public int effectHead;
    // 特效
    public int[] effects = new int[15];
    public String label;
    public int layer;
    public byte rank;
    public int happiness;
    public int hunger;
    public Zone zone;
    public int thirst;
    public int toiletNeed;
    public int litter;
    public int shopping;
    /**
     * One bit per pool id already visited; -1 marks a leaving visitor.
     */
    public int visitedMask;
    public int visitedCount;
    public int showsWatched;
    public boolean watching;
    public int drawX;
    public int drawY;
    public int trickIndex;
    public boolean drawn;
    public boolean moved;
    public int animBase;
    public int halfHeight;
    public int spriteHalfWidth;
    public int defense;
    public int nextTrick = -1;
    public int drawZ;
    public boolean marked;
    public int index2;
    public int halfWidth;

    private static final byte UNIT_ACT_NONE = 0;
    public static boolean pathFound;
    public static byte[] bobOffsets;
    public static int[] trickSlots;
    public static int[] jumpPath;
    public static int[] bonusValues;
    public static int[] ballPath;
    public static int[] frameColors;
    /**
     * 13 shorts per trick: 0 cost, 1 name string, 2 icon sprite, 3 building type needed (0 for
     * none), 4-7 footprint ranges, 8-9 approach offset, 10-12 the three closing actions.
     */
    public static short[] trickData;
    /**
     * 9 shorts per kind: 0 icon tile, 1 sprite, 2 price, 3 name string, 4 mask of walkable tile
     * kinds, 5 animBase, 8 mask of trick slots.
     */
    public static short[] kindData;
    public static int[] levelFunds;
    public static int[] ringPath;
    public static int[] wavePath;
    public static int[] frameX2;
    public static short[] menuItems;
    /**
     * 7 shorts per building, with type 21 in row 0. Fields: 0 background tile, 1 type, 2 cost, 3
     * name string, 4 mask of tile kinds it may stand on, 5 mask of kinds for action 127, 6 upkeep
     * per day.
     */
    public static short[] buildingData;
    public static int[] frameY2;
    public static byte[] tableBytes;
    public static int gameState;
    public static byte[] captureBuffer;
    public static int maxUnits;
    public static String listTitle;
    public static int captureLength;
    public static int messageX;
    public static int[][] clipStack;
    public static int costTotal;
    public static int focusCount;
    public static int itemCount;
    public static int chosenLevel;
    public static int chosenSlot;
    public static int[] pathLines;
    public static String helpText;
    public static String[] messageLines;
    public static long clock;
    public static int firstEntry;
    public static int selectedItem;
    public static int bossCount;
    public static short dialogId;
    public static int menuScroll;
    public static int animOffset;
    public static int visibleCount;
    public static int maxLives;
    public static int endTick;
    public static int bestScore;
    public static boolean gameOver;
    public static boolean gameOver2;
    public static int panelHeight;
    /**
     * Per tile: bits 0-2 give the tile kind (1 footpath, 5 pool inside, 6 pool edge) and bits 3-7
     * the building type, 0 for none.
     */
    public static byte[][] mapRows;
    /**
     * At most 300 units, packed from index 0 with no gaps and kept in compareOrder order. The tick
     * loop and paintMap both stop at the first null.
     */
    public static Unit[] units;
    public static Unit selectedUnit;
    public static Unit followedVisitor;
    public static Zone[] zones;
    public static int[] buildingCounts;
    public static int animalCount;
    public static int visitorCount;
    public static int iconIndex;
    public static boolean busy;
    public static boolean busy2;
    public static int screenX;
    public static int screenY;
    public static int cameraX;
    public static int cameraY;
    public static int tablePos;
    public static int xTmp;
    public static int boardX;
    public static int listMenu;
    public static int cursorPy;
    public static int viewTargetY;
    public static int viewTileX;
    public static int cursorTileX;
    public static int mapHeight;
    public static int entranceX;
    public static int state;
    public static int cursorTileY;
    public static int eventTail;
    public static int eventHead;
    /**
     * Bit n offers soft-key action n; e.g. 0x200 offers action 9.
     */
    public static int cursorActions;
    public static int areaWidth;
    public static int areaHeight;
    public static String dialogTitle;
    /**
     * 512 ticks make a day. Setting this to 0 ends the level at the next check in runGameLoop.
     */
    public static int elapsedTicks;
    public static int funds;
    public static int tickCount;
    public static int focusSlot;
    public static int rating;
    public static int currentLevel;
    public static int currentType;
    public static long loopTime;
    public static Zone schedulePool;
    public static int contentHeight;
    public static byte[][] scheduleChoices;
    public static int selectedRow;
    public static int softKeyActions;
    public static boolean barSlidingIn;
    public static int bonusPoints;
    public static long lastSaveTime;
    public static int attackCounter;
    public static Image[] images;
    public static long[] imageUsage;
    public static long lastFrameTime;
    public static int[] imageSizes;
    public static int fillLevel;
    public static int fillTarget;
    public static int messageEndX;
    public static int levelNo;
    public static int currentTrack;
    public static int showValue;
    public static int cellCount;
    public static short[] spriteOffsets;
    public static int areaY;
    public static String currentText;
    public static int[] scoreTable;
    public static byte[] scheduleCodes;
    public static byte[][] items;
    public static int trainingPos;
    public static Zone currentZone;
    public static int areaX;
    public static int rowHeight;
    public static byte[][] visibleItems;
    public static byte[][] tileLayers;
    public static int deactY;
    public static int focusIndex;
    public static int messageTone;
    public static int gameOverCount;
    public static int fadeDirection;
    public static Vector itemQueue;
    public static int[] queueIndexes;
    public static int scrollPosition;
    public static int animationTimer;
    public static int blockedDirections;
    public static long messageDeadline;
    public static String barMessage;
    public static int stateTimer;
    public static int hpThreshold;
    public static int hpProgress;
    public static boolean lockedFlag;
    /**
     * Bit 0 is sound, bit 2 keeps prices undoubled (see scaleValue), and bits 5 and 7 mark
     * one-time notes as shown.
     */
    public static long settingFlags;
    public static int bonusAttack;
    public static byte dialogKind;
    public static Command[] commands;
    public static int[] commandIds;
    public static int fillRate;
    public static byte[][] imageData;
    public static int allowedTiles;
    public static int contentOffset;
    public static Player music;
    public static int hitCount;
    public static int gameId;
    public static byte[][] animFrames;
    public static byte[] spriteRects;
    public static String[] formatArgs;
    public static String[] strings;
    public static int dismissResult;
    public static String[] labels3;
    public static String[] languageCodes;
    public static int[][] cellTable;
    public static int[] rowOffsets;
    public static Vector trainingTargets;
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
    public static int listScroll;
    public static int contentOffsetX;
    public static int deathTime;
    public static int queuedTrack;
    public static int splashIndex;
    public static boolean lockFlag;
    static public int[] stateHints;
    static public int[] levelRowsA;
    static public int[] defenseTable;
    public static short[] messageIcons;
    static public String panelText;
    static public int shownFunds;
    static public int clipDepth;
    static public int timerValue;
    static public int stepValue;
    public static int mapWidth;
    static public int eventValue;
    static public String[] stringTable;
    static public int tick;
    static public String[] labelTable;
    static public int mode;
    static public int baseValue;
    public static boolean initialized;
    public static byte[] buffer;
    public static int[] slotValues;
    public static int[] slotCounts;
    public static int[] slotOffsets;
    public static int[] slotFlags;
    public static int[] slotTypes;
    public static short[] unitStats;
    public static int[] levelValues;
    public static int[] levelScores;
    public static int[] levelFlags;
    public static int[] levelOffsets;
    public static short[] typeStats;
    public static byte[] spriteData;
    public static int spriteCount;
    public static byte[] textData;
    public static int textCount;
    public static int selectedOption;
    public static int optionCount;
    public static int gridSize;
    public static int boardY;
    public static int messageSoftkeys;
    public static short titleWidth;
    public static int iconWidth;
    public static int messageWidth;
    public static int messageHeight;
    public static int iconHeight;
    public static int textHeight;
    public static int visibleHeight;
    public static boolean messageActive;
    public static int messageScroll;
    public static Unit trainee;
    public static int turnNumber;
    public static int playerIndex;
    public static int unitCount;
    public static int income;
    public static int score;
    public static byte[][] pathMarks;
    public static int errorMessage;
    public static int[] eventQueue;
    public static String statusText;
    public static byte displayMode;
    public static String[] typeNames;
    public static Vector events;
    public static short[][] levels;
    public static int levelCount;
    public static boolean paused;
    public static int[] valueTable;
    public static short[] spriteTable;
    public static int stateValue;
    public static String messageText;
    public static int messageTimer;
    public static short shortValue;
    public static int counterValue;
    public static int indexValue;
    public static int offsetValue;
    public static int savedX;
    public static int savedY;
    public static int savedState;
    public static boolean optionFlag;
    public static boolean pendingFlag;
    public static byte[][] mapLayers;
    public static int attraction;
    public static boolean pending;
    public static boolean quitRequested;
    public static int viewTileY;
    public static int viewTargetX;
    public static int cursorPx;
    public static int lastState;
    public static int fundsDelta;
    public static int lastFunds;
    public static int areaCost;
    public static boolean fastForward;
    public static int stepsLeft;
    public static long lastFrameMillis;
    public static int busyCount;
    public static byte[] saveBuffer;
    public static int scoreValue;
    public static long startTime;
    public static int openLevel;
    public static String[] texts;
    public static int viewValue;
    public static int modeValue;
    public static int[] levelTable;
    public static int cursorX;
    public static int cursorHalf;
    public static int cursorInset;
    public static int arrivals;
    public static long timeStamp;
    public static int alertLevel2;
    public static int trainingTries;
    public static boolean dirty;
    public static byte[] dataBytes;
    public static byte flagByte;
    public static int trackId;
    public static Vector trainingPath;
    public static short[][] shortTables;
    public static int actionIndex2;
    public static int[] levelRows;
    public static int dialogState;
    public static int budget;
    public static int frame;
    public static long lastTickTime;
    public static int cacheBytes;
    public static int selectedIndex;
    public static int entryStride;
    public static int actionParam;
    public static byte language;
    public static String[] languageNames;
    public static short[][] spriteFrames;
    public static int chosenCost;
    public static int kingIndex;
    public static short[] itemData;
    public static int splashTimer = 0;
    public static int goalLevel;
    public static int[] commandCodes;
    public static int pauseTimer;
    public static byte[][] midiData;
    public static int subState;
    public static int goalMessage;
    public static int pressCount;
    public static boolean goalPending;
    public static int formatArgCount;
    // ── Path tables ──────────────────────────────────────────────
    // Sprite frame sequences for each target state; -1 draws nothing.
    public static short[][] targetFrames;
    // For each slot, a list of packed path waypoints.
    // Bits 0-8: x, 9-17: y, 18-21: key digit, 22-25: lowest level at which a target appears here
    public static int[][] trainingPaths;
    public static int[] pathPoints;
    // ── Animation state ──────────────────────────────────────────
    public static int trainingPhase;
    public static int countdown;
    public static int markerSpeed;
    public static int lastTrainedTrick = -1; // the trick trained last, -1 = none: its speed starts again
    public static final int FIRST_L = 52;
    public static final int LAST_L = 61;
    public static final int FIRST_I = 101;
    public static final int LAST_I = 106;
    static final String PROP_VERSION = "MIDlet-Version";
    static final String RECORDSTORE_SETTINGS = "settings";
    public static int[] weatherState;
    public static short[] shortBuffer;
    public static String groupNumber;
    public static int countMoney;
    public static int remainingMobiles;
    public static int menuHidden; // non-zero: the menu is not painted
    public static int roffset;
    public static String savedText;
    public static int[] mobileTotalEachCell;
    public static byte[] byteBuffer;
    public static byte[][] recordData;
    public static int subAction;
    public static int prvAction;
    public static int offsetY;
    public static int messageSlide;
    public static int[] softKeys; // what is displayed in the soft keys
    public static byte[][] slotData;
    public static int results;
    public static String[] currentMenu;
    public static int[][] intTable;
    public static int[] vat;
    public static Vector messageBuffer;
    public static int second;
    public static int rotDisplayCount;
    public static int stageIndex;
    public static boolean levelLoaded;


    /**
     * 特效
     *
     * @param e 特效id
     */
    public final void pushEffect(int e) {
        // An effect id already in the ring is not added again.
        for (int i = 0; i < 15; i += 3) {
            if (effects[i] == e) return;
        }
        // The head moves back one record, wrapping from 0 to 12, and the new record overwrites the
        // oldest.
        effectHead -= 3;
        if (effectHead < 0) effectHead += 15;
        effects[effectHead] = e;
        effects[effectHead + 1] = effects[effectHead + 2] = 0;
    }



    public final void drawHud(Graphics g) {
        // Five stat icons spread over the screen. With a width of 176, d is 12, the spacing is 32
        // and the first icon sits at 14.
        int d = (GameCanvas.screenWidth - 100) / 6;
        int k = 20 + d;

        int x = (GameCanvas.screenWidth - 100 - d * 4) / 2;
        int y = GameCanvas.screenHeight - 46;

        // Each divisor brings a need to 100 at its leaving limit: hunger 1000, thirst 700, toilet
        // 1500, litter 100. The bar shows what is left.
        drawStatBar(g, x, y, 46, hunger / 10);
        drawStatBar(g, x += k, y, 48, thirst / 7);
        drawStatBar(g, x += k, y, 47, toiletNeed / 15);
        drawStatBar(g, x += k, y, 24, litter);
        drawStatBar(g, x += k, y, 51, shopping / 10);

        int w = GameCanvas.screenWidth / 2;
        y -= 15;
        drawStatusBar(g, (GameCanvas.screenWidth - w) / 2, y, w, happiness);
    }


    public final Zone getZone() {
        return zone;
    }


    public final boolean leavePark(int i) {
        zone = null;
        // visitedMask -1 marks a leaving visitor, so the message and effect are given once.
        // visitedCount becomes the pool count, at least 1.
        if (visitedMask != -1) {
            pathQueue = null;
            if (i > 0 && tileY < mapHeight) showMessage(i);
            visitedMask = -1;
            visitedCount = zones.length;
            if (visitedCount == 0) visitedCount = 1;
            if (i != 0) pushEffect(49);
        }
        if (pathQueue == null) {
            // A path to the entrance tile with 30 spare slots. All of them are set to direction 2,
            // so the visitor walks on down past the map.
            pathQueue = findPath(this, entranceX, mapHeight - 1, 30, 0);
            // A path of exactly 30 entries means no step towards the entrance was found. Unless
            // the visitor already stands on the entrance tile, it is stuck.
            if (pathQueue.length != 30 || (tileX == entranceX && tileY == mapHeight - 1)) {
                for (int step = 0; step < 30; step++)
                    pathQueue[pathQueue.length - 1 - step] = 2;
                chooseNextAction(this);
                return true;
            } else {
                // A visitor stuck on an unwalkable tile is removed at once. Otherwise it stays
                // idle and tries again on a later call.
                if (!isPassable(tileX, tileY, kind)) {
                    removeUnit(this);
                    return true;
                } else {
                    pathQueue = null;
                    if (currentLevel < 0 || currentLevel > 4)
                        showMessage(225);
                    action = UNIT_ACT_NONE;
                    return false;
                }
            }
        }
        return false;
    }


    public final int getPrice() {
        // kind * 9 + 2: the price field.
        return kindData[(kind << 3) + kind + 2];
    }


    public final void showMessage(int m) {
        if (barMessage != null) {
            return;
        }
        appendWord(getLabel());
        showMessage(expandString(m));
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


    public final boolean useNearbyBuildings() {
        // Runs once per step: a step sets moved and this clears it.
        if (!moved) {
            return false;
        }
        if (tileY >= mapHeight) {
            // On the first row below the map, a visitor who visited a pool folds its happiness
            // into the park rating, rounding up: rating 60 and happiness 81 give 71.
            if (tileY == mapHeight && visitedCount != 0) {
                rating = (rating + happiness + 1) / 2;
            }
            return false;
        }
        moved = false;
        int bonus = 0, last = 0, dir = 0, type;
        do {
            type = getBuildingTypeAt(tileX + dirX(dir), tileY + dirX(dir + 1));
            if (type == 0) {
                continue;
            }
            // These thresholds match the points where tick starts to lower happiness for each need
            // (300, 210, 450). A visitor uses a building only once the need counts against it.
            if (type == 25 && shopping >= 300) {
                shopping = 0;
                last = dir;
                // scaleValue doubles the takings unless settings flag 2 is set.
                funds += scaleValue(25);
                bonus = -20;
            } else if (type == 21 && hunger >= 300) {
                litter += 20;
                last = dir;
                funds += scaleValue(10);
                hunger = 0;
                bonus = -15;
            } else if (type == 22 && thirst >= 210) {
                litter += 20;
                last = dir;
                funds += scaleValue(5);
                thirst = 0;
                bonus = -10;
            } else if (type == 23 && toiletNeed >= 450) {
                toiletNeed = 0;
                last = dir;
                bonus = -15;
            } else if (type == 0 && happiness >= 70) {
                shopping += 20;
            } else if (type == 24) {
                litter = 0;
            }
        } while (++dir < 4);
        // No building was used. In levels outside 0-4, a visitor whose litter, toilet need, hunger
        // or thirst passes its limit leaves with the matching message.
        if (bonus == 0) {
            if (currentLevel > 4 || currentLevel < 0) {
                if (litter >= 100) {
                    return leavePark(224);
                }
                if (toiletNeed > 1500) {
                    return leavePark(223);
                }
                if (hunger > 1000) {
                    return leavePark(222);
                }
                if (thirst > 700) {
                    return leavePark(221);
                }
            }
            return false;
        } else {
            // The last building served decides the wait. Its negative value goes in front of the
            // path as a wait counter.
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
        // Adding 128 rounds to the nearest tile, so 383 is tile 1 and 384 is tile 2.
        tileX = posX + 128 >> 8;
        tileY = posY + 128 >> 8;
        // A jump can move the unit either way in the draw order, hence backward = true.
        resortUnit(this, true);
        if (role == 0) {
            // The first pool whose rectangle holds the tile wins. Outside every pool the old zone
            // is kept.
            for (int i = 0; i < zones.length; i++) {
                if (!isInRange(tileX, zones[i].left, zones[i].right) ||
                        !isInRange(tileY, zones[i].top, zones[i].bottom)) {
                    continue;
                }
                if (zone != zones[i]) {
                    if (zone != null) {
                        zone.leave(this);
                    }
                    zone = zones[i];
                    zone.enter(this);
                }
                break;
            }
            // An unnamed animal gets a name built from string kindData field 3 + 7 and the current
            // animalCount.
            if (label == null) {
                label = new StringBuffer().append(
                        getString(kindData[(kind << 3) + kind + 3] + 7)).append(" ").append(animalCount).toString();
            }
        }
        // Amphibious units are drawn in layer 1 on water and in layer 0 on land.
        if (isAmphibious()) {
            layer = isWater(tileX, tileY) ? 1 : 0;
        }
    }


    public final int getRefund() {
        return getPrice() / 2;
    }


    public final int countTricks() {
        if (trickLevels == null) {
            return 0;
        }
        int count = 0;
        int i = 0;
        do {
            if (trickLevels[i] > 0) {
                count++;
            }
        } while (++i < 4);
        return count;
    }


    public static void drawStatBar(Graphics g, int x, int y, int i, int progress) {
        resetClip(g);
        drawSprite(g, i, x += 10, y + 20, 33);
        // The bar shows 100 minus the need, with the need capped at 100.
        drawProgress(g, x - 10, y + 2 + 20, 20, 2, 100 - Math.min(progress, 100));
    }


    public final void paintUnit(Graphics g) {
        drawn = true;
        cameraX = posX;
        cameraY = posY;
        updateView();

        int k = spriteId * 7;
        // drawX and drawY become the centre of the sprite box, which drawEffects uses.
        halfHeight = spriteRects[k + 4] / 2;
        spriteHalfWidth = spriteRects[k + 3] / 2;
        drawX = screenX - spriteRects[k + 1] + spriteHalfWidth;
        drawY = screenY - spriteRects[k + 2] + halfHeight;
        if (role != 1) {
            drawSpriteAt(g, spriteId, screenX, screenY);
        } else {
            drawSpriteAt(g, 54, screenX, screenY);
            // Visitors are drawn as sprite 54 under a bobbing 53. unitId shifts the phase so they
            // don't bob in step.
            drawSpriteAt(g, 53, screenX, screenY + bobOffsets[2 * ((elapsedTicks + unitId) % (bobOffsets.length / 2))]);
        }
        if (action == UNIT_ACT_NONE && trickIndex == 0 && frameTick >= 44 && frameTick < 50) {
            drawSpriteAt(g, (frameTick - 44) / 3 / 2, screenX, screenY);
        }

        if (layer == 0) {
            drawEffects(g);
        }
    }


    public Unit(int kind) {
        trickIndex = -1;
        this.kind = kind;
        spriteId = kindData[(this.kind << 3) + this.kind + 1];
        // Kinds whose tile mask includes the water tiles (bits 5 and 6, value 96) start in layer
        // 1.
        layer = (kindData[(this.kind << 3) + this.kind + 4] & 96) == 0 ? 0 : 1;
        animBase = kindData[(this.kind << 3) + this.kind + 5];
        action = UNIT_ACT_NONE;
        // kind 0 and below are animals, 1 is a visitor, and everything else gets role 2.
        if (kind <= 0) {
            role = 0;
            animalCount++;
            if (kindData[(this.kind << 3) + this.kind + 8] != 0) {
                trickLevels = new byte[4];
            }
        } else if (kind == 1) {
            // 从地图下方进入
            role = 1;
            visitorCount++;
            spriteId = 53;
            happiness = 50;
            tileX = entranceX;
            // Visitors appear 10 tiles below the map in the entrance column, which getTile and
            // isPassable treat as walkable. random(2) << 6 offsets the start in steps of 64 fine
            // units.
            tileY = mapHeight + 10;
            posX = (tileX << 8) + (GameCanvas.random(2) << 6);
            posY = (tileY << 8) + (GameCanvas.random(2) << 6);
        } else {
            role = 2;
        }
    }


    public final boolean isAmphibious() {
        short flags = kindData[(kind << 3) + kind + 4];
        if ((flags & 96) == 0) {
            return false;
        }
        // Needs a water bit plus at least one other tile bit.
        if ((flags & (~96)) == 0) {
            return false;
        }
        return true;
    }


    public final boolean isNone() {
        if (kind == -1) {
            return true;
        }
        return false;
    }


    public final int compareOrder(Unit b) {
        // Returns 1 when this unit must come after b in units[]. Layer-1 units come before layer-0
        // units; after that, lower tileX + tileY (further back on the isometric diagonal) comes
        // first, then lower tileX, then lower posX. paintMap walks units[] once in this order, so
        // any change here changes which units get drawn.
        int i = b.layer - layer;
        if (i != 0) return i;
        i = sign(tileX + tileY - b.tileX - b.tileY);
        if (i != 0) return i;
        i = sign(tileX - b.tileX);
        if (i != 0) return i;
        return sign(posX - b.posX);
    }


    public final void drawEffects(Graphics g) {
        // Hidden while the unit is carried (state 7) or when it was not painted this frame.
        if (this == selectedUnit && state == 7 || !drawn) return;
        // Walks the ring from the newest record, wrapping at 15, until an empty id or back at the
        // head.
        for (int i = effectHead; i != 15; i += 3) {
            if (i == 15) i = 0;
            if (effects[i] == 0) break;
            int dy = 0;
            // Young effects drop 12 px into place over 10 ticks. After age 20 they rise; at age 25
            // an effect is 18 px up.
            if (effects[i + 2] < 10)
                dy = 12 * (10 - effects[i + 2]) / 10;
            else if (effects[i + 2] > 20) {
                dy = 36 * (20 - effects[i + 2]) / 10;
            }
            drawSpriteAt(g, effects[i], drawX + effects[i + 1], drawY - 6 - halfHeight * 3 + dy);
            if (i + 3 >= 15) i = -3;
            if (i + 3 == effectHead) break;
        }
    }


    public final void tick() {
        // Any exception ends this unit's tick quietly, and the loop over units goes on.
        try {
            //特效
            if (effects[effectHead] != 0) {
                if (!(tileX == entranceX && tileY >= mapHeight - 1)) {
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
                        // dir is the ring distance from the head (0, 3, ... 12). The x offset
                        // creeps towards 4 px per slot, so older effects slide right by up to 48
                        // px.
                        int dir = i - effectHead;
                        if (dir < 0) dir += 15;
                        if (effects[i + 1] < dir * 4) effects[i + 1]++;
                    }
                } else effects = new int[15];
            }

            hunger++;
            if (role == 1) {
                // Needs grow only inside the map. Below it, the hunger added above is taken back.
                if (tileY < mapHeight) {
                    thirst++;
                    toiletNeed++;
                    // Four scores of 0-100 each, so value runs 0-400. Example: hunger 650 scores
                    // 50, halfway between 300 and 1000.
                    int value = scaleRange(hunger, 300, 1000) + scaleRange(thirst, 210, 700)
                            + scaleRange(toiletNeed, 450, 1500) + scaleRange(litter, 30, 100);
                    // Without a visit, happiness tops out at 50 (400 / 8). After visits it scales
                    // with shows watched per visit: value 400 with two shows and two visits gives
                    // 2 * 400 / 3 / 4 = 66.
                    if (visitedCount == 0) {
                        happiness = value / 2 / 4;
                    } else if (visitedCount < 3) {
                        happiness = showsWatched * value / (visitedCount + 1) / 4;
                    } else {
                        happiness = showsWatched * value / visitedCount / 4;
                    }
                    // From 70 up, shopping grows; a type 25 building serves it at 300.
                    if (happiness >= 70) {
                        shopping++;
                    }
                } else hunger--;
            }
            updateAnimation(this);
            tileX = posX + 128 >> 8;
            tileY = posY + 128 >> 8;

            if (kind == -1 && action == 0) {
                if (frameTick >= 32 && frameTick < 60) {
                    layer = 0;
                } else {
                    layer = 1;
                }
            }

            resortUnit(this, false);
            // drawn is cleared every tick and set again by paintUnit, so effects are only drawn
            // for units painted this frame.
            drawn = false;
        } catch (Exception e) {
        }
    }


    public static int scaleRange(int value, int min, int max) {
        // Gives 100 at or below min, 0 at or above max, and a straight line between. Example: 450
        // on 300..1000 gives 100 * 550 / 700 = 78.
        if (value <= min) return 100;
        else if (value >= max) return 0;
        return 100 * (max - value) / (max - min);
    }


    public final boolean isKind(int kind) {
        return this.kind == kind;
    }


    public final boolean performAction(int id) {
        // Ids from 256 up are tricks (id - 256 indexes trickData, 13 shorts each). Ids 0-3 are
        // steps, 127 acts on the building underfoot, and other values are animations from
        // animFrames.
        if (id >= 256) {
            id -= 256;
            trickIndex = id;
            // A trick needing a building (field 3) is done at that building's anchor in the pool.
            // Fields 8 and 9 offset the approach tile, and fields 10-12 are the three actions put
            // into the path's last three slots.
            if (trickData[id * 13 + 3] > 0) {
                Zone pool = getZone();
                if (pool.anchors[id * 2] > 0) {
                    pathQueue = findPath(this,
                            pool.anchors[id * 2] + trickData[id * 13 + 8],
                            pool.anchors[id * 2 + 1] + trickData[id * 13 + 9], 3, 0);

                    if (pathFound) {
                        for (int j = 0; j < 3; j++) {
                            pathQueue[pathQueue.length - 3 + j] = (byte) trickData[id * 13 + 10 + j];
                        }
                        chooseNextAction(this);
                        return true;
                    } else pathQueue = null;
                }
                return false;
            } else {
                Zone pool = getZone();
                // A trick without a building looks for a block of field 5 by field 7 water tiles
                // with no building of type 1-20. The search starts at a random cell, so repeated
                // tricks use different places. Example: in a pool 4 tiles wide, cell 9 is column
                // 1, row 2 from the top-left corner.
                int start = GameCanvas.random(pool.area);
                for (int i = 0; i < pool.area; i++) {
                    int cell = (start + i) % pool.area;
                    int x = pool.left + (cell % (pool.right - pool.left + 1));
                    int y = pool.top + (cell / (pool.right - pool.left + 1));
                    int free = 1;
                    for (int ii = 0; ii < trickData[id * 13 + 5]; ii++) {
                        for (int j = 0; j < trickData[id * 13 + 7]; j++) {
                            if (!isWater(x + ii, y + j)) {
                                free = 0;
                                break;
                            } else {
                                int type = getBuildingTypeAt(x + ii, y + j);
                                if (type != 0 && type < 21) {
                                    free = 0;
                                    break;
                                }
                            }
                        }
                    }
                    if (free != 0) {
                        pathQueue = findPath(this, x + trickData[id * 13 + 8],
                                y + trickData[id * 13 + 9], 3, 0);

                        if (pathFound) {
                            for (int j = 0; j < 3; j++) {
                                pathQueue[pathQueue.length - 3 + j] = (byte) trickData[id * 13 + 10 + j];
                            }
                            chooseNextAction(this);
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
            // Amphibious units change layer according to where the step goes. A step between land
            // and water, or on land, is drawn in layer 0; a step within water is drawn in layer 1.
            if (isAmphibious()) {
                boolean lastSea = isWater(tileX, tileY);
                if (lastSea != isWater(tileX + dirX(id), tileY + dirX(id + 1))) {
                    id += animBase;
                    layer = 0;
                } else if (lastSea) {
                    id += animBase;
                    layer = 1;
                } else {
                    id += animBase;
                    layer = 0;
                }
                // moved lets useNearbyBuildings run once after this step.
                moved = true;
            } else {
                id += animBase;
                moved = true;
            }
            // Frame data starts at index 2, after the two sprite base bytes.
            frameTick = 2;
        } else if (id == 127) {
            // 拆除所在格的建筑
            if (role == 0) {
                int x = getBuildingTypeAt(tileX, tileY);
                // Only type 21 qualifies, and only for kinds whose bit is set in the building's
                // stat 5. The building bits are cleared and the tile bits kept.
                if (x >= 21 && x < 22 && (1 << kind & getBuildingStat(x, 5)) != 0) {
                    buildingCounts[x - 21]--;
                    mapRows[tileX][tileY] &= 7;
                    hunger = 0;
                    updateCursorAction();
                }
            }
            action = UNIT_ACT_NONE;
            return false;
        } else {
            int tx, ty, dx, dy, tx2, ty2;
            tx = tx2 = 0;
            ty = dx = dy = ty2 = 0;
            id += animBase;
            // Every tile the animation passes through must be walkable. dx and dy add up fine
            // units, and >> 8 gives the tile offset from the start; e.g. two frames of dx 160 end
            // one tile further on.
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


    // Breadth-first search over the tile grid; returns the step directions towards the closest reachable tile.
    public static byte[] findPath(Unit unit, int targetX, int targetY, int extraSteps, int dirOffset) {
        // pathFound turns true only when the exact target tile is reached. Otherwise the path
        // leads to the reachable tile that is nearest the target by squared distance.
        pathFound = false;
        int bestX = unit.tileX;
        int bestY = unit.tileY;
        int bestDist = distanceSquared(targetX - bestX, targetY - bestY);
        // Holds the search depth of each visited tile, with the unit's own tile at 1. Since 0
        // means "not visited", depths wrap from 255 to 1 and never to 0.
        byte[][] steps = new byte[mapWidth][mapHeight];
        // A ring of 192 tiles. Coordinates are stored as bytes and read back with 0xff, so map
        // sides up to 255 fit.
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
            // The + binds before the &, so this is (steps + 1) & 0xff. A depth of 255 becomes 0
            // and is raised to 1, which keeps 0 free for unvisited tiles.
            int depth = 0xff & steps[x][y] + 1;
            if (depth == 0) {
                depth++;
            }
            head = wrapIndex(head, 192);
            int dir = 0;
            do {
                int nx = x + dirX(dir);
                int ny = y + dirX(dir + 1);
                if (ny < mapHeight && nx < mapWidth && ny >= 0 && nx >= 0 && steps[nx][ny] == 0 && isPassable(nx, ny, unit.kind)) {
                    steps[nx][ny] = (byte) depth;
                    int dist = distanceSquared(targetX - nx, targetY - ny);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestX = nx;
                        bestY = ny;
                    }
                    if (dist == 0) {
                        pathFound = true;
                        break;
                    }
                    // Tiles deeper than 250 are still marked and can become the best tile, but
                    // they are not expanded.
                    if (depth <= 250) {
                        queue[tail][0] = (byte) nx;
                        queue[tail][1] = (byte) ny;
                        tail = wrapIndex(tail, 192);
                    }
                }
            } while (++dir < 4);
        }
        int x = bestX;
        int y = bestY;
        // The length is the step count to the best tile plus extraSteps. The first entries are
        // directions; the last extraSteps entries start as 0 for the caller to overwrite. Example:
        // a best tile at depth 4 (three steps) with extraSteps 3 gives 6 entries, directions in
        // 0..2 and slots 3..5 free. A unit already on the best tile gets only the extraSteps
        // slots.
        byte[] path = new byte[(0xff & steps[x][y]) + extraSteps - 1];
        // Walk back from the best tile to the start, recording the direction of each step.
        while (x != unit.tileX || y != unit.tileY) {
            int depth = 0xff & steps[x][y];
            // Mirrors the forward wrap: depth 1 steps back to 255, not to 0.
            if (--depth == 0) {
                depth = 255;
            }
            // dirOffset turns which neighbour is tried first, and with it which of several equally
            // short routes is taken.
            int dir = 0;
            do {
                int nx = x + dirX(dirOffset + dir);
                int ny = y + dirX(dirOffset + dir + 1);
                if (nx >= 0 && ny >= 0 && nx < mapWidth && ny < mapHeight && (0xff & steps[nx][ny]) == depth) {
                    x = nx;
                    y = ny;
                    // The neighbour found is one step back, so the recorded direction is the
                    // reverse: (dir ^ 2) & 3 swaps 0 with 2 and 1 with 3. It goes at index depth -
                    // 1 because the start tile has depth 1.
                    path[depth - 1] = (byte) ((dir + dirOffset ^ 2) & 3);
                    break;
                }
            } while (++dir < 4);
        }
        return path;
    }


    public static void updateAnimation(Unit unit) {
        // Actions above 7 hold the unit in place. frameTick counts down as a timer, and the action
        // ends at 0.
        if (unit.action > 7) {
            unit.frameTick--;
            if (unit.frameTick > 0) {
                return;
            }
            unit.action = 0;
        }
        if (unit.action == 0 || unit.frameTick >= animFrames[unit.action].length) {
            // The trick is finished when the action that just ended equals trickData field 11 plus
            // animBase. Only units drawn this frame request track 27.
            if (unit.drawn && unit.action > 0 && unit.trickIndex >= 0 && trickData[13 * unit.trickIndex + 11] + unit.animBase == unit.action) {
                unit.trickIndex = -1;
                requestTrack(27);
            }
            chooseNextAction(unit);
            if (unit.action == 0) {
                return;
            }
            if (unit.action > 7) {
                return;
            }
            // Kind 0 is drawn in layer 1 except during actions 5 to 7.
            if (unit.isKind(0)) {
                if (unit.action != 5 && unit.action != 7 && unit.action != 6) {
                    unit.layer = 1;
                } else {
                    unit.layer = 0;
                }
            }
            if (unit.isKind(-1)) {
                if (unit.action == 0) {
                    unit.layer = 0;
                } else {
                    unit.layer = 1;
                }
            }
        }
        // animFrames[action] holds the base sprite in bytes 0-1, low byte first, then one triple
        // per frame: sprite offset, dx and dy in fine units. Visitors skip the sprite byte and
        // keep their own sprite.
        if (unit.role != 1) {
            unit.spriteId = (0xff & animFrames[unit.action][0]) + ((0xff & animFrames[unit.action][1]) << 8) + (0xff & animFrames[unit.action][unit.frameTick++]);
        } else {
            unit.frameTick++;
        }
        unit.posX += animFrames[unit.action][unit.frameTick++];
        unit.posY += animFrames[unit.action][unit.frameTick++];
    }


    public static void chooseNextAction(Unit unit) {
        if (unit.role == 1 && unit.useNearbyBuildings()) {
            return;
        }
        if (unit.pathQueue != null) {
            // Negative head entries are wait counters; others are step directions or actions.
            if (unit.pathQueue[0] < 0) {
                // A visitor waiting at the end of its path to a pool: here it either watches that
                // pool or gives it up.
                if (unit.role == 1 && unit.zone != null) {
                    Zone zone = unit.zone;
                    if (unit.watching) {
                        if (zone.dataIndex < 0) {
                            unit.watching = false;
                            unit.zone = null;
                        }
                    } else {
                        // Near enough means a squared distance of at most 5 from the visitor's
                        // tile to the nearest tile of the pool rectangle, e.g. two tiles off on
                        // one axis and one on the other.
                        if (zone.units.length != 0
                                && distanceSquared(unit.tileX - clamp(zone.left, unit.tileX, zone.right), unit.tileY - clamp(zone.top, unit.tileY, zone.bottom)) <= 5) {
                            unit.showsWatched++;
                            zone.enter();
                            unit.watching = true;
                            funds += zone.collectValue();
                            if (zone.dataIndex >= 0) {
                                unit.pushEffect(50);
                                // While a show runs, the wait is stretched to about 125 calls.
                                unit.pathQueue[0] = -125;
                            }
                        } else {
                            unit.pushEffect(49);
                            if (zone.units.length > 0) {
                                // Tries again from the pool's entry with a fresh 10-call wait. The
                                // pool is released only when that path has no steps.
                                unit.pathQueue = findPath(unit, zone.entryX, zone.entryY, 1, 0);
                                if (unit.pathQueue != null && unit.pathQueue.length > 1) {
                                    unit.pathQueue[unit.pathQueue.length - 1] = -10;
                                    unit.action = 0;
                                    return;
                                }
                                zone.release();
                            }
                            unit.zone = null;
                        }
                        // The pool is marked visited either way, so this visitor will not pick it
                        // again.
                        unit.visitedMask |= 1 << zone.id;
                        unit.visitedCount++;
                    }
                }
                // Each call counts a negative head up by one. At 0 the head is dropped and the
                // next entry runs on a later call.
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
        if (unit.role == 1) {
            // Below the map only the entrance column is walkable. Leaving visitors keep stepping
            // in direction 2 and are removed 11 tiles below the map; arriving ones step up.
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
                    unit.leavePark(0);
                }
                return;
            }
            int bestDist = 0;
            int bestIndex = 0;
            for (int i = 0; i < zones.length; i++) {
                Zone zone = zones[i];
                if ((unit.visitedMask & 1 << zone.id) == 0) {
                    int dist = distanceSquared(zone.entryX - unit.tileX, zone.entryY - unit.tileY);
                    // bestDist 0 also means "none found", and when it stays 0 the visitor leaves.
                    // An unvisited pool whose entry is the visitor's own tile also counts as none.
                    if (bestDist == 0 || bestDist > dist) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
            }
            if (bestDist <= 0) {
                unit.leavePark(0);
                return;
            }
            Zone target = zones[bestIndex];
            unit.zone = target;
            if (target.units.length > 0) {
                unit.pathQueue = findPath(unit, target.units[0].tileX, target.units[0].tileY, 1, 0);
            } else {
                unit.pathQueue = findPath(unit, target.entryX, target.entryY, 1, 0);
            }
            if (unit.pathQueue != null) {
                // The spare last slot becomes a wait of 10 calls at the pool, which brings the
                // visitor into the branch above on arrival.
                unit.pathQueue[unit.pathQueue.length - 1] = -10;
            }
            if (unit.pathQueue != null) {
                chooseNextAction(unit);
                return;
            }
            if (currentLevel < 0 || currentLevel > 4) {
                unit.showMessage(225);
            }
        } else {
            Zone zone = unit.getZone();
            // For animals, dataIndex points at the show line being run: 4 bytes of unit id, trick,
            // state and level. The animal named on that line becomes the zone's holder and
            // performs the trick.
            if (zone.dataIndex >= 0) {
                if (zone.holderId == unit.unitId) {
                    zone.refresh();
                }
                if (zone.holderId == -1 && zone.slots[zone.dataIndex] == unit.unitId) {
                    zone.holderId = unit.unitId;
                    if (unit.performAction(zone.slots[zone.dataIndex + 1] + 256)) {
                        // The line's state byte records 1 when the trick could start and 0 when it
                        // could not. commit only runs on a change.
                        if (zone.slots[zone.dataIndex + 2] != 1) {
                            zone.slots[zone.dataIndex + 2] = 1;
                            zone.commit();
                        }
                        return;
                    }
                    if (zone.slots[zone.dataIndex + 2] != 0) {
                        zone.slots[zone.dataIndex + 2] = 0;
                        zone.commit();
                    }
                }
            }
        }
        // A trick that was trained to full marks is performed once, when no show line is active in
        // the pool.
        if (unit.nextTrick >= 0 && unit.zone.dataIndex == -1 && unit.performAction(unit.nextTrick + 256)) {
            unit.nextTrick = -1;
            return;
        }
        if (unit.action != 0) {
            // Otherwise the unit wanders. Kind 0 sometimes steps in direction 0. Otherwise the
            // current direction is kept 80% of the time, then one turn is tried, then the other.
            if (unit.isKind(0) && GameCanvas.random(100) < 20 && unit.performAction(0)) {
                return;
            }
            int dir = unit.action - unit.animBase;
            // For amphibious units, action - animBase values up to 15 still count as a walk; & 3
            // takes the direction from them.
            if (dir >= 0 && (dir < 4 || dir < 16 && unit.isAmphibious())) {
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
        // A random start, then all four directions in turn. dirX only reads the low two bits of
        // start.
        int start = GameCanvas.random(128);
        int tries = 0;
        do {
            if (isPassable(unit.tileX + dirX(start), unit.tileY + dirX(start + 1), unit.kind) && unit.performAction(start & 3)) {
                return;
            }
            tries++;
            start++;
        } while (tries < 4);
        // Boxed in: the unit stands still on a walkable tile. A visitor on an unwalkable tile is
        // removed.
        if (isPassable(unit.tileX, unit.tileY, unit.kind)) {
            unit.action = 0;
            if (unit.isAmphibious()) {
                unit.layer = isWater(unit.tileX, unit.tileY) ? 1 : 0;
                return;
            }
        } else if (unit.role == 1) {
            removeUnit(unit);
        }
    }


    public static void initTables() {
        stateHints = new int[12];
        // Maps a game state to its hint string; 0 means no hint.
        stateHints[1] = 89;
        stateHints[2] = 68;
        stateHints[3] = 67;
        stateHints[4] = 59;
        stateHints[5] = 59;
        stateHints[7] = 74;
        stateHints[8] = 66;
        stateHints[9] = 60;
        stateHints[10] = 63;
        stateHints[11] = 61;
        bobOffsets = new byte[14];
        // The offsets at even indices run 0, 0, 1, 1, 0, 0, -1.
        bobOffsets[4] = 1;
        bobOffsets[6] = 1;
        bobOffsets[12] = -1;
        loadTables();
        defenseTable = null;
commandIds = bonusValues = null;
        levelRowsA = null;
    }


    // Clip stack: clipStack holds saved clip rectangles, clipDepth is the stack depth.
    public static void applyClip(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
        // Intersects with the clip saved by the last push, so a push must come first.
        int[] r = clipStack[clipDepth - 1];
        g.setClip(r[0], r[1], r[2], r[3]);
        g.clipRect(x, y, w, h);
    }


    public static void pushClip(javax.microedition.lcdui.Graphics g) {
        // clipStack holds 5 entries (see reset), and each push needs a matching pop.
        int[] r = clipStack[clipDepth++];
        r[0] = g.getClipX();
        r[1] = g.getClipY();
        r[2] = g.getClipWidth();
        r[3] = g.getClipHeight();
    }


    public static void applyTopClip(javax.microedition.lcdui.Graphics g) {
        int[] r = clipStack[clipDepth - 1];
        g.setClip(r[0], r[1], r[2], r[3]);
    }


    public static void popClip(javax.microedition.lcdui.Graphics g) {
        applyTopClip(g);
        --clipDepth;
    }


    public static void drawButton(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h, int pct) {
        resetClip(g);
        int fillW = (w - 4) * pct / 100 + 1;
        // Drawn twice: once offset by 1 px in the dark shadow colour, then in place with the bar
        // colour. Example: w 60 at 50% fills 29 px.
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
        // At least 1 px of fill, so an empty bar still shows.
        int fillW = clamp(1, w * pct / 100, w);
        resetClip(g);
        g.setColor(0);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        setBarColor(g, pct);
        g.fillRect(x, y, fillW, h);
    }


    public static byte[][] loadResourceBlocks(int idx) {
        InputStream res = null;
        try {
            res = GameCanvas.midlet.getClass().getResourceAsStream("/" + idx);
            // Counts and block sizes here are 2-byte little-endian (see
            // readUnsignedShort(InputStream)), unlike the big-endian values read from byte arrays.
            int count = readUnsignedShort(res);
            byte[][] out = new byte[count][];
            for (int i = 0; i < count; ++i) {
                int sz = readUnsignedShort(res);
                out[i] = new byte[sz];
                for (int j = 0; j < sz; ++j) out[i][j] = (byte) res.read();
            }
            return out;
        } catch (Exception ex) {
            // Any failure gives null. The finally block also runs on failure, and closing a null
            // stream is caught there.
            return null;
        } finally {
            try { res.close(); } catch (Exception ex) {}
        }
    }


    public static int drawScrollbar(javax.microedition.lcdui.Graphics g, int x, int y, int h, int pos, int total) {
        // Returns the width taken: 0 when everything fits, else 4.
        if (total <= h) return 0;
        x -= 3;
        g.setClip(x, y, 3, h);
        // The thumb length is proportional: h 100 and total 250 give 40 px.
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
        // The tables follow one another, each a big-endian count followed by its values. The read
        // order here must match resource 0, starting at tablePos.
        tableBytes = loadResource(0);
        trickData = readShortArray();
        kindData = readShortArray();
        jumpPath = readIntArray();
        ballPath = readIntArray();
        ringPath = readIntArray();
        wavePath = readIntArray();
        buildingData = readShortArray();
        messageIcons = readShortArray();
        levelFunds = readIntArray();
        tableBytes = null;
    }


    public static int[] readIntArray() {
        int n = readUnsignedShort(tableBytes, tablePos);
        tablePos += 2;
        int[] a = new int[n];
        for (int i = 0; i < n; ++i) {
            a[i] = (tableBytes[tablePos] & 255) << 24 | (tableBytes[tablePos + 1] & 255) << 16 | (tableBytes[tablePos + 2] & 255) << 8 | tableBytes[tablePos + 3] & 255;
            tablePos += 4;
        }
        return a;
    }


    public static short[] readShortArray() {
        int n = readUnsignedShort(tableBytes, tablePos);
        tablePos += 2;
        short[] a = new short[n];
        for (int i = 0; i < n; ++i) {
            a[i] = (short) readUnsignedShort(tableBytes, tablePos);
            tablePos += 2;
        }
        return a;
    }


    public static void closeStore(javax.microedition.rms.RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignore) {
            }
            // A short pause follows the close. Errors are ignored.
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


    public static void growCaptureBuffer(int minLen) {
        // Grows by 100 bytes once the buffer would be full. Each write adds at most 2 bytes.
        if (captureBuffer.length > minLen) {
            return;
        }
        byte[] tmp = new byte[captureBuffer.length + 100];
        System.arraycopy(captureBuffer, 0, tmp, 0, captureBuffer.length);
        captureBuffer = tmp;
    }


    public static void writeShort(int v) {
        growCaptureBuffer(captureLength + 2);
        captureBuffer[captureLength++] = (byte) (v >> 8);
        captureBuffer[captureLength++] = (byte) v;
    }


    public static void writeByte(int v) {
        growCaptureBuffer(captureLength + 1);
        captureBuffer[captureLength++] = (byte) v;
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
        // 19 px when a panel text is set or the game screen is up, else 0.
        return panelText != null || GameCanvas.state == 4 ? 19 : 0;
    }


    public static void drawTopPanel(javax.microedition.lcdui.Graphics g) {
        if (panelText == null && GameCanvas.state != 4) {
            return;
        }
        panelHeight = getPanelHeight();
        resetClip(g);
        fillColorRect(g, 0, 0, GameCanvas.screenWidth, panelHeight, 6471653, 4877757, 1,null);
        g.setColor(15658683);
        g.fillRect(0, panelHeight, GameCanvas.screenWidth, 1);
        if (panelText != null) {
            drawPanelText(g);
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
        if (panelText != msg) {
            panelText = msg;
            GameCanvas.requestRepaint();
        }
    }


    public static void drawPanelText(javax.microedition.lcdui.Graphics g) {
        int w = GameCanvas.screenWidth;
        GameCanvas.drawText(g, panelText, 0, GameCanvas.hudInset, (19 - AppCore.smallFont.getHeight()) / 2, w, true);
    }


    public static void drawScoreHud(javax.microedition.lcdui.Graphics g) {
        int dy = (getPanelHeight() + 1 - AppCore.font.getHeight()) / 2;
        drawSpriteAt(g, 44, 7, panelHeight / 2);
        resetClip(g);
        g.setColor(16777215);
        // A day is 512 ticks, so tick 1100 falls on day 3.
        String day = "" + (1 + (elapsedTicks >> 9));
        AppCore.font.drawString(g, day, 15, dy, 20);
        int dayEnd = 15 + 2 + AppCore.font.stringWidth(day);
        drawStripes(g, dayEnd, 0, panelHeight, 15658683);
        String fundsText = currentLevel >= 0 ? formatMoney(Math.max(shownFunds, 0)) : getString(180);
        int fundsWidth = AppCore.font.stringWidth(fundsText);
        int fundsSection = 2 + 11 + fundsWidth + 2;
        boolean showFundsIcon = true;
        // When the money no longer fits within hudInset, the coin icon is left out.
        if (currentLevel >= 0 && fundsSection > GameCanvas.hudInset) {
            fundsSection = 2 + fundsWidth + 2;
            showFundsIcon = false;
        }
        int stripeX = GameCanvas.screenWidth - fundsSection;
        int fundsX = stripeX;
        drawStripes(g, fundsX, 0, panelHeight, 15658683);
        fundsX += 2;
        if (showFundsIcon) {
            drawSpriteAt(g, 45, fundsX + 4, panelHeight / 2);
            resetClip(g);
            fundsX += 11;
        }
        int colorDelta = 0;
        // Changing funds show in red while falling and green while rising, moved by 1 px.
        if (shownFunds != funds && currentLevel >= 0) {
            if (shownFunds > funds) {
                g.setColor(16744576);
                ++colorDelta;
            } else {
                g.setColor(8454016);
                --colorDelta;
            }
        } else {
            g.setColor(16777215);
        }
        AppCore.font.drawString(g, fundsText, fundsX, dy + colorDelta, 20);
        drawStatusBar(g, dayEnd + 2, (panelHeight - 12) / 2, stripeX - dayEnd - 4, rating);
    }


    public static int readUnsignedShort(InputStream is) throws Exception {
        // Low byte first.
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
        // Tries the whole string first, then shorter prefixes followed by "...". Returns "???"
        // when not even one character and the dots fit.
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
    public static int drawCost(Graphics g, int cost, int x, int y, int entry) {
        // With g null nothing is drawn and only the width is measured.
        int inset = 0;
        String costStr = formatMoney(cost);
        if (entry >= 0) {
            if (g != null) {
                pushClip(g);
                drawSprite(g, entry, x, y + 7, 6);
                popClip(g);
            }
            inset = 2 + (spriteRects[entry * 7 + 3] & 0xFF);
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
        InputStream is = null;
        try {
            is = GameCanvas.midlet.getClass().getResourceAsStream("/" + resource);
            byte[] buf = new byte[500];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            return os.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try { is.close(); } catch (Exception e) {}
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
        int lastPunct = 0;
        int lineWidth = 0;
        int pos = 0;  // current read position
        int lineStart = 0;
        int lastBreak  = 1;

        if (chars.length > 150) GameCanvas.collectGarbage();

        int lineCount = 0;
        int maxLineWidth = 0;
        while (pos < chars.length) {
            lineStart = pos;   // line start
            lineWidth = 0;
            lastBreak  = -1;             // last space or newline
            lastPunct = -1;                    // last punctuation mark
            // A line breaks at its last space or newline, else just after its last '.', '-', '\'
            // or '/', else mid-word. With maxWidth 0 or less no widths are measured and only
            // newlines break.
            while (lineWidth <= maxWidth) {
                if (maxWidth > 0)
                    lineWidth += (font != null) ? font.charWidth(chars[pos]) : 0;

                if (chars[pos] == 32) {
                    lastBreak = pos;
                } else if (".-\\/".indexOf(chars[pos]) >= 0) {
                    lastPunct = pos;
                } else if (chars[pos] == 10) {
                    lastBreak = pos;
                    break;
                }
                if (lineWidth > maxWidth) break;
                ++pos;
                if (pos >= chars.length) {
                    lastBreak = pos;
                    break;
                }
            }
            int len = (lastBreak >= 0)
                        ? lastBreak  - lineStart
                        : (lastPunct  >= 0) ? lastPunct - lineStart + 1
                        : pos - lineStart;
            String line = (len != 0) ? String.valueOf(chars, lineStart, len) : "";
            lines.addElement(line);
            if (maxWidth > 0) {
                int lw = (font != null) ? font.stringWidth(line) : 0;
                maxLineWidth = Math.max(maxLineWidth, lw);
            }
            // The next line starts after the text taken, plus one for a space or newline break.
            pos = lineStart + line.length();
            ++lineCount;
            if (lastBreak  >= 0) ++pos;
            if (font != null) {
                // skip leading spaces on wrap
                while (pos < chars.length && chars[pos] == 32) ++pos;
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
        // True when pos lies between the bounds, inclusive, in either order; isInRange(5, 7, 3) is
        // true. This lets an area be given by a corner and a signed offset.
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
        // The width is rounded up to even. The usable area then loses one pixel on each side for
        // the border.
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
        // With dy taken as dirX(dir + 1), directions 0 to 3 step by (0,-1), (-1,0), (0,+1) and
        // (+1,0). Direction 2 leads down towards the entrance column below the map. Only the low
        // two bits of dir count, so dir 5 acts as 1.
        return (dir & 1) * ((dir & 2) - 1);
    }


    public static void drawFrame(Graphics g, int x, int y, int w, int h, int ref) {
        // Pairs of fill and border colour; the low two bits of ref pick the pair.
        if (frameColors == null) {
            frameColors = new int[] {
                0x4F669F, 0x909A89, 0x538BCC, 0x798173, 0x4A6DBD, 0x798173, 0x4F669F, 0xE4E4A6
            };
        }

        // The low two bits of ref pick the colour pair; 641 gives pair 1 and 680 gives pair 0.
        int ci = (ref & 3) << 1;
        resetClip(g);

        g.setColor(frameColors[ci]);
        g.fillRect(x, y, w, h);
        g.setColor(frameColors[ci + 1]);
        g.drawRect(x, y, w - 1, h - 1);
    }


    public static int showMessage(String title, String msg, int flags, int track, int timeout, int textColor, int iconSlot) {
        requestTrack(track);
        messageTone = textColor;
        messageActive = true;
        setMessage(title, msg, flags, timeout, iconSlot);
        // Pending events are dropped, so a key pressed before the box opened cannot close it.
        if (eventQueue != null) {
            eventHead = 0;
            eventTail = 0;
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
        messageSoftkeys = flags;
        // The title width is capped at 126 px. The text area is 90% of the screen width (or the
        // title width) minus 9 px of margins and the icon width.
        titleWidth = (short)Math.min(AppCore.titleFont.stringWidth(title) + 4, 126);
        int maxTextArea = Math.max(GameCanvas.screenWidth * 90 / 100, titleWidth) - 3 - 6;
        dialogTitle = title;
        if (iconSlot >= 0) {
            iconIndex = messageIcons[iconSlot];
            iconWidth = 6 + (spriteRects[iconIndex * 7 + 3] & 0xFF);
            iconHeight = spriteRects[iconIndex * 7 + 4] & 0xFF;
            maxTextArea -= iconWidth;
        }
        short[] outSize = new short[2];
        messageLines = wrapText(msg, AppCore.textFont, maxTextArea, outSize);
        messageWidth = Math.max(outSize[0] + iconWidth + 3, titleWidth - 3 - 6);
        textHeight  = outSize[1];
        messageHeight = Math.max(iconHeight, textHeight);
        // The timeout is in milliseconds. A messageDeadline of -1 keeps the box open until a key
        // closes it.
        if (timeout > 0) {
            messageDeadline = System.currentTimeMillis() + timeout;
        } else {
            messageDeadline = -1L;
        }
        resetMessage();
        GameCanvas.setInputMode(1);
    }


    // Shortcuts with the default flags
    public static void showNotice(String title, String msg, int iconSlot) {
        showMessage(title, msg, 1, 25, -1, -1, iconSlot);
    }


    public static void showNotice(String title, String msg, int iconSlot, int track) {
        showMessage(title, msg, 1, track, -1, -1, iconSlot);
    }


    public static boolean isShowing() {
        return messageLines != null;
    }


    public static void resetMessage() {
        updateSoftkeys(messageSoftkeys);
    }


    // Closes the message and stores the given result
    public static boolean dismissMessage(int dismissAction) {
        if (messageLines == null || !messageActive) return false;
        dismissResult = dismissAction;
        messageLines = null;
        messageActive = false;
        if (eventQueue != null) {
            eventHead = 0;
            eventTail = 0;
        }
        GameCanvas.requestRepaint();
        return true;
    }


    // Per-frame tick: auto-dismiss if timed out
    public static void updateMessageTimeout() {
        if (messageLines == null || !messageActive) return;
        if (messageDeadline == -1L) return;
        if (System.currentTimeMillis() > messageDeadline) {
            dismissMessage(0);
        }
    }


    public static boolean confirm(String title, String msg) {
        // Flags 96 offer actions 5 and 6; only 5 counts as yes.
        return showMessage(title, msg,  96, 25, -1, -1, 2) == 5;
    }


    public static void showError(String title, String msg) {
        showMessage(title, msg, 1, 25, -1, -1, 1);
    }


    // Handle scroll input while message is shown — returns true if consumed
    public static boolean scrollMessage(int key) {
        if (messageLines == null || !messageActive) return false;
        scrollMessageLines();
        return true;
    }


    // Draws the open message box: frame, scrollbar, optional icon, text lines and title
    public static void drawMessage(Graphics g) {
        if (messageLines == null) return;

        int titleH = (dialogTitle != null) ? AppCore.titleFont.getHeight() + 4 : 0;

        visibleHeight = Math.min(GameCanvas.contentHeight - 6 - (titleH + 6), messageHeight);
        int popupH    = visibleHeight + titleH + 6;

        int popupY    = GameCanvas.contentTop + (GameCanvas.contentHeight - popupH) / 2;
        // The width is rounded up to even, plus 2 px when a scrollbar is needed.
        int popupWidth = (messageWidth + 6 + 1) & 0xFFFFFFFE;
        if (visibleHeight < messageHeight) popupWidth += 2;

        int popupX    = (GameCanvas.screenWidth - popupWidth) / 2;

        int lineH = AppCore.textFont.getHeight();
        if (dialogTitle != null) {
            // The title box sits above the text frame, overlapping it by one pixel.
            popupY += titleH - 1;
            popupH -= titleH;
        }

        resetClip(g);
        drawFrame(g, popupX, popupY, popupWidth, popupH, 641);

        resetClip(g);
        drawScrollbar(g, popupX + popupWidth - 3, popupY + 3, visibleHeight, messageScroll, messageHeight);
        // The scroll is clamped here rather than where keys change it, so it always stays within
        // the text.
        messageScroll = clamp(0, messageScroll, messageHeight - visibleHeight);

        int textX = popupX + 3;
        int textY = popupY + 3;
        g.setClip(popupX + 3, popupY + 3, messageWidth, visibleHeight);

        if (iconIndex != 0) {
            drawSprite(g, iconIndex, textX, textY, 20);
            textX += iconWidth;
            g.setClip(popupX + 3, popupY + 3, messageWidth, visibleHeight);
            drawStripes(g, textX - 3, textY - messageScroll, messageHeight, 0xFFFFFF);
        }

        if (messageTone == -1) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xFF8080);
        }

        // centre short text next to a taller icon
        if (textHeight < iconHeight) textY += (iconHeight - textHeight) / 2;

        g.setClip(popupX + 3, popupY + 3, messageWidth, visibleHeight);
        for (int i = 0; i < messageLines.length; i++) {
            AppCore.textFont.drawString(g, messageLines[i], textX, textY - messageScroll, 20);
            textY += lineH;
        }

        if (dialogTitle != null) {
            drawTitledBox(g, popupX, popupY - (titleH - 1), popupWidth, titleH, dialogTitle);
        }
    }


    // Scrolls the message by a line or a page depending on the key
    public static boolean scrollMessageLines() {
        if (messageLines == null || !messageActive) return false;
        
        if (GameCanvas.keyState == 4) messageScroll -= AppCore.textFont.getHeight();
        if (GameCanvas.keyState == 8) messageScroll += AppCore.textFont.getHeight();
        if (GameCanvas.keyState == 1) messageScroll -= visibleHeight;
        if (GameCanvas.keyState == 2) messageScroll += visibleHeight;
        return true;
    }


    public static void showInfo(String title, String msg) {
        showMessage(title, msg, 1, 25, -1, -1, 0);
    }


    public static int scaleValue(int val) {
        // With settings flag 2 set, values stay as listed; with it clear they are doubled. Menu
        // items 97 and 98 switch the flag.
        if (isFlagSet(2)) {
            return val;
        } else {
            return val * 2;
        }
    }


    // Breadth-first search from the selected tile towards the cursor; marks the path found in pathMarks.
    public static void findFootpath() {
        pathMarks = null;

        byte[][] dist = new byte[mapWidth][mapHeight];
        // A ring of two bytes per tile, with room for an eighth of the map at a time.
        byte[] tileQueue = new byte[mapWidth * mapHeight / 8 * 2];
        int startX = areaX;
        int startY = areaY;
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
            // Stops at depth 254, so no depth reaches 255.
            if (nextDist == 0xFF) break;

            for (int dir = 0; dir < 4; ++dir) {
                int nx   = tx + dirX(dir);
                int ny   = ty + dirX(dir + 1);
                if (ny < mapHeight && nx < mapWidth && ny >= 0 && nx >= 0) {
                    if (dist[nx][ny] == 0) {
                        // -2 marks a tile as seen before the checks, so a blocked tile is not
                        // examined again.
                        dist[nx][ny] = (byte)-2;

                        if (isPoolAt(nx, ny)) continue;
                        int buildingType = getBuildingTypeAt(nx, ny);
                        if (buildingType != 0) {
                            findBuildingTiles(buildingType);
                            // A building blocks the path unless its allowed tiles include
                            // currentType, the tile kind being laid (1) or restored (0).
                            if ((allowedTiles & (1 << currentType)) == 0) continue;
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

        pathMarks = new byte[mapWidth][mapHeight];

        int px = bestX;
        int py = bestY;
        // Both ends of the path get marked.
        pathMarks[px][py] = 1;

        // walk back along decreasing distances to the start tile
        while (px != areaX || py != areaY) {
            int d = 0xFF & dist[px][py];
            if (--d == 0) d = 0xFF;
            for (int dir = 0; dir < 4; ++dir) {
                int nx = px + dirX(dir), ny = py + dirX(dir+1);
                if (nx < 0 || ny < 0 || nx >= mapWidth || ny >= mapHeight) continue;
                if (dist[nx][ny] != d) continue;
                px = nx;
                py = ny;
                pathMarks[px][py] = 1;
                break;
            }
        }
    }


    // Works out which action applies to the tile under the cursor in the current state
    public static void updateCursorAction() {
        errorMessage    = 184;
        // Each bit set below offers the soft-key action of the same number: 0x8000 action 15 (set
        // tile 0), 0x4000 action 14 (set tile 1), 0x0001 action 0, 0x0200 action 9, 0x0400 action
        // 10 and 0x2000 action 13.
        cursorActions = 0x0;
        if (state == 4 || state == 5) {
            checkPoolArea();
        } else if (state == 9) {
            // With no start tile yet, a footpath tile outside a pool offers removal (currentType
            // 0). Elsewhere laying is offered (currentType 1).
            if (areaX < 0) {
                if (getTile(cursorTileX, cursorTileY) == 1) {
                    if (!isPoolAt(cursorTileX, cursorTileY)) {
                        cursorActions = 0x8000;
                        currentType = 0;
                    }
                } else if (canPlaceAtCursor()) {
                    cursorActions = 0x4000;
                    currentType = 1;
                }
            } else if (areaX == cursorTileX && areaY == cursorTileY) {
                cursorActions = 0x0001;
                pathMarks = null;
            } else {
                findFootpath();
                if (canPlaceAtCursor()) {
                    cursorActions = currentType == 1 ? 0x4000 : 0x8000;
                }
            }
        } else if (state == 1) {
            // With the cursor back on the building's old place, action 10 (sell) is offered; any
            // buildable tile offers 9.
            if (cursorTileX == areaX && cursorTileY == areaY) {
                cursorActions = 0x0400;
            } else if (canBuildHere()) {
                cursorActions = 0x0200;
            }
        } else if (state == 0) {
            // Idle — check for building under cursor
            if (getBuildingTypeAt(cursorTileX, cursorTileY) != 0) {
                helpText = getTypeName(getBuildingTypeAt(cursorTileX, cursorTileY));
                cursorActions = 0x2000;
            }
        } else if (state == 7 || state == 8) {
            if (isPassable(cursorTileX, cursorTileY, currentType)) {
                cursorActions = 0x0200;
            }
            if (state == 8 && !isPoolAt(cursorTileX, cursorTileY)) {
                // A new animal belongs to the pool it is set in
                cursorActions = 0;
            }
        }
        
        GameCanvas.requestRepaint();
    }


    public static void endPlacing() {
        // areaX of 0 or more means an existing building is being moved, and cancelling puts it
        // back where it came from.
        if (state == 1 && areaX >= 0) {
            setBuildingTypeAt(areaX, areaY, currentType);
        }
        state = 0;
        updateCursorAction();
    }


    // Selects an entry of kindData; when its cost exceeds the funds, an info message is shown instead.
    // Returns true if the selection stands.
    public static boolean buyAnimal(int idx) {
        state = 8;
        currentType = idx;
        short cost = kindData[idx * 9 + 2];
        if (cost > funds) {
            // Fills string 182 with ^1 the name, ^2 the cost and ^3 the funds.
            appendWord(getString(kindData[idx * 9 + 3]));
            appendMoney(cost);
            appendMoney(funds);
            showInfo(getString(21), expandString(182));
            state = 0;
        }
        updateCursorAction();
        return state == 8;
    }


    // ===== Game loop =====

    public static void runGameLoop() {
        if (fastForward) {
            // Fast forward runs six ticks per call. Otherwise stepsLeft stays at or below 0 and
            // one tick runs.
            stepsLeft = 5;
        }
        while (true) {
            if (GameCanvas.isTimeUp()) {
                return;
            }
            if (lastState != state) {
                lastState = state;
                updateCursorAction();
            }
            elapsedTicks++;
            // Attraction is reworked every 66 ticks and upkeep charged every 512 ticks (one day).
            if (elapsedTicks % 66 == 1) {
                computeAttraction();
            }
            if ((elapsedTicks & 0x1ff) == 0) {
                applyUpkeep();
            }
            if (currentLevel == -1) {
                funds = 20000;
            } else {
                checkGoal();
            }
            // elapsedTicks 0 here means the level ended this tick, through the goal or bankruptcy.
            // The running save is deleted and the menu opens at the level list.
            if (elapsedTicks == 0 || quitRequested) {
                break;
            }

            // Camera scrolling with smoothing
            cameraX = cursorPx;
            cameraY = cursorPy;
            updateView();
            // The map view's centre is at (64, 72). After 200 ms without a direction key the view
            // eases halfway towards the cursor each tick; otherwise it keeps the cursor inside x
            // 32..96 and y 67..77.
            if (System.currentTimeMillis() - lastFrameMillis > 200L && (GameCanvas.keyState & 0xf) == 0) {
                // No recent input: move the view halfway towards the cursor each step
                viewTargetX = viewTileX + (screenX - 64);
                viewTargetY = viewTileY + (screenY - 72);
                if (viewTileX != viewTargetX) {
                    int delta = (viewTargetX - viewTileX) / 2;
                    viewTileX = delta != 0 ? viewTileX + delta : viewTargetX;
                }
                if (viewTileY != viewTargetY) {
                    int delta = (viewTargetY - viewTileY) / 2;
                    viewTileY = delta != 0 ? viewTileY + delta : viewTargetY;
                }
            } else {
                // Keep the cursor inside the scroll margins
                if (screenX < 32) {
                    viewTileX += screenX - 32;
                    viewTargetX = viewTileX;
                    updateView();
                }
                if (screenX > 96) {
                    viewTileX += screenX - 96;
                    viewTargetX = viewTileX;
                    updateView();
                }
                if (screenY < 67) {
                    viewTileY += screenY - 67;
                    viewTargetY = viewTileY;
                    updateView();
                }
                if (screenY > 77) {
                    viewTileY += screenY - 77;
                    viewTargetY = viewTileY;
                    updateView();
                }
            }

            // Tick all active units
            int index = 0;
            // Stops at the first null, since units[] is packed.
            while (units[index] != null) {
                if (state != 7 || units[index] != selectedUnit) {
                    units[index].tick();
                }
                if (++index >= 300) {
                    break;
                }
            }

            // Follow units camera (state 11)
            if (state == 11) {
                if (followedVisitor == null) {
                    int i = 0;
                    do {
                        Unit candidate = units[i];
                        // Picks a unit on the entrance tile whose action is not 2. Without one,
                        // the cursor waits on the entrance.
                        if (candidate != null && candidate.tileY == mapHeight - 1 && candidate.tileX == entranceX
                                && candidate.action != 2) {
                            followedVisitor = candidate;
                            break;
                        }
                    } while (++i < 300);
                    if (followedVisitor == null) {
                        cursorTileX = entranceX;
                        cursorPx = cursorTileX << 8;
                        cursorTileY = mapHeight - 1;
                        cursorPy = cursorTileY << 8;
                    }
                } else if (followedVisitor.tileY >= mapHeight) {
                    followedVisitor = null;
                } else {
                    Unit followed = followedVisitor;
                    cursorPx = followed.posX;
                    cursorTileX = cursorPx + 128 >> 8;
                    cursorPy = followed.posY;
                    cursorTileY = cursorPy + 128 >> 8;
                }
            }
            if (state == 6) {
                cursorPx = selectedUnit.posX;
                cursorTileX = cursorPx + 128 >> 8;
                cursorPy = selectedUnit.posY;
                cursorTileY = cursorPy + 128 >> 8;
            }
            if (stepsLeft-- <= 0) {
                // After 300 ms without input, the idle hook refreshes the soft keys and hints.
                if (busyCount == 0 && !isBusy() && System.currentTimeMillis() - GameCanvas.lastActionTime > 300L) {
                    onIdle();
                }
                return;
            }
        }
        deleteStore("game_comp");
        GameCanvas.delay(50);
        selectGroup(50, true);
        selectItemInGroup(openLevel);
        GameCanvas.setState(3);
        requestTrack(24);
    }


    /**
     * Switch the followed visitor to the next (or previous) visitor.
     */
    public static void followNextVisitor(int direction) {
        if (state == 11 && followedVisitor != null) {
            Unit best = followedVisitor;
            int bestGap = 0;
            int i = 0;
            do {
                Unit candidate = units[i];
                if (candidate != null && candidate != followedVisitor && candidate.tileY < mapHeight && candidate.role == 1) {
                    // Ids are compared modulo 300. With direction 1, from id 5 the visitor with id
                    // 7 (gap 2) beats id 3 (gap 298).
                    int gap = direction * (candidate.unitId - followedVisitor.unitId + 300) % 300;
                    if (bestGap == 0 || gap < bestGap) {
                        bestGap = gap;
                        best = candidate;
                    }
                }
            } while (++i < 300);
            followedVisitor = best;
            return;
        }
        followNearestVisitor();
    }


    /**
     * Clear saved game data and return to the menu.
     */
    public static void resetGame() {
        deleteStore("game_free");
        deleteStore("game_comp");
        // 7 is the first level; formatLevel shows it as 1.
        openLevel = 7;
        saveSettings();
    }


    /**
     * Find the table entry with the given id and store its value.
     */
    public static void findBuildingTiles(int id) {
        for (int i = 0; i < buildingData.length; i += 7) {
            if (buildingData[i + 1] == id) {
                allowedTiles = buildingData[i + 4];
                return;
            }
        }
        allowedTiles = 0;
    }


    // ===== View update =====

    public static void updateView() {
        // An isometric projection from fine units (256 per tile). One tile along x moves 16 px
        // right and 8 px down; one tile along y moves 16 px left and 8 px down. Example: tile
        // (3,1), fine (768,256), gives x 32 and y 32 before the view offset.
        screenX = (cameraX - cameraY >> 4) - viewTileX;
        screenY = (cameraX + cameraY >> 5) - viewTileY;
    }


    // ===== Map rendering =====

    public static void paintMap(Graphics graphics) {
        int margin = 0;
        int right = 128;
        int viewX = margin + viewTileX;
        int viewY = 3 + viewTileY;
        // The corner of the view in fine units (256 per tile), rounded down to a whole tile. This
        // is the inverse of updateView for the top-left screen point.
        int startFineX = ~0xff & (viewX << 3) + (viewY << 4);
        int startFineY = ~0xff & (viewY << 4) - (viewX << 3);
        int startScreenX = (startFineX - startFineY >> 4) - viewTileX;
        int startScreenY = (startFineX + startFineY >> 5) - viewTileY;
        int startTileX = startFineX >> 8;
        int startTileY = startFineY >> 8;
        int unitIndex = 0;
        int tooltipX = 0;
        int tooltipY = 0;
        if (graphics != null) {
            graphics.setColor(6128795);
            graphics.fillRect(margin, 35, right - margin, 74);
        }
        // Passes: 3=cursor height marker, 2=walls, 1=floor, 0=foreground and units
        int pass = 3;
        do {
            if (pass != 3) {
                int rowY = startScreenY;
                int row = 0;
                while (true) {
                    // Diamonds are 32 px wide and rows lie 8 px apart. Odd rows move left by half
                    // a diamond so the rows interlock.
                    int cellX = startScreenX - (row & 1) * 32 / 2;
                    int mapX = startTileX + (row >> 1);
                    int mapY = startTileY + (row + 1 >> 1);
                    // Passes 0 and 1 start at row 3. Walls (pass 2) are drawn from row 0.
                    if (pass >= 2 || row > 2) {
                        while (true) {
                            if (pass == 0) {
                                // Foreground edges
                                if (isPoolAt(mapX, mapY) != isPoolAt(mapX, mapY - 1)) {
                                    drawSpriteAt(graphics, 38, cellX, rowY);
                                }
                                if (isPoolAt(mapX, mapY) != isPoolAt(mapX - 1, mapY)) {
                                    drawSpriteAt(graphics, 37, cellX, rowY);
                                }
                                if ((mapX == 0 || mapX == mapWidth) && mapY >= 0 && mapY < mapHeight) {
                                    drawSpriteAt(graphics, 37, cellX, rowY);
                                }
                                // The bottom border stays open at the entrance column, where
                                // visitors walk in.
                                if ((mapY == mapHeight || mapY == 0) && mapX >= 0 && mapX < mapWidth
                                        && (mapY != mapHeight || mapX != entranceX)) {
                                    drawSpriteAt(graphics, 38, cellX, rowY);
                                }

                                // Buildings, 28 and 27 bob up and down
                                int building = getBuildingTypeAt(mapX, mapY);
                                if (building != 0) {
                                    if (building != 0 && building != 28 && building != 27) {
                                        drawSpriteAt(graphics, building, cellX, rowY);
                                    } else {
                                        // The phase comes from elapsedTicks, so all buildings of
                                        // these two types bob together. The offsets at even
                                        // indices of bobOffsets run 0, 0, 1, 1, 0, 0, -1.
                                        int bob = 2 * (elapsedTicks % (bobOffsets.length / 2));
                                        drawSpriteAt(graphics, building, cellX, rowY + bobOffsets[bob]);
                                    }
                                    // Tooltip position
                                    if (helpText != null && mapX == cursorTileX && mapY == cursorTileY) {
                                        tooltipX = cellX;
                                        tooltipY = rowY + 5;
                                    }
                                }

                                // Units on this tile, in depth order
                                while (unitIndex < 300) {
                                    Unit u = units[unitIndex];
                                    if (u == null) {
                                        break;
                                    }
                                    if (u.layer == 1) {
                                        unitIndex++;
                                        continue;
                                    }
                                    if (state == 7 && u == selectedUnit) {
                                        unitIndex++;
                                        continue;
                                    }
                                    if (u.tileX == mapX && u.tileY == mapY) {
                                        u.paintUnit(graphics);
                                        unitIndex++;
                                        if (u.action == 5 && getBuildingTypeAt(mapX, mapY) == 28) {
                                            drawSpriteAt(graphics, 26, cellX, rowY);
                                        }
                                        continue;
                                    }
                                    // Units behind this tile on the diagonal are skipped. The
                                    // first unit beyond this tile ends the loop until its own tile
                                    // comes up, which only works while units[] follows
                                    // compareOrder.
                                    if (u.tileX + u.tileY < mapX + mapY) {
                                        unitIndex++;
                                        continue;
                                    }
                                    if (u.tileX + u.tileY != mapX + mapY || u.tileX >= mapX) {
                                        break;
                                    }
                                    unitIndex++;
                                }
                            } else if (pass == 1) {
                                // Floor tiles and selection highlights
                                if (!isWater(mapX, mapY)) {
                                    drawSpriteAt(graphics, getTile(mapX, mapY) + 29, cellX, rowY);
                                    if (state == 9 && pathMarks != null && mapX >= 0 && mapY >= 0 && mapX < mapWidth
                                            && mapY < mapHeight && pathMarks[mapX][mapY] != 0) {
                                        if (areaX < 0) {
                                            pathMarks = null;
                                        } else if (pathMarks[cursorTileX][cursorTileY] == 0) {
                                            drawTileMarker(graphics, 92, cellX, rowY);
                                        } else {
                                            drawTileMarker(graphics, 89, cellX, rowY);
                                        }
                                    }
                                }
                                if (state == 4) {
                                    if (isInRange(mapX, cursorTileX, cursorTileX + areaX) && isInRange(mapY, cursorTileY, cursorTileY + areaY)) {
                                        if (cursorActions != 0) {
                                            drawTileMarker(graphics, 89, cellX, rowY);
                                        } else {
                                            drawTileMarker(graphics, 92, cellX, rowY);
                                        }
                                    }
                                } else if (state == 5) {
                                    if (isInRange(mapX, cursorTileX, areaX) && isInRange(mapY, cursorTileY, areaY)) {
                                        if (cursorActions != 0) {
                                            drawTileMarker(graphics, 89, cellX, rowY);
                                        } else {
                                            drawTileMarker(graphics, 92, cellX, rowY);
                                        }
                                    }
                                } else if (mapX == cursorTileX && mapY == cursorTileY) {
                                    if (state == 9 && cursorActions == 0) {
                                        drawTileMarker(graphics, 94, cellX, rowY);
                                    } else {
                                        drawTileMarker(graphics, 90, cellX, rowY);
                                    }
                                }
                            } else if (pass == 2) {
                                // Walls, cursor frame and units in front of walls
                                int height = getWaterDepth(mapX, mapY);
                                if (height != 0) {
                                    if (!isWater(mapX, mapY - 1)) {
                                        // Without a Graphics the pass only records sprites through
                                        // drawSpriteAt, so each water level is recorded as one
                                        // sprite 0 instead of stripes.
                                        if (graphics == null) {
                                            for (int level = 1; level <= height; level++) {
                                                drawSpriteAt(graphics, 0, cellX, rowY + level * 16);
                                            }
                                        } else {
                                            resetClip(graphics);
                                            graphics.setColor(2317193);
                                            int stripe = 0;
                                            do {
                                                graphics.fillRect(cellX + stripe * 2 + 1, rowY + stripe - 8, 2, height * 16);
                                            } while (++stripe < 8);
                                        }
                                        if (graphics != null && isWater(mapX - 1, mapY - 1)) {
                                            resetClip(graphics);
                                            graphics.setColor(81257);
                                            graphics.fillRect(cellX + 1, rowY - 8, 1, height * 16);
                                        }
                                    }
                                    if (!isWater(mapX - 1, mapY)) {
                                        if (graphics == null) {
                                            for (int level = 1; level <= height; level++) {
                                                drawSpriteAt(graphics, 0, cellX, rowY + level * 16);
                                            }
                                        } else {
                                            resetClip(graphics);
                                            graphics.setColor(3500437);
                                            int stripe = 0;
                                            do {
                                                graphics.fillRect(cellX - stripe * 2 - 1, rowY + stripe - 8, 2, height * 16);
                                            } while (++stripe < 8);
                                        }
                                        if (graphics != null && isWater(mapX - 1, mapY - 1)) {
                                            resetClip(graphics);
                                            graphics.setColor(76102);
                                            graphics.fillRect(cellX, rowY - 8, 1, height * 16);
                                        }
                                    }
                                    if (mapX == cursorTileX && mapY == cursorTileY) {
                                        drawTileMarker(graphics, 96 + height - 1, cellX, rowY);
                                        drawTileMarker(graphics, 96 + height - 1, cellX + 30 - 1, rowY);
                                        drawTileMarker(graphics, 96 + height - 1, cellX + 15, rowY - 8 - 1);
                                    }
                                    if (mapX == cursorTileX + 1 && mapY == cursorTileY + 1 && isWater(cursorTileX, cursorTileY)) {
                                        drawTileMarker(graphics, 96 + height - 1, cellX + 15 - 1, rowY - 8);
                                    }
                                }
                                // Layer-1 units come first in units[], so this loop ends at the
                                // first layer-0 unit. Pass 0 later carries on from the same index.
                                while (unitIndex < 300) {
                                    Unit u = units[unitIndex];
                                    if (u == null || u.layer == 0) {
                                        break;
                                    }
                                    if (state == 7 && u == selectedUnit) {
                                        unitIndex++;
                                        continue;
                                    }
                                    // A layer-1 unit is drawn with the tile after it along x,
                                    // right after that tile's wall, so the wall lies behind it. On
                                    // water, sprite 39 goes over it 16 px lower per depth level.
                                    if (u.tileX == mapX - 1 && u.tileY == mapY) {
                                        u.paintUnit(graphics);
                                        if (height != 0) {
                                            drawSpriteAt(graphics, 39, screenX, screenY + 16 * height);
                                        }
                                        unitIndex++;
                                        continue;
                                    }
                                    if (u.tileX + u.tileY < mapX + mapY - 1) {
                                        unitIndex++;
                                        continue;
                                    }
                                    if (u.tileX + u.tileY != mapX + mapY - 1 || u.tileX >= mapX) {
                                        break;
                                    }
                                    unitIndex++;
                                }
                            }
                            // The view is 128 px wide: cells are drawn up to x 112 and rows down
                            // to y 117, just past the map area filled from y 35 to 109.
                            if (cellX >= 112) {
                                break;
                            }
                            cellX += 32;
                            mapX++;
                            mapY--;
                        }
                    }
                    if (rowY >= 117) {
                        break;
                    }
                    rowY += 8;
                    row++;
                }
            } else {
                // On water, the cursor gets a marker 16 px below its surface point per depth
                // level.
                int height = getWaterDepth(cursorTileX, cursorTileY);
                if (height != 0) {
                    drawTileMarker(graphics, 95, (cursorTileX - cursorTileY << 4) - viewTileX, (cursorTileX + cursorTileY << 3) - viewTileY + 16 * height);
                }
            }
        } while (--pass >= 0);
        // Leaves screenX and screenY at the cursor for the mode sprites below.
        cameraX = cursorPx;
        cameraY = cursorPy;
        updateView();

        // --- Cursor / mode sprite rendering ---
        if (state == 7) {
            drawSpriteAt(graphics, kindData[selectedUnit.kind * 9 + 1], screenX, screenY);
            drawSpriteAt(graphics, isPassable(cursorTileX, cursorTileY, selectedUnit.kind) ? 40 : 43, screenX, screenY);
        } else if (state == 8) {
            drawSpriteAt(graphics, kindData[currentType * 9 + 1], screenX, screenY);
            drawSpriteAt(graphics, isPassable(cursorTileX, cursorTileY, currentType) ? 40 : 43, screenX, screenY);
        } else if (state == 1) {
            drawSpriteAt(graphics, currentType, screenX, screenY);
            drawSpriteAt(graphics, cursorActions != 0 ? 40 : 43, screenX, screenY);
        } else if (state == 0 && getBuildingTypeAt(cursorTileX, cursorTileY) != 0) {
            drawSpriteAt(graphics, 40, screenX, screenY);
        } else if (state == 11) {
            if (followedVisitor != null) {
                followedVisitor.drawHud(graphics);
            }
        } else if (state == 6) {
            if (graphics != null) {
                resetClip(graphics);
                int textY = GameCanvas.screenHeight - 18 - 5;
                graphics.setColor(16777215);
                AppCore.font.drawString(graphics, selectedUnit.getLabel(), GameCanvas.centerX, textY, 33);
            }
        } else {
            drawSpriteAt(graphics, 41, screenX, screenY);
            if (graphics != null && state == 5) {
                resetClip(graphics);
                drawCost(graphics, areaCost, screenX + 3, screenY - 3 - AppCore.font.getHeight(), -1);
            }
        }

        // Tooltip text
        if (helpText != null && tooltipX != 0 && state == 0 && graphics != null) {
            resetClip(graphics);
            graphics.setColor(16777215);
            AppCore.font.drawString(graphics, helpText, tooltipX, tooltipY, 17);
        }

        // Letterbox bars
        if (graphics != null) {
            resetClip(graphics);
            graphics.setColor(81257);
            if (margin != 0) {
                graphics.fillRect(0, 35, margin, 74);
                graphics.fillRect(128 - margin, 35, margin, 74);
            }
        }
    }


    // ===== Sorting =====

    /**
     * Move a single element leftward in units[] while it sorts before its neighbour.
     */
    public static void sortUnitForward(int index) {
        if (units[index] != null) {
            // Swaps the unit towards the front while its neighbour sorts after it. The rest of the
            // list must already be in order, which holds when only this unit moved.
            for (int prev = index - 1; prev >= 0; prev--) {
                if (units[prev].compareOrder(units[index]) != 1) {
                    return;
                }
                Unit tmp = units[prev];
                units[prev] = units[index];
                units[index] = tmp;
                index = prev;
            }
        }
    }


    // ===== Attraction =====

    public static void computeAttraction() {
        // Only reworked when pending has been set by a change to buildings, pools or animals. The
        // spawning below runs on every call.
        if (pending) {
            pending = false;
            int unitVariety = 0;
            int typeCount = 0;
            int trickScore = 0;
            int trickCount = 0;
            int bonusCount = 0;
            int typeMask = 0;
            int trickMask = 0;
            for (int z = 0; z < zones.length; z++) {
                // Count distinct unit kinds in this pool and overall
                int zoneTypeMask = 0;
                int zoneTypeCount = 0;
                Unit[] zoneUnits = zones[z].units;
                for (int k = 0; k < zoneUnits.length; k++) {
                    int bit = 1 << zoneUnits[k].kind;
                    if ((zoneTypeMask & bit) == 0) {
                        zoneTypeMask |= bit;
                        zoneTypeCount++;
                    }
                    if ((typeMask & bit) == 0) {
                        typeMask |= bit;
                        typeCount++;
                    }
                }
                // Capped at 60. Each pool adds its animal count times its number of kinds,
                // counting at most 2 kinds.
                unitVariety = Math.min(unitVariety + zoneUnits.length * Math.min(zoneTypeCount, 2), 60);

                // Show lines are groups of 4 bytes: animal id, trick, state, level
                int zoneTrickMask = 0;
                int zoneTrickCount = 0;
                byte[] slots = zones[z].slots;
                byte lowest = 5;
                int lineCount = 0;
                int r = 0;
                do {
                    // A show line counts when it names a unit (byte > 0) and its state is 1. The
                    // pool's score uses the lowest trick level among its active lines.
                    if (slots[r] > 0 && slots[r + 2] == 1) {
                        lineCount++;
                        byte trick = slots[r + 1];
                        for (int k = 0; k < zoneUnits.length; k++) {
                            if (zoneUnits[k].unitId == slots[r] && lowest > zoneUnits[k].trickLevels[trick]) {
                                lowest = zoneUnits[k].trickLevels[trick];
                            }
                        }
                        int bit = 1 << trick;
                        if ((zoneTrickMask & bit) == 0) {
                            zoneTrickMask |= bit;
                            zoneTrickCount++;
                        }
                        if ((trickMask & bit) == 0) {
                            trickMask |= bit;
                            trickCount++;
                        }
                    }
                    r += 4;
                } while (r < 32);
                trickScore = Math.min(trickScore + lowest * lineCount * Math.min(zoneTrickCount, 4), 320);
            }
            // Example: 2 pools, variety 20, 2 kinds, trick score 40 and 1 kind of trick give 30 +
            // 53 + 26 + 140 + 40 + 53 = 342.
            int score = 30 + zones.length * 80 / 3 + unitVariety * 80 / 60 + typeCount * 70 + trickScore * 2 * 160 / 320
                    + trickCount * 2 * 80 / 3 + bonusCount * 30 / 2;

            // Show message if the attraction changed
            if (attraction != 0) {
                if (attraction < score) {
                    showMessage(getString(218));
                } else if (attraction > score) {
                    showMessage(getString(219));
                }
            }
            attraction = score;
        }
        // The visitor count is held below both attraction / 10 and elapsedTicks / 30. An
        // attraction of 342 allows 34 visitors.
        if (visitorCount < attraction / 10 && visitorCount < elapsedTicks / 30) {
            createUnit(1);
            arrivals++;
        }
    }


    // ===== Footpath =====

    /**
     * Enter footpath mode (state 9).
     */
    public static void startFootpath() {
        state = 9;
        areaX = -1;
        updateCursorAction();
    }


    // ===== Upkeep =====

    /**
     * Subtract building upkeep from the funds; running out of money ends the level.
     */
    public static void applyUpkeep() {
        // Track 27 plays every fifth day.
        if ((elapsedTicks >> 9) % 5 == 4) {
            requestTrack(27);
        }
        int upkeep = 0;
        int i = 0;
        do {
            // Covers building types 21-28 in order; field 6 of each row is the upkeep per
            // building.
            upkeep += buildingCounts[i] * buildingData[i * 7 + 6];
        } while (++i < 8);
        funds -= upkeep;
        fundsDelta = funds - lastFunds;
        lastFunds = funds;
        // In free play funds can go negative without ending anything.
        if (funds < 0 && currentLevel >= 0) {
            elapsedTicks = 0;
            showInfo(formatLevel(currentLevel), getString(214));
        }
    }


    /**
     * Validate the selected area and compute its cost; too large an area sets a message.
     */
    public static void checkPoolArea() {
        if (state != 4 && state != 5) {
            return;
        }
        areaCost = 0;
        int minX;
        int maxX;
        int minY;
        int maxY;
        // In state 4 the area is an offset from the cursor; in state 5 it runs from a fixed corner
        // to the cursor.
        if (state == 4) {
            minX = Math.min(cursorTileX, cursorTileX + areaX);
            maxX = Math.max(cursorTileX, cursorTileX + areaX);
            minY = Math.min(cursorTileY, cursorTileY + areaY);
            maxY = Math.max(cursorTileY, cursorTileY + areaY);
        } else {
            minX = Math.min(cursorTileX, areaX);
            maxX = Math.max(cursorTileX, areaX);
            minY = Math.min(cursorTileY, areaY);
            maxY = Math.max(cursorTileY, areaY);
            // In state 5 a pool must be at least 3 by 3.
            if (maxY - minY < 2) {
                return;
            }
            if (maxX - minX < 2) {
                return;
            }
        }
        // A pool may be at most 21 by 21. It must stay at least one tile off every map edge, hold
        // no building, and touch no other pool, not even diagonally.
        if (maxY - minY <= 20 && maxX - minX <= 20) {
            if (minX < 1) {
                return;
            }
            if (minY < 1) {
                return;
            }
            if (maxX > mapWidth - 1 - 1) {
                return;
            }
            if (maxY > mapHeight - 1 - 1) {
                return;
            }
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    if (getBuildingTypeAt(x, y) != 0) {
                        return;
                    }
                }
            }
            for (int x = minX - 1; x <= maxX + 1; x++) {
                for (int y = minY - 1; y <= maxY + 1; y++) {
                    if (isPoolAt(x, y)) {
                        return;
                    }
                }
            }
            // 20 per tile, so 5 by 4 costs 400.
            areaCost = 20 * (maxX - minX + 1) * (maxY - minY + 1);
            cursorActions = 512;
            return;
        }
        // Only the size limit sets its own message; the other refusals keep 184 from
        // updateCursorAction.
        errorMessage = 189;
    }


    public static void resortUnit(Unit unit, boolean backward) {
        int index = 0;
        do {
            if (units[index] == unit) {
                sortUnitForward(index);
                // The backward pass is only tried when the forward pass left the unit in place,
                // since a moved unit is out of order on one side only.
                if (backward && units[index] == unit) {
                    sortUnitBackward(index);
                }
                return;
            }
        } while (++index < 300);
    }


    public static void initMap() {
        if (currentLevel >= 0) {
            // levelFunds is indexed by level number. Free play keeps the 20000 set by resetPark.
            int startFunds = levelFunds[currentLevel];
            shownFunds = startFunds;
            funds = startFunds;
            lastFunds = startFunds;
        }
        int height = 24;
        int width = 24;
        mapWidth = width;
        mapHeight = height;
        mapRows = new byte[width][height];
        // Visitors enter through this column below the bottom row.
        entranceX = width / 2;
    }


    public static int getTile(int x, int y) {
        // The column below the map's center counts as tile 1
        if (x == entranceX && y >= mapHeight) {
            return 1;
        }
        try {
            if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
                return mapRows[x][y] & 7;
            }
        } catch (Exception e) {}
        // Tiles off the map read as 7.
        return 7;
    }


    public static void setTile(int x, int y, int tile) {
        try {
            if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
                return;
            }
            mapRows[x][y] = (byte) (mapRows[x][y] & ~7 | tile);
            return;
        } catch (Exception e) {
            return;
        }
    }


    public static void saveGame() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            // loadState reads this record back field by field, so both must change together.
            // currentLevel is read back as a signed byte, so -1 (free play) survives. Width and
            // height are single bytes.
            out.write(currentLevel);
            out.write(mapWidth);
            out.write(mapHeight);
            out.writeInt(gameState);
            out.writeInt(actionIndex2);
            out.writeInt(elapsedTicks);
            out.writeInt(funds);
            out.writeInt(fundsDelta);
            out.writeInt(lastFunds);
            out.writeInt(arrivals);
            out.writeInt(animalCount);
            out.writeInt(softKeyActions);
            out.write(alertLevel2);
            out.writeInt(trainingTries);
            out.writeLong(timeStamp);
            for (int row = 0; row < mapRows.length; row++) {
                out.write(mapRows[row]);
            }
            out.write(zones.length);
            for (int i = 0; i < zones.length; i++) {
                Zone zone = zones[i];
                out.write(zone.left);
                out.write(zone.right);
                out.write(zone.top);
                out.write(zone.bottom);
                out.write(zone.numUnlocks);
                out.write(zone.slots);
            }
            int index = 0;
            do {
                Unit unit = units[index];
                // Units of kind -1 are not saved, which keeps the byte 255 free to end the list.
                if (unit != null && unit.kind != -1) {
                    out.write(unit.kind);
                    // unitId is written as one byte.
                    out.write(unit.unitId);
                    out.writeInt(unit.posX);
                    out.writeInt(unit.posY);
                    out.writeInt(unit.action);
                    out.writeInt(unit.frameTick);
                    out.writeInt(unit.spriteId);
                    out.writeInt(unit.layer);
                    out.write(unit.rank);
                    out.writeInt(unit.visitedCount);
                    out.writeInt(unit.showsWatched);
                    out.writeInt(unit.happiness);
                    out.writeInt(unit.hunger);
                    out.writeInt(unit.thirst);
                    out.writeInt(unit.toiletNeed);
                    out.writeInt(unit.litter);
                    out.writeInt(unit.shopping);
                    out.writeInt(unit.visitedMask);
                    out.write(unit.watching ? 1 : 0);
                    if (unit.trickLevels != null) {
                        out.write(unit.trickLevels.length);
                        out.write(unit.trickLevels);
                    } else {
                        out.write(0);
                    }
                    // A null label is saved as "", which setLabel turns back into null.
                    out.writeUTF(unit.getLabel());
                }
            } while (++index < 300);
            // A byte of 255 ends the unit list
            out.write(-1);
            byte[] bytes = stream.toByteArray();
            stream.close();
            saveRecord(currentLevel == -1 ? "game_free" : "game_comp", bytes);
            return;
        } catch (Exception e) {
            return;
        }
    }


    public static void restartLevel() {
        if (currentLevel < 0) {
            deleteStore("game_free");
        } else {
            deleteStore("game_comp");
        }
        loadLevel(currentLevel);
    }


    public static boolean removeUnit(Unit unit) {
        int index = 0;
        do {
            if (units[index] == unit) {
                if (unit.role == 1) {
                    visitorCount--;
                }
                units[index] = null;
                unit.action = 0;
                if (unit == selectedUnit) {
                    selectedUnit = null;
                    if (state == 6 || state == 7) {
                        state = 0;
                    }
                }
                if (followedVisitor == unit) {
                    followedVisitor = null;
                }
                // Shift the following units down to close the gap
                for (; index < 300; index++) {
                    if (index == 299) {
                        units[index] = null;
                    } else {
                        units[index] = units[index + 1];
                        if (units[index] == null) {
                            return true;
                        }
                    }
                }
                return true;
            }
        } while (++index < 300);
        return false;
    }


    public static void updateViewport() {
        if (currentZone.left <= cursorTileX && cursorTileX <= currentZone.right && currentZone.top <= cursorTileY && cursorTileY <= currentZone.bottom) {
            return;
        }
        cursorPx = currentZone.left + currentZone.right << 7;
        cursorTileX = cursorPx + 128 >> 8;
        cursorPy = currentZone.top + currentZone.bottom << 7;
        cursorTileY = cursorPy + 128 >> 8;
    }


    public static boolean loadState(byte[] saved) {
        try {
            if (saved != null) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(saved));
                byte savedLevel = stream.readByte();
                // A save from another level leaves currentLevel at the saved level and returns
                // false. loadLevel then asks before discarding it.
                if (savedLevel != currentLevel) {
                    currentLevel = savedLevel;
                    return false;
                }
                mapWidth = stream.read();
                mapHeight = stream.read();
                gameState = stream.readInt();
                actionIndex2 = stream.readInt();
                elapsedTicks = stream.readInt();
                funds = shownFunds = stream.readInt();
                fundsDelta = stream.readInt();
                lastFunds = stream.readInt();
                arrivals = stream.readInt();
                // animalCount is restored after the units are built, since createUnit counts every
                // animal again.
                int savedItemCount = stream.readInt();
                softKeyActions = stream.readInt();
                alertLevel2 = stream.read();
                trainingTries = stream.readInt();
                timeStamp = stream.readLong();
                mapRows = new byte[mapWidth][mapHeight];
                for (int row = 0; row < mapRows.length; row++) {
                    stream.readFully(mapRows[row]);
                }
                zones = new Zone[stream.read()];
                for (int i = 0; i < zones.length; i++) {
                    Zone zone = new Zone();
                    zones[i] = zone;
                    zone.left = stream.read();
                    zone.right = stream.read();
                    zone.top = stream.read();
                    zone.bottom = stream.read();
                    zone.numUnlocks = stream.read();
                    // readFully fills the slots array the new Zone already holds, so the saved
                    // length must match it.
                    stream.readFully(zone.slots);
                }
                while (true) {
                    int unitKind = stream.read();
                    if (unitKind == 255) {
                        break;
                    }
                    Unit unit = createUnit(unitKind);
                    unit.unitId = stream.read();
                    unit.posX = stream.readInt();
                    unit.posY = stream.readInt();
                    unit.action = stream.readInt();
                    unit.frameTick = stream.readInt();
                    unit.spriteId = stream.readInt();
                    unit.layer = stream.readInt();
                    unit.rank = (byte) stream.read();
                    unit.visitedCount = stream.readInt();
                    unit.showsWatched = stream.readInt();
                    unit.happiness = stream.readInt();
                    unit.hunger = stream.readInt();
                    unit.thirst = stream.readInt();
                    unit.toiletNeed = stream.readInt();
                    unit.litter = stream.readInt();
                    unit.shopping = stream.readInt();
                    unit.visitedMask = stream.readInt();
                    unit.watching = stream.readByte() != 0;
                    int dataLength = stream.read();
                    if (dataLength > 0) {
                        unit.trickLevels = new byte[dataLength];
                        stream.readFully(unit.trickLevels);
                    }
                    unit.setLabel(stream.readUTF());
                    unit.setPosition(unit.posX, unit.posY);
                    if (unit.zone == null) {
                        unit.setPosition(unit.posX, unit.posY);
                    }
                }
                for (int i = 0; i < zones.length; i++) {
                    zones[i].reset();
                }
                animalCount = savedItemCount;
                stream.close();
            } else {
                for (int i = 0; i < zones.length; i++) {
                    zones[i].reset();
                }
            }
            viewTargetY = 0;
            viewTargetX = 0;
            viewTileY = 0;
            viewTileX = 0;
            entranceX = mapWidth / 2;
            cursorTileX = entranceX;
            cursorTileY = mapHeight - 3;
            cursorPx = cursorTileX << 8;
            cursorPy = cursorTileY << 8;
            cameraX = cursorPx;
            cameraY = cursorPy;
            updateView();
            viewTileX += screenX - GameCanvas.drawX0;
            viewTileY += screenY - GameCanvas.drawY0;
            // Building counts are not saved; they are rebuilt from the map.
            buildingCounts = new int[8];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    int buildingType = getBuildingTypeAt(x, y);
                    if (buildingType != 0) {
                        buildingCounts[buildingType - 21]++;
                    }
                }
            }
            updateCursorAction();
            return true;
        } catch (Exception e) {
            // Any read error leaves elapsedTicks at 0, which loadLevel takes as a reason to start
            // a new park.
            elapsedTicks = 0;
        }
        return true;
    }


    public static boolean loadLevel(int slot) {
        // The level is stored as a byte. -1 is free play, which has its own store.
        currentLevel = (byte) slot;
        resetPark();
        if (!loadState(loadRecord(currentLevel == -1 ? "game_free" : "game_comp"))) {
            if (!confirm(getString(164), getString(165))) {
                return false;
            }
            currentLevel = (byte) slot;
        }
        // elapsedTicks 0 means nothing was loaded.
        if (elapsedTicks == 0) {
            resetPark();
            initMap();
            // Lay a small triangle of tile 1 at the bottom center of the map
            int row = 0;
            do {
                // Each row widens by one tile on each side. With entrance column 12 on a 24-tile
                // map, row 21 gets column 12, row 22 columns 11-13 and row 23 columns 10-14.
                for (int col = -row; col <= row; col++) {
                    setTile(entranceX + col, mapHeight - 3 + row, 1);
                }
            } while (++row < 3);
            loadState(null);
            return true;
        }
        return true;
    }


    public static void updateMapSoftkeys() {
        if (state == 11) {
            updateSoftkeys(4);
        } else if (state == 0) {
            updateSoftkeys((cursorActions != 0 ? cursorActions : isPoolAt(cursorTileX, cursorTileY) ? 33554432 : 16777216) | 0x10000);
        } else if (state == 6) {
            updateSoftkeys(67108868);
        } else if (cursorActions == 1024) {
            updateSoftkeys(cursorActions | 0x200);
        } else if (cursorActions != 0) {
            updateSoftkeys(cursorActions | 4);
        } else if (state == 9) {
            updateSoftkeys((areaX >= 0 && currentType != 1 ? 32768 : 16384) | 4);
        } else if (state == 7 || state == 8 || state == 5 || state == 1 || state == 4) {
            updateSoftkeys(516);
        }
        if (stateHints[state] == 0) {
            setMessage(null);
            return;
        }
        if (state == 1 && areaX < 0) {
            setMessage(getString(stateHints[2]));
            return;
        }
        setMessage(getString(stateHints[state]));
    }


    public static void followNearestVisitor() {
        int bestDist = 0;
        int index = 0;
        do {
            Unit unit = units[index];
            if (unit != null && unit.tileY < mapHeight && unit.role == 1) {
                int dist = distanceSquared(cursorTileX - unit.tileX, cursorTileY - unit.tileY);
                if (bestDist == 0 || dist < bestDist) {
                    bestDist = dist;
                    followedVisitor = unit;
                    if (bestDist == 0) {
                        break;
                    }
                }
            }
        } while (++index < 300);
        state = 11;
    }


    public static boolean sellSelected() {
        if (state == 6) {
            int value = selectedUnit.getRefund();
            appendWord(selectedUnit.getLabel());
            appendMoney(value);
            if (confirm(getString(114), expandString(113))) {
                selectedUnit.zone.dropUnit(selectedUnit);
                if (removeUnit(selectedUnit)) {
                    funds += value;
                    selectedUnit = null;
                    state = 0;
                    pending = true;
                    return true;
                }
            }
        } else if (state == 1) {
            int halfCost = getBuildingStat(currentType, 2) / 2;
            appendWord(getString(getBuildingStat(currentType, 3)));
            appendMoney(halfCost);
            if (confirm(getString(112), expandString(113))) {
                funds += halfCost;
                state = 0;
                updateCursorAction();
                return true;
            }
        }
        return false;
    }


    public static void startNewPool() {
        state = 4;
        areaX = 0;
        areaY = 0;
        updateCursorAction();
    }


    public static void startMoveAnimal() {
        state = 7;
        areaY = cursorTileY;
        areaX = cursorTileX;
        currentType = selectedUnit.kind;
        if (selectedUnit.kind == 0) {
            requestTrack(27);
        }
        if (selectedUnit.kind == -1) {
            requestTrack(27);
        }
        updateCursorAction();
    }


    public static int getBuildingStat(int unitType, int stat) {
        if (unitType >= 21 && unitType < 29) {
            return buildingData[7 * (unitType - 21) + stat];
        }
        return 0;
    }


    public static Unit cycleSelection(int direction) {
        if (state == 6 && selectedUnit != null) {
            Zone zone = selectedUnit.getZone();
            for (int i = 0; i < zone.units.length; i++) {
                if (zone.units[i] == selectedUnit) {
                    // Directions 0 and 1 step within the pool. 2 and 3 carry on into the next or
                    // previous pool that has animals; that search ends because the pool of the
                    // selected unit has one.
                    if (direction == 0) {
                        selectedUnit = zone.units[wrapIndex(i, zone.units.length)];
                        break;
                    }
                    if (direction == 1) {
                        selectedUnit = zone.units[i == 0 ? zone.units.length - 1 : i - 1];
                        break;
                    }
                    if (direction == 2) {
                        i++;
                        if (i == zone.units.length) {
                            // Move on to the next zone that has units
                            i = 0;
                            for (int j = 0; j < zones.length; j++) {
                                if (zone == zones[j]) {
                                    zone = zones[wrapIndex(j, zones.length)];
                                    if (zone.units.length > 0) {
                                        break;
                                    }
                                    j = -1;
                                }
                            }
                        }
                        selectedUnit = zone.units[i];
                        break;
                    }
                    if (--i < 0) {
                        // Move back to the previous zone that has units
                        for (int j = 0; j < zones.length; j++) {
                            if (zone == zones[j]) {
                                zone = zones[j == 0 ? zones.length - 1 : j - 1];
                                if (zone.units.length > 0) {
                                    break;
                                }
                                j = -1;
                            }
                        }
                        i = zone.units.length - 1;
                    }
                    selectedUnit = zone.units[i];
                    break;
                }
            }
        } else {
            selectedUnit = null;
            Zone zone = null;
            if (isPoolAt(cursorTileX, cursorTileY)) {
                zone = findZoneAt(cursorTileX, cursorTileY);
            }
            long bestDist = -1L;
            int bestIndex = -1;
            int index = 0;
            do {
                if (units[index] != null && units[index].role == 0) {
                    long dist = distanceSquared(units[index].posX - cursorPx, units[index].posY - cursorPy);
                    // Units outside the zone under the cursor come last
                    if (units[index].zone != zone) {
                        // Shifting by 16 makes any animal in the pool under the cursor beat any
                        // animal outside it.
                        dist <<= 16;
                    }
                    if (bestDist < 0L || bestDist > dist) {
                        bestDist = dist;
                        bestIndex = index;
                    }
                }
            } while (++index < 300);
            if (bestIndex >= 0) {
                selectedUnit = units[bestIndex];
            }
        }
        if (selectedUnit != null) {
            state = 6;
            if (selectedUnit.kind == 0) {
                requestTrack(27);
            }
            if (selectedUnit.kind == -1) {
                requestTrack(27);
            }
        }
        return selectedUnit;
    }


    public static boolean isPassable(int tileX, int tileY, int unitType) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            // Field 4 of the kind is a mask of walkable tile kinds; tile 1 is walkable when bit 1
            // is set.
            if ((kindData[unitType * 9 + 4] & 1 << (mapRows[tileX][tileY] & 7)) == 0) {
                return false;
            }
            return true;
        }
        // The entrance column below the map is walkable for every kind.
        if (tileX == entranceX && tileY >= mapHeight) {
            return true;
        }
        return false;
    }


    public static boolean canBuildHere() {
        if (getBuildingTypeAt(cursorTileX, cursorTileY) != 0) {
            return false;
        }
        if (isPoolAt(cursorTileX, cursorTileY)) {
            Zone zone = findZoneAt(cursorTileX, cursorTileY);
            if (zone != null) {
                int slot = 0;
                do {
                    // Inside a pool, a building type used by a trick must fit that trick's
                    // footprint (fields 4-7). It may appear once per pool (an anchor already set
                    // gives message 188). It must also keep a squared distance of 8 from each of
                    // the four anchors: 2 by 2 tiles away is allowed, 2 by 1 is not.
                    if (currentType == trickData[13 * slot + 3]) {
                        for (int x = trickData[13 * slot + 4]; x < trickData[13 * slot + 5]; x++) {
                            for (int y = trickData[13 * slot + 6]; y < trickData[13 * slot + 7]; y++) {
                                if ((allowedTiles & 1 << getTile(cursorTileX + x, cursorTileY + y)) == 0) {
                                    return false;
                                }
                            }
                        }
                        if (zone.anchors[slot * 2] > 0) {
                            errorMessage = 188;
                            return false;
                        }
                        int j = 0;
                        do {
                            if (distanceSquared(zone.anchors[j * 2] - cursorTileX, zone.anchors[j * 2 + 1] - cursorTileY) < 8) {
                                return false;
                            }
                        } while (++j < 4);
                        break;
                    }
                } while (++slot < 4);
            }
        }
        if ((allowedTiles & 1 << getTile(cursorTileX, cursorTileY)) == 0) {
            return false;
        }
        return true;
    }


    public static int getWaterDepth(int tileX, int tileY) {
        int tile = getTile(tileX, tileY);
        // Tile 6 (pool edge) is one level deep and tile 5 (pool inside) two, as set when a pool is
        // built.
        if (tile == 6) {
            return 1;
        }
        if (tile == 5) {
            return 2;
        }
        return 0;
    }


    public static void resetPark() {
        alertLevel2 = -1;
        bossCount = 0;
        dirty = false;
        barMessage = null;
        lockedFlag = false;
        timeStamp = 0L;
        softKeyActions = 0;
        pending = true;
        arrivals = 0;
        visitorCount = 0;
        elapsedTicks = 0;
        funds = 20000;
        lastFunds = funds;
        bonusPoints = 0;
        animalCount = 0;
        state = 0;
        units = new Unit[300];
        zones = new Zone[0];
        selectedUnit = null;
        followedVisitor = null;
        currentZone = null;
        buildingCounts = new int[8];
    }


    public static boolean sellPool() {
        Zone zone = currentZone;
        int totalValue = 0;
        for (int i = 0; i < zone.units.length; i++) {
            totalValue += zone.units[i].getRefund();
        }
        for (int x = zone.left; x <= zone.right; x++) {
            for (int y = zone.top; y <= zone.bottom; y++) {
                // Each tile refunds half its building's cost plus 10, half of the 20 per tile
                // paid. A bare 4 by 4 pool returns 160.
                totalValue += getBuildingStat(getBuildingTypeAt(x, y), 2) / 2 + 20 / 2;
            }
        }
        appendMoney(totalValue);
        if (confirm(getString(73), expandString(111))) {
            funds += totalValue;
            for (int x = zone.left; x <= zone.right; x++) {
                for (int y = zone.top; y <= zone.bottom; y++) {
                    setBuildingTypeAt(x, y, 0);
                    setTile(x, y, 0);
                }
            }
            for (int i = 0; i < zone.units.length; i++) {
                removeUnit(zone.units[i]);
            }
            // The pool's extraUnits are removed too.
            for (int i = 0; i < zone.extraUnits.length; i++) {
                removeUnit(zone.extraUnits[i]);
            }
            Zone[] newZones = new Zone[zones.length - 1];
            int j = 0;
            for (int i = 0; i < zones.length; i++) {
                if (zones[i] != zone) {
                    newZones[j++] = zones[i];
                }
            }
            zones = newZones;
            currentZone = null;
            pending = true;
            return true;
        }
        return false;
    }


  public static void drawKindIcon (Graphics gc, int index, int x, int y, int num) {
    int base = index * 9;
    drawTile(gc, x, y, num, num, kindData[base]);

    if (kindData[base + 1] >= 0) {
      gc.clipRect(x, y, num, num);
      drawSprite(gc, kindData[1 + base], x + rowHeight / 2, y + rowHeight / 2, 3);
      gc.setClip(0, 0, areaWidth, areaHeight);
    }

  }


  public static void reset () {
    closeList();
    clipStack = new int[5][4];
  }


  public static boolean openList (int menuType, String title) {
    menuItems = null;
    firstEntry = 0;
    itemCount = 0;
    rowHeight = 0;
    // Type 2 lists buildingData rows 0-4 and type 3 rows 6-7. Type 8 lists the trick upgrades of
    // the selected animal, and type 9 the 8 show lines of currentZone.
    if (menuType == 2) {
      firstEntry = 0;
      itemCount = 5;
      menuItems = buildingData;
      entryStride = 7;
    }
    if (menuType == 3) {
      menuItems = buildingData;
      // The store is deleted first, so it always holds a single record. loadRecord reads it back
      // as getNextRecordID() - 1.
      entryStride = 7;
      firstEntry = 6;
      itemCount = 2;
      title = getString(88);
    }
    if (menuType == 8) {
      trickSlots = new int[4];
      // bits 0..3 of the kind's mask tell which upgrades it offers
      short mask = kindData[selectedUnit.kind * 9 + 8];
      // showError opens a modal box and waits in runEventLoop.
      itemCount = 0;
      int bit = 0;
      do {
        if ((mask & 1 << bit) != 0) {
          trickSlots[itemCount] = bit;
          itemCount++;
        }
      } while (++bit < 4);
      rowHeight = 57;
    }
    if (menuType == 9) {
      schedulePool = currentZone;
      Vector groups = new Vector();
      // the first choice is the empty one
      groups.addElement(new byte[]{-1});
      for (byte unitIndex = 0; unitIndex < schedulePool.units.length; unitIndex++) {
        int flagCount = schedulePool.units[unitIndex].countTricks();
        if (flagCount != 0) {
          // A group is a unit index followed by the trick slots that unit knows (level > 0).
          byte[] group = new byte[1 + flagCount];
          group[0] = unitIndex;
          int pos = 1;
          for (byte slot = 0; slot < 4; slot++) {
            if (schedulePool.units[unitIndex].trickLevels[slot] > 0) {
              group[pos++] = slot;
            }
          }
          groups.addElement(group);
        }
      }

      scheduleChoices = new byte[groups.size()][];
      groups.copyInto(scheduleChoices);
      scheduleCodes = new byte[32];
      int offset = 0;

      while (true) {
        // Each show line gets four codes: [0] group index, [1] position of the trick in the group,
        // [2] state, [3] level. A line that matches no group keeps 0, the empty choice.
        int index = schedulePool.indexOfUnitId(schedulePool.slots[offset]);
        for (byte groupIndex = 0; groupIndex < scheduleChoices.length; groupIndex++) {
          byte[] group = scheduleChoices[groupIndex];
          if (group[0] == index) {
            scheduleCodes[offset] = groupIndex;

            for (byte choice = 1; choice < group.length; choice++) {
              if (schedulePool.slots[offset + 1] == group[choice]) {
                scheduleCodes[offset + 1] = choice;
              }
            }

            scheduleCodes[offset + 2] = schedulePool.slots[offset + 2];
          }
        }

        offset += 4;
        if (offset >= 32) {
          itemCount = 8;
          rowHeight = 57;
          computeShowValue();
          break;
        }
      }
    }
    if (menuItems != null) {
      if (itemCount == 0) {
        itemCount = menuItems.length / entryStride;
      }
      if (rowHeight == 0) {
        rowHeight = 57;
      }
    }

    selectedIndex = 0;
    listScroll = 0;
    listMenu = menuType;
    listTitle = title;
    GameCanvas.requestRepaint();
    return true;
  }


  public static boolean handleListKey (int key) {
    if (listMenu == 0) {
      return false;
    }
    if (key == 19 && (listMenu == 2 || listMenu == 3)
        && startBuild(menuItems[(selectedIndex + firstEntry) * entryStride + 1])) {
      if (listMenu == 2) {
        setFlag(18);
      }

      if (listMenu == 3) {
        setFlag(19);
      }

      closeList();
    }

    if (key == 3 && listMenu == 8) {
      Zone zone = selectedUnit.getZone();
      int slot = trickSlots[selectedIndex];
      if (!zone.canUpgrade(slot)) {
        appendWord(getString(trickData[13 * slot + 1]));
        appendWord(getTypeName(trickData[13 * slot + 3]));
        showInfo(getString(78), expandString(206));
      } else {
        chosenLevel = selectedUnit.trickLevels[trickSlots[selectedIndex]];
        // 5 is the highest level.
        if (chosenLevel == 5) {
          showInfo(getString(78), getString(210));
        } else {
          chosenCost = trickData[trickSlots[selectedIndex] * 13];
          if (chosenCost > funds) {
            showInfo(getString(23), getString(183));
          } else {
            chosenSlot = trickSlots[selectedIndex];
            // chosenLevel is raised before training. A run below full marks lowers it again.
            chosenLevel++;
            trainee = selectedUnit;
            GameCanvas.setState(6);
            closeList();
          }
        }
      }
    }

    if (key == 18) {
      int offset = 0;

      do {
        if (scheduleChoices[scheduleCodes[offset]][0] < 0) {
          // The empty choice clears only the unit id byte; the line's other bytes are left.
          schedulePool.slots[offset] = 0;
        } else {
          schedulePool.slots[offset] = (byte) schedulePool.units[scheduleChoices[scheduleCodes[offset]][0]].unitId;
          schedulePool.slots[offset + 1] = scheduleChoices[scheduleCodes[offset]][scheduleCodes[offset + 1]];
          schedulePool.slots[offset + 2] = scheduleCodes[offset + 2];
          schedulePool.slots[offset + 3] = scheduleCodes[offset + 3];
        }

        offset += 4;
      } while (offset < 32);
      schedulePool.applySlots();
      closeList();
    }

    if (key == 2) {
      closeList();
    }

    return true;
  }


  public static void computeShowValue () {
    int offset = 0;
    do {
      byte[] group = scheduleChoices[scheduleCodes[offset]];
      byte unitIndex = group[0];
      if (unitIndex >= 0) {
        byte slot = group[scheduleCodes[offset + 1]];
        byte level = schedulePool.units[unitIndex].trickLevels[slot];
        scheduleCodes[offset + 3] = level;
      } else {
        scheduleCodes[offset + 3] = 0;
      }
      offset += 4;
    } while (offset < 32);

    // among entries with the same unit and slot only the highest level counts
    int pass = 0;
    do {
      int best = -1;
      byte bestGroup = -1;
      byte bestSlot = -1;
      byte bestLevel = -1;

      // Each pass starts at its own line. That line and every later line with the same group and
      // trick are zeroed, then the highest level found among them is put back on its line.
      for (int pos = pass * 4; pos < 32; pos += 4) {
        byte groupIndex = scheduleCodes[pos];
        byte slotIndex = scheduleCodes[pos + 1];
        byte level = scheduleCodes[pos + 3];
        if (best < 0 || groupIndex == bestGroup && slotIndex == bestSlot) {
          scheduleCodes[pos + 3] = 0;
          if (level > bestLevel) {
            best = pos;
            bestGroup = groupIndex;
            bestSlot = slotIndex;
            bestLevel = level;
          }
        }
      }

      if (best >= 0) {
        scheduleCodes[best + 3] = bestLevel;
      }
    } while (++pass < 8);

    showValue = 0;
    int index = 0;

    do {
      if (scheduleCodes[index + 2] != 0) {
        // Only lines with a non-zero state pay. Levels 5 and 3 with flag 2 clear give (5 + 3) * 6
        // = 48.
        showValue += scheduleCodes[index + 3] * scaleValue(3);
      }

      index += 4;
    } while (index < 32);

    GameCanvas.requestRepaint();
  }


  public static boolean updateListTitle () {
    if (listMenu == 0) {
      return false;
    }
    updateSoftkeys((listMenu == 9 ? 262144 : listMenu >= 1 && listMenu <= 4 ? 524288 : 8) | 4);

    String msg = listTitle;
    if (listMenu == 9 && showValue > 0) {
      msg = msg + " (" + formatMoney(showValue) + ")";
    }

    setMessage(msg);
    focusSlot = 0;
    GameCanvas.clearKey(2);
    GameCanvas.clearKey(3);
    GameCanvas.clearKeys();
    return true;
  }


  public static void drawArrow (Graphics gc, int x, int y, int dir) {
    gc.setColor(16776960);
    int tipX = x + dir * 3;
    int step = 0;

    do {
      gc.fillRect(tipX - step * dir, y - step * 2, 1, 1 + step * 4);
    } while (++step < 4);

  }


  public static void drawTrickIcon (Graphics gc, int id, int x, int y) {
    pushClip(gc);
    gc.setColor(5932184);
    gc.fillRect(x, y, 20, 20);
    drawSprite(gc, 15 + id, x + 10, y + 10, 3);
    popClip(gc);
    gc.setColor(16777215);
    gc.drawRect(x - 1, y - 1, 20 + 1, 20 + 1);
  }


  public static void drawStars (Graphics gc, int amount, int x, int y, int size) {
    pushClip(gc);
    int width = 18 + AppCore.font.stringWidth((new StringBuffer()).append("").append(amount).toString());
    if (size < width) {
      x += size - width;
    }

    int drawn = 0;
    while (drawn < amount) {
      applyTopClip(gc);
      // Below 57 px only the first icon is drawn and the number follows it: 4 stars in 40 px give
      // one icon and "4".
      if (drawn != 1 || size >= 57) {
        drawSprite(gc, 19, x, y, 20);
        drawn++;
        x += 10;
        continue;
      }

      // too narrow for all icons: one icon followed by the number
      x += 8;
      gc.setColor(16777215);
      AppCore.font.drawString(gc, (new StringBuffer()).append("").append(amount).toString(), x, y, 20);
      break;
    }

    popClip(gc);
  }


  public static boolean handleListMove (int key) {
    return moveListCursor();
  }


  public static void closeList () {
    listMenu = 0;
    GameCanvas.requestRepaint();
    menuItems = null;
    listTitle = null;
    trickSlots = null;
    scheduleCodes = null;
    scheduleChoices = null;
    schedulePool = null;
  }


  public static void paintList (Graphics gc) {
    if (listMenu == 0) {
      return;
    }

    if (isShowing()) {
      return;
    }

    setupFrame(gc);
    listScroll = clamp(selectedIndex * rowHeight - areaHeight + rowHeight, listScroll, selectedIndex * rowHeight);
    int total = itemCount * rowHeight;
    int scrollBar = drawScrollbar(gc, boardX + areaWidth, boardY, areaHeight, listScroll, total);
    areaWidth = areaWidth - scrollBar;

    for (int i = 0; i < itemCount; ++i) {
      int top = i * rowHeight - listScroll;
      if (top < -rowHeight) {
        continue;
      }

      if (top >= areaHeight) {
        break;
      }

      try {
        paintListRow(gc, boardY + top, i);
      } catch (Exception e) {
      }

    }

    areaWidth = areaWidth + scrollBar;
  }


  public static void paintListRow (Graphics gc, int y, int index) {
    if (listMenu == 0) {
      return;
    }

    setClipToFrame(gc);
    boolean isSelected = index == selectedIndex;
    if (isSelected) {
      fillBackground(gc, boardX, y, areaWidth, rowHeight);
    }

    int lineHeight = 15;
    int dimmed = 0;
    int w = areaWidth - (rowHeight + 3) - 1;
    if (menuItems != null) {
      int iconSize = rowHeight - 5;
      int textX = boardX + rowHeight + 2;
      index = (index + firstEntry) * entryStride;
      drawSlotCard(gc, boardX + 2, y + 2, iconSize, menuItems, index, listMenu == 1);
      int textY = y + (rowHeight - lineHeight * (listMenu == 5 ? 2 : 3)) / 2;
      gc.setColor(16777215);
      GameCanvas.drawTextLine(gc, getString(menuItems[index + 3]), 2, textX, textY, w, isSelected);
      int entryY = textY + (lineHeight + 2);
      setClipToFrame(gc);
      short cost = menuItems[index + 2];
      short extra = 0;
      short scaleIndex = 0;
      if (listMenu == 2) {
        extra = menuItems[index + 6];
        scaleIndex = menuItems[index + 5];
      }

      if (menuItems[index + 1] == 0) {
        scaleIndex = 40;
      }

      int scaled = scaleValue(scaleIndex);
      // 1 when all entries don't fit; then only the focused one is shown
      int overflow = drawCost(null, cost, 0, 0, 45) + (extra > 0 ? 3 + drawCost(null, extra, 0, 0, 44) : 0)
          + (scaled > 0 ? 3 + drawCost(null, scaled, 0, 0, 0) : 0) <= w ? 0 : 1;
      // When the costs don't fit, focusSlot picks the one shown in the selected row, and the other
      // rows end in "...".
      if (overflow == 0 || focusSlot == 0 || !isSelected) {
        textX += drawCost(gc, cost, textX, entryY, 45) + 3;
      }

      int entries = 1;
      if (extra != 0) {
        if (overflow == 0 || focusSlot == entries && isSelected) {
          textX += drawCost(gc, extra, textX, entryY, 44) + 3;
        }

        entries++;
      }

      if (scaled != 0) {
        if (overflow == 0 || focusSlot == entries && isSelected) {
          drawCost(gc, scaled, textX, entryY, 0);
        }

        entries++;
      }

      if (isSelected) {
        focusCount = entries;
      }

      if (overflow != 0 && !isSelected && entries > 1) {
        gc.setColor(16777215);
        AppCore.font.drawString(gc, "...", textX, entryY, 20);
      }

    }

    if (listMenu == 8) {
      int iconSize = rowHeight - 5;
      drawTile(gc, boardX + 2, y + 2, iconSize, iconSize, 35);
      gc.setColor(0);
      gc.drawRect(boardX + 2, y + 2, iconSize, iconSize);
      short sprite = trickData[trickSlots[index] * 13 + 2];
      if (sprite >= 0) {
        gc.clipRect(boardX + 2, y + 2, iconSize, iconSize);
        drawSprite(gc, sprite, boardX + rowHeight / 2, y + rowHeight / 2, 3);
      }

      setClipToFrame(gc);
      int shade = dimmed;
      int white = 16777215;
      gc.setColor(shade == 0 ? white
          : (white & 0xff0000) / 2 & 0xff0000 | (white & 0xff00) / 2 & 0xff00 | (white & 0xff) / 2 & 0xff);
      String name = getString(trickData[trickSlots[index] * 13 + 1]);
      short cost = trickData[trickSlots[index] * 13];
      y = y + 3;
      drawStars(gc, selectedUnit.trickLevels[trickSlots[index]], boardX + rowHeight + 3, y, w);
      int nameOffset = (0xff & spriteRects[19 * 7 + 4]) + 2;
      gc.setColor(16777215);
      GameCanvas.drawTextLine(gc, name, 2, boardX + rowHeight + 2, y + nameOffset, w, isSelected);
      setClipToFrame(gc);
      drawCost(gc, cost, boardX + rowHeight + 3, y + nameOffset + lineHeight, 45);
    }

    if (listMenu == 9) {
      int iconSize = rowHeight - 5;
      Unit unit = null;
      byte slot = -1;
      int offset = index * 4;
      byte unitIndex = scheduleChoices[scheduleCodes[offset]][0];
      if (unitIndex >= 0) {
        unit = schedulePool.units[unitIndex];
        slot = scheduleChoices[scheduleCodes[offset]][scheduleCodes[offset + 1]];
      }

      setClipToFrame(gc);
      if (unit != null) {
        drawKindIcon(gc, unit.kind, boardX + 2, y + 2, iconSize);
        int value = 0;
        if (scheduleCodes[offset + 2] == 0) {
          setClipToFrame(gc);
          drawSprite(gc, 14, boardX + rowHeight - 3, y + 3, 24);
        } else {
          value = scheduleCodes[offset + 3] * scaleValue(3);
        }

        int boxX = boardX + rowHeight + 3 + 5;
        int boxY = y + 3;
        setClipToFrame(gc);
        drawTrickIcon(gc, slot, boxX, boxY);
        if (isSelected) {
          if (scheduleCodes[offset + 1] > 1) {
            drawArrow(gc, boxX - 4, boxY + 10, -1);
          }

          if (scheduleCodes[offset + 1] < scheduleChoices[scheduleCodes[offset]].length - 1) {
            drawArrow(gc, boxX + 20 + 3, boxY + 10, 1);
          }
        }

        setClipToFrame(gc);
        drawStars(gc, schedulePool.units[unitIndex].trickLevels[slot], boxX + 31, boxY + 2, w - 35 - 2);
        int valueWidth = 0;
        if (value > 0) {
          valueWidth = drawCost(null, value, 0, 0, 0);
          drawCost(gc, value, areaWidth - valueWidth, y + rowHeight - 2 - 15, 0);
        }

        setClipToFrame(gc);
        gc.setColor(16777215);
        int labelY = y + 4 + 20;
        AppCore.font.drawString(gc, unit.getLabel(), boardX + rowHeight + 3, labelY, 20);
        GameCanvas.drawTextLine(gc, getString(trickData[slot * 13 + 1]), 3, boardX + rowHeight + 2, labelY + lineHeight,
            w - valueWidth - 3, isSelected);

      } else {
        gc.setColor(0);
        gc.fillRect(boardX + 2, y + 2, iconSize, iconSize);
        gc.setColor(16744576);
        GameCanvas.drawTextLine(gc, getString(150), 2, boardX + rowHeight + 3, y + rowHeight / 2 - lineHeight, w, isSelected);
        if (isSelected) {
          gc.setColor(16777215);
          GameCanvas.drawTextLine(gc, getString(151), 3, boardX + rowHeight + 3, y + rowHeight / 2, w, true);
        }

      }

      setClipToFrame(gc);
      gc.setColor(16777215);
      gc.drawRect(boardX + 2, y + 2, iconSize, iconSize);
      AppCore.font.drawString(gc, Integer.toString(index + 1), boardX + 4, y + 3, 20);
    }

    if (dimmed != 0) {
      setClipToFrame(gc);
      drawSprite(gc, 14, boardX + 3, y + 3, 20);
    }
  }


  public static boolean moveListCursor () {
    if (listMenu == 0) {
      return false;
    }
    int previous = selectedIndex;
    if (listMenu == 9) {
      byte group = scheduleCodes[selectedIndex * 4];
      int offset = selectedIndex * 4;
      boolean changed = false;
      if (GameCanvas.keyState == 128) {
        // Changing the unit resets the trick to the group's first one and the line's state to 2.
        // The left and right changes below set the state to 2 as well.
        scheduleCodes[offset] = (byte) ((group + 1) % scheduleChoices.length);
        scheduleCodes[offset + 1] = 1;
        scheduleCodes[offset + 2] = 2;
        changed = true;
      }

      if (GameCanvas.keyState == 1 && scheduleCodes[offset + 1] > 1) {
        scheduleCodes[offset + 1]--;
        scheduleCodes[offset + 2] = 2;
        changed = true;
      }

      if (GameCanvas.keyState == 2 && scheduleCodes[offset + 1] < scheduleChoices[group].length - 1) {
        scheduleCodes[offset + 1]++;
        scheduleCodes[offset + 2] = 2;
        changed = true;
      }

      if (changed) {
        GameCanvas.clearKeys();
        computeShowValue();
        updateListTitle();
      }
    } else if (listMenu != 3) {
      if (GameCanvas.keyState == 1) {
        // Outside the schedule, left and right jump three rows; list 3 only moves by one.
        selectedIndex -= 3;
      }

      if (GameCanvas.keyState == 2) {
        selectedIndex += 3;
      }
    }

    if (GameCanvas.keyState == 4) {
      selectedIndex--;
    }

    if (GameCanvas.keyState == 8) {
      selectedIndex++;
    }

    selectedIndex = clamp(0, selectedIndex, itemCount - 1);
    if (selectedIndex != previous) {
      updateListTitle();
    }

    return true;
  }


  public static void drawTile (Graphics gc, int x, int y, int width, int height, int tile) {
    // tile 35 is a plain fill, other tiles are repeated in staggered rows
    if (tile == 35) {
      gc.setColor(5932184);
      gc.fillRect(x, y, width, height);
      return;
    }

    pushClip(gc);
    int row = 0;
    int rowY = y;
    while (rowY <= y + height + 8) {
      for (int colX = x; colX < x + width + 16; colX += 32) {
        int drawX = colX;
        if ((row & 1) == 0) {
          drawX += 16;
        }

        applyClip(gc, x, y, width, height);
        drawSprite(gc, tile, drawX, rowY, 3);
      }

      rowY += 8;
      row++;
    }

    popClip(gc);
  }


  public static void drawSlotCard (Graphics gc, int x, int y, int size, short[] seq, int index, boolean isSelected) {
    drawTile(gc, x, y, size, size, seq[index]);
    short id = seq[index + 1];
    if (id >= 0) {
      int top = Math.max((size - (0xff & spriteRects[id * 7 + 4])) / 2, 0);
      gc.clipRect(x, y, size, size);
      drawSprite(gc, id, x + size / 2, y + top, 17);
      if (isSelected && seq[index + 8] != 0) {
        setClipToFrame(gc);
        drawSprite(gc, 42, x + size - 1, y + 2, 24);
      }

    }

    setClipToFrame(gc);
    gc.setColor(0);
    gc.drawRect(x, y, size, size);
  }



    // ── MIDI music ─────────────────────────────────────────────────

    /** Starts the player for the "queued" track, if one is pending and
     *  sound is enabled. If a current track is already playing, it is stopped. */
    public static void playTrack() {
        int track = queuedTrack;
        queuedTrack = -1;
        // Without sound (flag 0) the request is dropped, not kept.
        if (!isFlagSet(0) || track < 0) return;
        try {
            stopCurrentTrack();
            stopTrack(track); // Also clears any previous Player via stopTrack.
            // Tracks 24-30 are midiData 0-6, loaded from resources 24-30.
            int midiId = track - 24;
            if (midiData[midiId] != null) {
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
        // Requests are ignored while busy.
        if (busy) return;
        queuedTrack = track;
    }


    /** Stop and close the player currently playing the track. */
    public static void stopTrack(int track) {
        if (track < 0) return;
        try {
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

    public static void nextSplash() {
        splashIndex++;
        // Five splash pictures, 20 ticks each. After the last one the menu opens and the player is
        // asked whether to turn sound on.
        if (splashIndex <= 4) {
            splashTimer = 20;
            setSplashSoftkeys();
        } else {
            GameCanvas.setState(3);
            AppCore.font.init();
            unloadAllImages();
            if (confirm(getString(37), getString(160))) {
                setFlag(0);
                requestTrack(24);
            } else {
                settingFlags &= ~(1L << 0);
            }
        }
    }


    public static void startSplash() {
        splashIndex = 0;
        nextSplash();
        setSplashSoftkeys();
    }
 

    public static void handleSoftKey(int action) {
        if (action == 7) {
            nextSplash();
        }
        
        if (action == 4) {
            GameCanvas.mainThread = null;
        }
    }


    // ── UI Setup ──────────────────────────────────────────────────

    public static void setSplashSoftkeys() {
        updateSoftkeys(0x90);
    }


    // ── Update & Render ───────────────────────────────────────────
    public static void tickSplash() {
        if (splashTimer-- <= 0) {
            nextSplash();
        }
    }


    public static boolean skipSplash(int key) {
        // A key only skips once the screen has been up for at least one tick.
        if (splashTimer < 20) {
            nextSplash();
        }
        return true;
    }


    public static void paintSplash(Graphics g) {
        resetClip(g);
        if (splashIndex == 4) {
            fillBackground(g);
            resetClip(g);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        g.drawImage(loadImage(splashIndex), GameCanvas.centerX, GameCanvas.centerY, 0x3);
    }


    // ── Sprite drawing ────────────────────────────────────────────

    public static void drawSprite(Graphics g, int sprite, int x, int y, int anchor) {
        // spriteRects has 7 bytes per sprite: sheet, anchor x, anchor y, width, height, source x,
        // source y. The sheet is image 9 + sheet.
        int o = sprite * 7;

        int sheet = 0xFF & spriteRects[o++];
        int aX = spriteRects[o++];
        int aY = spriteRects[o++];
        int w = spriteRects[o++];
        int h = spriteRects[o++];

        // Anchor bits: 8 right, 1 horizontal centre, 32 bottom and 2 vertical centre, as in
        // Graphics; 128 uses the sprite's own anchor point.
        if ((anchor & 8) != 0) {
            x -= w;
        } else if ((anchor & 1) != 0) {
            x -= w / 2;
        } else if ((anchor & 128) != 0) {
            x -= aX;
        }
        if ((anchor & 32) != 0) {
            y -= h;
        } else if ((anchor & 2) != 0) {
            y -= h / 2;
        } else if ((anchor & 128) != 0) {
            y -= aY;
        }
        // clipRect narrows the current clip to the sprite, then the whole sheet is drawn shifted
        // so the wanted part lands inside it. Callers reset the clip first.
        g.clipRect(x, y, w, h);
        x -= 0xFF & spriteRects[o++];
        y -= 0xFF & spriteRects[o++];
        g.drawImage(loadImage(9 + sheet), x, y, 0x14);
    }

    
    public static void fillBackground(Graphics g) {
        g.setColor(0x5A8498);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }


    public static void loadSpriteTable() {
        animFrames = loadResourceBlocks(23);
        spriteRects = animFrames[0];
    }


    public static void drawTileMarker(Graphics g, int style, int x, int y) {
        resetClip(g);
        // Yellow below 92, red for 92-94, blue from 95 up. Styles 96 and 97 draw a 15 or 31 px
        // drop for water one or two levels deep.
        g.setColor(style < 92 ? 0xFFFF00 : (style < 95 ? 0xD45555 : 0x7CC0DF));
        if (style >= 96) {
            g.fillRect(x - 14, y + 2, 1, style == 96 ? 15 : 31);
        } else if (style == 89 || style == 92) {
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
    public static void drawSpriteAt(Graphics g, int sprite, int x, int y) {
        if (g == null) {
            int o = sprite * 7;
            int aX = spriteRects[o + 1];
            int aY = spriteRects[o + 2];
            int w = spriteRects[o + 3];
            int h = spriteRects[o + 4];
            // Only sprites that overlap x 10..118 and y 45..99 are captured. Positions are stored
            // relative to the view centre (64, 72) as bytes.
            if (!isInRange(x - aX, 118, 10 - w) || !isInRange(y - aY, 99, 45 - h)) {
                return;
            } else {
                writeShort(sprite);
                writeByte(x - 64);
                writeByte(y - 72);
                return;
            }
        }
        int o = sprite * 7;
        int sheet = 0xFF & spriteRects[o++];
        int x1 = x - spriteRects[o++];
        int y1 = y - spriteRects[o++];
        // setClip replaces the clip here, where drawSprite narrows it.
        g.setClip(x1, y1, spriteRects[o++], spriteRects[o++]);
        x1 -= 0xFF & spriteRects[o++];
        y1 -= 0xFF & spriteRects[o++];
        g.drawImage(loadImage(9 + sheet), x1, y1, 0x14);
    }



    // ── String formatting ────────────────────────────────────────
    public static String formatMoney(int n) {
        String s = getString(181);
        // A one-character string 181 goes before the number; otherwise its second character goes
        // after it.
        if (s.length() == 1) return s + n;
        return "" + n + s.charAt(1);
    }



    // ── UTF-8 codepoint decoder ──────────────────────────────────
    public static String decodeUtf(byte[] b, int off, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int c = b[off + i];
            if (c == 0) break;
            // Handles 1-, 2- and 3-byte UTF-8 sequences; a 0 byte ends the string.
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


    /** Returns the locale display name for the given index (0–4). */
    public static final String getLocaleName(int idx) {
        if (languageNames == null) {
            languageNames = new String[5];
            languageCodes = new String[5];
            byte[] buf = new byte[0x14];
            for (int i = 0; i < 5; i++) {
                try {
                    InputStream is = GameCanvas.midlet.getClass()
                            .getResourceAsStream("/" + (18 + i));
                    // Resources 18-22 start with a 20-byte header: the language code at offset 2
                    // (3 bytes) and the name at offset 5 (15 bytes).
                    is.read(buf, 0, buf.length);
                    languageNames[i] = decodeUtf(buf, 5, 0xF);
                    languageCodes[i] = decodeUtf(buf, 2, 0x3);
                    is.close();
                } catch (Exception e) {
                    languageNames[i] = languageCodes[i] = "???";
                }
            }
        }
        return languageNames[idx];
    }


    /** Loads the locale catalog for the player's preferred language. */
    public static void loadStrings() {
        GameCanvas.updateLoading();
        try {
            formatArgs = new String[0xA];
            byte[] data = loadResource(18 + language);

            // Resource 18 + language: a big-endian count, then that many zero-terminated UTF-8
            // strings.
            int n = ((0xFF & data[0]) << 8) | (0xFF & data[1]);
            strings = new String[n];

            int pos = 2;
            for (int i = 0; i < n; i++) {
                int start = pos;

                while (data[pos] != 0) {
                    pos++;
                }

                strings[i] = decodeUtf(data, start, pos - start);

                pos++;
            }
        } catch (Exception e) {
        }
        GameCanvas.updateLoading();
    }


    public static void appendMoney(int value) {
        appendWord(formatMoney(value));
    }



    public static final void detectLocale() {
        getLocaleName(0);
        String loc = GameCanvas.midlet.getAppProperty("Locale");
        // The JAD property comes first, then the platform locale, then "en". Only an exact match
        // with a language code is used; otherwise language stays 0.
        if (loc == null || loc.length() < 2) {
            loc = System.getProperty("microedition.locale");
        }
        if (loc == null || loc.length() < 2) {
            loc = "en";
        }
        language = 0;
        for (byte i = 0; i < 5; i++) {
            if (loc.equals(languageCodes[i])) {
                language = i;
            }
        }
    }


    /** Appends an arbitrary string as the next expansion argument. */
    public static void appendWord(String word) {
        // formatArgs holds 10 entries.
        formatArgs[formatArgCount++] = word;
    }


    /** Appends an integer as the next expansion argument. */
    public static void appendInt(int value) {
        appendWord(Integer.toString(value));
    }


    /** Expands the string at the given catalog index, replacing ^N placeholders. */
    public static String expandString(int index) {
        // Resets the argument count, so arguments must be appended just before this call, and each
        // is used once.
        formatArgCount = 0;
        if (index < 0) return null;
        String s = getString(index);
        StringBuffer buf = new StringBuffer();
        int i = 0;
        for (;;) {
            int j = s.indexOf('^', i);
            if (j < 0) {
                buf.append(s.substring(i));
                break;
            }
            buf.append(s.substring(i, j++));
            // ^1 to ^9 take formatArgs[0] to [8]; "^2" is the second argument appended.
            buf.append(formatArgs[s.charAt(j++) - '1']);
            i = j;
        }

        return buf.toString();
    }


    public static String getString(int i) {
        return strings[i];
    }


    public static void initTrainingTables() {
        targetFrames = new short[][]{
            {-1, 7, 8, 9, 10},
            {10, 9, 8, 7, 4, 5, 6},
            {10, 9, 8, 7, 1, 2, 3}};
        // Indexed by chosenSlot, which comes from trick bits 0-3. initTables sets the last four
        // sources to null.
        trainingPaths = new int[][]{
            jumpPath, ballPath, ringPath, wavePath, levelRowsA, bonusValues, commandIds, defenseTable};
    }


    public static void initTraining() {
        if (trainingPaths == null) {
            initTrainingTables();
        }
        trainingPos = 0;
        trainingPhase = 0;
    }


    public static void handleTrainingCommand(int cmd) {
        if (cmd == 0x15) {
            trainingPhase = 1;
            updateTrainingSoftkeys();
            countdown = 35;
            // The try count restarts at 20 for a different trick. Each run, hit or miss, adds one,
            // which slows the marker.
            if (lastTrainedTrick != chosenSlot) {
                lastTrainedTrick = chosenSlot;
                trainingTries = 20;
            }
            // The marker step grows with level from 5/149 to 9/149 of the area width. Width 174 at
            // level 3 gives 5 + 5 * 2 / 4 = 7 points per tick, and 7 * 20 / 28 = 5 after eight
            // more tries.
            int finalDist = areaWidth * 9 / 149;
            int offset = areaWidth * 5 / 149;
            int step = offset + (finalDist - offset) * (chosenLevel - 1) / 4;
            markerSpeed = Math.max(step * 20 / trainingTries, 1);
        }
        if (cmd == 0x2) {
            trainingPath = trainingTargets = null;
            pathLines = null;
            GameCanvas.setState(0x4);
            // The cost is only charged once a run has started.
            if (trainingPhase != 0) {
                funds -= chosenCost;
            }
        }
    }


    public static void updateTrainingSoftkeys() {
        int actions = trainingPhase == 0 ? 0x200004 : 0x4;
        updateSoftkeys(actions);
        setMessage(getString(78));
    }


    public static void updateTraining() {
        boolean flag = false;
        short[] sa;
        short[] motion;
        if (trainingTargets != null) {
            flag = true;
            // flag ends up true only when every target has played its whole frame list.
            for (int i = trainingTargets.size() - 1; i >= 0; i--) {
                sa = (short[]) trainingTargets.elementAt(i);
                motion = (short[]) targetFrames[(int) sa[2]];
                if (flag && sa[3] < motion.length) {
                    flag = false;
                }
                sa[3]++;
                // Targets the marker has passed by 10 points or more count as missed.
                if (trainingPhase == 3 && sa[2] == 0 && trainingPos >= sa[0] + 10) {
                    sa[2] = 2;
                    sa[3] = 0;
                }
            }
        }
        if (isShowing()) {
            return;
        }
        if (trainingPhase == 1) {
            // Phase 1 counts down 35 ticks, phase 3 runs the marker and phase 4 shows the result.
            if (countdown-- == 0) {
                trainingPhase = 3;
            }
        } else if (trainingPhase == 3) {
            if (countdown-- <= 0) {
                trainingPos += markerSpeed;
            }
            // The run ends once the marker is past the path's end and all target animations have
            // finished.
            if (trainingPath == null || trainingPos < trainingPath.size() || !flag) {
                return;
            }
            trainingPhase = 4;
            updateTrainingSoftkeys();
            trainingPos = 0;
            int num = 0;
            for (int i = 0; i < trainingTargets.size(); i++) {
                sa = (short[]) trainingTargets.elementAt(i);
                if (sa[2] == 0) {
                    sa[2] = 2;
                    sa[3] = 0;
                }
                if (sa[2] == 1) {
                    num++;
                }
            }
            int percent = num * 100 / trainingTargets.size();
            String s = "";
            int track = 25;
            if (percent == 100) {
                appendWord(trainee.getLabel());
                appendInt(chosenLevel);
                s = expandString(207);
                track = 27;
                // Full marks raise the trick level, save the pool and make the animal perform the
                // trick once. Anything less undoes the raise made in handleListKey.
                trainee.trickLevels[chosenSlot]++;
                trainee.zone.save();
            } else {
                appendInt(percent);
                chosenLevel--;
                s = expandString(208);
            }
            showNotice(getString(78), s, 1, track);
            trainingTries++;
            trainee.nextTrick = -1;
            if (percent == 100) {
                trainee.nextTrick = chosenSlot;
                lastTrainedTrick = -1;
            }
            handleTrainingCommand(2);
        }
    }


    public static void pauseTraining() {
        if (trainingPhase == 0 || trainingPhase == 4) {
            return;
        }
        trainingPhase = 1;
        updateTrainingSoftkeys();
        countdown = 35;
    }


    public static boolean handleTrainingKey(int which) {
        if (trainingPhase == 3) {
            // Keys '1'-'9' give 1-9.
            which -= 48;
            if (which > 0 && which <= 9) {
                for (int i = 0; i < trainingTargets.size(); i++) {
                    short sa[] = (short[]) trainingTargets.elementAt(i);
                    // A key judges the first pending target lying between 20 points ahead of the
                    // marker and 10 behind it. The wrong digit misses that target.
                    if (sa[2] == 0 && trainingPos >= sa[0] - 20 && trainingPos <= sa[0] + 10) {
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


    public static void paintTraining(Graphics g) {
        resetClip(g);
        if (trainingPath == null) {
            buildPath(areaWidth, areaHeight - 37);
        }
        setupFrame(g);
        g.setColor(0xEFC500);
        for (int i = 0; i < pathPoints.length - 1; i++) {
            g.drawLine(pathLines[i * 2], pathLines[i * 2 + 1],
                    pathLines[i * 2 + 2], pathLines[i * 2 + 3]);
        }
        int x = boardX + 3;
        int y = boardY + 3;
        drawTrickIcon(g, chosenSlot, x, y);
        x += 25;
        int stars = chosenLevel;
        if (trainingPhase != 4 && GameCanvas.blink) {
            stars--;
        }
        drawStars(g, stars, x, boardY, 300);
        g.setColor(0xffffff);
        String label = getString(trickData[chosenSlot * 13 + 1]);
        AppCore.font.drawString(g, label, x, boardY + 15 + 2, Graphics.LEFT | Graphics.TOP);

        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < trainingTargets.size(); i++) {
                short[] sa = (short[]) trainingTargets.elementAt(i);
                short[] pos = (short[]) trainingPath.elementAt(sa[0]);
                int ux = boardX + pos[0];
                int uy = boardY + pos[1] + 37;
                short[] motion = (short[]) targetFrames[(int) sa[2]];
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
        boolean showMarker = trainingPhase == 3 || (trainingPhase == 1 && countdown % 10 >= 5);
        if (showMarker && trainingPos < trainingPath.size()) {
            short[] pos = (short[]) trainingPath.elementAt(trainingPos);
            int ux = boardX + pos[0];
            int uy = boardY + pos[1] + 37;
            drawSpriteAt(g, 0x13, ux, uy);
            if (trainingPhase == 1) {
                g.setColor(0x000000);
                int sec = 1 + countdown / 10;
                AppCore.font.drawString(g, "" + sec, ux, uy, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }


    public static void addLine(int x1, int y1, int x2, int y2) {
        // Adds one point per pixel along the longer axis in 8.8 fixed point, leaving out the start
        // point: (0,0) to (4,2) adds (1,0), (2,1), (3,1) and (4,2).
        int dx = x2 - x1;
        int dy = y2 - y1;
        x1 *= 256;
        y1 *= 256;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        int stepX = dx * 256 / steps;
        int stepY = dy * 256 / steps;
        for (int i = 0; i < steps; i++) {
            x1 += stepX;
            y1 += stepY;
            trainingPath.addElement(new short[]{(short) (x1 / 256), (short) (y1 / 256)});
        }
    }


    /**
     * Parses the current slot's packed waypoints into the path and its targets.
     *
     * Populates three collections from packed waypoint integers in
     * trainingPaths[chosenSlot]:
     * - trainingPath: pixel positions of every point along the path
     * - trainingTargets: one entry per target: path position, key digit,
     * state and animation frame
     * - pathLines: waypoint screen positions for drawing the path lines
     */
    public static void buildPath(int width, int height) {
        trainingPath = new Vector();
        trainingTargets = new Vector();
        pathPoints = trainingPaths[(int) chosenSlot];
        int length = pathPoints.length;
        int x = 0;
        int y = 0;
        pathLines = new int[length * 2];
        for (int i = 0; i < length; i++) {
            int waypoint = pathPoints[i];

            // Waypoint coordinates run 0-400 across the area, so x 200 in an area 174 px wide is
            // 87.
            int newx = (waypoint & 511) * width / 400;
            int newy = ((waypoint >> 9) & 511) * height / 400;
            int digit = (waypoint >> 18) & 15;
            int lowestLevel = (waypoint >> 22) & 15;

            // If not the first waypoint, adds the path points from the
            // previous waypoint to this one.
            if (i != 0) {
                addLine(x, y, newx, newy);
            }
            pathLines[i * 2] = boardX + newx;
            pathLines[i * 2 + 1] = boardY + newy + 37;
            x = newx;
            y = newy;
            // if there's a target at this waypoint.
            if (lowestLevel > 0 && lowestLevel <= chosenLevel) {
                // Targets appear from their level up; a lowest level of 3 shows from chosenLevel
                // 3. The negative starting frames stagger their appearance by one tick each.
                int frame = -trainingTargets.size();
                // state 0 = pending
                // state 1 = hit
                // state 2 = missed
                trainingTargets.addElement(new short[]{(short) trainingPath.size(), (short) digit, 0, (short) frame});
            }
        }
    }


    public static String getGoalText(int x) {
        // These figures must match checkGoal.
        if (x == 7) {
            appendMoney(40000);
            appendInt(1200);
        }
        if (x == 8) {
            appendMoney(45000);
            appendInt(2000);
            appendInt(75);
        }
        if (x == 9) {
            appendMoney(0);
            appendInt(3000);
            appendInt(100);
        }
        return expandString(347 + x);
    }


    public static void updateGoalNotice(int i, int j) {
        if (isShowing()) {
            return;
        }
        if (goalLevel < 0) {
            return;
        }
        if (goalMessage != 0) {
            showNotice(formatLevel(goalLevel), getGoalText(goalMessage - 347), 4);
            goalMessage = 0;
            pressCount = 0;
            goalPending = false;
        }
        if (i == 4) {
            pressCount++;
            if (goalPending) {
                goalMessage = 347 + goalLevel;
                return;
            }
        }
    }


	/*------------------------- ITEM GROUPS BY GROUP -----------------------*/
	public static int filterItemsByGroup(int group)
	{
		visibleCount = 0;
		selectedRow = 0;
		for (int i = 0; i < items.length; i++)
		{
			byte[] item = items[i];

			if (item[2] != group)
			{
				continue;
			}
			if ((item[0] == 44) && (currentLevel < 0))
			{
				continue;
			}
			visibleItems[visibleCount] = item;
			if (i == selectedItem)
			{
				selectedRow = visibleCount;
			}
			visibleCount++;
		}
		return visibleCount;
	}


	/*------------------------------------------------*/
	public static boolean isItemLocked(int id)
	{
		if (id < FIRST_L || id > LAST_L)
		{
			return false;
		}
		// Level items 52-61 stand for levels 0-9. A level opens once it is not above openLevel,
		// e.g. item 60 (level 8) needs openLevel 8.
		return (id - FIRST_L > openLevel) ? true : false;
	}


	public static byte getItemGroup(int index)
	{
		return (index >= 0) && (index < items.length) ? items[index][2] : -1;
	}


	public static void selectItemInGroup(int offset)
	{
		byte group = getItemGroup(selectedItem);

		for (int i = 0; i < items.length; i++)
		{
			if ((items[i][2] == group) && (offset-- == 0))
			{
				selectedItem = i;
				return;
			}
		}
	}


	public static boolean selectGroup(int group, boolean select)
	{
		for (byte i = 0; i < items.length; i++)
		{
			if (items[i][2] == group)
			{
				if (select)
				{
					selectedItem = i;

					if (group == 50)
					{
						// The level list opens on the highest unlocked level, at most the third:
						// openLevel 9 gives +2.
						selectedItem += (Math.min((openLevel - 7), 2));
					}
					if (group == 96 && isFlagSet(2))
					{
						selectedItem += 1;
					}
					if (group == 100)
					{
						selectedItem += language;
					}

					// The goal item (44) is skipped in free play.
					while ((items[selectedItem][0] == 44) && (currentLevel < 0))
					{
						selectedItem++;
					}

					refreshHint();
				}
				return true;
			}
		}
		return false;
	}


	public static String getItemLabel(byte[] item)
	{
		String str = getString(item[1]);
		byte id = item[0];

		if (id == 35)
		{
			str = new StringBuffer().append(str).append(" ").append(getString(isFlagSet(0) ? 54 : 55)).toString();
		}
		if (id >= FIRST_L && id <= LAST_L)
		{
			str = formatLevel(item[0] - FIRST_L);
		}
		if (id >= FIRST_I && id <= LAST_I)
		{
			str = getLocaleName(item[1]);
		}
		return str;
	}


	public static String getCurrentLabel()
	{
		return getItemLabel(items[selectedItem]);
	}


	/*-------------------------------------------------------------*/
	public static void handleCommand(int keyCode)
	{
		GameCanvas.menuFeedback();
		if (keyCode == 3)
		{
			int curr = selectedItem;
			byte id = (curr >= 0) && (curr < items.length) ? items[curr][0] : (byte) -1;

			// one-time notes for some items
			if (!isItemLocked(id))
			{
				if ((id == 30) && !isFlagSet(5))
				{
					showError(getCurrentLabel(), getString(357));
					setFlag(5);
					saveSettings();
				}
				if ((id == 51) && !isFlagSet(7))
				{
					showError(getCurrentLabel(), getString(359));
					setFlag(7);
					saveSettings();
				}
			}

			// open the sub-menu of the item, or run its command
			if (selectGroup(items[selectedItem][0], true) == false)
			{
				handleCommand(items[selectedItem][0]);
			}
		}

		if (isItemLocked(keyCode))
		{
			showInfo(getCurrentLabel(), getString(194));
		} else
		{
			// go up one depth level
			if (keyCode == 2)
			{
				// In the top menu, back asks to exit. Elsewhere it goes to the parent item, or
				// back to the game (43) when there is none.
				if (getItemGroup(selectedItem) == 120)
				{
					handleCommand(4);
				} else
				{
					if (gotoParent(true) < 0)
					{
						handleCommand(43);
					}
				}
			}

			if (keyCode == 43)
			{
				GameCanvas.setState(4);
			}

			if ((keyCode == 45) && confirm(getCurrentLabel(), getString(163)))
			{
				restartLevel();
				barMessage = null;
				GameCanvas.setState(4);
				fillTarget = 0;
				fillLevel = 0;
				gameState = 0;
				stageIndex = 0;
			}

			// exit application
			if ((keyCode == 4) && confirm(getString(6), getString(161)))
			{
				GameCanvas.setState(0);
				GameCanvas.mainThread = null;
			}
			if ((keyCode == 49) && confirm(getCurrentLabel(), getString(162)))
			{
				saveGame();
				requestTrack(24);
				selectGroup(120, true);
			}

			if (keyCode == 34)
			{
				showError(getCurrentLabel(), new StringBuffer().append(getString(357)).append(getString(248)).toString());
			}

			// about... dialog
			if (keyCode == 39)
			{
				appendWord(GameCanvas.midlet.getAppProperty(PROP_VERSION));
				showError(getCurrentLabel(), expandString(249));
			}

			// switch level
			if ((keyCode >= FIRST_L) && (keyCode <= LAST_L))
			{
				messageEndX = messageX;
				barSlidingIn = false;
				fillTarget = 0;
				fillLevel = 0;
				gameState = 0;
				stageIndex = 0;

				// keyCode - FIRST_L is the level number, 7 to 9 for the shown items.
				if (loadLevel(keyCode - FIRST_L))
				{
					GameCanvas.setState(4);
					levelLoaded = true;
				}
			}

			// load the game
			if (keyCode == 51)
			{
				messageEndX = messageX;
				barSlidingIn = false;

				loadLevel(-1);

				GameCanvas.setState(4);
			}

			// reset game
			if ((keyCode == 46) && confirm(getCurrentLabel(), getString(158)))
			{
				GameCanvas.toggleBusy();

				// Clears settings bits 5-43, the one-time notes among them, and keeps bits 0-4.
				settingFlags &= ~0xfffffffffe0L;

				resetGame();

				fillTarget = 0;
				fillLevel = 0;
				gameState = 0;
				stageIndex = 0;

				GameCanvas.toggleBusy();
				showError(getCurrentLabel(), getString(159));
			}

			// toggle sound
			if (keyCode == 35)
			{
				settingFlags ^= 1L << 0;

				// if sound active: start sound track, else stop any sound track
				if (isFlagSet(0))
				{
					// Inside item 32's group track 24 plays; elsewhere 25.
					requestTrack(getItemGroup(selectedItem) == 32 ? 24 : 25);
				} else
				{
					stopCurrentTrack();
				}
			}

			if (keyCode == 44)
			{
				showError(getString(44), new StringBuffer().append(formatLevel(currentLevel)).append("\n").append(getGoalText(currentLevel)).toString());
			}
			if (keyCode == 97)
			{
				settingFlags &= ~(1L << 2);
				saveSettings();
				gotoParent(true);
			}
			if (keyCode == 98)
			{
				setFlag(2);
				saveSettings();
				gotoParent(true);
			}
			if ((keyCode >= FIRST_I) && (keyCode <= LAST_I))
			{
				if (language != (byte) (keyCode - FIRST_I))
				{
					language = (byte) (keyCode - FIRST_I);
					loadStrings();
					// Resetting softKeyActions makes updateSoftkeys relabel the keys in the new
					// language.
					softKeyActions = 0;
					saveSettings();
				}
				gotoParent(true);
			}

			// check if this is a game command
			handleGameCommand(keyCode);
		}
	}


	public static void addItem(int id, int strId, int gr)
	{
		byte[] item = new byte[3];
		item[0] = (byte) id;
		item[1] = (byte) strId;
		item[2] = (byte) gr;

		itemQueue.addElement(item);
	}


	public static void initItems()
	{
		// Each item is {command id, string id, group}. An item whose id equals a group number
		// opens that group as a submenu; 120 is the top menu and 121 the in-game menu.
		itemQueue = new Vector();

		// top level menu
		addItem(30, 29, 120);
		addItem(34, 33, 120);
		addItem(32, 31, 120);
		addItem(4, 34, 120);
		addItem(51, 36, 30);
		addItem(50, 35, 30);
		addItem(59, 56, 50);
		addItem(60, 56, 50);
		addItem(61, 56, 50);
		addItem(35, 37, 32);
		addItem(96, 51, 32);
		addItem(46, 40, 32);
		addItem(100, 50, 32);
		addItem(39, 42, 32);
		addItem(97, 52, 96);
		addItem(98, 53, 96);

		// in-game menu
		addItem(43, 43, 121);
		addItem(44, 44, 121);
		addItem(34, 33, 121);
		addItem(48, 31, 121);
		addItem(45, 45, 121);
		addItem(49, 46, 121);
		addItem(35, 37, 48);

		// input languages
		int i = 0;
		do
		{
			// Language items carry the language number in the string slot, which getItemLabel
			// passes to getLocaleName.
			addItem(FIRST_I + i, i, 100);
		} while (++i < 5);

		addItem(70, 58, 24);
		addItem(71, 59, 24);
		addItem(72, 60, 24);
		addItem(74, 62, 24);
		addItem(76, 64, 24);
		addItem(73, 61, 24);
		addItem(78, 66, 25);
		addItem(80, 68, 25);
		addItem(84, 72, 25);
		addItem(85, 73, 25);
		addItem(90, 78, 26);
		addItem(86, 74, 26);
		addItem(93, 81, 26);

		// transform item list into array
		items = new byte[itemQueue.size()][];
		itemQueue.copyInto(items);
		itemQueue = null;

		visibleItems = new byte[15][];
		selectedItem = 0;
	}


	public static void refreshHint()
	{
		int parent = gotoParent(false);

		byte gr = getItemGroup(selectedItem);
		setMessage(parent >= 0 ? getItemLabel(items[parent]) : getString(gr == 120 ? 146 : gr == 24 ? 83 : gr == 25 ? 84 : gr == 26 ? 85 : 147));

		updateSoftkeys((getItemGroup(selectedItem) == 120 ? 16 : 4) | 8);
	}


	public static String formatLevel(int level)
	{
		// Level 7 shows as 1. Free play (negative) uses string 36.
		return level >= 0 ? new StringBuffer().append(getString(56)).append(level - 6).toString() : getString(36);
	}


	public static boolean handleKeyMove(int keyCode)
	{
		return moveSelectionByKey();
	}


	public static int gotoParent(boolean flag)
	{
		for (byte i = 0; i < items.length; i++)
		{
			// The parent is the item whose id equals the current group; -1 at the top.
			if (items[i][0] == items[selectedItem][2])
			{
				if (flag)
				{
					selectedItem = i;
					refreshHint();
				}
				return i;
			}
		}
		return -1;
	}


	/*------------------------- PAINT SELECTION MENU -----------------------*/
	/** Paint the menu
	 */
	public static void paintMenu(Graphics g)
	{
		// no display on some states
		if (menuHidden != 0)
		{
			return;
		}
		if (isShowing())
		{
			return;
		}

		// filter the items that should be shown depending on context
		filterItemsByGroup(getItemGroup(selectedItem));

		int scrollEnd = GameCanvas.contentHeight - 6;
		// Eases half the remaining distance each frame.
		offsetY += (scrollEnd - offsetY) / 2;

		final int fh = AppCore.menuFont.getHeight();
		int optionHeight = fh;
		int scrollHeight = visibleCount * optionHeight;
		int cursorPos = selectedRow * optionHeight;
		// compute the width of the menu, as the width required by the biggest item,
		// plus some margin
		areaWidth = 0;
		for (int i = 0; i < visibleCount; i++)
		{
			int width = AppCore.menuFont.stringWidth(getItemLabel(visibleItems[i]));

			areaWidth = Math.max(areaWidth, width);
		}
		// 34 px beyond the widest label for the marker sprite and margins, rounded up to even.
		areaWidth += Math.max(12, 11) * 2 + 12 - 2;
		areaWidth = Math.min((areaWidth + 1) & ~1, GameCanvas.screenWidth);
		areaHeight = Math.min(GameCanvas.contentHeight - 10, scrollHeight);
		boardX = (GameCanvas.screenWidth - areaWidth) / 2;
		boardY = GameCanvas.contentTop + (GameCanvas.contentHeight - areaHeight) / 2;
		// draw a border around the items
		resetClip(g);
		drawFrame(g, boardX - 2, boardY - 2, areaWidth + 4, areaHeight + 4, 680);
		// keep the selected item visible
		menuScroll = Math.min(menuScroll, cursorPos);
		menuScroll = Math.max(menuScroll, cursorPos - (areaHeight - optionHeight));
		menuScroll = Math.min(menuScroll, scrollHeight - areaHeight);
		int offset = -menuScroll;
		// center the items if they fit on one screen
		if (scrollHeight < scrollEnd)
		{
			offset = (areaHeight - scrollHeight) / 2;
		}
		int scrollbarW = 0;
		if (scrollHeight - areaHeight > 2)
		{
			scrollbarW = drawScrollbar(g, boardX + areaWidth, boardY, areaHeight, menuScroll, scrollHeight);
		}
		for (int i = 0; i < visibleCount; i++)
		{
			if (offset > areaHeight)
			{
				break;
			}

			if (offset >= -optionHeight)
			{
				byte id = visibleItems[i][0];
				String text = getItemLabel(visibleItems[i]);
				// compute the position for the label
				int width = AppCore.menuFont.stringWidth(text);
				int margin = (areaWidth - width - scrollbarW) / 2;
				int xpos = boardX + margin;
				int ypos = boardY + offset + (optionHeight - fh) / 2;
				boolean locked = isItemLocked(id);
				// highlight the selected item
				if (i == selectedRow)
				{
					setClipToFrame(g);
					g.setColor(5475276);
					g.fillRect(boardX, ypos, areaWidth - scrollbarW, fh);
				}
				// draw the label shadow
				setClipToFrame(g);
				g.setColor(4750725);
				AppCore.menuFont.drawString(g, text, xpos + 1, ypos + 1, Graphics.LEFT | Graphics.TOP);
				if (i == selectedRow)
				{
					g.setColor(locked ? 0 : 16775353);
					AppCore.menuFont.drawString(g, text, xpos, ypos, Graphics.LEFT | Graphics.TOP);

					// draw the selection marker
					if (!isShowing())
					{
						final int x = xpos - 3 - 11;
						if (x >= 0)
						{
							setClipToFrame(g);
							drawSprite(g, 42, x, ypos + fh / 2, 6);
						}
					}
				} else
				{
					g.setColor(locked ? 0 : 16761931);
					AppCore.menuFont.drawString(g, text, xpos, ypos, Graphics.LEFT | Graphics.TOP);
				}
				// draw the locked marker
				if (locked)
				{
					setClipToFrame(g);
					drawSprite(g, 14, xpos + width + 3 + 6, ypos + fh / 2, 3);
				}
			}
			offset += optionHeight;
		}
		resetClip(g);
	}


	/*------------------------------------------------*/
	public static boolean moveSelectionByKey()
	{
		int keyDir = 0;
		int step = 0;

		// Up and down move one item, left and right ten, never past the ends of the group;
		// getItemGroup gives -1 outside the list.
		if (GameCanvas.keyState == 4)
		{
			keyDir = -1;
			step = 1;
		}
		if (GameCanvas.keyState == 8)
		{
			keyDir = 1;
			step = 1;
		}
		if (GameCanvas.keyState == 1)
		{
			keyDir = -1;
			step = 10;
		}
		if (GameCanvas.keyState == 2)
		{
			keyDir = 1;
			step = 10;
		}

		boolean ok = false;

		for (int i = 0; i < step; i++)
		{
			int next = selectedItem;

			while (next < items.length)
			{
				next += keyDir;
				if (getItemGroup(next) != getItemGroup(selectedItem))
				{
					break;
				}
				if ((items[next][0] == 44) && (currentLevel < 0))
				{
					continue;
				}
				selectedItem = next;
				ok = true;

				GameCanvas.menuFeedback();
				break;
			}
		}
		if (ok)
		{
			refreshHint();
		}
		return true;
	}


	/*----------------------- EVENT MANAGEMENT -----------------------------*/
	public static int runEventLoop()
	{
		// The loop ends when dismissMessage sets dismissResult to 0 or more, or when mainThread is
		// cleared.
		dismissResult = -1;
		loopTime = System.currentTimeMillis();
		while (GameCanvas.mainThread != null)
		{
			try
			{
				while (dispatchEvent()) ;

				if (dismissResult < 0)
				{
					GameCanvas.tick();
					// wait for the rest of the 100 ms frame
					sleepMillis(clamp(10, (int) (100L - (System.currentTimeMillis() - loopTime)), 100));
					loopTime = System.currentTimeMillis();
					continue;
				}
			} catch (Exception ex)
			{
				continue;
			}
			break;
		}
		int result = dismissResult;
		dismissResult = -1;
		return result;
	}


	public static void queueEvent(int type, int data)
	{
		if (eventQueue == null)
		{
			eventQueue = new int[100];
			eventHead = 0;
			eventTail = 0;
		}
		// The type goes in the low byte and the data above it. dispatchEvent shifts
		// arithmetically, so negative data survives: key -11 with type 1 packs to -2815 and reads
		// back as -11.
		eventQueue[eventTail++] = (type) + (data << 8);
		// A ring of 100. A tail catching up with the head reads as empty, so at most 99 events can
		// wait.
		if (eventTail >= 100)
		{
			eventTail = 0;
		}
	}


	private static boolean dispatchEvent()
	{
		if (eventQueue == null || eventTail == eventHead)
		{
			return false;
		}
		int event = eventQueue[eventHead++];
		if (eventHead >= 100)
		{
			eventHead = 0;
		}
		int data = event >> 8;
		switch (event & 255)
		{
			case 0:
				GameCanvas.onKeyPressed(data);
				break;
			case 1:
				GameCanvas.onKeyReleased(data);
				break;
			case 2:
				GameCanvas.handleSoftKey(data);
				break;
			default:
				break;
		}
		return true;
	}


	/*------------------------- MESSAGE MANAGEMENT -------------------------*/

	public static void updateMessageBar()
	{
		if (GameCanvas.isPaused())
		{
			return;
		}
		if (barMessage == null)
		{
			return;
		}
		if (barSlidingIn)
		{
			// slide in
			messageSlide++;
			// messageSlide runs from -16 to 16, but paintMessageBar clamps it at 0. The bar slides
			// in over 16 ticks and rests for 16 ticks before scrolling; leaving works the same way
			// in reverse.
			if (messageSlide >= 16)
			{
				barSlidingIn = false;
			}
		} else
		{
			// scroll, then slide out
			if (messageX > messageEndX)
			{
				messageX -= 3;
			} else
			{
				messageSlide--;
				if (messageSlide <= -16)
				{
					barMessage = null;
				}
			}
		}
	}


	public static void paintMessageBar(Graphics g)
	{
		resetClip(g);
		int y1 = Math.min(messageSlide, 0);
		int y0 = getPanelHeight();
		g.setColor(81257);
		g.fillRect(0, y0, GameCanvas.screenWidth, 16);
		g.setColor(15658683);
		g.fillRect(0, y0 + 16, GameCanvas.screenWidth + 2, 1);
		if (barMessage != null)
		{
			g.setColor(0xffffff);
			AppCore.messageFont.drawString(g, barMessage, messageX, getPanelHeight() + y1 + 1, Graphics.LEFT | Graphics.TOP);
		}
	}


	public static boolean showMessage(String msg)
	{
		/* if message is already displayed, exit */
		if (barMessage != null)
		{
			// A second message while one is shown is dropped.
			return false;
		}

		barMessage = msg;
		final int msgLen = AppCore.messageFont.stringWidth(barMessage);
		if (msgLen < GameCanvas.screenWidth)
		{
			messageEndX = (GameCanvas.screenWidth - msgLen) / 2 + 1;
			messageX = messageEndX;
		} else
		{
			// too wide: scroll until the end is visible
			messageX = 2;
			// Too wide: the text starts at x 2 and scrolls until its end is 2 px from the right
			// edge. A 200 px text on a 176 px screen ends at -26.
			messageEndX = -(msgLen - GameCanvas.screenWidth) - 2;
		}
		messageSlide = -16;

		/* display the message */
		barSlidingIn = true;

		return true;
	}


	public static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// loadSettings reads this layout back: flags (long), openLevel, language.
			dos.writeLong(settingFlags);
			dos.writeByte(openLevel);
			dos.writeByte(Unit.language);
			saveRecord(RECORDSTORE_SETTINGS, bos.toByteArray());
		} catch (Exception ex)
		{
		}
	}


	public static boolean isFlagSet(int flag)
	{
		if ((settingFlags & (1L << flag)) != 0)
		{
			return true;
		} else
		{
			return false;
		}
	}


	public static boolean loadSettings()
	{
		// Defaults when nothing is stored: flag bits 0, 1 and 3, with the first level open.
		settingFlags = 11L;
		openLevel = 7;
		boolean fail = true;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(RECORDSTORE_SETTINGS, false);
			byte[] recData = rs.getRecord(rs.getNextRecordID() - 1);
			ByteArrayInputStream bis = new ByteArrayInputStream(recData);
			DataInputStream dis = new DataInputStream(bis);
			settingFlags = dis.readLong();
			openLevel = dis.readByte();
			Unit.language = dis.readByte();

			fail = false;
		} catch (Exception ex)
		{
			fail = true;
		}
		closeStore(rs);
		if (fail)
		{
			// The locale is only detected when no settings were stored.
			detectLocale();
		}
		// Sound always starts off; the splash asks for it.
		settingFlags &= ~(1L << 0);
		return fail ? false : true;
	}


	public static void setFlag(int flag)
	{
		settingFlags |= (1L << flag);
	}


	public static int getBarHeight()
	{
		return AppCore.softKeyFont.getHeight() + 2;
	}


	public static void queueCommand(Command cmd)
	{
		int index = 0;
		do
		{
			if (cmd == commands[index])
			{
				// Platform commands go through the event queue as type 2, carrying the action
				// shown on that key.
				queueEvent(2, softKeys[index]);
				return;
			}
		} while (++index < 2);
	}


	public static boolean handleSpecialKey(int keyCode)
	{
		if ((GameCanvas.keyState == 16) && (softKeys[0] >= 0))
		{
			GameCanvas.handleSoftKey(softKeys[0]);
			return true;
		}
		// -11 acts as action 2 (back).
		if (keyCode == -11)
		{
			GameCanvas.handleSoftKey(2);
			return true;
		}
		return false;
	}


	public static void paintSoftkeys(Graphics g)
	{
		// draw soft key background
		if (GameCanvas.layout >= 3)
		{
			resetClip(g);
			int y0 = getBarHeight();
			fillColorRect(g, 0, GameCanvas.screenHeight - y0, GameCanvas.screenWidth, y0, 4877757, 6471653, 1, null);
			// draw border line
			g.setColor(15658683);
			g.fillRect(0, GameCanvas.screenHeight - y0 - 1, GameCanvas.screenWidth, 1);
		}
		// draw soft keys
		int i = 0;
		do
		{
			if (softKeys[i] >= 0)
			{
				// The label for action n is string 2 + n.
				String softKey = getString(2 + softKeys[i]);
				// left key at the left edge, right key at the right edge
				int textWidth = AppCore.softKeyFont.stringWidth(softKey);
				int xpos = (i == 0 ? 2 : (GameCanvas.screenWidth - textWidth - 1));
				int ypos = GameCanvas.screenHeight - AppCore.softKeyFont.getHeight();
				// draw the text
				g.setColor((GameCanvas.layout == 2 && results != 4) ? 0 : 16777215);
				AppCore.softKeyFont.drawString(g, softKey, xpos, ypos, Graphics.LEFT | Graphics.TOP);
			}
		} while (++i < 2);
	}


	/*-------------------------- SOFTKEY MANAGEMENT ------------------------*/
	/** Update soft keys.
	 */
	public static void updateSoftkeys(int actions)
	{
		// Unchanged actions are skipped, so callers may set them every frame. Clearing
		// softKeyActions forces a relabel.
		if (actions != softKeyActions && softKeys != null)
		{
			softKeyActions = actions;

			// each soft key shows the lowest action bit of its mask
			int i = 0;
			do
			{
				softKeys[i] = -1;
				// The two masks are bit complements, so each action bit belongs to exactly one
				// key. Each key shows the lowest bit of its share. Example: actions 516 (bits 2
				// and 9) put 9 on the left key and 2 on the right.
				int mask = softKeyActions & (i == 0 ? 134146985 : -134146986);
				int key = 0;
				do
				{
					if (((1 << key) & mask) != 0)
					{
						softKeys[i] = key;
						break;
					}
				} while (++key < 32);
			} while (++i < 2);

			// create commands
			if (commands[0] == null)
			{
				commands[0] = new Command(" ", Command.SCREEN, 1);
				GameCanvas.canvas.addCommand(commands[0]);
				commands[1] = new Command(" ", Command.SCREEN, 1);
				GameCanvas.canvas.addCommand(commands[1]);
			}
		}
	}

    // ===== Map =====

    /** The building type standing on a tile (bits 3-7 of mapRows), 0 for none. */
    public static int getBuildingTypeAt(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 0;
        }
        return (mapRows[x][y] & 0xff) >> 3;
    }

    public static void setBuildingTypeAt(int x, int y, int type) {
        int old = getBuildingTypeAt(x, y);
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || old == type) {
            return;
        }
        // Counts are kept per type 21-28 (index type - 21), in step with the map.
        if (old != 0) {
            buildingCounts[old - 21]--;
        }
        if (type != 0) {
            buildingCounts[type - 21]++;
        }
        mapRows[x][y] = (byte) (mapRows[x][y] & 7 | type << 3);
        Zone zone = findZoneAt(x, y);
        if (zone != null) {
            // The pool is reset and the attraction marked for rework.
            zone.reset();
        }
        pending = true;
    }

    public static boolean isPoolAt(int x, int y) {
        return findZoneAt(x, y) != null;
    }

    /** The pool whose rectangle holds the tile. */
    public static Zone findZoneAt(int x, int y) {
        for (int i = 0; i < zones.length; i++) {
            Zone zone = zones[i];
            if (zone.left <= x && x <= zone.right && zone.top <= y && y <= zone.bottom) {
                return zone;
            }
        }
        return null;
    }

    /** A water tile. */
    public static boolean isWater(int x, int y) {
        return getWaterDepth(x, y) != 0;
    }

    /** Whether the footpath being laid or removed may go under the cursor. */
    public static boolean canPlaceAtCursor() {
        // Footpaths go on tile kinds 0 and 1 outside pools; a building on the tile must allow tile
        // 1.
        if (isPoolAt(cursorTileX, cursorTileY) || getTile(cursorTileX, cursorTileY) > 1) {
            return false;
        }
        int type = getBuildingTypeAt(cursorTileX, cursorTileY);
        if (type != 0) {
            findBuildingTiles(type);
            if ((allowedTiles & 2) == 0) {
                return false;
            }
        }
        // Once a start is set, only tiles on the marked path count.
        return areaX < 0 || pathMarks != null && pathMarks[cursorTileX][cursorTileY] != 0;
    }

    public static String getTypeName(int type) {
        return getString(getBuildingStat(type, 3));
    }

    /** Starts placing a bought building (state 1); false when the money is short. */
    public static boolean startBuild(int type) {
        int cost = getBuildingStat(type, 2);
        if (cost > funds) {
            appendWord(getTypeName(type));
            appendMoney(cost);
            appendMoney(funds);
            showInfo(getString(21), expandString(182));
            return false;
        }
        state = 1;
        currentType = type;
        // areaX -1 marks a new building, paid for on confirm (action 9). A moved building is not
        // charged again.
        areaX = -1;
        findBuildingTiles(type);
        updateCursorAction();
        return true;
    }

    // ===== Units =====

    /** A new unit of the kind, with a free id, put in units[] in draw order. */
    public static Unit createUnit(int kind) {
        Unit unit = new Unit(kind);
        int id = 0;
        // Finds the smallest id from 1 up that no unit holds; each hit on id + 1 restarts the
        // scan. Example: ids 1, 2 and 4 in use give 3. Ids are saved as one byte, so they must
        // stay below 256.
        for (int i = 0; i < 300; i++) {
            if (units[i] != null && units[i].unitId == id + 1) {
                id++;
                i = -1;
            }
        }
        unit.unitId = id + 1;
        // The first null is the end of the packed list, so the new unit is appended and sorted
        // forward into place. With all 300 slots taken it is returned without being stored.
        for (int i = 0; i < 300; i++) {
            if (units[i] == null) {
                units[i] = unit;
                sortUnitForward(i);
                break;
            }
        }
        return unit;
    }

    /** Moves a unit rightward in units[] while it sorts after its neighbour. */
    public static void sortUnitBackward(int index) {
        for (int next = index + 1; next < 300 && units[next] != null; next++) {
            if (units[index].compareOrder(units[next]) != 1) {
                return;
            }
            Unit tmp = units[next];
            units[next] = units[index];
            units[index] = tmp;
            index = next;
        }
    }

    // ===== Images =====

    /** A picture from the jar, kept in a cache that drops the least recently used past 600 kB. */
    public static Image loadImage(int id) {
        if (images == null) {
            images = new Image[31];
            imageUsage = new long[31];
            imageSizes = new int[31];
        }
        imageUsage[id] = System.currentTimeMillis();
        if (images[id] == null) {
            // Before loading, the least recently used pictures are dropped while the cache holds
            // more than 600000 bytes.
            while (cacheSize > 600000) {
                int old = -1;
                for (int i = 0; i < images.length; i++) {
                    if (images[i] != null && (old < 0 || imageUsage[i] < imageUsage[old])) {
                        old = i;
                    }
                }
                cacheSize -= imageSizes[old];
                images[old] = null;
            }
            try {
                images[id] = Image.createImage("/" + id);
            } catch (Exception e) {
                // A picture that fails to load becomes a 1 by 1 image and stays cached, so it is
                // not loaded again.
                images[id] = Image.createImage(1, 1);
            }
            // Estimated at 2 bytes per pixel.
            imageSizes[id] = images[id].getWidth() * images[id].getHeight() * 2;
            cacheSize += imageSizes[id];
        }
        return images[id];
    }

    public static void unloadAllImages() {
        images = null;
        cacheSize = 0;
        GameCanvas.collectGarbage();
    }

    // ===== Game =====

    public static boolean isBusy() {
        return busy || isShowing();
    }

    /** After a while without input: the soft keys and help of the list menu or the map state. */
    public static void onIdle() {
        if (listMenu != 0) {
            updateListTitle();
            return;
        }
        updateMapSoftkeys();
        if (cursorActions == 0 && (state == 1 || state == 5)) {
            setMessage(getString(errorMessage));
        }
    }

    /** The level's goal: money, visitors who came and the park's rating. */
    public static void checkGoal() {
        // Level 7 needs funds of 40000 and 1200 arrivals. Level 8 needs 45000, 2000 arrivals and a
        // rating of 75. Any other level needs 3000 arrivals and a rating of 100.
        int goalFunds = currentLevel == 7 ? 40000 : currentLevel == 8 ? 45000 : 0;
        int goalVisitors = currentLevel == 7 ? 1200 : currentLevel == 8 ? 2000 : 3000;
        int goalRating = currentLevel == 7 ? 0 : currentLevel == 8 ? 75 : 100;
        if (funds >= goalFunds && arrivals >= goalVisitors && rating >= goalRating) {
            // The next level opens, up to 9, only when the level won is the newest open one.
            if (openLevel == currentLevel && openLevel < 9) {
                openLevel++;
            }
            saveSettings();
            // elapsedTicks 0 makes runGameLoop end the level.
            elapsedTicks = 0;
            showInfo(formatLevel(currentLevel), getString(215));
        }
    }

    /**
     * The game's commands: the items of the in-game and context menus, and the
     * soft-key actions on the map.
     */
    public static void handleGameCommand(int key) {
        if (key == 16 || key >= 24 && key <= 26) {
            // The pool under the cursor becomes currentZone for the pool commands in the menu that
            // opens.
            currentZone = findZoneAt(cursorTileX, cursorTileY);
            selectGroup(key == 16 ? 121 : key, true);
            GameCanvas.setState(3);
            return;
        }
        // Menu commands 70-93 return to the map first.
        if (key >= 70 && key <= 93) {
            GameCanvas.setState(4);
        }
        if (key == 70) {
            openList(2, getString(key - 12));
        }
        if (key == 71) {
            startNewPool();
        }
        if (key == 72) {
            startFootpath();
        }
        if (key == 74) {
            cycleSelection(0);
        }
        if (key == 73) {
            followNearestVisitor();
        }
        if (key == 76) {
            fastForward = !fastForward;
        }
        if (key == 78) {
            buyAnimal(0);
        }
        if (key == 80) {
            openList(3, null);
        }
        if (key == 84) {
            openList(9, getString(key - 12));
        }
        if (key == 85) {
            sellPool();
        }
        if (key == 90) {
            openList(8, getString(key - 12));
        }
        if (key == 86) {
            startMoveAnimal();
        }
        if (key == 93) {
            sellSelected();
        }
        // Map actions below 16 only apply on the map screen, and action 9 only when cursorActions
        // offers something.
        if (GameCanvas.state != 4 || key > 15 || key == 9 && cursorActions == 0) {
            return;
        }
        if (key == 2) {
            if (state == 1) {
                endPlacing();
                return;
            }
            followedVisitor = null;
            pathMarks = null;
            // Going back while carrying an animal returns to its selection.
            state = state == 7 ? 6 : 0;
        }
        if (key == 10) {
            sellSelected();
        }
        // Picking up a building removes it from the map; areaX and areaY keep its old place for
        // cancelling and selling.
        if (key == 13) {
            currentType = getBuildingTypeAt(cursorTileX, cursorTileY);
            areaX = cursorTileX;
            areaY = cursorTileY;
            setBuildingTypeAt(cursorTileX, cursorTileY, 0);
            findBuildingTiles(currentType);
            state = 1;
        }
        if (key == 9 && state == 1) {
            if (areaX < 0) {
                funds -= getBuildingStat(currentType, 2);
            }
            areaX = -1;
            setBuildingTypeAt(cursorTileX, cursorTileY, currentType);
            state = 0;
        } else if (key == 9 && state == 4) {
            areaX = cursorTileX;
            areaY = cursorTileY;
            state = 5;
        } else if (key == 9 && state == 5) {
            Zone zone = new Zone();
            zone.left = Math.min(cursorTileX, areaX);
            zone.right = Math.max(cursorTileX, areaX);
            zone.top = Math.min(cursorTileY, areaY);
            zone.bottom = Math.max(cursorTileY, areaY);
            for (int x = zone.left; x <= zone.right; x++) {
                for (int y = zone.top; y <= zone.bottom; y++) {
                    // Edge tiles become kind 6 and inside tiles kind 5, which getWaterDepth turns
                    // into depths 1 and 2.
                    boolean edge = x == zone.left || x == zone.right || y == zone.top || y == zone.bottom;
                    setTile(x, y, edge ? 6 : 5);
                }
            }
            Zone[] grown = new Zone[zones.length + 1];
            System.arraycopy(zones, 0, grown, 0, zones.length);
            grown[zones.length] = zone;
            zones = grown;
            zone.reset();
            funds -= areaCost;
            pending = true;
            state = 0;
        } else if (key == 9 && state == 7) {
            selectedUnit.pathQueue = null;
            selectedUnit.action = 0;
            selectedUnit.setPosition(cursorPx, cursorPy);
            state = 6;
        } else if (key == 9 && state == 8) {
            funds -= kindData[currentType * 9 + 2];
            createUnit(currentType).setPosition(cursorPx, cursorPy);
            state = 0;
        }
        if (key == 0 && state == 9) {
            areaX = -1;
        }
        // The first press sets the start. The second lays (14 sets tile 1) or clears (15 sets tile
        // 0) every marked tile and resets all pools.
        if ((key == 14 || key == 15) && state == 9) {
            if (areaX < 0) {
                areaX = cursorTileX;
                areaY = cursorTileY;
            } else {
                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        if (pathMarks[x][y] != 0) {
                            setTile(x, y, key == 14 ? 1 : 0);
                        }
                    }
                }
                for (int i = 0; i < zones.length; i++) {
                    zones[i].reset();
                }
                areaX = -1;
                pathMarks = null;
            }
        }
        updateCursorAction();
    }
}
