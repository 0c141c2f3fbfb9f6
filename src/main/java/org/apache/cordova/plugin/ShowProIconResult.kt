package org.apache.cordova.plugin

import com.superwall.sdk.Superwall
import com.superwall.sdk.paywall.presentation.get_presentation_result.getPresentationResult
import com.superwall.sdk.paywall.presentation.result.PresentationResult

import org.apache.cordova.CallbackContext

@Suppress("kotlin:S1192")
internal suspend fun showProIconResult(
    trigger: String,
    callbackContext: CallbackContext,
) {
    // getOrNull turns a failed lookup into null.
    val result = Superwall.instance.getPresentationResult(trigger).getOrNull()
    // The result is 1 only for a Paywall result. A null result and every other outcome give 0, so
    // "ad_free" with no matching rule yields 0.
    val response =
        when (result) {
            null -> 0

            is PresentationResult.NoRuleMatch,
            is PresentationResult.Holdout,
            is PresentationResult.EventNotFound,
            is PresentationResult.UserIsSubscribed,
            is PresentationResult.PaywallNotAvailable,
            -> 0

            is PresentationResult.Paywall -> 1
        }
    callbackContext.success(response)
}
