package game;

import java.util.Vector;

/**
 * Breadth-first search over the tile grid. path holds the facing (index into dirs) of every
 * step from the start tile to the target tile, or is empty when the target cannot be reached.
 */
final class PathFinder {
    byte[] path;

    PathFinder(Entity mover, Vector obstacles, byte fromCol, byte fromRow, byte toCol, byte toRow, byte[][] dirs, int[][] map) {
        int rows = map.length;
        int cols = map[0].length;
        path = new byte[0];
        if (fromCol < 0 || fromRow < 0 || fromCol >= cols || fromRow >= rows || toCol < 0 || toRow < 0 || toCol >= cols || toRow >= rows) {
            return;
        }
        // came[cell] is the facing that reached the cell, -1 while unvisited; the start holds 4.
        byte[] came = new byte[rows * cols];
        for (int i = 0; i < came.length; i++) {
            came[i] = -1;
        }
        int[] queue = new int[rows * cols];
        int head = 0;
        int tail = 0;
        int goal = toRow * cols + toCol;
        came[fromRow * cols + fromCol] = 4;
        queue[tail++] = fromRow * cols + fromCol;
        while (head < tail && came[goal] == -1) {
            int cell = queue[head++];
            int col = cell % cols;
            int row = cell / cols;
            for (int d = 0; d < dirs.length; d++) {
                int c = col + dirs[d][0];
                int r = row + dirs[d][1];
                // A cell is open when the view's terrain rule passes it and no other
                // entity stands on it.
                if (c >= 0 && r >= 0 && c < cols && r < rows && came[r * cols + c] == -1
                        && mover.view.isPassable(c, r) && !isBlocked(obstacles, c, r)) {
                    came[r * cols + c] = (byte) d;
                    queue[tail++] = r * cols + c;
                }
            }
        }
        if (came[goal] == -1) {
            return;
        }
        int length = 0;
        int col = toCol;
        int row = toRow;
        while (came[row * cols + col] != 4) {
            int d = came[row * cols + col];
            col -= dirs[d][0];
            row -= dirs[d][1];
            length++;
        }
        path = new byte[length];
        col = toCol;
        row = toRow;
        while (length > 0) {
            byte d = came[row * cols + col];
            path[--length] = d;
            col -= dirs[d][0];
            row -= dirs[d][1];
        }
    }

    private static boolean isBlocked(Vector obstacles, int col, int row) {
        for (int i = 0; i < obstacles.size(); i++) {
            short[] cell = (short[]) obstacles.elementAt(i);
            if (cell[0] == col && cell[1] == row) {
                return true;
            }
        }
        return false;
    }
}
