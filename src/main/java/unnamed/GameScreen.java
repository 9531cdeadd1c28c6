package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
   public static int cameraX;
   public static int cameraY;
   public static boolean highlighted;
   public static int lastAction;
   public static int lastSlot;
   public static int selectedSlot;
   public static boolean selectionLocked;
   public static int maxCol;
   public static int maxRow;
   public static int minCol;
   public static int minRowBound;
   public static int screenMode;
   public static Building selectedUnit;
   public void addLabel(String text, int font, int a, int b, int c1, int c2) { }
   public void setDialogCode(int code) { }
   public static void applyScrolling() { }
   public static void drawMap(Graphics g) { }
   public static void drawSlot(Graphics g, int x, int y, int code, boolean on) { }
   public static void drawSlotOverlay(Graphics g, int x, int y, int code, int a, boolean on, int w) { }
   public static void drawSlotWithLabel(Graphics g, int x, int y, int code, boolean on, int frame, boolean wide) { }
   public static void drawTimer(Graphics g, int x, int y, int value, int max, boolean flag, int width) { }
   public static void enqueueDialog(GameScreen d) { }
   public static void enterMap() { }
   public static boolean handleAction(int action) { return false; }
   public static boolean handleKey(int action, boolean held) { return false; }
   public static boolean handleSoftKey(int action) { return false; }
   public static void handleTileClick() { }
   public static boolean isDialogOpen() { return false; }
   public static boolean isUnitSelected(Building b) { return false; }
   public static void openContextMenu() { }
   public static void paint(Graphics g) { }
   public static void resetGame() { }
   public static void setActive(boolean on) { }
   public static void setMode(int mode) { }
   public static void setSelectedUnit(Building b) { }
   public static int statusOf(int level) { return 0; }
   public static void tick() { }
   public static void update(Resources state) { }
   public static void updateBounds() { }
   public static void updateCursor() { }
   public static void updateTileBounds() { }
}
