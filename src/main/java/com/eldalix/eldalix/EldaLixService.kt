/*
 * Runs the VPN tunnel as an Android VpnService that is driven by START and STOP intents. START
 * puts the service in the foreground, then builds and starts a libbox BoxService from the JSON
 * config. STOP, or a failed start, closes the BoxService and stops the service. Every state change
 * goes through publish, which writes the companion's volatile fields and then forwards the same
 * state and error to VpnBus.
 */
package com.eldalix.eldalix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import org.json.JSONObject
import java.net.Socket

class EldaLixService : VpnService() {
    private var box: BoxService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Null and unknown actions do nothing. STOP publishes "disconnected" even when no tunnel
        // is up.
        when (intent?.action) {
            "com.eldalix.eldalix.START" ->
                startTunnel(intent.getStringExtra("config") ?: "", intent.getStringExtra("server"))
            "com.eldalix.eldalix.STOP" -> { stopTunnel(); publish("disconnected", null) }
        }
        // With START_NOT_STICKY, Android does not recreate a killed service, so the tunnel stays
        // down until a new START arrives.
        return START_NOT_STICKY
    }

    // Исключает сокет из туннеля (VpnService.protect).
    fun protectSocket(socket: Socket): Boolean = protect(socket)

    private fun startTunnel(config: String, server: String?) {
        running = this
        startForeground(1, notification(server))
        publish("connecting", null)
        try {
            // box is assigned only after start() returns, so a core that throws while being built
            // or started is never stored.
            val started = Libbox.newService(config).also { it.start() }
            box = started
            activeIsAwg = isAwg(started.config)
            publish("connected", null)
        } catch (e: Exception) {
            // Nothing of a failed start is left running; the error stays readable through status.
            stopTunnel()
            // stopTunnel runs first, so running is null and activeIsAwg is false by the time
            // "error" is published. toString covers exceptions that have no message.
            publish("error", e.message ?: e.toString())
        }
    }

    /**
     * Works with nothing running, because close is skipped on a null box. It publishes nothing;
     * its callers do that.
     */
    private fun stopTunnel() {
        box?.close()
        box = null
        running = null
        activeIsAwg = false
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }

    // AmneziaWG: an entry of "outbounds" or "endpoints" with "type": "awg".
    private fun isAwg(config: JSONObject): Boolean = listOf("outbounds", "endpoints").any { key ->
        val entries = config.optJSONArray(key)
        // {"endpoints":[{"type":"awg"}]} gives true, and {"outbounds":[{"type":"vless"}]} gives
        // false. Missing keys and non-object entries never match.
        entries != null && (0 until entries.length()).any { entries.optJSONObject(it)?.optString("type") == "awg" }
    }

    private fun notification(server: String?): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, "vpn")
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // The title is the server extra, or "VPN" when that extra is absent.
        return builder.setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle(server ?: "VPN").build()
    }

    private fun publish(newState: String, error: String?) {
        // The companion fields are written first, and VpnBus delivers the event later on the main
        // looper, so a subscriber never sees an event before status reflects it.
        state = newState
        lastError = error
        VpnBus.publish(newState, error)
    }

    companion object {
        @Volatile var running: EldaLixService? = null
        @Volatile var state = "disconnected"
        @Volatile var lastError: String? = null
        @Volatile var activeIsAwg = false
    }
}
