/*
 * Plays a trial campaign through its save and load paths by pressing keys through Harness and by
 * running game code on the MIDlet's event thread with onGame. After each step the tests wait on a
 * screen id or an image index. Each test relies on the state the one before it left: the selected
 * map slot, the records in the store "HG" and the static fields of GameState, GameScreen and
 * Dispatcher. Screen commands follow the form 16384 + id to open a screen, so 16424 opens screen
 * 40 and 16428 opens screen 44.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Dispatcher;
import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.Resources;
import unnamed.TileMap;
import unnamed.Utils;

// One campaign played in turn (the tests run in name order on one MIDlet and record store).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
   // Starts the MIDlet and walks to the main menu (language, sound question, splash).
   @BeforeClass
   public static void boot() {
      // Harness.start is guarded by a flag, so the headless host is launched only once per JVM.
      Harness.start();
      // Pressing fire on screen 48 takes its first entry, and the same goes for screen 53; each
      // wait allows up to 10 seconds.
      assertTrue(Harness.waitForScreen(48));
      Harness.press(Harness.FIRE);
      assertTrue(Harness.waitForScreen(53));
      Harness.press(Harness.FIRE);
      assertTrue(Harness.waitForScreen(39));
   }

   // Runs r on the MIDlet's event thread between two ticks of its game loop and waits for it.
   static void onGame(final Runnable r) {
      // One-element arrays let the lambda report back, because captured locals must be effectively
      // final.
      final Throwable[] failure = {null};
      final boolean[] done = {false};
      Display.getDisplay(HG.instance).callSerially(() -> {
         try {
            r.run();
         } catch (Throwable t) {
            failure[0] = t;
         }
         // This is set after the catch so the wait ends whether r passed or failed.
         done[0] = true;
      });
      assertTrue(Harness.waitFor(() -> done[0], 10000));
      if (failure[0] != null) {
         throw new AssertionError(failure[0]);
      }
   }

   // Moves the selection of the screen on top down to the entry that sends command and fires it.
   static void choose(int command) {
      Resources s = HG.currentScreen();
      // The loop presses down at most itemCount times and stops on an entry of type 201 that sends
      // command. If no such entry exists, the loop ends and the assertion below fails.
      for (int i = 0; i < s.itemCount && (s.getItem(s.selectedIndex)[0] != 201 || s.getItem(s.selectedIndex)[4] != command); i++) {
         Harness.press(Harness.DOWN);
      }
      assertEquals(command, s.getItem(s.selectedIndex)[4]);
      Harness.press(Harness.FIRE);
   }

   // Waits until a loader has brought up image index 1 (level) or 2 (campaign map) with no screen.
   static void waitForStage(int index) {
      // Requiring no screen means a map or level is showing with no menu over it; a loader gets up
      // to 20 seconds.
      assertTrue(Harness.waitFor(() -> HG.getImageIndex() == index && !HG.hasScreen(), 20000));
   }

   // Closes the level's dialogs as the player does (fire).
   static void closeDialogs() {
      // The loop is capped at ten presses, so a dialog that never closes fails the assertion
      // instead of hanging the test.
      for (int i = 0; i < 10 && GameScreen.isDialogOpen(); i++) {
         Harness.press(Harness.FIRE);
      }
      assertFalse(GameScreen.isDialogOpen());
   }

   // From the campaign map through its menu (in the trial its save entry is page 50) to the main menu.
   private static void mapToMainMenu() {
      // 20530 is 20480 + 50, the same form FrontEndJobsTest uses with 20480 + 49 to push screen
      // 49.
      Harness.press(Harness.SOFT_RIGHT);
      assertTrue(Harness.waitForScreen(51));
      choose(20530);
      assertTrue(Harness.waitForScreen(50));
      choose(4);
      assertTrue(Harness.waitForScreen(39));
   }

   /**
    * The buffer is sized by available(), so test d can compare the whole record byte for byte.
    */
   private static byte[] record(int n) throws Exception {
      java.io.DataInputStream in = Utils.openReadStream(n);
      byte[] data = new byte[in.available()];
      in.readFully(data);
      return data;
   }

   @Test
   public void a_newCampaignBringsUpTheMapWhoseSelectedLevelStarts() {
      choose(16424);
      assertTrue(Harness.waitForScreen(40));
      // The first entry of screen 40 sends 7, the command that starts the campaign.
      assertEquals(7, HG.currentScreen().getItem(0)[4]);
      choose(7);
      waitForStage(2);
      assertEquals(1, GameScreen.selectedSlot);
      Harness.press(Harness.RIGHT);
      assertEquals("only level 1 is open", 1, GameScreen.selectedSlot);
      // Here sfxTimer counts the trial's remaining campaign plays, and starting a level uses one
      // of them.
      int plays = Utils.sfxTimer;
      Harness.press(Harness.FIRE);
      waitForStage(1);
      assertEquals("the trial used a play of the campaign", plays - 1, Utils.sfxTimer);
      // The first campaign level has levelType 0; the second has 1 (see test d).
      assertEquals(0, GameState.map.levelType);
   }

   @Test
   public void b_wonLevelIsRecordedAndTheMapOpensTheNextTwo() {
      final int[] expected = new int[2];
      onGame(() -> {
         // The expected totals are taken before the goals finish. For example, 5 soldiers add only
         // 3 to the penalty, because of the min with 3.
         expected[0] = GameState.bonus + Dispatcher.winBonus[0];
         expected[1] = GameState.penalty + Math.min(unnamed.Unit.soldiers.size(), 3);
         // Every goal of the level met in turn, as GameState.update reports them.
         Dispatcher.finishSession();
         Dispatcher.finishSession();
         Dispatcher.finishSession();
      });
      // Finishing the goals brings up dialogs that must be closed before the level can end.
      closeDialogs();
      onGame(() -> {
         if (GameState.map != null) { // (unless the level's own goals ended it already)
            Dispatcher.finishSession();
         }
      });
      waitForStage(2);
      // A win marks slot 0 as used and writes record 1, while record 2 (a saved level) stays
      // absent.
      assertTrue(GameState.slotUsed[0] && Utils.hasRecord(1) && !Utils.hasRecord(2));
      assertEquals(1, GameState.index);
      assertEquals(expected[0], GameState.bonus);
      assertEquals(expected[1], GameState.penalty);
      assertEquals(1, GameScreen.lastSlot);
      assertEquals(0, GameScreen.statusOf(1));
      assertEquals(0, GameScreen.statusOf(2));
      assertEquals(1, GameScreen.statusOf(3));
      // Each key is paired with the slot expected after it. Right goes 1, 2, 3 and then wraps to
      // 1; left goes back to 3 and then 2, so the selection cycles over the open slots only.
      int[] path = {Harness.RIGHT, 2, Harness.RIGHT, 3, Harness.RIGHT, 1, Harness.LEFT, 3, Harness.LEFT, 2};
      for (int i = 0; i < path.length; i += 2) {
         Harness.press(path[i]);
         assertEquals(path[i + 1], GameScreen.selectedSlot);
      }
   }

   @Test
   public void c_continueBringsBackRecordOnesProgress() {
      mapToMainMenu();
      onGame(GameState::resetSlots); // as after a restart: nothing of the campaign in memory
      choose(16424);
      assertTrue(Harness.waitForScreen(40));
      choose(16428);
      assertTrue(Harness.waitForScreen(44));
      // On screen 44, command 13 reads record 1 back; test e sends 10 there instead to start anew.
      choose(13);
      waitForStage(2);
      assertTrue(GameState.slotUsed[0]);
      assertEquals(1, GameState.index);
      // The restored bonus equals winBonus[0] alone, so the record holds the value after the
      // single win.
      assertEquals(Dispatcher.winBonus[0], GameState.bonus);
      assertEquals(1, GameScreen.lastSlot);
      assertEquals(0, GameScreen.statusOf(2));
   }

   @Test
   public void d_lostLevelEndsWithoutItsRecord() throws Exception {
      byte[] progress = record(1);
      Harness.press(Harness.RIGHT);
      assertEquals(2, GameScreen.selectedSlot);
      Harness.press(Harness.FIRE);
      waitForStage(1);
      assertEquals(1, GameState.map.levelType);
      closeDialogs();
      onGame(() -> Dispatcher.checkFailed()); // a condition of the level broken, as update reports it
      closeDialogs();
      // A second report is sent only if the level is still running, as in test b.
      onGame(() -> {
         if (GameState.map != null) {
            Dispatcher.checkFailed();
         }
      });
      waitForStage(2);
      assertFalse(GameState.slotUsed[1]);
      assertEquals(1, GameState.index);
      assertTrue(Arrays.equals(progress, record(1)));
   }

   @Test
   public void e_newCampaignOverASavedOneStartsAfresh() {
      mapToMainMenu();
      choose(16424);
      assertTrue(Harness.waitForScreen(40));
      choose(16428);
      assertTrue(Harness.waitForScreen(44));
      choose(10);
      waitForStage(2);
      assertFalse(Utils.hasRecord(1));
      assertFalse(GameState.slotUsed[0]);
      assertEquals(0, GameState.index);
      assertEquals(1, GameScreen.statusOf(1));
      assertEquals(1, GameScreen.selectedSlot);
   }

   /**
    * Every field the slot record should hold goes into one string, so a single comparison checks
    * the whole round trip.
    */
   private static String progress() {
      return Arrays.toString(GameState.slotStates) + Arrays.toString(GameState.slotValues) + GameState.penalty
            + "," + GameState.extraPoints + "," + GameState.bonus + "," + GameScreen.lastSlot + ","
            + GameScreen.selectedSlot + GameScreen.selectionLocked + Arrays.toString(GameState.slotUsed)
            + Arrays.toString(GameState.slotTimers) + GameState.points + "," + GameState.level + ","
            + GameState.index + Arrays.toString(Dispatcher.shownHints);
   }

   @Test
   public void f_slotRecordComesBackInSaveSlotsOrder() {
      final String[] seen = new String[2];
      onGame(() -> {
         for (int i = 0; i < 16; i++) {
            // Each array gets a different pattern per index, so swapped slots would show. For
            // example, slot 4 gets state -1, value 12, used true, timer 11 and hint false.
            GameState.slotStates[i] = (byte) (i % 3 == 0 ? 0 : -1);
            GameState.slotValues[i] = (byte) (3 * i);
            GameState.slotUsed[i] = i % 2 == 0;
            GameState.slotTimers[i] = (byte) (15 - i);
            Dispatcher.shownHints[i] = i % 3 == 0;
         }
         GameState.penalty = 7;
         // 1234 does not fit in a byte, so this test needs extraPoints kept wider than that.
         GameState.extraPoints = 1234;
         GameState.bonus = 9;
         GameScreen.lastSlot = 5;
         GameScreen.selectedSlot = 6;
         GameScreen.selectionLocked = true;
         GameState.points = 11;
         GameState.level = 2;
         GameState.index = 4;
         seen[0] = progress();
         GameState.saveSlots();
         GameState.resetSlots();
         Arrays.fill(Dispatcher.shownHints, false);
         assertNotEquals(seen[0], progress());
         GameState.loadSettings();
         seen[1] = progress();
      });
      assertEquals(seen[0], seen[1]);
      // No level saved in record 2: the campaign map opens again.
      assertTrue(Harness.waitFor(() -> !GameScreen.selectionLocked, 20000));
   }

   @Test
   public void g_wonLevelWhoseRecordIsRefusedPostsPage50() throws Exception {
      // Passing false makes openRecordStore throw if the store does not exist, instead of creating
      // an empty one.
      RecordStore store = RecordStore.openRecordStore("HG", false);
      store.deleteRecord(2); // Utils's record 1: the store now refuses to write it
      store.closeRecordStore();
      onGame(() -> {
         GameState.startNewGame();
         new TileMap(3);
         // The level ends as won, and the write of record 1 that follows is refused.
         GameState.endLevel(true);
      });
      assertTrue(Harness.waitForScreen(50));
      assertEquals(1103, HG.currentScreen().getItem(0)[3]);
      // The win is still marked in memory even though it never reached the store.
      assertTrue(GameState.slotUsed[3] && Dispatcher.isBlocked() && !Utils.hasRecord(1));
      // Deleting the whole store leaves no records behind for whatever runs next in this JVM.
      RecordStore.deleteRecordStore("HG");
      choose(7);
      assertTrue(Harness.waitFor(() -> HG.pauseEnabled && !HG.hasScreen(), 20000)); // the map again
   }
}
