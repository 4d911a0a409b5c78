/*
 * Immutable record of one detected item; rssi defaults to null, level to 0.
 */
package com.zenvilix.zoe

data class Finding(
    val source: Source,
    val title: String,
    val category: Category,
    val reasons: List<String>,
    val details: List<String>,
    val rssi: Int? = null,
    val level: Int = 0
)
