// Stand-in for Superwall's user identity calls (see com.superwall.sdk.Superwall).
package com.superwall.sdk.identity

import com.superwall.sdk.Superwall

fun Superwall.identify(userId: String) {
    this.userId = userId
}

fun Superwall.setUserAttributes(attributes: Map<String, Any>) {
    userAttributes = userAttributes + attributes
}
