/*
 * Receives Superwall's configure result and launches a coroutine in the analytics scope that hands
 * the result to SuperwallResultHandler, rather than handling it on the caller's thread.
 */
package org.apache.cordova.plugin

import kotlin.Result
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch

internal class SuperwallResultCallback(
    private val analytics: DZMonetizationAnalytics,
    private val continuation: CancellableContinuation<Result<Unit>>
) : (Result<Unit>) -> Unit {
    override fun invoke(superwallResult: Result<Unit>) {
        analytics.coroutineScope.launch {
            SuperwallResultHandler(superwallResult, analytics, continuation).run()
        }
    }
}
