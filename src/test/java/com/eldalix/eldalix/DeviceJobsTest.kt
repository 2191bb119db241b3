/*
 * Tests the device-facing methods of the eldalix/vpn channel through DartSide.call, each against
 * Robolectric shadows. The methods covered are VPN consent, the installed-app list and icons, the
 * hardware id, client info, TCP ping and the reply to an unknown method. Every test gets a freshly
 * launched MainActivity from DartSide.
 */
package com.eldalix.eldalix

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64

class DeviceJobsTest : DartSide() {
    @Test
    fun prepareRepliesWhetherConsentIsGiven() {
        // A null prepare result means consent is already held, so no dialog starts and the reply
        // is true.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, call("prepare"))
        // A non-null intent makes MainActivity start the consent activity. call answers it with
        // consent, here RESULT_CANCELED, so the reply is false.
        ShadowVpnService.setPrepareResult(Intent())
        consent = Activity.RESULT_CANCELED
        assertEquals(false, call("prepare"))
    }

    @Test
    fun listAppsKeepsOtherInternetAppsSortedByLabelIgnoringCase() {
        // The system flag does not exclude an app, but missing INTERNET does. Sorting ignores
        // case, giving Alpha, beta, Charlie.
        install("c.app", "Charlie", flags = ApplicationInfo.FLAG_SYSTEM)
        install("b.app", "beta")
        install("a.app", "Alpha")
        install("n.app", "Offline", internet = false)
        val apps = call("listApps") as List<*>
        assertEquals(listOf("a.app", "b.app", "c.app"), apps.map { (it as Map<*, *>)["package"] })
        // "launchable" is true because install registers a launcher activity for the package.
        assertEquals(mapOf("package" to "c.app", "label" to "Charlie", "system" to true, "launchable" to true), apps[2])
        assertEquals(false, (apps[0] as Map<*, *>)["system"])
    }

    @Test
    fun appIconsGivesPngsAndLeavesOutUnknownPackages() {
        install("a.app", "Alpha")
        val icons = call("appIcons", mapOf("packages" to listOf("a.app", "no.such.app"))) as Map<*, *>
        assertEquals(setOf("a.app"), icons.keys)
        val png = Base64.getDecoder().decode(icons["a.app"] as String)
        // These are the PNG signature bytes. Masking with 0xff turns the signed byte -119 back
        // into 0x89.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), png.take(4).map { it.toInt() and 0xff })
    }

    @Test
    fun hwidIsAndroidIdOrUnknown() {
        // Before ANDROID_ID is set, hwid replies "unknown".
        assertEquals("unknown", call("hwid"))
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", call("hwid"))
    }

    @Test
    fun clientInfoNamesDeviceOsAndManifestVersion() {
        // With an empty manufacturer, the model is reported alone as "Pixel 9".
        ShadowBuild.setManufacturer("")
        ShadowBuild.setModel("Pixel 9")
        assertEquals(
            mapOf("model" to "Pixel 9", "osVersion" to "Android 15 (API 35)", "appVersion" to "1.0.0"),
            call("clientInfo"),
        )
    }

    @Test
    fun pingTimesOpenAndRefusedPortsAndRejectsEmptyHost() {
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            assertTrue(call("ping", mapOf("host" to "127.0.0.1", "port" to server.localPort)) as Int >= 0)
        }
        // The port is closed by the time of the ping, so the connection is refused. A refused
        // connection still counts as an answer and is timed.
        val closed = ServerSocket(0).use { it.localPort }
        assertTrue(call("ping", mapOf("host" to "127.0.0.1", "port" to closed)) as Int >= 0)
        // An empty host gives -1 even without a port.
        assertEquals(-1, call("ping", mapOf("host" to "")))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("frobnicate"))
    }
}
