package a;

/**
 * The level's grid of tiles, filled by GameState.load. Codes: 0 solid, 1 air, 3 ledge block
 * (solid), 4, 7 and 8 platforms. Outside the map every tile is solid.
 */
public final class TileMap
{
   public static int rows;
   private static int cols;
   private static int tileW;
   private static int tileH;
   private static byte[] tiles;

   /** Reads `tileW tileH cols rows` and the grid from data[idx]; answers the index after them. */
   public static int load(short[] data, int idx)
   {
      tileW = data[idx++];
      tileH = data[idx++];
      cols = data[idx++];
      rows = data[idx++];
      tiles = new byte[cols * rows];
      for (int i = 0; i < tiles.length; i++)
      {
         tiles[i] = (byte) data[idx++];
      }
      return idx;
   }

   public static int width()
   {
      return cols * tileW;
   }

   public static int tileWidth()
   {
      return tileW;
   }

   public static int tileHeight()
   {
      return tileH;
   }

   public static int tileAt(int col, int row)
   {
      if (col < 0 || row < 0 || col >= cols || row >= rows) return 0;
      return tiles[row * cols + col];
   }
}
