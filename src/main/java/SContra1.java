import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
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
        int keyState;
        int releasedKey;
        Image tileBuffer;
        Graphics bufferGraphics;
        Graphics drawGraphics;
        public DirectGraphics directGraphics;
        Image tileSheet;
        Image effectImage;
        Image playerImage;
        Image stageImage;
        Image enemyImage;
        Image bulletImage;
        Image auxImage;
        Image bossImage;
        Image titleImage;
        Image textImage;
        Image digitImage;
        Image screenImage;
        Image helpImages[] = new Image[2];
        boolean musicEnabled;
        boolean paused;
        byte gameState;
        boolean stateChanged;
        boolean introPlaying;
        boolean active;
        boolean rightScrollBlocked;
        boolean upScrollBlocked;
        boolean autoScroll;
        boolean fireToggle;
        boolean mechaMode;
        boolean ended;
        int frameCounter;
        int frameCount;
        int dataPos;
        byte cursor;
        int cheatStep;
        byte stageNumber;
        int playerX;
        int playerY;
        boolean mirrored;
        byte animIndex;
        byte jumpTicks;
        byte frame;
        byte weapon;
        byte shotgunCount;
        byte missileCount;
        boolean rapidFire;
        boolean barrier;
        byte lives;
        int score;
        byte timer;
        short floorY;
        boolean controlledFall;
        boolean steppedDown;
        byte enemyCount;
        byte shakeX;
        byte shakeY;
        long randomSeed;
        int hiScore;
        boolean bossDefeated;
        byte[] resourceData;
        byte[] tileMap;
        byte[] collisionMap;
        byte[] bufferTiles;
        Image altTileImage;
        int mapWidth;
        int mapHeight;
        int cameraX;
        int cameraY;
        int baseY;
        short[] bullets;
        byte[] entities;
        short[] eventTable;
        byte nextEvent;
        byte oneShotCount;
        /**
         * Cosines of 0 to 90 degrees in 15 degree steps, scaled by 1000.
         */
        short angleTable[] = { 1000, 966, 866, 707, 500, 259, 0 };
        byte[] backdropFrames;
        byte[][] backdropLayouts;
        byte[] playerFrames;
        byte[][] playerParts;
        byte[][] playerSequences;
        byte[] frameOffsets;
        byte[] hitBoxes;
        byte[] effectData;
        byte[][] deathFrames;
        byte[][] effectParts;
        byte[] enemyData;
        byte[][] enemyParts;
        byte[][] enemySequences;
        byte[] bossData;
        byte[][] bossFrames;
        byte[] bulletData;
        byte[][] bulletParts;
        byte[][] bulletSequences;
        byte[][] actorData;
        public Player music;
        String musicName;

        public void keyPressed(int keyCode) { keyState |= keyToMask(keyCode); }

        public void keyReleased(int keyCode) {
            int mask = keyToMask(keyCode);
            // releasedKey holds the mask of the most recently released key. updateTitle reads it
            // to follow the title key sequence and resets it to 0 once a step is accepted.
            releasedKey = mask;
            keyState &= ~mask;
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
                stream.readFully(data);
                stream.close();
                return data;
            } catch (Exception e) {
                return null;
            }
        }

        public byte[] loadResource(String path) {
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
            stageImage = null;
            enemyImage = null;
            auxImage = null;
            bossImage = null;
            altTileImage = null;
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
                g.drawImage(digitImage, x + offsetX - 8 - value % 10 * 8, y + offsetY, 0);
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
                g.drawImage(effectImage, offsetX + i * 9 - 57, offsetY - 1, 0);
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

        public void updateFirstLogo() {
            if (frameCounter == 1) {
                try { screenImage = Image.createImage("/move"); } catch (Exception e) {}
            }
            if (frameCounter == 15) setState(-1);
            frameCounter++;
        }

        public void updateSecondLogo() {
            if (frameCounter == 1) {
                try { screenImage = Image.createImage("/sp"); } catch (Exception e) {}
            }
            if (frameCounter == 15) setState(0);
            frameCounter++;
        }

        public void updateLoading() {
            try {
                // Loading is spread across calls, one slice per frame, while l0 to l3 show
                // progress. The blocks of each file must be read right after its loadResource,
                // in file order.
                switch (frameCounter) {
                    case 1: musicEnabled = loadHighScore(); screenImage = Image.createImage("/l0"); break;
                    case 2:
                        effectImage = Image.createImage("/ef");
                        effectData = loadResource("eff");
                        deathFrames = readByteArrays();
                        effectParts = readByteArrays();
                        break;
                    case 3:
                        bulletImage = Image.createImage("/bu");
                        bulletData = loadResource("eb");
                        bulletParts = readByteArrays();
                        bulletSequences = readByteArrays();
                        break;
                    case 4: screenImage = null; screenImage = Image.createImage("/l1"); break;
                    case 6:
                        enemyData = loadResource("e");
                        enemyParts = readByteArrays();
                        enemySequences = readByteArrays();
                        // This replaces resourceData, so hitBoxes and actorData come from "i"
                        // and not from "e".
                        frameOffsets = loadResource("i");
                        hitBoxes = readBytes();
                        actorData = readByteArrays();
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
            g.drawImage(screenImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        public void initHelp() { cursor = 0; showMessage(null, null); }

        public void updateHelp() {
            if ((keyState & 4) != 0) cursor = 0;
            else if ((keyState & 8) != 0) cursor = 1;
            if ((keyState & 16) != 0) { gameState = 1; showMessage("确定", null); keyState = 0; }
        }

        public void drawHelp(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(helpImages[cursor], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        public void initOptions() { cursor = 0; showMessage(null, null); }

        public void updateOptions() {
            if ((keyState & 1) != 0) { keyState = 0; cursor = 0; }
            else if ((keyState & 2) != 0) { keyState = 0; cursor = 1; }
            else if ((keyState & 16) != 0) {
                keyState = 0;
                // Index 0 toggles music. Index 1 confirms, saves the flag with the score and
                // returns to state 1.
                if (cursor == 0) musicEnabled = !musicEnabled;
                else { showMessage("确定", null); gameState = 1; saveHighScore(); }
            }
        }

        public void drawOptions(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(72 + offsetX, 50 + offsetY, 32, 13);
            g.drawImage(textImage, offsetX + 72 - 32, 50 + offsetY, 0);
            g.setClip(50 + offsetX, 80 + offsetY, 32, 13);
            g.drawImage(textImage, offsetX + 50 - 128, 80 + offsetY, 0);
            g.setClip(115 + offsetX, 80 + offsetY, 16, 13);
            // When music is off, the indicator is taken from a different region of the text
            // sheet.
            g.drawImage(textImage, offsetX + 115 - (musicEnabled ? 0 : 160), 80 + offsetY - (musicEnabled ? 0 : 26), 0);
            g.setClip(50 + offsetX, 105 + offsetY, 32, 13);
            g.drawImage(textImage, offsetX + 50, 105 + offsetY - 26, 0);
            g.setClip(35 + offsetX, 82 + cursor * 25 + offsetY, 8, 8);
            g.drawImage(textImage, offsetX + 35 - 160, 82 + cursor * 25 + offsetY, 0);
        }

        public void initTitle() {
            cursor = 0;
            frameCount = 0;
            cheatStep = 0;
            resetGame();
            showMessage("确定", null);
            try {
                titleImage = Image.createImage("/t1");
                textImage = Image.createImage("/f1");
                screenImage = Image.createImage("/t5");
                helpImages[0] = Image.createImage("/help1.png");
                helpImages[1] = Image.createImage("/help2.png");
            } catch (Exception e) {}
        }

        public void updateTitle() {
            try {
                if (frameCounter < 75) {
                    if (keyState != 0) { frameCounter = 75; keyState = 0; screenImage = Image.createImage("/t2"); }
                    else frameCounter++;
                    if (frameCounter == 62) screenImage = Image.createImage("/t4");
                    else if (frameCounter == 65) screenImage = Image.createImage("/t3");
                    else if (frameCounter == 69) screenImage = Image.createImage("/t2");
                } else if (frameCounter == 75) {
                    // Key sequence on the title menu that raises the starting lives.
                    if (releasedKey == 8 && cheatStep == 0) { cheatStep++; frameCount = 15; releasedKey = 0; }
                    else if (releasedKey == 4 && cheatStep == 1) { cheatStep++; frameCount = 15; releasedKey = 0; }
                    else if (releasedKey == 2 && cheatStep == 2) { cheatStep++; frameCount = 15; releasedKey = 0; }
                    else if (releasedKey == 1 && cheatStep == 3) { cheatStep++; frameCount = 15; releasedKey = 0; }
                    else if (releasedKey == 64 && cheatStep == 4) { cheatStep++; frameCount = 15; releasedKey = 0; }
                    else if (releasedKey == 128 && cheatStep == 5) { cheatStep++; frameCount = 15; releasedKey = 0; }
                    else if (cheatStep == 6 || releasedKey == 0 && frameCount != 0) {}
                    else cheatStep = 0;

                    if (frameCount > 0) frameCount--;

                    if ((keyState & 1) != 0) { keyState = 0; cursor--; if (cursor < 0) cursor = 0; }
                    else if ((keyState & 2) != 0) { keyState = 0; cursor++; if (cursor > 3) cursor = 3; }
                    else if ((keyState & 16) != 0 || (keyState & 256) != 0) {
                        keyState = 0;
                        if (cursor == 3) { stateChanged = true; ended = true; gameThread = null; destroyApp(false); notifyDestroyed(); }
                        else if (cursor == 0) { frameCounter++; if (cheatStep == 6) lives = 29; cheatStep = 1; }
                        else setState(4 - cursor);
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
                g.drawImage(titleImage, offsetX + 15, 180 - frameCounter * 9 / 4 + offsetY, 0);
            } else {
                g.drawImage(screenImage, offsetX + 15 + 82, 22 + offsetY, 0);
                g.setClip(15 + offsetX, 45 + offsetY, 145, 27);
                g.drawImage(titleImage, offsetX + 15, 45 + offsetY, 0);
                if (frameCounter >= 75) {
                    for (int i = 0; i < 4; i++) {
                        // After start is chosen (frameCounter above 75), the first item blinks on
                        // a 4-frame cycle.
                        if (frameCounter <= 75 || frameCounter % 8 >= 4 || i != 0) {
                            g.setClip(72 + offsetX, 85 + i * 17 + offsetY, 32, 13);
                            g.drawImage(textImage, offsetX + 72 - i * 32, 85 + i * 17 + offsetY, 0);
                        }
                    }
                    g.setClip(56 + offsetX, 87 + cursor * 17 + offsetY, 8, 8);
                    g.drawImage(textImage, offsetX + 56 - 160, 87 + cursor * 17 + offsetY, 0);
                    g.setClip(15 + offsetX, 160 + offsetY, 145, 13);
                    g.drawImage(titleImage, offsetX + 15, 160 - 28 + offsetY, 0);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 180 + offsetY, screenWidth, offsetY);
            g.setClip(2 + offsetX, 180 + offsetY, 32, 13);
            g.drawImage(textImage, offsetX + 2 - 96, 180 - 13 + offsetY, 0);
        }

        public void initStageScreen() {
            frameCounter = 1;
            stageNumber++;
            showMessage(null, null);
            try {
                textImage = Image.createImage("/f1");
                digitImage = Image.createImage("/f2");
            } catch (Exception e) {}
        }

        public void updateStageScreen() {
            try {
                // initStageScreen sets frameCounter to 1, so calls 1 to 18 only show the stage screen.
                // All loading happens on call 19, and call 20 enters state 5.
                if (frameCounter == 19) {
                    // Menu images are dropped and collected before the stage images are created,
                    // to keep peak memory lower.
                    titleImage = null;
                    screenImage = null;
                    helpImages[0] = null;
                    helpImages[1] = null;
                    digitImage = null;
                    musicName = null;
                    releaseImages();
                    System.gc();
                    loadLevel();
                    eventTable = loadEvents();
                    bossDefeated = false;
                    active = false;
                    rightScrollBlocked = false;
                    upScrollBlocked = false;
                    autoScroll = true;
                    barrier = false;
                    shotgunCount = 0;
                    missileCount = 0;
                    timer = 40;
                    frameCount = 0;
                    keyState = 0;
                    // Resource names follow stageNumber, which initStageScreen increments before each
                    // stage, so stage 1 uses /m1, /s1, /s1e and b1.
                    tileSheet = Image.createImage("/m" + stageNumber);
                    stageImage = Image.createImage("/s" + stageNumber);

                    switch (stageNumber) {
                        case 1:
                            weapon = 1; rapidFire = false; mechaMode = false; animIndex = 10; playerX = 120; playerY = 380; frame = 2; baseY = 720;
                            altTileImage = Image.createImage("/me"); mirrored = true; introPlaying = true; redrawTiles(0, 16); break;
                        case 2:
                            mechaMode = true; animIndex = 15; mirrored = false; frame = 2; playerX = 160; playerY = 2952; baseY = 2976; redrawTiles(0, 171); break;
                        case 3:
                            mechaMode = false; animIndex = 8; controlledFall = true; mirrored = false; shakeY = 0; shakeX = 0; playerX = 72; playerY = 120; frame = 0; baseY = 240; redrawTiles(0, 0); break;
                        case 4:
                            mechaMode = false; upScrollBlocked = true; animIndex = 8; controlledFall = true; mirrored = false; playerX = 72; playerY = 2776; frame = 0; baseY = 2896; redrawTiles(0, 166); break;
                    }
                    if (mechaMode) { playerImage = Image.createImage("/p_"); enemyImage = null; }
                    else { playerImage = Image.createImage("/pl"); enemyImage = Image.createImage("/en"); }
                    auxImage = Image.createImage("/s" + stageNumber + "e");
                    playerFrames = loadResource("p");
                    playerParts = readByteArrays();
                    playerSequences = readByteArrays();
                    bossData = loadResource("b" + stageNumber);
                    bossFrames = readByteArrays();
                    // Only odd stages have an "ex" backdrop file.
                    if (stageNumber % 2 == 1) { backdropFrames = loadResource("ex" + stageNumber); backdropLayouts = readByteArrays(); }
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

        public void drawStageScreen(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(38 + offsetX, 40 + offsetY, 32, 13);
            g.drawImage(textImage, offsetX + 38 - 32, 40 + offsetY - 13, 0);
            drawNumber(g, score, 150, 43, true);
            g.setClip(40 + offsetX, 60 + offsetY, 6, 12);
            g.drawImage(effectImage, offsetX + 40 - 72, 60 + offsetY - 12, 0);
            g.setClip(56 + offsetX, 65 + offsetY, 8, 8);
            g.drawImage(digitImage, offsetX + 56 - 80, 65 + offsetY, 0);
            drawNumber(g, lives + 1, 88, 65, false);
            g.setClip(38 + offsetX, 80 + offsetY, 48, 13);
            g.drawImage(textImage, offsetX + 38, 80 + offsetY - 13, 0);
            drawNumber(g, hiScore, 150, 83, true);
            g.setClip(56 + offsetX, 120 + offsetY, 16, 13);
            g.drawImage(textImage, offsetX + 56 - 64, 120 + offsetY - 13, 0);
            g.setClip(80 + offsetX, 120 + offsetY, 16, 13);
            g.drawImage(textImage, offsetX + 80 - (1 + stageNumber) * 16, 120 + offsetY - 26, 0);
            g.setClip(104 + offsetX, 120 + offsetY, 16, 13);
            g.drawImage(textImage, offsetX + 104 - 160, 120 + offsetY - 26, 0);
        }

        public void initGameOver() {
            releaseImages();
            frameCount = 0;
            showMessage(null, null);
            saveHighScore();
            try {
                textImage = Image.createImage("/f1");
                digitImage = Image.createImage("/f2");
            } catch (Exception e) {}
            playMusic(1, "over");
        }

        public void updateGameOver() {
            frameCount++;
            // Fire is ignored for the first 50 frames of this screen.
            if ((keyState & 16) != 0 && frameCount >= 50) {
                keyState = 0;
                setState(1);
            }
        }

        public void drawGameOver(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(38 + offsetX, 40 + offsetY, 32, 13);
            g.drawImage(textImage, offsetX + 38 - 32, 40 + offsetY - 13, 0);
            drawNumber(g, score, 150, 43, true);
            g.setClip(38 + offsetX, 80 + offsetY, 48, 13);
            g.drawImage(textImage, offsetX + 38, 80 + offsetY - 13, 0);
            drawNumber(g, hiScore, 150, 83, true);
            g.setClip(56 + offsetX, 100 + offsetY, 64, 13);
            g.drawImage(textImage, offsetX + 56 - 96, 100 + offsetY - 26, 0);
            // The prompt blinks: it is shown for 5 frames and hidden for 5.
            if (frameCount % 10 < 5) {
                g.setClip(40 + offsetX, 130 + offsetY, 96, 13);
                g.drawImage(textImage, offsetX + 40 - 80, 130 + offsetY - 13, 0);
            }
        }

        public void updatePause() {
            if ((keyState & 1) != 0) cursor = 0;
            else if ((keyState & 2) != 0) cursor = 1;
            else if ((keyState & 16) != 0 || (keyState & 256) != 0) {
                if (cursor == 0) { keyState = 0; setState(5); }
                else { releaseImages(); keyState = 0; saveHighScore(); setState(1); }
            } else if ((keyState & 512) != 0) {
                keyState = 0;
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

        public void initPauseMenu() { cursor = 0; showMessage("确定", "返回"); }

        public void drawPauseMenu(Graphics g) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setClip(screenWidth / 2 - 32, screenHeight / 2 - 26, 32, 13);
            g.drawImage(textImage, screenWidth / 2 - 32 - 144, screenHeight / 2 - 26 - 13, 0);
            g.setClip(screenWidth / 2, screenHeight / 2 - 26, 32, 13);
            g.drawImage(textImage, screenWidth / 2 - 32 * 3, screenHeight / 2 - 26 - 13 * 2, 0);
            g.setClip(screenWidth / 2 - 32, screenHeight / 2, 32, 13);
            g.drawImage(textImage, screenWidth / 2 - 32, screenHeight / 2 - 26, 0);

            g.setClip(screenWidth / 2, screenHeight / 2, 16, 13);
            g.drawImage(textImage, screenWidth / 2 - 16 * 11, screenHeight / 2, 0);
            g.setClip(screenWidth / 2 + 16, screenHeight / 2, 16, 13);
            g.drawImage(textImage, screenWidth / 2 + 16 - 16 * 11, screenHeight / 2 - 13, 0);
            g.setClip(screenWidth / 2 + 32, screenHeight / 2, 16, 13);
            g.drawImage(textImage, screenWidth / 2 + 32 - 16 * 11, screenHeight / 2 - 26, 0);

            // 选中框:每个选项26
            g.setClip(screenWidth / 2 - 32 - 16, screenHeight / 2 - 24 + cursor * 26, 8, 8);
            g.drawImage(textImage, screenWidth / 2 - 32 - 16 - 16 * 10, screenHeight / 2 - 24 + cursor * 26, 0);

            g.setClip(offsetX + 2, offsetY + 180, 32, 13);
            g.drawImage(textImage, offsetX + 2 - 32 * 3, offsetY + 180 - 13 * 1, 0);
            g.setClip(offsetX + 180 - 32 - 2, offsetY + 180, 32, 13);
            g.drawImage(textImage, offsetX + 180 - 32 - 2, offsetY + 180 - 13 * 2, 0);
        }



        public void resetGame() {
            stageNumber = 0;
            weapon = 1;
            lives = 9;
            score = 0;
            frameCount = 0;
        }


        public void playMusic() {
            showMessage("菜单", null);

            if (musicEnabled) {
                if (musicName == null) {
                    // 菜单播放背景音乐
                    if (stageNumber < 3) {
                        playMusic(1, "bgm" + stageNumber);
                    } else {
                        playMusic(2, "bgm" + stageNumber);
                    }
                } else {
                    if (!bossDefeated) {
                        playMusic(2, musicName);
                    }
                }
            }
        }


        public void update() {
            // Bit 256 pauses: input is cleared so the key does not act again on resume.
            if ((keyState & 256) != 0) {
                paused = true;
                keyState = 0;
                setState(7);
                return;
            }
            if (musicEnabled) {
                if (!bossDefeated) {
                    // The level track is restarted whenever it has stopped.
                    if (music.getState() != Player.STARTED) {
                        playMusic(2, musicName);
                    }
                } else {
                    // 杀死boss就播放胜利
                    if (musicName.equals("boss" + stageNumber) || musicName.equals("boss2")) {
                        if (!active) {
                            playMusic(1, "win");
                        }
                    }
                }
            }

            // frameCount also drives the stage intro and background drawing, so it advances even
            // while the intro plays.
            frameCount++;
            if (introPlaying) {
                updateStageIntro();
            } else {
                if (bossDefeated && !active) {
                    updateAutoScroll();
                } else {
                    if (mechaMode) {
                        updateMovement();
                    } else {
                        updatePlayer();
                    }
                }
                updateBullets(true);
                updateBullets(false);
                spawnBullets(false, playerX, playerY);
                runEvents();
                updateActors();
            }
        }


        public void render(Graphics g) {
            // The play area is a 180x180 window at offsetX/offsetY, moved by shakeX/shakeY; the
            // translate is undone before the frame bars are drawn.
            drawGraphics.translate(offsetX + shakeX, offsetY + shakeY);

            if (stageNumber == 3 && cameraX == 5024 && active && entities[8] == 0) {
                drawGraphics.drawImage(tileBuffer, 0, 0, 0);
            } else {
                // The background scrolls at 3/4 of the camera and repeats every 256 world px; four
                // copies at -12 and +180 cover the 180px view at any offset.
                drawGraphics.drawImage(tileBuffer, -(cameraX % (16 * 16)) * 3 / 4 - 12, -(cameraY % (16 * 16))
                        * 3 / 4 - 12, 0);
                drawGraphics.drawImage(tileBuffer, -(cameraX % (16 * 16)) * 3 / 4 + 180, -(cameraY % (16 * 16))
                        * 3 / 4 - 12, 0);
                drawGraphics.drawImage(tileBuffer, -(cameraX % (16 * 16)) * 3 / 4 - 12,
                        -(cameraY % (16 * 16)) * 3 / 4 + 180, 0);
                drawGraphics.drawImage(tileBuffer, -(cameraX % (16 * 16)) * 3 / 4 + 180,
                        -(cameraY % (16 * 16)) * 3 / 4 + 180, 0);
            }

            if (introPlaying || (frameCount <= 100)) {
                drawStageIntro(g);
            }

            drawScene(g);
            drawBullets(g);
            drawPlayer(g);

            if (stageNumber == 3) {
                drawBlocks();
            }

            drawGraphics.translate(-offsetX - shakeX, -offsetY - shakeY);

            drawGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawLives(g);

            // Black bars hide anything drawn outside the 180x180 play area.
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, offsetY);
            g.fillRect(0, offsetY + 180, screenWidth, offsetY + 2);
            g.fillRect(0, 0, offsetX, screenHeight);
            g.fillRect(offsetX + 180, 0, offsetX, screenHeight);

            g.setClip(offsetX + 2, offsetY + 180, 16, 13);
            g.drawImage(textImage, offsetX + 2 - 16 * 11, offsetY + 180 - 13 * 1, 0);
            g.setClip(offsetX + 2 + 16, offsetY + 180, 16, 13);
            g.drawImage(textImage, offsetX + 2 + 16 - 16 * 11, offsetY + 180 - 13 * 2, 0);
        }


        public void updateStageIntro() {
            if (stageNumber == 1 && !active) {
                // Scripted stage 1 sequence driven by frameCount: tiles flip at 5/7, 12/14, 32/34,
                // 48/50, the player drops 8px per frame from 40 to 44, and control returns at 57.
                if (frameCount == 5 || frameCount == 12 || frameCount == 32 || frameCount == 48) {
                    drawTiles(false);
                } else if ((frameCount == 7) || frameCount == 14 || frameCount == 34 || frameCount == 50) {
                    drawTiles(true);
                }

                if (frameCount == 45) {
                    mirrored = false;
                    playerY += 4;
                    playerX = 112;
                } else if (frameCount >= (57)) {
                    introPlaying = false;
                    animIndex = 8;
                    playerX = 108;
                    frame = 0;
                } else if (frameCount > 39) {
                    playerY += 8;
                }
                if (frameCount > 45) {
                    mirrored = false;
                    playerX = 112;
                    if (playerY >= cameraY - 48) {
                        scroll(4);
                        scroll(4);
                    }
                }

                // The timer counts down only once the drop has started.
                if (frameCount >= 39 && timer != 0) {
                    timer--;
                }
            }
        }


        public void drawStageIntro(Graphics g) {
            if (stageNumber == 1 && !active) {
                int anchor = 0;
                int x = 0;
                int y = 0;

                for (int i = 0; i < backdropLayouts[0].length / 3; i++) {
                    byte item = backdropLayouts[0][i * 3];
                    x = ((38 - cameraX + 240) * 3) / 4 + backdropLayouts[0][i * 3 + 1];
                    y = ((310 - cameraY + 240) * 3) / 4 + (backdropLayouts[0][i * 3 + 2] & 0xff);

                    drawGraphics.setClip(x, y, backdropFrames[item * 4 + 2], backdropFrames[item * 4 + 3]);
                    drawGraphics.drawImage(auxImage, x - backdropFrames[item * 4 + 0], y - backdropFrames[item * 4 + 1], 0);
                }

                int index = frameCount % 3 + 1;
                x = ((38 - cameraX + 240) * 3) / 4 + backdropLayouts[index][1];
                y = ((310 - cameraY + 240) * 3) / 4 + backdropLayouts[index][2];
                byte item = backdropLayouts[index][0];
                drawGraphics.setClip(x, y, backdropFrames[item * 4 + 2], backdropFrames[item * 4 + 3]);
                drawGraphics.drawImage(auxImage, x - backdropFrames[item * 4 + 0], y - backdropFrames[item * 4 + 1], 0);

                drawGraphics.setClip(0, 0, 180, 180);

                // The aux image is released after frame 100; render only calls this during the intro or
                // at frame 100 or less.
                if (frameCount >= 100) {
                    auxImage = null;
                    System.gc();
                }
            }
        }


        public void loadLevel() {
            // 加载关卡地形，解析地图
            tileMap = readResource("/" + stageNumber + "m");
            byte[] data = readResource("/h" + stageNumber);

            // Header is two big-endian 16-bit values, width then height in tiles; the collision
            // bytes follow from offset 4. A height of 15 gives floorY (15+5)*16 = 320.
            mapWidth = ((data[0] & 0xff) << 8) + (data[1] & 0xff);
            mapHeight = ((data[2] & 0xff) << 8) + (data[3] & 0xff);
            floorY = (short) ((mapHeight + 5) * 16);

            collisionMap = new byte[data.length - 4];

            System.arraycopy(data, 4, collisionMap, 0, data.length - 4);
            data = null;
            System.gc();
        }


        public int getTile(int x, int y) {
            try {
                if ((x >> 4) >= mapWidth) {
                    return 0;
                }

                // Each map byte packs four 2-bit collision values, one per 8x8 quarter of a 16x16
                // tile; the shift is 6 - 2*(qx + 2*qy), so x=8,y=0 reads bits 5..4 and x=8,y=8
                // reads bits 1..0. Any index out of range, including negative y, is caught and
                // reads as 0 (empty).
                return (collisionMap[(x >> 4) + (y >> 4) * mapWidth] >> 6 - (((x & 0xf) >> 3) + (((y & 0xf) >> 3) << 1) << 1)) & 3;
            } catch (Exception e) {
            }
            return 0;
        }


        public int findOpenX(int y, int range) {
            // Scans the leftmost range px of the view in 4px steps; returns the first x above 0
            // whose tile is empty, or -1.
            for (int x = cameraX - range; x < cameraX; x += 4) {
                if (x > 0 && getTile(x, y) == 0) {
                    return x;
                }
            }
            return -1;
        }


        public int findSolidY(int x, int range) {
            // Scans the top range px of the view in 4px steps; returns the first y above 0 whose
            // tile is solid, or -1.
            for (int y = cameraY - range; y < cameraY; y += 4) {
                if (y > 0 && getTile(x, y) != 0) {
                    return y;
                }
            }
            return -1;
        }


        public void redrawTiles(int startX, int startY) {
            // The camera is set to the right/bottom edge of a 15-tile view whose top-left tile is
            // (startX, startY).
            cameraX = 240 + startX * 16;
            cameraY = 240 + startY * 16;

            bufferGraphics.setClip(0, 0, 16 * 12, 16 * 12);

            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, 16 * 12, 16 * 12);

            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 16; j++) {
                    int pos = (startY + j) * mapWidth + i + startX;
                    if (pos < 0 || pos >= tileMap.length || startY + j < 0) {
                        continue;
                    }

                    int tileIndex = tileMap[pos] & 0xff;
                    // The back buffer is a 16x16 ring of 12px cells, so tile column startX+i lands
                    // in cell (i + startX%16)%16; with startX=20, i=0 goes to cell 4. bufferTiles
                    // mirrors the buffer with index col + row*16.
                    int paletteIndex = (i + startX % 16) % 16 + (((j + startY % 16) % 16) << 4);
                    bufferTiles[paletteIndex] = (byte) tileIndex;

                    bufferGraphics.setClip(((i + startX % 16) % 16) * 12, ((j + startY % 16) % 16) * 12, 12, 12);
                    bufferGraphics.drawImage(tileSheet, ((i + startX % 16) % 16) * 12 - tileIndex % 16 * 12,
                            ((j + startY % 16) % 16) * 12 - tileIndex / 16 * 12, 0);
                }
            }
        }


        public boolean scroll(int direction) {
            // No scrolling while active is set; callers get false, as they also do when the
            // matching blocked flag is set.
            if (active) {
                return false;
            }

            int pos = 0;
            int tileIndex = 0;
            boolean scrolled = false;

            switch (direction) {
            case 2:
                if (rightScrollBlocked) {
                    return false;
                }
                cameraX += 4;
                if (cameraX > mapWidth * 16) {
                    cameraX = mapWidth * 16;
                }
                // Refill only when cameraX has just crossed into a new 16px column (step is 4, so
                // remainder 4 is hit once per column); that column is written into ring column
                // (cameraX%256)/16.
                if (cameraX % 16 == 4) {
                    scrolled = true;
                    for (int j = 0; j < 16; j++) {
                        pos = (j + (cameraY - 240) / 16) * mapWidth + cameraX / 16;
                        if (pos < 0 || pos >= tileMap.length) {
                            bufferGraphics.setClip((cameraX % (16 * 16) / 16) * 12, (((j + (cameraY + 16) % (16 * 16) / 16) % 16)) * 12, 12, 12);
                            bufferGraphics.fillRect((cameraX % (16 * 16) / 16) * 12, (((j + (cameraY + 16) % (16 * 16) / 16) % 16)) * 12, 12, 12);
                            bufferTiles[(cameraX % (16 * 16) / 16) + ((((j + (cameraY + 16) % (16 * 16) / 16) % 16)) << 4)] = 0;
                        } else {
                            tileIndex = tileMap[pos] & 0xff;
                            bufferTiles[cameraX % (16 * 16) / 16 + (((j + (cameraY - 240) % (16 * 16) / 16) % 16) << 4)] = (byte) tileIndex;
                            bufferGraphics.setClip(cameraX % (16 * 16) / 16 * 12, (((j + (cameraY - 240) % (16 * 16) / 16) % 16)) * 12, 12, 12);
                            bufferGraphics.drawImage(tileSheet, (cameraX % (16 * 16) / 16 - tileIndex % 16) * 12,
                                    (((j + (cameraY - 240) % (16 * 16) / 16) % 16) - tileIndex / 16) * 12, 0);
                        }
                    }
                }
                break;
            case 3:
                if (upScrollBlocked) {
                    return false;
                }
                cameraY -= 4;
                // In stage 3 vertical scrolling is allowed only at cameraX 5024, and baseY moves
                // with it so downward scrolling (case 4) stops at the new line.
                if ((stageNumber != 3 && cameraY < 240) || (stageNumber == 3 && cameraX != 5024)) {
                    cameraY = 240;
                } else {
                    baseY -= 4;
                }
                if (cameraY % 16 == 12) {
                    scrolled = true;
                    for (int j = 0; j < 16; j++) {
                        pos = j + (cameraX - 240) / 16 + (cameraY / 16 - 15) * mapWidth;
                        if (pos < 0 || pos >= tileMap.length) {
                            bufferGraphics.setClip(((j + (cameraX - 240) % (16 * 16) / 16) % 16) * 12, ((cameraY + 16) % (16 * 16) / 16) * 12, 12, 12);
                            bufferGraphics.fillRect(((j + (cameraX - 240) % (16 * 16) / 16) % 16) * 12, ((cameraY + 16) % (16 * 16) / 16) * 12, 12, 12);
                            bufferTiles[((j + (cameraX - 240) % (16 * 16) / 16) % 16) + (((cameraY + 16) % (16 * 16) / 16) << 4)] = 0;
                        } else {
                            tileIndex = tileMap[pos] & 0xff;
                            bufferTiles[((j + (cameraX - 240) % (16 * 16) / 16) % 16) + ((cameraY - 240) % (16 * 16) / 16) * 16] = (byte) tileIndex;
                            bufferGraphics.setClip(((j + (cameraX - 240) % (16 * 16) / 16) % 16) * 12, ((cameraY - 240) % (16 * 16) / 16) * 12, 12, 12);
                            bufferGraphics.drawImage(tileSheet, (((j + (cameraX - 240) % (16 * 16) / 16) % 16) - tileIndex % 16) * 12,
                                    ((cameraY - 240) % (16 * 16) / 16 - tileIndex / 16) * 12, 0);
                        }
                    }
                }
                break;
            case 4:
                // Scrolling down stops at baseY, and never goes below the map height clamp.
                if (cameraY == baseY) {
                    return scrolled;
                }
                cameraY += 4;
                if (cameraY > mapHeight * 16) {
                    cameraY = mapHeight * 16;
                }
                if (cameraY % 16 == 4) {
                    scrolled = true;
                    for (int j = 0; j < 16; j++) {
                        pos = j + (cameraX - 240) / 16 + (cameraY / 16) * mapWidth;
                        if (pos < 0 || pos >= tileMap.length) {
                            continue;
                        }
                        tileIndex = tileMap[pos] & 0xff;
                        bufferTiles[(j + (cameraX - 240) % (16 * 16) / 16) % 16 + ((cameraY % (16 * 16) / 16) << 4)] = (byte) tileIndex;

                        bufferGraphics.setClip(((j + (cameraX - 240) % (16 * 16) / 16) % 16) * 12, (cameraY % (16 * 16) / 16) * 12, 12, 12);
                        bufferGraphics.drawImage(tileSheet, (((j + (cameraX - 240) % (16 * 16) / 16) % 16) - tileIndex % 16) * 12,
                                (cameraY % (16 * 16) / 16 - tileIndex / 16) * 12, 0);
                    }
                }
                break;
            }

            return scrolled;
        }


        public void drawBlocks() {
            int i = oneShotCount;
            // Skips to the first record whose low byte is 0x70; the early return below stops at
            // the first record at or right of cameraX, so records are walked in ascending x.
            while (i < eventTable.length / 4 && (eventTable[i * 4 + 1] & 0xff) != 0x70) {
                i++;
            }
            for (; i < eventTable.length / 4; i++) {
                if (eventTable[i * 4 + 2] < cameraX && (eventTable[i * 4 + 2] + 2 * 16) > cameraX - 240) {
                    if (((eventTable[i * 4 + 1] >> 8) & 0x1f) % 4 == 3 && cameraX >= (eventTable[i * 4] & 0x3fff)) {

                        // Clearing the marker makes this record fire only once.
                        if (eventTable[i * 4 + 1] == 0x1F70) {
                            eventTable[i * 4 + 1] = 0;
                        }

                        // 清空
                        bufferGraphics.setColor(0x050505);
                        // World row 10 sits at buffer y 120 (10 * 12); a 2x5 tile block is blanked
                        // and then redrawn from map rows 10..14 shifted by the record's y value.
                        bufferGraphics.setClip(eventTable[i * 4 + 2] % (16 * 16) * 3 / 4, 40 * 3, 12 * 2, 12 * 5);
                        bufferGraphics.fillRect(eventTable[i * 4 + 2] % (16 * 16) * 3 / 4, 40 * 3, 12 * 2, 12 * 5);

                        if (eventTable[i * 4 + 3] != 240) {
                            int tileIndex;
                            for (int j = 0; j < 5; j++) {

                                bufferGraphics.setClip(eventTable[i * 4 + 2] % (16 * 16) * 3 / 4,
                                        (eventTable[i * 4 + 3] + (j - 1) * 16) * 3 / 4, 12, 12);
                                tileIndex = tileMap[(10 + j) * mapWidth + eventTable[i * 4 + 2] / 16] & 0xff;
                                bufferGraphics.drawImage(tileSheet, eventTable[i * 4 + 2] % (16 * 16) * 3 / 4 + -tileIndex % 16 * 12,
                                        (eventTable[i * 4 + 3]) * 3 / 4 + (j - 1 - tileIndex / 16) * 12, 0);

                                bufferGraphics.setClip(((eventTable[i * 4 + 2] + 16) % (16 * 16)) * 3 / 4,
                                        (eventTable[i * 4 + 3] + (j - 1) * 16) * 3 / 4, 12, 12);
                                tileIndex = tileMap[(10 + j) * mapWidth + eventTable[i * 4 + 2] / 16 + 1] & 0xff;
                                bufferGraphics.drawImage(tileSheet, ((eventTable[i * 4 + 2] + 16) % (16 * 16)) * 3 / 4 + -tileIndex % 16 * 12,
                                        (eventTable[i * 4 + 3]) * 3 / 4 + (j - 1 - tileIndex / 16) * 12, 0);

                            }
                        }
                    }
                } else {
                    if (eventTable[i * 4 + 2] >= cameraX) {
                        return;
                    }
                }
            }
        }


        public void drawTiles(boolean flag) {
            int i = 0;
            for (int ii = 0; ii < bufferTiles.length; ii++) {
                // Only tiles at 182 and above in stage 1, or 164 and above in stage 4, are
                // redrawn; all others keep their buffer contents.
                if ((i = bufferTiles[ii] & 0xff) >= 182 && stageNumber == 1) {

                } else if (i >= 164 && stageNumber == 4) {

                } else {
                    continue;
                }
                // 根据砖块的值绘制
                bufferGraphics.setClip((ii % 16) * 12, (ii / 16) * 12, 12, 12);
                if (flag) {
                    if (stageNumber == 4) {
                        // (frameCount%32)>>2 steps 0..7 every 4 frames; the colours pair 0/7, 1/6,
                        // 2/5 so the fill rises and falls symmetrically.
                        switch ((frameCount % 32) >> 2) {
                        default:
                            bufferGraphics.setColor(0x050505);
                            break;
                        case 0:
                        case 7:
                            bufferGraphics.setColor(0xFD7763);
                            break;
                        case 1:
                        case 6:
                            bufferGraphics.setColor(0xD62E05);
                            break;
                        case 2:
                        case 5:
                            bufferGraphics.setColor(0xA70301);
                            break;
                        }

                        bufferGraphics.fillRect((ii % 16) * 12, (ii / 16) * 12, 12, 12);
                    }

                    bufferGraphics.drawImage(tileSheet, ((ii % 16) - i % 16) * 12, (ii / 16 - i / 16) * 12, 0);
                } else {
                    // The alternate image is a 19-column grid whose first cell is tile 182.
                    bufferGraphics.drawImage(altTileImage, ((ii % 16) - (i - 182) % 19) * 12, (ii / 16 - (i - 182) / 19) * 12, 0);
                }
            }
        }


        public void drawPlayer(Graphics g) {
            // While the invulnerability timer runs the player is skipped on even ticks to blink,
            // except in the dying animations 6 and 16; also hidden during the first 39 frames of
            // the stage intro.
            if (this.timer != 0 && (this.timer & 1) == 0
                    && this.animIndex != 6 && this.animIndex != 16
                    || (this.introPlaying && this.frameCount < 39)) {
                return;
            }
            int rect = 0;
            int x = 0;
            int y = 0;
            for (int i = 0; i < this.playerParts[this.playerSequences[this.animIndex][this.frame]].length / 3; i++) {
                rect = this.playerParts[this.playerSequences[this.animIndex][this.frame]][i * 3] * 4;
                if (this.mirrored) {
                    drawImagePart(drawGraphics, this.playerImage, this.playerFrames[rect + 0] & 0xff, this.playerFrames[rect + 1],
                            this.playerFrames[rect + 2], this.playerFrames[rect + 3], Sprite.TRANS_MIRROR, (playerX - cameraX + 240)
                                    * 3
                                    / 4
                                    - (this.playerFrames[rect + 2] + this.playerParts[this.playerSequences[this.animIndex][this.frame]]
                                            [i * 3 + 1]),(playerY - cameraY + 240)
                                            * 3
                                            / 4
                                            + this.playerParts[this.playerSequences[this.animIndex][this.frame]][i * 3 + 2], 0);
                } else {
                    // World to screen: cameraX/cameraY are the right/bottom edge of a 240px world
                    // view shown in 180px, hence +240 and *3/4; a player 120px left of cameraX
                    // lands at screen x 90.
                    x = ((playerX - cameraX + 240) * 3) / 4 + this.playerParts[this.playerSequences[this.animIndex][this.frame]][i * 3 + 1];
                    y = ((playerY - cameraY + 240) * 3) / 4 + this.playerParts[this.playerSequences[this.animIndex][this.frame]][i * 3 + 2];
                    drawGraphics.setClip(x, y, this.playerFrames[rect + 2], this.playerFrames[rect + 3]);
                    drawGraphics.drawImage(this.playerImage, x - (this.playerFrames[rect + 0] & 0xff), y - this.playerFrames[rect + 1], 0);
                }
            }

            drawGraphics.setClip(0, 0, 180, 180);
        }


        public boolean hitsPlayer(int x1, int x2, int y1, int y2) {
            byte frameId = playerSequences[animIndex][frame];
            // frameOffsets holds 5 values per frame; left and right extents swap when mirrored,
            // matching the mirrored sprite drawn in drawPlayer.
            return rectIntersects(x1, x2, y1, y2, playerX - (mirrored ? frameOffsets[frameId * 5 + 1] : frameOffsets[frameId * 5]), playerX
                    + (mirrored ? frameOffsets[frameId * 5] : frameOffsets[frameId * 5 + 1]), playerY + frameOffsets[frameId * 5 + 2], playerY - 8);
        }


        public void killPlayer() {
            if (mechaMode) {
                this.animIndex = 16;
            } else {
                this.animIndex = 6;
            }
            this.barrier = false;
            this.frame = 0;
            // The timer restarts at 40; landing from the knock-back sets it to 15.
            this.timer = 40;
            this.rapidFire = true;
        }


        /**
          * One walking-mode tick. The view spans cameraX - 240 to cameraX horizontally, and x moves in
          * steps of 4, so x % 16 is only ever 0, 4, 8 or 12.
          */
        public void updatePlayer() {
            boolean onSlope = false;
            int oldX = playerX;
            // If not dying
            if (animIndex != 6) {
                //-------------------- Moving Left ---------------------
                if (((keyState & (1 << 2)) != 0)) {
                    // The left branch sets this true and the right branch sets it false. It picks which side
                    // the ground probes use, and it also sets the sign of the bullet x offset.
                    mirrored = true;
                    // can't move if a wall is there
                    if (getTile(playerX - 8, playerY - 16) != 1) {
                        // Follow slopes while walking
                        if (animIndex == 7 || animIndex == 8) {
                        } else if (getTile(playerX - 24, playerY - 8) == 2) {
                            if (getTile(playerX - 16 + 4, playerY) == 2) {
                                // onSlope marks a tick spent following a slope. The gravity check below does
                                // not start a fall while it is set.
                                onSlope = true;
                                steppedDown = false;
                                // Rise only once per 16-pixel tile, at the step where x % 16 == 4.
                                if (playerX % 16 == 4) {
                                    playerY -= 4;
                                }
                            }
                        } else if (getTile(playerX, playerY) == 2 && getTile(playerX - 8, playerY + 8) == 2) {
                            onSlope = true;
                            if (((playerX % 16) == 4) || ((playerX % 16) == 0)) {
                                playerY += 4;
                                steppedDown = true;
                            } else {
                                steppedDown = false;
                            }
                        }
                        if ((animIndex != 8 || controlledFall)) {
                            // Animation 20 is the crouch form on a stage 3 slope and does not walk.
                            if ((playerX >= (cameraX - 240) + 20) && (animIndex != 20)) // Don't go all the way to the left
                            {
                                playerX -= 4;
                            }
                        }
                    }
                    if ((animIndex == 7 || animIndex == 8)) {
                    } else {
                        if (((keyState & (1 << 0)) != 0)) {
                            if ((stageNumber == 3 && getTile(playerX, playerY) == 2)) {
                                animIndex = 18;
                            } else {
                                animIndex = 2;
                            }
                        } else if (((keyState & (1 << 1)) != 0)) {
                            if ((stageNumber == 3 && getTile(playerX, playerY) == 2)) {
                                animIndex = 20;
                            } else {
                                animIndex = 3;
                            }
                        } else if ((stageNumber == 3 && getTile(playerX, playerY) == 2)) {
                            animIndex = 17;
                        } else {
                            animIndex = 1;
                        }
                    }
                    //-------------------- Moving Right ---------------------
                } else if (((keyState & (1 << 3)) != 0)) {
                    mirrored = false;
                    // can't move if a wall is there
                    if (getTile(playerX + 16, playerY - 16) != 1) {
                        // Follow slopes while walking
                        if (animIndex == 7 || animIndex == 8) {
                        } else if (getTile(playerX + 16, playerY - 8) == 2) {
                            if (getTile(playerX + 8, playerY) == 2) {
                                onSlope = true;
                                steppedDown = false;
                                if (playerX % 16 == 12) {
                                    playerY -= 4;
                                }
                            }
                        } else if (getTile(playerX - 8, playerY) == 2 && getTile(playerX + 4, playerY + 8) == 2) {
                            onSlope = true;
                            if (((playerX % 16) == 12) || ((playerX % 16) == 0)) {
                                playerY += 4;
                                steppedDown = true;
                            } else {
                                steppedDown = false;
                            }
                        }
                        if ((animIndex != 8 || controlledFall) && animIndex != 20) {
                            playerX += 4;
                        }
                    }
                    // Don't go past the right edge of the view
                    if (playerX > cameraX - 20) {
                        playerX -= 4;
                    }
                    if ((animIndex == 7 || animIndex == 8)) {
                    } else {
                        if (((keyState & (1 << 0)) != 0)) {
                            if ((stageNumber == 3 && getTile(playerX, playerY) == 2)) {
                                animIndex = 18;
                            } else {
                                animIndex = 2;
                            }
                        } else if (((keyState & (1 << 1)) != 0)) {
                            if ((stageNumber == 3 && getTile(playerX, playerY) == 2)) {
                                animIndex = 20;
                            } else {
                                animIndex = 3;
                            }
                        } else if ((stageNumber == 3 && getTile(playerX, playerY) == 2)) {
                            animIndex = 17;
                        } else {
                            animIndex = 1;
                        }
                    }
                    //-------------- NOT MOVING SIDEWAYS --------------
                } else {
                    //-------------------- Aiming UP ------------------
                    if (((keyState & (1 << 0)) != 0)) {
                        if ((animIndex == 7 || animIndex == 8)) {
                        } else {
                            if ((stageNumber == 3 && getTile(playerX, playerY) == 2)) {
                                animIndex = 19;
                            } else {
                                animIndex = 4;
                            }
                        }
                        //------------------- Crouching ---------------------
                    } else if (((keyState & (1 << 1)) != 0)) {
                        int tile;
                        if ((animIndex == 7 || animIndex == 8)) {
                        } else {
                            if (mirrored) {
                                tile = getTile(playerX + 4, playerY);
                            } else {
                                tile = getTile(playerX - 4, playerY);
                            }

                            if ((tile == 2 && stageNumber == 3)) {
                                animIndex = 20;
                            } else if (tile == 2 && (stageNumber == 1 || stageNumber > 4)) {
                                animIndex = 9;
                            } else {
                                animIndex = 5;
                            }
                        }
                    } //--------------- Not up or down ------------------
                    else {
                        if ((animIndex == 7 || animIndex == 8)) {
                        } else {
                            if ((stageNumber == 3 && getTile(playerX, playerY) == 2)) {
                                animIndex = 17;
                            } else {
                                animIndex = 0; // standing
                            }
                        }
                    }
                }
                // Undoes a step that went past the 20-pixel left margin, including one taken before this
                // tick.
                if (playerX < (cameraX - 240) + 20) // Don't go all the way to the left
                {
                    playerX += 4;
                }
                //---------- Jumping (supersedes Moving) -------------
                if ((((keyState & (1 << 4)) != 0)) && (animIndex != 7 && animIndex != 8)) {
                    // Crouch plus jump drops through the tile below when getTile reports 3 there. The
                    // check needs ground further down, or a view that can still move down.
                    if ((animIndex == 5) && ((findSolidY(playerX, cameraY - playerY - 8) != -1 || (floorY < cameraY && playerY <= floorY))) && getTile(playerX + 2, playerY) == 3) {
                        animIndex = 8; // drop down through the platform
                        playerY += 8;
                        controlledFall = true;
                    } else {
                        animIndex = 7;  // jump
                        if (stageNumber == 3 && getTile(playerX, playerY) == 2) {
                            // Each hover tick rises 8 if there is no wall above. 7 ticks give up to 56 pixels on
                            // top of the 8 taken here; on a stage 3 slope 5 ticks give up to 40.
                            jumpTicks = 5;
                        } else {
                            jumpTicks = 7;
                        }
                        if (getTile(playerX + 2, playerY - 18) != 1) {
                            playerY -= 8;
                        }
                    }
                }
                //-------------------- GRAVITY -----------------
                if (((getTile(playerX - 4, playerY) == 0 && mirrored == false) || getTile(playerX + 4, playerY) == 0 && mirrored == true) && onSlope == false && animIndex != 7 && playerY < floorY) {
                    // A fall that starts from standing sets controlledFall. That blocks the sideways drift
                    // below and lets the walk code above keep moving during the fall.
                    if (animIndex == 0) {
                        controlledFall = true;
                    }
                    animIndex = 8; // fall animation
                }
                //------------------ UPDATE ------------------------
                if (jumpTicks > 0) {
                    jumpTicks--;
                    if (getTile(playerX + 2, playerY - 18) != 1 && playerY - 18 > cameraY - 240) {
                        playerY -= 8;
                    }

                    if (playerY < cameraY - 120 && autoScroll) {
                        scroll(3);
                        if (playerY < cameraY - 120) {
                            scroll(3);
                        }
                    }
                } else if (animIndex == 7 || animIndex == 8) // Jumping or falling
                {
                    // A fall without controlledFall drifts 4 per tick toward the side given by
                    // mirrored.
                    if ((animIndex == 8 && controlledFall == false)) {
                        if (mirrored) {
                            if ((playerX >= cameraX - 240 + 8) && getTile(playerX - 8, playerY - 8) == 0) {
                                playerX -= 4; // drift left while falling
                            }
                        } else if (getTile(playerX + 8, playerY - 8) == 0) {
                            playerX += 4; // drift right while falling
                        }
                    }

                    // Check ground collision, prevent clipping into ground
                    if ((animIndex == 8 && (getTile(playerX, playerY) != 0 || getTile(playerX - 4, playerY) != 0))) {
                        if (stageNumber == 3 && getTile(playerX, playerY) == 2) {
                            animIndex = 17;
                        } else {
                            animIndex = 0;    // stand up
                        }
                        controlledFall = false;
                        if (mirrored) {
                            // After landing, push up in steps of 4 until the probe on the facing side is clear,
                            // so the player rests on top of the ground.
                            while (getTile(playerX, playerY - 4) != 0) {
                                playerY -= 4;
                            }
                        } else {
                            while (getTile(playerX - 4, playerY - 4) != 0) {
                                playerY -= 4;
                            }
                        }
                    } else {
                        if (animIndex == 7 && (getTile(playerX + 4, playerY + 8) != 0 || getTile(playerX - 4, playerY + 8) != 0)) {
                            if (stageNumber == 3 && getTile(playerX, playerY + 8) == 2) {
                                animIndex = 17;
                            } else {
                                animIndex = 0;    // stand up
                            }
                            while (getTile(playerX, playerY - 4 + 8) != 0) {
                                playerY -= 4;
                            }
                        }
                        playerY += 8; // gravity
                    }
                    // Two scroll steps per tick keep the view up with the 8-per-tick fall.
                    if (playerY >= cameraY - 48) {
                        scroll(4);
                        scroll(4);
                    }

                    // Die if below screen
                    if (playerY > (baseY + 8)) {
                        // Falling more than 8 pixels past baseY kills the player.
                        killPlayer();
                    }

                }
                //-------------- Limit Scroll ------------
                if (playerY > floorY) {
                    playerY = floorY;
                    if (animIndex == 7 || animIndex == 8) {
                        animIndex = 0;  // stand up when hit limit
                    }
                }

                //--------------- Collision ---------------
                if (mirrored) {
                    // Push the player out of walls sideways, then lift them out of the ground in steps of 2.
                    // The lift is limited to the live animations (below 6) and to points above
                    // floorY.
                    while (getTile(playerX - 8, playerY - 8) == 1) {
                        playerX += 4;
                    }

                    while (getTile(playerX, playerY - 2) != 0 && animIndex < 6 && playerY < floorY) {
                        playerY -= 2;
                    }
                } else {
                    while (getTile(playerX + 8, playerY - 8) == 1) {
                        playerX -= 4;
                    }

                    // After stepping down a slope (steppedDown), the lift is skipped so the 4-pixel
                    // drop is not undone.
                    if (steppedDown == false) {
                        while (getTile(playerX - 4, playerY - 2) != 0 && animIndex < 6 && playerY < floorY) {
                            playerY -= 2;
                        }
                    }
                }
                //-------------- Slopes -------------------
                if ((stageNumber != 3 && playerX % 16 == 0 && playerY % 8 == 0)) {
                    // Slope snapping needs a tile-aligned x and an 8-aligned y, so it can fire at most once
                    // per 16 pixels walked.
                    if ((getTile(playerX, playerY) == 2 && getTile(playerX, playerY + 8) == 2)) {
                        // Slope only changes if you are on slope AND there is
                        // more slope right below you
                        playerY += 4;
                        steppedDown = true;
                    }
                }
                //----- Move world (if at edge of world) -----
                if (playerX > cameraX - 120 + 16 && playerX > oldX) {
                    // The view scrolls only when the player moved right this tick and is more than 16 pixels
                    // past the view centre.
                    if (scroll(2) && playerY < cameraY - 120) {
                        if (onSlope) {
                            scroll(3); // Also scroll up when climbing a slope
                        }
                    }
                }
                //--- Advance animation ---
                if (++frame >= playerSequences[animIndex].length) {
                    frame = 0;
                }
            } //------ Player dying ------
            else {
                // While dying, the animation stops on its last frame instead of looping.
                if (++frame >= playerSequences[animIndex].length) {
                    frame = (byte)(playerSequences[animIndex].length - 1);
                }
                //----- Knocked back: rise, then fall to the ground -----
                if (rapidFire) {
                    // Knockback pushes the player away from the facing side, 4 per tick, unless a wall or
                    // the view edge stops it.
                    if (mirrored && playerX < cameraX - 20 && getTile(playerX + 8, playerY) == 0) {
                        playerX += 4;
                    } else if (mirrored == false && playerX > (cameraX - 240) + 20 && getTile(playerX - 8, playerY) == 0) {
                        playerX -= 4;
                    }

                    // For the first 8 frames the player rises 4 per tick. After that they fall 8 per tick
                    // until they hit ground or a limit.
                    if (frame < 8) {
                        if (getTile(playerX, playerY - 16) == 0 && playerY > cameraY - 240) {
                            playerY -= 4;
                        }
                    } else {
                        if (getTile(playerX, playerY) == 0 && playerY < baseY + 16 && playerY < floorY) {
                            playerY += 8;
                        } else {
                            rapidFire = false; // landed
                            // Once landed, the player lies down for 15 ticks before a life is lost. The
                            // countdown is at the end of the method.
                            timer = 15;

                            if (playerY > floorY) {
                                playerY = floorY;
                            } else
                            {
                                while (getTile(playerX - 4, playerY - 4) != 0) {
                                    playerY -= 4;
                                }
                            }
                        }
                    }
                } //----- Lose a life and respawn when the timer runs out -----
                else {
                    if (timer == 0) {
                        lives--;
                        // The counter goes to -1 before game over, so a count of 0 still leaves one life.
                        if (lives < 0) {
                            setState(6);
                        } else {
                            animIndex = 8;
                            frame = 0;
                            jumpTicks = 0;

                            // Search for ground starting 60 pixels in from the left edge of the view. The search
                            // moves left 4 at a time down to 24 pixels in, then restarts at 64 pixels in and
                            // moves right.
                            playerX = cameraX - 180;
                            while (findSolidY(playerX, 120) == -1 && playerY <= floorY) {
                                if (playerX <= cameraX - 180) {
                                    playerX -= 4;
                                    if (playerX == cameraX - 216) {
                                        playerX = cameraX - 176;
                                    }
                                } else {
                                    playerX += 4;
                                }
                            }

                            playerY = cameraY - 120;
                            // The player respawns falling (8) with rapidFire set and 40 ticks on the
                            // timer. barrier is cleared when the timer reaches 0.
                            timer = 40;
                            weapon = 1;
                            rapidFire = true;
                            mirrored = false;
                            controlledFall = true;
                        }
                    }

                    // Keep within the lower view limit
                    if (playerY > floorY) {
                        playerY = floorY;
                    }
                }
            } //---- Count down the timer ----
            if (timer != 0) {
                timer--;
                if (timer == 0 && barrier) {
                    barrier = false;
                }
            }
        }


        /**
          * One tick of free movement in eight directions, used when the player is not walking.
          * Animation 16 is the exploding state.
          */
        public void updateMovement() {
            int dx = 0, dy = 0;

            // If not exploding
            if (animIndex != 16) {
                if (((keyState & (1 << 0)) != 0)) {
                    dy = -4; // up
                } else if (((keyState & (1 << 1)) != 0)) {
                    dy = 4;  // down
                }

                if (((keyState & (1 << 2)) != 0))
                {
                    dx = -4; // left
                } else if (((keyState & (1 << 3)) != 0)) {
                    dx = 4;  // right
                }

                // Don't move into walls
                if (getTile(playerX + dx, playerY + dy) == 0) {
                    // The full step is clear. Failing that, the branches below try the vertical part alone
                    // and then the horizontal part alone, so the player slides along walls instead of
                    // stopping.
                    playerX += dx;
                    playerY += dy;
                    if (dy < 0 && playerY < baseY - 120 + 16) {
                        scroll(3);
                    }
                } else if (getTile(playerX, playerY + dy) == 0) {
                    playerY += dy;
                    if (dy < 0 && playerY < baseY - 120 + 16) {
                        scroll(3);
                    }
                } else if (getTile(playerX + dx, playerY) == 0) {
                    playerX += dx;
                }

                // Directional animations depending on direction
                // Move right
                if (dx > 0) {
                    mirrored = true;

                    if (dy > 0) {
                        animIndex = 12; // move down diagonally
                    } else if (dy < 0) {
                        animIndex = 14; // move up diagonally
                    } else {
                        animIndex = 13; // move forward
                    }

                    // Hard screen bounds of 20 to 220, which do not depend on cameraX. A step past them is
                    // taken back.
                    if (playerX > 220) {
                        playerX -= 4;
                    }
                } //---- Not Moving Left or Right ----
                else if (dx == 0) {
                    // Moving vertically
                    if (dy > 0) {
                        animIndex = 11; // move down
                        mirrored = false;
                    } else if (dy < 0) {
                        animIndex = 15; // move up
                        mirrored = false;
                    }
                } // Move left
                else {
                    mirrored = false;

                    if (dy > 0) {
                        animIndex = 12; // move down diagonally
                    } else if (dy < 0) {
                        animIndex = 14; // move up diagonally
                    } else {
                        animIndex = 13; // move forward
                    }

                    if (playerX < 20) {
                        playerX += 4;
                    }
                }

                // Keep the player inside the view vertically
                if (playerY >= baseY) {
                    playerY -= 4;
                }
                else if (playerY < baseY - 240 + 28) {
                    playerY += 4;
                }

                // Advance animation
                if (dx == 0 && dy == 0) {
                    // Holding still snaps to the third frame of the current group of 6. For example, frame 9
                    // becomes (9 / 6) * 6 + 2 = 8.
                    frame = (byte)((frame / 6) * 6 + 2); // Stand still
                } else if (++frame >= playerSequences[animIndex].length) {
                    frame = 0;
                }
            } //----- Exploding ------
            else {
                // Advance Animation
                if (++frame >= playerSequences[animIndex].length) {
                    frame = (byte)(playerSequences[animIndex].length - 1);
                }

                // Knocked back: rise until the last frame, then sink
                if (rapidFire) {
                    // Rise 4 per tick until the last frame. The timer is held at 6 while rising, so sinking
                    // lasts until the countdown reaches 1.
                    if (frame < playerSequences[animIndex].length - 1) {
                        playerY -= 4;
                        timer = 6;
                    } else {
                        playerY += 4;
                    }

                    // The test is for 1, not 0, because the decrement at the end of the method would
                    // otherwise skip 0 being seen here.
                    if (timer == 1) {
                        rapidFire = false;
                        timer = 15;
                    }
                } //---- Lose a life and respawn ----
                else {
                    if (timer == 1) {
                        lives--;

                        if (lives < 0) {
                            setState(6);
                        } else {
                            animIndex = 15;
                            frame = 0;
                            // Respawn at a fixed screen x of 152. If that spot is blocked, scan right from 20
                            // for a free one.
                            playerX = 152;
                            playerY = cameraY - 48;

                            // If can't spawn in current location, put elsewhere
                            if (getTile(playerX, playerY) != 0) {
                                playerX = 20;
                                while (getTile(playerX, playerY) != 0) {
                                    playerX += 4;
                                }
                            }
                            timer = 40;
                            weapon = 1;
                            rapidFire = true;
                            mirrored = false;
                        }
                    }
                }
            }

            // Count down the timer
            if (timer != 0) {
                timer--;
            }
        }


        /**
          * Runs the player without input. On mecha levels the player is centred and the view rises; on
          * other levels the player walks right until the end of the world.
          */
        public void updateAutoScroll() {
            // Stop moving if dead
            if (lives == 0 && (animIndex == 6 || animIndex == 16)) {
                bossDefeated = false;
                return;
            }
            // Clear the timer
            timer = 0;

            // The timer is zeroed above on every tick, so no death countdown runs here.
            if (mechaMode) { //-------  MECHA  -------

                // Scroll up until the player reaches mid-view, unless the view is already at cameraY 240.
                if (playerY < cameraY - 120 && cameraY != 240) {
                    scroll(3);
                } else {
                    // Walk to x = 144
                    if (playerX < 144) {
                        animIndex = 14;
                        mirrored = true;
                        playerX += 4;
                    } else if (playerX == 144) {
                        animIndex = 15;
                        mirrored = false;
                    } else {
                        animIndex = 14;
                        mirrored = false;
                        playerX -= 4;
                    }

                    if (getTile(playerX, playerY - 4) == 0) {
                        playerY -= 4;
                        if (playerY < cameraY - 120) {
                            scroll(3);
                        }
                    }
                    // Shift sprite frame data while in this height band
                    if (playerY <= 76 && playerY > 44) {
                        // These edits change the shared frame tables in place and stay after the band is left.
                        // Rising 4 per tick through the 32-pixel band (44, 76] takes about 8 ticks, which
                        // shifts each entry by about 24. Byte arithmetic wraps on overflow.
                        playerFrames[141] += 3;
                        playerFrames[143] -= 3;
                        playerFrames[145] += 3;
                        playerFrames[147] -= 3;
                        playerFrames[149] += 3;
                        playerFrames[151] -= 3;
                        playerParts[32][2] += 3;
                        playerParts[33][2] += 3;
                        playerParts[34][2] += 3;
                    }

                    if (++frame >= playerSequences[animIndex].length) {
                        frame = 0;
                    }

                    // Finish when the tile above is reached
                    if (getTile(playerX, playerY - 4) == 2) {
                        // The run ends when getTile reports 2 just above the player.
                        setState(4);
                    }
                }
            } //----- STANDARD (Non-Mecha) Levels -----
            else {
                // Move camera if necessary
                if (playerX > cameraX - 120 + 16 && cameraX != mapWidth * 16) {
                    // Scrolling stops once cameraX reaches mapWidth * 16, the end of the world in pixels.
                    scroll(2);
                } // Walk on by itself until the end of the level
                else if (getTile(playerX + 24, playerY - 80) == 0 && (playerX < mapWidth * 16)) {
                    if (getTile(playerX + 16, playerY - 16) == 0) {
                        // Slide down slopes
                        if (getTile(playerX + 8, playerY) == 0 && animIndex != 7) {
                            animIndex = 8;
                            playerY += 8;
                        } else if (animIndex != 7) {
                            animIndex = 10;
                        }
                        playerX += 4;

                        // Scroll along
                        if (playerX > cameraX - 120 + 16) {
                            scroll(2);
                        }
                    } else {
                        // Blocked ahead: jump with 8 hover ticks, which rise 8 each for 64 pixels.
                        animIndex = 7;
                        jumpTicks = 8;
                    }
                } //- Level complete when at end -
                else {
                    if (stageNumber == 4) {
                        // After stage 4, stageNumber goes back to 0 before the level-complete state.
                        stageNumber = 0;
                    }
                    setState(4);
                }

                // Effect of hovering
                if (jumpTicks > 0) {
                    jumpTicks--;
                    playerY -= 8;
                }
                // Fall if not hovering
                else if (animIndex == 7) {
                    if (getTile(playerX + 8, playerY) != 0 || getTile(playerX - 8, playerY) != 0) {
                        animIndex = 10;
                    } else {
                        playerY += 8;
                    }
                }

                // Prevent player from clipping into hill
                while (getTile(playerX - 4, playerY - 4) != 0) {
                    // Lift out of rising ground in steps of 4 so the walk does not sink into a hill.
                    playerY -= 4;
                }

                // Advance Animation
                if (++frame >= playerSequences[animIndex].length) {
                    frame = 0;
                }
            }
        }


        public void spawnBullets(boolean burst, int burstX, int burstY) {
            // Returns before the toggle below, so the fire rhythm does not advance during this pause.
            if (bossDefeated && !active) {
                return;
            }

            // Fire only on every other call
            fireToggle = !fireToggle;

            // On stage 1, walking diagonally on a slope at x % 8 == 4 suppresses this shot.
            if (stageNumber == 1 && (animIndex == 2 || animIndex == 3) && getTile(playerX, playerY) == 2 && playerX % 8 == 4) {
                fireToggle = false;
            }

            // Because && binds tighter than ||, burst fires whatever the animation or toggle state
            // is.
            if (animIndex != 6 && animIndex != 16 && animIndex != 20 && fireToggle || burst) {
                int shotsLeft = 0;

                if (burst) {
                    // The enemy burst fills up to 4 free slots. Other types start at 0 and fill one slot,
                    // except types 3 and 5, which fill up to 5.
                    shotsLeft = 4;
                } else if (weapon == 3) {
                    shotsLeft = 5; // N-way bullets
                } else if (weapon == 4) {
                    if (shotgunCount < 2) {
                        shotgunCount++; // limit number of shotgun bullets
                    } else {
                        return;
                    }
                } else if (weapon == 5) {
                    // missileCount acts as a cooldown for type 5. Firing needs it at 0, and each burst sets
                    // it to 5.
                    if (missileCount != 0) {
                        return;
                    } else {
                        missileCount = 5;
                    }
                    shotsLeft = 5;
                }

                // Set a maximum of 15 live bullets
                int loop;
                for (loop = 0; loop < 15; loop++) {
                    if (bullets[loop * 5] == 0) {
                        if (burst) {
                            shotsLeft--;

                            bullets[loop * 5] = 4;
                            bullets[loop * 5 + 1] = (short)burstX;
                            bullets[loop * 5 + 2] = (short)burstY;
                            // shotsLeft is decremented first, so the four directions are 21, 15, 9 and 3: 6
                            // apart in a 24-step circle.
                            bullets[loop * 5 + 3] = (short)(3 + shotsLeft * 6);

                            // The start point moves along the firing direction by 8 * table value / 1000 on each
                            // axis.
                            bullets[loop * 5 + 1] += 8 * cosineValue(bullets[loop * 5 + 3]) / 1000;
                            bullets[loop * 5 + 2] -= 8 * sineValue(bullets[loop * 5 + 3]) / 1000;

                            bullets[loop * 5 + 4] = 106; // Shadow

                            if (shotsLeft <= 0) {
                                break;
                            }
                        } else {
                            bullets[loop * 5] = (short)weapon;
                            // The horizontal offset comes from the current frame's entry in frameOffsets. Its
                            // sign flips when exactly one of mechaMode and mirrored is set.
                            bullets[loop * 5 + 1] = (short)(playerX + frameOffsets[playerSequences[animIndex][frame] * 5 + 3] * (((mechaMode ^ mirrored) ? -1 : 1)));
                            bullets[loop * 5 + 2] = (short)(playerY + frameOffsets[playerSequences[animIndex][frame] * 5 + 4]);

                            switch (animIndex) {
                                case 2:
                                case 18:
                                    if (getTile(playerX, playerY) != 2 || stageNumber == 3) {
                                        if (active || playerX < cameraX - 120 + 16) {
                                            if (mirrored) {
                                                bullets[loop * 5 + 3] = 9;
                                            } else {
                                                bullets[loop * 5 + 3] = 3;
                                            }
                                        } else {
                                            if (mirrored) {
                                                bullets[loop * 5 + 3] = 10;
                                            } else {
                                                bullets[loop * 5 + 3] = 2;
                                            }
                                        }
                                    } else {
                                        if (mirrored) {
                                            bullets[loop * 5 + 3] = 35;
                                        } else {
                                            bullets[loop * 5 + 3] = 25;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (getTile(playerX, playerY) != 2) {
                                        if (mirrored) {
                                            bullets[loop * 5 + 3] = 15;
                                        } else {
                                            bullets[loop * 5 + 3] = 21;
                                        }
                                    } else {
                                        if (mirrored) {
                                            bullets[loop * 5 + 3] = 38;
                                        } else {
                                            bullets[loop * 5 + 3] = 46;
                                        }
                                    }
                                    break;

                                case 4:
                                case 15:
                                case 19:
                                    bullets[loop * 5 + 3] = 6;
                                    break;

                                case 7:
                                case 8:

                                    if ((keyState & (1 << 2)) != 0) {
                                        // Fire Up
                                        if ((keyState & (1 << 0)) != 0) {
                                            bullets[loop * 5 + 3] = 9;
                                        } // Fire Down
                                        else if ((keyState & (1 << 1)) != 0) {
                                            bullets[loop * 5 + 3] = 15;
                                        } else { // Fire Forward
                                            bullets[loop * 5 + 3] = 12;
                                        }
                                    } else if ((keyState & (1 << 3)) != 0) {
                                        // Fire Up
                                        if ((keyState & (1 << 0)) != 0) {
                                            bullets[loop * 5 + 3] = 3;
                                        } // Fire Down
                                        else if ((keyState & (1 << 1)) != 0) {
                                            bullets[loop * 5 + 3] = 21;
                                        } else {
                                            bullets[loop * 5 + 3] = 0;
                                        }
                                    } else {
                                        // Fire Up
                                        if ((keyState & (1 << 0)) != 0) {
                                            bullets[loop * 5 + 3] = 6;
                                        } // Fire Down
                                        else if ((keyState & (1 << 1)) != 0 && animIndex == 7) {
                                            bullets[loop * 5 + 3] = 18;
                                        } // Fire Forward
                                        else if (mirrored) {
                                            bullets[loop * 5 + 3] = 12;
                                        } else {
                                            bullets[loop * 5 + 3] = 0;
                                        }
                                    }

                                    if (animIndex == 7) {
                                        // Only a jump (7), not a fall, moves the muzzle 8 * table value / 1000 along
                                        // the shot direction.
                                        bullets[loop * 5 + 1] += 8 * cosineValue(bullets[loop * 5 + 3]) / 1000;
                                        bullets[loop * 5 + 2] -= 8 * sineValue(bullets[loop * 5 + 3]) / 1000;
                                    }
                                    break;

                                case 11:
                                    bullets[loop * 5 + 3] = 18;
                                    break;

                                case 12:
                                    if (mirrored) {
                                        bullets[loop * 5 + 3] = 21;
                                    } else {
                                        bullets[loop * 5 + 3] = 15;
                                    }
                                    break;

                                case 13:
                                    if (mirrored) {
                                        bullets[loop * 5 + 3] = 0;
                                    } else {
                                        bullets[loop * 5 + 3] = 12;
                                    }
                                    break;

                                case 14:
                                    if (mirrored) {
                                        bullets[loop * 5 + 3] = 3;
                                    } else {
                                        bullets[loop * 5 + 3] = 9;
                                    }
                                    break;

                                default:
                                    if (mirrored) {
                                        bullets[loop * 5 + 3] = 12;
                                    } else {
                                        bullets[loop * 5 + 3] = 0;
                                    }
                                    break;
                            }

                            if (mechaMode) {
                                // Mecha shots carry 17 while rapidFire is set, otherwise 22. Other shots carry
                                // 0.
                                bullets[loop * 5 + 4] = (rapidFire) ? (byte)17 : 22;
                            } else {
                                bullets[loop * 5 + 4] = 0;
                            }

                            // Spread the N-way bullets around the firing direction
                            if (weapon == 3) {
                                // The offset fans the five shots around the aimed direction d. shotsLeft 5, 4,
                                // 3, 2, 1 gives offsets 0, +1, -1, +2, -2, so the directions are d, d+1, d-1, d+2,
                                // d-2. Adding 24 before % 24 keeps the result from going negative.
                                bullets[loop * 5 + 3] = (byte)((bullets[loop * 5 + 3] + (6 - shotsLeft) / 2 * (1 - (shotsLeft % 2) * 2) + 24) % 24);

                                shotsLeft--;
                                if (shotsLeft == 0) {
                                    break;
                                }
                            } else if (weapon == 5) {
                                shotsLeft--;
                                // The extra field holds 0 minus the shots still to place: -4, -3, -2, -1 and then
                                // 0 for the last one.
                                bullets[loop * 5 + 4] = (byte) - shotsLeft;

                                if (shotsLeft == 0) {
                                    break;
                                }
                            } else {
                                break; // only one bullet for the other types
                            }
                        }
                    }
                }// End For Loop

                // If not all bullets could be fired, shorten the cooldown
                if (shotsLeft != 0 && weapon == 5) {
                    // Shots left unplaced for lack of free slots are taken off the cooldown.
                    missileCount -= shotsLeft;
                }

                // If no slot was free for the shotgun bullet, give it back
                if (weapon == 4 && loop == 15 && shotsLeft == 0) {
                    // A single type 4 shot breaks out early, so loop reaches 15 only when no slot was free.
                    // The shotgun count is then handed back.
                    shotgunCount--;
                }
            }
        }


        public void updateBullets(boolean firstPass)
        {
            int i;

            for (i = 0; i < 15; i++)
            {
                // Type 0 is an empty slot; type 6 is an explosion that is cleared on the
                // player-bullet pass.
                if (bullets[i * 5] == 0)
                {
                    continue;
                }
                if (bullets[i * 5] == 6)
                {
                    if (firstPass) bullets[i * 5] = 0;
                    continue;
                }
                if (bullets[i * 5] == 5)
                {
                    // A negative timer delays the missile; it counts up toward 0 and is neither
                    // moved nor drawn until then.
                    if (bullets[i * 5 + 4] < 0)
                    {
                        bullets[i * 5 + 4]++;
                        continue;
                    }
                    else
                    {
                        // In the boss area, a missile whose timer reaches 0 is given a fresh timer
                        // of 17 or 22.
                        if (mechaMode && bullets[i * 5 + 4] == 0) bullets[i * 5 + 4] = (short)(rapidFire ? 17 : 22);
                    }
                }
                if (bullets[i * 5 + 4] > 1) bullets[i * 5 + 4]--;
                if (checkHit(i, bullets[i * 5 + 1], bullets[i * 5 + 2], firstPass))
                {
                    if ((bullets[i * 5] == 4) && (bullets[i * 5 + 4] <= 100))
                    {
                        shotgunCount--;
                        spawnBullets(true, bullets[i * 5 + 1], bullets[i * 5 + 2]);
                    }
                    else if (bullets[i * 5] == 5)
                    {
                        missileCount--;
                    }

                    // Timers above 100 mark entries that vanish without an explosion when hit, and
                    // they ignore tile 1 and 2 collisions.
                    if (bullets[i * 5 + 4] <= 100)
                    {
                        bullets[i * 5] = 6;
                    }
                    else bullets[i * 5] = 0;
                }
                else if ((bullets[i * 5 + 4] <= 100)
                     && ((getTile(bullets[i * 5 + 1], bullets[i * 5 + 2]) == 1) || (getTile(bullets[i * 5 + 1], bullets[i * 5 + 2]) == 2)))
                {
                    if ((bullets[i * 5] == 4))
                    {
                        shotgunCount--;
                        spawnBullets(true, bullets[i * 5 + 1], bullets[i * 5 + 2]);
                    }
                    else if (bullets[i * 5] == 5)
                    {
                        missileCount--;
                    }
                    bullets[i * 5] = 6;
                }
                else
                {
                    // Speed is 8 once rapidFire is set, else 6, scaled by the direction's
                    // cosine or sine and divided by 1000; direction is taken mod 24, so 24 steps
                    // make a full turn.
                    bullets[i * 5 + 1] += (rapidFire ? 8 : 6) * cosineValue(bullets[i * 5 + 3] % 24) / 1000;
                    bullets[i * 5 + 2] -= (rapidFire ? 8 : 6) * sineValue(bullets[i * 5 + 3] % 24) / 1000;
                    if ((bullets[i * 5 + 3] > 24) || (!autoScroll && firstPass)) bullets[i * 5 + 2]--;

                    // Screen position is offset by 240 so the visible range is 0 to 240; anything
                    // outside it is removed.
                    int px = bullets[i * 5 + 1] - cameraX + 240;
                    int py = bullets[i * 5 + 2] - cameraY + 240;

                    if ((px < 0) || (py < 0) || (px > 240) || (py > 240) || ((bullets[i * 5 + 4] % 100) == 1))
                    {
                        if ((bullets[i * 5] == 4) && (bullets[i * 5 + 4] <= 100))
                        {
                            shotgunCount--;
                            if ((bullets[i * 5 + 4] == 1)) spawnBullets(true, bullets[i * 5 + 1], bullets[i * 5 + 2]);
                        }
                        else if ((bullets[i * 5] == 5))
                        {
                            missileCount--;
                        }

                        // The timer running down to exactly 1 leaves an explosion; a timer like
                        // 101 clears the slot without one.
                        if (bullets[i * 5 + 4] == 1) bullets[i * 5] = 6;
                        else bullets[i * 5] = 0;
                    }
                }
            }
        }


        public boolean checkHit(int slot, int px, int py, boolean firstPass)
        {
            // Frame ids start at 30, and hitBoxes holds four offsets per frame: left, right, top
            // and bottom. Frame 33 uses hitBoxes[12..15].
            int box = (getBulletFrame(slot) - 30) * 4;

            int fa = px + hitBoxes[box + 0];
            int fb = px + hitBoxes[box + 1];
            int fc = py + hitBoxes[box + 2];
            int fd = py + hitBoxes[box + 3];

            int ea = 0;
            int eb = 0;
            int ec = 0;
            int ed = 0;

            int start = 0;
            // Only entity slots 30 to 49 are tested when firstPass is false; otherwise all 50 slots
            // are tested.
            if (!firstPass) start = 30;

            for (int i = start; i < 50; i++)
            {
                if (entities[i * 10] == 0) continue;
                if (entities[i * 10 + 6] <= 0) continue;

                int tp = entities[i * 10] - 1;
                // High byte is shifted with its sign and the low byte masked, giving a signed
                // 16-bit coordinate.
                int tx = (entities[i * 10 + 1] << 8) | (entities[i * 10 + 2] & 255);
                int ty = (entities[i * 10 + 3] << 8) | (entities[i * 10 + 4] & 255);

                if (entities[i * 10 + 8] == 0)
                {
                    ea = tx + actorData[tp][1];
                    eb = tx + actorData[tp][2];
                    ec = ty + actorData[tp][3];
                    ed = ty + actorData[tp][4];
                }
                else
                {
                    ea = tx + actorData[tp][5];
                    eb = tx + actorData[tp][6];
                    ec = ty + actorData[tp][7];
                    ed = ty + actorData[tp][8];
                }

                if (rectIntersects(fa, fb, fc, fd, ea, eb, ec, ed))
                {
                    // Only the first overlapping bullet loses a hit point, because the method
                    // returns on the first hit.
                    entities[i * 10 + 6]--;

                    if (entities[i * 10 + 6] == 0)
                    {
                        // Points are an unsigned 16-bit value stored high byte first in
                        // actorData[tp][9] and [10].
                        score += (actorData[tp][9] << 8) + (actorData[tp][10] & 255);

                        if (score >= 20000)
                        {
                            if (score > 9999999) score = 9999999;
                            // one extra life per 10000 points
                            while (score / 10000 != cheatStep)
                            {
                                cheatStep++;
                                lives++;
                            }
                            if (lives > 99) lives = 99;
                            if (score > hiScore) hiScore = score;
                        }
                    }
                    return true;
                }
            }

            return false;
        }


        public int getBulletFrame(int slot)
        {
            int fid = 0;

            if (bullets[slot * 5] == 5)
            {
                // Only the listed directions select a missile frame, from 34 to 37.
                switch (bullets[slot * 5 + 3] % 24)
                {
                    case 0:
                    case 12:
                    {
                        fid = 34;
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 14:
                    case 15:
                    {
                        fid = 35;
                        break;
                    }
                    case 6:
                    case 18:
                    {
                        fid = 36;
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                    case 21:
                    case 22:
                    {
                        fid = 37;
                        break;
                    }
                }
            }
            else if (bullets[slot * 5] == 6)
            {
                fid = 38;
            }
            else fid = 29 + bullets[slot * 5];

            return fid;
        }


        public void drawBullets(Graphics g)
        {
            int i;
            int fid;

            for (i = 0; i < 15; i++)
            {
                if (bullets[i * 5] == 0) continue;
                if (bullets[i * 5 + 4] < 0) continue;

                fid = getBulletFrame(i);

                // World-to-screen scale is 3/4, so 240 maps to 180, which matches the 180 by 180
                // clip.
                int sx = (bullets[i * 5 + 1] - cameraX + 240) * 3 / 4 + effectParts[fid][1];
                int sy = (bullets[i * 5 + 2] - cameraY + 240) * 3 / 4 + effectParts[fid][2];
                drawGraphics.setClip(sx, sy, effectData[effectParts[fid][0] * 4 + 2], effectData[effectParts[fid][0] * 4 + 3]);
                // The clip shows a single frame of the sheet; its source x is read as unsigned and
                // its source y as signed.
                drawGraphics.drawImage(effectImage, sx - (effectData[effectParts[fid][0] * 4 + 0] & 255), sy - effectData[effectParts[fid][0] * 4 + 1], 0);
            }
            // Restores the full-screen clip left narrowed by the last sprite.
            drawGraphics.setClip(0, 0, 180, 180);
        }


        public short[] loadEvents()
        {
            int len;
            short[] arr;

            nextEvent = 0;

            // The layout is one byte for oneShotCount, then a big-endian unsigned count, then that
            // many big-endian shorts. For example, count bytes 00 03 give 3 entries.
            resourceData = readResource("/e" + stageNumber);

            dataPos = 0;
            oneShotCount = resourceData[dataPos++];

            len = (resourceData[dataPos++] & 255);
            len = (len << 8) | ((resourceData[dataPos++] & 255));

            arr = new short[len];

            for (int i = 0; i < arr.length; i++)
            {
                arr[i] = (short)(resourceData[dataPos++] & 255);
                arr[i] = (short)((arr[i] << 8) | (resourceData[dataPos++] & 255));
            }

            resourceData = null;

            return arr;
        }


        /**
         * Walks the enemy table. The first short of an entry is its trigger: bit 14 chooses whether the
         * low 14 bits are compared with cameraX or with cameraY. The low byte of the second short is the
         * type, bits 8 to 12 an extra value; the third and fourth shorts hold x and y.
         */
        public void runEvents() {
            int value = 0;

            // Only the default case advances nextEvent. Boss cases clear their trigger but stay
            // inside this range.
            for (int i = this.nextEvent; i < this.oneShotCount; i++) {
                if ((eventTable[i * 4] >> 14 & 1) == 1) {

                    // For trigger coordinate on the x axis
                    if (cameraX >= (eventTable[i * 4] & 0x3fff)) {
                    } else
                        continue;

                } else {
                    // For trigger coordinate on y axis
                    if (cameraY > (eventTable[i * 4] & 0x3fff)) {
                        // Y triggers fire once cameraY has come down to the trigger value or
                        // below.
                        continue;
                    }
                }

                // The last entry of this range starts the boss music
                if (i == this.oneShotCount - 1) {
                    // This runs whenever the last entry of the one-shot range passes its trigger
                    // check.
                    if (this.stageNumber == 4)
                        playMusic(1, "boss2");
                    else if (this.stageNumber == 1)
                        playMusic(1, "boss1");
                }

                switch (eventTable[i * 4 + 1] & 0xFF) {
                    case 46:
                        try {
                            bossImage = Image.createImage("/s1b");
                        } catch (Exception ignored) { }

                        // The boss goes in slot 0. Slots 1 to 4 get type-47 parts at the same
                        // spot, with ticks 24, 18, 10 and 2.
                        setEntry(0, 46, eventTable[i * 4 + 2], eventTable[i * 4 + 3], eventTable[i * 4 + 1] >> 8 & 31, 0, 0, 0);

                        setEntry(1, 47, eventTable[i * 4 + 2], eventTable[i * 4 + 3], 0, 0, 0, 24);
                        setEntry(2, 47, eventTable[i * 4 + 2], eventTable[i * 4 + 3], 0, 0, 0, 18);
                        setEntry(3, 47, eventTable[i * 4 + 2], eventTable[i * 4 + 3], 0, 0, 0, 10);
                        setEntry(4, 47, eventTable[i * 4 + 2], eventTable[i * 4 + 3], 0, 0, 0, 2);

                        eventTable[i * 4] = 0;
                        this.active = true;

                        break;

                    case 49:
                        // The old image is dropped and collection requested before the boss image
                        // is loaded, so both never have to be held at once.
                        this.stageImage = null;
                        System.gc();

                        markAllActorsDying();
                        try {
                            bossImage = Image.createImage("/s2b");
                        } catch (Exception ignored) { }

                        setEntry(0, 49, eventTable[i * 4 + 2], eventTable[i * 4 + 3], eventTable[i * 4 + 1] >> 8 & 31, 0, 16, 0);
                        eventTable[i * 4] = 0;

                        break;

                    case 52:
                        try {
                            this.auxImage = null;
                            System.gc();
                            this.auxImage = Image.createImage("/s3b_");
                        } catch (Exception ignored) { }

                        playMusic(1, "bgm3_2");

                        // This rewrites row 9, columns 237 to 241, of the tile map.
                        this.collisionMap[9 * this.mapWidth + 237] = 16;
                        this.collisionMap[9 * this.mapWidth + 238] = this.collisionMap[9 * this.mapWidth + 239] = this.collisionMap[9 * this.mapWidth + 240] = 80;
                        this.collisionMap[9 * this.mapWidth + 241] = 64;

                        setEntry(0, 52, eventTable[i * 4 + 2], eventTable[i * 4 + 3], eventTable[i * 4 + 1] >> 8 & 31, 0, 0, -18);

                        eventTable[i * 4] = 0;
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

                            setEntry(0, 53, eventTable[i * 4 + 2], eventTable[i * 4 + 3], 0, 0, 1, 0);
                            eventTable[i * 4] = 0;
                        }

                        break;

                    case 56:
                        try {
                            this.stageImage = null;
                            System.gc();
                            this.bossImage = Image.createImage("/s4b");
                        } catch (Exception ignored) { }

                        setEntry(0, 56, eventTable[i * 4 + 2], eventTable[i * 4 + 3], 0, -9, 0, 0);

                        // Nine type-24 entities go in slots 1 to 9, 16 px apart. For example, k=1
                        // gives x-64 and dir -64, and k=9 gives x+64 and dir 64. The dir
                        // byte keeps the sign.
                        for (int k = 1; k < 10; k++) {
                            setEntry(k, 24, eventTable[i * 4 + 2] - 80 + k * 16, eventTable[i * 4 + 3] + 42, k * 16 - 80, 0, 0, 0);
                        }

                        // Fourteen tiles on row 12, columns 49 to 62, are set to 15.
                        value = 12 * this.mapWidth + 49;
                        this.collisionMap[value] = this.collisionMap[1 + value] = this.collisionMap[2 + value] = this.collisionMap[3 + value] = this.collisionMap[4 + value] =
                                this.collisionMap[5 + value] = this.collisionMap[6 + value] = this.collisionMap[7 + value] = this.collisionMap[8 + value] = this.collisionMap[9 + value] =
                                        this.collisionMap[10 + value] = this.collisionMap[11 + value] = this.collisionMap[12 + value] = this.collisionMap[13 + value] = 15;

                        this.floorY = (short) (mapHeight * 16);
                        // Matches the nine entities spawned above.
                        this.enemyCount = 9;

                        eventTable[i * 4] = 0;

                        break;

                    default:
                        spawnEntity(eventTable[i * 4 + 1] & 0xFF, eventTable[i * 4 + 2], eventTable[i * 4 + 3], eventTable[i * 4 + 1] >> 8 & 0x1F, true);
                        eventTable[i * 4] = 0;
                        ++this.nextEvent;

                        break;
                }
            }

            // The continuous range. These entries act every frame their trigger holds and stay
            // until they clear it themselves.
            for (int j = this.oneShotCount; j < eventTable.length / 4; j++) {
                if (eventTable[j * 4] == 0)
                    continue;

                if ((eventTable[j * 4] >> 14 & 1) == 1) {
                    if (cameraX < (eventTable[j * 4] & 0x3fff))
                        continue;

                } else if (cameraY > (eventTable[j * 4] & 0x3fff))
                    continue;

                switch (eventTable[j * 4 + 1] & 0xFF) {

                    case 101:
                    case 108:
                        // A zero x means scroll vertically until cameraY reaches y. A zero y means
                        // scroll horizontally until cameraX reaches x. If both are nonzero,
                        // nothing happens and the entry never retires.
                        if (eventTable[j * 4 + 2] == 0) {
                            if (eventTable[j * 4 + 3] < cameraY)
                                scroll(3);
                            else {
                                if ((eventTable[j * 4 + 1] & 0xFF) == 108)
                                    this.active = true;

                                eventTable[j * 4] = 0;
                            }

                        } else {
                            if (eventTable[j * 4 + 3] == 0) {
                                if (eventTable[j * 4 + 2] > cameraX)
                                    scroll(2);
                                else {
                                    if ((eventTable[j * 4 + 1] & 0xFF) == 108)
                                        this.active = true;

                                    eventTable[j * 4] = 0;
                                }
                            }
                        }

                        break;

                    case 102:
                        if (cameraX - 240 > eventTable[j * 4 + 2] + 22) {
                            eventTable[j * 4] = 0; continue; }

                        // Two shots in every 50 frames, at frames 0 and 5. If the player is within
                        // 22 px either side, nothing spawns.
                        if (frameCount % 50 == 0 || frameCount % 50 == 5) {
                            if (playerX > eventTable[j * 4 + 2] + 22)
                                spawnEntity(1, eventTable[j * 4 + 2] - 8, eventTable[j * 4 + 3], 0, true);
                            else if (playerX < eventTable[j * 4 + 2] - 22)
                                spawnEntity(1, eventTable[j * 4 + 2] + 8, eventTable[j * 4 + 3], 12, true);
                        }
                        break;

                    case 104:
                        if ((cameraX > eventTable[j * 4 + 2] && eventTable[j * 4 + 3] == 0)
                                || cameraY < eventTable[j * 4 + 3] && eventTable[j * 4 + 2] == 0) {
                            if (this.stageNumber != 4)
                                drawTiles(true);

                            eventTable[j * 4] = 0;
                        } else {
                            if (this.stageNumber == 1) {
                                // In boss stage 1, drawTiles(false) runs on frames 8 and 16 of
                                // each 24, and drawTiles(true) on frames 2 mod 8.
                                if (frameCount % 8 == 0 && frameCount % 24 != 0)
                                    drawTiles(false);
                                else if (frameCount % 8 == 2)
                                    drawTiles(true);

                            } else if (this.stageNumber == 4 && frameCount % 4 == 0)
                                drawTiles(true);
                        }

                        break;

                    case 105: {
                        if (cameraX - 240 > eventTable[j * 4 + 2]) {
                            eventTable[j * 4] = 0;
                            break;
                        }

                        int dir = eventTable[j * 4 + 1] >> 8 & 0x1f;
                        // Dir 18 spawns three times per 45 frames, dir 15 twice, and every
                        // other dir once.
                        if (frameCount % 45 == 0 || (frameCount % 45 == 5 && (dir == 15 || dir == 18))
                                || (frameCount % 45 == 10 && dir == 18)) {
                            value = spawnEntity(67, eventTable[j * 4 + 2], eventTable[j * 4 + 3], dir, true);
                            if (value > 0) {
                                // Byte 8 is the state.
                                this.entities[value * 10 + 8] = 1;
                            }
                        }

                        break;
                    }

                    case 106:
                    case 107:
                        // The entry is cleared here but still spawns this frame, because there is
                        // no break.
                        if (cameraY < eventTable[j * 4 + 3]) {
                            eventTable[j * 4] = 0;
                        }

                        if (frameCount % 30 == 0) {
                            int side = nextRandom(8);
                            // Type 106 always spawns type 8 at cameraY-240. Type 107 picks type 8
                            // or 9, and when the side roll is 0 it places the entity at cameraY.
                            if ((eventTable[j * 4 + 1] & 0xFF) == 106) {
                                value = 8;
                                side = 1;
                            } else {
                                value = 8 + nextRandom(2);
                            }

                            if (side != 0) {
                                int x = findOpenX(cameraY - 240, nextRandom(60) * 4);
                                if (x > 0) {
                                    spawnEntity(value, x, cameraY - 240, 18, false);
                                }
                            } else {
                                int x = findOpenX(cameraY, nextRandom(60) * 4);
                                if (x > 0) {
                                    // findFreeSlot may return -1, and setEntry ignores a negative
                                    // slot.
                                    setEntry(findFreeSlot(value, false), value, x, cameraY, 6, 8, 0, 0);
                                }
                            }
                        }
                        break;

                    case 110:
                        if (cameraX - 240 > eventTable[j * 4 + 2] + 20) {
                            eventTable[j * 4] = 0; continue; }

                        if (frameCount % 45 == 0 || frameCount % 45 == 5) {
                            if (playerX > eventTable[j * 4 + 2] + 20)
                                spawnEntity(15, eventTable[j * 4 + 2] - 20, eventTable[j * 4 + 3], 0, true);
                            else if (playerX < eventTable[j * 4 + 2] - 20)
                                spawnEntity(15, eventTable[j * 4 + 2] + 20, eventTable[j * 4 + 3], 12, true);
                        }
                        break;

                    case 111:
                        this.shakeY = 0;
                        if (cameraX >= eventTable[j * 4 + 2]) {
                            eventTable[j * 4] = 0;
                            break;
                        }

                        // shakeY is reset each frame and then set to -1, 0 or 1 from frameCount
                        // % 3. It stays 0 once the entry retires.
                        this.shakeY += frameCount % 3 - 1;
                        break;

                    case 112:
                        // Every fourth step toggles two tiles and moves eight pixels down
                        if ((eventTable[j * 4 + 1] >> 8 & 0x1f) % 4 == 0) {
                            if ((eventTable[j * 4 + 1] >> 8 & 0x1f) == 0) {
                                eventTable[j * 4] = 0;
                            }

                            // The tile index is taken before y moves down. Each toggle changes the
                            // tiles at (y/16, x/16) and the one to its right. With a count of 8,
                            // toggles happen at 8, 4 and 0, and the entry retires after the last
                            // one.
                            value = eventTable[j * 4 + 3] / 16 * this.mapWidth + eventTable[j * 4 + 2] / 16;
                            eventTable[j * 4 + 3] += 8;
                            if (this.collisionMap[value] == 5) {
                                this.collisionMap[value] = 0;
                                this.collisionMap[value + 1] = 0;
                            } else {
                                this.collisionMap[value] = 5;
                                this.collisionMap[value + 1] = 5;
                            }
                        }

                        // Subtracting 256 takes one off the count in bits 8 and up.
                        eventTable[j * 4 + 1] -= 256;
                        break;

                    case 113:
                        // Slot 23 starts at byte 230. While the camera has not passed x, that slot
                        // is held as type 51, and its frame byte (236) is reset when the type is
                        // first set.
                        if (cameraX > eventTable[j * 4 + 2]) {
                            eventTable[j * 4] = 0;
                            this.entities[230] = 0;
                        } else if (this.entities[230] != 51) {
                            this.entities[230] = 51;
                            this.entities[236] = 0;
                        }
                        break;

                    case 114:

                        for (int k = 24; k != 30; k++) {
                            if (eventTable[j * 4 + 2] == 0) break;
                            // Only free slots among 24 to 29 are filled. After the decrement, r
                            // spawns remain and x is cameraX + (r-1)*240. So r=1 gives cameraX
                            // with dir 12, and r=0 gives cameraX-240 with dir 0.
                            if (this.entities[k * 10] == 0) {
                                eventTable[j * 4 + 2]--;
                                setEntry(k, 15, this.cameraX - (1 - eventTable[j * 4 + 2]) * 240, eventTable[j * 4 + 3],
                                        eventTable[j * 4 + 2] == 1 ? 12 : 0, 0, 0, 0);
                            }
                        }

                        // The entry retires after one pass, even if some spawns found no slot.
                        eventTable[j * 4] = 0;
                        break;

                    case 116:
                        if (frameCount % 5 == 0) {
                            value = findFreeSlot(71, true);
                            // Type 71 slots are 30 to 46. This caps them at 42.
                            if (value != -1 && value <= 42) {
                                setEntry(value, 71, eventTable[j * 4 + 2], 2756, 6, 0, 1, -(3 + nextRandom(6)));

                                // The fourth short counts the remaining spawns
                                eventTable[j * 4 + 3]--;

                                // The count only drops when a slot was found.
                                if (eventTable[j * 4 + 3] == 0 || (eventTable[j * 4 + 2] < cameraX - 240)) {
                                    eventTable[j * 4] = 0;
                                }
                            }
                        }
                        break;

                    case 117:
                        for (int k = 0; k < 10; k++) {
                            setEntry(k, 54, eventTable[j * 4 + 2] + k * 16, eventTable[j * 4 + 3], 0, 0, 0, 0);
                        }

                        // Matches the ten slots filled above.
                        this.enemyCount = 10;
                        eventTable[j * 4] = 0;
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

                            value = (eventTable[j * 4] & 0x3fff) - 240;
                            setEntityPos(19, 1016, value);
                        }

                        else if (this.playerY < (eventTable[j * 4] & 0x3fff) - 240 - 32 && this.floorY > this.cameraY) {
                            this.floorY = (short) ((eventTable[j * 4] & 0x3fff) - 240 - 32 + 8);

                        } else if (this.cameraY > eventTable[j * 4 + 3] && this.floorY < this.cameraY
                                && this.cameraY <= (eventTable[j * 4] & 0x3fff) - 240 + 32) {
                            // While this branch holds, each frame shifts cameraY and baseY by 2,
                            // moves slot 19 to floorY+24, and moves the player only when
                            // animIndex is 7. autoScroll stays false until the entry retires.
                            this.cameraY += 2;
                            this.baseY += 2;

                            scroll(3);

                            this.floorY -= 2;
                            if (this.animIndex == 7)
                                this.playerY -= 2;

                            setEntityPos(19, 1016, this.floorY + 32 - 8);
                            this.autoScroll = false;
                        } else if (this.cameraY <= eventTable[j * 4 + 3] || this.bossDefeated) {
                            eventTable[j * 4] = 0;
                            this.autoScroll = true;
                        }

                        break;

                    case 119:
                        // Bits 9 and up of the type short count frames
                        eventTable[j * 4 + 1] += 4 << 7;
                        // The counter lives in bits 9 to 15. Adding 512 leaves the type byte and
                        // bit 8 alone. From a count of 64 the short turns negative, but the mask
                        // still reads 64.
                        value = eventTable[j * 4 + 1] >> 9 & 127;
                        if (value == 50 || value == 60 || value == 70)
                            spawnEntity(21, eventTable[j * 4 + 2], eventTable[j * 4 + 3], (eventTable[j * 4 + 1] & 511) == 119 ? 0 : 12, true);

                        if (value == 100) {
                            // Keeping only the low 9 bits restarts the counter and keeps the type
                            // and bit 8.
                            eventTable[j * 4 + 1] &= 511;
                        }

                        if (eventTable[j * 4 + 3] >= cameraY - 32)
                            eventTable[j * 4] = 0;
                        break;

                    case 103:
                        // Once bossDefeated is set, the entry retires. While active and slot 0's
                        // state is 0, it waits without spawning.
                        if (this.bossDefeated || (this.active && this.entities[8] == 0)) {
                            if (this.bossDefeated)
                                eventTable[j * 4] = 0;

                            break;
                        }
                        // falls through to the shared spawn code
                    case 109:
                    case 115:

                        if (this.stageNumber != 3 || cameraX < eventTable[j * 4 + 2]) {
                            // Frame 0 of each 60 always spawns. Frames 5 and 10 spawn only when
                            // their random roll comes out 0.
                            if (frameCount % 60 == 0 || frameCount % 60 == 5 || frameCount % 60 == 10) {
                                if ((frameCount % 60 != 5 || nextRandom(20) <= 0) && (frameCount % 60 != 10 || nextRandom(40) <= 0)) {

                                    // A roll of 0 spawns at cameraX with dir 12. Otherwise it
                                    // spawns at cameraX-240 with dir 0. y is the surface found
                                    // in that column.
                                    int sideRoll = nextRandom(2);
                                    switch (eventTable[j * 4 + 1] & 0xFF) {
                                        case 103:
                                            value = 1;
                                            break;
                                        case 109:
                                            value = 15;
                                            break;
                                        case 115:
                                            value = 7;
                                            if (nextRandom(3) != 0)
                                                eventTable[j * 4] = 0;
                                            break;
                                    }

                                    int surfaceY;
                                    if (sideRoll == 0) {
                                        surfaceY = findSolidY(cameraX, 224);
                                        if (surfaceY > 0)
                                            value = spawnEntity(value, cameraX, surfaceY, 12, false);
                                    } else {
                                        surfaceY = findSolidY(cameraX - 240, 224);
                                        if (surfaceY > 0)
                                            value = spawnEntity(value, cameraX - 240, surfaceY, 0, false);
                                    }

                                    // The low byte is masked because Java bytes are signed. For x
                                    // = 200 the low byte is stored as -56, and & 0xFF turns it
                                    // back into 200. In stage 3, an entity placed on tile 2 gets
                                    // frame 5.
                                    if (surfaceY > 0 && value != -1 && this.stageNumber == 3) {
                                        // x and y are stored as high and low bytes
                                        if (getTile((this.entities[value * 10 + 1] << 8) + (this.entities[value * 10 + 2] & 0xFF),
                                                (this.entities[value * 10 + 3] << 8) + (this.entities[value * 10 + 4] & 0xFF))
                                                == 2)
                                            this.entities[value * 10 + 7] = 5;
                                    }
                                }
                            }
                        }
                        else {
                            eventTable[j * 4] = 0;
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
                    this.music.stop();
                    this.music.close();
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
        public void setEntry(int i, int type, int x, int y, int dir, int frameIndex, int state, int tick) {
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

            this.entities[i * 10 + 5] = (byte) dir;
            // type must be at least 1 and within actorData.
            this.entities[i * 10 + 6] = this.actorData[type - 1][0]; // life
            this.entities[i * 10 + 7] = (byte) frameIndex;

            this.entities[i * 10 + 8] = (byte) state;
            this.entities[i * 10 + 9] = (byte) tick;
        }


        public int spawnEntity(int type, int x, int y, int dir, boolean fullRange) {
            // The slot's frame, state and tick start at 0.
            int newEntity = findFreeSlot(type, fullRange);
            if (newEntity >= 0) {
                setEntry(newEntity, type, x, y, dir, 0, 0, 0);
                return newEntity;
            } else
                return -1;
        }


        // Each range of types has its own range of slots
        public int findFreeSlot(int type, boolean fullRange) {
            // Types below 46, other than 16 and 18, use slots 10 to 29 (10 to 19 when fullRange is
            // false), with type 21 starting at 20. Types 46 to 65, plus 16 and 18, use 0 to 9.
            // Types 66 to 85 use 30 to 46, and 86 to 95 use 47 to 49. Anything higher uses 50 to
            // 59 (50 to 57 when fullRange is false). Type 21 with fullRange false searches an empty
            // range and always returns -1.
            int begin = 0;
            int n = 60;

            if (type < 46 && type != 16 && type != 18) {
                if (type == 21) {
                    begin = 20;
                } else {
                    begin = 10;
                }
                if (fullRange) {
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
                if (!fullRange) {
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


        public int spawnEntityAt(int type, int markType, int x, int y, int dir, boolean fullRange) {
            // The first spawn's slot is not returned.
            spawnEntity(type, x, y, dir, true);
            return spawnMarked(markType, x, y, fullRange);
        }


        public int spawnMarked(int type, int x, int y, boolean fullRange) {
            int slot = spawnEntity(type, x, y, 0, fullRange);
            // A spawn into slot 0 is returned but not marked with -1.
            if (slot > 0) {
                this.entities[slot * 10 + 7] = -1;
            }
            return slot;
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


        /**
         * Runs once per frame over all 60 slots, so entities needs at least 600 bytes. Slot number
         * matters: the 0x36 row logic addresses slots 0 to 9 directly, barrier contact only
         * kills slots below 30, and markAllActorsDying treats slots 0 to 29 and 30 to 46
         * differently.
         */
        public void updateActors() {
            // dir is not reset for each actor. The 0x07 shot, 0x43 and 0x48 branches assign it,
            // and handlers called later in the same frame receive whatever the last assignment
            // left. The extra coordinates are always passed as zero.
            int dir = 0;
            int extraX = 0;
            int extraY = 0;
            int extraX2 = 0;
            int extraY2 = 0;
            for (int index = 0; index < 60; index++) {
                if (entities[index * 10] != 0) {
                    byte kind = entities[index * 10];
                    // Kinds below 86 whose life has run out enter dying state 17 here, before
                    // their own branch runs, so each branch only has to handle 17 and up. Pickups
                    // (86 and up) use life 0 differently and are excluded.
                    if (kind < 86 && entities[index * 10 + 6] == 0 && entities[index * 10 + 8] < 17) {
                        entities[index * 10 + 8] = 17;
                    }
                    // Positions are 16-bit big-endian with a signed high byte, giving -32768 to
                    // 32767. Masking the low byte stops it from sign-extending.
                    int x = (entities[index * 10 + 1] << 8) | (entities[index * 10 + 2] & 0xFF);
                    int y = (entities[index * 10 + 3] << 8) | (entities[index * 10 + 4] & 0xFF);
                    // The tick counter is a byte. After 127 it wraps to -128, so tests like == 30
                    // or > 100 fire again about 256 frames later. A stored -1 reads 0 after this
                    // increment, which the 0x42, 0x44 and 0x47 branches test for.
                    entities[index * 10 + 9]++;

                    // Player contact is tested only while timer is 0 or barrier is set. It is
                    // never tested during animIndex 6, 16 or 20, for kinds 22, 46 and 48, or for
                    // actors already dying. Row kind-1 of actorData holds two hitboxes as
                    // offsets from the position: columns 1 to 4 for state 0 or below, and columns
                    // 5 to 8 for positive states.
                    if ((timer == 0 || barrier) && animIndex != 16 && animIndex != 6 && animIndex != 20 && kind < 86 && kind != 46 && kind != 48 && kind != 22
		    && entities[index*10+8]<17 && ((entities[index*10+8]<=0 && hitsPlayer(x+actorData[kind-1][1], x+actorData[kind-1][2], y+actorData[kind-1][3], y+actorData[kind-1][4]))
							||(entities[index*10+8]>0 && hitsPlayer(x+actorData[kind-1][5], x+actorData[kind-1][6], y+actorData[kind-1][7], y+actorData[kind-1][8])))) 
                    {
                        // With barrier the contact is reversed: an actor in slots 0 to 29 that
                        // touches the player starts dying instead, and higher slots are ignored.
                        if (barrier) {
                            if (index < 30) {
                                entities[index * 10 + 8] = 17;
                                entities[index * 10 + 6] = 0;
                            }
                        } else {
                            killPlayer();
                        }
                    }

                    spriteSwitch: switch (kind) {
                        case 0x01:
                        case 0x07:
                        case 0x0F:
                        case 0x14:
                            // The *n/1000 pattern turns a cosineValue result into pixels. For
                            // example, a result of 1000 gives a probe step of 8 and -1000 gives
                            // -8; other moves here use 6, 5, 4 or 2 the same way.
                            int step = cosineValue(entities[index * 10 + 5]) * 8 / 1000;
                            // Walker states: 0 walks. States 1 to 8 count up each frame, then rise
                            // 8 px while the new state is below 7 and 4 px after that. State 9
                            // turns into 10, which falls 8 px per frame until it lands. States 12
                            // and 13 hold a firing pose, and 17 and 18 are the death rise.
                            switch (entities[index * 10 + 8]) {
                                case 0:
                                    // Only kind 0x07 fires, every 30 ticks. Its direction is
                                    // flipped to face the player if needed, and state 13 records
                                    // that flip so case 13 can undo it when the pose ends.
                                    if (entities[index * 10] == 0x07 && entities[index * 10 + 9] == 30) {
                                        entities[index * 10 + 9] = 0;
                                        entities[index * 10 + 7] = 5;
                                        if (playerX > x) {
                                            if (entities[index * 10 + 5] == 0) {
                                                entities[index * 10 + 8] = 12;
                                            } else {
                                                entities[index * 10 + 5] ^= 0x0C;
                                                entities[index * 10 + 8] = 13;
                                            }
                                            // These offsets only move the spawn point of the shot.
                                            // The continue below skips setEntityPos, so the actor
                                            // itself stays put.
                                            x += 8;
                                            dir = 0;
                                        } else {
                                            if (entities[index * 10 + 5] == 0) {
                                                entities[index * 10 + 5] ^= 0x0C;
                                                entities[index * 10 + 8] = 13;
                                            } else {
                                                entities[index * 10 + 8] = 12;
                                            }
                                            x -= 8;
                                            dir = 12;
                                        }
                                        // The shot is spawned unless nextRandom(4) returns 0.
                                        if (nextRandom(4) != 0) {
                                            spawnEntityAt(0x42, 0x61, x, y + actorData[kind - 1][11], dir, false);
                                        }
                                        // continue skips both setEntityPos and the off-screen cull
                                        // for this actor on this frame. The same holds for every
                                        // continue in this loop.
                                        continue;
                                    } else {
                                        // Walking needs open space 64 px up at one, two and three
                                        // steps ahead. If the nearest of these is blocked the
                                        // walker turns round; if only a farther one is blocked it
                                        // keeps walking.
                                        if (getTile(x + step, y - 64) == 0 && getTile(x + step * 2, y - 64) == 0 && getTile(x + step * 3, y - 64) == 0) {
                                            // A wall one step ahead and 16 px up means: jump
                                            // (state 1) when standing on a tile, otherwise start
                                            // falling. The lowered y is stored right away because
                                            // continue skips the write at the end.
                                            if (getTile(x + step, y - 16) != 0) {
                                                if (getTile(x, y) != 0) {
                                                    entities[index * 10 + 8] = 1;
                                                    entities[index * 10 + 7] = 4;
                                                    continue;
                                                } else {
                                                    entities[index * 10 + 8] = 10;
                                                    y += 8;
                                                    entities[index * 10 + 7] = 4;
                                                    setEntityPos(index, x, y);
                                                    continue;
                                                }
                                            } else if (getTile(x + step * 3, y - 16) != 0 && getTile(x + step, y - 8) == 0) {
                                                entities[index * 10 + 8] = 1;
                                                entities[index * 10 + 7] = 4;
                                                continue;
                                            } else if (getTile(x + step, y - 8) != 0 && stageNumber != 3) {
                                                y -= 4;
                                                x += cosineValue(entities[index * 10 + 5]) * 6 / 1000;
                                            } else if (getTile(x + step, y + 8) != 0 && stageNumber != 3) {
                                                y += 4;
                                                x += cosineValue(entities[index * 10 + 5]) * 6 / 1000;
                                            } else if (getTile(x + step, y) == 0) {
                                                if (getTile(x + step * 3, y + 16) == 0) {
                                                    entities[index * 10 + 8] = 6;
                                                    entities[index * 10 + 7] = 4;
                                                    y -= 8;
                                                    // Only y changes here, so just the two y bytes are
                                                    // written.
                                                    entities[index * 10 + 3] = (byte) (y >> 8);
                                                    entities[index * 10 + 4] = (byte) (y & 0xFF);
                                                    continue;
                                                } else {
                                                    entities[index * 10 + 8] = 1;
                                                    entities[index * 10 + 7] = 4;
                                                    continue;
                                                }
                                            } else {
                                                x += cosineValue(entities[index * 10 + 5]) * 5 / 1000;
                                                // After moving, the walker steps up 4 px at a time
                                                // until the point 4 px above its feet is out of any
                                                // tile.
                                                while (getTile(x, y - 4) != 0) {
                                                    y -= 4;
                                                }
                                            }
                                        } else if (getTile(x + step, y - 64) != 0) {
                                            entities[index * 10 + 5] ^= 0x0C;
                                        } else {
                                            x += cosineValue(entities[index * 10 + 5]) * 5 / 1000;
                                        }
                                        // Kind 0x0F loops frames 5 to 7 once it is past frame 4,
                                        // and everything else loops frames 0 to 3. The
                                        // pre-increment is stored first, so frame 7 becomes 8 and
                                        // then 5.
                                        if (kind == 0x0F && entities[index * 10 + 7] > 4) {
                                            entities[index * 10 + 7] = ++entities[index * 10 + 7] > 7 ? 5 : entities[index * 10 + 7];
                                        } else {
                                            entities[index * 10 + 7] = ++entities[index * 10 + 7] > 3 ? 0 : entities[index * 10 + 7];
                                        }
                                    }
                                    break;
                                case 9:
                                    entities[index * 10 + 8] = 10;
                                    break;
                                // Intentional fall-through: an unlisted state counts up by one,
                                // then runs the vertical motion of case 10.
                                default:
                                    entities[index * 10 + 8]++;
                                case 10:
                                    if (entities[index * 10 + 8] < 7) {
                                        y -= 8;
                                    } else if (entities[index * 10 + 8] == 10) {
                                        y += 8;
                                    } else {
                                        y -= 4;
                                    }
                                    x += cosineValue(entities[index * 10 + 5]) * 4 / 1000;
                                    // Landing only counts while in state 10 and over a solid tile
                                    // one step ahead. Direction 13 is replaced by 0 or 12,
                                    // whichever faces the player.
                                    if (entities[index * 10 + 8] == 10 && getTile(x + step, y) != 0) {
                                        if (stageNumber == 3 && getTile(x + step, y) == 2) {
                                            entities[index * 10 + 7] = 5;
                                        }
                                        entities[index * 10 + 8] = 0;
                                        if (entities[index * 10 + 5] == 13) {
                                            if (x > playerX) {
                                                entities[index * 10 + 5] = 12;
                                            } else {
                                                entities[index * 10 + 5] = 0;
                                            }
                                        }
                                    }
                                    // Touching tile 1 or reaching baseY cancels this frame's
                                    // horizontal drift.
                                    if (getTile(x, y) == 1 || y >= baseY) {
                                        x -= cosineValue(entities[index * 10 + 5]) * 4 / 1000;
                                    }
                                    break;
                                case 12:
                                case 13:
                                    // Frame 5 is the firing pose. It advances to 6 once, and on
                                    // the next frame the state returns to 0.
                                    if (entities[index * 10 + 7] == 5) {
                                        entities[index * 10 + 7]++;
                                    } else {
                                        if (entities[index * 10 + 8] == 13) {
                                            entities[index * 10 + 5] ^= 0x0C;
                                        }
                                        entities[index * 10 + 8] = 0;
                                    }
                                    break;
                                // Dying: the actor rises 8 px per frame while drifting backwards
                                // at 2 px. Once the tick passes 3, the slot becomes death
                                // animation 0x60.
                                case 17:
                                    entities[index * 10 + 7] = 1;
                                    entities[index * 10 + 9] = 0;
                                    entities[index * 10 + 8] = 18;
                                    y -= 8;
                                    break;
                                case 18:
                                    y -= 8;
                                    x -= cosineValue(entities[index * 10 + 5]) * 2 / 1000;
                                    if (entities[index * 10 + 9] > 3) {
                                        entities[index * 10] = 0x60;
                                        y -= 8;
                                        entities[index * 10 + 7] = 0;
                                    }
                                    break;
                            }
                            setEntityPos(index, x, y);
                            break;
                        case 0x02:
                        case 0x03:
                        case 0x04:
                        case 0x05:
                            updateFighter(index, x, y, dir, kind);
                            break;
                        case 0x06:
                        case 0x12:
                            updateFixedGun(index, x, y, dir, kind, extraX, extraY);
                            break;
                        case 0x08:
                        case 0x09:
                            updateEnemyMotion(index, x, y, dir, kind, extraX, extraY, extraX2, extraY2);
                            break;
                        case 0x0A:
                            updateTurret(index, x, y, dir, kind, extraX, extraY);
                            break;
                        case 0x0B:
                            updateBoss(index, x, y, dir, kind, extraX, extraY);
                            break;
                        case 0x0C:
                            updateGunner(index, x, y, dir, kind, extraX, extraY);
                            break;
                        case 0x0D:
                        case 0x32:
                            updateJumper(index, x, y, dir, kind, extraX, extraY);
                            break;
                        case 0x0E:
                            updateBossPart(index, x, y, dir, kind);
                            break;
                        case 0x10:
                            updateJumper2(index, x, y, dir, kind);
                            break;
                        case 0x11:
                            updateShooter(index, x, y, dir, kind);
                            break;
                        case 0x13:
                            updatePatrolGunner(index, x, y, dir, kind);
                            break;
                        case 0x15:
                            updateHopper(index, x, y, dir, kind);
                            break;
                        case 0x16:
                            updateAimingTurret(index, x, y, dir, kind);
                            break;
                        case 0x17:
                            updateSlidingGunner(index, x, y, dir, kind);
                            break;
                        case 0x18:
                            updateBossHatch(index, x, y, dir, kind);
                            break;
                        case 0x2E:
                            updateScene(index, x, y, dir, kind);
                            break;
                        case 0x2F:
                            updateSoldier(index, x, y, dir, kind);
                            break;
                        case 0x30:
                            // 0x30 stays in state 0 until cameraY is at most 592, then waits in
                            // state 16 until its life runs out, which forces state 17 at the top
                            // of the loop.
                            switch (entities[index * 10 + 8]) {
                                case 0:
                                    if (cameraY <= 592) {
                                        entities[index * 10 + 8] = 16;
                                    }
                                    break;
                                case 17:
                                    spawnMarked(0x63, x, y - 20, true);
                                    entities[index * 10 + 8] = 18;
                                    entities[index * 10 + 9] = 0;
                                    break;
                                case 18:
                                    // Removal also drops auxImage and rewrites twelve map cells in
                                    // three groups spaced 15 apart. The first cell of each group
                                    // gets 0xCC and the next three are cleared.
                                    if (entities[index * 10 + 9] >= 6) {
                                        entities[index * 10] = 0;
                                        auxImage = null;
                                        collisionMap[411] = (byte) 0xCC;
                                        collisionMap[396] = (byte) 0xCC;
                                        collisionMap[381] = (byte) 0xCC;
                                        collisionMap[414] = 0;
                                        collisionMap[413] = 0;
                                        collisionMap[412] = 0;
                                        collisionMap[399] = 0;
                                        collisionMap[398] = 0;
                                        collisionMap[397] = 0;
                                        collisionMap[384] = 0;
                                        collisionMap[383] = 0;
                                        collisionMap[382] = 0;
                                    }
                                    break;
                            }
                            break;
                        case 0x31:
                            updateGuardian(index, x, y, dir, kind);
                            break;
                        case 0x33:
                            // 0x33 is pinned to the camera position every frame.
                            setEntityPos(index, cameraX, cameraY);
                            break;
                        case 0x34:
                            updateCannon(index, x, y, dir, kind);
                            break;
                        case 0x35:
                            updateIntro(index, x, y, dir, kind);
                            break;
                        case 0x36:
                            switch (entities[index * 10 + 8]) {
                                // Armed row: the first member whose life differs from column 0 of
                                // row 53 of actorData (the 0x36 row) starts the collapse. That
                                // member falls at once, members after it wait an extra frame in
                                // state 16, and members before it go to state 1. The row's ten map
                                // cells, columns 51 to 60, are cleared. This assumes the row fills
                                // slots 0 to 9, because their states are rewritten without
                                // checking type.
                                case -1:
                                    if (entities[index * 10 + 6] != actorData[53][0]) {
                                        int rowBase = (y / 16) * mapWidth + 51;
                                        rightScrollBlocked = true;
                                        upScrollBlocked = false;
                                        for (int slot = 0; slot < 10; slot++) {
                                            if (slot == index) {
                                                entities[index * 10 + 8] = 10;
                                                entities[index * 10 + 9] = 2;
                                            } else if (slot > index) {
                                                entities[slot * 10 + 8] = 16;
                                            } else {
                                                entities[slot * 10 + 8] = 1;
                                            }
                                            collisionMap[rowBase + slot] = 0;
                                        }
                                    }
                                    break;
                                case 0:
                                    // Arms the row once active is set. active drops again when
                                    // enemyCount reaches 0.
                                    if (active) {
                                        entities[index * 10 + 8] = -1;
                                    }
                                    break;
                                case 1:
                                    // State 1 waits until a neighbour is falling or gone, so the
                                    // collapse spreads outward one slot per frame.
                                    if (index < 9 && (entities[(index + 1) * 10 + 8] == 10 || entities[(index + 1) * 10] == 0)) {
                                        entities[index * 10 + 8] = 10;
                                        entities[index * 10 + 9] = 2;
                                    } else if (index > 0 && (entities[(index - 1) * 10 + 8] == 10 || entities[(index - 1) * 10] == 0)) {
                                        entities[index * 10 + 8] = 12;
                                        entities[index * 10 + 9] = 2;
                                    }
                                    break;
                                // State 12 is turned into 10 and falls through, so it behaves as
                                // 10 from the same frame.
                                case 12:
                                    entities[index * 10 + 8] = 10;
                                case 10:
                                    // Tile type 3 below ends the fall with life 0 and state 17.
                                    // Otherwise the stored y gains 8 plus tick/4*4 per frame; at
                                    // tick 9 that is 16 px.
                                    if (getTile(x, y + 8) == 3) {
                                        entities[index * 10 + 8] = 17;
                                        entities[index * 10 + 6] = 0;
                                        continue;
                                    } else {
                                        y += 8;
                                        setEntityPos(index, x, y + entities[index * 10 + 9] / 4 * 4);
                                    }
                                    break;
                                case 16:
                                    entities[index * 10 + 8] = 1;
                                    break;
                                case 17:
                                    // Each finished member becomes death animation 0x62 and lowers
                                    // enemyCount.
                                    entities[index * 10] = 0x62;
                                    entities[index * 10 + 7] = 0;
                                    enemyCount--;
                                    break;
                            }
                            // Every 0x36 checks this on every frame, so active clears in the same
                            // frame the count reaches 0.
                            if (enemyCount == 0) {
                                active = false;
                            }
                            break;
                        case 0x38:
                            updateScrollIntro(index, x, y, dir, kind);
                            break;
                        case 0x42:
                        case 0x44:
                            // A tick that reads 0 after the increment (a stored -1, or a wrap
                            // through -128) turns the shot into death animation 0x64.
                            if (entities[index * 10 + 9] == 0) {
                                entities[index * 10] = 0x64;
                                entities[index * 10 + 7] = 0;
                                continue;
                            } else if (getTile(x, y) == 1 || getTile(x, y) == 2) {
                                if (entities[index * 10 + 9] < 0) {
                                    if (mechaMode) {
                                        entities[index * 10] = 100;
                                    } else {
                                        entities[index * 10] = 0;
                                    }
                                    entities[index * 10 + 7] = 0;
                                } else {
                                    entities[index * 10] = 0;
                                }
                                continue;
                            } else {
                                // 0x44 moves 8 px per frame and 0x42 moves 5 px along its
                                // direction. y subtracts the sine term.
                                int speed;
                                if (entities[index * 10] == 0x44) {
                                    speed = 8;
                                } else {
                                    speed = 5;
                                }
                                if (entities[index * 10 + 9] % 3 == 0) {
                                    // The frame advances every third tick and wraps at the length
                                    // of bulletSequences row type-66, so 0x42 uses row 0.
                                    entities[index * 10 + 7] = ++entities[index * 10 + 7] >= bulletSequences[entities[index * 10] - 66].length ? 0 : entities[index * 10 + 7];
                                }
                                setEntityPos(index, x + cosineValue(entities[index * 10 + 5]) * speed / 1000, y - sineValue(entities[index * 10 + 5]) * speed / 1000);
                            }
                            break;
                        case 0x43:
                            switch (entities[index * 10 + 8]) {
                                // State 0 turns the shot into death animation 0x60. Leaving
                                // spriteSwitch here still lets it be culled.
                                case 0:
                                    entities[index * 10] = 0x60;
                                    entities[index * 10 + 7] = 0;
                                    break spriteSwitch;
                                case 10:
                                    if (getTile(x, y) == 1 || getTile(x, y) == 2) {
                                        entities[index * 10 + 8] = 0;
                                        continue;
                                    }
                                    break;
                            }
                            // Directions 0 and 12 move level, 4 px per frame once in state 10 and
                            // 6 px before that. Direction 21 drifts right 4 px in states 5 to 9,
                            // and any other direction drifts left in states 4 to 9.
                            dir = entities[index * 10 + 5];
                            switch (dir) {
                                case 0:
                                case 12:
                                    if (entities[index * 10 + 8] == 10) {
                                        x += cosineValue(dir) * 4 / 1000;
                                    } else {
                                        x += cosineValue(dir) * 6 / 1000;
                                    }
                                    break;
                                case 21:
                                    if (entities[index * 10 + 8] > 4 && entities[index * 10 + 8] <= 9) {
                                        x += 4;
                                    }
                                    break;
                                default:
                                    if (entities[index * 10 + 8] > 3 && entities[index * 10 + 8] <= 9) {
                                        x -= 4;
                                    }
                                    break;
                            }
                            // Arc: rise 4 or 6 px below state 8, then descend. The state counts up
                            // each frame until it reaches 10, then stays there.
                            if (dir == 0 || dir == 12) {
                                if (entities[index * 10 + 8] < 8) {
                                    y -= 4;
                                } else if (entities[index * 10 + 8] == 10) {
                                    y += 8;
                                } else {
                                    y += 6;
                                }
                            } else if (entities[index * 10 + 8] < 8) {
                                y -= 6;
                            } else {
                                y += 8;
                            }
                            setEntityPos(index, x, y);
                            if (entities[index * 10 + 8] != 10) {
                                entities[index * 10 + 8]++;
                            }
                            entities[index * 10 + 7] = ++entities[index * 10 + 7] >= bulletSequences[entities[index * 10] - 66].length ? 0 : entities[index * 10 + 7];
                            break;
                        case 0x45:
                            switch (entities[index * 10 + 8]) {
                                case 0:
                                    entities[index * 10] = 0x60;
                                    entities[index * 10 + 6] = 0;
                                    entities[index * 10 + 7] = 0;
                                    break;
                                case 10:
                                    // 0x45 falls in state 10 until tile 1 is 4 px below. The tick
                                    // is capped at 21, so the drop tick/3+1 peaks at 8 px; tick 9
                                    // gives 4. Here the direction byte is a pixel speed, and it
                                    // applies once it exceeds 1 or the cap is reached.
                                    if (getTile(x, y + 4) == 1) {
                                        entities[index * 10 + 8] = 0;
                                        continue;
                                    } else {
                                        if (entities[index * 10 + 9] >= 21) {
                                            entities[index * 10 + 9] = 21;
                                        }
                                        y += entities[index * 10 + 9] / 3 + 1;
                                        if (entities[index * 10 + 5] > 1 || entities[index * 10 + 9] == 21) {
                                            x -= entities[index * 10 + 5];
                                        }
                                    }
                                    break;
                                case 17:
                                    entities[index * 10] = 0x60;
                                    entities[index * 10 + 7] = 0;
                                    y -= 4;
                                    break;
                                // Rising states: every third tick the state goes up by one, and
                                // the climb is 11 minus the state. So it climbs 10 px at state 1
                                // and slows toward state 10, where the fall begins.
                                default:
                                    if (entities[index * 10 + 9] == 3) {
                                        entities[index * 10 + 8]++;
                                        entities[index * 10 + 9] = 0;
                                    }
                                    y -= 11 - entities[index * 10 + 8];
                                    x -= entities[index * 10 + 5];
                                    break;
                            }
                            setEntityPos(index, x, y);
                            break;
                        case 0x46: {
                            entities[index * 10 + 7] = ++entities[index * 10 + 7] >= bulletSequences[entities[index * 10] - 66].length ? 0 : entities[index * 10 + 7];
                            // 0x46 flies straight at 6 px and bobs. The previous offset,
                            // sine((tick-1)*3)*16/1000, is removed and the current one added, so
                            // the stored y keeps its baseline. The tick wraps from 9 to 0,
                            // covering angles 0 to 24 in steps of 3.
                            int x2 = x + cosineValue(entities[index * 10 + 5]) * 6 / 1000;
                            int adjustedY = y - sineValue((entities[index * 10 + 9] - 1) * 3) * 16 / 1000;
                            if (entities[index * 10 + 9] == 9) {
                                entities[index * 10 + 9] = 0;
                            }
                            setEntityPos(index, x2, adjustedY + sineValue(entities[index * 10 + 9] * 3) * 16 / 1000);
                        }
                        break;
                        case 0x47:
                            switch (entities[index * 10 + 8]) {
                                case 0:
                                    // The direction is mirrored when x reaches cameraX - 12 with a
                                    // direction below 6 or above 18, or reaches cameraX - 228 with
                                    // a direction strictly between 6 and 18. For example, 3
                                    // becomes 9 and 15 becomes 21. A tile 6 px above (direction
                                    // below 12) or below (above 12) applies 24 minus the direction
                                    // instead, so 3 becomes 21.
                                    x += cosineValue(entities[index * 10 + 5]) * 4 / 1000;
                                    y -= sineValue(entities[index * 10 + 5]) * 4 / 1000;
                                    if (x >= cameraX - 12 && (entities[index * 10 + 5] < 6 || entities[index * 10 + 5] > 18)
                                            || x <= cameraX - 240 + 12 && entities[index * 10 + 5] > 6 && entities[index * 10 + 5] < 18) {
                                        if (entities[index * 10 + 5] > 12) {
                                            entities[index * 10 + 5] = (byte) (36 - entities[index * 10 + 5]);
                                        } else {
                                            entities[index * 10 + 5] = (byte) (12 - entities[index * 10 + 5]);
                                        }
                                    } else if (getTile(x, y - 6) != 0 && entities[index * 10 + 5] < 12 || getTile(x, y + 6) != 0 && entities[index * 10 + 5] > 12) {
                                        entities[index * 10 + 5] = (byte) (24 - entities[index * 10 + 5]);
                                    }
                                    break;
                                case 1:
                                    // Entry state: fall 8 px per frame until the tick reads 0,
                                    // then drop 6 px and pick a direction. The random redraw runs
                                    // only while the direction is 0, 6, 12 or 18.
                                    if (entities[index * 10 + 9] == 0) {
                                        entities[index * 10 + 8] = 0;
                                        while (entities[index * 10 + 5] % 6 == 0) {
                                            entities[index * 10 + 5] = (byte) nextRandom(24);
                                        }
                                        y += 6;
                                    } else {
                                        y += 8;
                                    }
                                    break;
                                case 17:
                                    entities[index * 10] = 0x62;
                                    entities[index * 10 + 7] = 0;
                                    break;
                            }
                            setEntityPos(index, x, y);
                            break;
                        case 0x48:
                            entities[index * 10 + 7] = ++entities[index * 10 + 7] >= bulletSequences[entities[index * 10] - 66].length ? 0 : entities[index * 10 + 7];
                            // During animIndex 6, any 0x48 in states 3 to 15 switches to straight
                            // flight (state 2) aimed 12 px above the player.
                            if (animIndex == 6 && entities[index * 10 + 8] >= 3 && entities[index * 10 + 8] <= 15) {
                                entities[index * 10 + 5] = (byte) getDirection(x, y, playerX, playerY - 12);
                                entities[index * 10 + 8] = 2;
                            }
                            // Sequence: state 0 waits 20 ticks. States 12 and 14 home in until
                            // within 25 px vertically. States 13 and 15 re-aim every 12 ticks, and
                            // at tick 48 state 13 continues as 3 and 15 as 2. State 3 flies
                            // straight and becomes 14 at tick 10, while state 2 keeps flying
                            // straight.
                            switch (entities[index * 10 + 8]) {
                                case 0:
                                    if (entities[index * 10 + 9] == 20) {
                                        entities[index * 10 + 8] = 12;
                                    }
                                    break;
                                case 3:
                                    if (entities[index * 10 + 9] == 10) {
                                        entities[index * 10 + 8] = 14;
                                    }
                                case 2:
                                    dir = entities[index * 10 + 5];
                                    x += cosineValue(dir) * 2 / 1000;
                                    // Vertical speed is 4 px for directions below 12 and 2 px
                                    // otherwise.
                                    y -= sineValue(dir) * (dir < 12 ? 4 : 2) / 1000;
                                    break;
                                case 12:
                                case 14:
                                    if (absValue(y - playerY) > 25) {
                                        dir = quantizeAngle(getDirection(x, y, playerX, playerY - 12));
                                        x += cosineValue(dir) * 2 / 1000;
                                        y -= sineValue(dir) * (dir < 12 ? 4 : 2) / 1000;
                                    } else {
                                        entities[index * 10 + 8]++;
                                        entities[index * 10 + 9] = 0;
                                    }
                                    break;
                                case 13:
                                case 15:
                                    if (entities[index * 10 + 9] % 12 == 0) {
                                        entities[index * 10 + 5] = (byte) getDirection(x, y, playerX, playerY - 12);
                                    }
                                    dir = entities[index * 10 + 5];
                                    x += cosineValue(dir) * 2 / 1000;
                                    y -= sineValue(dir) * (dir < 12 ? 4 : 2) / 1000;
                                    if (entities[index * 10 + 9] == 48) {
                                        if (entities[index * 10 + 8] == 13) {
                                            entities[index * 10 + 8] = 3;
                                            entities[index * 10 + 9] = 0;
                                        } else {
                                            entities[index * 10 + 8] = 2;
                                        }
                                    }
                                    break;
                                case 17:
                                    entities[index * 10] = 0x62;
                                    entities[index * 10 + 7] = 0;
                                    break;
                            }
                            setEntityPos(index, x, y);
                            break;
                        case 0x49: {
                            // 0x49 copies the x of the actor whose slot number is stored in its
                            // state byte, so that byte must be 0 to 59. The direction byte counts
                            // down while it is 2 or more. Value 1 costs one still frame and
                            // becomes 0. From 0 the actor falls 16 px per frame until y + 16
                            // reaches 192, where the slot is freed.
                            byte targetSlot = entities[index * 10 + 8];
                            int targetX = (entities[targetSlot * 10 + 1] << 8) | (entities[targetSlot * 10 + 2] & 0xFF);
                            if (entities[index * 10 + 5] / 2 > 0) {
                                entities[index * 10 + 5]--;
                            } else {
                                y += 16;
                                if (entities[index * 10 + 5] == 1) {
                                    y -= 16;
                                    entities[index * 10 + 5] = 0;
                                }
                                if (y + 16 >= 192) {
                                    entities[index * 10] = 0;
                                }
                            }
                            setEntityPos(index, targetX, y);
                            break;
                        }
                        case 0x56:
                        case 0x57:
                        case 0x58:
                        case 0x59:
                        case 0x5A:
                        case 0x5B:
                        case 0x5C:
                            // A pickup starts as a carrier in state 0. When its life reaches 0 it
                            // is released: state 1, frame -1 so the increment below gives 0, tick
                            // 0, and a type 98 effect spawned at its position.
                            if (entities[index * 10 + 6] == 0 && entities[index * 10 + 8] == 0) {
                                entities[index * 10 + 8] = 1;
                                entities[index * 10 + 7] = -1;
                                entities[index * 10 + 9] = 0;
                                spawnEntity(98, x, y, 0, true);
                            }
                            // Exits through stateBlock skip settling, collection and expiry. The
                            // stateSwitch exit (state 16) skips only the fall.
                            stateBlock: {
                                stateSwitch: {
                                    switch (entities[index * 10 + 8]) {
                                        case 0: {
                                            // Carrier motion uses the frame byte as a phase from 0
                                            // to 23, removing the old 16-scaled offset and adding
                                            // the new one. Direction 6 rises 8 px while swaying
                                            // sideways, and other directions travel 8 px while
                                            // bobbing vertically. A carrier is never collected and
                                            // never expires.
                                            if (entities[index * 10 + 5] == 6) {
                                                y -= 8;
                                                int stepX = x - cosineValue(entities[index * 10 + 7]) * 16 / 1000;
                                                entities[index * 10 + 7] = (byte) (++entities[index * 10 + 7] % 24);
                                                x = stepX + cosineValue(entities[index * 10 + 7]) * 16 / 1000;
                                                break stateBlock;
                                            }
                                            x += cosineValue(entities[index * 10 + 5]) * 8 / 1000;
                                            int stepY = y - sineValue(entities[index * 10 + 7]) * 16 / 1000;
                                            entities[index * 10 + 7] = (byte) (++entities[index * 10 + 7] % 24);
                                            y = stepY + sineValue(entities[index * 10 + 7]) * 16 / 1000;
                                        }
                                        break stateBlock;
                                        case 1:
                                            // A released pickup rises 8 px per frame until past
                                            // tick 8 (tick 3 in mechaMode). Outside mechaMode, tile
                                            // 1 above also ends the rise.
                                            if (entities[index * 10 + 9] > 8 || entities[index * 10 + 9] > 3 && mechaMode) {
                                                entities[index * 10 + 8] = 10;
                                            }
                                            if (getTile(x, y - 8) == 1 && !mechaMode) {
                                                entities[index * 10 + 8] = 10;
                                            } else {
                                                y -= 8;
                                            }
                                            break;
                                        case 10:
                                            break;
                                        case 16:
                                            break stateSwitch;
                                        default:
                                            break stateBlock;
                                    }
                                    // In mechaMode the fall is 6 px per frame and ends at tick 12
                                    // whatever the tiles. Elsewhere it takes two 6 px probes per
                                    // frame, lands on a solid tile or at floorY, then backs up
                                    // 2 px at a time out of the tile.
                                    if (entities[index * 10 + 8] == 10) {
                                        if (mechaMode) {
                                            y += 6;
                                            if (entities[index * 10 + 9] == 12) {
                                                entities[index * 10 + 8] = 16;
                                            }
                                        } else {
                                            for (int pass = 0; pass < 2; pass++) {
                                                y += 6;
                                                if (getTile(x + 2, y) != 0 || y >= floorY) {
                                                    entities[index * 10 + 8] = 16;
                                                    while (getTile(x + 2, y - 2) != 0) {
                                                        y -= 2;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Outside mechaMode a resting pickup is clamped to floorY and
                                // sinks 2 px per frame while nothing is under it.
                                if (!mechaMode && entities[index * 10 + 8] == 16) {
                                    if (y > floorY) {
                                        y = floorY;
                                    } else if (getTile(x + 2, y) == 0) {
                                        y += 2;
                                    }
                                }
                                entities[index * 10 + 7] = (byte) ((entities[index * 10 + 7] + 1) % 4);
                                // Collection uses hitbox columns 5 to 8 and is skipped during
                                // animIndex 6 and 16. Each pickup adds 500 to score. 0x56 sets
                                // rapidFire, 0x5B kills every actor in slots 0 to 29, and 0x5C
                                // sets barrier with timer 100. 0x57 to 0x5A set weapon to type
                                // minus 85, that is 2 to 5.
                                if (animIndex != 16 && animIndex != 6 && hitsPlayer(x + actorData[entities[index * 10] - 1][5], x + actorData[entities[index * 10] - 1][6],
					y + actorData[entities[index * 10] - 1][7], y + actorData[entities[index * 10] - 1][8])) {
                                    score += 500;
                                    if (entities[index * 10] == 0x56) {
                                        rapidFire = true;
                                    } else if (entities[index * 10] == 0x5B) {
                                        markAllActorsDying();
                                    } else if (entities[index * 10] == 0x5C) {
                                        barrier = true;
                                        timer = 100;
                                    } else {
                                        weapon = (byte) (entities[index * 10] - 85);
                                    }
                                    entities[index * 10] = 0;
                                }
                                // An uncollected pickup is freed once its tick passes 100.
                                if (entities[index * 10 + 9] > 100) {
                                    entities[index * 10] = 0;
                                }
                            }
                            setEntityPos(index, x, y);
                            break;
                        case 0x60:
                        case 0x61:
                        case 0x62:
                        case 0x63:
                        case 0x64:
                            // Death animations 0x60 to 0x64 advance one frame per update and free
                            // the slot after the last frame of deathFrames row type-96.
                            entities[index * 10 + 7]++;
                            if (entities[index * 10 + 7] >= deathFrames[entities[index * 10] - 96].length) {
                                entities[index * 10] = 0;
                            }
                            break;
                    }
                    // Culling applies to slots 10 and up, and in slots 0 to 9 only to types 0x10
                    // and 0x12. It reads the stored bytes, so moves written this frame count. In
                    // these formulas cameraX is the right edge of a 240-pixel view. An actor is
                    // freed when it is more than 24 px past the left edge, more than 4 px past the
                    // right edge, more than 24 px below cameraY, or above world y -24.
                    if (entities[index * 10] != 0 && (index >= 10 || entities[index * 10] == 0x10 || entities[index * 10] == 0x12)) {
                        int screenX = (entities[index * 10 + 1] << 8) + (entities[index * 10 + 2] & 0xFF) - cameraX + 240;
                        int screenY = (entities[index * 10 + 3] << 8) + (entities[index * 10 + 4] & 0xFF);
                        if (screenX < -24 || screenX > 244 || screenY - cameraY > 24 || screenY < -24) {
                            entities[index * 10] = 0;
                        }
                        // In mechaMode, actors more than 4 px above cameraY - 240 are freed as
                        // well.
                        int relativeY = screenY + (240 - cameraY);
                        if (mechaMode && relativeY < -4) {
                            entities[index * 10] = 0;
                        }
                    }
                }
            }
        }


        /**
         * Starts the death sequence for every live actor in slots 0 to 29 that is not already
         * dying, then resets slots 30 to 46. Slots 47 to 59 are left alone.
         */
        public void markAllActorsDying() {
            for (int i = 0; i < 30; i++) {
                if (entities[i * 10] != 0 && entities[i * 10 + 8] < 17) {
                    entities[i * 10 + 8] = 17;
                    entities[i * 10 + 6] = 0;
                }
            }
            resetSecondaryActors();
        }


        /**
         * Every slot from 30 to 46 is overwritten whatever it held. 0x43 becomes death animation
         * 0x60; any other slot becomes 0x64 in mechaMode (empty slots included) and is freed
         * elsewhere. Frame and life are zeroed so an animation starts at its first frame.
         */
        public void resetSecondaryActors() {
            for (int i = 30; i < 47; i++) {
                if (entities[i * 10] == 0x43) {
                    entities[i * 10] = 0x60;
                } else if (mechaMode) {
                    entities[i * 10] = 0x64;
                } else {
                    entities[i * 10] = 0;
                }
                entities[i * 10 + 7] = 0;
                entities[i * 10 + 6] = 0;
            }
        }


        /**
          * Draws every non-empty slot into drawGraphics in slot order, so later slots cover earlier
          * ones. The clip is left at the full 180x180 screen.
          */
        public void drawScene(Graphics g) {
            //kept across entities: a case that sets no frame reuses the previous one
            int sceneFrame = 0;

            //loop through all entities
            for (int i = 0; i < 47; i++) {
                if(entities[i * 10] == 0) {
                    continue;
                }

                //unpack coordinates
                int ex = entities[i * 10 + 1] << 8 | entities[i * 10 + 2] & 0xFF;
                // The high byte keeps its sign and the low byte is masked, giving a signed 16-bit value.
                // Bytes 1 and -128 give 384; bytes -1 and 16 give -240.
                int ey = entities[i * 10 + 3] << 8 | entities[i * 10 + 4] & 0xFF;

                //screen position is (world - camera + 240) scaled by 3/4
                switch (entities[i * 10]) {
                    case 1:
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        sceneFrame = enemySequences[entities[i * 10] - 1][entities[i * 10 + 7]];
                        if(cosineValue(entities[i * 10 + 5]) > 0) {
                            drawGraphics.setClip(0, 0, 180, 180);
                            for(int j = 0; j < enemyParts[sceneFrame].length / 3; j++) {
                                // This x mirrors the plain branch below. A part at entity x + offset with width w
                                // is placed at entity x - offset - w; y is unchanged.
                                drawImagePart(drawGraphics, stageImage,
                                                enemyData[enemyParts[sceneFrame][j * 3] * 4 + 0] & 0xFF,
                                                enemyData[enemyParts[sceneFrame][j * 3] * 4 + 1] & 0xFF,
                                                enemyData[enemyParts[sceneFrame][j * 3] * 4 + 2],
                                                enemyData[enemyParts[sceneFrame][j * 3] * 4 + 3],
                                                Sprite.TRANS_MIRROR, (ex - cameraX + 240) * 3 / 4 - (enemyData[enemyParts[sceneFrame][j * 3] * 4 + 2] + enemyParts[sceneFrame][j * 3 + 1]),
                                                (ey - cameraY + 240) * 3 / 4 + enemyParts[sceneFrame][j * 3 + 2], 0);
                            }
                            break;
                        }
                        for(int j = 0; j < enemyParts[sceneFrame].length / 3; j++) {
                            int screenX = ((ex - cameraX + 240) * 3 / 4) + enemyParts[sceneFrame][j * 3 + 1];
                            int screenY = ((ey - cameraY + 240) * 3 / 4) + enemyParts[sceneFrame][j * 3 + 2];
                            drawGraphics.setClip(screenX, screenY,
                                            enemyData[enemyParts[sceneFrame][j * 3] * 4 + 2],
                                            enemyData[enemyParts[sceneFrame][j * 3] * 4 + 3]);
                            drawGraphics.drawImage(stageImage,
                                            screenX - (enemyData[enemyParts[sceneFrame][j * 3] * 4 + 0] & 0xFF),
                                            screenY - (enemyData[enemyParts[sceneFrame][j * 3] * 4 + 1] & 0xFF),
                                            0);
                        }
                        break;
                    case 2:
                    case 3:
                    case 5:
                    case 7:
                        sceneFrame = enemySequences[entities[i * 10] - 1][entities[i * 10 + 7]];
                        if(cosineValue(entities[i * 10 + 5]) > 0) {
                            drawGraphics.setClip(0, 0, 180, 180);
                            for(int j = 0; j < enemyParts[sceneFrame].length / 3; j++) {
                                // Source x and y are read without the 0xFF mask in this case, so each must stay
                                // within 0..127.
                                drawImagePart(drawGraphics, enemyImage,
                                                enemyData[enemyParts[sceneFrame][j * 3] * 4 + 0],
                                                enemyData[enemyParts[sceneFrame][j * 3] * 4 + 1],
                                                enemyData[enemyParts[sceneFrame][j * 3] * 4 + 2],
                                                enemyData[enemyParts[sceneFrame][j * 3] * 4 + 3],
                                                Sprite.TRANS_MIRROR, (ex - cameraX + 240) * 3 / 4 - (enemyData[enemyParts[sceneFrame][j * 3] * 4 + 2] + enemyParts[sceneFrame][j * 3 + 1]),
                                                (ey - cameraY + 240) * 3 / 4 + enemyParts[sceneFrame][j * 3 + 2], 0);
                            }
                            break;
                        }
                        for(int j = 0; j < enemyParts[sceneFrame].length / 3; j++) {
                            int screenX = ((ex - cameraX + 240) * 3 / 4) + enemyParts[sceneFrame][j * 3 + 1];
                            int screenY = ((ey - cameraY + 240) * 3 / 4) + enemyParts[sceneFrame][j * 3 + 2];
                            drawGraphics.setClip(screenX, screenY,
                                            enemyData[enemyParts[sceneFrame][j * 3] * 4 + 2],
                                            enemyData[enemyParts[sceneFrame][j * 3] * 4 + 3]);
                            drawGraphics.drawImage(enemyImage,
                                            screenX - enemyData[enemyParts[sceneFrame][j * 3] * 4 + 0],
                                            screenY - enemyData[enemyParts[sceneFrame][j * 3] * 4 + 1],
                                            0);
                        }
                        break;
                    case 13:
                    case 50: {
                        // Only the first triple of the boss row is used. Type 50 moves back 12 bytes, three
                        // rectangles earlier, but keeps that row's offsets.
                        sceneFrame = bossFrames[entities[i * 10 + 7] + 1][0] * 4;
                        if(entities[i * 10] == 50) {
                            sceneFrame -= 12;
                        }
                        if(cosineValue(entities[i * 10 + 5]) > 0) {
                            drawGraphics.setClip(0, 0, 180, 180);
                            drawImagePart(drawGraphics, bossImage,
                                            bossData[sceneFrame + 0],
                                            bossData[sceneFrame + 1],
                                            bossData[sceneFrame + 2],
                                            bossData[sceneFrame + 3],
                                            Sprite.TRANS_MIRROR, (ex - cameraX + 240) * 3 / 4 - (bossData[sceneFrame + 2] + bossFrames[entities[i * 10 + 7] + 1][1]),
                                            (ey - cameraY + 240) * 3 / 4 + bossFrames[entities[i * 10 + 7] + 1][2], 0);
                            break;
                        }
                        int screenX = (ex - cameraX + 240) * 3 / 4 + bossFrames[entities[i * 10 + 7] + 1][1];
                        int screenY = (ey - cameraY + 240) * 3 / 4 + bossFrames[entities[i * 10 + 7] + 1][2];
                        drawGraphics.setClip(screenX, screenY, bossData[sceneFrame + 2], bossData[sceneFrame + 3]);
                        drawGraphics.drawImage(bossImage,
                                        screenX - bossData[sceneFrame + 0],
                                        screenY - bossData[sceneFrame + 1],
                                        0);
                        break;
                    }
                    case 14: {
                        // Offsets in this case are world units added before the 3/4 scaling, so -32 and +24
                        // become about -24 and +18 pixels.
                        int screenX = ex - cameraX + 240;
                        int screenY = ey - cameraY + 240;
                        // Rectangle 1 or 2 alternates with byte 9. A negative byte 9 gives 0 or -1 from %, and
                        // so rectangle 0 or 1.
                        sceneFrame = entities[i * 10 + 9] % 2 + 1;
                        drawGraphics.setClip((screenX - 32) * 3 / 4, (screenY - 16) * 3 / 4, bossData[14], bossData[15]);
                        drawGraphics.drawImage(bossImage, (screenX - 32) * 3 / 4 + -(bossData[12] & 0xFF), (screenY - 16) * 3 / 4 + -bossData[13], 0);
                        drawGraphics.setClip((screenX + 24) * 3 / 4, (screenY - 16) * 3 / 4, bossData[14], bossData[15]);
                        drawGraphics.drawImage(bossImage, (screenX + 24) * 3 / 4 + -(bossData[12] & 0xFF), (screenY - 16) * 3 / 4 + -bossData[13], 0);
                        drawGraphics.setClip((screenX - 32) * 3 / 4, screenY * 3 / 4, bossData[18], bossData[19]);
                        drawGraphics.drawImage(bossImage, (screenX - 32) * 3 / 4 + -(bossData[16] & 0xFF), screenY * 3 / 4 + -bossData[17], 0);
                        drawGraphics.setClip((screenX + 24) * 3 / 4, screenY * 3 / 4, bossData[18], bossData[19]);
                        drawGraphics.drawImage(bossImage, (screenX + 24) * 3 / 4 + -(bossData[16] & 0xFF), screenY * 3 / 4 + -bossData[17], 0);
                        for(int qt = 0; qt < 6; qt++) {
                            drawGraphics.setClip((screenX - 24 + qt * 8) * 3 / 4, screenY * 3 / 4, bossData[sceneFrame * 4 + 2], bossData[sceneFrame * 4 + 3]);
                            drawGraphics.drawImage(bossImage, (screenX - 24 + qt * 8) * 3 / 4 + -(bossData[sceneFrame * 4 + 0] & 0xFF), screenY * 3 / 4 + -bossData[sceneFrame * 4 + 1], 0);
                        }
                        break;
                    }
                    case 19: {
                        // The clip is centred on the entity, using bossFrames row 6 as width and height. Byte
                        // 7's row supplies the source x and y directly, not through bossData.
                        int screenX = (ex - cameraX + 240) * 3 / 4 - bossFrames[6][0] / 2;
                        int screenY = (ey - cameraY + 240) * 3 / 4 - bossFrames[6][1] / 2;
                        drawGraphics.setClip(screenX, screenY, bossFrames[6][0], bossFrames[6][1]);
                        drawGraphics.drawImage(bossImage,
                                        screenX - (bossFrames[entities[i * 10 + 7]][0] & 0xFF),
                                        screenY - bossFrames[entities[i * 10 + 7]][1],
                                        0);
                        break;
                    }
                    case 24: {
                        int screenX = (ex - cameraX + 240) * 3 / 4 + bossFrames[1][1];
                        int screenY = (ey - cameraY + 240) * 3 / 4 + bossFrames[1][2];
                        drawGraphics.setClip(screenX, screenY,
                                        bossData[bossFrames[1][0] * 4 + 2] & 0xFF,
                                        bossData[bossFrames[1][0] * 4 + 3] & 0xFF);
                        drawGraphics.drawImage(bossImage,
                                        screenX - (bossData[bossFrames[1][0] * 4 + 0] & 0xFF),
                                        screenY - (bossData[bossFrames[1][0] * 4 + 1] & 0xFF),
                                        0);
                        // A second copy is drawn at the fixed screen y 48, whatever the entity's y.
                        drawGraphics.setClip(screenX, 48,
                                        bossData[bossFrames[1][0] * 4 + 2] & 0xFF,
                                        bossData[bossFrames[1][0] * 4 + 3] & 0xFF);
                        drawGraphics.drawImage(bossImage,
                                        screenX - (bossData[bossFrames[1][0] * 4 + 0] & 0xFF),
                                        48 - (bossData[bossFrames[1][0] * 4 + 1] & 0xFF),
                                        0);
                        break;
                    }
                    case 46:
                        // Byte 8 of 20 skips this entity entirely.
                        if(entities[i * 10 + 8] == 20) {
                            break;
                        }
                        // Three layers are drawn in order, each over the last: row 0, then rows 1..4 cycling
                        // with byte 9 % 4, then rows 5..7 with byte 9 % 3. A negative byte 9 would push the
                        // second layer's row index as low as -2.
                        for (int k = 0; k < 3; k++) {
                            if(k == 0) {
                                sceneFrame = 0;
                            } else if(k == 1) {
                                sceneFrame = entities[i * 10 + 9] % 4 + 1;
                            } else {
                                sceneFrame = entities[i * 10 + 9] % 3 + 5;
                            }
                            for (int j = 0; j < bossFrames[sceneFrame].length / 3; j++) {
                                int screenX = ((ex - cameraX + 240) * 3 / 4) + bossFrames[sceneFrame][j * 3 + 1];
                                int screenY = ((ey - cameraY + 240) * 3 / 4) + bossFrames[sceneFrame][j * 3 + 2];
                                drawGraphics.setClip(screenX, screenY,
                                                bossData[bossFrames[sceneFrame][j * 3] * 4 + 2] & 0xFF,
                                                bossData[bossFrames[sceneFrame][j * 3] * 4 + 3] & 0xFF);
                                drawGraphics.drawImage(bossImage,
                                                screenX - (bossData[bossFrames[sceneFrame][j * 3] * 4 + 0] & 0xFF),
                                                screenY - (bossData[bossFrames[sceneFrame][j * 3] * 4 + 1] & 0xFF),
                                                0);
                            }
                        }
                        if(entities[i * 10 + 8] == 16) {
                            // Rectangles 17..19 cycle with byte 9 % 3; multiplying by 4 turns the rectangle
                            // number into a byte offset.
                            sceneFrame = (entities[i * 10 + 9] % 3 + 17) * 4;
                            int screenX = (ex - cameraX + 240 + 44) * 3 / 4;
                            int screenY = (ey - cameraY + 240 - 8) * 3 / 4;
                            drawGraphics.setClip(screenX, screenY,
                                            bossData[sceneFrame + 2] & 0xFF,
                                            bossData[sceneFrame + 3] & 0xFF);
                            drawGraphics.drawImage(bossImage,
                                            screenX - (bossData[sceneFrame + 0] & 0xFF),
                                            screenY - (bossData[sceneFrame + 1] & 0xFF),
                                            0);
                        }
                        if(entities[i * 10 + 7] != 0) {
                            // A nonzero byte 7 selects row byte 7 + 7, so 1 uses row 8, just past the layer rows
                            // 0..7.
                            sceneFrame = entities[i * 10 + 7] + 7;
                            int screenX = (ex - cameraX + 240) * 3 / 4 + bossFrames[sceneFrame][1];
                            int screenY = (ey - cameraY + 240) * 3 / 4 + bossFrames[sceneFrame][2];
                            drawGraphics.setClip(screenX, screenY,
                                            bossData[bossFrames[sceneFrame][0] * 4 + 2] & 0xFF,
                                            bossData[bossFrames[sceneFrame][0] * 4 + 3] & 0xFF);
                            drawGraphics.drawImage(bossImage,
                                            screenX - (bossData[bossFrames[sceneFrame][0] * 4 + 0] & 0xFF),
                                            screenY - (bossData[bossFrames[sceneFrame][0] * 4 + 1] & 0xFF),
                                            0);
                        }
                        break;
                    case 47: {
                        // Byte 5 picks rectangle 14, 16 or 15 (byte offsets 56, 64, 60). Any other value
                        // leaves sceneFrame as the last entity set it, and it is then read as a byte offset.
                        switch (entities[i * 10 + 5]) {
                            case 0:
                                sceneFrame = 56;
                                break;
                            case 12:
                                sceneFrame = 64;
                                break;
                            case 18:
                                sceneFrame = 60;
                                break;
                            default:
                                break;
                        }
                        int screenX = (ex - cameraX + 240) * 3 / 4;
                        int screenY = (ey - cameraY + 240) * 3 / 4;
                        drawGraphics.setClip(screenX, screenY,
                                        bossData[sceneFrame + 2] & 0xFF,
                                        bossData[sceneFrame + 3] & 0xFF);
                        drawGraphics.drawImage(bossImage,
                                        screenX - (bossData[sceneFrame + 0] & 0xFF),
                                        screenY - (bossData[sceneFrame + 1] & 0xFF),
                                        0);
                        break;
                    }
                    case 48: {
                        drawGraphics.setClip(0, 0, 180, 180);
                        int screenX = ex - cameraX + 240;
                        int screenY = ey - cameraY + 240;
                        drawGraphics.drawImage(auxImage, (screenX - 32) * 3 / 4, (screenY - 80) * 3 / 4, 0);
                        break;
                    }
                    case 49: {
                        // Byte 8 of 18 skips this entity entirely.
                        if(entities[i * 10 + 8] == 18) {
                            break;
                        }
                        int screenX = (ex - cameraX + 240) * 3 / 4;
                        int screenY = (ey - cameraY + 240) * 3 / 4;
                        drawGraphics.setClip(0, 0, 180, 180);
                        drawGraphics.setColor(0);
                        // A black bar 6 pixels high and as wide as rectangle 0 sits directly above the
                        // entity's screen point.
                        drawGraphics.fillRect(screenX + bossFrames[0][1], screenY - 6,
                                        bossData[2], 6);
                        drawGraphics.setClip(screenX + bossFrames[0][1], screenY + bossFrames[0][2],
                                        bossData[2], bossData[3]);
                        drawGraphics.drawImage(bossImage,
                                        screenX + bossFrames[0][1] - bossData[0],
                                        screenY + bossFrames[0][2] - bossData[1],
                                        0);
                        // Offsets -24, +18 and -18 here are screen pixels, added after scaling.
                        if(entities[i * 10 + 8] == 0) {
                            drawGraphics.setClip(screenX - 24, screenY - 18,
                                            bossData[14], bossData[15]);
                            drawGraphics.drawImage(bossImage,
                                            screenX - (bossData[12] & 0xFF) - 24,
                                            screenY - 18 - bossData[13],
                                            0);
                            drawGraphics.setClip(screenX + 18, screenY - 18,
                                            bossData[14], bossData[15]);
                            drawGraphics.drawImage(bossImage,
                                            screenX - (bossData[12] & 0xFF) + 18,
                                            screenY - 18 - bossData[13],
                                            0);
                        }
                        break;
                    }
                    case 51: {
                        //tiled strip, 128 world units per tile
                        int screenX = -(cameraX - 240) % 128;
                        while(screenX < 240) {
                            if(screenX + cameraX - 240 == 3328) {
                                drawGraphics.setClip(screenX * 3 / 4, 12, 72, 48);
                                drawGraphics.drawImage(auxImage, screenX * 3 / 4, 12, 0);
                                drawGraphics.setClip((screenX + 96) * 3 / 4, 12, 18, 48);
                                drawGraphics.drawImage(auxImage, (screenX + 96 - 128) * 3 / 4, 12, 0);
                                // This break leaves only the while loop; the break after the loop ends the case.
                                // The tile at world x 3328 is the last one drawn. Its screen columns 72 to 89 show
                                // sheet columns from 96 on instead of 72, because the second draw is shifted 128
                                // world units (96 pixels) left.
                                break;
                            }
                            drawGraphics.setClip(screenX * 3 / 4, 12, 96, 48);
                            drawGraphics.drawImage(auxImage, screenX * 3 / 4, 12, 0);
                            screenX += 128;
                        }
                        break;
                    }
                    case 52:
                        sceneFrame = entities[i * 10 + 7];
                        for (int k = 0; k < backdropLayouts[sceneFrame].length / 3; k++) {
                            int screenX = (ex - cameraX + 240) * 3 / 4 + backdropLayouts[sceneFrame][k * 3 + 1];
                            int screenY = (ey - cameraY + 240) * 3 / 4 + backdropLayouts[sceneFrame][k * 3 + 2];
                            drawGraphics.setClip(screenX, screenY,
                                            backdropFrames[backdropLayouts[sceneFrame][k * 3] * 4 + 2],
                                            backdropFrames[backdropLayouts[sceneFrame][k * 3] * 4 + 3]);
                            if (backdropLayouts[sceneFrame][k * 3] == 0) {
                                // When byte 9 % 4 is 1, 2 or 3, a coloured 12x12 square is filled before part 0 is
                                // drawn. It sits 6 left of and 24 above the entity's own screen point, not the
                                // part's, and the clip already set to part 0's rectangle trims it.
                                int flash = entities[i * 10 + 9] % 4;
                                if (flash != 0) {
                                    if (flash == 1) {
                                        drawGraphics.setColor(253, 119, 99);
                                    } else if (flash == 2) {
                                        drawGraphics.setColor(214, 46, 5);
                                    } else {
                                        drawGraphics.setColor(167, 3, 1);
                                    }
                                    drawGraphics.fillRect(screenX - backdropLayouts[sceneFrame][k * 3 + 1] - 6, screenY - backdropLayouts[sceneFrame][k * 3 + 2] - 24, 12, 12);
                                }
                            }
                            drawGraphics.drawImage(auxImage,
                                            screenX - backdropFrames[backdropLayouts[sceneFrame][k * 3] * 4 + 0],
                                            screenY - backdropFrames[backdropLayouts[sceneFrame][k * 3] * 4 + 1],
                                            0);
                        }
                        break;
                    case 53:
                        // Byte 8 of 19 skips both the tiles and the box.
                        if(entities[i * 10 + 8] == 19) {
                            break;
                        }
                        if(entities[i * 10 + 8] != 0) {
                            //tile map, 14 tiles per row, cut off below y 168
                            for(int qt = 0; qt < bossData.length && ey + qt / 14 * 16 < 168; qt++) {
                                int screenX = (ex - cameraX + 240 + qt % 14 * 16) * 3 / 4;
                                int screenY = (ey - cameraY + 240 + qt / 14 * 16) * 3 / 4;
                                if(ey + qt / 14 * 16 == 160) {
                                    drawGraphics.setClip(screenX, screenY, 12, 6);
                                } else if(ey + qt / 14 * 16 == 164) {
                                    drawGraphics.setClip(screenX, screenY, 12, 3);
                                } else if(ey + qt / 14 * 16 == 156) {
                                    drawGraphics.setClip(screenX, screenY, 12, 9);
                                } else {
                                    drawGraphics.setClip(screenX, screenY, 12, 12);
                                }
                                // Each tile byte picks a 12-pixel cell from a sheet 15 cells wide. Tile 17 reads
                                // column 2, row 1, which is source (24, 12). Tile bytes must be non-negative.
                                drawGraphics.drawImage(bossImage,
                                                screenX - bossData[qt] % 15 * 12,
                                                screenY - bossData[qt] / 15 * 12,
                                                0);
                            }
                        }
                        if(entities[i * 10 + 8] != 1) {
                            // byte 9 / 4 picks the colour: 0 and 7 brightest, 1 and 6 middle, and any other
                            // value darkest except 3 and 4. For 3 and 4 neither the fill nor the image is drawn.
                            // The image is drawn from the sheet origin into the 48x36 box.
                            int flash = entities[i * 10 + 9] / 4;
                            if(flash != 3 && flash != 4) {
                                if(flash != 0 && flash != 7) {
                                    if(flash != 1 && flash != 6) {
                                        drawGraphics.setColor(167, 3, 1);
                                    } else {
                                        drawGraphics.setColor(214, 46, 5);
                                    }
                                } else {
                                    drawGraphics.setColor(253, 119, 99);
                                }
                                int screenX = (ex - cameraX + 240) * 3 / 4;
                                int screenY = (ey - cameraY + 240) * 3 / 4;
                                drawGraphics.setClip(screenX + 60, screenY + 24, 48, 36);
                                drawGraphics.fillRect(screenX + 60, screenY + 24, 48, 36);
                                drawGraphics.drawImage(bossImage,
                                                screenX + 60,
                                                screenY + 24,
                                                0);
                            }
                        }
                        break;
                    case 54: {
                        int screenX = ex - cameraX + 240;
                        int screenY = ey - cameraY + 240;
                        drawGraphics.setClip((screenX - 8) * 3 / 4, (screenY - 8) * 3 / 4, 12, 12);
                        drawGraphics.drawImage(auxImage, (screenX - 8) * 3 / 4, (screenY - 8) * 3 / 4, 0);
                        break;
                    }
                    case 55: {
                        // There is no +240 here, so with ex equal to cameraX the strip starts at the left edge.
                        // The left cap at -8, thirteen 16-unit pieces from +16 and the right cap at +224
                        // together span 240 world units, the full 180-pixel width.
                        int screenX = ex - cameraX;
                        int screenY = ey - cameraY + 240;
                        drawGraphics.setClip((screenX - 8) * 3 / 4, (screenY - 32) * 3 / 4, 18, 24);
                        drawGraphics.drawImage(auxImage, (screenX - 8) * 3 / 4, (screenY - 32) * 3 / 4, 0);
                        drawGraphics.setClip((screenX + 240 - 16) * 3 / 4, (screenY - 32) * 3 / 4, 18, 24);
                        // Drawing the image 72 (right cap) or 32 (middle) world units left of the clip shows
                        // sheet columns from about 42 and 24; the left cap shows columns from 0.
                        drawGraphics.drawImage(auxImage, (screenX + 240 - 24 - 48) * 3 / 4, (screenY - 32) * 3 / 4, 0);
                        for(int qt = 0; qt < 13; qt++) {
                            drawGraphics.setClip((screenX + 16 + qt * 16) * 3 / 4, (screenY - 32) * 3 / 4, 12, 24);
                            drawGraphics.drawImage(auxImage, (screenX + 16 + qt * 16 - 32) * 3 / 4, (screenY - 32) * 3 / 4, 0);
                        }
                        break;
                    }
                    case 56:
                        if(entities[i * 10 + 8] != 19) {
                            for (int k = 0; k < bossFrames[0].length / 3; k++) {
                                int screenX = (ex - cameraX + 240) * 3 / 4 + bossFrames[0][k * 3 + 1];
                                int screenY = (ey - cameraY + 240) * 3 / 4 + bossFrames[0][k * 3 + 2];
                                drawGraphics.setClip(screenX, screenY,
                                                bossData[bossFrames[0][k * 3] * 4 + 2] & 0xFF,
                                                bossData[bossFrames[0][k * 3] * 4 + 3] & 0xFF);
                                drawGraphics.drawImage(bossImage,
                                                screenX - (bossData[bossFrames[0][k * 3] * 4 + 0] & 0xFF),
                                                screenY - (bossData[bossFrames[0][k * 3] * 4 + 1] & 0xFF),
                                                0);
                            }
                        }
                        break;
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                    case 73: {
                        byte frameIndex = entities[i * 10 + 7];
                        sceneFrame = bulletSequences[entities[i * 10] - 66][frameIndex];
                        for (int k = 0; k < bulletParts[sceneFrame].length / 3; k++) {
                            int screenX = (ex - cameraX + 240) * 3 / 4 + bulletParts[sceneFrame][k * 3 + 1];
                            int screenY = (ey - cameraY + 240) * 3 / 4 + bulletParts[sceneFrame][k * 3 + 2];
                            drawGraphics.setClip(screenX, screenY,
                                            bulletData[bulletParts[sceneFrame][k * 3] * 4 + 2],
                                            bulletData[bulletParts[sceneFrame][k * 3] * 4 + 3]);
                            drawGraphics.drawImage(bulletImage,
                                            screenX - bulletData[bulletParts[sceneFrame][k * 3] * 4 + 0],
                                            screenY - bulletData[bulletParts[sceneFrame][k * 3] * 4 + 1],
                                            0);
                        }
                        break;
                    }
                    default:
                        // Only types 96 and up fit here. Any other type not listed above gives a negative
                        // deathFrames row and an ArrayIndexOutOfBoundsException.
                        sceneFrame = deathFrames[entities[i * 10] - 96][entities[i * 10 + 7]];
                        for (int k = 0; k < effectParts[sceneFrame].length / 3; k++) {
                            int screenX = (ex - cameraX + 240) * 3 / 4 + effectParts[sceneFrame][k * 3 + 1];
                            int screenY = (ey - cameraY + 240) * 3 / 4 + effectParts[sceneFrame][k * 3 + 2];
                            drawGraphics.setClip(screenX, screenY,
                                            effectData[effectParts[sceneFrame][k * 3] * 4 + 2],
                                            effectData[effectParts[sceneFrame][k * 3] * 4 + 3]);
                            drawGraphics.drawImage(effectImage,
                                            screenX - (effectData[effectParts[sceneFrame][k * 3] * 4 + 0] & 0xFF),
                                            screenY - effectData[effectParts[sceneFrame][k * 3] * 4 + 1],
                                            0);
                        }
                        break;
                }
            }

            //loop through the remaining entity slots
            for (int i = 47; i < 60; i++) {
                if(entities[i * 10] == 0) {
                    continue;
                }

                //unpack coordinates
                int ex = entities[i * 10 + 1] << 8 | entities[i * 10 + 2] & 0xFF;
                int ey = entities[i * 10 + 3] << 8 | entities[i * 10 + 4] & 0xFF;

                if(entities[i * 10] < 96) {
                    // Byte 8 of 0 draws only the first part of row 0.
                    if(entities[i * 10 + 8] == 0) {
                        int screenX = (ex - cameraX + 240) * 3 / 4 + effectParts[0][1];
                        int screenY = (ey - cameraY + 240) * 3 / 4 + effectParts[0][2];
                        drawGraphics.setClip(screenX, screenY,
                                        effectData[effectParts[0][0] * 4 + 2],
                                        effectData[effectParts[0][0] * 4 + 3]);
                        drawGraphics.drawImage(effectImage,
                                        screenX - effectData[effectParts[0][0] * 4 + 0],
                                        screenY - effectData[effectParts[0][0] * 4 + 1],
                                        0);
                    } else {
                        // Each type gets four rows after row 0. Type 86 with frame 0..3 uses rows 1..4, and
                        // type 87 with frame 2 uses 4 + 2 + 1 = 7. Row 0 is kept for byte 8 being 0.
                        int partIdx = (entities[i * 10] - 86) * 4 + entities[i * 10 + 7] + 1;
                        for (int k = 0; k < effectParts[partIdx].length / 3; k++) {
                            int screenX = (ex - cameraX + 240) * 3 / 4 + effectParts[partIdx][k * 3 + 1];
                            int screenY = (ey - cameraY + 240) * 3 / 4 + effectParts[partIdx][k * 3 + 2];
                            drawGraphics.setClip(screenX, screenY,
                                            effectData[effectParts[partIdx][k * 3] * 4 + 2],
                                            effectData[effectParts[partIdx][k * 3] * 4 + 3]);
                            drawGraphics.drawImage(effectImage,
                                            screenX - effectData[effectParts[partIdx][k * 3] * 4 + 0],
                                            screenY - effectData[effectParts[partIdx][k * 3] * 4 + 1],
                                            0);
                        }
                    }
                    continue;
                }
                byte frameIndex = entities[i * 10 + 7];
                //negative frame index is clamped to the first frame
                if(frameIndex < 0) {
                    frameIndex = 0;
                }
                byte partIdx = deathFrames[entities[i * 10] - 96][frameIndex];
                for (int k = 0; k < effectParts[partIdx].length / 3; k++) {
                    int screenX = (ex - cameraX + 240) * 3 / 4 + effectParts[partIdx][k * 3 + 1];
                    int screenY = (ey - cameraY + 240) * 3 / 4 + effectParts[partIdx][k * 3 + 2];
                    drawGraphics.setClip(screenX, screenY,
                                    effectData[effectParts[partIdx][k * 3] * 4 + 2],
                                    effectData[effectParts[partIdx][k * 3] * 4 + 3]);
                    drawGraphics.drawImage(effectImage,
                                    screenX - (effectData[effectParts[partIdx][k * 3] * 4 + 0] & 0xFF),
                                    screenY - effectData[effectParts[partIdx][k * 3] * 4 + 1],
                                    0);
                }
            }

            //reset clip
            drawGraphics.setClip(0, 0, 180, 180);
        }


        /**
         * State 0 aims and fires, 12 is a one-tick firing pose, 17 starts the ending and 18
         * carries it on.
         */
        public void updateFighter(int slot, int sx, int sy, int dir, int subType) {
            switch (entities[slot * 10 + 8]) {
                case 17:
                    if (subType == 3) {
                        entities[slot * 10 + 7] = 2;
                    } else if (subType == 4) {
                        entities[slot * 10 + 7] = 0;
                    } else {
                        entities[slot * 10 + 7] = 4;
                    }
                    // The position is stored 8 above the sy passed in, and 16 above once the timer
                    // passes 3, when the type also becomes 96.
                    sy -= 8;
                    entities[slot * 10 + 9] = 0;
                    entities[slot * 10 + 8] += 1; // state 18
                    setEntityPos(slot, sx, sy);
                    break;

                case 18:
                    sy -= 8;
                    // The cosine is doubled and then divided by 1000, so 1000 moves 2 pixels and
                    // any magnitude under 500 truncates to 0.
                    sx = sx - (cosineValue(entities[slot * 10 + 5]) * 2 / 1000);
                    if (entities[slot * 10 + 9] > 3) {
                        entities[slot * 10 + 0] = 96;
                        sy -= 8;
                        entities[slot * 10 + 7] = 0;
                    }
                    setEntityPos(slot, sx, sy);
                    break;

                case 12:
                    entities[slot * 10 + 7]--;
                    entities[slot * 10 + 8] = 0;
                    break;

                case 0:
                    // face and lean toward the player
                    if (subType != 3) {
                        if (this.playerX > sx) {
                            entities[slot * 10 + 5] = 0;
                        } else {
                            entities[slot * 10 + 5] = 12;
                        }
                        if (subType != 4) {
                        if (this.playerY < sy - 8) {
                            entities[slot * 10 + 7] = 4;
                        } else if (this.playerY > sy + 8) {
                            entities[slot * 10 + 7] = 0;
                            } else {
                            entities[slot * 10 + 7] = 2;
                            }
                        }
                    }

                    // fire on fixed timer values
                    if (entities[slot * 10 + 9] == 39 || entities[slot * 10 + 9] == 42
                            || ((entities[slot * 10 + 9] == 45) && (entities[slot * 10 + 0] == 5))) {

                        if (subType != 4) {
                            int aimAngle;

                            if (subType == 3) {
                                aimAngle = 12;
                            } else {
                                aimAngle = getDirection(sx, sy + 16, this.playerX, this.playerY);
                                // An aim one step either side of 18 snaps to 18, and one either
                                // side of 6 snaps to 6.
                                if (aimAngle == 17 || aimAngle == 19) {
                                    aimAngle = 18;
                                } else if (aimAngle == 5 || aimAngle == 7) {
                                    aimAngle = 6;
                                }
                            }

                            // The muzzle offset from row subType - 1 is added when the cosine is
                            // negative and subtracted otherwise. The frame byte picks the offset
                            // pair, so subType must be at least 1.
                            if (cosineValue(entities[slot * 10 + 5]) < 0) {
                                spawnEntityAt(66, 97,
                                        sx + (actorData[subType - 1][11 + entities[slot * 10 + 7]]),
                                        sy + actorData[subType - 1][12 + entities[slot * 10 + 7]],
                                        aimAngle, false);
                            } else {
                                spawnEntityAt(66, 97,
                                        sx - actorData[subType - 1][11 + entities[slot * 10 + 7]],
                                        sy + actorData[subType - 1][12 + entities[slot * 10 + 7]],
                                        aimAngle, false);
                            }
                        } else {
                            int beamSlot = spawnEntity(67, sx,
                                                       sy + actorData[subType - 1][11], entities[slot * 10 + 5], true);
                            // Only a positive slot number gets state 4.
                            if (beamSlot > 0) {
                                entities[beamSlot * 10 + 8] = 4;
                            }
                        }

                        // State 12 lasts one tick: case 12 takes back the frame step below and
                        // returns to state 0.
                        entities[slot * 10 + 8] = 12;
                        entities[slot * 10 + 7]++;
                    }
                    if ((entities[slot * 10 + 9] == 45)) {
                        entities[slot * 10 + 9] = 0;
                    }
                    break;
            }
        }


        public void updateEnemyMotion(int slot, int sx, int sy, int unusedDir, int subType,
                               int stepX, int stepY, int extraX2, int extraY2) {
            int dir;

            move:
            {
                if (subType == 9 && entities[slot * 10 + 9] % 30 == 0 && entities[slot * 10 + 8] != 17) {
                    // this type fires at the player every 30 ticks
                    entities[slot * 10 + 8] += 12;
                    int aim = getDirection(sx, sy, this.playerX, this.playerY);
                    int fireAngle = quantizeAngle(aim) / 3;
                    int bx = sx + actorData[8][11 + fireAngle * 2];
                    int by = sy + actorData[8][12 + fireAngle * 2];
                    setEntry(findFreeSlot(66, true), 66, bx, by, aim, 0, 0, -20);
                    spawnMarked(97, bx, by, false);
                    dir = quantizeAngle(aim);
                } else {
                    int tx;
                    int ty;
                    if (entities[slot * 10 + 8] != 1 && entities[slot * 10 + 8] != 3) {
                        tx = this.playerX;
                        ty = this.playerY;
                    } else {
                        // leaving: head straight off the top or bottom of the screen
                        tx = sx;
                        if (sy >= this.cameraY - 160) {
                            ty = this.cameraY + 30;
                        } else {
                            ty = this.cameraY - 240 - 10;
                        }
                    }

                    dir = entities[slot * 10 + 5];
                    switch (entities[slot * 10 + 8]) {
                        case 0:
                        case 1:
                            dir = quantizeAngle(getDirection(sx, sy, tx, ty));
                            // no direct reversal between up and down
                            if (dir == 18 && entities[slot * 10 + 5] == 6 || dir == 6 && entities[slot * 10 + 5] == 18) {
                                if (sx > 120) {
                                    dir = 12;
                                } else {
                                    dir = 0;
                                }
                            }
                            // Even states 0 and 2 chase the player and odd states 1 and 3 leave.
                            // Adding 2 keeps that parity and marks the direction as chosen, so
                            // states 2 and 3 keep it until they are dropped back to 0 or 1.
                            entities[slot * 10 + 8] += 2;
                            break;

                        case 2:
                        case 3:
                            break;

                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            entities[slot * 10 + 8] -= 12;
                            // After that pause, an enemy at or below cameraY - 60 with dir under
                            // 12, or at or above cameraY - 180 with dir over 12, switches to
                            // leaving (state 1).
                            if (sy >= this.cameraY - 60 && dir < 12 || sy <= this.cameraY - 180 && dir > 12) {
                                entities[slot * 10 + 8] = 1;
                            }
                            break move;

                        case 17:
                            entities[slot * 10 + 0] = 96;
                            sy -= 8;
                            entities[slot * 10 + 7] = 1;
                            entities[slot * 10 + 9] = 0;
                            break move;

                        default:
                            break move;
                    }

                    // step of 2 pixels along the direction's signs
                    if (cosineValue(dir) > 0) {
                        stepX = 2;
                    } else if (cosineValue(dir) < 0) {
                        stepX = -2;
                    }
                    if (sineValue(dir) > 0) {
                        stepY = -2;
                    } else if (sineValue(dir) < 0) {
                        stepY = 2;
                    }

                    // Checks the tile the step would reach before moving. A slide applies only
                    // when the target lies on that side and the blocked step also moved on the
                    // other axis.
                    if (getTile(sx + stepX, sy + stepY) != 0) {
                        // blocked: slide along the wall or turn back
                        if (getTile(sx, sy + 2) == 0 && (ty > sy) && (stepX != 0)) {
                            dir = 18;
                            sy+=2;
                        } else if (getTile(sx, sy - 2) == 0 && (ty < sy) && (stepX != 0)) {
                            dir = 6;
                            sy-=2;
                        } else if (getTile(sx + 2, sy) == 0 && (tx > sx) && (stepY != 0)) {
                            dir = 0;
                            sx+=2;
                        } else if (getTile(sx - 2, sy) == 0 && (tx < sx) && (stepY != 0)) {
                            dir = 12;
                            sx-=2;
                        } else {
                            // No free side: reverse on the 24-step circle (18 to 6, 0 to 12) and
                            // step 2 pixels back from the wall.
                            dir = (entities[slot * 10 + 5] + 12) % 24;
                            sx-=stepX;
                            sy-=stepY;
                        }
                    } else {
                        sx+=stepX;
                        sy+=stepY;

                        // past the target with a free way back: pick a new direction next time
                        if ((sx > tx + 16
                                     && getTile(sx - 2, sy) == 0 && (dir == 6 || dir == 18))

                                || (sx < tx - 16
                                            && getTile(sx + 2, sy) == 0 && (dir == 6 || dir == 18))
                                || (sy > ty +32
                                            && getTile(sx, sy - 2) == 0 && (dir == 12 || dir == 0))

                                || (sy < ty -32
                                            && getTile(sx, sy + 2) == 0 && (dir == 12 || dir == 0))) {
                            // States 2 and 3 fall back to 0 and 1 so the next call picks a fresh
                            // direction toward the target.
                            if (entities[slot * 10 + 8] == 2) {
                                entities[slot * 10 + 8]=0;
                            } else if (entities[slot * 10 + 8] == 3) {
                                entities[slot * 10 + 8]=1;
                            }
                        }
                    }

                    // A chasing enemy turns to leaving when animIndex is 16, or when it is in the
                    // lower band with dir over 12 or the upper band with dir under 12 while more
                    // than 60 pixels from playerX.
                    if ((entities[slot * 10 + 8] == 2 || entities[slot * 10 + 8] == 0)
                            && (animIndex == 16 || ((sy >= this.cameraY - 60 && dir > 12
                                                            && absValue(sx - this.playerX) > 60) || (sy <= this.cameraY - 180 && dir < 12 && absValue(sx - this.playerX) > 60)))) {
                        entities[slot * 10 + 8]=1;
                    }
                }
            }

            // animation frame from direction, or alternate the two frames
            if (entities[slot * 10 + 5] != dir) {
                entities[slot * 10 + 5] = (byte) dir;
                // Even frames 0..8 come from the direction: 0 and 12 give 4, 3 and 9 give 6, 6
                // gives 8, 15 and 21 give 2, 18 gives 0. The odd frame after each is its
                // alternate.
                if (dir < 9) {
                    entities[slot * 10 + 7] = (byte) ((dir / 3) * 2 + 4);
                } else if (dir < 18) {
                    entities[slot * 10 + 7] = (byte) (12 - (dir / 3) * 2);
                } else {
                    entities[slot * 10 + 7] = (byte) ((dir / 3) * 2 - 12);
                }
            } else {
                // Same direction as last tick: toggle between the even frame and the odd one after
                // it, e.g. 4 to 5 and back.
                if ((entities[slot * 10 + 7] % 2) == 0) {
                    entities[slot * 10 + 7]++;
                } else {
                    entities[slot * 10 + 7]--;
                }
            }

            setEntityPos(slot, sx, sy);
            if (entities[slot * 10 + 9] == 60) {
                entities[slot * 10 + 9] = 0;
            }
        }


        /**
         * State 17 spawns 99 16 pixels above. State 18 counts its own timer to 10, then clears the
         * type.
         */
        public void updateFixedGun(int slot, int sx, int sy, int dir,
                                      int entityType, int extraX, int extraY) {
            switch (entities[slot * 10 + 8]) {
                case 17:
                    spawnMarked(99, sx, sy - 16, true);
                    entities[slot * 10 + 8]+=1;
                    entities[slot * 10 + 9] = 0;
                    break;
                case 18:
                    entities[slot * 10 + 9]+=1;
                    if (entities[slot * 10 + 9] == 10) {
                        entities[slot * 10 + 0] = 0;
                    }
                    break;
                case 12:
                    entities[slot * 10 + 8]=0;
                    break;
                case 0:
                    // Type 6 first raises its frame to 2, then fires once at timer 20, and only
                    // while facing 12. The timer wraps at 40.
                    if (entityType==6) {
                        if (entities[slot * 10 + 7]!=2) {
                            entities[slot * 10 + 7]++;
                        } else {
                            if (entities[slot * 10 + 9] == 20) {
                                if (entities[slot * 10 + 5] == 12) {
                                    spawnEntityAt(68, 97,
                                            sx + actorData[entityType - 1][11],
                                            sy + actorData[entityType - 1][12], 12, false);
                                    entities[slot * 10 + 8] = 12;
                                }
                            }
                            if (entities[slot * 10 + 9] == 40) {
                                entities[slot * 10 + 9] = 0;
                            }
                        }
                    } else {
                        if ((entities[slot * 10 + 9] >= 60) && (entities[slot * 10 + 9] <= 67) || (entities[slot * 10 + 9] >= 20) && (entities[slot * 10 + 9] <= 24)) {
                            // Timer 20..24 gives column 13, 16, 19, 22, 25, and 60..67 gives 13 up
                            // to 34. Each shot reads three bytes of row 17 from that column on.
                            int column = entities[slot * 10 + 9] % 10;
                            column = column * 3 + 13;
                            setEntry(findFreeSlot(69, true), 69,
                                    sx + actorData[17][11],
                                    sy + actorData[17][12],
                                    actorData[17][column],
                                    0,
                                    actorData[17][column + 1],
                                    actorData[17][column + 2]);
                            entities[slot * 10 + 7] = 1;
                        } else {
                            entities[slot * 10 + 7] = 0;
                        }
                        // Wrapping at 80 repeats both firing windows. The frame is 1 inside them
                        // and 0 outside.
                        if (entities[slot * 10 + 9] == 80) {
                            entities[slot * 10 + 9] = 0;
                        }
                    }
                    break;
            }
        }


        public void updateTurret(int slot, int sx, int sy, int unusedDir, int kind,
                          int extraX, int extraY) {
            int dir;

            switch (entities[slot * 10 + 8]) {
                case 0:
                    dir = getDirection(sx, sy, this.playerX, this.playerY);

                    // Fires at timer 20 and 23. The timer wraps at 30.
                    if (entities[slot * 10 + 9] == 20 || (entities[slot * 10 + 9] == 23
                            )) {
                        int fireAngle = quantizeAngle(dir) / 3;
                        int bx = sx + (actorData[8][ 11 + fireAngle * 2]);
                        int by = sy + actorData[8][ 12 + fireAngle * 2];
                        setEntry(findFreeSlot(66, true), 66,
                                 bx, by, dir, 0, 0, -20);
                        spawnMarked(97, bx, by, false);
                        entities[slot * 10 + 8]=12;
                    }

                    dir = quantizeAngle(dir);
                    entities[slot * 10 + 5] = (byte) dir;
                    if (dir < 9) {
                        entities[slot * 10 + 7] = (byte) ((dir / 3) * 2 + 4);
                    } else if (dir < 18) {
                        entities[slot * 10 + 7] = (byte) (12 - (dir / 3) * 2);
                    } else {
                        entities[slot * 10 + 7] = (byte) ((dir / 3) * 2 - 12);
                    }

                    // firing frame
                    if ((entities[slot * 10 + 8] == 12)) {
                        entities[slot * 10 + 7]++;
                    }
                    break;

                case 17:
                    entities[slot * 10 + 0] = 96;
                    sy -= 8;
                    setEntityPos(slot, sx, sy);
                    entities[slot * 10 + 7] = 0;
                    entities[slot * 10 + 9] = 0;
                    break;

                case 12:
                    entities[slot * 10 + 8]=0;
                    entities[slot * 10 + 7]--;
                    break;
            }
            if (entities[slot * 10 + 9] == 30) {
                entities[slot * 10 + 9] = 0;
            }
        }


        public void updateBoss(int slot, int sx, int sy, int unusedDir, int kind, int extraX, int extraY) {
            if (entities[slot * 10 + 8] == 17) {
                entities[slot * 10 + 9] = 0;
                entities[slot * 10 + 8]=18;
                spawnMarked(99, sx - 12, sy - 20, true);
                return;
            } else if (entities[slot * 10 + 8] == 18) {
                if (entities[slot * 10 + 9] == 10) {
                    entities[slot * 10 + 0] = 0;
                }
                // stop once no slot from 10 to 29 holds type 11
                int t;
                // The table must hold at least 30 slots. active turns false only when no slot from
                // 10 to 29 has type 11.
                for (t = 10; t < 30; t++) {
                    if ((entities[t* 10 + 0] == 11)) {
                        break;
                    }
                }
                if (t == 30) {
                    this.active = false;
                }
                return;
            }

            // turn direction and body frame
            int dir = quantizeAngle(getDirection(sx, sy, this.playerX, this.playerY));
            // Directions 0..5 fold to 0 and 6..11 fold to 12, so the body faces only 0 or 12..23.
            if (dir < 12) {
                if (dir < 6) {
                    dir = 0;
                } else  {
                    dir = 12;
                }
            }
            entities[slot * 10 + 5] = (byte) dir;
            int frame;
            if (dir == 0 || dir==12) {
                frame=2;
            } else
            if (dir == 18 ) {
                frame=0;
            } else {
                frame = 1;
            }
            entities[slot * 10 + 7] = (byte) frame;

            // fire bullets
            if ((entities[slot * 10 + 9] % 20 == 0)) {
                int bx, by;
                // The x offset is negated when dir is 0 or 21.
                bx = sx + actorData[10][ 11 + frame*2] * ((dir != 0 && dir != 21) ? 1 : -1);
                by = sy + actorData[10][ 12 + frame*2];
                setEntry(findFreeSlot(66, true), 66,
                         bx, by - 6, dir, 0, 0, -22);
                spawnMarked(97, bx, by - 5, false);
                entities[slot * 10 + 7] += 3;
            }

            if ((entities[slot * 10 + 9] % 24 == 0)) {
                // Three shots, from sx, sx - 10 and sx + 10 in directions 18, 17 and 19.
                setEntry(findFreeSlot(68, true), 68, sx, sy - 6, 18, 0, 0, -16);
                spawnMarked(97, sx, sy - 5, false);
                setEntry(findFreeSlot(68, true), 68, sx - 10, sy - 6, 17, 0, 0, -16);
                spawnMarked(97, sx - 10, sy - 5, false);
                setEntry(findFreeSlot(68, true), 68, sx + 10, sy - 6, 19, 0, 0, -16);
                spawnMarked(97, sx + 10, sy - 5, false);
                entities[slot * 10 + 7] += 6;
            }

            if (entities[slot * 10 + 9] == 120) {
                entities[slot * 10 + 9] = 0;
            }
        }


        public void updateGunner(int slot, int sx, int sy, int unusedDir, int kind, int extraX, int extraY) {
            switch (entities[slot * 10 + 8]) {
                case 0:
                    // wake up once the player is up to 96 pixels below
                    if (this.playerY - sy < 96 && this.playerY > sy) {
                        entities[slot * 10 + 8] = 1;
                    }
                    break;

                case 1: {
                    int aim = getDirection(sx, sy, this.playerX, this.playerY);
                    int dir = quantizeAngle(aim);
                    // Directions 1..11 snap to 0 or 12 by side. Below, 18 gives frame 0, 21 gives
                    // 1, 0 gives 2, 15 gives 3 and 12 gives 4.
                    if (dir < 12 && dir > 0) {
                        if (sx > this.playerX) {
                            dir = 12;
                        } else {
                            dir = 0;
                        }
                    }
                    if (dir >= 18) {
                        entities[slot * 10 + 7] = (byte) (dir / 3 - 6);
                    } else if (dir == 0) {
                        entities[slot * 10 + 7] = 2;
                    } else {
                        entities[slot * 10 + 7] = (byte) (8 - dir / 3);
                    }

                    // Fires at timer 21, 24 and 27. The timer wraps at 30.
                    if (entities[slot * 10 + 9] == 21 || entities[slot * 10 + 9] == 24 || entities[slot * 10 + 9] == 27) {
                        // spread the shot randomly when the aim is off the drawn direction
                        if (aim != dir) {
                            if (nextRandom(2) == 0) {
                                aim = (aim - 1) % 24;
                            } else if (nextRandom(2) == 0) {
                                aim = (aim + 1) % 24;
                            }
                        }
                        // The frame byte picks the muzzle offset pair in row 11.
                        int bx = sx + actorData[11][11 + entities[slot * 10 + 7] * 2];
                        int by = sy + actorData[11][12 + entities[slot * 10 + 7] * 2];
                        setEntry(findFreeSlot(66, true), 66, bx, by, aim, 0, 0, -18);
                        spawnMarked(97, bx, by, false);
                    }

                    // Once sy exceeds playerY by more than 56, the gunner goes to state 19 and
                    // byte 6 becomes -1.
                    if (sy - this.playerY > 56) {
                        entities[slot * 10 + 8] = 19;
                        entities[slot * 10 + 6] = -1;
                    }
                    break;
                }

                case 17:
                    entities[slot * 10 + 8] = 18;
                    entities[slot * 10 + 9] = 0;
                    spawnMarked(99, sx - 12, sy - 16, true);
                    break;

                case 18:
                    if (entities[slot * 10 + 9] == 10) {
                        entities[slot * 10 + 0] = 0;
                    }
                    break;
            }
            if (entities[slot * 10 + 9] == 30) {
                entities[slot * 10 + 9] = 0;
            }
        }


        /**
         * sx and sy are rebuilt from slot 0, so xc and yc are never read.
         */
        public void updateJumper(int slot, int x, int y, int unusedDir, int type, int extraX, int extraY) {
            int sx, sy;

            // placed relative to the position in slot 0
            if (type==13) {
                // The position is kept as a signed high byte and a low byte. The mask keeps the
                // low byte in 0..255, so high 1 and low (byte)0x90 give 256 + 144 = 400, not 256 -
                // 112.
                sx=(entities[1]*256+(entities[2]&255))+(slot==2?-28:28);
                sy=((entities[3]*256)+(entities[4]&255))-32;
            }
            else {
                sx=(entities[1]*256+(entities[2]&255));
                sy=((entities[3]*256)+(entities[4]&255))-56;
            }

            if (entities[slot * 10 + 8] == 17) {
                entities[slot * 10 + 9] = 0;
                entities[slot * 10 + 8]=18;
                // A type 50 ending starts the boss fight. Slot 0's timer restarts, and this slot
                // and slot 4 are emptied.
                if (type==50) {
                    resetSecondaryActors();
                    bossDefeated =true;
                    // put slots 0, 2 and 3 into state 17 and clear slot 4
                    entities[0 * 10 + 8] = 17;
                    entities[0 * 10 + 9] = 0;
                    entities[2 * 10 + 8] = 17;
                    entities[3 * 10 + 8] = 17;
                    entities[4 * 10 + 0] = 0;
                    entities[slot * 10 + 0] = 0;
                }
                spawnMarked(99, sx - 12, sy - 20, true);
            } else if (entities[slot * 10 + 8] == 18) {
                // At timer 10 the timer jumps to 19 and the part faces 12. Slot 2 takes frame 1
                // and other slots frame 0. The state stays 18.
                if (entities[slot * 10 + 9] == 10) {
                    entities[slot * 10 + 9] = 19;
                    entities[slot * 10 + 5] = 12;
                    if (slot==2) {
                        entities[slot * 10 + 7] =1;
                    } else {
                        entities[slot * 10 + 7] = 0;
                    }
                }
            } else if (entities[slot * 10 + 8] != 19) {
                // turn direction and body frame
                int dir = quantizeAngle(getDirection(sx, sy, this.playerX, this.playerY));
                if (dir < 12) {
                    if (dir < 6) {
                        dir = 0;
                    } else {
                        dir = 12;
                    }
                }
                entities[slot * 10 + 5] = (byte) dir;
                int frame;
                if (dir == 0 || dir == 12) {
                    frame = 4;
                } else if (dir == 18) {
                    frame = 2;
                } else {
                    frame = 3;
                }
                entities[slot * 10 + 7] = (byte) frame;

                // fire bullets
                if ((entities[slot * 10 + 9] % 35 == 0)) {
                    int bx, by;
                    // frame - 2 maps frames 2..4 to offset pairs 0..2. The shot uses the
                    // unquantized direction.
                    bx = sx + actorData[12][ 11 + (frame - 2)*2] * ((dir != 0 && dir != 21) ? 1 : -1);
                    by = sy + actorData[12][ 12 + (frame - 2)*2];
                    if (type==13) {
                        entities[slot * 10 + 7] += 3;
                    }
                    setEntry(findFreeSlot(66, true), 66,
                            bx, by, getDirection(sx, sy, this.playerX, this.playerY), 0, 0, -22);
                    spawnMarked(97, bx, by, false);
                }
            }
            setEntityPos(slot,sx, sy);
        }


        public void updateBossPart(int slot, int x, int y, int dir, int kind) {
            // follows the position in slot 0, bobbing with the timer
            int sx=(entities[1]*256+(entities[2]&255));
            int sy=(entities[3]*256+(entities[4]&255))-8;

            // Timer 41..48 adds 2 per tick up to 16, 49..80 holds 16, and 81..88 brings it back
            // (81 gives 14, 88 gives 0).
            if (entities[slot * 10 + 9] > 40 && entities[slot * 10 + 9] <= 48) {
                sy+=(entities[slot * 10 + 9] - 40)*2;
            } else if (entities[slot * 10 + 9] > 48 && entities[slot * 10 + 9] <= 80) {
                sy+=16;
            } else if (entities[slot * 10 + 9] > 80 && entities[slot * 10 + 9] <= 88) {
                sy+=(8-entities[slot * 10 + 9] + 80)*2;
            }
            if (entities[slot * 10 + 9] == 89) {
                // After the first pass the cycle runs 8..89, with no offset from 8 to 40.
                entities[slot * 10 + 9] = 8; // restart
            }
            setEntityPos(slot, sx, sy);
        }


        public void updateJumper2(int slot, int sx, int sy, int dir, int subtype) {
            switch (entities[slot * 10 + 8]) {
                case 12:
                    entities[slot * 10 + 7]--;
                    entities[slot * 10 + 8]=1;
                    break;

                case 17:
                    // Type becomes 98, with 24 added to sx and 16 taken from sy.
                    entities[slot * 10 + 0] = 98;
                    entities[slot * 10 + 7] = 0;
                    setEntityPos(slot, sx + 24, sy - 16);
                    break;

                case 0:
                    // Wakes once cameraX is more than 48 past sx with the frame back at 0. Setting
                    // the timer to -5 delays the first shot by 5 ticks.
                    if ((cameraX > sx + 48) && (entities[slot * 10 + 7] == 0)) {
                        entities[slot * 10 + 8] = 1;
                        entities[slot * 10 + 9] = -5;
                    }
                    break;

                case 1:
                    // The frame climbs to 2 before any shot.
                    if (entities[slot * 10 + 7] < 2) {
                        entities[slot * 10 + 7]++;
                    } else {
                        // Fires at timer 41 and 44. The timer wraps at 45 or more.
                        if (entities[slot * 10 + 9] == 41 || entities[slot * 10 + 9] == 44) {
                            entities[slot * 10 + 8] = 12;
                            entities[slot * 10 + 7]++;
                            spawnEntityAt(66, 97, sx + actorData[subtype - 1][11],
                                    sy + actorData[subtype - 1][12], 12, false);
                        }
                        if (entities[slot * 10 + 9] >= 45) {
                            entities[slot * 10 + 9] = 0;
                        }

                        // Goes back to waiting when playerX is more than 64 past sx.
                        if (playerX - sx > 64) {
                            entities[slot * 10 + 8] = 0;
                        }
                    }
                    break;
            }
        }


        /**
         * Runs one tick of a shooter's state machine. The timer in byte +9 keeps counting across
         * state changes, so the two states share one 40-tick count: it faces the hero at 10 and
         * 23, enters state 12 at 13, fires at 17, returns at 21 and resets at 40.
         */
        public void updateShooter(int slot, int x, int y, int dir, int type) {
            switch (entities[slot * 10 + 8]) {
                case 0:
                    if (entities[slot * 10 + 9] != 10 && entities[slot * 10 + 9] != 23) {
                        if (entities[slot * 10 + 9] == 13) {
                            // The timer is not reset here, so the checks for 17 and 21 in state 12
                            // come 4 and 8 ticks after this switch.
                            entities[slot * 10 + 8] = 12;
                            entities[slot * 10 + 7]++;
                            break;
                        }
                        if (entities[slot * 10 + 9] == 24) {
                            entities[slot * 10 + 7] = 0;
                            break;
                        }
                        if (entities[slot * 10 + 9] == 40) {
                            entities[slot * 10 + 9] = 0;
                        }
                        break;
                    }
                    // face the hero
                    if (playerX > x) {
                        entities[slot * 10 + 5] = 0;
                    } else {
                        entities[slot * 10 + 5] = 12;
                    }
                    entities[slot * 10 + 7] = 1;
                    break;
                case 12:
                    if (entities[slot * 10 + 9] == 17) {
                        // (direction - 6) / 6 is -1 for direction 0 and +1 for direction 12, so
                        // the table offset is mirrored with facing. type must be at least 1 to
                        // index the table.
                        int shotX = x + actorData[type - 1][11] * (entities[slot * 10 + 5] - 6) / 6;
                        int shotY = y + actorData[type - 1][12];
                        // The aim point is 16 px above playerY, not the hero's stored y.
                        spawnEntityAt(66, 97, shotX, shotY, getDirection(shotX, shotY, playerX, playerY - 16), false);
                        break;
                    }
                    if (entities[slot * 10 + 9] == 21) {
                        entities[slot * 10 + 8] = 0;
                        entities[slot * 10 + 7]--;
                    }
                    break;
                case 17:
                    // Turns the record into type 2 with frame 4, so later ticks no longer come to
                    // this method.
                    entities[slot * 10] = 2;
                    entities[slot * 10 + 7] = 4;
                    break;
                default:
                    break;
            }
        }


        /**
         * Runs one tick of a gunner that cycles through states 1, 12, 2, 3 and back to 1. It turns
         * 3 direction steps on each pass through states 12 and 3. setEntityPos at the end writes x
         * and y back in every state.
         */
        public void updatePatrolGunner(int slot, int x, int y, int dir, int type) {
            switch (entities[slot * 10 + 8]) {
                case 0:
                    if (entities[slot * 10 + 9] == 5) {
                        entities[slot * 10 + 9] = 0;
                        entities[slot * 10 + 8] = 1;
                    }
                    break;
                case 1:
                    // The product is divided by 1000, so this is a 3 px step only when cosineValue returns
                    // a full 1000.
                    x += cosineValue(entities[slot * 10 + 5]) * 3 / 1000;
                    y -= sineValue(entities[slot * 10 + 5]) * 3 / 1000;
                    // timer % 4 / 2 + 2 gives frames 2, 2, 3, 3 for timers 0 to 3, so the frame
                    // changes every 2 ticks.
                    entities[slot * 10 + 7] = (byte) (entities[slot * 10 + 9] % 4 / 2 + 2);
                    if (entities[slot * 10 + 9] == 20) {
                        entities[slot * 10 + 9] = 0;
                        entities[slot * 10 + 7] = 1;
                        entities[slot * 10 + 8] = 12;
                    }
                    break;
                case 2:
                    // move along the outer square until a corner is reached
                    if (x != 4824 && x != 4984 && y != -12 && y != 88) {
                        x += cosineValue(entities[slot * 10 + 5]) * 2 / 1000;
                        y -= sineValue(entities[slot * 10 + 5]) * 2 / 1000;
                        // Tested again after the step, so frame 1 is set on the very tick an edge
                        // is reached. The edge tests use exact equality: a step that skips past
                        // 4824, 4984, -12 or 88 never stops the gunner.
                        if (x != 4824 && x != 4984 && y != -12 && y != 88) {
                            entities[slot * 10 + 7] = (byte) (entities[slot * 10 + 9] % 4 / 2 + 2);
                            break;
                        }
                        entities[slot * 10 + 7] = 1;
                        break;
                    }
                    // At the edge the timer only drives frames 1, 0, 5, 4, with a shot on entering
                    // frame 5. Each step needs the frame left by the one before, so a sequence
                    // missed at 5/8/11 can still run at 9/12/15 or 31/34/37.
                    if (entities[slot * 10 + 7] == 1 && (entities[slot * 10 + 9] == 5 || entities[slot * 10 + 9] == 9 || entities[slot * 10 + 9] == 31)) {
                        entities[slot * 10 + 7] = 0;
                        break;
                    }
                    if (entities[slot * 10 + 7] == 0 && (entities[slot * 10 + 9] == 8 || entities[slot * 10 + 9] == 12 || entities[slot * 10 + 9] == 34)) {
                        spawnEntityAt(66, 97, x, y, getDirection(x, y, playerX, playerY), false);
                        entities[slot * 10 + 7] = 5;
                        break;
                    }
                    if (entities[slot * 10 + 7] == 5 && (entities[slot * 10 + 9] == 11 || entities[slot * 10 + 9] == 15 || entities[slot * 10 + 9] == 37)) {
                        entities[slot * 10 + 7] = 4;
                        break;
                    }
                    if (entities[slot * 10 + 9] == 42) {
                        entities[slot * 10 + 9] = 0;
                        entities[slot * 10 + 8] = 3;
                        // Adding 12 of the 24 direction steps reverses the heading, for example 3
                        // becomes 15.
                        entities[slot * 10 + 5] = (byte) ((entities[slot * 10 + 5] + 12) % 24);
                    }
                    break;
                case 3:
                    // move along the inner square until a corner is reached
                    if (x != 4864 && x != 4944 && y != -8 && y != 72) {
                        x += cosineValue(entities[slot * 10 + 5]) * 2 / 1000;
                        y -= sineValue(entities[slot * 10 + 5]) * 2 / 1000;
                        if (x != 4864 && x != 4944 && y != -8 && y != 72) {
                            // timer % 2 + 2 alternates frames 2 and 3 every tick, twice as fast as
                            // on the outer square.
                            entities[slot * 10 + 7] = (byte) (entities[slot * 10 + 9] % 2 + 2);
                            break;
                        }
                        entities[slot * 10 + 7] = 1;
                        break;
                    }
                    if (entities[slot * 10 + 7] == 1 && (entities[slot * 10 + 9] == 5 || entities[slot * 10 + 9] == 9 || entities[slot * 10 + 9] == 31)) {
                        entities[slot * 10 + 7] = 0;
                        break;
                    }
                    if (entities[slot * 10 + 7] == 0 && (entities[slot * 10 + 9] == 8 || entities[slot * 10 + 9] == 12 || entities[slot * 10 + 9] == 34)) {
                        spawnEntityAt(66, 97, x, y, getDirection(x, y, playerX, playerY), false);
                        entities[slot * 10 + 7] = 5;
                        break;
                    }
                    if (entities[slot * 10 + 7] == 5 && (entities[slot * 10 + 9] == 11 || entities[slot * 10 + 9] == 15 || entities[slot * 10 + 9] == 37)) {
                        entities[slot * 10 + 7] = 4;
                        break;
                    }
                    if (entities[slot * 10 + 9] == 42) {
                        entities[slot * 10 + 9] = 0;
                        entities[slot * 10 + 8] = 1;
                        // Adding 3 of 24 steps turns the heading by an eighth of a circle. The %
                        // 24 keeps it in 0 to 23, for example 22 becomes 1.
                        entities[slot * 10 + 5] = (byte) ((entities[slot * 10 + 5] + 3) % 24);
                    }
                    break;
                case 12:
                    if (entities[slot * 10 + 9] == 3) {
                        entities[slot * 10 + 7] = 0;
                        break;
                    }
                    if (entities[slot * 10 + 9] == 5) {
                        spawnEntityAt(66, 97, x, y, getDirection(x, y, playerX, playerY), false);
                        break;
                    }
                    if (entities[slot * 10 + 9] == 10) {
                        entities[slot * 10 + 7] = 1;
                        break;
                    }
                    if (entities[slot * 10 + 9] == 15) {
                        entities[slot * 10 + 9] = 0;
                        entities[slot * 10 + 8] = 2;
                        entities[slot * 10 + 5] = (byte) ((entities[slot * 10 + 5] + 3) % 24);
                    }
                    break;
                case 17:
                    // Replaces the gunner with a type 98 record at frame 0. The position is still
                    // written back below.
                    entities[slot * 10] = 98;
                    entities[slot * 10 + 7] = 0;
                    break;
                default:
                    break;
            }
            setEntityPos(slot, x, y);
        }


        /**
         * Runs one tick of an enemy that walks, hops when the hero is close or at a ledge, and
         * falls back to ground.
         */
        public void updateHopper(int slot, int x, int y, int dir, int type) {
            // turn around at walls
            if (entities[slot * 10 + 6] > 0 && getTile(x + cosineValue(entities[slot * 10 + 5]) * 6 / 1000, y - 8) == 1) {
                entities[slot * 10 + 5] ^= 0xc;
            }
            switch (entities[slot * 10 + 8]) {
                case 0:
                    // Snaps to floorY within 4 px, but only while floorY is above cameraY.
                    if (floorY < cameraY && absValue(floorY - y) < 4) {
                        y = floorY;
                    }
                    // Hops when the hero is between 36 px left and 32 px right at a different y,
                    // when the tile 4 px ahead is 0 off floorY, or after 80 ticks.
                    if (playerX >= x - 36 && playerX <= x + 32 && playerY != y
                            || getTile(x + cosineValue(entities[slot * 10 + 5]) * 4 / 1000, y) == 0 && y != floorY || entities[slot * 10 + 9] == 80) {
                        entities[slot * 10 + 7] = 4;
                        entities[slot * 10 + 8] = 1;
                        if (x > playerX) {
                            entities[slot * 10 + 5] = 12;
                        } else {
                            entities[slot * 10 + 5] = 0;
                        }
                        entities[slot * 10 + 9] = 0;
                        break;
                    }
                    x += cosineValue(entities[slot * 10 + 5]) * 4 / 1000;
                    // Walk frames cycle 0, 1, 2, 3, then back to 0.
                    entities[slot * 10 + 7] = ++entities[slot * 10 + 7] > 3 ? 0 : entities[slot * 10 + 7];
                    break;
                case 1:
                    // Rises 4 px on timers 0 to 2, 12 px in all, then starts falling with the
                    // timer reset.
                    if (entities[slot * 10 + 9] == 3) {
                        entities[slot * 10 + 9] = 0;
                        entities[slot * 10 + 8] = 10;
                        break;
                    }
                    entities[slot * 10 + 7] = 5;
                    x += cosineValue(entities[slot * 10 + 5]) * 4 / 1000;
                    y -= 4;
                    break;
                case 10:
                    // Falls 4 px for the first 3 ticks, then 8 px per tick.
                    if (entities[slot * 10 + 9] < 3) {
                        x += cosineValue(entities[slot * 10 + 5]) * 4 / 1000;
                        y += 4;
                        break;
                    }
                    x += cosineValue(entities[slot * 10 + 5]) * 4 / 1000;
                    y += 8;
                    // Keeps falling while the tile below is 0 and y is outside floorY to floorY
                    // + 7. Landing there on an empty tile snaps y to floorY.
                    if (getTile(x - 2, y) == 0 && (y < floorY || y >= floorY + 8)) {
                        break;
                    }
                    if (getTile(x - 2, y) == 0) {
                        y = floorY;
                    }
                    entities[slot * 10 + 7] = 0;
                    entities[slot * 10 + 8] = 0;
                    if (x > playerX) {
                        entities[slot * 10 + 5] = 12;
                    } else {
                        entities[slot * 10 + 5] = 0;
                    }
                    entities[slot * 10 + 9] = 0;
                    break;
                // On death it is thrown up 8 px, then drifts backwards in state 18.
                case 17:
                    entities[slot * 10 + 7] = 5;
                    entities[slot * 10 + 9] = 0;
                    entities[slot * 10 + 8] = 18;
                    y -= 8;
                    break;
                case 18:
                    y -= 8;
                    x -= cosineValue(entities[slot * 10 + 5]) * 2 / 1000;
                    // After more than 3 ticks it becomes type 96 with a further 8 px lift.
                    if (entities[slot * 10 + 9] > 3) {
                        entities[slot * 10] = 96;
                        y -= 8;
                        entities[slot * 10 + 7] = 0;
                    }
                    break;
                default:
                    break;
            }
            setEntityPos(slot, x, y);
        }


        /**
         * Runs one tick of a fixed turret that aims at 16 px above the hero. Its muzzle offsets
         * come from row 21 of actorData.
         */
        public void updateAimingTurret(int slot, int x, int y, int dir, int type) {
            switch (entities[slot * 10 + 8]) {
                case 0:
                    {
                        int direction = getDirection(x, y, playerX, playerY - 16);
                        // pick the barrel frame for the aiming direction
                        int barrel = (direction & 0xfe) % 6;
                        if (barrel == 0) {
                            entities[slot * 10 + 7] = 0;
                        } else if (barrel == 4) {
                            entities[slot * 10 + 7] = 1;
                        } else {
                            entities[slot * 10 + 7] = 2;
                        }
                        // Fires at timer 50, plus at 45 when byte +5 is 12. Only the 50 shot
                        // resets the timer, so that case fires twice per 50-tick cycle.
                        if (entities[slot * 10 + 9] == 50 || entities[slot * 10 + 9] == 45 && entities[slot * 10 + 5] == 12) {
                            entities[slot * 10 + 8] = 12;
                            if (entities[slot * 10 + 9] == 50) {
                                entities[slot * 10 + 9] = 0;
                            }
                            // swapAxes is 0 for directions 0-5 and 12-17 and 1 for 6-11 and 18-23.
                            // It decides which table value is the x offset. The signs flip x for
                            // directions 12 and up and y for 6 to 17.
                            int swapAxes = (direction & 0xfe) / 6 % 2;
                            spawnEntityAt(66, 97,
                                    x + (actorData[21][11 + entities[slot * 10 + 7] * 2] * (1 - swapAxes)
                                    + actorData[21][12 + entities[slot * 10 + 7] * 2] * swapAxes) * (direction < 12 ? 1 : -1),
                                    y + (actorData[21][11 + entities[slot * 10 + 7] * 2] * swapAxes
                                    + actorData[21][12 + entities[slot * 10 + 7] * 2] * (1 - swapAxes)) * (direction >= 6 && direction <= 17 ? -1 : 1), direction,
                                    false);
                        }
                        // State 16 has no case here, so a turret this low stops aiming and firing.
                        if (y >= cameraY - 16) {
                            entities[slot * 10 + 8] = 16;
                        }
                        break;
                    }
                case 12:
                    // State 12 lasts one tick, then aiming resumes.
                    entities[slot * 10 + 8] = 0;
                    break;
                case 17:
                    {
                        spawnMarked(98, x, y, true);
                        entities[slot * 10] = 0;
                        break;
                    }
                default:
                    break;
            }
        }


        /**
         * Runs one tick of a gunner that slides 2 px per tick and shoots at a hero below it.
         * Muzzle offsets come from row 22.
         */
        public void updateSlidingGunner(int slot, int x, int y, int dir, int type) {
            switch (entities[slot * 10 + 8]) {
                case 0:
                    // Starting at 30 or 90 puts it halfway through a leg, so the spawn x is about
                    // the centre of its sweep. From 30 it moves about 60 px right, 120 px left, 60
                    // px right.
                    if (entities[slot * 10 + 5] == 0) {
                        entities[slot * 10 + 9] = 30;
                    } else {
                        entities[slot * 10 + 9] = 90;
                    }
                    entities[slot * 10 + 8] = 1;
                    break;
                case 1:
                    // slide back and forth on a 120 tick cycle
                    if (entities[slot * 10 + 9] > 60) {
                        x -= 2;
                        if (entities[slot * 10 + 9] == 120) {
                            entities[slot * 10 + 9] = 0;
                        }
                    } else {
                        x += 2;
                    }
                    // Frame 1 while the hero is within 30 px either side. Facing becomes 0 only
                    // when the hero is more than 30 px to the right.
                    if (playerX >= x - 30 && playerX <= x + 30) {
                        entities[slot * 10 + 7] = 1;
                    } else {
                        entities[slot * 10 + 7] = 0;
                    }
                    if (playerX > x + 30) {
                        entities[slot * 10 + 5] = 0;
                    } else {
                        entities[slot * 10 + 5] = 12;
                    }
                    setEntityPos(slot, x, y);
                    // With the 120-tick cycle, timer % 80 == 0 is true at 0 and 80, so shots come
                    // 80 then 40 ticks apart. Each shot needs the hero below.
                    if (entities[slot * 10 + 9] % 80 == 0 && playerY > y) {
                        int shotX = x + actorData[22][11 + entities[slot * 10 + 7] * 2] * (entities[slot * 10 + 5] == 0 ? -1 : 1);
                        int shotY = y + actorData[22][12 + entities[slot * 10 + 7] * 2];
                        spawnEntityAt(66, 97, shotX, shotY, getDirection(shotX, shotY, playerX, playerY - 16), false);
                    }
                    break;
                case 17:
                    {
                        spawnMarked(98, x, y, true);
                        entities[slot * 10] = 0;
                        break;
                    }
                default:
                    break;
            }
        }


        /**
         * Runs one tick of a hatch that rides on the boss in slot 0, drops six children and counts
         * boss parts down through enemyCount.
         */
        public void updateBossHatch(int slot, int x, int y, int dir, int type) {
            // hatch x follows the boss in slot 0
            int hatchX = (entities[1] << 8) + (entities[2] & 0xff) + entities[slot * 10 + 5];
            switch (entities[slot * 10 + 8]) {
                case 0:
                    // entities[8] is the state byte of slot 0.
                    if (entities[8] == 1) {
                        entities[slot * 10 + 8] = 1;
                    }
                    break;
                case 12:
                    if (entities[slot * 10 + 9] < 4) {
                        y += 4;
                        break;
                    }
                    if (entities[slot * 10 + 9] == 4) {
                        // The loop index n goes to spawnEntity for each of the six children. A
                        // child's state byte is set to this hatch's slot, and slots of -1 are
                        // skipped.
                        for (int n = 0; n < 6; n++) {
                            int child = spawnEntity(73, hatchX, y + 16, n, true);
                            if (child != -1) {
                                entities[child * 10 + 8] = (byte) slot;
                            }
                        }
                        break;
                    }
                    if (entities[slot * 10 + 9] < 8) {
                        y -= 4;
                        break;
                    }
                    entities[slot * 10 + 8] = 1;
                    break;
                case 17:
                    {
                        // enemyCount is shared with updateScene. The hatch destroyed last,
                        // bringing it to 0, puts the boss in slot 0 into state 17.
                        enemyCount--;
                        spawnMarked(98, hatchX, y, true);
                        entities[slot * 10] = 0;
                        if (enemyCount == 0) {
                            entities[8] = 17;
                        }
                        break;
                    }
                default:
                    break;
            }
            setEntityPos(slot, hatchX, y);
        }


        /**
         * Runs one tick of the boss: a path over fixed coordinates, a hatch opening in frames 0 to
         * 3, dropping units, then the destruction sequence.
         */
        public void updateScene(int slot, int x, int y, int dir, int type) {
            // The timer wraps at 120, so the % 8 and % 2 checks below stay periodic.
            if (entities[slot * 10 + 9] >= 120) {
                entities[slot * 10 + 9] = 0;
            }
            switch (entities[slot * 10 + 8]) {
                case 0:
                    // Bytes 10, 20, 30 and 40 are the types of slots 1 to 4. Case 0 has no break,
                    // so the boss also moves while those slots are active.
                    if (entities[10] == 0 && entities[20] == 0 && entities[30] == 0 && entities[40] == 0) {
                        entities[slot * 10 + 8] = 16;
                    }
                case 16:
                    {
                        byte direction = entities[slot * 10 + 5];
                        // break l2 skips the shared up-left move below. The plain break in cases 8
                        // and 9 leaves only the inner switch and so runs that move.
                        l2: {
                            switch (direction) {
                                case 0:
                                    x += 2;
                                    if (y < 116) {
                                        y += 2;
                                    }
                                    // All path x values are even and x moves by 2, so the equality
                                    // tests hold only when the boss starts on an even x.
                                    if (x >= 3278) {
                                        entities[slot * 10 + 5] = 8;
                                    }
                                    if (x == 3128) {
                                        entities[slot * 10 + 7] = 1;
                                        break l2;
                                    }
                                    if (x == 3134) {
                                        entities[slot * 10 + 7] = 2;
                                        break l2;
                                    }
                                    if (x == 3138) {
                                        entities[slot * 10 + 7] = 3;
                                    }
                                    break l2;
                                case 1:
                                    x += 2;
                                    if (x >= 3316) {
                                        entities[slot * 10 + 5] = 11;
                                    }
                                    if (x == 3286) {
                                        entities[slot * 10 + 7] = 1;
                                        break l2;
                                    }
                                    if (x == 3292) {
                                        entities[slot * 10 + 7] = 2;
                                        break l2;
                                    }
                                    if (x == 3296) {
                                        entities[slot * 10 + 7] = 3;
                                    }
                                    break l2;
                                case 3:
                                    x += 2;
                                    y -= 2;
                                    if (y <= 64) {
                                        entities[slot * 10 + 5] = 21;
                                    }
                                    if (x >= 3234) {
                                        entities[slot * 10 + 5] = 9;
                                    }
                                    break l2;
                                case 8:
                                    if (x == 3250) {
                                        entities[slot * 10 + 7] = 0;
                                        break;
                                    }
                                    if (x == 3256) {
                                        entities[slot * 10 + 7] = 1;
                                        break;
                                    }
                                    if (x == 3260) {
                                        entities[slot * 10 + 7] = 2;
                                    }
                                    break;
                                case 9:
                                    break;
                                case 11:
                                    x -= 2;
                                    if (x <= 3244) {
                                        y -= 2;
                                        if (y <= 80) {
                                            entities[slot * 10 + 5] = 12;
                                        }
                                    }
                                    break l2;
                                case 12:
                                    x -= 2;
                                    if (x <= 2992) {
                                        entities[slot * 10 + 5] = 0;
                                    }
                                    if (x == 3148) {
                                        entities[slot * 10 + 7] = 0;
                                        break l2;
                                    }
                                    if (x == 3154) {
                                        entities[slot * 10 + 7] = 1;
                                        break l2;
                                    }
                                    if (x == 3158) {
                                        entities[slot * 10 + 7] = 2;
                                    }
                                    break l2;
                                case 15:
                                    x -= 2;
                                    y += 2;
                                    if (y >= 116) {
                                        entities[slot * 10 + 5] = 9;
                                    }
                                    if (x <= 3038) {
                                        entities[slot * 10 + 5] = 21;
                                    }
                                    break l2;
                                case 21:
                                    x += 2;
                                    y += 2;
                                    if (y >= 116) {
                                        entities[slot * 10 + 5] = 3;
                                    }
                                    if (x >= 3234) {
                                        entities[slot * 10 + 5] = 15;
                                    }
                                    break l2;
                                case 22:
                                    x += 2;
                                    if (x >= 3188) {
                                        y += 2;
                                        if (y >= 116) {
                                            entities[slot * 10 + 5] = 1;
                                        }
                                    }
                                    break l2;
                                case 23:
                                    x += 2;
                                    if (x >= 3016) {
                                        y += 2;
                                        if (y >= 64) {
                                            entities[slot * 10 + 5] = 22;
                                        }
                                    }
                                    break l2;
                                default:
                                    break l2;
                            }
                            // directions 8 and 9 move up and to the left
                            x -= 2;
                            y -= 2;
                            if (y <= 64) {
                                entities[slot * 10 + 5] = 15;
                            }
                            if (x <= 3038) {
                                entities[slot * 10 + 5] = 3;
                            }
                        }
                        // Directions 3 and 21 open the hatch frame by frame at 3128, 3134 and
                        // 3140. Directions 9 and 15 close it at the same points.
                        if (direction != 3 && direction != 21) {
                            if (direction == 9 || direction == 15) {
                                if (x == 3128 && entities[slot * 10 + 7] == 1) {
                                    entities[slot * 10 + 7] = 0;
                                } else if (x == 3134 && entities[slot * 10 + 7] == 2) {
                                    entities[slot * 10 + 7] = 1;
                                } else if (x == 3140 && entities[slot * 10 + 7] == 3) {
                                    entities[slot * 10 + 7] = 2;
                                }
                            }
                        } else if (x == 3128) {
                            entities[slot * 10 + 7] = 1;
                        } else if (x == 3134) {
                            entities[slot * 10 + 7] = 2;
                        } else if (x == 3140) {
                            entities[slot * 10 + 7] = 3;
                        }
                        // drop a unit while fully open
                        if (entities[slot * 10 + 7] == 3 && entities[slot * 10 + 9] % 8 == 0 && nextRandom(5) < 3) {
                            // Type 7 is chosen on the sixth drop, when enemyCount is 5. The
                            // increment below keeps the count in 0 to 5.
                            int childType = enemyCount == 5 ? 7 : 1;
                            setEntry(findFreeSlot(childType, true), childType, x - 18, y + 26, 13, 4, 6, 15);
                            enemyCount = ++enemyCount >= 6 ? 0 : enemyCount;
                        }
                        // bob up and down
                        if (entities[slot * 10 + 9] % 2 == 0) {
                            y--;
                        } else {
                            y++;
                        }
                        break;
                    }
                case 17:
                    bossDefeated = true;
                    enemyCount = 0;
                    // Slots 50 and 51 are fixed slots for the two type 99 records placed relative
                    // to the boss.
                    setEntry(50, 99, x + 80, y - 8, 0, -1, 0, 0);
                    setEntry(51, 99, x + 24, y, 0, 0, 0, 0);
                    markAllActorsDying();
                    entities[slot * 10 + 8] = 18;
                    break;
                case 18:
                    // sink while lowering the heights of the boss rectangles in bossData
                    if (y >= 115) {
                        if (bossData[15] > 0) {
                            // Subtracts 2 on even frames and 1 on odd ones, 3 per two frames. Each
                            // entry stops once it is no longer above its own floor.
                            bossData[15] -= 2 - frameCount % 2;
                        }
                        if (y >= 137 && bossData[35] > 3) {
                            bossData[35] -= 2 - frameCount % 2;
                        }
                        if (y >= 136 && bossData[39] > 0) {
                            bossData[39] -= 2 - frameCount % 2;
                        }
                        if (y >= 126 && bossData[43] > 0) {
                            bossData[43] -= 2 - frameCount % 2;
                        }
                        if (y >= 131 && bossData[3] > 28) {
                            bossData[3] -= 2 - frameCount % 2;
                        }
                    }
                    // While sinking, y rises 2 per tick and enemyCount resets every tick. The
                    // count of 15 to state 19 starts only once y is past 154.
                    if (y <= 154) {
                        enemyCount = 0;
                        // Byte 500 is the type of slot 50 and 510 that of slot 51. Either is
                        // recreated if cleared, otherwise moved along with the boss.
                        if (entities[500] == 0) {
                            setEntry(50, 99, x + 80, y - 8, 0, -1, 0, 0);
                        } else {
                            setEntityPos(50, x + 80, y - 8);
                        }
                        if (entities[510] == 0) {
                            setEntry(51, 99, x + 24, y, 0, -1, 0, 0);
                        } else {
                            setEntityPos(51, x + 24, y);
                        }
                        y += 2;
                    }
                    enemyCount++;
                    if (enemyCount > 14) {
                        entities[slot * 10 + 8] = 19;
                    }
                    break;
                case 19:
                    enemyCount++;
                    entities[slot * 10 + 9]--;
                    // enemyCount goes on from 15, so state 19 lasts about 6 ticks and state 20
                    // about 10 more.
                    if (enemyCount > 20) {
                        entities[slot * 10 + 8] = 20;
                    }
                    break;
                case 20:
                    enemyCount++;
                    if (enemyCount > 30) {
                        entities[slot * 10] = 0;
                        active = false;
                        // animIndex is reset to 0 unless it is 6, 7 or 8, which are kept through
                        // the end of the fight.
                        if (animIndex != 7 && animIndex != 8 && animIndex != 6) {
                            animIndex = 0;
                        }
                        mirrored = false;
                        frame = 1;
                    }
                    break;
                default:
                    break;
            }
            setEntityPos(slot, x, y);
        }


        GameCanvas() {
            screenWidth = getWidth();
            screenHeight = getHeight();
            // Centres a 180x180 area; y is clamped to 0 and made even. Example: height 203 gives 11,
            // raised to 12.
            offsetX = (screenWidth - 180) / 2;
            offsetY = (screenHeight - 180) / 2;

            if (offsetY < 0) {
                offsetY = 0;
            }

            if (offsetY % 2 == 1) {
                offsetY++;
            }

            tileBuffer = Image.createImage(192, 192);
            bufferGraphics = tileBuffer.getGraphics();
            bullets = new short[5 * 15];
            // Records are 10 bytes each, addressed as index * 10.
            entities = new byte[10 * 60];
            bufferTiles = new byte[4 * 64];
            randomSeed = System.currentTimeMillis();
            // setState raises stateChanged, so the first update runs the entry step of state -2.
            setState(-2);
        }


        public void run() {
            long nextFrame = System.currentTimeMillis();
            while (true) {
                long now = System.currentTimeMillis();
                if (now < nextFrame) {
                    try {
                        Thread.sleep(nextFrame - now);
                    }
                    catch (Exception e) {}
                }
                else {
                    Thread.yield();
                }

                // Deadline is set before update and paint, so their time counts inside the 70 ms. Example:
                // 30 ms of work leaves a 40 ms sleep; an overrun only yields.
                nextFrame = System.currentTimeMillis() + 70L;
                updateState();
                // Checked before repaint so no frame is drawn after ending.
                if (ended) {
                    return;
                }
                repaint();
                serviceRepaints();
            }
        }


        public void updateSoldier(int index, int x, int y, int dir, int kind) {
            switch (entities[(index * 10) + 8]) {
                case 18:
                    if (entities[(index * 10) + 9] >= 6) {
                        entities[(index * 10)] = 0;
                    }
                    break;

                case 17:
                    spawnMarked(99, x, y, true);
                    entities[(index * 10) + 8] = 18;
                    entities[(index * 10) + 9] = 0;
                    break;

                case 0:
                    if (playerX > x) {
                        // Facing 18 when the player is below by more than twice the horizontal distance, else
                        // 0 toward the right or 12 toward the left. Example: player 10 px right and 25 px
                        // below gives 18.
                        if (playerY - y > (playerX - x) * 2) {
                            entities[(index * 10) + 5] = 18;
                        }
                        else {
                            entities[(index * 10) + 5] = 0;
                        }
                    }
                    else if (playerY - y > (x - playerX) * 2) {
                        entities[(index * 10) + 5] = 18;
                    }
                    else {
                        entities[(index * 10) + 5] = 12;
                    }
                    // Fires at timer 45, which resets the timer and skips the shot when nextRandom(3)
                    // returns 0, or at timer 3 when nextRandom(3) returns 0.
                    if (entities[(index * 10) + 9] == 45 || entities[(index * 10) + 9] == 3 && nextRandom(3) == 0) {
                        if (entities[(index * 10) + 9] == 45) {
                            entities[(index * 10) + 9] = 0;
                            if (nextRandom(3) == 0) {
                                break;
                            }
                        }
                        // Muzzle offset depends on facing; the shot starts 12 px lower.
                        switch (entities[(index * 10) + 5]) {
                            case 0:
                                x += 12;
                                break;

                            case 12:
                                x += 4;
                                break;

                            case 18:
                                x += 8;
                                break;
                        }
                        y += 12;
                        spawnEntityAt(66, 97, x, y, getDirection(x, y, playerX, playerY), false);
                    }
                    break;
            }
            // Ignores x and y: follows record 0's 16-bit position (high byte at 1 or 3, low byte at 2 or
            // 4), 24 px right per index above 1 and 4 px up. Example: index 3 sits 48 px right of record
            // 0.
            setEntityPos(index, (entities[1] << 8) + (entities[2] & 0xff) + 24 * (index - 1), (entities[3] << 8) + (entities[4] & 0xff) - 4);
        }


        public void updateGuardian(int index, int x, int y, int dir, int kind) {
            switch (entities[(index * 10) + 8]) {
                case 16:
                    if (active) {
                        playMusic(1, "boss2");
                        entities[(index * 10) + 8] = 1;
                    }
                    break;

                case 1:
                    setEntry(1, 50, x, y - 56, 18, 0, 0, 4);
                    setEntry(2, 13, x - 28, y - 32, 18, 0, 0, 7);
                    setEntry(3, 13, x + 28, y - 32, 18, 0, 0, 10);
                    setEntry(4, 14, x, y - 16, 18, 0, 0, 8);
                    entities[(index * 10) + 8] = 0;
                    collisionMap[246] = collisionMap[245] = collisionMap[217] = collisionMap[216] = collisionMap[251] = collisionMap[250] = collisionMap[249] = collisionMap[248] = collisionMap[247] = 0;
                    collisionMap[236] = collisionMap[235] = collisionMap[234] = collisionMap[233] = collisionMap[232] = collisionMap[231] = collisionMap[230] = 0;
                    collisionMap[221] = collisionMap[220] = collisionMap[219] = collisionMap[218] = collisionMap[215] = 0;
                    break;

                case 17:
                case 18:
                    if (entities[(index * 10) + 9] == 10) {
                        spawnMarked(99, x - 10, y - 24, true);
                    }
                    else if (entities[(index * 10) + 9] == 20) {
                        // Bytes 20 and 30 are byte 0 of records 2 and 3.
                        entities[20] = 0;
                        entities[30] = 0;
                        entities[(index * 10) + 8] = 18;
                    }
                    else if (entities[(index * 10) + 9] == 35) {
                        entities[(index * 10)] = 0;
                        active = false;
                        frame = 2;
                    }
                    break;

                case 0:
                    switch (entities[(index * 10) + 5]) {
                        case 18:
                            y += 2;
                            if (entities[(index * 10) + 9] == 3) {
                                if (x <= 64) {
                                    entities[(index * 10) + 5] = 0;
                                }
                                else {
                                    entities[(index * 10) + 5] = 12;
                                }
                            }
                            break;

                        case 6:
                            if (entities[(index * 10) + 9] < 3) {
                                y += 2;
                            }
                            else {
                                y -= 2;
                            }
                            // Stops rising at 264 and resumes horizontal travel, 0 when x is at most 64, else
                            // 12.
                            if (y <= 264) {
                                if (x <= 64) {
                                    entities[(index * 10) + 5] = 0;
                                }
                                else {
                                    entities[(index * 10) + 5] = 12;
                                }
                            }
                            break;

                        default:
                            // Step is cosine * 2 / 1000; a cosine of 1000 gives 2 px.
                            x += (cosineValue(entities[(index * 10) + 5]) * 2) / 1000;
                            // At the side limits 64 and 176 it turns to 6 (down, then up) when below the player
                            // or at the floor 294, otherwise to 18 (down). Timer 2 at the floor shortens the
                            // downward part.
                            if (x <= 64 || x >= 176) {
                                if (y > playerY || y >= 294) {
                                    entities[(index * 10) + 5] = 6;
                                    if (y >= 294) {
                                        entities[(index * 10) + 9] = 2;
                                    } else {
                                        entities[(index * 10) + 9] = 0;
                                    }
                                }
                                else {
                                    entities[(index * 10) + 5] = 18;
                                    entities[(index * 10) + 9] = 0;
                                }
                            }
                            break;
                    }
                    if (playerX == 96 && playerY == 164 || playerX == 160 && playerY == 168) {
                        if (animIndex != 14 && animIndex != 16) {
                            killPlayer();
                        }
                    }
                    break;
            }
            setEntityPos(index, x, y);
        }


        public void updateCannon(int index, int x, int y, int dir, int kind) {
            switch (entities[(index * 10) + 8]) {
                case 18:
                    if (entities[(index * 10) + 9] == 14) {
                        // Row 9 of the tile map, column x / 16.
                        int tileIndex = 9 * mapWidth + x / 16;
                        collisionMap[tileIndex + 2] = collisionMap[tileIndex + 1] = collisionMap[tileIndex] = collisionMap[tileIndex - 1] = collisionMap[tileIndex - 2] = collisionMap[tileIndex - 3] = 0;
                        active = false;
                        entities[(index * 10)] = 0;
                    }
                    break;

                case 17:
                    resetSecondaryActors();
                    spawnMarked(99, x, y - 32, true);
                    entities[(index * 10) + 8] = 18;
                    entities[(index * 10) + 9] = 0;
                    break;

                case 0:
                    if (entities[(index * 10) + 9] % 2 == 0) {
                        if (entities[(index * 10) + 5] == 12) {
                            // Counter runs 1 to 8, then wraps to 0; the platform moves 8 px on even nonzero
                            // counts, so 32 px per nine counts, and counting only happens on even timer ticks.
                            entities[(index * 10) + 7] = ++entities[(index * 10) + 7] < 9 ? entities[(index * 10) + 7] : 0;
                            if (entities[(index * 10) + 7] > 0 && entities[(index * 10) + 7] % 2 == 0) {
                                x -= 8;
                                int tileIndex = 9 * mapWidth + x / 16;
                                // On a 16 px boundary four tiles become 80 and the one behind is cleared; halfway,
                                // the ends get 16 and 64.
                                if ((x % 16) == 0) {
                                    collisionMap[tileIndex + 2] = 0;
                                    collisionMap[tileIndex + 1] = collisionMap[tileIndex] = collisionMap[tileIndex - 1] = collisionMap[tileIndex - 2] = 80;
                                }
                                else {
                                    collisionMap[tileIndex + 1] = collisionMap[tileIndex] = collisionMap[tileIndex - 1] = 80;
                                    collisionMap[tileIndex - 2] = 16;
                                    collisionMap[tileIndex + 2] = 64;
                                }
                            }
                            // 3584 and 3768 are the travel limits; reaching one reverses the direction byte.
                            if (x <= 3584) {
                                entities[(index * 10) + 5] = 0;
                            }
                        }
                        else {
                            // Counts down 8 to 0, then wraps to 8, moving on odd counts: four 8 px steps per
                            // nine counts.
                            entities[(index * 10) + 7] = --entities[(index * 10) + 7] >= 0 ? entities[(index * 10) + 7] : 8;
                            if (entities[(index * 10) + 7] % 2 == 1) {
                                x += 8;
                                int tileIndex = 9 * mapWidth + x / 16;
                                if ((x % 16) == 0) {
                                    collisionMap[tileIndex - 3] = 0;
                                    collisionMap[tileIndex + 1] = collisionMap[tileIndex] = collisionMap[tileIndex - 1] = collisionMap[tileIndex - 2] = 80;
                                }
                                else {
                                    collisionMap[tileIndex - 2] = 16;
                                    collisionMap[tileIndex + 1] = collisionMap[tileIndex] = collisionMap[tileIndex - 1] = 80;
                                    collisionMap[tileIndex + 2] = 64;
                                }
                            }
                            if (x >= 3768) {
                                entities[(index * 10) + 5] = 12;
                            }
                        }
                        setEntityPos(index, x, y);
                    }
                    // Switches to firing only when the counter is back at 0.
                    if (entities[(index * 10) + 9] >= 36 && entities[(index * 10) + 7] == 0) {
                        entities[(index * 10) + 9] = 0;
                        entities[(index * 10) + 8] = 12;
                    }
                    break;

                case 12:
                    if (entities[(index * 10) + 9] == 4) {
                        entities[(index * 10) + 9] = 0;
                        entities[(index * 10) + 8] = 0;
                        // After firing it faces the player; 12 is the leftward direction here.
                        if (x > playerX) {
                            entities[(index * 10) + 5] = 12;
                        }
                        else {
                            entities[(index * 10) + 5] = 0;
                        }
                    }
                    else if (entities[(index * 10) + 9] == 2) {
                        // Six shots in mirrored pairs: offsets from actorData[51] are added on one side
                        // and subtracted on the other, with directions 9/3, 12/0 and 15/21.
                        spawnEntityAt(68, 97, x + actorData[51][11], y + actorData[51][12], 9, false);
                        spawnEntityAt(70, 97, x + actorData[51][13], y + actorData[51][14], 12, false);
                        spawnEntityAt(68, 97, x + actorData[51][15], y + actorData[51][16], 15, false);
                        spawnEntityAt(68, 97, x - actorData[51][11], y + actorData[51][12], 3, false);
                        spawnEntityAt(70, 97, x - actorData[51][13], y + actorData[51][14], 0, false);
                        spawnEntityAt(68, 97, x - actorData[51][15], y + actorData[51][16], 21, false);
                    }
                    break;
            }
        }


        public void updateIntro(int index, int x, int y, int dir, int kind) {
            switch (entities[(index * 10) + 8]) {
                case 18:
                    // Equality test: y must reach 80 exactly in steps of 4.
                    if (y != 80) {
                        y += 4;
                        // timer % 3 - 1 gives -1, 0, 1 in turn.
                        shakeX = (byte) (entities[(index * 10) + 9] % 3 - 1);
                        // baseY follows the scroll only until the camera reaches mapHeight * 16.
                        if (cameraY != mapHeight * 16) {
                            baseY += 4;
                        }
                        scroll(4);
                        setEntityPos(index, x, y);
                        setEntityPos(50, x + 112, y + 56);
                    }
                    else {
                        shakeX = 0;
                        entities[(index * 10) + 9] = 0;
                        entities[(index * 10) + 8] = 19;
                    }
                    break;

                case 19:
                    if (entities[(index * 10) + 9] == 20) {
                        entities[(index * 10)] = 0;
                        bossDefeated = true;
                        if (animIndex != 7 && animIndex != 8 && animIndex != 6) {
                            animIndex = 0;
                        }
                        mirrored = false;
                        frame = 1;
                    }
                    break;

                case 17:
                    setEntry(50, 99, x + 112, y + 56, 0, -1, 0, 0);
                    markAllActorsDying();
                    redrawTiles(299, -3);
                    entities[(index * 10) + 9] = 0;
                    active = false;
                    scroll(4);
                    entities[(index * 10) + 8] = 18;
                    break;

                case 1:
                    // Equality test: y moves in steps of 4, so it must reach -24 exactly.
                    if (y == -24) {
                        shakeX = 0;
                        entities[(index * 10) + 8] = 0;
                        entities[(index * 10) + 9] = 0;
                        // Four shots 40 px above, right of, below and left of (x + 112, y + 56), the point
                        // where record 50 is kept.
                        spawnEntity(19, x + 112, y + 16, 21, true);
                        spawnEntity(19, x + 152, y + 56, 15, true);
                        spawnEntity(19, x + 112, y + 96, 9, true);
                        spawnEntity(19, x + 72, y + 56, 3, true);
                        bufferGraphics.setClip(0, 0, 192, 192);
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 0, 192, 192);
                        // Three rows of 15 tiles, from level row 10 and column 299, are copied to the buffer
                        // starting at y 150.
                        int base = 10 * mapWidth + 299;
                        for (int idx = 0; idx < 45; idx++) {
                            bufferGraphics.setClip((idx % 15) * 12, 150 + (idx / 15) * 12, 12, 12);
                            // Each 12x12 cell is clipped and the sheet is offset so the wanted tile falls under
                            // the clip; tile id % 16 is the sheet column, id / 16 the row. Example: id 35 is
                            // column 3, row 2, so the sheet is drawn 36 px left and 24 px up of the cell.
                            bufferGraphics.drawImage(tileSheet, (idx % 15 - (tileMap[base + idx % 15 + idx / 15 * mapWidth] & 0xff) % 16) * 12, 150 + (idx / 15 - (tileMap[base + idx % 15 + idx / 15 * mapWidth] & 0xff) / 16) * 12, 0);
                        }

                        for (int idx = 0; idx < bossData.length; idx++) {
                            bufferGraphics.setClip(6 + idx % 14 * 12, 12 + idx / 14 * 12, 12, 12);
                            // The boss sheet has 15 tiles per row; the cells are laid out 14 per row from (6,
                            // 12).
                            bufferGraphics.drawImage(bossImage, (6 + idx % 14 * 12) - bossData[idx] % 15 * 12, (12 + idx / 14 * 12) - bossData[idx] / 15 * 12, 0);
                        }
                    } else {
                        shakeX = (byte) (entities[(index * 10) + 9] % 3 - 1);
                        y -= 4;
                        setEntityPos(index, x, y);
                    }
                    break;

                case 0:
                    // Timer wraps at 32 while idle.
                    entities[(index * 10) + 9] %= 0x20;
                    break;
            }
        }


        public void updateScrollIntro(int index, int x, int y, int dir, int kind) {
            switch (entities[(index * 10) + 8]) {
                case 16:
                    // Turns one step per tick and wraps at 24, stopping at a multiple of 12 (0 or 12) before
                    // moving again. Example: from 1 it takes 11 ticks to reach 12.
                    entities[(index * 10) + 5] = (byte) ((entities[(index * 10) + 5] + 1) % 24);
                    if (entities[(index * 10) + 5] % 12 == 0) {
                        entities[(index * 10) + 8] = 1;
                    }
                    break;

                case 17:
                    spawnMarked(99, x, y + 24, true);
                    entities[(index * 10) + 8] = 18;
                    entities[(index * 10) + 9] = 0;
                    break;

                case 18:
                    if (entities[(index * 10) + 9] == 14) {
                        spawnMarked(99, x, y + 24, true);
                    }
                    else if (entities[(index * 10) + 9] == 28) {
                        entities[(index * 10) + 8] = 19;
                        entities[(index * 10) + 9] = 0;
                    }
                    break;

                case 19:
                    if (entities[(index * 10) + 9] == 30) {
                        bossDefeated = true;
                        entities[(index * 10)] = 0;
                        active = false;
                        rightScrollBlocked = false;
                        if (animIndex != 7 && animIndex != 8 && animIndex != 6) {
                            animIndex = 0;
                        }
                        mirrored = false;
                        frame = 1;
                    }
                    break;

                case 0:
                    x -= 12;
                    // Equality test: with 12 px steps, the start x must differ from 864 by a multiple of 12
                    // or the state never changes.
                    if (x == 864) {
                        entities[(index * 10) + 8] = 1;
                        entities[(index * 10) + 5] = 0;
                        entities[(index * 10) + 9] = 0;
                    }
                    break;

                case 1:
                    if (entities[(index * 10) + 5] == 0) {
                        x += 2;
                        int missingRight = 0;
                        // Counts the records from 9 downward that are not type 24 before the first that is;
                        // each one moves the right stop 16 px further. Example: records 9 and 8 not 24, record
                        // 7 is, so the stop is 960.
                        for (; missingRight < 9 && entities[(9 - missingRight) * 10] != 24; missingRight++) {}
                        if (x == (928 + missingRight * 16)) {
                            entities[(index * 10) + 8] = 16;
                        }
                    } else {
                        x--;
                        int missingLeft = 0;
                        // Same count from record 1 upward; each one moves the left stop 16 px lower.
                        for (; missingLeft < 9 && entities[(missingLeft + 1) * 10] != 24; missingLeft++) {}
                        if (x == (864 - missingLeft * 16)) {
                            entities[(index * 10) + 8] = 16;
                        }
                    }
                    break;
            }
            // Every 13 ticks in state 1 or 16, the next record of type 24 is switched to state 12. Byte
            // 7 is a sweep cursor: positive values scan upward to record 9, negative ones scan down from
            // minus the cursor to record 1. An upward scan reaching 10 flips it to -9, a downward one
            // reaching 0 flips it to 1. Example: cursor 3 with record 5 of type 24 triggers record 5 and
            // leaves the cursor at 6.
            if ((entities[(index * 10) + 8] == 1 || entities[(index * 10) + 8] == 16) && entities[(index * 10) + 9] == 13) {
                if (entities[(index * 10) + 7] < 0) {
                    int idx;
                    for (idx = -entities[(index * 10) + 7]; idx > 0; idx--) {
                        if (entities[idx * 10] == 24) {
                            entities[(idx * 10) + 8] = 12;
                            entities[(idx * 10) + 9] = 0;
                            break;
                        }
                    }
                    entities[(index * 10) + 7] = (byte) (-idx + 1);
                    if (entities[(index * 10) + 7] == 0 || idx == 0) {
                        entities[(index * 10) + 7] = 1;
                    }
                }
                else {
                    int idx;
                    for (idx = entities[(index * 10) + 7]; idx < 10; idx++) {
                        if (entities[idx * 10] == 24) {
                            entities[(idx * 10) + 8] = 12;
                            entities[(idx * 10) + 9] = 0;
                            break;
                        }
                    }
                    entities[(index * 10) + 7] = (byte) (idx + 1);
                    if (entities[(index * 10) + 7] == 10 || idx == 10) {
                        entities[(index * 10) + 7] = -9;
                    }
                }
                entities[(index * 10) + 9] = 0;
            }
            setEntityPos(index, x, y);
        }


        /**
          * The next updateState runs the entry step for the new state; paint draws nothing until then.
          */
        public void setState(int state) {
            stateChanged = true;
            gameState = (byte) state;
        }


        public void updateState() {
            switch (gameState) {
                case -2:
                    if (stateChanged) {
                        frameCounter = 1;
                        stateChanged = false;
                    }
                    updateFirstLogo();
                    break;

                case -1:
                    if (stateChanged) {
                        frameCounter = 1;
                        stateChanged = false;
                    }
                    updateSecondLogo();
                    break;

                case 1:
                    if (stateChanged) {
                        initTitle();
                        stateChanged = false;
                    }
                    updateTitle();
                    break;

                case 0:
                    if (stateChanged) {
                        frameCounter = 1;
                        stateChanged = false;
                    }
                    updateLoading();
                    break;

                case 2:
                    if (stateChanged) {
                        initHelp();
                        stateChanged = false;
                    }
                    updateHelp();
                    break;

                case 3:
                    if (stateChanged) {
                        // Cleared before initOptions here, so a setState inside it stays pending; the other
                        // cases clear the flag after their entry call.
                        stateChanged = false;
                        initOptions();
                    }
                    updateOptions();
                    break;

                case 4:
                    if (stateChanged) {
                        initStageScreen();
                        stateChanged = false;
                    }
                    updateStageScreen();
                    break;

                case 5:
                    if (stateChanged) {
                        playMusic();
                        stateChanged = false;
                    }
                    update();
                    break;

                case 6:
                    if (stateChanged) {
                        initGameOver();
                        stateChanged = false;
                    }
                    updateGameOver();
                    break;

                case 7:
                    if (stateChanged) {
                        initPauseMenu();
                        stateChanged = false;
                    }
                    updatePause();
                    break;
            }
        }


        public void paint(Graphics g) {
            drawGraphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
            if (stateChanged) {
                return;
            }

            switch (gameState) {
                case -2:
                case -1:
                case 0:
                    drawLogo(g);
                    break;

                case 1:
                    drawTitle(g);
                    break;

                case 3:
                    drawOptions(g);
                    break;

                case 2:
                    drawHelp(g);
                    break;

                case 4:
                    drawStageScreen(g);
                    break;

                case 5:
                    render(g);
                    break;

                case 6:
                    drawGameOver(g);
                    break;

                case 7:
                    drawPauseMenu(g);
                    break;
            }
        }


        /**
          * Pauses only during play (state 5), on both show and hide.
          */
        public void showNotify() {
            if (gameState == 5) {
                refreshPlayer();
                paused = true;
                setState(7);
            }
        }


        public void hideNotify() {
            if (gameState == 5) {
                refreshPlayer();
                paused = true;
                setState(7);
            }
        }
    }
}
