/*
 * Sums the points passed to add until reset sets the total back to zero.
 */
package grid

/**
 * The points scored in a game.
 */
class ScoreCounter {
    private var total = 0

    fun add(points: Int) {
        total += points
    }

    fun value(): Int = total

    fun reset() {
        total = 0
    }
}
