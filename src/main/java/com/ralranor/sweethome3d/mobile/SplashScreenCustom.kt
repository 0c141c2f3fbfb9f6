/*
 * Splash screen that shows a loader until a local "FINISHED_START_FLOW" broadcast arrives, then
 * swaps in a continue button and, on request, a debug panel with the subscription status, the
 * stored onboarding flags and the Superwall seed. The receiver sets flowFinished and calls
 * finishedStartFlow on the UI thread. flowFinished and showSplashLabels are saved with the
 * instance state, so a recreated activity rebuilds the finished screen without a second broadcast.
 * Tapping continue either opens the Onboarding activity or hands off to Superwall: it registers
 * the onboarding trigger, or presents the "after_splash" paywall if there is one, or else calls
 * onSplashCompleted.
 */
package com.ralranor.sweethome3d.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.superwall.sdk.Superwall
import com.superwall.sdk.delegate.SubscriptionStatus
import com.superwall.sdk.identity.setUserAttributes
import com.superwall.sdk.paywall.presentation.PaywallPresentationHandler
import com.superwall.sdk.paywall.presentation.register
import com.superwall.sdk.paywall.presentation.get_presentation_result.getPresentationResult
import com.superwall.sdk.paywall.presentation.result.PresentationResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.apache.cordova.plugin.DZMonetizationAnalytics

class SplashScreenCustom : AppCompatActivity() {

    companion object {
        /**
         * Defaults to a no-op lambda. It is a var in the companion, so other code can replace it
         * and every instance shares it. The continue path calls it after the Superwall work has
         * been started.
         */
        var completion = {}
    }

    /**
     * Becomes true once the start-flow broadcast has been handled. It is persisted in
     * onSaveInstanceState and read back in onCreate.
     */
    private var flowFinished = false
    private var showSplashLabels = false

    /**
     * The extra falls back to false when it is absent or the intent is null. Posting through
     * runOnUiThread is needed because finishedStartFlow changes views and sets click listeners.
     */
    private val splashReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            showSplashLabels = intent?.getBooleanExtra("showSplashLabel", false) ?: false
            runOnUiThread {
                flowFinished = true
                finishedStartFlow(showSplashLabels)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the registration in onCreate. LocalBroadcastManager keeps a reference to
        // registered receivers, so without this call a destroyed activity would still get the
        // broadcast.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register local broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
            splashReceiver,
            IntentFilter("FINISHED_START_FLOW")
        )

        enableEdgeToEdge()
        setContentView(R.layout.activity_splash_screen_custom)

        val continueButton = findViewById<Button>(R.id.btn_continue)
        val resetButton = findViewById<Button>(R.id.btn_reset)
        val labelText = findViewById<TextView>(R.id.label_text)
        val progressLoader = findViewById<ProgressBar>(R.id.progress_loader)

        // Initial state: only the progress loader is visible. finishedStartFlow later hides the
        // loader and shows the button and, optionally, the labels.
        continueButton.text = getString(R.string.continue_button)
        continueButton.visibility = View.GONE
        progressLoader.visibility = View.VISIBLE
        resetButton.visibility = View.GONE
        labelText.visibility = View.GONE

        // Restore state if needed
        savedInstanceState?.let {
            // The broadcast is not replayed after recreation, so a flow that had already finished
            // is redrawn here directly.
            flowFinished = it.getBoolean("flowFinished", false)
            showSplashLabels = it.getBoolean("showSplashLabels", false)
            
            if (flowFinished) {
                finishedStartFlow(showSplashLabels)
            }
        }

        // Both system bars take the splash background colour so the screen looks continuous with
        // edge-to-edge drawing.
        window.navigationBarColor = resources.getColor(R.color.cdv_splashscreen_background, theme)
        window.statusBarColor = resources.getColor(R.color.cdv_splashscreen_background, theme)

        // With edge-to-edge the layout draws behind the system bars. Padding the root view by the
        // bar insets keeps the content out from under them. The insets are returned unconsumed so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            insets
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("flowFinished", flowFinished)
        outState.putBoolean("showSplashLabels", showSplashLabels)
    }

    /**
     * Reads the stored flags and the Superwall state, fills the debug label, wires the three click
     * listeners and swaps the loader for the continue button. The local vars are captured by the
     * listeners, so a reset tap changes what a later continue tap sees. For example, after a reset
     * hasCompletedOnboarding is false, and continue can then route to Onboarding.
     */
    fun finishedStartFlow(showSplashLabels: Boolean) {
        val preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        var superwallSubscriptionStatus = Superwall.instance.subscriptionStatus.value
        val seed = Superwall.instance.userAttributes["seed"]
        var hasCompletedOnboarding = preferences.getBoolean("hasCompletedOnboarding", false)
        var didTapNoThanks = preferences.getBoolean("didTapNoThanks", false)
        var didTapLeaveReview = preferences.getBoolean("didTapLeaveReview", false)
        val status = superwallSubscriptionStatus.toString()

        val continueButton = findViewById<Button>(R.id.btn_continue)
        val resetButton = findViewById<Button>(R.id.btn_reset)
        val labelText = findViewById<TextView>(R.id.label_text)
        val progressLoader = findViewById<ProgressBar>(R.id.progress_loader)

        labelText.text =
            """
                superwallSubscriptionStatus: $status
                hasCompletedOnboarding: $hasCompletedOnboarding
                didTapNoThanks: $didTapNoThanks
                didTapLeaveReview: $didTapLeaveReview
                Superwall seed: $seed
            """.trimIndent()

        // Flips the status between ACTIVE and INACTIVE. Any status other than ACTIVE becomes
        // ACTIVE.
        labelText.setOnClickListener {
            // Toggle subscription status
            val newStatus = if (Superwall.instance.subscriptionStatus.value == SubscriptionStatus.ACTIVE) {
                SubscriptionStatus.INACTIVE
            } else {
                SubscriptionStatus.ACTIVE
            }
            Superwall.instance.setSubscriptionStatus(newStatus)
            superwallSubscriptionStatus = Superwall.instance.subscriptionStatus.value
            labelText.text = """ 
                superwallSubscriptionStatus: $superwallSubscriptionStatus
                hasCompletedOnboarding: $hasCompletedOnboarding
                didTapNoThanks: $didTapNoThanks
                didTapLeaveReview: $didTapLeaveReview
                Superwall seed: $seed
            """.trimIndent()
        }

        resetButton.setOnClickListener {
            // The seed is drawn uniformly from 0 to 99 inclusive, for example 42.
            val newSeed = (0..99).random()
            hasCompletedOnboarding = false
            didTapNoThanks = false
            didTapLeaveReview = false
            // apply() writes asynchronously. The in-memory locals are already cleared, so the
            // continue listener uses the reset values straight away.
            preferences.edit().apply {
                putBoolean("hasCompletedOnboarding", hasCompletedOnboarding)
                putBoolean("didTapNoThanks", didTapNoThanks)
                putBoolean("didTapLeaveReview", didTapLeaveReview)
                apply()
            }
            Superwall.instance.setUserAttributes(mapOf("seed" to newSeed))

            // The status shown is the one captured when finishedStartFlow ran, not the current
            // Superwall value.
            labelText.text =
                """
                superwallSubscriptionStatus: $status
                hasCompletedOnboarding: $hasCompletedOnboarding
                didTapNoThanks: $didTapNoThanks
                didTapLeaveReview: $didTapLeaveReview
                Superwall seed: $newSeed
            """.trimIndent()
        }

        // The debug panel is shown only when the broadcast or the restored state asked for it.
        // Otherwise the reset button and label stay hidden.
        if (showSplashLabels) {
            resetButton.visibility = View.VISIBLE
            labelText.visibility = View.VISIBLE
        }

        continueButton.visibility = View.VISIBLE
        progressLoader.visibility = View.GONE

        continueButton.setOnClickListener {
            continueButton.visibility = View.GONE
            // The native Onboarding activity is used only when onboarding is unfinished and
            // Superwall onboarding is off. finish() keeps the splash out of the back stack.
            if (!hasCompletedOnboarding && !DZMonetizationAnalytics.usingSuperwallOnboarding) {
                val intent = Intent(this, Onboarding::class.java)
                startActivity(intent)
                finish()
            } else {
                println("Continue tapped...")
                try {
                    DZMonetizationAnalytics.completion()
                    // The same handler serves both registration paths. Dismiss and skip mark
                    // onboarding complete, while an error only logs and leaves the flag unset.
                    val paywallHandler = PaywallPresentationHandler().apply {
                        onDismiss {
                            // commit() writes synchronously, so the flag is on disk before the
                            // delayed finish is scheduled 2000 ms later.
                            preferences.edit().putBoolean("hasCompletedOnboarding", true).commit()
                            Handler(Looper.getMainLooper()).postDelayed({ finish() }, 2000)
                        }
                        onSkip {
                            preferences.edit().putBoolean("hasCompletedOnboarding", true).commit()
                            Handler(Looper.getMainLooper()).postDelayed({ finish() }, 2000)
                        }
                        onError { error ->
                            Handler(Looper.getMainLooper()).postDelayed({
                                println("The paywall errored. Error: $error")
                            }, 2000)
                        }
                    }
                    // Superwall onboarding runs only until hasCompletedOnboarding is stored. After
                    // that the "after_splash" check below is used instead.
                    if (DZMonetizationAnalytics.usingSuperwallOnboarding && !hasCompletedOnboarding) {
                        Superwall.instance.register(
                            event = DZMonetizationAnalytics.onboardingSuperwallTrigger,
                            params = mapOf("eventName" to "onboardingSuperwallEventTrigger"),
                            handler = paywallHandler
                        )
                    } else {
                        // The lookup is a suspend call, so it runs in a coroutine on the main
                        // dispatcher. That coroutine's body runs after this click handler returns
                        // and is not covered by the surrounding try.
                        CoroutineScope(Dispatchers.Main).launch {
                            // A failed lookup yields null, and no paywall is shown
                            val presentationResult =
                                Superwall.instance.getPresentationResult(event = "after_splash").getOrNull()
                            // A result that is not a paywall, or a failed lookup, ends the splash
                            // through onSplashCompleted.
                            when (presentationResult) {
                                is PresentationResult.Paywall -> {
                                    // Registering the same event that was just checked is what
                                    // presents the paywall, with paywallHandler receiving dismiss,
                                    // skip or error.
                                    Superwall.instance.register(
                                        event = "after_splash",
                                        handler = paywallHandler
                                    )
                                }
                                else -> {
                                    DZMonetizationAnalytics.onSplashCompleted()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Only exceptions thrown synchronously, by completion, handler setup or
                    // register, reach this catch.
                    println("Error while hiding splashscreen")
                    e.printStackTrace()
                }
                // Runs whether or not the try block threw, and before any paywall result has
                // arrived.
                completion()
                superwallSubscriptionStatus = Superwall.instance.subscriptionStatus.value
                finish()
            }
        }
    }
}
