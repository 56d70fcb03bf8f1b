// Stands in for the Flutter engine, a host that no registry serves (see README): called members only.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    /** The platform's side of the engine's channels. */
    val binaryMessenger = BinaryMessenger()
    private val dartSide = BinaryMessenger()

    init {
        binaryMessenger.peer = dartSide
        dartSide.peer = binaryMessenger
    }

    /** Runs the Dart function registered under the entrypoint's name; with none, nothing runs. */
    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        // A second run invokes the entrypoint again, whereas Flutter's executor ignores it with a
        // warning.
        dartEntrypoints[dartEntrypoint.dartEntrypointFunctionName]?.invoke(dartSide)
    }

    internal fun close() {
        binaryMessenger.handlers.clear()
        dartSide.handlers.clear()
    }

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)

    companion object {
        /**
         * The hook through which whoever plays the Dart program (the README's start, the tests)
         * registers its entrypoints by function name; each gets the Dart side of its engine's channels.
         */
        val dartEntrypoints = HashMap<String, (BinaryMessenger) -> Unit>()
    }
}
