/*
 * Shows a network-error dialog whose Retry button runs the callback held in the companion object
 * and then finishes this activity.
 */
package com.ralranor.sweethome3d.mobile

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class AlertDialogActivity : AppCompatActivity() {
    companion object {
        /**
         * Shared by every instance and set from outside; the default does nothing, so Retry then
         * only closes the activity.
         */
        var retrySuperwall: () -> Unit = {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Because the dialog is not cancelable, back presses and taps outside it do not dismiss
        // it, which leaves Retry as the only way out.
        AlertDialog.Builder(this)
            .setTitle("Network error")
            .setMessage("Please check your connection - You need to be a Premium user to use the app offline")
            .setPositiveButton("Retry") { _, _ ->
                // Retry Superwall
                retrySuperwall()
                finish() // Close the activity after handling the retry logic
            }

            .setCancelable(false)
            .show()
    }


}
