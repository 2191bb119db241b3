/*
 * Tests the tunnel methods of eldalix/vpn end to end. start and stop travel as intents into
 * EldaLixService, and the tests check the status reply, the event stream, errors from bad configs
 * and awgPing's UDP timing. There are two configs: plain has a vless outbound, for which isAwg is
 * false, and awg has an awg endpoint, for which it is true.
 */
package com.eldalix.eldalix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket

class TunnelJobsTest : DartSide() {
    private val plain = """{"outbounds": [{"type": "vless"}]}"""
    private val awg = """{"endpoints": [{"type": "awg"}]}"""

    /**
     * This is the same map shape that VpnBus sends and that status replies with.
     */
    private fun state(state: String, error: String? = null) = mapOf("state" to state, "error" to error)

    @Test
    fun startRunsInForegroundPingStillMeasuresAndStopDisconnects() {
        // start replies null, and the service has already run by then, because call delivers the
        // started-service intent before it returns.
        assertEquals(null, call("start", mapOf("config" to plain, "server" to "nl-1")))
        // The list must match exactly: "connecting" and then "connected", with nothing in between.
        assertEquals(listOf(state("connecting"), state("connected")), events)
        assertEquals(state("connected"), call("status"))
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("nl-1", notification.extras.getString("android.title"))
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            assertTrue(call("ping", mapOf("host" to "127.0.0.1", "port" to server.localPort)) as Int >= 0)
        }
        call("stop")
        // last is used because the earlier events are still in the list.
        assertEquals(state("disconnected"), events.last())
        assertEquals(state("disconnected"), call("status"))
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertNull(EldaLixService.running)
    }

    @Test
    fun badConfigsGiveErrors() {
        // "{not json" makes newService throw, so the service publishes "error" with the
        // exception's message.
        call("start", mapOf("config" to "{not json"))
        val status = call("status") as Map<*, *>
        assertEquals("error", status["state"])
        assertTrue((status["error"] as String).isNotEmpty())
        assertNull(EldaLixService.running)
        // service is reset so the next assertion can show that no new service was built.
        service = null
        // An empty config is refused with the code no_config before any service intent is sent.
        assertEquals("error no_config", call("start", mapOf("config" to "")))
        assertNull(service)
    }

    @Test
    fun cancelledListenerGetsNoEvents() {
        // After cancel, no event reaches the list.
        messenger.cancel("eldalix/vpn/events")
        call("start", mapOf("config" to plain))
        assertEquals(emptyList<Any?>(), events)
        call("stop")
    }

    @Test
    fun awgPingTimesUdpEchoUnlessAwgTunnelIsUp() {
        val echo = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        Thread {
            val packet = DatagramPacket(ByteArray(64), 64)
            // The loop echoes each datagram back, and it ends when closing echo makes receive
            // throw.
            try { while (true) { echo.receive(packet); echo.send(packet) } } catch (_: Exception) {}
        }.apply { isDaemon = true }.start()
        echo.use {
            val endpoint = mapOf("endpoint" to "127.0.0.1:${echo.localPort}")
            assertTrue(call("awgPing", endpoint) as Int >= 0)
            DatagramSocket().use { silent ->
                assertEquals(-1, call("awgPing", mapOf("endpoint" to "127.0.0.1:${silent.localPort}", "timeoutMs" to 200)))
            }
            call("start", mapOf("config" to awg))
            // While the awg tunnel is up, awgPing gives -1 even to the echo that answered before.
            assertEquals(-1, call("awgPing", endpoint))
            call("stop")
        }
    }
}
