package example

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: starts the app under Robolectric and plays the web page's and the user's part.
 *
 *     mvn -q test -Dtest=Start -Dconfig=example/config.json -Dcalls=example/calls.txt
 *
 * The config holds the AppConfig document ("appConfig") and Superwall's campaigns ("campaigns":
 * placement to experimentId, variantId and paywallId). Each line of the calls file is a step:
 * "ACTION [JSON args]" calls the plugin, "click ID_NAME" taps a view or dialog button.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = App(JSONObject(File(System.getProperty("config", "example/config.json")).readText()))
        show(app, app.settle())
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines().filter { it.isNotBlank() }) {
            println("> $line")
            val (step, args) = (line.trim().split(Regex("\\s+"), limit = 2) + "[]").take(2)
            if (step == "click") app.click(args) else app.call(step, args)
            show(app, app.settle())
        }
        println("Analytics events:")
        app.events().forEach { println("  $it") }
    }

    private var shown = ""

    private fun show(app: App, opened: List<Any>) {
        opened.forEach {
            when (it) {
                is Activity -> println("Opened ${it.javaClass.simpleName}")
                is Dialog -> println("Dialog: ${App.texts(it.window!!.decorView)}")
                is Intent -> println("Opened ${it.action} ${it.data}")
            }
        }
        val top = app.top()
        val screen = "${top.javaClass.simpleName}: ${App.texts(top.window.decorView)}"
        if (screen != shown) println("Screen ${screen.also { shown = it }}")
    }
}
