package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Building;
import unnamed.Dispatcher;
import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.Resources;
import unnamed.Stage;
import unnamed.TileMap;
import unnamed.Utils;

// Issue 7: the in-level menu, save and quit, pause and the codes typed while paused, played with keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
   @BeforeClass
   public static void boot() {
      Harness.start();
      assertTrue(Harness.waitForScreen(48));
      Harness.press(Harness.FIRE);
      assertTrue(Harness.waitForScreen(53));
      choose(20); // no sound
      assertTrue(Harness.waitForScreen(39));
   }

   // Runs r on the game's thread between two ticks and waits until it has run.
   private static void onGame(final Runnable r) {
      final boolean[] done = {false};
      Display.getDisplay(HG.instance).callSerially(() -> {
         r.run();
         done[0] = true;
      });
      assertTrue(Harness.waitFor(() -> done[0], 5000));
   }

   // Starts a level of the type as the menus do (command 2), from wherever the game is, and
   // closes its briefing.
   private static void level(final int type) {
      final TileMap[] made = {null};
      onGame(() -> {
         HG.setPaused(false);
         HG.handleCommand(2, type);
         made[0] = GameState.profile;
      });
      assertTrue(Harness.waitFor(() -> GameState.profile == made[0] && made[0].initialized
            && HG.getImageIndex() == 1 && !HG.hasScreen(), 20000));
      for (int i = 0; i < 5 && GameScreen.isDialogOpen(); i++) {
         Harness.press(Harness.FIRE);
      }
      assertFalse(GameScreen.isDialogOpen());
   }

   private static int find(int command) {
      Resources s = HG.currentScreen();
      for (int i = 0; i < s.itemCount; i++) {
         if (s.getItem(i)[0] == 201 && s.getItem(i)[4] == command) {
            return i;
         }
      }
      return -1;
   }

   // Moves the selection to the item sending the command and fires it.
   private static void choose(int command) {
      int i = find(command);
      assertTrue("item " + command, i >= 0);
      for (int k = 0; k < 10 && HG.currentScreen().selectedIndex != i; k++) {
         Harness.press(Harness.DOWN);
      }
      assertEquals(i, HG.currentScreen().selectedIndex);
      Harness.press(Harness.FIRE);
   }

   private static void openMenu() {
      Harness.press(Harness.SOFT_RIGHT);
      assertTrue(Harness.waitForScreen(51));
   }

   private static boolean clockRuns() {
      final int t = GameState.gameTime;
      return Harness.waitFor(() -> GameState.gameTime > t, 3000);
   }

   @Test
   public void a_inLevelMenuOffersResumeMapSettingsAndSaveToRecord2() {
      level(1);
      openMenu();
      assertEquals(4101, HG.currentScreen().getItem(0)[4]);
      assertTrue("campaign map in a campaign level", find(7) >= 0);
      assertTrue("the trial's save entry leads to page 50", find(20530) >= 0);
      Harness.press(Harness.SOFT_RIGHT);
      assertTrue(Harness.waitFor(() -> !HG.hasScreen(), 5000));
      // The shop stand-in answers unpaid; from here on the test plays a paid copy.
      Utils.soundOn = false;
      openMenu();
      choose(16438);
      assertTrue(Harness.waitForScreen(54));
      Harness.press(Harness.SOFT_RIGHT);
      assertTrue(Harness.waitForScreen(51));
      choose(20536);
      assertTrue(Harness.waitForScreen(56));
      final int day = GameState.day, time = GameState.gameTime;
      final String buildings = java.util.Arrays.deepToString(Building.countByType);
      assertFalse(Utils.hasOption(2));
      choose(5);
      assertTrue("save and quit returns to the menus", Harness.waitForScreen(39));
      assertTrue(Utils.hasOption(2));
      assertFalse(Utils.hasOption(3));
      // Play, Campaign, Continue: the same level, day, time and buildings.
      choose(16424);
      assertTrue(Harness.waitForScreen(40));
      choose(16428);
      assertTrue(Harness.waitForScreen(44));
      choose(13);
      assertTrue(Harness.waitFor(() -> HG.getImageIndex() == 1 && !HG.hasScreen() && GameState.profile != null
            && GameState.profile.initialized, 20000));
      assertEquals(1, GameState.profile.levelType);
      assertEquals(day, GameState.day);
      assertTrue(GameState.gameTime >= time);
      assertEquals(buildings, java.util.Arrays.deepToString(Building.countByType));
      // On the campaign map, the menu's save entry leads to page 57.
      openMenu();
      choose(7);
      assertTrue(Harness.waitFor(() -> HG.getImageIndex() == 2 && !HG.hasScreen(), 20000));
      openMenu();
      assertEquals(-1, find(7));
      choose(20537);
      assertTrue(Harness.waitForScreen(57));
   }

   // The bytes of a record as the store holds them (none: empty).
   private static String record(int n) {
      try {
         java.io.DataInputStream in = Utils.openReadStream(n);
         byte[] bytes = new byte[in.available()];
         in.readFully(bytes);
         return java.util.Arrays.toString(bytes);
      } catch (java.io.IOException e) {
         throw new AssertionError(e);
      }
   }

   @Test
   public void b_customMapKeepsNoMapEntryQuitWritesNothingSaveGoesToRecord3() {
      Utils.soundOn = false; // paid copy, as above
      level(-1);
      openMenu();
      assertEquals(-1, find(7));
      choose(20536);
      assertTrue(Harness.waitForScreen(56));
      final String[] before = {record(1), record(2), record(3)};
      choose(4);
      assertTrue(Harness.waitForScreen(39));
      assertEquals("quit without saving writes nothing", before[0] + before[1] + before[2], record(1) + record(2) + record(3));
      assertFalse(Utils.hasOption(3));
      level(-1);
      openMenu();
      choose(20536);
      assertTrue(Harness.waitForScreen(56));
      choose(5);
      assertTrue(Harness.waitForScreen(39));
      assertTrue(Utils.hasOption(3));
      assertEquals(before[0] + before[1], record(1) + record(2));
   }

   // Paints a frame as HG does (overlay: true) or the level alone, twice (the overlay panel is
   // built on the first frame), and answers its pixels.
   private static int[] frame(final boolean overlay) {
      final int w = Utils.screenWidth, h = Utils.screenHeight;
      final Image image = Image.createImage(w, h);
      onGame(() -> {
         Graphics g = image.getGraphics();
         for (int i = 0; i < 2; i++) {
            if (overlay) {
               HG.paint(g);
            } else {
               Stage.paint(g);
            }
         }
      });
      int[] rgb = new int[w * h];
      image.getRGB(rgb, 0, w, 0, 0, w, h);
      return rgb;
   }

   private static int brightness(int[] rgb, int x0, int x1, int y0, int y1) {
      int sum = 0;
      for (int y = y0; y < y1; y++) {
         for (int x = x0; x < x1; x++) {
            int p = rgb[y * Utils.screenWidth + x];
            sum += (p >> 16 & 255) + (p >> 8 & 255) + (p & 255);
         }
      }
      return sum;
   }

   @Test
   public void c_keyZeroAndTheHostPauseStopTheClockUnderTheOverlay() {
      level(1);
      assertTrue(clockRuns());
      Harness.press('0');
      assertTrue(HG.isPaused());
      final int time = GameState.gameTime, ticks = HG.elapsedTime;
      Harness.sleep(600);
      assertEquals(time, GameState.gameTime);
      assertEquals(ticks, HG.elapsedTime);
      // HG paints state 2 as the level darkened by tile 15 with the white texts 233, 234 on it.
      int w = Utils.screenWidth, h = Utils.screenHeight;
      int[] paused = frame(true), level = frame(false);
      assertTrue(brightness(paused, 0, 4, 0, h) < brightness(level, 0, 4, 0, h));
      int white = 0;
      for (int i = w * (h / 3); i < w * (2 * h / 3); i++) {
         white += (paused[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
      }
      assertTrue("overlay texts", white > 0);
      Harness.press('0');
      assertFalse(HG.isPaused());
      assertTrue(clockRuns());
      HG.instance.pauseApp(); // as GameCanvas.hideNotify does
      assertTrue(HG.isPaused());
      final int time2 = GameState.gameTime;
      Harness.sleep(300);
      assertEquals(time2, GameState.gameTime);
      Harness.press(Harness.SOFT_RIGHT);
      assertFalse(HG.isPaused());
      assertTrue(clockRuns());
      assertFalse("resuming opens no menu", HG.hasScreen());
   }

   // Types a number one key per digit.
   private static void type(String digits) {
      for (int i = 0; i < digits.length(); i++) {
         assertTrue("0 would resume", digits.charAt(i) > '0' && digits.charAt(i) <= '9');
         Harness.press(digits.charAt(i));
      }
   }

   @Test
   public void d_codesTypedWhilePausedArePackedFourBitsADigit() {
      final long hintsOn = 22886L; // a code as Stage.applyCheat compares it
      level(1);
      Dispatcher.setEnabled(false); // hints off, so the code's effect shows
      Harness.press('0');
      assertTrue(HG.isPaused());
      // Wrong: its decimal digits (HG packs each digit into four bits, code = code << 4 | digit).
      type(Long.toString(hintsOn));
      Harness.sleep(300);
      assertTrue("a wrong code keeps the pause", HG.isPaused());
      assertFalse(Dispatcher.isEnabled());
      Harness.press(Harness.SOFT_RIGHT);
      assertFalse(HG.isPaused());
      // Right: its four-bit digits, typed in a new pause (the code restarts at zero).
      Harness.press('0');
      assertTrue(HG.isPaused());
      type(Long.toHexString(hintsOn));
      assertTrue(Harness.waitFor(() -> !HG.isPaused(), 2000));
      assertTrue(Dispatcher.isEnabled());
   }
}
