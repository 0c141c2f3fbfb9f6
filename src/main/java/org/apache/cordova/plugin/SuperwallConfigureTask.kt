package org.apache.cordova.plugin

import android.app.Application
import com.superwall.sdk.Superwall
import kotlin.Result
import kotlinx.coroutines.CancellableContinuation
import org.apache.cordova.CallbackContext

private const val API_KEY = "YOUR_SUPERWALL_API_KEY"

internal class SuperwallConfigureTask(
    private val appContext: Application,
    private val callbackContext: CallbackContext,
    private val analytics: DZMonetizationAnalytics,
    private val continuation: CancellableContinuation<Result<Unit>>
) {
    /**
     * The continuation is resumed only through the completion callback. If configure throws, the
     * Cordova callback gets the error and the completion callback gets the failure.
     */
    fun run() {
        try {
            Superwall.configure(
                applicationContext = appContext,
                apiKey = API_KEY,
                activityProvider = StartFlowActivityProvider(analytics),
                completion = SuperwallResultCallback(analytics, continuation)
            )
        } catch (e: Exception) {
            callbackContext.error("Error during start flow: " + e.message)
            SuperwallResultCallback(analytics, continuation)(Result.failure(e))
        }
    }
}
