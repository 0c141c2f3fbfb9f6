package example

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.measurement.AppMeasurementService
import com.google.firebase.firestore.FirebaseFirestore
import com.ralranor.sweethome3d.mobile.MainActivity
import com.superwall.sdk.Superwall
import com.superwall.sdk.models.ConfirmedAssignment
import com.superwall.sdk.models.Variant
import java.time.Duration
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginResult
import org.apache.cordova.plugin.DZMonetizationAnalytics
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * The host around the app: what Android does for an installed app, the console's AppConfig document
 * and the dashboard's campaigns, then the web page's calls and the user's taps.
 */
class App(config: JSONObject) {
    val application = RuntimeEnvironment.getApplication()
    val main: ActivityController<MainActivity>
    /** Every activity of the app package that the app started, oldest first. */
    val screens = mutableListOf<ActivityController<out Activity>>()
    /** Every other page that the app opened, such as a web page. */
    val pages = mutableListOf<Intent>()
    var dialog: Dialog? = null
        private set

    init {
        val info = application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(application).grantPermissions(*info.requestedPermissions!!)
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).firstInstallTime =
            System.currentTimeMillis()
        val measurement = Robolectric.buildService(AppMeasurementService::class.java).create().get()
        val binding = Intent("com.google.android.gms.measurement.START")
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, AppMeasurementService::class.java), measurement.onBind(binding)
        )
        ShadowLog.setLoggable("FA", Log.VERBOSE)
        writeAppConfig(config.getJSONObject("appConfig"))
        val campaigns = config.optJSONObject("campaigns") ?: JSONObject()
        Superwall.campaigns.clear()
        for (placement in campaigns.keys()) {
            val campaign = campaigns.getJSONObject(placement)
            Superwall.campaigns[placement] = ConfirmedAssignment(
                campaign.getString("experimentId"),
                Variant(campaign.getString("variantId"), campaign.optString("paywallId", null))
            )
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val webView: CordovaWebView
        get() = CordovaActivity::class.java.getDeclaredField("appView").let {
            it.isAccessible = true
            it.get(main.get()) as CordovaWebView
        }

    /** The plugin that Cordova's PluginManager created from config.xml. */
    val plugin get() = webView.pluginManager.getPlugin("DZMonetizationAnalytics") as DZMonetizationAnalytics

    fun writeAppConfig(document: JSONObject) {
        val fields = document.keys().asSequence().associateWith { document.get(it) }
        FirebaseFirestore.getInstance().collection("AppConfig").document(DOCUMENT).set(fields)
    }

    /** The web page's cordova.exec(service, action, args). */
    fun call(action: String, args: String = "[]"): Callback {
        val callback = Callback("${action}${++callbacks}", webView)
        plugin.execute(action, JSONArray(args), callback)
        return callback
    }

    /** Taps the view or dialog button with this id name on the top screen. */
    fun click(idName: String) {
        val roots = listOfNotNull(dialog?.takeIf { it.isShowing }?.window?.decorView, top().window.decorView)
        val ids = listOf(application.packageName, "android").map { application.resources.getIdentifier(idName, "id", it) }
        val view = roots.firstNotNullOfOrNull { root -> ids.firstNotNullOfOrNull { root.findViewById<View>(it) } }
        checkNotNull(view) { "No view $idName on ${top()} or $dialog" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun top(): Activity = screens.map { it.get() }.lastOrNull { !it.isFinishing } ?: main.get()

    /**
     * Lets the main looper and background work run until nothing changes for a while. Gives what
     * opened meanwhile: activities, other pages and dialogs.
     */
    fun settle(): List<Any> {
        val opened = mutableListOf<Any>()
        fun changes() = opened.size + ShadowLog.getLogsForTag("FA").size + Callback.results
        var quiet = 0
        while (quiet < 5) {
            val before = changes()
            step(opened)
            quiet = if (changes() == before) quiet + 1 else 0
        }
        return opened
    }

    /** Runs as settle does until the condition holds; fails after 20 s. */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            step(mutableListOf())
        }
    }

    /** Runs the main looper a while, then opens each activity the app started, as Android does. */
    private fun step(opened: MutableList<Any>) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        while (true) {
            val intent = shadowOf(application).nextStartedActivity ?: break
            if (intent.component?.packageName == application.packageName) {
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(intent.component!!.className) as Class<Activity>
                screens += Robolectric.buildActivity(screen, intent).setup().also { opened += it.get() }
            } else {
                pages += intent.also { opened += it }
            }
        }
        // Only a dialog of this app's screens: one that an earlier run left showing is not on them.
        val latest = ShadowDialog.getLatestDialog()?.takeIf { it !== dialog && it.isShowing }
        var owner = latest?.context
        while (owner is ContextWrapper && owner !is Activity) owner = owner.baseContext
        if (latest != null && (owner === main.get() || screens.any { it.get() === owner })) opened += latest.also { dialog = it }
        Thread.sleep(50)
    }

    /** The analytics events that Firebase Analytics logged, as "name params". */
    fun events() = ShadowLog.getLogsForTag("FA").mapNotNull { EVENT.find(it.msg) }.map { "${it.groupValues[1]} ${it.groupValues[2]}" }

    class Callback(id: String, webView: CordovaWebView) : CallbackContext(id, webView) {
        val answers = mutableListOf<String>()

        override fun sendPluginResult(result: PluginResult) {
            val message = if (result.messageType == PluginResult.MESSAGE_TYPE_STRING) result.strMessage else result.message
            val answer = "${PluginResult.StatusMessages[result.status]} $message"
            synchronized(this) { answers += answer }
            results++
            println("$callbackId: $answer")
        }

        companion object {
            @Volatile
            var results = 0
        }
    }

    companion object {
        const val DOCUMENT = "v_7_6_2_android_H5wfGq"
        private val EVENT = Regex("Logging event: origin=app,name=([^,]+),params=(Bundle\\[.*])")
        private var callbacks = 0

        /** The visible texts of an activity or a dialog. */
        fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
