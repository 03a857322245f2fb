import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit {
  public int kind;
  public byte[] data;
  public int cellWidth;
  public int level2;
  public int depth;
  public int anchorY;
  public int ammo;
  public int cursorY;
  public static int[] levelRows;
  public static short[] actionData;
  public static short[] hitTable;
  public static int[] frameX;
  public static short[] enemyStats;
  public static int[] frameY;
  public static int dialogState;
  public static int[][] grid;
  public static int boardX;
  public static int boardY;
  public static int areaWidth;
  public static int areaHeight;
  public static String dialogTitle;
  public static String[] labels;
  public static Unit[] units;
  public static Unit selectedUnit;
  public static String helpText;
  public static int funds;
  public static int budget;
  public static Zone currentZone;
  public static boolean paused;
  public static int tickCount;
  public static long lastSaveTime;
  public static int frame;
  public static Image[] icons;
  public static long[] imageUsage;
  public static long lastTickTime;
  public static int[] imageSizes;
  public static int cacheBytes;
  public static int menuActive;
  public static int itemCount;
  public static int cameraShake;
  public static int selectedIndex;
  public static int ammoCount;
  public static int cellSize;
  public static short[] menuItems;
  public static int groupCount;
  public static String playerName;
  public static int[] itemGroups;
  public static byte[] itemCodes;
  public static byte[][] itemLabels;
  public static int frameWidth;
  public static Zone activeDeck;
  public static int focusSlot;
  public static int focusCount;
  public static int actionParam;
  public static byte actionCode;
  public static byte[] fontMetrics;
  public static String[] labels2;
  public static String[] helpText2;
  public static short[][] spriteFrames;
  public static int lastIndex;
  public static int count;
  public static int chosenLevel;
  public static int chosenSlot;
  public static int chosenCost;
  public static Unit instance;
  public static int kingIndex;
  public static boolean busy;

  public static void drawIcon1 (Graphics gc, int index, int x, int y, int num) {
    int base = index * 9;
    drawTile(gc, x, y, num, num, hitTable[base]);

    if (hitTable[base + 1] >= 0) {
      gc.clipRect(x, y, num, num);
      drawSprite(gc, hitTable[1 + base], x + cellSize / 2, y + cellSize / 2, 3);
      gc.setClip(0, 0, areaWidth, areaHeight);
    }

  }

  public static void reset () {
    clear();
    grid = new int[5][4];
  }

  public static boolean open (int menuType, String title) {
    menuItems = null;
    groupCount = 0;
    itemCount = 0;
    cellSize = 0;
    if (menuType == 2) {
      groupCount = 0;
      itemCount = 5;
      menuItems = enemyStats;
      ammoCount = 7;
    }
    if (menuType == 3) {
      menuItems = enemyStats;
      ammoCount = 7;
      groupCount = 6;
      itemCount = 2;
      title = getString(88);
    }
    if (menuType == 8) {
      itemGroups = new int[4];
      // bits 0..3 of the kind's mask tell which upgrades it offers
      short mask = hitTable[selectedUnit.kind * 9 + 8];
      itemCount = 0;
      int bit = 0;
      do {
        if ((mask & 1 << bit) != 0) {
          itemGroups[itemCount] = bit;
          itemCount++;
        }
      } while (++bit < 4);
      cellSize = 57;
    }
    if (menuType == 9) {
      activeDeck = currentZone;
      Vector groups = new Vector();
      // the first choice is the empty one
      groups.addElement(new byte[]{-1});
      for (byte unitIndex = 0; unitIndex < activeDeck.units.length; unitIndex++) {
        int flagCount = activeDeck.units[unitIndex].countFlags();
        if (flagCount != 0) {
          byte[] group = new byte[1 + flagCount];
          group[0] = unitIndex;
          int pos = 1;
          for (byte slot = 0; slot < 4; slot++) {
            if (activeDeck.units[unitIndex].data[slot] > 0) {
              group[pos++] = slot;
            }
          }
          groups.addElement(group);
        }
      }

      itemLabels = new byte[groups.size()][];
      groups.copyInto(itemLabels);
      itemCodes = new byte[32];
      int offset = 0;

      while (true) {
        int index = activeDeck.indexOfUnitId(activeDeck.slots[offset]);
        for (byte groupIndex = 0; groupIndex < itemLabels.length; groupIndex++) {
          byte[] group = itemLabels[groupIndex];
          if (group[0] == index) {
            itemCodes[offset] = groupIndex;

            for (byte choice = 1; choice < group.length; choice++) {
              if (activeDeck.slots[offset + 1] == group[choice]) {
                itemCodes[offset + 1] = choice;
              }
            }

            itemCodes[offset + 2] = activeDeck.slots[offset + 2];
          }
        }

        offset += 4;
        if (offset >= 32) {
          itemCount = 8;
          cellSize = 57;
          cellSize = 57;
          computeScore();
          break;
        }
      }
    }
    if (menuItems != null) {
      if (itemCount == 0) {
        itemCount = menuItems.length / ammoCount;
      }
      if (cellSize == 0) {
        cellSize = 57;
      }
    }

    selectedIndex = 0;
    cameraShake = 0;
    menuActive = menuType;
    playerName = title;
    GameCanvas.requestRepaint();
    return true;
  }

  public static boolean handleKey2 (int key) {
    if (menuActive == 0) {
      return false;
    }
    if (key == 19 && (menuActive == 2 || menuActive == 3)
        && startBuild(menuItems[(selectedIndex + groupCount) * ammoCount + 1])) {
      if (menuActive == 2) {
        setFlag(18);
      }

      if (menuActive == 3) {
        setFlag(19);
      }

      clear();
    }

    if (key == 3 && menuActive == 8) {
      Zone zone = selectedUnit.getZone();
      int slot = itemGroups[selectedIndex];
      if (!zone.canUpgrade(slot)) {
        appendWord(getString(actionData[13 * slot + 1]));
        appendWord(getTypeName(actionData[13 * slot + 3]));
        showInfo(getString(78), expandString(206));
      } else {
        chosenLevel = selectedUnit.data[itemGroups[selectedIndex]];
        if (chosenLevel == 5) {
          showInfo(getString(78), getString(210));
        } else {
          chosenCost = actionData[itemGroups[selectedIndex] * 13];
          if (chosenCost > funds) {
            showInfo(getString(23), getString(183));
          } else {
            chosenSlot = itemGroups[selectedIndex];
            chosenLevel++;
            instance = selectedUnit;
            GameCanvas.setMode(6);
            clear();
          }
        }
      }
    }

    if (key == 18) {
      int assigned = 0;
      int offset = 0;

      do {
        if (itemLabels[itemCodes[offset]][0] < 0) {
          activeDeck.slots[offset] = 0;
        } else {
          activeDeck.slots[offset] = (byte) activeDeck.units[itemLabels[itemCodes[offset]][0]].animFrame;
          activeDeck.slots[offset + 1] = itemLabels[itemCodes[offset]][itemCodes[offset + 1]];
          activeDeck.slots[offset + 2] = itemCodes[offset + 2];
          activeDeck.slots[offset + 3] = itemCodes[offset + 3];
          assigned++;
        }

        offset += 4;
      } while (offset < 32);
      activeDeck.applySlots();
      clear();
    }

    if (key == 2) {
      clear();
    }

    return true;
  }

  public static void computeScore () {
    int offset = 0;
    do {
      byte[] group = itemLabels[itemCodes[offset]];
      byte unitIndex = group[0];
      if (unitIndex >= 0) {
        byte slot = group[itemCodes[offset + 1]];
        byte level = activeDeck.units[unitIndex].data[slot];
        itemCodes[offset + 3] = level;
      } else {
        itemCodes[offset + 3] = 0;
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

      for (int pos = pass * 4; pos < 32; pos += 4) {
        byte groupIndex = itemCodes[pos];
        byte slotIndex = itemCodes[pos + 1];
        byte level = itemCodes[pos + 3];
        if (best < 0 || groupIndex == bestGroup && slotIndex == bestSlot) {
          itemCodes[pos + 3] = 0;
          if (level > bestLevel) {
            best = pos;
            bestGroup = groupIndex;
            bestSlot = slotIndex;
            bestLevel = level;
          }
        }
      }

      if (best >= 0) {
        itemCodes[best + 3] = bestLevel;
      }
    } while (++pass < 8);

    frameWidth = 0;
    int index = 0;

    do {
      if (itemCodes[index + 2] != 0) {
        frameWidth += itemCodes[index + 3] * scaleValue(3);
      }

      index += 4;
    } while (index < 32);

    GameCanvas.requestRepaint();
  }

  public static boolean updateTitle () {
    if (menuActive == 0) {
      return false;
    }
    int previous = selectedIndex;
    setSoftKeys((0 != 0 ? 0 : menuActive == 9 ? 262144 : menuActive >= 1 && menuActive <= 4 ? 524288 : 8) | 4);

    String msg = playerName;
    if (menuActive == 9 && frameWidth > 0) {
      msg = msg + " (" + formatIndex(frameWidth) + ")";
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

  public static void drawIconBox (Graphics gc, int id, int x, int y) {
    pushClip(gc);
    gc.setColor(5932184);
    gc.fillRect(x, y, 20, 20);
    drawSprite(gc, 15 + id, x + 10, y + 10, 3);
    popClip(gc);
    gc.setColor(16777215);
    gc.drawRect(x - 1, y - 1, 20 + 1, 20 + 1);
  }

  public static void drawCount (Graphics gc, int amount, int x, int y, int size) {
    pushClip(gc);
    int width = 18 + AppCore.font.stringWidth((new StringBuffer()).append("").append(amount).toString());
    if (size < width) {
      x += size - width;
    }

    int drawn = 0;
    while (drawn < amount) {
      applyTopClip(gc);
      if (drawn != 1 || size >= 57) {
        drawSprite(gc, 19, x, y, 20);
        drawn++;
        x += 10;
        continue;
      }

      // too narrow for all icons: one icon followed by the number
      x += 8;
      y += 0;
      gc.setColor(16777215);
      AppCore.font.drawString(gc, (new StringBuffer()).append("").append(amount).toString(), x, y, 20);
      break;
    }

    popClip(gc);
  }

  public static boolean handleMove (int key) {
    return moveCursor();
  }

  public static void clear () {
    menuActive = 0;
    GameCanvas.requestRepaint();
    menuItems = null;
    playerName = null;
    itemGroups = null;
    itemCodes = null;
    itemLabels = null;
    activeDeck = null;
  }

  public static void paint (Graphics gc) {
    if (menuActive == 0) {
      return;
    }

    if (isShowing()) {
      return;
    }

    setupFrame(gc);
    cameraShake = clamp(selectedIndex * cellSize - areaHeight + cellSize, cameraShake, selectedIndex * cellSize);
    int total = itemCount * cellSize;
    int scrollBar = drawScrollbar(gc, boardX + areaWidth, boardY, areaHeight, cameraShake, total);
    areaWidth = areaWidth - scrollBar;

    for (int i = 0; i < itemCount; ++i) {
      int top = i * cellSize - cameraShake;
      if (top < -cellSize) {
        continue;
      }

      if (top >= areaHeight) {
        break;
      }

      try {
        paintCell(gc, boardY + top, i);
      } catch (Exception e) {
      }

    }

    areaWidth = areaWidth + scrollBar;
  }

  public static void paintCell (Graphics gc, int y, int index) {
    if (menuActive == 0) {
      return;
    }

    setClipToFrame(gc);
    boolean isSelected = index == selectedIndex;
    if (isSelected) {
      fillBackground(gc, boardX, y, areaWidth, cellSize);
    }

    int lineHeight = 15;
    int row = index;
    int dimmed = 0;
    int w = areaWidth - (cellSize + 3) - 1;
    if (menuItems != null) {
      int iconSize = cellSize - 5;
      int textX = boardX + cellSize + 2;
      index = (index + groupCount) * ammoCount;
      drawSlotCard(gc, boardX + 2, y + 2, iconSize, menuItems, index, menuActive == 1);
      int textY = y + (cellSize - lineHeight * (menuActive == 5 ? 2 : 3)) / 2;
      gc.setColor(16777215);
      GameCanvas.drawTextLine(gc, getString(menuItems[index + 3]), 2, textX, textY, w, isSelected);
      int entryY = textY + (lineHeight + 2);
      setClipToFrame(gc);
      short cost = menuItems[index + 2];
      short extra = 0;
      short scaleIndex = 0;
      if (menuActive == 2) {
        extra = menuItems[index + 6];
        scaleIndex = menuItems[index + 5];
      }

      if (menuItems[index + 1] == 0) {
        scaleIndex = 40;
      }

      int scaled = scaleValue(scaleIndex);
      // 1 when all entries don't fit; then only the focused one is shown
      int overflow = drawEntry(null, cost, 0, 0, 45) + (extra > 0 ? 3 + drawEntry(null, extra, 0, 0, 44) : 0)
          + (scaled > 0 ? 3 + drawEntry(null, scaled, 0, 0, 0) : 0) <= w ? 0 : 1;
      if (overflow == 0 || focusSlot == 0 || !isSelected) {
        textX += drawEntry(gc, cost, textX, entryY, 45) + 3;
      }

      int entries = 1;
      if (extra != 0) {
        if (overflow == 0 || focusSlot == entries && isSelected) {
          textX += drawEntry(gc, extra, textX, entryY, 44) + 3;
        }

        entries++;
      }

      if (scaled != 0) {
        if (overflow == 0 || focusSlot == entries && isSelected) {
          drawEntry(gc, scaled, textX, entryY, 0);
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

    if (menuActive == 8) {
      int iconSize = cellSize - 5;
      drawTile(gc, boardX + 2, y + 2, iconSize, iconSize, 35);
      gc.setColor(0);
      gc.drawRect(boardX + 2, y + 2, iconSize, iconSize);
      short sprite = actionData[itemGroups[index] * 13 + 2];
      if (sprite >= 0) {
        gc.clipRect(boardX + 2, y + 2, iconSize, iconSize);
        drawSprite(gc, sprite, boardX + cellSize / 2, y + cellSize / 2, 3);
      }

      setClipToFrame(gc);
      int shade = dimmed;
      int white = 16777215;
      gc.setColor(shade == 0 ? white
          : (white & 0xff0000) / 2 & 0xff0000 | (white & 0xff00) / 2 & 0xff00 | (white & 0xff) / 2 & 0xff);
      String name = getString(actionData[itemGroups[index] * 13 + 1]);
      short cost = actionData[itemGroups[index] * 13];
      y = y + 3;
      drawCount(gc, selectedUnit.data[itemGroups[index]], boardX + cellSize + 3, y, w);
      int nameOffset = (0xff & fontMetrics[19 * 7 + 4]) + 2;
      gc.setColor(16777215);
      GameCanvas.drawTextLine(gc, name, 2, boardX + cellSize + 2, y + nameOffset, w, isSelected);
      setClipToFrame(gc);
      drawEntry(gc, cost, boardX + cellSize + 3, y + nameOffset + lineHeight, 45);
    }

    if (menuActive == 9) {
      int iconSize = cellSize - 5;
      Unit unit = null;
      byte slot = -1;
      int offset = index * 4;
      byte unitIndex = itemLabels[itemCodes[offset]][0];
      if (unitIndex >= 0) {
        unit = activeDeck.units[unitIndex];
        slot = itemLabels[itemCodes[offset]][itemCodes[offset + 1]];
      }

      setClipToFrame(gc);
      if (unit != null) {
        drawIcon1(gc, unit.kind, boardX + 2, y + 2, iconSize);
        int value = 0;
        if (itemCodes[offset + 2] == 0) {
          setClipToFrame(gc);
          drawSprite(gc, 14, boardX + cellSize - 3, y + 3, 24);
        } else {
          value = itemCodes[offset + 3] * scaleValue(3);
        }

        int boxX = boardX + cellSize + 3 + 5;
        int boxY = y + 3;
        setClipToFrame(gc);
        drawIconBox(gc, slot, boxX, boxY);
        if (isSelected) {
          if (itemCodes[offset + 1] > 1) {
            drawArrow(gc, boxX - 4, boxY + 10, -1);
          }

          if (itemCodes[offset + 1] < itemLabels[itemCodes[offset]].length - 1) {
            drawArrow(gc, boxX + 20 + 3, boxY + 10, 1);
          }
        }

        setClipToFrame(gc);
        drawCount(gc, activeDeck.units[unitIndex].data[slot], boxX + 31, boxY + 2, w - 35 - 2);
        int valueWidth = 0;
        if (value > 0) {
          valueWidth = drawEntry(null, value, 0, 0, 0);
          drawEntry(gc, value, areaWidth - valueWidth, y + cellSize - 2 - 15, 0);
        }

        setClipToFrame(gc);
        gc.setColor(16777215);
        int labelY = y + 4 + 20;
        AppCore.font.drawString(gc, unit.getLabel(), boardX + cellSize + 3, labelY, 20);
        GameCanvas.drawTextLine(gc, getString(actionData[slot * 13 + 1]), 3, boardX + cellSize + 2, labelY + lineHeight,
            w - valueWidth - 3, isSelected);

      } else {
        gc.setColor(0);
        gc.fillRect(boardX + 2, y + 2, iconSize, iconSize);
        gc.setColor(16744576);
        GameCanvas.drawTextLine(gc, getString(150), 2, boardX + cellSize + 3, y + cellSize / 2 - lineHeight, w, isSelected);
        if (isSelected) {
          gc.setColor(16777215);
          GameCanvas.drawTextLine(gc, getString(151), 3, boardX + cellSize + 3, y + cellSize / 2, w, true);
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

  public static boolean moveCursor () {
    if (menuActive == 0) {
      return false;
    }
    int previous = selectedIndex;
    if (menuActive == 9) {
      byte group = itemCodes[selectedIndex * 4];
      int offset = selectedIndex * 4;
      boolean changed = false;
      if (GameCanvas.pressedKey == 128) {
        itemCodes[offset] = (byte) ((group + 1) % itemLabels.length);
        itemCodes[offset + 1] = 1;
        itemCodes[offset + 2] = 2;
        changed = true;
      }

      if (GameCanvas.pressedKey == 1 && itemCodes[offset + 1] > 1) {
        itemCodes[offset + 1]--;
        itemCodes[offset + 2] = 2;
        changed = true;
      }

      if (GameCanvas.pressedKey == 2 && itemCodes[offset + 1] < itemLabels[group].length - 1) {
        itemCodes[offset + 1]++;
        itemCodes[offset + 2] = 2;
        changed = true;
      }

      if (changed) {
        GameCanvas.clearKeys();
        computeScore();
        updateTitle();
      }
    } else if (menuActive != 3) {
      if (GameCanvas.pressedKey == 1) {
        selectedIndex -= 3;
      }

      if (GameCanvas.pressedKey == 2) {
        selectedIndex += 3;
      }
    }

    if (GameCanvas.pressedKey == 4) {
      selectedIndex--;
    }

    if (GameCanvas.pressedKey == 8) {
      selectedIndex++;
    }

    selectedIndex = clamp(0, selectedIndex, itemCount - 1);
    if (selectedIndex != previous) {
      updateTitle();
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

        setClipRect(gc, x, y, width, height);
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
      int top = Math.max((size - (0xff & fontMetrics[id * 7 + 4])) / 2, 0);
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
}
