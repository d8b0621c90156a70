/*
 * Lets a sprite follow a route point by point, by index.
 */
package engine

import android.graphics.PointF

/**
 * The pixel points a sprite moves through, in order.
 */
interface Path {
    fun count(): Int
    fun pointAt(index: Int): PointF
}
