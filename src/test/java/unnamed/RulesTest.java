/*
 * Each test starts a level or builds a small map, steps GameState with run, and then checks
 * buildings, workers, stock, goals or paths. The game's state lives in static fields of GameState,
 * Building, Unit and TileMap, so every test begins with start or river to reset the game before
 * reading them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Harness;

/*
 * The level rules (Dispatcher) and paths (Pathfinder), played through GameState on the test thread
 * while the MIDlet waits on its language list.
 */
public class RulesTest {
   @BeforeClass
   public static void boot() {
      Harness.start();
      assertTrue(Harness.waitForScreen(48));
   }

   // Starts level type `level` as a loader would, with its opening dialogs closed.
   static void start(int level) {
      // startNewGame comes first so that the map made next begins on a reset game, and the opening
      // dialogs are dropped because run never closes them.
      GameState.startNewGame();
      GameState.map = new TileMap(level);
      GameState.continueGame();
      GameScreen.dialogs.removeAllElements();
   }

   // Runs the game for up to the given days or until the condition holds (null: all the days).
   private static boolean run(double days, java.util.function.BooleanSupplier until) {
      // A day is 81000 units of gameTime, so run(0.2, ...) allows 16200. The condition is checked
      // before each update, so one that already holds returns at once without stepping, and the
      // loop also stops as soon as the map is gone.
      int end = GameState.gameTime + (int) (days * 81000);
      while (GameState.map != null && GameState.gameTime < end) {
         if (until != null && until.getAsBoolean()) {
            return true;
         }
         GameState.update();
      }
      return until != null && until.getAsBoolean();
   }

   // A site of the type on the first free cell round the headquarters.
   private static Building site(int type) {
      Building b = Building.createBuilt(type, 0, 0, true);
      Building hq = Building.headquarters;
      // Rings of growing Manhattan distance r: for each dx the two cells at dy = ±(r - |dx|), so r
      // = 1 tries (x-1,y) twice, then (x,y-1), (x,y+1), and (x+1,y) twice; with no free cell
      // within 59 rings the method answers null.
      for (int r = 1; r < 60; r++) {
         for (int dx = -r; dx <= r; dx++) {
            for (int s = -1; s <= 1; s += 2) {
               if (b.isFree(hq.posX + dx, hq.posY + s * (r - Math.abs(dx)))) {
                  b.place();
                  return b;
               }
            }
         }
      }
      return null;
   }

   @Test
   public void levelStartsWithHeadquartersPresetsHousedWorkersStockAndGoals() {
      start(3);
      assertNotNull(Building.headquarters);
      for (int i = 0; i < Building.all.size(); i++) {
         Building b = (Building) Building.all.elementAt(i);
         assertEquals(0, b.state);
         assertTrue(b.isBuilt());
      }
      assertEquals(2 * Dispatcher.houseWorkers[1], Unit.workers.size());
      assertTrue(Unit.homelessWorkers.isEmpty());
      assertTrue(GameState.capacity > 0 && GameState.stockOf(0) > 0);
      assertEquals(1, GameState.activeObjectives.size());
   }

   @Test
   public void mapsStayWithinTheSavedRangeAndTheCustomSteppersShowOnTheMap() {
      for (int level = -1; level < 16; level++) {
         start(level);
         TileMap m = GameState.map;
         // Covers level -1 (custom) through 15, and rows and columns must stay between 4 and 127,
         // the range a signed byte holds.
         assertTrue(m.rows >= 4 && m.rows <= 127 && m.columns >= 4 && m.columns <= 127);
      }
      int[] small = customMap(0);
      int[] large = customMap(4);
      assertTrue(large[0] > small[0]);
      assertTrue(large[1] > small[1]);
      assertTrue(large[2] > small[2]);
   }

   // Cells, water cells and trees of a custom map with all three steppers at v.
   private static int[] customMap(int v) {
      // The three steppers are static and keep v after the call, so later custom maps use it too;
      // unwalkable tiles count as water and type-16 overlays as trees.
      TileMap.customSize = TileMap.customWater = TileMap.customForest = v;
      start(-1);
      TileMap m = GameState.map;
      int[] counts = {m.rows * m.columns, 0, 0};
      for (int x = 0; x < m.rows; x++) {
         for (int y = 0; y < m.columns; y++) {
            counts[1] += m.tiles[x][y].isWalkable() ? 0 : 1;
            counts[2] += m.overlays[x][y] != null && m.overlays[x][y].type == 16 ? 1 : 0;
         }
      }
      return counts;
   }

   @Test
   public void placedHouseIsBuiltFromTheStockAndBringsWorkers() {
      start(1);
      int stone = GameState.stockOf(1 << 16);
      int workers = Unit.workers.size();
      Building house = site(3);
      assertFalse(house.isBuilt());
      assertTrue(run(4, () -> house.isBuilt()));
      // Stock codes keep the type in the high 16 bits and the amount in the low ones; the new
      // house takes two units of type 1.
      assertEquals(stone - 2, GameState.stockOf(1 << 16));
      assertEquals(workers + Dispatcher.houseWorkers[0], Unit.workers.size());
   }

   @Test
   public void workplacesFillTheStore() {
      start(2);
      int wood = GameState.stockOf(0);
      int meat = GameState.stockOf(7 << 16);
      run(1.5, null);
      // The day's worker round has put every idle worker into a free workplace slot.
      assertTrue(Unit.idleWorkers.isEmpty());
      assertTrue(GameState.stockOf(0) > wood);
      assertTrue(GameState.stockOf(7 << 16) > meat);
   }

   // A 10x10 map with a river down x = 5, open only at y = 9; bridge cells carry a type-48 part.
   private static void river(boolean gap, int bridgeY) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(0);
      out.writeByte(10);
      out.writeByte(10);
      for (int x = 0; x < 10; x++) {
         for (int y = 0; y < 10; y++) {
            // Tile 0x30 fills x = 5, except that with gap the cell at y = 9 stays tile 0; a bridge
            // part is written as a type short followed by a boolean, and an empty cell as -1
            // alone.
            out.writeShort(x == 5 && (y < 9 || !gap) ? 0x30 : 0);
         }
      }
      for (int x = 0; x < 10; x++) {
         for (int y = 0; y < 10; y++) {
            if (x == 5 && y == bridgeY) {
               out.writeShort(48);
               out.writeBoolean(false);
            } else {
               out.writeShort(-1);
            }
         }
      }
      GameState.startNewGame();
      new TileMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
   }

   private static int walk(Pathfinder p, int x0, int y0, int x1, int y1) {
      assertNotNull(p);
      // The path must hold its own length, start and end at the given cells, move one orthogonal
      // cell at a time, and touch only walkable tiles or bridge cells; the bridge cells are
      // counted.
      assertEquals(p.xs.size, p.length);
      assertEquals(x0, p.xs.get(0));
      assertEquals(y0, p.ys.get(0));
      assertEquals(x1, p.xs.get(p.length - 1));
      assertEquals(y1, p.ys.get(p.length - 1));
      int bridges = 0;
      for (int i = 0; i < p.length; i++) {
         int x = p.xs.get(i), y = p.ys.get(i);
         boolean bridge = GameState.map.overlays[x][y] != null;
         assertTrue(bridge || GameState.map.tiles[x][y].isWalkable());
         bridges += bridge ? 1 : 0;
         if (i > 0) {
            assertEquals(1, Math.abs(x - p.xs.get(i - 1)) + Math.abs(y - p.ys.get(i - 1)));
         }
      }
      return bridges;
   }

   @Test
   public void pathsGoRoundWaterOrOverABridge() throws IOException {
      river(true, -1);
      Pathfinder p = Pathfinder.findPath(2, 2, 8, 2);
      walk(p, 2, 2, 8, 2);
      // Going round through the gap means 7 steps up to y = 9, 6 across and 7 back down, which is
      // 20 steps and so 21 cells.
      assertEquals(6 + 2 * 7 + 1, p.length);
      assertNull(Pathfinder.findPath(3, 3, 3, 3));
      river(true, 2);
      assertEquals(1, walk(Pathfinder.findPath(2, 2, 8, 2), 2, 2, 8, 2));
      assertFalse(Pathfinder.isFlat(5, 2));
      river(false, -1);
      assertNull(Pathfinder.findPath(2, 2, 8, 2));
   }

   @Test
   public void everyCampaignMapHasRoomForEveryBuildingType() {
      // Brute force: every campaign level must have, for each building type 1 to 14, at least one
      // cell where isFree holds.
      for (int level = 0; level < 16; level++) {
         start(level);
         TileMap m = GameState.map;
         for (int type = 1; type < 15; type++) {
            Building b = Building.createBuilt(type, 0, 0, true);
            boolean room = false;
            for (int x = 0; x < m.rows && !room; x++) {
               for (int y = 0; y < m.columns && !room; y++) {
                  room = b.isFree(x, y);
               }
            }
            assertTrue("level " + level + " type " + type, room);
         }
      }
   }

   @Test
   public void goalsMetLeadToTheNextGoalsAndWinTheLevel() {
      GameState.slotUsed[0] = false;
      start(0);
      site(9);
      final int[] dialogs = {0};
      // Used as a condition, it counts and clears the dialogs on every step but never ends run
      // early; in the first run the || skips it once count reaches 1.
      java.util.function.BooleanSupplier closeDialogs = () -> {
         dialogs[0] += GameScreen.dialogs.size();
         GameScreen.dialogs.removeAllElements();
         return false;
      };
      assertTrue(run(0.2, () -> GameState.count == 1 || closeDialogs.getAsBoolean()));
      site(3);
      run(4, closeDialogs);
      assertNull(GameState.map);
      assertTrue(GameState.slotUsed[0]);
      assertTrue(dialogs[0] >= 2);
   }

   @Test
   public void aLoadedMapKeepsTheWeatherOfItsLevel() throws IOException {
      start(2);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      GameState.map.save(new DataOutputStream(bytes));
      TileMap loaded = new TileMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertEquals(15, loaded.rainChance);
      assertEquals(5, loaded.stormChance);
   }

   @Test
   public void aBrokenConditionLosesTheLevelWithoutARecord() {
      GameState.slotUsed[2] = false;
      start(2);
      // This is 1000 units before day 15 ends (15 × 81000 = 1215000). Within a tenth of a day a
      // dialog opens while the map still exists, and once it is cleared the level ends without
      // marking slot 2.
      GameState.gameTime = 15 * 81000 - 1000;
      assertTrue(run(0.1, () -> GameScreen.isDialogOpen()));
      assertNotNull(GameState.map);
      GameScreen.dialogs.removeAllElements();
      run(0.1, null);
      assertNull(GameState.map);
      assertFalse(GameState.slotUsed[2]);
   }
}
