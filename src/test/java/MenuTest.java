/*
 * Drives the screens before play in the MIDlet that GameDriver starts once per JVM: the boot
 * states and loaded tables, the two help pages, the music option and its saved record, and the
 * title cursor with exit. Tests run in name order. Each test except the last leaves the game on
 * the settled title menu that choose expects. The exit test ends the game loop, so it must sort
 * last.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The screens before play: loading, title menu, help and options. The exit test ends the MIDlet, so it sorts last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {

    @Test
    public void bootPassesSplashesAndLoadingToTitle() {
        // Each distinct gameState seen during start is appended once, so this string reads two
        // splash states, then loading, then the title.
        assertEquals(" -2 -1 0 1", bootStates.toString());
        // Loading read every table of the shared data files.
        for (Object t : new Object[] {c.effectData, c.deathFrames, c.effectParts, c.bulletData, c.bulletParts,
                c.bulletSequences, c.enemyData, c.enemyParts, c.enemySequences, c.frameOffsets, c.hitBoxes,
                c.actorData, c.helpImages[0], c.helpImages[1]}) {
            assertNotNull(t);
        }
        // A fresh record store gives music on and the default high score.
        assertTrue(c.musicEnabled);
        assertEquals(20000, c.hiScore);
        assertEquals(1, c.gameState);
        // 75 is the frameCounter at which toMenu counts the title as settled.
        assertEquals(75, c.frameCounter);
    }

    @Test
    public void helpTurnsBetweenTwoPagesAndReturns() throws Exception {
        choose(2);
        waitState(2, 3000);
        assertEquals(0, c.cursor);
        press(RIGHT);
        assertEquals(1, c.cursor);
        press(RIGHT);
        assertEquals(1, c.cursor);
        press(LEFT);
        assertEquals(0, c.cursor);
        press(FIRE);
        waitFor(() -> c.gameState == 1, 3000);
        waitFrames(2);
        assertEquals("menu stays settled", 75, c.frameCounter);
    }

    @Test
    public void optionsSwitchMusicAndSaveIt() throws Exception {
        choose(1);
        waitState(3, 3000);
        assertTrue(c.musicEnabled);
        press(FIRE);
        assertFalse(c.musicEnabled);
        assertEquals(3, c.gameState);
        press(DOWN);
        press(FIRE);
        waitFor(() -> c.gameState == 1, 3000);
        // Zeroing hiScore first shows that loadHighScore puts back the saved 20000; its return
        // value is the saved music flag.
        c.hiScore = 0;
        assertFalse("the record says music off", c.loadHighScore());
        assertEquals(20000, c.hiScore);

        // Switching music back on leaves the record as a fresh store has it, for the tests that
        // follow.
        choose(1);
        waitState(3, 3000);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitFor(() -> c.gameState == 1, 3000);
        assertTrue(c.musicEnabled);
        assertTrue("the record says music on", c.loadHighScore());
    }

    @Test
    public void titleMenuMovesConfirmsAndExitEndsTheMidlet() throws Exception {
        for (int i = 0; i < 4; i++) press(UP);
        assertEquals(0, c.cursor);
        int[] down = {1, 2, 3, 3};
        for (int f : down) {
            press(DOWN);
            assertEquals(f, c.cursor);
        }
        press(UP);
        press(UP);
        assertEquals(1, c.cursor);
        // The left soft key confirms like fire.
        hold(SOFT_LEFT, 3);
        waitState(3, 3000);
        press(DOWN);
        press(FIRE);
        waitFor(() -> c.gameState == 1, 3000);

        choose(3);
        waitFor(() -> !loop.isAlive(), 3000);
        assertTrue(c.ended);
        assertNull(crash);
    }
}
