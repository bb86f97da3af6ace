package main;

import javax.microedition.lcdui.Graphics;

/** The "+N" that rises over an actor for a second after a gain. */
final class Mover
{
   private static final int TICKS = 20;
   private int gain;
   private int ticks;

   void reset()
   {
      ticks = 0;
   }

   void showGain(Actor actor, int n)
   {
      gain = n;
      ticks = TICKS;
   }

   void draw(Actor actor)
   {
      if (ticks == 0) return;
      ticks--;
      int x = (actor.posX >> 8) - Camera.x;
      int y = (actor.posY >> 8) + actor.bounds[1] - Camera.y - (TICKS - ticks);
      Controls.g.setColor(0xffff00);
      Controls.g.drawString("+" + gain, x, y, Graphics.BOTTOM | Graphics.HCENTER);
   }
}
