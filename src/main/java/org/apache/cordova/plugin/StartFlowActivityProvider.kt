/*
 * Gives Superwall the Cordova host activity as its current activity, reading it again on each
 * call.
 */
package org.apache.cordova.plugin

import android.app.Activity

import com.superwall.sdk.misc.ActivityProvider

internal class StartFlowActivityProvider(
    private val analytics: DZMonetizationAnalytics,
) : ActivityProvider {
    override fun getCurrentActivity(): Activity = analytics.cordova.activity
}
