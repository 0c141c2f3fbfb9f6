// Stand-in for Superwall's SDK, a paywall and subscription service that no registry here serves:
// only the members the project calls. The paywall campaigns are the dashboard's data, which the
// example and the tests fill; a paywall that shows is closed by the user without buying.
package com.superwall.sdk

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.superwall.sdk.analytics.superwall.SuperwallEvent
import com.superwall.sdk.analytics.superwall.SuperwallEventInfo
import com.superwall.sdk.delegate.SubscriptionStatus
import com.superwall.sdk.delegate.SuperwallDelegate
import com.superwall.sdk.misc.ActivityProvider
import com.superwall.sdk.models.ConfirmedAssignment
import com.superwall.sdk.models.PaywallInfo
import com.superwall.sdk.paywall.presentation.result.PresentationResult
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Superwall private constructor(private val application: Application) {
    companion object {
        lateinit var instance: Superwall
            private set

        /** The dashboard's campaigns: the placement that shows a paywall, to its assignment. */
        val campaigns = mutableMapOf<String, ConfirmedAssignment>()

        /**
         * Makes the instance once per app process. The config is fetched over the network on the
         * first configure and kept on the device, so configure fails only while a device that
         * never fetched it is offline.
         */
        fun configure(
            applicationContext: Application,
            apiKey: String,
            activityProvider: ActivityProvider? = null,
            completion: ((Result<Unit>) -> Unit)? = null
        ) {
            if (!::instance.isInitialized || instance.application !== applicationContext) instance = Superwall(applicationContext)
            val cache = applicationContext.getSharedPreferences("SuperwallStandIn", Context.MODE_PRIVATE)
            val connectivity = applicationContext.getSystemService(ConnectivityManager::class.java)
            if (connectivity?.activeNetwork != null) cache.edit().putBoolean("configFetched", true).apply()
            completion?.invoke(
                if (cache.getBoolean("configFetched", false)) Result.success(Unit)
                else Result.failure(IOException("The Superwall config can't be fetched offline"))
            )
        }
    }

    var delegate: SuperwallDelegate? = null
    private val status = MutableStateFlow(SubscriptionStatus.UNKNOWN)
    val subscriptionStatus: StateFlow<SubscriptionStatus> = status
    var userAttributes: Map<String, Any> = mapOf("seed" to (0..99).random())
        internal set
    internal var userId = ""
    private var presentedPaywall: PaywallInfo? = null

    fun setSubscriptionStatus(subscriptionStatus: SubscriptionStatus) {
        status.value = subscriptionStatus
    }

    suspend fun confirmAllAssignments(): Result<List<ConfirmedAssignment>> = Result.success(campaigns.values.toList())

    internal fun presentationResult(event: String) = when {
        status.value == SubscriptionStatus.ACTIVE -> PresentationResult.UserIsSubscribed
        event in campaigns -> PresentationResult.Paywall
        else -> PresentationResult.EventNotFound
    }

    internal fun openPaywall(event: String): PaywallInfo {
        val paywallId = campaigns.getValue(event).variant.paywallId.orEmpty()
        val paywall = PaywallInfo(paywallId, paywallId, event)
        presentedPaywall = paywall
        delegate?.handleSuperwallEvent(SuperwallEventInfo(SuperwallEvent.PaywallOpen(paywall)))
        return paywall
    }

    internal fun closePaywall() {
        val paywall = presentedPaywall ?: return
        presentedPaywall = null
        delegate?.handleSuperwallEvent(SuperwallEventInfo(SuperwallEvent.PaywallClose(paywall)))
    }
}
