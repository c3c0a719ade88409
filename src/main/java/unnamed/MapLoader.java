/*
 * Reads a grid of cells from a raw resource, each cell holding a list of byte chunks, and frees it
 * again with release. load returns false when the resource is missing or empty, leaving grid as it
 * was; otherwise it replaces grid with the newly read cells.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class MapLoader
{
    private int rowCount;
    private int colCount;
    ItemState[][] grid;

    public final boolean load(int resourceId)
    {
        StreamReader reader;
        
        byte[] rawData;
        reader = new StreamReader();
        if ((rawData = ResourceLoader.loadRaw(resourceId)) != null && rawData.length > 0)
        {
            reader.source = new ByteReader();
            ((ByteReader) reader.source).input = new ByteArrayInputStream(rawData);
            ((ByteReader) reader.source).position = 0;
            reader.mode = 1;
        }
        else
        {
            return false;
        }
        // Read order: row count, column count, then for each cell, row by row, a chunk count
        // followed by an int length and that many bytes per chunk. Example: 1 row, 2 columns,
        // first cell count 1 and length 3, so 3 data bytes come next.
        rowCount = reader.readInt();
        colCount = reader.readInt();
        grid = new ItemState[rowCount][];
        for (int row = 0; row < rowCount; row++)
        {
            grid[row] = new ItemState[colCount];
            for (int col = 0; col < colCount; ++col)
            {
                (grid[row][col] = new ItemState()).count = reader.readInt();
                grid[row][col].entries = new DataChunk[grid[row][col].count];
                for (int chunk = 0; chunk < grid[row][col].count; ++chunk)
                {
                    (grid[row][col].entries[chunk] = new DataChunk()).offset = reader.readInt();
                    // offset holds the chunk's byte length and sizes its data array before the
                    // bytes are read into it.
                    grid[row][col].entries[chunk].data = new byte[grid[row][col].entries[chunk].offset];
                    reader.readBytes(grid[row][col].entries[chunk].data, grid[row][col].entries[chunk].offset);
                }
            }
        }
        return true;
    }

    public final void release()
    {
        if (grid == null)
        {
            return;
        }
        // Walks the grid using rowCount and colCount from the last load, clearing every chunk
        // before dropping its row.
        for (int row = 0; row < rowCount; ++row)
        {
            for (int col = 0; col < colCount; ++col)
            {
                ItemState cell = grid[row][col];
                for (int i = 0; i < grid[row][col].count; ++i)
                {
                    cell.entries[i].data = null;
                    cell.entries[i] = null;
                }
            }
            grid[row] = null;
        }
        grid = null;
    }
}
