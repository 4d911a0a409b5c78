package com.zenvilix.zoe

/** One Bluetooth scan with the scanner's default listening time. */
internal suspend fun MainActivity.btSweepScan(errors: MutableList<String>): List<Finding> =
    BtScanner(this, errors).scan()
