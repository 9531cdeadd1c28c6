package unnamed;


public final class Dispatcher {
   public static boolean[] autoPlaceable = new boolean[15];
   public static int[] costs = new int[16];
   public static byte[] defaultTimers = new byte[16];
   public static int[] effects = new int[3];
   public static boolean[] flags = new boolean[16];
   public static int[] goldCosts = new int[3];
   public static int[] incomes = new int[3];
   public static int[] phaseLengths = new int[8];
   public static int[] routes = new int[8];
   public static boolean[] savedFlags = new boolean[16];
   public static int[] slotCounts = new int[3];
   public static int[] slotLimits = new int[8];
   public static int[][] slotTable = new int[16][3];
   public static int[] upkeepCounts = new int[3];
   public static int[] values = new int[3];
   public static int[] workTimes = new int[3];
   public static void advancePhase() { }
   public static void advanceStage(int n) { }
   public static int[] altProgram() { return null; }
   public static void buildingTakenBySideOne(Building b, boolean changed) { }
   public static void buildingTakenBySideZero(Building b, boolean changed) { }
   public static void checkFailed() { }
   public static void completeBuild() { }
   public static int[] currentStock(int type, int level) { return null; }
   public static int[] defaultProgram() { return null; }
   public static void finishSession() { }
   public static int getSlotCode(int code, int typeIndex) { return 0; }
   public static int getState() { return 0; }
   public static int[] initialStock(int type, int level) { return null; }
   public static boolean isBlocked() { return false; }
   public static boolean isEnabled() { return false; }
   public static void markUsed(int id) { }
   public static int maxWork(int type, int level) { return 0; }
   public static void refreshAll() { }
   public static void refreshTable() { }
   public static void register(TileMap map) { }
   public static void resetCounters() { }
   public static void setAutoSave(boolean on) { }
   public static void setEnabled(boolean on) { }
   public static int slotCount(int type, int level) { return 0; }
   public static int spawnCount(int type, int level) { return 0; }
   public static int[] stats(int type, int level, int kind) { return null; }
   public static void tickSlots() { }
   public static void unitArrived(Unit u) { }
}
