/*
 * Stand-in for the Shizuku manager app's adb client: connects to the stand-in Wireless debugging
 * only on its connect port, while it is on, with a key that was paired. The Shizuku starter command
 * brings up the stand-in server (standin.ShizukuServer); any other command runs in this machine's sh.
 */
package moe.shizuku.manager.adb

import java.io.Closeable
import java.io.IOException
import moe.shizuku.manager.application
import moe.shizuku.manager.starter.Starter
import standin.ShizukuServer
import standin.WirelessDebugging

class AdbClient(private val host: String, private val port: Int, private val key: AdbKey) : Closeable {
    private var connected = false

    fun connect() {
        if (host != "127.0.0.1" || port != WirelessDebugging.connectPort || !WirelessDebugging.on(application))
            throw IOException("connection refused: $host:$port")
        if (key.id !in WirelessDebugging.paired) throw IOException("adb: key not authorised (pair first)")
        connected = true
    }

    fun shellCommand(command: String, onOutput: (ByteArray) -> Unit) {
        if (!connected) throw IOException("not connected")
        if (command == Starter.getInternalCommand()) {
            onOutput(ShizukuServer.start(application).toByteArray())
        } else {
            val p = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
            onOutput(p.inputStream.readBytes())
            p.waitFor()
        }
    }

    override fun close() {
        connected = false
    }
}
