package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.Harness;
import game.HG;

// The refused write runs first, before the MIDlet (and so its record store) is started.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
   // The screen table as Resources.loadScreenTable reads it: [screen][entry] = {type, field 3, ...}.
   private static int[][][] table() throws Exception {
      DataInputStream in = new DataInputStream(FrontEndTest.class.getResourceAsStream("/mt"));
      int[][][] screens = new int[in.readByte()][][];
      for (int i = 0; i < screens.length; i++) {
         in.readByte();
         screens[i] = new int[in.readByte()][];
         for (int j = 0; j < screens[i].length; j++) {
            int length = in.readByte();
            assertTrue("entry length of screen " + i, length >= 3);
            int[] e = screens[i][j] = new int[length - 2];
            e[0] = in.readByte() & 0xFF;
            for (int k = 1; k < e.length; k++) {
               e[k] = in.readInt();
            }
         }
      }
      assertEquals(-1, in.read());
      return screens;
   }

   private static Set<Integer> textIds(String name) throws Exception {
      Set<Integer> ids = new HashSet<Integer>();
      BufferedReader r = new BufferedReader(new InputStreamReader(FrontEndTest.class.getResourceAsStream(name), "UTF-8"));
      for (String line; (line = r.readLine()) != null;) {
         if (line.indexOf('=') > 0 && !line.startsWith("#")) {
            ids.add(Integer.valueOf(line.substring(0, line.indexOf('='))));
         }
      }
      return ids;
   }

   private static int items(int[][] screen) {
      int n = 0;
      for (int[] e : screen) {
         n += e[0] >= 100 ? 1 : 0;
      }
      return n;
   }

   @Test
   public void screenTableHoldsWhatTheCodeNeeds() throws Exception {
      int[][][] t = table();
      assertTrue(t.length >= 58);
      Set<Integer> reachable = new HashSet<Integer>(), commands = new HashSet<Integer>();
      int[] fixed = {39, 40, 43, 44, 47, 49, 50, 51, 53, 54, 55, 56, 57};
      for (int id : fixed) {
         reachable.add(id);
      }
      Set<Integer> en = textIds("/t0"), de = textIds("/t1");
      for (int[][] screen : t) {
         for (int[] e : screen) {
            int command = e[0] == 1 || e[0] == 2 ? e[1] : e[0] == 201 || e[0] == 203 ? e[2] : -1;
            commands.add(command);
            if (command >= 16384 && command < 24576) {
               reachable.add(command & 0xFFF);
            }
            if (e[0] == 1 || e[0] == 2) {
               assertTrue(e.length >= 3);
            }
            if (e[0] == 101 || e[0] == 103 || e[0] == 201 || e[0] == 203 || e[0] == 205) {
               assertTrue("text " + e[1], en.contains(e[1]) && de.contains(e[1]));
            }
            if (e[0] == 206) {
               assertTrue(e.length == 8 && e[2] != 0 && (e[6] != 0 || e[7] != 0));
            }
         }
      }
      for (int id : reachable) {
         assertTrue("screen " + id + " has no item", items(t[id]) >= 1);
      }
      // Every command the code handles for the table's entries can be sent from it.
      for (int c : new int[] {4, 5, 7, 8, 10, 11, 12, 13, 14, 18, 19, 20, 4098, 4099, 4100, 4101}) {
         assertTrue("command " + c, commands.contains(c));
      }
      // performAction's patches: 39 item 1, 40 items 0..2 (2 removed), 51 items 0..2, 55 two items.
      assertEquals(201, t[39][1][0]);
      assertTrue(items(t[40]) >= 3 && t[40][0][0] == 201 && t[40][1][0] == 201);
      assertTrue(items(t[51]) >= 3 && t[51][2][0] == 201 && t[51][t[51].length - 1][0] == 2);
      assertTrue(items(t[55]) >= 2);
      // Settings: sliders on bytes 4 and 5, OK 4098 left, Cancel 4099 right.
      Set<String> settings = new HashSet<String>();
      for (int[] e : t[54]) {
         settings.add(e[0] + ":" + (e[0] == 206 ? e[4] : e[1]));
      }
      assertTrue(settings.containsAll(java.util.Arrays.asList("206:4", "206:5", "1:4098", "2:4099")));
      for (int id : new int[] {50, 228, 233, 234, 235, 263, 91, 108, 109}) {
         assertTrue("text " + id, en.contains(id) && de.contains(id));
      }
   }

   @Test
   public void refusedWriteBlocksProgressAndPage50LeadsToTheMap() {
      Utils.beginWrite();
      Utils.openWriteStream(1);
      Utils.closeStream(); // no record store: the write is refused
      assertTrue(Utils.isStorageReady() && Dispatcher.isBlocked());
      Resources page = new Resources();
      Utils.runScreen(page, 50);
      assertEquals(1103, page.getItem(0)[3]);
      assertEquals(7, page.getItem(1)[4]);
      assertEquals(7, page.rightCommand);
      Utils.beginWrite();
      assertFalse(Utils.isStorageReady() || Dispatcher.isBlocked());
   }

   @Test
   public void trialGateStaysAndItsPagesOfferTheShop() {
      Utils.beginWrite();
      Menu.init();
      assertTrue(Utils.soundOn);
      Resources page = new Resources();
      Utils.runScreen(page, 50);
      assertEquals(1102, page.getItem(0)[3]);
      assertEquals(18, page.getItem(1)[4]);
   }

   @Test
   public void shopPageShowsAndHandsControlBack() {
      Harness.start();
      assertTrue(Harness.waitFor(() -> HG.hasScreen(), 20000));
      Display display = Display.getDisplay(HG.instance);
      Displayable canvas = display.getCurrent();
      assertNotNull(canvas);
      HG.handleCommand(18, 0);
      assertTrue(Menu.isActive());
      assertTrue(Harness.waitFor(() -> display.getCurrent() instanceof Form, 5000));
      assertTrue(Menu.keyPressed(8));
      assertFalse(Menu.isActive());
      assertTrue(Harness.waitFor(() -> display.getCurrent() == canvas, 5000));
   }
}
