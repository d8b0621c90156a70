/*
 * Wraps an Animation whose tick callback forwards to onTick, and passes setInterval, reset, stop
 * and update straight to it. Ticks therefore come only while update is fed time.
 */
package sprite

import engine.Animation

/**
 * Calls onTick once per interval (in seconds) of the time fed to update, from reset until stop.
 */
abstract class Ticker {
    private val animation = object : Animation() {
        override fun tick() = onTick()
    }

    abstract fun onTick()

    fun setInterval(seconds: Float) = animation.setDuration(seconds)

    fun reset() = animation.start()

    fun stop() = animation.cancel()

    fun update(deltaTime: Float) = animation.advance(deltaTime)
}
