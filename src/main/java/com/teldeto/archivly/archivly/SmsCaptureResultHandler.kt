/*
 * Carries the Dart reply to onBackgroundSms back into the suspended capture worker: success
 * resumes it with true, and an error or notImplemented resumes it with false.
 */
package com.teldeto.archivly.archivly

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class SmsCaptureResultHandler(
    private val continuation: CancellableContinuation<Boolean>,
) : MethodChannel.Result {
    override fun success(result: Any?) { continuation.resume(true) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        continuation.resume(false)
    }
    override fun notImplemented() { continuation.resume(false) }
}
