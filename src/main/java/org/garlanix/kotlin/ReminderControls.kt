/*
 * Renders the reminder settings and reminder list, and turns every user action into a named
 * `model.command` call with string key-value fields instead of changing reminder data directly.
 * The list and the alert switch read from `ReminderNotifications.state`, so completed, added or
 * removed reminders show up only once that state changes. `ReminderControls` keeps three pieces of
 * dialog state: `creating`, `editing` and `deleting`. The first two open `ReminderEditor`, and the
 * third opens a delete confirmation. `ReminderEditor` holds its own draft and returns the result
 * through `onSave`. Two activity launchers send the user to system screens, then re-read the
 * cached permission flags and call `ReminderNotifications.refresh` when the user comes back.
 */
package org.garlanix.kotlin

import android.Manifest
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.text.DateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date

/** Reminder settings, notification permissions and the list of reminders. */
@Composable
fun ReminderControls(state: AppState, model: MaiViewModel, editable: Boolean) {
    // Reading the state here recomposes this screen whenever the reminder list, the enabled flag
    // or the error text changes.
    val reminderState by ReminderNotifications.state.collectAsState()
    val context = LocalContext.current
    val notificationManager = context.getSystemService(NotificationManager::class.java)
    // The value is read once and remembered, so it changes only in the two launcher callbacks
    // below and is not re-read on every recomposition.
    val notificationsAllowed = remember {
        mutableStateOf(
            notificationManager.areNotificationsEnabled()
        )
    }
    val canScheduleExact = remember {
        mutableStateOf(
            ReminderNotifications.canScheduleExact(context)
        )
    }
    // The callback ignores the granted boolean and asks `NotificationManager` again. It then
    // refreshes the reminder scheduling so the new permission takes effect.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notificationsAllowed.value = notificationManager.areNotificationsEnabled()
        ReminderNotifications.refresh(context.applicationContext)
    }
    // The three settings buttons share this launcher. On return it re-reads both cached flags,
    // because either could have been changed on the screen the user visited.
    val settings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        notificationsAllowed.value = notificationManager.areNotificationsEnabled()
        canScheduleExact.value = ReminderNotifications.canScheduleExact(context)
        ReminderNotifications.refresh(context.applicationContext)
    }
    // The editor is shown while `creating` is true or `editing` is non-null. A non-null `deleting`
    // shows the confirmation dialog. Each is reset to false or null when its dialog closes.
    val editing = remember { mutableStateOf<ReminderEntry?>(null) }
    val creating = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<ReminderEntry?>(null) }
    // The boolean is sent as the string "true" or "false". This switch is disabled when `editable`
    // is false, unlike the alert switch below, which has no such guard.
    ListItem(
        headlineContent = { Text("Let the agent create and change reminders") },
        trailingContent = {
            Switch(
                checked = state.agent.remindersWriteEnabled,
                onCheckedChange = remember(model) { { model.command("remindersWriteEnabled", "enabled" to it.toString()) } },
                enabled = editable
            )
        }
    )
    ListItem(
        headlineContent = { Text("Alert for overdue reminders") },
        trailingContent = {
            Switch(
                checked = reminderState.enabled,
                onCheckedChange = remember(model) { { model.command("remindersAlerts", "enabled" to it.toString()) } }
            )
        }
    )
    // Both buttons appear only while the cached flag says notifications are blocked.
    if (!notificationsAllowed.value) {
        TextButton(
            onClick = remember(permission, settings, context) {
                {
                    // From Android 13, posting notifications is a runtime permission that can be
                    // requested. Earlier versions have no such permission, so the only route is
                    // the app's notification settings page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        settings.launch(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        )
                    }
                }
            }
        ) { Text("Allow reminder notifications") }
        // This button opens the settings page directly, so the user still has a way in when the
        // permission prompt does not appear.
        TextButton(
            onClick = remember(settings, context) {
                {
                    settings.launch(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    )
                }
            }
        ) { Text("Open notification settings") }
    }
    // Exact-alarm access exists only from Android 12 (S). On older versions the banner is never
    // shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !canScheduleExact.value) {
        ListItem(
            headlineContent = { Text("Exact alarm access is off") },
            trailingContent = {
                TextButton(
                    onClick = remember(settings, context) {
                        {
                            // The "package:" URI points the system screen at this app's own entry.
                            settings.launch(
                                Intent(
                                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        }
                    }
                ) { Text("Enable") }
            }
        )
    }
    // An empty error string means there is nothing to report, so nothing is drawn.
    if (reminderState.error.isNotEmpty()) {
        Text(
            reminderState.error,
            color = MaterialTheme.colorScheme.error
        )
    }
    // With `creating` set and `editing` still null, the editor opens in add mode.
    TextButton(onClick = remember { { creating.value = true } }) {
        Text("Add reminder")
    }
    // Reminders without a due time go last
    reminderState.reminders
        .sortedWith(compareBy { it.due ?: Long.MAX_VALUE })
        .forEach { reminder ->
            ListItem(
                headlineContent = { Text(reminder.title) },
                supportingContent = {
                    reminder.due?.let {
                        // Due times are epoch milliseconds, formatted with the device's default
                        // locale and time zone.
                        Text(DateFormat.getDateTimeInstance().format(Date(it)))
                    }
                },
                leadingContent = {
                    Checkbox(
                        checked = reminder.completed,
                        onCheckedChange = remember(model, reminder) {
                            {
                                // The checkbox itself holds no local state. Its tick changes only
                                // after the command updates `ReminderNotifications.state`.
                                model.command(
                                    "reminders_update",
                                    "id" to reminder.id,
                                    "completed" to it.toString()
                                )
                            }
                        }
                    )
                },
                trailingContent = {
                    Column {
                        // Storing the reminder opens the editor pre-filled with its values.
                        TextButton(
                            onClick = remember(reminder) { { editing.value = reminder } }
                        ) {
                            Text("Edit")
                        }
                        // Deletion is not immediate. This only opens the confirmation dialog
                        // below.
                        TextButton(
                            onClick = remember(reminder) { { deleting.value = reminder } }
                        ) {
                            Text("Delete")
                        }
                    }
                }
            )
        }
    // A null `reminder` here means add mode, because only the Edit button sets `editing`.
    if (creating.value || editing.value != null) {
        val reminder = editing.value
        ReminderEditor(
            reminder = reminder,
            onDismiss = remember {
                { creating.value = false; editing.value = null }
            },
            onSave = remember(reminder, model) {
                { title, due, mode ->
                    val fields = buildList {
                        // Title and alert mode are always sent. The due time is converted from
                        // epoch milliseconds to an ISO-8601 UTC string; for example, 0 becomes
                        // "1970-01-01T00:00:00Z".
                        add("title" to title)
                        add("alert" to mode)
                        if (due != null) {
                            add("due" to Instant.ofEpochMilli(due).toString())
                        }
                        // An update must carry the id. Omitting "due" in an update would not say
                        // whether to keep or remove the old time, so an explicit "clear_due" is
                        // sent when the user switched the due date off. A new reminder without a
                        // due time simply omits the field.
                        if (reminder != null) {
                            add("id" to reminder.id)
                            if (due == null) {
                                add("clear_due" to "true")
                            }
                        }
                    }.toTypedArray()
                    // The command name depends on whether an existing reminder was being edited.
                    model.command(
                        if (reminder == null) "reminders_add" else "reminders_update",
                        *fields
                    )
                    // Both flags are cleared so the editor closes whichever mode opened it.
                    creating.value = false
                    editing.value = null
                }
            }
        )
    }
    // The dialog shows while a reminder is marked for deletion. Confirming, cancelling or
    // dismissing each clear the mark.
    deleting.value?.let { reminder ->
        AlertDialog(
            onDismissRequest = remember { { deleting.value = null } },
            confirmButton = {
                TextButton(
                    onClick = remember(model, reminder) {
                        {
                            // The remove command is sent before the dialog closes, and only the id
                            // is needed.
                            model.command("reminders_remove", "id" to reminder.id)
                            deleting.value = null
                        }
                    }
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = remember { { deleting.value = null } }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete this reminder?") },
            text = { Text(reminder.title) }
        )
    }
}

/**
 * Edits a reminder draft in a dialog. A null `reminder` starts a blank draft. `onSave` receives
 * the trimmed title, the due time in epoch milliseconds or null, and the alert mode string. When
 * the due date is switched off, the mode is always "none", whatever radio button is selected. Save
 * is enabled only for a trimmed title of 1 to 256 characters.
 */
@Composable
private fun ReminderEditor(
    reminder: ReminderEntry?,
    onDismiss: () -> Unit,
    onSave: (String, Long?, String) -> Unit
) {
    val context = LocalContext.current
    // Keying every draft field on `reminder` resets the draft when a different reminder is opened.
    val text = remember(reminder) { mutableStateOf(reminder?.title ?: "") }
    val hasDue = remember(reminder) { mutableStateOf(reminder?.due != null) }
    val due = remember(reminder) {
        // Without an existing due time, the default is one hour ahead: 3,600,000 ms = 60 × 60 ×
        // 1000. The elvis operator binds looser than `+`, so the hour is added only to the current
        // time.
        mutableLongStateOf(reminder?.due ?: System.currentTimeMillis() + 3_600_000)
    }
    val alert = remember(reminder) {
        // New reminders, and reminders without a stored mode, start with "notification".
        mutableStateOf(reminder?.alert ?: "notification")
    }
    // The calendar is rebuilt from `due` on each recomposition. The pickers change it and then
    // copy the result back into `due`.
    val calendar = Calendar.getInstance().apply {
        timeInMillis = due.longValue
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = remember(onSave, text, due, hasDue, alert) {
                    { onSave(text.value.trim(), if (hasDue.value) due.longValue else null, if (hasDue.value) alert.value else "none") }
                },
                enabled = text.value.trim().length in 1..256
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (reminder == null) "Add reminder" else "Edit reminder") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = remember(text) { { text.value = it } },
                    label = { Text("Title") },
                    singleLine = true
                )
                Row {
                    Switch(
                        checked = hasDue.value,
                        onCheckedChange = remember(hasDue) { { hasDue.value = it } }
                    )
                    Text("Due date")
                }
                if (hasDue.value) {
                    // The date picker's callback sets the day and then opens the time picker.
                    // `due` changes only after a time is chosen, so cancelling the time picker
                    // leaves the saved value as it was. Seconds and milliseconds are zeroed so the
                    // due time falls exactly on the chosen minute. `Calendar` and
                    // `DatePickerDialog` both use zero-based months, so the month passes through
                    // unchanged.
                    TextButton(
                        onClick = remember(context, calendar, due) {
                            {
                                DatePickerDialog(
                                    context,
                                    { _, year, month, day ->
                                        calendar.set(year, month, day)
                                        TimePickerDialog(
                                            context,
                                            { _, hour, minute ->
                                                calendar.set(Calendar.HOUR_OF_DAY, hour)
                                                calendar.set(Calendar.MINUTE, minute)
                                                calendar.set(Calendar.SECOND, 0)
                                                calendar.set(Calendar.MILLISECOND, 0)
                                                due.longValue = calendar.timeInMillis
                                            },
                                            calendar.get(Calendar.HOUR_OF_DAY),
                                            calendar.get(Calendar.MINUTE),
                                            android.text.format.DateFormat.is24HourFormat(context)
                                        ).show()
                                    },
                                    calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH)
                                ).show()
                            }
                        }
                    ) {
                        // The button label shows the current draft due time, so the user can see
                        // the picker's result.
                        Text(DateFormat.getDateTimeInstance().format(Date(due.longValue)))
                    }
                    // Each pair maps the mode string sent in commands to its on-screen label. Only
                    // these three values can be selected here.
                    listOf(
                        "none" to "None",
                        "notification" to "Notification",
                        "alarm" to "Audible alarm"
                    ).forEach { (mode, title) ->
                        Row {
                            RadioButton(
                                selected = alert.value == mode,
                                onClick = remember(alert, mode) { { alert.value = mode } }
                            )
                            Text(title)
                        }
                    }
                }
            }
        }
    )
}
