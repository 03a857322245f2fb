#!/usr/bin/env python3
"""Writes the game's resource files (jar root, named by number) into
src/main/resources from the readable sources beside this script:
  0      tables (below)             18-22  strings_*.txt, one per language
  1-4    splash pictures (blank)    23     sprite table (below)
  9-17   sprite sheets (blank)      24-30  music (short MIDI tunes)
Run: python3 res/make_resources.py"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

def write(name, data):
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(data)

# ---- 0: tables, each a big-endian u16 count then shorts or ints ----
# trickData, 13 per trick: price, name, icon sprite, building needed,
# footprint x0 x1 y0 y1, offset x y from the building, actions queued (middle: the trick's)
TRICKS = [
    [500, 120, 15, 0, 0, 1, 0, 1, 0, 0, 7, 4, 7],    # jump
    [800, 121, 16, 27, 0, 1, 0, 1, 0, 0, 7, 5, 7],   # ball
    [1200, 122, 17, 28, 0, 1, 0, 1, 0, 0, 7, 6, 7],  # ring
    [300, 123, 18, 0, 0, 1, 0, 1, 0, 0, 7, 4, 7],    # wave
]
# kindData, 9 per kind: icon tile, sprite, price, name, passable tile bits, animation base, -, -, trick bits
KINDS = [
    [35, 55, 3000, 130, 96, 1, 0, 0, 15],   # 0 dolphin (water tiles 5 and 6)
    [35, 53, 0, 131, 2, 1, 0, 0, 0],        # 1 visitor (paths)
]
# buildingData, 7 per building 21..28: icon tile, type, price, name, tile bits it stands on,
# value shown in the build menu, daily upkeep
BUILDINGS = [
    [35, 21, 1500, 170, 1, 10, 50],    # food stand
    [35, 22, 1200, 171, 1, 5, 40],     # drinks stand
    [35, 23, 1000, 172, 1, 0, 30],     # toilets
    [35, 24, 300, 173, 1, 0, 5],       # litter bin
    [35, 25, 2000, 174, 1, 25, 60],    # souvenir shop
    [35, 26, 0, 175, 0, 0, 0],         # (front of the ring, not sold)
    [35, 27, 800, 176, 96, 0, 10],     # ball
    [35, 28, 1200, 177, 96, 0, 15],    # ring
]

def point(x, y, digit=0, level=0):
    return x | y << 9 | digit << 18 | level << 22

# training paths of tricks 0-3: x, y (0-400), digit to press, lowest level showing it
PATHS = [
    [point(20, 200), point(120, 60, 1, 1), point(200, 340, 2, 2), point(280, 60, 3, 3), point(380, 200, 4, 4), point(200, 380, 5, 5)],
    [point(20, 380), point(100, 40, 2, 1), point(200, 380, 4, 2), point(300, 40, 6, 3), point(380, 380, 8, 4), point(200, 200, 5, 5)],
    [point(200, 20), point(380, 200, 3, 1), point(200, 380, 6, 2), point(20, 200, 9, 3), point(200, 20, 1, 4), point(200, 200, 7, 5)],
    [point(20, 20), point(380, 20, 1, 1), point(380, 380, 3, 2), point(20, 380, 7, 3), point(20, 100, 9, 4), point(300, 200, 5, 5)],
]
ICONS = [56, 57, 58, 59, 60]                 # message icons: info, error, question, -, level goal
START_FUNDS = [0] * 7 + [30000, 25000, 20000]  # by level 7..9

def shorts(a):
    return struct.pack('>H', len(a)) + b''.join(struct.pack('>h', v) for v in a)

def ints(a):
    return struct.pack('>H', len(a)) + b''.join(struct.pack('>i', v) for v in a)

flat = lambda rows: [v for r in rows for v in r]
write(0, shorts(flat(TRICKS)) + shorts(flat(KINDS)) + ints(PATHS[0]) + ints(PATHS[1]) + ints(PATHS[2])
      + ints(PATHS[3]) + shorts(flat(BUILDINGS)) + shorts(ICONS) + ints(START_FUNDS))

# ---- 23: sprite table, little-endian u16 block count, then u16 size and bytes per block ----
# block 0: 7 bytes a sprite: sheet, anchor x, anchor y, width, height, source x, source y
# sheets: 0 clear (edges, cursor), 1 buildings, 2 animals, 3 visitors, 4 icons,
# 5 the "may go here" marker, 6 the "may not" marker, 7 grass, 8 path
sprites = [[0, 8, 8, 16, 16, 0, 0] for _ in range(80)]
def sprite(ids, sheet, w, h, ax=None, ay=None):
    for i in ids:
        sprites[i] = [sheet, w // 2 if ax is None else ax, h // 2 if ay is None else ay, w, h, 0, 0]
sprite(range(1, 11), 4, 12, 12)                      # training hits and misses
sprite([14, 19], 4, 8, 8)                            # lock, star
sprite(range(15, 19), 2, 16, 16)                     # trick icons
sprite(range(21, 29), 1, 20, 20, 10, 16)             # buildings
sprite(range(29, 39), 0, 32, 16)                     # tiles and edges
sprite([29], 7, 16, 8)                               # grass
sprite([30], 8, 16, 8)                               # path
sprite([39], 0, 32, 8)                               # wave over a swimmer
sprite([40], 5, 8, 8)
sprite([43], 6, 8, 8)
sprite([41], 0, 32, 16)                              # cursor
sprite([42, 44, 45, 46, 47, 48, 49, 50, 51], 4, 8, 8)
sprite([53], 3, 6, 6, 3, 12)                         # visitor's head
sprite([54], 3, 6, 10, 3, 8)                         # visitor
sprite([55] + list(range(64, 68)), 2, 16, 10, 8, 6)  # animal and its frames
sprite(range(56, 61), 4, 16, 16)                     # message icons
blocks = [bytes(v & 255 for s in sprites for v in s)]

def anim(triples):
    return bytes([64, 0] + [v & 255 for t in triples for v in t])
# actions 1-4 walk a tile up, left, down, right (dx, dy in 1/256 tile), 5-7 the tricks, 8 a pause
for dx, dy in ((0, -1), (-1, 0), (0, 1), (1, 0)):
    blocks.append(anim([(i % 4, 32 * dx, 32 * dy) for i in range(8)]))
for n in (12, 16, 20):
    blocks.append(anim([(i % 4, 0, 0) for i in range(n)]))
blocks.append(anim([]))
write(23, struct.pack('<H', len(blocks)) + b''.join(struct.pack('<H', len(b)) + b for b in blocks))

# ---- pictures: blank PNGs ----
def png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
for i in range(1, 5):
    write(i, png(96, 64, (255, 255, 255, 255)))
SHEETS = [(0, 0, 0, 0), (196, 160, 110, 255), (120, 140, 170, 255), (230, 120, 60, 255), (40, 80, 150, 255),
          (60, 220, 60, 255), (230, 50, 50, 255), (90, 150, 70, 255), (225, 205, 150, 255)]
for i, c in enumerate(SHEETS):
    write(9 + i, png(64, 64, c))

# ---- 18-22: strings, u16 count then NUL-terminated UTF-8; lines "id<TAB>text", \n for a new line ----
for i, lang in enumerate(['en', 'de', 'fr', 'es', 'it']):
    path = os.path.join(HERE, 'strings_%s.txt' % lang)
    if not os.path.exists(path):
        continue
    table = {}
    for line in open(path, encoding='utf-8'):
        line = line.rstrip('\n')
        if line and not line.startswith('#'):
            k, v = line.split('\t', 1)
            table[int(k)] = v.replace('\\n', '\n')
    n = max(table) + 1
    write(18 + i, struct.pack('>H', n) + b''.join(table.get(k, '').encode('utf-8') + b'\0' for k in range(n)))

# ---- 24-30: music, a short MIDI tune each ----
def midi(notes):
    ev = b'\x00\xc0\x0b'                     # vibraphone
    for n in notes:
        ev += b'\x00\x90' + bytes([n, 90]) + b'\x60\x80' + bytes([n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev
TUNES = [[60, 64, 67, 72, 67, 64], [62, 65, 69, 74, 69, 65], [72, 76, 79], [55, 52, 48],
         [64, 67, 71, 76], [57, 60, 64, 69], [67, 72, 76, 79, 84]]
for i, t in enumerate(TUNES):
    write(24 + i, midi(t))
