package unnamed;

import java.util.Vector;

/*
 * The level rules: how each level's map is generated (register), what it starts with and what it
 * asks for (completeBuild, refreshAll), the worker programs and the tables of counts and costs
 * per building type and level, and the hooks the simulation calls when something happens.
 *
 * Building types: 0 headquarters, 1 storehouse (raises the storage cap), 2 tavern (house members
 * go there), 3 house (homes workers; its members eat and go out), 4 mill (grain to flour),
 * 5 farm (pastures, Carried type 96, give meat; fields, type 112, grain once ripe), 6 bakery
 * (flour to bread), 7 workshop (wood and stone to tools), 8 fishing hut (on a shore),
 * 9 woodcutter, 10 mine (on an ore deposit; stone), 11 market, 12 monument (built in phases),
 * 13 guardhouse (militia), 14 barracks (soldiers; on side 1 an enemy camp).
 * Stock slots: 0 wood, 1 stone, 2 bread, 3 grain, 4 fish, 5 ale, 6 tools, 7 meat, 8 ore,
 * 9 weapons, 10 flour, 11 cloth (5, 8, 9 and 11 only from traders or won levels), 12 militia,
 * 13 soldiers, 14 monument work, 15 construction work, 16 morale, 17 gold, 18 workers,
 * 19 enemies, 20 house members.
 * Texts of this class are the ids 620-699 and the level names 65672-65687 (section "# rules" of
 * /t0 and /t1); the custom map is named by text 126.
 */
public final class Dispatcher {
   private static final int WOOD = 0, STONE = 1, BREAD = 2, GRAIN = 3, FISH = 4, ALE = 5, TOOLS = 6,
         MEAT = 7, ORE = 8, WEAPONS = 9, FLOUR = 10, CLOTH = 11, MILITIA = 12, SOLDIERS = 13,
         MONUMENT = 14, SITE = 15, GOLD = 17, WORKERS = 18;

   // ---- texts
   private static final int TEXT_LEVEL = 65672; // + level type
   private static final int TEXT_CUSTOM_MAP = 126;
   private static final int TEXT_STOCK = 620; // + stock slot
   private static final int TEXT_WORKERS = 641, TEXT_PHASES = 642, TEXT_MORALE = 643, TEXT_WON_FIGHTS = 644,
         TEXT_LOST_FIGHTS = 645, TEXT_ENEMIES = 646, TEXT_HOLD_OUT = 647, TEXT_DAYS_LEFT = 648;
   private static final int TEXT_BUILT = 650; // + building type
   private static final int TEXT_PLACED = 665;
   private static final int TEXT_LEVEL_WON = 670, TEXT_LEVEL_LOST = 671, TEXT_PHASE = 673,
         TEXT_TAKEN_BY_ENEMY = 675, TEXT_ENEMY_HELD = 676, TEXT_TAKEN_FROM_ENEMY = 677, TEXT_HELD = 678,
         TEXT_ALL_MET = 679;
   private static final int TEXT_HINT = 680; // + hint id (markUsed, advanceStage)

   // ---- objective types of GameState (isComplete)
   private static final int STOCK = 0, POPULATION = 4096, PHASES = 8192, MORALE = 12288, HAS_BUILT = 16384,
         PLACED = 20480, BUILT_COUNT = 24576, FIGHTS_WON = 36864, FIGHTS_LOST = 40960, NO_ENEMIES = 45056,
         HOLD_OUT = 49152, DEADLINE = 53248;

   /** Workplaces: built, they take idle workers by themselves (tickSlots). */
   public static boolean[] autoPlaceable = {false, false, false, false, true, true, true, true, true, true, true,
         false, true, true, true};
   /** Added to GameState.bonus when the campaign level of that slot is won. */
   public static int[] winBonus = {3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 12};
   /**
    * Campaign map: copied into GameState.slotTimers by resetSlots. Entry i is the number of
    * levels won (GameState.index) that opens level i: each win opens the next two levels.
    */
   public static byte[] defaultTimers = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8};
   /** Morale a house member gains from a visit, by the level of the tavern. */
   public static int[] tavernMorale = {2, 3, 5};
   /** Hints shown in this campaign (record 1). */
   public static boolean[] shownHints = new boolean[16];
   /** Storage cap a built storehouse adds, by its level. */
   public static int[] storageCaps = {30, 60, 100};
   /** Fight strength of a soldier, by the level of its barracks. */
   public static int[] soldierStrengths = {80, 100, 130};
   /**
    * Work sessions (opcode 0x61) each phase of a monument needs. A phase is open while fewer
    * phases are done (GameState.points) than levels won (GameState.index); the length caps index.
    */
   public static int[] phaseLengths = {3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10};
   /** Things that happened in this level (record 2 or 3): the hint ids of markUsed. */
   public static boolean[] levelEvents = new boolean[16];
   /** Workers a built house homes, by its level. */
   public static int[] houseWorkers = {3, 4, 6};
   /** What a won campaign level gives at the start of every later level (stock codes). */
   public static int[][] slotTable = {{WOOD << 16 | 10}, {MEAT << 16 | 10}, {STONE << 16 | 10}, {BREAD << 16 | 10},
         {FISH << 16 | 10}, {ALE << 16 | 5}, {TOOLS << 16 | 4}, {GOLD << 16 | 30}, {TOOLS << 16 | 4},
         {GOLD << 16 | 30}, {GOLD << 16 | 40}, {TOOLS << 16 | 6}, {GOLD << 16 | 50}, {GOLD << 16 | 60},
         {TOOLS << 16 | 8}, {GOLD << 16 | 80}};
   /** Fight strength of an enemy, by the level of its camp. */
   public static int[] enemyStrengths = {20, 35, 60};
   /** Ticks a house member stays at the tavern, by the tavern's level. */
   public static int[] visitTimes = {80, 60, 40};

   // ---- per building type and level
   // Worker slots: construction workers while unbuilt; for a farm also its number of parts, for
   // a house the members who live in it (a built guardhouse or barracks keeps one).
   private static final int[][] SLOTS = {{2, 2, 2}, {2, 2, 2}, {2, 2, 2}, {1, 2, 3}, {1, 2, 2}, {2, 4, 6},
         {1, 2, 3}, {1, 2, 2}, {2, 3, 4}, {2, 2, 3}, {1, 2, 3}, {3, 3, 3}, {2, 2, 2}, {2, 2, 2}, {2, 2, 2}};
   // Militia (type 13) or soldiers (type 14) housed.
   private static final int[] HOMES = {3, 5, 8};
   // Cost at level 0 as (slot, amount) pairs; a building of level l costs l + 1 times as much.
   private static final int[][] BASE_COST = {{WOOD, 10, STONE, 6}, {WOOD, 6, STONE, 2}, {WOOD, 6, STONE, 4, GOLD, 5},
         {WOOD, 4, STONE, 2}, {WOOD, 6, STONE, 4}, {WOOD, 4}, {WOOD, 6, STONE, 4, TOOLS, 1}, {WOOD, 6, STONE, 4},
         {WOOD, 5}, {WOOD, 4}, {WOOD, 4}, {WOOD, 8, STONE, 6, GOLD, 10}, {WOOD, 8, STONE, 8, TOOLS, 2, GOLD, 10},
         {WOOD, 6, STONE, 6, GOLD, 5}, {WOOD, 8, STONE, 8, TOOLS, 2, GOLD, 10}};
   // Raising the headquarters to level 1 and 2.
   private static final int[][] HQ_UPGRADE = {{WOOD, 12, STONE, 12, GOLD, 15},
         {WOOD, 20, STONE, 20, TOOLS, 6, GOLD, 30}};
   // Morale from one unit of food: [house level][bread, fish, meat].
   private static final int[][] FOOD_MORALE = {{2, 2, 2}, {2, 3, 3}, {3, 3, 4}};
   // Trade (GameState's rates, hitCounts and hits): the price of slots 0-11 in gold, what a
   // trader buys and what he brings.
   private static final int[] PRICES = {2, 3, 4, 2, 4, 6, 8, 4, 5, 10, 3, 6};
   private static final int[] DEMAND = {WOOD << 16 | 10, STONE << 16 | 10, BREAD << 16 | 10, GRAIN << 16 | 10,
         FISH << 16 | 10, TOOLS << 16 | 5, MEAT << 16 | 10, FLOUR << 16 | 10};
   private static final int[] OFFER = {TOOLS << 16 | 5, ALE << 16 | 10, ORE << 16 | 5, WEAPONS << 16 | 5,
         CLOTH << 16 | 5};

   // ---- per level (0-15 campaign, 16 the custom map)
   // Map: rows, columns, corridorCount, blobCount, forestCount, forestSpread, depositCount,
   // borderMask, bridgeLimit, grassChance, rockChance, minRegionSize, rain %, storm %.
   private static final int[][] MAPS = {
         {20, 20, 0, 1, 25, 2, 4, 0, 1, 15, 30, 10, 10, 0},
         {22, 22, 1, 2, 30, 2, 4, 1, 2, 15, 30, 10, 15, 0},
         {24, 22, -1, 2, 35, 2, 6, 4, 2, 12, 30, 12, 15, 5},
         {24, 24, 1, 3, 35, 3, 5, 2, 2, 12, 30, 12, 20, 5},
         {26, 24, -1, 4, 40, 3, 5, 9, 2, 10, 35, 12, 20, 5},
         {26, 26, 2, 2, 45, 3, 6, 0, 1, 10, 35, 14, 20, 10},
         {28, 26, -2, 3, 45, -2, 7, 6, 2, 10, 35, 14, 25, 10},
         {28, 28, 1, 4, 50, 2, 7, 12, 1, 8, 40, 14, 25, 10},
         {30, 28, -2, 4, 55, 3, 8, 3, 2, 8, 40, 16, 25, 10},
         {30, 30, 2, 5, 55, -3, 8, 5, 1, 8, 40, 16, 30, 10},
         {32, 30, -1, 5, 60, 3, 9, 10, 2, 8, 40, 16, 30, 15},
         {32, 32, 2, 6, 60, 4, 9, 15, 1, 6, 45, 18, 30, 15},
         {34, 32, -2, 6, 65, -4, 10, 1, 2, 6, 45, 18, 30, 15},
         {34, 34, 3, 6, 70, 3, 10, 4, 1, 6, 45, 18, 35, 15},
         {36, 34, -3, 7, 75, 4, 11, 8, 2, 6, 45, 20, 35, 20},
         {36, 36, 3, 8, 80, -3, 12, 15, 1, 5, 50, 20, 35, 20}};
   // Largest value of each custom-map stepper (TileMap.customSize, customWater and
   // customForest).
   private static final int CUSTOM_MAX = 4;
   // Preset buildings (level 1; the player's once the headquarters stands).
   private static final int[][] PRESETS = {{1, 3, 5}, {1, 3, 9}, {1, 3, 9, 5}, {1, 3, 3, 9, 5}, {1, 3, 3, 9, 5},
         {1, 3, 3, 9, 5}, {1, 3, 3, 9, 5}, {1, 3, 3, 9, 5, 10}, {1, 3, 3, 9, 5, 10, 7}, {1, 3, 3, 9, 5, 10, 7},
         {1, 3, 3, 9, 5, 10, 7}, {1, 3, 3, 9, 5, 10, 7, 14}, {1, 3, 3, 9, 5, 10, 7, 14, 13},
         {1, 3, 3, 9, 5, 10, 7, 2}, {1, 3, 3, 3, 9, 5, 10, 7, 2}, {1, 3, 3, 3, 9, 5, 10, 7, 14, 13, 2},
         {1, 3, 9, 5}};
   private static final int[] START_STOCK = {WOOD << 16 | 20, STONE << 16 | 12, BREAD << 16 | 15, MEAT << 16 | 10,
         TOOLS << 16 | 2, GOLD << 16 | 60};
   // Enemy camps {count, camp level, enemies per camp} and their waves {first day, least and
   // most days between, least and most units} (Utils.initWaves).
   private static final int[][] CAMPS = {null, null, null, null, null, null, null, null, null, null, {1, 0, 3},
         {1, 0, 4}, {2, 0, 3}, null, null, {2, 1, 4}, null};
   private static final int[][] WAVES = {null, null, null, null, null, null, null, null, null, null,
         {2, 2, 3, 1, 2}, {2, 2, 3, 1, 3}, {2, 2, 3, 2, 3}, null, null, {3, 2, 4, 1, 2}, null};
   // First day a trader comes (-1: none).
   private static final int[] TRADER = {-1, -1, -1, -1, -1, -1, -1, 2, 4, 4, 4, 4, 4, 1, 3, 3, 2};
   // Objectives: the steps of each level, each a list of GameState objectives {type, text,
   // threshold, extra (-1: none)} that must all be met; FAILS lists the conditions that must hold
   // all through the level.
   private static final int[][][][] STEPS = {
         {{o(PLACED, TEXT_PLACED, 9)}, {o(HAS_BUILT, TEXT_BUILT + 9, 9)},
               {stock(WOOD, 25), o(BUILT_COUNT, TEXT_BUILT + 3, 3, 2)}},
         {{o(HAS_BUILT, TEXT_BUILT + 5, 5)}, {stock(GRAIN, 10), o(POPULATION, TEXT_WORKERS, 8)}},
         {{o(HAS_BUILT, TEXT_BUILT + 10, 10)}, {stock(STONE, 20), o(BUILT_COUNT, TEXT_BUILT + 3, 3, 3)}},
         {{o(HAS_BUILT, TEXT_BUILT + 4, 4)}, {stock(FLOUR, 10)}},
         {{o(HAS_BUILT, TEXT_BUILT + 8, 8)}, {o(BUILT_COUNT, TEXT_BUILT + 8, 8, 2), o(POPULATION, TEXT_WORKERS, 10)}},
         {{o(HAS_BUILT, TEXT_BUILT + 2, 2)}, {o(MORALE, TEXT_MORALE, 90), o(BUILT_COUNT, TEXT_BUILT + 3, 3, 4)}},
         {{o(HAS_BUILT, TEXT_BUILT + 4, 4), o(HAS_BUILT, TEXT_BUILT + 6, 6)}, {stock(BREAD, 20)}},
         {{o(HAS_BUILT, TEXT_BUILT + 7, 7), o(HAS_BUILT, TEXT_BUILT + 11, 11)}, {stock(TOOLS, 8)}},
         {{o(HAS_BUILT, TEXT_BUILT + 12, 12)}, {o(PHASES, TEXT_PHASES, 1)}},
         {{o(HAS_BUILT, TEXT_BUILT + 13, 13)}, {stock(MILITIA, 3)}},
         {{o(HAS_BUILT, TEXT_BUILT + 14, 14)}, {stock(SOLDIERS, 3), o(HOLD_OUT, TEXT_HOLD_OUT, 4)}},
         {{stock(SOLDIERS, 4)}, {o(FIGHTS_WON, TEXT_WON_FIGHTS, 1)}},
         {{o(FIGHTS_WON, TEXT_WON_FIGHTS, 1)}, {o(NO_ENEMIES, TEXT_ENEMIES, 0)}},
         {{o(HAS_BUILT, TEXT_BUILT + 11, 11)}, {o(POPULATION, TEXT_WORKERS, 15), o(MORALE, TEXT_MORALE, 80)}},
         {{o(HAS_BUILT, TEXT_BUILT, 0, 1)}, {o(POPULATION, TEXT_WORKERS, 20), o(PHASES, TEXT_PHASES, 2)}},
         {{o(FIGHTS_WON, TEXT_WON_FIGHTS, 1)}, {o(FIGHTS_WON, TEXT_WON_FIGHTS, 2), o(POPULATION, TEXT_WORKERS, 20)}},
         {{o(POPULATION, TEXT_WORKERS, 16)}}};
   private static final int[][][] FAILS = {{}, {o(MORALE, TEXT_MORALE, 10)}, {o(DEADLINE, TEXT_DAYS_LEFT, 15)},
         {o(MORALE, TEXT_MORALE, 10)}, {}, {}, {o(DEADLINE, TEXT_DAYS_LEFT, 20)}, {}, {}, {},
         {o(FIGHTS_LOST, TEXT_LOST_FIGHTS, 3)}, {o(FIGHTS_LOST, TEXT_LOST_FIGHTS, 3)},
         {o(FIGHTS_LOST, TEXT_LOST_FIGHTS, 4)}, {o(DEADLINE, TEXT_DAYS_LEFT, 25)}, {},
         {o(FIGHTS_LOST, TEXT_LOST_FIGHTS, 6)}, {}};

   // ---- worker programs: words opcode << 24 | slot << 16 | count,
   // run in a loop. Word 0 walks to the workplace; its slot and count name what it produces.
   private static final int[][][] WORK = new int[15][3][];
   private static final int[][] FIELDS = new int[3][];
   // Unbuilt buildings: fetch the site's materials from the store and build with them (the slot
   // 15 mark in word 0 hands a load back to the site when the program changes).
   private static final int[] CONSTRUCTION = {w(0x03, SITE, 0), w(0x01, 0, 0), w(0x13, 0, 0), w(0x42, 0, 20)};
   // A woodcutter at level 0 is built by its workers from the trees they fell.
   private static final int[] SELF_BUILD = {w(0x03, WOOD, 0), w(0x04, 0, 0), w(0x41, 0, 30), w(0x12, WOOD, 2),
         w(0x42, 0, 20)};

   static {
      for (int l = 0; l < 3; l++) {
         // house members: fetch food and eat it at home, rest, go to the tavern with a coin and
         // come back with ale
         WORK[3][l] = new int[] {w(0x00, WORKERS, houseWorkers[l]), w(0x03, 0, 0), w(0x01, 0, 0), w(0x30, 0, 1),
               w(0x40, 0, 450), w(0xF1, 0, 0), w(0xF2, GOLD, 1), w(0x05, 0, 0), w(0x43, 0, 0), w(0x31, 0, 1)};
         // mill: 2-4 grain to as much flour
         WORK[4][l] = new int[] {w(0x03, FLOUR, 2 + l), w(0x01, 0, 0), w(0x11, GRAIN, 2 << 8 | 4),
               w(0x40, 0, 70 - 10 * l), w(0x21, FLOUR, 0)};
         // farm: pastures (kind 0) always give meat, fields (kind 1) grain once ripe
         WORK[5][l] = new int[] {w(0x03, MEAT, 2 + l), w(0x04, 0, 0), w(0x41, 0, 70 - 15 * l), w(0x22, MEAT, 2 + l)};
         FIELDS[l] = new int[] {w(0x03, GRAIN, 3), w(0x04, 0, 0), w(0x41, 0, 50 - 10 * l), w(0x22, GRAIN, 3)};
         // bakery: 1-4 flour to twice as much bread, and l more
         int[] more = l == 0 ? new int[0] : new int[] {w(0xA1, 0, l)};
         WORK[6][l] = join(new int[] {w(0x03, BREAD, 2 + l), w(0x01, 0, 0), w(0x11, FLOUR, 1 << 8 | 4),
               w(0x40, 0, 90 - 15 * l), w(0xA3, 0, 2)}, more, new int[] {w(0x21, BREAD, 0)});
         // workshop: a tool for every two wood (2-4 taken) and a stone
         WORK[7][l] = new int[] {w(0x03, TOOLS, 1 + l / 2), w(0x01, 0, 0), w(0x11, WOOD, 2 << 8 | 4),
               w(0xA4, 0, 2), w(0x01, 0, 0), w(0x10, STONE, 1), w(0x40, 0, 100 - 20 * l), w(0x21, TOOLS, 0)};
         // fishing hut
         WORK[8][l] = new int[] {w(0x03, FISH, 3 + l), w(0x40, 0, 80 - 15 * l), w(0x20, FISH, 3 + l),
               w(0xF0, 0, 0)};
         // woodcutter: fells the nearest grown tree bit by bit
         WORK[9][l] = new int[] {w(0x03, WOOD, 2), w(0x04, 0, 0), w(0x41, 0, 40 - 10 * l), w(0x22, WOOD, 2)};
         // mine: breaks 2-4 stones and carries them two at a time
         WORK[10][l] = new int[] {w(0x03, STONE, 2 + l), w(0x40, 0, 80 - 15 * l), w(0xA0, 0, 2 + l),
               w(0x21, STONE, 2), w(0xA7, 0, 0), w(0x03, 0, 0), w(0xA5, 0, 3)};
         // monument: while a phase is open, two stones for three work sessions, then rest at home
         WORK[12][l] = new int[] {w(0x03, MONUMENT, 1), w(0x60, 0, 0), w(0x01, 0, 0), w(0x10, STONE, 2),
               w(0xA0, 0, 3), w(0x40, 0, 60 - 10 * l), w(0x61, 0, 5), w(0xA2, 0, 1), w(0xA6, 0, 5),
               w(0x02, 0, 0), w(0xF1, 0, 0)};
         // guardhouse: pay from the headquarters, training, a new militiaman
         WORK[13][l] = new int[] {w(0x03, MILITIA, 1), w(0x50, 0, 0), w(0x06, 0, 0), w(0x10, GOLD, 2),
               w(0x40, 0, 250 - 50 * l), w(0x52, 0, 0)};
         // barracks: tools and food from the store, training, a new soldier
         WORK[14][l] = new int[] {w(0x03, SOLDIERS, 1), w(0x50, 0, 0), w(0x01, 0, 0), w(0x10, TOOLS, 1),
               w(0x01, 0, 0), w(0x10, MEAT, 2), w(0x40, 0, 300 - 50 * l), w(0x51, 0, 0)};
      }
   }

   // Level end: 0 playing, 1 won, 2 lost (its dialog is showing).
   private static int ending;
   private static boolean hints = true;
   private static boolean briefing;

   private static int w(int op, int slot, int count) {
      return op << 24 | slot << 16 | count;
   }

   private static int[] o(int type, int text, int threshold, int extra) {
      return new int[] {type, text, threshold, extra};
   }

   private static int[] o(int type, int text, int threshold) {
      return o(type, text, threshold, -1);
   }

   private static int[] stock(int slot, int amount) {
      return o(STOCK, TEXT_STOCK + slot, slot << 16 | amount);
   }

   private static int[] join(int[] a, int[] b, int[] c) {
      int[] all = new int[a.length + b.length + c.length];
      System.arraycopy(a, 0, all, 0, a.length);
      System.arraycopy(b, 0, all, a.length, b.length);
      System.arraycopy(c, 0, all, a.length + b.length, c.length);
      return all;
   }

   // The row of the level tables for the current map: its level type, 16 for the custom map.
   private static int level() {
      int type = GameState.map.levelType;
      return type >= 0 && type < 16 ? type : 16;
   }

   // ------------------------------------------------------------------ map and starting setup

   /** Sets the generation and weather parameters of a new map from its level type. */
   public static void register(TileMap map) {
      int[] p;
      if (map.levelType >= 0 && map.levelType < MAPS.length) {
         p = MAPS[map.levelType];
      } else {
         // Custom map: size, water and forest from the three setup steppers.
         int size = Math.max(0, Math.min(CUSTOM_MAX, TileMap.customSize));
         int water = Math.max(0, Math.min(CUSTOM_MAX, TileMap.customWater));
         int forest = Math.max(0, Math.min(CUSTOM_MAX, TileMap.customForest));
         int edge = 20 + 6 * size;
         p = new int[] {edge, edge, (water + 1) / 2 * (water % 2 == 0 ? 1 : -1), 2 * water + size,
               edge * edge * (forest + 1) / 40, forest % 2 == 0 ? 2 + forest / 2 : -2, 3 + forest + size,
               water >= 4 ? 15 : water >= 3 ? 5 : 0, 1 + water / 2, 12, 35, 12, 10 + 5 * water, 5 * water / 2};
      }
      map.rows = p[0];
      map.columns = p[1];
      map.corridorCount = p[2];
      map.blobCount = p[3];
      map.forestCount = p[4];
      map.forestSpread = p[5];
      map.depositCount = p[6];
      map.borderMask = p[7];
      map.bridgeLimit = p[8];
      map.grassChance = p[9];
      map.rockChance = p[10];
      map.minRegionSize = p[11];
      map.rainChance = p[12];
      map.stormChance = p[13];
   }

   /**
    * The level's starting setup on the new map: the preset buildings near the middle, the
    * headquarters among them (which makes the presets the player's and starts the settlement, see
    * refreshAll), enemy camps far from it with their enemies and waves, the trader, the
    * objectives.
    */
   public static void completeBuild() {
      TileMap map = GameState.map;
      int level = level();
      int[] middle = landNear(map, map.rows / 2, map.columns / 2);
      // The first preset stands near the middle, the others and the headquarters near it.
      Building first = null;
      for (int i = 0; i < PRESETS[level].length; i++) {
         Building b = Building.createPreset(PRESETS[level][i]);
         if (put(b, middle[0], middle[1], first) && first == null) {
            first = b;
         }
      }
      Building hq = Building.createBuilt(0, 0, 0, false);
      if (put(hq, middle[0], middle[1], first) && CAMPS[level] != null) {
         // The first camp across the map from the headquarters, the others near a camp.
         for (int i = 0; i < CAMPS[level][0]; i++) {
            put(Building.createBuilt(14, CAMPS[level][1], 1, false), map.rows - 1 - hq.posX,
                  map.columns - 1 - hq.posY, TileMap.findRandomSpawn(14, 1));
         }
         for (int i = CAMPS[level][0] * CAMPS[level][2]; i > 0; i--) {
            Utils.spawn(Unit.create(4));
         }
         int[] waves = WAVES[level];
         Utils.initWaves(waves[0], waves[1], waves[2], waves[3], waves[4], 1, 8, 0);
      }
      GameState.setRates(prices(false));
      GameState.setHitCountOverrides(DEMAND);
      GameState.setHitOverrides(OFFER);
      if (TRADER[level] >= 0) {
         GameState.setSchedule(TRADER[level], 3, 5, 1, 2);
      }
      GameState.stage = level < 16 ? TEXT_LEVEL + level : TEXT_CUSTOM_MAP;
      GameState.count = 0;
      addObjectives(STEPS[level][0], GameState.activeObjectives);
      addObjectives(FAILS[level], GameState.failedObjectives);
   }

   /**
    * The headquarters has just been placed (not on load): the settlement begins with the starting
    * stock, what won campaign levels give (GameState.useSlot) and the first workers, as many as
    * the preset houses home.
    */
   public static void refreshAll() {
      GameState.loadStock(START_STOCK);
      GameState.useSlot(GameState.map.levelType);
      int[] presets = PRESETS[level()];
      for (int i = 0; i < presets.length; i++) {
         if (presets[i] == 3) {
            Unit.createMany(0, houseWorkers[1]);
         }
      }
   }

   private static void addObjectives(int[][] list, Vector into) {
      for (int i = 0; i < list.length; i++) {
         int[] o = list[i];
         into.addElement(new GameState(o[0], o[1], o[2], o[3] < 0 ? null : new Integer(o[3])));
      }
   }

   // The free land cell nearest to (x, y).
   private static int[] landNear(TileMap map, int x, int y) {
      for (int r = 0; r < map.rows + map.columns; r++) {
         for (int dx = -r; dx <= r; dx++) {
            for (int s = -1; s <= 1; s += 2) {
               int cx = x + dx;
               int cy = y + s * (r - Math.abs(dx));
               if (cx >= 0 && cy >= 0 && cx < map.rows && cy < map.columns && map.tiles[cx][cy].isWalkable()
                     && map.overlays[cx][cy] == null) {
                  return new int[] {cx, cy};
               }
            }
         }
      }
      return new int[] {x, y};
   }

   // Places b close to the building near, or to (x, y) when near is null, as TileMap.placeNear
   // and placeNearPoint do; when they give up, anywhere (placeRandomly), and failing that on the
   // first free cell in rings round that point. Returns whether b stands on the map.
   private static boolean put(Building b, int x, int y, Building near) {
      TileMap map = GameState.map;
      if (near != null) {
         map.placeNear(b, 400, near);
         x = near.posX;
         y = near.posY;
      } else {
         map.placeNearPoint(b, 400, x, y);
      }
      if (!Building.all.contains(b)) {
         map.placeRandomly(b);
      }
      for (int r = 0; !Building.all.contains(b) && r < map.rows + map.columns; r++) {
         for (int dx = -r; dx <= r && !Building.all.contains(b); dx++) {
            for (int s = -1; s <= 1 && !Building.all.contains(b); s += 2) {
               if (b.isFree(x + dx, y + s * (r - Math.abs(dx)))) {
                  b.place();
               }
            }
         }
      }
      return Building.all.contains(b);
   }

   // ------------------------------------------------------------------ tables

   /** Program of a built building's worker of this kind (null: none); the same array every call. */
   public static int[] stats(int type, int level, int kind) {
      if (type < 0 || type >= WORK.length || level < 0 || level > 2) {
         return null;
      }
      if (kind == 1) {
         return type == 5 ? FIELDS[level] : null;
      }
      return kind == 0 ? WORK[type][level] : null;
   }

   /** Workers of a woodcutter of level 0 that is not built yet. */
   public static int[] defaultProgram() {
      return SELF_BUILD;
   }

   /** Workers of every other building that is not built yet. */
   public static int[] altProgram() {
      return CONSTRUCTION;
   }

   public static int slotCount(int type, int level) {
      return SLOTS[type][level];
   }

   /** Militia or soldiers a guardhouse or barracks homes. */
   public static int maxWork(int type, int level) {
      return type == 13 || type == 14 ? HOMES[level] : 0;
   }

   public static int spawnCount(int type, int level) {
      return maxWork(type, level);
   }

   /** Cost of a new building at this level (a fresh array the building uses up). */
   public static int[] initialStock(int type, int level) {
      return cost(BASE_COST[type], level + 1);
   }

   /** Cost of raising a building to this level (a fresh array). */
   public static int[] currentStock(int type, int level) {
      if (type == 0 && level > 0) {
         return cost(HQ_UPGRADE[Math.min(level, 2) - 1], 1);
      }
      return cost(BASE_COST[type], Math.max(level, 1));
   }

   private static int[] cost(int[] pairs, int factor) {
      int[] codes = new int[pairs.length / 2];
      for (int i = 0; i < codes.length; i++) {
         codes[i] = pairs[2 * i] << 16 | pairs[2 * i + 1] * factor;
      }
      return codes;
   }

   /** Morale a house member gains from one unit of food (slot 2, 4 or 7) by the house's level. */
   public static int foodMorale(int code, int houseLevel) {
      int slot = code >> 16;
      int food = slot == BREAD ? 0 : slot == FISH ? 1 : slot == MEAT ? 2 : -1;
      if (food < 0 || houseLevel < 0 || houseLevel > 2) {
         return 0;
      }
      return FOOD_MORALE[houseLevel][food];
   }

   // Trade prices as stock codes; varied by up to a quarter when asked.
   private static int[] prices(boolean vary) {
      int[] codes = new int[PRICES.length];
      for (int i = 0; i < PRICES.length; i++) {
         int price = PRICES[i];
         if (vary) {
            price = Math.max(1, price + Utils.randomRange(-price / 4, price / 4));
         }
         codes[i] = i << 16 | price;
      }
      return codes;
   }

   /** A trader came or went (GameState.timed changed): the prices are set anew. */
   public static void refreshTable() {
      GameState.setRates(prices(true));
   }

   // ------------------------------------------------------------------ level progress

   /** All current objectives are met: the next step's objectives, or the level is won. */
   public static void finishSession() {
      if (ending != 0) {
         end();
         return;
      }
      int[][][] steps = STEPS[level()];
      if (GameState.count + 1 < steps.length) {
         GameState.count++;
         GameState.activeObjectives.removeAllElements();
         addObjectives(steps[GameState.count], GameState.activeObjectives);
         GameState.showSummary();
         return;
      }
      ending = 1;
      tell(TEXT_LEVEL_WON, TEXT_ALL_MET);
   }

   /** A condition of the level no longer holds: the level is lost. */
   public static void checkFailed() {
      if (ending != 0) {
         end();
         return;
      }
      ending = 2;
      tell(TEXT_LEVEL_LOST, GameState.stage);
   }

   // Once the dialog is closed: a won level is recorded (GameState.endLevel(true)); a lost
   // campaign level goes back to the campaign map without that record (and its saved game is
   // dropped), a lost custom map to the main menu.
   private static void end() {
      if (GameScreen.isDialogOpen()) {
         return;
      }
      int result = ending;
      ending = 0;
      if (result == 1) {
         GameState.endLevel(true);
      } else if (GameState.map.levelType >= 0) {
         GameState.endLevel(false);
      } else {
         GameState.save(false);
      }
   }

   /** Start of a new level (not a restored one): its end is reset and its goals are shown. */
   public static void resetCounters() {
      ending = 0;
      if (briefing && GameState.map.levelType >= 0) {
         GameState.showSummary();
      }
      briefing = false;
   }

   /** A session starts; true: show the level's goals when its play begins (resetCounters). */
   public static void setBriefing(boolean on) {
      briefing = on;
      ending = 0;
   }

   /** The objective step the level has reached. */
   public static int getState() {
      return GameState.count;
   }

   /** Whether hints are shown (markUsed). */
   public static boolean isEnabled() {
      return hints;
   }

   public static void setEnabled(boolean on) {
      hints = on;
   }

   /**
    * Something happened for the first time in this level: 3 the headquarters grew, 8 the first
    * soldier, 9 the first militiaman, 10 enemies at a building. Its hint shows once a campaign.
    */
   public static void markUsed(int id) {
      if (id < 0 || id >= levelEvents.length || levelEvents[id]) {
         return;
      }
      levelEvents[id] = true;
      if (hints && !shownHints[id]) {
         shownHints[id] = true;
         tell(GameState.stage, TEXT_HINT + id);
      }
   }

   /** The headquarters was built up to a higher level (3 for level 1). */
   public static void advanceStage(int id) {
      markUsed(id);
   }

   /** A phase of a monument is done (GameState.points rose). */
   public static void advancePhase() {
      tell(GameState.stage, TEXT_PHASE);
   }

   /**
    * Daily: every site or workplace without a worker gets one (an idle one, or for a site one
    * from the workplace with the most workers), then idle workers fill the free slots of sites
    * and then of workplaces. New militia and soldiers find homes.
    */
   public static void tickSlots() {
      if (GameState.map == null) {
         return;
      }
      for (int pass = 0; pass < 3; pass++) {
         for (int i = 0; i < Building.all.size(); i++) {
            Building b = (Building) Building.all.elementAt(i);
            int workers = b.freeSlotIndex();
            if (b.state != 0 || (b.isBuilt() && !autoPlaceable[b.type]) || workers >= b.slotCount()
                  || (pass == 0 && workers > 0) || (pass == 1 && b.isBuilt())) {
               continue;
            }
            if (pass == 0 && Unit.idleWorkers.size() == 0 && !b.isBuilt()) {
               Building busiest = null;
               for (int j = 0; j < Building.all.size(); j++) {
                  Building other = (Building) Building.all.elementAt(j);
                  if (other.state == 0 && other.isBuilt() && autoPlaceable[other.type] && other.freeSlotIndex() > 1
                        && (busiest == null || other.freeSlotIndex() > busiest.freeSlotIndex())) {
                     busiest = other;
                  }
               }
               if (busiest != null) {
                  busiest.removeUnit();
               }
            }
            int goal = pass == 0 ? 1 : b.slotCount();
            while (b.freeSlotIndex() < goal && Unit.idleWorkers.size() > 0) {
               b.fillSlot();
            }
            if (b.freeSlotIndex() > workers) {
               b.refreshSlots();
            }
         }
      }
      Unit.assignHomelessMilitia();
      Unit.assignHomelessSoldiers();
   }

   /** A unit reached a building under attack; the first enemy there is announced. */
   public static void unitArrived(Unit u) {
      if (u.role == 4) {
         markUsed(10);
      }
   }

   /** Side 1 won the fight over b: it took b (held false) or held its own camp (held true). */
   public static void buildingTakenBySideOne(Building b, boolean held) {
      tell(GameState.stage, held ? TEXT_ENEMY_HELD : TEXT_TAKEN_BY_ENEMY);
   }

   /** The player won the fight over b: took it from side 1 (true) or held it (false). */
   public static void buildingTakenBySideZero(Building b, boolean taken) {
      tell(GameState.stage, taken ? TEXT_TAKEN_FROM_ENEMY : TEXT_HELD);
   }

   // A dialog with a title and a line, as GameState.showSummary builds its own.
   private static void tell(int title, int text) {
      GameScreen dialog = new GameScreen();
      dialog.setDialogCode(16512);
      dialog.addLabel(Utils.getText(title), 1, 0, 1, Utils.colorOf(21), Utils.colorOf(21));
      dialog.addLabel(Utils.getText(text), 2, 0, 1, Utils.colorOf(22), Utils.colorOf(22));
      GameScreen.enqueueDialog(dialog);
   }

   // isBlocked: true while the record store refuses writes (the last write
   // failed: memory full or unavailable). GameState.endLevel then drops the campaign record 1,
   // which that failed write may have left half written, instead of recording the won level,
   // and shows screen 50.
   public static boolean isBlocked() {
      return Utils.writeFailed();
   }
}
