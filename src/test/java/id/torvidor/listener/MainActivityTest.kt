package id.torvidor.listener

import android.app.Notification
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun view(id: Int) = activity.findViewById<TextView>(id)

    private fun save(url: String, token: String) {
        view(R.id.etServerUrl).text = url
        view(R.id.etToken).text = token
        view(R.id.btnSave).performClick()
    }

    private fun testConnection(): String {
        view(R.id.tvStatus).text = ""
        view(R.id.btnTest).performClick()
        for (i in 1..200) {
            if (view(R.id.tvStatus).text.isNotEmpty()) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return view(R.id.tvStatus).text.toString()
    }

    @Test
    fun savesTrimmedSettingsAndStartsTheService() {
        shadowOf(activity).clearStartedServices()
        view(R.id.rbGopay).performClick()
        save("  https://pay.example.test/  ", " tok-1 ")

        assertEquals("https://pay.example.test", Prefs.getServerUrl(activity))
        assertEquals("tok-1", Prefs.getToken(activity))
        assertEquals(Prefs.MODE_GOPAY, Prefs.getFilterMode(activity))
        assertEquals(ListenerForegroundService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)

        save("", "tok-1")
        assertEquals(Prefs.DEFAULT_SERVER_URL, Prefs.getServerUrl(activity))
    }

    @Test
    fun connectionTest() {
        save("http://pay.example.test", "secret")
        assertEquals("URL server wajib menggunakan https://", testConnection())

        StubServer("secret").use { server ->
            save(server.url, "wrong")
            assertEquals("Listener token tidak valid", testConnection())
            assertEquals("Ping terakhir: -", view(R.id.tvLogs).text.lines()[0])

            save(server.url, "secret")
            assertEquals("Listener terhubung", testConnection())
            assertTrue(view(R.id.tvLogs).text.lines()[0].matches(Regex("Ping terakhir: \\d\\d \\S+ \\d\\d:\\d\\d:\\d\\d")))
        }
    }

    @Test
    fun activityLogKeepsTheNewestTwentyWithTheirTime() {
        assertEquals("Belum ada log aktivitas.", Prefs.getFormattedLogs(activity))
        for (i in 1..24) Prefs.appendLog(activity, "TERKIRIM", "#$i")
        Prefs.appendLog(activity, "GAGAL", "y".repeat(300))

        val lines = Prefs.getFormattedLogs(activity).lines()
        assertEquals(20, lines.size)
        assertTrue(lines[0], lines[0].matches(Regex("\\[\\d\\d \\S+ \\d\\d:\\d\\d:\\d\\d] GAGAL \\| y{180}")))
        assertTrue(lines[1].endsWith("TERKIRIM | #24"))
        assertTrue(lines[19].endsWith("#6"))
    }

    @Test
    fun serviceRunsInTheForegroundWithANotificationThatOpensTheSettings() {
        save("https://pay.example.test", "")
        val controller = Robolectric.buildService(ListenerForegroundService::class.java).create()
        val notification = shadowOf(controller.get()).lastForegroundNotification

        assertEquals("MyPG Listener Aktif", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.contains("https://pay.example.test"))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        controller.destroy()
    }
}
