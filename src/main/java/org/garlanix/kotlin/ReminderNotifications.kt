/*
 * Watches the saved reminders JSON file and, on each change, re-reads it, publishes the parsed
 * state as a flow, posts notifications for overdue reminders and schedules alarms for the next
 * future one. start registers a file observer that funnels events onto the main thread and then
 * runs refresh once; refresh can also be called directly. A private shared-preferences store maps
 * each reminder id to the due time already notified, so a reminder is shown once per due value and
 * shown again if its due time changes.
 */
package org.garlanix.kotlin

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object ReminderNotifications {
  private const val CHANNEL = "reminders"
  private const val ALARM_CHANNEL = "reminder_alarms"
  private const val NOTIFICATION_ID = 1
  private const val ORDINARY = "org.garlanix.pocketmai.kotlin.REMINDER"
  private const val EXACT = "org.garlanix.pocketmai.kotlin.REMINDER_EXACT"

  private val current = MutableStateFlow(ReminderState())
  private var observer: FileObserver? = null

  val state: StateFlow<ReminderState> = current.asStateFlow()

  fun start(context: Context) {
    val directory = context.filesDir.resolve("pocketmai").apply { mkdirs() }
    val mainHandler = Handler(Looper.getMainLooper())
    val refresh = Runnable { refresh(context) }
    observer = object : FileObserver(
      directory.path,
      CLOSE_WRITE or MOVED_TO or DELETE,
    ) {
      override fun onEvent(event: Int, path: String?) {
        if (path == "reminders.json") {
          // Removing before posting collapses a burst of events, such as a close-write followed by
          // a move, into a single pending refresh on the main looper.
          mainHandler.removeCallbacks(refresh)
          mainHandler.post(refresh)
        }
      }
    }.also(FileObserver::startWatching)
    refresh(context)
  }

  fun canScheduleExact(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
    context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

  fun refresh(context: Context) {
    val alarms = context.getSystemService(AlarmManager::class.java)
    val notifications = context.getSystemService(NotificationManager::class.java)
    val file = context.filesDir.resolve("pocketmai/reminders.json")
    val state = try {
      read(file)
    } catch (error: Exception) {
      // On a read or parse failure the previously published reminders stay, only the error text
      // changes, and no notifications or alarms are touched.
      current.value = current.value.copy(error = error.localizedMessage ?: "Cannot read reminders.")
      Log.w("PocketMai", "Cannot read saved reminders", error)
      return
    }
    current.value = state

    val delivery = context.getSharedPreferences("reminder_delivery", Context.MODE_PRIVATE)
    val due = state.reminders.filter {
      state.enabled && !it.completed && it.due != null && it.alert in listOf("notification", "alarm")
    }.associateBy(ReminderEntry::id)
    val delivered = delivery.all
    val editor = delivery.edit()
    val reminderIds = state.reminders.map(ReminderEntry::id).toSet()
    // Any stored id whose delivered due time no longer matches a due reminder (deleted, completed,
    // disabled or rescheduled) loses its notification. Its record is dropped only when the id
    // leaves the file, so a completed reminder keeps its record.
    delivered.keys.forEach { id ->
      if (due[id]?.due != delivered[id]) {
        notifications.cancel(id, NOTIFICATION_ID)
      }
      if (id !in reminderIds) {
        editor.remove(id)
      }
    }
    // Both intents use request code 0 and differ only by action, so each schedule replaces the
    // earlier alarm of its kind.
    val ordinary = PendingIntent.getBroadcast(
      context,
      0,
      Intent(context, ReminderReceiver::class.java).setAction(ORDINARY),
      PendingIntent.FLAG_IMMUTABLE,
    )
    val exact = PendingIntent.getBroadcast(
      context,
      0,
      Intent(context, ReminderReceiver::class.java).setAction(EXACT),
      PendingIntent.FLAG_IMMUTABLE,
    )
    // Already delivered pairs are skipped. Example: record 1000, file now 2000, so the reminder is
    // pending again and is notified at 2000. Ascending order puts overdue entries first for the
    // loop below.
    val pending = due.values.filter { delivered[it.id] != it.due }.sortedBy { it.due }
    val notificationsAllowed = notifications.areNotificationsEnabled()
    if (notificationsAllowed) {
      createChannels(notifications)
    }
    var nextDue: Long? = null
    val now = System.currentTimeMillis()
    if (notificationsAllowed) {
      // Notify every overdue reminder; the first one still in the future sets the next alarm.
      for (reminder in pending) {
        // The due filter above already excluded null due times.
        val reminderDue = requireNotNull(reminder.due)
        if (reminderDue > now) {
          nextDue = reminderDue
          break
        }
        val alarm = reminder.alert == "alarm"
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
          ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val notification = Notification.Builder(
          context,
          if (alarm) ALARM_CHANNEL else CHANNEL,
        )
          .setSmallIcon(android.R.drawable.ic_popup_reminder)
          .setContentTitle(reminder.title)
          .setCategory(if (alarm) Notification.CATEGORY_ALARM else Notification.CATEGORY_REMINDER)
          .setContentIntent(open)
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .setOnlyAlertOnce(true)
          .setAutoCancel(true)
          .build()
        try {
          notifications.notify(reminder.id, NOTIFICATION_ID, notification)
          // The record is written only after the post succeeds, so a failed post is retried on the
          // next refresh.
          editor.putLong(reminder.id, reminderDue)
        } catch (error: SecurityException) {
          Log.w("PocketMai", "Reminder notification permission changed", error)
          // Stopping here leaves nextDue null, so both alarms are cancelled below.
          break
        }
      }
    }
    editor.apply()

    // This also covers notifications being disabled, where nothing is posted or recorded.
    if (nextDue == null) {
      alarms.cancel(ordinary)
      alarms.cancel(exact)
      return
    }
    // The inexact alarm is always set, and the exact one is added only when the platform permits
    // it.
    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextDue, ordinary)
    if (canScheduleExact(context)) {
      try {
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextDue, exact)
      } catch (error: SecurityException) {
        Log.w("PocketMai", "Exact alarm permission changed", error)
      }
    } else {
      alarms.cancel(exact)
    }
  }

  private fun read(file: File): ReminderState {
    if (!file.exists()) return ReminderState()
    val document = JSONObject(file.readText())
    // A missing key or wrong type throws here, which refresh catches and reports.
    val reminders = document.getJSONArray("reminders").objects().map { item ->
      ReminderEntry(
        id = item.getString("id"),
        title = item.getString("title"),
        due = if (item.isNull("dueAt")) null else Math.ceil(item.getDouble("dueAt") * 1000).toLong(),
        alert = item.getString("alert"),
        completed = item.getBoolean("completed"),
      )
    }
    return ReminderState(document.getBoolean("notificationsEnabled"), reminders)
  }

  private fun createChannels(notifications: NotificationManager) {
    // For an existing channel id the system keeps the user's settings, so creating the channels on
    // every refresh is harmless.
    notifications.createNotificationChannel(
      NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_LOW),
    )
    notifications.createNotificationChannel(
      NotificationChannel(
        ALARM_CHANNEL,
        "Reminder alarms",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        // The alarm channel plays the default alarm ringtone with alarm audio usage.
        setSound(
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build(),
        )
      },
    )
  }
}
