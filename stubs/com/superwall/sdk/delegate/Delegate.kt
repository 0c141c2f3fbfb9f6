// Stand-in for Superwall's delegate types (see com.superwall.sdk.Superwall).
package com.superwall.sdk.delegate

import com.superwall.sdk.analytics.superwall.SuperwallEventInfo

enum class SubscriptionStatus { ACTIVE, INACTIVE, UNKNOWN }

interface SuperwallDelegate {
    fun handleSuperwallEvent(eventInfo: SuperwallEventInfo) {
    }
}
