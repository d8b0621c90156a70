/*
 * Holds sprites in a list. Update advances each sprite by the elapsed time, and draw paints only
 * the visible ones in insertion order, so later sprites land on top.
 */
package sprite

import android.graphics.Canvas
import engine.Sprite

/**
 * The sprites of a view, drawn in the order they were added.
 */
class Scene {
    private val sprites = ArrayList<Sprite>()

    fun add(sprite: Sprite) {
        sprites.add(sprite)
    }

    fun remove(sprite: Sprite) {
        // Removes only the first equal entry, so a sprite added twice still remains once.
        sprites.remove(sprite)
    }

    /**
     * Updates a copy of the list, because a sprite's callback may add or remove sprites.
     */
    fun update(deltaTime: Float) {
        for (sprite in ArrayList(sprites)) {
            sprite.update(deltaTime)
        }
    }

    fun draw(canvas: Canvas) {
        for (sprite in sprites) {
            if (sprite.isVisible) sprite.draw(canvas)
        }
    }
}
