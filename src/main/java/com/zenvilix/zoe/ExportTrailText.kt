/*
 * Exposes the scan trail as text by delegating to ScanTrail.exportText.
 */
package com.zenvilix.zoe

fun MainActivity.exportTrailText(): String = ScanTrail.exportText(this)
