package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: loads the level and runs the game a tick every 50 ms. */
public class cMIDlet extends MIDlet implements Runnable
{
   static cMIDlet instance;
   private Controls screen;
   /** The game loop; null once the MIDlet is destroyed. */
   private Thread loop;

   public cMIDlet()
   {
      instance = this;
   }

   protected void startApp()
   {
      if (screen == null)
      {
         GameState.load("/level.txt");
         screen = new Controls();
         GameState.mode = 7;
         loop = new Thread(this);
         loop.start();
      }
      GameState.paused = false;
      Display.getDisplay(this).setCurrent(screen);
   }

   protected void pauseApp()
   {
      GameState.paused = true;
   }

   protected void destroyApp(boolean unconditional)
   {
      loop = null;
   }

   public void run()
   {
      while (loop == Thread.currentThread())
      {
         GameState.tick();
         screen.repaint();
         screen.serviceRepaints();
         try
         {
            Thread.sleep(50);
         }
         catch (InterruptedException e)
         {
            return;
         }
      }
   }

   /** The backlight: a short flash when on, off otherwise. */
   void flash(boolean on)
   {
      Display.getDisplay(this).flashBacklight(on ? 200 : 0);
   }
}
