/*
 * Turns a Flutter method-channel reply into a Boolean for a suspended coroutine: a success resumes
 * it with true, and an error or unimplemented method resumes it with false.
 */
package com.teldeto.archivly.archivly

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ScheduledExportResultHandler(
    private val continuation: CancellableContinuation<Boolean>,
) : MethodChannel.Result {
    override fun success(result: Any?) { continuation.resume(true) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        continuation.resume(false)
    }
    override fun notImplemented() { continuation.resume(false) }
}
