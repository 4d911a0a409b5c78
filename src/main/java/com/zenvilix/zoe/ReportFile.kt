package com.zenvilix.zoe

import java.io.File

/** Write the plain-language report file. */
internal suspend fun MainActivity.reportFile(
    all: List<Finding>,
    errors: List<String>,
    secs: Long,
): File? = writeReport(all, errors.toList(), secs)
