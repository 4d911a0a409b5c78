package com.zenvilix.zoe

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import androidx.core.app.NotificationCompat
import java.io.File

/**
 * Sending is not allowed to hide. When one app sends a lot within a
 * period, and much more than it gets back, the phone tells you which
 * app and how much. It never looks inside the traffic; it counts the
 * bytes the system already keeps per app. An app that sends mostly in
 * the background is frozen on its third strike in 7 days.
 */
object UploadGuard {
  /** Cloud and backup apps, by exact name or prefix: never frozen. */
  private val CLOUD = listOf(
    "com.google.android.apps.photos", "com.google.android.apps.docs",
    "com.dropbox.", "com.microsoft.skydrive", "com.samsung.android.scloud",
    "com.amazon.clouddrive", "", "io.mega.",
    "com.google.android.apps.backup",
  )

  // Notification id bases: each alert adds a hash of the package to its base.
  const val NOTE_FIRST  = 4830
  const val NOTE_BACK_FIRST = 4870
  const val NOTE_DAILY  = 4740

  /** Whether a notification id is one the guard gives out. */
  fun isGuardNote(id: Int) = id in NOTE_FIRST until NOTE_BACK_FIRST + 8 || id in NOTE_DAILY until NOTE_DAILY + 32

  private fun prefs(ctx: Context) = Store.of(ctx).getSharedPreferences("zoe_guard", Context.MODE_PRIVATE)

  fun on(ctx: Context) = prefs(ctx).getBoolean("", true)
  fun setOn(ctx: Context, v: Boolean) {
    prefs(ctx).edit().putBoolean("", v).apply()
    ZoeLog.log(ctx, "uploadguard", "upload alarm " + (if (v) "" else "off"))
  }

  /** Upload limits offered, in MB per period. */
  val LIMITS_MB = listOf(25, 50, 100, 250, 500, 1000, 2000, 5000)
  /** Periods offered, in minutes. */
  val PERIODS_MIN = listOf(15, 60, 360, 1440)

  fun limitMb(ctx: Context) = prefs(ctx).getInt("limitMb", 250)
  fun setLimitMb(ctx: Context, mb: Int) {
    prefs(ctx).edit().putInt("limitMb", mb).apply()
    ZoeLog.log(ctx, "uploadguard", "upload limit set to $mb")
  }

  fun periodMin(ctx: Context) = prefs(ctx).getInt("periodMin", 60)
  fun setPeriodMin(ctx: Context, m: Int) {
    prefs(ctx).edit().putInt("periodMin", m).apply()
    ZoeLog.log(ctx, "uploadguard", "upload period set to $m min")
  }
  fun periodText(m: Int) = when { m < 60 -> "$m minutes"; m == 60 -> "1 hour"; m >= 1440 -> "24 hours"; else -> "${m / 60} hours" }

  /** A limit as it is shown: from 1000 on, in whole thousands. */
  fun limitText(mb: Int) = if (mb >= 1000) "${mb / 1000}" else "$mb"

  /** Daily totals offered, in MB over the last 24 hours. */
  val DAILY_MB = listOf(250, 500, 1000, 2000, 5000, 10000)
  fun dailyMb(ctx: Context) = prefs(ctx).getInt("dailyMb", 1000)
  fun setDailyMb(ctx: Context, mb: Int) {
    prefs(ctx).edit().putInt("dailyMb", mb).apply()
    ZoeLog.log(ctx, "uploadguard", "daily total set to $mb")
  }

  fun exempt(ctx: Context, pkg: String) = prefs(ctx).getBoolean("allow_$pkg", false)
  fun setExempt(ctx: Context, pkg: String, v: Boolean) {
    prefs(ctx).edit().putBoolean("allow_$pkg", v).apply()
    ZoeLog.log(ctx, "uploadguard", "ALLOW " + (if (v) "set" else "cleared") + pkg)
  }
  /** "Keep running" on the alert of one app: this episode is left alone
   *  until the app has been quiet a full period (or for at most 8 hours),
   *  and its latest strike is taken back. */
  fun setKeepRunning(ctx: Context, pkg: String) {
    val pr = prefs(ctx); val now = System.currentTimeMillis()
    val old = (pr.getString("strikes_$pkg", "") ?: "").split(',').mapNotNull { it.toLongOrNull() }
    pr.edit().putLong("keep_$pkg", now).putString("strikes_$pkg", old.dropLast(1).joinToString(",")).apply()
    ZoeLog.log(ctx, "uploadguard", "KEEP RUNNING set by tap: $pkg (this episode only; its strike was taken back)")
  }

  fun allowed(ctx: Context): List<String> =
    prefs(ctx).all.filter { it.key.startsWith("allow_") && it.value == true }.keys
      .map { it.removePrefix("allow_") }.sorted()

  /** Stop on the first offence: a background sender over the limit is
   *  frozen at its first strike instead of its third. */
  fun firstOffence(ctx: Context, pkg: String) = prefs(ctx).getBoolean("first_$pkg", false)
  fun setFirstOffence(ctx: Context, pkg: String, v: Boolean) {
    prefs(ctx).edit().putBoolean("first_$pkg", v).apply()
    ZoeLog.log(ctx, "uploadguard", "STOP ON FIRST OFFENCE " + (if (v) "set" else "cleared") + pkg)
  }

  /** Apps that came with the phone (system apps) are never frozen. */
  fun isStock(ctx: Context, pkg: String) = try {
    (ctx.packageManager.getApplicationInfo(pkg, 0).flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
  } catch (_: Exception) { false }
  fun isCloud(pkg: String) = CLOUD.any { pkg == it || pkg.startsWith(it) }
  fun freezable(ctx: Context, pkg: String) = !isStock(ctx, pkg) && !isCloud(pkg)

  private fun intervalsFile(ctx: Context) = File(Store.of(ctx).filesDir, "upload_intervals.txt")
  private fun lastFile(ctx: Context) = File(Store.of(ctx).filesDir, "upload_last.txt")

  /** Bytes each uid has sent and received, Wi-Fi and mobile added up,
   *  from the summaries the system keeps. */
  private fun totals(ctx: Context): Map<Int, DoubleArray> {
    val out = HashMap<Int, DoubleArray>()
    val nsm = ctx.getSystemService(NetworkStatsManager::class.java) ?: return out
    val now = System.currentTimeMillis()
    for (net in intArrayOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE)) {
      try {
        val stats = nsm.querySummary(net, null, 0, now) ?: continue
        stats.use { s ->
          val b = NetworkStats.Bucket()
          while (s.hasNextBucket()) {
            s.getNextBucket(b)
            val a = out.getOrPut(b.uid) { DoubleArray(2) }
            a[0] += b.txBytes; a[1] += b.rxBytes
          }
        }
      } catch (e: Exception) { ZoeLog.log(ctx, "uploadguard", "could not read ${if (net == ConnectivityManager.TYPE_WIFI) "" else "mobile"} totals: $e") }
    }
    return out
  }

  /** Time each package spent on screen in a time window, as a share of
   *  the window, from the usage events. Time while the screen is off
   *  does not count. */
  private fun onScreen(ctx: Context, from: Long, to: Long): Map<String, Double> {
    val usm = ctx.getSystemService(UsageStatsManager::class.java) ?: return emptyMap()
    val ev = usm.queryEvents(from, to) ?: return emptyMap()
    val open = HashMap<String, Long>(); val ms = HashMap<String, Long>()
    val resumed = HashSet<String>()  // packages that had an event in the window
    val screenOff = HashSet<String>()  // open when the screen went off; reopened when it comes back
    val e = UsageEvents.Event()
    // Closes an open span; a package with no earlier event in the window
    // was on screen from the window start. Events arrive in time order.
    fun close(p: String, at: Long) {
      val o = open.remove(p)
      if (o != null) ms[p] = (ms[p] ?: 0L) + (at - o)
      else if (p !in resumed) ms[p] = (ms[p] ?: 0L) + (at - from)
    }
    while (ev.hasNextEvent()) {
      ev.getNextEvent(e); val p = e.packageName ?: continue; val t = e.timeStamp
      when (e.eventType) {
        UsageEvents.Event.ACTIVITY_RESUMED -> {
          open[p] = t; screenOff.remove(p); resumed.add(p)
        }
        UsageEvents.Event.ACTIVITY_PAUSED, UsageEvents.Event.ACTIVITY_STOPPED -> { close(p, t); screenOff.remove(p); resumed.add(p) }
        UsageEvents.Event.SCREEN_NON_INTERACTIVE -> { for (p in open.keys.toList()) { close(p, t); screenOff.add(p) } }
        UsageEvents.Event.SCREEN_INTERACTIVE -> { for (p in screenOff.toList()) open[p] = t; screenOff.clear() }
      }
    }
    for ((p, s) in open) ms[p] = (ms[p] ?: 0L) + (to - s)
    val span = (to - from).coerceAtLeast(1).toDouble()
    return ms.mapValues { (it.value / span).coerceIn(0.0, 1.0) }
  }

  /** Take a look: store the increases since the last look, then alert on
   *  every app over the limit within the period, and check the daily total. */
  @Synchronized
  fun check(ctx: Context) {
    try {
      if (!ZoePrefs.isPro(ctx) || !on(ctx)) return
      if (!DataUse.allowed(ctx)) {
        ZoeLog.log(ctx, "uploadguard", "skipped: Usage access is off, zoe cannot read how much each app sends")
        return
      }
      val period = periodMin(ctx)
      val limit = limitMb(ctx) * 1_000_000.0
      // The record first, so the increases up to now are stored before measuring.
      try { record(ctx) } catch (t: Throwable) { ZoeLog.log(ctx, "uploadguard", "recording the totals failed: $t") }
      val pr = prefs(ctx); val now = System.currentTimeMillis()
      // Each app is measured from its last flag on, so what was counted
      // into one alert is not counted again.
      val over = measure(ctx, period) { uid ->
        val pkg = ctx.packageManager.getPackagesForUid(uid)?.firstOrNull()
        if (pkg == null) 0L else pr.getLong("flag_$pkg", 0)
      }
      var n = 0
      for ((uid, u) in over) {
        if (u.tx < limit || u.tx < RECEIVE_RATIO * u.rx) continue
        val pkgs = (ctx.packageManager.getPackagesForUid(uid) ?: emptyArray()).toList()
        if (pkgs.isEmpty()) continue
        val self = pkgs[0] == ctx.packageName
        if (self) continue
        // Our own apps are only watched when the setting asks for it.
        if (pkgs[0].startsWith("com.zenvilix.") && !ZoePrefs.watchOwn(ctx)) continue
        if (exempt(ctx, pkgs[0])) continue
        n++
        episode(ctx, pkgs[0], pkgs.size > 1, u, period, limit, now)
      }
      ZoeLog.log(ctx, "uploadguard", "looked: ${over.size} apps measured over ${period} min, limit ${limitText(limitMb(ctx))}, $n over it")
      dailyCheck(ctx, measure(ctx, 24 * 60) { 0L }, now)
    } catch (t: Throwable) {
      ZoeLog.log(ctx, "uploadguard", "check failed: $t")
    }
  }

  private fun mb(b: Double) = String.format("", b / 1_000_000.0)

  /** One alert per app per day, unless its level (each doubling over the
   *  daily total) rises. */
  private fun dailyCheck(ctx: Context, day: Map<Int, Use>, now: Long) {
    try {
      val limit = dailyMb(ctx) * 1_000_000.0
      val pm = ctx.packageManager; val pr = prefs(ctx)
      for ((uid, u) in day) {
        if (u.tx < limit) continue
        if (u.tx < RECEIVE_RATIO * u.rx) continue
        val pkg = pm.getPackagesForUid(uid)?.firstOrNull() ?: continue
        if (pkg == ctx.packageName) continue
        if (pkg.startsWith("com.zenvilix.") && !ZoePrefs.watchOwn(ctx)) continue
        if (exempt(ctx, pkg)) continue
        var level = 0; var bar = limit * 2
        while (u.tx >= bar) { level++; bar *= 2 }
        if (level <= pr.getInt("$pkg", -1) && now - pr.getLong("$pkg", 0) < DAY) continue
        pr.edit().putInt("$pkg", level).putLong("$pkg", now).apply()
        val label = try { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() } catch (_: Exception) { pkg }
        val bg = if (u.tx > 0) (u.bgTx / u.tx * 100).toInt() else 0
        ZoeLog.log(ctx, "uploadguard", "DAILY $pkg: sent ${mb(u.tx)}, received ${mb(u.rx)}, background $bg%, daily limit ${limitText(dailyMb(ctx))}, level $level -> alert only")
        tell(ctx, pkg, label, "$label sent a lot today",
          "$label sent ${mb(u.tx)} and received ${mb(u.rx)} in the last 24 hours; $bg% of what it sent went while you were not using it. That is over your daily total (${limitText(dailyMb(ctx))}). zoe cannot see what was sent, and does not stop an app for this.", NOTE_DAILY)
      }
    } catch (t: Throwable) { ZoeLog.log(ctx, "uploadguard", "daily check failed: $t") }
  }

  /** One app over the limit: counts a strike, then freezes it or alerts,
   *  and logs why. */
  private fun episode(ctx: Context, pkg: String, shared: Boolean, u: Use, period: Int, limit: Double, now: Long) {
    val pr = prefs(ctx)
    val lastOver = pr.getLong("last_$pkg", 0); pr.edit().putLong("last_$pkg", now).apply()
    val old = (pr.getString("strikes_$pkg", "") ?: "").split(',').mapNotNull { it.toLongOrNull() }
      .filter { now - it <= STRIKE_DAYS * DAY }
    // Over again within one period of the last time is the same episode.
    val newEpisode = now - lastOver >= period * 60_000L
    val keep = pr.getLong("keep_$pkg", 0)
    if (keep > 0) {
      // "Keep running" holds until the app was quiet a full period, or
      // for at most 8 hours.
      if (!newEpisode && now - keep <= KEEP_CAP) return
      pr.edit().remove("keep_$pkg").apply()
      ZoeLog.log(ctx, "uploadguard", "KEEP RUNNING for $pkg ended (${if (newEpisode) "it was quiet a full period" else "8 hour cap"}); flagging again")
    }
    val label = try { ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(pkg, 0)).toString() } catch (_: Exception) { pkg }
    val strikes = old + now
    pr.edit().putString("strikes_$pkg", strikes.joinToString(",")).putLong("flag_$pkg", now).apply()
    val n = strikes.size
    val bgPct = if (u.tx > 0) (u.bgTx / u.tx * 100).toInt() else 0
    val background = u.bgTx >= u.tx / 2
    val facts = "$label sent ${mb(u.tx)} within ${periodText(period)} (zoe counts again from zero after each alert) and received ${mb(u.rx)}; " +
      "$bgPct% of what it sent went while you were not using it. zoe cannot see what was sent."

    val stock = isStock(ctx, pkg)
    val cloud = isCloud(pkg)
    // Freeze only an app that may be frozen, has its uid to itself and
    // sent mostly in the background, and then only on the third strike in
    // 7 days, on the first offence if set, or at 4 times the limit.
    val massive = u.tx >= MASSIVE_TIMES * limit && background
    val freeze = freezable(ctx, pkg) && !shared && background &&
      (n >= 3 || firstOffence(ctx, pkg) || massive)
    ZoeLog.log(ctx, "uploadguard", "EPISODE $pkg: sent ${mb(u.tx)}, received ${mb(u.rx)}, background $bgPct%, strike $n of 3 in 7 days, stock=$stock cloud=$cloud shared=$shared massive=$massive firstOffence=${firstOffence(ctx, pkg)} -> ${if (freeze) "FREEZE" else "alert only"}")
    if (freeze) {
      val why = when {
        massive -> "That is 4 times your limit (${limitText(limitMb(ctx))})."
        firstOffence(ctx, pkg) -> "You set it to stop on the first offence."
        else -> "Third strike in 7 days."
      }
      val froze = freeze(ctx, pkg, label)
      tell(ctx, pkg, label, (if (froze) "zoe froze " else "zoe could not freeze ") + label,
        "$facts $why " + (if (froze) "zoe stopped it and switched it off. It stays off until you unfreeze it (Settings > Frozen apps)."
                          else "Deeper scan is off, so zoe could only warn you. Open the app's info page to stop it."), NOTE_FIRST)
    } else {
      val why = when {
        stock -> " It came with the phone, so zoe will never freeze it."
        cloud -> " It is a known cloud or backup app, so zoe will never freeze it."
        shared -> " It shares its identity with other apps, so zoe will not freeze it on its own."
        !background -> " Most of it went while you were using the app, so zoe is only telling you."
        else -> " Strike $n of 3 in 7 days; the third freezes it."
      }
      tell(ctx, pkg, label, "$label is sending a lot", "$facts$why", NOTE_FIRST)
    }
  }

  fun freeze(ctx: Context, pkg: String, label: String): Boolean {
    // Only a package name of the expected form, and never zoe itself.
    if (!pkg.matches(Regex("")) || pkg == ctx.packageName) return false
    val ok = ZoeFrozen.freezePkg(ctx, pkg)
    if (ok) ZoeFrozen.add(ctx, pkg, label, true)
    ZoeLog.log(ctx, "uploadguard", "FROZE by the upload guard: $pkg, now switched off: $ok")
    return ok
  }

  /** A frozen app that Android shows as switched on again is frozen
   *  again; only if that fails is the person told, once. */
  @Synchronized
  fun holdFrozen(ctx: Context) {
    try {
      if (!ZoePrefs.isPro(ctx)) return
      val pr = prefs(ctx)
      for (e in ZoeFrozen.all(ctx)) {
        // Still frozen: a past warning is cleared.
        if (ZoeFrozen.isFrozenNow(ctx, e.pkg)) {
          if (pr.getBoolean("back_${e.pkg}", false)) pr.edit().remove("back_${e.pkg}").apply()
          continue
        }
        if (ZoeFrozen.refreeze(ctx, e)) {
          if (pr.getBoolean("back_${e.pkg}", false)) pr.edit().remove("back_${e.pkg}").apply()
        } else {
          // Switched on and zoe could not freeze it again: told once,
          // unless its state is 2 or 4.
          val st = ZoeFrozen.state(ctx, e.pkg)
          if (st == 2 || st == 4) continue
          if (pr.getBoolean("back_${e.pkg}", false)) continue
          pr.edit().putBoolean("back_${e.pkg}", true).apply()
          ZoeLog.log(ctx, "uploadguard", "FROZEN APP IS ON AND zoe COULD NOT FREEZE IT AGAIN: ${e.pkg} (frozen ${e.at}, state $st)")
          tell(ctx, e.pkg, e.name, "You froze ${e.name} and it is switched on again",
            "${e.name} was frozen on ${e.at}. Android now shows it switched on, and zoe could not freeze it again (the helper is not running). zoe will freeze it again as soon as the helper is back.", NOTE_BACK_FIRST)
        }
      }
    } catch (t: Throwable) { ZoeLog.log(ctx, "uploadguard", "hold frozen failed: $t") }
  }

  private fun tell(ctx: Context, pkg: String, label: String, title: String, text: String, base: Int) {
    try {
      // Shown under the app's display name where that differs from its label.
      val disp = ZoeNames.displayByKey(ctx, "PHONE|$pkg", label)
      val finalTitle = if (disp != label && label.isNotBlank()) title.replace(label, disp) else title
      val finalText = if (disp != label && label.isNotBlank()) text.replace(label, disp) else text
      // Alerts spread over 32 ids per base, the switched-on warnings over 8.
      val id = base + (pkg.hashCode() and (when (base) { NOTE_DAILY, NOTE_FIRST -> 31; else -> 7 }))
      Alerts.record(ctx, id, finalTitle, finalText, pkg)
      ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel("zoe_guard", "Upload guard", NotificationManager.IMPORTANCE_HIGH))
      val n = NotificationCompat.Builder(ctx, "zoe_guard")
        .setSmallIcon(R.drawable.ic_stat_zoe).setContentTitle(finalTitle).setContentText(finalText)
        .setStyle(NotificationCompat.BigTextStyle().bigText(finalText))
        .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(Alerts.tap(ctx, 9))
      ctx.getSystemService(NotificationManager::class.java).notify(id, n.build())
    } catch (e: Exception) { ZoeLog.log(ctx, "uploadguard", "notification failed: $e") }
  }

  private class Use { var tx = 0.0; var rx = 0.0; var bgTx = 0.0 }

  /** How long stored increases are kept. */
  private const val KEEP_RECORDS_MS = 48L * 3600_000

  /** One day in milliseconds. */
  private const val DAY = 86_400_000L

  /** Longest a "keep running" holds. */
  private const val KEEP_CAP = 8L * 3600_000

  /** Times the limit that freezes a background sender at once. */
  private const val MASSIVE_TIMES = 4

  /** How many times more an app must send than it receives to count. */
  private const val RECEIVE_RATIO = 3

  /** Days a strike is remembered. */
  private const val STRIKE_DAYS = 7

  /** Each look stores the increase per uid since the last look, with the
   *  part sent while none of its packages was on screen, so any period
   *  can be summed later from the stored increases. */
  private fun record(ctx: Context) {
    val now = System.currentTimeMillis()
    val cur = totals(ctx)
    val lf = lastFile(ctx)
    var prevAt = 0L; val prev = HashMap<Int, DoubleArray>()
    try {
      if (lf.exists()) {
        lf.readLines().forEachIndexed { i, line ->
          val a = line.split(*charArrayOf())
          if (i == 0) prevAt = a[0].toLongOrNull() ?: 0
          else if (a.size >= 3) prev[a[0].toInt()] = doubleArrayOf(a[1].toDouble(), a[2].toDouble())
        }
      }
    } catch (e: Exception) { ZoeLog.log(ctx, "uploadguard", "could not read last totals, starting over: $e"); prev.clear(); prevAt = 0 }
    val tmp = File(lf.parentFile, lf.name + ".tmp")
    tmp.writeText(buildString {
      append(now).append('\n')
      for ((uid, a) in cur) append(uid).append('\t').append(a[0].toLong()).append('\t').append(a[1].toLong()).append('\n')
    })
    if (!tmp.renameTo(lf)) { lf.delete(); tmp.renameTo(lf) }

    if (prevAt == 0L || now <= prevAt) { ZoeLog.log(ctx, "uploadguard", "measuring starts now (first look), the next look gives the first increases"); return }
    val vis = try { onScreen(ctx, prevAt, now) } catch (t: Throwable) {
      // Without it every increase counts as background: too harsh, but
      // no send is ever hidden by an error either.
      ZoeLog.log(ctx, "uploadguard", "could not read on-screen time, counting it all as background: $t"); emptyMap()
    }
    val pm = ctx.packageManager
    val fresh = buildString {
      for ((uid, a) in cur) {
        val b = prev[uid] ?: DoubleArray(2) { 0.0 }
        val dtx = a[0] - b[0]; val drx = a[1] - b[1]
        if (dtx < 4096 && drx < 4096) continue
        // A uid shared by packages takes the highest on-screen share among them.
        val pkgs = pm.getPackagesForUid(uid) ?: emptyArray()
        val fg = if (pkgs.isEmpty()) 0.0 else pkgs.maxOf { vis[it] ?: 0.0 }
        append(now).append('\t').append(now - prevAt).append('\t').append(uid)
          .append('\t').append(dtx.coerceAtLeast(0.0).toLong())
          .append('\t').append(drx.coerceAtLeast(0.0).toLong())
          .append('\t').append((dtx.coerceAtLeast(0.0) * (1 - fg)).toLong()).append('\n')
      }
    }

    val f = intervalsFile(ctx)
    val keep = try { if (f.exists()) f.readLines().filter { (it.substringBefore('\t').toLongOrNull() ?: 0) > now - KEEP_RECORDS_MS } else emptyList() } catch (e: Exception) { emptyList() }
    val tmp2 = File(f.parentFile, f.name + ".tmp")
    tmp2.writeText(keep.joinToString("") { it + "\n" } + fresh)
    if (!tmp2.renameTo(f)) { f.delete(); tmp2.renameTo(f) }
  }

  /** Bytes per uid over the last [minutes], from the stored increases,
   *  never counted from before [floor] of the uid. */
  private fun measure(ctx: Context, minutes: Int, floor: (Int) -> Long): Map<Int, Use> {
    val out = HashMap<Int, Use>(); val now = System.currentTimeMillis()
    val start = now - minutes * 60_000L
    // The floor is asked once per uid, not once per line.
    val born = HashMap<Int, Long>()
    try {
      val f = intervalsFile(ctx)
      if (f.exists()) f.forEachLine { line ->
        val a = line.split(*charArrayOf()); if (a.size < 6) return@forEachLine
        val end = a[0].toLong(); val len = a[1].toLong().coerceAtLeast(1)
        val uid = a[2].toInt()
        // Not before the uid's floor, and not before the window either.
        val from = maxOf(start, born.getOrPut(uid) { floor(uid) })
        val ov = (minOf(end, now) - maxOf(end - len, from)).coerceAtLeast(0)
        if (ov <= 0) return@forEachLine
        val frac = ov.toDouble() / len
        val u = out.getOrPut(uid) { Use() }
        u.tx += a[3].toDouble() * frac; u.rx += a[4].toDouble() * frac
        u.bgTx += a[5].toDouble() * frac
      }
    } catch (e: Exception) { ZoeLog.log(ctx, "uploadguard", "could not read the stored increases: $e") }
    return out
  }
}
