/*
 * Turns a Superwall configure result into the outcome of the pending setup continuation. Success
 * resumes it directly. Failure stores a SetupFailureCallback in AlertDialogActivity.retrySuperwall
 * and launches that activity on the UI thread, so the continuation resumes only when that callback
 * runs.
 */
package org.apache.cordova.plugin

import android.content.Intent
import com.ralranor.sweethome3d.mobile.AlertDialogActivity
import kotlin.Result
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class SuperwallResultHandler(
    private val superwallResult: Result<Unit>,
    private val analytics: DZMonetizationAnalytics,
    private val continuation: CancellableContinuation<Result<Unit>>
) {
    fun run() {
        if (superwallResult.isFailure) {
            // The alert dialog's retry action completes the pending setup with a failure
            AlertDialogActivity.retrySuperwall = SetupFailureCallback(continuation)
            // An exception thrown here propagates into the coroutine launched by
            // SuperwallResultCallback.
            val activity = analytics.cordova.activity ?: throw IllegalStateException("Activity is null")
            val intent = Intent(activity, AlertDialogActivity::class.java)
            activity.runOnUiThread(ShowAlertDialogRunnable(activity, intent))
        } else {
            continuation.resume(Result.success(Unit))
        }
    }
}
