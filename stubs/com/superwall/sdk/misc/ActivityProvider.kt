// Stand-in for Superwall's activity provider (see com.superwall.sdk.Superwall).
package com.superwall.sdk.misc

import android.app.Activity

interface ActivityProvider {
    fun getCurrentActivity(): Activity?
}
