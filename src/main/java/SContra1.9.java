import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SContra1 extends MIDlet {
    Display display = Display.getDisplay(this);
    GameCanvas gamecanvas = new GameCanvas();
    Thread GameLoop;

    class GameCanvas extends FullCanvas implements Runnable {
        public DirectGraphics g;
        Image offscreenImage;
        Image tilesImage;
        boolean paused;
        boolean soundEnabled;
        boolean bossFight;
        boolean running;
        int frameCounter;
        byte stageIndex;
        int heroX;
        int heroY;
        boolean screenLocked;
        byte gameMode;
        byte phase;
        short groundY;
        byte bossCounter;
        boolean bossDefeated;
        int bottomY;
        // Entity records, 10 bytes per slot: +0 type, +5 direction, +7 frame, +8 state, +9 timer
        byte[] entities;
        byte livesLeft;
        byte[] levelData;
        byte[][] spriteOffsets;

        /**
         * Runs one tick of a shooter's state machine. The timer in byte +9 keeps counting across
         * state changes, so the two states share one 40-tick count: it faces the hero at 10 and
         * 23, enters state 12 at 13, fires at 17, returns at 21 and resets at 40.
         */
        public void updateShooter(int slot, int x, int y, int extra, int type) {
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
                    if (heroX > x) {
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
                        int shotX = x + spriteOffsets[type - 1][11] * (entities[slot * 10 + 5] - 6) / 6;
                        int shotY = y + spriteOffsets[type - 1][12];
                        // The aim point is 16 px above heroY, not the hero's stored y.
                        spawnBullet(66, 97, shotX, shotY, directionTo(shotX, shotY, heroX, heroY - 16), false);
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
         * 3 direction steps on each pass through states 12 and 3. setPosition at the end writes x
         * and y back in every state.
         */
        public void updatePatrolGunner(int slot, int x, int y, int extra, int type) {
            switch (entities[slot * 10 + 8]) {
                case 0:
                    if (entities[slot * 10 + 9] == 5) {
                        entities[slot * 10 + 9] = 0;
                        entities[slot * 10 + 8] = 1;
                    }
                    break;
                case 1:
                    // The product is divided by 1000, so this is a 3 px step only when cos returns
                    // a full 1000.
                    x += cos(entities[slot * 10 + 5]) * 3 / 1000;
                    y -= sin(entities[slot * 10 + 5]) * 3 / 1000;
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
                        x += cos(entities[slot * 10 + 5]) * 2 / 1000;
                        y -= sin(entities[slot * 10 + 5]) * 2 / 1000;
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
                        spawnBullet(66, 97, x, y, directionTo(x, y, heroX, heroY), false);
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
                        x += cos(entities[slot * 10 + 5]) * 2 / 1000;
                        y -= sin(entities[slot * 10 + 5]) * 2 / 1000;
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
                        spawnBullet(66, 97, x, y, directionTo(x, y, heroX, heroY), false);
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
                        spawnBullet(66, 97, x, y, directionTo(x, y, heroX, heroY), false);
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
            setPosition(slot, x, y);
        }

        /**
         * Runs one tick of an enemy that walks, hops when the hero is close or at a ledge, and
         * falls back to ground.
         */
        public void updateJumper(int slot, int x, int y, int extra, int type) {
            // turn around at walls
            if (entities[slot * 10 + 6] > 0 && tileAt(x + cos(entities[slot * 10 + 5]) * 6 / 1000, y - 8) == 1) {
                entities[slot * 10 + 5] ^= 0xc;
            }
            switch (entities[slot * 10 + 8]) {
                case 0:
                    // Snaps to groundY within 4 px, but only while groundY is above bottomY.
                    if (groundY < bottomY && abs(groundY - y) < 4) {
                        y = groundY;
                    }
                    // Hops when the hero is between 36 px left and 32 px right at a different y,
                    // when the tile 4 px ahead is 0 off groundY, or after 80 ticks.
                    if (heroX >= x - 36 && heroX <= x + 32 && heroY != y
                            || tileAt(x + cos(entities[slot * 10 + 5]) * 4 / 1000, y) == 0 && y != groundY || entities[slot * 10 + 9] == 80) {
                        entities[slot * 10 + 7] = 4;
                        entities[slot * 10 + 8] = 1;
                        if (x > heroX) {
                            entities[slot * 10 + 5] = 12;
                        } else {
                            entities[slot * 10 + 5] = 0;
                        }
                        entities[slot * 10 + 9] = 0;
                        break;
                    }
                    x += cos(entities[slot * 10 + 5]) * 4 / 1000;
                    // Walk frames cycle 0, 1, 2, 3, then back to 0.
                    entities[slot * 10 + 7] = ++entities[slot * 10 + 7] > 3 ? (byte) 0 : entities[slot * 10 + 7];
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
                    x += cos(entities[slot * 10 + 5]) * 4 / 1000;
                    y -= 4;
                    break;
                case 10:
                    // Falls 4 px for the first 3 ticks, then 8 px per tick.
                    if (entities[slot * 10 + 9] < 3) {
                        x += cos(entities[slot * 10 + 5]) * 4 / 1000;
                        y += 4;
                        break;
                    }
                    x += cos(entities[slot * 10 + 5]) * 4 / 1000;
                    y += 8;
                    // Keeps falling while the tile below is 0 and y is outside groundY to groundY
                    // + 7. Landing there on an empty tile snaps y to groundY.
                    if (tileAt(x - 2, y) == 0 && (y < groundY || y >= groundY + 8)) {
                        break;
                    }
                    if (tileAt(x - 2, y) == 0) {
                        y = groundY;
                    }
                    entities[slot * 10 + 7] = 0;
                    entities[slot * 10 + 8] = 0;
                    if (x > heroX) {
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
                    x -= cos(entities[slot * 10 + 5]) * 2 / 1000;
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
            setPosition(slot, x, y);
        }

        /**
         * Runs one tick of a fixed turret that aims at 16 px above the hero. Its muzzle offsets
         * come from row 21 of spriteOffsets.
         */
        public void updateAimingTurret(int slot, int x, int y, int extra, int type) {
            switch (entities[slot * 10 + 8]) {
                case 0:
                    {
                        int direction = directionTo(x, y, heroX, heroY - 16);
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
                            spawnBullet(66, 97,
                                    x + (spriteOffsets[21][11 + entities[slot * 10 + 7] * 2] * (1 - swapAxes)
                                    + spriteOffsets[21][12 + entities[slot * 10 + 7] * 2] * swapAxes) * (direction < 12 ? 1 : -1),
                                    y + (spriteOffsets[21][11 + entities[slot * 10 + 7] * 2] * swapAxes
                                    + spriteOffsets[21][12 + entities[slot * 10 + 7] * 2] * (1 - swapAxes)) * (direction >= 6 && direction <= 17 ? -1 : 1), direction,
                                    false);
                        }
                        // State 16 has no case here, so a turret this low stops aiming and firing.
                        if (y >= bottomY - 16) {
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
                        spawnEffect(98, x, y, true);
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
        public void updateSlidingGunner(int slot, int x, int y, int extra, int type) {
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
                    if (heroX >= x - 30 && heroX <= x + 30) {
                        entities[slot * 10 + 7] = 1;
                    } else {
                        entities[slot * 10 + 7] = 0;
                    }
                    if (heroX > x + 30) {
                        entities[slot * 10 + 5] = 0;
                    } else {
                        entities[slot * 10 + 5] = 12;
                    }
                    setPosition(slot, x, y);
                    // With the 120-tick cycle, timer % 80 == 0 is true at 0 and 80, so shots come
                    // 80 then 40 ticks apart. Each shot needs the hero below.
                    if (entities[slot * 10 + 9] % 80 == 0 && heroY > y) {
                        int shotX = x + spriteOffsets[22][11 + entities[slot * 10 + 7] * 2] * (entities[slot * 10 + 5] == 0 ? -1 : 1);
                        int shotY = y + spriteOffsets[22][12 + entities[slot * 10 + 7] * 2];
                        spawnBullet(66, 97, shotX, shotY, directionTo(shotX, shotY, heroX, heroY - 16), false);
                    }
                    break;
                case 17:
                    {
                        spawnEffect(98, x, y, true);
                        entities[slot * 10] = 0;
                        break;
                    }
                default:
                    break;
            }
        }

        /**
         * Runs one tick of a hatch that rides on the boss in slot 0, drops six children and counts
         * boss parts down through bossCounter.
         */
        public void updateBossHatch(int slot, int x, int y, int extra, int type) {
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
                        // The loop index n goes to spawnEnemy for each of the six children. A
                        // child's state byte is set to this hatch's slot, and slots of -1 are
                        // skipped.
                        for (int n = 0; n < 6; n++) {
                            int child = spawnEnemy(73, hatchX, y + 16, n, true);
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
                        // bossCounter is shared with updateBoss. The hatch destroyed last,
                        // bringing it to 0, puts the boss in slot 0 into state 17.
                        bossCounter--;
                        spawnEffect(98, hatchX, y, true);
                        entities[slot * 10] = 0;
                        if (bossCounter == 0) {
                            entities[8] = 17;
                        }
                        break;
                    }
                default:
                    break;
            }
            setPosition(slot, hatchX, y);
        }

        /**
         * Runs one tick of the boss: a path over fixed coordinates, a hatch opening in frames 0 to
         * 3, dropping units, then the destruction sequence.
         */
        public void updateBoss(int slot, int x, int y, int extra, int type) {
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
                        if (entities[slot * 10 + 7] == 3 && entities[slot * 10 + 9] % 8 == 0 && random(5) < 3) {
                            // Type 7 is chosen on the sixth drop, when bossCounter is 5. The
                            // increment below keeps the count in 0 to 5.
                            int childType = bossCounter == 5 ? 7 : 1;
                            initEntity(findFreeSlot(childType, true), childType, x - 18, y + 26, 13, 4, 6, 15);
                            bossCounter = ++bossCounter >= 6 ? (byte) 0 : bossCounter;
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
                    bossCounter = 0;
                    // Slots 50 and 51 are fixed slots for the two type 99 records placed relative
                    // to the boss.
                    initEntity(50, 99, x + 80, y - 8, 0, -1, 0, 0);
                    initEntity(51, 99, x + 24, y, 0, 0, 0, 0);
                    onBossDestroyed();
                    entities[slot * 10 + 8] = 18;
                    break;
                case 18:
                    // sink while lowering the level data around it
                    if (y >= 115) {
                        if (levelData[15] > 0) {
                            // Subtracts 2 on even frames and 1 on odd ones, 3 per two frames. Each
                            // entry stops once it is no longer above its own floor.
                            levelData[15] -= 2 - frameCounter % 2;
                        }
                        if (y >= 137 && levelData[35] > 3) {
                            levelData[35] -= 2 - frameCounter % 2;
                        }
                        if (y >= 136 && levelData[39] > 0) {
                            levelData[39] -= 2 - frameCounter % 2;
                        }
                        if (y >= 126 && levelData[43] > 0) {
                            levelData[43] -= 2 - frameCounter % 2;
                        }
                        if (y >= 131 && levelData[3] > 28) {
                            levelData[3] -= 2 - frameCounter % 2;
                        }
                    }
                    // While sinking, y rises 2 per tick and bossCounter resets every tick. The
                    // count of 15 to state 19 starts only once y is past 154.
                    if (y <= 154) {
                        bossCounter = 0;
                        // Byte 500 is the type of slot 50 and 510 that of slot 51. Either is
                        // recreated if cleared, otherwise moved along with the boss.
                        if (entities[500] == 0) {
                            initEntity(50, 99, x + 80, y - 8, 0, -1, 0, 0);
                        } else {
                            setPosition(50, x + 80, y - 8);
                        }
                        if (entities[510] == 0) {
                            initEntity(51, 99, x + 24, y, 0, -1, 0, 0);
                        } else {
                            setPosition(51, x + 24, y);
                        }
                        y += 2;
                    }
                    bossCounter++;
                    if (bossCounter > 14) {
                        entities[slot * 10 + 8] = 19;
                    }
                    break;
                case 19:
                    bossCounter++;
                    entities[slot * 10 + 9]--;
                    // bossCounter goes on from 15, so state 19 lasts about 6 ticks and state 20
                    // about 10 more.
                    if (bossCounter > 20) {
                        entities[slot * 10 + 8] = 20;
                    }
                    break;
                case 20:
                    bossCounter++;
                    if (bossCounter > 30) {
                        entities[slot * 10] = 0;
                        bossFight = false;
                        // gameMode is reset to 0 unless it is 6, 7 or 8, which are kept through
                        // the end of the fight.
                        if (gameMode != 7 && gameMode != 8 && gameMode != 6) {
                            gameMode = 0;
                        }
                        screenLocked = false;
                        phase = 1;
                    }
                    break;
                default:
                    break;
            }
            setPosition(slot, x, y);
        }
    }
}
