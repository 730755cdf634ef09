#!/usr/bin/env python3
"""Writes the game's data into src/main/resources/bin: sprites.bin (the animation sets), map.bin
(the levels' maps, tile sets and tile sheets) and level<n>.bin (each level's actors).
Every image is a blank placeholder: a PNG of one flat colour. Run from the project's folder."""
import struct
import zlib

OUT = "src/main/resources/bin/"


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def sheet(w, h, rgb, frames=1):
    """SpriteSheet.load's layout: regions, one palette, no palette rows, then the PNG."""
    data = png(w, h, rgb)
    out = struct.pack(">bh", 0, frames)
    out += struct.pack(">hh", w, h) * frames + struct.pack(">hh", 0, 0) * frames
    return out + struct.pack(">bhi", 1, 0, len(data)) + data


def shorts(values):
    return b"".join(struct.pack(">h", v) for v in values)


# a frame: sheet frame, duration, speed, body box, attack box, hit type, attack level
def frame(duration, speed=0, body=(0, 0, 0, 0), attack=(0, 0, 0, 0), hit=0, level=0):
    return [0, duration, speed] + list(body) + list(attack) + [hit, level]


def anim_set(w, h, rgb, anims):
    out = sheet(w, h, rgb) + struct.pack(">b", len(anims))
    for frames in anims:
        out += struct.pack(">b", len(frames)) + b"".join(shorts(f) for f in frames)
    return out


def fighter(body, count, idle, moves, strikes, dying, hurts, extra=()):
    """An animation per index: idle unless named."""
    anims = [[frame(4, 0, body)] for _ in range(count)]
    for i, speed in moves:
        anims[i] = [frame(3, speed, body), frame(3, speed, body)]
    for i, box, hit, level in strikes:
        anims[i] = [frame(2, 0, body), frame(2, 0, body, box, hit, level), frame(3, 0, body)]
    for i in dying:
        anims[i] = [frame(4, 0, body), frame(4, 0, body), frame(6, 0, body)]
    for i, speed in hurts:
        anims[i] = [frame(4, speed, body), frame(4, speed, body)]
    for i, frames in extra:
        anims[i] = frames
    return anims


HERO_BODY = (-6, -22, 6, 0)
HERO_HIT = (4, -20, 24, -2)
hero = fighter(HERO_BODY, 35, 0, [(1, 6), (2, 8)],
               [(5, HERO_HIT, 0, 2), (6, HERO_HIT, 0, 2), (7, HERO_HIT, 1, 5), (9, HERO_HIT, 0, 2)],
               [32, 33, 34], [(21, 0), (22, 0), (23, 4), (24, 4), (25, 4), (26, 2), (27, 2)],
               [(8, [frame(10, 0, HERO_BODY)])])
ENEMY_BODY = (-6, -22, 6, 0)
ENEMY_HIT = (2, -18, 18, -2)
enemy = fighter(ENEMY_BODY, 33, 0, [(1, 2), (2, 3), (8, 2)],
                [(3, ENEMY_HIT, 0, 1), (4, ENEMY_HIT, 0, 1), (5, ENEMY_HIT, 1, 2), (6, ENEMY_HIT, 0, 1), (7, ENEMY_HIT, 0, 1)],
                [11], [(12, 3), (13, 3), (14, 3), (20, 0)])
PET_BODY = (-5, -11, 5, 0)
pet = fighter(PET_BODY, 25, 0, [(1, 0), (2, 0)], [(3, (-20, -16, 20, 2), 0, 1), (4, (-20, -16, 20, 2), 0, 1),
                                                (5, (-20, -16, 20, 2), 1, 1)], [], [])
PROP_BODY = (-8, -14, 8, 0)
prop = fighter(PROP_BODY, 33, 0, [], [], [11], [(12, 0), (13, 0), (14, 0)])
door = [[frame(6, 0, (-12, -30, 12, 0))]]
zone = [[frame(6, 0, (-64, -56, 64, 40))]]

with open(OUT + "sprites.bin", "wb") as f:
    sets = [anim_set(16, 24, (40, 80, 230), hero), anim_set(16, 24, (210, 40, 40), enemy),
            anim_set(12, 12, (250, 220, 40), pet), anim_set(16, 16, (150, 90, 40), prop),
            anim_set(24, 32, (60, 30, 90), door), anim_set(1, 1, (0, 0, 0), zone)]
    f.write(struct.pack(">b", len(sets)) + b"".join(sets))


# maps: tile 0 floor, 1 wall; the collision layer (layer2) is 1 on walls
def grid(cols, rows, walls):
    tiles = []
    for r in range(rows):
        for c in range(cols):
            edge = r == 0 or c == 0 or r == rows - 1 or c == cols - 1
            tiles.append(1 if edge or (c, r) in walls else 0)
    return tiles


def map_bytes(cols, rows, tiles):
    out = struct.pack(">hhbbbb", cols, rows, 16, 16, 0, 0)
    return out + bytes(tiles) + bytes([255] * len(tiles)) + bytes(tiles)


def table(blobs):
    offsets, at = [], 0
    for b in blobs:
        offsets.append(at)
        at += len(b)
    offsets.append(at)
    return struct.pack(">b", len(blobs)) + b"".join(struct.pack(">i", o) for o in offsets) + b"".join(blobs)


wall0 = {(12, r) for r in range(1, 12)} | {(c, 14) for c in range(4, 9)}
wall1 = {(c, 8) for c in range(1, 12)} | {(14, r) for r in range(12, 20)}
maps = [map_bytes(24, 20, grid(24, 20, wall0)), map_bytes(20, 24, grid(20, 24, wall1))]
# tile set: the sheets it uses, no tile animations, frames (sheet, frame), tiles (frame, flip)
base = struct.pack(">b", 2) + shorts([0, 1]) + shorts([0, 0]) + bytes([2, 0, 0, 1, 0]) + bytes([2, 0, 0, 1, 0])
overlay = struct.pack(">b", 0) + bytes([0, 0])
tile_sheets = [sheet(16, 16, (60, 140, 60)), sheet(16, 16, (110, 110, 110))]
with open(OUT + "map.bin", "wb") as f:
    f.write(struct.pack(">bi", 0, 0) + table(maps))
    f.write(table([base]) + table([overlay]))
    f.write(table(tile_sheets)[1:])

# actors: [0] type, [1] id, [2] group, [3] state, [4] layer, [5] flags, [6] animation set, [7] animation,
# [8] x, [9] y, [15] direction, [16] facing (0 left, 1 right), [17..] the class's start data
TYPES = [0, 1, 2, 3, 4, 5, 6]  # type id -> category: hero, enemy, pet, prop, door, battle zone, objective


def actor(kind, ident, x, y, length, group=0, flags=24, sprite=-1, facing=1, data=()):
    rec = [0] * length
    rec[0:10] = [kind, ident, group, 0, 0, flags, sprite, 0, x, y]
    rec[15], rec[16] = facing, facing
    for i, v in data:
        rec[i] = v
    return rec


def enemy_rec(ident, x, y, asleep=0, mode=0, value=0, link=-1, group=1):
    # [17] wake mode, [18] time or HP, [19] linked id, [21] -1 awake, [25..30] reach boxes,
    # [37], [40], [41] the chances to act in them, [44] the state when awake, [45] class, [46] level
    # asleep: hidden (no flag 16) until its battle zone wakes it
    return actor(1, ident, x, y, 57, group, 512 | (0 if asleep else 8 | 16), 1, 0,
                 [(17, mode), (18, value), (19, link), (21, 0 if asleep else -1), (23, 10), (25, 40), (26, 20),
                  (27, 80), (28, 40), (29, 160), (30, -1 if mode == 2 else 80), (37, 60), (40, 50), (41, 30),
                  (44, 1), (45, 1), (46, 1), (54, 1)])


def objective(ident, minutes):
    # success when group A has 0 actors left (op 0 ==), failure when the time reaches the minutes (op 5 >=)
    return actor(6, ident, 0, 0, 35, flags=8, data=[(19, -1), (21, 0), (22, 0), (23, -1), (25, -1),
                                                    (27, 5), (28, minutes), (29, -1), (31, -1), (33, -1)])


def zone(ident, x, y, targets):
    data = [(20, ident)] + [(22 + i, targets[i] if i < len(targets) else -1) for i in range(12)]
    return actor(5, ident, x, y, 34, flags=16, sprite=5, facing=0, data=data)


hero_rec = actor(0, 0, 56, 168, 28, sprite=0, data=[(26, 5), (27, 2)])
pet_rec = actor(2, 1, 0, 0, 18, flags=0, sprite=2)
levels = [
    (0, 0, [hero_rec, pet_rec, enemy_rec(2, 170, 100), enemy_rec(3, 300, 230, 1, 1), enemy_rec(4, 330, 260, 1, 2, 0, 3),
            actor(3, 5, 120, 270, 57, sprite=3, data=[(21, -1), (44, 1), (45, 2), (46, 1), (54, 1)]),
            zone(6, 310, 240, [3, 4]), objective(7, 5), actor(4, 8, 360, 80, 17, sprite=4)]),
    (1, 10, [actor(0, 0, 40, 232, 28, sprite=0), pet_rec, enemy_rec(2, 250, 60), enemy_rec(3, 100, 300, 1, 3, 2),
             enemy_rec(4, 260, 330, 1, 4, 60, 3), zone(5, 180, 320, [3, 4]), objective(6, 3),
             actor(4, 7, 280, 340, 17, sprite=4)]),
]
for index, (map_index, story, actors) in enumerate(levels):
    with open(OUT + "level%d.bin" % index, "wb") as f:
        # map, story value (storyVars[31]), scroll flags, tile sheet count, type categories, actors
        f.write(struct.pack(">bhbb", map_index, story, 0, len(tile_sheets)) + struct.pack(">b", len(TYPES)) + bytes(TYPES))
        f.write(struct.pack(">h", len(actors)))
        for rec in actors:
            f.write(struct.pack(">i", len(rec)) + shorts(rec))
