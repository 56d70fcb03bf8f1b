package com.teldeto.archivly.archivly

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Bridges MethodChannel.Result to a coroutine: resumes with true on success,
 * false on error or when the method is not implemented.
 */
class SweepResultCallback(
    private val continuation: CancellableContinuation<Boolean>,
) : MethodChannel.Result {

    /**
     * The returned value is ignored. Any success reply counts as a completed sweep.
     */
    override fun success(result: Any?) {
        continuation.resume(true)
    }

    override fun error(
        errorCode: String,
        errorMessage: String?,
        errorDetails: Any?,
    ) {
        // A second resume of the same continuation throws, so Dart must reply exactly once.
        continuation.resume(false)
    }

    override fun notImplemented() {
        continuation.resume(false)
    }
}
