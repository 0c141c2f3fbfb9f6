package com.ralranor.sweethome3d.mobile

import android.os.Bundle
import org.apache.cordova.CordovaActivity

/**
 * Cordova's launcher activity: loads the web page from config.xml, whose calls reach the plugins.
 */
class MainActivity : CordovaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadUrl(launchUrl)
    }
}
