/*
 * Callback that, when invoked, resolves the stored Cordova callback with a bare success.
 */
package org.apache.cordova.plugin

import org.apache.cordova.CallbackContext

internal class OnboardingCompletion(
    private val callbackContext: CallbackContext,
) : (() -> Unit) {
    override fun invoke() {
        callbackContext.success()
    }
}
