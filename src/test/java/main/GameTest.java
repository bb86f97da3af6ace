/*
 * Plays the game headless in MicroEmulator. The phone is started once so the display holds the
 * Controls screen, and then its loop thread is stopped. Each test reloads the level, feeds keys
 * through Controls.key and calls GameState.tick itself. The helpers build taps, holds and waits
 * until the hero reaches a kind and state pair. The assertions check positions, states, actor
 * slots, Progress and the effects, all of which are static and shared.
 */
package main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs, played on the shipped level in MicroEmulator: keys in, GameState.tick run by the test. */
public class GameTest
{
   /**
    * These match the arrow and fire codes in Controls.KEYS; digit, star and hash keys are passed
    * as chars.
    */
   private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   private Actor hero;

   @BeforeClass
   public static void startPhone() throws Exception
   {
      // startApp loads the level, creates the screen and sets mode 7.
      org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "main.cMIDlet" });
      // Waits at most 200 × 50 ms, ten seconds, for mode 7.
      for (int i = 0; i < 200 && GameState.mode != 7; i++) Thread.sleep(50);
      // Nulling the loop makes run leave its while loop, so only the tests tick from here on; the
      // sleep covers the tick in progress.
      cMIDlet.instance.destroyApp(true);
      Thread.sleep(200);
   }

   @Before
   public void load()
   {
      // load does not reset paused or the key bits, so they are cleared here.
      GameState.load("/level.txt");
      GameState.paused = false;
      Controls.held = Controls.pressed = 0;
      hero = GameState.actors[0];
   }

   private void tick(int n)
   {
      for (int i = 0; i < n; i++) GameState.tick();
   }

   private void tap(int code)
   {
      // Down then up before the tick leaves the bit in pressed but not in held, so the tick sees
      // one new press and no held key.
      Controls.key(code, true);
      Controls.key(code, false);
      tick(1);
   }

   private void hold(int code, int ticks)
   {
      // GameState.tick clears pressed, so only the first of these ticks sees a new press; the rest
      // see the key held.
      Controls.key(code, true);
      tick(ticks);
      Controls.key(code, false);
   }

   /** Ticks, at most max times, until the hero is in kind / state. */
   private void until(int kind, int state, int max)
   {
      // Returns as soon as both kind and state match, and fails only if max ticks pass without
      // that.
      for (int i = 0; i < max && (hero.kind != kind || hero.state != state); i++) tick(1);
      assertMode(kind, state);
   }

   /** Holds a key until the hero is in kind / state, then lets it go. */
   private void holdUntil(int code, int kind, int state, int max)
   {
      Controls.key(code, true);
      until(kind, state, max);
      Controls.key(code, false);
   }

   private void place(int x, int y)
   {
      // Positions are pixels shifted left 8; the tick settles the hero at the new spot.
      hero.posX = x << 8;
      hero.posY = y << 8;
      tick(1);
   }

   private void assertMode(int kind, int state)
   {
      // Comparing "kind/state" strings shows both values in a failure.
      assertEquals(kind + "/" + state, hero.kind + "/" + hero.state);
   }

   @Test
   public void startDrawsTheMapTheHeroAndTheMarkerAndFollowsTheHero() throws Exception
   {
      assertTrue(Display.getDisplay(cMIDlet.instance).getCurrent() instanceof Controls);
      assertTrue(hero instanceof Hero);
      tick(1);
      // The level starts the hero at x 72.
      assertEquals(72, hero.posX >> 8);
      // The marker in slot 3 is expected at the top of the hero's box, posY plus bounds[1].
      assertEquals(hero.posY + (hero.bounds[1] << 8), GameState.actors[3].posY);
      Image screen = Image.createImage(Camera.w, Camera.h);
      ((Controls) Display.getDisplay(cMIDlet.instance).getCurrent()).paint(screen.getGraphics());
      int[] pixel = new int[1];
      // Reads the painted pixel 10 above the hero's feet, in screen coordinates.
      screen.getRGB(pixel, 0, 1, (hero.posX >> 8) - Camera.x, (hero.posY >> 8) - Camera.y - 10, 1, 1);
      assertEquals(0x2255cc, pixel[0] & 0xffffff);
      int scroll = Camera.x;
      hold(RIGHT, 15);
      assertTrue(Camera.x > scroll);
   }

   @Test
   public void standingStillIdlesAfterFiveSeconds()
   {
      // 99 ticks of 50 ms is 4.95 s, so the hero is still plain idle; the 100th tick reaches 5 s
      // and state 26.
      tick(99);
      assertMode(0, 0);
      tick(1);
      assertMode(0, 26);
      until(0, 0, 25);
   }

   @Test
   public void holdingADirectionTurnsWalksAndRuns() throws Exception
   {
      Controls.key(RIGHT, true);
      tick(2);
      assertMode(0, 0);
      // The third held tick starts the walk, and the dust slot 7 takes kind 8.
      tick(1);
      assertMode(0, 1);
      assertEquals(8, GameState.actors[7].kind);
      until(3, 4, 30);
      Controls.key(RIGHT, false);
      tick(1);
      assertMode(3, 5);
      until(0, 0, 10);
      Thread.sleep(350);
      hold(LEFT, 3);
      assertTrue(hero.status[0]);
      assertMode(0, 1);
      tick(1);
      assertMode(0, 0);
   }

   @Test
   public void twoTapsDash()
   {
      // Two taps one tick apart dash, with dust state 1; ten ticks later x has gone from 72 past
      // 100.
      tap(RIGHT);
      tap(RIGHT);
      assertMode(3, 0);
      assertEquals(1, GameState.actors[7].state);
      tick(10);
      assertTrue(hero.posX >> 8 > 100);
   }

   @Test
   public void jumpsRiseAndLandWithDust()
   {
      tap(UP);
      assertMode(0, 2);
      int top = hero.posY;
      // At most 40 ticks; the smallest posY is the peak, since y grows downward.
      for (int i = 0; i < 40 && hero.state != 0; i++)
      {
         tick(1);
         top = Math.min(top, hero.posY);
      }
      assertMode(0, 0);
      assertEquals(175, hero.posY >> 8);
      // The peak must be more than 32 pixels above ground row 175.
      assertTrue(175 - (top >> 8) > 32);
      assertEquals(2, GameState.actors[7].state);
      // '1' is jumpLeft, so the hero faces left and passes x 72 within three ticks.
      tap('1');
      assertTrue(hero.status[0]);
      tick(3);
      assertTrue(hero.posX >> 8 < 72);
   }

   @Test
   public void aJumpInTheAirTurnsAndNextToAWallJumpsAgain()
   {
      tap(UP);
      tick(4);
      tap(UP);
      assertMode(0, 25);
      until(0, 3, 10);
      assertTrue(hero.status[0]);
      until(0, 0, 40);
      // The test expects a wall beside x 22, where the second jump gives state 6.
      place(22, 175);
      tap(UP);
      tick(4);
      tap(UP);
      assertMode(0, 6);
      assertEquals(0, GameState.actors[7].state);
   }

   @Test
   public void walkingOffAnEdgeFalls()
   {
      // Holding right from this spot is expected to reach the falling state 4 and land on row 175.
      place(488, 143);
      holdUntil(RIGHT, 0, 4, 20);
      until(0, 0, 20);
      assertEquals(175, hero.posY >> 8);
   }

   @Test
   public void downCrouchesAndALowCeilingKeepsTheHeroDown()
   {
      // Two ticks of down are not yet a crouch; three give state 20 with a lower box top.
      hold(DOWN, 2);
      assertMode(0, 0);
      hold(DOWN, 3);
      assertMode(0, 20);
      assertTrue(hero.bounds[1] > -20);
      until(0, 0, 15);
      // At x 296 the test expects a ceiling that holds the crouch for 30 ticks.
      place(296, 175);
      hold(DOWN, 3);
      tick(30);
      assertMode(0, 20);
   }

   @Test
   public void twoTapsOfDownDropThroughAPlatform()
   {
      // Row 143 here is expected to be platform code 4; Actor.blocker lets a platform pass while
      // holdTimer runs.
      place(168, 143);
      assertEquals(4, hero.groundType);
      tap(DOWN);
      tick(1);
      tap(DOWN);
      assertMode(0, 4);
      until(0, 0, 30);
      assertEquals(175, hero.posY >> 8);
   }

   @Test
   public void walkingIntoTheLedgeWallClimbsIt()
   {
      // Walking right here is expected to go through states 19, 27, 8 and 0, ending on the ledge
      // top at row 143.
      place(400, 175);
      holdUntil(RIGHT, 0, 19, 30);
      until(0, 27, 10);
      until(0, 8, 10);
      until(0, 0, 10);
      assertEquals(143, hero.posY >> 8);
   }

   /** Taps attack during each swing from the hero's kind 1 state until it reaches last. */
   private void chain(int last)
   {
      // Taps fire in each swing and waits for the next state, so chain(6) from state 0 walks
      // through states 0 to 6.
      for (int state = hero.state; state < last; state++)
      {
         assertMode(1, state);
         tap(FIRE);
         until(1, state + 1, 10);
      }
   }

   private void powerMove()
   {
      // '7' is the power key.
      tap('7');
      assertMode(3, 2);
      until(0, 0, 20);
   }

   /** Jumps, attacks in the air and chains the air combo to state 12. */
   private void airCombo()
   {
      // Three ticks into the jump, fire starts the air combo at 1/9.
      tap(UP);
      tick(3);
      tap(FIRE);
      assertMode(1, 9);
      chain(12);
   }

   @Test
   public void attacksChainTheGroundComboWithItsOverlays()
   {
      tap(RIGHT);
      // The second press, left pending in pressed, comes in with the fire tap, which starts combo
      // 1/0 with the slash in slot 5 and the weapon in slot 2.
      Controls.key(RIGHT, true);
      Controls.key(RIGHT, false);
      tap(FIRE);
      assertMode(1, 0);
      assertTrue(GameState.actors[5].status[3]);
      assertTrue(GameState.actors[2].status[3]);
      assertEquals(hero.posX, GameState.actors[5].posX);
      chain(6);
      tap(FIRE);
      until(1, 8, 10);
      until(0, 0, 20);
      // After the power move, the combo ends in 1/7 instead of 1/8, and bonusReady is spent.
      powerMove();
      tap(FIRE);
      chain(6);
      tap(FIRE);
      until(1, 7, 10);
      assertFalse(Controls.prompt.bonusReady);
      tick(3);
      assertMode(1, 7);
      until(0, 0, 20);
   }

   @Test
   public void anAirComboEndsInTheFinisherWithTwoPrompts()
   {
      airCombo();
      until(1, 13, 10);
      until(0, 0, 40);
      powerMove();
      airCombo();
      // With the finisher ready, state 15 opens a prompt, and while pauseTicks counts down the
      // hero's y stays fixed.
      until(1, 15, 20);
      assertTrue(Controls.pauseTicks > 0);
      int y = hero.posY;
      tick(3);
      assertEquals(y, hero.posY);
      tap(UP);
      assertEquals(1, Controls.prompt.result);
      until(1, 17, 30);
      assertTrue(Controls.pauseTicks > 0);
      // Fire answers the second prompt; the blast in slot 4, of kind 29, is left showing.
      tap(FIRE);
      until(1, 19, 20);
      until(0, 0, 20);
      assertTrue(GameState.actors[4].status[3]);
      assertEquals(29, GameState.actors[4].kind);
   }

   @Test
   public void aMissedPromptEndsTheFinisher()
   {
      powerMove();
      airCombo();
      until(1, 15, 20);
      // Nine ticks with no key run pauseTicks down, so Prompt.update records result 2.
      tick(9);
      assertEquals(2, Controls.prompt.result);
      until(0, 8, 10);
      assertFalse(GameState.actors[4].status[3]);
   }

   @Test
   public void thePowerMoveNeedsFiftyEnergyAndBringsTheCompanion()
   {
      assertFalse(GameState.actors[1].status[3]);
      powerMove();
      assertTrue(GameState.actors[1].status[3]);
      assertTrue(Controls.prompt.finisherReady);
      // Spending 10 energy after one power move leaves too little for another, so the tap keeps
      // the hero idle.
      Progress.useEnergy(10);
      tap('7');
      assertMode(0, 0);
   }

   @Test
   public void skillOneShakesTheScreenOncePerItem()
   {
      // '9' is skill1; the third tap, with no item left, leaves the hero idle.
      tap('9');
      assertMode(7, 0);
      tick(6);
      assertTrue(Controls.effects.shakeTicks > 0);
      until(0, 0, 20);
      powerMove();
      tap('9');
      assertMode(7, 1);
      until(0, 0, 30);
      tap('9');
      assertMode(0, 0);
   }

   @Test
   public void skillTwoWaitsOrWithTheCompanionFiresTheBarrage()
   {
      // '*' is skill2; without the companion it waits in 7/3 for about 60 ticks.
      tap('*');
      assertMode(7, 2);
      until(7, 3, 10);
      tick(59);
      assertMode(7, 3);
      until(0, 0, 2);
      powerMove();
      tap('*');
      until(7, 4, 10);
      tick(1);
      // The barrage fills particles, and Effects.busy stays true until they all leave the screen.
      assertTrue(Controls.effects.busy);
      until(0, 0, 200);
      assertFalse(Controls.effects.busy);
   }

   @Test
   public void healAndExtraLifeUseTheirItemsOnce()
   {
      // '0' heals to the cap of 10 and '#' adds a life, making 4; the second '#' finds no item.
      tap('0');
      assertEquals(10, Progress.getHealth(0));
      tap('#');
      assertEquals(4, Progress.getLives(0));
      tap('#');
      assertEquals(4, Progress.getLives(0));
      assertFalse(Progress.useItem(0, 25));
   }

   @Test
   public void aKnockedBackHeroLandsAndGetsUp()
   {
      ((Hero) hero).loadState(new short[] { 0, 12, 8, 0, 0, 0, 0, 72, 150, 0, 0 }, 0, 0);
      tick(2);
      // The loaded state 12 is expected to carry the hero left of x 72 and then land in 13 with a
      // shake.
      assertMode(0, 12);
      assertTrue(hero.posX >> 8 < 72);
      until(0, 13, 30);
      assertTrue(Controls.effects.shakeTicks > 0);
      until(0, 16, 30);
      until(0, 0, 10);
   }

   @Test
   public void aDyingHeroWithNoLivesAsksToContinue()
   {
      // Lives 0, health 6, energy 60, outfit 0, weapon on, not the final stage, and no items.
      Progress.load(new short[] { 0, 6, 60, 0, 1, 0, 0 }, 0);
      ((Hero) hero).loadState(new short[] { 0, 10, 8, 0, 0, 0, 0, 72, 175, 0, 0 }, 0, 0);
      until(0, 15, 40);
      tick(20);
      assertTrue(GameState.paused);
      assertMode(0, 15);
      // Fire answers the continue prompt: restoreLives runs and play resumes.
      Controls.key(FIRE, true);
      assertFalse(GameState.paused);
      until(0, 16, 5);
      until(0, 0, 10);
   }

   @Test
   public void pausingFreezesPlayWhileTimersRun()
   {
      Controls.key(RIGHT, true);
      tick(5);
      // pauseApp sets paused, so Actor.advance returns false and posX stays put.
      cMIDlet.instance.pauseApp();
      int x = hero.posX;
      tick(100);
      assertEquals(x, hero.posX);
      // 100 ticks of 50 ms make 5000, which the timer is expected to reach while paused.
      assertTrue(hero.checkTimer(5000));
      // The screen already exists, so startApp only unpauses and shows it again, without
      // reloading.
      cMIDlet.instance.startApp();
      tick(1);
      assertTrue(hero.posX > x);
   }
}
