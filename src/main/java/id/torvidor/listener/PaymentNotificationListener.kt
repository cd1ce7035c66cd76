package id.torvidor.listener

import android.app.Notification
import android.content.pm.PackageManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.util.concurrent.Executors

class PaymentNotificationListener : NotificationListenerService() {

    // One worker keeps notifications in the order they came while retries sleep off the main thread.
    private val sender = Executors.newSingleThreadExecutor()

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (Prefs.getToken(applicationContext).isBlank()) return

        val pkg = sbn.packageName
        val app = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            pkg
        }
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val body = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()

        val forward = if (Prefs.getFilterMode(applicationContext) == Prefs.MODE_GOPAY) {
            app.contains("gopay", ignoreCase = true) || pkg.contains("gopay", ignoreCase = true)
        } else {
            title.contains("Rp") || body.contains("Rp")
        }
        if (!forward) return

        sender.execute {
            val result = ApiClient.sendNotificationWithRetry(applicationContext, app, title, body)
            Prefs.appendLog(applicationContext, if (result.ok) "TERKIRIM" else "GAGAL", result.message)
        }
    }

    override fun onDestroy() {
        sender.shutdown()
        super.onDestroy()
    }
}
