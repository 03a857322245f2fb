/** A pool: its rectangle of water, the animals in it, its trick buildings and its show. */
public class Zone {
    public int left;
    public int right;
    public int top;
    public int bottom;
    public int area;
    public int id;
    public int numUnlocks;
    // where visitors stand to watch
    public int entryX;
    public int entryY;
    // the schedule line now performed, -1 = no show
    public int dataIndex = -1;
    // id of the animal now performing, -1 = none
    public int holderId = -1;
    /**
     * An animal goes here when the last of its kind's 9 kindData values is non-zero, otherwise
     * into extraUnits. Only units is searched by unit id, so only these animals perform and earn.
     */
    public Unit[] units = new Unit[0];
    public Unit[] extraUnits = new Unit[0];
    // x, y of each trick's building in the pool, by trick slot
    public int[] anchors = new int[8];
    // the show: 8 lines of animal id, trick, state (0 failed, 1 done, 2 new), level
    public byte[] slots = new byte[32];

    /** An animal moves in. */
    public void enter(Unit unit) {
        // An animal is kept only once, in one of the two arrays.
        if (indexOf(units, unit) >= 0 || indexOf(extraUnits, unit) >= 0) {
            return;
        }
        if (Unit.kindData[unit.kind * 9 + 8] != 0) {
            units = add(units, unit);
        } else {
            extraUnits = add(extraUnits, unit);
        }
        Unit.pending = true;
    }

    /** An animal moves out. */
    public void leave(Unit unit) {
        units = remove(units, unit);
        extraUnits = remove(extraUnits, unit);
        // The show loses its performer if that animal leaves.
        if (holderId == unit.unitId) {
            holderId = -1;
        }
        Unit.pending = true;
    }

    /** An animal is sold: it leaves and its lines of the show are cleared. */
    public void dropUnit(Unit unit) {
        leave(unit);
        // A line with animal id 0 is empty, and nextLine skips it.
        for (int i = 0; i < 32; i += 4) {
            if (slots[i] == unit.unitId) {
                slots[i] = 0;
            }
        }
        applySlots();
    }

    /** A visitor starts watching: the show starts unless it runs. */
    public void enter() {
        // A running show is not restarted. With no line whose animal is here, dataIndex stays -1.
        if (dataIndex < 0) {
            dataIndex = nextLine(0);
            holderId = -1;
        }
    }

    /** A visitor gives up on the pool before it came to watch: the show goes on for the others. */
    public void release() {
    }

    /** The ticket: the level of each trick the show performs, failed ones left out. */
    public int collectValue() {
        int value = 0;
        for (int i = 0; i < 32; i += 4) {
            // Failed lines (state 0) and lines whose animal has left add nothing. For example, two
            // lines at levels 2 and 1 give 3 * scaleValue(3).
            if (slots[i + 2] != 0 && indexOfUnitId(slots[i]) >= 0) {
                value += slots[i + 3] * Unit.scaleValue(3);
            }
        }
        return value;
    }

    /** The performer is done: the next line, or the end of the show. */
    public void refresh() {
        holderId = -1;
        // Stays -1 when no show runs. Otherwise the search starts at the next line.
        dataIndex = dataIndex < 0 ? -1 : nextLine(dataIndex + 4);
    }

    /** The first line from i whose animal is in the pool, or -1. */
    public int nextLine(int i) {
        for (; i < 32; i += 4) {
            if (slots[i] != 0 && indexOfUnitId(slots[i]) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /** A line's state changed. */
    public void commit() {
        Unit.pending = true;
    }

    /** A trick's level rose: each line keeps the level of its animal's trick, once per animal and trick. */
    public void save() {
        for (int i = 0; i < 32; i += 4) {
            int k = indexOfUnitId(slots[i]);
            slots[i + 3] = k < 0 ? 0 : units[k].trickLevels[slots[i + 1]];
            for (int j = 0; j < i; j += 4) {
                if (slots[j] == slots[i] && slots[j + 1] == slots[i + 1]) {
                    // A repeat of the same animal and trick is given level 0, so collectValue pays
                    // it once.
                    slots[i + 3] = 0;
                }
            }
        }
        Unit.pending = true;
    }

    /** Works out the pool again from the map: size, id, animals, trick buildings and the visitors' place. */
    public void reset() {
        // The bounds are inclusive: 4..7 by 4..7 gives 16.
        area = (right - left + 1) * (bottom - top + 1);
        id = indexOf(Unit.zones, this);
        units = new Unit[0];
        extraUnits = new Unit[0];
        for (int i = 0; i < 300; i++) {
            if (Unit.units[i] != null && Unit.units[i].zone == this) {
                enter(Unit.units[i]);
            }
        }
        // Four trick slots, each with an x, y pair. A trick's building type is entry 3 of its 13
        // trickData values. The last matching tile found wins, and 0, 0 is left when there is
        // none.
        for (int slot = 0; slot < 4; slot++) {
            anchors[slot * 2] = anchors[slot * 2 + 1] = 0;
            for (int x = left; x <= right; x++) {
                for (int y = top; y <= bottom; y++) {
                    if (Unit.trickData[13 * slot + 3] > 0 && Unit.getBuildingTypeAt(x, y) == Unit.trickData[13 * slot + 3]) {
                        anchors[slot * 2] = x;
                        anchors[slot * 2 + 1] = y;
                    }
                }
            }
        }
        // Visitors stand below the middle unless that tile is not path (tile 1). Then a path tile
        // on the ring around the pool is taken: the lowest, and the leftmost among ties.
        entryX = (left + right) / 2;
        entryY = bottom + 1;
        for (int x = left - 1; x <= right + 1; x++) {
            for (int y = top - 1; y <= bottom + 1; y++) {
                if (Unit.getTile(x, y) == 1 && (x < left || x > right || y < top || y > bottom)
                        && (Unit.getTile(entryX, entryY) != 1 || y > entryY)) {
                    entryX = x;
                    entryY = y;
                }
            }
        }
    }

    /** Its trick building stands in the pool, or the trick needs none. */
    public boolean canUpgrade(int slot) {
        // An anchor x of 0 counts as no building.
        return Unit.trickData[13 * slot + 3] <= 0 || anchors[slot * 2] > 0;
    }

    public int indexOfUnitId(int unitId) {
        for (int i = 0; i < units.length; i++) {
            if (units[i].unitId == unitId) {
                return i;
            }
        }
        return -1;
    }

    /** The schedule was edited: the show starts again with the next visitor. */
    public void applySlots() {
        dataIndex = -1;
        holderId = -1;
        Unit.pending = true;
    }

    /**
     * Compares by identity, not equals.
     */
    public static int indexOf(Object[] a, Object o) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == o) {
                return i;
            }
        }
        return -1;
    }

    public static Unit[] add(Unit[] a, Unit u) {
        Unit[] b = new Unit[a.length + 1];
        System.arraycopy(a, 0, b, 0, a.length);
        b[a.length] = u;
        return b;
    }

    /**
     * Returns the same array when u is absent, otherwise a copy one shorter.
     */
    public static Unit[] remove(Unit[] a, Unit u) {
        int i = indexOf(a, u);
        if (i < 0) {
            return a;
        }
        Unit[] b = new Unit[a.length - 1];
        System.arraycopy(a, 0, b, 0, i);
        System.arraycopy(a, i + 1, b, i, b.length - i);
        return b;
    }
}
