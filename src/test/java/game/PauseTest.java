package game;

import static game.CampaignTest.choose;
import static game.CampaignTest.closeDialogs;
import static game.CampaignTest.onGame;
import static game.CampaignTest.waitForStage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Building;
import unnamed.Dispatcher;
import unnamed.GameState;
import unnamed.Resources;
import unnamed.Stage;
import unnamed.TileMap;
import unnamed.Utils;

// The in-level menu, save and quit, pause and the codes typed while paused, played with keys.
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

   // Starts a level of the type as the menus do (command 2), from wherever the game is, and
   // closes its briefing.
   private static void level(final int type) {
      final TileMap[] made = {null};
      onGame(() -> {
         HG.setPaused(false);
         HG.handleCommand(2, type);
         made[0] = GameState.map;
      });
      assertTrue(Harness.waitFor(() -> GameState.map == made[0] && made[0].initialized
            && HG.getImageIndex() == 1 && !HG.hasScreen(), 20000));
      closeDialogs();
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

   private static void openMenu() {
      Harness.press(Harness.SOFT_RIGHT);
      assertTrue(Harness.waitForScreen(51));
   }

   private static boolean clockRuns() {
      final int t = GameState.gameTime;
      return Harness.waitFor(() -> GameState.gameTime > t, 3000);
   }

   // The bytes of records 1 to 3 as the store holds them.
   private static String records() {
      try {
         String all = "";
         for (int n = 1; n <= 3; n++) {
            java.io.DataInputStream in = Utils.openReadStream(n);
            byte[] bytes = new byte[in.available()];
            in.readFully(bytes);
            all += java.util.Arrays.toString(bytes);
         }
         return all;
      } catch (java.io.IOException e) {
         throw new AssertionError(e);
      }
   }

   @Test
   public void a_inLevelMenuResumesOpensSettingsAndQuitsWithoutWriting() {
      level(1);
      openMenu();
      assertEquals(4101, HG.currentScreen().getItem(0)[4]);
      assertTrue("campaign map in a campaign level", find(7) >= 0);
      assertTrue("the trial's save entry leads to page 50", find(20530) >= 0);
      Harness.press(Harness.SOFT_RIGHT);
      assertTrue(Harness.waitFor(() -> !HG.hasScreen(), 5000));
      // The shop stand-in answers unpaid; from here on the tests play a paid copy.
      Utils.soundOn = false;
      openMenu();
      choose(16438);
      assertTrue(Harness.waitForScreen(54));
      Harness.press(Harness.SOFT_RIGHT);
      assertTrue(Harness.waitForScreen(51));
      choose(20536);
      assertTrue(Harness.waitForScreen(56));
      String before = records();
      choose(4);
      assertTrue(Harness.waitForScreen(39));
      assertEquals("quit without saving writes nothing", before, records());
   }

   @Test
   public void b_saveAndQuitKeepsACampaignLevelInRecord2AndTheMapsEntryIs57() {
      Utils.soundOn = false; // a paid copy, as in a_
      level(1);
      openMenu();
      choose(20536);
      assertTrue(Harness.waitForScreen(56));
      final int day = GameState.day, time = GameState.gameTime;
      final String buildings = java.util.Arrays.deepToString(Building.countByType);
      assertFalse(Utils.hasRecord(2));
      choose(5);
      assertTrue("save and quit returns to the menus", Harness.waitForScreen(39));
      assertTrue(Utils.hasRecord(2));
      assertFalse(Utils.hasRecord(3));
      // Play, Campaign, Continue: the same level, day, time and buildings.
      choose(16424);
      assertTrue(Harness.waitForScreen(40));
      choose(16428);
      assertTrue(Harness.waitForScreen(44));
      choose(13);
      waitForStage(1);
      assertEquals(1, GameState.map.levelType);
      assertEquals(day, GameState.day);
      assertTrue(GameState.gameTime >= time);
      assertEquals(buildings, java.util.Arrays.deepToString(Building.countByType));
      openMenu();
      choose(7);
      waitForStage(2);
      openMenu();
      assertEquals(-1, find(7));
      choose(20537);
      assertTrue(Harness.waitForScreen(57));
   }

   @Test
   public void c_customMapHasNoMapEntryAndSavesToRecord3() {
      Utils.soundOn = false; // a paid copy, as in a_
      level(-1);
      openMenu();
      assertEquals(-1, find(7));
      choose(20536);
      assertTrue(Harness.waitForScreen(56));
      String before = records();
      choose(5);
      assertTrue(Harness.waitForScreen(39));
      assertTrue(Utils.hasRecord(3));
      String after = records();
      assertEquals("records 1 and 2 stay", before.substring(0, before.lastIndexOf('[')), after.substring(0, after.lastIndexOf('[')));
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
   public void d_keyZeroAndTheHostPauseStopTheClockUnderTheOverlay() {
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
   public void e_codesTypedWhilePausedArePackedFourBitsADigit() {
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
