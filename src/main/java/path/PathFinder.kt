/*
 * Finds a shortest route by breadth-first search from one cell to an empty target, stepping only
 * through empty cells inside the board. A map from each reached cell to the cell it was reached
 * from serves as the visited set, and the route is then rebuilt backwards from that map.
 */
package path

import contract.Piece
import grid.Board
import grid.Position
import java.util.ArrayDeque

/**
 * Shortest paths through the empty cells of a board, in steps to the four neighbours.
 */
class PathFinder<T : Piece>(private val board: Board<T>) {
    /**
     * @return the cells after [from] up to and including [to], or null when [to] can't be reached
     */
    fun find(from: Position, to: Position): ArrayList<Position>? {
        // An outside or occupied target fails at once; from itself is never checked for emptiness.
        if (!board.isInside(to) || board.find(to) != null) return null
        val previous = HashMap<Position, Position>()
        val queue = ArrayDeque<Position>()
        queue.add(from)
        // Mapping from to itself marks it visited, so it is never queued again.
        previous[from] = from
        while (queue.isNotEmpty()) {
            val cell = queue.poll()
            // Leaving once to is dequeued is enough, because its predecessor was fixed when it was
            // first queued.
            if (cell == to) break
            for ((dr, dc) in STEPS) {
                val next = Position(cell.row + dr, cell.col + dc)
                if (board.isInside(next) && board.find(next) == null && next !in previous) {
                    previous[next] = cell
                    queue.add(next)
                }
            }
        }
        if (to !in previous) return null
        val path = ArrayList<Position>()
        // If from equals to, the loop never runs and an empty path is returned.
        var cell = to
        while (cell != from) {
            path.add(0, cell)
            cell = previous.getValue(cell)
        }
        return path
    }

    companion object {
        private val STEPS = listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)
    }
}
