/*
 * Function object that, when invoked, reports plain success on its stored Cordova callback
 * context.
 */
package org.apache.cordova.plugin

import org.apache.cordova.CallbackContext

class ExecuteSuccessAction(private val callbackContext: CallbackContext) : () -> Unit {
    override fun invoke() {
        callbackContext.success()
    }
}
