import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Each of the four stages loads from its map, collision and event files and runs. */
public class StagesTest extends GameDriver {

    @Before
    public void backToTitle() throws Exception {
        toTitle();
    }

    /** Starts stage n, checks what it loaded and the stage tune, and lets it run for a while. */
    private static void load(int n) throws Exception {
        startStage(n);
        assertEquals(n, c.stageNumber);
        assertEquals(c.mapWidth * c.mapHeight, c.tileMap.length);
        assertEquals(c.tileMap.length, c.collisionMap.length);
        assertEquals((c.mapHeight + 5) * 16, c.floorY);
        assertTrue(c.eventTable.length > 0);
        awaitTune("bgm" + n, n < 3 ? 1 : -1);
    }

    /** Holds a key for about two seconds of play; checks play went on without a fault. */
    private static void run(int key) throws Exception {
        int f = c.frameCount;
        hold(key, 30);
        assertEquals(5, c.gameState);
        waitFor(() -> c.frameCount >= f + 30, 3000); // the emulator paints between game frames too
        assertAlive();
    }

    @Test
    public void stageOneDropsInThenScrollsRight() throws Exception {
        load(1);
        assertTrue("the stage opens with the drop-in", c.introPlaying);
        waitFor(() -> !c.introPlaying, 8000);
        int x = c.playerX, camera = c.cameraX;
        run(RIGHT);
        assertTrue(c.playerX > x);
        assertTrue(c.cameraX > camera);
    }

    @Test
    public void stageTwoFliesAndScrollsUp() throws Exception {
        load(2);
        assertTrue(c.mechaMode);
        int x = c.playerX, y = c.playerY, camera = c.cameraY;
        run(RIGHT);
        assertTrue(c.playerX > x);
        assertTrue("the screen keeps the player inside", c.playerX <= 220);
        run(UP);
        assertTrue(c.playerY < y);
        assertTrue(c.cameraY < camera);
    }

    @Test
    public void stageThreeLandsThenScrollsRight() throws Exception {
        load(3);
        waitFor(() -> c.animIndex == 0, 5000);
        int x = c.playerX, camera = c.cameraX;
        run(RIGHT);
        assertTrue(c.playerX > x);
        assertTrue(c.cameraX > camera);
        assertEquals("the camera stays level", 240, c.cameraY);
    }

    @Test
    public void stageFourScrollsRight() throws Exception {
        load(4);
        int x = c.playerX, camera = c.cameraX;
        run(RIGHT);
        assertTrue(c.playerX > x);
        assertTrue(c.cameraX > camera);
    }
}
