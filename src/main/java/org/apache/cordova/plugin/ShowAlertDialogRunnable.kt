/*
 * Runnable that starts the given intent from the activity with a scene-transition animation.
 * Callers post it through runOnUiThread.
 */
package org.apache.cordova.plugin

import android.app.ActivityOptions
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

internal class ShowAlertDialogRunnable(
    private val activity: AppCompatActivity,
    private val intent: Intent
) : Runnable {
    override fun run() {
        val options = ActivityOptions.makeSceneTransitionAnimation(activity)
        activity.startActivity(intent, options.toBundle())
    }
}
