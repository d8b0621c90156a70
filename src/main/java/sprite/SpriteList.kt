/*
 * Stores points in insertion order and serves them by index as a path; pointAt throws for an index
 * outside 0 until count.
 */
package sprite

import android.graphics.PointF
import engine.Path

/**
 * The points a sprite moves along.
 */
class SpriteList : Path {
    private val points = ArrayList<PointF>()

    fun add(point: PointF) {
        points.add(point)
    }

    override fun count(): Int = points.size

    override fun pointAt(index: Int): PointF = points[index]
}
