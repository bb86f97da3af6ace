/*
 * Holds one shared java.util.Random for the game's random numbers.
 */
package a;

import java.util.Random;

public final class Rng
{
   private static final Random random = new Random();

   /** 0 to n - 1. */
   public static int nextInt(int n)
   {
      return random.nextInt(n);
   }
}
