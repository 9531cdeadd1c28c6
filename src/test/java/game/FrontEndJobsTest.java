package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import unnamed.Resources;
import unnamed.Utils;

// The front-end jobs, played through HG's keys. The tests share one running MIDlet and run
// in name order: a1/a2 answer the first start's questions, the others start from the main menu, z9
// ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndJobsTest {
   private static final int[] SETTINGS_SLOTS = {4, 5, 1};

   // The text of id in the text file of language lang, as shipped.
   private static String shipped(int lang, int id) throws Exception {
      BufferedReader r = new BufferedReader(new InputStreamReader(FrontEndJobsTest.class.getResourceAsStream("/t" + lang), "UTF-8"));
      for (String line; (line = r.readLine()) != null;) {
         if (line.startsWith(id + "=")) {
            return line.substring(line.indexOf('=') + 1);
         }
      }
      return null;
   }

   // Sends the game home (a fresh main menu) and picks main-menu item index.
   private static Resources home(int index) {
      Harness.onGameThread(() -> HG.handleCommand(12288, 0));
      assertTrue(Harness.waitForScreen(39));
      Resources menu = HG.currentScreen();
      for (int i = 0; i < index; i++) {
         Harness.tap(Harness.DOWN);
      }
      assertEquals(index, menu.selectedIndex);
      return menu;
   }

   private static int[] bytes(int... slots) {
      int[] b = new int[slots.length];
      for (int i = 0; i < slots.length; i++) {
         b[i] = HG.readSaveByte(slots[i]);
      }
      return b;
   }

   @Test
   public void a1ChosenLanguageGivesItsTexts() throws Exception {
      Harness.start();
      assertTrue(Harness.waitForScreen(48));
      Resources list = HG.currentScreen();
      assertEquals(2, list.itemCount);
      Harness.tap(Harness.DOWN);
      assertEquals("Deutsch", Utils.getText(list.getItem(1)[3]));
      Harness.tap(Harness.FIRE);
      assertTrue(Harness.waitForScreen(53));
      assertTrue(HG.ready);
      assertNotEquals(shipped(0, 1050), shipped(1, 1050));
      assertEquals(shipped(1, 1050), Utils.getText(HG.currentScreen().getItem(0)[3]));
      assertEquals(shipped(1, 1000), Utils.getText(1000));
   }

   @Test
   public void a2SoundQuestionWritesVolumesThenSplashLeadsToMainMenu() {
      assertEquals(53, Harness.screenId());
      Harness.tap(Harness.FIRE); // Yes: 19; with both volumes 0 (the first start) music becomes 100
      assertEquals(100, HG.readSaveByte(4));
      assertEquals(0, HG.readSaveByte(5));
      assertEquals(0, HG.getImageIndex()); // the splash /s0.png shows
      Harness.tap(Harness.FIRE); // any key skips an image
      Harness.tap(Harness.FIRE);
      assertTrue(Harness.waitForScreen(39));
      Harness.onGameThread(() -> HG.handleCommand(6145, 0)); // the question again
      assertTrue(Harness.waitForScreen(53));
      Harness.tap(Harness.DOWN);
      Harness.tap(Harness.FIRE); // No: 20
      assertEquals(0, HG.readSaveByte(4));
      assertEquals(0, HG.readSaveByte(5));
      Harness.tap(Harness.FIRE);
      Harness.tap(Harness.FIRE);
      assertTrue(Harness.waitForScreen(39));
      // A key held over several ticks moves the main menu's selection by one, down and up alike.
      Resources menu = HG.currentScreen();
      assertEquals(6, menu.itemCount);
      int first = menu.selectedIndex;
      Harness.press(Harness.DOWN);
      assertEquals(first + 1, menu.selectedIndex);
      Harness.press(Harness.UP);
      assertEquals(first, menu.selectedIndex);
   }

   @Test
   public void b1SettingsCancelRestoresAndOkWritesRecord0() throws Exception {
      Resources screen = home(2);
      Harness.tap(Harness.FIRE);
      assertTrue(Harness.waitForScreen(54));
      int[] before = bytes(SETTINGS_SLOTS);
      Harness.tap(Harness.RIGHT); // music volume up one step
      Harness.tap(Harness.DOWN);
      Harness.tap(Harness.DOWN);
      Harness.tap(Harness.FIRE); // vibration toggled
      assertEquals(before[0] + 10, HG.readSaveByte(4));
      assertEquals(1 - before[2], HG.readSaveByte(1));
      Harness.tap(Harness.SOFT_RIGHT); // Cancel
      assertEquals(39, screen.screenId);
      assertArrayEquals(before, bytes(SETTINGS_SLOTS));
      Harness.tap(Harness.FIRE);
      assertEquals(54, screen.screenId);
      Harness.tap(Harness.RIGHT);
      Harness.tap(Harness.DOWN);
      Harness.tap(Harness.DOWN);
      Harness.tap(Harness.FIRE);
      Harness.tap(Harness.SOFT_LEFT); // OK
      assertEquals(39, screen.screenId);
      // HG keeps its settings cached and nothing in the game drops them, so record 0 is read back
      // as readSaveByte reads it: the length byte, then the bytes.
      DataInputStream record = Utils.openReadStream(0);
      assertEquals(8, record.readByte());
      for (int i = 0; i < 8; i++) {
         assertEquals("byte " + i, HG.readSaveByte(i), record.readByte());
      }
      assertEquals(before[0] + 10, HG.readSaveByte(4));
      assertEquals(1 - before[2], HG.readSaveByte(1));
   }

   @Test
   public void b2VolumeSliderResetsItsPartnerAndStopsAtItsBounds() {
      Resources screen = home(2);
      Harness.tap(Harness.FIRE);
      assertTrue(Harness.waitForScreen(54));
      assertEquals(1, screen.selectedIndex); // music, byte 4
      for (int i = 0; i < 12 && HG.readSaveByte(4) < 100; i++) {
         Harness.tap(Harness.RIGHT);
      }
      Harness.tap(Harness.RIGHT);
      assertEquals(100, HG.readSaveByte(4)); // stops at its maximum
      Harness.tap(Harness.DOWN); // effects, byte 5, at 0
      Harness.tap(Harness.LEFT);
      assertEquals(0, HG.readSaveByte(5)); // stops at its minimum
      assertEquals(0, HG.readSaveByte(4)); // and its partner is reset to the partner's minimum
      assertEquals(0, screen.getItem(1)[5]);
      Harness.tap(Harness.RIGHT);
      Harness.tap(Harness.UP);
      Harness.tap(Harness.RIGHT);
      assertEquals(10, HG.readSaveByte(4));
      assertEquals(0, HG.readSaveByte(5)); // the pairing works both ways
      assertEquals(0, screen.getItem(3)[5]);
      Harness.tap(Harness.SOFT_RIGHT);
   }

   // The command of the shop page's soft keys of the given type, as the host shows them.
   private static Command shopCommand(DisplayAccess host, int type) {
      Vector commands = host.getCurrentUI().getCommandsUI();
      for (int i = 0; i < commands.size(); i++) {
         Command c = ((CommandUI) commands.elementAt(i)).getCommand();
         if (c.getCommandType() == type) {
            return c;
         }
      }
      throw new AssertionError("no command of type " + type);
   }

   @Test
   public void b3TrialBuyOfferLeadsToTheShopWhichRefusesAndBackReturnsToTheGame() {
      Resources menu = home(1);
      assertEquals(50, menu.getItem(1)[3]); // "Buy the full game"
      Harness.tap(Harness.FIRE);
      assertTrue(Harness.waitForScreen(49));
      assertEquals(1100, HG.currentScreen().getItem(0)[3]);
      Display display = Display.getDisplay(HG.instance);
      Displayable canvas = display.getCurrent();
      CampaignTest.choose(18); // Buy: the shop's page
      assertTrue(Harness.waitFor(() -> display.getCurrent() instanceof Form, 5000));
      Form page = (Form) display.getCurrent();
      DisplayAccess host = MIDletBridge.getMIDletAccess(HG.instance).getDisplayAccess();
      host.commandAction(shopCommand(host, Command.OK), page);
      assertEquals(Utils.getText(1115), ((StringItem) page.get(page.size() - 1)).getText());
      host.commandAction(shopCommand(host, Command.BACK), page);
      assertTrue(Harness.waitFor(() -> display.getCurrent() == canvas, 5000));
      assertTrue(Utils.soundOn); // still the trial
      home(0);
   }

   @Test
   public void c1HelpFromMainMenuScrollsItsKeyHelp() {
      Resources screen = home(3);
      Harness.tap(Harness.FIRE);
      assertEquals(41, screen.screenId);
      Harness.tap(Harness.FIRE);
      assertEquals(42, screen.screenId);
      assertEquals(0, screen.selectedIndex);
      for (int i = 0; i < 12 && screen.selectedIndex < 3; i++) {
         Harness.tap(Harness.DOWN);
      }
      assertEquals(3, screen.selectedIndex); // scrolled into the key help
      assertEquals(103, screen.getItem(3)[0]);
      for (int i = 0; i < 15 && screen.selectedIndex > 0; i++) {
         Harness.tap(Harness.UP);
      }
      assertEquals(0, screen.selectedIndex);
   }

   @Test
   public void c2AboutShowsYearAndVersion() {
      Resources about = home(4);
      Harness.tap(Harness.FIRE);
      assertEquals(55, about.screenId);
      assertEquals("(c) 2009", Utils.getText(about.getItem(0)[3]));
      // The harness hands the host target/HG.jad, whose MIDlet-Version Maven fills in from the pom.
      assertEquals(Utils.getText(263) + " 1.0.0", Utils.getText(about.getItem(3)[3]));
      assertEquals(109, about.getItem(4)[0]);
      assertEquals(Utils.getText(235), Utils.getText(about.getItem(5)[3]));
   }

   @Test
   public void d1RightSoftKeyGoesBackThroughHistoryAndPopsAPushedScreen() {
      Resources menu = home(3);
      Harness.tap(Harness.FIRE); // help, 41
      Harness.tap(Harness.DOWN);
      Harness.tap(Harness.FIRE); // campaign help, 45
      assertEquals(45, menu.screenId);
      assertEquals(4101, menu.rightCommand);
      Harness.tap(Harness.SOFT_RIGHT);
      assertEquals(41, menu.screenId);
      assertEquals(1, menu.selectedIndex);
      Harness.tap(Harness.SOFT_RIGHT);
      assertEquals(39, menu.screenId);
      assertEquals(3, menu.selectedIndex);
      Harness.onGameThread(() -> HG.handleCommand(20480 + 49, 0));
      assertNotSame(menu, HG.currentScreen());
      assertEquals(49, Harness.screenId());
      Harness.tap(Harness.SOFT_RIGHT);
      assertSame(menu, HG.currentScreen());
      assertEquals(3, menu.selectedIndex);
   }

   @Test
   public void z9ExitEndsTheMidlet() {
      home(5);
      Harness.press(Harness.FIRE);
      // The host drops the MIDlet's context and shows its launcher instead.
      assertTrue(Harness.waitFor(() -> MIDletBridge.getMIDletContext(HG.instance) == null, 3000));
      assertNotSame(HG.instance, MIDletBridge.getCurrentMIDlet());
      int t = HG.elapsedTime;
      Harness.sleep(300);
      assertEquals(t, HG.elapsedTime); // the game loop has stopped
   }
}
