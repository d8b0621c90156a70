/*
 * A repeating timer base class: tick runs each time the frame time added up since start reaches
 * duration.
 */
package engine

/**
 * Calls tick once for every elapsed duration (in seconds) while started. advance is fed the frame
 * time by the sprite that owns the animation, and ticks at most once a frame: an owner may drop
 * the animation in tick, and a long frame is caught up over the next ones.
 */
abstract class Animation {
    private var duration = 0f
    private var elapsed = 0f
    private var started = false

    abstract fun tick()

    fun setDuration(seconds: Float) {
        // A duration of 0 makes every advance tick.
        duration = seconds
    }

    fun start() {
        // Restarting clears leftover time, so a full period passes before the next tick.
        elapsed = 0f
        started = true
    }

    fun cancel() {
        started = false
    }

    fun advance(deltaTime: Float) {
        if (!started) return
        elapsed += deltaTime
        if (elapsed >= duration) {
            // The remainder carries over: with duration 0.5 and frames of 0.4, ticks fall at 0.8
            // (leftover 0.3) and 1.2 (leftover 0.2).
            elapsed -= duration
            tick()
        }
    }
}
