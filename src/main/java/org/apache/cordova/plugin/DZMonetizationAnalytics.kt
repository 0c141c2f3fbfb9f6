/*
 * Connects a Cordova web layer to Superwall paywalls, Firebase Analytics, Firestore remote config,
 * Google Play billing and the Play in-app review. JavaScript calls arrive through execute, which
 * hands each action name to a method that replies through its CallbackContext, often after moving
 * onto Cordova's thread pool and then the plugin's IO coroutine scope. startFlow has to run first.
 * It assigns sharedPreferences and firebaseAnalytics, waits for Superwall configuration and a
 * network check, then installs the splash, onboarding and review callbacks and broadcasts
 * FINISHED_START_FLOW. The class is also the Superwall delegate, turning Superwall events into
 * Firebase events. Session count, user id, review taps and free or restored status live in one
 * SharedPreferences file.
 */
package org.apache.cordova.plugin

import android.app.Activity
import android.app.ActivityOptions
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams
import com.ralranor.sweethome3d.mobile.Onboarding
import com.ralranor.sweethome3d.mobile.SplashScreenCustom
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.superwall.sdk.Superwall
import com.superwall.sdk.analytics.superwall.SuperwallEvent
import com.superwall.sdk.analytics.superwall.SuperwallEventInfo
import com.superwall.sdk.delegate.SubscriptionStatus
import com.superwall.sdk.delegate.SuperwallDelegate
import com.superwall.sdk.identity.identify
import com.superwall.sdk.paywall.presentation.register
import com.superwall.sdk.paywall.presentation.get_presentation_result.getPresentationResult
import com.superwall.sdk.paywall.presentation.result.PresentationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

/**
 * handleSuperwallEvent is wired to this instance only once startFlow sets it as the Superwall
 * delegate, after configuration succeeds.
 */
class DZMonetizationAnalytics : CordovaPlugin(), SuperwallDelegate {

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling its siblings, so an exception
     * in a restore or review job does not stop the startFlow retry loops. No code in this class
     * cancels the scope.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Assigned only in startFlow. Any logEvent below that runs before that assignment throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var firebaseAnalytics: FirebaseAnalytics
    private var didInit = false

    /**
     * Backed by the private AppPreferences file and assigned in startFlow next to
     * firebaseAnalytics, so the same precondition applies to every read and write.
     */
    internal lateinit var sharedPreferences: SharedPreferences

    companion object {
        // Static properties
        var sendSlackLogsStatic = false
        /**
         * Set in startFlow from Superwall's presentation result for the onboarding trigger. It is
         * true only when that result is a Paywall, and it keeps its previous value when the lookup
         * fails.
         */
        var usingSuperwallOnboarding = false
        /**
         * Also matched in handleSuperwallEvent, so closing this trigger's paywall runs
         * onSplashCompleted.
         */
        val onboardingSuperwallTrigger = "superwall_onBoarding"

        /**
         * These default to no-op objects and are replaced at runtime. completion and
         * incrementReview are set by notifySplashScreen, and onSplashCompleted by the
         * "onSplashCompleted" action. Being in the companion, they are shared by every plugin
         * instance.
         */
        var completion: () -> Unit = CompletionCallback
        var incrementReview: (activity: Activity) -> Unit = IncrementReviewCallback
        var onSplashCompleted: () -> Unit = SplashCompletedCallback

    }

    /**
     * Returns false only for an unknown action, which Cordova reports as an invalid action. Every
     * known action returns true at once, and most of them answer the callback later from another
     * thread.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        when (action) {
            "startFlow" -> startFlow(callbackContext)
            "onSplashCompleted" -> {
                // Sends no reply now. It replaces the shared callback, so only the most recent
                // caller is answered when the onboarding or after_splash paywall closes.
                onSplashCompleted = ExecuteSuccessAction(callbackContext)
            }
            "presentSplash" -> presentSplash(callbackContext)
            "incrementReview" -> {
                // A missing argument becomes an empty trigger instead of an error. This
                // two-argument call resolves to the method, not to the companion's one-argument
                // function value.
                val trigger = args.optString(0, "")
                incrementReview(trigger, callbackContext)
            }
            "showProIcon" -> {
                val trigger = args.optString(0, "")
                showProIcon(trigger, callbackContext)
            }
            "sendEvent" -> {
                // Get the first string argument (event) with a default value if missing
                val event = args.optString(0, "")

                // Get the second object argument (params) as a map
                val paramsObject = args.optJSONObject(1) ?: JSONObject()
                // jsonToMap drops nested objects, arrays and JSON nulls, so only scalar params
                // reach the Bundle.
                val params = jsonToMap(paramsObject)
                sendEvent(event, params)
                // This success reply is sent even when sendEvent skips an empty event name.
                callbackContext.success("Event sent: $event")
            }
            "presentPaywall" -> {
                val trigger = args.optString(0, "")
                // An empty event name means no analytics event is logged before the paywall.
                val eventName = args.optString(1, "")
                presentPaywall(trigger, eventName, callbackContext)
            }
            "manageSubscription" -> manageSubscription(callbackContext)
            "subscriptionInfo" -> subscriptionInfo(callbackContext)
            "restore" -> restore(callbackContext)
            else -> return false
        }
        return true
    }

    /**
     * Returns immediately and does all its work on coroutineScope. The callback gets an error here
     * only when no Application context is available. Otherwise it goes to SuperwallConfigureTask
     * and to the completion objects set in notifySplashScreen.
     */
    private fun startFlow(callbackContext: CallbackContext) {
        // First we init Superwall
        println("Android start flow...")
        coroutineScope.launch {
            // Ensure the activity context is available
            val application = cordova.activity?.applicationContext as? Application
            // With no activity or application context the flow stops here, so sharedPreferences
            // and firebaseAnalytics stay unassigned and later calls that read them will throw.
            if (application == null) {
                callbackContext.error("Superwall initialization skipped: Activity or Application is null")
                return@launch
            }

            // performAsyncSetup, sendEvent and the review methods all read these two fields, so
            // they depend on this point having been reached.
            sharedPreferences = application.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            firebaseAnalytics = FirebaseAnalytics.getInstance(application)

            // Retry the initialization until it succeeds
            do {
                // Each attempt suspends until SuperwallConfigureTask resumes the continuation with a
                // Result, and a failure starts a fresh attempt with no delay or limit. If
                // it never resumes, this coroutine stays suspended and the steps below
                // never run.
                val result = suspendCancellableCoroutine<Result<Unit>> { continuation ->
                    coroutineScope.launch {
                        // Each attempt runs in its own child coroutine, so the outer coroutine
                        // only waits on the continuation that the task resumes.
                        SuperwallConfigureTask(application, callbackContext, this@DZMonetizationAnalytics, continuation).run()
                    }
                }
            } while (!result.isSuccess)
            // handleSuperwallEvent starts receiving events for this plugin only from this point.
            Superwall.instance.delegate = this@DZMonetizationAnalytics

            // getOrNull turns a failed lookup into null, which skips the let block. Any successful
            // result other than PresentationResult.Paywall sets the flag to false.
            Superwall.instance.getPresentationResult(onboardingSuperwallTrigger).getOrNull()?.let {
                usingSuperwallOnboarding = it is PresentationResult.Paywall
            }

            // Retry the setup until it succeeds
            do {
                // Same retry pattern as above. notifySplashScreen runs only after NetworkCheckTask
                // reports success.
                val result = suspendCancellableCoroutine<Result<Unit>> { continuation ->
                    coroutineScope.launch {
                        NetworkCheckTask(application, this@DZMonetizationAnalytics, continuation).run()
                    }
                }
            } while (!result.isSuccess)
            // Reached only after both retry loops end with a success result.
            notifySplashScreen(callbackContext)
        } // End coroutine call
    }

    /**
     * Builds one Bundle with cp_is_pro plus the caller's params and logs it under the event name
     * with _ad appended. For example, event "export" with {"rooms": 3} is logged as export_ad with
     * cp_is_pro and rooms=3.
     */
    private fun sendEvent(eventName: String, params: Map<String, Any>) {
        // check if user is pro
        val isPro = Superwall.instance.subscriptionStatus.value == SubscriptionStatus.ACTIVE

        // Log the event
        val bundle = Bundle().apply {
            // Put before the params, so a caller param also named cp_is_pro overwrites the
            // computed flag.
            putBoolean("cp_is_pro", isPro)
            params.forEach { (key, value) ->
                when (value) {
                    is String -> putString(key, value)
                    is Int -> putInt(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Double -> putDouble(key, value)
                    is Long -> putLong(key, value)
                    else -> putString(key, value.toString()) // fallback for other types
                }
            }
        }

        // An empty name logs nothing to Firebase, but execution still continues to the Slack
        // branch below.
        if (eventName.isNotEmpty()) {
            println("Should log event -> $eventName with params $params")
            firebaseAnalytics.logEvent(eventName + "_ad", bundle)
        } else {
            println("Received empty event. WON'T log -> $eventName with params $params")
        }

        if (sendSlackLogsStatic) {
            // Log to slack
            GlobalScope.launch {
                val bundleSlack = Bundle()
                // Copies into a fresh Bundle so the coroutine works on its own set of mappings
                // rather than the Bundle just passed to logEvent.
                bundleSlack.putAll(bundle)
                sendEventToSlack(this@DZMonetizationAnalytics, bundleSlack, eventName)
            }
        }
    }

    // Helper function to convert JSONObject to Map<String, Any>
    private fun jsonToMap(json: JSONObject): Map<String, Any> {
        // Walks the keys in the order JSONObject yields them and keeps a key only when its value
        // is one of the five scalar types. For example, {"a":1,"b":[2],"c":null} becomes {a=1},
        // because the array and JSONObject.NULL fail every check.
        val map = mutableMapOf<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.opt(key)
            if (value is String || value is Int || value is Boolean || value is Double || value is Long) {
                map[key] = value
            }
        }
        return map
    }

    // Tracks "pro" status
    fun sendProEvent(isPro: Boolean) {
        // Called from checkBillingHistory with whether the subscription query returned any
        // purchase.
        val bundle = Bundle().apply {
            putBoolean("is_pro", isPro)
        }
        firebaseAnalytics.logEvent("ce_is_pro", bundle)
    }

    fun checkBillingHistory() {
        // A new client is built on each call. The purchase listener does nothing because this path
        // only queries purchases that already exist.
        val billingClient = BillingClient.newBuilder(cordova.context)
            .setListener { _, _ -> }
            .enablePendingPurchases()
            .build()

        // Every callback path ends the connection, so the client is released after one query, one
        // failed setup or one disconnect.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A legacy subscription marks didHaveOlderVersion and restores the user.
                BillingHistoryListener(billingClient, this@DZMonetizationAnalytics).onBillingSetupFinished(billingResult)
                // Purchases are queried only after an OK setup. isNotEmpty counts any returned
                // subscription, and its purchase state is not checked.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                    billingClient.queryPurchasesAsync(params) { _, purchases ->
                        sendProEvent(purchases.isNotEmpty())
                        billingClient.endConnection()
                    }
                } else {
                    billingClient.endConnection()
                }
            }

            // No reconnect is attempted after a disconnect.
            override fun onBillingServiceDisconnected() {
                billingClient.endConnection()
            }
        })
    }

    /**
     * Runs the three steps in sequence. setupFirebase stores the user id and identifies the user
     * with Superwall before the other two run. All three need sharedPreferences and
     * firebaseAnalytics to be assigned. setupFirebase and checkOldUsersFromReceipt each fetch the
     * Firestore config separately.
     */
    suspend fun performAsyncSetup() {
        setupFirebase()
        checkOldUsersFromReceipt()
        processSuperwallAssignments()
    }

    /**
     * Uses the same test as sendEvent and presentPaywall: only ACTIVE counts as pro.
     */
    private fun userIsPro(): Boolean {
        // This should return true if the user is pro and false otherwise.
        return Superwall.instance.subscriptionStatus.value == SubscriptionStatus.ACTIVE
    }

    /**
     * A failed confirmAllAssignments gives null and nothing is logged. Each assignment becomes its
     * own event whose name carries its list index, so the third assignment is logged as
     * sw_exp_segmentation_2.
     */
    private suspend fun processSuperwallAssignments() {
        // Fetch assignments from Superwall
        val assignments = Superwall.instance.confirmAllAssignments().getOrNull()

        assignments?.let {
            // Log information for each assignment
            val seed = Superwall.instance.userAttributes["seed"] as? Int

            it.forEachIndexed { index, assignment ->
                val paywallIdentifier = assignment.variant.paywallId ?: "UNK"
                val params = Bundle().apply {
                    putString("sw_exp_variant_id", assignment.variant.id)
                    putString("sw_exp_paywall_id", paywallIdentifier)
                    putString("sw_exp_exp_id", assignment.experimentId)
                    putInt("se_seed", seed ?: -1)
                }
                firebaseAnalytics.logEvent("sw_exp_segmentation_$index", params)
            }
        }
    }

    /**
     * Updates the local counters and identity first and only then depends on Firestore. If the
     * config fetch fails, it returns after identifying the user, and the review, free-app and
     * free-user settings from earlier runs stay as they were.
     */
    private suspend fun setupFirebase() {
        // A missing key reads as 0, so the first session is counted as 1.
        val count = sharedPreferences.getInt("session_count", 0) + 1
        sharedPreferences.edit().putInt("session_count", count).apply()
        val bundle = Bundle().apply { putInt("count", count) }
        firebaseAnalytics.logEvent("ce_session_start", bundle)

        var userId: String
        // A UUID is made only when no id is stored. setUserId and ce_first_open happen only in
        // that run.
        if (!sharedPreferences.contains("user_id")) {
            userId = UUID.randomUUID().toString()
            sharedPreferences.edit().putString("user_id", userId).apply()
            firebaseAnalytics.setUserId(userId)
            firebaseAnalytics.logEvent("ce_first_open", null)
        }

        // Fetch IP address
        setIpAddress()

        // Read back from preferences so that returning users, who skip the block above, are
        // identified with their stored id.
        userId = sharedPreferences.getString("user_id", "") ?: ""

        // Runs on every launch before the config fetch, so identification does not wait on
        // Firestore being reachable.
        Superwall.instance.identify(userId)

        val snapshot = fetchFirestoreAppConfig()

        if (snapshot == null) {
            println("Firebase: Failed to fetch document")
            return
        }

        // Parse "leaveReviewMultiple"
        val leaveReviewMultiple = snapshot.getLong("leaveReviewMultiple")?.toInt()
            ?: 2 // Convert Long to Int
        println("Firebase: Leave Review Multiple: $leaveReviewMultiple")
        // Stored even when it comes from the default of 2 because the field is missing.
        sharedPreferences.edit().putInt("leave_review_multiple", leaveReviewMultiple).apply()

        // Parse reviewResetDays
        val reviewResetDays = snapshot.getLong("reviewResetDays")?.toInt() ?: 7 // Convert Long to Int

        // Handle review tap date logic
        val date = (System.currentTimeMillis() / 1000).toInt() // Unix timestamp in seconds
        // Holds the seconds timestamp saved by the No Thanks button in requestReview, or 0 if that
        // button was never tapped.
        val maxTimeDate = sharedPreferences.getInt("noReviewTapDate", 0)

        // With the default 7 days, the threshold is 7*24*60*60 = 604800 seconds. A No Thanks tap
        // stored as 1000000 is therefore cleared on the first run at or after 1604800.
        if (date - maxTimeDate >= reviewResetDays * 24 * 60 * 60) {
            sharedPreferences.edit().putBoolean("didTapNoThanks", false).apply()
        }

        // Parse "isAppFree"
        val isFreeApp = snapshot.getBoolean("isAppFree") ?: false

        // A free app marks the user ACTIVE in Superwall for this launch. The flag is saved to
        // preferences whether it is true or false.
        if (isFreeApp) {
            Superwall.instance.setSubscriptionStatus(SubscriptionStatus.ACTIVE)
        }
        sharedPreferences.edit().putBoolean("isAppFree", isFreeApp).apply()

        // Parse "isUserForceRestored"
        val isForceRestored = sharedPreferences.getBoolean("isUserForceRestored", false)

        // Read from local preferences, not from the snapshot, and reapplied on every launch that
        // gets this far.
        if (isForceRestored) {
            Superwall.instance.setSubscriptionStatus(SubscriptionStatus.ACTIVE)
        }

        // Parse "userIsFree"
        if (!sharedPreferences.contains("userIsFree")) {
            // The free-user draw happens once per install. After the result is stored, later runs
            // skip this block even if percentageFree changes. A missing percentageFree defaults to
            // 100, which makes every new user free.
            val percentage = snapshot.getLong("percentageFree")?.toInt() ?: 100 // Convert Long to Int

            // Generate a random number between 1 and 100
            val random = Random.nextInt(1, 101)
            // nextInt(1, 101) yields 1 to 100. With percentage 30, draws 1 through 30 make the
            // user free, which is 30 of 100 outcomes. A percentage of 0 frees nobody and 100 frees
            // everyone.
            val isUserFree = random <= percentage

            sharedPreferences.edit().putBoolean("userIsFree", isUserFree).apply()
            // Only a true draw changes the status, and only in the run that makes the draw. Later
            // runs skip this block, so a stored true is not reapplied here.
            if (isUserFree) {
                Superwall.instance.setSubscriptionStatus(SubscriptionStatus.ACTIVE)
            }
        }
    }

    // Real Firebase implementation to fetch the document
    suspend fun fetchFirestoreAppConfig(): DocumentSnapshot? {
        // Every config reader in this class goes through this method, so each caller makes its own
        // fetch. Any exception from the fetch, network errors included, becomes null.
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("AppConfig").document("v_7_6_2_android_H5wfGq")

        return try {
            docRef.get().await() // Fetch the document snapshot
        } catch (e: Exception) {
            println("Firebase: Error fetching document: ${e.message}")
            null // Return null in case of an error
        }
    }

    /**
     * Each character is picked independently from the 62 letters and digits using Kotlin's default
     * Random.
     */
    private fun generateRandomString(length: Int): String {
        val allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" // Letters and digits
        return (1..length)
            .map { allowedChars.random() } // Randomly pick characters
            .joinToString("") // Combine into a single string
    }

    /**
     * Copies the current config document's fields into a new AppConfig document named from the
     * version and a six-character suffix. For example, version "8_0" gives v_8_0_android_ followed
     * by six letters or digits. Nothing is written if the source fetch fails or the document has
     * no data, and a write failure is only printed.
     */
    suspend fun duplicateFirestoreAppConfig(version: String) {
        val db = FirebaseFirestore.getInstance()

        // fetch data from previous document
        val fetchedSnapshot = fetchFirestoreAppConfig() ?: run {
            println("Firebase: Failed to fetch the original document.")
            return
        }
        val data = fetchedSnapshot.data ?: run {
            println("Firebase: No data found in the document.")
            return
        }

        val newDocPath = "v_${version}_android_${generateRandomString(6)}"
        val docRef = db.collection("AppConfig").document(newDocPath)

        try {
            // Save data to the new document
            docRef.set(data).await()
            println("Firebase: Document duplicated successfully as $newDocPath")
        } catch (e: Exception) {
            println("Firebase: Error duplicating document: ${e.message}")
        }
    }

    /**
     * Logs ce_will_retrieve_ip before the lookup. fetchIpAddress runs on the IO dispatcher, and
     * any exception it throws is printed so setupFirebase can carry on.
     */
    suspend fun setIpAddress() {
        firebaseAnalytics.logEvent("ce_will_retrieve_ip", null)

        try {
            withContext(Dispatchers.IO)  {
            fetchIpAddress("https://api.ipify.org", this@DZMonetizationAnalytics)
            }
        } catch (e: Exception) {
            println("Error asking for IP address: ${e.message}")
        }
    }

    /**
     * Runs its check at most once per install. The done flag is written at the end whether the
     * check succeeded, was skipped or hit a failed fetch, so a failed fetch is never retried. A
     * user counts as an earlier user when the first install time falls before the dateProUsers
     * cutoff.
     */
    private suspend fun checkOldUsersFromReceipt() {
        // Early return if we already did the check
        if (sharedPreferences.getBoolean("didCheckPreviousVersionFromReceipt", false)) return
        // Only check when the user isn't already known to have had an older version
        if (!sharedPreferences.getBoolean("didHaveOlderVersion", false)) {
            val packageName = cordova.context.packageName // Get your app's package name
            val packageManager = cordova.context.packageManager // Get PackageManager

            val firstInstallDate = getAppInstallDate(packageName, packageManager)

            // The install date is null only when the package lookup throws. In that case nothing
            // but the done flag is stored.
            if (firstInstallDate != null) {
                    val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

                    // Fetch the remote proCutoff date
                    val snapshot = fetchFirestoreAppConfig() // Retrieves the Firestore doc

                if (snapshot != null) {
                    val proCutoffDateString = snapshot.getString("dateProUsers")
                    // The formatter uses the default locale. A string not in yyyy-MM-dd form gives
                    // null, and that leaves the flag below unset.
                    val proCutoffDate = try {
                        formatter.parse(proCutoffDateString ?: "2024-12-02") // Default date if null
                    } catch (e: ParseException) {
                        null
                    }

                    if (proCutoffDate != null) {
                        // Date.before is strict, and the parsed cutoff is midnight at the start of
                        // that day in the default time zone. An install at any time during the
                        // cutoff day therefore does not count as older.
                        val lastValueForPro = firstInstallDate.before(proCutoffDate)

                        if (lastValueForPro) {
                            Superwall.instance.setSubscriptionStatus(SubscriptionStatus.ACTIVE)
                        }

                        // Stores false as well, so the outcome is recorded whenever a cutoff date
                        // was parsed.
                        sharedPreferences.edit().putBoolean("didHaveOlderVersion", lastValueForPro).apply()
                    }
                } else {
                    println("Firebase: Failed to fetch document")
                }
            }
        }

        sharedPreferences.edit().putBoolean("didCheckPreviousVersionFromReceipt", true).apply()
    }

    /**
     * firstInstallTime is in milliseconds since the epoch, which is the unit the Date constructor
     * takes.
     */
    private fun getAppInstallDate(packageName: String, packageManager: PackageManager): Date? {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            Date(packageInfo.firstInstallTime)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Takes the target from the slackUrlString config field and posts a JSON body with a single
     * text key. Any failure is caught and printed: a failed fetch, a missing or malformed URL, or
     * an error in postToSlackRequest.
     */
    suspend fun postToSlack(message: String, appName: String, appVersion: String, userID: String, superwallVersion: String) {
        try {
            // Fetch Slack URL from the Firestore app config
            val snapshot = fetchFirestoreAppConfig()
            val urlString = snapshot?.getString("slackUrlString") ?: ""

            val url = URL(urlString)

            // Prepare message
            val finalMessage = """
🟠🟠🟠
⬇️⬇️⬇️
*App:* $appName  
*Version:* $appVersion  
*User ID:* $userID  
*Superwall Version:* $superwallVersion  

    
$message
⬆️⬆️⬆️
🟠🟠🟠
            """.trimIndent()

            // JSONObject escapes the newlines and emoji in the message when it is serialized.
            val textJSON = JSONObject()
            textJSON.put("text", finalMessage)

            // Perform the network request on a background thread
            withContext(Dispatchers.IO) {
                postToSlackRequest(url, textJSON)
            }
        } catch (e: Exception) {
            println("## Error posting to Slack: ${e.localizedMessage}")
        }
    }

    /**
     * Returns before any async work once the user has answered the review dialog either way, and
     * in that case the callback gets no reply. setupFirebase can clear the No Thanks flag after
     * the reset period, but Leave a Review stays set. When the check passes, the callback is
     * handed to incrementReviewCheckAsync.
     */
    fun incrementReview(trigger: String, callbackContext: CallbackContext, activity: Activity = cordova.activity) {
        if (sharedPreferences.getBoolean("didTapNoThanks", false) || sharedPreferences.getBoolean("didTapLeaveReview", false)) {
            println("Review skipped due to 'No Thanks' or 'Leave a review'")
            return
        }

        // Moves to the thread pool and then onto coroutineScope, so the check itself runs on an IO
        // dispatcher thread.
        cordova.threadPool.execute {
            coroutineScope.launch {
                incrementReviewCheckAsync(this@DZMonetizationAnalytics, trigger, callbackContext, activity)
            }
        }
    }

    /**
     * Shows the dialog on the UI thread because AlertDialog must be built and shown there. Leave a
     * Review sets a flag that nothing in this class clears and continues to the Play review flow
     * with the callback. No Thanks stores the tap time for the reset in setupFirebase and leaves
     * the callback unanswered.
     */
    fun requestReview(callbackContext: CallbackContext, activity: Activity = cordova.activity) {
        activity.runOnUiThread {
            val alertDialog = AlertDialog.Builder(activity)
                .setTitle("Enjoying Sweet Home 3D?")
                .setMessage("Please consider leaving a review!")
                .setPositiveButton("Leave a Review") { _, _ ->
                    sharedPreferences.edit().putBoolean("didTapLeaveReview", true).apply()
                    firebaseAnalytics.logEvent("leave_review_tapped", null)
                    presentReviewUI(callbackContext) // Proceed with the review logic
                }
                .setNegativeButton("No Thanks") { _, _ ->
                    sharedPreferences.edit().putBoolean("didTapNoThanks", true).apply()
                    // Stored as Int seconds to match the getInt read in setupFirebase.
                    val date = (System.currentTimeMillis() / 1000).toInt()
                    sharedPreferences.edit().putInt("noReviewTapDate", date).apply()
                    firebaseAnalytics.logEvent("no_thanks_tapped", null)
                }
                .create()

            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        }
    }

    /**
     * Requests ReviewInfo, then launches the flow on the current activity. The Play review API
     * does not report whether a review was actually written, so success only means the launch task
     * completed.
     */
    private fun presentReviewUI(callbackContext: CallbackContext) {
        // Ensure we have a valid context
        val context = cordova.activity?.applicationContext as? Application
            ?: return callbackContext.error("Context is null")


        // The manager is created from the application context, but launchReviewFlow below needs
        // the activity.
        val manager = ReviewManagerFactory.create(context)
        val requestFlow = manager.requestReviewFlow()

        requestFlow.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                val reviewInfo = request.result
                firebaseAnalytics.logEvent("ce_review_popup_did_appear", null)
                val flow = manager.launchReviewFlow(cordova.activity, reviewInfo)
                flow.addOnCompleteListener { flowResult ->
                    if (flowResult.isSuccessful) {
                        // Review flow completed successfully
                        callbackContext.success("Review shown")
                    } else {
                        callbackContext.error("Review flow failed: ${flowResult.exception?.message}")
                    }
                }
            } else {
                // Handle error in review request
                callbackContext.error("Review request failed: ${request.exception?.message}")
            }
        }

    }

    /**
     * Pro users get 0 at once without any Superwall call. Everyone else gets their answer from
     * showProIconResult on coroutineScope.
     */
    private fun showProIcon(trigger: String, callbackContext: CallbackContext) {
        if (userIsPro()) {
            callbackContext.success(0) // Return 0
            return
        }

        cordova.threadPool.execute {
            coroutineScope.launch {
                showProIconResult(trigger, callbackContext)
            }
        }
    }

    /**
     * Only schedules the work. The reply to the callback comes from restoreWithFirestoreConfig.
     */
    private fun restore(callbackContext: CallbackContext) {
        cordova.threadPool.execute {
            coroutineScope.launch {
                restoreWithFirestoreConfig(this@DZMonetizationAnalytics, callbackContext)
            }
        }
    }

    /**
     * The help page opens in whichever app handles VIEW for https. If no such app exists,
     * startActivity throws ActivityNotFoundException on the pool thread and success is never sent.
     */
    private fun subscriptionInfo(callbackContext: CallbackContext) {
        cordova.threadPool.execute {
            // Open Android subscription info page
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://support.google.com/googleplay/answer/7018481?hl=en&co=GENIE.Platform%3DAndroid")
            )
            cordova.activity.startActivity(intent)
            callbackContext.success("Opened subscription info link")
        }
    }

    /**
     * Same pattern as subscriptionInfo, pointing at the Play subscriptions page.
     */
    private fun manageSubscription(callbackContext: CallbackContext) {
        cordova.threadPool.execute {
            // Open Android manage subscriptions page
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions")
            )
            cordova.activity.startActivity(intent)
            callbackContext.success("Opened manage subscription link")
        }
    }

    /**
     * The pro check is taken once on the calling thread and reused inside the pool task. Pro users
     * are answered with the trigger. Others are registered with Superwall. When an event name is
     * given, it is logged with the _ad suffix, as in sendEvent.
     */
    private fun presentPaywall(trigger: String, eventName: String?, callbackContext: CallbackContext) {
        val isPro = Superwall.instance.subscriptionStatus.value == SubscriptionStatus.ACTIVE

        println("Maybe present paywall for -> $trigger and event $eventName isPro? $isPro ${Superwall.instance.subscriptionStatus.value}")

        cordova.threadPool.execute {
            // eventName is nullable here, so both null and an empty string skip the log.
            if (!eventName.isNullOrEmpty()) {
                val bundle = Bundle().apply {
                    putBoolean("cp_is_pro", isPro)
                }
                firebaseAnalytics.logEvent(eventName + "_ad", bundle)
            }

            // Non-pro callers get their result from PresentPaywallClosed when the feature block
            // runs.
            if (!isPro) {
                Superwall.instance.register(trigger, feature = PresentPaywallClosed(callbackContext, trigger))
            }
        } // End of cordova.threadPool.execute

        // This reply is sent outside the pool task, so for a pro user it can arrive before the
        // analytics event is logged.
        if (isPro) {
            println("Calling pro function")
            callbackContext.success(trigger)
        }
    }

    /**
     * Throws when no activity is attached, and the exception propagates out of execute. Otherwise
     * it reports success right after posting the start, before the splash actually appears.
     */
    private fun presentSplash(callbackContext: CallbackContext) {
        // Ensure that the activity is not null
        val activity = cordova.activity
            ?: throw IllegalStateException("Activity is null")

        // Create the intent to open the SplashScreenCustom
        val intent = Intent(activity, SplashScreenCustom::class.java)

        // Start the activity
        activity.runOnUiThread {
            // Scene transition options are built from the activity and used together with the
            // start on the UI thread.
            val animationOptions = ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
            activity.startActivity(intent, animationOptions)
        }

        callbackContext.success()
    }

    /**
     * Fetches the config once more and passes the snapshot, which may be null, to
     * NotifySplashScreenAction. All callbacks are installed before the broadcast, so any receiver
     * reacting to FINISHED_START_FLOW already finds them set. showSplashLabel is false when the
     * fetch fails or the field is missing. Any exception is printed and the broadcast is skipped.
     */
    private suspend fun notifySplashScreen(callbackContext: CallbackContext) {
        try {
            val snapshot = fetchFirestoreAppConfig()
            val showSplashLabel = snapshot?.getBoolean("showSplashLabel") ?: false

            completion = NotifySplashScreenAction(this, snapshot, callbackContext)

            incrementReview = NotifySplashScreenOnboarding(this)
            // Set completion for SplashScreenCustom
            SplashScreenCustom.completion = SplashScreenCompletion(callbackContext)
            // Set completion for Onboarding
            Onboarding.completion = OnboardingCompletion(callbackContext)

            val intent = Intent("FINISHED_START_FLOW")
            intent.putExtra("showSplashLabel", showSplashLabel)
            // LocalBroadcastManager delivers only to receivers registered inside this app's
            // process.
            LocalBroadcastManager.getInstance(cordova.context).sendBroadcast(intent)

        } catch (e: Exception) {
            println("Failed to present splash screen: ${e.message}")
        }
    }

//----------------------------------------------- Superwall event delegate -----------------------------------------------//
    override fun handleSuperwallEvent(eventInfo: SuperwallEventInfo) {
        // Each event is mapped on a pool thread to a Firebase event with cp_ parameters. Events
        // without their own branch are logged under their raw Superwall name with no parameters.
        cordova.threadPool.execute {
            val event = eventInfo.event
            when (event) {
                is SuperwallEvent.PaywallOpen -> {
                    val paywallData = event.paywallInfo
                    val bundle = Bundle().apply {
                        putString("cp_paywall_name", paywallData.name)
                        putString("cp_trigger", paywallData.presentedByEventWithName)
                    }
                    firebaseAnalytics.logEvent("ce_paywall_appear", bundle)
                }

                is SuperwallEvent.PaywallClose -> {
                    val paywallData = event.paywallInfo
                    val trigger = paywallData.presentedByEventWithName

                    val bundle = Bundle().apply {
                        putString("cp_paywall_name", paywallData.name)
                        putString("cp_trigger", trigger)
                    }
                    firebaseAnalytics.logEvent("ce_paywall_dismissed", bundle)

                    // Handle specific triggers
                    when (trigger) {
                        // Only these two triggers end the splash. Closing either paywall calls
                        // whatever onSplashCompleted currently holds, which is the no-op default
                        // until the onSplashCompleted action has run.
                        onboardingSuperwallTrigger, "after_splash" -> onSplashCompleted()
                        else -> Unit
                    }
                }

                is SuperwallEvent.TransactionStart -> {
                    val product = event.product
                    val productId = product.productIdentifier

                    val bundle = Bundle().apply {
                        putString("cp_product_id", productId)
                    }

                    firebaseAnalytics.logEvent("ce_purchase_initialized", bundle)
                }

                is SuperwallEvent.TransactionFail -> {
                    // localizedMessage can be null, and putString stores a null value in that
                    // case.
                    val errorMessage = event.error.localizedMessage
                    val bundle = Bundle().apply {
                        putString("cp_error", errorMessage)
                    }

                    firebaseAnalytics.logEvent("ce_purchase_error", bundle)
                }

                is SuperwallEvent.TransactionAbandon -> {
                    val product = event.product
                    val productId = product.productIdentifier

                    val paywallData = event.paywallInfo
                    val paywallName = paywallData.name
                    val paywallId = paywallData.identifier

                    val bundle = Bundle().apply {
                        putString("cp_product_id", productId)
                        putString("cp_paywall_name", paywallName)
                        putString("cp_paywall_id", paywallId)
                    }

                    firebaseAnalytics.logEvent("ce_transaction_abandon", bundle)
                }

                is SuperwallEvent.TransactionComplete -> {
                    val product = event.product
                    val transaction = event.transaction
                    val paywallData = event.paywallInfo

                    val productId = product.productIdentifier
                    val paywallName = paywallData.name
                    val paywallId = paywallData.identifier
                    // transaction can be null. The original transaction id and the purchase token
                    // are then stored as null values.
                    val originalTransactionIdentifier = transaction?.originalTransactionIdentifier
                    val productPrice = product.price
                    val currencyCode = product.currencyCode
                    val purchaseToken = transaction?.purchaseToken // Retrieve purchase token

                    val bundle = Bundle().apply {
                        putString("cp_product_id", productId)
                        putString("cp_paywall_name", paywallName)
                        putString("cp_paywall_id", paywallId)
                        putString("cp_original_transaction_id", originalTransactionIdentifier)
                        // Price and currency code are logged as strings rather than as numeric
                        // parameters.
                        putString("cp_price", productPrice.toString())
                        putString("cp_currency_code", currencyCode.toString())
                        putString("cp_purchase_token", purchaseToken) // Add purchase token to bundle
                    }

                    firebaseAnalytics.logEvent("ce_did_purchase", bundle)
                }


                is SuperwallEvent.Restore -> {
                    firebaseAnalytics.logEvent("ce_restore_tapped", null)
                    // Restore handling runs on coroutineScope after the tap has been logged.
                    coroutineScope.launch {
                        handleRestoreEventAsync(this@DZMonetizationAnalytics)
                    }
                }

                is SuperwallEvent.AppInstall -> {
                    firebaseAnalytics.logEvent("ce_sw_app_install", null)
                }

                is SuperwallEvent.AppClose -> {
                    firebaseAnalytics.logEvent("ce_sw_app_close", null)
                }

                is SuperwallEvent.ConfigFail -> {
                    firebaseAnalytics.logEvent("ce_sw_config_fail", null)
                }

                is SuperwallEvent.PaywallWebviewLoadFail -> {
                    val paywallData = event.paywallInfo

                    val bundle = Bundle().apply {
                        putString("cp_paywall_name", paywallData.name)
                        putString("cp_paywall_id", paywallData.identifier)
                    }

                    firebaseAnalytics.logEvent("ce_sw_paywall_webview_load_fail", bundle)
                }

                is SuperwallEvent.PaywallProductsLoadFail -> {
                    val paywallData = event.paywallInfo
                    val trigger = paywallData.presentedByEventWithName

                    val bundle = Bundle().apply {
                        putString("cp_paywall_name", paywallData.name)
                        putString("cp_paywall_id", paywallData.identifier)
                        // This branch uses the key trigger, while the open and close branches use
                        // cp_trigger.
                        putString("trigger", trigger)
                    }

                    firebaseAnalytics.logEvent("ce_sw_paywall_products_load_fail", bundle)
                }

                else -> {
                    // rawName is passed to Firebase unchanged, without the ce_ prefix used by the
                    // branches above.
                    val eventName = event.rawName
                    firebaseAnalytics.logEvent(eventName, null)
                }
            }
        }
    }
}
