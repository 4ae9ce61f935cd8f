/*
 * Application subclass that starts reminder notifications at launch and creates the repository
 * lazily on first access.
 */
package org.garlanix.kotlin

import android.app.Application

class MaiApplication : Application() {
    val repository: MaiRepository by lazy { MaiRepository(this) }

    override fun onCreate() {
        super.onCreate()
        ReminderNotifications.start(this)
    }
}
