/*
 * A composite sprite: draw paints the held sprites in the order they were added, so later ones
 * appear on top.
 */
package engine

import android.graphics.Canvas

/**
 * A sprite that draws the sprites it holds; the Scene draws it only while it is visible.
 */
abstract class ViewEffect : Sprite() {
    private val sprites = ArrayList<Sprite>()

    fun add(sprite: Sprite) {
        sprites.add(sprite)
    }

    override fun draw(canvas: Canvas) {
        for (sprite in sprites) {
            sprite.draw(canvas)
        }
    }
}
