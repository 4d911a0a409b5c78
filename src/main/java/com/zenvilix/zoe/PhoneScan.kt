package com.zenvilix.zoe

/** Check the phone itself for apps, permissions, live connections. */
internal suspend fun MainActivity.phoneScan(
    shell: ((String) -> String)?,
    errors: MutableList<String>,
): List<Finding> =
    PhoneScanner(this, errors).scan(shell, pro && ZoePrefs.history(this))
