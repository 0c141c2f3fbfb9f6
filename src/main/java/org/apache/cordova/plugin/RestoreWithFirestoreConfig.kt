/*
 * Reads the Firestore app config. If its shouldLetAllUsersRestore flag is true, it records
 * isUserForceRestored in preferences and sets the Superwall status to ACTIVE. Otherwise it checks
 * billing history. Success is reported in both cases.
 */
package org.apache.cordova.plugin

import com.superwall.sdk.Superwall
import com.superwall.sdk.delegate.SubscriptionStatus

import org.apache.cordova.CallbackContext

internal suspend fun restoreWithFirestoreConfig(
    analytics: DZMonetizationAnalytics,
    callbackContext: CallbackContext,
) {
    val configSnapshot = analytics.fetchFirestoreAppConfig()
    // A missing snapshot or a null flag counts as false.
    val shouldRestore = configSnapshot?.getBoolean("shouldLetAllUsersRestore") ?: false

    if (shouldRestore) {
        val prefs = analytics.sharedPreferences
        prefs.edit().putBoolean("isUserForceRestored", true).apply()
        Superwall.instance.setSubscriptionStatus(SubscriptionStatus.ACTIVE)
    } else {
        analytics.checkBillingHistory()
    }

    callbackContext.success("Restore complete")
}
