/*
 * Exercises the reminder path end to end under Robolectric. Reminders are stored in prefs, and
 * ReminderScheduler.scheduleAll arms them on the shadow AlarmManager. Firing the single pending
 * alarm runs ReminderReceiver, and its asynchronous work is awaited through its pending result.
 * The notification's tap intent is then decoded the way MainActivity reads it. The continue,
 * psalms and first-hour kinds are each checked for the reading they open, and
 * Reminder.nextTriggerAt is checked for how the days bitmask and the time choose the next trigger.
 * The app graph's prefs and clip database carry state across the steps of one test.
 */
package ca.zenleren.voicebible.notify

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ca.zenleren.voicebible.R
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.data.db.ClipRow
import ca.zenleren.voicebible.model.Reminder
import ca.zenleren.voicebible.model.VerseRef
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<VoiceBibleApp>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** What MainActivity.parseReadingIntent reads from the tap's intent. */
    private data class Reading(val start: VerseRef?, val end: VerseRef?, val title: String?, val whole: Boolean)

    /**
     * The intent must be explicit to this package with the READ action; a missing end falls back
     * to the start, so a single verse reads as start equal to end.
     */
    private fun Intent.reading(): Reading {
        assertEquals("ca.zenleren.voicebible.READ", action)
        assertEquals(app.packageName, `package`)
        val start = getStringExtra("reading_start")?.let(VerseRef::parseOrNull)
        val end = getStringExtra("reading_end")?.let(VerseRef::parseOrNull) ?: start
        return Reading(start, end, getStringExtra("reading_title"), getBooleanExtra("reading_whole_chapter", false))
    }

    /** Stores the reminders and arms them as MainActivity does on start. */
    private fun arm(vararg reminders: Reminder) = runBlocking {
        app.graph.prefs.setReminders(reminders.toList())
        ReminderScheduler.scheduleAll(app, app.graph.prefs.settings.first().reminders)
    }

    /** Fires the one pending alarm, waits for the receiver, and returns the tap intent of [id]'s notification. */
    private fun fire(id: Int): Intent? {
        // single() fails on zero or several armed alarms, so each test keeps exactly one pending
        // before firing.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.single { it is ReminderReceiver }
        // The receiver finishes asynchronously, so waiting on its pending result's future, up to
        // 10 s, makes sure the notification and the re-arming are done before the asserts.
        shadowOf(shadowOf(receiver).originalPendingResult).future.get(10, TimeUnit.SECONDS)
        // Null when no notification with this id was posted.
        return notifications.getNotification(id)?.contentIntent?.let { shadowOf(it).savedIntent }
    }

    private fun record(vararg refs: String) = runBlocking {
        // Only the row's presence marks a verse recorded here; the file name and numbers just fill
        // the row.
        refs.forEach { app.graph.db.clips().upsert(ClipRow(it, "$it.m4a", 1000, 0, wpmAtRecording = 140)) }
    }

    @Test
    fun continueReminderOpensTheCursorAndIsArmedAgain() {
        // The cursor alone decides the reading: John 3:16 as start and end, no title, whole
        // chapter true.
        runBlocking { app.graph.prefs.setCursor("John 3:16") }
        arm(Reminder(7, 8, 0, Reminder.ALL_DAYS, Reminder.KIND_CONTINUE))
        val open = fire(7)!!
        assertEquals(Reading(VerseRef("John", 3, 16), VerseRef("John", 3, 16), null, true), open.reading())
        assertEquals(R.drawable.ic_stat_flame, notifications.getNotification(7).smallIcon.resId)
        assertEquals("reminders", notifications.getNotification(7).channelId)
        assertTrue(notifications.notificationChannels.any { it.id == ReminderScheduler.CHANNEL_ID })
        // Armed again for the next 8:00.
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // Same rule as the scheduler's: an 8:00 already past today moves to tomorrow's 8:00.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
        }.timeInMillis
        val again = alarms.scheduledAlarms.single()
        assertEquals(next, again.triggerAtTime)
        // The re-armed intent carries id 7, which tells the receiver which reminder fired.
        assertEquals(7, shadowOf(again.operation).savedIntent.getIntExtra(ReminderScheduler.EXTRA_ID, 0))
    }

    @Test
    fun psalmsReminderOpensTodaysFirstKathisma() {
        // Day of week → first kathisma of the day, its KJV psalms and the last verse of the last.
        fun psalms(n: Int, from: Int, to: Int, last: Int) =
            Reading(VerseRef("Psalms", from, 1), VerseRef("Psalms", to, last), "Kathisma $n · Psalms $from–$to", false)
        // The test runs on whatever weekday the clock gives, so all seven are listed and only
        // today's is asserted.
        val expected = mapOf(
            Calendar.SUNDAY to psalms(2, 9, 17, 15),
            Calendar.MONDAY to psalms(4, 25, 32, 11),
            Calendar.TUESDAY to psalms(7, 47, 55, 23),
            Calendar.WEDNESDAY to psalms(10, 71, 77, 20),
            Calendar.THURSDAY to psalms(13, 92, 101, 8),
            Calendar.FRIDAY to psalms(19, 135, 143, 12),
            Calendar.SATURDAY to psalms(16, 110, 118, 29),
        )
        arm(Reminder(3, 6, 30, Reminder.ALL_DAYS, Reminder.KIND_PSALMS))
        val open = fire(3)!!
        assertEquals(expected[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)], open.reading())
    }

    @Test
    fun firstHourReminderOpensTheFirstEntryWithAVerseUnrecorded() {
        arm(Reminder(4, 21, 0, Reminder.ALL_DAYS, Reminder.KIND_FIRST_HOUR))
        // Two of the blessing's three verses kept: the blessing is still next.
        record("Numbers 6:24", "Numbers 6:25")
        // An entry stays next while any of its verses lacks a clip: with 6:24 and 6:25 kept, 6:26
        // is missing, so the blessing still opens at 6:24–26.
        assertEquals(Reading(VerseRef("Numbers", 6, 24), VerseRef("Numbers", 6, 26), "The blessing", false), fire(4)!!.reading())
        // All three kept: the Shepherd, a whole chapter, is next.
        record("Numbers 6:26")
        assertEquals(Reading(VerseRef("Psalms", 23, 1), VerseRef("Psalms", 23, 6), "The Shepherd", true), fire(4)!!.reading())
    }

    @Test
    fun armingFollowsTheDaysAndDropsWhatIsGone() {
        // Monday 9:00: a Monday 8:00 reminder is next due a week less an hour later; Wednesday
        // and Friday's is due on Wednesday; at 8:00 itself, not then but a week later.
        val monday9 = Calendar.getInstance().apply { set(2026, Calendar.JUNE, 1, 9, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // The days bitmask puts Sunday at bit 0, so 0b0000010 is Monday and 0b0101000 sets bits 3
        // and 5, Wednesday and Friday.
        val hour = 3_600_000L
        // At 9:00 Monday the 8:00 has passed, so the next one is the following Monday: seven days
        // less one hour.
        assertEquals(monday9 + 7 * 24 * hour - hour, Reminder(1, 8, 0, 0b0000010, Reminder.KIND_PSALMS).nextTriggerAt(monday9))
        // Wednesday 8:00 is two days less one hour after Monday 9:00.
        assertEquals(monday9 + 2 * 24 * hour - hour, Reminder(1, 8, 0, 0b0101000, Reminder.KIND_PSALMS).nextTriggerAt(monday9))
        // From exactly Monday 8:00 the same instant does not count, so the next trigger is a week
        // later, which is again monday9 plus seven days less an hour.
        assertEquals(monday9 + 7 * 24 * hour - hour, Reminder(1, 8, 0, 0b0000010, Reminder.KIND_PSALMS).nextTriggerAt(monday9 - hour))
        // Switching a reminder off, or leaving it no day, takes its alarm away.
        arm(Reminder(1, 8, 0, Reminder.ALL_DAYS, Reminder.KIND_PSALMS), Reminder(2, 9, 0, Reminder.ALL_DAYS, Reminder.KIND_PSALMS))
        // Disabling reminder 1 and giving reminder 2 no days must cancel both alarms armed by the
        // previous call.
        arm(Reminder(1, 8, 0, Reminder.ALL_DAYS, Reminder.KIND_PSALMS, enabled = false), Reminder(2, 9, 0, 0, Reminder.KIND_PSALMS))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // A reminder deleted after its alarm was set posts nothing and is not armed again.
        arm(Reminder(5, 8, 0, Reminder.ALL_DAYS, Reminder.KIND_CONTINUE))
        // The alarm armed for reminder 5 is still pending when the reminder is deleted; when it
        // fires, the receiver finds no reminder, posts nothing and arms nothing.
        runBlocking { app.graph.prefs.setReminders(emptyList()) }
        assertNull(fire(5))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
