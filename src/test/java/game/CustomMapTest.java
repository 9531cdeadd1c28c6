package game;

import static game.CampaignTest.choose;
import static game.CampaignTest.onGame;
import static game.CampaignTest.waitForStage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Ambience;
import unnamed.Building;
import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.Menu;
import unnamed.Resources;
import unnamed.TileMap;
import unnamed.Unit;
import unnamed.Utils;

// One custom map set up, played, saved, continued and started anew (tests run in name order).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CustomMapTest {
   @BeforeClass
   public static void boot() {
      CampaignTest.boot();
   }

   // From the main menu through the play menu (screen 40, item 1) to the custom-map screen 47 or 43.
   private static void playMenuItem1(int screen) {
      choose(16424);
      assertTrue(Harness.waitForScreen(40));
      assertEquals(16384 + screen, HG.currentScreen().getItem(1)[4]);
      choose(16384 + screen);
      assertTrue(Harness.waitForScreen(screen));
   }

   // The level's menu (right soft key; a dialog is closed first).
   private static void levelMenu() {
      for (int i = 0; i < 5 && Harness.screenId() != 51; i++) {
         Harness.press(GameScreen.isDialogOpen() ? Harness.FIRE : Harness.SOFT_RIGHT);
      }
      assertTrue(Harness.waitForScreen(51));
   }

   // A custom map started in the trial, left through the level menu's save entry: page 50.
   private static void trialLevelToPage50() {
      playMenuItem1(47);
      choose(14);
      waitForStage(1);
      levelMenu();
      choose(20530);
      assertTrue(Harness.waitForScreen(50));
   }

   @Test
   public void a_inTheTrialTheLevelSaveEntryLeadsToPage50() {
      assertTrue(Utils.soundOn);
      trialLevelToPage50();
      assertEquals(1102, HG.currentScreen().getItem(0)[3]);
      choose(4);
      assertTrue(Harness.waitForScreen(39));
      assertFalse(Utils.hasRecord(3));
   }

   @Test
   public void ab_theTrialsLastCustomMapPlayTakesTheEntryAwayForGood() {
      Utils.musicTimer = 1; // the trial's last play of the custom map
      trialLevelToPage50();
      choose(4);
      assertTrue(Harness.waitForScreen(39));
      assertEquals(0, Utils.musicTimer);
      onGame(() -> {
         Utils.musicTimer = 3; // a restart forgets what memory held and reads the plays anew
         Menu.init();
      });
      choose(16424);
      assertTrue(Harness.waitForScreen(40));
      assertEquals(2, HG.currentScreen().itemCount); // Campaign and Back
      assertEquals(1012, HG.currentScreen().getItem(1)[3]);
      choose(4101);
      assertTrue(Harness.waitForScreen(39));
   }

   @Test
   public void b_steppersStayInBoundsAndStartTheirMap() {
      // The shop stand-in answers unpaid; from here on the test plays a paid copy.
      Utils.soundOn = false;
      playMenuItem1(47);
      Resources setup = HG.currentScreen();
      int[] size = setup.getItem(setup.selectedIndex);
      assertEquals(207, size[0]);
      assertEquals(0, size[3]);
      for (int i = 0; i < 4; i++) {
         Harness.press(Harness.LEFT);
      }
      assertEquals(0, size[5]);
      for (int i = 0; i < 6; i++) {
         Harness.press(Harness.RIGHT);
      }
      assertEquals(size[4], size[5]);
      Harness.press(Harness.DOWN);
      int[] water = setup.getItem(setup.selectedIndex);
      assertEquals(1, water[3]);
      for (int i = 0; i < 4; i++) {
         Harness.press(Harness.LEFT);
      }
      assertEquals(0, water[5]);
      choose(14);
      waitForStage(1);
      assertEquals(size[4], TileMap.customSize);
      assertEquals(0, TileMap.customWater);
      assertEquals(2, TileMap.customForest);
      assertEquals(-1, GameState.map.levelType);
      // Dispatcher.register: a custom map's edge is 20 cells and 6 more per size step.
      assertEquals(20 + 6 * size[4], GameState.map.rows);
   }

   // What a save keeps: day and time, workers, morale, buildings, and the ground of the map with
   // the parts on it (Carried.save leaves out the decoration markers, type 208).
   private static String level() {
      StringBuffer s = new StringBuffer();
      s.append(GameState.day).append(',').append(GameState.gameTime).append(',').append(Unit.workers.size())
            .append(',').append(GameState.morale).append(Arrays.deepToString(Building.countByType))
            .append(Arrays.deepToString(Building.builtCountByType)).append(Building.headquarters.posX)
            .append(',').append(Building.headquarters.posY);
      TileMap m = GameState.map;
      for (int x = 0; x < m.rows; x++) {
         for (int y = 0; y < m.columns; y++) {
            s.append(',').append(m.tiles[x][y].flags);
            if (m.overlays[x][y] != null && m.overlays[x][y].type != 208) {
               s.append('o').append(m.overlays[x][y].type);
            }
         }
      }
      return s.toString();
   }

   // The stock as saved: the workers' loads are put back into it and it is clamped when written.
   private static String stock() {
      StringBuffer s = new StringBuffer();
      for (int i = 0; i < 21; i++) {
         s.append(GameState.stockOf(i << 16)).append(',');
      }
      return s.toString();
   }

   @Test
   public void c_saveAndQuitThenContinueResumesTheSameLevel() {
      Harness.press('#'); // to the end of the day
      assertTrue(Harness.waitFor(() -> GameState.day == 1 && !Ambience.paused, 20000));
      levelMenu();
      final String[] saved = new String[4];
      onGame(() -> saved[0] = level());
      choose(20536);
      assertTrue(Harness.waitForScreen(56));
      choose(5);
      assertTrue(Harness.waitForScreen(39));
      assertTrue(Utils.hasRecord(3));
      saved[2] = stock();
      playMenuItem1(43);
      assertEquals(12, HG.currentScreen().getItem(HG.currentScreen().selectedIndex)[4]);
      onGame(() -> {
         HG.handleCommand(12, -1); // "continue": the level is read back, its loader starts
         saved[1] = level();
         saved[3] = stock();
      });
      assertEquals(saved[0], saved[1]);
      assertEquals(saved[2], saved[3]);
      waitForStage(1);
      assertEquals(1, GameState.day);
   }

   @Test
   public void d_newDeletesTheSaveAndOpensTheSetup() {
      levelMenu();
      choose(20536);
      assertTrue(Harness.waitForScreen(56));
      choose(4);
      assertTrue(Harness.waitForScreen(39));
      assertTrue(Utils.hasRecord(3));
      playMenuItem1(43);
      choose(11);
      assertTrue(Harness.waitForScreen(47));
      assertFalse(Utils.hasRecord(3));
      Harness.press(Harness.SOFT_RIGHT);
      assertTrue(Harness.waitForScreen(39));
   }
}
