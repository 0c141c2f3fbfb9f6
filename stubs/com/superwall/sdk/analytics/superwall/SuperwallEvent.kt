// Stand-in for Superwall's analytics events (see com.superwall.sdk.Superwall): the cases that the
// project matches, with the data that it reads.
package com.superwall.sdk.analytics.superwall

import com.superwall.sdk.models.PaywallInfo
import com.superwall.sdk.models.StoreProduct
import com.superwall.sdk.models.StoreTransaction

/**
 * Unlike Superwall's SDK, whose event info also carries the event's params, this one holds only
 * the event.
 */
class SuperwallEventInfo(val event: SuperwallEvent)

sealed class SuperwallEvent(val rawName: String) {
    class PaywallOpen(val paywallInfo: PaywallInfo) : SuperwallEvent("paywall_open")
    class PaywallClose(val paywallInfo: PaywallInfo) : SuperwallEvent("paywall_close")
    class TransactionStart(val product: StoreProduct) : SuperwallEvent("transaction_start")
    class TransactionFail(val error: Throwable) : SuperwallEvent("transaction_fail")
    class TransactionAbandon(val product: StoreProduct, val paywallInfo: PaywallInfo) : SuperwallEvent("transaction_abandon")
    class TransactionComplete(
        val transaction: StoreTransaction?,
        val product: StoreProduct,
        val paywallInfo: PaywallInfo
    ) : SuperwallEvent("transaction_complete")
    object Restore : SuperwallEvent("restore")
    object AppInstall : SuperwallEvent("app_install")
    object AppClose : SuperwallEvent("app_close")
    object ConfigFail : SuperwallEvent("config_fail")
    class PaywallWebviewLoadFail(val paywallInfo: PaywallInfo) : SuperwallEvent("paywall_webview_load_fail")
    class PaywallProductsLoadFail(val paywallInfo: PaywallInfo) : SuperwallEvent("paywall_products_load_fail")
}
