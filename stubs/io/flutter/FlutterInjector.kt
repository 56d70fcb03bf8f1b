// Stands in for the Flutter engine, a host that no registry serves (see README): called members only.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor(private val loader: FlutterLoader) {
    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector(FlutterLoader())

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
