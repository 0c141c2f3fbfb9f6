/*
 * Turns every bundle entry into a string and posts "<eventName>_ad - <json>" to Slack, with fixed
 * app and version labels and the stored user id.
 */
package org.apache.cordova.plugin

import android.os.Bundle

import org.json.JSONObject

@Suppress("kotlin:S1192")
internal suspend fun sendEventToSlack(
    analytics: DZMonetizationAnalytics,
    bundle: Bundle,
    eventName: String,
) {
    val paramsMap =
        bundle.keySet().associateWith { key ->
            bundle.get(key).toString()
        }
    val paramsJson = JSONObject(paramsMap).toString()
    val message = "${eventName}_ad - $paramsJson"
    val userId =
        analytics.sharedPreferences.getString("user_id", null) ?: "User id not found"

    analytics.postToSlack(
        message = message,
        appName = "SweetHome3D Mobile",
        appVersion = "7.6.2",
        userID = userId,
        superwallVersion = "1.5.4",
    )
}
