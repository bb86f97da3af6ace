package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The finisher's timed key prompts (Controls.prompt): play waits while one is open. */
final class Prompt
{
   private static final int[] ACTIONS = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT };
   private static final String[] NAMES = { "UP", "DOWN", "LEFT", "RIGHT", "FIRE" };

   boolean bonusReady;
   boolean finisherReady;
   /** 0 waiting, 1 done in time, 2 missed. */
   int result;
   /** The actor the open prompt shows over; null when none is open. */
   private Actor actor;
   private int key;

   /** key > 0: a Canvas game action; key < 0: a key code. Play waits ms / 50 ticks for it. */
   void start(Actor actor, int key, int ms, int owner)
   {
      this.actor = actor;
      this.key = key;
      result = 0;
      Controls.pauseTicks = ms / 50;
   }

   void update()
   {
      if (actor == null) return;
      if (pressed())
      {
         result = 1;
         Controls.pauseTicks = -1;
         actor = null;
      }
      else if (Controls.pauseTicks <= 0)
      {
         result = 2;
         actor = null;
      }
   }

   void draw(Graphics g)
   {
      if (actor == null) return;
      g.setColor(0xffff00);
      g.drawString(NAMES[which()], (actor.posX >> 8) - Camera.x,
            (actor.posY >> 8) + actor.bounds[1] - Camera.y - 8, Graphics.BOTTOM | Graphics.HCENTER);
   }

   /** The key as 0 up, 1 down, 2 left, 3 right or 4 fire; codes -1 to -4 are the phone's arrows. */
   private int which()
   {
      for (int i = 0; i < ACTIONS.length; i++)
      {
         if (key == ACTIONS[i] || key == -1 - i) return i;
      }
      return 4;
   }

   private boolean pressed()
   {
      switch (which())
      {
      case 0:
         return Controls.jumpPressed(true);
      case 1:
         return Controls.downPressed(true);
      case 2:
         return Controls.leftPressed(true);
      case 3:
         return Controls.rightPressed(true);
      default:
         return Controls.attackPressed(true);
      }
   }
}
