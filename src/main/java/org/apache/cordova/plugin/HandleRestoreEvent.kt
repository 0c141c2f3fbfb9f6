package org.apache.cordova.plugin

import com.superwall.sdk.Superwall
import com.superwall.sdk.delegate.SubscriptionStatus
import com.superwall.sdk.paywall.presentation.dismiss

// Either force-restores every user, as set in the Firestore config, or checks the billing history
suspend fun handleRestoreEventAsync(analytics: DZMonetizationAnalytics) {
    // Get the value of shouldLetAllUsersRestore from Firestore
    val firestoreResult = analytics.fetchFirestoreAppConfig()
    // A null config or a missing field counts as false, so billing history is checked instead.
    val shouldLetAllUsersRestore = firestoreResult?.getBoolean("shouldLetAllUsersRestore") ?: false
    
    // Call Superwall if shouldLetAllUsersRestore is true
    if (shouldLetAllUsersRestore) {
        // Marks the user as restored without checking any purchase.
        analytics.sharedPreferences.edit().putBoolean("isUserForceRestored", true).apply()
        Superwall.instance.setSubscriptionStatus(SubscriptionStatus.ACTIVE)
        Superwall.instance.dismiss()
    } else {
        analytics.checkBillingHistory()
    }
}
