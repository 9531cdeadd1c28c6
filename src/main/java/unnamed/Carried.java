/*
 * Objects that occupy one cell of GameState.map's overlay grid, each kind picked by a type
 * code set in a factory, some tied to an owning Building. isFree tests a target cell and
 * records it. place writes the object into the grid and registers it by type, and remove undoes
 * both. The static tick advances timers of objects in two lists, and drawAt picks the icon from
 * type, timer and animation. save and load keep a few types as a short tag plus state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Carried implements Positionable {
   public int type;
   public int timer;
   public int imageFrame;
   public int frame;
   public int imageId;
   /**
    * Bit 1 is tested by isSolid, 2 by isSlippery, 8 by isLocked, 16 by isSticky and 32 by
    * isPushable. Bit 4 is set by newBridgeStart and newBridgeEnd but never tested here.
    */
   public int flags;
   public Sequencer anim;
   /**
    * MIN_VALUE fails every bounds check in drawMarker and isOnBoard until isFree stores a cell.
    */
   public int col = Integer.MIN_VALUE;
   public int row = Integer.MIN_VALUE;
   public Building owner;
   public static Vector tickList = new Vector(32, 16);
   private static Vector decayList = new Vector(16, 8);

   public static void tick() {
      int index;
      Carried item;
      for(index = 0; index < tickList.size(); ++index) {
         item = (Carried)tickList.elementAt(index);
         if (item.timer < 30) {
            ++item.timer;
         }
      }

      for(index = 0; index < decayList.size(); ++index) {
         item = (Carried)decayList.elementAt(index);
         // Only zero or negative timers move: 0 becomes -6, then -12, which is at or below -10 and
         // wraps to 10. Positive timers stay unchanged.
         if (item.timer <= 0) {
            item.timer -= 6;
         }

         if (item.timer <= -10) {
            item.timer = 10;
         }
      }

   }

   /**
    * Types 96, 112 and 192 draw and then return. All other types reach the owner block at the end,
    * which marks the owner dirty and may draw again. Types 80, 128 and 160 draw only through that
    * block.
    */
   public final void drawAt(Graphics graphics, int x, int y) {
      switch(this.type) {
      case 16:
         // Timers 9 to 14 pick one fixed image and 8 or below the other. From 15 up, imageFrame is
         // shown.
         if (this.timer < 15) {
            if (this.timer > 8) {
               this.imageId = 16396;
            } else {
               this.imageId = 16397;
            }
         } else {
            this.imageId = this.imageFrame;
         }

         Utils.drawIcon(graphics, x, y, this.frame, this.imageId);
         break;
      case 80:
      case 128:
      case 160:
         break;
      default:
         if (this.anim != null) {
            Utils.drawIcon(graphics, x, y, this.frame, this.anim.currentValue);
         } else {
            Utils.drawIcon(graphics, x, y, this.frame, this.imageId);
         }
         break;
      case 96:
         Utils.drawIcon(graphics, x, y, this.frame, this.anim.currentValue);
         return;
      case 112:
         if (this.timer < 0) {
            // A negative timer gives offset 0 or 1: -2 gives 4/10 = 0, and -6 gives 12/10 = 1. A
            // positive timer gives timer*3/10 capped at 2, so 10 gives 2. The chosen pose is
            // stored as well as drawn.
            int step = Math.min(1, Math.abs(this.timer << 1) / 10);
            this.frame = 33;
            step += 16413;
            this.imageId = step;
            Utils.drawIcon(graphics, x, y, 33, step);
         } else {
            int step;
            if (this.timer > 0) {
               step = Math.min(2, this.timer * 3 / 10);
               this.frame = 32;
               step += 16410;
               this.imageId = step;
               Utils.drawIcon(graphics, x, y, 32, step);
            } else {
               this.frame = 32;
               this.imageId = 16409;
               Utils.drawIcon(graphics, x, y, 32, 16409);
            }
         }

         return;
      case 144:
         Utils.drawBitmap(graphics, x, y, 25);
         break;
      case 176:
         Utils.drawBitmap(graphics, x, y, 43);
         break;
      case 192:
         Utils.drawIcon(graphics, x, y, this.frame, this.imageId);
         if (this.anim != null) {
            // The animation is layered on until it reports -1, then unregistered and dropped, so
            // later frames show only the base icon.
            if (this.anim.currentValue == -1) {
               this.anim.unregister();
               this.anim = null;
               return;
            }

            Utils.drawIcon(graphics, x, y, this.timer, this.anim.currentValue);
         }

         return;
      }

      if (this.owner != null) {
         this.owner.dirty = true;
         if (!this.owner.isBuilt()) {
            Utils.drawIcon(graphics, x, y, this.timer, this.imageFrame);
         } else if (this.anim != null) {
            if (this.owner.hasIcon) {
               Utils.drawIcon(graphics, x, y, this.frame, this.imageId);
               this.owner.drawOverlay(graphics, x, y);
            } else {
               Utils.drawIcon(graphics, x, y, this.frame, this.imageId + this.anim.currentValue);
            }
         } else {
            Utils.drawIcon(graphics, x, y, this.frame, this.imageId);
         }

      }
   }

   // Draws the placement cursor at the isometric position of the current cell.
   public final void drawMarker(Graphics graphics) {
      // One cell of margin past each edge is allowed. The isometric position for col 2, row 3 is x
      // = (2+3)*32 = 160 and y = (3-2)*16 = 16, both minus the camera. The marker shows image 0 on
      // a legal cell and 16 otherwise.
      if (this.col >= -1 && this.row >= -1 && this.col < GameState.map.rows + 1 && this.row < GameState.map.columns + 1) {
         int markerImage;
         if (this.isFree(this.col, this.row)) {
            markerImage = 0;
         } else {
            markerImage = 16;
         }

         Utils.drawIcon(graphics, (this.col << 5) + (this.row << 5) - GameScreen.cameraX, (this.row << 4) - (this.col << 4) - GameScreen.cameraY, 26, markerImage);
      }
   }

   /**
    * Must follow isFree, which sets col and row. Only types 96 and 112 can return true, and
    * only if the owner's addPart returns true.
    */
   public final boolean place() {
      GameState.map.overlays[this.col][this.row] = this;
      switch(this.type) {
      case 16:
         tickList.addElement(this);
         break;
      case 80:
      case 128:
         if (GameState.map.tiles[this.col][this.row].isShore()) {
            GameState.map.tiles[this.col][this.row] = TileMap.decorTiles[Utils.randomIndex(TileMap.decorTiles.length)];
         }
         break;
      case 96:
         return this.owner.addPart(this);
      case 112:
         decayList.addElement(this);
         return this.owner.addPart(this);
      }

      return false;
   }

   public final void remove() {
      GameState.map.overlays[this.col][this.row] = null;
      switch(this.type) {
      case 16:
         tickList.removeElement(this);
         break;
      case 112:
         decayList.removeElement(this);
      }

   }

   /**
    * The cell is stored before any test, so a rejected cell still becomes the position used by
    * drawMarker and place.
    */
   public final boolean isFree(int col, int row) {
      this.col = col;
      this.row = row;
      if (col >= 0 && row >= 0 && col < GameState.map.rows && row < GameState.map.columns) {
         // Before the map is initialized, the listed types must stay one cell from every edge
         // and need no solid overlay at (col-1,row), (col,row+1) or (col-1,row+1). Control then
         // falls into the shared test.
         if (!GameState.map.initialized) {
            switch(this.type) {
            case 32:
            case 80:
            case 96:
            case 112:
            case 128:
            case 144:
            case 160:
               if (col < 1 || row < 1 || col >= GameState.map.rows - 1 || row >= GameState.map.columns - 1) {
                  return false;
               }

               if (col > 0 && GameState.map.overlays[col - 1][row] != null && GameState.map.overlays[col - 1][row].isSolid()) {
                  return false;
               }

               if (row < GameState.map.columns - 1 && GameState.map.overlays[col][row + 1] != null && GameState.map.overlays[col][row + 1].isSolid()) {
                  return false;
               }

               if (col > 0 && row < GameState.map.columns - 1 && GameState.map.overlays[col - 1][row + 1] != null && GameState.map.overlays[col - 1][row + 1].isSolid()) {
                  return false;
               }
            default:
            }
         }

         // A cell is free when it is empty or holds a slippery overlay. Type 128 needs a shore
         // tile, and type 144 ignores free but needs a type-32 overlay already in the cell.
         boolean free = GameState.map.overlays[col][row] == null || GameState.map.overlays[col][row].isSlippery();
         switch(this.type) {
         default:
            return free && GameState.map.tiles[col][row].isWalkable() && !GameState.map.tiles[col][row].isShore();
         case 128:
            return free && GameState.map.tiles[col][row].isShore();
         case 144:
            return GameState.map.overlays[col][row] != null && GameState.map.overlays[col][row].type == 32;
         }
      } else {
         return false;
      }
   }

   public final void save(DataOutputStream out) throws IOException {
      // Types without a case write -1, which load turns into null. Type 48 stores only whether
      // imageId is 16400, and load passes that flag to newBridgeSegment.
      switch(this.type) {
      case 16:
         out.writeShort(this.type);
         out.writeShort(this.timer);
         out.writeShort(this.imageFrame);
         return;
      case 32:
      case 192:
         out.writeShort(this.type);
         return;
      case 48:
         out.writeShort(this.type);
         out.writeBoolean(this.imageId == 16400);
         return;
      case 64:
         out.writeShort(this.type);
         out.writeShort(this.imageId);
         return;
      default:
         out.writeShort(-1);
      }
   }

   public static Carried load(DataInputStream in) throws IOException {
      short kind = in.readShort();
      Carried result = null;
      short state;
      switch(kind) {
      case 16:
         result = newTree();
         result.timer = in.readShort();
         result.imageFrame = in.readShort();
         return result;
      case 32:
         result = newDeposit();
         break;
      case 48:
         result = newBridgeSegment(in.readBoolean());
         break;
      case 64:
         state = in.readShort();
         // Values 16405 and 16402 rebuild through newBridgeStart, which also joins the map's
         // objects list. Other values use newBridgeEnd, which is vertical only for 16403.
         if (state != 16405 && state != 16402) {
            result = newBridgeEnd(state == 16403);
            return result;
         }

         result = newBridgeStart(state == 16405);
         break;
      default:
         break;
      case 192:
         result = newMessage(true);
      }

      return result;
   }

   /**
    * imageFrame keeps the chosen image, which drawAt shows once timer reaches 15. Timer starts at
    * 30.
    */
   public static Carried newTree() {
      Carried item = new Carried();
      item.type = 16;
      item.timer = 30;
      item.frame = 24;
      item.imageId = Utils.randomBool() ? 16394 : 16395;
      item.imageFrame = item.imageId;
      item.flags |= 1;
      return item;
   }

   public static Carried newDeposit() {
      Carried item = new Carried();
      item.type = 32;
      item.timer = Integer.MAX_VALUE;
      item.frame = 25;
      item.imageId = Utils.tileImage(Utils.randomIndex(Utils.sheetProperty(25, 3)));
      return item;
   }

   public static Carried newLever(Building owner) {
      Carried item = new Carried();
      item.owner = owner;
      item.type = 176;
      return item;
   }

   public static Carried newDecoration(int frame) {
      Carried item = new Carried();
      item.type = 208;
      item.flags |= 2;
      item.frame = frame;
      return item;
   }

   public static Carried newBridgeSegment(boolean vertical) {
      Carried item = new Carried();
      item.type = 48;
      item.frame = 28;
      item.imageId = vertical ? 16400 : 16401;
      item.flags |= vertical ? 16 : 8;
      item.flags |= 32;
      return item;
   }

   /**
    * Unlike newBridgeEnd, it appends itself to GameState.map.objects, so a map must be
    * loaded.
    */
   public static Carried newBridgeStart(boolean vertical) {
      Carried item = new Carried();
      item.type = 64;
      item.frame = 29;
      item.imageId = vertical ? 16405 : 16402;
      item.flags |= 4;
      item.flags |= 32;
      GameState.map.objects.addElement(item);
      return item;
   }

   public static Carried newBridgeEnd(boolean vertical) {
      Carried item = new Carried();
      item.type = 64;
      item.frame = 29;
      item.imageId = vertical ? 16403 : 16404;
      item.flags |= 4;
      item.flags |= 32;
      return item;
   }

   public static Carried createLeft(Building owner) {
      Carried item = new Carried();
      item.type = 96;
      item.frame = 34;
      item.imageId = 0;
      item.anim = new Sequencer(Sequencer.blinkSeq);
      item.owner = owner;
      item.timer = Integer.MAX_VALUE;
      return item;
   }

   public static Carried createRight(Building owner) {
      Carried item = new Carried();
      item.owner = owner;
      item.type = 112;
      item.timer = 0;
      item.frame = 32;
      item.imageId = 0;
      return item;
   }

   public static Carried newRelay(Building owner) {
      Carried item = new Carried();
      item.owner = owner;
      item.type = 128;
      return item;
   }

   public static Carried newPlate(Building owner) {
      Carried item = new Carried();
      item.owner = owner;
      item.type = 144;
      return item;
   }

   public static Carried newBridge(Building owner) {
      Carried item = new Carried();
      item.owner = owner;
      item.type = 160;
      return item;
   }

   /**
    * Only a non-still item gets an animation. Tag 192 is always loaded as still.
    */
   public static Carried newMessage(boolean still) {
      Carried item = new Carried();
      item.type = 192;
      item.frame = 51;
      item.flags = 2;
      item.timer = 50;
      item.imageId = 0;
      if (!still) {
         item.anim = new Sequencer();
         item.anim.setSequence(Sequencer.turnSeq);
      }

      return item;
   }

   public static Carried createStandard(Building owner) {
      Carried item = new Carried();
      item.type = 80;
      item.owner = owner;
      switch(owner.type) {
      case 0:
      case 12:
         item.flags |= 1;
      default:
         return item;
      }
   }

   public final void setTile(int frame, int imageId) {
      this.frame = frame;
      this.imageId = imageId;
   }

   public static void clearAll() {
      tickList.removeAllElements();
      decayList.removeAllElements();
   }

   public final int getX() {
      return this.col;
   }

   public final int getY() {
      return this.row;
   }

   private boolean isSolid() {
      if ((this.flags & 1) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isPushable() {
      if ((this.flags & 32) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isLocked() {
      if ((this.flags & 8) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isSticky() {
      if ((this.flags & 16) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isSlippery() {
      if ((this.flags & 2) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true only while the grid still holds this exact object at its stored cell. An object
    * moved by isFree but not placed, or one replaced in the grid, reports false.
    */
   public final boolean isOnBoard() {
      if (this.col >= 0 && this.col < GameState.map.rows && this.row >= 0 && this.row < GameState.map.columns) {
         if (GameState.map.overlays[this.col][this.row] == this) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   private Carried() {
   }
}
