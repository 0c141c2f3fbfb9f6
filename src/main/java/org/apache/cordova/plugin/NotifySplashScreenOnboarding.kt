package org.apache.cordova.plugin

import android.app.Activity

/**
 * Callable with the onboarding activity wherever an activity callback is expected.
 */
internal class NotifySplashScreenOnboarding(
    private val analytics: DZMonetizationAnalytics,
) : ((Activity) -> Unit) {
    override fun invoke(onboardingActivity: Activity) {
        // A new ReviewCallbackContext is created on every call.
        analytics.incrementReview("onboarding", ReviewCallbackContext(), onboardingActivity)
    }
}
