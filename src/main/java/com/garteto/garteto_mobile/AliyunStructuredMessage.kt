/*
 * Holds an optional title and body plus a map of extra data.
 */
package com.garteto.garteto_mobile

internal data class AliyunStructuredMessage(
    val title: String?,
    val body: String?,
    val data: Map<String, Any?>,
)
