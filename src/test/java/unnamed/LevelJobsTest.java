package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Harness;

/*
 * The jobs of a level not covered by RulesTest: days and weather, the fights with the enemy, upgrade
 * and demolition, played with GameScreen's keys on the test thread while the MIDlet waits on its
 * language list; and the stock rules under them.
 */
public class LevelJobsTest {
   private static final int STONE = 1 << 16;

   @BeforeClass
   public static void boot() {
      Harness.start();
      assertTrue(Harness.waitForScreen(48));
   }

   // Runs the game, closing its dialogs, for up to the given days or until the condition holds.
   private static boolean run(double days, BooleanSupplier until) {
      int end = GameState.gameTime + (int) (days * 81000);
      while (GameState.map != null && GameState.gameTime < end && !until.getAsBoolean()) {
         GameState.update();
         GameScreen.dialogs.removeAllElements();
      }
      return GameState.map != null && until.getAsBoolean();
   }

   private static void key(int action) {
      GameScreen.handleKey(action, false);
   }

   // Walks the cursor to the cell with the cursor keys and presses fire.
   private static void click(int row, int col) {
      while (GameScreen.cursorRow != row) {
         key(GameScreen.cursorRow < row ? 2 : 5);
      }
      while (GameScreen.cursorCol != col) {
         key(GameScreen.cursorCol < col ? 4 : 3);
      }
      key(6);
      GameState.update();
   }

   // Fire on b: its panel opens.
   private static void select(Building b) {
      GameScreen.dialogs.removeAllElements();
      while (GameScreen.screenMode != 0) {
         key(8);
      }
      click(b.posX, b.posY);
      for (int i = 0; i < 3 && GameScreen.selectedBuilding != b; i++) {
         GameState.update();
      }
      assertSame(b, GameScreen.selectedBuilding);
      assertEquals(2, GameScreen.screenMode);
   }

   private static Building find(int type, int state) {
      for (int i = 0; i < Building.all.size(); i++) {
         Building b = (Building) Building.all.elementAt(i);
         if (b.type == type && b.state == state) {
            return b;
         }
      }
      return null;
   }

   // The player's building the enemy is marching on.
   private static Building attacked() {
      for (int i = 0; i < Building.all.size(); i++) {
         Building b = (Building) Building.all.elementAt(i);
         if (b.state == 0 && b.station != null) {
            return b;
         }
      }
      return null;
   }

   // Whether a worker of the site carries stone to it.
   private static boolean carrying(Building site) {
      for (int i = 0; i < Unit.workers.size(); i++) {
         Unit u = (Unit) Unit.workers.elementAt(i);
         if (u.target == site && u.carry >> 16 == 1) {
            return true;
         }
      }
      return false;
   }

   // Whether any worker carries stone: to a site, or back to the store once the site is gone.
   private static boolean carryingStone() {
      for (int i = 0; i < Unit.workers.size(); i++) {
         if (((Unit) Unit.workers.elementAt(i)).carry >> 16 == 1) {
            return true;
         }
      }
      return false;
   }

   // A site of the type from the building list (left soft key), placed on the first cell round
   // the headquarters where it fits.
   private static Building site(int type) {
      key(7);
      for (int i = 1; i < type; i++) {
         key(5);
      }
      key(6);
      int count = Building.all.size();
      Building hq = Building.headquarters;
      for (int r = 1; Building.all.size() == count; r++) {
         for (int dx = -r; dx <= r && Building.all.size() == count; dx++) {
            for (int s = -1; s <= 1 && Building.all.size() == count; s += 2) {
               int x = hq.posX + dx, y = hq.posY + s * (r - Math.abs(dx));
               if (x >= 0 && y >= 0 && x < GameState.map.rows && y < GameState.map.columns) {
                  click(x, y);
               }
            }
         }
      }
      Building site = (Building) Building.all.lastElement();
      assertEquals(type, site.type);
      return site;
   }

   @Test
   public void daysPassWithTheWeatherOfTheLevelAndItsMorale() {
      RulesTest.start(14);
      // '#' fast-forwards to the end of the day.
      key(20);
      assertEquals(-1, GameScreen.screenMode);
      assertTrue(run(1.1, () -> GameState.day == 1 && GameScreen.screenMode == 0));
      int[] seen = new int[3];
      int[] morale = {2, -5, -10};
      for (int d = 2; d < 302; d++) {
         // Right after a step the next update runs none: the day's end comes without workers
         // eating, so the morale change is the weather's and the homeless workers'.
         for (int t = GameState.gameTime; t == GameState.gameTime;) {
            GameState.update();
         }
         GameState.gameTime = d * 81000;
         GameState.morale = 50;
         int homeless = Unit.homelessWorkers.size();
         GameState.update();
         assertEquals(d, GameState.day);
         seen[GameState.weather]++;
         assertEquals(50 - 6 * homeless + morale[GameState.weather], GameState.morale);
      }
      // Level 14: rain 35 %, storm 20 % of the rest (13 %).
      assertTrue(seen[1] + " rain", seen[1] > 60 && seen[1] < 150);
      assertTrue(seen[2] + " storm", seen[2] > 15 && seen[2] < 70);
   }

   @Test
   public void anEnemyWaveIsFoughtAtTheBuildingItAttacks() {
      RulesTest.start(11);
      // Once the barracks has trained two soldiers, one wave of two comes the next day.
      Utils.initWaves(-1, 0, 0, 0, 0, 0, 0, 0);
      assertTrue(run(60, () -> Unit.idleSoldiers.size() >= 2));
      Utils.initWaves(GameState.day + 1, 0, 0, 2, 2, 0, 0, 1);
      int won = GameState.fightsWon, lost = GameState.fightsLost;
      Building[] target = {null};
      assertTrue(run(1.1, () -> (target[0] = attacked()) != null));
      Station fight = target[0].station;
      assertTrue(fight.countEnemies() > 0);
      select(target[0]);
      while (Unit.idleSoldiers.size() > 0 && fight.countSoldiers() < 5) {
         key(6);
      }
      assertTrue(fight.countSoldiers() > 0);
      boolean[] arrived = {false};
      assertTrue(run(4, () -> (arrived[0] |= fight.enemiesActive.size() > 0) && target[0].station == null));
      assertEquals(1, GameState.fightsWon - won + GameState.fightsLost - lost);
      assertEquals(GameState.fightsLost - lost, target[0].state);
   }

   @Test
   public void soldiersSentAgainstAnEnemyCampTakeIt() {
      RulesTest.start(11);
      // No waves: the camp keeps its own enemies only.
      Utils.initWaves(-1, 0, 0, 0, 0, 0, 0, 0);
      assertTrue(run(60, () -> Unit.idleSoldiers.size() >= 5));
      Building camp = find(14, 1);
      select(camp);
      // Attack, then send the other soldiers.
      key(6);
      Station fight = camp.station;
      assertTrue(fight.countEnemies() > 0);
      while (fight.countSoldiers() < 5) {
         key(6);
      }
      assertTrue(run(4, () -> camp.station == null));
      assertEquals(0, camp.state);
      assertEquals(1, GameState.fightsWon);
      assertFalse(Building.enemyCamps.contains(camp));
   }

   @Test
   public void anUpgradeIsPaidAndTakesEffectWhenBuilt() {
      RulesTest.start(1);
      Building house = find(3, 0);
      // Stone, which nothing else on this level makes or uses, pays part of it.
      int stone = GameState.stockOf(STONE);
      int workers = Unit.workers.size();
      select(house);
      // Upgrade: a site of the next level, whose workers fetch its cost from the store.
      key(6);
      assertEquals(2, house.level);
      assertFalse(house.isBuilt());
      assertEquals(stone, GameState.stockOf(STONE));
      assertTrue(run(4, () -> house.isBuilt()));
      assertEquals(stone - (Dispatcher.currentStock(3, 2)[1] & 0xFFFF), GameState.stockOf(STONE));
      assertEquals(workers + Dispatcher.houseWorkers[2] - Dispatcher.houseWorkers[1], Unit.workers.size());
   }

   @Test
   public void aDemolishedSiteGivesBackWhatWasDelivered() {
      RulesTest.start(1);
      int stone = GameState.stockOf(STONE);
      Building site = site(14);
      // Stone (which nothing else on this level makes or uses) has reached the site: taken from
      // the store and no worker of the site still carries it; or the site is built.
      assertTrue(run(5, () -> site.isBuilt() || GameState.stockOf(STONE) < stone && !carrying(site)));
      select(site);
      if (site.isBuilt()) {
         // Demolish is below Upgrade.
         key(5);
      }
      key(6);
      assertFalse(Building.all.contains(site));
      assertEquals(stone, GameState.stockOf(STONE));
   }

   @Test
   public void aLoadInHandOfADemolishedSiteIsCountedOnce() {
      RulesTest.start(1);
      int stone = GameState.stockOf(STONE);
      Building site = site(14);
      assertTrue(run(5, () -> carrying(site)));
      select(site);
      key(6);
      assertFalse(Building.all.contains(site));
      // The stone in hand goes back to the store with its worker, and is not refunded as well.
      assertTrue(run(1, () -> !carryingStone()));
      assertEquals(stone, GameState.stockOf(STONE));
   }

   @Test
   public void theDeliveryThatCompletesASiteIsNotHandedBack() {
      RulesTest.start(1);
      Building house = site(3);
      assertTrue(run(10, () -> house.isBuilt()));
      // The builder whose delivery completed it hands no load back onto its list of what it
      // still wants.
      int wanted = 0;
      for (int code : house.stock) {
         wanted += code == -1 ? 0 : code & 0xFFFF;
      }
      assertEquals(0, wanted);
   }

   @Test
   public void addStockFillsTheSlotOfTheCodeUpToCapacity() {
      GameState.startNewGame();
      GameState.capacity = 50;
      GameState.loadStock(new int[] {3 << 16 | 45});
      assertEquals(5, GameState.addStock(3 << 16 | 99, 10));
      assertEquals(50, GameState.stockOf(3 << 16));
      assertEquals(3 << 16 | 50, GameState.getStock(3 << 16 | 7));
      assertEquals(0, GameState.addStock(3 << 16, 1));
      assertEquals(0, GameState.addStock(4 << 16, -3));
      assertEquals(0, GameState.stockOf(4 << 16));
   }

   @Test
   public void takeStockTakesUpToTheWantedAmountButNotLessThanTheLeast() {
      GameState.startNewGame();
      GameState.loadStock(new int[] {2 << 16 | 5});
      assertEquals(5, GameState.takeStock(2 << 16, 3 << 8 | 10));
      assertEquals(0, GameState.stockOf(2 << 16));
      GameState.loadStock(new int[] {2 << 16 | 2});
      assertEquals(0, GameState.takeStock(2 << 16, 3 << 8 | 10));
      assertEquals(2, GameState.stockOf(2 << 16));
      assertEquals(1, GameState.takeStock(2 << 16, 1));
      assertEquals(1, GameState.stockOf(2 << 16));
   }

   @Test
   public void takeExactTakesAllOrNothing() {
      GameState.startNewGame();
      GameState.loadStock(new int[] {6 << 16 | 5});
      assertEquals(0, GameState.takeExact(6 << 16, 6));
      assertEquals(5, GameState.stockOf(6 << 16));
      assertEquals(5, GameState.takeExact(6 << 16, 5));
      assertEquals(0, GameState.stockOf(6 << 16));
   }
}
