/*
 * Every hook is an empty open method, so a subclass overrides only the setting changes it needs.
 */
package app.game.settings

/**
 * Hears the setting changes GameSettings reports while it is listening.
 */
abstract class GameSettingsListener {
    open fun onThemeChanged() {}
    open fun onSoundChanged() {}
    open fun onBallPlacementChanged() {}
    open fun onGridColor0Changed() {}
    open fun onGridColor1Changed() {}
    open fun onBackgroundChanged() {}
    open fun onVolumeChanged() {}
}
