package main;

import javax.microedition.lcdui.Graphics;

/** Particles, the camera's shake and focus (Controls.effects). */
final class Effects
{
   private static final int[] COLOURS = { 0xffffff, 0xffee66, 0x66ddff };

   /** True while any particle lives. */
   boolean busy;
   /** By slot: type (0 free, 1 rising, 2 falling), x, y (1/8 screen pixels), colour variant. */
   final short[][] particles = new short[400][4];
   int shakeAmount;
   int shakeTicks;
   int focusX = -1;
   int focusY = -1;

   void shake(int amount, int ticks)
   {
      shakeAmount = amount;
      shakeTicks = ticks;
   }

   /** The map point the camera looks at; -1, -1: the hero. */
   void setFocus(int x, int y)
   {
      focusX = x;
      focusY = y;
   }

   /** Moves the particles along their lines; one that leaves the screen frees its slot. */
   void update()
   {
      busy = false;
      for (int i = 0; i < particles.length; i++)
      {
         short[] p = particles[i];
         if (p[0] == 0) continue;
         p[1] += 60;
         p[2] += p[0] == 1 ? -15 : 15;
         if (p[1] >= Camera.w << 3 || (p[0] == 1 ? p[2] < 0 : p[2] >= Camera.h << 3))
         {
            p[0] = 0;
         }
         else
         {
            busy = true;
         }
      }
   }

   void draw(Graphics g)
   {
      for (int i = 0; i < particles.length; i++)
      {
         short[] p = particles[i];
         if (p[0] == 0) continue;
         g.setColor(COLOURS[p[3]]);
         g.fillRect((p[1] >> 3) - 1, (p[2] >> 3) - 1, 3, 3);
      }
   }
}
