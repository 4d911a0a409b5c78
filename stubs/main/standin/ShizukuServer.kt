/*
 * Stand-in for the Shizuku server (a server that runs commands as the phone's shell user): an
 * in-process binder handed to the real rikka.shizuku.Shizuku through its public entry. It runs each
 * command the app sends: the phone's package tools that this machine lacks (pm, am, appops) are
 * applied to the host's PackageManager, UsageStatsManager and AppOpsManager; anything else runs in
 * this machine's sh. Output goes through files, handed back once the process ends.
 */
package standin

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.TimeUnit
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku

object ShizukuServer {
    fun start(ctx: Context): String {
        Shizuku.onBinderReceived(Service(ctx.applicationContext), ctx.packageName)
        return "info: shizuku_starter: server started (stand-in, uid 2000)\n"
    }

    private class Service(private val ctx: Context) : IShizukuService.Stub() {
        override fun getVersion() = 13
        override fun getUid() = 2000
        override fun checkPermission(permission: String?) = PackageManager.PERMISSION_GRANTED
        /**
         * The env and dir arguments are ignored here, unlike the Shizuku server, which starts the
         * process with that environment and working directory.
         */
        override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess =
            Proc(ctx, cmd)
        override fun getSELinuxContext() = "u:r:shell:s0"
        override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
        override fun setSystemProperty(name: String?, value: String?) {}
        /**
         * User services are refused here with -1, where the Shizuku server starts the service.
         */
        override fun addUserService(conn: IShizukuServiceConnection?, options: Bundle?) = -1
        override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle?) = -1
        override fun requestPermission(requestCode: Int) {}
        override fun checkSelfPermission() = true
        override fun shouldShowRequestPermissionRationale() = false
        override fun attachApplication(app: IShizukuApplication?, args: Bundle?) {}
        /**
         * Does nothing here, while the Shizuku server process exits.
         */
        override fun exit() {}
        override fun attachUserService(binder: IBinder?, options: Bundle?) {}
        override fun dispatchPackageChanged(intent: android.content.Intent?) {}
        override fun isHidden(uid: Int) = false
        override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}
        override fun getFlagsForUid(uid: Int, mask: Int) = 0
        override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}
    }

    private class Proc(ctx: Context, cmd: Array<String>) : IRemoteProcess.Stub() {
        private val out = File.createTempFile("zoe-sh", ".out").apply { deleteOnExit() }
        private val err = File.createTempFile("zoe-sh", ".err").apply { deleteOnExit() }
        private val inFile = File.createTempFile("zoe-sh", ".in").apply { deleteOnExit() }
        private val proc: Process?
        private var code = 0

        init {
            val line = if (cmd.size == 3 && cmd[0] == "sh" && cmd[1] == "-c") cmd[2] else cmd.joinToString(" ")
            val words = line.trim().split(Regex("\\s+"))
            proc = if (words[0] in setOf("pm", "am", "appops")) {
                val (text, failed) = try {
                    tool(ctx, words) to false
                } catch (e: Exception) {
                    "Error: $e\n" to true
                }
                (if (failed) err else out).writeText(text)
                code = if (failed) 1 else 0
                null
            } else {
                ProcessBuilder("sh", "-c", line).redirectOutput(out).redirectError(err).start()
            }
        }

        /**
         * Input written here lands in a file the command never reads, unlike the Shizuku server,
         * which pipes it to the running process.
         */
        override fun getOutputStream(): ParcelFileDescriptor =
            ParcelFileDescriptor.open(inFile, ParcelFileDescriptor.MODE_WRITE_ONLY)
        override fun getInputStream(): ParcelFileDescriptor {
            // Output can only be read once the command has ended, unlike the Shizuku server, whose
            // streams are pipes read while it runs.
            waitFor(); return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getErrorStream(): ParcelFileDescriptor {
            waitFor(); return ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun waitFor(): Int = proc?.waitFor() ?: code
        override fun exitValue(): Int = proc?.exitValue() ?: code
        override fun destroy() { proc?.destroyForcibly() }
        override fun alive(): Boolean = proc?.isAlive ?: false
        override fun waitForTimeout(timeout: Long, unit: String): Boolean =
            proc?.waitFor(timeout, TimeUnit.valueOf(unit)) ?: true
    }

    /** pm, am and appops as the shell user runs them, on the host's system services. */
    private fun tool(ctx: Context, w: List<String>): String {
        val pm = ctx.packageManager
        val pkg = w.last()
        fun state(s: Int) = pm.setApplicationEnabledSetting(pkg, s, 0)
        return when ("${w[0]} ${w.getOrElse(1) { "" }}") {
            "pm disable-user" -> { state(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
                "Package $pkg new state: disabled-user\n" }
            "pm enable" -> { state(PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                "Package $pkg new state: enabled\n" }
            "pm suspend", "pm unsuspend" -> {
                val on = w[1] == "suspend"
                pm.setPackagesSuspended(arrayOf(pkg), on, null, null, null as String?)
                "Package $pkg new suspended state: $on\n"
            }
            "pm install-existing" -> { pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)
                "Package $pkg installed for user: 0\n" }
            "pm uninstall" -> "Failure [DELETE_FAILED_INTERNAL_ERROR]\n"
            "pm list" -> pm.getInstalledPackages(PackageManager.MATCH_DISABLED_COMPONENTS)
                .filter { pm.getApplicationEnabledSetting(it.packageName) in
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED..PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED }
                .joinToString("") { "package:${it.packageName}\n" }
            "am force-stop" -> ""
            "am set-standby-bucket" -> {
                val bucket = when (w[3]) {
                    "active" -> UsageStatsManager.STANDBY_BUCKET_ACTIVE
                    "restricted" -> UsageStatsManager.STANDBY_BUCKET_RESTRICTED
                    else -> UsageStatsManager.STANDBY_BUCKET_RARE
                }
                ctx.getSystemService(UsageStatsManager::class.java).setAppStandbyBucket(w[2], bucket)
                ""
            }
            else -> if (w[0] == "appops" && w.getOrNull(1) == "set") {
                val target = w[2]
                val mode = when (w[4]) {
                    "allow" -> AppOpsManager.MODE_ALLOWED
                    "ignore" -> AppOpsManager.MODE_IGNORED
                    "deny" -> AppOpsManager.MODE_ERRORED
                    else -> AppOpsManager.MODE_DEFAULT
                }
                ctx.getSystemService(AppOpsManager::class.java).setMode(
                    "android:" + w[3].lowercase(), pm.getApplicationInfo(target, 0).uid, target, mode)
                ""
            } else throw IllegalArgumentException("unknown command: ${w.joinToString(" ")}")
        }
    }
}
