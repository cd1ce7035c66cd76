/*
 * Keeps a foreground service alive under a low-importance ongoing notification and pings the
 * server every five minutes on one background thread. On Android O and later, start uses
 * startForegroundService, which obliges the service to call startForeground promptly. onCreate
 * does this after creating the channel that the notification names. The scheduler field is the
 * only state: startHeartbeat replaces it and onDestroy shuts it down.
 */
package id.torvidor.listener

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ListenerForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "mypg_listener_channel"
        private const val NOTIFICATION_ID = 3005

        fun start(context: Context) {
            val intent = Intent(context, ListenerForegroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    /**
     * This is null before onCreate and after onDestroy, and holds the single-thread executor that
     * runs the heartbeat.
     */
    private var scheduler: ScheduledExecutorService? = null

    override fun onCreate() {
        super.onCreate()
        // On O and later the channel must exist before a notification that names CHANNEL_ID is
        // shown.
        ensureChannel()
        startForeground(NOTIFICATION_ID, buildNotification())
        startHeartbeat()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * restarts the heartbeat.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // shutdownNow also interrupts a ping that is in progress.
        scheduler?.shutdownNow()
        scheduler = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startHeartbeat() {
        // Shutting down any earlier executor first keeps two heartbeats from running at once.
        scheduler?.shutdownNow()
        scheduler = Executors.newSingleThreadScheduledExecutor().also { exec ->
            exec.scheduleAtFixedRate({
                // With a blank token no ping is sent, so nothing is logged.
                if (Prefs.getToken(applicationContext).isNotBlank()) {
                    val result = ApiClient.sendPing(applicationContext)
                    if (!result.ok) {
                        // Only failures are logged; a successful ping updates the last-ping time
                        // inside sendPing.
                        Prefs.appendLog(applicationContext, "PING GAGAL", result.message)
                    }
                }
            }, 2, 300, TimeUnit.SECONDS)
        }
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "MyPG Listener Aktif",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Menjaga layanan penerus notifikasi pembayaran QRIS MyPG tetap aktif."
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; tapping the
        // notification opens MainActivity.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The server URL is read once, when the notification is built, so a later change does not
        // show until the notification is rebuilt.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("MyPG Listener Aktif")
            .setContentText("Memantau notifikasi GoPay Merchant untuk ${Prefs.getServerUrl(this)}")
            .setOngoing(true)
            .setContentIntent(openIntent)
            .build()
    }
}
