import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Unit {
    public int posX;
    public int posY;
    public int tileX;
    public int tileY;
    public int animFrame;
    public int kind;
    public int owner;
    public int action;
    public int frameTick;
    public int count;
    public byte[] data;
    public int health;
    public byte fat;
    public int energy;
    public int maxHp;
    public Zone currentZone2;
    public int attackPower;
    public int speed;
    public int aiStance;
    public int ability;
    public int broken;
    public int mag;
    public int maxMag;
    public int saturation;
    public boolean active;
    public int state;
    public int progress;
    public static byte[] scratchBytes;
    public static int[] stanceHelp;
    public static int[] levelTable;
    public static short[] footprintTable;
    public static short[] unitTable;
    public static short[] buildingStats;
    public static int[] highlights;
    public static int dirty2;
    public static int cursorX;
    public static int cursorY;
    public static int cursorHalf;
    public static int cursorInset;
    public static byte[][] mapRows;
    public static Unit[] units;
    public static Unit selectedUnit;
    public static Unit target;
    public static Zone[] zones;
    public static int[] buildingCounts;
    public static int itemCount2;
    public static int heroCount;
    public static int lockCount;
    public static boolean pending;
    public static boolean lockedFlag;
    public static int screenX;
    public static int screenY;
    public static int cameraX;
    public static int cameraY;
    public static int viewTileX;
    public static int viewTileY;
    public static int mouseTileX;
    public static int mouseTileY;
    public static int cursorTileX;
    public static int cursorTileY;
    public static int cameraPx;
    public static int cameraPy;
    public static int mapWidth;
    public static int mapHeight2;
    public static int centerX;
    public static int stance;
    public static int attackCounter;
    public static int actionFlag;
    public static int currentType;
    public static int comboCount;
    public static int comboTimer;
    public static int allowedMask;
    public static int elapsedTicks;
    public static int funds;
    public static int blockedFlag;
    public static int funds2;
    public static int levelIndex;
    public static int eventId;
    public static int bonusPoints;
    public static long timeStamp;
    public static Zone currentZone;
    public static int alertCode;
    public static int alertLevel;
    public static int loadIndex;
    public static boolean dirty;
    public static int bossCount;
    public static byte[] dataBytes;
    public static String footerText;
    public static byte flagByte;
    public static int trackId;
    public static Vector listeners;
    public static short[][] shortTables;
    public static int lastIndex;
    public static int gameState;
    public static int actionIndex;
    public static boolean gameOver2;

    public static void releaseUnit(Unit unit, boolean dispose) {
        int index = 0;
        do {
            if (units[index] == unit) {
                clearUnit(index);
                if (dispose && units[index] == unit) {
                    disposeUnit(index);
                }
                return;
            }
        } while (++index < 300);
    }

    public static void initMap() {
        if (eventId >= 0) {
            int startFunds = highlights[eventId];
            dirty2 = startFunds;
            funds = startFunds;
            funds2 = startFunds;
        }
        int height = 24;
        int width = 24;
        mapWidth = width;
        mapHeight2 = height;
        mapRows = new byte[width][height];
        centerX = width / 2;
    }

    public static int getTile(int x, int y) {
        // The column below the map's center counts as tile 1
        if (x == centerX && y >= mapHeight2) {
            return 1;
        }
        try {
            if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight2) {
                return mapRows[x][y] & 7;
            }
        } catch (Exception e) {}
        return 7;
    }

    public static void setTile(int x, int y, int tile) {
        try {
            if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight2) {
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
            out.write(eventId);
            out.write(mapWidth);
            out.write(mapHeight2);
            out.writeInt(gameState);
            out.writeInt(actionIndex);
            out.writeInt(elapsedTicks);
            out.writeInt(funds);
            out.writeInt(blockedFlag);
            out.writeInt(funds2);
            out.writeInt(lockCount);
            out.writeInt(itemCount2);
            out.writeInt(levelIndex);
            out.write(alertLevel);
            out.writeInt(loadIndex);
            out.writeLong(timeStamp);
            for (int row = 0; row < mapRows.length; row++) {
                out.write(mapRows[row]);
            }
            out.write(zones.length);
            for (int i = 0; i < zones.length; i++) {
                Zone zone = zones[i];
                out.write(zone.x);
                out.write(zone.y);
                out.write(zone.kind);
                out.write(zone.level);
                out.write(zone.numUnlocks);
                out.write(zone.level2);
            }
            int index = 0;
            do {
                Unit unit = units[index];
                if (unit != null && unit.kind != -1) {
                    out.write(unit.kind);
                    out.write(unit.animFrame);
                    out.writeInt(unit.posX);
                    out.writeInt(unit.posY);
                    out.writeInt(unit.action);
                    out.writeInt(unit.frameTick);
                    out.writeInt(unit.count);
                    out.writeInt(unit.health);
                    out.write(unit.fat);
                    out.writeInt(unit.mag);
                    out.writeInt(unit.maxMag);
                    out.writeInt(unit.energy);
                    out.writeInt(unit.maxHp);
                    out.writeInt(unit.attackPower);
                    out.writeInt(unit.speed);
                    out.writeInt(unit.aiStance);
                    out.writeInt(unit.ability);
                    out.writeInt(unit.broken);
                    out.write(unit.saturation);
                    if (unit.data != null) {
                        out.write(unit.data.length);
                        out.write(unit.data);
                    } else {
                        out.write(0);
                    }
                    out.writeUTF(unit.getLabel());
                }
            } while (++index < 300);
            // A byte of 255 ends the unit list
            out.write(-1);
            byte[] bytes = stream.toByteArray();
            stream.close();
            saveRecord(eventId == -1 ? "game_free" : "game_comp", bytes);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void persistSlot() {
        if (eventId < 0) {
            deleteStore("game_free");
        } else {
            deleteStore("game_comp");
        }
        loadSlot(eventId);
    }

    public static boolean removeUnit(Unit unit) {
        int index = 0;
        do {
            if (units[index] == unit) {
                if (unit.owner == 1) {
                    heroCount--;
                }
                units[index] = null;
                unit.action = 0;
                if (unit == selectedUnit) {
                    selectedUnit = null;
                    if (stance == 6 || stance == 7) {
                        stance = 0;
                    }
                }
                if (target == unit) {
                    target = null;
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
        if (currentZone.x <= cursorTileX && cursorTileX <= currentZone.y && currentZone.kind <= cursorTileY && cursorTileY <= currentZone.level) {
            return;
        }
        cameraPx = currentZone.x + currentZone.y << 7;
        cursorTileX = cameraPx + 128 >> 8;
        cameraPy = currentZone.kind + currentZone.level << 7;
        cursorTileY = cameraPy + 128 >> 8;
    }

    public static boolean loadState(byte[] saved) {
        try {
            if (saved != null) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(saved));
                byte savedEvent = stream.readByte();
                if (savedEvent != eventId) {
                    eventId = savedEvent;
                    return false;
                }
                mapWidth = stream.read();
                mapHeight2 = stream.read();
                gameState = stream.readInt();
                actionIndex = stream.readInt();
                elapsedTicks = stream.readInt();
                funds = dirty2 = stream.readInt();
                blockedFlag = stream.readInt();
                funds2 = stream.readInt();
                lockCount = stream.readInt();
                int savedItemCount = stream.readInt();
                levelIndex = stream.readInt();
                alertLevel = stream.read();
                loadIndex = stream.readInt();
                timeStamp = stream.readLong();
                mapRows = new byte[mapWidth][mapHeight2];
                for (int row = 0; row < mapRows.length; row++) {
                    stream.readFully(mapRows[row]);
                }
                zones = new Zone[stream.read()];
                for (int i = 0; i < zones.length; i++) {
                    Zone zone = new Zone();
                    zones[i] = zone;
                    zone.x = stream.read();
                    zone.y = stream.read();
                    zone.kind = stream.read();
                    zone.level = stream.read();
                    zone.numUnlocks = stream.read();
                    stream.readFully(zone.level2);
                }
                while (true) {
                    int unitKind = stream.read();
                    if (unitKind == 255) {
                        break;
                    }
                    Unit unit = createUnit(unitKind);
                    unit.animFrame = stream.read();
                    unit.posX = stream.readInt();
                    unit.posY = stream.readInt();
                    unit.action = stream.readInt();
                    unit.frameTick = stream.readInt();
                    unit.count = stream.readInt();
                    unit.health = stream.readInt();
                    unit.fat = (byte) stream.read();
                    unit.mag = stream.readInt();
                    unit.maxMag = stream.readInt();
                    unit.energy = stream.readInt();
                    unit.maxHp = stream.readInt();
                    unit.attackPower = stream.readInt();
                    unit.speed = stream.readInt();
                    unit.aiStance = stream.readInt();
                    unit.ability = stream.readInt();
                    unit.broken = stream.readInt();
                    unit.saturation = stream.readByte();
                    int dataLength = stream.read();
                    if (dataLength > 0) {
                        unit.data = new byte[dataLength];
                        stream.readFully(unit.data);
                    }
                    unit.setLabel(stream.readUTF());
                    unit.setPosition(unit.posX, unit.posY);
                    if (unit.currentZone2 == null) {
                        unit.setPosition(unit.posX, unit.posY);
                    }
                }
                for (int i = 0; i < zones.length; i++) {
                    zones[i].reset();
                }
                itemCount2 = savedItemCount;
                stream.close();
            } else {
                for (int i = 0; i < zones.length; i++) {
                    zones[i].reset();
                }
            }
            mouseTileY = 0;
            mouseTileX = 0;
            viewTileY = 0;
            viewTileX = 0;
            centerX = mapWidth / 2;
            cursorTileX = centerX;
            cursorTileY = mapHeight2 - 3;
            cameraPx = cursorTileX << 8;
            cameraPy = cursorTileY << 8;
            cameraX = cameraPx;
            cameraY = cameraPy;
            updateView();
            viewTileX += screenX - GameCanvas.drawX0;
            viewTileY += screenY - GameCanvas.drawY0;
            buildingCounts = new int[8];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight2; y++) {
                    int buildingType = getBuildingTypeAt(x, y);
                    if (buildingType != 0) {
                        buildingCounts[buildingType - 21]++;
                    }
                }
            }
            updateAi();
            return true;
        } catch (Exception e) {
            elapsedTicks = 0;
        }
        return true;
    }

    public static boolean loadSlot(int slot) {
        eventId = (byte) slot;
        resetState2();
        if (!loadState(loadRecord(eventId == -1 ? "game_free" : "game_comp"))) {
            if (!confirm(getString(164), getString(165))) {
                return false;
            }
            eventId = (byte) slot;
        }
        if (elapsedTicks == 0) {
            resetState2();
            initMap();
            // Lay a small triangle of tile 1 at the bottom center of the map
            int row = 0;
            do {
                for (int col = -row; col <= row; col++) {
                    setTile(centerX + col, mapHeight2 - 3 + row, 1);
                }
            } while (++row < 3);
            loadState(null);
            return true;
        }
        return true;
    }

    public static void updateCommand() {
        if (stance == 11) {
            setFlags(4);
        } else if (stance == 0) {
            setFlags((actionFlag != 0 ? actionFlag : isCityAt(cursorTileX, cursorTileY) ? 33554432 : 16777216) | 0x10000);
        } else if (stance == 6) {
            setFlags(67108868);
        } else if (actionFlag == 1024) {
            setFlags(actionFlag | 0x200);
        } else if (actionFlag != 0) {
            setFlags(actionFlag | 4);
        } else if (stance == 9) {
            setFlags((comboCount >= 0 && currentType != 1 ? 32768 : 16384) | 4);
        } else if (stance == 7 || stance == 8 || stance == 5 || stance == 1 || stance == 4) {
            setFlags(516);
        }
        if (stanceHelp[stance] == 0) {
            setDisplayText(null);
            return;
        }
        if (stance == 1 && comboCount < 0) {
            setDisplayText(getString(stanceHelp[2]));
            return;
        }
        setDisplayText(getString(stanceHelp[stance]));
    }

    public static void selectNearestEnemy() {
        int bestDist = 0;
        int index = 0;
        do {
            Unit unit = units[index];
            if (unit != null && unit.tileY < mapHeight2 && unit.owner == 1) {
                int dist = distanceSquared(cursorTileX - unit.tileX, cursorTileY - unit.tileY);
                if (bestDist == 0 || dist < bestDist) {
                    bestDist = dist;
                    target = unit;
                    if (bestDist == 0) {
                        break;
                    }
                }
            }
        } while (++index < 300);
        stance = 11;
    }

    public static boolean performAction() {
        if (stance == 6) {
            int value = selectedUnit.getRefundValue();
            appendWord(selectedUnit.getLabel());
            addFormatted(value);
            if (confirm(getString(114), expandString(113))) {
                selectedUnit.currentZone2.dropUnit(selectedUnit);
                if (removeUnit(selectedUnit)) {
                    funds += value;
                    selectedUnit = null;
                    stance = 0;
                    pending = true;
                    return true;
                }
            }
        } else if (stance == 1) {
            int halfCost = getUnitStat(currentType, 2) / 2;
            appendWord(getString(getUnitStat(currentType, 3)));
            addFormatted(halfCost);
            if (confirm(getString(112), expandString(113))) {
                funds += halfCost;
                stance = 0;
                updateAi();
                return true;
            }
        }
        return false;
    }

    public static void setModeWait() {
        stance = 4;
        comboCount = 0;
        comboTimer = 0;
        updateAi();
    }

    public static void setModeMove() {
        stance = 7;
        comboTimer = cursorTileY;
        comboCount = cursorTileX;
        currentType = selectedUnit.kind;
        if (selectedUnit.kind == 0) {
            requestTrack(27);
        }
        if (selectedUnit.kind == -1) {
            requestTrack(27);
        }
        updateAi();
    }

    public static int getUnitStat(int unitType, int stat) {
        if (unitType >= 21 && unitType < 29) {
            return buildingStats[7 * (unitType - 21) + stat];
        }
        return 0;
    }

    public static Unit cycleSelection(int direction) {
        if (stance == 6 && selectedUnit != null) {
            Zone zone = selectedUnit.getZone();
            for (int i = 0; i < zone.units.length; i++) {
                if (zone.units[i] == selectedUnit) {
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
            if (isCityAt(cursorTileX, cursorTileY)) {
                zone = findZoneAt(cursorTileX, cursorTileY);
            }
            long bestDist = -1L;
            int bestIndex = -1;
            int index = 0;
            do {
                if (units[index] != null && units[index].owner == 0) {
                    long dist = distanceSquared(units[index].posX - cameraPx, units[index].posY - cameraPy);
                    // Units outside the zone under the cursor come last
                    if (units[index].currentZone2 != zone) {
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
            stance = 6;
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
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight2) {
            if ((unitTable[unitType * 9 + 4] & 1 << (mapRows[tileX][tileY] & 7)) == 0) {
                return false;
            }
            return true;
        }
        if (tileX == centerX && tileY >= mapHeight2) {
            return true;
        }
        return false;
    }

    public static boolean canMoveHere() {
        if (getBuildingTypeAt(cursorTileX, cursorTileY) != 0) {
            return false;
        }
        if (isCityAt(cursorTileX, cursorTileY)) {
            Zone zone = findZoneAt(cursorTileX, cursorTileY);
            if (zone != null) {
                int slot = 0;
                do {
                    if (currentType == footprintTable[13 * slot + 3]) {
                        for (int x = footprintTable[13 * slot + 4]; x < footprintTable[13 * slot + 5]; x++) {
                            for (int y = footprintTable[13 * slot + 6]; y < footprintTable[13 * slot + 7]; y++) {
                                if ((allowedMask & 1 << getTile(cursorTileX + x, cursorTileY + y)) == 0) {
                                    return false;
                                }
                            }
                        }
                        if (zone.anchors[slot * 2] > 0) {
                            alertCode = 188;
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
        if ((allowedMask & 1 << getTile(cursorTileX, cursorTileY)) == 0) {
            return false;
        }
        return true;
    }

    public static int getTerrainClass(int tileX, int tileY) {
        int tile = getTile(tileX, tileY);
        if (tile == 6) {
            return 1;
        }
        if (tile == 5) {
            return 2;
        }
        return 0;
    }

    public static void resetState2() {
        alertLevel = -1;
        bossCount = 0;
        dirty = false;
        footerText = null;
        lockedFlag = false;
        timeStamp = 0L;
        levelIndex = 0;
        pending = true;
        lockCount = 0;
        heroCount = 0;
        elapsedTicks = 0;
        funds = 20000;
        funds2 = funds;
        bonusPoints = 0;
        itemCount2 = 0;
        stance = 0;
        units = new Unit[300];
        zones = new Zone[0];
        selectedUnit = null;
        target = null;
        currentZone = null;
        buildingCounts = new int[8];
    }

    public static boolean captureZone() {
        Zone zone = currentZone;
        int totalValue = 0;
        for (int i = 0; i < zone.units.length; i++) {
            totalValue += zone.units[i].getRefundValue();
        }
        for (int x = zone.x; x <= zone.y; x++) {
            for (int y = zone.kind; y <= zone.level; y++) {
                int value = totalValue + getUnitStat(getBuildingTypeAt(x, y), 2) / 2;
                getTile(x, y);
                totalValue = value + 20 / 2;
            }
        }
        addFormatted(totalValue);
        if (confirm(getString(73), expandString(111))) {
            funds += totalValue;
            for (int x = zone.x; x <= zone.y; x++) {
                for (int y = zone.kind; y <= zone.level; y++) {
                    setBuildingTypeAt(x, y, 0);
                    setTile(x, y, 0);
                }
            }
            for (int i = 0; i < zone.units.length; i++) {
                removeUnit(zone.units[i]);
            }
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
}
