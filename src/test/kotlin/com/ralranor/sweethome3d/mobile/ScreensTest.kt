/*
 * Drives the app's own screens end to end. Each test seeds the AppConfig through start, asks the
 * plugin to present the splash, runs the start flow and then taps views by id name. Screens such
 * as the splash, onboarding and network error appear only as intents the app starts, which App
 * turns into activities on a later looper step, so every check first waits with app.await until
 * app.top() or app.dialog holds the expected screen. Visibility is read from the decor view of the
 * activity that is current at the time of the check.
 */
package com.ralranor.sweethome3d.mobile

import android.app.Application
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.superwall.sdk.Superwall
import com.superwall.sdk.delegate.SubscriptionStatus
import example.App
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.apache.cordova.plugin.AppTest
import org.apache.cordova.plugin.SuperwallConfigureTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The app's screens, opened through the intents that the app starts. */
class ScreensTest : AppTest() {
    /**
     * presentSplash answers at once with status OK and message OK, but the activity opens only on
     * a later step, so the await is what makes the cast to SplashScreenCustom hold.
     */
    private fun splash(): SplashScreenCustom {
        assertEquals("OK OK", answer(app.call("presentSplash")))
        app.await("the splash") { app.top() is SplashScreenCustom }
        return app.top() as SplashScreenCustom
    }

    /**
     * Reads only this view's own visibility flag, not its parents', so a visible child of a hidden
     * group still counts as shown.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The shadow takes "active", the opposite of off, so offline(true) marks the default network
     * inactive.
     */
    private fun offline(off: Boolean) =
        shadowOf(app.application.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(!off)

    @Test
    fun theSplashWaitsForTheFlowAndKeepsItsStateOnRecreation() {
        // With the label off, the splash shows only the loader until the flow ends, and then only
        // Continue.
        start("showSplashLabel" to false)
        val root = splash().window.decorView
        assertTrue(root.shown(R.id.progress_loader) && !root.shown(R.id.btn_continue))
        flow()
        app.await("Continue") { root.shown(R.id.btn_continue) }
        assertFalse(root.shown(R.id.progress_loader) || root.shown(R.id.label_text) || root.shown(R.id.btn_reset))
        // recreate puts a new activity in the same controller, so the check reads the new window
        // rather than root, which belongs to the destroyed instance.
        app.screens.last().recreate()
        assertTrue(app.screens.last().get().window.decorView.shown(R.id.btn_continue))
    }

    @Test
    fun theSplashLabelTogglesTheStatusAndResetClearsTheFlags() {
        // With showSplashLabel on, the finished flow shows the label and the reset button instead
        // of Continue.
        start("showSplashLabel" to true)
        val root = splash().window.decorView
        flow()
        app.await("the label") { root.shown(R.id.label_text) && root.shown(R.id.btn_reset) }
        // Each tap on the label flips the Superwall status: first ACTIVE, then back to INACTIVE.
        app.click("label_text")
        assertEquals(SubscriptionStatus.ACTIVE, status)
        app.click("label_text")
        assertEquals(SubscriptionStatus.INACTIVE, status)
        // commit writes synchronously, so both flags are stored before the reset tap reads them.
        prefs.edit().putBoolean("hasCompletedOnboarding", true).putBoolean("didTapNoThanks", true).commit()
        app.click("btn_reset")
        // The defaults of true make this fail if either key is still stored as true or left
        // absent-as-true, so it proves both were cleared to false or removed.
        assertFalse(prefs.getBoolean("hasCompletedOnboarding", true) || prefs.getBoolean("didTapNoThanks", true))
        val label = root.findViewById<TextView>(R.id.label_text).text
        assertTrue(label.toString(), label.endsWith("Superwall seed: ${Superwall.instance.userAttributes["seed"]}"))
    }

    @Test
    fun continueWithNoPaywallCompletesTheSplash() {
        start()
        // With onboarding already completed and no campaign, Continue has nothing further to show
        // and completes the splash directly.
        prefs.edit().putBoolean("hasCompletedOnboarding", true).commit()
        val splash = splash()
        val started = flow()
        // onSplashCompleted is called before the tap so that its callback is already pending when
        // Continue ends the splash.
        val completed = app.call("onSplashCompleted")
        app.click("btn_continue")
        assertEquals("OK OK", answer(completed))
        assertEquals("OK OK", answer(started))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun continueShowsTheAfterSplashPaywallAndItsCloseCompletesTheSplash() {
        // A campaign for the after_splash placement makes Continue present a paywall instead of
        // ending at once.
        start(paywalls = listOf("after_splash"))
        prefs.edit().putBoolean("hasCompletedOnboarding", true).commit()
        splash()
        flow()
        val completed = app.call("onSplashCompleted")
        // click idles the main looper, so a paywall close that blocked the UI thread would make
        // this tap take 2000 ms or more.
        val tapped = System.currentTimeMillis()
        app.click("btn_continue")
        assertTrue("the paywall's close held the UI thread", System.currentTimeMillis() - tapped < 2000)
        event("ce_paywall_appear", "cp_trigger=after_splash")
        assertEquals("OK OK", answer(completed))
        event("ce_paywall_dismissed", "cp_trigger=after_splash")
    }

    @Test
    fun onboardingRunsFourStepsThenCompletes() {
        // Onboarding is not yet completed here, the review runs inside onboarding every 5 counts,
        // and after_onboarding has a campaign.
        start("showReviewInOnboarding" to true, "leaveReviewMultiple" to 5, paywalls = listOf("after_onboarding"))
        splash()
        val started = flow()
        val completed = app.call("onSplashCompleted")
        app.click("btn_continue")
        app.await("onboarding") { app.top() is Onboarding }
        val onboarding = app.top()
        val texts = mutableListOf(App.texts(onboarding.window.decorView))
        // The current page's dot is wider, so dot1 wider than dot2 shows that page one is current;
        // after three taps dot4 must be the wide one.
        assertTrue(onboarding.findViewById<View>(R.id.dot1).layoutParams.width > onboarding.findViewById<View>(R.id.dot2).layoutParams.width)
        repeat(3) {
            app.click("nextButton")
            texts += App.texts(onboarding.window.decorView)
        }
        // texts holds four snapshots, the opening page and one after each tap; the first visible
        // text of each is the page title.
        assertEquals(listOf("Welcome", "Furnish", "Visit", "Share"), texts.map { it.first() })
        assertTrue(onboarding.findViewById<View>(R.id.dot4).layoutParams.width > onboarding.findViewById<View>(R.id.dot1).layoutParams.width)
        // Somewhere within these pages the onboarding trigger raises review_count from 0 to 1; the
        // await lets its background work finish.
        app.await("the onboarding review trigger") { prefs.getInt("review_count", 0) == 1 }
        app.click("nextButton")
        // The fourth Next ends the onboarding, sets the flag and then presents the
        // after_onboarding paywall.
        assertTrue(prefs.getBoolean("hasCompletedOnboarding", false))
        event("ce_paywall_appear", "cp_trigger=after_onboarding")
        assertEquals("OK OK", answer(completed))
        assertEquals("OK OK", answer(started))
        app.await("onboarding to close") { onboarding.isFinishing }
    }

    @Test
    fun offlineTheNetworkErrorScreenRetriesTheFlowUntilTheUserMayGoOn() {
        start()
        flow()
        offline(true)
        // Cleared so that the last await waits for a new FINISHED_START_FLOW broadcast rather than
        // the one from the first flow.
        finished = null
        app.call("startFlow")
        app.await("the network error") { app.top() is AlertDialogActivity }
        assertTrue(App.texts(app.dialog!!.window!!.decorView).contains("Network error"))
        // button1 is the dialog's positive button; App.click finds it under the android id
        // package.
        app.click("button1") // Retry
        // Each retry while still offline starts another AlertDialogActivity, so two of them in
        // screens prove that the retry ran.
        app.await("a second network error") { app.screens.count { it.get() is AlertDialogActivity } == 2 }
        // The network is still off, and an ACTIVE status is what lets the next retry finish the
        // flow.
        Superwall.instance.setSubscriptionStatus(SubscriptionStatus.ACTIVE)
        app.click("button1")
        app.await("the start flow") { finished != null }
    }

    @Test
    fun aFailedSuperwallConfigureShowsTheNetworkErrorUntilItSucceeds() {
        start()
        // Unlike the test above, no flow has run yet, so it is configure itself that fails while
        // offline.
        offline(true)
        app.call("startFlow")
        app.await("the network error") { app.top() is AlertDialogActivity }
        app.click("button1")
        app.await("a second network error") { app.screens.count { it.get() is AlertDialogActivity } == 2 }
        // Back online before the second retry, so that retry can finish the flow.
        offline(false)
        app.click("button1")
        app.await("the start flow") { finished != null }
    }

    @Test
    fun aSuperwallConfigureThatThrowsShowsTheNetworkErrorAndRetries() {
        start()
        // Receives the Result that the task passes when it resumes the continuation.
        val retried = CompletableDeferred<Result<Unit>>()
        // Started on the plugin's own coroutine scope, as the plugin would start the task.
        app.plugin.coroutineScope.launch {
            retried.complete(suspendCancellableCoroutine {
                // An application with no base context makes configure throw.
                SuperwallConfigureTask(Application(), App.Callback("configure", app.webView), app.plugin, it).run()
            })
        }
        // The throw leads to the same network error screen; the last await ends only once the task
        // has resumed the continuation after the retry tap.
        app.await("the network error") { app.top() is AlertDialogActivity }
        app.click("button1")
        app.await("the retry") { retried.isCompleted }
    }
}
