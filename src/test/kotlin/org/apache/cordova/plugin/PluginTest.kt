/*
 * Exercises the plugin's actions and the code behind them through the App host. Each test starts
 * with AppConfig overrides, usually runs the start flow, then calls actions the way the web page
 * does and checks the answers, the shared preferences, the Superwall status and the Firebase
 * Analytics events parsed from the log. Some tests call functions or the Superwall delegate
 * directly, and two start a local HttpServer on a free port to receive the outgoing requests.
 * Several steps read state that an earlier step wrote, such as review_count or userIsFree, so the
 * order of calls within a test matters.
 */
package org.apache.cordova.plugin

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.firestore.FirebaseFirestore
import com.superwall.sdk.analytics.superwall.SuperwallEvent
import com.superwall.sdk.analytics.superwall.SuperwallEventInfo
import com.superwall.sdk.Superwall
import com.superwall.sdk.delegate.SubscriptionStatus
import com.superwall.sdk.models.PaywallInfo
import com.superwall.sdk.models.StoreProduct
import com.superwall.sdk.models.StoreTransaction
import com.sun.net.httpserver.HttpServer
import example.App
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The plugin's actions and the parts behind them, called as the web page calls them. */
class PluginTest : AppTest() {
    @Test
    fun startFlowEndsInTheBroadcast() {
        start("showSplashLabel" to true)
        flow()
        // The broadcast carries the config's showSplashLabel as a boolean extra.
        assertTrue(finished!!.getBooleanExtra("showSplashLabel", false))
        event("ce_is_pro", "is_pro=0")
        // With no purchase and no free rule, ce_is_pro reports 0 and the status stays UNKNOWN.
        assertEquals(SubscriptionStatus.UNKNOWN, status)
    }

    @Test
    fun sessionsAreCountedAndTheUserIdIsMadeOnce() {
        start()
        flow()
        val userId = prefs.getString("user_id", null)
        // A second flow counts a second session, so count=2, while ce_first_open stays at one and
        // user_id keeps its first value.
        flow()
        event("ce_session_start", "count=2")
        assertEquals(1, events("ce_first_open"))
        assertEquals(userId, prefs.getString("user_id", null))
    }

    @Test
    fun noThanksIsClearedAfterReviewResetDays() {
        start("reviewResetDays" to 7)
        val day = 24 * 60 * 60
        val now = (System.currentTimeMillis() / 1000).toInt()
        prefs.edit().putBoolean("didTapNoThanks", true).putInt("noReviewTapDate", now - day).commit()
        flow()
        assertTrue(prefs.getBoolean("didTapNoThanks", false))
        prefs.edit().putInt("noReviewTapDate", now - 8 * day).commit()
        flow()
        // The default of true makes this fail unless the flag was removed or set to false.
        assertFalse(prefs.getBoolean("didTapNoThanks", true))
    }

    @Test
    fun aFreeAppMakesEveryUserPro() {
        start("isAppFree" to true)
        flow()
        assertEquals(SubscriptionStatus.ACTIVE, status)
        assertTrue(prefs.getBoolean("isAppFree", false))
    }

    @Test
    fun theFreeShareIsRolledOncePerInstall() {
        start("percentageFree" to 100)
        flow()
        assertTrue(prefs.getBoolean("userIsFree", false))
        assertEquals(SubscriptionStatus.ACTIVE, status)
        // set replaces the document with only percentageFree 0, yet userIsFree stays true because
        // the roll is not repeated.
        app.writeAppConfig(JSONObject().put("percentageFree", 0))
        flow()
        assertTrue(prefs.getBoolean("userIsFree", false))
    }

    @Test
    fun anInstallBeforeTheCutoffIsPro() {
        start("dateProUsers" to "2024-12-02")
        // The install time is moved after start but before the flow runs.
        shadowOf(app.application.packageManager)
            .getInternalMutablePackageInfo(app.application.packageName).firstInstallTime = 1_700_000_000_000 // Nov 2023
        flow()
        assertEquals(SubscriptionStatus.ACTIVE, status)
        assertTrue(prefs.getBoolean("didHaveOlderVersion", false))
    }

    @Test
    fun aCutoffDateInAnotherFormatDoesNotStopTheStart() {
        // A date the parser does not accept leaves didHaveOlderVersion unset, yet the flow still
        // ends.
        start("dateProUsers" to "12/02/2024")
        flow()
        assertFalse(prefs.contains("didHaveOlderVersion"))
    }

    @Test
    fun incrementReviewAsksEveryLeaveReviewMultipleTimes() {
        // With a multiple of 2, the dialog comes on every second counted trigger; showReviewOnOpen
        // off means home_appeared is not counted.
        start("leaveReviewMultiple" to 2, "showReviewOnSave" to true, "showReviewOnOpen" to false)
        flow()
        val callback = App.Callback("review", app.webView)
        // Called directly with runBlocking; the two triggers give review_count 1 because
        // home_appeared is skipped.
        runBlocking { incrementReviewCheckAsync(app.plugin, "home_appeared", callback, app.main.get()) }
        runBlocking { incrementReviewCheckAsync(app.plugin, "save_tapped", callback, app.main.get()) }
        assertEquals(1, prefs.getInt("review_count", 0))
        // A count of 1 is not a multiple of 2, so nothing opens.
        assertTrue(app.settle().isEmpty())
        app.call("incrementReview", """["save_tapped"]""")
        app.await("the review dialog") { app.dialog != null }
        // The second save brings the count to 2, which opens the dialog.
        assertEquals(2, prefs.getInt("review_count", 0))
        assertTrue(App.texts(app.dialog!!.window!!.decorView).contains("Enjoying Sweet Home 3D?"))
        // button2 is the dialog's negative button.
        app.click("button2") // No Thanks
        assertTrue(prefs.getBoolean("didTapNoThanks", false))
        event("no_thanks_tapped")
        assertReviewIsSkipped(2)
    }

    private fun assertReviewIsSkipped(count: Int) {
        // After either choice in the dialog, another save trigger must leave review_count
        // unchanged.
        app.call("incrementReview", """["save_tapped"]""")
        app.settle()
        assertEquals(count, prefs.getInt("review_count", 0))
    }

    @Test
    fun leaveAReviewRunsThePlayReviewFlowAndStopsAsking() {
        // A multiple of 1 asks on the very first save.
        start("leaveReviewMultiple" to 1, "showReviewOnSave" to true)
        flow()
        val callback = app.call("incrementReview", """["save_tapped"]""")
        app.await("the review dialog") { app.dialog != null }
        app.click("button1") // Leave a Review
        // The callback gets an error, yet the tap still logs its event and stops later requests.
        assertTrue(answer(callback).startsWith("Error Review request failed")) // no Play Store here
        event("leave_review_tapped")
        assertReviewIsSkipped(1)
    }

    @Test
    fun sendEventLogsTheEventWithTheSuffixAndFlatParams() {
        start()
        flow()
        // An empty name logs nothing; the last assert checks that no bare "_ad" event exists.
        app.call("sendEvent", """["", {"screen": "home"}]""")
        // The name gets the _ad suffix and cp_is_pro is added, while only the flat values screen
        // and count become params.
        val callback = app.call("sendEvent", """["open", {"screen": "home", "count": 2, "nested": {"a": 1}, "list": [1]}]""")
        assertEquals("OK Event sent: open", answer(callback))
        event("open_ad", "cp_is_pro=0")
        val logged = app.events().single { it.startsWith("open_ad ") }
        assertTrue(logged, logged.contains("screen=home") && logged.contains("count=2"))
        assertFalse(logged, logged.contains("nested") || logged.contains("list"))
        assertEquals(0, events("_ad"))
    }

    @Test
    fun presentPaywallAnswersWhenThePaywallCloses() {
        start(paywalls = listOf("save_tapped"))
        flow()
        // The answer comes only after the paywall closes.
        assertEquals("OK Paywall with save_tapped closed", answer(app.call("presentPaywall", """["save_tapped", "save"]""")))
        event("save_ad")
        event("ce_paywall_dismissed", "cp_trigger=save_tapped")
    }

    @Test
    fun aSubscriberSeesNoPaywallAndNoProIcon() {
        start(paywalls = listOf("save_tapped"))
        flow()
        // The answer is 1 only for a placement that has a campaign and a user who is not
        // subscribed.
        assertEquals("OK 1", answer(app.call("showProIcon", """["save_tapped"]""")))
        assertEquals("OK 0", answer(app.call("showProIcon", """["home"]""")))
        Superwall.instance.setSubscriptionStatus(SubscriptionStatus.ACTIVE)
        assertEquals("OK 0", answer(app.call("showProIcon", """["save_tapped"]""")))
        // For an active subscriber, presentPaywall answers at once with the placement name and no
        // paywall appears.
        assertEquals("OK save_tapped", answer(app.call("presentPaywall", """["save_tapped", "save"]""")))
        event("save_ad", "cp_is_pro=1")
        assertEquals(0, events("ce_paywall_appear"))
    }

    @Test
    fun subscriptionPagesOpen() {
        start()
        assertEquals("OK Opened manage subscription link", answer(app.call("manageSubscription")))
        assertEquals("OK Opened subscription info link", answer(app.call("subscriptionInfo")))
        app.await("both pages") { app.pages.size == 2 }
        // Query strings are cut off before comparing, and the set ignores the order in which the
        // two pages opened.
        val pages = app.pages.map { it.dataString!!.substringBefore("?") }.toSet()
        assertEquals(setOf("https://play.google.com/store/account/subscriptions", "https://support.google.com/googleplay/answer/7018481"), pages)
    }

    @Test
    fun restoreChecksTheBillingHistoryUnlessTheConfigForcesIt() {
        start("shouldLetAllUsersRestore" to false)
        flow()
        // A monthly purchase made after the flow: restore reports is_pro=1 but leaves the
        // Superwall status UNKNOWN.
        BillingClient.purchases += Purchase(listOf("sweethome3d.monthly"))
        assertEquals("OK Restore complete", answer(app.call("restore")))
        event("ce_is_pro", "is_pro=1")
        assertEquals(SubscriptionStatus.UNKNOWN, status)
        // Once the config forces restore, the same call sets ACTIVE and stores the force flag
        // instead of checking billing.
        app.writeAppConfig(JSONObject().put("shouldLetAllUsersRestore", true))
        assertEquals("OK Restore complete", answer(app.call("restore")))
        assertEquals(SubscriptionStatus.ACTIVE, status)
        assertTrue(prefs.getBoolean("isUserForceRestored", false))
    }

    @Test
    fun aLegacySubscriptionIsRestored() {
        start()
        // A purchase of the older product that is present before the flow makes the user pro and
        // sets didHaveOlderVersion.
        BillingClient.purchases += Purchase(listOf("sweethome3d.yearly2999nt"))
        flow()
        assertEquals(SubscriptionStatus.ACTIVE, status)
        assertTrue(prefs.getBoolean("didHaveOlderVersion", false))
    }

    @Test
    fun superwallEventsAreLogged() {
        start()
        flow()
        val paywall = PaywallInfo("pw_1", "Yearly", "save_tapped")
        val product = StoreProduct("yearly", BigDecimal("29.99"), "EUR")
        // Each key is a Superwall event, and its value is the analytics name that the delegate
        // logs for it.
        val logged = mapOf(
            SuperwallEvent.PaywallOpen(paywall) to "ce_paywall_appear",
            SuperwallEvent.PaywallClose(paywall) to "ce_paywall_dismissed",
            SuperwallEvent.TransactionStart(product) to "ce_purchase_initialized",
            SuperwallEvent.TransactionFail(Exception("declined")) to "ce_purchase_error",
            SuperwallEvent.TransactionAbandon(product, paywall) to "ce_transaction_abandon",
            SuperwallEvent.TransactionComplete(StoreTransaction("t1", "token"), product, paywall) to "ce_did_purchase",
            SuperwallEvent.AppInstall to "ce_sw_app_install",
            SuperwallEvent.AppClose to "ce_sw_app_close",
            SuperwallEvent.ConfigFail to "ce_sw_config_fail",
            SuperwallEvent.PaywallWebviewLoadFail(paywall) to "ce_sw_paywall_webview_load_fail",
            SuperwallEvent.PaywallProductsLoadFail(paywall) to "ce_sw_paywall_products_load_fail"
        )
        // Passed straight to the plugin's delegate, without going through Superwall itself.
        logged.keys.forEach { Superwall.instance.delegate!!.handleSuperwallEvent(SuperwallEventInfo(it)) }
        logged.values.forEach { event(it) }
        // Purchase events also carry the product's price and the failure's message as params.
        event("ce_did_purchase", "cp_price=29.99")
        event("ce_purchase_error", "cp_error=declined")
    }

    @Test
    fun theRestoreEventForcesRestoreWhenTheConfigSaysSo() {
        start("shouldLetAllUsersRestore" to true)
        flow()
        // The restore event runs the forced restore in the background, so the status is awaited
        // rather than read at once.
        Superwall.instance.delegate!!.handleSuperwallEvent(SuperwallEventInfo(SuperwallEvent.Restore))
        event("ce_restore_tapped")
        app.await("the restore") { status == SubscriptionStatus.ACTIVE }
        assertTrue(prefs.getBoolean("isUserForceRestored", false))
    }

    @Test
    fun closingAnOnboardingPaywallCompletesTheSplash() {
        start()
        flow()
        val splash = app.call("onSplashCompleted")
        val delegate = Superwall.instance.delegate!!
        // Closing a paywall of another placement logs the dismissal but leaves the splash callback
        // waiting.
        delegate.handleSuperwallEvent(SuperwallEventInfo(SuperwallEvent.PaywallClose(PaywallInfo("p", "p", "save_tapped"))))
        event("ce_paywall_dismissed")
        assertTrue(splash.answers.isEmpty())
        // Only a paywall of the onboarding trigger completes the splash.
        val onboarding = PaywallInfo("p", "p", DZMonetizationAnalytics.onboardingSuperwallTrigger)
        delegate.handleSuperwallEvent(SuperwallEventInfo(SuperwallEvent.PaywallClose(onboarding)))
        assertEquals("OK OK", answer(splash))
    }

    @Test
    fun slackGetsTheStatusAfterStartAndEachEvent() {
        // Collects the body of each request that the local server receives.
        val posts = LinkedBlockingQueue<String>()
        // Port 0 takes a free port, and the hook URL is then built from the bound port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            posts += exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            start("sendSlackLogs" to true, "slackUrlString" to "http://127.0.0.1:${server.address.port}/hook",
                "percentageFree" to 100, "showReviewOnOpen" to true, "leaveReviewMultiple" to 5)
            flow()
            // Runs the companion's completion after the flow; the first post is then expected to
            // hold the status.
            DZMonetizationAnalytics.completion()
            // poll waits up to 20 s and returns null on timeout, which the next assert catches.
            val status = posts.poll(20, TimeUnit.SECONDS)
            assertNotNull(status)
            assertTrue(status, status.contains("isUserFree: true") && status.contains("superwallSubscriptionStatus: ACTIVE"))
            // With showReviewOnOpen on and a multiple of 5, home_appeared counts once; the await
            // lets that work finish before the event is sent.
            app.await("the home_appeared review trigger") { prefs.getInt("review_count", 0) == 1 }
            app.call("sendEvent", """["open", {"screen": "home"}]""")
            val event = posts.poll(20, TimeUnit.SECONDS)
            // The event post holds the suffixed name, a dash and the params.
            assertTrue(event, event.contains("open_ad - ") && event.contains("screen"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun theIpLookupLogsTheAddressOrTheError() {
        // The handler reads this on each request, so changing it switches the status of the next
        // answer.
        var code = 200
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = "203.0.113.7".toByteArray()
            exchange.sendResponseHeaders(code, body.size.toLong())
            // use closes the response body, which ends the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            start()
            flow()
            fetchIpAddress("http://127.0.0.1:${server.address.port}/", app.plugin)
            event("ce_ip_retrieved", "cp_ip_address=203.0.113.7")
            // A 503 answer makes the lookup log the error event instead of the address.
            code = 503
            fetchIpAddress("http://127.0.0.1:${server.address.port}/", app.plugin)
            event("ce_error_getting_ip")
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun theAppConfigIsDuplicatedUnderANewVersion() {
        start("leaveReviewMultiple" to 3)
        // runBlocking waits until the copy under version "8" has been written.
        runBlocking { app.plugin.duplicateFirestoreAppConfig("8") }
        val documents = FirebaseFirestore.getInstance().documents.getValue("AppConfig")
        // The copy's id is "v_", the version, "_android_" and six letters or digits; single fails
        // unless exactly one id matches.
        val copy = documents.keys.single { it.matches(Regex("v_8_android_[A-Za-z0-9]{6}")) }
        assertEquals(documents.getValue(App.DOCUMENT), documents.getValue(copy))
    }
}
