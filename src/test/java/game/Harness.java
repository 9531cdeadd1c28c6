package game;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import unnamed.Resources;

/*
 * Starts the MIDlet HG once per test JVM in MicroEmulator's headless host (in-memory record store,
 * the MIDlet's classes from this classpath so the tests see its static state), and plays it the way a
 * player does: key presses through HG.setKey, then waits for the game loop to act on them.
 */
public final class Harness {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   private static boolean started;

   public static synchronized void start() {
      if (!started) {
         System.setProperty("java.awt.headless", "true");
         Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/HG.jad", "game.HG"});
         started = true;
      }
   }

   // Waits until the condition holds, for at most ms milliseconds; answers whether it held.
   public static boolean waitFor(BooleanSupplier condition, long ms) {
      long end = System.currentTimeMillis() + ms;
      while (System.currentTimeMillis() < end) {
         try {
            if (condition.getAsBoolean()) {
               return true;
            }
         } catch (RuntimeException stillChanging) {
            // The game thread may be swapping screens; look again.
         }
         sleep(20);
      }
      return condition.getAsBoolean();
   }

   public static void press(int keyCode) {
      HG.setKey(keyCode, true);
      sleep(120);
      HG.setKey(keyCode, false);
      sleep(120);
   }

   // Runs r on the thread of the game loop, between two ticks, and waits until it has run.
   public static void onGameThread(final Runnable r) {
      final CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(HG.instance).callSerially(() -> {
         try {
            r.run();
         } finally {
            done.countDown();
         }
      });
      try {
         done.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   // One short press (down and up before the next tick, so a held-key repeat never fires), then
   // three ticks for the game to act on it.
   public static void tap(final int keyCode) {
      onGameThread(() -> {
         HG.setKey(keyCode, true);
         HG.setKey(keyCode, false);
      });
      final int t = HG.elapsedTime;
      waitFor(() -> HG.elapsedTime - t >= 90, 2000);
   }

   public static int screenId() {
      Resources top = HG.hasScreen() ? HG.currentScreen() : null;
      return top == null ? -1 : top.screenId;
   }

   // Waits until screen id is on top of HG's screen stack.
   public static boolean waitForScreen(final int id) {
      return waitFor(new BooleanSupplier() {
         public boolean getAsBoolean() {
            return screenId() == id;
         }
      }, 10000);
   }

   public static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }
}
