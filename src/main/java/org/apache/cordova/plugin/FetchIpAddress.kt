/*
 * Requests the endpoint with GET and reports the response body to Firebase Analytics as the user's
 * IP address. On HTTP 200 it logs the IP event and sets the IP user property. It also tags the
 * user, and every later event, with system ANDROID. Any other status logs only an error event with
 * no parameters.
 */
package org.apache.cordova.plugin

import android.os.Bundle

import java.net.HttpURLConnection
import java.net.URL

internal fun fetchIpAddress(
    endpoint: String,
    analytics: DZMonetizationAnalytics,
) {
    val connection = URL(endpoint).openConnection() as HttpURLConnection
    connection.apply {
        // Both connect and read timeouts are 2500 ms.
        connectTimeout = 2500
        readTimeout = 2500
        requestMethod = "GET"
    }

    try {
        // Reading responseCode sends the request. An exception here, such as a timeout, propagates
        // to the caller after the finally block disconnects.
        val responseCode = connection.responseCode

        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Read the response body
            val obtainedIp = connection.inputStream.bufferedReader().use { it.readText() }

            // Log the event with the IP address
            val bundle =
                Bundle().apply {
                    putString("cp_ip_address", obtainedIp)
                }
            analytics.firebaseAnalytics.apply {
                logEvent("ce_ip_retrieved", bundle)
                setUserProperty("ce_ip_address", obtainedIp)
                setUserProperty("system", "ANDROID")
                setDefaultEventParameters(
                    Bundle().apply {
                        putString("system", "ANDROID")
                    },
                )
            }
        } else {
            // Handle non-successful responses
            analytics.firebaseAnalytics.logEvent("ce_error_getting_ip", null)
        }
    } finally {
        connection.disconnect()
    }
}
