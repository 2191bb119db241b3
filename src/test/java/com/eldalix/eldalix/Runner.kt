/*
 * Provides DartSide, the base of these tests, and Runner, which replays a file of calls through
 * it. Before each test DartSide builds MainActivity and records every event on eldalix/vpn/events.
 * call makes a channel method synchronous: it keeps answering consent dialogs, delivering
 * started-service intents and idling the main looper until a reply arrives or 30 s pass. install
 * registers fake apps in the shadow package manager for the app-listing methods.
 */
package com.eldalix.eldalix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Plays the Dart side of the app and the part of Android that Robolectric leaves out: it starts
 * MainActivity, listens on the event channel, answers the VPN consent dialog and delivers the
 * intents that MainActivity sends to one EldaLixService.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
open class DartSide {
    lateinit var activity: MainActivity
    /**
     * There is one controller per test. The first started-service intent creates it, and later
     * intents reach the same instance, just as repeat starts reach one running Android service.
     * Tests reset it to null to check that no service was started.
     */
    var service: ServiceController<EldaLixService>? = null
    /**
     * This result code answers every consent activity that the activity starts.
     */
    var consent = Activity.RESULT_OK
    /**
     * Events are stored in arrival order, and only while the listener is attached.
     */
    val events = ArrayList<Any?>()
    /**
     * Each delivered intent gets the next id, as Android gives each start command a new one.
     */
    private var startId = 0

    val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The listener is attached before any test call runs, so every event sent after setup
        // lands in events.
        messenger.listen("eldalix/vpn/events") { events.add(it); println("event $it") }
    }

    /** Sends [method] on eldalix/vpn and runs the main looper until the reply comes. */
    fun call(method: String, args: Map<String, Any?>? = null): Any? {
        var reply: Any? = null
        var done = false
        messenger.send("eldalix/vpn", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; done = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode"; done = true
            }
            override fun notImplemented() { reply = "notImplemented"; done = true }
        })
        // A call that never replies returns null after 30 s, which looks the same as a success
        // with null.
        val deadline = System.currentTimeMillis() + 30_000
        do {
            // Each round answers at most one pending activity start, with the consent code.
            shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, consent, null) }
            // This drains every service start queued since the last round; a null ends the
            // sequence.
            generateSequence { shadowOf(activity.application).nextStartedService }.forEach { intent ->
                val controller = service ?: Robolectric.buildService(EldaLixService::class.java, intent).create()
                service = controller
                controller.withIntent(intent).startCommand(0, ++startId)
            }
            // Idling runs the tasks posted to the main looper, such as VpnBus events and replies
            // posted there.
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives work on other threads time to progress before the next round.
            if (!done) Thread.sleep(10)
        } while (!done && System.currentTimeMillis() < deadline)
        println("$method -> $reply")
        return reply
    }

    /** Another app on the device: with a launcher activity and an icon, holding INTERNET unless told not. */
    fun install(pkg: String, label: String, internet: Boolean = true, flags: Int = 0) {
        val pm = shadowOf(activity.packageManager)
        // nonLocalizedLabel gives the app a label without needing any resources.
        val app = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label; it.flags = flags }
        pm.installPackage(PackageInfo().also {
            it.packageName = pkg
            it.applicationInfo = app
            // Without internet, requestedPermissions stays null.
            if (internet) it.requestedPermissions = arrayOf(Manifest.permission.INTERNET)
        })
        pm.setApplicationIcon(pkg, ColorDrawable(Color.rgb(30, 136, 229)))
        // Registering a launcher intent scoped to pkg is what makes the app count as launchable.
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().also { it.activityInfo = ActivityInfo().also { a -> a.packageName = pkg; a.name = "$pkg.Main"; a.applicationInfo = app } },
        )
    }
}

/** The start: `mvn -q test -Dtest=Runner -Dcalls=FILE`, a line `method {json arguments}` or `install package label` each. */
class Runner : DartSide() {
    @Test
    fun run() {
        File(System.getProperty("calls")).forEachLine { line ->
            val (word, rest) = (line.trim().split(" ", limit = 2) + "").take(2)
            when {
                word.isEmpty() -> {}
                // An install line needs both a package and a label. Without a label, it[1] throws.
                word == "install" -> rest.split(" ", limit = 2).let { install(it[0], it[1]) }
                else -> call(word, rest.takeIf { it.isNotBlank() }?.let { plain(JSONObject(it)) as Map<String, Any?> })
            }
        }
    }

    /**
     * Recursively turns org.json values into Kotlin maps and lists, and JSONObject.NULL into null.
     * For example, {"a":[1,null]} becomes mapOf("a" to listOf(1, null)).
     */
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}
