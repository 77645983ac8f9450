package ca.zenleren.voicebible.notify

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import ca.zenleren.voicebible.model.Reminder

/**
 * Sets the next firing time of each reminder on the alarm clock, or cancels it when there is none.
 */
object ReminderScheduler {

    const val CHANNEL_ID = "reminders"
    const val EXTRA_ID = "reminder_id"

    private const val TAG = "ReminderScheduler"

    /**
     * A ten-minute window rather than a moment, so the system may deliver the alarm anywhere
     * inside it.
     */
    private const val WINDOW_MS = 10L * 60 * 1000

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Reading reminders",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "The times you asked to be invited to read."
        }
        // Safe on every start: an existing channel with this id is kept, not duplicated.
        manager.createNotificationChannel(channel)
    }

    fun scheduleAll(context: Context, reminders: List<Reminder>) {
        reminders.forEach { schedule(context, it) }
    }

    fun schedule(context: Context, reminder: Reminder) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Built before the null check so the cancel below targets the same alarm.
        val pending = broadcastIntent(context, reminder.id)

        val at = reminder.nextTriggerAt()
        if (at == null) {
            // No upcoming trigger: drop any alarm still pending for this reminder.
            alarms.cancel(pending)
            return
        }

        // Wall-clock time that wakes the device; it fires between at and at + 600000 ms, e.g. set
        // for 08:00, it fires by 08:10.
        alarms.setWindow(AlarmManager.RTC_WAKEUP, at, WINDOW_MS, pending)
        Log.i(TAG, "reminder ${reminder.id} set for $at")
    }

    fun cancel(context: Context, id: Int) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Matching ignores the extra, so an intent built with the same id finds the alarm that
        // schedule set.
        alarms.cancel(broadcastIntent(context, id))
    }

    private fun broadcastIntent(context: Context, id: Int): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).putExtra(EXTRA_ID, id)
        // The reminder id is the request code, so each reminder gets its own alarm, and scheduling
        // the same id again updates that alarm rather than adding another.
        return PendingIntent.getBroadcast(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
