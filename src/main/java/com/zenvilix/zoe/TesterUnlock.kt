/*
 * Manages a tester entitlement kept in one private preferences file. redeem posts a trimmed code
 * with a persisted random device ID, and if the server accepts it, stores the unlock, log sharing,
 * the returned token and a timestamp. Tester Pro needs both the unlock and log sharing, so turning
 * sharing off ends Pro but keeps the unlock. redeem and setLogSharing call ScanWorker.apply after
 * changing these flags. uploadLogIfAllowed sends the log tail with the stored token only while Pro
 * is active, and both requests block the calling thread.
 */
package com.zenvilix.zoe

import android.content.Context
import android.os.Build
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Tester-access code redemption plus opt-in diagnostic-log upload.
 *
 * Redeeming sends the code, a random device ID, the app version and the Android release.
 */
object TesterUnlock {
    private const val REDEEM_URL = "https://tester-server.example/api/zoe_tester.php"
    private const val UPLOAD_URL = "https://tester-server.example/api/zoe_tester_log.php"

    private fun prefs(ctx: Context) = Store.of(ctx).getSharedPreferences("zoe_tester", Context.MODE_PRIVATE)

    fun deviceId(ctx: Context): String {
        // A missing or blank stored ID is replaced, so every later call and both requests reuse
        // one value.
        prefs(ctx).getString("deviceId", null)?.let { if (it.isNotBlank()) return it }
        val id = UUID.randomUUID().toString()
        prefs(ctx).edit().putString("deviceId", id).apply()
        return id
    }

    /** True after a tester code has been accepted. */
    fun isUnlocked(ctx: Context): Boolean = prefs(ctx).getBoolean("unlocked", false)

    /** Diagnostic-log sharing defaults to ON immediately after code acceptance. */
    fun logSharingOn(ctx: Context): Boolean = prefs(ctx).getBoolean("logSharing", false)

    /** Pro-equivalent gate: unlocked and sharing logs. */
    fun isActivePro(ctx: Context): Boolean = isUnlocked(ctx) && logSharingOn(ctx)

    /** Let the tester control sharing. The entitlement still remains unlocked. */
    fun setLogSharing(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("logSharing", on).apply()
        ZoeLog.log(ctx, "tester", "tester log sharing set to ${if (on) "ON" else "OFF"} (tester Pro active=${isActivePro(ctx)})")
        // Runs after the write, so isActivePro already reflects the new flag.
        ScanWorker.apply(ctx)
    }

    /**
     * message is the server's text when present, otherwise a local fallback.
     */
    data class RedeemResult(val ok: Boolean, val message: String)

    fun redeem(ctx: Context, code: String): RedeemResult {
        val cleanCode = code.trim()
        /**
         * A blank or whitespace-only code is rejected before any network use.
         */
        if (cleanCode.isEmpty()) return RedeemResult(false, "Please enter a code.")
        /**
         * The version is empty when versionName is null, and "?" when the lookup throws.
         */
        val version = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (_: Exception) { "?" }
        return try {
            val conn = (URL(REDEEM_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = JSONObject().apply {
                put("app", "zoe")
                put("code", cleanCode)
                put("device_id", deviceId(ctx))
                put("version", version)
                put("android", Build.VERSION.RELEASE)
            }.toString()
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            val status = conn.responseCode
            // The body is read from errorStream for non-2xx replies. A null stream or a read
            // failure yields empty text.
            val text = try {
                (if (status in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
            } catch (_: Exception) { "" }
            conn.disconnect()
            // Returns before parsing, so no tester state is changed.
            if (status == 404) {
                ZoeLog.log(ctx, "tester", "redeem endpoint not deployed yet (HTTP 404)")
                return RedeemResult(false, "Tester server endpoint is not active yet. Ask Sam to enable it on tester-server.example.")
            }
            // A non-JSON or empty body gives null, which forces ok to false.
            val json = try { JSONObject(text) } catch (_: Exception) { null }
            // Both checks are needed. HTTP 200 with {"ok":false} is rejected, and so is HTTP 500
            // with ok true.
            val ok = status in 200..299 && json?.optBoolean("ok", false) == true
            // For example, a 403 reply with no message yields "Code not accepted (HTTP 403).".
            val message = json?.optString("message").orEmpty().ifBlank {
                if (ok) "Tester access unlocked." else "Code not accepted (HTTP $status)."
            }
            if (ok) {
                val token = json?.optString("token").orEmpty()
                // All four values go through one editor, so they are committed together.
                prefs(ctx).edit()
                    .putBoolean("unlocked", true)
                    .putBoolean("logSharing", true)
                    .putString("token", token)
                    .putLong("unlockedAt", System.currentTimeMillis())
                    .apply()
                ZoeLog.log(ctx, "tester", "tester code ACCEPTED; Pro tester access + diagnostic log sharing enabled")
                ScanWorker.apply(ctx)
            } else {
                ZoeLog.log(ctx, "tester", "tester code rejected: $message")
            }
            RedeemResult(ok, message)
        } catch (e: Throwable) {
            ZoeLog.log(ctx, "tester", "redeem failed: $e")
            RedeemResult(false, "Could not reach tester-server.example: ${e.message ?: e}")
        }
    }

    /** Upload the diagnostic log, only while tester Pro is active. */
    fun uploadLogIfAllowed(ctx: Context): Boolean {
        // Returns false without touching the network unless both the unlock and log sharing are
        // set.
        if (!isActivePro(ctx)) return false
        val f = ZoeLog.file(ctx)
        if (!f.exists()) return false
        return try {
            // Only the last 200,000 characters are kept. A 250,000-character log sends characters
            // 50,000 onward.
            val text = f.readText().let { if (it.length > 200_000) it.takeLast(200_000) else it }
            val conn = (URL(UPLOAD_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = JSONObject().apply {
                put("app", "zoe")
                put("device_id", deviceId(ctx))
                // Sends an empty token when none is stored.
                put("token", prefs(ctx).getString("token", "") ?: "")
                put("log", text)
            }.toString()
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            val code = conn.responseCode
            conn.disconnect()
            ZoeLog.log(ctx, "tester", "diagnostic log upload ${if (code in 200..299) "OK" else "HTTP ${conn.responseCode}"}")
            // True only for a 2xx status. Any exception yields false.
            code in 200..299
        } catch (e: Throwable) {
            ZoeLog.log(ctx, "tester", "diagnostic log upload failed: $e")
            false
        }
    }
}
