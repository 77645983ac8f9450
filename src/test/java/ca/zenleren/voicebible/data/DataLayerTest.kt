/*
 * Checks the data layer through the application's graph, using the graph's own instances. It
 * covers the Bible text and canon, the clip store and how it reconciles rows with files on disk,
 * and verse coverage. It also covers the memory scheduler and its table, the reading plan,
 * settings, and an export read back in by the importer. Recordings are written as 4096 plain
 * bytes, enough for the store to accept them.
 */
package ca.zenleren.voicebible.data

import androidx.test.core.app.ApplicationProvider
import ca.zenleren.voicebible.R
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.data.coverage.CoverageRepository.ChapterState
import ca.zenleren.voicebible.data.db.MemoryGrade
import ca.zenleren.voicebible.data.db.MemoryPassage
import ca.zenleren.voicebible.data.memory.MemoryScheduler
import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.Reminder
import ca.zenleren.voicebible.model.VerseRef
import java.io.File
import java.util.GregorianCalendar
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The model and data layer as the app's graph joins them. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = ApplicationProvider.getApplicationContext<VoiceBibleApp>()
    /**
     * Every test uses the graph's live stores, so rows and files written here are the ones the app
     * itself reads.
     */
    private val graph = app.graph
    private fun v(s: String) = VerseRef.parse(s)

    /** A file big enough for the store to keep (it refuses near-empty takes). */
    private fun audio(f: File): File = f.apply { parentFile?.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }

    @Test
    fun resourcesKeepTheIdsOfRJava() {
        // Resources are read by their R ids, so this checks that those ids reach the packaged
        // string and colour.
        assertEquals("Voice Bible", app.getString(R.string.app_name))
        assertEquals(0xFF161514.toInt(), app.getColor(R.color.vb_page_ground_dark))
    }

    @Test
    fun bibleReadsPsalm23AndTitlesSpans() = runBlocking {
        // chapter returns null for a chapter it does not have; the !! turns that into a failure
        // here.
        val psalm = graph.bible.chapter(ChapterRef("Psalms", 23))!!
        assertEquals(6, psalm.verses.size)
        assertEquals("The LORD is my shepherd; I shall not want.", psalm.text(1))
        val canon = graph.bible.canon()
        assertEquals(66, canon.books.size)
        assertTrue(canon.book("Matthew")!!.isNewTestament)
        // A whole chapter is titled by its name alone. Part of a chapter keeps its verse range,
        // and a span across chapters names the chapter on both sides.
        assertEquals("Psalm 23", canon.title(v("Psalms 23:1"), v("Psalms 23:6")))
        assertEquals("Psalm 23:1–3", canon.title(v("Psalms 23:1"), v("Psalms 23:3")))
        assertEquals("John 3:16 – 4:2", canon.title(v("John 3:16"), v("John 4:2")))
        // A span across books takes every verse in between, and a reversed one none.
        assertEquals(2 + 17, canon.expand(v("Jude 1:24"), v("Revelation 1:17")).size)
        assertTrue(canon.expand(v("John 3:2"), v("John 3:1")).isEmpty())
        // nextChapter crosses from a book's last chapter into the first chapter of the next book.
        assertEquals(ChapterRef("Exodus", 1), canon.nextChapter(ChapterRef("Genesis", 50)))
    }

    @Test
    fun clipsAreNumberedByTakeAndReconciledWithTheDisk() = runBlocking {
        val store = graph.clipStore
        val ref = v("Psalms 23:1")
        // A verse's first clip is take 1; registering again at the same file path numbers it 2.
        assertEquals(1, store.registerClip(ref, audio(store.clipFile(ref)), 3000, 140)!!.takeNo)
        assertEquals(2, store.registerClip(ref, store.clipFile(ref), 3100, 140)!!.takeNo)
        val gone = v("Psalms 23:2")
        // A row whose file is then deleted, followed by a file that never had a row.
        store.registerClip(gone, audio(store.clipFile(gone)), 2000, 140)
        store.clipFile(gone).delete()
        val orphan = v("Psalms 23:3")
        audio(store.clipFile(orphan))

        // reconcile compares rows with files: rows without a file are marked missing, and files
        // without a row are adopted.
        val r = store.reconcile()
        assertEquals(listOf("Psalms 23:2"), r.rowsMarkedMissing)
        assertEquals(listOf("Psalms 23:3"), r.orphanFilesAdopted)
        assertFalse(graph.db.clips().byRef("Psalms 23:2")!!.isPlayable)
        // After one pass rows and files agree, so a second pass reports nothing.
        assertTrue(store.reconcile().isClean)
        // The file is back: the flag is cleared.
        audio(store.clipFile(gone))
        assertEquals(listOf("Psalms 23:2"), store.reconcile().rowsRecovered)
    }

    @Test
    fun reflectionsAreNumberedPerVerse() = runBlocking {
        val store = graph.clipStore
        val a = v("John 3:16"); val b = v("John 3:17")
        // Each take is 5000 ms against a minimum of 1000, so all three are kept.
        val first = store.commitReflection(a, audio(store.newTempFile()), 5000, 1000)!!
        val second = store.commitReflection(a, audio(store.newTempFile()), 5000, 1000)!!
        val other = store.commitReflection(b, audio(store.newTempFile()), 5000, 1000)!!
        // Ordinals count per verse: two on one verse give 1 and 2, and another verse starts again
        // at 1.
        assertEquals(listOf(1, 2, 1), listOf(first.ordinal, second.ordinal, other.ordinal))
        assertTrue(File(second.path).exists())
        // Shorter than the minimum: nothing is kept, and the take is deleted.
        val short = audio(store.newTempFile())
        // 500 ms is under the 1000 ms minimum.
        assertNull(store.commitReflection(a, short, 500, 1000))
        assertFalse(short.exists())
    }

    @Test
    fun coverageCountsRecordedVerses() = runBlocking {
        val store = graph.clipStore
        // Registers all six verses of Psalm 23 (six, as counted above) and one verse of Psalm 1.
        for (n in 1..6) v("Psalms 23:$n").let { store.registerClip(it, audio(store.clipFile(it)), 2000, 140) }
        v("Psalms 1:1").let { store.registerClip(it, audio(store.clipFile(it)), 2000, 140) }
        val snap = graph.coverage.snapshot()
        assertEquals(ChapterState.COMPLETE, snap.state(ChapterRef("Psalms", 23)))
        assertEquals(ChapterState.PARTIAL, snap.state(ChapterRef("Psalms", 1)))
        assertEquals(ChapterState.SILENT, snap.state(ChapterRef("Psalms", 2)))
        assertEquals(1, snap.versesRecordedIn(ChapterRef("Psalms", 1)))
        assertTrue(snap.isRecorded(v("Psalms 23:4")))
    }

    @Test
    fun memoryPassagesAreReviewedAndStored() = runBlocking {
        val dao = graph.db.memory()
        // A fixed instant; the scheduler is given the time rather than reading a clock.
        val now = 1_000_000_000L
        // The first schedule for a passage that already has a recording.
        val (stage, reps, due) = MemoryScheduler.schedule(now, hasRecording = true)
        val id = dao.upsert(MemoryPassage(startRef = "Psalms 23:1", endRef = "Psalms 23:6", label = "Psalm 23",
            stage = stage, reps = reps, dueAt = due, addedAt = now))
        val stored = dao.byId(id)!!
        // The new passage is due at once.
        assertEquals(listOf(stored), dao.due(now))
        val good = MemoryScheduler.review(stored, MemoryGrade.GOOD, now)
        dao.upsert(good)
        // A GOOD review moves it to a later stage and pushes its due time past now.
        assertTrue(good.dueAt > now && good.stage > stored.stage)
        assertTrue(dao.due(now).isEmpty())
        // A slip brings it back at once and never drops below hearing.
        val again = MemoryScheduler.review(stored, MemoryGrade.AGAIN, now)
        assertEquals(stored.stage, again.stage)
        assertTrue(again.isDue(now))
    }

    @Test
    fun planGivesTheWeekdayKathismataAndTheEothinon() = runBlocking {
        val liturgy = graph.plan.liturgy()
        // Index 2 gets kathismata 4, 5 and 6, and kathisma 17 maps to KJV chapter 119 alone.
        assertEquals(listOf(4, 5, 6), liturgy.kathismaFor(2).map { it.n })
        assertEquals(listOf(119), liturgy.kathisma(17)!!.kjvChapters)
        assertEquals(11, liturgy.eothina.size)
        // Pascha 2026 is 12 April; All Saints' Sunday, 56 days on, opens the cycle on 7 June.
        assertEquals(GregorianCalendar(2026, 3, 12).timeInMillis, PlanRepository.pascha(2026).timeInMillis)
        // GregorianCalendar counts months from zero. The day before the cycle opens has no number;
        // after that the number rises by one each seven days.
        assertNull(PlanRepository.eothinonNumber(GregorianCalendar(2026, 5, 6).timeInMillis))
        assertEquals(1, PlanRepository.eothinonNumber(GregorianCalendar(2026, 5, 7).timeInMillis))
        assertEquals(2, PlanRepository.eothinonNumber(GregorianCalendar(2026, 5, 14).timeInMillis))
        // Every circumstance in the plan lists at least one passage.
        assertTrue(graph.plan.circumstances().all { it.passages.isNotEmpty() })
    }

    @Test
    fun settingsComeBackThroughVbPrefs() = runBlocking {
        val prefs = graph.prefs
        prefs.setReminders(listOf(Reminder(7, 6, 30, Reminder.ALL_DAYS, Reminder.KIND_PSALMS)))
        prefs.addRecipient("Anna")
        prefs.addRecipient("Ben")
        // Removing one recipient leaves the other in place.
        prefs.removeRecipient("Anna")
        prefs.setMeasuredWpm(900)
        val s = prefs.settings.first()
        assertEquals(listOf(Reminder(7, 6, 30, Reminder.ALL_DAYS, Reminder.KIND_PSALMS)), s.reminders)
        assertTrue("Ben" in s.recipients && "Anna" !in s.recipients)
        // The measured value is not handed back as given: 900 goes in and wpm reads 300.
        assertEquals(300, s.wpm)
    }

    @Test
    fun anExportedArchiveImportsBackIntoPlace() = runBlocking {
        val store = graph.clipStore
        val ref = v("John 3:16")
        // 12,340 ms is written to the manifest as 12.3 seconds.
        store.registerClip(ref, audio(store.clipFile(ref)), 12_340, 140)
        store.commitReflection(ref, audio(store.newTempFile()), 4000, 0)
        val result = graph.exporter.export(graph.bible.canon(), "Anna")
        val zip = result.file!!
        // The archive's name begins with the app's name and the recipient passed to export.
        assertTrue(zip.name.startsWith("Voice Bible — Anna — "))
        ZipFile(zip).use { z ->
            val manifest = z.getInputStream(z.getEntry("manifest.csv")).reader().readText().lines()
            // The clip path replaces the space and the colon with underscores, so John 3:16
            // becomes John_3_16.
            assertTrue(manifest.any { it.startsWith("verse,\"John 3:16\",clips/John_3_16.m4a,12.3,") })
            assertTrue(manifest.any { it.startsWith("reflection,") })
            // Reflection files add _R and the reflection's ordinal.
            assertNotNull(z.getEntry("reflections/John_3_16_R1.m4a"))
        }
        // Only the clip file is removed before the import, so it is the one thing to restore.
        store.clipFile(ref).delete()
        val back = graph.importer.importZip(android.net.Uri.fromFile(zip))
        // The clip comes home to its folder; the reflection was never gone; the README and the
        // manifest are not recordings.
        assertEquals(listOf(1, 0, 1, 2), listOf(back.clips, back.reflections, back.alreadyHere, back.ignored))
        // The clip is back at its usual path and is not empty.
        assertTrue(store.clipFile(ref).length() > 0)
    }
}
