/**
 * Breadth-first search over the cells of Game.tiles. Walkers cross tiles 0, 2, 32 and 64; the
 * start and the goal cell are always allowed, but a base tile of -1 blocks any cell, the goal
 * too. nodes runs from the goal (node 0) back to the start (node length - 1).
 */
final class PathFinder
{
    final Nodes nodes = new Nodes();
    int length;
    
    /**
     * Positions in pixels. Returns the cost, the number of cells walked (more than 0), or 0 when
     * no way exists.
     */
    int find(final int fromX, final int fromY, final int toX, final int toY, final Unit unit) {
        this.release();
        final int start = Unit.cellAt(fromX, fromY);
        final int goal = Unit.cellAt(toX, toY);
        final int cells = Game.columns * Game.rows;
        if (start < 0 || goal < 0 || start >= cells || goal >= cells) {
            return 0;
        }
        final int[] previous = new int[cells];
        // -2 marks a cell not reached yet; -1 marks the start and ends the walk back.
        java.util.Arrays.fill(previous, -2);
        // A cell is marked as it is queued, so each goes in at most once and cells slots suffice.
        final int[] queue = new int[cells];
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        previous[start] = -1;
        // Stops as soon as the goal is reached.
        while (head < tail && previous[goal] == -2) {
            final int cell = queue[head++];
            final int x = cell % Game.columns;
            final int y = cell / Game.columns;
            // up, left, down, right
            for (int i = 0; i < 4; ++i) {
                final int nextX = x + (i == 1 ? -1 : i == 3 ? 1 : 0);
                final int nextY = y + (i == 0 ? -1 : i == 2 ? 1 : 0);
                final int next = nextX + nextY * Game.columns;
                // The bounds are tested before previous[next] is read: at a row's edge next would
                // name a cell of the neighbouring row, or fall outside the grid.
                if (nextX >= 0 && nextY >= 0 && nextX < Game.columns && nextY < Game.rows && previous[next] == -2 && this.canWalk(next, next == goal)) {
                    previous[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        if (previous[goal] == -2) {
            return 0;
        }
        // Both ends are counted: adjacent start and goal give 2, a start on the goal gives 1.
        for (int cell = goal; cell != -1; cell = previous[cell]) {
            this.nodes.cells[this.length++] = cell;
        }
        return this.length;
    }
    
    private boolean canWalk(final int cell, final boolean goal) {
        if (Game.baseTiles[cell] == -1) {
            return false;
        }
        final int tile = Game.tiles[cell];
        return goal || tile == 0 || tile == 2 || tile == 32 || tile == 64;
    }
    
    void release() {
        this.length = 0;
        // Grows only, so a route through every cell fits.
        if (this.nodes.cells.length < Game.columns * Game.rows) {
            this.nodes.cells = new int[Game.columns * Game.rows];
        }
    }
    
    /**
     * The cells of a route as column and row.
     */
    static final class Nodes
    {
        int[] cells = new int[0];
        
        int getX(final int index) {
            return this.cells[index] % Game.columns;
        }
        
        int getY(final int index) {
            return this.cells[index] / Game.columns;
        }
    }
}
