package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/*
 * Paths on the tile grid and the store and tavern bindings of buildings.
 *
 * An instance is one path, as Unit walks it: the cells xs/ys from the start to the goal, both
 * included, each one step from the next in x or y, length = number of cells. findPath searches
 * breadth first over the walkable cells: a cell is walkable when a bridge (an overlay of type 48
 * or 64) lies on it, or when its tile is land and its overlay, if any, is one that Carried.isFree
 * also counts as free (grass, rocks, rubble). Buildings, fields, trees and deposits block; the
 * start and the goal themselves may be occupied. Only when no such path exists (a building shut a
 * passage) the search is repeated letting units cross occupied land cells, never water.
 *
 * pathCost answers the number of steps between two buildings from a cache that is dropped
 * whenever the map changes in a way that can move paths (refresh, reroute, update, reset).
 */
public final class Pathfinder {
   public IntList xs = new IntList(), ys = new IntList();
   public int length;

   // pathCost results: from-building -> (to-building -> Integer steps).
   private static Hashtable costs = new Hashtable();
   // Search buffers, one entry per cell (x * columns + y); kept while the map size stays.
   private static int[] from;
   private static int[] queue;

   private Pathfinder() {
   }

   /** The path between two cells, or null when they are the same cell or no path exists. */
   public static Pathfinder findPath(int x0, int y0, int x1, int y1) {
      TileMap map = GameState.map;
      if (map == null || (x0 == x1 && y0 == y1) || !inside(map, x0, y0) || !inside(map, x1, y1)) {
         return null;
      }
      // The search runs from the goal, so following the links from the start lists the cells in
      // walking order.
      if (!search(map, x1, y1, x0, y0, true) && !search(map, x1, y1, x0, y0, false)) {
         return null;
      }
      Pathfinder path = new Pathfinder();
      int goal = x1 * map.columns + y1;
      int cell = x0 * map.columns + y0;
      while (true) {
         path.xs.add(cell / map.columns);
         path.ys.add(cell % map.columns);
         if (cell == goal) {
            break;
         }
         cell = from[cell];
      }
      path.length = path.xs.size;
      return path;
   }

   /** Steps from one building's cell to another's; the straight distance when no path exists. */
   public static int pathCost(Building start, Building goal) {
      Hashtable row = (Hashtable) costs.get(start);
      if (row == null) {
         row = new Hashtable();
         costs.put(start, row);
      }
      Integer known = (Integer) row.get(goal);
      if (known != null) {
         return known.intValue();
      }
      int cost;
      Pathfinder path = findPath(start.posX, start.posY, goal.posX, goal.posY);
      if (path != null) {
         cost = path.length - 1;
      } else {
         cost = Math.abs(start.posX - goal.posX) + Math.abs(start.posY - goal.posY);
      }
      row.put(goal, new Integer(cost));
      return cost;
   }

   /** The store that serves b: the nearest built store, else the headquarters itself. */
   public static Building storeFor(Building b) {
      Building store = nearest(b, Building.storehouses);
      return store != null ? store : Building.headquarters;
   }

   /** The nearest built type-2 building (where house members go out), or null. */
   public static Building tavernFor(Building b) {
      return nearest(b, Building.taverns);
   }

   private static Building nearest(Building b, Vector list) {
      Building best = null;
      int bestCost = Integer.MAX_VALUE;
      for (int i = 0; i < list.size(); i++) {
         Building candidate = (Building) list.elementAt(i);
         int cost = pathCost(b, candidate);
         if (cost < bestCost) {
            bestCost = cost;
            best = candidate;
         }
      }
      return best;
   }

   /**
    * The tree a woodcutter of b goes to next: the nearest grown one (timer 15 or more, drawn full
    * size) that no other worker holds, else the nearest one with any wood left, else null.
    */
   public static Carried treeFor(Building b) {
      TileMap map = GameState.map;
      Hashtable held = new Hashtable();
      for (int i = 0; i < Unit.workers.size(); i++) {
         Carried c = ((Unit) Unit.workers.elementAt(i)).carried;
         if (c != null) {
            held.put(c, c);
         }
      }
      Carried grown = null;
      Carried any = null;
      int grownDistance = Integer.MAX_VALUE;
      int anyDistance = Integer.MAX_VALUE;
      for (int x = 0; x < map.rows; x++) {
         for (int y = 0; y < map.columns; y++) {
            Carried c = map.overlays[x][y];
            if (c == null || c.type != 16 || c.timer <= 0 || held.containsKey(c)) {
               continue;
            }
            int distance = Math.abs(x - b.posX) + Math.abs(y - b.posY);
            if (c.timer >= 15 && distance < grownDistance) {
               grownDistance = distance;
               grown = c;
            }
            if (distance < anyDistance) {
               anyDistance = distance;
               any = c;
            }
         }
      }
      return grown != null ? grown : any;
   }

   /** False on a bridge, where a unit walking from one raised cell to the next is drawn higher. */
   public static boolean isFlat(int x, int y) {
      TileMap map = GameState.map;
      if (map == null || !inside(map, x, y)) {
         return true;
      }
      Carried c = map.overlays[x][y];
      return c == null || !c.isPushable();
   }

   /**
    * A worker starts working at the dock b and is shown on its part's cell. A part that is no
    * longer on the board gets the cell -1, which keeps the worker off the grid.
    */
   public static void releaseSlotsFor(Building b) {
      Carried part = b.parts[0];
      if (!part.isOnBoard()) {
         part.col = -1;
         part.row = -1;
      }
   }

   /** A dock was built or lowered: its part turned a shore cell into land, so costs may change. */
   public static void reroute(Building b) {
      costs.clear();
   }

   /** A store was placed: its cells now block, and stores are chosen anew. */
   public static void refresh() {
      costs.clear();
   }

   /** Daily: buildings and trees came and went during the day. */
   public static void update() {
      costs.clear();
   }

   /** The session was dropped: forget everything that belonged to its map. */
   public static void reset() {
      costs.clear();
      from = null;
      queue = null;
   }

   private static boolean inside(TileMap map, int x, int y) {
      return x >= 0 && y >= 0 && x < map.rows && y < map.columns;
   }

   private static boolean passable(TileMap map, int x, int y, boolean strict) {
      Carried c = map.overlays[x][y];
      if (c != null && c.isPushable()) {
         return true;
      }
      if (!map.tiles[x][y].isWalkable()) {
         return false;
      }
      return !strict || c == null || c.isSlippery();
   }

   // Breadth-first search from (sx, sy) until (tx, ty) is reached; from[] then links every
   // reached cell to its neighbour one step nearer to (sx, sy).
   private static boolean search(TileMap map, int sx, int sy, int tx, int ty, boolean strict) {
      int cells = map.rows * map.columns;
      if (from == null || from.length != cells) {
         from = new int[cells];
         queue = new int[cells];
      }
      for (int i = 0; i < cells; i++) {
         from[i] = -1;
      }
      int target = tx * map.columns + ty;
      int head = 0;
      int tail = 0;
      int start = sx * map.columns + sy;
      from[start] = start;
      queue[tail++] = start;
      while (head < tail) {
         int cell = queue[head++];
         if (cell == target) {
            return true;
         }
         int x = cell / map.columns;
         int y = cell % map.columns;
         for (int d = 0; d < 4; d++) {
            int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
            int ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
            if (!inside(map, nx, ny)) {
               continue;
            }
            int next = nx * map.columns + ny;
            if (from[next] != -1 || (next != target && !passable(map, nx, ny, strict))) {
               continue;
            }
            from[next] = cell;
            queue[tail++] = next;
         }
      }
      return false;
   }
}
