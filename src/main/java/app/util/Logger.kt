/*
 * Gates android.util.Log output with one shared threshold. Each method writes only when the level
 * is at or below its own rank, so setLevel(2) keeps warn and error and drops debug and info.
 */
package app.util

object Logger {
    // Threshold: 0 debug, 1 info, 2 warn, 3 error
    private var level = 0

    val instance: Logger
        get() = this

    @JvmStatic
    fun debug(tag: String?, msg: String) {
        if (level <= 0) android.util.Log.d(tag, msg)
    }

    @JvmStatic
    fun error(tag: String?, msg: String) {
        if (3 >= level) android.util.Log.e(tag, msg)
    }

    @JvmStatic
    fun info(tag: String?, msg: String) {
        if (1 >= level) android.util.Log.i(tag, msg)
    }

    fun setLevel(level: Int) {
        Logger.level = level
    }

    @JvmStatic
    fun warn(tag: String?, msg: String) {
        if (2 >= level) android.util.Log.w(tag, msg)
    }
}
