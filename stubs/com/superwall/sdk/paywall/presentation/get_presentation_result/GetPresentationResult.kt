// Stand-in for Superwall's presentation lookup (see com.superwall.sdk.Superwall).
package com.superwall.sdk.paywall.presentation.get_presentation_result

import com.superwall.sdk.Superwall

suspend fun Superwall.getPresentationResult(event: String) = Result.success(presentationResult(event))
