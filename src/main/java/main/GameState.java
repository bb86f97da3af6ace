package main;

import a.TileMap;
import java.io.IOException;
import java.io.InputStream;

/** The level in play: its mode, sprites and actors, loaded from the data files and run a tick at a time. */
final class GameState
{
   /** 7: playing. */
   static int mode;
   static boolean paused;
   static boolean inputLocked;
   /** By kind. */
   static Sprite[] sprites;
   /** 0 hero, 1 companion, 2 weapon overlay, 3 marker, 4 finisher blast, 5 slash overlay, 6 outfit overlay, 7 dust. */
   static Actor[] actors;

   /** Reads /sprites.txt and the level into the sprites, TileMap, Progress and the actors. */
   static void load(String level)
   {
      short[] data = read("/sprites.txt");
      int kinds = 0;
      for (int i = 0; i < data.length; i += 11)
      {
         kinds = Math.max(kinds, data[i] + 1);
      }
      sprites = new Sprite[kinds];
      for (int k = 0; k < kinds; k++)
      {
         sprites[k] = new Sprite(k);
      }
      // kind state len left top right bottom vx vy ax ay
      for (int i = 0; i < data.length; i += 11)
      {
         short[] row = new short[9];
         System.arraycopy(data, i + 2, row, 0, 9);
         sprites[data[i]].rows[data[i + 1]] = row;
      }

      data = read(level);
      int idx = Progress.load(data, TileMap.load(data, 0));
      actors = new Actor[8];
      for (int slot = 1; slot < actors.length; slot++, idx += 2)
      {
         actors[slot] = new Actor();
         actors[slot].changeMode(data[idx], 0);
         actors[slot].status[3] = data[idx + 1] != 0;
      }
      Hero hero = new Hero();
      hero.loadState(data, idx, 0);
      actors[0] = hero;
      Controls.effects = new Effects();
      Controls.prompt = new Prompt();
      Controls.pauseTicks = -1;
   }

   static void tick()
   {
      for (int i = 0; i < actors.length; i++)
      {
         Actor actor = actors[i];
         actor.runStates();
         if (actor.advance()) actor.applyPhysics(!actor.status[2]);
      }
      Controls.effects.update();
      Controls.prompt.update();
      if (Controls.pauseTicks >= 0) Controls.pauseTicks--;
      Camera.update();
      Controls.pressed = 0;
   }

   /** The whitespace separated integers of a resource; '#' starts a comment to the end of the line. */
   private static short[] read(String name)
   {
      short[] data = new short[256];
      int n = 0;
      try
      {
         InputStream in = GameState.class.getResourceAsStream(name);
         int c = 0;
         int value = 0;
         int sign = 1;
         boolean number = false;
         boolean comment = false;
         while (c != -1)
         {
            c = in.read();
            if (comment)
            {
               comment = c != '\n';
            }
            else if (c >= '0' && c <= '9')
            {
               value = value * 10 + c - '0';
               number = true;
            }
            else
            {
               if (number)
               {
                  if (n == data.length) data = grow(data, n * 2);
                  data[n++] = (short) (sign * value);
                  value = 0;
                  number = false;
               }
               comment = c == '#';
               sign = c == '-' ? -1 : 1;
            }
         }
         in.close();
      }
      catch (IOException e)
      {
         throw new RuntimeException(name + ": " + e);
      }
      return grow(data, n);
   }

   private static short[] grow(short[] data, int size)
   {
      short[] copy = new short[size];
      System.arraycopy(data, 0, copy, 0, Math.min(size, data.length));
      return copy;
   }
}
