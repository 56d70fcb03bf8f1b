// Stands in for the Flutter engine, a host that no registry serves (see README): called members only.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

/** Creates its engine, lets the subclass configure it, then runs the Dart entrypoint main. */
open class FlutterActivity : Activity() {
    private var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No FlutterView is created or set as content here, unlike Flutter's FlutterActivity,
        // which shows one.
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        val bundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath()
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint(bundlePath, "main"))
    }

    override fun onDestroy() {
        flutterEngine?.let { engine ->
            cleanUpFlutterEngine(engine)
            engine.destroy()
        }
        flutterEngine = null
        super.onDestroy()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}
