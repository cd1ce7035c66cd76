/*
 * Keeps the listener's settings and a short activity log in one private SharedPreferences file,
 * opened through the application context. Getters tidy stored values and fall back to defaults,
 * and saveConfig applies the same tidying before it writes. appendLog keeps the log as a JSON
 * array string, newest entry first and capped at MAX_LOGS. getFormattedLogs turns that array into
 * one text block. All writes use apply, so they reach disk asynchronously.
 */
package id.torvidor.listener

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Prefs {
    private const val FILE_NAME = "mypg_listener_prefs"

    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_TOKEN = "listener_token"
    private const val KEY_FILTER_MODE = "filter_mode"
    private const val KEY_LAST_PING = "last_ping"
    private const val KEY_LOGS = "recent_logs"

    private const val MAX_LOGS = 20

    const val MODE_GOPAY = "gopay"
    const val MODE_ALL_RP = "all_rp"

    const val DEFAULT_SERVER_URL = "https://payments.example"

    private fun sp(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getServerUrl(context: Context): String {
        val raw = sp(context).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL)?.trim()?.trimEnd('/') ?: DEFAULT_SERVER_URL
        return raw.ifEmpty { DEFAULT_SERVER_URL }
    }

    fun getToken(context: Context): String {
        return sp(context).getString(KEY_TOKEN, "")?.trim() ?: ""
    }

    fun getFilterMode(context: Context): String {
        return sp(context).getString(KEY_FILTER_MODE, MODE_ALL_RP) ?: MODE_ALL_RP
    }

    fun getLastPing(context: Context): String {
        return sp(context).getString(KEY_LAST_PING, "") ?: ""
    }

    fun saveConfig(context: Context, serverUrl: String, token: String, filterMode: String) {
        val cleanUrl = serverUrl.trim().trimEnd('/').ifEmpty { DEFAULT_SERVER_URL }
        val cleanToken = token.trim()
        // Any value other than exactly MODE_GOPAY is stored as MODE_ALL_RP, so an unknown mode is
        // never persisted.
        val cleanMode = if (filterMode == MODE_GOPAY) MODE_GOPAY else MODE_ALL_RP

        sp(context).edit()
            .putString(KEY_SERVER_URL, cleanUrl)
            .putString(KEY_TOKEN, cleanToken)
            .putString(KEY_FILTER_MODE, cleanMode)
            .apply()
    }

    fun setLastPingNow(context: Context) {
        val now = SimpleDateFormat("dd MMM HH:mm:ss", Locale.ROOT).format(Date())
        sp(context).edit().putString(KEY_LAST_PING, now).apply()
    }

    /**
     * The read-modify-write of the log runs under this object's lock, so two concurrent calls
     * cannot both read the same old array and lose one entry.
     */
    @Synchronized
    fun appendLog(context: Context, status: String, detail: String) {
        val prefs = sp(context)
        // If the stored JSON cannot be parsed, it is discarded and the log starts again empty.
        val arr = try {
            JSONArray(prefs.getString(KEY_LOGS, "[]") ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }

        val time = SimpleDateFormat("dd MMM HH:mm:ss", Locale.ROOT).format(Date())
        val item = JSONObject()
            .put("time", time)
            .put("status", status)
            .put("detail", detail.take(180))

        // Newest entry first, followed by the most recent older entries
        val newArr = JSONArray()
        newArr.put(item)

        // At most MAX_LOGS - 1 older entries follow the new one. With 20 stored entries, the
        // oldest one is dropped and the count stays at 20.
        for (i in 0 until minOf(arr.length(), MAX_LOGS - 1)) {
            newArr.put(arr.get(i))
        }

        prefs.edit().putString(KEY_LOGS, newArr.toString()).apply()
    }

    fun getFormattedLogs(context: Context): String {
        val arr = try {
            JSONArray(sp(context).getString(KEY_LOGS, "[]") ?: "[]")
        } catch (_: Exception) {
            // An unparseable log returns the same placeholder text as an empty log.
            return "Belum ada log aktivitas."
        }

        if (arr.length() == 0) return "Belum ada log aktivitas."

        val sb = StringBuilder()
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped.
            val item = arr.optJSONObject(i) ?: continue
            sb.append("[")
                .append(item.optString("time"))
                .append("] ")
                .append(item.optString("status"))
                .append(" | ")
                .append(item.optString("detail"))

            // Adds a newline between entries, with none after the final index.
            if (i < arr.length() - 1) sb.append("\n")
        }

        return sb.toString()
    }
}
