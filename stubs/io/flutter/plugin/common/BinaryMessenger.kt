// Stand-in for the Flutter engine's messenger: routes calls in-process, unencoded, between the Dart
// side (send, listen, cancel) and the handlers that the channels register.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        methodHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    fun listen(channel: String, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, events)
    }

    fun cancel(channel: String) {
        streamHandlers[channel]?.onCancel(null)
    }
}
