/*
 * Checks the start-up wiring. The application object is ZoeApp, and the launcher intent opens
 * MainActivity on Home with a SCAN label. Every field of R.drawable and R.mipmap resolves to a
 * resource of the same entry name and to a loadable drawable.
 */
package com.zenvilix.zoe

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun everyIdOfTheHandWrittenRJavaResolvesToItsResource() {
        val res = app.resources
        // Reflects over every static int field of both classes. The field name is passed as the
        // assertion message, so a failure names the resource.
        for (cls in listOf(R.drawable::class.java, R.mipmap::class.java)) for (f in cls.fields) {
            assertEquals(f.name, res.getResourceEntryName(f.getInt(null)))
            assertTrue(f.name, res.getDrawable(f.getInt(null), null) != null)
        }
    }

    @Test
    fun theLauncherStartsOnTheHost() {
        assertTrue(app is ZoeApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val a = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(MainActivity.Screen.Home, a.screen)
        assertTrue(texts(a.body).any { it == "SCAN" })
    }
}
