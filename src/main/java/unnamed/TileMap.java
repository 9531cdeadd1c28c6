/*
 * Builds and holds one level grid: a tile per cell, at most one carried object per cell in
 * overlays, and a linked chain of units per cell. The generating constructor fills floor, lays
 * wall borders, random-walk wall lines and blobs, then swaps floor cells beside walls for edge
 * tiles. It then labels floor regions, walls in those that are too small, and lays bridges across
 * the shortest gaps between regions before trees, deposits and decorations are scattered. The tile
 * tables are static and shared by every map, so the grids hold shared Tile instances. save writes
 * tile flags and free overlays, and the stream constructor rebuilds tiles from those flags.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every map draws its tiles from the same static tables, so a change to a table entry shows in
 * every cell of every map that uses it.
 */
public final class TileMap
{

    
    //<editor-fold defaultstate="collapsed" desc="Constructor">
    public TileMap(int levelType)
    {
        // The new map becomes the current one before the build, since the build steps below run
        // against GameState.map.
        GameState.map = null;
        GameState.map = this;
        this.levelType = levelType;
        // rows and columns must be known before the arrays below are allocated.
        Dispatcher.register(this);
        // Dispatcher.register has set the rows, columns and the generation counts of the level
        // before the build starts.
        bridgeLimit = Math.max(1, bridgeLimit);
        tiles = new Tile[rows][columns];
        overlays = new Carried[rows][columns];
        units = new Unit[rows][columns];
        objects = new Vector();
        // The tables are built on the first map only and reused by later maps.
        initTileTables();
        // Terrain must come first because region labelling reads isWall on every cell.
        generateTerrain();
        connectRegions();
        scatterObjects();
        // Decorations run last and skip any cell that already has an overlay, so they never
        // replace the bridges, trees or deposits placed before them.
        scatterDecorations();
        Dispatcher.completeBuild();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Fields">
    
    public Vector objects;
    /**
     * Each cell holds the head of a chain linked through nextInCell; render re-sorts each chain
     * before drawing it.
     */
    public Unit[][] units;
    /**
     * At most one Carried per cell; save writes only those whose owner is null.
     */
    public Carried[][] overlays;
    /**
     * Cells hold references into the shared tables, so a Tile must not carry per-cell state.
     */
    public Tile[][] tiles;
    public int rows;
    public int columns;
    public boolean initialized = false;
    public int levelType;
    public boolean loaded = false;
    
    /**
     * The sign chooses whether the backward half of each walk mirrors the forward half, and the
     * absolute value is the number of walks; generateTerrain overwrites it with that absolute
     * value.
     */
    public int corridorCount;
    public int blobCount;
    public int forestCount;
    /**
     * Number of uniform samples averaged per tree position; a negative value moves clusters from
     * the centre toward the edges, and zero is rejected.
     */
    public int forestSpread;
    public int depositCount;
    /**
     * Bit 1 walls the last row, bit 4 row 0, bit 2 column 0 and bit 8 the last column.
     */
    public int borderMask;
    /**
     * Most bridges built for one region pair; the constructor raises values below 1 to 1.
     */
    public int bridgeLimit;
    /**
     * Percent chance per eligible floor cell of a grass decoration; rockChance is the same for
     * wall cells.
     */
    public int grassChance;
    public int rockChance;
    // Regions with fewer tiles than this are filled with walls.
    public int minRegionSize;
    public int rainChance;
    public int stormChance;

    public static int customSize;
    public static int customWater;
    public static int customForest;
    /**
     * One floor Tile per image, flags 0, so load maps flags with none of 0x0f, 0x20 or 0x40 set
     * back to this table.
     */
    private static Tile[] floorTiles;
    /**
     * Thirty-two wall variants that share the same flags and differ only in the starting frames of
     * their two sequencers.
     */
    private static Tile[] wallTiles;
    /**
     * Indexed by the four-bit adjacency mask that generateTerrain computes; masks 0, 5, 10 and 15
     * have no tile.
     */
    private static Tile[] edgeTiles;
    public static Tile[] decorTiles;
        
    public static final int wallOverlayWait = Math.max(120, 30);
    public static final int wallOverlayStep = Math.max(60, 30);
    public static final int wallWait = Math.max(60, 30);
    public static final int wallStep = Math.max(150, 30);
    public static final int edgeWait = Math.max(150, 30);
    public static final int edgeStep = Math.max(150, 30);

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Tile Initialization">
    private static void initTileTables()
    {
        // Each table is built once, while it is still null, so later maps reuse the same Tile
        // objects and sequencers.
        if (floorTiles == null)
        {
            floorTiles = new Tile[Utils.sheetProperty(16, 3)];
            for (short i = 0; i < floorTiles.length; i++)
            {
                floorTiles[i] = new Tile();
                floorTiles[i].flags = 0;
                floorTiles[i].layer = 16;
                floorTiles[i].image = Utils.tileImage(i);
            }
        }
        if (wallTiles == null)
        {
            wallTiles = new Tile[32];
            for (short i = 0; i < wallTiles.length; i++)
            {
                wallTiles[i] = new Tile();
                // 48 includes bit 0x20, which load uses to recognise a wall, and leaves the low
                // four bits zero.
                wallTiles[i].flags = 48;
                wallTiles[i].overlayAnimation = new Sequencer(Sequencer.leftRightSeq);
                // A random starting frame keeps the variants out of step; advanceAnimations steps
                // these sequencers directly.
                wallTiles[i].overlayAnimation.randomizeIndex();
                wallTiles[i].overlayAnimation.unregister();
                wallTiles[i].animation = new Sequencer(Sequencer.upDownSeq);
                wallTiles[i].animation.randomizeIndex();
                wallTiles[i].animation.unregister();
            }
        }
        if (edgeTiles == null)
        {
            // The slot number is the mask of walled neighbours: 1 for the row+1/col-1 side, 2 for
            // row-1/col-1, 4 for row-1/col+1, 8 for row+1/col+1. Masks 5 and 10 mean walls only at
            // opposite corners, and 15 means walls all round, so those cells become walls instead.
            edgeTiles = new Tile[16];
            edgeTiles[0] = null;
            edgeTiles[5] = null;
            edgeTiles[10] = null;
            edgeTiles[15] = null;
            edgeTiles[1] = new Tile();
            edgeTiles[1].flags = 128;
            edgeTiles[1].image = Utils.tileImage(10);
            edgeTiles[2] = new Tile();
            edgeTiles[2].flags = 128;
            edgeTiles[2].image = Utils.tileImage(9);
            edgeTiles[3] = new Tile();
            edgeTiles[3].flags = 128;
            edgeTiles[3].image = Utils.tileImage(1);
            edgeTiles[4] = new Tile();
            edgeTiles[4].flags = 128;
            edgeTiles[4].image = Utils.tileImage(8);
            edgeTiles[6] = new Tile();
            edgeTiles[6].flags = 128;
            edgeTiles[6].image = Utils.tileImage(3);
            edgeTiles[7] = new Tile();
            edgeTiles[7].flags = 128;
            edgeTiles[7].image = Utils.tileImage(7);
            edgeTiles[8] = new Tile();
            edgeTiles[8].flags = 128;
            edgeTiles[8].image = Utils.tileImage(11);
            edgeTiles[9] = new Tile();
            // Masks 9 and 11 get 64 instead of 128, so once 0x40 is ORed in below these two hold
            // only 0x40 plus their index.
            edgeTiles[9].flags = 64;
            edgeTiles[9].image = Utils.tileImage(2);
            edgeTiles[11] = new Tile();
            edgeTiles[11].flags = 64;
            edgeTiles[11].image = Utils.tileImage(4);
            edgeTiles[12] = new Tile();
            edgeTiles[12].flags = 128;
            edgeTiles[12].image = Utils.tileImage(0);
            edgeTiles[13] = new Tile();
            edgeTiles[13].flags = 128;
            edgeTiles[13].image = Utils.tileImage(5);
            edgeTiles[14] = new Tile();
            edgeTiles[14].flags = 128;
            edgeTiles[14].image = Utils.tileImage(6);
            for (int i = 0; i < edgeTiles.length; i++)
            {
                if (edgeTiles[i] != null)
                {
                    edgeTiles[i].layer = 17 + 4;
                    // Store the index
                    edgeTiles[i].flags |= i;
                    edgeTiles[i].flags |= 0x40;
                    edgeTiles[i].animation = new Sequencer(Sequencer.diagonalSeq);
                    edgeTiles[i].animation.randomizeIndex();
                    edgeTiles[i].animation.unregister();
                }
            }
        }
        if (decorTiles == null)
        {
            // Decor tiles use flags 64 and zero low bits, which load takes as a request for a
            // random decor tile.
            decorTiles = new Tile[Utils.sheetProperty(17, 3)];
            for (short i = 0; i < decorTiles.length; i++)
            {
                decorTiles[i] = new Tile();
                decorTiles[i].flags = 64;
                decorTiles[i].layer = 17;
                decorTiles[i].image = Utils.tileImage(i);
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Grid Generation">
    private void generateTerrain()
    {
        int startRow = 0;
        int startCol = 0;
        int row = 0;
        int col = 0;
        // Fill with floor tiles
        for (row = 0; row < rows; row++)
        {
            for (col = 0; col < columns; col++)
            {
                // Each cell gets a random floor variant before any walls are laid.
                tiles[row][col] = floorTiles[Utils.randomIndex(floorTiles.length)];
            }
        }
        // Bottom border
        if ((borderMask & 1) != 0)
        {
            // Each border is one to three cells thick: the outer line is always walled, the next
            // with probability 1/2 and the third with 1/4, so the map needs at least three rows
            // and columns.
            row = rows - 1;
            for (col = 0; col < columns; col++)
            {
                tiles[row][col] = wallTiles[0];
                if (Utils.randomBool())
                {
                    tiles[row - 1][col] = wallTiles[0];
                    if (Utils.randomBool())
                    {
                        tiles[row - 2][col] = wallTiles[0];
                    }
                }
            }
        }
        // Top border
        if ((borderMask & 4) != 0)
        {
            // In this loop row steps across the columns of row 0.
            for (row = 0; row < columns; row++)
            {
                tiles[0][row] = wallTiles[0];
                if (Utils.randomBool())
                {
                    tiles[1][row] = wallTiles[0];
                    if (Utils.randomBool())
                    {
                        tiles[2][row] = wallTiles[0];
                    }
                }
            }
        }
        // Left border
        if ((borderMask & 2) != 0)
        {
            for (row = 0; row < rows; row++)
            {
                tiles[row][0] = wallTiles[0];
                if (Utils.randomBool())
                {
                    tiles[row][1] = wallTiles[0];
                    if (Utils.randomBool())
                    {
                        tiles[row][2] = wallTiles[0];
                    }
                }
            }
        }
        // Right border
        if ((borderMask & 8) != 0)
        {
            col = columns - 1;
            for (row = 0; row < rows; row++)
            {
                tiles[row][col] = wallTiles[0];
                if (Utils.randomBool())
                {
                    tiles[row][col - 1] = wallTiles[0];
                    if (Utils.randomBool())
                    {
                        tiles[row][col - 2] = wallTiles[0];
                    }
                }
            }
        }
        // Carve paths by inserting wall tiles
        boolean passThroughCritical = corridorCount > 0;
        // From here on corridorCount holds the walk count, whatever sign it had.
        corridorCount = Math.abs(corridorCount);
        for (int i = 0; i < corridorCount; i++)
        {
            // Later walks start in the middle third of the map; the first is moved to the exact
            // centre below.
            startRow = Utils.randomRange(rows / 3, (rows * 2) / 3);
            startCol = Utils.randomRange(columns / 3, (columns * 2) / 3);
            if (i == 0)
            {
                startRow = rows / 2;
                startCol = columns / 2;
            }
            row = startRow;
            col = startCol;
            // inc and colInc are each +1 or -1 with equal chance, giving one of four diagonal
            // directions.
            int inc = 1;
            if (Utils.randomBool())
            {
                inc = 1;
            }
            else
            {
                inc = -1;
            }
            int colInc = 1;
            if (Utils.randomBool())
            {
                colInc = 1;
            }
            else
            {
                colInc = -1;
            }
            // The backward walk subtracts these steps, so with unchanged values it heads the
            // opposite way and the two halves form one line through the start.
            int incReverse = inc;
            int colReverse = colInc;
            // With a non-positive count the backward walk may turn away
            if (Utils.randomBool() && !passThroughCritical)
            {
                // Only the row step can flip; colReverse always equals colInc.
                incReverse = -inc;
            }
            // Walk forward from the start until leaving the map
            while (0 <= startRow && startRow < rows && 0 <= startCol && startCol < columns)
            {
                // Each pass walls the current cell and then moves each axis with probability 1/2,
                // so a cell may be walled more than once; the loop ends only when a coordinate
                // leaves the grid.
                tiles[startRow][startCol] = wallTiles[0];
                if (Utils.randomBool())
                {
                    startRow += inc;
                }
                if (Utils.randomBool())
                {
                    startCol += colInc;
                }
            }
            // Walk backward from the start until leaving the map
            while (0 <= row && row < rows && 0 <= col && col < columns)
            {
                tiles[row][col] = wallTiles[0];
                if (Utils.randomBool())
                {
                    row -= incReverse;
                }
                if (Utils.randomBool())
                {
                    col -= colReverse;
                }
            }
        }
        // Drop some random wall blocks
        for (int i = 0; i < blobCount; i++)
        {
            // Blob centres fall in the middle half of the map, so the one-cell arms stay inside
            // the grid on any map large enough for the borders.
            row = Utils.randomRange(rows / 4, (rows * 3) / 4);
            col = Utils.randomRange(columns / 4, (columns * 3) / 4);
            tiles[row][col] = wallTiles[0];
            if (Utils.randomBool())
            {
                tiles[row + 1][col] = wallTiles[0];
            }
            if (Utils.randomBool())
            {
                tiles[row][col + 1] = wallTiles[0];
            }
            if (Utils.randomBool())
            {
                tiles[row][col - 1] = wallTiles[0];
            }
            if (Utils.randomBool())
            {
                tiles[row - 1][col] = wallTiles[0];
            }
        }
        // Fill in edges
        for (row = 0; row < rows; row++)
        {
            for (col = 0; col < columns; col++)
            {
                // Walls keep their tile; only floor cells are tested for edges.
                if (tiles[row][col].isWall())
                {
                    continue;
                }
                // Get the adjacent mask
                int adjacencyMask = 0;
                // Set any bits that are adjacent and occupied
                if (tiles[Math.min(row + 1, rows - 1)][Math.max(col - 1, 0)].isWall() || tiles[row][Math.max(col - 1, 0)].isWall() || tiles[Math.min(row + 1, rows - 1)][col].isWall())
                {
                    // Each side test is clamped to the grid, so at a border the missing neighbour
                    // is replaced by an in-grid cell. Example: one wall at (row, col-1) sets bits
                    // 1 and 2, giving mask 3.
                    adjacencyMask += 1;
                }
                if (tiles[Math.max(row - 1, 0)][Math.max(col - 1, 0)].isWall() || tiles[row][Math.max(col - 1, 0)].isWall() || tiles[Math.max(row - 1, 0)][col].isWall())
                {
                    adjacencyMask += 2;
                }
                if (tiles[Math.max(row - 1, 0)][Math.min(col + 1, columns - 1)].isWall() || tiles[row][Math.min(col + 1, columns - 1)].isWall() || tiles[Math.max(row - 1, 0)][col].isWall())
                {
                    adjacencyMask += 4;
                }
                if (tiles[Math.min(row + 1, rows - 1)][Math.min(col + 1, columns - 1)].isWall() || tiles[row][Math.min(col + 1, columns - 1)].isWall() || tiles[Math.min(row + 1, rows - 1)][col].isWall())
                {
                    adjacencyMask += 8;
                }
                // A matching edge tile replaces the floor tile; a mask of 0 also reaches here with
                // a null entry and leaves the floor as it is.
                if (edgeTiles[adjacencyMask] != null)
                {
                    tiles[row][col] = edgeTiles[adjacencyMask];
                    continue;
                }
                // No edge tile fits: turn into a wall and recheck the neighbourhood
                if (adjacencyMask != 0)
                {
                    // The new wall changes the masks of cells already visited, so the scan resumes
                    // two rows up and two columns left. Each restart adds a wall and never removes
                    // one, so the pass ends.
                    tiles[row][col] = wallTiles[0];
                    row = Math.max(row - 2, 0);
                    col = Math.max(col - 2, 0);
                }
            }
        }
        // Pick random wall variants
        for (row = 0; row < rows; row++)
        {
            for (col = 0; col < columns; col++)
            {
                if (tiles[row][col].isWall())
                {
                    // Until now every wall was wallTiles[0]; only now are the animated variants
                    // spread at random.
                    tiles[row][col] = wallTiles[Utils.randomIndex(wallTiles.length)];
                }
            }
        }
    }

    /**
     * Regions are labelled row by row, with labels that meet vertically merged. Straight wall gaps
     * between regions along a row or column become candidate bridges, which are taken shortest
     * first, and each built bridge merges its two regions so no pair is joined twice.
     */
    private void connectRegions()
    {
        // Used for region detection.
        int[][] regionMap = new int[rows][columns];
        // Copy base map.
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                // Walls are marked with -1.
                regionMap[row][col] = tiles[row][col].isWall() ? -1 : 0;
            }
        }
        // Holds {larger mark, smaller mark} pairs found where a cell meets the different mark
        // above it.
        Vector overlappingMarks = new Vector();
        int previousMark = 1;
        // Marks start at 1 because 0 and -1 have their own meaning in regionMap.
        int currentMark = 1;
        // Mark bulges
        for (int row = 0; row < rows; row++)
        {
            // A fresh mark begins after every wall, at each row start and at the edge tiles of
            // masks 11 and 7, so runs are split there and joined only through the check against
            // the row above.
            for (int col = 0; col < columns; col++)
            {
                // Don't mark wall tiles.
                if (regionMap[row][col] == -1)
                {
                    // Increment Mark, treat this as a seperate bulges.
                    currentMark = ++previousMark;
                    continue;
                }
                // Start a new mark at bulge endings.
                if (tiles[row][col] == edgeTiles[11] || tiles[row][col] == edgeTiles[7])
                {
                    // Cells with the mask 7 or 14 edge tile never join the mark above, so regions
                    // can stay apart across them.
                    currentMark = ++previousMark;
                }
                // Merge with the mark of the tile above
                if (row > 0 && tiles[row][col] != edgeTiles[14] && tiles[row][col] != edgeTiles[7] && regionMap[row - 1][col] != -1 && regionMap[row - 1][col] != currentMark)
                {
                    // The pair is always stored larger first; when the current mark is larger, the
                    // rest of this run continues under the mark from above.
                    if (currentMark > regionMap[row - 1][col])
                    {
                        overlappingMarks.addElement((new int[]
                                {
                            currentMark, regionMap[row - 1][col]
                        }));
                        currentMark = regionMap[row - 1][col];
                    }
                    else
                    {
                        overlappingMarks.addElement((new int[]
                                {
                            regionMap[row - 1][col], currentMark
                        }));
                    }
                }
                // The merges recorded above are applied to the whole grid later, not here.
                regionMap[row][col] = currentMark;
            }
            // Exiting the row, reset Mark.
            currentMark = ++previousMark;
        }
        // Example: pairs {9,5} then {5,2} rewrite 9 to 5 and then 5 to 2; the backward pass
        // catches chains stored in the other order.
        int[] overlap;
        // Forward overlapping marks.
        // Each pair rewrites its larger mark to the smaller one. Running forward and then backward
        // lets chains such as 9 to 5 and then 5 to 2 settle even when they were recorded out of
        // order.
        for (int i = 0; i < overlappingMarks.size(); i++)
        {
            overlap = (int[]) overlappingMarks.elementAt(i);
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < columns; col++)
                {
                    if (regionMap[row][col] == overlap[0])
                    {
                        regionMap[row][col] = overlap[1];
                    }
                }
            }
        }
        // Reverse overlapping marks.
        for (int i = overlappingMarks.size() - 1; i >= 0; i--)
        {
            overlap = (int[]) overlappingMarks.elementAt(i);
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < columns; col++)
                {
                    if (regionMap[row][col] == overlap[0])
                    {
                        regionMap[row][col] = overlap[1];
                    }
                }
            }
        }
        // Clear walls and negate marks for renumbering.
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                if (regionMap[row][col] == -1)
                {
                    regionMap[row][col] = 0;
                }
                else
                {
                    // Negative marks cannot collide with the new numbers 1, 2, 3 given below;
                    // walls become 0.
                    regionMap[row][col] = -regionMap[row][col];
                }
            }
        }
        // Renumber regions consecutively.
        int regionCount = 1;
        // regionCount ends one above the number of regions, since 0 now stands for walls.
        int markLookup = 0;
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                markLookup = regionMap[row][col];
                // Any negative value is a region not yet renumbered; all its cells take the next
                // number at once. Example: marks 4 and 9 left over become 1 and 2 in scan order.
                if (markLookup < 0)
                {
                    for (int row2 = 0; row2 < rows; row2++)
                    {
                        for (int col2 = 0; col2 < columns; col2++)
                        {
                            if (regionMap[row2][col2] == markLookup)
                            {
                                regionMap[row2][col2] = regionCount;
                            }
                        }
                    }
                    regionCount++;
                }
            }
        }
        // Count the tiles of each region.
        int[] regionSums = new int[regionCount];
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                // Slot 0 counts wall cells.
                regionSums[regionMap[row][col]]++;
            }
        }
        // Fill regions that are too small.
        for (int i = 0; i < regionSums.length; i++)
        {
            // Slot 0, the walls, is checked as well as the regions.
            if (regionSums[i] < minRegionSize)
            {
                for (int row = 0; row < rows; row++)
                {
                    for (int col = 0; col < columns; col++)
                    {
                        if (regionMap[row][col] == i)
                        {
                            tiles[row][col] = wallTiles[0];
                            // Clearing the label keeps the filled cells out of the connection
                            // scans below.
                            regionMap[row][col] = 0;
                        }
                    }
                }
            }
        }
        // Each entry is {length, low region, high region, start row, start col, end row, end col}.
        Vector connections = new Vector();
        // Build horizontal connections.
        for (int row = 0; row < rows; row++)
        {
            // rStart is the region of the current run (0 when none), and rRow/rCol track its
            // latest cell.
            int rStart = 0;
            int rCol = -1;
            int rRow = -1;
            for (int col = 0; col < columns; col++)
            {
                markLookup = regionMap[row][col];
                if (markLookup != 0)
                {
                    if (rStart == 0)
                    {
                        rStart = markLookup;
                        rRow = row;
                        rCol = col;
                    }
                    else if (rStart == markLookup)
                    {
                        rRow = row;
                        rCol = col;
                    }
                    else
                    {
                        // A different region after a run gives a candidate from the run's last
                        // cell to this cell. Example: region 3 ending at column 4 and region 1 at
                        // column 7 give {3, 1, 3, row, 4, row, 7}.
                        int rEnd = markLookup;
                        if (rStart > rEnd)
                        {
                            int tmp = rStart;
                            rStart = rEnd;
                            rEnd = tmp;
                        }
                        // Inserting at a random index shuffles candidates, and the sort below
                        // keeps that order among equal lengths.
                        connections.insertElementAt((new int[]
                                {
                            col - rCol, rStart, rEnd, rRow, rCol, row, col
                        }), Utils.randomIndex(connections.size()));
                        // The cell just reached does not open a new run; the next labelled cell
                        // does.
                        rStart = 0;
                    }
                }
            }
        }
        // Build vertical connections.
        for (int col = 0; col < columns; col++)
        {
            int rStart = 0;
            int rRow = -1;
            int rCol = -1;
            for (int row = 0; row < rows; row++)
            {
                markLookup = regionMap[row][col];
                if (markLookup != 0)
                {
                    if (rStart == 0)
                    {
                        rStart = markLookup;
                        rRow = row;
                        rCol = col;
                    }
                    else if (rStart == markLookup)
                    {
                        rRow = row;
                        rCol = col;
                    }
                    else
                    {
                        int rEnd = markLookup;
                        if (rStart > rEnd)
                        {
                            int tmp = rStart;
                            rStart = rEnd;
                            rEnd = tmp;
                        }
                        // The vertical scan fills entries the same way, with the length measured
                        // in rows.
                        connections.insertElementAt((new int[]
                                {
                            row - rRow, rStart, rEnd, rRow, rCol, row, col
                        }), Utils.randomIndex(connections.size()));
                        rStart = 0;
                    }
                }
            }
        }
        // Sort connections by length
        int lastSwap;
        // Bubble sort by length, repeated until a pass makes no swap; it only swaps strictly
        // greater neighbours, so equal lengths keep their random order.
        do
        {
            lastSwap = -1;
            for (int i = 0; i < connections.size() - 1; i++)
            {
                int[] left = (int[]) connections.elementAt(i);
                int[] right = (int[]) connections.elementAt(i + 1);
                if (left[0] > right[0])
                {
                    lastSwap = i;
                    connections.setElementAt(left, i + 1);
                    connections.setElementAt(right, i);
                }
            }
        }
        while (lastSwap != -1);
        Vector finalConnections = new Vector();
        // Each round takes the shortest remaining candidate, pulls out every candidate for the
        // same region pair, and relabels the high region to the low one in the rest.
        while (connections.size() > 0)
        {
            int[] first = (int[]) connections.firstElement();
            for (int i = 0; i < connections.size(); i++)
            {
                int[] connection = (int[]) connections.elementAt(i);
                // The first element matches itself, so every round removes at least one entry and
                // the loop ends.
                if (connection[1] == first[1] && connection[2] == first[2])
                {
                    connections.removeElement(connection);
                    finalConnections.addElement(connection);
                    i--;
                }
                else if (connection[1] == first[2])
                {
                    // Here connection[2] is above first[2], which is above first[1], so the pair
                    // stays ordered without a swap.
                    connection[1] = first[1];
                }
                else if (connection[2] == first[2])
                {
                    // Replacing the high label can put it below connection[1], so the pair is
                    // swapped to keep low before high.
                    connection[2] = first[1];
                    if (connection[1] > connection[2])
                    {
                        int tmp = connection[2];
                        connection[2] = connection[1];
                        connection[1] = tmp;
                    }
                }
            }
            // At most bridgeLimit bridges are built per region pair; the constructor raises
            // bridgeLimit to at least 1 so each pair gets a bridge.
            int maxIterations = Math.min(finalConnections.size(), bridgeLimit);
            // finalConnections is still sorted by length, so the shortest candidates for this pair
            // are tried first.
            for (int i = 0; i < maxIterations && finalConnections.size() > 0; i++)
            {
                int[] segment = (int[]) finalConnections.firstElement();
                // Equal start and end rows mean a horizontal bridge along that row; otherwise it
                // runs down a column.
                if (segment[3] == segment[5])
                {
                    // Middle pieces cover the wall cells strictly between the two ends, each
                    // positioned by an isFree call before place, as all placement in this class
                    // does.
                    for (int j = segment[4] + 1; j < segment[6]; j++)
                    {
                        Carried carried = Carried.newBridgeSegment(false);
                        carried.isFree(segment[3], j);
                        carried.place();
                    }
                    // The start and end pieces sit on the floor cells on either side of the gap.
                    Carried carried = Carried.newBridgeStart(false);
                    carried.isFree(segment[3], segment[4]);
                    carried.place();
                    carried = Carried.newBridgeEnd(false);
                    carried.isFree(segment[5], segment[6]);
                    carried.place();
                }
                else
                {
                    for (int j = segment[3] + 1; j < segment[5]; j++)
                    {
                        Carried carried = Carried.newBridgeSegment(true);
                        carried.isFree(j, segment[4]);
                        carried.place();
                    }
                    Carried carried = Carried.newBridgeStart(true);
                    carried.isFree(segment[3], segment[4]);
                    carried.place();
                    carried = Carried.newBridgeEnd(true);
                    carried.isFree(segment[5], segment[6]);
                    carried.place();
                }
                finalConnections.removeElement(segment);
                // Same-pair candidates that touch the built bridge are dropped so two bridges are
                // not laid side by side.
                for (int j = 0; j < finalConnections.size(); j++)
                {
                    int[] other = (int[]) finalConnections.elementAt(j);
                    if (segmentsTouch(segment, other))
                    {
                        finalConnections.removeElement(other);
                        j--;
                    }
                }
                // Pending candidates for other pairs that touch this bridge are dropped as well.
                for (int j = 0; j < connections.size(); j++)
                {
                    int[] pending = (int[]) connections.elementAt(j);
                    if (segmentsTouch(segment, pending))
                    {
                        connections.removeElement(pending);
                        j--;
                    }
                }
            }
            // Same-pair candidates beyond bridgeLimit are discarded along with the rest.
            finalConnections.removeAllElements();
        }
    }

    /**
     * Index 3/4 is the start cell and 5/6 the end cell of each segment.
     */
    private static boolean segmentsTouch(int[] first, int[] second)
    {
        // The corner test pairs start with start, end with end, and each start with the other's
        // end; two cells within one step on both axes count as touching. Example: (5,4) and (6,3)
        // touch.
        boolean overlaps = false;
        // If the corners are too close to each other
        overlaps |= (Math.abs(second[3] - first[3]) < 2 && Math.abs(second[4] - first[4]) < 2) | (Math.abs(second[5] - first[5]) < 2 && Math.abs(second[6] - first[6]) < 2) | (Math.abs(second[3] - first[5]) < 2 && Math.abs(second[4] - first[6]) < 2) | (Math.abs(second[5] - first[3]) < 2 && Math.abs(second[6] - first[4]) < 2);
        // If the segments cross
        if (first[3] == first[5])
        {
            // A horizontal first segment counts as crossed by a vertical second one whose row span
            // includes the first's row.
            overlaps |= second[4] == second[6] && second[3] <= first[3] && second[5] >= first[3];
        }
        else if (first[4] == first[6])
        {
            overlaps |= second[3] == second[5] && second[4] <= first[4] && second[6] >= first[4];
        }
        // If endpoints are shared
        overlaps |= (second[3] == first[3] && second[4] == first[4]) | (second[3] == first[5] && second[4] == first[6]) | (second[5] == first[3] && second[6] == first[4]);
        return overlaps;
    }

    private void scatterObjects()
    {
        // Prevent divide by zero
        if (forestSpread == 0)
        {
            // A zero spread would divide by zero in the averaging below.
            throw new IllegalArgumentException("genForestsGaussFactor must not be zero!");
        }
        // attempts counts consecutive failures and is reset after each success.
        int attempts = 0;
        int i;
        int row;
        int col;
        int sample;
        for (i = 0; i < forestCount; i++)
        {
            // A new tree is created for every attempt, including retries.
            Carried carried = Carried.newTree();
            // Average several random positions
            row = 0;
            col = 0;
            // Averaging several uniform draws packs positions toward the middle; a larger spread
            // gives tighter clusters.
            for (sample = 0; sample < Math.abs(forestSpread); sample++)
            {
                row += Utils.randomIndex(rows);
                col += Utils.randomIndex(columns);
            }
            // Example: spread 3 with row draws 2, 10 and 20 gives 32 / 3 = 10.
            row /= Math.abs(forestSpread);
            col /= Math.abs(forestSpread);
            if (forestSpread < 0)
            {
                // Invert the Gaussian distribution of forests
                row -= rows / 2;
                // Shifting by half the size and wrapping moves the central peak to the borders.
                // Example: with 40 rows, an average of 21 becomes 1 and 18 becomes -2, wrapped to
                // 38.
                col -= columns / 2;
                // Wrap negative coordinates
                if (row < 0)
                {
                    row = rows + row;
                }
                if (col < 0)
                {
                    col = columns + col;
                }
            }
            // A failed attempt repeats the same tree index; after the 101st failure in a row the
            // remaining trees are skipped.
            if (carried.isFree(row, col))
            {
                carried.isFree(row, col);
                // Reset counter
                attempts = 0;
                carried.place();
                continue;
            }
            attempts++;
            if (attempts > 100)
            {
                break;
            }
            i--;
        }
        // Reset counter
        attempts = 0;
        for (i = 0; i < depositCount; i++)
        {
            Carried carried = Carried.newDeposit();
            // Deposits are spread uniformly and retried under the same failure limit as trees.
            row = Utils.randomIndex(rows);
            col = Utils.randomIndex(columns);
            if (carried.isFree(row, col))
            {
                carried.isFree(row, col);
                // Reset counter
                attempts = 0;
                carried.place();
                continue;
            }
            attempts++;
            if (attempts > 100)
            {
                break;
            }
            i--;
        }
    }

    private void scatterDecorations()
    {
        // Paint some decorations
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                // Grass goes only on empty, non-wall, open, undecorated cells.
                if (overlays[row][col] != null || tiles[row][col].isWall() || !tiles[row][col].isOpen() || tiles[row][col].isDecorated())
                {
                    continue;
                }
                if (Utils.randomIndex(100) < grassChance)
                {
                    // Decoration ids run from 176 to 188, assuming randomIndex returns 0 to n-1 as
                    // the array lookups here expect; they are written straight into overlays
                    // instead of through isFree and place.
                    overlays[row][col] = Carried.newDecoration(11 + 165 + Utils.randomIndex(13));
                }
            }
        }
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                // Rocks go only on empty wall cells.
                if (overlays[row][col] != null || !tiles[row][col].isWall())
                {
                    continue;
                }
                if (Utils.randomIndex(100) < rockChance)
                {
                    // Rock ids are 189 or 190.
                    overlays[row][col] = Carried.newDecoration(11 + 178 + Utils.randomIndex(2));
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Placement Methods">
    public final void placeRandomly(Positionable p)
    {
        // Distance 0 draws no extra samples, so the first random cell is used.
        placeNearPoint(p, 0, 0, 0);
    }

    public final void placeNear(Positionable p, int distance, Positionable near)
    {
        // A null anchor falls back to a fully random cell.
        if (near != null)
        {
            placeNearPoint(p, distance, near.getX(), near.getY());
        }
        else
        {
            placeRandomly(p);
        }
    }

    public final void placeNearPoint(Positionable p, int distance, int x, int y)
    {
        boolean finished;
        // i counts failed tries; after 101 of them the method returns with p not placed.
        int i = 0;
        do
        {
            // Each try starts from one uniform random cell.
            int mx = Utils.randomIndex(rows);
            int my = Utils.randomIndex(columns);
            // Prefer free positions closer to the target
            for (int j = 0; j < Math.abs(distance); j++)
            {
                int rx = Utils.randomIndex(rows);
                int ry = Utils.randomIndex(columns);
                // A sample replaces the candidate only when it is free and no farther from the
                // target on either axis, so more samples (a larger distance) pull the result
                // closer.
                if (p.isFree(rx, ry) && Math.abs(mx - x) >= Math.abs(rx - x) && Math.abs(my - y) >= Math.abs(ry - y))
                {
                    mx = rx;
                    my = ry;
                }
            }
            // The final candidate is checked again because the initial draw was never tested.
            if (p.isFree(mx, my))
            {
                p.place();
                finished = true;
            }
            else
            {
                finished = false;
                i++;
                if (i > 100)
                {
                    break;
                }
            }
        }
        while (!finished);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Rendering Methods">
    public final void render(Graphics g)
    {
        // pixelX is 32*(row+col) minus cameraX and pixelY is 16*(col-row) minus cameraY. Example:
        // row 2, col 3 gives 160 and 16 before the camera offset.
        Building.resetAllDirty();
        int pixelX;
        int pixelY;
        Tile tile;
        // The frame along column 0 is drawn only when that column is in view, with an extra piece
        // at the last row.
        if (GameScreen.minCol == 0)
        {
            for (int row = GameScreen.maxRow; row >= GameScreen.minRowBound; row--)
            {
                pixelX = (row << 5) - GameScreen.cameraX;
                pixelY = 0 - (row << 4) - GameScreen.cameraY;
                if (row == rows - 1)
                {
                    Utils.drawIcon(g, pixelX, pixelY, 23, 16391);
                }
                Utils.drawIcon(g, pixelX, pixelY, 22, 16388);
            }
        }
        // The frame along the last row is drawn only when that row is in view.
        if (GameScreen.maxRow == rows - 1)
        {
            int row = rows - 1;
            for (int col = GameScreen.minCol; col <= GameScreen.maxCol; col++)
            {
                pixelX = (row << 5) + (col << 5) - GameScreen.cameraX;
                pixelY = (col << 4) - (row << 4) - GameScreen.cameraY;
                Utils.drawIcon(g, pixelX, pixelY, 22, 16387);
            }
        }
        // Rows go from high to low so cells drawn later cover the ones drawn before them.
        for (int row = GameScreen.maxRow; row >= GameScreen.minRowBound; row--)
        {
            for (int col = GameScreen.minCol; col <= GameScreen.maxCol; col++)
            {
                pixelX = (row << 5) + (col << 5) - GameScreen.cameraX;
                pixelY = (col << 4) - (row << 4) - GameScreen.cameraY;
                tile = tiles[row][col];
                if (tile.isWall())
                {
                    // Walls draw their shared animation's current frame, so every cell with the
                    // same variant shows the same frame.
                    Utils.drawIcon(g, pixelX, pixelY, 18, tile.animation.currentValue);
                    // The wall overlay layer is shown only while weather is 0.
                    if (GameState.weather == 0)
                    {
                        Utils.drawIcon(g, pixelX, pixelY, 20, tile.overlayAnimation.currentValue);
                    }
                }
                else if (tile.isDecorated())
                {
                    // Decorated tiles draw their animation frame first, when they have one, and
                    // then the tile image over it.
                    if (tile.animation != null)
                    {
                        Utils.drawIcon(g, pixelX, pixelY, 19, tile.animation.currentValue);
                    }
                    Utils.drawIcon(g, pixelX, pixelY, tile.layer, tile.image);
                }
                else
                {
                    Utils.drawIcon(g, pixelX, pixelY, tile.layer, tile.image);
                }
            }
        }
        // Overlays and units use a second pass so they draw above all ground tiles.
        for (int row = GameScreen.maxRow; row >= GameScreen.minRowBound; row--)
        {
            for (int col = GameScreen.minCol; col <= GameScreen.maxCol; col++)
            {
                pixelX = (row << 5) + (col << 5) - GameScreen.cameraX;
                pixelY = (col << 4) - (row << 4) - GameScreen.cameraY;
                if (overlays[row][col] != null)
                {
                    overlays[row][col].drawAt(g, pixelX, pixelY);
                }
                // The sorted chain is stored back because its head may change.
                units[row][col] = Unit.sortByDistance(units[row][col]);
                Unit unit = units[row][col];
                while (unit != null)
                {
                    unit.paint(g, pixelX, pixelY);
                    unit = unit.nextInCell;
                }
            }
        }
        // The frame along row 0 and the one along the last column are drawn after objects, so they
        // cover them.
        if (GameScreen.minRowBound == 0)
        {
            for (int col = GameScreen.minCol; col <= GameScreen.maxCol; col++)
            {
                pixelX = 0 + (col << 5) - GameScreen.cameraX;
                pixelY = (col << 4) - GameScreen.cameraY;
                if (col == 0)
                {
                    Utils.drawIcon(g, pixelX, pixelY, 23, 16392);
                }
                Utils.drawIcon(g, pixelX, pixelY, 22, 16389);
            }
        }
        if (GameScreen.maxCol == columns - 1)
        {
            for (int row = GameScreen.maxRow; row >= GameScreen.minRowBound; row--)
            {
                int col = columns - 1;
                pixelX = (row << 5) + (col << 5) - GameScreen.cameraX;
                pixelY = (col << 4) - (row << 4) - GameScreen.cameraY;
                if (row == rows - 1)
                {
                    Utils.drawIcon(g, pixelX, pixelY, 23, 16393);
                }
                Utils.drawIcon(g, pixelX, pixelY, 22, 16390);
                if (row == 0)
                {
                    Utils.drawIcon(g, pixelX, pixelY, 23, 0);
                }
            }
        }
        // Buildings and ambience are painted after the whole map.
        Building.drawAll(g);
        Ambience.paint(g);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Animation Methods">
    public static void advanceAnimations()
    {
        int i = 0;
        // The sequencers belong to the shared tiles, so each call advances them once for every map
        // cell; empty edge slots are skipped.
        for (i = 0; i < edgeTiles.length; i++)
        {
            if (edgeTiles[i] != null)
            {
                edgeTiles[i].animation.advance();
            }
        }
        for (i = 0; i < wallTiles.length; i++)
        {
            wallTiles[i].animation.advance();
            wallTiles[i].overlayAnimation.advance();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Utility Methods">
    public static Building findRandomSpawn(int type, int owner)
    {
        Vector list = new Vector();
        int i = 0;
        Building building;
        // A type of -1 matches any building whose type is not 0.
        if (type != -1)
        {
            for (i = 0; i < Building.all.size(); i++)
            {
                building = (Building) Building.all.elementAt(i);
                // owner is compared with the building's state field, and only built buildings
                // qualify.
                if (building.type == type && building.state == owner && building.isBuilt())
                {
                    list.addElement(building);
                }
            }
        }
        else
        {
            for (i = 0; i < Building.all.size(); i++)
            {
                building = (Building) Building.all.elementAt(i);
                if (building.type != 0 && building.state == owner && building.isBuilt())
                {
                    list.addElement(building);
                }
            }
        }
        // Each match is equally likely; null means none qualified.
        if (list.size() > 0)
        {
            return (Building) list.elementAt(Utils.randomIndex(list.size()));
        }
        else
        {
            return null;
        }
    }
    //</editor-fold>

    public final void save(DataOutputStream stream) throws IOException
    {
        // Level type
        stream.writeByte(levelType);
        // Rows
        stream.writeByte(rows);
        // Width
        stream.writeByte(columns);
        // Tiles go row by row as one short of flags each; load rebuilds a cell from the flags
        // alone, so variants and the exact floor or wall image are not kept.
        for (int i = 0; i < tiles.length; i++)
        {
            for (int j = 0; j < tiles[i].length; j++)
            {
                // Write the flags only
                stream.writeShort(tiles[i][j].flags);
            }
        }
        for (int i = 0; i < overlays.length; i++)
        {
            for (int j = 0; j < overlays[i].length; j++)
            {
                // Overlays with an owner are saved as empty cells, so a cell is either
                // Carried.save output or the -1 marker.
                if (overlays[i][j] != null && overlays[i][j].owner == null)
                {
                    overlays[i][j].save(stream);
                }
                else
                {
                    stream.writeShort(-1);
                }
            }
        }
    }

    /**
     * Reads the layout written by save: level type, rows and columns as bytes, then the tile flags
     * and overlays in the same row-major order. Values are read back with readByte, which is
     * signed, so only rows and columns up to 127 come back as written. No generation runs;
     * bridges, trees and deposits return through the saved overlays.
     */
    public TileMap(DataInputStream stream) throws IOException
    {
        GameState.map = null;
        // loaded marks a map restored from a stream rather than generated.
        loaded = true;
        GameState.map = this;
        // Level type
        levelType = stream.readByte();
        // Rows and columns read next overwrite any sizes register set.
        Dispatcher.register(this);
        // Rows
        rows = stream.readByte();
        // Width
        columns = stream.readByte();
        tiles = new Tile[rows][columns];
        overlays = new Carried[rows][columns];
        units = new Unit[rows][columns];
        objects = new Vector();
        // Loading into a fresh run also needs the shared tables built first.
        initTileTables();
        short flags = 0;
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < columns; j++)
            {
                flags = stream.readShort();
                // Nonzero low bits name an edge tile directly; otherwise bit 0x40 picks decor, bit
                // 0x20 picks wall, and neither picks floor, each with a random variant.
                if ((flags & 0xf) == 0)
                {
                    if ((flags & 0x40) != 0)
                    {
                        tiles[i][j] = decorTiles[Utils.randomIndex(decorTiles.length)];
                    }
                    else if ((flags & 0x20) == 0)
                    {
                        tiles[i][j] = floorTiles[Utils.randomIndex(floorTiles.length)];
                    }
                    else
                    {
                        tiles[i][j] = wallTiles[Utils.randomIndex(wallTiles.length)];
                    }
                }
                else
                {
                    tiles[i][j] = edgeTiles[flags & 0xf];
                }
            }
        }
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < columns; j++)
            {
                // Carried.load must consume exactly one cell's record, including the -1 marker, or
                // every later cell is misread.
                Carried carried = Carried.load(stream);
                if (carried != null)
                {
                    // Each restored object is positioned at its cell through isFree before place,
                    // as generation does.
                    carried.isFree(i, j);
                    carried.place();
                }
            }
        }
    }
}// End class
