#!/usr/bin/env python3
"""Writes the stage data of stages 1-4 into src/main/resources (standard library only).

Per stage N: /Nm tile ids (read unsigned),
/hN collision ([u16 W][u16 H][W*H bytes], 2 bits per 8x8 quarter: TL TR BL BR from bit 7;
0 empty, 1 solid, 2 slope, 3 platform), /eN events ([s8 one-shots][u16 n][n s16]: records of
trigger, (extra << 8) | type, x, y; trigger 0x4000|v fires at cameraX >= v, else at cameraY <= v;
one-shots first, in firing order). Each file is [u16 BE length][payload]. World units; a tile
is 16. cameraX/cameraY are the right/bottom edge of the 240-wide view.

Stage 1 (208x45): intro fall onto ground row 33 (y 528); flashing ids 182 in the start view
  (event 104); corridor with one-shot enemies 1-7, 16, 17, 20 and pickups 86/88/90; a platform
  (value 3) over a lower floor in cols 100-117, walled at cols 118-119: drop through, walk under
  the wall, jump back up at col 126; mini-boss 11 behind a 108 lock at x 2500; door 102, mortar
  105, shake 111; a shaft of platforms (cols 176-183, every 3 rows) up to the arena floor row 12
  (y 192); 101 lifts the camera, 103 sends walkers, 108 locks at 3328, boss 46 at (2992, 64).
Stage 2 (15x186, vertical, free flight): start rows 171-185; 106/107 send types 8/9; turrets
  10, gunners 12, lobber 4, type 6 on side ledges; pickups 88/89; gate rows 25-27 cols 6-9
  (value 3) opened by type 48 at (136, 448); 108 locks the camera at 416; boss 49 at (120, 264)
  under rows 14-16; column 9 stays open from the arena to row 2, whose cell is value 2.
Stage 3 (314x15, camera y fixed 240): floor y 208; a hill (cols 40-56) climbed on a value-2
  band 1:4 and left on one 1:2; snipers 109/115, spawners 110/114, enemies 2, 3, 5, 18, 22, 23,
  72, pickups 87/88/89/92; pillars sinking into the floor (112, rows 11-12, x 1280 and 2080);
  strip 113 to 3328; floor y 176 from col 205 with cannon 52 at (3832, 144) (platform row 9,
  lock at 3840); arena floor row 10 (y 160) cols 290-313; 108 lifts the camera to 200 at 5024
  and locks; boss 53 rises at (4792, 80).
Stage 4 (64x182): corridor on floor row 174 (y 2784) under a ceiling ending at row 169; glow
  ids 164 (event 104); type-71 spawner 116; enemies 1-5, 7, 22, 23, pickups 87/91; at cols
  51-60 the ceiling row 169 is the type-54 row (117, armed by the 108 lock at 1024) over a
  catch platform (row 171); once it falls, platforms rows 168/165/162 lead onto the lift 118
  (camera y 2664 -> 248), hoppers 119 drop onto it, 101 finishes at 240 after the lift retired
  (118 would reset floorY if still running), then boss 56 at (1008, 16) over row 12.
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
SOLID, PLAT, SLOPE, GATE = 0x55, 0xF0, 0xAA, 0xFF


class Stage:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.ids = bytearray(w * h)
        self.col = bytearray(w * h)
        self.once, self.cont = [], []

    def fill(self, c0, c1, r0, r1, col, tid=None):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                self.col[r * self.w + c] = col
                self.ids[r * self.w + c] = (1 if col else 0) if tid is None else tid

    def quarter(self, qx, qy, v):
        """Sets the 8x8 quarter (qx, qy) to v (the tile id becomes 3)."""
        i = (qy >> 1) * self.w + (qx >> 1)
        sh = 6 - 2 * ((qx & 1) + 2 * (qy & 1))
        self.col[i] = (self.col[i] & ~(3 << sh)) | (v << sh)
        self.ids[i] = 3

    def ev(self, once, trig, typ, x, y, extra=0):
        t = (0x4000 | trig[1]) if trig[0] == "x" else trig[1]
        (self.once if once else self.cont).append((t, (extra << 8) | typ, x, y))

    def write(self, n):
        def put(name, payload):
            assert len(payload) < 65536, name
            with open(os.path.join(OUT, name), "wb") as f:
                f.write(struct.pack(">H", len(payload)) + payload)
        assert max(self.ids) < 128 or n in (1, 4)
        put("%dm" % n, bytes(self.ids))
        put("h%d" % n, struct.pack(">HH", self.w, self.h) + bytes(self.col))
        recs = self.once + self.cont
        shorts = [v for r in recs for v in r]
        put("e%d" % n, struct.pack(">bH", len(self.once), len(shorts))
            + b"".join(struct.pack(">h", v) for v in shorts))


def X(v):
    return ("x", v)


def Y(v):
    return ("y", v)


def stage1():
    s = Stage(208, 45)
    s.fill(0, 183, 33, 44, SOLID)                   # ground, top y 528
    s.fill(184, 207, 12, 44, SOLID)                 # block under the arena
    s.fill(2, 12, 20, 20, 0, 182)                   # flashing lights in the start view
    s.fill(100, 125, 33, 35, 0)                     # lower floor (top y 576) ...
    s.fill(100, 117, 33, 33, PLAT, 2)               # ... under a platform
    s.fill(118, 119, 20, 32, SOLID)                 # wall: drop through to pass under it
    for r in (30, 27, 24, 21, 18, 15, 12):          # shaft up to the arena floor (y 192)
        s.fill(176, 183, r, r, PLAT, 2)
    g = 528
    once = [(400, 88, 168, 500, 0), (560, 1, 560, g, 12), (700, 2, 700, g, 12),
            (850, 6, 850, g, 12), (1000, 20, 1000, g, 12), (1150, 3, 1150, g, 0),
            (1300, 4, 1300, g, 12), (1450, 5, 1450, g, 12), (1560, 86, 1330, 500, 0),
            (1760, 7, 1760, g, 12), (2100, 17, 2100, g, 12), (2300, 90, 2070, 500, 0),
            (2490, 11, 2460, g, 0), (2620, 16, 2620, g, 12), (2830, 12, 2824, 384, 0),
            (3328, 46, 2992, 64, 0)]
    for t, typ, x, y, d in once:
        s.ev(True, X(t), typ, x, y, d)
    s.ev(False, X(0), 104, 600, 0)                  # lights flash until cameraX > 600
    s.ev(False, X(1100), 102, 1240, g)              # door sending type 1
    s.ev(False, X(1900), 111, 2000, 0)              # shake until cameraX 2000
    s.ev(False, X(2100), 105, 2250, 512, 15)        # mortar: type 67, two per cycle
    s.ev(False, X(2400), 108, 2500, 0)              # lock for the type-11 mini-boss
    s.ev(False, X(3120), 101, 0, 240)               # lift the camera to the arena
    s.ev(False, X(3200), 103, 0, 0)                 # walkers from the edges during the boss
    s.ev(False, X(3296), 108, 3328, 0)              # lock the arena
    return s


def stage2():
    s = Stage(15, 186)
    s.fill(0, 14, 0, 185, SOLID)
    s.fill(1, 13, 3, 13, 0)                         # arena top
    s.fill(9, 9, 2, 2, SLOPE, 5)                    # the ending stops under this value 2
    s.fill(1, 13, 17, 24, 0)                        # arena
    s.fill(6, 9, 25, 27, GATE, 4)                   # gate opened by type 48
    s.fill(1, 13, 28, 184, 0)                       # the shaft
    ledges = {150: 1, 130: 13, 115: 1, 100: 13, 85: 1, 70: 13, 55: 1}  # row: column
    for r, c in ledges.items():
        s.fill(c, c, r, r, SOLID)
    on = lambda r, mid=False: r * 16 - (8 if mid else 0)  # y standing on / centred over ledge r
    once = [(on(150) + 200, 10, 24, on(150, 1), 0), (on(130) + 200, 4, 216, on(130), 12),
            (2300, 88, 60, 2290, 6), (on(115) + 200, 10, 24, on(115, 1), 0),
            (on(100) + 200, 12, 216, on(100), 0), (on(85) + 200, 6, 24, on(85), 12),
            (on(70) + 200, 10, 216, on(70, 1), 0), (1300, 89, 180, 1290, 6),
            (on(55) + 200, 12, 24, on(55), 0), (700, 48, 136, 448, 0), (416, 49, 120, 264, 0)]
    once.sort(key=lambda e: -e[0])
    for t, typ, x, y, d in once:
        s.ev(True, Y(t), typ, x, y, d)
    s.ev(False, Y(2800), 106, 0, 1700)              # type 8 from the top until cameraY 1700
    s.ev(False, Y(1600), 107, 0, 700)               # types 8/9 until cameraY 700
    s.ev(False, Y(440), 108, 0, 416)                # lock the boss view
    return s


def stage3():
    s = Stage(314, 15)
    s.fill(0, 204, 13, 14, SOLID)                   # floor y 208
    s.fill(205, 289, 11, 14, SOLID)                 # floor y 176
    s.fill(290, 313, 10, 14, SOLID)                 # arena floor y 160
    s.fill(48, 52, 11, 12, SOLID)                   # hill top y 176
    # value 2 only near the surface s: [s-12, s+4) going up (the climb probes 8 above the feet,
    # 16 ahead), [s, s+16) going down (its probes are at and below the feet)
    for qx0, qx1, sfun, lo, hi in ((80, 96, lambda x: 208 - (x - 640) // 4, -12, 4),
                                   (106, 114, lambda x: 176 + (x - 848) // 2, 0, 16)):
        for qx in range(qx0, qx1):
            sy = sfun(qx * 8 + 4)
            for qy in range(28):
                if qy * 8 + 8 > max(sy + lo, 168) and qy * 8 < sy + hi:   # not above the hilltop
                    s.quarter(qx, qy, 2)
    for c in (80, 130):                             # sinking pillars, rows 11-12
        s.fill(c, c + 1, 11, 12, SOLID)
    once = [(500, 88, 268, 180, 0), (810, 22, 800, 168, 0), (1150, 2, 1150, 208, 12),
            (1450, 18, 1440, 208, 12), (1750, 23, 1700, 96, 0), (1900, 87, 1668, 180, 0),
            (2300, 5, 2300, 208, 12), (2600, 3, 2600, 208, 0), (3000, 89, 2768, 180, 0),
            (3300, 22, 3290, 100, 0), (3840, 52, 3832, 144, 12), (4200, 92, 3968, 150, 0),
            (4400, 72, 4390, 100, 12), (5024, 53, 4792, 80, 0)]
    for t, typ, x, y, d in once:
        s.ev(True, X(t), typ, x, y, d)
    s.ev(False, X(600), 109, 1400, 0)               # type-15 snipers until cameraX 1400
    s.ev(False, X(1500), 110, 1700, 208)            # type-15 pairs from x 1700
    s.ev(False, X(2000), 114, 2, 208)               # two type 15 at the view edges
    s.ev(False, X(2400), 115, 2700, 0)              # type-7 sniper
    s.ev(False, X(2900), 113, 3328, 0)              # strip until cameraX 3328
    s.ev(False, X(5024), 108, 0, 200)               # lift the camera to 200 and lock
    for c in (80, 130):                             # sinking pillars last (drawBlocks)
        s.ev(False, X(c * 16 + 72), 112, c * 16, 176, 15)
    return s


def stage4():
    s = Stage(64, 182)
    s.fill(0, 63, 0, 181, SOLID)
    s.fill(0, 62, 170, 173, 0)                      # corridor, floor y 2784
    s.fill(5, 12, 169, 169, SOLID, 164)             # glowing ceiling
    s.fill(50, 62, 0, 168, 0)                       # the shaft
    s.fill(51, 60, 169, 169, 0x5F, 0)               # type-54 row (drawn by the entities); its
    # bottom half is value 3 so shots reach the members' boxes before a value-1 quarter stops them
    s.fill(51, 60, 171, 171, PLAT, 2)               # catches the falling row
    for r in (168, 165, 162):
        s.fill(51, 60, r, r, PLAT, 2)
    g = 2784
    once = [(300, 1, 300, g, 12), (380, 87, 150, 2760, 0), (420, 2, 420, g, 12),
            (520, 4, 520, g, 12), (630, 22, 620, 2744, 0), (700, 5, 700, g, 12),
            (600, 91, 370, 2760, 0), (760, 3, 760, g, 0), (820, 7, 820, g, 12),
            (870, 23, 860, 2736, 0)]
    for t, typ, x, y, d in once:
        s.ev(True, X(t), typ, x, y, d)
    s.ev(True, Y(240), 56, 1008, 16)                # boss, once the camera is at the top
    s.ev(False, X(0), 104, 700, 0)                  # glow until cameraX > 700
    s.ev(False, X(480), 116, 560, 6)                # six type 71 from x 560
    s.ev(False, X(900), 117, 824, 2712)             # the type-54 row, cols 51-60
    s.ev(False, X(960), 108, 1024, 0)               # lock: arms the row
    s.ev(False, Y(2872), 118, 1016, 248)            # lift from y 2632 up to camera y 248
    s.ev(False, Y(2300), 119, 900, 2000)            # hoppers onto the lift
    s.ev(False, Y(248), 101, 0, 240)                # last 8 px to the top
    return s


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for n, f in enumerate((stage1, stage2, stage3, stage4), 1):
        f().write(n)
    print("ok")
