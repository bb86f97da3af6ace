package main;

/** Lives, health, energy, items and unlocks, read from the level, for each player index. */
final class Progress
{
   private static final int HEALTH_CAP = 10;

   static int outfit;
   /** Set by an attack key-down; Hero clears it at every combo step. */
   static boolean comboInput;
   private static int levelLives;
   private static int energy;
   private static boolean weapon;
   private static boolean finalStage;
   private static final int[] lives = new int[1];
   private static final int[] health = new int[1];
   private static final int[][] items = new int[1][32];

   /** Reads `lives health energy outfit weapon final`, n and n pairs `itemId count`. */
   static int load(short[] data, int idx)
   {
      levelLives = lives[0] = data[idx++];
      health[0] = data[idx++];
      energy = data[idx++];
      outfit = data[idx++];
      weapon = data[idx++] != 0;
      finalStage = data[idx++] != 0;
      items[0] = new int[32];
      for (int n = data[idx++]; n > 0; n--, idx += 2)
      {
         items[0][data[idx]] = data[idx + 1];
      }
      comboInput = false;
      return idx;
   }

   /** A continue: the level's lives back, at least one. */
   static void restoreLives()
   {
      lives[0] = Math.max(1, levelLives);
   }

   static int getLives(int p)
   {
      return lives[p];
   }

   static int getHealth(int p)
   {
      return health[p];
   }

   /** Takes one item: 24 gives a life, 25 health up to the cap. False when there is none. */
   static boolean useItem(int p, int id)
   {
      if (!hasItem(p, id)) return false;
      removeItem(p, id);
      if (id == 24) lives[p]++;
      if (id == 25) health[p] = HEALTH_CAP;
      return true;
   }

   static boolean hasItem(int p, int id)
   {
      return items[p][id] > 0;
   }

   static void removeItem(int p, int id)
   {
      items[p][id]--;
   }

   static boolean hasEnergy(int n)
   {
      return energy >= n;
   }

   static void useEnergy(int n)
   {
      energy -= n;
   }

   static boolean hasWeapon()
   {
      return weapon;
   }

   static boolean isFinalStage()
   {
      return finalStage;
   }

   /** Readies the ground combo's bonus and the air combo's finisher. */
   static void unlock(boolean on)
   {
      Controls.prompt.bonusReady = on;
      Controls.prompt.finisherReady = on;
   }
}
