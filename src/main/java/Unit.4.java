import javax.microedition.lcdui.Graphics;

/**
 * Game entity plus the global game state: map, units, camera, states and rendering.
 * States: 0=main, 1=placing, 4/5=area selection, 6=talking, 7=moving unit,
 * 8=placing a unit type, 9=target selection, 11=following units.
 */
public class Unit {
    public int posX;
    public int posY;
    public int tileX;
    public int tileY;
    public int unitId;
    public int type;
    public int owner;
    public int status;
    public byte[] data;
    public int layer;
    public boolean marked;
    public static byte[] bobOffsets;
    public static int[] valueTable;
    public static short[] spriteTable;
    public static short[] unitTypes;
    public static short[] buildingTypes;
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
    public static int levelIndex;
    public static byte[][] mapLayers;
    public static Unit[] unit;
    public static Unit activeUnit;
    public static Unit followedUnit;
    public static Zone[] zone;
    public static int[] buildingCounts;
    public static int unitCount;
    public static int saDifficultyScore;
    public static boolean difficultyDirty;
    public static boolean quitRequested;
    public static int screenX;
    public static int screenY;
    public static int projX;
    public static int projY;
    public static int saVPTX;
    public static int saVPTY;
    public static int targetViewX;
    public static int targetViewY;
    public static int saPlaceX;
    public static int saPlaceY;
    public static int cursorX;
    public static int cursorY;
    public static int saMapW;
    public static int saMapH;
    public static int entranceX;
    public static int state;
    public static int lastState;
    public static int placeFlags;
    public static int selectedType;
    public static int areaX;
    public static int areaY;
    public static int entryValue;
    public static String saComboText;
    public static int saPlaytime;
    public static int saGold;
    public static int saGoldPtsDelta;
    public static int lastGold;
    public static int playerLevel;
    public static int saDefense;
    public static byte[][] targetGrid;
    public static int errorMessageId;
    public static boolean fastForward;
    public static int stepsLeft;
    public static long lastFrameMillis;
    public static int busyCount;
    public static byte[] saveBuffer;
    public static byte[][] levelData;
    public static int scoreValue;
    public static long startTime;
    public static int nextMenu;
    public static int frameCount;
    public static String[] texts;
    public static int viewValue;
    public static int modeValue;
    public static boolean initialized;

    // ===== Game loop =====

    public static void runGameLoop() {
        if (fastForward) {
            stepsLeft = 5;
        }
        while (true) {
            if (GameCanvas.isTimeUp()) {
                return;
            }
            if (lastState != state) {
                lastState = state;
                updateAi();
            }
            saPlaytime++;
            if (saPlaytime % 66 == 1) {
                computeDifficulty();
            }
            if ((saPlaytime & 0x1ff) == 0) {
                applyUpkeep();
            }
            if (playerLevel == -1) {
                saGold = 20000;
            } else {
                tickDelay();
            }
            if (saPlaytime == 0 || quitRequested) {
                break;
            }

            // Camera scrolling with smoothing
            projX = cursorX;
            projY = cursorY;
            updateView();
            if (System.currentTimeMillis() - lastFrameMillis > 200L && (GameCanvas.keyState & 0xf) == 0) {
                // No recent input: move the view halfway towards the cursor each step
                targetViewX = saVPTX + (screenX - 64);
                targetViewY = saVPTY + (screenY - 72);
                if (saVPTX != targetViewX) {
                    int delta = (targetViewX - saVPTX) / 2;
                    saVPTX = delta != 0 ? saVPTX + delta : targetViewX;
                }
                if (saVPTY != targetViewY) {
                    int delta = (targetViewY - saVPTY) / 2;
                    saVPTY = delta != 0 ? saVPTY + delta : targetViewY;
                }
            } else {
                // Keep the cursor inside the scroll margins
                if (screenX < 32) {
                    saVPTX += screenX - 32;
                    targetViewX = saVPTX;
                    updateView();
                }
                if (screenX > 96) {
                    saVPTX += screenX - 96;
                    targetViewX = saVPTX;
                    updateView();
                }
                if (screenY < 67) {
                    saVPTY += screenY - 67;
                    targetViewY = saVPTY;
                    updateView();
                }
                if (screenY > 77) {
                    saVPTY += screenY - 77;
                    targetViewY = saVPTY;
                    updateView();
                }
            }

            // Tick all active units
            int index = 0;
            while (unit[index] != null) {
                if (state != 7 || unit[index] != activeUnit) {
                    unit[index].tick();
                }
                if (++index >= 300) {
                    break;
                }
            }

            // Follow unit camera (state 11)
            if (state == 11) {
                if (followedUnit == null) {
                    int i = 0;
                    do {
                        Unit candidate = unit[i];
                        if (candidate != null && candidate.tileY == saMapH - 1 && candidate.tileX == entranceX
                                && candidate.status != 2) {
                            if (candidate.status != 1) {}
                            followedUnit = candidate;
                            break;
                        }
                    } while (++i < 300);
                    if (followedUnit == null) {
                        saPlaceX = entranceX;
                        cursorX = saPlaceX << 8;
                        saPlaceY = saMapH - 1;
                        cursorY = saPlaceY << 8;
                    }
                } else if (followedUnit.tileY >= saMapH) {
                    followedUnit = null;
                } else {
                    Unit followed = followedUnit;
                    cursorX = followed.posX;
                    saPlaceX = cursorX + 128 >> 8;
                    cursorY = followed.posY;
                    saPlaceY = cursorY + 128 >> 8;
                }
            }
            if (state == 6) {
                cursorX = activeUnit.posX;
                saPlaceX = cursorX + 128 >> 8;
                cursorY = activeUnit.posY;
                saPlaceY = cursorY + 128 >> 8;
            }
            if (stepsLeft-- <= 0) {
                if (busyCount == 0 && !isBusy() && System.currentTimeMillis() - GameCanvas.lastActionTime > 300L) {
                    onIdle();
                }
                return;
            }
        }
        deleteStore("game_comp");
        GameCanvas.delay(50);
        selectItemInGroup(nextMenu);
    }

    /**
     * Switch the followed unit to the next (or previous) unit of owner 1.
     */
    public static void retargetUnit(int direction) {
        if (state == 11 && followedUnit != null) {
            Unit best = followedUnit;
            int bestGap = 0;
            int i = 0;
            do {
                Unit candidate = unit[i];
                if (candidate != null && candidate != followedUnit && candidate.tileY < saMapH && candidate.owner == 1) {
                    int gap = direction * (candidate.unitId - followedUnit.unitId + 300) % 300;
                    if (bestGap == 0 || gap < bestGap) {
                        bestGap = gap;
                        best = candidate;
                    }
                }
            } while (++i < 300);
            followedUnit = best;
            return;
        }
        findNearestTarget();
    }

    /**
     * Clear saved game data and return to the menu.
     */
    public static void resetGame() {
        deleteStore("game_free");
        deleteStore("game_comp");
        nextMenu = 7;
        saveSettings();
    }

    /**
     * Find the table entry with the given id and store its value.
     */
    public static void findLevelEntry(int id) {
        for (int i = 0; i < buildingTypes.length; i += 7) {
            if (buildingTypes[i + 1] == id) {
                entryValue = buildingTypes[i + 4];
                return;
            }
        }
        entryValue = 0;
    }

    // ===== View update =====

    public static void updateView() {
        screenX = (projX - projY >> 4) - saVPTX;
        screenY = (projX + projY >> 5) - saVPTY;
    }

    // ===== Map rendering =====

    public static void paintMap(Graphics graphics) {
        int margin = 0;
        int right = 128;
        int viewX = margin + saVPTX;
        int viewY = 3 + saVPTY;
        int startFineX = ~0xff & (viewX << 3) + (viewY << 4);
        int startFineY = ~0xff & (viewY << 4) - (viewX << 3);
        int startScreenX = (startFineX - startFineY >> 4) - saVPTX;
        int startScreenY = (startFineX + startFineY >> 5) - saVPTY;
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
                    int cellX = startScreenX - (row & 1) * 32 / 2;
                    int mapX = startTileX + (row >> 1);
                    int mapY = startTileY + (row + 1 >> 1);
                    if (pass >= 2 || row > 2) {
                        while (true) {
                            if (pass == 0) {
                                // Foreground edges
                                if (isCityAt(mapX, mapY) != isCityAt(mapX, mapY - 1)) {
                                    drawSpriteAt(graphics, 38, cellX, rowY);
                                }
                                if (isCityAt(mapX, mapY) != isCityAt(mapX - 1, mapY)) {
                                    drawSpriteAt(graphics, 37, cellX, rowY);
                                }
                                if ((mapX == 0 || mapX == saMapW) && mapY >= 0 && mapY < saMapH) {
                                    drawSpriteAt(graphics, 37, cellX, rowY);
                                }
                                if ((mapY == saMapH || mapY == 0) && mapX >= 0 && mapX < saMapW
                                        && (mapY != saMapH || mapX != entranceX)) {
                                    drawSpriteAt(graphics, 38, cellX, rowY);
                                }

                                // Buildings, 28 and 27 bob up and down
                                int building = getBuildingTypeAt(mapX, mapY);
                                if (building != 0) {
                                    if (building != 0 && building != 28 && building != 27) {
                                        drawSpriteAt(graphics, building, cellX, rowY);
                                    } else {
                                        int bob = 2 * (saPlaytime % (bobOffsets.length / 2));
                                        drawSpriteAt(graphics, building, cellX, rowY + bobOffsets[bob]);
                                    }
                                    // Tooltip position
                                    if (saComboText != null && mapX == saPlaceX && mapY == saPlaceY) {
                                        tooltipX = cellX;
                                        tooltipY = rowY + 5;
                                    }
                                }

                                // Units on this tile, in depth order
                                while (unitIndex < 300) {
                                    Unit u = unit[unitIndex];
                                    if (u == null) {
                                        break;
                                    }
                                    if (u.layer == 1) {
                                        unitIndex++;
                                        continue;
                                    }
                                    if (state == 7 && u == activeUnit) {
                                        unitIndex++;
                                        continue;
                                    }
                                    if (u.tileX == mapX && u.tileY == mapY) {
                                        u.paint2(graphics);
                                        unitIndex++;
                                        if (u.status == 5 && getBuildingTypeAt(mapX, mapY) == 28) {
                                            drawSpriteAt(graphics, 26, cellX, rowY);
                                        }
                                        continue;
                                    }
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
                                if (!isCoastalTile(mapX, mapY)) {
                                    drawSpriteAt(graphics, getTile(mapX, mapY) + 29, cellX, rowY);
                                    if (state == 9 && targetGrid != null && mapX >= 0 && mapY >= 0 && mapX < saMapW
                                            && mapY < saMapH && targetGrid[mapX][mapY] != 0) {
                                        if (areaX < 0) {
                                            targetGrid = null;
                                        } else if (targetGrid[saPlaceX][saPlaceY] == 0) {
                                            drawArrow2(graphics, 92, cellX, rowY);
                                        } else {
                                            drawArrow2(graphics, 89, cellX, rowY);
                                        }
                                    }
                                }
                                if (state == 4) {
                                    if (isBetween(mapX, saPlaceX, saPlaceX + areaX) && isBetween(mapY, saPlaceY, saPlaceY + areaY)) {
                                        if (placeFlags != 0) {
                                            drawArrow2(graphics, 89, cellX, rowY);
                                        } else {
                                            drawArrow2(graphics, 92, cellX, rowY);
                                        }
                                    }
                                } else if (state == 5) {
                                    if (isBetween(mapX, saPlaceX, areaX) && isBetween(mapY, saPlaceY, areaY)) {
                                        if (placeFlags != 0) {
                                            drawArrow2(graphics, 89, cellX, rowY);
                                        } else {
                                            drawArrow2(graphics, 92, cellX, rowY);
                                        }
                                    }
                                } else if (mapX == saPlaceX && mapY == saPlaceY) {
                                    if (state == 9 && placeFlags == 0) {
                                        drawArrow2(graphics, 94, cellX, rowY);
                                    } else {
                                        drawArrow2(graphics, 90, cellX, rowY);
                                    }
                                }
                            } else if (pass == 2) {
                                // Walls, cursor frame and units in front of walls
                                int height = getTerrainClass(mapX, mapY);
                                if (height != 0) {
                                    if (!isCoastalTile(mapX, mapY - 1)) {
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
                                        if (graphics != null && isCoastalTile(mapX - 1, mapY - 1)) {
                                            resetClip(graphics);
                                            graphics.setColor(81257);
                                            graphics.fillRect(cellX + 1, rowY - 8, 1, height * 16);
                                        }
                                    }
                                    if (!isCoastalTile(mapX - 1, mapY)) {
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
                                        if (graphics != null && isCoastalTile(mapX - 1, mapY - 1)) {
                                            resetClip(graphics);
                                            graphics.setColor(76102);
                                            graphics.fillRect(cellX, rowY - 8, 1, height * 16);
                                        }
                                    }
                                    if (mapX == saPlaceX && mapY == saPlaceY) {
                                        drawArrow2(graphics, 96 + height - 1, cellX, rowY);
                                        drawArrow2(graphics, 96 + height - 1, cellX + 30 - 1, rowY);
                                        drawArrow2(graphics, 96 + height - 1, cellX + 15, rowY - 8 - 1);
                                    }
                                    if (mapX == saPlaceX + 1 && mapY == saPlaceY + 1 && isCoastalTile(saPlaceX, saPlaceY)) {
                                        drawArrow2(graphics, 96 + height - 1, cellX + 15 - 1, rowY - 8);
                                    }
                                }
                                while (unitIndex < 300) {
                                    Unit u = unit[unitIndex];
                                    if (u == null || u.layer == 0) {
                                        break;
                                    }
                                    if (state == 7 && u == activeUnit) {
                                        unitIndex++;
                                        continue;
                                    }
                                    if (u.tileX == mapX - 1 && u.tileY == mapY) {
                                        u.paint2(graphics);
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
                int height = getTerrainClass(saPlaceX, saPlaceY);
                if (height != 0) {
                    drawArrow2(graphics, 95, (saPlaceX - saPlaceY << 4) - saVPTX, (saPlaceX + saPlaceY << 3) - saVPTY + 16 * height);
                }
            }
        } while (--pass >= 0);
        projX = cursorX;
        projY = cursorY;
        updateView();

        // --- Cursor / mode sprite rendering ---
        if (state == 7) {
            drawSpriteAt(graphics, unitTypes[activeUnit.type * 9 + 1], screenX, screenY);
            drawSpriteAt(graphics, isPassable(saPlaceX, saPlaceY, activeUnit.type) ? 40 : 43, screenX, screenY);
        } else if (state == 8) {
            drawSpriteAt(graphics, unitTypes[selectedType * 9 + 1], screenX, screenY);
            drawSpriteAt(graphics, isPassable(saPlaceX, saPlaceY, selectedType) ? 40 : 43, screenX, screenY);
        } else if (state == 1) {
            drawSpriteAt(graphics, selectedType, screenX, screenY);
            drawSpriteAt(graphics, placeFlags != 0 ? 40 : 43, screenX, screenY);
        } else if (state == 0 && getBuildingTypeAt(saPlaceX, saPlaceY) != 0) {
            drawSpriteAt(graphics, 40, screenX, screenY);
        } else if (state == 11) {
            if (followedUnit != null) {
                followedUnit.drawHud(graphics);
            }
        } else if (state == 6) {
            if (graphics != null) {
                resetClip(graphics);
                int textY = GameCanvas.screenHeight - 18 - 5;
                graphics.setColor(16777215);
                Resources.font.drawString(graphics, activeUnit.getLabel(), GameCanvas.screenCenterX, textY, 33);
            }
        } else {
            drawSpriteAt(graphics, 41, screenX, screenY);
            if (graphics != null && state == 5) {
                resetClip(graphics);
                drawEntry(graphics, saDefense, screenX + 3, screenY - 3 - Resources.font.getHeight(), -1);
            }
        }

        // Tooltip text
        if (saComboText != null && tooltipX != 0 && state == 0 && graphics != null) {
            resetClip(graphics);
            graphics.setColor(16777215);
            Resources.font.drawString(graphics, saComboText, tooltipX, tooltipY, 17);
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
     * Move a single element leftward in unit[] while it sorts before its neighbour.
     */
    public static void sortUnitForward(int index) {
        if (unit[index] != null) {
            for (int prev = index - 1; prev >= 0; prev--) {
                if (unit[prev].compareDepth(unit[index]) != 1) {
                    return;
                }
                Unit tmp = unit[prev];
                unit[prev] = unit[index];
                unit[index] = tmp;
                index = prev;
            }
        }
    }

    // ===== Difficulty =====

    public static void computeDifficulty() {
        if (difficultyDirty) {
            difficultyDirty = false;
            int unitVariety = 0;
            int typeCount = 0;
            int statScore = 0;
            int statCount = 0;
            int bonusCount = 0;
            int typeMask = 0;
            int statMask = 0;
            for (int z = 0; z < zone.length; z++) {
                // Count distinct unit types in this zone and overall
                int zoneTypeMask = 0;
                int zoneTypeCount = 0;
                Unit[] zoneUnits = zone[z].units;
                for (int k = 0; k < zoneUnits.length; k++) {
                    int bit = 1 << zoneUnits[k].type;
                    if ((zoneTypeMask & bit) == 0) {
                        zoneTypeMask |= bit;
                        zoneTypeCount++;
                    }
                    if ((typeMask & bit) == 0) {
                        typeMask |= bit;
                        typeCount++;
                    }
                }
                unitVariety = Math.min(unitVariety + zoneUnits.length * Math.min(zoneTypeCount, 2), 60);

                // Rules are groups of 4 bytes: unit id, stat index, ?, active flag
                int zoneStatMask = 0;
                int zoneStatCount = 0;
                byte[] rules = zone[z].rules;
                byte lowest = 5;
                int ruleCount = 0;
                int r = 0;
                do {
                    if (rules[r] > 0 && rules[r + 2] == 1) {
                        ruleCount++;
                        byte stat = rules[r + 1];
                        for (int k = 0; k < zoneUnits.length; k++) {
                            if (zoneUnits[k].unitId == rules[r] && lowest > zoneUnits[k].data[stat]) {
                                lowest = zoneUnits[k].data[stat];
                            }
                        }
                        int bit = 1 << stat;
                        if ((zoneStatMask & bit) == 0) {
                            zoneStatMask |= bit;
                            zoneStatCount++;
                        }
                        if ((statMask & bit) == 0) {
                            statMask |= bit;
                            statCount++;
                        }
                    }
                    r += 4;
                } while (r < 32);
                statScore = Math.min(statScore + lowest * ruleCount * Math.min(zoneStatCount, 4), 320);
            }
            int score = 30 + zone.length * 80 / 3 + unitVariety * 80 / 60 + typeCount * 70 / 1 + statScore * 2 * 160 / 320
                    + statCount * 2 * 80 / 3 + bonusCount * 30 / 2;

            // Show message if difficulty changed
            if (saDifficultyScore != 0) {
                if (saDifficultyScore < score) {
                    showMessage(getString(218));
                } else if (saDifficultyScore > score) {
                    showMessage(getString(219));
                }
            }
            saDifficultyScore = score;
        }
        if (unitCount < saDifficultyScore / 10 && unitCount < saPlaytime / 30) {
            createUnit(1);
        }
    }

    // ===== Target Mode =====

    /**
     * Enter target mode (state 9).
     */
    public static void startTargeting() {
        state = 9;
        areaX = -1;
        updateAi();
    }

    // ===== Upkeep =====

    /**
     * Subtract building upkeep from the gold; running out of gold ends the game.
     */
    public static void applyUpkeep() {
        if ((saPlaytime >> 9) % 5 == 4) {
            requestTrack(27);
        }
        int gold = saGold;
        int upkeep = 0;
        int i = 0;
        do {
            upkeep += buildingCounts[i] * buildingTypes[i * 7 + 6];
        } while (++i < 8);
        saGold = gold - upkeep;
        saGoldPtsDelta = saGold - lastGold;
        lastGold = saGold;
        if (saGold < 0 && playerLevel >= 0) {
            saPlaytime = 0;
            showInfo(formatLevel(playerLevel), getString(214));
        }
    }

    /**
     * Validate the selected area and compute its cost; too large an area sets a message.
     */
    public static void markSelectionRect() {
        if (state != 4 && state != 5) {
            return;
        }
        saDefense = 0;
        int minX;
        int maxX;
        int minY;
        int maxY;
        if (state == 4) {
            minX = Math.min(saPlaceX, saPlaceX + areaX);
            maxX = Math.max(saPlaceX, saPlaceX + areaX);
            minY = Math.min(saPlaceY, saPlaceY + areaY);
            maxY = Math.max(saPlaceY, saPlaceY + areaY);
        } else {
            minX = Math.min(saPlaceX, areaX);
            maxX = Math.max(saPlaceX, areaX);
            minY = Math.min(saPlaceY, areaY);
            maxY = Math.max(saPlaceY, areaY);
            if (maxY - minY < 2) {
                return;
            }
            if (maxX - minX < 2) {
                return;
            }
        }
        if (maxY - minY <= 20 && maxX - minX <= 20) {
            if (minX < 1) {
                return;
            }
            if (minY < 1) {
                return;
            }
            if (maxX > saMapW - 1 - 1) {
                return;
            }
            if (maxY > saMapH - 1 - 1) {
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
                    if (isCityAt(x, y)) {
                        return;
                    }
                }
            }
            saDefense = 20 * (maxX - minX + 1) * (maxY - minY + 1);
            placeFlags = 512;
            return;
        }
        errorMessageId = 189;
    }
}
