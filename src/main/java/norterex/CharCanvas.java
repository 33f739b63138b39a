/*
 * Grows a jagged grid of characters on demand, so callers can write at any line and column without
 * sizing it first, then flattens it into a rectangular char array.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class of {@link GraphRenderer}.
 */
class CharCanvas {

    final List<List<Character>> cells = new ArrayList<>();

    protected char getCell(int line, int column) {
        // Reading also grows the grid with space-filled cells: a read at (2,5) on an empty canvas
        // leaves three rows, with six cells in row 2.
        while (cells.size() <= line)
            cells.add(new ArrayList<>());
        List<Character> row = cells.get(line);
        while (row.size() <= column)
            row.add(' ');
        return row.get(column);
    }

    protected void putChars(int line, int column, char... chars) {
        while (cells.size() <= line)
            cells.add(new ArrayList<>());
        List<Character> row = cells.get(line);
        // Pads the row until the last written index, column + chars.length - 1, exists; three
        // chars at column 4 pad it to size 7.
        while (row.size() <= column + chars.length - 1)
            row.add(' ');
        for (char c : chars)
            row.set(column++, c);
    }

    protected void putChar(int line, int column, char c, boolean grayed) {
        putChars(line, column, grayed ? '.' : c);
    }

    protected char[][] toArray() {
        int maxLength = 0;
        for (List<Character> row : cells)
            maxLength = Math.max(maxLength, row.size());

        // Shorter rows are padded with spaces to the longest row's length; an empty canvas yields
        // a zero-length array.
        char[][] rows = new char[cells.size()][maxLength];
        for (int line = 0; line < rows.length; line++) {
            List<Character> row = cells.get(line);
            for (int column = 0; column < rows[line].length; column++)
                rows[line][column] = column < row.size() ? row.get(column) : ' ';
        }
        return rows;
    }

}
