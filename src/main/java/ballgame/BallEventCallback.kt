/*
 * Every callback is empty, so an owner overrides only what it needs.
 */
package ballgame

/**
 * What a game view tells its owner.
 */
abstract class BallEventCallback {
    open fun onGameStarted() {}
    open fun onBoardChanged() {}
    open fun onGameOver() {}
}
