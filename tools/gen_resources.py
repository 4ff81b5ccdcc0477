#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources (standard library only).

Images are flat-colour PNGs (tile sheets get a cell grid, tile 0 is black), tunes are short
format-0 MIDI files, and the data files use the loader's layout: [u16 BE length][payload],
where the payload is readBytes blocks ([u16 BE n][n bytes]) and readByteArrays blocks
([u8 count], then per row [u8 len][bytes]) in the order the game reads them.
Screen px = world units * 3/4. Every table is checked after it is written: run and see "ok".
"""
import colorsys, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
SIZES = {}  # image name -> (w, h)
os.makedirs(OUT, exist_ok=True)


def write(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- images
def png(name, w, h, rgb, cell=0, clear_from=None):
    """Flat colour; cell>0 draws a grid of cell-px tiles. On the /m sheets tile 0 is black
    and ids >= clear_from become fully transparent."""
    alpha = clear_from is not None
    dark = tuple(c * 3 // 5 for c in rgb)
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            px, a = rgb, 255
            if cell:
                tid = (y // cell) * (w // cell) + x // cell
                if tid == 0 and name[:2] == "/m" and name != "/me":
                    px = (0, 0, 0)
                elif x % cell in (0, cell - 1) or y % cell in (0, cell - 1):
                    px = dark
                if alpha and tid >= clear_from:
                    a = 0
            row += bytes(px) + (bytes([a]) if alpha else b"")
        rows.append(bytes(row))

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)

    ihdr = struct.pack(">IIBBBBB", w, h, 8, 6 if alpha else 2, 0, 0, 0)
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
          + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))
    SIZES[name] = (w, h)


IMAGES = [  # name, w, h, tile cell size
    ("/move", 120, 60, 0), ("/sp", 120, 60, 0), ("/l0", 120, 30, 0), ("/l1", 120, 30, 0),
    ("/l2", 120, 30, 0), ("/l3", 120, 30, 0), ("/ef", 80, 32, 0), ("/bu", 32, 16, 0),
    ("/t1", 145, 41, 0), ("/t2", 80, 100, 0), ("/t3", 80, 100, 0), ("/t4", 80, 100, 0),
    ("/t5", 80, 100, 0), ("/f1", 192, 39, 0), ("/f2", 88, 8, 0), ("/help1.png", 160, 160, 0),
    ("/help2.png", 160, 160, 0), ("/m1", 192, 192, 12), ("/m2", 192, 192, 12),
    ("/m3", 192, 192, 12), ("/m4", 192, 192, 12), ("/s1", 32, 32, 0), ("/s2", 32, 32, 0),
    ("/s3", 32, 32, 0), ("/s4", 32, 32, 0), ("/me", 228, 48, 12), ("/p_", 32, 32, 0),
    ("/pl", 32, 32, 0), ("/en", 32, 32, 0), ("/s1e", 64, 32, 0), ("/s2e", 48, 60, 0),
    ("/s3e", 120, 48, 0), ("/s4e", 16, 16, 0), ("/s1b", 128, 64, 0), ("/s2b", 64, 48, 0),
    ("/s3b", 180, 48, 12), ("/s4b", 128, 32, 0), ("/s3b_", 80, 32, 0), ("/s4e_", 64, 24, 0),
]


# smallest sizes the code's fixed regions need (resources.md section 4)
MIN = {"/t1": (145, 41), "/f1": (192, 39), "/f2": (88, 8), "/ef": (78, 24), "/s3e": (116, 48),
       "/s4e": (12, 12), "/s4e_": (61, 24), "/me": (228, 48), "/s3b": (48, 36), "/m1": (192, 192),
       "/m2": (192, 192), "/m3": (192, 192), "/m4": (192, 192)}


# ---------------------------------------------------------------- tunes
def midi(name, k):
    """Format 0, one track, 96 ticks per quarter at 120 bpm: six eighth notes, 1.5 s."""
    base, step = 48 + k * 5 % 24, (0, 4, 7, 12, 7, 4)
    if name.startswith("over"):
        step = (12, 7, 4, 0, -5, -12)
    ev = b"\x00\xff\x51\x03\x07\xa1\x20" + bytes([0, 0xC0, k % 8 * 8])
    for s in step:
        ev += bytes([0, 0x90, base + s, 100, 48, 0x80, base + s, 0])
    ev += b"\x00\xff\x2f\x00"
    write(name, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev)


TUNES = ["/bgm1_1.mid", "/bgm1_2.mid", "/bgm2_1.mid", "/bgm2_2.mid", "/bgm3_2.mid", "/bgm4_2.mid",
         "/bgm3_2_1.mid", "/bgm3_2_2.mid", "/boss1_1.mid", "/boss1_2.mid", "/boss2_1.mid",
         "/boss2_2.mid", "/win_1.mid", "/win_2.mid", "/over_1.mid", "/pause_1.mid"]


# ---------------------------------------------------------------- data blocks
def sb(v):
    assert -128 <= v <= 255, v
    return v & 0xFF


def rbytes(vals):
    return struct.pack(">H", len(vals)) + bytes(sb(v) for v in vals)


def rarrays(rows):
    assert len(rows) < 256 and all(0 < len(r) < 256 for r in rows)  # len 0 would load as null
    return bytes([len(rows)]) + b"".join(bytes([len(r)]) + bytes(sb(v) for v in r) for r in rows)


def flat(rects):
    return [v for r in rects for v in r]


FILES = {}  # name -> list of (kind, table) in file order


def data(name, *blocks):
    FILES[name] = blocks
    payload = b"".join(rbytes(t) if k == "B" else rarrays(t) for k, t in blocks)
    assert len(payload) < 2500, name  # must come back from one InputStream.read
    write(name, struct.pack(">H", len(payload)) + payload)


def center(rid, w, h, bottom=False):
    """Parts triple drawing rect rid centred on the point (or standing on it)."""
    return [rid, -(w // 2), -h if bottom else -(h // 2)]


def wbox(w, h, bottom=True):
    """World-unit box (L, R, T, B) covering a w x h screen-px sprite."""
    W, H = w * 4 // 3, h * 4 // 3
    return (-(W // 2), W // 2, -H, 0) if bottom else (-(W // 2), W // 2, -(H // 2), H // 2)


NOBOX = (0, 0, 127, -128)  # top below bottom: never intersects

# -- eff (/ef): effectData | deathFrames (sequences of types 96..100) | effectParts (parts)
EF_R = [(0, 0, 16, 10), (0, 0, 12, 8), (0, 0, 8, 8), (0, 0, 14, 14), (0, 0, 24, 24), (0, 0, 3, 3),
        (0, 0, 4, 4), (0, 0, 8, 3), (0, 0, 6, 6), (0, 0, 3, 8), (0, 0, 10, 10), (0, 0, 6, 6)]
EF_P = ([[0, -8, -5]]                                             # 0 pickup carrier
        + [[1, -6, -8 - f % 2] for t in range(7) for f in range(4)]  # 1..28 pickups 86..92
        + [center(5, 3, 3), center(5, 3, 3)]                     # 29 (unused), 30 PB type 1
        + [center(6, 4, 4)] * 3                                   # 31..33 PB types 2..4
        + [center(7, 8, 3), center(8, 6, 6), center(9, 3, 8), center(8, 6, 6)]  # 34..37 type 5
        + [center(10, 10, 10)]                                    # 38 PB type 6 blast
        + [center(2, 8, 8), center(3, 14, 14), center(4, 24, 24), center(11, 6, 6)])  # 39..42
EF_S = [[39, 39, 40, 40, 40, 39], [42, 42], [39, 40, 40, 39], [40, 41, 41, 41, 41, 40], [39, 39]]
data("eff", ("B", flat(EF_R)), ("A", EF_S), ("A", EF_P))

# -- eb (/bu): bulletData | bulletParts (parts) | bulletSequences (sequences of types 66..73)
EB_R = [(0, 0, 4, 4), (0, 0, 6, 6), (0, 0, 8, 8), (0, 0, 6, 12)]
EB_P = [center(0, 4, 4), center(1, 6, 6), center(2, 8, 8), center(3, 6, 12)]
EB_S = [[0], [1, 2], [1], [2], [1, 2], [1], [2, 1], [3]]
data("eb", ("B", flat(EB_R)), ("A", EB_P), ("A", EB_S))

# -- e (/sN and /en): enemyData | enemyParts (parts) | enemySequences (sequences, row type-1)
# type: (w, h) in screen px; row t-1 of each table belongs to type t. Every sequence row has
# 12 frames (type 11 reaches frame 11), all showing the type's one part row.
E_SIZE = {1: (12, 24), 2: (12, 24), 3: (14, 16), 4: (12, 24), 5: (12, 24), 6: (16, 16),
          7: (12, 24), 8: (16, 12), 9: (16, 12), 10: (16, 16), 11: (24, 24), 12: (16, 24),
          13: (12, 12), 14: (12, 12), 15: (12, 24), 16: (16, 20), 17: (12, 24), 18: (24, 24),
          19: (16, 16), 20: (12, 24), 21: (12, 12), 22: (16, 16), 23: (16, 12)}
E_MID = {8, 9, 10, 19, 22}  # drawn centred on their point; the rest stand on it
E_R = [(0, 0) + E_SIZE[t] for t in range(1, 24)]
E_P = [center(t - 1, *E_SIZE[t], bottom=t not in E_MID) for t in range(1, 24)]
E_S = [[t - 1] * 12 for t in range(1, 24)]
data("e", ("B", flat(E_R)), ("A", E_P), ("A", E_S))

# -- i: frameOffsets (player) | hitBoxes (player bullets) | actorData (row type-1)
# Player poses = playerParts rows (see p below); frameOffsets per pose: hurt box left, right
# extents, top (bottom is fixed at y-8), muzzle forward, muzzle dy. World units.
POSES = {  # id: (rect, w, h, offsets)
    0: (0, 12, 24, (6, 6, -30, 14, -22)), 1: (1, 14, 24, (6, 6, -30, 14, -22)),
    2: (0, 12, 24, (6, 6, -30, 14, -22)), 3: (2, 10, 30, (5, 5, -38, 2, -42)),
    4: (7, 14, 26, (6, 6, -32, 12, -34)), 5: (8, 14, 24, (6, 6, -30, 12, -14)),
    6: (3, 18, 12, (8, 8, -16, 16, -8)), 7: (4, 12, 12, (6, 6, -18, 0, -10)),
    8: (6, 14, 20, (6, 6, -26, 0, -16)), 9: (5, 24, 9, (10, 10, -12, 0, -6)),
    20: (35, 24, 24, (8, 8, -26, 0, -2)), 21: (36, 22, 26, (8, 8, -26, 10, -6)),
    32: (35, 24, 24, (8, 8, -26, 0, -32)), 33: (36, 22, 26, (8, 8, -26, 10, -28)),
    34: (37, 26, 24, (8, 8, -26, 14, -16)),
}
FRAME_OFS = [v for i in range(35) for v in POSES.get(i, POSES[0])[3]]
HIT_BOXES = [-3, 3, -3, 3] + [-4, 4, -4, 4] * 3 + [-6, 6, -6, 6] * 4 + [-8, 8, -8, 8]  # fid 30..38


def crow(life, box=NOBOX, box2=None, pts=0, extra=()):
    r = [life, *box, *(box2 or box), pts >> 8, pts & 255, *extra]
    return r + [0] * (17 - len(r))


C = [crow(0) for _ in range(100)]  # unused types: no life, no box
ENEMY = {1: (1, 100), 2: (1, 200), 3: (1, 200), 4: (1, 300), 5: (1, 200), 6: (4, 500), 7: (1, 200),
         8: (1, 100), 9: (1, 200), 10: (6, 500), 11: (30, 3000), 12: (4, 500), 15: (1, 100),
         16: (4, 500), 17: (1, 200), 18: (20, 2000), 20: (1, 100), 21: (1, 100), 22: (6, 500),
         23: (3, 300)}
RING = [(10, 0), (7, -7), (0, -10), (-7, -7), (-10, 0), (-7, 7), (0, 10), (7, 7)]
EXTRA = {  # muzzle (dx, dy) pairs etc., from column 11 on
    2: (-10, -10, 0, 0, -10, -20, 0, 0, -8, -30), 3: (-10, -14), 4: (-24,), 6: (-10, -12),
    7: (-20,), 9: sum(RING, ()), 11: (0, -2, -14, -12, -18, -20),
    12: (0, 0, 10, -4, 12, -16, -10, -4, -12, -16), 13: (0, 8, -6, 6, -8, 0), 16: (-10, -16),
    17: (-10, -20), 22: (12, 0, 9, 6, 6, 9), 23: (-8, 4, 0, 6), 52: (-12, -30, -16, -24, -12, -18),
    # type 18: spawn offset, then 8 type-69 shots (leftward speed, start state 1..10, timer)
    18: (-16, -20, 2, 1, 0, 3, 2, 0, 4, 3, 0, 5, 4, 0, 2, 5, 0, 3, 6, 0, 4, 1, 0, 6, 2, 0),
}
EXTRA[5] = EXTRA[2]
for t, (life, pts) in ENEMY.items():
    C[t - 1] = crow(life, wbox(*E_SIZE[t], bottom=t not in E_MID), pts=pts, extra=EXTRA.get(t, ()))
BOSS = {  # type: (life, box while state 0, box otherwise, points)
    13: (20, (-8, 8, -8, 8), None, 1000), 19: (5, (-10, 10, -10, 10), None, 500),
    24: (8, (0, 16, 0, 11), None, 1000), 46: (100, NOBOX, (-24, 96, -16, 40), 10000),
    47: (10, (0, 16, 0, 16), None, 1000), 48: (40, NOBOX, (-32, 32, -80, 0), 5000),
    49: (127, (-32, 32, -53, -11), None, 10000), 50: (30, (-8, 8, -8, 8), None, 10000),
    52: (40, (-8, 8, -32, -16), None, 5000), 53: (100, (82, 126, 34, 78), NOBOX, 10000),
    54: (2, NOBOX, (-8, 8, -8, 8), 100), 56: (1, NOBOX, NOBOX, 10000)}
for t, (life, b1, b2, pts) in BOSS.items():
    C[t - 1] = crow(life, b1, b2, pts, EXTRA.get(t, ()))
for t, box in zip(range(66, 74), [(-3, 3, -3, 3)] + [(-4, 4, -4, 4)] * 6 + [(-4, 4, -8, 8)]):
    C[t - 1] = crow(1, box)
for t in range(86, 93):  # pickups: carrier life and box, collect box
    C[t - 1] = crow(1, (-10, 10, -7, 7), (-8, 8, -12, 0))
data("i", ("B", FRAME_OFS), ("B", HIT_BOXES), ("A", C))

# -- p (/pl faces right, /p_ faces left): playerFrames | playerParts (parts) | playerSequences
P_R = [(0, 0, 12, 24)] * 38
for i, w, h, _ in POSES.values():
    P_R[i] = (0, 0, w, h)
P_P = [center(*POSES.get(i, POSES[0])[:3], bottom=True) for i in range(35)]
WALK = [1, 1, 2, 2, 1, 1, 2, 2, 1]
P_S = [[0] * 9, WALK, [4] * 9, [5] * 9, [3] * 9, [6] * 9, [8] * 8 + [9], [7] * 9, [1] * 9,
       [6] * 9, WALK, [20] * 9, [21] * 9, [34] * 9, [33] * 9, [32] * 9, [8] * 8 + [9],
       [0] * 9, [4] * 9, [3] * 9, [6] * 9]
data("p", ("B", flat(P_R)), ("A", P_P), ("A", P_S))

# -- b1 (/s1b, types 46/47): 20 rects (unsigned) | 11 part rows
B1_R = [(0, 0, 90, 36), (0, 0, 12, 6), (0, 0, 16, 6), (0, 0, 60, 10)] + [(0, 0, 8, 8)] * 4 + \
       [(0, 0, 20, 8), (0, 0, 20, 10), (0, 0, 20, 12)] + [(0, 0, 8, 8)] * 3 + \
       [(0, 0, 12, 12)] * 3 + [(0, 0, 8, 6), (0, 0, 10, 6), (0, 0, 12, 6)]
PROP = [[1, -30, -14, 2, 60, -14], [2, -32, -14, 1, 62, -14]]
B1_P = ([[0, -18, -12]] + PROP * 2 + [[3, -6, 24, 4, 2, 14], [3, -6, 24, 5, 30, 14],
        [3, -6, 24, 6, 58, 14]] + [[8, -24, 24], [9, -24, 24], [10, -24, 24]])
data("b1", ("B", flat(B1_R)), ("A", B1_P))

# -- b2 (/s2b, types 49/50/13/14): rects 0 body, 1-2 strip, 3-4 side parts, 5-7 core (type 50
# uses row[f+1][0]-3), 8-10 turret (type 13) | row 0 body offset, rows 1..8 frames 0..7
B2_R = [(0, 0, 48, 32), (0, 0, 6, 6), (0, 0, 6, 4)] + [(0, 0, 12, 12)] * 8
B2_P = [[0, -24, -40]] + [[r, -6, -6] for r in (8, 8, 8, 9, 10, 8, 9, 10)]
data("b2", ("B", flat(B2_R)), ("A", B2_P))

# -- b3 (/s3b, 12 px cells, 15 per row): 14x8 tile picture | type-19 frames (x, y) and (w, h)
data("b3", ("B", [(i * 7) % 60 for i in range(14 * 8)]),
     ("A", [[16 * f, 0] for f in range(6)] + [[16, 16]]))

# -- b4 (/s4b, types 56/24): rects | row 0 boss parts, row 1 hatch
data("b4", ("B", flat([(0, 0, 120, 24), (0, 0, 12, 8), (0, 0, 24, 8)])),
     ("A", [[0, -60, -8, 2, -12, -16], [1, 0, 0]]))

# -- ex1 (/s1e, stage-1 intro at world (38, 310)): rects | row 0 static, rows 1-3 rotor
data("ex1", ("B", flat([(0, 0, 48, 20), (0, 0, 24, 6), (0, 0, 40, 3), (0, 0, 30, 3), (0, 0, 20, 3)])),
     ("A", [[0, 0, 8, 1, 48, 12], [2, 4, 2], [3, 9, 2], [4, 14, 2]]))

# -- ex3 (/s3b_, type 52, frames 0..8): rect 0 cannon (flash fill at -6,-24), 1 deck, 2-3 wheels
data("ex3", ("B", flat([(0, 0, 12, 12), (0, 0, 60, 10), (0, 0, 6, 6), (0, 0, 8, 6)])),
     ("A", [[1, -30, -12, 0, -6, -24, 2 + f % 2, -24 + f % 3 * 2, -4, 2 + (f + 1) % 2, 16, -4]
            for f in range(9)]))


# ---------------------------------------------------------------- checks
def read_back(name):
    """Parses a data file the way readResource/readBytes/readByteArrays do."""
    raw = open(os.path.join(OUT, name), "rb").read()
    d, pos, out = raw[2:2 + struct.unpack(">H", raw[:2])[0]], 0, []
    for kind, _ in FILES[name]:
        if kind == "B":
            n = struct.unpack(">H", d[pos:pos + 2])[0]
            out.append([b - 256 if b > 127 else b for b in d[pos + 2:pos + 2 + n]])
            pos += 2 + n
        else:
            rows, pos = [], pos + 1
            for _ in range(d[pos - 1]):
                rows.append([b - 256 if b > 127 else b for b in d[pos + 1:pos + 1 + d[pos]]])
                pos += 1 + d[pos]
            out.append(rows)
    return out


def rects_fit(rects, parts, sheets, rows=None, first_only=False):
    for r in (rows if rows is not None else range(len(parts))):
        for k in range(0, 3 if first_only else len(parts[r]) // 3 * 3, 3):
            x, y, w, h = rects[4 * parts[r][k]:4 * parts[r][k] + 4]
            for s in sheets:
                assert 0 <= x and 0 <= y and 0 < w and 0 < h and x + w <= SIZES[s][0] \
                    and y + h <= SIZES[s][1], (s, r, k)


def check():
    s8 = lambda v: (v + 128) % 256 - 128
    for name in FILES:  # the bytes on disk give back the tables (signed, as Java reads them)
        assert read_back(name) == [[s8(v) for v in t] if k == "B" else [[s8(v) for v in r] for r in t]
                                   for k, t in FILES[name]], name
    for n, (w, h) in MIN.items():
        assert SIZES[n][0] >= w and SIZES[n][1] >= h, n
    assert all(SIZES["/t%d" % k][0] <= 83 and SIZES["/t%d" % k][1] <= 158 for k in (2, 3, 4, 5))
    ef, eb, e, p = (read_back(n) for n in ("eff", "eb", "e", "p"))
    efd, dth, efp = ef
    assert len(efp) >= 39 and len(dth) >= 5 and len(dth[0]) >= 2
    assert all(v < len(efp) for r in dth for v in r)
    rects_fit(efd, efp, ["/ef"])
    assert all(0 <= efd[4 * efp[r][0] + 1] and efd[4 * efp[r][0]] >= 0 for r in range(29))
    bd, bp, bs = eb
    assert len(bs) >= 8 and all(v < len(bp) for r in bs for v in r)
    rects_fit(bd, bp, ["/bu"])
    ed, ep, es = e
    assert len(es) >= 23 and all(len(es[t - 1]) >= 12 and max(es[t - 1]) < len(ep) for t in E_SIZE)
    rects_fit(ed, ep, ["/s1", "/s2", "/s3", "/s4", "/en"])
    fo, hb, c = read_back("i")
    pd, pp, ps = p
    assert len(pd) >= 152 and all(pd[4 * r + 3] >= 24 and pd[4 * r + 1] + 24 <= 127 for r in (35, 36, 37))
    assert len(pp) >= 35 and all(len(pp[r]) >= 3 for r in (32, 33, 34))
    assert len(ps) >= 21 and len(ps[6]) >= 9 and all(len(r) >= 3 for r in ps)
    assert all(len(ps[r]) % 6 in (0, 3, 4, 5) for r in range(11, 16))
    rects_fit(pd, pp, ["/pl", "/p_"])
    ids = {v for r in ps for v in r}
    assert max(ids) < len(pp) and len(fo) >= 5 * (max(ids) + 1)
    assert all(fo[5 * b + 2] < -8 for b in ids) and len(hb) >= 36
    assert len(c) >= 100 and all(len(r) >= 17 for r in c) and len(c[17]) >= 37 and len(c[8]) >= 27
    assert all(c[t - 1][0] >= 1 for t in list(ENEMY) + list(range(66, 74)) + list(range(86, 93)))
    assert all(c[r][0] == 0 for r in (96, 97, 98)) and c[53][0] >= 2
    assert all(c[r][3] > c[r][4] for r in (53, 95, 99)) and all(c[r][7] > c[r][8] for r in (95, 99))
    b1d, b1p = read_back("b1")
    assert len(b1d) >= 80 and len(b1p) >= 11 and b1d[3] > 28 and b1d[35] > 3
    rects_fit([v & 255 for v in b1d], b1p, ["/s1b"])
    rects_fit(b1d, [[r, 0, 0] for r in range(14, 20)], ["/s1b"])
    b2d, b2p = read_back("b2")
    assert len(b2p) >= 9 and all(b2p[r][0] >= 3 for r in (3, 4, 5))
    rects_fit(b2d, b2p, ["/s2b"], first_only=True)
    rects_fit(b2d, [[b2p[r][0] - 3, 0, 0] for r in (3, 4, 5)] + [[r, 0, 0] for r in range(5)], ["/s2b"])
    b3d, b3p = read_back("b3")
    assert len(b3d) <= 154 and len(b3p) >= 7 and all(0 <= t < 60 for t in b3d)  # /s3b: 60 cells
    assert all(x + b3p[6][0] <= 180 and y + b3p[6][1] <= 48 for x, y in b3p[:6])
    b4d, b4p = read_back("b4")
    assert len(b4p) >= 2
    rects_fit(b4d, b4p, ["/s4b"])
    x1d, x1p = read_back("ex1")
    assert len(x1p) >= 4
    rects_fit(x1d, x1p, ["/s1e"])
    x3d, x3p = read_back("ex3")
    assert len(x3p) >= 9
    rects_fit(x3d, x3p, ["/s3b_"])
    for t in TUNES:
        m = open(os.path.join(OUT, t[1:]), "rb").read()
        assert m[:4] == b"MThd" and m[8:12] == b"\x00\x00\x00\x01" and m.endswith(b"\xff\x2f\x00")


if __name__ == "__main__":
    for k, (name, w, h, cell) in enumerate(IMAGES):
        rgb = colorsys.hsv_to_rgb(k * 7 % len(IMAGES) / len(IMAGES), 0.6, 0.5 if cell else 0.9)
        png(name, w, h, tuple(int(v * 255) for v in rgb), cell, 164 if name == "/m4" else None)
    for k, t in enumerate(TUNES):
        midi(t, k)
    # the data files were written above, while their tables were built
    check()
    print("ok: %d images, %d tunes, %d data files" % (len(IMAGES), len(TUNES), len(FILES)))
