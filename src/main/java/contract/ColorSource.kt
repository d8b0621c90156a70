/*
 * Supplies the colour palette; LineFinder skips wildcard colours as targets.
 */
package contract

/**
 * The colours pieces can have; a wildcard colour matches any other.
 */
interface ColorSource {
    fun getColors(): IntArray
    fun isWildcard(color: Int): Boolean
}
