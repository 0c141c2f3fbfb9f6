/*
 * A CallbackContext whose success and error overrides only print the message.
 */
package org.apache.cordova.plugin

import org.apache.cordova.CallbackContext

// Implement a dummy CallbackContext for review functionality
class ReviewCallbackContext : CallbackContext("incrementReview", null) {
    /**
     * A null message prints as "null".
     */
    override fun success(message: String?) {
        println("Review success: $message")
    }
    
    override fun error(message: String?) {
        println("Review error: $message")
    }
}
