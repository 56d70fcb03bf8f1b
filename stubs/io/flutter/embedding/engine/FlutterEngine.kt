// Stands in for the Flutter engine, a host that no registry serves (see README): called members only.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Ignores context; Flutter's engine loads its native runtime from it.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    /** Stops the Dart program: both sides of the engine's channels lose their handlers. */
    fun destroy() = dartExecutor.close()
}
