package main;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The rows of one sprite kind, one per state, and its placeholder image /<kind>.png. */
final class Sprite
{
   /** By state: len, left, top, right, bottom, vx, vy, ax, ay; null for a state with no row. */
   final short[][] rows = new short[34][];
   private final int kind;
   private Image image;

   Sprite(int kind)
   {
      this.kind = kind;
   }

   int frameAt(int state, int tick)
   {
      if (rows[state] == null) return -1;
      return Math.min(tick, rows[state][0] - 1);
   }

   /** Draws the frame anchored bottom centre at (x, y) on Controls.g; nothing for frame -1. */
   void draw(int x, int y, boolean flipX, boolean flipY, int frame)
   {
      if (frame == -1) return;
      if (image == null)
      {
         try
         {
            image = Image.createImage("/" + kind + ".png");
         }
         catch (IOException e)
         {
            throw new RuntimeException("/" + kind + ".png: " + e);
         }
      }
      int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
      if (flipX && flipY) transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
      else if (flipX) transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
      else if (flipY) transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
      Controls.g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
            Graphics.BOTTOM | Graphics.HCENTER);
   }
}
