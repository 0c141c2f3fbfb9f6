/*
 * Function object that takes an Activity and does nothing with it.
 */
package org.apache.cordova.plugin

import android.app.Activity

object IncrementReviewCallback : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
    }
}
