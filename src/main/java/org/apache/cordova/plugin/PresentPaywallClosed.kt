/*
 * When invoked, reports success to Cordova with a message naming the paywall's trigger.
 */
package org.apache.cordova.plugin

import org.apache.cordova.CallbackContext

internal class PresentPaywallClosed(
    private val callbackContext: CallbackContext,
    private val trigger: String,
) : (() -> Unit) {
    override fun invoke() {
        callbackContext.success("Paywall with $trigger closed")
    }
}
