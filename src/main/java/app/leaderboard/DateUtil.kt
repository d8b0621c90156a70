/*
 * Converts between Date and the text stored in the leaderboard table, using one fixed pattern with
 * milliseconds and the US locale. Parsing text that does not match logs the error and returns
 * null.
 */
package app.leaderboard

import android.util.Log
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {
    @JvmStatic
    fun parseDate(dateString: String): Date? {
        val format: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        try {
            return format.parse(dateString)
        } catch (e: ParseException) {
            Log.e("DateUtil", "Parsing ISO8601 datetime failed", e)
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun formatDate(date: Date): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date)
}
