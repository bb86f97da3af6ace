package main;

import a.Rng;
import a.TileMap;

/** The view on the map: scroll x, y and the screen's size w, h, in pixels. */
final class Camera
{
   static int x;
   static int y;
   static int w;
   static int h;

   static boolean isVisible(Actor actor)
   {
      int[] box = actor.getBounds(true);
      return box[2] >= x && box[0] < x + w && box[3] >= y && box[1] < y + h;
   }

   /** Centres on the focus or the hero, inside the map, plus the shake. */
   static void update()
   {
      Effects effects = Controls.effects;
      Actor hero = GameState.actors[0];
      int cx = effects.focusX < 0 ? hero.posX >> 8 : effects.focusX;
      int cy = effects.focusX < 0 ? (hero.posY >> 8) + hero.bounds[1] / 2 : effects.focusY;
      x = Math.max(0, Math.min(cx - w / 2, TileMap.width() - w));
      y = Math.max(0, Math.min(cy - h / 2, TileMap.rows * TileMap.tileHeight() - h));
      if (effects.shakeTicks > 0)
      {
         effects.shakeTicks--;
         x += Rng.nextInt(2 * effects.shakeAmount + 1) - effects.shakeAmount;
         y += Rng.nextInt(2 * effects.shakeAmount + 1) - effects.shakeAmount;
      }
   }
}
