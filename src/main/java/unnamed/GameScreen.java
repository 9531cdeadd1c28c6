package unnamed;

import game.HG;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * The in-level view (image index 1) and the campaign map (image index 2). In a level: the camera
 * (cameraX/cameraY, the world pixel at the screen's top-left; cell (r,c) is at x = 32(r+c),
 * y = 16(c-r)), the visible cell range TileMap.render draws, the cursor on the grid, the HUD, the
 * player's actions (choose and place a building, its state panel with upgrade, cancel upgrade,
 * demolish and the fight at it) and the dialog queue. An instance is one dialog (GameState.render
 * and showSummary fill it). screenMode: -1 fast-forward (GameState.pauseGame), 0 map and cursor,
 * 1 choosing or placing a building, 2 the selected building's panel.
 */
public final class GameScreen {
   public static int cameraX;
   public static int cameraY;
   // Copied from Dispatcher.isEnabled() and Dispatcher.getState() when a level starts
   // (GameState.continueGame); nothing here reads them back.
   public static boolean hintsEnabled;
   public static int objectiveStep;
   // Campaign map, 1-based (0 = none); saved in record 1. lastSlot is the level last won,
   // selectedSlot the level under the map's selection, selectionLocked is set while a level
   // chosen on the map is being started.
   public static int lastSlot;
   public static int selectedSlot;
   public static boolean selectionLocked;
   public static int maxCol;
   public static int maxRow;
   public static int minCol;
   public static int minRowBound;
   public static int screenMode;
   public static Building selectedBuilding;

   private static final int MODE_BUILD = 1;
   private static final int MODE_PANEL = 2;
   // Levels per building type, from the type name ids Building.lookupLabel has room for.
   private static final int[] LEVELS = {3, 3, 3, 3, 1, 3, 3, 3, 3, 3, 3, 1, 1, 3, 3};
   // Panel actions; the text of action a is 408 + a.
   private static final int UPGRADE = 0, CANCEL = 1, DEMOLISH = 2, ATTACK = 3, SEND_SOLDIERS = 4,
         SEND_MILITIA = 5, RECALL_SOLDIERS = 6, RECALL_MILITIA = 7;
   private static final int WHITE = 0xFFFFFF, DARK = 0x202020, GOLD = 0xFFD040;

   static int cursorRow;
   static int cursorCol;
   private static int minCamX, maxCamX, minCamY, maxCamY;
   private static int repeatTicks;
   private static boolean clickPending;
   private static int menuIndex;
   private static int[] menu = new int[15];
   private static int menuCount;
   private static int[][] costs = new int[15][];
   // The building being placed (screenMode 1); partsMode while the parts of a type-5 site are
   // placed one by one, partsLocked when they belong to an upgrade, which cannot be dropped.
   private static Building placing;
   private static boolean partsMode;
   private static boolean partsLocked;
   private static int partKind;
   // The next part of a type-5 site, shown at the cursor until placed.
   private static Carried preview;
   static Vector dialogs = new Vector();
   private static int mapTicks;

   // One dialog: its labels (text, then font, a, style, colour, outline) and its soft-key frame.
   private Vector texts = new Vector();
   private Vector styles = new Vector();
   private int code;

   public GameScreen() {
   }

   public void addLabel(String text, int font, int a, int style, int c1, int c2) {
      this.texts.addElement(text);
      this.styles.addElement(new int[] {font, a, style, c1, c2});
   }

   public void setDialogCode(int code) {
      this.code = code;
   }

   public static void enqueueDialog(GameScreen d) {
      dialogs.addElement(d);
   }

   // True while a dialog is shown; on the campaign map it is also the key-release result.
   public static boolean isDialogOpen() {
      return dialogs.size() > 0;
   }

   private static int floorDiv(int a, int b) {
      return a >= 0 ? a / b : -((b - 1 - a) / b);
   }

   private static int clamp(int v, int lo, int hi) {
      return v < lo ? lo : (v > hi ? hi : v);
   }

   // Camera limits for the current map, the cursor on the headquarters (or the map centre), and
   // a fresh HUD; runs when a level starts. From now on the game may be paused.
   public static void updateBounds() {
      TileMap m = GameState.map;
      // Room for the top bar (two rows) and the soft-key row.
      minCamX = -32;
      maxCamX = 32 * (m.rows + m.columns - 2) + 96 - Utils.screenWidth;
      minCamY = -16 * (m.rows - 1) - 64 - 44;
      maxCamY = 16 * (m.columns - 1) + 64 + 20 - Utils.screenHeight;
      if (maxCamX < minCamX) {
         minCamX = maxCamX = (minCamX + maxCamX) / 2;
      }
      if (maxCamY < minCamY) {
         minCamY = maxCamY = (minCamY + maxCamY) / 2;
      }
      if (Building.headquarters != null) {
         cursorRow = Building.headquarters.posX;
         cursorCol = Building.headquarters.posY;
      } else {
         cursorRow = m.rows / 2;
         cursorCol = m.columns / 2;
      }
      updateCursor();
      cameraX = clamp(32 * (cursorRow + cursorCol) + 32 - Utils.screenWidth / 2, minCamX, maxCamX);
      cameraY = clamp(16 * (cursorCol - cursorRow) + 16 - Utils.screenHeight / 2, minCamY, maxCamY);
      selectedBuilding = null;
      placing = null;
      partsMode = false;
      clickPending = false;
      screenMode = 0;
      HG.pauseEnabled = true;
   }

   // Moves the camera a third of the way towards keeping the cursor in the middle half of the
   // screen, within the map's limits.
   public static void applyScrolling() {
      int x = 32 * (cursorRow + cursorCol) + 32;
      int y = 16 * (cursorCol - cursorRow) + 16;
      int w = Utils.screenWidth, h = Utils.screenHeight;
      int tx = clamp(cameraX, x - w * 3 / 4, x - w / 4);
      int ty = clamp(cameraY, y - h * 3 / 4, y - h / 4);
      tx = clamp(tx, minCamX, maxCamX) - cameraX;
      ty = clamp(ty, minCamY, maxCamY) - cameraY;
      cameraX += tx / 3 != 0 ? tx / 3 : tx;
      cameraY += ty / 3 != 0 ? ty / 3 : ty;
   }

   // Keeps the cursor on the map.
   public static void updateCursor() {
      cursorRow = clamp(cursorRow, 0, GameState.map.rows - 1);
      cursorCol = clamp(cursorCol, 0, GameState.map.columns - 1);
   }

   // The cells whose 64x32 tile, or anything up to 96 pixels tall standing on it, reaches the
   // screen: s = r+c and d = c-r ranges from the camera, then their bounding box, clamped.
   public static void updateTileBounds() {
      int sMin = floorDiv(cameraX - 64, 32);
      int sMax = floorDiv(cameraX + Utils.screenWidth, 32) + 1;
      int dMin = floorDiv(cameraY - 32, 16);
      int dMax = floorDiv(cameraY + Utils.screenHeight + 96, 16) + 1;
      int rows = GameState.map.rows, columns = GameState.map.columns;
      minCol = clamp(floorDiv(sMin + dMin, 2), 0, columns - 1);
      maxCol = clamp(floorDiv(sMax + dMax + 1, 2), 0, columns - 1);
      minRowBound = clamp(floorDiv(sMin - dMax, 2), 0, rows - 1);
      maxRow = clamp(floorDiv(sMax - dMin + 1, 2), 0, rows - 1);
   }

   // Carries out the fire key of the last frame: on the map it selects the building under the
   // cursor or opens the building list on an empty cell; while placing it places.
   public static void handleTileClick() {
      if (!clickPending) {
         return;
      }
      clickPending = false;
      if (screenMode == 0) {
         Carried c = GameState.map.overlays[cursorRow][cursorCol];
         if (c != null && c.owner != null && Building.all.contains(c.owner)) {
            setSelectedBuilding(c.owner);
         } else {
            openBuildList();
         }
      } else if (screenMode == MODE_BUILD && placing != null) {
         placeAtCursor();
      }
   }

   private static void placeAtCursor() {
      Building b = placing;
      if (partsMode) {
         if (nextPart().isFree(cursorRow, cursorCol)) {
            preview.place();
            preview = null;
            if (b.allPartsReady()) {
               placing = null;
               partsMode = false;
               setMode(0);
               b.place();
            }
         }
      } else if (b.isFree(cursorRow, cursorCol)) {
         // An unbuilt site opens its panel through openContextMenu.
         placing = null;
         setMode(0);
         if (b.place()) {
            // A type-5 site: its head stands, its parts follow.
            placing = b;
            partsMode = true;
            partsLocked = false;
            partKind = 0;
            setMode(MODE_BUILD);
         }
      }
   }

   private static Carried nextPart() {
      if (preview == null) {
         preview = (Carried) placing.getChild(placing.getChildTypes()[partKind]);
      }
      return preview;
   }

   // Types the player may build: only the headquarters while there is none (the clock stands
   // still until it is placed, and it stands built at once), else every type with a cost table.
   // A new site is paid by its workers fetching its initialStock from the stock.
   private static void openBuildList() {
      selectedBuilding = null;
      placing = null;
      partsMode = false;
      menuCount = 0;
      for (int t = Building.headquarters == null ? 0 : 1; t < 15; t++) {
         int[] cost = Dispatcher.initialStock(t, 0);
         if (cost != null || t == 0) {
            costs[menuCount] = cost == null ? new int[0] : cost;
            menu[menuCount++] = t;
         }
         if (Building.headquarters == null) {
            break;
         }
      }
      setMode(MODE_BUILD);
   }

   public static void setMode(int mode) {
      screenMode = mode;
      menuIndex = 0;
   }

   public static boolean isBuildingSelected(Building b) {
      return selectedBuilding == b && screenMode != 0 && screenMode != MODE_BUILD;
   }

   // Opens (or refreshes) the panel of b, with the cursor on it.
   public static void setSelectedBuilding(Building b) {
      int index = selectedBuilding == b && screenMode == MODE_PANEL ? menuIndex : 0;
      selectedBuilding = b;
      cursorRow = b.posX;
      cursorCol = b.posY;
      setMode(MODE_PANEL);
      menuIndex = index;
   }

   // A site the player has just placed shows its panel; sites laid out before the level runs, or
   // while the player is placing another, do not.
   public static void openContextMenu() {
      if (GameState.map.initialized && selectedBuilding != null && placing == null) {
         setSelectedBuilding(selectedBuilding);
      } else {
         selectedBuilding = null;
      }
   }

   // The actions the panel of b offers now, into menu[0..menuCount-1].
   private static void panelActions(Building b) {
      menuCount = 0;
      if (b.station != null) {
         if (Unit.idleSoldiers.size() > 0 && b.station.countSoldiers() < 5) {
            menu[menuCount++] = SEND_SOLDIERS;
         }
         if (Unit.idleMilitia.size() > 0 && b.station.countMilitia() < 5) {
            menu[menuCount++] = SEND_MILITIA;
         }
         if (b.station.countSoldiers() > 0) {
            menu[menuCount++] = RECALL_SOLDIERS;
         }
         if (b.station.countMilitia() > 0) {
            menu[menuCount++] = RECALL_MILITIA;
         }
      } else if (b.state == 0) {
         if (b.isBuilt()) {
            if (b.level + 1 < LEVELS[b.type] && Dispatcher.currentStock(b.type, b.level + 1) != null) {
               menu[menuCount++] = UPGRADE;
            }
         } else if (b.level > b.baseLevel) {
            menu[menuCount++] = CANCEL;
         }
         if (b.type != 0) {
            menu[menuCount++] = DEMOLISH;
         }
      } else if (b.state == 1 && Unit.idleSoldiers.size() + Unit.idleMilitia.size() > 0) {
         menu[menuCount++] = ATTACK;
      }
      menuIndex = clamp(menuIndex, 0, Math.max(0, menuCount - 1));
   }

   private static void runAction(Building b, int action) {
      switch (action) {
         case UPGRADE:
            if (b.upgrade()) {
               // A type-5 upgrade asks for its new parts before the site is registered.
               selectedBuilding = null;
               placing = b;
               partsMode = true;
               partsLocked = true;
               partKind = 0;
               setMode(MODE_BUILD);
            }
            return;
         case CANCEL:
            b.cancelUpgrade();
            break;
         case DEMOLISH:
            b.destroy();
            selectedBuilding = null;
            setMode(0);
            return;
         case ATTACK:
            new Station(b).fillSoldiers();
            break;
         case SEND_SOLDIERS:
            b.station.fillSoldiers();
            break;
         case SEND_MILITIA:
            b.station.fillMilitia();
            break;
         case RECALL_SOLDIERS:
            b.station.releaseSoldiers(false);
            break;
         case RECALL_MILITIA:
            b.station.releaseMilitia(false);
            break;
      }
      if (ATTACK == action && b.station != null && b.station.countSoldiers() == 0) {
         b.station.fillMilitia();
      }
      setSelectedBuilding(b);
   }

   private static void moveCursor(int action) {
      switch (action) {
         case 2:
            cursorRow++;
            break;
         case 3:
            cursorCol--;
            break;
         case 4:
            cursorCol++;
            break;
         case 5:
            cursorRow--;
            break;
      }
      updateCursor();
   }

   /*
    * Key press in a level (actions of HG's control table). Cursor keys 2-5 move the cursor: up
    * and down along the first grid index, left and right along the second; they are left
    * unconsumed so HG keeps reporting them while held, and a held key repeats after 8 frames.
    * Fire acts on the cursor cell, the left soft key opens the building list, '*' shows the
    * objectives and '#' skips to the end of the day. In the lists 2/5 move, fire or the left
    * soft key choose and the right soft key goes back. An unconsumed right soft key on the map
    * opens the in-level menu (Stage); digit 0 is left to HG's pause.
    */
   public static boolean handleKey(int action, boolean held) {
      if (GameState.map == null || screenMode == -1) {
         return false;
      }
      if (screenMode == MODE_PANEL && selectedBuilding == null) {
         setMode(0);
      }
      if (dialogs.size() > 0) {
         if (!held && action >= 6 && action <= 8) {
            dialogs.removeElementAt(0);
         }
         return action >= 2 && action <= 8;
      }
      boolean list = screenMode == MODE_PANEL || screenMode == MODE_BUILD && placing == null;
      if (action >= 2 && action <= 5 && !list) {
         if (!held) {
            repeatTicks = 0;
         } else if (++repeatTicks < 8 || (repeatTicks & 1) != 0) {
            return false;
         }
         moveCursor(action);
         return false;
      }
      if (held) {
         return false;
      }
      if (list && (action == 2 || action == 5)) {
         if (menuCount > 0) {
            menuIndex = (menuIndex + (action == 2 ? menuCount - 1 : 1)) % menuCount;
         }
         return true;
      }
      switch (screenMode) {
         case 0:
            switch (action) {
               case 6:
                  clickPending = true;
                  return true;
               case 7:
                  openBuildList();
                  return true;
               case 19:
                  GameState.showSummary();
                  return true;
               case 20:
                  GameState.pauseGame();
                  return true;
            }
            return false;
         case MODE_BUILD:
            if (action == 8) {
               if (placing == null) {
                  setMode(0);
               } else if (partsMode && partsLocked) {
                  // The parts of an upgrade must be placed; the menu stays reachable.
                  return false;
               } else {
                  dropPlacing();
               }
               return true;
            }
            if (action == 7 && partsMode) {
               forget(preview);
               preview = null;
               partKind = (partKind + 1) % placing.getChildTypes().length;
            } else if ((action == 6 || action == 7) && placing != null) {
               clickPending = true;
            } else if ((action == 6 || action == 7) && menuCount > 0) {
               placing = Building.createBuilt(menu[menuIndex], 0, 0, true);
            }
            return action == 6 || action == 7;
         case MODE_PANEL:
            if (action == 8) {
               selectedBuilding = null;
               setMode(0);
               return true;
            }
            if (action == 6 || action == 7) {
               panelActions(selectedBuilding);
               if (menuCount > 0) {
                  runAction(selectedBuilding, menu[menuIndex]);
               }
               return true;
            }
            return action == 3 || action == 4;
      }
      return false;
   }

   // Drops the building being placed (the parts of a new type-5 site already on the map too)
   // and goes back to the building list.
   private static void dropPlacing() {
      for (int i = 0; i < placing.parts.length; i++) {
         if (partsMode && placing.parts[i] != null) {
            placing.parts[i].remove();
         }
         forget(placing.parts[i]);
      }
      forget(preview);
      preview = null;
      openBuildList();
   }

   // A part that will never stand on the map stops its animation.
   private static void forget(Carried part) {
      if (part != null && part.anim != null) {
         part.anim.unregister();
      }
   }

   // Key release in a level: nothing acts on releases (a held cursor key stops by itself).
   public static boolean handleRelease(int action) {
      return false;
   }

   public static void paint(Graphics g) {
      int w = Utils.screenWidth, h = Utils.screenHeight;
      int fh = Utils.fontHeight(1);
      int left = 401, right = 402;
      if (placing == null && screenMode != MODE_BUILD) {
         Utils.drawIcon(g, 32 * (cursorRow + cursorCol) - cameraX, 16 * (cursorCol - cursorRow) - cameraY, 26, 0);
      } else if (placing != null) {
         // Each cell of the building (or the next part) at the cursor, marked free or not.
         if (partsMode) {
            nextPart().isFree(cursorRow, cursorCol);
            preview.drawMarker(g);
            text(g, w / 2, h - fh - 2, Building.lookupLabel(preview.type, 0), 33, WHITE);
            left = 428;
         } else {
            placing.isFree(cursorRow, cursorCol);
            placing.drawParts(g);
            text(g, w / 2, h - fh - 2, Building.lookupLabel(placing.type, 0), 33, WHITE);
            left = 405;
         }
         right = partsMode && partsLocked ? 402 : 404;
      }
      paintStock(g, w);
      if (screenMode == MODE_BUILD && placing == null) {
         paintBuildList(g, w, h);
         left = 403;
         right = 404;
      } else if (screenMode == MODE_PANEL && selectedBuilding != null) {
         paintPanel(g, selectedBuilding, w, h);
         left = 403;
         right = 404;
      }
      if (dialogs.size() > 0) {
         paintDialog(g, w, h);
         return;
      }
      if (screenMode != -1) {
         text(g, 2, h, Utils.getText(left), 36, WHITE);
         text(g, w - 2, h, Utils.getText(right), 40, WHITE);
      }
   }

   private static void text(Graphics g, int x, int y, String s, int anchor, int color) {
      Utils.drawText(g, x, y, s, 1, anchor, 1, color, 0);
   }

   private static void box(Graphics g, int x, int y, int w, int h) {
      g.setColor(DARK);
      g.fillRect(x, y, w, h);
      g.setColor(WHITE);
      g.drawRect(x, y, w - 1, h - 1);
   }

   // The top bar: every stored good (slots 0-11, 14, 15 and 17) with its amount, then the day,
   // the people (slot 18) and the morale bar.
   private static void paintStock(Graphics g, int w) {
      int x = 2, y = 2;
      for (int slot = 0; slot < 18; slot++) {
         int n = GameState.stockOf(slot << 16);
         if (slot == 12 || slot == 13 || slot == 16 || n <= 0) {
            continue;
         }
         // Wide amounts take room before their frame.
         int cell = Math.max(18, Utils.measureText(String.valueOf(n), Utils.fontOf(1)) + 3);
         if (x + cell > w) {
            x = 2;
            y += 20;
         }
         drawSlot(g, x + cell - 18, y, slot << 16 | n, n >= GameState.capacity && slot != 17);
         x += cell;
      }
      y += 20;
      text(g, 2, y, Utils.getText(400) + ' ' + (GameState.day + 1), 20, WHITE);
      drawSlot(g, w / 2 - 20, y, 18 << 16 | GameState.stockOf(18 << 16), false);
      drawTimer(g, w / 2, y, 16 << 16 | GameState.morale, 100, false, w / 2 - 2);
   }

   private static void paintBuildList(Graphics g, int w, int h) {
      int fh = Utils.fontHeight(1);
      int row = Math.max(fh, 18) + 2;
      // As many rows as fit below the top bar, scrolled to keep the chosen one in view.
      int shown = Math.min(menuCount, (h - 48 - fh) / row - 1);
      int first = clamp(menuIndex - shown / 2, 0, menuCount - shown);
      int top = Math.max(44, (h - row * (shown + 1)) / 2);
      box(g, 4, top, w - 8, row * (shown + 1) + 4);
      text(g, w / 2, top + 2, Utils.getText(Building.headquarters == null ? 426 : 425), 17, WHITE);
      for (int i = first; i < first + shown; i++) {
         int y = top + 2 + row * (i - first + 1);
         text(g, 8, y, Building.lookupLabel(menu[i], 0), 20, i == menuIndex ? GOLD : WHITE);
         int x = w - 8 - 18 * costs[i].length;
         for (int k = 0; k < costs[i].length; k++) {
            int c = costs[i][k];
            if (c != -1) {
               drawSlot(g, x, y, c, GameState.stockOf(c) < (c & 0xFFFF));
            }
            x += 18;
         }
      }
   }

   // The panel over the bottom of the screen: name (and side), the site's progress and the goods
   // it still needs, or what the building yields; workers and the fight at it; the actions.
   private static void paintPanel(Graphics g, Building b, int w, int h) {
      int fh = Utils.fontHeight(1);
      int row = Math.max(fh, 18) + 2;
      panelActions(b);
      int[] out = {b.getOutputA(), b.getOutputB(), b.getBadge()};
      int yields = 0;
      for (int i = 0; i < 3; i++) {
         if (out[i] != -1 && (out[i] & 0xFF0000) != 0) {
            out[yields++] = out[i] & 0xFFFFFF;
         }
      }
      boolean people = b.slotCount() > 0 || b.station != null;
      int lines = 1 + (b.isBuilt() ? (yields > 0 ? 1 : 0) : 2) + (people ? 1 : 0) + menuCount;
      int top = h - fh - 6 - row * lines;
      box(g, 4, top, w - 8, row * lines + 4);
      int y = top + 2;
      String name = Building.lookupLabel(b.type, b.level);
      if (b.state != 0) {
         name = name + " (" + Utils.getText(b.state == 1 ? 416 : 417) + ')';
      }
      text(g, w / 2, y, name, 17, GOLD);
      y += row;
      int x = 8;
      if (!b.isBuilt()) {
         text(g, x, y, Utils.getText(406), 20, WHITE);
         drawTimer(g, w / 2, y, b.savedTimer - b.buildTimer, b.savedTimer, false, w / 2 - 10);
         y += row;
         for (int i = 0; b.stock != null && i < b.stock.length; i++) {
            if (b.stock[i] != -1 && (b.stock[i] & 0xFFFF) > 0) {
               drawSlot(g, x, y, b.stock[i], GameState.stockOf(b.stock[i]) == 0);
               x += 18;
            }
         }
         y += row;
      } else if (yields > 0) {
         for (int i = 0; i < yields; i++) {
            drawSlot(g, x, y, out[i], false);
            x += 18;
         }
         text(g, x + 2, y, Utils.getText(418), 20, WHITE);
         y += row;
      }
      if (b.slotCount() > 0) {
         text(g, 8, y, Utils.getText(407) + ' ' + b.freeSlotIndex() + '/' + b.slotCount(), 20, WHITE);
      }
      if (b.station != null) {
         // Ours (soldiers and militia) against theirs, after the station's sign.
         String fight = (b.station.countSoldiers() + b.station.countMilitia()) + " : " + b.station.countEnemies();
         text(g, w - 10, y, fight, 24, WHITE);
         b.station.paintStatus(g, w - 20 - Utils.measureText(fight, Utils.fontOf(1)), y + row - 2);
      }
      if (people) {
         y += row;
      }
      for (int i = 0; i < menuCount; i++) {
         text(g, w / 2, y, Utils.getText(408 + menu[i]), 17, i == menuIndex ? GOLD : WHITE);
         y += row;
      }
   }

   private static void paintDialog(Graphics g, int w, int h) {
      GameScreen d = (GameScreen) dialogs.firstElement();
      Vector lines = new Vector();
      int height = 8;
      for (int i = 0; i < d.texts.size(); i++) {
         int[] s = (int[]) d.styles.elementAt(i);
         String[] wrapped = Utils.wrapText((String) d.texts.elementAt(i), Utils.fontOf(s[0]), w - 24);
         for (int k = 0; k < wrapped.length; k++) {
            lines.addElement(wrapped[k]);
            lines.addElement(s);
            height += Utils.fontHeight(s[0]);
         }
      }
      int y = Math.max(0, (h - height) / 2);
      box(g, 8, y, w - 16, height);
      y += 4;
      for (int i = 0; i < lines.size(); i += 2) {
         int[] s = (int[]) lines.elementAt(i + 1);
         Utils.drawText(g, w / 2, y, (String) lines.elementAt(i), s[0], 17, s[2], s[3], s[4]);
         y += Utils.fontHeight(s[0]);
      }
      Utils.drawIcon(g, 0, h, 151, d.code);
   }

   // Frame of sheet 110 for a stock slot, with the amount of the code over its corner (in red
   // when on, e.g. a store that is full or a cost the stock cannot meet).
   public static void drawSlot(Graphics g, int x, int y, int code, boolean on) {
      Utils.drawIcon(g, x, y, 110, GameState.iconIds[(code >> 16) & 0xFF]);
      Utils.drawText(g, x + 17, y + 18, String.valueOf(code & 0xFFFF), 1, 40, 1, on ? 0xFF4040 : WHITE, 0);
   }

   // The slot's frame with a label frame over it, or beside it when wide; an amount only if the
   // code carries one.
   public static void drawSlotWithLabel(Graphics g, int x, int y, int code, boolean on, int frame, boolean wide) {
      if ((code & 0xFFFF) != 0) {
         drawSlot(g, x, y, code, on);
      } else {
         Utils.drawIcon(g, x, y, 110, GameState.iconIds[(code >> 16) & 0xFF]);
      }
      Utils.drawIcon(g, wide ? x + 18 : x, y, 110, frame);
   }

   // A slot drawn centred on x within width w, lifted by a pixels (over a wide label).
   public static void drawSlotOverlay(Graphics g, int x, int y, int code, int a, boolean on, int w) {
      drawSlot(g, x - w / 2, y - a, code, !on);
   }

   /*
    * A bar of width pixels showing the low 16 bits of value out of max, highlighted when flag is
    * set; a stock slot in bits 16-23 other than 0 puts that slot's frame of sheet 110 first.
    */
   public static void drawTimer(Graphics g, int x, int y, int value, int max, boolean flag, int width) {
      int slot = (value >> 16) & 0xFF;
      if (slot != 0) {
         Utils.drawIcon(g, x, y, 110, GameState.iconIds[slot]);
         x += 18;
         width -= 18;
      }
      int fill = max > 0 ? (width - 2) * Math.min(value & 0xFFFF, max) / max : 0;
      g.setColor(flag ? WHITE : 0xA0A0A0);
      g.drawRect(x, y + 4, width - 1, 9);
      g.setColor(flag ? GOLD : 0x40A040);
      g.fillRect(x + 1, y + 5, fill, 8);
   }

   // Drops the HUD state, the selection and the dialogs with the session; pausing ends with it.
   public static void resetGame() {
      selectedBuilding = null;
      placing = null;
      partsMode = false;
      clickPending = false;
      screenMode = 0;
      menuIndex = 0;
      dialogs.removeAllElements();
      HG.pauseEnabled = false;
   }

   // Runs on every screen open (Resources.performAction) before the screen's own patches. The
   // screens opened in a level (51, 54, 56) come whole from the table, so there is nothing to add.
   public static void update(Resources state) {
   }

   // setActive: command 8, the pause menu's "Objectives" (screen 51, a popup
   // that HG closes first), turns the objectives panel on: true queues GameState.showSummary's
   // dialog for the level in play, as the '*' key does; no caller passes false.
   public static void setActive(boolean on) {
      if (on && GameState.map != null && HG.getImageIndex() == 1) {
         GameState.showSummary();
      }
   }

   // 0 when the level can be started: won before (it can be played again), or opened by the wins
   // so far (its slot timer is at most GameState.index, which endLevel raises with each win);
   // 1 while locked, 2 for no campaign level.
   public static int statusOf(int level) {
      if (level < 0 || level >= GameState.slotUsed.length) {
         return 2;
      }
      if (GameState.slotUsed[level] || GameState.getSlotValue(level, false) <= GameState.index) {
         return 0;
      }
      return 1;
   }

   // The first open level not won yet, else the first open one, 1-based; 0 when none is open.
   private static int firstOpen() {
      int found = 0;
      for (int i = 0; i < GameState.slotUsed.length; i++) {
         if (statusOf(i) == 0) {
            if (!GameState.slotUsed[i]) {
               return i + 1;
            }
            found = found == 0 ? i + 1 : found;
         }
      }
      return found;
   }

   public static void enterMap() {
      selectionLocked = false;
      mapTicks = 0;
      if (selectedSlot < 1 || statusOf(selectedSlot - 1) != 0) {
         selectedSlot = firstOpen();
      }
      HG.pauseEnabled = true;
   }

   public static void tick() {
      mapTicks++;
   }

   /*
    * Key press on the campaign map: 2/3 select the previous open level and 4/5 the next, fire
    * or the left soft key start the selected one (command 2, as item 202 does), the right soft
    * key opens the menu (screen 51; its item 2 leads to screen 57 here). A dialog takes the keys
    * until fire or a soft key closes it.
    */
   public static boolean handleAction(int action) {
      if (dialogs.size() > 0) {
         if (action >= 6 && action <= 8) {
            dialogs.removeElementAt(0);
         }
         return action >= 2 && action <= 8;
      }
      if (action == 8) {
         HG.postEvent(51);
         return true;
      }
      if (selectionLocked || action < 2 || action > 7) {
         return false;
      }
      int n = GameState.slotUsed.length;
      if (action <= 5) {
         for (int k = 1; k <= n; k++) {
            int i = ((selectedSlot - 1 + (action <= 3 ? -k : k)) % n + n) % n;
            if (statusOf(i) == 0) {
               selectedSlot = i + 1;
               break;
            }
         }
      } else if (selectedSlot > 0 && statusOf(selectedSlot - 1) == 0) {
         selectionLocked = true;
         HG.handleCommand(2, selectedSlot - 1);
      }
      return true;
   }

   // The levels as a winding path of nodes: won in green, open in yellow, locked in grey; the
   // selected one ringed (blinking), the last won one marked.
   public static void drawMap(Graphics g) {
      int w = Utils.screenWidth, h = Utils.screenHeight;
      int fh = Utils.fontHeight(1);
      Utils.fillScreen(g, 0x203848);
      text(g, w / 2, 2, Utils.getText(420), 17, GOLD);
      int top = fh + 6, height = h - top - 4 * fh - 8;
      int px = 0, py = 0;
      for (int i = 0; i < GameState.slotUsed.length; i++) {
         int col = (i / 4 & 1) == 0 ? i % 4 : 3 - i % 4;
         int x = w * (2 * col + 1) / 8;
         int y = top + height * (2 * (i / 4) + 1) / 8;
         if (i > 0) {
            g.setColor(0x8090A0);
            g.drawLine(px, py, x, y);
         }
         px = x;
         py = y;
      }
      for (int i = 0; i < GameState.slotUsed.length; i++) {
         int col = (i / 4 & 1) == 0 ? i % 4 : 3 - i % 4;
         int x = w * (2 * col + 1) / 8;
         int y = top + height * (2 * (i / 4) + 1) / 8;
         int status = statusOf(i);
         g.setColor(GameState.slotUsed[i] ? 0x40C040 : status == 0 ? 0xE0C040 : 0x606060);
         g.fillArc(x - 10, y - 10, 20, 20, 0, 360);
         if (i + 1 == selectedSlot && (mapTicks & 8) == 0) {
            g.setColor(WHITE);
            g.drawArc(x - 14, y - 14, 28, 28, 0, 360);
         }
         if (i + 1 == lastSlot) {
            g.setColor(0xFF4040);
            g.fillRect(x + 7, y - 13, 6, 6);
         }
         text(g, x, y - fh / 2, String.valueOf(i + 1), 17, WHITE);
      }
      if (selectedSlot > 0) {
         int level = selectedSlot - 1;
         text(g, w / 2, h - 3 * fh - 6, Utils.getText(65672 + level), 17, WHITE);
         text(g, w / 2, h - 2 * fh - 4, Utils.getText(GameState.slotUsed[level] ? 421 : 422 + statusOf(level)), 17, WHITE);
      }
      if (dialogs.size() > 0) {
         paintDialog(g, w, h);
         return;
      }
      text(g, 2, h, Utils.getText(429), 36, WHITE);
      text(g, w - 2, h, Utils.getText(402), 40, WHITE);
   }
}
