import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SContra1 extends MIDlet {

    Display display = Display.getDisplay(this);
    GameCanvas canvas = new GameCanvas();
    Thread gameThread;

    class GameCanvas extends FullCanvas implements Runnable {
        int frameCount;
        int stateCode;
        public DirectGraphics directGraphics;
        Image tileSheet;
        Image effectSheet;
        Image auxImage;
        Image backBuffer;
        Image backdrop;
        boolean paused;
        boolean dead;
        boolean active;
        boolean blockedRight;
        boolean blockedLeft;
        boolean bossArea;
        byte facing;
        byte bossStage;
        int playerX;
        int playerY;
        boolean bossActive;
        byte animIndex;
        byte lives2;
        boolean exitReached;
        boolean autoScroll2;
        int score;
        byte timer;
        short bonusScore;
        byte enemyCount;
        byte[] tileMap;
        byte[] paletteData;
        int mapWidth;
        int cameraX;
        int cameraY;
        int baseY;
        // Ten bytes per actor: type, x (high, low), y (high, low), direction, life, frame, state, tick counter.
        byte[] entities;
        byte activeFlag;
        byte[][] deathFrames;
        byte[][] bulletFramesB;
        byte[][] bulletFramesC;
        String musicName;

        /**
         * Runs once per frame over all 60 slots, so entities needs at least 600 bytes. Slot number
         * matters: the 0x36 row logic addresses slots 0 to 9 directly, autoScroll2 contact only
         * kills slots below 30, and markAllActorsDying treats slots 0 to 29 and 30 to 46
         * differently.
         */
        public void updateActors() {
            int spareX = 0;
            int spareY = 0;
            // dir is not reset for each actor. The 0x07 shot, 0x43 and 0x48 branches assign it,
            // and handlers called later in the same frame receive whatever the last assignment
            // left. The extra coordinates are always passed as zero.
            int dir = 0;
            int spareDir = 0;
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
                    
                    // Player contact is tested only while timer is 0 or autoScroll2 is set. It is
                    // never tested during animIndex 6, 16 or 20, for kinds 22, 46 and 48, or for
                    // actors already dying. Row kind-1 of bulletFramesC holds two hitboxes as
                    // offsets from the position: columns 1 to 4 for state 0 or below, and columns
                    // 5 to 8 for positive states.
                    if ((timer == 0 || autoScroll2) && animIndex != 16 && animIndex != 6 && animIndex != 20 && kind < 86 && kind != 46 && kind != 48 && kind != 22
		    && entities[index*10+8]<17 && ((entities[index*10+8]<=0 && hitsPlayer(x+bulletFramesC[kind-1][1], x+bulletFramesC[kind-1][2], y+bulletFramesC[kind-1][3], y+bulletFramesC[kind-1][4]))
							||(entities[index*10+8]>0 && hitsPlayer(x+bulletFramesC[kind-1][5], x+bulletFramesC[kind-1][6], y+bulletFramesC[kind-1][7], y+bulletFramesC[kind-1][8])))) 
                    {
                        // With autoScroll2 the contact is reversed: an actor in slots 0 to 29 that
                        // touches the player starts dying instead, and higher slots are ignored.
                        if (autoScroll2) {
                            if (index < 30) {
                                entities[index * 10 + 8] = 17;
                                entities[index * 10 + 6] = 0;
                            }
                        } else {
                            respawn();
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
                                            spawnEntityAt(0x42, 0x61, x, y + bulletFramesC[kind - 1][11], dir, false);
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
                                            } else if (getTile(x + step, y - 8) != 0 && bossStage != 3) {
                                                y -= 4;
                                                x += cosineValue(entities[index * 10 + 5]) * 6 / 1000;
                                            } else if (getTile(x + step, y + 8) != 0 && bossStage != 3) {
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
                                            entities[index * 10 + 7] = ++entities[index * 10 + 7] > 7 ? (byte) 5 : entities[index * 10 + 7];
                                        } else {
                                            entities[index * 10 + 7] = ++entities[index * 10 + 7] > 3 ? (byte) 0 : entities[index * 10 + 7];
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
                                        if (bossStage == 3 && getTile(x + step, y) == 2) {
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
                            updateExplosion(index, x, y, dir, kind, extraX, extraY);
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
                            updateWalker(index, x, y, dir, kind, extraX, extraY);
                            break;
                        case 0x0D:
                        case 0x32:
                            updateJumper(index, x, y, dir, kind, extraX, extraY);
                            break;
                        case 0x0E:
                            updateScroll(index, x, y, dir, kind);
                            break;
                        case 0x10:
                            updateJumper2(index, x, y, dir, kind);
                            break;
                        case 0x11:
                            updateShooter(index, x, y, dir, kind);
                            break;
                        case 0x13:
                            updateMover(index, x, y, dir, kind);
                            break;
                        case 0x15:
                            updateHopper(index, x, y, dir, kind);
                            break;
                        case 0x16:
                            drawEntity(index, x, y, dir, kind);
                            break;
                        case 0x17:
                            updatePatrol(index, x, y, dir, kind);
                            break;
                        case 0x18:
                            updateSpawner(index, x, y, dir, kind);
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
                                        tileMap[411] = (byte) 0xCC;
                                        tileMap[396] = (byte) 0xCC;
                                        tileMap[381] = (byte) 0xCC;
                                        tileMap[414] = 0;
                                        tileMap[413] = 0;
                                        tileMap[412] = 0;
                                        tileMap[399] = 0;
                                        tileMap[398] = 0;
                                        tileMap[397] = 0;
                                        tileMap[384] = 0;
                                        tileMap[383] = 0;
                                        tileMap[382] = 0;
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
                                // row 53 of bulletFramesC (the 0x36 row) starts the collapse. That
                                // member falls at once, members after it wait an extra frame in
                                // state 16, and members before it go to state 1. The row's ten map
                                // cells, columns 51 to 60, are cleared. This assumes the row fills
                                // slots 0 to 9, because their states are rewritten without
                                // checking type.
                                case -1:
                                    if (entities[index * 10 + 6] != bulletFramesC[53][0]) {
                                        int rowBase = (y / 16) * mapWidth + 51;
                                        blockedRight = true;
                                        blockedLeft = false;
                                        for (int slot = 0; slot < 10; slot++) {
                                            if (slot == index) {
                                                entities[index * 10 + 8] = 10;
                                                entities[index * 10 + 9] = 2;
                                            } else if (slot > index) {
                                                entities[slot * 10 + 8] = 16;
                                            } else {
                                                entities[slot * 10 + 8] = 1;
                                            }
                                            tileMap[rowBase + slot] = 0;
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
                                    if (bossArea) {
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
                                    // of bulletFramesB row type-66, so 0x42 uses row 0.
                                    entities[index * 10 + 7] = ++entities[index * 10 + 7] >= bulletFramesB[entities[index * 10] - 66].length ? (byte) 0 : entities[index * 10 + 7];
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
                            entities[index * 10 + 7] = ++entities[index * 10 + 7] >= bulletFramesB[entities[index * 10] - 66].length ? (byte) 0 : entities[index * 10 + 7];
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
                            entities[index * 10 + 7] = ++entities[index * 10 + 7] >= bulletFramesB[entities[index * 10] - 66].length ? (byte) 0 : entities[index * 10 + 7];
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
                            entities[index * 10 + 7] = ++entities[index * 10 + 7] >= bulletFramesB[entities[index * 10] - 66].length ? (byte) 0 : entities[index * 10 + 7];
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
                                            // tick 8 (tick 3 in bossArea). Outside bossArea, tile
                                            // 1 above also ends the rise.
                                            if (entities[index * 10 + 9] > 8 || entities[index * 10 + 9] > 3 && bossArea) {
                                                entities[index * 10 + 8] = 10;
                                            }
                                            if (getTile(x, y - 8) == 1 && !bossArea) {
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
                                    // In bossArea the fall is 6 px per frame and ends at tick 12
                                    // whatever the tiles. Elsewhere it takes two 6 px probes per
                                    // frame, lands on a solid tile or at bonusScore, then backs up
                                    // 2 px at a time out of the tile.
                                    if (entities[index * 10 + 8] == 10) {
                                        if (bossArea) {
                                            y += 6;
                                            if (entities[index * 10 + 9] == 12) {
                                                entities[index * 10 + 8] = 16;
                                            }
                                        } else {
                                            for (int pass = 0; pass < 2; pass++) {
                                                y += 6;
                                                if (getTile(x + 2, y) != 0 || y >= bonusScore) {
                                                    entities[index * 10 + 8] = 16;
                                                    while (getTile(x + 2, y - 2) != 0) {
                                                        y -= 2;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Outside bossArea a resting pickup is clamped to bonusScore and
                                // sinks 2 px per frame while nothing is under it.
                                if (!bossArea && entities[index * 10 + 8] == 16) {
                                    if (y > bonusScore) {
                                        y = bonusScore;
                                    } else if (getTile(x + 2, y) == 0) {
                                        y += 2;
                                    }
                                }
                                entities[index * 10 + 7] = (byte) ((entities[index * 10 + 7] + 1) % 4);
                                // Collection uses hitbox columns 5 to 8 and is skipped during
                                // animIndex 6 and 16. Each pickup adds 500 to score. 0x56 sets
                                // exitReached, 0x5B kills every actor in slots 0 to 29, and 0x5C
                                // sets autoScroll2 with timer 100. 0x57 to 0x5A set lives2 to type
                                // minus 85, that is 2 to 5.
                                if (animIndex != 16 && animIndex != 6 && hitsPlayer(x + bulletFramesC[entities[index * 10] - 1][5], x + bulletFramesC[entities[index * 10] - 1][6],
					y + bulletFramesC[entities[index * 10] - 1][7], y + bulletFramesC[entities[index * 10] - 1][8])) {
                                    score += 500;
                                    if (entities[index * 10] == 0x56) {
                                        exitReached = true;
                                    } else if (entities[index * 10] == 0x5B) {
                                        markAllActorsDying();
                                    } else if (entities[index * 10] == 0x5C) {
                                        autoScroll2 = true;
                                        timer = 100;
                                    } else {
                                        lives2 = (byte) (entities[index * 10] - 85);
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
                        // In bossArea, actors more than 4 px above cameraY - 240 are freed as
                        // well.
                        int relativeY = screenY + (240 - cameraY);
                        if (bossArea && relativeY < -4) {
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
         * 0x60; any other slot becomes 0x64 in bossArea (empty slots included) and is freed
         * elsewhere. Frame and life are zeroed so an animation starts at its first frame.
         */
        public void resetSecondaryActors() {
            for (int i = 30; i < 47; i++) {
                if (entities[i * 10] == 0x43) {
                    entities[i * 10] = 0x60;
                } else if (bossArea) {
                    entities[i * 10] = 0x64;
                } else {
                    entities[i * 10] = 0;
                }
                entities[i * 10 + 7] = 0;
                entities[i * 10 + 6] = 0;
            }
        }
    }
}
