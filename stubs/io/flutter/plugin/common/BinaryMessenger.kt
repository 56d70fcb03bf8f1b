// Stands in for the Flutter engine, a host that no registry serves (see README): called members only.
package io.flutter.plugin.common

/**
 * One side of an engine's channels, the platform's or the Dart program's: a call made on a channel
 * name here reaches the handler that the other side, [peer], set on that name.
 */
class BinaryMessenger {
    /**
     * Flutter's BinaryMessenger is an interface carrying encoded bytes.
     */
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal lateinit var peer: BinaryMessenger
}
