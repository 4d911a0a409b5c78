/*
 * Drives the helper end to end with Pro on. A wrong pairing code throws the refusal message and
 * leaves the helper unpaired, while the accepted code pairs it. The running helper echoes a shell
 * command back, and Home then reports the deeper scan as on. Freezing moves the app's enabled
 * state to DISABLED_USER, and unfreezing clears it. Helper calls go through offMain because they
 * block while the host's main looper must keep turning.
 */
package com.zenvilix.zoe

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeeperScanTest : HostTest() {

    @Test
    fun pairStartRunAndFreezeThroughTheHelper() {
        ZoePrefs.setPro(app, true)
        val wrong = runCatching { ZoeShizuku.pair(app, 37199, "000000") }.exceptionOrNull()
        assertEquals("Wireless debugging refused the code", wrong?.message)
        assertFalse(ZoeShizuku.isPaired())
        ZoeShizuku.pair(app, 37199, "482913")
        assertTrue(ZoeShizuku.isPaired())
        assertTrue(offMain { ZoeShizuku.ensureRunning(app) })
        assertEquals("hello\n", offMain { ZoeShizuku.run(app, "echo hello") })
        val home = launch()
        assertTrue(waitUntil { texts(home.body).contains("Deeper scan: ON") })

        val pkg = "com.example.flashlight"
        assertTrue(offMain { ZoeFrozen.freezePkg(app, pkg) })
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, ZoeFrozen.state(app, pkg))
        assertTrue(offMain { ZoeFrozen.unfreeze(app, pkg) })
        assertFalse(ZoeFrozen.isFrozenNow(app, pkg))
    }
}
