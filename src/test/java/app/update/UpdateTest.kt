/*
 * Robolectric tests of the update check against local HTTP servers: one serving a tab-separated
 * releases file, and a fixed-reply server that also records the query. Each server's address goes
 * into a system property, and after every test the servers are stopped and the property cleared.
 * The tests cover the start-up dialog, the check-now setting, filtering of older or other apps'
 * releases, optional size and date, server errors, and the query parameters.
 */
package app.update

import android.provider.Settings
import android.text.format.Formatter
import androidx.preference.Preference
import app.game.settings.GamePreferenceFragment
import com.calvotro.games.ppball.PPBallActivity
import com.calvotro.games.ppball.R
import com.calvotro.games.ppball.SettingsActivity
import com.calvotro.games.ppball.latestDialog
import com.calvotro.games.ppball.runFramesUntil
import com.sun.net.httpserver.HttpServer
import common.ServiceConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import updateserver.UpdateServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stop actions for every server started in a test, run afterwards so their ports are freed.
     */
    private val stops = ArrayList<() -> Unit>()

    init {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun stopServers() {
        stops.forEach { it() }
        // Clears the service address so a later test cannot reach a stopped server.
        System.clearProperty(ServiceConfig.SERVICE_URL_PROPERTY)
    }

    private fun pointAt(port: Int) {
        System.setProperty(ServiceConfig.SERVICE_URL_PROPERTY, "http://localhost:$port")
    }

    /** The update server stand-in, started on a free port with these releases. */
    private fun updateServer(vararg releases: String) {
        // One release per line, for the server to read.
        val file = File.createTempFile("releases", ".tsv").apply { writeText(releases.joinToString("\n")) }
        // Port 0 asks for a free port, and start returns the one chosen.
        val server = UpdateServer(0, file.path)
        pointAt(server.start())
        stops.add { server.stop() }
    }

    /** A server that gives every request [status] and [body], for the replies the stand-in never makes. */
    private fun fixedServer(status: Int, body: String?): () -> String? {
        var query: String? = null
        // Binds to loopback on a free port; a backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Each request overwrites query with its raw query string, for the returned function to
        // read.
        server.createContext("/") { exchange ->
            query = exchange.requestURI.rawQuery
            val bytes = body?.toByteArray() ?: ByteArray(0)
            // A length of -1 sends no body, as for the 204 reply below; otherwise the byte count
            // is sent.
            exchange.sendResponseHeaders(status, if (body == null) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        pointAt(server.address.port)
        stops.add { server.stop(0) }
        return { query }
    }

    private class Outcome : UpdateCheckerListener {
        var done = false
        var info: UpdateInfo? = null
        var error: String? = null
        override fun onUpdateAvailable(info: UpdateInfo?) { this.info = info; done = true }
        override fun onError(message: String?) { error = message; done = true }
    }

    /**
     * Builds a checker with a fixed device id and channel, starts the check, and runs frames until
     * a callback marks the outcome done.
     */
    private fun check(appId: String = "com.calvotro.games.ppball", versionCode: Int = 5): Outcome {
        val outcome = Outcome()
        UpdateChecker.Builder().setAppId(appId).setVersionCode(versionCode).setDeviceId("device-1")
            .setChannel("GOOGLEPLAY").build().check(outcome)
        runFramesUntil { outcome.done }
        return outcome
    }

    /**
     * JSON for one release; extra is spliced in before the closing brace to add optional fields.
     */
    private fun release(appId: String = "com.calvotro.games.ppball", code: Int = 6, extra: String = "") =
        """{"app_id":"$appId","app_name":"PP Ball","version_code":$code,"version_name":"$code.0",""" +
            """"description":"d","download_url":"http://localhost/x.apk"$extra}"""

    @Test
    fun theStartShowsTheNewerReleaseOfTheServer() {
        // Fields in order: app id, name, version code, version name, description, download URL,
        // size in bytes and release date.
        updateServer("com.calvotro.games.ppball\tPP Ball\t2\t2.0\tFaster balls\thttp://localhost/ppball-2.apk\t3145728\t2026-12-01T10:00:00Z")
        val activity = Robolectric.buildActivity(PPBallActivity::class.java).setup().get()
        runFramesUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val message = shadowOf(latestDialog()).message.toString()
        assertTrue(message, message.startsWith("Version: 2.0\n"))
        // The expected size text comes from the platform formatter, so it follows the same units
        // and locale.
        assertTrue(message, message.contains("Size: " + Formatter.formatFileSize(activity, 3145728)))
        assertTrue(message, message.endsWith("Faster balls"))
    }

    @Test
    fun checkUpdateNowInTheSettingsTellsTheLatestOrShowsTheNewerRelease() {
        // An empty releases file holds no newer release, so the first check reports the latest
        // version.
        val releases = File.createTempFile("releases", ".tsv")
        val server = UpdateServer(0, releases.path)
        pointAt(server.start())
        stops.add { server.stop() }
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.settings) as GamePreferenceFragment
        fragment.findPreference<Preference>("check_update_now")!!.performClick()
        runFramesUntil { shadowOf(latestDialog()).message == app.getString(R.string.check_update_latest) }
        // Rewriting the file between checks shows that the second check sees the new release.
        releases.writeText("com.calvotro.games.ppball\tPP Ball\t3\t3.0\td\thttp://localhost/x.apk\t1\t2026-12-01T10:00:00Z")
        fragment.findPreference<Preference>("check_update_now")!!.performClick()
        runFramesUntil { shadowOf(latestDialog()).message.startsWith("Version: 3.0\n") }
    }

    @Test
    fun repliesWithoutANewerReleaseOfThisAppGiveNoUpdate() {
        // Version 4 is not newer than the checked version 5, so there is no update.
        fixedServer(200, release(code = 4))
        assertNull(check().info)
        // A newer release for another app id is ignored.
        fixedServer(200, release(appId = "other.app"))
        assertNull(check().info)
    }

    @Test
    fun aReleaseIsReadWithOrWithoutSizeAndDate() {
        // The size and a UTC timestamp; its parts are checked in the UTC zone so the local zone
        // cannot shift the hour.
        fixedServer(200, release(extra = ""","file_size":2048,"release_date":"2026-12-01T10:00:00Z""""))
        val full = check().info!!
        assertEquals(6, full.versionCode)
        assertEquals(2048L, full.fileSize)
        val date = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = full.releaseDate }
        assertEquals(listOf(2026, Calendar.DECEMBER, 1, 10), listOf(date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH], date[Calendar.HOUR_OF_DAY]))
        // A date in another format becomes null and a missing size reads as 0, without failing the
        // check.
        fixedServer(200, release(extra = ""","release_date":"1 Dec 2026""""))
        val partial = check().info!!
        assertEquals(0L, partial.fileSize)
        assertNull(partial.releaseDate)
    }

    @Test
    fun aServerErrorReachesOnError() {
        // A releases file that cannot be read makes the server fail the request, which reaches
        // onError and leaves info null.
        val server = UpdateServer(0, "/nonexistent/releases.tsv")
        pointAt(server.start())
        stops.add { server.stop() }
        val outcome = check()
        assertNull(outcome.info)
        assertTrue(outcome.error != null)
    }

    @Test
    fun theQueryCarriesVersionSystemDeviceAndChannel() {
        // A 204 with no body serves only to capture the query.
        val query = fixedServer(204, null)
        check(versionCode = 7)
        // Splits the raw query into name-value pairs without decoding.
        val params = query()!!.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        // Each parameter carries what the builder was given: the version code 7, the device id and
        // the channel; os carries android.
        assertEquals("7", params["appver"])
        assertEquals("android", params["os"])
        assertEquals("device-1", params["did"])
        assertEquals("GOOGLEPLAY", params["dc"])
    }
}
