import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Runs the MIDlet in MicroEmulator and drives it through keys, as a player would. */
class GameDriver {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, STAR = 42, POUND = 35,
            SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static SContra1.GameCanvas c;
    static Thread loop;
    static volatile Throwable crash;
    /** The game states passed through on the way to the title, in order. */
    static final StringBuilder bootStates = new StringBuilder();

    /** Starts the MIDlet once per JVM, before each test class, and waits for the title menu to settle. */
    @BeforeClass
    public static void start() throws Exception {
        if (c == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SContra1"});
            SContra1 m = (SContra1) MIDletBridge.getCurrentMIDlet();
            c = m.canvas;
            loop = m.gameThread;
            int seen = 99;
            for (long end = System.currentTimeMillis() + 20000; seen != 1 && System.currentTimeMillis() < end; Thread.sleep(5)) {
                if (c.gameState != seen) bootStates.append(' ').append(seen = c.gameState);
            }
            toMenu();
        }
    }

    /** Waits for the title, skips its intro with a key, and waits for the menu. */
    static void toMenu() throws Exception {
        waitFor(() -> c.gameState == 1 && !c.stateChanged, 20000);
        if (c.frameCounter < 75) press(FIRE);
        waitFor(() -> c.frameCounter == 75, 8000);
    }

    /** From the settled title menu, starts stage n and waits for play. stageNumber (no key sets it) is the stage before. */
    static void startStage(int n) throws Exception {
        c.stageNumber = (byte) (n - 1);
        c.introPlaying = false; // a stage is only finished after its intro; stages 2-4 do not clear it themselves
        choose(0);
        waitState(4, 10000);
        waitState(5, 5000);
    }

    /** Back to the settled title menu from wherever the last test left the game. */
    static void toTitle() throws Exception {
        waitFor(() -> !c.stateChanged && c.gameState != 0 && c.gameState != 4 && (c.gameState != 1 || c.frameCounter <= 75), 20000);
        if (c.gameState == 6) {
            waitFor(() -> c.frameCount >= 50, 5000);
            press(FIRE);
        } else if (c.gameState == 5) {
            hold(SOFT_LEFT, 3);
            waitState(7, 3000);
        }
        if (c.gameState == 7) {
            hold(DOWN, 3);
            press(FIRE);
        }
        toMenu();
    }

    /** Puts an enemy (type below 46) or an enemy shot (66..85) into the highest free slot of its range; spawns take the lowest. */
    static int put(int type, int x, int y, int dir) {
        byte[] e = c.entities;
        int slot = type < 46 ? 29 : 46;
        while (e[slot * 10] != 0) slot--;
        int o = slot * 10;
        e[o + 1] = (byte) (x >> 8);
        e[o + 2] = (byte) x;
        e[o + 3] = (byte) (y >> 8);
        e[o + 4] = (byte) y;
        e[o + 5] = (byte) dir;
        e[o + 6] = c.actorData[type - 1][0];
        e[o + 7] = e[o + 8] = e[o + 9] = 0;
        e[o] = (byte) type; // last, so the game thread never sees half a record
        return slot;
    }

    /** Waits until the tune asked for is name, played once (loops 1) or repeating (-1). */
    static void awaitTune(String name, int loops) throws Exception {
        waitFor(() -> name.equals(c.musicName) && loops(c.music) == loops, 3000);
    }

    /** The loop count the game gave a started player, or 0 while none is started. */
    static int loops(Player p) {
        if (p == null || p.getState() != Player.STARTED) return 0;
        try {
            Field f = p.getClass().getDeclaredField("iLoopCount"); // MicroEmulator's MIDI player
            f.setAccessible(true);
            return f.getInt(p);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int key) throws Exception {
        c.keyPressed(key);
        waitFrames(3);
        c.keyReleased(key);
        waitFrames(1);
    }

    static void hold(int key, int frames) throws Exception {
        c.keyPressed(key);
        waitFrames(frames);
        c.keyReleased(key);
    }

    /** Waits for n passes of the game loop: each pass paints, and each paint takes a new DirectGraphics. */
    static void waitFrames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Object g = c.directGraphics;
            waitFor(() -> c.directGraphics != g, 3000);
        }
    }

    /** Polls cond every 20 ms; fails at once if the game thread threw. */
    static void waitFor(BooleanSupplier cond, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            assertNull("game thread threw " + crash, crash);
            assertTrue("timed out; state " + c.gameState + ", tune " + c.musicName, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Moves the title cursor to item (0 start, 1 options, 2 help, 3 exit) and chooses it with fire. */
    static void choose(int item) throws Exception {
        while (c.cursor > item) press(UP);
        while (c.cursor < item) press(DOWN);
        c.keyPressed(FIRE);
        waitFor(() -> c.gameState != 1 || c.frameCounter != 75 || !loop.isAlive(), 3000);
        c.keyReleased(FIRE);
    }

    /** Waits until the state s has run its entry step. */
    static void waitState(int s, long millis) throws Exception {
        waitFor(() -> c.gameState == s && !c.stateChanged, millis);
    }

    static void assertAlive() {
        assertNull("game thread threw " + crash, crash);
        assertTrue("game loop ended", loop.isAlive());
    }
}
