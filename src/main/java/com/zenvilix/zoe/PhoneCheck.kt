package com.zenvilix.zoe

/** Check the phone itself: apps, permissions, live connections. */
internal suspend fun MainActivity.runPhoneCheck(
    errors: MutableList<String>,
): List<Finding> {
    setStage("phone", MainActivity.StageState.RUN, "checking apps, permissions and live connections...")
    // Live connections need the Pro shell; if Pro can't get one, say so.
    val shell = if (!pro) {
        // Without Pro, no shell is tried and no error is added, since nothing was expected.
        null
    } else {
        val s = ZoeShizuku.shell(this)
        if (s == null) {
            errors.add(
                "Live app connections not checked: the deeper scan is off.",
            )
        }
        s
    }
    val phone = safe(this, errors, "Phone check") {
        phoneScan(shell, errors)
    }
    // Findings at level 2 or above count as ones to check.
    val hot = phone.count { it.level >= 2 }
    setStage("phone", MainActivity.StageState.DONE, "${phone.size} worth knowing, $hot to check")
    return phone
}
