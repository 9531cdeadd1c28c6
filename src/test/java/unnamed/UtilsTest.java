package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.junit.Test;

import game.Harness;

public class UtilsTest {
   private static byte[] file(String name) throws Exception {
      InputStream in = UtilsTest.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0;) {
         out.write(b);
      }
      return out.toByteArray();
   }

   @Test
   public void randomIndexOfNothingIsZeroAndRangesIncludeBothEnds() {
      assertEquals(0, Utils.randomIndex(0));
      assertEquals(0, Utils.randomIndex(-5));
      boolean low = false, high = false;
      for (int i = 0; i < 500; i++) {
         int r = Utils.randomRange(2, 3);
         assertTrue(r == 2 || r == 3);
         low |= r == 2;
         high |= r == 3;
      }
      assertTrue(low && high);
   }

   @Test
   public void intArraysKeepNullAndValues() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      Utils.writeIntArray(out, null);
      Utils.writeIntArray(out, new int[] {7, -1, 65536});
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      assertNull(Utils.readIntArray(in));
      assertArrayEquals(new int[] {7, -1, 65536}, Utils.readIntArray(in));
   }

   @Test
   public void textFilesKeepIdsEscapesAndSkipComments() throws Exception {
      Hashtable t = Utils.parseTexts("# level\r\n65559=: \r\n12=Two\\nlines \\\\ end\n#13=no\nbad=x\n".getBytes("UTF-8"));
      assertEquals(": ", t.get(new Integer(65559)));
      assertEquals("Two\nlines \\ end", t.get(new Integer(12)));
      assertEquals(2, t.size());
      int id = Utils.internString("(c) 2009");
      assertEquals("(c) 2009", Utils.getText(id));
      assertEquals(id, Utils.internString("(c) 2009"));
      assertTrue(Utils.registerString("(c) 2009", true) != id);
   }

   @Test
   public void sineIsFixedPointInDegrees() {
      assertEquals(65536, Utils.sin(90));
      assertEquals(-65536, Utils.sin(-90));
      assertEquals(65536, Utils.cos(360));
      assertEquals(0, Utils.sin(180));
      assertEquals(32768, Utils.sin(30));
      assertEquals(100, Utils.computeWave(0, 0, 100, 6500, 6500));
      assertEquals(0, Utils.computeWave(0, 0, 100, 0, 6500));
   }

   @Test
   public void sheetTableGivesSizesPropertiesAndEveryGlobalFrameTheCodeDraws() throws Exception {
      Utils.parseSheets(file("/gt"));
      assertEquals(4, Utils.pick(16, 3));
      assertEquals(3, Utils.pick(30, 2));
      assertTrue(Utils.pick(155, 2) > 2);
      assertEquals(12, Utils.metric(165, 3));
      assertEquals(6, Utils.iconSpacing(13, 16385));
      assertEquals(151, Utils.wobble(16519, 2));
      assertEquals(0, Utils.scaledWidth(99));
      int[][] runs = {{16384, 16460}, {16483, 16487}, {16512, 16519}};
      for (int r = 0; r < runs.length; r++) {
         for (int f = runs[r][0]; f <= runs[r][1]; f++) {
            assertTrue("frame " + f, Utils.wobble(f, 0) > 0 && Utils.metric(Utils.wobble(f, 2), f) > 0);
         }
      }
   }

   @Test
   public void waveScheduleAdvancesOnItsDayAndSurvivesTheLevelSave() throws Exception {
      GameState.day = 4;
      Utils.initTimers(4, 3, 3, 0, 0, 2, 0, 0);
      Utils.updateSpawns();
      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      Utils.writeHeader(new DataOutputStream(saved));
      Utils.initTimers(-1, 0, 0, 0, 5, 0, 0, 0);
      Utils.readHeader(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
      ByteArrayOutputStream again = new ByteArrayOutputStream();
      Utils.writeHeader(new DataOutputStream(again));
      assertArrayEquals(saved.toByteArray(), again.toByteArray());
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(again.toByteArray()));
      assertEquals(7, in.readInt());
      in.skipBytes(8);
      assertEquals(2, in.readInt());
   }

   @Test
   public void recordsWriteReadDeleteAndReportAFailedWrite() throws Exception {
      Harness.start();
      Utils.selectSlot(3);
      assertFalse(Utils.hasOption(3));
      assertNotNull(Utils.openReadStream(3));
      Utils.beginWrite();
      Utils.openWriteStream(3).writeInt(1234);
      Utils.closeStream();
      assertTrue(Utils.isWriteOk());
      assertTrue(Utils.hasOption(3));
      assertEquals(1234, Utils.openReadStream(3).readInt());
      Utils.selectSlot(3);
      assertFalse(Utils.hasOption(3));
      Utils.openWriteStream(9).writeInt(1);
      Utils.closeStream();
      assertFalse(Utils.isWriteOk());
      Utils.beginWrite();
      assertTrue(Utils.isWriteOk());
   }

   @Test
   public void coldStartLoadsTheMarkedSheetsOnly() {
      Harness.start();
      assertTrue(Harness.waitForScreen(48));
      assertTrue(Utils.hasFlag(12));
      assertTrue(Utils.hasFlag(151));
      assertFalse(Utils.hasFlag(16));
      assertEquals(2, Utils.getItems().size());
      assertTrue(Utils.fontHeight(2) > 0);
      assertEquals(0x203040, Utils.colorOf(9));
   }
}
