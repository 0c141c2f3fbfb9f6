/*
 * Shared setup for the plugin and screen tests. start builds a fresh App from the sample config
 * plus overrides and registers a receiver that stores each FINISHED_START_FLOW local broadcast in
 * finished. flow, event and answer all wait through app.await, so each one runs the looper and
 * background work until its condition holds or 20 s pass.
 */
package org.apache.cordova.plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.superwall.sdk.Superwall
import example.App
import java.io.File
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as the example does, with the sample config changed where a test says. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: App
    /**
     * The last FINISHED_START_FLOW intent; tests set it back to null before waiting for the next
     * one.
     */
    var finished: Intent? = null
    val prefs get() = app.application.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)!!
    val status get() = Superwall.instance.subscriptionStatus.value

    fun start(vararg fields: Pair<String, Any>, paywalls: List<String> = emptyList()): App {
        val config = JSONObject(File("example/config.json").readText())
        // Overrides change only the named fields of appConfig; all other fields keep the sample's
        // values.
        fields.forEach { (name, value) -> config.getJSONObject("appConfig").put(name, value) }
        // Campaigns are always replaced, so with no paywalls no placement has one; each
        // placement's ids come from its name, as "exp_after_splash" for after_splash.
        config.put("campaigns", JSONObject(paywalls.associateWith {
            mapOf("experimentId" to "exp_$it", "variantId" to "variant_$it", "paywallId" to "paywall_$it")
        }))
        // Clears the purchases that an earlier test added.
        BillingClient.purchases.clear()
        app = App(config)
        LocalBroadcastManager.getInstance(app.application).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finished = intent
            }
        }, IntentFilter("FINISHED_START_FLOW"))
        return app
    }

    /** The web page's startFlow, until the FINISHED_START_FLOW broadcast. */
    fun flow(): App.Callback {
        finished = null
        return app.call("startFlow").also { app.await("the start flow") { finished != null } }
    }

    /** Waits for an analytics event with this name whose params hold this text. */
    fun event(name: String, params: String = "") =
        app.await("$name with $params") { app.events().any { it.startsWith("$name ") && it.contains(params) } }

    fun events(name: String) = app.events().count { it.startsWith("$name ") }

    /**
     * Returns only the first answer; any later answers are left in the list.
     */
    fun answer(callback: App.Callback): String {
        app.await("an answer to ${callback.callbackId}") { callback.answers.isNotEmpty() }
        return callback.answers.first()
    }
}
