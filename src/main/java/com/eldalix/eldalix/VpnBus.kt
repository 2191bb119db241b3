package com.eldalix.eldalix

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

// Передаёт изменения состояния туннеля последнему подписчику канала событий.
object VpnBus {
    @Volatile private var sink: EventChannel.EventSink? = null

    fun attach(sink: EventChannel.EventSink) { this.sink = sink }

    fun detach() { sink = null }

    // Event sinks are called on the main thread; the sink is read there, so a detach in between wins.
    fun publish(state: String, error: String?) {
        Handler(Looper.getMainLooper()).post { sink?.success(mapOf("state" to state, "error" to error)) }
    }
}
