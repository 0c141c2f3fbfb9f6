// Stand-in for the data that Superwall's events and assignments carry (see com.superwall.sdk.Superwall).
package com.superwall.sdk.models

import java.math.BigDecimal

class PaywallInfo(val identifier: String, val name: String, val presentedByEventWithName: String?)

class StoreProduct(val productIdentifier: String, val price: BigDecimal, val currencyCode: String?)

class StoreTransaction(val originalTransactionIdentifier: String?, val purchaseToken: String?)

class ConfirmedAssignment(val experimentId: String, val variant: Variant)

class Variant(val id: String, val paywallId: String?)
