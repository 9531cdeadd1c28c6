/*
 * Tests for Utils that drive its static state: a sheet table parsed from a classpath resource and
 * queried for sizes and frame properties, a wave schedule round-tripped through writeWaves and
 * readWaves, a numbered record store, and the assets loaded on a cold start through Harness. Each
 * test sets up the state it reads first, by calling parseSheets, initWaves or Harness.start.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;

import game.Harness;

public class UtilsTest {
   /**
    * Copies the named resource into an array one byte at a time, stopping when read returns -1 at
    * end of stream; a missing resource gives a null stream, so the first read throws.
    */
   private static byte[] file(String name) throws Exception {
      InputStream in = UtilsTest.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0;) {
         out.write(b);
      }
      return out.toByteArray();
   }

   @Test
   public void sheetTableGivesSizesPropertiesAndEveryGlobalFrameTheCodeDraws() throws Exception {
      // Every query below reads the table this call fills, so it must run first.
      Utils.parseSheets(file("/gt"));
      assertEquals(4, Utils.sheetProperty(16, 3));
      assertEquals(3, Utils.sheetProperty(30, 2));
      assertTrue(Utils.sheetProperty(155, 2) > 2);
      assertEquals(12, Utils.frameHeight(165, 3));
      assertEquals(6, Utils.frameWidth(13, 16385));
      assertEquals(151, Utils.globalFrameProperty(16519, 2));
      assertEquals(0, Utils.scaledWidth(99));
      // Each pair gives the first and last frame of an inclusive run; every frame in it must have
      // a positive property 0 and a positive height on the sheet named by its property 2.
      int[][] runs = {{16384, 16460}, {16483, 16487}, {16512, 16519}};
      for (int r = 0; r < runs.length; r++) {
         for (int f = runs[r][0]; f <= runs[r][1]; f++) {
            assertTrue("frame " + f, Utils.globalFrameProperty(f, 0) > 0 && Utils.frameHeight(Utils.globalFrameProperty(f, 2), f) > 0);
         }
      }
   }

   @Test
   public void waveScheduleAdvancesOnItsDayAndSurvivesTheLevelSave() throws Exception {
      GameState.day = 4;
      Utils.initWaves(4, 3, 3, 0, 0, 2, 0, 0);
      Utils.updateSpawns();
      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      Utils.writeWaves(new DataOutputStream(saved));
      // Overwrites the schedule with other values, so only a full restore by readWaves makes the
      // second save match the first.
      Utils.initWaves(-1, 0, 0, 0, 5, 0, 0, 0);
      Utils.readWaves(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
      ByteArrayOutputStream again = new ByteArrayOutputStream();
      Utils.writeWaves(new DataOutputStream(again));
      assertArrayEquals(saved.toByteArray(), again.toByteArray());
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(again.toByteArray()));
      // The save must begin with 7; skipping two ints then reaches the fourth int, which must be
      // 2.
      assertEquals(7, in.readInt());
      in.skipBytes(8);
      assertEquals(2, in.readInt());
   }

   @Test
   public void recordsWriteReadDeleteAndReportAFailedWrite() throws Exception {
      Harness.start();
      Utils.clearRecord(3);
      assertFalse(Utils.hasRecord(3));
      assertNotNull(Utils.openReadStream(3));
      Utils.beginWrite();
      Utils.openWriteStream(3).writeInt(1234);
      Utils.closeStream();
      assertTrue(Utils.isWriteOk());
      assertTrue(Utils.hasRecord(3));
      assertEquals(1234, Utils.openReadStream(3).readInt());
      Utils.clearRecord(3);
      assertFalse(Utils.hasRecord(3));
      // Writing without a new beginWrite must leave isWriteOk false until beginWrite resets it.
      Utils.openWriteStream(9).writeInt(1);
      Utils.closeStream();
      assertFalse(Utils.isWriteOk());
      Utils.beginWrite();
      assertTrue(Utils.isWriteOk());
   }

   @Test
   public void coldStartLoadsTheMarkedSheetsOnly() {
      Harness.start();
      // Sheet checks only hold once screen 48 is reached.
      assertTrue(Harness.waitForScreen(48));
      assertTrue(Utils.isSheetLoaded(12));
      assertTrue(Utils.isSheetLoaded(151));
      assertFalse(Utils.isSheetLoaded(16));
      assertEquals(2, Utils.getLanguages().size());
      assertTrue(Utils.fontHeight(2) > 0);
      assertEquals(0x203040, Utils.colorOf(9));
   }
}
