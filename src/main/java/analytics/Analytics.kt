/*
 * A contract for recording user actions, which setEnabled can switch off.
 */
package analytics

/**
 * Records what the player does.
 */
interface Analytics {
    fun setEnabled(enabled: Boolean)
    fun logEvent(category: String, action: String)
    fun track(category: String, action: String)
}
