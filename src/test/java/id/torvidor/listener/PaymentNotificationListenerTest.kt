package id.torvidor.listener

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaymentNotificationListenerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val listener = Robolectric.buildService(PaymentNotificationListener::class.java).create().get()
    private val server = StubServer("secret", mapOf("INV-7" to 25000L))

    @After
    fun stop() = server.close()

    private fun post(pkg: String, text: String) {
        val notification = Notification.Builder(context, "c").setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Pembayaran diterima").setContentText(text).build()
        listener.onNotificationPosted(
            StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L)
        )
    }

    private fun awaitLog(): List<String> {
        for (i in 1..200) if (Prefs.getFormattedLogs(context).startsWith("Belum")) Thread.sleep(50)
        return Prefs.getFormattedLogs(context).lines()
    }

    @Test
    fun forwardsAPaymentAndLogsTheMatch() {
        Prefs.saveConfig(context, server.url, "secret", Prefs.MODE_ALL_RP)
        post("com.example.shop", "Rp 25.000")

        val log = awaitLog()
        assertTrue(log[0], log[0].endsWith("TERKIRIM | Cocok: INV-7"))
        assertTrue(server.lines()[0].contains("""{"app":"com.example.shop","title":"Pembayaran diterima","body":"Rp 25.000"}"""))
    }

    @Test
    fun gopayModeForwardsOnlyGopayApps() {
        Prefs.saveConfig(context, server.url, "secret", Prefs.MODE_GOPAY)
        post("com.example.shop", "Rp 25.000")
        post("com.gojek.gopaymerchant", "Rp 10.000")

        assertEquals(1, awaitLog().size)
        assertTrue(server.lines().single().contains(""""app":"com.gojek.gopaymerchant""""))
    }

    @Test
    fun wrongTokenFailsWithoutRetry() {
        Prefs.saveConfig(context, server.url, "wrong", Prefs.MODE_ALL_RP)
        post("com.example.shop", "Rp 25.000")

        assertTrue(awaitLog()[0].endsWith("GAGAL | Listener token tidak valid"))
        assertEquals(1, server.lines().size)
    }
}
