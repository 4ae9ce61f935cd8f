/*
 * Holds fixed Compose text lambdas for the reminder screens as single shared instances, so call
 * sites pass the same lambda object on every composition instead of building new ones. Entries
 * with a RowScope receiver fit Material3 button content slots, and the plain ones fit title or
 * text slots.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ReminderControlsSingletons {

    val assistantReminderLabel: @Composable () -> Unit = {
        Text("Allow the assistant to change reminders")
    }

    val reminderAlertsTitle: @Composable () -> Unit = {
        Text("Reminder alerts")
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so this cannot be
     * passed where a plain () -> Unit is expected.
     */
    val allowNotificationsButtonText: @Composable RowScope.() -> Unit = {
        Text("Allow notifications")
    }

    val notificationSettingsButtonText: @Composable RowScope.() -> Unit = {
        Text("Notification settings")
    }

    val delayWarningText: @Composable () -> Unit = {
        Text("Android may delay reminder alerts")
    }

    val allowExactAlarmsButtonText: @Composable RowScope.() -> Unit = {
        Text("Allow exact alarms")
    }

    val addReminderButtonText: @Composable RowScope.() -> Unit = {
        Text("Add reminder")
    }

    val editButtonText: @Composable RowScope.() -> Unit = {
        Text("Edit")
    }

    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    /**
     * Shows the same text as deleteButtonText but is a separate value, so either button's text can
     * change alone.
     */
    val deleteConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val deleteReminderTitle: @Composable () -> Unit = {
        Text("Delete reminder?")
    }

    val saveButtonText: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    val cancelEditButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val titleText: @Composable () -> Unit = {
        Text("Title")
    }
}
