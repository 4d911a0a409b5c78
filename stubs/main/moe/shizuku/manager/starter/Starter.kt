/*
 * Stand-in for the Shizuku manager app's Starter: the command that, run over adb as the shell
 * user, starts the Shizuku server. Here the stand-in adb (AdbClient) knows it and starts the
 * stand-in server (standin.ShizukuServer).
 */
package moe.shizuku.manager.starter

object Starter {
    @JvmStatic
    fun getInternalCommand(): String = "sh /data/local/tmp/shizuku_starter --apk=com.zenvilix.zoe"
}
