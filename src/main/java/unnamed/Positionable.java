package unnamed;

/*
 * Something that stands on one cell of the map: a Building (its head cell) or a Carried. TileMap
 * places one through isFree (store the cell and test it) and place (commit it at the stored cell);
 * Unit walks to getX/getY.
 */
public interface Positionable {
   // First grid index (row of TileMap's arrays).
   int getX();

   // Second grid index (column of TileMap's arrays).
   int getY();

   // Stores (x, y) as the object's cell and answers whether it may stand there.
   boolean isFree(int x, int y);

   // Commits the object at the stored cell; true while more placing is needed.
   boolean place();
}
