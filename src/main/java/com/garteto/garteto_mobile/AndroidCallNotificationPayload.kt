/*
 * Bundles the values for one call notification; only the caller name may be null.
 */
package com.garteto.garteto_mobile

internal data class AndroidCallNotificationPayload(
    val route: String,
    val mode: String,
    val title: String,
    val body: String,
    val callerName: String?,
)
