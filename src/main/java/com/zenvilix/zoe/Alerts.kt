package com.zenvilix.zoe

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.io.File

/**
 * The in-app record of every alert zoe posts, what a notification opens, and the
 * notices that are no longer true. Kept two weeks, like the other records.
 */
object Alerts {

    /** at TAB id TAB title TAB text TAB pkg TAB key TAB resolved(0/1) */
    data class Rec(val at: Long, val id: Int, val title: String, val text: String,
                   val pkg: String, val key: String, val resolved: Boolean)

    /** The tap code a notification hands to MainActivity. */
    const val EXTRA_CODE = "alert_code"

    private const val KEEP = 14L * 86_400_000

    private fun file(ctx: Context) = File(Store.of(ctx).filesDir, "alerts.txt")

    private fun clean(s: String) = s.replace('\t', ' ').replace('\n', ' ')

    private fun read(ctx: Context): List<Rec> = try {
        (file(ctx).takeIf { it.exists() }?.readLines() ?: emptyList())
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                val p = line.split('\t')
                val at = p[0].toLongOrNull() ?: return@mapNotNull null
                Rec(at, p.getOrElse(1) { "" }.toIntOrNull() ?: 0, p.getOrElse(2) { "" },
                    p.getOrElse(3) { "" }, p.getOrElse(4) { "" }, p.getOrElse(5) { "" },
                    p.getOrElse(6) { "0" } == "1")
            }
    } catch (e: Exception) {
        ZoeLog.log(ctx, "alerts", "could not read alerts: $e"); emptyList()
    }

    private fun write(ctx: Context, recs: List<Rec>) {
        val f = file(ctx)
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(recs.joinToString("") {
            "${it.at}\t${it.id}\t${clean(it.title)}\t${clean(it.text)}\t${clean(it.pkg)}\t" +
                "${clean(it.key)}\t${if (it.resolved) 1 else 0}\n"
        })
        if (!tmp.renameTo(f)) { f.writeText(tmp.readText()); tmp.delete() }
    }

    /** Records an alert as it is posted; records older than two weeks are dropped. */
    @Synchronized
    fun record(ctx: Context, id: Int, title: String, text: String, pkg: String = "", key: String = "") {
        try {
            val now = System.currentTimeMillis()
            write(ctx, read(ctx).filter { now - it.at <= KEEP } + Rec(now, id, title, text, pkg, key, false))
            ZoeLog.log(ctx, "alerts", "alert $id recorded: $title")
        } catch (e: Exception) {
            ZoeLog.log(ctx, "alerts", "could not record alert $id: $e")
        }
    }

    /** Every kept alert, newest first. */
    fun list(ctx: Context): List<Rec> =
        read(ctx).map { it.at.toString() to it }.sortedWith(DrawAlertsDescending()).map { it.second }

    /** What a notification opens: zoe, with the tap code, one PendingIntent per code. */
    fun tap(ctx: Context, code: Int): PendingIntent =
        PendingIntent.getActivity(ctx, code,
            Intent(ctx, MainActivity::class.java).putExtra(EXTRA_CODE, code)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Takes the notices under these ids away and marks their open records resolved. */
    @Synchronized
    fun resolved(ctx: Context, vararg ids: Int) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            ids.forEach { nm.cancel(it) }
            val all = read(ctx)
            if (all.none { it.id in ids && !it.resolved }) return
            write(ctx, all.map { if (it.id in ids) it.copy(resolved = true) else it })
            ZoeLog.log(ctx, "alerts", "resolved: ${ids.joinToString()}")
        } catch (e: Exception) {
            ZoeLog.log(ctx, "alerts", "could not resolve ${ids.joinToString()}: $e")
        }
    }
}
