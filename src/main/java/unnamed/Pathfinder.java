package unnamed;


public final class Pathfinder {
   public static Building bindLeft(Building b) { return null; }
   public static Building bindRight(Building b) { return null; }
   public static Carried createCarried(Building b) { return null; }
   public static Pathfinder findPath(int x0, int y0, int x1, int y1) { return null; }
   public static boolean isFlat(int x, int y) { return false; }
   public static int pathCost(Building from, Building to) { return 0; }
   public static void refresh() { }
   public static void releaseSlotsFor(Building b) { }
   public static void reroute(Building b) { }
   public static void reset() { }
   public static void update() { }
   public IntList xs = new IntList(), ys = new IntList();
   public int length;
}
