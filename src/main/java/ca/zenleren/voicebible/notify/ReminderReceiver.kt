/*
 * Handles a reminder alarm in four steps. It finds the reminder by the id carried in the intent,
 * builds an intent that opens the app on the reading that reminder points to, posts a notification
 * for it, and arms the next alarm. The work runs in a coroutine on the IO dispatcher under
 * goAsync, and the pending result is finished in a finally block, so the broadcast ends whether
 * the work returns early or throws. The reading depends on the reminder's kind: today's kathisma,
 * the next First Hour entry with unrecorded verses, or the saved reading cursor.
 */
package ca.zenleren.voicebible.notify

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import ca.zenleren.voicebible.R
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.data.plan.FirstHour
import ca.zenleren.voicebible.model.Reminder
import ca.zenleren.voicebible.model.VerseRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Fired by the alarm [ReminderScheduler] sets: posts the reminder's notification, whose tap opens
 * the reading it serves, then sets the reminder's next time.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val graph = (app as VoiceBibleApp).graph
        // A missing extra gives -1, which then goes through the same lookup as any other id.
        val id = intent.getIntExtra(ReminderScheduler.EXTRA_ID, -1)
        // The settings, plan and coverage are read off the main thread; the broadcast is kept
        // alive until finish.
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A reminder deleted since its alarm was set posts nothing and is not set again.
                val settings = graph.prefs.settings.first()
                val reminder = settings.reminders.firstOrNull { it.id == id } ?: return@launch
                // setPackage limits the implicit READ action to this app. The intent carries no
                // reading extras until one of the branches below adds them.
                val open = Intent(ACTION_READ).setPackage(app.packageName)
                val canon = graph.bible.canon()
                when (reminder.kind) {
                    Reminder.KIND_PSALMS -> {
                        // Today is taken from the same clock as the alarm; the first of the day's
                        // kathismata is opened, from its first psalm to the end of its last.
                        val day = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() }
                        // firstOrNull gives nothing on a day with no kathisma. The intent then
                        // carries no reading, and the notification falls back to the kind label.
                        graph.plan.liturgy().kathismaFor(day.get(Calendar.DAY_OF_WEEK)).firstOrNull()?.let { k ->
                            val last = k.kjvChapters.last()
                            // The end is the last verse of the last chapter, or verse 1 when
                            // Psalms is not in the canon. wholeChapter is true only when the
                            // kathisma spans a single chapter.
                            open.putReading(
                                VerseRef("Psalms", k.kjvChapters.first(), 1),
                                VerseRef("Psalms", last, canon.book("Psalms")?.verseCount(last) ?: 1),
                                "${k.label} · ${k.psalmLabel}",
                                k.kjvChapters.size == 1,
                            )
                        }
                    }
                    Reminder.KIND_FIRST_HOUR -> {
                        // The next entry is the first with a verse not yet recorded; once all are
                        // kept the tap just opens the app.
                        val snapshot = graph.coverage.snapshot()
                        // Entries are tried in their listed order, and the break stops at the
                        // first one with a verse missing.
                        for (e in FirstHour.entries) {
                            val p = e.passage
                            // endVerseOr is given the chapter's verse count as the fallback end,
                            // or 1 when the book is not in the canon.
                            val end = p.endVerseOr(canon.book(p.book)?.verseCount(p.chapter) ?: 1)
                            // all is true for an empty span, so a passage that expands to no
                            // verses is also skipped as kept.
                            if (canon.expand(p.start(), end).all(snapshot::isRecorded)) continue
                            open.putReading(p.start(), end, e.title, p.isWholeChapter)
                            break
                        }
                    }
                    // "continue": the chapter holding the reading cursor, from the cursor on.
                    else -> settings.cursorRef?.let(VerseRef::parseOrNull)?.let {
                        // Start and end are the same cursor verse, with no title and the
                        // whole-chapter flag set.
                        open.putReading(it, it, null, true)
                    }
                }
                // On Android 8 and later a notification needs its channel to exist, so
                // ensureChannel runs before every post.
                ReminderScheduler.ensureChannel(app)
                // The reminder id is both the PendingIntent request code and the notification id.
                // Each reminder therefore keeps its own tap intent and notification,
                // FLAG_UPDATE_CURRENT swaps in this time's extras, and a later firing replaces the
                // earlier notification. The text uses the reminder's kind label when no branch
                // stored a title, as on the cursor path.
                val notification = NotificationCompat.Builder(app, ReminderScheduler.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_flame)
                    .setContentTitle("Time to read")
                    .setContentText(open.getStringExtra(EXTRA_TITLE) ?: reminder.kindLabel)
                    .setContentIntent(
                        PendingIntent.getActivity(
                            app,
                            reminder.id,
                            open,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )
                    )
                    .setAutoCancel(true)
                    .build()
                (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(reminder.id, notification)
                // The next alarm is armed only after the notification is posted.
                ReminderScheduler.schedule(app, reminder)
            } finally {
                result.finish()
            }
        }
    }

    /** The extras MainActivity reads into the reading it opens. */
    private fun Intent.putReading(start: VerseRef, end: VerseRef, title: String?, wholeChapter: Boolean) {
        // The extras travel under plain string keys, with start and end stored as canonical
        // reference text.
        putExtra("reading_start", start.canonical)
        putExtra("reading_end", end.canonical)
        putExtra(EXTRA_TITLE, title)
        putExtra("reading_whole_chapter", wholeChapter)
    }

    private companion object {
        const val ACTION_READ = "ca.zenleren.voicebible.READ"
        const val EXTRA_TITLE = "reading_title"
    }
}
