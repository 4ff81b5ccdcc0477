import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The inner GameCanvas with its per-actor update routines, its constructor, its game loop,
// state switch and paint dispatch. Many of the members it calls are declared elsewhere in this class.
public class SContra1 extends MIDlet {
  Display display = Display.getDisplay(this);
  GameCanvas canvas = new GameCanvas();
  Thread thread;

  class GameCanvas extends FullCanvas implements Runnable {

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

      backgroundImage = Image.createImage(192, 192);
      bufferGraphics = backgroundImage.getGraphics();
      bullets = new short[5 * 15];
      // Records are 10 bytes each, addressed as index * 10.
      entities = new byte[10 * 60];
      paletteData = new byte[4 * 64];
      randomSeed = System.currentTimeMillis();
      // setState raises exiting, so the first update runs the entry step of state -2.
      setState(-2);
    }

    int screenWidth, screenHeight;
    int offsetX, offsetY;
    int bulletCount;
    int fireCooldown;
    Image backgroundImage;
    Graphics bufferGraphics;
    Graphics drawGraphics;
    public DirectGraphics directGraphics;
    Image tileSheet;
    Image effectSheet;
    Image bossImage;
    Image backBuffer;
    Image backdrop;
    Image helpImages[] = new Image[2];
    boolean paused;
    byte gameState;
    boolean exiting;
    boolean dead;
    boolean active;
    boolean blockedRight;
    boolean blockedLeft;
    boolean autoScroll;
    boolean ended;
    int frameCounter;
    int frameCount;
    byte facing;
    int playerX, playerY;
    boolean bossActive;
    byte animIndex;
    byte frame;
    byte lives2;
    boolean exitReached;
    int score;
    byte moveDir;
    long randomSeed;
    boolean bossFight;
    byte[] levelData;
    byte[] tileMap;
    byte[] paletteData;
    int mapWidth;
    int levelIndex;
    int cameraY;
    int baseY;
    short[] bullets;
    byte[] entities;
    byte activeFlag;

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

    public void updateSoldier(int index, int x, int y, int extra1, int extra2) {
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

    public void updateBoss(int index, int x, int y, int extra1, int extra2) {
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
          tileMap[246] = tileMap[245] = tileMap[217] = tileMap[216] = tileMap[251] = tileMap[250] = tileMap[249] = tileMap[248] = tileMap[247] = 0;
          tileMap[236] = tileMap[235] = tileMap[234] = tileMap[233] = tileMap[232] = tileMap[231] = tileMap[230] = 0;
          tileMap[221] = tileMap[220] = tileMap[219] = tileMap[218] = tileMap[215] = 0;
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
            if (animIndex == 14 && animIndex != 16) {
              respawn();
            }
          }
          break;
      }
      setEntityPos(index, x, y);
    }

    public void updateTurret(int index, int x, int y, int extra1, int extra2) {
      switch (entities[(index * 10) + 8]) {
        case 18:
          if (entities[(index * 10) + 9] == 14) {
            // Row 9 of the tile map, column x / 16.
            int tileIndex = 9 * mapWidth + x / 16;
            tileMap[tileIndex + 2] = tileMap[tileIndex + 1] = tileMap[tileIndex] = tileMap[tileIndex - 1] = tileMap[tileIndex - 2] = tileMap[tileIndex - 3] = 0;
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
                  tileMap[tileIndex + 2] = 0;
                  tileMap[tileIndex + 1] = tileMap[tileIndex] = tileMap[tileIndex - 1] = tileMap[tileIndex - 2] = 80;
                }
                else {
                  tileMap[tileIndex + 1] = tileMap[tileIndex] = tileMap[tileIndex - 1] = 80;
                  tileMap[tileIndex - 2] = 16;
                  tileMap[tileIndex + 2] = 64;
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
                  tileMap[tileIndex - 3] = 0;
                  tileMap[tileIndex + 1] = tileMap[tileIndex] = tileMap[tileIndex - 1] = tileMap[tileIndex - 2] = 80;
                }
                else {
                  tileMap[tileIndex - 2] = 16;
                  tileMap[tileIndex + 1] = tileMap[tileIndex] = tileMap[tileIndex - 1] = 80;
                  tileMap[tileIndex + 2] = 64;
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
            // Six shots in mirrored pairs: offsets from bulletFramesC[51] are added on one side
            // and subtracted on the other, with directions 9/3, 12/0 and 15/21.
            spawnEntityAt(68, 97, x + bulletFramesC[51][11], y + bulletFramesC[51][12], 9, false);
            spawnEntityAt(70, 97, x + bulletFramesC[51][13], y + bulletFramesC[51][14], 12, false);
            spawnEntityAt(68, 97, x + bulletFramesC[51][15], y + bulletFramesC[51][16], 15, false);
            spawnEntityAt(68, 97, x - bulletFramesC[51][11], y + bulletFramesC[51][12], 3, false);
            spawnEntityAt(70, 97, x - bulletFramesC[51][13], y + bulletFramesC[51][14], 0, false);
            spawnEntityAt(68, 97, x - bulletFramesC[51][15], y + bulletFramesC[51][16], 21, false);
          }
          break;
      }
    }

    public void updateIntro(int index, int x, int y, int extra1, int extra2) {
      switch (entities[(index * 10) + 8]) {
        case 18:
          // Equality test: y must reach 80 exactly in steps of 4.
          if (y != 80) {
            y += 4;
            // timer % 3 - 1 gives -1, 0, 1 in turn.
            moveDir = (byte) (entities[(index * 10) + 9] % 3 - 1);
            // baseY follows the scroll only until the camera reaches levelIndex * 16.
            if (cameraY != levelIndex * 16) {
              baseY += 4;
            }
            scroll(4);
            setEntityPos(index, x, y);
            setEntityPos(50, x + 112, y + 56);
          }
          else {
            moveDir = 0;
            entities[(index * 10) + 9] = 0;
            entities[(index * 10) + 8] = 19;
          }
          break;

        case 19:
          if (entities[(index * 10) + 9] == 20) {
            entities[(index * 10)] = 0;
            bossFight = true;
            if (animIndex != 7 && animIndex != 8 && animIndex != 6) {
              animIndex = 0;
            }
            bossActive = false;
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
            moveDir = 0;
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
              bufferGraphics.drawImage(tileSheet, (idx % 15 - levelData[base + idx % 15 + idx / 15 * mapWidth] % 16) * 12, 150 + (idx / 15 - levelData[base + idx % 15 + idx / 15 * mapWidth] / 16) * 12, 0);
            }

            for (int idx = 0; idx < bossData.length; idx++) {
              bufferGraphics.setClip(6 + idx % 14 * 12, 12 + idx / 14 * 12, 12, 12);
              // The boss sheet has 15 tiles per row; the cells are laid out 14 per row from (6,
              // 12).
              bufferGraphics.drawImage(bossImage, (6 + idx % 14 * 12) - bossData[idx] % 15 * 12, (12 + idx / 14 * 12) - bossData[idx] / 15 * 12, 0);
            }
          } else {
            moveDir = (byte) (entities[(index * 10) + 9] % 3 - 1);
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

    public void updateScrollIntro(int index, int x, int y, int extra1, int extra2) {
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
            bossFight = true;
            entities[(index * 10)] = 0;
            active = false;
            blockedRight = false;
            if (animIndex != 7 && animIndex != 8 && animIndex != 6) {
              animIndex = 0;
            }
            bossActive = false;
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
            int idx2 = 0;
            // Counts the records from 9 downward that are not type 24 before the first that is;
            // each one moves the right stop 16 px further. Example: records 9 and 8 not 24, record
            // 7 is, so the stop is 960.
            for (; idx2 < 9 && entities[(9 - idx2) * 10] != 24; idx2++) {}
            if (x == (928 + idx2 * 16)) {
              entities[(index * 10) + 8] = 16;
            }
          } else {
            x--;
            int idx1 = 0;
            // Same count from record 1 upward; each one moves the left stop 16 px lower.
            for (; idx1 < 9 && entities[(idx1 + 1) * 10] != 24; idx1++) {}
            if (x == (864 - idx1 * 16)) {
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
      exiting = true;
      gameState = (byte) state;
    }

    /**
     * Cosines of 0 to 90 degrees in 15 degree steps, scaled by 1000.
     */
    short angleTable[] = { 1000, 966, 866, 707, 500, 259, 0 };

    byte[][] enemyFramesA;
    byte[] bossData;
    byte[][] bulletFramesC;
    String musicName;

    public void updateState() {
      switch (gameState) {
        case -2:
          if (exiting) {
            frameCounter = 1;
            exiting = false;
          }
          loadMenuStage();
          break;

        case -1:
          if (exiting) {
            frameCounter = 1;
            exiting = false;
          }
          loadSpecialStage();
          break;

        case 1:
          if (exiting) {
            initResources();
            exiting = false;
          }
          updateTitle();
          break;

        case 0:
          if (exiting) {
            frameCounter = 1;
            exiting = false;
          }
          loadStage();
          break;

        case 2:
          if (exiting) {
            resetMenu();
            exiting = false;
          }
          updateHelp();
          break;

        case 3:
          if (exiting) {
            // Cleared before resetOptions here, so a setState inside it stays pending; the other
            // cases clear the flag after their entry call.
            exiting = false;
            resetOptions();
          }
          updateOptions();
          break;

        case 4:
          if (exiting) {
            initGame();
            exiting = false;
          }
          loadLevel2();
          break;

        case 5:
          if (exiting) {
            beginPlay();
            exiting = false;
          }
          update();
          break;

        case 6:
          if (exiting) {
            resetLevel();
            exiting = false;
          }
          tickPause();
          break;

        case 7:
          if (exiting) {
            showHelpScreen();
            exiting = false;
          }
          updatePause();
          break;
      }
    }

    public void paint(Graphics g) {
      drawGraphics = g;
      directGraphics = DirectUtils.getDirectGraphics(g);
      if (exiting) {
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
          drawLevelSelect(g);
          break;

        case 5:
          render(g);
          break;

        case 6:
          drawPause(g);
          break;

        case 7:
          drawMenu(g);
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
