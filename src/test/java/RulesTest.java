/*
 * Calls the game's lower-level routines directly with hand-built inputs. It checks the
 * length-prefixed resource blocks, the high-score record, packed collision lookup, entity slot
 * ranges, the direction tables, key masks, hit scoring and event triggers. toHelp first parks the
 * game on a help page so the game thread leaves these fields alone. Test order is not fixed, so
 * each test sets every field it reads. The tests that fill entities clear them again, leaving the
 * shared canvas usable for later classes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules under the jobs, called directly while the game idles on a help page (that screen touches none of their fields). */
public class RulesTest extends GameDriver {

    @BeforeClass
    public static void toHelp() throws Exception {
        choose(2);
        waitState(2, 3000);
    }

    @Test
    public void blockLayoutsOfTheResourceReaders() throws Exception {
        // readResource: a big-endian two-byte length, then that many bytes; a missing file gives null.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/eb"));
        // The resource starts with an unsigned big-endian 16-bit length, and readResource must
        // return exactly the bytes after it.
        int length = in.readUnsignedShort();
        byte[] raw = new byte[length];
        in.readFully(raw);
        assertArrayEquals(raw, c.readResource("/eb"));
        assertNull(c.readResource("/no-such-file"));

        // readBytes: big-endian length (300 needs the high byte); readByteArrays: count, then
        // length-prefixed rows, a zero length giving null and lengths above 127 read unsigned.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        // Length bytes 1 and 44 give 1 * 256 + 44 = 300.
        b.write(44);
        for (int i = 0; i < 300; i++) b.write(i);
        b.write(3);
        b.write(2);
        b.write(7);
        b.write(-8);
        b.write(0);
        // Read as signed, 200 would be -56, so this 200-byte row shows that row lengths are read
        // unsigned.
        b.write(200);
        for (int i = 0; i < 200; i++) b.write(i + 1);
        // These two zero bytes are the length of a following block of 0 bytes, which readBytes
        // gives as an empty array.
        b.write(0);
        b.write(0);
        c.resourceData = b.toByteArray();
        c.dataPos = 0;
        byte[] block = c.readBytes();
        assertEquals(300, block.length);
        assertEquals((byte) 299, block[299]);
        byte[][] rows = c.readByteArrays();
        assertEquals(3, rows.length);
        assertArrayEquals(new byte[] {7, -8}, rows[0]);
        assertNull(rows[1]);
        assertEquals(200, rows[2].length);
        assertEquals((byte) 200, rows[2][199]);
        assertEquals("the next block follows on", 0, c.readBytes().length);
        assertEquals(c.resourceData.length, c.dataPos);
    }

    @Test
    public void highScoreRecordLayoutAndDefaults() throws Exception {
        // With the store deleted, saveHighScore must do nothing, which the failed open below
        // proves.
        RecordStore.deleteRecordStore("contra1");
        c.hiScore = 5;
        c.saveHighScore();
        try {
            RecordStore.openRecordStore("contra1", false).closeRecordStore();
            fail("saving must not create the store");
        } catch (RecordStoreNotFoundException expected) {
        }
        // An empty store gets the default record: music on, 20000 = 0x4E20.
        assertTrue(c.loadHighScore());
        assertEquals(20000, c.hiScore);
        // The record is the music flag 1, then 20000 = 0x00004E20 as the four big-endian bytes 0,
        // 0, 78, 32.
        assertArrayEquals(new byte[] {1, 0, 0, 78, 32}, record());

        c.musicEnabled = false;
        c.hiScore = 0x01A2B3C4;
        c.saveHighScore();
        assertArrayEquals(new byte[] {0, 1, (byte) 0xA2, (byte) 0xB3, (byte) 0xC4}, record());
        c.hiScore = 0;
        // loadHighScore returns the stored music flag, here false, and sets hiScore from the
        // record.
        assertFalse(c.loadHighScore());
        assertEquals(0x01A2B3C4, c.hiScore);

        c.musicEnabled = true;
        c.saveHighScore();
        assertEquals(1, record()[0]);
        assertTrue(c.loadHighScore());
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("contra1", false);
        try {
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void getTileReadsPackedCollisionQuarters() {
        // Two tiles per row, two rows. Bits 7-6 top left, 5-4 top right, 3-2 bottom left, 1-0 bottom right.
        c.mapWidth = 2;
        // Tile 0 is 0x1B = 00 01 10 11, giving quarters 0, 1, 2, 3. Tile 1 is 0xE4 = 11 10 01 00,
        // giving 3, 2, 1, 0. The next row holds 0x40 (1 at top left) and 0x03 (3 at bottom right).
        // Tiles are 16 pixels square, so (24, 7) falls in tile 1's top right, value 2.
        c.collisionMap = new byte[] {0x1B, (byte) 0xE4, 0x40, 0x03};
        int[][] expect = { // x, y, value
            {0, 0, 0}, {7, 7, 0}, {8, 0, 1}, {15, 7, 1}, {0, 8, 2}, {7, 15, 2}, {8, 8, 3}, {15, 15, 3},
            {16, 0, 3}, {24, 7, 2}, {23, 8, 1}, {31, 15, 0}, {0, 16, 1}, {8, 16, 0}, {31, 31, 3},
            {32, 0, 0}, {40, 16, 0}, // past the width: empty, not the next row
            {0, 32, 0}, {16, -1, 0}, // below the map and above it: empty
        };
        for (int[] e : expect) {
            assertEquals("getTile(" + e[0] + ", " + e[1] + ")", e[2], c.getTile(e[0], e[1]));
        }
    }

    @Test
    public void findFreeSlotKeepsEachTypeInItsRange() {
        Arrays.fill(c.entities, (byte) 0);
        // With nothing taken, the result is the lowest slot of the type's range, and the flag can
        // change it: type 21 gets slot 20 with the flag and no slot without it.
        int[][] lowest = { // type, mostly (1/0), first free slot of an empty table
            {1, 1, 10}, {45, 0, 10}, {21, 1, 20}, {21, 0, -1}, {16, 1, 0}, {18, 0, 0}, {46, 1, 0},
            {65, 1, 0}, {66, 1, 30}, {85, 0, 30}, {86, 1, 47}, {95, 1, 47}, {96, 1, 50}, {127, 0, 50},
        };
        for (int[] t : lowest) {
            assertEquals("type " + t[0], t[2], c.findFreeSlot(t[0], t[1] == 1));
        }
        // Filling slots shows where each range ends: type 1 uses 10 to 19 without the flag and 10
        // to 29 with it, and type 96 reaches slot 58 only with the flag.
        int[][] full = { // type, mostly, slots filled from..to, result
            {1, 0, 10, 19, -1}, {1, 1, 10, 19, 20}, {1, 1, 10, 29, -1}, {21, 1, 20, 29, -1},
            {46, 1, 0, 9, -1}, {66, 1, 30, 46, -1}, {86, 1, 47, 49, -1}, {96, 0, 50, 57, -1}, {96, 1, 50, 57, 58},
        };
        for (int[] t : full) {
            Arrays.fill(c.entities, (byte) 0);
            for (int i = t[2]; i <= t[3]; i++) c.entities[i * 10] = 1;
            assertEquals("type " + t[0] + " with " + t[2] + ".." + t[3] + " taken", t[4], c.findFreeSlot(t[0], t[1] == 1));
        }
        Arrays.fill(c.entities, (byte) 0);
    }

    @Test
    public void directionsSinesAndCosines() {
        // 24 directions of 15 degrees, counter-clockwise from the right, screen y pointing down.
        for (int a = 0; a < 24; a++) {
            double r = Math.toRadians(15 * a);
            int cos = c.cosineValue(a), sin = c.sineValue(a);
            // The values are 1000 times the cosine and sine, rounded, so direction 1 (15 degrees)
            // gives 966 and 259.
            assertEquals("cos " + a, Math.round(1000 * Math.cos(r)), cos);
            assertEquals("sin " + a, Math.round(1000 * Math.sin(r)), sin);
            // Stepping from (100, 100) by (cos, -sin) must give back a; the minus turns the sine
            // into screen y, which grows downward.
            assertEquals("direction " + a, a, c.getDirection(100, 100, 100 + cos, 100 - sin));
        }
        // Step bounds are the tangents of 7.5, 22.5, ... 82.5 degrees, times 1000.
        int[] bounds = {132, 414, 767, 1303, 2414, 7596};
        for (int s = 0; s < 6; s++) {
            // At dx 1000, a rise of 131 is still direction 0 and 132 is already 1, since tan 7.5
            // degrees is about 0.1317.
            assertEquals(s, c.getDirection(0, 0, 1000, -(bounds[s] - 1)));
            assertEquals(s + 1, c.getDirection(0, 0, 1000, -bounds[s]));
        }
    }

    @Test
    public void keyToMaskMapsKeysToBits() throws Exception {
        Method m = c.getClass().getDeclaredMethod("keyToMask", int.class);
        m.setAccessible(true);
        // Keys 2, 8, 4, 6 and 5 each give one bit, and the corner keys join two: 1 is up 1 + left
        // 4 = 5, and 9 is down 2 + right 8 = 10. Game-action codes map like their number keys, and
        // an unknown key gives 0.
        int[][] keys = {
            {Canvas.KEY_NUM2, 1}, {Canvas.KEY_NUM8, 2}, {Canvas.KEY_NUM4, 4}, {Canvas.KEY_NUM6, 8}, {Canvas.KEY_NUM5, 16},
            {Canvas.KEY_NUM0, 32}, {Canvas.KEY_STAR, 64}, {Canvas.KEY_POUND, 128}, {-6, 256}, {-7, 512},
            {Canvas.KEY_NUM1, 5}, {Canvas.KEY_NUM3, 9}, {Canvas.KEY_NUM7, 6}, {Canvas.KEY_NUM9, 10},
            {c.getKeyCode(Canvas.UP), 1}, {c.getKeyCode(Canvas.DOWN), 2}, {c.getKeyCode(Canvas.LEFT), 4},
            {c.getKeyCode(Canvas.RIGHT), 8}, {c.getKeyCode(Canvas.FIRE), 16}, {'z', 0},
        };
        for (int[] k : keys) {
            assertEquals("key " + k[0], k[1], m.invoke(c, k[0]));
        }
    }

    @Test
    public void checkHitScoresKillsAndGivesExtraLives() {
        // The real tables are kept here and put back in finally, since play and later tests read
        // them.
        byte[] boxes = c.hitBoxes;
        byte[][] types = c.actorData;
        try {
            c.hitBoxes = new byte[] {-1, 1, -1, 1}; // player bullet type 1 (frame 30)
            // Type 1 has life 2, a second box at x 20 to 30 and 0x01F4 = 500 points; type 2 gives
            // 0x2EE0 = 12000.
            c.actorData = new byte[][] { // life, box while state 0, box otherwise, points (big-endian)
                {2, -4, 4, -4, 4, 20, 30, -4, 4, 0x01, (byte) 0xF4},
                {1, -4, 4, -4, 4, -4, 4, -4, 4, 0x2E, (byte) 0xE0},
            };
            c.bullets[0] = 1;
            c.score = 0;
            c.lives = 3;
            c.cheatStep = 1;
            c.hiScore = 20000;

            actor(10, 1, 2, 0);
            // The bullet box 102..104 by 96..98 overlaps the actor's 96..104 square, so the hit
            // lands and life drops from 2 to 1.
            assertTrue(c.checkHit(0, 103, 97, true));
            assertEquals("first hit only wounds", 1, c.entities[106]);
            assertEquals(0, c.score);
            assertTrue(c.checkHit(0, 100, 100, true));
            assertEquals(500, c.score);
            assertFalse("no life left, no hit", c.checkHit(0, 100, 100, true));
            assertFalse(c.checkHit(0, 106, 100, true));

            actor(10, 1, 2, 1); // past state 0 the second box counts
            assertFalse(c.checkHit(0, 100, 100, true));
            // In state 1 the box spans x 120 to 130, so the bullet at 100 misses and the one at
            // 125 hits.
            assertTrue(c.checkHit(0, 125, 100, true));

            actor(10, 1, 2, 0); // slots below 30 only for the first kind of pass
            // With the last argument false, slot 10 is not hit, while slot 30 below is.
            assertFalse(c.checkHit(0, 100, 100, false));
            c.entities[100] = 0;
            actor(50, 1, 2, 0);
            assertFalse("slots from 50 are never hit", c.checkHit(0, 100, 100, true));
            c.entities[500] = 0;
            actor(30, 1, 2, 0);
            assertTrue(c.checkHit(0, 100, 100, false));
            c.entities[300] = 0;

            assertEquals("no extra life below 20000", 3, c.lives);
            c.score = 19500;
            actor(10, 1, 1, 0);
            assertTrue(c.checkHit(0, 100, 100, true));
            assertEquals(20000, c.score);
            assertEquals(4, c.lives);
            assertEquals(2, c.cheatStep);
            // 29000 + 12000 = 41000 passes both 30000 and 40000, so lives go from 4 to 6 and
            // hiScore follows to 41000.
            c.score = 29000;
            actor(10, 2, 1, 0);
            c.checkHit(0, 100, 100, true);
            assertEquals("one life for each of 30000 and 40000", 6, c.lives);
            assertEquals(41000, c.hiScore);
            c.score = 29000;
            c.cheatStep = 2;
            c.lives = 99;
            actor(10, 2, 1, 0);
            c.checkHit(0, 100, 100, true);
            assertEquals("lives stop at 99", 99, c.lives);
            // 9990000 + 12000 = 10002000, held at 9999999.
            c.score = 9990000;
            c.cheatStep = 999;
            actor(10, 2, 1, 0);
            c.checkHit(0, 100, 100, true);
            assertEquals("the score stops at 9999999", 9999999, c.score);
            assertEquals(99, c.lives);
        } finally {
            c.hitBoxes = boxes;
            c.actorData = types;
            c.bullets[0] = 0;
            Arrays.fill(c.entities, (byte) 0);
        }
    }

    /** An actor of the given type at (100, 100). */
    private static void actor(int slot, int type, int life, int state) {
        byte[] e = c.entities;
        // Clearing the record first leaves bytes 1 and 3 at 0, so x and y are 100 with high byte
        // 0.
        Arrays.fill(e, slot * 10, slot * 10 + 10, (byte) 0);
        e[slot * 10 + 2] = 100;
        e[slot * 10 + 4] = 100;
        e[slot * 10 + 6] = (byte) life;
        e[slot * 10 + 8] = (byte) state;
        e[slot * 10] = (byte) type;
    }

    @Test
    public void runEventsFiresOnXAndYTriggers() {
        Arrays.fill(c.entities, (byte) 0);
        c.eventTable = new short[] { // trigger, extra << 8 | type, x, y
            0x4000 | 500, 3 << 8 | 1, 520, 200, // one-shot, when cameraX >= 500
            300, 5 << 8 | 1, 40, 280, // one-shot, when cameraY <= 300
            0x4000 | 600, 111, 700, 0, // every frame from cameraX 600: shake until cameraX 700
        };
        c.oneShotCount = 2;
        c.nextEvent = 0;
        c.frameCount = 0;
        c.cameraX = 499;
        c.cameraY = 301;
        c.runEvents();
        assertEquals(0, c.entities[100]);
        assertEquals(0, c.nextEvent);

        c.cameraX = 500;
        c.runEvents();
        // The first event lands in slot 10, the lowest free one for type 1. x 520 = 0x0208 gives
        // bytes 2 and 8, y 200 gives 0 and (byte) 200, and the extra 3 goes to byte 5.
        assertArrayEquals(new byte[] {1, 2, 8, 0, (byte) 200, 3}, Arrays.copyOfRange(c.entities, 100, 106));
        assertEquals(0, c.entities[110]);
        assertEquals(0, c.eventTable[0]);
        assertEquals(1, c.nextEvent);

        c.cameraY = 300;
        c.runEvents();
        // This lands in slot 11: x 40 gives 0 and 40, y 280 = 0x0118 gives 1 and 24, and the extra
        // 5 goes to byte 5.
        assertArrayEquals(new byte[] {1, 0, 40, 1, 24, 5}, Arrays.copyOfRange(c.entities, 110, 116));
        assertEquals(2, c.nextEvent);
        c.runEvents();
        assertEquals("one-shots fire once", 0, c.entities[120]);

        assertEquals(0, c.shakeY);
        c.cameraX = 600;
        c.runEvents();
        // Type 111 shakes from cameraX 600: shakeY is -1 at frameCount 0 and 1 at frameCount 2. It
        // returns to 0 once cameraX reaches the row's x field, 700, and the row is then retired.
        assertEquals(-1, c.shakeY);
        c.frameCount = 2;
        c.runEvents();
        assertEquals(1, c.shakeY);
        c.cameraX = 700;
        c.runEvents();
        assertEquals(0, c.shakeY);
        assertEquals("retired", 0, c.eventTable[8]);
        Arrays.fill(c.entities, (byte) 0);
    }

    @Test
    public void eventHundredNineteenSpawnsFacingByBitEight() {
        Arrays.fill(c.entities, (byte) 0);
        c.eventTable = new short[] { // continuous: type 21 at counts 50, 60 and 70
            0x4000 | 1, 119, 400, 200, // bit 8 clear: facing 0
            0x4000 | 1, 1 << 8 | 119, 400, 200, // bit 8 set: facing 12
        };
        c.oneShotCount = 0;
        c.cameraX = 1;
        try {
            // Each call counts once toward the first spawn at 50, so 49 calls leave the slot
            // empty.
            for (int i = 0; i < 49; i++) c.runEvents();
            assertEquals(0, c.entities[200]);
            c.runEvents();
            // Slot 20 is the first slot of type 21's range in the slot test: x 400 = 0x0190 gives
            // 1 and (byte) 144, y is 200, and facing is 0.
            assertArrayEquals(new byte[] {21, 1, (byte) 144, 0, (byte) 200, 0}, Arrays.copyOfRange(c.entities, 200, 206));
            assertEquals(21, c.entities[210]);
            assertEquals(12, c.entities[215]);
        } finally {
            Arrays.fill(c.entities, (byte) 0);
        }
    }
}
