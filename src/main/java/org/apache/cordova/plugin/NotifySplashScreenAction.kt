/*
 * When invoked, it starts a coroutine that builds a status line from preference flags and
 * Superwall's subscription status. It copies the snapshot's sendSlackLogs flag into the static
 * DZMonetizationAnalytics.sendSlackLogsStatic and posts the line only when that flag is set. Last,
 * it counts a home_appeared review trigger.
 */
package org.apache.cordova.plugin

import com.google.firebase.firestore.DocumentSnapshot
import com.superwall.sdk.Superwall
import kotlinx.coroutines.launch
import org.apache.cordova.CallbackContext

/**
 * documentSnapshot may be null. Then sendSlackLogs is false and nothing is posted.
 */
class NotifySplashScreenAction(
    private val analytics: DZMonetizationAnalytics,
    private val documentSnapshot: DocumentSnapshot?,
    private val callbackContext: CallbackContext
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and all the work, including the review increment, runs later in
        // this coroutine.
        analytics.coroutineScope.launch {
            val isAppFree = analytics.sharedPreferences.getBoolean("isAppFree", false)
            val didHaveOlderVersion = analytics.sharedPreferences.getBoolean("didHaveOlderVersion", false)
            
            // Missing keys read as false, so a fresh install gives "isAppFree: false,
            // didHaveOlderVersion: false, isUserFree: false".
            val text = "isAppFree: $isAppFree, didHaveOlderVersion: $didHaveOlderVersion, isUserFree: ${analytics.sharedPreferences.getBoolean("userIsFree", false)}, superwallSubscriptionStatus: ${Superwall.instance.subscriptionStatus.value}"
            
            // Get sendSlackLogs from document snapshot
            val sendSlackLogs = documentSnapshot?.getBoolean("sendSlackLogs") ?: false
            
            // Store it as a static property
            DZMonetizationAnalytics.sendSlackLogsStatic = sendSlackLogs
            
            if (sendSlackLogs) {
                println("postToSlack called")
                // A missing user_id yields "User id not found".
                val userID = analytics.sharedPreferences.getString("user_id", null) ?: "User id not found"
                analytics.postToSlack(text, "SweetHome3D Mobile", "7.5.7", userID, "1.5.4")
            }
            
            // Count this as a home_appeared review trigger
            analytics.incrementReview("home_appeared", callbackContext)
        }
    }
}
