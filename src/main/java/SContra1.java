import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SContra1 extends MIDlet {

    Display display = Display.getDisplay(this);
    GameCanvas canvas = new GameCanvas();
    Thread gameThread;

    public void startApp() {
        display.setCurrent(canvas);
        // The thread is created only once, so resuming after pauseApp keeps the running game loop.
        if (gameThread == null) {
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    public void pauseApp() {
        // The pause screen is entered only from state 5. The paused flag tells updatePause to
        // start the pause music once.
        if (canvas.gameState == 5) {
            canvas.refreshPlayer();
            canvas.paused = true;
            canvas.setState(7);
        }
    }

    public void destroyApp(boolean unconditional) {}

    // Game canvas: input, resource loading and the menu, help, options and stage screens.
    class GameCanvas extends FullCanvas implements Runnable {

        int screenWidth;
        int screenHeight;
        int offsetX;
        int offsetY;
        int bulletCount;
        int fireCooldown;
        Image backgroundImage;
        Graphics bufferGraphics;
        Graphics drawGraphics;
        public DirectGraphics directGraphics;
        Image tileSheet;
        Image lifeIcon;
        Image playerImage;
        Image backgroundImage2;
        Image effectSheet;
        Image bulletImage;
        Image auxImage;
        Image bossImage;
        Image backBuffer;
        Image backdrop;
        Image digitImage2;
        Image screenImage;
        Image[] helpImages;
        boolean musicEnabled;
        boolean paused;
        byte gameState;
        boolean exiting;
        boolean dead;
        boolean active;
        boolean blockedRight;
        boolean blockedLeft;
        boolean autoScroll;
        boolean blinkPhase;
        boolean bossArea;
        boolean ended;
        int frameCounter;
        int frameCount;
        int dataPos;
        byte facing;
        int cheatStep;
        byte bossStage;
        int playerX;
        int playerY;
        boolean bossActive;
        byte animIndex;
        byte spawnTimer;
        byte frame;
        byte lives2;
        byte burstCount;
        byte bigEnemyCount;
        boolean exitReached;
        boolean autoScroll2;
        byte lives;
        int score;
        byte timer;
        short bonusScore;
        boolean flagT;
        boolean flagL;
        byte enemyCount;
        byte moveDir;
        byte bossIndex;
        long randomSeed;
        int hiScore;
        boolean bossFight;
        byte[] resourceData;
        byte[] levelData;
        byte[] tileMap;
        byte[] paletteData;
        Image digitImage;
        int mapWidth;
        int levelIndex;
        int cameraX;
        int cameraY;
        int baseY;
        short[] bullets;
        byte[] entities;
        short[] enemyTable;
        byte activeFlag;
        byte enemyCursor;
        short[] angleTable;
        byte[] backdropFrames;
        byte[][] backdropLayouts;
        byte[] playerFrames;
        byte[][] animFrames;
        byte[][] animFrames2;
        byte[] frameOffsets;
        byte[] hitBoxes;
        byte[] effectData;
        byte[][] deathFrames;
        byte[][] effectFramesA;
        byte[] enemyData;
        byte[][] enemyFramesA;
        byte[][] enemyFramesB;
        byte[] bossData;
        byte[][] bossFrames;
        byte[] bulletData;
        byte[][] bulletFramesA;
        byte[][] bulletFramesB;
        byte[][] bulletFramesC;
        public Player music;
        String musicName;

        public void keyPressed(int keyCode) { bulletCount |= keyToMask(keyCode); }

        public void keyReleased(int keyCode) {
            int mask = keyToMask(keyCode);
            // fireCooldown holds the mask of the most recently released key. updateTitle reads it
            // to follow the title key sequence and resets it to 0 once a step is accepted.
            fireCooldown = mask;
            bulletCount &= ~mask;
        }

        // Maps a key code to its bit in the key-state mask; diagonals combine two directions.
        private int keyToMask(int keyCode) {
            switch (keyCode) {
                // Masks: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 key 0, 64 star, 128 pound, and
                // 256 and 512 for the two soft-key codes. Released diagonals clear both of their
                // bits.
                case KEY_STAR: return 1 << 6;
                case KEY_POUND: return 1 << 7;
                case KEY_NUM0: return 1 << 5;
                case KEY_NUM2: return 1 << 0;
                case KEY_NUM4: return 1 << 2;
                case KEY_NUM8: return 1 << 1;
                case KEY_NUM6: return 1 << 3;
                case KEY_NUM5: return 1 << 4;
                case KEY_NUM1: return (1 << 0) | (1 << 2);
                case KEY_NUM3: return (1 << 0) | (1 << 3);
                case KEY_NUM7: return (1 << 1) | (1 << 2);
                case KEY_NUM9: return (1 << 1) | (1 << 3);
                case -6: return 1 << 8;
                case -7: return 1 << 9;
            }
            // Keys not matched above fall back to the device's game actions. Unknown keys map to
            // 0, so they change nothing.
            switch (getGameAction(keyCode)) {
                case UP: return 1 << 0;
                case DOWN: return 1 << 1;
                case LEFT: return 1 << 2;
                case RIGHT: return 1 << 3;
                case FIRE: return 1 << 4;
                default: return 0;
            }
        }

        // Reads a resource whose first two bytes hold the length of the data that follows.
        public byte[] readResource(String path) {
            try {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
                // The first two bytes are a big-endian unsigned length, so one resource holds at
                // most 65535 bytes; for example, header bytes 0x01 0x2C give 300. A missing
                // resource or any read failure returns null.
                byte[] data = new byte[((stream.readByte() & 0xFF) << 8) + (stream.readByte() & 0xFF)];
                stream.read(data);
                stream.close();
                return data;
            } catch (Exception e) {
                return null;
            }
        }

        public byte[] loadCompressed(String path) {
            resourceData = null;
            resourceData = readResource(path);
            dataPos = 0;
            return readBytes();
        }

        public byte[] readBytes() {
            // The layout is a two-byte big-endian length followed by that many bytes. dataPos
            // moves past the block, so the next read* call continues right after it. Callers must
            // read the blocks in the same order they are stored in the file.
            byte[] data = new byte[((resourceData[dataPos++] & 0xFF) << 8) + (resourceData[dataPos++] & 0xFF)];
            for (int i = 0; i < data.length; i++) {
                data[i] = resourceData[dataPos++];
            }
            return data;
        }

        public byte[][] readByteArrays() {
            // One count byte (0 to 255) comes first. Each entry then has a one-byte length and its
            // bytes. A zero length leaves that entry null rather than an empty array.
            byte[][] arrays = new byte[resourceData[dataPos++] & 0xFF][];
            for (int i = 0; i < arrays.length; i++) {
                int length = resourceData[dataPos++] & 0xFF;
                if (length != 0) {
                    arrays[i] = new byte[length];
                    for (int j = 0; j < arrays[i].length; j++) {
                        arrays[i][j] = resourceData[dataPos++];
                    }
                }
            }
            return arrays;
        }

        public boolean loadHighScore() {
            try {
                RecordStore store = RecordStore.openRecordStore("contra1", true);
                if (store.getNumRecords() == 0) {
                    hiScore = 20000;
                    store.addRecord(new byte[]{1, 0, 0, 78, 32}, 0, 5);
                    store.closeRecordStore();
                    store = null;
                    return true;
                }
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                store = null;
                // The record layout is: byte 0 is the music flag (1 means on), and bytes 1 to 4
                // hold the high score as a big-endian int. The default record decodes to 78 * 256
                // + 32 = 20000, which matches the value set above.
                hiScore = ((data[1] & 0xFF) << 24) + ((data[2] & 0xFF) << 16) + ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
                return data[0] == 1;
            } catch (Exception e) {
                // Any store failure turns music on and leaves hiScore unchanged.
                return true;
            }
        }

        public void saveHighScore() {
            try {
                // The store is opened without creating it, so if it does not exist yet the
                // exception is swallowed and nothing is written. loadHighScore, which runs in the
                // first loading step, creates it.
                RecordStore store = RecordStore.openRecordStore("contra1", false);
                byte[] data = new byte[5];
                // data[0] stays 0 when music is off.
                if (musicEnabled) data[0] = 1;
                data[1] = (byte) ((hiScore >> 24) & 0xFF);
                data[2] = (byte) ((hiScore >> 16) & 0xFF);
                data[3] = (byte) ((hiScore >> 8) & 0xFF);
                data[4] = (byte) (hiScore & 0xFF);
                // The music flag is saved along with the score, so the options screen calls this
                // too.
                store.setRecord(1, data, 0, 5);
                store.closeRecordStore();
                store = null;
            } catch (Exception e) {}
        }

        public void releaseImages() {
            tileSheet = null;
            playerImage = null;
            backgroundImage2 = null;
            effectSheet = null;
            auxImage = null;
            bossImage = null;
            digitImage = null;
        }

        // Linear congruential generator.
        public int nextRandom(int value) {
            // Bits 16 to 30 of the seed give a value in 0 to 32767, so the result is never
            // negative and falls in 0 to value - 1. value must be positive, because a zero value
            // throws ArithmeticException.
            randomSeed = randomSeed * 214013L + 2531011L;
            return (int) ((randomSeed >> 16) & 32767L) % value;
        }

        public int sineValue(int angle) {
            // Angles run from 0 to 23 in steps of 15 degrees. angleTable[0..6] holds one quarter
            // of the cosine curve, from its largest value at index 0 down to index 6. Here, angle
            // 0 reads angleTable[6] and angle 18 returns -angleTable[0].
            if (angle < 6) return angleTable[6 - angle];
            if (angle < 12) return angleTable[angle - 6];
            if (angle < 18) return -angleTable[18 - angle];
            return -angleTable[angle - 18];
        }

        public int cosineValue(int angle) {
            // Angles must stay in 0 to 23; at 24 or more the last branch produces an index outside
            // the table. For example, angle 3 returns angleTable[3], the same value sineValue
            // gives for angle 3.
            if (angle < 6) return angleTable[angle];
            if (angle < 12) return -angleTable[12 - angle];
            if (angle < 18) return -angleTable[angle - 12];
            return angleTable[24 - angle];
        }

        public int absValue(int value) { return value > 0 ? value : -value; }

        public void showMessage(String left, String right) {}

        public void drawNumber(Graphics g, int value, int x, int y, boolean padding) {
            int count = padding ? 7 : 0;
            // Digits are drawn from right to left, and x is the right edge of the number. Digit d
            // sits at d * 8 in the digit strip. The do-while always draws at least one digit, so 0
            // shows as "0". With padding, at least 7 digits are drawn, so 42 appears as 0000042.
            do {
                g.setClip(x + offsetX - 8, y + offsetY, 8, 8);
                g.drawImage(digitImage2, x + offsetX - 8 - value % 10 * 8, y + offsetY, 0);
                x -= 8;
                value /= 10;
                count--;
                if (count == 0) padding = false;
            } while (value != 0 || padding);
        }

        public void drawLives(Graphics g) {
            // At most 4 icons are shown, however large lives is.
            for (int i = 0; i < 4 && lives > i; i++) {
                g.setClip(15 + offsetX + i * 9, 11 + offsetY, 6, 12);
                g.drawImage(lifeIcon, offsetX + i * 9 - 57, offsetY - 1, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        public void drawImagePart(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor) {
            g.setClip(dstX, dstY, width, height);
            // Drawing is always mirrored horizontally. The x offset places source columns srcX to
            // srcX + width of the flipped image inside the clip at dstX. For example, with a
            // 100-wide image, srcX 10 and width 20, the image is drawn at dstX - 70.
            directGraphics.drawImage(image, dstX - (image.getWidth() - srcX - width), dstY - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
        }

        public boolean rectIntersects(int aLeft, int aRight, int aTop, int aBottom, int bLeft, int bRight, int bTop, int bBottom) {
            // Edges are inclusive, so rectangles that only touch count as intersecting.
            return aLeft <= bRight && aRight >= bLeft && aTop <= bBottom && aBottom >= bTop;
        }

        public void loadMenuStage() {
            if (frameCounter == 1) {
                try { screenImage = Image.createImage("/move"); } catch (Exception e) {}
            }
            if (frameCounter == 15) setState(-1);
            frameCounter++;
        }

        public void loadSpecialStage() {
            if (frameCounter == 1) {
                try { screenImage = Image.createImage("/sp"); } catch (Exception e) {}
            }
            if (frameCounter == 15) setState(0);
            frameCounter++;
        }

        public void loadStage() {
            try {
                // Loading is spread across calls, one slice per frame, while l0 to l3 show
                // progress. The blocks of each file must be read right after its loadCompressed,
                // in file order.
                switch (frameCounter) {
                    case 1: musicEnabled = loadHighScore(); screenImage = Image.createImage("/l0"); break;
                    case 2:
                        lifeIcon = Image.createImage("/ef");
                        effectData = loadCompressed("eff");
                        deathFrames = readByteArrays();
                        effectFramesA = readByteArrays();
                        break;
                    case 3:
                        bulletImage = Image.createImage("/bu");
                        bulletData = loadCompressed("eb");
                        bulletFramesA = readByteArrays();
                        bulletFramesB = readByteArrays();
                        break;
                    case 4: screenImage = null; screenImage = Image.createImage("/l1"); break;
                    case 6:
                        enemyData = loadCompressed("e");
                        enemyFramesA = readByteArrays();
                        enemyFramesB = readByteArrays();
                        // This replaces resourceData, so hitBoxes and bulletFramesC come from "i"
                        // and not from "e".
                        frameOffsets = loadCompressed("i");
                        hitBoxes = readBytes();
                        bulletFramesC = readByteArrays();
                        break;
                    case 8: screenImage = null; screenImage = Image.createImage("/l2"); break;
                    case 12: screenImage = null; screenImage = Image.createImage("/l3"); break;
                }
                // If a step throws, this increment is skipped and the same step runs again on the
                // next call.
                frameCounter++;
                // State 1 is entered after 20 calls, even though the last loading step is 12.
                if (frameCounter >= 20) { screenImage = null; setState(1); }
            } catch (Exception e) {}
            System.gc();
        }

        public void drawLogo(Graphics g) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(screenImage, screenWidth / 2, screenHeight / 2, 1 | 2);
        }

        public void resetMenu() { facing = 0; showMessage(null, null); }

        public void updateHelp() {
            if ((bulletCount & 4) != 0) facing = 0;
            else if ((bulletCount & 8) != 0) facing = 1;
            if ((bulletCount & 16) != 0) { gameState = 1; showMessage("确定", null); bulletCount = 0; }
        }

        public void drawHelp(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(helpImages[facing], screenWidth / 2, screenHeight / 2, 1 | 2);
        }

        public void resetOptions() { facing = 0; showMessage(null, null); }

        public void updateOptions() {
            if ((bulletCount & 1) != 0) { bulletCount = 0; facing = 0; }
            else if ((bulletCount & 2) != 0) { bulletCount = 0; facing = 1; }
            else if ((bulletCount & 16) != 0) {
                bulletCount = 0;
                // Index 0 toggles music. Index 1 confirms, saves the flag with the score and
                // returns to state 1.
                if (facing == 0) musicEnabled = !musicEnabled;
                else { showMessage("确定", null); gameState = 1; saveHighScore(); }
            }
        }

        public void drawOptions(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(72 + offsetX, 50 + offsetY, 32, 13);
            g.drawImage(backdrop, offsetX + 72 - 32, 50 + offsetY, 0);
            g.setClip(50 + offsetX, 80 + offsetY, 32, 13);
            g.drawImage(backdrop, offsetX + 50 - 128, 80 + offsetY, 0);
            g.setClip(115 + offsetX, 80 + offsetY, 16, 13);
            // When music is off, the indicator is taken from a different region of the backdrop
            // sheet.
            g.drawImage(backdrop, offsetX + 115 - (musicEnabled ? 0 : 160), 80 + offsetY - (musicEnabled ? 0 : 26), 0);
            g.setClip(50 + offsetX, 105 + offsetY, 32, 13);
            g.drawImage(backdrop, offsetX + 50, 105 + offsetY - 26, 0);
            g.setClip(35 + offsetX, 82 + facing * 25 + offsetY, 8, 8);
            g.drawImage(backdrop, offsetX + 35 - 160, 82 + facing * 25 + offsetY, 0);
        }

        public void initResources() {
            facing = 0;
            frameCount = 0;
            cheatStep = 0;
            resetState();
            showMessage("确定", null);
            try {
                backBuffer = Image.createImage("/t1");
                backdrop = Image.createImage("/f1");
                screenImage = Image.createImage("/t5");
                helpImages[0] = Image.createImage("/help1.png");
                helpImages[1] = Image.createImage("/help2.png");
            } catch (Exception e) {}
        }

        public void updateTitle() {
            try {
                if (frameCounter < 75) {
                    if (bulletCount != 0) { frameCounter = 75; bulletCount = 0; screenImage = Image.createImage("/t2"); }
                    else frameCounter++;
                    if (frameCounter == 62) screenImage = Image.createImage("/t4");
                    else if (frameCounter == 65) screenImage = Image.createImage("/t3");
                    else if (frameCounter == 69) screenImage = Image.createImage("/t2");
                } else if (frameCounter == 75) {
                    // Key sequence on the title menu that raises the starting lives.
                    if (fireCooldown == 8 && cheatStep == 0) { cheatStep++; frameCount = 15; fireCooldown = 0; }
                    else if (fireCooldown == 4 && cheatStep == 1) { cheatStep++; frameCount = 15; fireCooldown = 0; }
                    else if (fireCooldown == 2 && cheatStep == 2) { cheatStep++; frameCount = 15; fireCooldown = 0; }
                    else if (fireCooldown == 1 && cheatStep == 3) { cheatStep++; frameCount = 15; fireCooldown = 0; }
                    else if (fireCooldown == 64 && cheatStep == 4) { cheatStep++; frameCount = 15; fireCooldown = 0; }
                    else if (fireCooldown == 128 && cheatStep == 5) { cheatStep++; frameCount = 15; fireCooldown = 0; }
                    else if (cheatStep == 6 || fireCooldown == 0 && frameCount != 0) {}
                    else cheatStep = 0;

                    if (frameCount > 0) frameCount--;

                    if ((bulletCount & 1) != 0) { bulletCount = 0; facing--; if (facing < 0) facing = 0; }
                    else if ((bulletCount & 2) != 0) { bulletCount = 0; facing++; if (facing > 3) facing = 3; }
                    else if ((bulletCount & 16) != 0 || (bulletCount & 256) != 0) {
                        bulletCount = 0;
                        if (facing == 3) { exiting = true; ended = true; gameThread = null; destroyApp(false); notifyDestroyed(); }
                        else if (facing == 0) { frameCounter++; if (cheatStep == 6) lives = 29; cheatStep = 1; }
                        else setState(4 - facing);
                    }
                } else {
                    frameCounter++;
                    if (frameCounter > 140) setState(4);
                }
            } catch (Exception e) {}
        }

        public void drawTitle(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (frameCounter < 60) {
                // The logo scrolls up by 9/4 pixel per frame. It starts at y = 180 on frame 0 and
                // reaches 48 on frame 59, and from frame 60 it is drawn fixed at 45.
                g.setClip(15 + offsetX, 180 - frameCounter * 9 / 4 + offsetY, 145, 27);
                g.drawImage(backBuffer, offsetX + 15, 180 - frameCounter * 9 / 4 + offsetY, 0);
            } else {
                g.drawImage(screenImage, offsetX + 15 + 82, 22 + offsetY, 0);
                g.setClip(15 + offsetX, 45 + offsetY, 145, 27);
                g.drawImage(backBuffer, offsetX + 15, 45 + offsetY, 0);
                if (frameCounter >= 75) {
                    for (int i = 0; i < 4; i++) {
                        // After start is chosen (frameCounter above 75), the first item blinks on
                        // a 4-frame cycle.
                        if (frameCounter <= 75 || frameCounter % 8 >= 4 || i != 0) {
                            g.setClip(72 + offsetX, 85 + i * 17 + offsetY, 32, 13);
                            g.drawImage(backdrop, offsetX + 72 - i * 32, 85 + i * 17 + offsetY, 0);
                        }
                    }
                    g.setClip(56 + offsetX, 87 + facing * 17 + offsetY, 8, 8);
                    g.drawImage(backdrop, offsetX + 56 - 160, 87 + facing * 17 + offsetY, 0);
                    g.setClip(15 + offsetX, 160 + offsetY, 145, 13);
                    g.drawImage(backBuffer, offsetX + 15, 160 - 28 + offsetY, 0);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 180 + offsetY, screenWidth, offsetY);
            g.setClip(2 + offsetX, 180 + offsetY, 32, 13);
            g.drawImage(backdrop, offsetX + 2 - 96, 180 - 13 + offsetY, 0);
        }

        public void initGame() {
            frameCounter = 1;
            bossStage++;
            showMessage(null, null);
            try {
                backdrop = Image.createImage("/f1");
                digitImage2 = Image.createImage("/f2");
            } catch (Exception e) {}
        }

        public void loadLevel2() {
            try {
                // initGame sets frameCounter to 1, so calls 1 to 18 only show the stage screen.
                // All loading happens on call 19, and call 20 enters state 5.
                if (frameCounter == 19) {
                    // Menu images are dropped and collected before the stage images are created,
                    // to keep peak memory lower.
                    backBuffer = null;
                    screenImage = null;
                    helpImages[0] = null;
                    helpImages[1] = null;
                    digitImage2 = null;
                    musicName = null;
                    releaseImages();
                    System.gc();
                    loadLevel();
                    enemyTable = loadShortTable();
                    bossFight = false;
                    active = false;
                    blockedRight = false;
                    blockedLeft = false;
                    autoScroll = true;
                    autoScroll2 = false;
                    burstCount = 0;
                    bigEnemyCount = 0;
                    timer = 40;
                    frameCount = 0;
                    bulletCount = 0;
                    // Resource names follow bossStage, which initGame increments before each
                    // stage, so stage 1 uses /m1, /s1, /s1e and b1.
                    tileSheet = Image.createImage("/m" + bossStage);
                    backgroundImage2 = Image.createImage("/s" + bossStage);

                    switch (bossStage) {
                        case 1:
                            lives2 = 1; exitReached = false; bossArea = false; animIndex = 10; playerX = 120; playerY = 380; frame = 2; baseY = 720;
                            digitImage = Image.createImage("/me"); bossActive = true; dead = true; redrawTiles(0, 16); break;
                        case 2:
                            bossArea = true; animIndex = 15; bossActive = false; frame = 2; playerX = 160; playerY = 2952; baseY = 2976; redrawTiles(0, 171); break;
                        case 3:
                            bossArea = false; animIndex = 8; flagT = true; bossActive = false; bossIndex = 0; moveDir = 0; playerX = 72; playerY = 120; frame = 0; baseY = 240; redrawTiles(0, 0); break;
                        case 4:
                            bossArea = false; blockedLeft = true; animIndex = 8; flagT = true; bossActive = false; playerX = 72; playerY = 2776; frame = 0; baseY = 2896; redrawTiles(0, 166); break;
                    }
                    if (bossArea) { playerImage = Image.createImage("/p_"); effectSheet = null; }
                    else { playerImage = Image.createImage("/pl"); effectSheet = Image.createImage("/en"); }
                    auxImage = Image.createImage("/s" + bossStage + "e");
                    playerFrames = loadCompressed("p");
                    animFrames = readByteArrays();
                    animFrames2 = readByteArrays();
                    bossData = loadCompressed("b" + bossStage);
                    bossFrames = readByteArrays();
                    // Only odd stages have an "ex" backdrop file.
                    if (bossStage % 2 == 1) { backdropFrames = loadCompressed("ex" + bossStage); backdropLayouts = readByteArrays(); }
                    else { backdropFrames = null; backdropLayouts = null; }
                    resourceData = null;
                    System.gc();
                    // Only the first field of each record is cleared: 60 entity records of 10
                    // bytes and 15 bullet records of 5 shorts.
                    for (int i = 0; i < 60; i++) entities[i * 10] = 0;
                    for (int i = 0; i < 15; i++) bullets[i * 5] = 0;
                }
            } catch (Exception e) {}
            // These lines run even if the load above threw, so state 5 is still entered on call
            // 20.
            frameCounter++;
            if (frameCounter >= 20) setState(5);
        }

        public void drawLevelSelect(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(38 + offsetX, 40 + offsetY, 32, 13);
            g.drawImage(backdrop, offsetX + 38 - 32, 40 + offsetY - 13, 0);
            drawNumber(g, score, 150, 43, true);
            g.setClip(40 + offsetX, 60 + offsetY, 6, 12);
            g.drawImage(lifeIcon, offsetX + 40 - 72, 60 + offsetY - 12, 0);
            g.setClip(56 + offsetX, 65 + offsetY, 8, 8);
            g.drawImage(digitImage2, offsetX + 56 - 80, 65 + offsetY, 0);
            drawNumber(g, lives + 1, 88, 65, false);
            g.setClip(38 + offsetX, 80 + offsetY, 48, 13);
            g.drawImage(backdrop, offsetX + 38, 80 + offsetY - 13, 0);
            drawNumber(g, hiScore, 150, 83, true);
            g.setClip(56 + offsetX, 120 + offsetY, 16, 13);
            g.drawImage(backdrop, offsetX + 56 - 64, 120 + offsetY - 13, 0);
            g.setClip(80 + offsetX, 120 + offsetY, 16, 13);
            g.drawImage(backdrop, offsetX + 80 - (1 + bossStage) * 16, 120 + offsetY - 26, 0);
            g.setClip(104 + offsetX, 120 + offsetY, 16, 13);
            g.drawImage(backdrop, offsetX + 104 - 160, 120 + offsetY - 26, 0);
        }

        public void resetLevel() {
            releaseImages();
            frameCount = 0;
            showMessage(null, null);
            saveHighScore();
            try {
                backdrop = Image.createImage("/f1");
                digitImage2 = Image.createImage("/f2");
            } catch (Exception e) {}
            playMusic(1, "over");
        }

        public void tickPause() {
            frameCount++;
            // Fire is ignored for the first 50 frames of this screen.
            if ((bulletCount & 16) != 0 && frameCount >= 50) {
                bulletCount = 0;
                setState(1);
            }
        }

        public void drawPause(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(38 + offsetX, 40 + offsetY, 32, 13);
            g.drawImage(backdrop, offsetX + 38 - 32, 40 + offsetY - 13, 0);
            drawNumber(g, score, 150, 43, true);
            g.setClip(38 + offsetX, 80 + offsetY, 48, 13);
            g.drawImage(backdrop, offsetX + 38, 80 + offsetY - 13, 0);
            drawNumber(g, hiScore, 150, 83, true);
            g.setClip(56 + offsetX, 100 + offsetY, 64, 13);
            g.drawImage(backdrop, offsetX + 56 - 96, 100 + offsetY - 26, 0);
            // The prompt blinks: it is shown for 5 frames and hidden for 5.
            if (frameCount % 10 < 5) {
                g.setClip(40 + offsetX, 130 + offsetY, 96, 13);
                g.drawImage(backdrop, offsetX + 40 - 80, 130 + offsetY - 13, 0);
            }
        }

        public void updatePause() {
            if ((bulletCount & 1) != 0) facing = 0;
            else if ((bulletCount & 2) != 0) facing = 1;
            else if ((bulletCount & 16) != 0 || (bulletCount & 256) != 0) {
                if (facing == 0) { bulletCount = 0; setState(5); }
                else { releaseImages(); bulletCount = 0; saveHighScore(); setState(1); }
            } else if ((bulletCount & 512) != 0) {
                bulletCount = 0;
                setState(5);
            }
            if (paused) {
                paused = false;
                // musicName is restored after playMusic, so it keeps the name it had before the
                // pause tune was started.
                String saved = musicName;
                playMusic(1, "pause");
                musicName = saved;
            }
        }

        public void showHelpScreen() { facing = 0; showMessage("确定", "返回"); }

    }
}
