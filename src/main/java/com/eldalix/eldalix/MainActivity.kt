/*
 * Connects a Flutter UI to Android VPN control and device queries through the method channel
 * "eldalix/vpn" and the event channel "eldalix/vpn/events". When Dart listens on the event
 * channel, its sink is attached to VpnBus, and it is detached on cancel. Method calls go through
 * the companion's handleMethodCall, which starts or stops EldaLixService with intents, reads that
 * service's static state, and answers device queries. A VPN consent request keeps its Result in
 * pendingPrepare until onActivityResult answers it. Slow work runs on plain threads and is posted
 * back so that each Result is answered on the UI thread.
 */
package com.eldalix.eldalix

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.libbox.Libbox
import java.io.ByteArrayOutputStream
import java.net.Socket

class MainActivity : FlutterActivity() {
    private val channelName = "eldalix/vpn"
    private val eventChannelName = "eldalix/vpn/events"
    /**
     * Request code that onActivityResult uses to recognise the VPN consent dialog; pendingPrepare
     * holds at most one waiting Result and is cleared once answered.
     */
    private val reqVpnPrepare = 4097
    private var pendingPrepare: MethodChannel.Result? = null

    override fun configureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)

        // The event sink is handed to VpnBus when Dart subscribes and released when the
        // subscription is cancelled.
        EventChannel(engine.dartExecutor.binaryMessenger, eventChannelName)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, sink: EventChannel.EventSink) { VpnBus.attach(sink) }
                override fun onCancel(args: Any?) { VpnBus.detach() }
            })

        MethodChannel(engine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result -> handleMethodCall(this, call, result) }
    }

    /**
     * VpnService.prepare returns null when consent is already granted, so the answer is true at
     * once; otherwise the system dialog is launched and the answer waits for onActivityResult.
     */
    private fun prepareVpn(result: MethodChannel.Result) {
        val intent = VpnService.prepare(this)
        if (intent == null) result.success(true)
        else { pendingPrepare = result; startActivityForResult(intent, reqVpnPrepare) }
    }

    // Идентификатор устройства (ANDROID_ID), либо "unknown", если он недоступен.
    private fun deviceHwid(): String =
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    // Метаданные клиента: модель устройства, версия ОС и версия приложения.
    private fun clientInfo(): Map<String, String> {
        // version stays empty if the package lookup throws or versionName is null.
        var version = ""
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            version = pi.versionName ?: ""
        } catch (_: Exception) {}
        // trim drops the edge space when one of the two fields is blank.
        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // Gives, for example, "Android 14 (API 34)".
        val os = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        return mapOf("model" to model, "osVersion" to os, "appVersion" to version)
    }

    // Список установленных приложений с разрешением INTERNET (кроме самого
    // приложения), отсортированный по названию без учёта регистра.
    private fun listInternetApps(): List<Map<String, Any?>> {
        val pm = packageManager
        val items = ArrayList<Map<String, Any?>>()
        @Suppress("DEPRECATION")
        val packages = pm.getInstalledApplications(0)
        for (app in packages) {
            val pkg = app.packageName
            if (pkg == packageName) continue
            // Packages without a granted INTERNET permission are skipped.
            if (pm.checkPermission(Manifest.permission.INTERNET, pkg) != PackageManager.PERMISSION_GRANTED) continue
            // If the label cannot be loaded, the package name is used as the label.
            val label = try { pm.getApplicationLabel(app).toString() } catch (_: Exception) { pkg }
            val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            // launchable is true only when the package has a launcher intent.
            val launchable = pm.getLaunchIntentForPackage(pkg) != null
            items.add(mapOf("package" to pkg, "label" to label, "system" to isSystem, "launchable" to launchable))
        }
        // label is always a String here, so the cast holds; lowercasing sorts "apple" before
        // "Zoom".
        items.sortBy { (it["label"] as String).lowercase() }
        return items
    }

    // Иконка приложения в виде PNG, закодированного в base64.
    private fun iconBase64(drawable: Drawable, size: Int = 96): String? {
        return try {
            // The drawable is scaled into a size×size ARGB bitmap, 96×96 by default; any failure
            // while drawing or encoding returns null, and the caller then leaves that package out.
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, size, size)
            drawable.draw(canvas)
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            // The bitmap is freed after compression because the PNG bytes are already in out.
            bmp.recycle()
            // NO_WRAP keeps the base64 text on one line with no newlines.
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    private fun pingHost(host: String, port: Int, timeoutMs: Int): Int {
        // An empty host returns -1 without opening a socket.
        if (host.isEmpty()) return -1
        val socket = Socket()
        // The clock starts before bind and protect, so their time is included in the result.
        val started = System.nanoTime()
        try {
            // Явная привязка к локальному эфемерному порту; ошибки игнорируются.
            try { socket.bind(java.net.InetSocketAddress(0)) } catch (_: Exception) {}
            // Исключить сокет из VPN-туннеля, чтобы ping шёл напрямую.
            EldaLixService.running?.protectSocket(socket)
            socket.connect(java.net.InetSocketAddress(host, port), timeoutMs)
            // Nanoseconds are converted to whole milliseconds, so 42_500_000 ns gives 42.
            return ((System.nanoTime() - started) / 1_000_000).toInt()
        } catch (e: java.net.SocketTimeoutException) {
            // timeout — truly unreachable
            return -1
        } catch (e: java.net.ConnectException) {
            // A refused connection means the host answered, so the elapsed time
            // counts as a latency sample if it is within the timeout. Other connect
            // failures (no network, no route) mean unreachable.
            val ms = ((System.nanoTime() - started) / 1_000_000).toInt()
            // Whether the connection was refused is decided only from the exception message text.
            val refused = e.message.orEmpty().contains("refused", ignoreCase = true)
            // With timeoutMs 3000, a refusal after 40 ms returns 40, and one at 3000 ms or later
            // returns -1.
            return if (refused && ms >= 0 && ms < timeoutMs) ms else -1
        } catch (e: Exception) {
            return -1
        } finally {
            // The socket is closed on every path, whether it succeeded, timed out or failed.
            try { socket.close() } catch (_: Exception) {}
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK means the user granted VPN consent, so the waiting Dart call gets true; any
        // other result gives false.
        if (requestCode == reqVpnPrepare) {
            pendingPrepare?.success(resultCode == RESULT_OK)
            pendingPrepare = null
        }
    }

    companion object {
        @JvmStatic
        private fun handleMethodCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            // Method names that no branch matches fall to notImplemented.
            when (call.method) {
                "start" -> {
                    val cfg = call.argument<String>("config")
                    // A missing or empty config is reported as an error, and the service is not
                    // started.
                    if (cfg.isNullOrEmpty()) { result.error("no_config", "config is empty", null); return }
                    val intent = Intent(activity, EldaLixService::class.java).apply {
                        action = "com.eldalix.eldalix.START"
                        putExtra("config", cfg)
                        // server may be null, and it is passed on unchanged.
                        putExtra(
                            "server",
                            call.argument<String>("server"),
                        )
                    }
                    // From Android O, background service starts are restricted, so the
                    // foreground-service start is used there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(activity, intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(null)
                }

                "stop" -> {
                    val intent = Intent(activity, EldaLixService::class.java).apply {
                        action = "com.eldalix.eldalix.STOP"
                    }
                    // STOP is delivered with a plain startService, and success is sent at once,
                    // without waiting for the service to stop.
                    activity.startService(intent)
                    result.success(null)
                }

                "status" -> result.success(
                    mapOf("state" to EldaLixService.state, "error" to EldaLixService.lastError),
                )

                "prepare" -> activity.prepareVpn(result)

                "listApps" ->
                    // Перечисление приложений с проверкой INTERNET выполняется в
                    // фоновом потоке, чтобы не блокировать UI.
                    Thread {
                        // A failure while listing apps yields an empty list rather than a channel
                        // error.
                        val list = try { activity.listInternetApps() } catch (_: Exception) { emptyList<Map<String, Any?>>() }
                        activity.runOnUiThread { result.success(list) }
                    }.start()

                "appIcons" -> {
                    // Иконки приложений (PNG base64) для переданных пакетов, в фоновом потоке.
                    val pkgs = call.argument<List<String>>("packages") ?: emptyList()
                    // Packages whose icon lookup or encoding fails are left out, so the returned
                    // map can be smaller than the request.
                    Thread {
                        val icons = HashMap<String, String>()
                        val pm = activity.packageManager
                        for (p in pkgs) {
                            try {
                                val iconDrawable = pm.getApplicationIcon(p)
                                activity.iconBase64(iconDrawable)?.let { icons[p] = it }
                            } catch (_: Exception) {}
                        }
                        activity.runOnUiThread { result.success(icons) }
                    }.start()
                }

                "hwid" -> result.success(activity.deviceHwid())

                "clientInfo" -> result.success(activity.clientInfo())

                "ping" -> {
                    val host = call.argument<String>("host") ?: ""
                    // The defaults are port 443 and a 3000 ms timeout when Dart omits them.
                    val port = call.argument<Int>("port") ?: 443
                    val timeout = call.argument<Int>("timeoutMs") ?: 3000
                    Thread {
                        // The reply is the elapsed milliseconds, or -1 when the host is treated as
                        // unreachable.
                        val ms = activity.pingHost(host, port, timeout)
                        activity.runOnUiThread { result.success(ms) }
                    }.start()
                }

                "awgPing" -> {
                    val endpoint = call.argument<String>("endpoint") ?: ""
                    val timeout = call.argument<Int>("timeoutMs") ?: 3000
                    Thread {
                        val ms = try {
                            // Пока AWG-туннель подключён или подключается, libbox
                            // не вызывается и возвращается -1.
                            // Любое исключение (включая Error / Throwable) также
                            // даёт -1, чтобы `result` ниже вызывался всегда.
                            val st = EldaLixService.state
                            // libbox is skipped only when the state is connected or connecting and
                            // the active tunnel is AWG; any other state or tunnel type still
                            // pings.
                            if ((st == "connected" || st == "connecting") && EldaLixService.activeIsAwg) {
                                -1
                            } else {
                                // The timeout is widened to Long for libbox, and the result is
                                // narrowed back to Int.
                                Libbox.awgPing(endpoint, timeout.toLong()).toInt()
                            }
                        } catch (t: Throwable) {
                            -1
                        }
                        activity.runOnUiThread { result.success(ms) }
                    }.start()
                }

                else -> result.notImplemented()
            }
        }
    }
}
