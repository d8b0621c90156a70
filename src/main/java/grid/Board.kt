/*
 * Stores a rows-by-columns grid as one flat list in row order, with cell (r, c) at index r *
 * columns + c. Only isInside and find check bounds; get and put expect a position inside the grid.
 * Lookups by piece use indexOf, so they scan every cell and match by the piece's equals, and a
 * piece is found at its first cell.
 */
package grid

import contract.Piece

/**
 * A grid of cells, each empty or holding one piece.
 */
class Board<T : Piece>(val rows: Int, val columns: Int) {
    private val cells = MutableList<T?>(rows * columns) { null }

    interface Visitor<T> {
        /**
         * Gets each cell's piece, or null, in row order; false stops the walk.
         */
        fun visit(ball: T?): Boolean
    }

    /** The ids of the pieces on the board. */
    val ids: List<Long>
        get() = cells.filterNotNull().map { it.getId() }

    fun isInside(pos: Position): Boolean =
        pos.row in 0 until rows && pos.col in 0 until columns

    /**
     * On a 9-column board, (2, 3) is index 2 * 9 + 3 = 21.
     */
    fun get(row: Int, col: Int): T? = cells[row * columns + col]

    fun find(pos: Position): T? = if (isInside(pos)) get(pos.row, pos.col) else null

    fun put(pos: Position, piece: T?) {
        cells[pos.row * columns + pos.col] = piece
    }

    fun locate(piece: T): Position? {
        val index = cells.indexOf(piece)
        // Index 21 on 9 columns gives (21 / 9, 21 % 9) = (2, 3).
        return if (index < 0) null else Position(index / columns, index % columns)
    }

    fun remove(piece: T) {
        locate(piece)?.let { put(it, null) }
    }

    fun move(from: Position, to: Position) {
        // An empty from cell empties to, and whatever stood on to is replaced.
        val piece = find(from)
        put(from, null)
        put(to, piece)
    }

    fun emptyCount(): Int = cells.count { it == null }

    fun clear() {
        cells.fill(null)
    }

    /** A piece can be selected while it stands on the board and is not busy. */
    fun canSelect(piece: T): Boolean = locate(piece) != null && piece.isInteractive(piece.getRow())

    fun forEach(visitor: Visitor<T>) {
        for (piece in cells) {
            if (!visitor.visit(piece)) return
        }
    }

    fun forEachBall(block: (T?, Position?) -> Boolean) {
        for (index in cells.indices) {
            // Unlike forEach, this also gives each cell's Position, built fresh for every cell.
            if (!block(cells[index], Position(index / columns, index % columns))) return
        }
    }
}
