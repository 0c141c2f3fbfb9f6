// Stand-in for Superwall's presentation results (see com.superwall.sdk.Superwall).
package com.superwall.sdk.paywall.presentation.result

sealed class PresentationResult {
    object NoRuleMatch : PresentationResult()
    object Holdout : PresentationResult()
    object EventNotFound : PresentationResult()
    object UserIsSubscribed : PresentationResult()
    object PaywallNotAvailable : PresentationResult()
    /**
     * Superwall's Paywall result carries its experiment; this one carries nothing.
     */
    object Paywall : PresentationResult()
}
