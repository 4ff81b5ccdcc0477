import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SContra1 extends MIDlet {

	Display display = Display.getDisplay(this);

	GameCanvas canvas = new GameCanvas();

	Thread gameThread;

	class GameCanvas extends FullCanvas implements Runnable {
		int screenWidth;

		int screenHeight;

		int offsetX; // 横向偏移量

		int offsetY; // 纵向偏移量

		int inputFlags; // 当前输入标志

		Image backgroundImage; // 背景图

		Graphics bufferGraphics; // 后缓冲绘图

		Graphics drawGraphics; // 绘制用图形对象

		public DirectGraphics directGraphics;

		Image tileSheet; // 地砖

		Image playerImage; // 人物图

		Image effectSheet;

		Image auxImage; // 辅助图

		Image bossImage; // boss图

		Image backBuffer; // 后缓冲图

		Image backdrop; // 菜单与界面图片

		boolean musicEnabled; // 音乐开启标志

		boolean paused; // 游戏暂停标志

		boolean dead;

		boolean active; // 玩家活动标志

		boolean blockedRight; // 游戏场景右侧禁止标志

		boolean blockedLeft; // 游戏场景上方禁止标志

		boolean bossArea; // boss区域标志

		boolean ended; // 游戏结束标志

		int frameCount; // 帧计数：每次刷新周期计数

		byte facing;

		byte bossStage; // boss阶段（关卡）

		int playerX; // 玩家人物X坐标

		int playerY; // 玩家人物Y坐标

		boolean bossActive;

		byte animIndex; // 动画帧索引

		byte frame; // 当前帧：对应上面索引对应数组的某个值

		byte lives2; // 生命值

		boolean exitReached;

		boolean autoScroll2; // 自动滚动标志

		byte lives; // 剩余生命数量

		int score; // 得分

		byte timer; // 计时器

		short bonusScore;

		byte moveDir; // x坐标变化

		byte moveDirY; // y坐标变化

		int hiScore;

		boolean bossFight; // boss对战阶段标志

		byte[] levelData; // 关卡地形数据

		byte[] tileMap; // 地形碰撞数据

		byte[] paletteData; // 缓冲区中各格的砖块值

		Image digitImage;

		int mapWidth; // 地图宽度

		int levelIndex; // 地图高度

		int cameraX; // 右侧X坐标

		int cameraY; // 底部Y坐标

		int baseY; // y的停止滚动位置

		byte[] entities; // 各类实体状态记录

		short[] enemyTable; // 敌方实体数据表

		byte activeFlag; // 存活标志

		byte enemyCursor; // 敌方实体表读取位置

		byte[] backdropFrames; // 帧数据：x，y，Width，Height

		byte[][] backdropLayouts; // 布置数据

		byte[] playerFrames; // 玩家帧数据：x，y，Width，Height

		byte[][] animFrames; // 帧组成、布置数据

		byte[][] animFrames2; // 动画运用的帧数据

		byte[] frameOffsets; // 碰撞框偏移数据

		byte[][] deathFrames; // 死亡动画

		byte[][] bossFrames; // boss帧数据

		public Player music;

		String musicName;

		public void drawMenu(Graphics g) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setClip(screenWidth / 2 - 32, screenHeight / 2 - 26, 32, 13);
			g.drawImage(backdrop, screenWidth / 2 - 32 - 144, screenHeight / 2 - 26 - 13, 0);
			g.setClip(screenWidth / 2, screenHeight / 2 - 26, 32, 13);
			g.drawImage(backdrop, screenWidth / 2 - 32 * 3, screenHeight / 2 - 26 - 13 * 2, 0);
			g.setClip(screenWidth / 2 - 32, screenHeight / 2, 32, 13);
			g.drawImage(backdrop, screenWidth / 2 - 32, screenHeight / 2 - 26, 0);

			g.setClip(screenWidth / 2, screenHeight / 2, 16, 13);
			g.drawImage(backdrop, screenWidth / 2 - 16 * 11, screenHeight / 2, 0);
			g.setClip(screenWidth / 2 + 16, screenHeight / 2, 16, 13);
			g.drawImage(backdrop, screenWidth / 2 + 16 - 16 * 11, screenHeight / 2 - 13, 0);
			g.setClip(screenWidth / 2 + 32, screenHeight / 2, 16, 13);
			g.drawImage(backdrop, screenWidth / 2 + 32 - 16 * 11, screenHeight / 2 - 26, 0);

			// 选中框:每个选项26
			g.setClip(screenWidth / 2 - 32 - 16, screenHeight / 2 - 24 + facing * 26, 8, 8);
			g.drawImage(backdrop, screenWidth / 2 - 32 - 16 - 16 * 10, screenHeight / 2 - 24 + facing * 26, 0);

			g.setClip(offsetX + 2, offsetY + 180, 32, 13);
			g.drawImage(backdrop, offsetX + 2 - 32 * 3, offsetY + 180 - 13 * 1, 0);
			g.setClip(offsetX + 180 - 32 - 2, offsetY + 180, 32, 13);
			g.drawImage(backdrop, offsetX + 180 - 32 - 2, offsetY + 180 - 13 * 2, 0);
		}


		public void resetState() {
			bossStage = 0;
			lives2 = 1;
			lives = 9;
			score = 0;
			frameCount = 0;
		}

		public void playMusic() {
			showMessage("菜单", null);

			if (musicEnabled) {
				if (musicName == null) {
					// 菜单播放背景音乐
					if (bossStage < 3) {
						playMusic(1, "bgm" + bossStage);
					} else {
						playMusic(2, "bgm" + bossStage);
					}
				} else {
					if (!bossFight) {
						playMusic(2, musicName);
					}
				}
			}
		}

		public void update() {
			// Bit 256 pauses: input is cleared so the key does not act again on resume.
			if ((inputFlags & 256) != 0) {
				paused = true;
				inputFlags = 0;
				setState(7);
				return;
			}
			if (musicEnabled) {
				if (!bossFight) {
					// 400 is Player.STARTED; the level track is restarted whenever it has stopped.
					if (music.getState() != 400) {
						playMusic(2, musicName);
					}
				} else {
					// 杀死boss就播放胜利
					if (musicName.equals("boss" + bossStage) || musicName.equals("boss2")) {
						if (!active) {
							playMusic(1, "win");
						}
					}
				}
			}

			// frameCount also drives the death script and background drawing, so it advances even
			// while dead.
			frameCount++;
			if (dead) {
				updateStage();
			} else {
				if (bossFight && !active) {
					updateAutoScroll();
				} else {
					if (bossArea) {
						updateMovement();
					} else {
						updatePlayer();
					}
				}
				updateSprites(true);
				updateSprites(false);
				spawnBullets(false, playerX, playerY);
				runEvents();
				updateActors();
			}
		}

		public void render(Graphics g) {
			// The play area is a 180x180 window at offsetX/offsetY, moved by moveDir/moveDirY; the
			// translate is undone before the frame bars are drawn.
			drawGraphics.translate(offsetX + moveDir, offsetY + moveDirY);

			if (bossStage == 3 && cameraX == 5024 && active && entities[8] == 0) {
				drawGraphics.drawImage(backgroundImage, 0, 0, 0);
			} else {
				// The background scrolls at 3/4 of the camera and repeats every 256 world px; four
				// copies at -12 and +180 cover the 180px view at any offset.
				drawGraphics.drawImage(backgroundImage, -(cameraX % (16 * 16)) * (1 + 2) / 4 - 12, -(cameraY % (16 * 16))
						* (1 + 2) / 4 - 12, 0);
				drawGraphics.drawImage(backgroundImage, -(cameraX % (16 * 16)) * (1 + 2) / 4 + 180, -(cameraY % (16 * 16))
						* (1 + 2) / 4 - 12, 0);
				drawGraphics.drawImage(backgroundImage, -(cameraX % (16 * 16)) * (1 + 2) / 4 - 12,
						-(cameraY % (16 * 16)) * (1 + 2) / 4 + 180, 0);
				drawGraphics.drawImage(backgroundImage, -(cameraX % (16 * 16)) * (1 + 2) / 4 + 180,
						-(cameraY % (16 * 16)) * (1 + 2) / 4 + 180, 0);
			}

			if (dead || (frameCount <= 100)) {
				drawEnemies(g);
			}

			drawScene(g);
			drawSprites(g);
			drawPlayer(g);

			if (bossStage == 3) {
				drawBlocks();
			}

			drawGraphics.translate(-offsetX - moveDir, -offsetY - moveDirY);

			drawGraphics.setClip(0, 0, screenWidth, screenHeight);
			drawLives(g);

			// Black bars hide anything drawn outside the 180x180 play area.
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, offsetY);
			g.fillRect(0, offsetY + 180, screenWidth, offsetY + 2);
			g.fillRect(0, 0, offsetX, screenHeight);
			g.fillRect(offsetX + 180, 0, offsetX, screenHeight);

			g.setClip(offsetX + 2, offsetY + 180, 16, 13);
			g.drawImage(backdrop, offsetX + 2 - 16 * 11, offsetY + 180 - 13 * 1, 0);
			g.setClip(offsetX + 2 + 16, offsetY + 180, 16, 13);
			g.drawImage(backdrop, offsetX + 2 + 16 - 16 * 11, offsetY + 180 - 13 * 2, 0);
		}

		public void updateStage() {
			if (bossStage == 1 && !active) {
				// Scripted stage 1 sequence driven by frameCount: tiles flip at 5/7, 12/14, 32/34,
				// 48/50, the player drops 8px per frame from 40 to 44, and control returns at 57.
				if (frameCount == (5) || frameCount == (12) || frameCount == (32) || frameCount == (48)) {
					drawTiles(false);
				} else if ((frameCount == 7) || frameCount == (14) || frameCount == (34) || frameCount == (50)) {
					drawTiles(true);
				}

				if (frameCount == 45) {
					bossActive = false;
					playerY += 4;
					playerX = 112;
				} else if (frameCount >= (57)) {
					dead = false;
					animIndex = 8;
					playerX = 108;
					frame = 0;
				} else if (frameCount > 39) {
					playerY += 8;
				}
				if (frameCount > 45) {
					bossActive = false;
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

		public void drawEnemies(Graphics g) {
			if (bossStage == 1 && !active) {
				int anchor = 0;
				int x = 0;
				int y = 0;

				for (int i = 0; i < backdropLayouts[0].length / 3; i++) {
					byte item = backdropLayouts[0][i * 3];
					x = ((38 - cameraX + 240) * (1 + 2)) / 4 + backdropLayouts[0][i * 3 + 1];
					y = ((310 - cameraY + 240) * (1 + 2)) / 4 + (backdropLayouts[0][i * 3 + 2] & 0xff);

					drawGraphics.setClip(x, y, backdropFrames[item * 4 + 2], backdropFrames[item * 4 + 3]);
					drawGraphics.drawImage(auxImage, x - backdropFrames[item * 4 + 0], y - backdropFrames[item * 4 + 1], 0);
				}

				int index = frameCount % 3 + 1;
				x = ((38 - cameraX + 240) * (1 + 2)) / 4 + backdropLayouts[index][1];
				y = ((310 - cameraY + 240) * (1 + 2)) / 4 + backdropLayouts[index][2];
				byte item = backdropLayouts[index][0];
				drawGraphics.setClip(x, y, backdropFrames[item * 4 + 2], backdropFrames[item * 4 + 3]);
				drawGraphics.drawImage(auxImage, x - backdropFrames[item * 4 + 0], y - backdropFrames[item * 4 + 1], 0);

				drawGraphics.setClip(0, 0, 180, 180);

				// The aux image is released after frame 100; render only calls this while dead or
				// at frame 100 or less.
				if (frameCount >= 100) {
					auxImage = null;
					System.gc();
				}
			}
		}

		public void loadLevel() {
			// 加载关卡地形，解析地图
			levelData = readResource("/" + bossStage + "m");
			byte[] data = readResource("/h" + bossStage);

			// Header is two big-endian 16-bit values, width then height in tiles; the collision
			// bytes follow from offset 4. A height of 15 gives bonusScore (15+5)*16 = 320.
			mapWidth = ((data[0] & 0xff) << 8) + (data[1] & 0xff);
			levelIndex = ((data[2] & 0xff) << 8) + (data[3] & 0xff);
			bonusScore = (short) ((levelIndex + 5) * 16);

			tileMap = new byte[data.length - 4];

			System.arraycopy(data, 4, tileMap, 0, data.length - 4);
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
				return (tileMap[(x >> 4) + (y >> 4) * mapWidth] >> 6 - (((x & 0xf) >> 3) + (((y & 0xf) >> 3) << 1) << 1)) & 3;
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
					if (pos < 0 || pos >= levelData.length || startY + j < 0) {
						continue;
					}

					int tileIndex = levelData[pos] & 0xff;
					// The back buffer is a 16x16 ring of 12px cells, so tile column startX+i lands
					// in cell (i + startX%16)%16; with startX=20, i=0 goes to cell 4. paletteData
					// mirrors the buffer with index col + row*16.
					int paletteIndex = (i + startX % 16) % 16 + (((j + startY % 16) % 16) << 4);
					paletteData[paletteIndex] = (byte) tileIndex;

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
				if (blockedRight) {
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
						if (pos < 0 || pos >= levelData.length) {
							bufferGraphics.setClip((cameraX % (16 * 16) / 16) * 12, (((j + (cameraY + 16) % (16 * 16) / 16) % 16)) * 12, 12, 12);
							bufferGraphics.fillRect((cameraX % (16 * 16) / 16) * 12, (((j + (cameraY + 16) % (16 * 16) / 16) % 16)) * 12, 12, 12);
							paletteData[(cameraX % (16 * 16) / 16) + ((((j + (cameraY + 16) % (16 * 16) / 16) % 16)) << 4)] = 0;
						} else {
							tileIndex = levelData[pos] & 0xff;
							paletteData[cameraX % (16 * 16) / 16 + (((j + (cameraY - 240) % (16 * 16) / 16) % 16) << 4)] = (byte) tileIndex;
							bufferGraphics.setClip(cameraX % (16 * 16) / 16 * 12, (((j + (cameraY - 240) % (16 * 16) / 16) % 16)) * 12, 12, 12);
							bufferGraphics.drawImage(tileSheet, (cameraX % (16 * 16) / 16 - tileIndex % 16) * 12,
									(((j + (cameraY - 240) % (16 * 16) / 16) % 16) - tileIndex / 16) * 12, 0);
						}
					}
				}
				break;
			case 3:
				if (blockedLeft) {
					return false;
				}
				cameraY -= 4;
				// In stage 3 vertical scrolling is allowed only at cameraX 5024, and baseY moves
				// with it so downward scrolling (case 4) stops at the new line.
				if ((bossStage != 3 && cameraY < 240) || (bossStage == 3 && cameraX != 5024)) {
					cameraY = 240;
				} else {
					baseY -= 4;
				}
				if (cameraY % 16 == 12) {
					scrolled = true;
					for (int j = 0; j < 16; j++) {
						pos = j + (cameraX - 240) / 16 + (cameraY / 16 - 15) * mapWidth;
						if (pos < 0 || pos >= levelData.length) {
							bufferGraphics.setClip(((j + (cameraX - 240) % (16 * 16) / 16) % 16) * 12, ((cameraY + 16) % (16 * 16) / 16) * 12, 12, 12);
							bufferGraphics.fillRect(((j + (cameraX - 240) % (16 * 16) / 16) % 16) * 12, ((cameraY + 16) % (16 * 16) / 16) * 12, 12, 12);
							paletteData[((j + (cameraX - 240) % (16 * 16) / 16) % 16) + (((cameraY + 16) % (16 * 16) / 16) << 4)] = 0;
						} else {
							tileIndex = levelData[pos] & 0xff;
							paletteData[((j + (cameraX - 240) % (16 * 16) / 16) % 16) + ((cameraY - 240) % (16 * 16) / 16) * 16] = (byte) tileIndex;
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
				if (cameraY > levelIndex * 16) {
					cameraY = levelIndex * 16;
				}
				if (cameraY % 16 == 4) {
					scrolled = true;
					for (int j = 0; j < 16; j++) {
						pos = j + (cameraX - 240) / 16 + (cameraY / 16) * mapWidth;
						if (pos < 0 || pos >= levelData.length) {
							continue;
						}
						tileIndex = levelData[pos] & 0xff;
						paletteData[(j + (cameraX - 240) % (16 * 16) / 16) % 16 + ((cameraY % (16 * 16) / 16) << 4)] = (byte) tileIndex;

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
			int i = enemyCursor;
			// Skips to the first record whose low byte is 0x70; the early return below stops at
			// the first record at or right of cameraX, so records are walked in ascending x.
			while (i < enemyTable.length / 4 && (enemyTable[i * 4 + 1] & 0xff) != 0x70) {
				i++;
			}
			for (; i < enemyTable.length / 4; i++) {
				if (enemyTable[i * 4 + 2] < cameraX && (enemyTable[i * 4 + 2] + 2 * 16) > cameraX - 240) {
					if (((enemyTable[i * 4 + 1] >> 8) & 0x1f) % 4 == 3 && cameraX >= (enemyTable[i * 4] & 0x3fff)) {

						// Clearing the marker makes this record fire only once.
						if (enemyTable[i * 4 + 1] == 0x1F70) {
							enemyTable[i * 4 + 1] = 0;
						}

						// 清空
						bufferGraphics.setColor(0x050505);
						// World row 10 sits at buffer y 120 (10 * 12); a 2x5 tile block is blanked
						// and then redrawn from map rows 10..14 shifted by the record's y value.
						bufferGraphics.setClip(enemyTable[i * 4 + 2] % (16 * 16) * 3 / 4, 40 * 3, 12 * 2, 12 * 5);
						bufferGraphics.fillRect(enemyTable[i * 4 + 2] % (16 * 16) * 3 / 4, 40 * 3, 12 * 2, 12 * 5);

						if (enemyTable[i * 4 + 3] != 240) {
							int p = 0;
							int tileIndex;
							for (int j = 0; j < 5; j++) {

								bufferGraphics.setClip(enemyTable[i * 4 + 2] % (16 * 16) * 3 / 4,
										(enemyTable[i * 4 + 3] + (j - 1) * 16) * 3 / 4, 12, 12);
								tileIndex = levelData[(10 + j) * mapWidth + enemyTable[i * 4 + 2] / 16];
								bufferGraphics.drawImage(tileSheet, enemyTable[i * 4 + 2] % (16 * 16) * 3 / 4 + -tileIndex % 16 * 12,
										(enemyTable[i * 4 + 3]) * 3 / 4 + (j - 1 - tileIndex / 16) * 12, 0);

								bufferGraphics.setClip(((enemyTable[i * 4 + 2] + 16) % (16 * 16)) * 3 / 4,
										(enemyTable[i * 4 + 3] + (j - 1) * 16) * 3 / 4, 12, 12);
								tileIndex = levelData[(10 + j) * mapWidth + enemyTable[i * 4 + 2] / 16 + 1];
								bufferGraphics.drawImage(tileSheet, ((enemyTable[i * 4 + 2] + 16) % (16 * 16)) * 3 / 4 + -tileIndex % 16 * 12,
										(enemyTable[i * 4 + 3]) * 3 / 4 + (j - 1 - tileIndex / 16) * 12, 0);

							}
						}
					}
				} else {
					if (enemyTable[i * 4 + 2] >= cameraX) {
						return;
					}
				}
			}
		}

		public void drawTiles(boolean flag) {
			int i = 0;
			for (int ii = 0; ii < paletteData.length; ii++) {
				// Only tiles at 182 and above in stage 1, or 164 and above in stage 4, are
				// redrawn; all others keep their buffer contents.
				if ((i = paletteData[ii] & 0xff) >= 182 && bossStage == 1) {

				} else if (i >= 164 && bossStage == 4) {

				} else {
					continue;
				}
				// 根据砖块的值绘制
				bufferGraphics.setClip((ii % 16) * 12, (ii / 16) * 12, 12, 12);
				if (flag) {
					if (bossStage == 4) {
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
					bufferGraphics.drawImage(digitImage, ((ii % 16) - (i - 182) % 19) * 12, (ii / 16 - (i - 182) / 19) * 12, 0);
				}
			}
		}

		public void drawPlayer(Graphics g) {
			// While the invulnerability timer runs the player is skipped on even ticks to blink,
			// except in the respawn animations 6 and 16; also hidden during the first 39 frames of
			// the death script.
			if (this.timer != 0 && (this.timer & 1) == 0
					&& this.animIndex != 6 && this.animIndex != 16
					|| (this.dead && this.frameCount < 39)) {
				return;
			}
			int tmpF = 0;
			int x = 0;
			int y = 0;
			for (int i = 0; i < this.animFrames[this.animFrames2[this.animIndex][this.frame]].length / 3; i++) {
				tmpF = this.animFrames[this.animFrames2[this.animIndex][this.frame]][i * 3] * 4;
				if (this.bossActive) {
					drawImagePart(drawGraphics, this.playerImage, this.playerFrames[tmpF + 0] & 0xff, this.playerFrames[tmpF + 1],
							this.playerFrames[tmpF + 2], this.playerFrames[tmpF + 3], 2, (playerX - cameraX + 240)
									* (1 + 2)
									/ 4
									- (this.playerFrames[tmpF + 2] + this.animFrames[this.animFrames2[this.animIndex][this.frame]]
											[i * 3 + 1]),(playerY - cameraY + 240)
											* (1 + 2)
											/ 4
											+ this.animFrames[this.animFrames2[this.animIndex][this.frame]][i * 3 + 2], 0);
				} else {
					// World to screen: cameraX/cameraY are the right/bottom edge of a 240px world
					// view shown in 180px, hence +240 and *3/4; a player 120px left of cameraX
					// lands at screen x 90.
					x = ((playerX - cameraX + 240) * (1 + 2)) / 4 + this.animFrames[this.animFrames2[this.animIndex][this.frame]][i * 3 + 1];
					y = ((playerY - cameraY + 240) * (1 + 2)) / 4 + this.animFrames[this.animFrames2[this.animIndex][this.frame]][i * 3 + 2];
					drawGraphics.setClip(x, y, this.playerFrames[tmpF + 2], this.playerFrames[tmpF + 3]);
					drawGraphics.drawImage(this.playerImage, x - (this.playerFrames[tmpF + 0] & 0xff), y - this.playerFrames[tmpF + 1], 0);
				}
			}

			drawGraphics.setClip(0, 0, 180, 180);
		}

		public boolean hitsPlayer(int x1, int x2, int y1, int y2) {
			byte b = animFrames2[animIndex][frame];
			// frameOffsets holds 5 values per frame; left and right extents swap when bossActive,
			// matching the mirrored sprite drawn in drawPlayer.
			return rectIntersects(x1, x2, y1, y2, playerX - (bossActive ? frameOffsets[b * 5 + 1] : frameOffsets[b * 5]), playerX
					+ (bossActive ? frameOffsets[b * 5] : frameOffsets[b * 5 + 1]), playerY + frameOffsets[b * 5 + 2], playerY - 8);
		}

		public void respawn() {
			if (bossArea) {
				this.animIndex = 16;
			} else {
				this.animIndex = 6;
			}
			this.autoScroll2 = false;
			this.frame = 0;
			// 40 ticks of blinking invulnerability after respawn.
			this.timer = 40;
			this.exitReached = true;
		}

	}

}
