// Stands in for the Flutter engine, a host that no registry serves (see README): called members only.
package io.flutter.embedding.engine.loader

import android.content.Context
import android.os.Looper

/** Finds the app's Dart bundle; as in Flutter, it is started and awaited on the main thread. */
class FlutterLoader {
    private var started = false

    fun startInitialization(applicationContext: Context) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "startInitialization must be called on the main thread" }
        started = true
    }

    /**
     * Loads nothing, unlike Flutter's, which blocks until its native library and assets are ready.
     */
    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "ensureInitializationComplete must be called on the main thread" }
        check(started) { "ensureInitializationComplete must be called after startInitialization" }
    }

    fun findAppBundlePath(): String = "flutter_assets"
}
