// Stand-in for libbox, the VPN core's Android binding, which no registry here serves. awgPing does a
// real UDP round trip; a BoxService only parses its JSON config and opens no TUN device.
package io.nekohasekai.libbox

import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

object Libbox {
    /** ms until any answer to one datagram sent to "host:port"; -1 on a timeout or any error. */
    @JvmStatic
    fun awgPing(endpoint: String, timeoutMs: Long): Long = try {
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs.toInt()
            val host = endpoint.substringBeforeLast(':').removeSurrounding("[", "]")
            val target = InetSocketAddress(host, endpoint.substringAfterLast(':').toInt())
            val started = System.nanoTime()
            socket.send(DatagramPacket(ByteArray(1), 1, target))
            socket.receive(DatagramPacket(ByteArray(1500), 1500))
            (System.nanoTime() - started) / 1_000_000
        }
    } catch (_: Exception) {
        -1
    }

    /** Throws on a config that is not a JSON object. */
    @JvmStatic
    fun newService(config: String): BoxService = BoxService(JSONObject(config))
}

class BoxService(val config: JSONObject) {
    fun start() {}
    fun close() {}
}
