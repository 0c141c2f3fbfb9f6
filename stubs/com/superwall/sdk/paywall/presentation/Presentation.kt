// Stand-in for Superwall's paywall presentation (see com.superwall.sdk.Superwall): a placement with a
// campaign shows its paywall, which the user closes without buying; the paywall gates nothing, so the
// feature runs after it as it does where no paywall shows.
package com.superwall.sdk.paywall.presentation

import com.superwall.sdk.Superwall
import com.superwall.sdk.models.PaywallInfo
import com.superwall.sdk.paywall.presentation.result.PresentationResult

class PaywallPresentationHandler {
    internal var dismissHandler: ((PaywallInfo) -> Unit)? = null
    internal var skipHandler: (() -> Unit)? = null

    fun onDismiss(handler: (PaywallInfo) -> Unit) {
        dismissHandler = handler
    }

    fun onSkip(handler: () -> Unit) {
        skipHandler = handler
    }

    /** No paywall fails to load here, so this handler is never called. */
    fun onError(handler: (Throwable) -> Unit) {
    }
}

fun Superwall.register(
    event: String,
    params: Map<String, Any>? = null,
    handler: PaywallPresentationHandler? = null,
    feature: (() -> Unit)? = null
) {
    if (presentationResult(event) is PresentationResult.Paywall) {
        val paywall = openPaywall(event)
        closePaywall()
        handler?.dismissHandler?.invoke(paywall)
    } else {
        handler?.skipHandler?.invoke()
    }
    feature?.invoke()
}

suspend fun Superwall.dismiss() = closePaywall()
