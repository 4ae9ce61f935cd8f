package org.garlanix.kotlin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Woken by the reminder alarms that ReminderNotifications sets. A refresh posts what is now due and
 * sets the alarm for the next reminder.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ReminderNotifications.refresh(context.applicationContext)
    }
}
