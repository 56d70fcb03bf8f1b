// Stands in for the Flutter engine, a host that no registry serves (see README): called members only.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /** Calls [method] on the other side; with no handler set there, the answer is notImplemented. */
    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        val reply = callback ?: object : Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        val handler = messenger.peer.handlers[name] ?: return reply.notImplemented()
        // Runs the handler at once on the caller's thread; in Flutter the call crosses the engine
        // and answers later.
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }
}
