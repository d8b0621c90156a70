/*
 * The piece contract that Board and LineFinder rely on: an id, a colour row and interactivity.
 */
package contract

/**
 * Something that stands on a board cell. Its row is its colour.
 */
interface Piece {
    fun getId(): Long
    fun getRow(): Int
    /**
     * False while the piece can take part in no move or line of [lineColor].
     */
    fun isInteractive(lineColor: Int): Boolean
}
