package org.apache.cordova.plugin

import android.app.Activity
import org.apache.cordova.CallbackContext

/**
 * Checks the Firestore config and the review count, and requests a review for the given trigger
 * @param trigger The trigger position as a string ("onboarding", "home_appeared", "save_tapped")
 */
suspend fun incrementReviewCheckAsync(
    analytics: DZMonetizationAnalytics,
    trigger: String,
    callbackContext: CallbackContext,
    activity: Activity
) {
    // Check Firestore config for review trigger settings
    val firestoreResult = analytics.fetchFirestoreAppConfig()
    // Each flag defaults to false, so a missing config disables every trigger.
    val showReviewOnSave = firestoreResult?.getBoolean("showReviewOnSave") ?: false
    val showReviewOnOpen = firestoreResult?.getBoolean("showReviewOnOpen") ?: false
    val showReviewInOnboarding = firestoreResult?.getBoolean("showReviewInOnboarding") ?: false

    // Check if this trigger is enabled in Firestore config
    val shouldTrigger = when (trigger) {
        "onboarding" -> showReviewInOnboarding
        "save_tapped" -> showReviewOnSave
        "home_appeared" -> showReviewOnOpen
        else -> false
    }

    // Disabled or unknown triggers return before counting, so review_count only counts enabled
    // triggers.
    if (!shouldTrigger) {
        println("Review not triggered due to Firestore config: trigger=$trigger")
        return
    }

    // Increment review_count when triggered by params
    val leaveReviewMultiple = analytics.sharedPreferences.getInt("leave_review_multiple", 1)
    // The count is saved before the modulo check, so every enabled trigger advances it.
    var reviewCount = analytics.sharedPreferences.getInt("review_count", 0)
    reviewCount += 1
    analytics.sharedPreferences.edit().putInt("review_count", reviewCount).apply()

    // Request review based on review count modulo leaveReviewMultiple
    if (reviewCount % leaveReviewMultiple == 0) {
        // With leave_review_multiple 3, counts 3, 6 and 9 request a review. The default of 1 asks
        // every time.
        println("Requesting review for trigger: $trigger")
        analytics.requestReview(callbackContext, activity)
    } else {
        println("Review count incremented but not requesting review yet: $reviewCount")
    }
}
