package main;

import a.TileMap;

/**
 * A thing on the map: the hero (Hero) and the plain actors of slots 1 to 7 (companion, weapon
 * overlay, marker, finisher blast, slash overlay, outfit overlay, dust). Positions and velocities
 * are pixels << 8; posY is the row of the feet, and bounds are pixels around that point.
 */
class Actor
{
   private static boolean loadSkipped;
   private static boolean frameSkipped;

   Mover mover;
   Sprite sprite;
   int owner;
   int kind;
   int state;
   final boolean[] status = new boolean[4];
   int speed;
   int signedSpeed;
   int rangeMin;
   int rangeMax;
   final int[] links = new int[2];
   int posX;
   int posY;
   int delay;
   /** The last value (d1) of a loaded record; delay holds the one before it (d0). */
   int extra;
   final int[] bounds = new int[4];
   int baseTop;
   int linkIndex;
   int frame;
   int frameTick;
   boolean frozen;
   int cooldown;
   int velX;
   int velY;
   int accelX;
   int accelY;
   boolean steering;
   int holdTimer;
   int movePresses;
   int downPresses;
   boolean comboQueued;
   boolean launched;
   int groundType = 1;
   int leftTile;
   int rightTile;
   private int timer;

   static boolean isLoadSkipped()
   {
      return loadSkipped;
   }

   static boolean isFrameSkipped()
   {
      return frameSkipped;
   }

   /** Takes bounds, velocities and accelerations from the sprite's row, mirrored when facing left. */
   void setState(int s, boolean reset)
   {
      this.state = s;
      if (reset) this.frameTick = 0;
      this.frame = this.sprite.frameAt(s, this.frameTick);
      if (this.frame == -1) return;
      short[] row = this.sprite.rows[s];
      int sign = status[0] ? -1 : 1;
      this.bounds[0] = status[0] ? -row[3] : row[1];
      this.bounds[1] = row[2];
      this.bounds[2] = status[0] ? -row[1] : row[3];
      this.bounds[3] = row[4];
      this.velX = sign * row[5];
      this.velY = row[6];
      this.accelX = sign * row[7];
      this.accelY = row[8];
   }

   void changeMode(int kind, int s)
   {
      this.kind = kind;
      this.sprite = GameState.sprites[kind];
      this.setState(s, true);
   }

   void setFacingLeft(boolean b)
   {
      this.status[0] = b;
      this.signedSpeed = b ? -speed : speed;
   }

   void animate(boolean loop)
   {
      this.frameTick++;
      if (loop && isAnimDone()) this.frameTick = 0;
      this.frame = this.sprite.frameAt(state, frameTick);
   }

   /** frameAt holds the last frame, so the tick has passed it once it is ahead of the frame. */
   boolean isAnimDone()
   {
      return this.sprite.frameAt(state, frameTick) < frameTick;
   }

   boolean atFrame(int n)
   {
      return frame == n;
   }

   boolean pastFrame(int n)
   {
      return frame > n;
   }

   /** 0 resets the timer; else answers whether ms have passed since. */
   boolean checkTimer(int ms)
   {
      if (ms == 0) this.timer = 0;
      return this.timer >= ms;
   }

   void updateTimers()
   {
      this.timer += 50;
   }

   long now()
   {
      return System.currentTimeMillis();
   }

   boolean canMove(int d, boolean sideways)
   {
      return blocker(sideways ? d : 0, sideways ? 0 : d) == 1;
   }

   boolean hitsWall(boolean left)
   {
      return !canMove(left ? -1 : 1, true);
   }

   boolean step(int dy, boolean move)
   {
      if (!canMove(dy, false)) return true;
      if (move) this.posY += dy << 8;
      return false;
   }

   void applyPhysics(boolean collide)
   {
      int d = ((posX + velX) >> 8) - (posX >> 8);
      int room = collide ? room(d, true) : d;
      if (room != d)
      {
         this.posX = ((posX >> 8) + room) << 8;
         this.velX = 0;
      }
      else
      {
         this.posX += velX;
      }
      d = ((posY + velY) >> 8) - (posY >> 8);
      room = collide ? room(d, false) : d;
      if (room != d)
      {
         this.posY = ((posY >> 8) + room) << 8;
         this.velY = 0;
      }
      else
      {
         this.posY += velY;
      }
      this.refresh(true);
   }

   void refresh(boolean sides)
   {
      this.groundType = blocker(0, 1);
      if (!sides) return;
      int feet = cell((posY >> 8) + bounds[3], TileMap.tileHeight());
      this.leftTile = TileMap.tileAt(cell((posX >> 8) + bounds[0] - 1, TileMap.tileWidth()), feet);
      this.rightTile = TileMap.tileAt(cell((posX >> 8) + bounds[2] + 1, TileMap.tileWidth()), feet);
   }

   boolean isOnGround()
   {
      return groundType != 1 && velY >= 0;
   }

   boolean touchesGround()
   {
      return groundType != 1;
   }

   int[] getBounds(boolean world)
   {
      if (!world) return bounds;
      int x = posX >> 8;
      int y = posY >> 8;
      return new int[] { x + bounds[0], y + bounds[1], x + bounds[2], y + bounds[3] };
   }

   void playEffectAt(int owner, int slot, int kind, int state, boolean left, int dx, int dy)
   {
      Actor effect = GameState.actors[slot];
      effect.owner = owner;
      effect.setFacingLeft(left);
      effect.changeMode(kind, state);
      effect.status[2] = true;
      effect.status[3] = true;
      effect.posX = posX + (dx << 8);
      effect.posY = posY + (dy << 8);
   }

   void playEffect(int owner, int slot, int kind, int state)
   {
      this.playEffectAt(owner, slot, kind, state, status[0], 0, 0);
   }

   /** As playEffect, but the effect stays after its animation. */
   void spawnEffect(int owner, int slot, int kind, int state)
   {
      this.playEffect(owner, slot, kind, state);
      GameState.actors[slot].status[2] = false;
   }

   boolean runStates()
   {
      return false;
   }

   boolean advance()
   {
      if (!status[3] || frame == -1) return false;
      if (GameState.paused || Controls.effects.busy || Controls.pauseTicks >= 0) return false;
      this.animate(!status[2]);
      if (status[2] && isAnimDone())
      {
         this.status[3] = false;
         return false;
      }
      return true;
   }

   void update(int scrollX, int scrollY)
   {
      if (status[3] && Camera.isVisible(this))
      {
         this.sprite.draw((posX >> 8) - scrollX, (posY >> 8) - scrollY, status[0], status[1], frame);
      }
   }

   /** How many of d pixels the box can move, one pixel at a time, before a tile blocks it. */
   private int room(int d, boolean sideways)
   {
      int s = d < 0 ? -1 : 1;
      for (int i = s; i - s != d; i += s)
      {
         if (!canMove(i, sideways)) return i - s;
      }
      return d;
   }

   /**
    * The code of a tile that the box, moved dx and dy pixels, overlaps and that blocks it, or 1.
    * Platforms block only a move down that takes the feet onto their top, and not while holdTimer
    * runs (the hero dropping through).
    */
   private int blocker(int dx, int dy)
   {
      int tw = TileMap.tileWidth();
      int th = TileMap.tileHeight();
      int x = (posX >> 8) + dx;
      int y = (posY >> 8) + dy;
      int feet = (posY >> 8) + bounds[3];
      for (int row = cell(y + bounds[1], th); row <= cell(y + bounds[3], th); row++)
      {
         for (int col = cell(x + bounds[0], tw); col <= cell(x + bounds[2], tw); col++)
         {
            int tile = TileMap.tileAt(col, row);
            if (tile == 4 || tile == 7 || tile == 8)
            {
               if (dy > 0 && holdTimer == 0 && feet < row * th && row * th <= feet + dy) return tile;
            }
            else if (tile != 1)
            {
               return tile;
            }
         }
      }
      return 1;
   }

   /** The cell of a pixel; every pixel left of or above the map falls in cell -1, outside it. */
   private static int cell(int pixel, int size)
   {
      return pixel < 0 ? -1 : pixel / size;
   }
}
