package unnamed;

/*
 * One ground tile of the map, shared by every cell that shows it (TileMap builds them once).
 * Flags: 0x10 water, 0x20 wall (water body), 0x40 decorated (shore edges and decor), 0x80 a shore
 * edge that a type-128 part may stand on; the low nibble of an edge is its edge index.
 */
public final class Tile {
   public int flags;
   // The sprite sheet: 16 floor, 17 decor, 21 edge; walls draw 18 and 20 through their sequencers.
   public int layer;
   // Frame drawn from the sheet (Utils.tileImage of a variant).
   public int image;
   public Sequencer animation;
   public Sequencer overlayAnimation;

   public final boolean isWall() {
      return (this.flags & 0x20) != 0;
   }

   public final boolean isDecorated() {
      return (this.flags & 0x40) != 0;
   }

   public final boolean isWalkable() {
      return (this.flags & 0x10) == 0;
   }

   public final boolean isOpen() {
      return (this.flags & 0x10) == 0;
   }

   public final boolean isShore() {
      return (this.flags & 0x80) != 0;
   }
}
