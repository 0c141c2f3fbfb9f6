/*
 * Gates monetization startup on connectivity and Superwall subscription status. Offline
 * non-subscribers get AlertDialogActivity launched on the UI thread, with a NoInternetCallback
 * stored in retrySuperwall, and the continuation stays suspended until that callback is invoked.
 * Otherwise the analytics setup steps run in order and the continuation resumes with success.
 */
package org.apache.cordova.plugin

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.ralranor.sweethome3d.mobile.AlertDialogActivity
import com.superwall.sdk.Superwall
import com.superwall.sdk.delegate.SubscriptionStatus
import kotlin.Result
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class NetworkCheckTask(
    private val appContext: Application,
    private val analytics: DZMonetizationAnalytics,
    private val continuation: CancellableContinuation<Result<Unit>>
) {
    suspend fun run() {
        val connectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // This is null both when no default network exists and when the cast above yields null, so
        // a missing ConnectivityManager counts as offline.
        val network = connectivityManager?.activeNetwork
        val subscriptionStatus = Superwall.instance.subscriptionStatus.value

        // Without a network only active subscribers may continue
        if (network == null && subscriptionStatus != SubscriptionStatus.ACTIVE) {
            AlertDialogActivity.retrySuperwall = NoInternetCallback(continuation)
            val activity = analytics.cordova.activity ?: throw IllegalStateException("Activity is null")
            val intent = Intent(activity, AlertDialogActivity::class.java)
            activity.runOnUiThread(ShowAlertDialogRunnable(activity, intent))
        } else {
            analytics.performAsyncSetup()
            analytics.checkBillingHistory()
            // Offline active subscribers also reach this branch, so setup runs without a network.
            analytics.sendProEvent(subscriptionStatus == SubscriptionStatus.ACTIVE)
            continuation.resume(Result.success(Unit))
        }
    }
}
