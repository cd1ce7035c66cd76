/*
 * Sends JSON over HTTPS to the listener server with a token header and turns every outcome into an
 * ApiResult instead of throwing, including refused input and exceptions. sendPing and
 * sendNotificationWithRetry both read the base URL and token from Prefs, add a fixed path and call
 * postJson. A successful post of either kind records the time through Prefs.setLastPingNow. The
 * retry path blocks its calling thread while it sleeps between attempts.
 */
package id.torvidor.listener

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiClient {

    data class ApiResult(
        val ok: Boolean,
        val code: Int,
        val message: String
    )

    /**
     * A code of 0 means no HTTP status was received: the URL was refused, the token was blank, or
     * an exception was thrown.
     */
    private fun postJson(endpoint: String, token: String, payload: JSONObject): ApiResult {
        if (!endpoint.startsWith("https://")) {
            return ApiResult(false, 0, "URL server wajib menggunakan https://")
        }
        if (token.isBlank()) {
            return ApiResult(false, 0, "Listener Token belum diisi")
        }

        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("x-listener-token", token)
                setRequestProperty("User-Agent", "MyPG-Listener-Android/1.0")
            }

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use {
                it.write(payload.toString())
                it.flush()
            }

            val code = connection.responseCode
            // A non-2xx body is read from errorStream, which may be null; orEmpty then gives an
            // empty string, JSON parsing of it fails, and the message becomes, for example, "HTTP
            // 500".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            val message = try {
                val json = JSONObject(responseText)
                // A non-blank server message wins; otherwise matched=true gives a match text using
                // order_sn, then invoice_code, then a fixed word.
                json.optString("message").ifBlank {
                    if (json.optBoolean("matched", false)) {
                        "Cocok: ${json.optString("order_sn", json.optString("invoice_code", "Lunas"))}"
                    } else {
                        "HTTP $code"
                    }
                }
            } catch (_: Exception) {
                "HTTP $code"
            }

            ApiResult(code in 200..299, code, message)
        } catch (e: Exception) {
            ApiResult(false, 0, e.message ?: "Gagal terhubung ke server")
        } finally {
            // Runs on success and on failure alike, so no connection is left open.
            connection?.disconnect()
        }
    }

    fun sendPing(context: Context): ApiResult {
        val base = Prefs.getServerUrl(context)
        val token = Prefs.getToken(context)
        return postJson(
            endpoint = "$base/api/listener/ping",
            token = token,
            payload = JSONObject().put("source", "android_apk")
        ).also {
            if (it.ok) Prefs.setLastPingNow(context)
        }
    }

    fun sendNotificationWithRetry(context: Context, appName: String, title: String, body: String): ApiResult {
        val base = Prefs.getServerUrl(context)
        val token = Prefs.getToken(context)
        val payload = JSONObject()
            .put("app", appName)
            .put("title", title)
            .put("body", body)

        // Kirim ulang dengan jeda bertahap selama pengiriman gagal.
        val delaysMs = longArrayOf(0L, 3000L, 10000L, 25000L)
        var last = ApiResult(false, 0, "Belum terkirim")
        for (delay in delaysMs) {
            if (delay > 0) {
                try {
                    Thread.sleep(delay)
                } catch (_: InterruptedException) {
                    // An interrupt stops further attempts and returns the previous result;
                    // catching the exception leaves the thread's interrupt flag cleared.
                    return last
                }
            }

            last = postJson(
                endpoint = "$base/api/listener/webhook",
                token = token,
                payload = payload
            )
            // A delivered notification also refreshes the last-ping time, so it counts like a
            // heartbeat.
            if (last.ok) Prefs.setLastPingNow(context)

            // Jangan retry untuk 401/400.
            if (last.ok || last.code == HttpURLConnection.HTTP_UNAUTHORIZED
                || last.code == HttpURLConnection.HTTP_BAD_REQUEST) break
        }
        return last
    }
}
