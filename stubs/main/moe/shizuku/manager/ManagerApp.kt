/*
 * Stand-in for the Shizuku manager app's application hook (no registry serves the manager app):
 * keeps the application that hosts its parts, for the other stand-ins.
 */
package moe.shizuku.manager

import android.app.Application

lateinit var application: Application
    private set

fun setApplication(app: Application) {
    application = app
}
