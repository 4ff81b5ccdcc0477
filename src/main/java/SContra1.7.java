import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SContra1 extends MIDlet {

  Display display = Display.getDisplay(this);
  GameCanvas canvas = new GameCanvas();

  class GameCanvas extends FullCanvas implements Runnable {
    Graphics screenGraphics;
    Image imgPlayerSprites;
    Image imgEffects;
    Image imgBulletsPlayer;
    Image imgBullets;
    Image imgStageObjects;
    Image imgBoss1;
    boolean active;
    int mode;
    /**
     * World x plCamX - 240 lands on screen column 0 and plCamX on column 180; the same holds for
     * plCamY and rows. Division truncates toward zero, so -5 * 3 / 4 is -3.
     */
    int plCamX;
    int plCamY;
    /**
     * Ten bytes per slot, 60 slots. Byte 0 is the type, with 0 meaning empty; bytes 1-2 and 3-4
     * hold x and y; byte 7 is the frame. Bytes 5, 8 and 9 are read per type in drawScene.
     */
    byte[] entities;
    byte stage;
    byte[] stageFrameData;
    byte[][] altFrameSheet2;
    byte[] spriteFrameData;
    byte[][] spriteParts;
    byte[][] frameSheet2;
    /**
     * Four bytes per rectangle: source x, source y, width, height, as in the other *FrameData,
     * bossFrameData and bulletData arrays. Drawing clips to width by height at the target and
     * shifts the image back by source x and y, so only that rectangle shows.
     */
    byte[] frameData;
    /**
     * Each row is a run of triples: rectangle number, x offset, y offset in pixels. length / 3
     * parts are drawn, and a trailing partial triple is skipped.
     */
    byte[][] altFrameSheet1;
    byte[][] frameSheet1;
    byte[] bossFrameData;
    byte[][] bossParts;
    byte[] bulletData;
    byte[][] altFrameSheet3;
    byte[][] frameSheet3;

    /**
     * Draws every non-empty slot into screenGraphics in slot order, so later slots cover earlier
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
            sceneFrame = frameSheet1[entities[i * 10] - 1][entities[i * 10 + 7]];
            if(getAroundPlayer(entities[i * 10 + 5]) > 0) {
              screenGraphics.setClip(0, 0, 180, 180);
              for(int j = 0; j < altFrameSheet1[sceneFrame].length / 3; j++) {
                // This x mirrors the plain branch below. A part at entity x + offset with width w
                // is placed at entity x - offset - w; y is unchanged.
                drawImagePart(screenGraphics, imgEffects,
                        frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 0] & 0xFF,
                        frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 1] & 0xFF,
                        frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 2],
                        frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 3],
                        2, (ex - plCamX + 240) * 3 / 4 - (frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 2] + altFrameSheet1[sceneFrame][j * 3 + 1]),
                        (ey - plCamY + 240) * 3 / 4 + altFrameSheet1[sceneFrame][j * 3 + 2], 0);
              }
              break;
            }
            for(int j = 0; j < altFrameSheet1[sceneFrame].length / 3; j++) {
              int lgcAux1 = ((ex - plCamX + 240) * 3 / 4) + altFrameSheet1[sceneFrame][j * 3 + 1];
              int lgcAux2 = ((ey - plCamY + 240) * 3 / 4) + altFrameSheet1[sceneFrame][j * 3 + 2];
              screenGraphics.setClip(lgcAux1, lgcAux2,
                      frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 2],
                      frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 3]);
              screenGraphics.drawImage(imgEffects,
                      lgcAux1 - (frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 0] & 0xFF),
                      lgcAux2 - (frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 1] & 0xFF),
                      0);
            }
            break;
          case 2:
          case 3:
          case 5:
          case 7:
            sceneFrame = frameSheet1[entities[i * 10] - 1][entities[i * 10 + 7]];
            if(getAroundPlayer(entities[i * 10 + 5]) > 0) {
              screenGraphics.setClip(0, 0, 180, 180);
              for(int j = 0; j < altFrameSheet1[sceneFrame].length / 3; j++) {
                // Source x and y are read without the 0xFF mask in this case, so each must stay
                // within 0..127.
                drawImagePart(screenGraphics, imgBulletsPlayer,
                        frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 0],
                        frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 1],
                        frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 2],
                        frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 3],
                        2, (ex - plCamX + 240) * 3 / 4 - (frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 2] + altFrameSheet1[sceneFrame][j * 3 + 1]),
                        (ey - plCamY + 240) * 3 / 4 + altFrameSheet1[sceneFrame][j * 3 + 2], 0);
              }
              break;
            }
            for(int j = 0; j < altFrameSheet1[sceneFrame].length / 3; j++) {
              int lgcAux1 = ((ex - plCamX + 240) * 3 / 4) + altFrameSheet1[sceneFrame][j * 3 + 1];
              int lgcAux2 = ((ey - plCamY + 240) * 3 / 4) + altFrameSheet1[sceneFrame][j * 3 + 2];
              screenGraphics.setClip(lgcAux1, lgcAux2,
                      frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 2],
                      frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 3]);
              screenGraphics.drawImage(imgBulletsPlayer,
                      lgcAux1 - frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 0],
                      lgcAux2 - frameData[altFrameSheet1[sceneFrame][j * 3] * 4 + 1],
                      0);
            }
            break;
          case 13:
          case 50: {
            // Only the first triple of the boss row is used. Type 50 moves back 12 bytes, three
            // rectangles earlier, but keeps that row's offsets.
            sceneFrame = bossParts[entities[i * 10 + 7] + 1][0] * 4;
            if(entities[i * 10] == 50) {
              sceneFrame -= 12;
            }
            if(getAroundPlayer(entities[i * 10 + 5]) > 0) {
              screenGraphics.setClip(0, 0, 180, 180);
              drawImagePart(screenGraphics, imgBoss1,
                      bossFrameData[sceneFrame + 0],
                      bossFrameData[sceneFrame + 1],
                      bossFrameData[sceneFrame + 2],
                      bossFrameData[sceneFrame + 3],
                      2, (ex - plCamX + 240) * 3 / 4 - (bossFrameData[sceneFrame + 2] + bossParts[entities[i * 10 + 7] + 1][1]),
                      (ey - plCamY + 240) * 3 / 4 + bossParts[entities[i * 10 + 7] + 1][2], 0);
              break;
            }
            int lgcAux1 = (ex - plCamX + 240) * 3 / 4 + bossParts[entities[i * 10 + 7] + 1][1];
            int lgcAux2 = (ey - plCamY + 240) * 3 / 4 + bossParts[entities[i * 10 + 7] + 1][2];
            screenGraphics.setClip(lgcAux1, lgcAux2, bossFrameData[sceneFrame + 2], bossFrameData[sceneFrame + 3]);
            screenGraphics.drawImage(imgBoss1,
                    lgcAux1 - bossFrameData[sceneFrame + 0],
                    lgcAux2 - bossFrameData[sceneFrame + 1],
                    0);
            break;
          }
          case 14: {
            // Offsets in this case are world units added before the 3/4 scaling, so -32 and +24
            // become about -24 and +18 pixels.
            int lgcAux1 = ex - plCamX + 240;
            int lgcAux2 = ey - plCamY + 240;
            // Rectangle 1 or 2 alternates with byte 9. A negative byte 9 gives 0 or -1 from %, and
            // so rectangle 0 or 1.
            sceneFrame = entities[i * 10 + 9] % 2 + 1;
            screenGraphics.setClip((lgcAux1 - 32) * 3 / 4, (lgcAux2 - 16) * 3 / 4, bossFrameData[14], bossFrameData[15]);
            screenGraphics.drawImage(imgBoss1, (lgcAux1 - 32) * 3 / 4 + -(bossFrameData[12] & 0xFF), (lgcAux2 - 16) * 3 / 4 + -bossFrameData[13], 0);
            screenGraphics.setClip((lgcAux1 + 24) * 3 / 4, (lgcAux2 - 16) * 3 / 4, bossFrameData[14], bossFrameData[15]);
            screenGraphics.drawImage(imgBoss1, (lgcAux1 + 24) * 3 / 4 + -(bossFrameData[12] & 0xFF), (lgcAux2 - 16) * 3 / 4 + -bossFrameData[13], 0);
            screenGraphics.setClip((lgcAux1 - 32) * 3 / 4, lgcAux2 * 3 / 4, bossFrameData[18], bossFrameData[19]);
            screenGraphics.drawImage(imgBoss1, (lgcAux1 - 32) * 3 / 4 + -(bossFrameData[16] & 0xFF), lgcAux2 * 3 / 4 + -bossFrameData[17], 0);
            screenGraphics.setClip((lgcAux1 + 24) * 3 / 4, lgcAux2 * 3 / 4, bossFrameData[18], bossFrameData[19]);
            screenGraphics.drawImage(imgBoss1, (lgcAux1 + 24) * 3 / 4 + -(bossFrameData[16] & 0xFF), lgcAux2 * 3 / 4 + -bossFrameData[17], 0);
            for(int qt = 0; qt < 6; qt++) {
              screenGraphics.setClip((lgcAux1 - 24 + qt * 8) * 3 / 4, lgcAux2 * 3 / 4, bossFrameData[sceneFrame * 4 + 2], bossFrameData[sceneFrame * 4 + 3]);
              screenGraphics.drawImage(imgBoss1, (lgcAux1 - 24 + qt * 8) * 3 / 4 + -(bossFrameData[sceneFrame * 4 + 0] & 0xFF), lgcAux2 * 3 / 4 + -bossFrameData[sceneFrame * 4 + 1], 0);
            }
            break;
          }
          case 19: {
            // The clip is centred on the entity, using bossParts row 6 as width and height. Byte
            // 7's row supplies the source x and y directly, not through bossFrameData.
            int lgcAux1 = (ex - plCamX + 240) * 3 / 4 - bossParts[6][0] / 2;
            int lgcAux2 = (ey - plCamY + 240) * 3 / 4 - bossParts[6][1] / 2;
            screenGraphics.setClip(lgcAux1, lgcAux2, bossParts[6][0], bossParts[6][1]);
            screenGraphics.drawImage(imgBoss1,
                    lgcAux1 - (bossParts[entities[i * 10 + 7]][0] & 0xFF),
                    lgcAux2 - bossParts[entities[i * 10 + 7]][1],
                    0);
            break;
          }
          case 24: {
            int lgcAux1 = (ex - plCamX + 240) * 3 / 4 + bossParts[1][1];
            int lgcAux2 = (ey - plCamY + 240) * 3 / 4 + bossParts[1][2];
            screenGraphics.setClip(lgcAux1, lgcAux2,
                    bossFrameData[bossParts[1][0] * 4 + 2] & 0xFF,
                    bossFrameData[bossParts[1][0] * 4 + 3] & 0xFF);
            screenGraphics.drawImage(imgBoss1,
                    lgcAux1 - (bossFrameData[bossParts[1][0] * 4 + 0] & 0xFF),
                    lgcAux2 - (bossFrameData[bossParts[1][0] * 4 + 1] & 0xFF),
                    0);
            // A second copy is drawn at the fixed screen y 48, whatever the entity's y.
            screenGraphics.setClip(lgcAux1, 48,
                    bossFrameData[bossParts[1][0] * 4 + 2] & 0xFF,
                    bossFrameData[bossParts[1][0] * 4 + 3] & 0xFF);
            screenGraphics.drawImage(imgBoss1,
                    lgcAux1 - (bossFrameData[bossParts[1][0] * 4 + 0] & 0xFF),
                    48 - (bossFrameData[bossParts[1][0] * 4 + 1] & 0xFF),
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
              for (int j = 0; j < bossParts[sceneFrame].length / 3; j++) {
                int lgcAux1 = ((ex - plCamX + 240) * 3 / 4) + bossParts[sceneFrame][j * 3 + 1];
                int lgcAux2 = ((ey - plCamY + 240) * 3 / 4) + bossParts[sceneFrame][j * 3 + 2];
                screenGraphics.setClip(lgcAux1, lgcAux2,
                        bossFrameData[bossParts[sceneFrame][j * 3] * 4 + 2] & 0xFF,
                        bossFrameData[bossParts[sceneFrame][j * 3] * 4 + 3] & 0xFF);
                screenGraphics.drawImage(imgBoss1,
                        lgcAux1 - (bossFrameData[bossParts[sceneFrame][j * 3] * 4 + 0] & 0xFF),
                        lgcAux2 - (bossFrameData[bossParts[sceneFrame][j * 3] * 4 + 1] & 0xFF),
                        0);
              }
            }
            if(entities[i * 10 + 8] == 16) {
              // Rectangles 17..19 cycle with byte 9 % 3; multiplying by 4 turns the rectangle
              // number into a byte offset.
              sceneFrame = (entities[i * 10 + 9] % 3 + 17) * 4;
              int lgcAux1 = (ex - plCamX + 240 + 44) * 3 / 4;
              int lgcAux2 = (ey - plCamY + 240 - 8) * 3 / 4;
              screenGraphics.setClip(lgcAux1, lgcAux2,
                      bossFrameData[sceneFrame + 2] & 0xFF,
                      bossFrameData[sceneFrame + 3] & 0xFF);
              screenGraphics.drawImage(imgBoss1,
                      lgcAux1 - (bossFrameData[sceneFrame + 0] & 0xFF),
                      lgcAux2 - (bossFrameData[sceneFrame + 1] & 0xFF),
                      0);
            }
            if(entities[i * 10 + 7] != 0) {
              // A nonzero byte 7 selects row byte 7 + 7, so 1 uses row 8, just past the layer rows
              // 0..7.
              sceneFrame = entities[i * 10 + 7] + 7;
              int lgcAux1 = (ex - plCamX + 240) * 3 / 4 + bossParts[sceneFrame][1];
              int lgcAux2 = (ey - plCamY + 240) * 3 / 4 + bossParts[sceneFrame][2];
              screenGraphics.setClip(lgcAux1, lgcAux2,
                      bossFrameData[bossParts[sceneFrame][0] * 4 + 2] & 0xFF,
                      bossFrameData[bossParts[sceneFrame][0] * 4 + 3] & 0xFF);
              screenGraphics.drawImage(imgBoss1,
                      lgcAux1 - (bossFrameData[bossParts[sceneFrame][0] * 4 + 0] & 0xFF),
                      lgcAux2 - (bossFrameData[bossParts[sceneFrame][0] * 4 + 1] & 0xFF),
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
            int lgcAux1 = (ex - plCamX + 240) * 3 / 4;
            int lgcAux2 = (ey - plCamY + 240) * 3 / 4;
            screenGraphics.setClip(lgcAux1, lgcAux2,
                    bossFrameData[sceneFrame + 2] & 0xFF,
                    bossFrameData[sceneFrame + 3] & 0xFF);
            screenGraphics.drawImage(imgBoss1,
                    lgcAux1 - (bossFrameData[sceneFrame + 0] & 0xFF),
                    lgcAux2 - (bossFrameData[sceneFrame + 1] & 0xFF),
                    0);
            break;
          }
          case 48: {
            screenGraphics.setClip(0, 0, 180, 180);
            int lgcAux1 = ex - plCamX + 240;
            int lgcAux2 = ey - plCamY + 240;
            screenGraphics.drawImage(imgStageObjects, (lgcAux1 - 32) * 3 / 4, (lgcAux2 - 80) * 3 / 4, 0);
            break;
          }
          case 49: {
            // Byte 8 of 18 skips this entity entirely.
            if(entities[i * 10 + 8] == 18) {
              break;
            }
            int lgcAux1 = (ex - plCamX + 240) * 3 / 4;
            int lgcAux2 = (ey - plCamY + 240) * 3 / 4;
            screenGraphics.setClip(0, 0, 180, 180);
            screenGraphics.setColor(0);
            // A black bar 6 pixels high and as wide as rectangle 0 sits directly above the
            // entity's screen point.
            screenGraphics.fillRect(lgcAux1 + bossParts[0][1], lgcAux2 - 6,
                    bossFrameData[2], 6);
            screenGraphics.setClip(lgcAux1 + bossParts[0][1], lgcAux2 + bossParts[0][2],
                    bossFrameData[2], bossFrameData[3]);
            screenGraphics.drawImage(imgBoss1,
                    lgcAux1 + bossParts[0][1] - bossFrameData[0],
                    lgcAux2 + bossParts[0][2] - bossFrameData[1],
                    0);
            // Offsets -24, +18 and -18 here are screen pixels, added after scaling.
            if(entities[i * 10 + 8] == 0) {
              screenGraphics.setClip(lgcAux1 - 24, lgcAux2 - 18,
                      bossFrameData[14], bossFrameData[15]);
              screenGraphics.drawImage(imgBoss1,
                      lgcAux1 - (bossFrameData[12] & 0xFF) - 24,
                      lgcAux2 - 18 - bossFrameData[13],
                      0);
              screenGraphics.setClip(lgcAux1 + 18, lgcAux2 - 18,
                      bossFrameData[14], bossFrameData[15]);
              screenGraphics.drawImage(imgBoss1,
                      lgcAux1 - (bossFrameData[12] & 0xFF) + 18,
                      lgcAux2 - 18 - bossFrameData[13],
                      0);
            }
            break;
          }
          case 51: {
            //tiled strip, 128 world units per tile
            int lgcAux1 = -(plCamX - 240) % 128;
            while(lgcAux1 < 240) {
              if(lgcAux1 + plCamX - 240 == 3328) {
                screenGraphics.setClip(lgcAux1 * 3 / 4, 12, 72, 48);
                screenGraphics.drawImage(imgStageObjects, lgcAux1 * 3 / 4, 12, 0);
                screenGraphics.setClip((lgcAux1 + 96) * 3 / 4, 12, 18, 48);
                screenGraphics.drawImage(imgStageObjects, (lgcAux1 + 96 - 128) * 3 / 4, 12, 0);
                // This break leaves only the while loop; the break after the loop ends the case.
                // The tile at world x 3328 is the last one drawn. Its screen columns 72 to 89 show
                // sheet columns from 96 on instead of 72, because the second draw is shifted 128
                // world units (96 pixels) left.
                break;
              }
              screenGraphics.setClip(lgcAux1 * 3 / 4, 12, 96, 48);
              screenGraphics.drawImage(imgStageObjects, lgcAux1 * 3 / 4, 12, 0);
              lgcAux1 += 128;
            }
            break;
          }
          case 52:
            sceneFrame = entities[i * 10 + 7];
            for (int k = 0; k < altFrameSheet2[sceneFrame].length / 3; k++) {
              int lgcAux1 = (ex - plCamX + 240) * 3 / 4 + altFrameSheet2[sceneFrame][k * 3 + 1];
              int lgcAux2 = (ey - plCamY + 240) * 3 / 4 + altFrameSheet2[sceneFrame][k * 3 + 2];
              screenGraphics.setClip(lgcAux1, lgcAux2,
                      stageFrameData[altFrameSheet2[sceneFrame][k * 3] * 4 + 2],
                      stageFrameData[altFrameSheet2[sceneFrame][k * 3] * 4 + 3]);
              if (altFrameSheet2[sceneFrame][k * 3] == 0) {
                // When byte 9 % 4 is 1, 2 or 3, a coloured 12x12 square is filled before part 0 is
                // drawn. It sits 6 left of and 24 above the entity's own screen point, not the
                // part's, and the clip already set to part 0's rectangle trims it.
                int flash = entities[i * 10 + 9] % 4;
                if (flash != 0) {
                  if (flash == 1) {
                    screenGraphics.setColor(253, 119, 99);
                  } else if (flash == 2) {
                    screenGraphics.setColor(214, 46, 5);
                  } else {
                    screenGraphics.setColor(167, 3, 1);
                  }
                  screenGraphics.fillRect(lgcAux1 - altFrameSheet2[sceneFrame][k * 3 + 1] - 6, lgcAux2 - altFrameSheet2[sceneFrame][k * 3 + 2] - 24, 12, 12);
                }
              }
              screenGraphics.drawImage(imgStageObjects,
                      lgcAux1 - stageFrameData[altFrameSheet2[sceneFrame][k * 3] * 4 + 0],
                      lgcAux2 - stageFrameData[altFrameSheet2[sceneFrame][k * 3] * 4 + 1],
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
              for(int qt = 0; qt < bossFrameData.length && ey + qt / 14 * 16 < 168; qt++) {
                int lgcAux1 = (ex - plCamX + 240 + qt % 14 * 16) * 3 / 4;
                int lgcAux2 = (ey - plCamY + 240 + qt / 14 * 16) * 3 / 4;
                if(ey + qt / 14 * 16 == 160) {
                  screenGraphics.setClip(lgcAux1, lgcAux2, 12, 6);
                } else if(ey + qt / 14 * 16 == 164) {
                  screenGraphics.setClip(lgcAux1, lgcAux2, 12, 3);
                } else if(ey + qt / 14 * 16 == 156) {
                  screenGraphics.setClip(lgcAux1, lgcAux2, 12, 9);
                } else {
                  screenGraphics.setClip(lgcAux1, lgcAux2, 12, 12);
                }
                // Each tile byte picks a 12-pixel cell from a sheet 15 cells wide. Tile 17 reads
                // column 2, row 1, which is source (24, 12). Tile bytes must be non-negative.
                screenGraphics.drawImage(imgBoss1,
                        lgcAux1 - bossFrameData[qt] % 15 * 12,
                        lgcAux2 - bossFrameData[qt] / 15 * 12,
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
                    screenGraphics.setColor(167, 3, 1);
                  } else {
                    screenGraphics.setColor(214, 46, 5);
                  }
                } else {
                  screenGraphics.setColor(253, 119, 99);
                }
                int lgcAux1 = (ex - plCamX + 240) * 3 / 4;
                int lgcAux2 = (ey - plCamY + 240) * 3 / 4;
                screenGraphics.setClip(lgcAux1 + 60, lgcAux2 + 24, 48, 36);
                screenGraphics.fillRect(lgcAux1 + 60, lgcAux2 + 24, 48, 36);
                screenGraphics.drawImage(imgBoss1,
                        lgcAux1 + 60,
                        lgcAux2 + 24,
                        0);
              }
            }
            break;
          case 54: {
            int lgcAux1 = ex - plCamX + 240;
            int lgcAux2 = ey - plCamY + 240;
            screenGraphics.setClip((lgcAux1 - 8) * 3 / 4, (lgcAux2 - 8) * 3 / 4, 12, 12);
            screenGraphics.drawImage(imgStageObjects, (lgcAux1 - 8) * 3 / 4, (lgcAux2 - 8) * 3 / 4, 0);
            break;
          }
          case 55: {
            // There is no +240 here, so with ex equal to plCamX the strip starts at the left edge.
            // The left cap at -8, thirteen 16-unit pieces from +16 and the right cap at +224
            // together span 240 world units, the full 180-pixel width.
            int lgcAux1 = ex - plCamX;
            int lgcAux2 = ey - plCamY + 240;
            screenGraphics.setClip((lgcAux1 - 8) * 3 / 4, (lgcAux2 - 32) * 3 / 4, 18, 24);
            screenGraphics.drawImage(imgStageObjects, (lgcAux1 - 8) * 3 / 4, (lgcAux2 - 32) * 3 / 4, 0);
            screenGraphics.setClip((lgcAux1 + 240 - 16) * 3 / 4, (lgcAux2 - 32) * 3 / 4, 18, 24);
            // Drawing the image 72 (right cap) or 32 (middle) world units left of the clip shows
            // sheet columns from about 42 and 24; the left cap shows columns from 0.
            screenGraphics.drawImage(imgStageObjects, (lgcAux1 + 240 - 24 - 48) * 3 / 4, (lgcAux2 - 32) * 3 / 4, 0);
            for(int qt = 0; qt < 13; qt++) {
              screenGraphics.setClip((lgcAux1 + 16 + qt * 16) * 3 / 4, (lgcAux2 - 32) * 3 / 4, 12, 24);
              screenGraphics.drawImage(imgStageObjects, (lgcAux1 + 16 + qt * 16 - 32) * 3 / 4, (lgcAux2 - 32) * 3 / 4, 0);
            }
            break;
          }
          case 56:
            if(entities[i * 10 + 8] != 19) {
              for (int k = 0; k < bossParts[0].length / 3; k++) {
                int lgcAux1 = (ex - plCamX + 240) * 3 / 4 + bossParts[0][k * 3 + 1];
                int lgcAux2 = (ey - plCamY + 240) * 3 / 4 + bossParts[0][k * 3 + 2];
                screenGraphics.setClip(lgcAux1, lgcAux2,
                        bossFrameData[bossParts[0][k * 3] * 4 + 2] & 0xFF,
                        bossFrameData[bossParts[0][k * 3] * 4 + 3] & 0xFF);
                screenGraphics.drawImage(imgBoss1,
                        lgcAux1 - (bossFrameData[bossParts[0][k * 3] * 4 + 0] & 0xFF),
                        lgcAux2 - (bossFrameData[bossParts[0][k * 3] * 4 + 1] & 0xFF),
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
            byte idxI = entities[i * 10 + 7];
            sceneFrame = frameSheet3[entities[i * 10] - 66][idxI];
            for (int k = 0; k < altFrameSheet3[sceneFrame].length / 3; k++) {
              int lgcAux1 = (ex - plCamX + 240) * 3 / 4 + altFrameSheet3[sceneFrame][k * 3 + 1];
              int lgcAux2 = (ey - plCamY + 240) * 3 / 4 + altFrameSheet3[sceneFrame][k * 3 + 2];
              screenGraphics.setClip(lgcAux1, lgcAux2,
                      bulletData[altFrameSheet3[sceneFrame][k * 3] * 4 + 2],
                      bulletData[altFrameSheet3[sceneFrame][k * 3] * 4 + 3]);
              screenGraphics.drawImage(imgBullets,
                      lgcAux1 - bulletData[altFrameSheet3[sceneFrame][k * 3] * 4 + 0],
                      lgcAux2 - bulletData[altFrameSheet3[sceneFrame][k * 3] * 4 + 1],
                      0);
            }
            break;
          }
          default:
            // Only types 96 and up fit here. Any other type not listed above gives a negative
            // frameSheet2 row and an ArrayIndexOutOfBoundsException.
            sceneFrame = frameSheet2[entities[i * 10] - 96][entities[i * 10 + 7]];
            for (int k = 0; k < spriteParts[sceneFrame].length / 3; k++) {
              int lgcAux1 = (ex - plCamX + 240) * 3 / 4 + spriteParts[sceneFrame][k * 3 + 1];
              int lgcAux2 = (ey - plCamY + 240) * 3 / 4 + spriteParts[sceneFrame][k * 3 + 2];
              screenGraphics.setClip(lgcAux1, lgcAux2,
                      spriteFrameData[spriteParts[sceneFrame][k * 3] * 4 + 2],
                      spriteFrameData[spriteParts[sceneFrame][k * 3] * 4 + 3]);
              screenGraphics.drawImage(imgPlayerSprites,
                      lgcAux1 - (spriteFrameData[spriteParts[sceneFrame][k * 3] * 4 + 0] & 0xFF),
                      lgcAux2 - spriteFrameData[spriteParts[sceneFrame][k * 3] * 4 + 1],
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
            int lgcAux1 = (ex - plCamX + 240) * 3 / 4 + spriteParts[0][1];
            int lgcAux2 = (ey - plCamY + 240) * 3 / 4 + spriteParts[0][2];
            screenGraphics.setClip(lgcAux1, lgcAux2,
                    spriteFrameData[spriteParts[0][0] * 4 + 2],
                    spriteFrameData[spriteParts[0][0] * 4 + 3]);
            screenGraphics.drawImage(imgPlayerSprites,
                    lgcAux1 - spriteFrameData[spriteParts[0][0] * 4 + 0],
                    lgcAux2 - spriteFrameData[spriteParts[0][0] * 4 + 1],
                    0);
          } else {
            // Each type gets four rows after row 0. Type 86 with frame 0..3 uses rows 1..4, and
            // type 87 with frame 2 uses 4 + 2 + 1 = 7. Row 0 is kept for byte 8 being 0.
            int partIdx = (entities[i * 10] - 86) * 4 + entities[i * 10 + 7] + 1;
            for (int k = 0; k < spriteParts[partIdx].length / 3; k++) {
              int lgcAux1 = (ex - plCamX + 240) * 3 / 4 + spriteParts[partIdx][k * 3 + 1];
              int lgcAux2 = (ey - plCamY + 240) * 3 / 4 + spriteParts[partIdx][k * 3 + 2];
              screenGraphics.setClip(lgcAux1, lgcAux2,
                      spriteFrameData[spriteParts[partIdx][k * 3] * 4 + 2],
                      spriteFrameData[spriteParts[partIdx][k * 3] * 4 + 3]);
              screenGraphics.drawImage(imgPlayerSprites,
                      lgcAux1 - spriteFrameData[spriteParts[partIdx][k * 3] * 4 + 0],
                      lgcAux2 - spriteFrameData[spriteParts[partIdx][k * 3] * 4 + 1],
                      0);
            }
          }
          continue;
        }
        byte idxJ = entities[i * 10 + 7];
        //negative frame index is clamped to the first frame
        if(idxJ < 0) {
          idxJ = 0;
        }
        byte partIdx = frameSheet2[entities[i * 10] - 96][idxJ];
        for (int k = 0; k < spriteParts[partIdx].length / 3; k++) {
          int lgcAux1 = (ex - plCamX + 240) * 3 / 4 + spriteParts[partIdx][k * 3 + 1];
          int lgcAux2 = (ey - plCamY + 240) * 3 / 4 + spriteParts[partIdx][k * 3 + 2];
          screenGraphics.setClip(lgcAux1, lgcAux2,
                  spriteFrameData[spriteParts[partIdx][k * 3] * 4 + 2],
                  spriteFrameData[spriteParts[partIdx][k * 3] * 4 + 3]);
          screenGraphics.drawImage(imgPlayerSprites,
                  lgcAux1 - (spriteFrameData[spriteParts[partIdx][k * 3] * 4 + 0] & 0xFF),
                  lgcAux2 - spriteFrameData[spriteParts[partIdx][k * 3] * 4 + 1],
                  0);
        }
      }

      //reset clip
      screenGraphics.setClip(0, 0, 180, 180);
    }
  }
}
