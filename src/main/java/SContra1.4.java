import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SContra1 extends MIDlet
{
    Display display = Display.getDisplay(this);
    GameCanvas canvas = new GameCanvas();

    class GameCanvas extends FullCanvas implements Runnable
    {
        Graphics drawGraphics;
        Image lifeIcon;

        boolean running;
        boolean paused;
        boolean dead;
        boolean scrollStopped;
        boolean inBossArea;

        int dataPos;
        int easterProgress;
        byte bossStage;
        int tickCount;

        byte bombCount;
        byte missileCount;

        boolean levelComplete;

        byte lives;
        int score;
        int hiScore;

        byte[] res_sokoban;

        int cameraX;
        int cameraY;

        // five shorts per entry: type, x, y, direction, timer
        short[] enemies;
        byte[] bullets;

        byte activeFlag;
        byte enemyCursor;

        byte[] colliders;
        byte[] effectData;
        byte[][] effectFrames;
        byte[][] bulletFrames;

        public void updateSprites(boolean isPlayerBullet)
        {
            int i;

            for (i = 0; i < 15; i++)
            {
                // Type 0 is an empty slot; type 6 is an explosion that is cleared on the
                // player-bullet pass.
                if (enemies[i * 5] == 0)
                {
                    continue;
                }
                if (enemies[i * 5] == 6)
                {
                    if (isPlayerBullet) enemies[i * 5] = 0;
                    continue;
                }
                if (enemies[i * 5] == 5)
                {
                    // A negative timer delays the missile; it counts up toward 0 and is neither
                    // moved nor drawn until then.
                    if (enemies[i * 5 + 4] < 0)
                    {
                        enemies[i * 5 + 4]++;
                        continue;
                    }
                    else
                    {
                        // In the boss area, a missile whose timer reaches 0 is given a fresh timer
                        // of 17 or 22.
                        if (inBossArea && enemies[i * 5 + 4] == 0) enemies[i * 5 + 4] = (short)(levelComplete ? 17 : 22);
                    }
                }
                if (enemies[i * 5 + 4] > 1) enemies[i * 5 + 4]--;
                if (checkHit(i, enemies[i * 5 + 1], enemies[i * 5 + 2], isPlayerBullet))
                {
                    if ((enemies[i * 5] == 4) && (enemies[i * 5 + 4] <= 100))
                    {
                        bombCount--;
                        spawnBullets(true, enemies[i * 5 + 1], enemies[i * 5 + 2]);
                    }
                    else if (enemies[i * 5] == 5)
                    {
                        missileCount--;
                    }

                    // Timers above 100 mark entries that vanish without an explosion when hit, and
                    // they ignore tile 1 and 2 collisions.
                    if (enemies[i * 5 + 4] <= 100)
                    {
                        enemies[i * 5] = 6;
                    }
                    else enemies[i * 5] = 0;
                }
                else if ((enemies[i * 5 + 4] <= 100)
                     && ((getTile(enemies[i * 5 + 1], enemies[i * 5 + 2]) == 1) || (getTile(enemies[i * 5 + 1], enemies[i * 5 + 2]) == 2)))
                {
                    if ((enemies[i * 5] == 4))
                    {
                        bombCount--;
                        spawnBullets(true, enemies[i * 5 + 1], enemies[i * 5 + 2]);
                    }
                    else if (enemies[i * 5] == 5)
                    {
                        missileCount--;
                    }
                    enemies[i * 5] = 6;
                }
                else
                {
                    // Speed is 8 once levelComplete is set, else 6, scaled by the direction's
                    // cosine or sine and divided by 1000; direction is taken mod 24, so 24 steps
                    // make a full turn.
                    enemies[i * 5 + 1] += (levelComplete ? 8 : 6) * cosineValue(enemies[i * 5 + 3] % 24) / 1000;
                    enemies[i * 5 + 2] -= (levelComplete ? 8 : 6) * sineValue(enemies[i * 5 + 3] % 24) / 1000;
                    if ((enemies[i * 5 + 3] > 24) || (!scrollStopped && isPlayerBullet)) enemies[i * 5 + 2]--;

                    // Screen position is offset by 240 so the visible range is 0 to 240; anything
                    // outside it is removed.
                    int px = enemies[i * 5 + 1] - cameraX + 240;
                    int py = enemies[i * 5 + 2] - cameraY + 240;

                    if ((px < 0) || (py < 0) || (px > 240) || (py > 240) || ((enemies[i * 5 + 4] % 100) == 1))
                    {
                        if ((enemies[i * 5] == 4) && (enemies[i * 5 + 4] <= 100))
                        {
                            bombCount--;
                            if ((enemies[i * 5 + 4] == 1)) spawnBullets(true, enemies[i * 5 + 1], enemies[i * 5 + 2]);
                        }
                        else if ((enemies[i * 5] == 5))
                        {
                            missileCount--;
                        }

                        // The timer running down to exactly 1 leaves an explosion; a timer like
                        // 101 clears the slot without one.
                        if (enemies[i * 5 + 4] == 1) enemies[i * 5] = 6;
                        else enemies[i * 5] = 0;
                    }
                }
            }
        }

        public boolean checkHit(int offset, int px, int py, boolean isEnemy)
        {
            // Frame ids start at 30, and colliders holds four offsets per frame: left, right, top
            // and bottom. Frame 33 uses colliders[12..15].
            int borderType = (getSpriteFrame(offset) - 30) * 4;

            int fa = px + colliders[borderType + 0];
            int fb = px + colliders[borderType + 1];
            int fc = py + colliders[borderType + 2];
            int fd = py + colliders[borderType + 3];

            int ea = 0;
            int eb = 0;
            int ec = 0;
            int ed = 0;

            int start = 0;
            // Only bullet slots 30 to 49 are tested when isEnemy is false; otherwise all 50 slots
            // are tested.
            if (!isEnemy) start = 30;

            for (int i = start; i < 50; i++)
            {
                if (bullets[i * 10] == 0) continue;
                if ((int)bullets[i * 10 + 6] <= 0) continue;

                int tp = bullets[i * 10] - 1;
                // High byte is shifted with its sign and the low byte masked, giving a signed
                // 16-bit coordinate.
                int tx = ((int)bullets[i * 10 + 1] << 8) | ((int)bullets[i * 10 + 2] & 255);
                int ty = ((int)bullets[i * 10 + 3] << 8) | ((int)bullets[i * 10 + 4] & 255);

                if (bullets[i * 10 + 8] == 0)
                {
                    ea = tx + bulletFrames[tp][1];
                    eb = tx + bulletFrames[tp][2];
                    ec = ty + bulletFrames[tp][3];
                    ed = ty + bulletFrames[tp][4];
                }
                else
                {
                    ea = tx + bulletFrames[tp][5];
                    eb = tx + bulletFrames[tp][6];
                    ec = ty + bulletFrames[tp][7];
                    ed = ty + bulletFrames[tp][8];
                }

                if (rectIntersects(fa, fb, fc, fd, ea, eb, ec, ed))
                {
                    // Only the first overlapping bullet loses a hit point, because the method
                    // returns on the first hit.
                    bullets[i * 10 + 6]--;

                    if (bullets[i * 10 + 6] == 0)
                    {
                        // Points are an unsigned 16-bit value stored high byte first in
                        // bulletFrames[tp][9] and [10].
                        score += ((int)bulletFrames[tp][9] << 8) + ((int)bulletFrames[tp][10] & 255);

                        if (score >= 20000)
                        {
                            if (score > 9999999) score = 9999999;
                            // one extra life per 10000 points
                            while ((int)(score / 10000) != easterProgress)
                            {
                                easterProgress++;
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

        public int getSpriteFrame(int offset)
        {
            int fid = 0;

            if (enemies[offset * 5] == 5)
            {
                // Only the listed directions select a missile frame, from 34 to 37.
                switch (enemies[offset * 5 + 3] % 24)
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
            else if (enemies[offset * 5] == 6)
            {
                fid = 38;
            }
            else fid = 29 + (int)enemies[offset * 5];

            return fid;
        }

        public void drawSprites(Graphics g)
        {
            int i;
            int fid;

            for (i = 0; i < 15; i++)
            {
                if (enemies[i * 5] == 0) continue;
                if (enemies[i * 5 + 4] < 0) continue;

                fid = getSpriteFrame(i);

                // World-to-screen scale is 3/4, so 240 maps to 180, which matches the 180 by 180
                // clip.
                int sx = (int)((enemies[i * 5 + 1] - cameraX + 240) * 3 / 4 + effectFrames[fid][1]);
                int sy = (int)((enemies[i * 5 + 2] - cameraY + 240) * 3 / 4 + effectFrames[fid][2]);
                drawGraphics.setClip(sx, sy, effectData[effectFrames[fid][0] * 4 + 2], effectData[effectFrames[fid][0] * 4 + 3]);
                // The clip shows a single frame of the sheet; its source x is read as unsigned and
                // its source y as signed.
                drawGraphics.drawImage(lifeIcon, sx - ((int) effectData[effectFrames[fid][0] * 4 + 0] & 255), sy - effectData[effectFrames[fid][0] * 4 + 1], 0);
            }
            // Restores the full-screen clip left narrowed by the last sprite.
            drawGraphics.setClip(0, 0, 180, 180);
        }

        public short[] loadShortTable()
        {
            int len;
            short[] arr;

            activeFlag = 0;

            // The layout is one byte for enemyCursor, then a big-endian unsigned count, then that
            // many big-endian shorts. For example, count bytes 00 03 give 3 entries.
            res_sokoban = readResource("/e" + bossStage);

            dataPos = 0;
            enemyCursor = res_sokoban[dataPos++];

            len = ((int)res_sokoban[dataPos++] & 255);
            len = (len << 8) | (((int)res_sokoban[dataPos++] & 255));

            arr = new short[len];

            for (int i = 0; i < arr.length; i++)
            {
                arr[i] = (short)((int)res_sokoban[dataPos++] & 255);
                arr[i] = (short)((int)(arr[i] << 8) | ((int)res_sokoban[dataPos++] & 255));
            }

            res_sokoban = null;

            return arr;
        }
    }
}
