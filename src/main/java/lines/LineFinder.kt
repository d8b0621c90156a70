/*
 * For each axis and each non-wildcard palette colour, lineOf collects the unbroken run of matching
 * pieces through pos, and find keeps every run of at least minCount. A LinkedHashSet merges runs
 * that share pieces, such as the one at pos, so each piece appears once, in the order it was first
 * found.
 */
package lines

import contract.ColorSource
import contract.Piece
import grid.Board
import grid.Position

/**
 * Finds the lines (row, column and both diagonals) of one colour through a cell. A wildcard piece
 * counts as any colour.
 */
class LineFinder<T : Piece>(private val colors: ColorSource) {
    /**
     * @return the pieces of every line of at least [minCount] through [pos], or null when there is
     * none
     */
    fun find(board: Board<T>, pos: Position, minCount: Int): List<T>? {
        if (board.find(pos) == null) return null
        val found = LinkedHashSet<T>()
        // The four axes are horizontal, vertical and the two diagonals.
        for ((dr, dc) in DIRECTIONS) {
            for (color in colors.getColors()) {
                // Wildcards are skipped only as target colours; a wildcard piece still matches
                // every real colour, so it can join lines of several colours.
                if (colors.isWildcard(color)) continue
                val line = lineOf(board, pos, dr, dc, color)
                if (line.size >= minCount) found.addAll(line)
            }
        }
        return if (found.isEmpty()) null else found.toList()
    }

    private fun lineOf(board: Board<T>, pos: Position, dr: Int, dc: Int, color: Int): List<T> {
        val line = ArrayList<T>()
        for (sign in intArrayOf(-1, 1)) {
            // In a row holding one colour at columns 2 to 5 with pos at column 3, the negative
            // walk takes columns 3 and 2 and the positive walk takes 4 and 5, four pieces in all.
            var step = if (sign < 0) 0 else 1
            while (true) {
                val piece = board.find(Position(pos.row + sign * step * dr, pos.col + sign * step * dc))
                if (piece == null || !matches(piece, color)) break
                line.add(piece)
                step++
            }
            // The negative side starts at pos itself: a line must hold the ball at pos.
            if (line.isEmpty()) return line
        }
        return line
    }

    private fun matches(piece: T, color: Int): Boolean =
        (piece.getRow() == color || colors.isWildcard(piece.getRow())) && piece.isInteractive(color)

    companion object {
        private val DIRECTIONS = listOf(0 to 1, 1 to 0, 1 to 1, 1 to -1)
    }
}
