/*
 * Checks GameScreen's camera, cursor, campaign map and dialog queue on small maps built in memory,
 * with no MIDlet running. setUp gives each test a 240x320 screen, a reset game and a fixed slot
 * baseline, and the map tests build their map and call updateBounds before moving the camera or
 * cursor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class GameScreenTest {
   // A rows x columns map of wall tiles with nothing on it, read the way a saved level is.
   private static void map(int rows, int columns) throws IOException {
      // Stream layout as TileMap reads it: a leading byte, then the row and column counts as
      // single bytes (writeByte keeps only the low eight bits, so counts above 255 wrap), then one
      // tile short per cell, then one overlay short per cell, where -1 leaves the cell empty.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(0);
      out.writeByte(rows);
      out.writeByte(columns);
      for (int i = 0; i < rows * columns; i++) {
         out.writeShort(0x20);
      }
      for (int i = 0; i < rows * columns; i++) {
         out.writeShort(-1);
      }
      new TileMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
   }

   @Before
   public void setUp() {
      Utils.screenWidth = 240;
      Utils.screenHeight = 320;
      GameScreen.resetGame();
      for (int i = 0; i < 16; i++) {
         GameState.slotUsed[i] = false;
         GameState.slotTimers[i] = 9;
      }
      GameState.index = 0;
   }

   @Test
   public void visibleRangeCoversTheScreenAndStaysOnTheMap() throws IOException {
      map(40, 30);
      GameScreen.updateBounds();
      int[][] cameras = {{GameScreen.cameraX, GameScreen.cameraY}, {-5000, -5000}, {5000, 5000}, {700, -100}};
      for (int k = 0; k < cameras.length; k++) {
         GameScreen.cameraX = cameras[k][0];
         GameScreen.cameraY = cameras[k][1];
         GameScreen.updateTileBounds();
         assertTrue(0 <= GameScreen.minCol && GameScreen.maxCol < 30);
         assertTrue(0 <= GameScreen.minRowBound && GameScreen.maxRow < 40);
         for (int r = 0; r < 40; r++) {
            for (int c = 0; c < 30; c++) {
               // Isometric placement: a 64x32 tile at row r, column c has its corner at (32(r+c),
               // 16(c-r)), so r = 39, c = 0 sits at (1248, -624) before the camera offset; any
               // tile overlapping the screen must lie inside the computed row and column range.
               int x = 32 * (r + c) - GameScreen.cameraX, y = 16 * (c - r) - GameScreen.cameraY;
               if (x + 64 > 0 && x < 240 && y + 32 > 0 && y < 320) {
                  assertTrue(r + "," + c, r >= GameScreen.minRowBound && r <= GameScreen.maxRow
                        && c >= GameScreen.minCol && c <= GameScreen.maxCol);
               }
            }
         }
      }
   }

   @Test
   public void cursorStaysOnTheMapAndTheCameraFollowsIt() throws IOException {
      map(40, 30);
      GameScreen.updateBounds();
      // Sixty steps of actions 2 and 4 overshoot the 40 rows and 30 columns, so the cursor must
      // clamp at 39 and 29; the 80 steps back clamp at 0 the same way.
      for (int i = 0; i < 60; i++) {
         GameScreen.handleKey(2, false);
         GameScreen.handleKey(4, false);
         GameScreen.applyScrolling();
      }
      assertEquals(39, GameScreen.cursorRow);
      assertEquals(29, GameScreen.cursorCol);
      for (int i = 0; i < 60; i++) {
         GameScreen.applyScrolling();
      }
      int x = 32 * (39 + 29) + 32 - GameScreen.cameraX, y = 16 * (29 - 39) + 16 - GameScreen.cameraY;
      assertTrue(x > 0 && x < 240 && y > 0 && y < 320);
      for (int i = 0; i < 80; i++) {
         GameScreen.handleKey(5, false);
         GameScreen.handleKey(3, false);
      }
      assertEquals(0, GameScreen.cursorRow);
      assertEquals(0, GameScreen.cursorCol);
   }

   @Test
   public void heldCursorKeyRepeatsAfterADelay() throws IOException {
      map(40, 30);
      GameScreen.updateBounds();
      int row = GameScreen.cursorRow;
      GameScreen.handleKey(2, false);
      // The first press moves one row; the next six held calls move nothing, and ten more move
      // five rows, so 16 held calls give five steps in all.
      for (int i = 0; i < 6; i++) {
         GameScreen.handleKey(2, true);
      }
      assertEquals(row + 1, GameScreen.cursorRow);
      for (int i = 0; i < 10; i++) {
         GameScreen.handleKey(2, true);
      }
      assertEquals(row + 6, GameScreen.cursorRow);
   }

   @Test
   public void levelOpensWithTheWinsItNeedsAndStaysOpenOnceWon() {
      // Timer 2 gives status 1 at index 1 and 0 once index reaches 2; slot 5, used, gives 0
      // despite its timer 9; slot 16, one past the 16 slots, gives 2.
      GameState.slotTimers[3] = 2;
      GameState.index = 1;
      assertEquals(1, GameScreen.statusOf(3));
      GameState.index = 2;
      assertEquals(0, GameScreen.statusOf(3));
      GameState.slotUsed[5] = true;
      assertEquals(0, GameScreen.statusOf(5));
      assertEquals(2, GameScreen.statusOf(16));
   }

   @Test
   public void mapSelectionMovesOverOpenLevelsOnly() {
      // Slots 0 and 2 (timer 0) and used slot 5 are passed over; the selection lands only on slots
      // 1, 3 and 6, which setUp left unused at timer 9.
      GameState.slotTimers[0] = 0;
      GameState.slotTimers[2] = 0;
      GameState.slotUsed[5] = true;
      GameScreen.selectedSlot = 0;
      GameScreen.enterMap();
      assertEquals(1, GameScreen.selectedSlot);
      GameScreen.handleAction(4);
      assertEquals(3, GameScreen.selectedSlot);
      GameScreen.handleAction(5);
      assertEquals(6, GameScreen.selectedSlot);
      GameScreen.handleAction(4);
      assertEquals(1, GameScreen.selectedSlot);
      GameScreen.handleAction(3);
      assertEquals(6, GameScreen.selectedSlot);
   }

   @Test
   public void dialogsShowInTurnAndTakeTheKeysButPause() {
      // With two dialogs queued, action 9 is not consumed while 6 and 8 are; a dialog is still
      // open after 6 and none is open after 8.
      GameScreen.enqueueDialog(new GameScreen());
      GameScreen.enqueueDialog(new GameScreen());
      assertTrue(GameScreen.isDialogOpen());
      assertFalse(GameScreen.handleAction(9));
      assertTrue(GameScreen.handleAction(6));
      assertTrue(GameScreen.isDialogOpen());
      assertTrue(GameScreen.handleAction(8));
      assertFalse(GameScreen.isDialogOpen());
   }
}
