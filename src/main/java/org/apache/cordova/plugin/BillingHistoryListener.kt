/*
 * Once billing setup succeeds, this listener asks for the user's subscription purchases. If any
 * purchase holds one of two listed product IDs, it stores didHaveOlderVersion in the analytics
 * preferences, sets Superwall's status to active and dismisses the paywall. Nothing happens when
 * the service disconnects, so this code never reconnects.
 */
package org.apache.cordova.plugin

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams
import com.superwall.sdk.Superwall
import com.superwall.sdk.delegate.SubscriptionStatus
import com.superwall.sdk.paywall.presentation.dismiss
import kotlinx.coroutines.launch

class BillingHistoryListener(
    private val billingClient: BillingClient,
    private val analytics: DZMonetizationAnalytics
) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // If setup fails, the purchase query is skipped and never retried.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            // The callback runs later. A non-OK result or an empty purchase list leaves every
            // setting unchanged.
            billingClient.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Any of these subscriptions marks the user as having had an older version
                    if (purchases.any { purchase ->
                        purchase.products.contains("sweethome3d.weekly299") || 
                        purchase.products.contains("sweethome3d.yearly2999nt")
                    }) {
                        analytics.sharedPreferences.edit().putBoolean("didHaveOlderVersion", true).apply()
                        Superwall.instance.setSubscriptionStatus(SubscriptionStatus.ACTIVE)
                        // Dismissal runs in a coroutine on the analytics scope, since the billing
                        // callback is not a coroutine.
                        analytics.coroutineScope.launch {
                            Superwall.instance.dismiss()
                        }
                    }
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
    }
}
