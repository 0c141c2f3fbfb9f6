/*
 * Function value that, when invoked, resumes a suspended setup continuation with a "Superwall
 * setup failed" failure.
 */
package org.apache.cordova.plugin

import kotlin.Result
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class SetupFailureCallback(
    private val continuation: CancellableContinuation<Result<Unit>>
) : () -> Unit {
    override fun invoke() {
        continuation.resume(Result.failure(Exception("Superwall setup failed")))
    }
}
