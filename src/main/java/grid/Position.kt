package grid

/**
 * A board cell.
 */
data class Position(val row: Int, val col: Int)
