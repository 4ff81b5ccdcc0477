import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that owns the game canvas and the thread that drives it.
 */
public class SContra1 extends MIDlet {

    Display display = Display.getDisplay(this);
    GameCanvas canvas = new GameCanvas();

    Thread gameThread;

    /**
     * A Nokia full-screen canvas. It holds the map, the entity slots and the event table, and runs
     * the game loop.
     */
    class GameCanvas extends FullCanvas implements Runnable {

        int gameState;

        Image backgroundImage2;
        Image auxImage;
        Image bossImage;
        Image backBuffer;

        boolean musicEnabled;
        boolean dead;
        boolean active;
        boolean blockedLeft;

        boolean autoScroll;

        int frameCount;
        byte facing;
        byte bossStage;
        int playerX;
        int playerY;
        byte animIndex;
        short bonusScore;
        byte enemyCount;
        byte bossIndex;
        boolean bossFight;

        byte[] tileMap;                                         // tiles, row by row, mapWidth tiles per row
        int mapWidth;

        int levelIndex;
        int cameraX, cameraY;
        int baseY;

        /**
         * Slot layout: 0 type (0 marks a free slot), 1-2 x, 3-4 y, 5 stage, 6 frame, 7 typeID, 8
         * xVeloc, 9 yVeloc. findFreeSlot searches slots up to 59, so this needs at least 600
         * bytes.
         */
        byte[] entities;                                        // 10 bytes per entity slot
        /**
         * An entry whose trigger is cleared to 0 is skipped by the second loop of runEvents.
         */
        short[] enemyTable;                                     // 4 shorts per entry: trigger, type, x, y

        byte activeFlag;                                        // first entry of the table not yet handled
        /**
         * Entries before this index are spawned once. Entries from it to the end run every frame
         * until their trigger is cleared.
         */
        byte enemyCursor;
        byte[][] bulletFramesC;

        public Player music;
        String musicName;

        /**
         * Walks the enemy table. The first short of an entry is its trigger: bit 14 chooses whether the
         * low 14 bits are compared with cameraX or with cameraY. The low byte of the second short is the
         * type, bits 8 to 12 an extra value; the third and fourth shorts hold x and y.
         */
        public void runEvents() {
            int stageRelative = 0;

            // Only the default case advances activeFlag. Boss cases clear their trigger but stay
            // inside this range.
            for (int i = this.activeFlag; i < this.enemyCursor; i++) {
                if ((enemyTable[i * 4] >> 14 & 1) == 1) {

                    // For trigger coordinate on the x axis
                    if (cameraX >= (enemyTable[i * 4] & 0x3fff)) {
                    } else
                        continue;

                } else {
                    // For trigger coordinate on y axis
                    if (cameraY > (enemyTable[i * 4] & 0x3fff)) {
                        // Y triggers fire once cameraY has come down to the trigger value or
                        // below.
                        continue;
                    }
                }

                // The last entry of this range starts the boss music
                if (i == this.enemyCursor - 1) {
                    // This runs whenever the last entry of the one-shot range passes its trigger
                    // check.
                    if (this.bossStage == 4)
                        playMusic(1, "boss2");
                    else if (this.bossStage == 1)
                        playMusic(1, "boss1");
                }

                switch (enemyTable[i * 4 + 1] & 0xFF) {
                    case 46:
                        try {
                            bossImage = Image.createImage("/s1b");
                        } catch (Exception ignored) { }

                        // The boss goes in slot 0. Slots 1 to 4 get type-47 parts at the same
                        // spot, with yVeloc 24, 18, 10 and 2.
                        setEntry(0, 46, enemyTable[i * 4 + 2], enemyTable[i * 4 + 3], enemyTable[i * 4 + 1] >> 8 & 31, 0, 0, 0);

                        setEntry(1, 47, enemyTable[i * 4 + 2], enemyTable[i * 4 + 3], 0, 0, 0, 24);
                        setEntry(2, 47, enemyTable[i * 4 + 2], enemyTable[i * 4 + 3], 0, 0, 0, 18);
                        setEntry(3, 47, enemyTable[i * 4 + 2], enemyTable[i * 4 + 3], 0, 0, 0, 10);
                        setEntry(4, 47, enemyTable[i * 4 + 2], enemyTable[i * 4 + 3], 0, 0, 0, 2);

                        enemyTable[i * 4] = 0;
                        this.active = true;

                        break;

                    case 49:
                        // The old image is dropped and collection requested before the boss image
                        // is loaded, so both never have to be held at once.
                        this.backgroundImage2 = null;
                        System.gc();

                        markAllActorsDying();
                        try {
                            bossImage = Image.createImage("/s2b");
                        } catch (Exception ignored) { }

                        setEntry(0, 49, enemyTable[i * 4 + 2], enemyTable[i * 4 + 3], enemyTable[i * 4 + 1] >> 8 & 31, 0, 16, 0);
                        enemyTable[i * 4] = 0;

                        break;

                    case 52:
                        try {
                            this.auxImage = null;
                            System.gc();
                            this.auxImage = Image.createImage("/s3b_");
                        } catch (Exception ignored) { }

                        playMusic(1, "bgm3_2");

                        // This rewrites row 9, columns 237 to 241, of the tile map.
                        this.tileMap[9 * this.mapWidth + 237] = 16;
                        this.tileMap[9 * this.mapWidth + 238] = this.tileMap[9 * this.mapWidth + 239] = this.tileMap[9 * this.mapWidth + 240] = 80;
                        this.tileMap[9 * this.mapWidth + 241] = 64;

                        setEntry(0, 52, enemyTable[i * 4 + 2], enemyTable[i * 4 + 3], enemyTable[i * 4 + 1] >> 8 & 31, 0, 0, -18);

                        enemyTable[i * 4] = 0;
                        this.active = true;

                        break;

                    case 53:
                        // Until active is set (cases 52 and 108 do that), the trigger is kept and
                        // the entry is retried next frame.
                        if (this.active) {
                            try {
                                this.auxImage = null;
                                System.gc();
                                this.bossImage = Image.createImage("/s3b");
                            } catch (Exception ignored) { }

                            playMusic(1, "boss2");

                            setEntry(0, 53, enemyTable[i * 4 + 2], enemyTable[i * 4 + 3], 0, 0, 1, 0);
                            enemyTable[i * 4] = 0;
                        }

                        break;

                    case 56:
                        try {
                            this.backgroundImage2 = null;
                            System.gc();
                            this.bossImage = Image.createImage("/s4b");
                        } catch (Exception ignored) { }

                        setEntry(0, 56, enemyTable[i * 4 + 2], enemyTable[i * 4 + 3], 0, -9, 0, 0);

                        // Nine type-24 entities go in slots 1 to 9, 16 px apart. For example, k=1
                        // gives x-64 and stage -64, and k=9 gives x+64 and stage 64. The stage
                        // byte keeps the sign.
                        for (int k = 1; k < 10; k++) {
                            setEntry(k, 24, enemyTable[i * 4 + 2] - 80 + k * 16, enemyTable[i * 4 + 3] + 42, k * 16 - 80, 0, 0, 0);
                        }

                        // Fourteen tiles on row 12, columns 49 to 62, are set to 15.
                        stageRelative = 12 * this.mapWidth + 49;
                        this.tileMap[stageRelative] = this.tileMap[1 + stageRelative] = this.tileMap[2 + stageRelative] = this.tileMap[3 + stageRelative] = this.tileMap[4 + stageRelative] =
                                this.tileMap[5 + stageRelative] = this.tileMap[6 + stageRelative] = this.tileMap[7 + stageRelative] = this.tileMap[8 + stageRelative] = this.tileMap[9 + stageRelative] =
                                        this.tileMap[10 + stageRelative] = this.tileMap[11 + stageRelative] = this.tileMap[12 + stageRelative] = this.tileMap[13 + stageRelative] = 15;

                        this.bonusScore = (short) (levelIndex * 16);
                        // Matches the nine entities spawned above.
                        this.enemyCount = 9;

                        enemyTable[i * 4] = 0;

                        break;

                    default:
                        spawnEntity(enemyTable[i * 4 + 1] & 0xFF, enemyTable[i * 4 + 2], enemyTable[i * 4 + 3], enemyTable[i * 4 + 1] >> 8 & 0x1F, true);
                        enemyTable[i * 4] = 0;
                        ++this.activeFlag;

                        break;
                }
            }

            // The continuous range. These entries act every frame their trigger holds and stay
            // until they clear it themselves.
            for (int j = this.enemyCursor; j < enemyTable.length / 4; j++) {
                if (enemyTable[j * 4] == 0)
                    continue;

                if ((enemyTable[j * 4] >> 14 & 1) == 1) {
                    if (cameraX < (enemyTable[j * 4] & 0x3fff))
                        continue;

                } else if (cameraY > (enemyTable[j * 4] & 0x3fff))
                    continue;

                switch (enemyTable[j * 4 + 1] & 0xFF) {

                    case 101:
                    case 108:
                        // A zero x means scroll vertically until cameraY reaches y. A zero y means
                        // scroll horizontally until cameraX reaches x. If both are nonzero,
                        // nothing happens and the entry never retires.
                        if (enemyTable[j * 4 + 2] == 0) {
                            if (enemyTable[j * 4 + 3] < cameraY)
                                scroll(3);
                            else {
                                if ((enemyTable[j * 4 + 1] & 0xFF) == 108)
                                    this.active = true;

                                enemyTable[j * 4] = 0;
                            }

                        } else {
                            if (enemyTable[j * 4 + 3] == 0) {
                                if (enemyTable[j * 4 + 2] > cameraX)
                                    scroll(2);
                                else {
                                    if ((enemyTable[j * 4 + 1] & 0xFF) == 108)
                                        this.active = true;

                                    enemyTable[j * 4] = 0;
                                }
                            }
                        }

                        break;

                    case 102:
                        if (cameraX - 240 > enemyTable[j * 4 + 2] + 22) {
                            enemyTable[j * 4] = 0; continue; }

                        // Two shots in every 50 frames, at frames 0 and 5. If the player is within
                        // 22 px either side, nothing spawns.
                        if (frameCount % 50 == 0 || frameCount % 50 == 5) {
                            if (playerX > enemyTable[j * 4 + 2] + 22)
                                spawnEntity(1, enemyTable[j * 4 + 2] - 8, enemyTable[j * 4 + 3], 0, true);
                            else if (playerX < enemyTable[j * 4 + 2] - 22)
                                spawnEntity(1, enemyTable[j * 4 + 2] + 8, enemyTable[j * 4 + 3], 12, true);
                        }
                        break;

                    case 104:
                        if ((cameraX > enemyTable[j * 4 + 2] && enemyTable[j * 4 + 3] == 0)
                                || cameraY < enemyTable[j * 4 + 3] && enemyTable[j * 4 + 2] == 0) {
                            if (this.bossStage != 4)
                                drawTiles(true);

                            enemyTable[j * 4] = 0;
                        } else {
                            if (this.bossStage == 1) {
                                // In boss stage 1, drawTiles(false) runs on frames 8 and 16 of
                                // each 24, and drawTiles(true) on frames 2 mod 8.
                                if (frameCount % 8 == 0 && frameCount % 24 != 0)
                                    drawTiles(false);
                                else if (frameCount % 8 == 2)
                                    drawTiles(true);

                            } else if (this.bossStage == 4 && frameCount % 4 == 0)
                                drawTiles(true);
                        }

                        break;

                    case 105: {
                        if (cameraX - 240 > enemyTable[j * 4 + 2]) {
                            enemyTable[j * 4] = 0;
                            break;
                        }

                        int stage = enemyTable[j * 4 + 1] >> 8 & 0x1f;
                        // Stage 18 spawns three times per 45 frames, stage 15 twice, and every
                        // other stage once.
                        if (frameCount % 45 == 0 || (frameCount % 45 == 5 && (stage == 15 || stage == 18))
                                || (frameCount % 45 == 10 && stage == 18)) {
                            stageRelative = spawnEntity(67, enemyTable[j * 4 + 2], enemyTable[j * 4 + 3], stage, true);
                            if (stageRelative > 0) {
                                // Byte 8 is xVeloc.
                                this.entities[stageRelative * 10 + 8] = 1;
                            }
                        }

                        break;
                    }

                    case 106:
                    case 107:
                        // The entry is cleared here but still spawns this frame, because there is
                        // no break.
                        if (cameraY < enemyTable[j * 4 + 3]) {
                            enemyTable[j * 4] = 0;
                        }

                        if (frameCount % 30 == 0) {
                            int side = nextRandom(8);
                            // Type 106 always spawns type 8 at cameraY-240. Type 107 picks type 8
                            // or 9, and when the side roll is 0 it places the entity at cameraY.
                            if ((enemyTable[j * 4 + 1] & 0xFF) == 106) {
                                stageRelative = 8;
                                side = 1;
                            } else {
                                stageRelative = 8 + nextRandom(2);
                            }

                            if (side != 0) {
                                int x = findSolidX(cameraY - 240, nextRandom(60) * 4);
                                if (x > 0) {
                                    spawnEntity(stageRelative, x, cameraY - 240, 18, false);
                                }
                            } else {
                                int x = findSolidX(cameraY, nextRandom(60) * 4);
                                if (x > 0) {
                                    // findFreeSlot may return -1, and setEntry ignores a negative
                                    // slot.
                                    setEntry(findFreeSlot(stageRelative, false), stageRelative, x, cameraY, 6, 8, 0, 0);
                                }
                            }
                        }
                        break;

                    case 110:
                        if (cameraX - 240 > enemyTable[j * 4 + 2] + 20) {
                            enemyTable[j * 4] = 0; continue; }

                        if (frameCount % 45 == 0 || frameCount % 45 == 5) {
                            if (playerX > enemyTable[j * 4 + 2] + 20)
                                spawnEntity(15, enemyTable[j * 4 + 2] - 20, enemyTable[j * 4 + 3], 0, true);
                            else if (playerX < enemyTable[j * 4 + 2] - 20)
                                spawnEntity(15, enemyTable[j * 4 + 2] + 20, enemyTable[j * 4 + 3], 12, true);
                        }
                        break;

                    case 111:
                        this.bossIndex = 0;
                        if (cameraX >= enemyTable[j * 4 + 2]) {
                            enemyTable[j * 4] = 0;
                            break;
                        }

                        // bossIndex is reset each frame and then set to -1, 0 or 1 from frameCount
                        // % 3. It stays 0 once the entry retires.
                        this.bossIndex += frameCount % 3 - 1;
                        break;

                    case 112:
                        // Every fourth step toggles two tiles and moves eight pixels down
                        if ((enemyTable[j * 4 + 1] >> 8 & 0x1f) % 4 == 0) {
                            if ((enemyTable[j * 4 + 1] >> 8 & 0x1f) == 0) {
                                enemyTable[j * 4] = 0;
                            }

                            // The tile index is taken before y moves down. Each toggle changes the
                            // tiles at (y/16, x/16) and the one to its right. With a count of 8,
                            // toggles happen at 8, 4 and 0, and the entry retires after the last
                            // one.
                            stageRelative = enemyTable[j * 4 + 3] / 16 * this.mapWidth + enemyTable[j * 4 + 2] / 16;
                            enemyTable[j * 4 + 3] += 8;
                            if (this.tileMap[stageRelative] == 5) {
                                this.tileMap[stageRelative] = 0;
                                this.tileMap[stageRelative + 1] = 0;
                            } else {
                                this.tileMap[stageRelative] = 5;
                                this.tileMap[stageRelative + 1] = 5;
                            }
                        }

                        // Subtracting 256 takes one off the count in bits 8 and up.
                        enemyTable[j * 4 + 1] -= 256;
                        break;

                    case 113:
                        // Slot 23 starts at byte 230. While the camera has not passed x, that slot
                        // is held as type 51, and its frame byte (236) is reset when the type is
                        // first set.
                        if (cameraX > enemyTable[j * 4 + 2]) {
                            enemyTable[j * 4] = 0;
                            this.entities[230] = 0;
                        } else if (this.entities[230] != 51) {
                            this.entities[230] = 51;
                            this.entities[236] = 0;
                        }
                        break;

                    case 114:

                        for (int k = 24; k != 30; k++) {
                            if (enemyTable[j * 4 + 2] == 0) break;
                            // Only free slots among 24 to 29 are filled. After the decrement, r
                            // spawns remain and x is cameraX + (r-1)*240. So r=1 gives cameraX
                            // with stage 12, and r=0 gives cameraX-240 with stage 0.
                            if (this.entities[k * 10] == 0) {
                                enemyTable[j * 4 + 2]--;
                                setEntry(k, 15, this.cameraX - (1 - enemyTable[j * 4 + 2]) * 240, enemyTable[j * 4 + 3],
                                        enemyTable[j * 4 + 2] == 1 ? 12 : 0, 0, 0, 0);
                            }
                        }

                        // The entry retires after one pass, even if some spawns found no slot.
                        enemyTable[j * 4] = 0;
                        break;

                    case 116:
                        if (frameCount % 5 == 0) {
                            stageRelative = findFreeSlot(71, true);
                            // Type 71 slots are 30 to 46. This caps them at 42.
                            if (stageRelative != -1 && stageRelative <= 42) {
                                setEntry(stageRelative, 71, enemyTable[j * 4 + 2], 2756, 6, 0, 1, -(3 + nextRandom(6)));

                                // The fourth short counts the remaining spawns
                                enemyTable[j * 4 + 3]--;

                                // The count only drops when a slot was found.
                                if (enemyTable[j * 4 + 3] == 0 || (enemyTable[j * 4 + 2] < cameraX - 240)) {
                                    enemyTable[j * 4] = 0;
                                }
                            }
                        }
                        break;

                    case 117:
                        for (int k = 0; k < 10; k++) {
                            setEntry(k, 54, enemyTable[j * 4 + 2] + k * 16, enemyTable[j * 4 + 3], 0, 0, 0, 0);
                        }

                        // Matches the ten slots filled above.
                        this.enemyCount = 10;
                        enemyTable[j * 4] = 0;
                        break;

                    case 118:
                        // Entity slot 19 (bytes 190 to 199) belongs to this event. The first frame
                        // sets it up at x 1016, y trigger-240.
                        if (this.entities[19 * 10] != 55) {
                            try {
                                this.auxImage = null;
                                System.gc();
                                this.auxImage = Image.createImage("/s4e_");
                            } catch (Exception ignored) { }

                            this.entities[19 * 10] = 55;
                            this.entities[19 * 10 + 6] = 0;

                            stageRelative = (enemyTable[j * 4] & 0x3fff) - 240;
                            setEntityPos(19, 1016, stageRelative);
                        }

                        else if (this.playerY < (enemyTable[j * 4] & 0x3fff) - 240 - 32 && this.bonusScore > this.cameraY) {
                            this.bonusScore = (short) ((enemyTable[j * 4] & 0x3fff) - 240 - 32 + 8);

                        } else if (this.cameraY > enemyTable[j * 4 + 3] && this.bonusScore < this.cameraY
                                && this.cameraY <= (enemyTable[j * 4] & 0x3fff) - 240 + 32) {
                            // While this branch holds, each frame shifts cameraY and baseY by 2,
                            // moves slot 19 to bonusScore+24, and moves the player only when
                            // animIndex is 7. autoScroll stays false until the entry retires.
                            this.cameraY += 2;
                            this.baseY += 2;

                            scroll(3);

                            this.bonusScore -= 2;
                            if (this.animIndex == 7)
                                this.playerY -= 2;

                            setEntityPos(19, 1016, this.bonusScore + 32 - 8);
                            this.autoScroll = false;
                        } else if (this.cameraY <= enemyTable[j * 4 + 3] || this.bossFight) {
                            enemyTable[j * 4] = 0;
                            this.autoScroll = true;
                        }

                        break;

                    case 119:
                        // Bits 9 and up of the type short count frames
                        enemyTable[j * 4 + 1] += 4 << 7;
                        // The counter lives in bits 9 to 15. Adding 512 leaves the type byte and
                        // bit 8 alone. From a count of 64 the short turns negative, but the mask
                        // still reads 64.
                        stageRelative = enemyTable[j * 4 + 1] >> 9 & 127;
                        if (stageRelative == 50 || stageRelative == 60 || stageRelative == 70)
                            spawnEntity(21, enemyTable[j * 4 + 2], enemyTable[j * 4 + 3], enemyTable[j * 4 + 1] == 119 ? 0 : 12, true);

                        if (stageRelative == 100) {
                            // Keeping only the low 9 bits restarts the counter and keeps the type
                            // and bit 8.
                            enemyTable[j * 4 + 1] &= 511;
                        }

                        if (enemyTable[j * 4 + 3] >= cameraY - 32)
                            enemyTable[j * 4] = 0;
                        break;

                    case 103:
                        // Once bossFight is set, the entry retires. While active and slot 0's
                        // xVeloc is 0, it waits without spawning.
                        if (this.bossFight || (this.active && this.entities[8] == 0)) {
                            if (this.bossFight)
                                enemyTable[j * 4] = 0;

                            break;
                        }
                        // falls through to the shared spawn code
                    case 109:
                    case 115:

                        if (this.bossStage != 3 || cameraX < enemyTable[j * 4 + 2]) {
                            // Frame 0 of each 60 always spawns. Frames 5 and 10 spawn only when
                            // their random roll comes out 0.
                            if (frameCount % 60 == 0 || frameCount % 60 == 5 || frameCount % 60 == 10) {
                                if ((frameCount % 60 != 5 || nextRandom(20) <= 0) && (frameCount % 60 != 10 || nextRandom(40) <= 0)) {

                                    // A roll of 0 spawns at cameraX with stage 12. Otherwise it
                                    // spawns at cameraX-240 with stage 0. y is the surface found
                                    // in that column.
                                    int sniperFrequencyChoice = nextRandom(2);
                                    switch (enemyTable[j * 4 + 1] & 0xFF) {
                                        case 103:
                                            stageRelative = 1;
                                            break;
                                        case 109:
                                            stageRelative = 15;
                                            break;
                                        case 115:
                                            stageRelative = 7;
                                            if (nextRandom(3) != 0)
                                                enemyTable[j * 4] = 0;
                                            break;
                                    }

                                    int surfaceFinder;
                                    if (sniperFrequencyChoice == 0) {
                                        surfaceFinder = findSolidY(cameraX, 224);
                                        if (surfaceFinder > 0)
                                            stageRelative = spawnEntity(stageRelative, cameraX, surfaceFinder, 12, false);
                                    } else {
                                        surfaceFinder = findSolidY(cameraX - 240, 224);
                                        if (surfaceFinder > 0)
                                            stageRelative = spawnEntity(stageRelative, cameraX - 240, surfaceFinder, 0, false);
                                    }

                                    // The low byte is masked because Java bytes are signed. For x
                                    // = 200 the low byte is stored as -56, and & 0xFF turns it
                                    // back into 200. In stage 3, an entity placed on tile 2 gets
                                    // typeID 5.
                                    if (stageRelative != -1 && this.bossStage == 3) {
                                        // x and y are stored as high and low bytes
                                        if (getTile((this.entities[stageRelative * 10 + 1] << 8) + (this.entities[stageRelative * 10 + 2] & 0xFF),
                                                (this.entities[stageRelative * 10 + 3] << 8) + (this.entities[stageRelative * 10 + 4] & 0xFF))
                                                == 2)
                                            this.entities[stageRelative * 10 + 7] = 5;
                                    }
                                }
                            }
                        }
                        else {
                            enemyTable[j * 4] = 0;
                        }

                        break;
                }
            }
        }

        /**
         * Stops the music if it is playing, or prefetches it if it is only realized.
         */
        public void refreshPlayer() {
            try {
                if (music != null) {
                    // Any other state is left as it is, and exceptions are ignored.
                    if (music.getState() == Player.STARTED) {
                        music.stop();

                    } else if (music.getState() == Player.REALIZED) {
                        this.music.prefetch();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Plays "/name_n.mid"; it plays once when n is 1 and loops otherwise.
         */
        public void playMusic(int loopCount, String audioName) {
            // When music is off, neither the player nor musicName changes.
            if (!this.musicEnabled) {
                return;
            }
            this.musicName = audioName;
            try {
                // The old player is stopped and released before a new one is created, so only one
                // is held at a time.
                if (this.music != null) {
                    if (this.music.getState() == Player.STARTED) {
                        this.music.stop();
                        this.music.deallocate();

                    } else {
                        this.music.stop();
                        this.music.deallocate();
                    }
                }
                this.music = null;
                System.gc();
                // For example, ("boss2", 1) opens "/boss2_1.mid". If the player cannot be created,
                // music stays null and nothing plays.
                this.music = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream(
                        new StringBuffer().append("/").append(musicName).append("_").append(loopCount).append(".mid").toString())), "audio/midi");
                this.music.realize();
                this.music.prefetch();

                if (loopCount == 1) {
                    this.music.setLoopCount(1);
                } else {
                    // -1 loops without end.
                    this.music.setLoopCount(-1);
                }

                this.music.start();
            } catch (Exception ignored) {
            }
        }

        ///// GENERAL METHODS /////

        /**
         * Fills entity slot i; x and y are stored as high and low bytes.
         */
        public void setEntry(int i, int type, int x, int y, int stage, int typeID, int xVeloc, int yVeloc) {
            // Lets callers pass -1 from findFreeSlot straight through.
            if (i < 0) {
                return;
            }

            this.entities[i * 10] = (byte) type;

            // x >> 8 keeps the sign in the high byte, so values from -32768 to 32767 read back as
            // (hi << 8) + (lo & 0xFF). For example, 1016 is stored as 3 and -8.
            this.entities[i * 10 + 1] = (byte) (x >> 8); // high byte
            this.entities[i * 10 + 2] = (byte) (x & 255); // low byte

            this.entities[i * 10 + 3] = (byte) (y >> 8); // high byte
            this.entities[i * 10 + 4] = (byte) (y & 255); // low byte

            this.entities[i * 10 + 5] = (byte) stage;
            // type must be at least 1 and within bulletFramesC.
            this.entities[i * 10 + 6] = this.bulletFramesC[type - 1][0]; // Frame
            this.entities[i * 10 + 7] = (byte) typeID;

            this.entities[i * 10 + 8] = (byte) xVeloc;
            this.entities[i * 10 + 9] = (byte) yVeloc;
        }

        public int spawnEntity(int type, int x, int y, int stage, boolean mostly) {
            // The slot's typeID and both velocities start at 0.
            int newEntity = findFreeSlot(type, mostly);
            if (newEntity >= 0) {
                setEntry(newEntity, type, x, y, stage, 0, 0, 0);
                return newEntity;
            } else
                return -1;
        }

        // Each range of types has its own range of slots
        public int findFreeSlot(int type, boolean mostly) {
            // Types below 46, other than 16 and 18, use slots 10 to 29 (10 to 19 when mostly is
            // false), with type 21 starting at 20. Types 46 to 65, plus 16 and 18, use 0 to 9.
            // Types 66 to 85 use 30 to 46, and 86 to 95 use 47 to 49. Anything higher uses 50 to
            // 59 (50 to 57 when mostly is false). Type 21 with mostly false searches an empty
            // range and always returns -1.
            int begin = 0;
            int n = 60;

            if (type < 46 && type != 16 && type != 18) {
                if (type == 21) {
                    begin = 20;
                } else {
                    begin = 10;
                }
                if (mostly) {
                    n = 30;
                } else {
                    n = 20;
                }

            } else if (type < 66) {
                n = 10;

            } else if (type < 86) {
                begin = 30;
                n = 47;

            } else if (type < 96) {
                begin = 47;
                n = 50;

            } else {
                begin = 50;
                if (!mostly) {
                    n = 58;
                }
            }

            // Returns the lowest free slot, or -1 when the range is full.
            for (int i = begin; i < n; i++) {
                if (this.entities[i * 10] == 0 ) {
                    return i;
                }
            }
            return -1;
        }

        public int spawnEntityAt(int type, int type2, int xPixel, int yPixel, int var, boolean forceSmall) {
            // The first spawn's slot is not returned.
            spawnEntity(type, xPixel, yPixel, var, true);
            return spawnMarked(type2, xPixel, yPixel, forceSmall);
        }

        public int spawnMarked(int spriteType, int var, int var2, boolean forceSmall) {
            int createdEntityID = spawnEntity(spriteType, var, var2, 0, forceSmall);
            // A spawn into slot 0 is returned but not marked with -1.
            if (createdEntityID > 0) {
                this.entities[createdEntityID * 10 + 7] = -1;
            }
            return createdEntityID;
        }

        // Get the direction from one point to the other, one of 24
        public int getDirection(int sourceX, int sourceY, int destX, int destY) {
            // Equal x gives 10000, which falls in step 6 (vertical).
            int angle = 10000;

            // slope * 1000
            if (sourceX != destX) {
                angle = this.absValue(sourceY - destY) * 1000 / this.absValue(destX - sourceX);
            }

            // The bounds are tan 7.5°, 22.5°, 37.5°, 52.5°, 67.5° and 82.5° times 1000, so each
            // step is 15°. For example, dx=10 and dy=-10 give 1000, which is step 3 (45°).
            if (angle < 132) {
                angle = 0;

            } else if (angle < 414) {
                angle = 1;

            } else if (angle < 767) {
                angle = 2;

            } else if (angle < 1303) {
                angle = 3;

            } else if (angle < 2414) {
                angle = 4;

            } else if (angle < 7596) {
                angle = 5;
            } else {
                angle = 6;
            }

            // Pick the quadrant
            if (destX > sourceX && sourceY >= destY) {
                return angle;
            } else if (sourceX >= destX && sourceY > destY) {
                return 12 - angle;
            } else if (destX > sourceX && sourceY < destY) {
                return (24 - angle) % 24;
            } else {
                return 12 + angle;
            }
        }

        public int quantizeAngle(int angle) {
            // Each result is centred on a multiple of 3. For example, 23, 0 and 1 give 0, and 2, 3
            // and 4 give 3.
            return (angle + 1) % 24 / 3 * 3; // This computes to indices only 0, 3, 6, ... 21
        }

        /**
         * Uses the same byte split as setEntry. Other slot fields are left unchanged.
         */
        public void setEntityPos(int i, int x, int y) {
            this.entities[i * 10 + 1] = (byte) (x >> 8); // high byte
            this.entities[i * 10 + 2] = (byte) (x & 255); // low byte

            this.entities[i * 10 + 3] = (byte) (y >> 8); // high byte
            this.entities[i * 10 + 4] = (byte) (y & 255); // low byte
        }
    }
}
