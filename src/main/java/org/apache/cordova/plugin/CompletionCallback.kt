/*
 * Function object that does nothing when invoked and returns Unit.
 */
package org.apache.cordova.plugin

object CompletionCallback : () -> Unit {
    override fun invoke() {
    }
}
