import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SContra1 extends MIDlet {

    Display display = Display.getDisplay(this);
    GameCanvas canvas = new GameCanvas();
    Thread gameThread;

    class GameCanvas extends FullCanvas implements Runnable {

        int frameCounter;
        Image tileSheet;
        Image backBuffer;
        boolean dead;
        boolean active;
        boolean jump;
        int playerX;
        int playerY;
        byte animIndex;
        byte level;
        boolean bossFight;
        int cameraX;
        int cameraY;

        // 10 bytes per slot: [0] type, [1]-[2] x, [3]-[4] y, [5] direction,
        //   [7] frame, [8] state, [9] timer
        byte[] entities;
        byte spawnCount;
        byte[][] bulletFramesC;

        /**
         * State 0 aims and fires, 12 is a one-tick firing pose, 17 starts the ending and 18
         * carries it on.
         */
        public void updateFighter(int slot, int sx, int sy, int eType, int subType) {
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
                                        sx + (bulletFramesC[subType - 1][11 + entities[slot * 10 + 7]]),
                                        sy + bulletFramesC[subType - 1][12 + entities[slot * 10 + 7]],
                                        aimAngle, false);
                            } else {
                                spawnEntityAt(66, 97,
                                        sx - bulletFramesC[subType - 1][11 + entities[slot * 10 + 7]],
                                        sy + bulletFramesC[subType - 1][12 + entities[slot * 10 + 7]],
                                        aimAngle, false);
                            }
                        } else {
                            int beamSlot = spawnEntity(67, sx,
                                                       sy + bulletFramesC[subType - 1][11], entities[slot * 10 + 5], true);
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

        public void updateEnemyMotion(int slot, int sx, int sy, int slotBase, int subType,
                               int stepX, int stepY, int ydir, int my) {
            int dir;

            move:
            {
                if (subType == 9 && entities[slot * 10 + 9] % 30 == 0 && entities[slot * 10 + 8] != 17) {
                    // this type fires at the player every 30 ticks
                    entities[slot * 10 + 8] += 12;
                    int aim = getDirection(sx, sy, this.playerX, this.playerY);
                    int fireAngle = quantizeAngle(aim) / 3;
                    int bx = sx + bulletFramesC[8][11 + fireAngle * 2];
                    int by = sy + bulletFramesC[8][12 + fireAngle * 2];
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
        public void runExplosionStateMachine(int slot, int sx, int sy, int slotPtr,
                                      int entityType, int targetScreenY, int spawnParam) {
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
                                            sx + bulletFramesC[entityType - 1][11],
                                            sy + bulletFramesC[entityType - 1][12], 12, false);
                                    entities[slot * 10 + 8] = 12;
                                }
                            }
                            if (entities[slot * 10 + 9] == 40) {
                                entities[slot * 10 + 9] = 0;
                            }
                        }
                    } else {
                        if ((entities[slot * 10 + 9] >= 60) && (entities[slot * 10 + 9] <= 67) || (entities[slot * 10 + 9] >= 20) && (entities[slot * 10 + 9] <= 24)) {
                            // Timer 20..24 gives ca 13, 16, 19, 22, 25, and 60..67 gives 13 up to
                            // 34. Each shot reads three bytes of row 17 at ca, ca + 1 and ca + 2.
                            int ca = entities[slot * 10 + 9] % 10;
                            ca = ca * 3 + 13;
                            setEntry(findFreeSlot(69, true), 69,
                                    sx + bulletFramesC[17][11],
                                    sy + bulletFramesC[17][12],
                                    bulletFramesC[17][ca],
                                    0,
                                    bulletFramesC[17][ca + 1],
                                    bulletFramesC[17][ca + 2]);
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

        public void updateTurret(int slot, int sx, int sy, int slotBase, int subType,
                          int b, int c) {
            int dir;

            switch (entities[slot * 10 + 8]) {
                case 0:
                    dir = getDirection(sx, sy, this.playerX, this.playerY);

                    // Fires at timer 20 and 23. The timer wraps at 30.
                    if (entities[slot * 10 + 9] == 20 || (entities[slot * 10 + 9] == 23
                            )) {
                        int fireAngle = quantizeAngle(dir) / 3;
                        int bx = sx + (bulletFramesC[8][ 11 + fireAngle * 2]);
                        int by = sy + bulletFramesC[8][ 12 + fireAngle * 2];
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

        public void updateBoss(int slot, int sx, int sy, int eType, int xb, int yb, int d) {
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
                bx = sx + bulletFramesC[10][ 11 + frame*2] * ((dir != 0 && dir != 21) ? 1 : -1);
                by = sy + bulletFramesC[10][ 12 + frame*2];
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

        public void updateGunner(int slot, int sx, int sy, int slotBase, int subType, int b, int c) {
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
                            if (random(2) == 0) {
                                aim = (aim - 1) % 24;
                            } else if (random(2) == 0) {
                                aim = (aim + 1) % 24;
                            }
                        }
                        // The frame byte picks the muzzle offset pair in row 11.
                        int bx = sx + bulletFramesC[11][11 + entities[slot * 10 + 7] * 2];
                        int by = sy + bulletFramesC[11][12 + entities[slot * 10 + 7] * 2];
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
        public void updatePlayer(int slot, int xc, int yc, int unused1, int type, int unused2, int subtype) {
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
                    bossFight =true;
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
                    bx = sx + bulletFramesC[12][ 11 + (frame - 2)*2] * ((dir != 0 && dir != 21) ? 1 : -1);
                    by = sy + bulletFramesC[12][ 12 + (frame - 2)*2];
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

        public void updateScroll(int slot, int baseX, int baseY, int slotBase, int playerLeftCP) {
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

        public void updateJumper2(int slot, int sx, int sy, int slotBase, int subtype) {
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
                            spawnEntityAt(66, 97, sx + bulletFramesC[subtype - 1][11],
                                    sy + bulletFramesC[subtype - 1][12], 12, false);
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
    }

}
