/*
 * Plays real games from the title menu. Before each test, toTitle brings the game back from
 * whatever screen the last test left. Each test then starts a stage and steers it with keys, with
 * entities placed by put, or with fields written directly. The tests cover the stage screen, the
 * extra-lives code, the extra life at 20000, death and game over, pause with its save of the high
 * score, and which tune plays with which loop count.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The jobs of a game in progress: stage screen, extra-lives code, score, death, pause and tunes. */
public class PlayTest extends GameDriver {

    @Before
    public void backToTitle() throws Exception {
        toTitle();
    }

    @Test
    public void stageScreenLeadsIntoPlay() throws Exception {
        // Clearing these makes the later non-null checks prove that this game loaded its own map
        // and events.
        c.tileMap = null; // left from any earlier game
        c.eventTable = null;
        choose(0);
        waitState(4, 10000);
        assertEquals(1, c.stageNumber);
        assertEquals(9, c.lives);
        assertEquals(0, c.score);
        waitFrames(10);
        assertEquals("the stage screen stays a while", 4, c.gameState);
        waitState(5, 3000);
        assertNotNull(c.tileMap);
        assertNotNull(c.eventTable);
        int f = c.frameCount;
        waitFrames(5);
        assertTrue(c.frameCount > f);
    }

    @Test
    public void extraLivesCodeOnTheTitle() throws Exception {
        // The DOWN and UP in the code cancel out, so the cursor is back on start.
        for (int key : new int[] {RIGHT, LEFT, DOWN, UP, STAR, POUND}) {
            press(key);
        }
        assertEquals(0, c.cursor);
        choose(0);
        waitState(4, 10000);
        assertEquals(29, c.lives);
    }

    @Test
    public void killPastTwentyThousandGivesALife() throws Exception {
        startStage(4);
        waitFor(() -> c.animIndex == 0, 5000); // landed, facing right and shooting ahead
        int lives = c.lives;
        // Points are the big-endian pair in bytes 9 and 10; the low byte is masked so it stays
        // unsigned.
        int points = (c.actorData[0][9] << 8) + (c.actorData[0][10] & 255);
        // One kill from 19950 crosses 20000, and hiScore sits at 20000 so the new score must
        // overtake it.
        c.score = 19950;
        c.hiScore = 20000;
        put(1, c.playerX + 48, c.playerY, 12);
        waitFor(() -> c.score != 19950, 5000);
        assertEquals(19950 + points, c.score);
        assertEquals(lives + 1, c.lives);
        assertEquals(c.score, c.hiScore);
    }

    @Test
    public void deathRespawnAndGameOver() throws Exception {
        startStage(4);
        waitFor(() -> c.timer == 0, 5000);
        c.lives = 1;
        put(66, c.playerX, c.playerY - 16, 0); // an enemy shot on the player
        waitFor(() -> c.animIndex == 6, 2000);
        // Dying with one life still respawns; the next death, at zero lives, then leads to state
        // 6.
        waitFor(() -> c.lives == 0, 5000);
        assertEquals("respawned", 5, c.gameState);
        assertTrue("blinking, safe for a while", c.timer > 20);
        waitFor(() -> c.timer == 0, 5000);
        put(66, c.playerX, c.playerY - 16, 0);
        waitState(6, 6000);
        assertEquals("over", c.musicName);
        press(FIRE);
        assertEquals("fire waits 50 frames", 6, c.gameState);
        waitFor(() -> c.frameCount >= 50, 5000);
        press(FIRE);
        waitFor(() -> c.gameState == 1, 2000);
    }

    @Test
    public void pauseContinuesAndQuitSavesTheHighScore() throws Exception {
        startStage(4);
        hold(SOFT_LEFT, 3);
        waitState(7, 2000);
        int f = c.frameCount;
        waitFrames(5);
        // waitFrames counts paints, which go on while paused, so an unchanged frameCount shows
        // that play is held.
        assertEquals("play waits", f, c.frameCount);
        press(FIRE);
        waitState(5, 2000);
        waitFrames(3);
        assertTrue(c.frameCount > f);

        hold(SOFT_LEFT, 3);
        waitState(7, 2000);
        hold(SOFT_RIGHT, 3);
        waitState(5, 2000);

        c.hiScore = 23456; // as a kill would have raised it
        hold(SOFT_LEFT, 3);
        waitState(7, 2000);
        // DOWN moves the pause cursor to the second item, which quits to the title.
        hold(DOWN, 3);
        assertEquals(1, c.cursor);
        press(FIRE);
        waitFor(() -> c.gameState == 1, 2000);
        RecordStore store = RecordStore.openRecordStore("contra1", false);
        byte[] r = store.getRecord(1);
        store.closeRecordStore();
        // Bytes 1 to 4 of record 1 hold the high score big-endian; byte 0 is the music flag.
        assertEquals(23456, ((r[1] & 255) << 24) | ((r[2] & 255) << 16) | ((r[3] & 255) << 8) | (r[4] & 255));
    }

    @Test
    public void tunesForPauseBossAndWin() throws Exception {
        startStage(1);
        waitFor(() -> !c.introPlaying, 8000); // events run once the drop-in is over
        Player tune = c.music;
        hold(SOFT_LEFT, 3);
        waitState(7, 2000);
        // The pause tune plays once; the stage tune's name is kept for the return.
        waitFor(() -> c.music != tune && loops(c.music) == 1 && "bgm1".equals(c.musicName), 2000);
        press(FIRE);
        waitState(5, 2000);
        awaitTune("bgm1", -1);

        // Events take four shorts each, with the one-shots first, so this index is the last
        // one-shot's trigger; 0x4000 with position 0 is met at once.
        c.eventTable[(c.oneShotCount - 1) * 4] = 0x4000; // the last one-shot (the boss) fires now
        awaitTune("boss1", 1);
        waitFor(() -> c.active && c.entities[0] == 46, 2000);
        // Byte 6 of an entity record is its life, as put fills it.
        c.entities[6] = 0; // the boss's life runs out
        waitFor(() -> c.bossDefeated, 2000);
        waitFor(() -> !c.active, 10000); // the boss sinks and the fight ends
        awaitTune("win", 1);
    }
}
