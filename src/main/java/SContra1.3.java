import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SContra1 extends MIDlet {
  Display dr = Display.getDisplay(this);
  GameCanvas canvas = new GameCanvas();
  Thread gameThread;

  class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Key bits as tested below: bit 0 up, bit 1 down, bit 2 left, bit 3 right, bit 4 jump.
     */
    int g_key;
    Image bufferImage;
    Image spriteImage;
    boolean initialized;
    boolean active;
    boolean paused;
    boolean world_go_down;
    boolean bullet_blink_mobiles;
    boolean player_on_mecha;
    byte g_world;
    int player_x;
    int player_y;
    boolean player_shooting;
    byte player_anim;
    byte player_hover_time;
    byte player_animound;
    byte player_bullet_type;
    byte shotgun_bullets;
    byte enemy_bullets;
    boolean player_do_die;
    boolean player_is_plus_13;
    byte player_lives;
    byte player_animound_die;
    short world_max_view_down;
    boolean player_is_plus_9;
    boolean player_is_plus_17;
    int score;
    boolean bossFight;
    int world_width;
    int world_x;
    int world_y;
    int world_min_view_up;
    /**
     * 15 slots of 5 shorts each: type, x, y, direction, extra. A type of 0 marks the slot as free.
     */
    short[] bullets;
    byte gameMode;
    byte[] playerFrames;
    byte[][] animFrames;
    byte[][] animFrames2;
    byte[] frameOffsets;
    byte[][] tileMap;
    String message;

    /**
     * One walking-mode tick. The view spans world_x - 240 to world_x horizontally, and x moves in
     * steps of 4, so x % 16 is only ever 0, 4, 8 or 12.
     */
    public void updatePlayer() {
      boolean player_shoot = false;
      int oldx = player_x;
      // If not dying
      if (player_anim != 6) {
        //-------------------- Moving Left ---------------------
        if (((g_key & (1 << 2)) != 0)) {
          // The left branch sets this true and the right branch sets it false. It picks which side
          // the ground probes use, and it also sets the sign of the bullet x offset.
          player_shooting = true;
          // can't move if a wall is there
          if (player_world(player_x - 8, player_y - 16) != 1) {
            // Follow slopes while walking
            if (player_anim == 7 || player_anim == 8) {
            } else if (player_world(player_x - 24, player_y - 8) == 2) {
              if (player_world(player_x - 16 + 4, player_y) == 2) {
                // player_shoot marks a tick spent following a slope. The gravity check below does
                // not start a fall while it is set.
                player_shoot = true;
                player_is_plus_17 = false;
                // Rise only once per 16-pixel tile, at the step where x % 16 == 4.
                if (player_x % 16 == 4) {
                  player_y -= 4;
                }
              }
            } else if (player_world(player_x, player_y) == 2 && player_world(player_x - 8, player_y + 8) == 2) {
              player_shoot = true;
              if (((player_x % 16) == 4) || ((player_x % 16) == 0)) {
                player_y += 4;
                player_is_plus_17 = true;
              } else {
                player_is_plus_17 = false;
              }
            }
            if ((player_anim != 8 || player_is_plus_9)) {
              // Animation 20 is the crouch form on a g_world 3 slope and does not walk.
              if ((player_x >= (world_x - 240) + 20) && (player_anim != '\u0014')) // Don't go all the way to the left
              {
                player_x -= 4;
              }
            }
          }
          if ((player_anim == 7 || player_anim == 8)) {
          } else {
            if (((g_key & (1 << 0)) != 0)) {
              if ((g_world == 3 && player_world(player_x, player_y) == 2)) {
                player_anim = '\u0012';
              } else {
                player_anim = 2;
              }
            } else if (((g_key & (1 << 1)) != 0)) {
              if ((g_world == 3 && player_world(player_x, player_y) == 2)) {
                player_anim = '\u0014';
              } else {
                player_anim = 3;
              }
            } else if ((g_world == 3 && player_world(player_x, player_y) == 2)) {
              player_anim = '\u0011';
            } else {
              player_anim = 1;
            }
          }
          //-------------------- Moving Right ---------------------
        } else if (((g_key & (1 << 3)) != 0)) {
          player_shooting = false;
          // can't move if a wall is there
          if (player_world(player_x + 16, player_y - 16) != 1) {
            // Follow slopes while walking
            if (player_anim == 7 || player_anim == 8) {
            } else if (player_world(player_x + 16, player_y - 8) == 2) {
              if (player_world(player_x + 8, player_y) == 2) {
                player_shoot = true;
                player_is_plus_17 = false;
                if (player_x % 16 == 12) {
                  player_y -= 4;
                }
              }
            } else if (player_world(player_x - 8, player_y) == 2 && player_world(player_x + 4, player_y + 8) == 2) {
              player_shoot = true;
              if (((player_x % 16) == 12) || ((player_x % 16) == 0)) {
                player_y += 4;
                player_is_plus_17 = true;
              } else {
                player_is_plus_17 = false;
              }
            }
            if ((player_anim != 8 || player_is_plus_9) && player_anim != '\u0014') {
              player_x += 4;
            }
          }
          // Don't go past the right edge of the view
          if (player_x > world_x - 20) {
            player_x -= 4;
          }
          if ((player_anim == 7 || player_anim == 8)) {
          } else {
            if (((g_key & (1 << 0)) != 0)) {
              if ((g_world == 3 && player_world(player_x, player_y) == 2)) {
                player_anim = '\u0012';
              } else {
                player_anim = 2;
              }
            } else if (((g_key & (1 << 1)) != 0)) {
              if ((g_world == 3 && player_world(player_x, player_y) == 2)) {
                player_anim = '\u0014';
              } else {
                player_anim = 3;
              }
            } else if ((g_world == 3 && player_world(player_x, player_y) == 2)) {
              player_anim = '\u0011';
            } else {
              player_anim = 1;
            }
          }
          //-------------- NOT MOVING SIDEWAYS --------------
        } else {
          //-------------------- Aiming UP ------------------
          if (((g_key & (1 << 0)) != 0)) {
            if ((player_anim == 7 || player_anim == 8)) {
            } else {
              if ((g_world == 3 && player_world(player_x, player_y) == 2)) {
                player_anim = '\u0013';
              } else {
                player_anim = 4;
              }
            }
            //------------------- Crouching ---------------------
          } else if (((g_key & (1 << 1)) != 0)) {
            int zz;
            if ((player_anim == 7 || player_anim == 8)) {
            } else {
              if (player_shooting) {
                zz = player_world(player_x + 4, player_y);
              } else {
                zz = player_world(player_x - 4, player_y);
              }

              if ((zz == 2 && g_world == 3)) {
                player_anim = '\u0014';
              } else if (zz == 2 && (g_world == 1 || g_world > 4)) {
                player_anim = 9;
              } else {
                player_anim = 5;
              }
            }
          } //--------------- Not up or down ------------------
          else {
            if ((player_anim == 7 || player_anim == 8)) {
            } else {
              if ((g_world == 3 && player_world(player_x, player_y) == 2)) {
                player_anim = '\u0011';
              } else {
                player_anim = 0; // standing
              }
            }
          }
        }
        // Undoes a step that went past the 20-pixel left margin, including one taken before this
        // tick.
        if (player_x < (world_x - 240) + 20) // Don't go all the way to the left
        {
          player_x += 4;
        }
        //---------- Jumping (supersedes Moving) -------------
        if ((((g_key & (1 << 4)) != 0)) && (player_anim != 7 && player_anim != 8)) {
          // Crouch plus jump drops through the tile below when player_world reports 3 there. The
          // check needs ground further down, or a view that can still move down.
          if ((player_anim == 5) && ((ground_world_y(player_x, world_y - player_y - 8) != -1 || (world_max_view_down < world_y && player_y <= world_max_view_down))) && player_world(player_x + 2, player_y) == 3) {
            player_anim = 8; // drop down through the platform
            player_y += 8;
            player_is_plus_9 = true;
          } else {
            player_anim = 7;  // jump
            if (g_world == 3 && player_world(player_x, player_y) == 2) {
              // Each hover tick rises 8 if there is no wall above. 7 ticks give up to 56 pixels on
              // top of the 8 taken here; on a g_world 3 slope 5 ticks give up to 40.
              player_hover_time = 5;
            } else {
              player_hover_time = 7;
            }
            if (player_world(player_x + 2, player_y - 18) != 1) {
              player_y -= 8;
            }
          }
        }
        //-------------------- GRAVITY -----------------
        if (((player_world(player_x - 4, player_y) == 0 && player_shooting == false) || player_world(player_x + 4, player_y) == 0 && player_shooting == true) && player_shoot == false && player_anim != 7 && player_y < world_max_view_down) {
          // A fall that starts from standing sets player_is_plus_9. That blocks the sideways drift
          // below and lets the walk code above keep moving during the fall.
          if (player_anim == 0) {
            player_is_plus_9 = true;
          }
          player_anim = 8; // fall animation
        }
        //------------------ UPDATE ------------------------
        if (player_hover_time > 0) {
          player_hover_time--;
          if (player_world(player_x + 2, player_y - 18) != 1 && player_y - 18 > world_y - 240) {
            player_y -= 8;
          }

          if (player_y < world_y - 120 && world_go_down) {
            world_scroll(3);
            if (player_y < world_y - 120) {
              world_scroll(3);
            }
          }
        } else if (player_anim == 7 || player_anim == 8) // Jumping or falling
        {
          // A fall without player_is_plus_9 drifts 4 per tick toward the side given by
          // player_shooting.
          if ((player_anim == 8 && player_is_plus_9 == false)) {
            if (player_shooting) {
              if ((player_x >= world_x - 240 + 8) && player_world(player_x - 8, player_y - 8) == 0) {
                player_x -= 4; // drift left while falling
              }
            } else if (player_world(player_x + 8, player_y - 8) == 0) {
              player_x += 4; // drift right while falling
            }
          }

          // Check ground collision, prevent clipping into ground
          if ((player_anim == 8 && (player_world(player_x, player_y) != 0 || player_world(player_x - 4, player_y) != 0))) {
            if (g_world == 3 && player_world(player_x, player_y) == 2) {
              player_anim = '\u0011';
            } else {
              player_anim = 0;    // stand up
            }
            player_is_plus_9 = false;
            if (player_shooting) {
              // After landing, push up in steps of 4 until the probe on the facing side is clear,
              // so the player rests on top of the ground.
              while (player_world(player_x, player_y - 4) != 0) {
                player_y -= 4;
              }
            } else {
              while (player_world(player_x - 4, player_y - 4) != 0) {
                player_y -= 4;
              }
            }
          } else {
            if (player_anim == 7 && (player_world(player_x + 4, player_y + 8) != 0 || player_world(player_x - 4, player_y + 8) != 0)) {
              if (g_world == 3 && player_world(player_x, player_y + 8) == 2) {
                player_anim = '\u0011';
              } else {
                player_anim = 0;    // stand up
              }
              while (player_world(player_x, player_y - 4 + 8) != 0) {
                player_y -= 4;
              }
            }
            player_y += 8; // gravity
          }
          // Two scroll steps per tick keep the view up with the 8-per-tick fall.
          if (player_y >= world_y - 48) {
            world_scroll(4);
            world_scroll(4);
          }

          // Die if below screen
          if (player_y > (world_min_view_up + 8)) {
            // Falling more than 8 pixels past world_min_view_up kills the player.
            player_die();
          }

        }
        //-------------- Limit Scroll ------------
        if (player_y > world_max_view_down) {
          player_y = world_max_view_down;
          if (player_anim == 7 || player_anim == 8) {
            player_anim = 0;  // stand up when hit limit
          }
        }

        //--------------- Collision ---------------
        if (player_shooting) {
          // Push the player out of walls sideways, then lift them out of the ground in steps of 2.
          // The lift is limited to the live animations (below 6) and to points above
          // world_max_view_down.
          while (player_world(player_x - 8, player_y - 8) == 1) {
            player_x += 4;
          }

          while (player_world(player_x, player_y - 2) != 0 && player_anim < 6 && player_y < world_max_view_down) {
            player_y -= 2;
          }
        } else {
          while (player_world(player_x + 8, player_y - 8) == 1) {
            player_x -= 4;
          }

          // After stepping down a slope (player_is_plus_17), the lift is skipped so the 4-pixel
          // drop is not undone.
          if (player_is_plus_17 == false) {
            while (player_world(player_x - 4, player_y - 2) != 0 && player_anim < 6 && player_y < world_max_view_down) {
              player_y -= 2;
            }
          }
        }
        //-------------- Slopes -------------------
        if ((g_world != 3 && player_x % 16 == 0 && player_y % 8 == 0)) {
          // Slope snapping needs a tile-aligned x and an 8-aligned y, so it can fire at most once
          // per 16 pixels walked.
          if ((player_world(player_x, player_y) == 2 && player_world(player_x, player_y + 8) == 2)) {
            // Slope only changes if you are on slope AND there is
            // more slope right below you
            player_y += 4;
            player_is_plus_17 = true;
          }
        }
        //----- Move world (if at edge of world) -----
        if (player_x > world_x - 120 + 16 && player_x > oldx) {
          // The view scrolls only when the player moved right this tick and is more than 16 pixels
          // past the view centre.
          if (world_scroll(2) && player_y < world_y - 120) {
            if (player_shoot) {
              world_scroll(3); // Also scroll up when climbing a slope
            }
          }
        }
        //--- Advance animation ---
        if (++player_animound >= animFrames2[player_anim].length) {
          player_animound = 0;
        }
      } //------ Player dying ------
      else {
        // While dying, the animation stops on its last frame instead of looping.
        if (++player_animound >= animFrames2[player_anim].length) {
          player_animound = (byte)(animFrames2[player_anim].length - 1);
        }
        //----- Knocked back: rise, then fall to the ground -----
        if (player_do_die) {
          // Knockback pushes the player away from the facing side, 4 per tick, unless a wall or
          // the view edge stops it.
          if (player_shooting && player_x < world_x - 20 && player_world(player_x + 8, player_y) == 0) {
            player_x += 4;
          } else if (player_shooting == false && player_x > (world_x - 240) + 20 && player_world(player_x - 8, player_y) == 0) {
            player_x -= 4;
          }

          // For the first 8 frames the player rises 4 per tick. After that they fall 8 per tick
          // until they hit ground or a limit.
          if (player_animound < 8) {
            if (player_world(player_x, player_y - 16) == 0 && player_y > world_y - 240) {
              player_y -= 4;
            }
          } else {
            if (player_world(player_x, player_y) == 0 && player_y < world_min_view_up + 16 && player_y < world_max_view_down) {
              player_y += 8;
            } else {
              player_do_die = false; // landed
              // Once landed, the player lies down for 15 ticks before a life is lost. The
              // countdown is at the end of the method.
              player_animound_die = 15;

              if (player_y > world_max_view_down) {
                player_y = world_max_view_down;
              } else
              {
                while (player_world(player_x - 4, player_y - 4) != 0) {
                  player_y -= 4;
                }
              }
            }
          }
        } //----- Lose a life and respawn when the timer runs out -----
        else {
          if (player_animound_die == 0) {
            player_lives--;
            // The counter goes to -1 before game over, so a count of 0 still leaves one life.
            if (player_lives < 0) {
              setState(6);
            } else {
              player_anim = 8;
              player_animound = 0;
              player_hover_time = 0;

              // Search for ground starting 60 pixels in from the left edge of the view. The search
              // moves left 4 at a time down to 24 pixels in, then restarts at 64 pixels in and
              // moves right.
              player_x = world_x - 180;
              while (ground_world_y(player_x, 120) == -1 && player_y <= world_max_view_down) {
                if (player_x <= world_x - 180) {
                  player_x -= 4;
                  if (player_x == world_x - 216) {
                    player_x = world_x - 176;
                  }
                } else {
                  player_x += 4;
                }
              }

              player_y = world_y - 120;
              // The player respawns falling (8) with player_do_die still set and 40 ticks on the
              // timer. player_is_plus_13 is cleared when the timer reaches 0.
              player_animound_die = 40;
              player_bullet_type = 1;
              player_do_die = true;
              player_shooting = false;
              player_is_plus_9 = true;
            }
          }

          // Keep within the lower view limit
          if (player_y > world_max_view_down) {
            player_y = world_max_view_down;
          }
        }
      } //---- Count down the timer ----
      if (player_animound_die != 0) {
        player_animound_die--;
        if (player_animound_die == 0 && player_is_plus_13) {
          player_is_plus_13 = false;
        }
      }
    }

    /**
     * One tick of free movement in eight directions, used when the player is not walking.
     * Animation 16 is the exploding state.
     */
    public void updateMovement() {
      int vvx = 0, vvy = 0;

      // If not exploding
      if (player_anim != 16) {
        if (((g_key & (1 << 0)) != 0)) {
          vvy = -4; // up
        } else if (((g_key & (1 << 1)) != 0)) {
          vvy = 4;  // down
        }

        if (((g_key & (1 << 2)) != 0))
        {
          vvx = -4; // left
        } else if (((g_key & (1 << 3)) != 0)) {
          vvx = 4;  // right
        }

        // Don't move into walls
        if (player_world(player_x + vvx, player_y + vvy) == 0) {
          // The full step is clear. Failing that, the branches below try the vertical part alone
          // and then the horizontal part alone, so the player slides along walls instead of
          // stopping.
          player_x += vvx;
          player_y += vvy;
          if (vvy < 0 && player_y < world_min_view_up - 120 + 16) {
            world_scroll(3);
          }
        } else if (player_world((int)player_x, (int)player_y + vvy) == 0) {
          player_y += vvy;
          if (vvy < 0 && player_y < world_min_view_up - 120 + 16) {
            world_scroll(3);
          }
        } else if (player_world(player_x + vvx, player_y) == 0) {
          player_x += vvx;
        }

        // Directional animations depending on direction
        // Move right
        if (vvx > 0) {
          player_shooting = true;

          if (vvy > 0) {
            player_anim = 12; // move down diagonally
          } else if (vvy < 0) {
            player_anim = 14; // move up diagonally
          } else {
            player_anim = 13; // move forward
          }

          // Hard screen bounds of 20 to 220, which do not depend on world_x. A step past them is
          // taken back.
          if (player_x > 220) {
            player_x -= 4;
          }
        } //---- Not Moving Left or Right ----
        else if (vvx == 0) {
          // Moving vertically
          if (vvy > 0) {
            player_anim = 11; // move down
            player_shooting = false;
          } else if (vvy < 0) {
            player_anim = 15; // move up
            player_shooting = false;
          }
        } // Move left
        else {
          player_shooting = false;

          if (vvy > 0) {
            player_anim = 12; // move down diagonally
          } else if (vvy < 0) {
            player_anim = 14; // move up diagonally
          } else {
            player_anim = 13; // move forward
          }

          if (player_x < 20) {
            player_x += 4;
          }
        }

        // Keep the player inside the view vertically
        if (player_y >= world_min_view_up) {
          player_y -= 4;
        }
        else if (player_y < world_min_view_up - 240 + 28) {
          player_y += 4;
        }

        // Advance animation
        if (vvx == 0 && vvy == 0) {
          // Holding still snaps to the third frame of the current group of 6. For example, frame 9
          // becomes (9 / 6) * 6 + 2 = 8.
          player_animound = (byte)((player_animound / 6) * 6 + 2); // Stand still
        } else if (++player_animound >= animFrames2[player_anim].length) {
          player_animound = 0;
        }
      } //----- Exploding ------
      else {
        // Advance Animation
        if (++player_animound >= animFrames2[player_anim].length) {
          player_animound = (byte)(animFrames2[player_anim].length - 1);
        }

        // Knocked back: rise until the last frame, then sink
        if (player_do_die) {
          // Rise 4 per tick until the last frame. The timer is held at 6 while rising, so sinking
          // lasts until the countdown reaches 1.
          if (player_animound < animFrames2[player_anim].length - 1) {
            player_y -= 4;
            player_animound_die = 6;
          } else {
            player_y += 4;
          }

          // The test is for 1, not 0, because the decrement at the end of the method would
          // otherwise skip 0 being seen here.
          if (player_animound_die == 1) {
            player_do_die = false;
            player_animound_die = 15;
          }
        } //---- Lose a life and respawn ----
        else {
          if (player_animound_die == 1) {
            player_lives--;

            if (player_lives < 0) {
              setState(6);
            } else {
              player_anim = 15;
              player_animound = 0;
              // Respawn at a fixed screen x of 152. If that spot is blocked, scan right from 20
              // for a free one.
              player_x = 152;
              player_y = world_y - 48;

              // If can't spawn in current location, put elsewhere
              if (player_world(player_x, player_y) != 0) {
                player_x = 20;
                while (player_world(player_x, player_y) != 0) {
                  player_x += 4;
                }
              }
              player_animound_die = 40;
              player_bullet_type = 1;
              player_do_die = true;
              player_shooting = false;
            }
          }
        }
      }

      // Count down the timer
      if (player_animound_die != 0) {
        player_animound_die--;
      }
    }

    /**
     * Runs the player without input. On mecha levels the player is centred and the view rises; on
     * other levels the player walks right until the end of the world.
     */
    public void updateAutoScroll() {
      // Stop moving if dead
      if (player_lives == 0 && (player_anim == 6 || player_anim == 16)) {
        bossFight = false;
        return;
      }
      // Clear the timer
      player_animound_die = 0;

      // The timer is zeroed above on every tick, so no death countdown runs here.
      if (player_on_mecha) { //-------  MECHA  -------

        // Scroll up until the player reaches mid-view, unless the view is already at world_y 240.
        if (player_y < world_y - 120 && world_y != 240) {
          world_scroll(3);
        } else {
          // Walk to x = 144
          if (player_x < 144) {
            player_anim = 14;
            player_shooting = true;
            player_x += 4;
          } else if (player_x == 144) {
            player_anim = 15;
            player_shooting = false;
          } else {
            player_anim = 14;
            player_shooting = false;
            player_x -= 4;
          }

          if (player_world(player_x, player_y - 4) == 0) {
            player_y -= 4;
            if (player_y < world_y - 120) {
              world_scroll(3);
            }
          }
          // Shift sprite frame data while in this height band
          if (player_y <= 76 && player_y > 44) {
            // These edits change the shared frame tables in place and stay after the band is left.
            // Rising 4 per tick through the 32-pixel band (44, 76] takes about 8 ticks, which
            // shifts each entry by about 24. Byte arithmetic wraps on overflow.
            playerFrames[141] += 3;
            playerFrames[143] -= 3;
            playerFrames[145] += 3;
            playerFrames[147] -= 3;
            playerFrames[149] += 3;
            playerFrames[151] -= 3;
            animFrames[32][2] += 3;
            animFrames[33][2] += 3;
            animFrames[34][2] += 3;
          }

          if (++player_animound >= animFrames2[player_anim].length) {
            player_animound = 0;
          }

          // Finish when the tile above is reached
          if (player_world(player_x, player_y - 4) == 2) {
            // The run ends when player_world reports 2 just above the player.
            setState(4);
          }
        }
      } //----- STANDARD (Non-Mecha) Levels -----
      else {
        // Move camera if necessary
        if (player_x > world_x - 120 + 16 && world_x != world_width * 16) {
          // Scrolling stops once world_x reaches world_width * 16, the end of the world in pixels.
          world_scroll(2);
        } // Walk on by itself until the end of the level
        else if (player_world((int)player_x + 24, player_y - 80) == 0 && (player_x < world_width * 16)) {
          if (player_world((int)player_x + 16, player_y - 16) == 0) {
            // Slide down slopes
            if (player_world(player_x + 8, player_y) == 0 && player_anim != 7) {
              player_anim = 8;
              player_y += 8;
            } else if (player_anim != 7) {
              player_anim = 10;
            }
            player_x += 4;

            // Scroll along
            if (player_x > world_x - 120 + 16) {
              world_scroll(2);
            }
          } else {
            // Blocked ahead: jump with 8 hover ticks, which rise 8 each for 64 pixels.
            player_anim = 7;
            player_hover_time = 8;
          }
        } //- Level complete when at end -
        else {
          if (g_world == 4) {
            // g_world 4 is reset to 0 before the level-complete state.
            g_world = 0;
          }
          setState(4);
        }

        // Effect of hovering
        if (player_hover_time > 0) {
          player_hover_time--;
          player_y -= 8;
        }
        // Fall if not hovering
        else if (player_anim == 7) {
          if (player_world(player_x + 8, player_y) != 0 || player_world(player_x - 8, player_y) != 0) {
            player_anim = 10;
          } else {
            player_y += 8;
          }
        }

        // Prevent player from clipping into hill
        while (player_world(player_x - 4, player_y - 4) != 0) {
          // Lift out of rising ground in steps of 4 so the walk does not sink into a hill.
          player_y -= 4;
        }

        // Advance Animation
        if (++player_animound >= animFrames2[player_anim].length) {
          player_animound = 0;
        }
      }
    }

    public void spawnBullets(boolean spawn_enemy, int xx, int yy) {
      // Returns before the toggle below, so the fire rhythm does not advance during this pause.
      if (bossFight && !active) {
        return;
      }

      // Fire only on every other call
      bullet_blink_mobiles = !bullet_blink_mobiles;

      // On g_world 1, walking diagonally on a slope at x % 8 == 4 suppresses this shot.
      if (g_world == 1 && (player_anim == 2 || player_anim == 3) && player_world(player_x, player_y) == 2 && player_x % 8 == 4) {
        bullet_blink_mobiles = false;
      }

      // Because && binds tighter than ||, spawn_enemy fires whatever the animation or toggle state
      // is.
      if (player_anim != 6 && player_anim != '\u0010' && player_anim != 20 && bullet_blink_mobiles || spawn_enemy) {
        int bullets_fired = 0;

        if (spawn_enemy) {
          // The enemy burst fills up to 4 free slots. Other types start at 0 and fill one slot,
          // except types 3 and 5, which fill up to 5.
          bullets_fired = 4;
        } else if (player_bullet_type == 3) {
          bullets_fired = 5; // N-way bullets
        } else if (player_bullet_type == 4) {
          if (shotgun_bullets < 2) {
            shotgun_bullets++; // limit number of shotgun bullets
          } else {
            return;
          }
        } else if (player_bullet_type == 5) {
          // enemy_bullets acts as a cooldown for type 5. Firing needs it at 0, and each burst sets
          // it to 5.
          if (enemy_bullets != 0) {
            return;
          } else {
            enemy_bullets = 5;
          }
          bullets_fired = 5;
        }

        // Set a maximum of 15 live bullets
        int loop;
        for (loop = 0; loop < 15; loop++) {
          // The (byte) cast is only harmless while loop * 5 stays below 128. A 26th slot would
          // give 130, which wraps to -126.
          if (bullets[(byte)(loop * 5)] == 0) {
            if (spawn_enemy) {
              bullets_fired--;

              bullets[(byte)(loop * 5)] = 4;
              bullets[(byte)(loop * 5) + 1] = (short)xx;
              bullets[(byte)(loop * 5) + 2] = (short)yy;
              // bullets_fired is decremented first, so the four directions are 21, 15, 9 and 3: 6
              // apart in a 24-step circle.
              bullets[(byte)(loop * 5) + 3] = (short)(3 + bullets_fired * 6);

              // The start point moves along the firing direction by 8 * table value / 1000 on each
              // axis.
              bullets[(byte)(loop * 5) + 1] += 8 * cosineValue(bullets[(byte)(loop * 5) + 3]) / 1000;
              bullets[(byte)(loop * 5) + 2] -= 8 * sineValue(bullets[(byte)(loop * 5) + 3]) / 1000;

              bullets[(byte)(loop * 5) + 4] = 106; // Shadow

              if (bullets_fired <= 0) {
                break;
              }
            } else {
              bullets[(byte)(loop * 5)] = (short)player_bullet_type;
              // The horizontal offset comes from the current frame's entry in frameOffsets. Its
              // sign flips when exactly one of player_on_mecha and player_shooting is set.
              bullets[(byte)(loop * 5) + 1] = (short)(player_x + frameOffsets[animFrames2[player_anim][player_animound] * 5 + 3] * (((player_on_mecha ^ player_shooting) ? -1 : 1)));
              bullets[(byte)(loop * 5) + 2] = (short)(player_y + frameOffsets[animFrames2[player_anim][player_animound] * 5 + 4]);

              switch (player_anim) {
                case 2:
                case 18:
                  if (player_world(player_x, player_y) != 2 || g_world == 3) {
                    if (active || player_x < world_x - 120 + 16) {
                      if (player_shooting) {
                        bullets[(byte)(loop * 5) + 3] = 9;
                      } else {
                        bullets[(byte)(loop * 5) + 3] = 3;
                      }
                    } else {
                      if (player_shooting) {
                        bullets[(byte)(loop * 5) + 3] = 10;
                      } else {
                        bullets[(byte)(loop * 5) + 3] = 2;
                      }
                    }
                  } else {
                    if (player_shooting) {
                      bullets[(byte)(loop * 5) + 3] = 35;
                    } else {
                      bullets[(byte)(loop * 5) + 3] = 25;
                    }
                  }
                  break;
                case 3:
                  if (player_world(player_x, player_y) != 2) {
                    if (player_shooting) {
                      bullets[(byte)(loop * 5) + 3] = 15;
                    } else {
                      bullets[(byte)(loop * 5) + 3] = 21;
                    }
                  } else {
                    if (player_shooting) {
                      bullets[(byte)(loop * 5) + 3] = 38;
                    } else {
                      bullets[(byte)(loop * 5) + 3] = 46;
                    }
                  }
                  break;

                case 4:
                case 15:
                case 19:
                  bullets[(byte)(loop * 5) + 3] = 6;
                  break;

                case 7:
                case 8:

                  if ((g_key & (1 << 2)) != 0) {
                    // Fire Up
                    if ((g_key & (1 << 0)) != 0) {
                      bullets[(byte)(loop * 5) + 3] = 9;
                    } // Fire Down
                    else if ((g_key & (1 << 1)) != 0) {
                      bullets[(byte)(loop * 5) + 3] = 15;
                    } else { // Fire Forward
                      bullets[(byte)(loop * 5) + 3] = 12;
                    }
                  } else if ((g_key & (1 << 3)) != 0) {
                    // Fire Up
                    if ((g_key & (1 << 0)) != 0) {
                      bullets[(byte)(loop * 5) + 3] = 3;
                    } // Fire Down
                    else if ((g_key & (1 << 1)) != 0) {
                      bullets[(byte)(loop * 5) + 3] = 21;
                    } else {
                      bullets[(byte)(loop * 5) + 3] = 0;
                    }
                  } else {
                    // Fire Up
                    if ((g_key & (1 << 0)) != 0) {
                      bullets[(byte)(loop * 5) + 3] = 6;
                    } // Fire Down
                    else if ((g_key & (1 << 1)) != 0 && player_anim == 7) {
                      bullets[(byte)(loop * 5) + 3] = 18;
                    } // Fire Forward
                    else if (player_shooting) {
                      bullets[(byte)(loop * 5) + 3] = 12;
                    } else {
                      bullets[(byte)(loop * 5) + 3] = 0;
                    }
                  }

                  if (player_anim == 7) {
                    // Only a jump (7), not a fall, moves the muzzle 8 * table value / 1000 along
                    // the shot direction.
                    bullets[(byte)(loop * 5) + 1] += 8 * cosineValue(bullets[(byte)(loop * 5) + 3]) / 1000;
                    bullets[(byte)(loop * 5) + 2] -= 8 * sineValue(bullets[(byte)(loop * 5) + 3]) / 1000;
                  }
                  break;

                case 11:
                  bullets[(byte)(loop * 5) + 3] = 18;
                  break;

                case 12:
                  if (player_shooting) {
                    bullets[(byte)(loop * 5) + 3] = 21;
                  } else {
                    bullets[(byte)(loop * 5) + 3] = 15;
                  }
                  break;

                case 13:
                  if (player_shooting) {
                    bullets[(byte)(loop * 5) + 3] = 0;
                  } else {
                    bullets[(byte)(loop * 5) + 3] = 12;
                  }
                  break;

                case 14:
                  if (player_shooting) {
                    bullets[(byte)(loop * 5) + 3] = 3;
                  } else {
                    bullets[(byte)(loop * 5) + 3] = 9;
                  }
                  break;

                default:
                  if (player_shooting) {
                    bullets[(byte)(loop * 5) + 3] = 12;
                  } else {
                    bullets[(byte)(loop * 5) + 3] = 0;
                  }
                  break;
              }

              if (player_on_mecha) {
                // Mecha shots carry 17 while player_do_die is set, otherwise 22. Other shots carry
                // 0.
                bullets[(byte)(loop * 5) + 4] = (player_do_die) ? (byte)17 : 22;
              } else {
                bullets[(byte)(loop * 5) + 4] = 0;
              }

              // Spread the N-way bullets around the firing direction
              if (player_bullet_type == 3) {
                // The offset fans the five shots around the aimed direction d. bullets_fired 5, 4,
                // 3, 2, 1 gives offsets 0, +1, -1, +2, -2, so the directions are d, d+1, d-1, d+2,
                // d-2. Adding 24 before % 24 keeps the result from going negative.
                bullets[(byte)(loop * 5) + 3] = (byte)((bullets[(byte)(loop * 5) + 3] + (6 - bullets_fired) / 2 * (1 - (bullets_fired % 2) * 2) + 24) % 24);

                bullets_fired--;
                if (bullets_fired == 0) {
                  break;
                }
              } else if (player_bullet_type == 5) {
                bullets_fired--;
                // The extra field holds 0 minus the shots still to place: -4, -3, -2, -1 and then
                // 0 for the last one.
                bullets[(byte)(loop * 5) + 4] = (byte) - bullets_fired;

                if (bullets_fired == 0) {
                  break;
                }
              } else {
                break; // only one bullet for the other types
              }
            }
          }
        }// End For Loop

        // If not all bullets could be fired, shorten the cooldown
        if (bullets_fired != 0 && player_bullet_type == 5) {
          // Shots left unplaced for lack of free slots are taken off the cooldown.
          enemy_bullets -= bullets_fired;
        }

        // If no slot was free for the shotgun bullet, give it back
        if (player_bullet_type == 4 && loop == 15 && bullets_fired == 0) {
          // A single type 4 shot breaks out early, so loop reaches 15 only when no slot was free.
          // The shotgun count is then handed back.
          shotgun_bullets--;
        }
      }
    }
  }
}
