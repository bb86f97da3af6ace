package main;

import a.TileMap;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game screen and the keys. */
final class Controls extends Canvas
{
   /** Key codes by key: left, right, jump, down, attack, jumpLeft, jumpRight, power, skill1, skill2, heal, life. */
   private static final int[][] KEYS = { { -3, '4' }, { -4, '6' }, { -1, '2' }, { -2, '8' }, { -5, '5' },
         { '1' }, { '3' }, { '7' }, { '9' }, { '*' }, { '0' }, { '#' } };
   private static final int ATTACK = 1 << 4;

   static Effects effects;
   static Prompt prompt;
   /** Play is frozen while >= 0; counts down each tick. */
   static int pauseTicks = -1;
   /** The Graphics being painted on. */
   static Graphics g;
   /** Key state, a bit per key of KEYS: held, and pressed since the last tick. */
   static int held;
   static int pressed;
   private static boolean asking;

   Controls()
   {
      Camera.w = getWidth();
      Camera.h = getHeight();
   }

   protected void keyPressed(int code)
   {
      key(code, true);
   }

   protected void keyReleased(int code)
   {
      key(code, false);
   }

   /** A key going down or up, from the phone or a test. Fire answers the continue question. */
   static void key(int code, boolean down)
   {
      int bit = 0;
      for (int k = 0; k < KEYS.length; k++)
      {
         for (int i = 0; i < KEYS[k].length; i++)
         {
            if (KEYS[k][i] == code) bit = 1 << k;
         }
      }
      if (!down)
      {
         held &= ~bit;
      }
      else if (asking && bit == ATTACK)
      {
         asking = false;
         Progress.restoreLives();
         GameState.paused = false;
      }
      else
      {
         held |= bit;
         pressed |= bit;
         if (bit == ATTACK) Progress.comboInput = true;
      }
   }

   static boolean leftPressed(boolean take)
   {
      return check(0, take);
   }

   static boolean rightPressed(boolean take)
   {
      return check(1, take);
   }

   static boolean jumpPressed(boolean take)
   {
      return check(2, take);
   }

   static boolean downPressed(boolean take)
   {
      return check(3, take);
   }

   static boolean attackPressed(boolean take)
   {
      return check(4, take);
   }

   static boolean jumpLeftPressed(boolean take)
   {
      return check(5, take);
   }

   static boolean jumpRightPressed(boolean take)
   {
      return check(6, take);
   }

   static boolean powerPressed(boolean take)
   {
      return check(7, take);
   }

   static boolean skill1Pressed(boolean take)
   {
      return check(8, take);
   }

   static boolean skill2Pressed(boolean take)
   {
      return check(9, take);
   }

   static boolean healPressed(boolean take)
   {
      return check(10, take);
   }

   static boolean lifePressed(boolean take)
   {
      return check(11, take);
   }

   /** Asks "Continue?" with play paused. */
   static void promptContinue()
   {
      asking = true;
      GameState.paused = true;
   }

   protected void paint(Graphics graphics)
   {
      g = graphics;
      g.setColor(0x88ccff);
      g.fillRect(0, 0, getWidth(), getHeight());
      int tw = TileMap.tileWidth();
      int th = TileMap.tileHeight();
      for (int row = Camera.y / th; row <= (Camera.y + Camera.h) / th; row++)
      {
         for (int col = Camera.x / tw; col <= (Camera.x + Camera.w) / tw; col++)
         {
            int tile = TileMap.tileAt(col, row);
            if (tile == 1) continue;
            // solid ground, the ledge block, and platforms as thin bars
            g.setColor(tile == 0 ? 0x775533 : tile == 3 ? 0xcc8833 : 0x339944);
            g.fillRect(col * tw - Camera.x, row * th - Camera.y, tw, tile == 0 || tile == 3 ? th : 4);
         }
      }
      for (int i = 0; i < GameState.actors.length; i++)
      {
         GameState.actors[i].update(Camera.x, Camera.y);
      }
      effects.draw(g);
      prompt.draw(g);
      if (asking)
      {
         g.setColor(0xffffff);
         g.drawString("Continue?", getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
      }
   }

   /** take: answers and clears a new press; else whether the key is held or was pressed this tick. */
   private static boolean check(int key, boolean take)
   {
      int bit = 1 << key;
      if (!take) return ((held | pressed) & bit) != 0;
      boolean was = (pressed & bit) != 0;
      pressed &= ~bit;
      return was;
   }
}
