/*
 * POSTs the JSON object as a UTF-8 body to the URL and prints the status code. The caller learns
 * of failure only through thrown exceptions.
 */
package org.apache.cordova.plugin

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal fun postToSlackRequest(
    url: URL,
    json: JSONObject,
) {
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/json")
    conn.doOutput = true
    try {
        conn.outputStream.use { os ->
            os.write(json.toString().toByteArray(Charsets.UTF_8))
            os.flush()
        }
        // Reading the response code completes the exchange after the body is written.
        val responseCode = conn.responseCode
        println("## Slack response code: $responseCode")
    } finally {
        conn.disconnect()
    }
}
