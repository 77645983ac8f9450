/*
 * Drives LibraryViewModel against the app's own dependency graph under Robolectric. Clips,
 * reflections and preferences are seeded directly through graph.clipStore, graph.db and
 * graph.prefs, and each test then reads the view model's state flow until it reaches the expected
 * shape. The view model's work hops between IO threads and the main looper, so assertions go
 * through await and until: these idle the main looper and poll under a 20-second ceiling instead
 * of reading state once. Before each test the settings store and FileProvider's cached roots are
 * cleared, because both outlive a single test in the same process. After each test, pending
 * settings writes are allowed to finish.
 */
package ca.zenleren.voicebible.ui.library

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.audio.MemoRecorder
import ca.zenleren.voicebible.audio.QueuePlayer
import ca.zenleren.voicebible.data.coverage.CoverageRepository.ChapterState
import ca.zenleren.voicebible.data.db.MemoryStage
import ca.zenleren.voicebible.data.db.ReflectionRow
import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.data.prefs.VideoStyleChoice
import ca.zenleren.voicebible.data.prefs.dataStore
import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.Invite
import ca.zenleren.voicebible.model.Reminder
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.settleSettings
import ca.zenleren.voicebible.stubs.FolderDocuments
import ca.zenleren.voicebible.stubs.UpdateServer
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The library view model over the app's own graph, as the screens drive it. */
@RunWith(RobolectricTestRunner::class)
class LibraryViewModelTest {
    /**
     * The application under test; its graph holds the same repositories the view model reads, so
     * anything written through it here is what the view model will see.
     */
    private val app = ApplicationProvider.getApplicationContext<VoiceBibleApp>()
    private val graph = app.graph
    /**
     * Kept short so test data reads as plain references; VerseRef.parse alone decides which forms
     * are accepted.
     */
    private fun v(s: String) = VerseRef.parse(s)

    // The settings store and FileProvider's roots outlive one test (and its files folder).
    @Before
    fun freshSettingsAndShareRoots() {
        // Wipes every preference key, so a cursor, recipient, reminder or video choice set by an
        // earlier test cannot leak in. The next step reaches FileProvider's static sCache map by
        // reflection and empties it, so a share resolves its paths against this test's files
        // folder rather than a cached earlier one.
        runBlocking { app.dataStore.edit { it.clear() } }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Lets queued DataStore writes from this test complete before the next test clears the store.
     */
    @After
    fun finishSettingsWrites() = settleSettings(app)

    /** Takes of these verses, each with a file the store keeps. */
    private fun record(vararg refs: String) = runBlocking {
        // Each verse gets the clip file the store names for it, filled with placeholder bytes, and
        // is registered as 3000 ms long; the tests later check for exactly that 3000 ms.
        refs.map(::v).forEach { graph.clipStore.registerClip(it, audio(graph.clipStore.clipFile(it)), 3000, 140) }
    }

    private fun reflect(after: String, ordinal: Int, transcript: String) = runBlocking {
        val ref = v(after)
        val file = audio(graph.clipStore.reflectionFile(ref, ordinal))
        // The row is inserted straight into the database, so insertion order is independent of
        // ordinal; the listing tests rely on that to check sorting.
        graph.db.reflections().insert(ReflectionRow(afterRef = after, ordinal = ordinal, path = file.path, durationMs = 2000, transcript = transcript, recordedAt = 0))
    }

    /** A real take of [ms] of what the stand-in microphone hears, kept for [ref]. */
    private fun speak(ref: String, ms: Long) {
        val mic = MemoRecorder(app)
        // check fails the test at once if the recorder refuses to start, instead of letting a
        // missing file surface later.
        check(mic.start(graph.clipStore.clipFile(v(ref))))
        // The recorder measures time on the shadowed main-looper clock, so idling for ms is what
        // makes the take that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        val (file, took) = mic.stop(0)
        // The registered duration is the measured one, which sets how many voice levels the take
        // yields.
        runBlocking { graph.clipStore.registerClip(v(ref), file!!, took, 140) }
    }

    /**
     * Creates missing parent folders and writes 4096 non-empty bytes, enough for the store to
     * treat the file as present.
     */
    private fun audio(f: File): File = f.apply { parentFile?.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }

    /** Runs the main looper until [done] holds: the view model's work hops between IO and main. */
    private fun <T : Any> await(what: () -> T?, done: (T) -> Boolean = { true }): T {
        // Wall-clock deadline, since background Room and DataStore threads run in real time.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Runs posted main-thread work first, so results hopped back from IO threads land in
            // state before what() is read.
            shadowOf(Looper.getMainLooper()).idle()
            val got = what()
            if (got != null && done(got)) return got
            check(System.currentTimeMillis() < end) { "still waiting: $got" }
            // Short real sleep that gives the IO threads time to progress between polls.
            Thread.sleep(10)
        }
    }

    private fun LibraryViewModel.until(done: (LibraryViewModel.State) -> Boolean) = await({ state.value }, done)

    /**
     * A fresh model counts as loaded only once coverage and the first-hour list are both filled,
     * so every test starts from a populated home.
     */
    private fun model(): LibraryViewModel = LibraryViewModel(app).also { vm -> vm.until { it.coverage != null && it.firstHour.isNotEmpty() } }

    @Test
    fun homeShowsCoverageTheFirstHourAndToday() {
        // Six verses make all of Psalm 23 (a chapter of six verses), while Genesis 1 gets one
        // verse. Only the complete chapter counts toward chaptersDone, giving 1.
        record(*(1..6).map { "Psalms 23:$it" }.toTypedArray(), "Genesis 1:1")
        runBlocking { graph.prefs.setCursor("John 3:16") }
        // The cursor arrives from preferences separately from coverage, so it needs its own wait.
        val s = model().until { it.cursor != null }
        assertEquals(1, s.chaptersDone)
        assertEquals(1189, s.totalChapters)
        assertEquals(v("John 3:16"), s.cursor)
        assertEquals(15, s.firstHour.size)
        val shepherd = s.firstHour[1]
        assertEquals("The Shepherd" to "Psalm 23", shepherd.title to shepherd.subtitle)
        // A fully recorded chapter shows a phrase here instead of a count; a partial one shows
        // recorded of total, as with Genesis 1 below.
        assertEquals("in your voice", shepherd.coverageLabel)
        assertEquals("1 of 31", s.firstHour.single { it.title == "In the beginning" }.coverageLabel)
        assertEquals(1, s.firstHourDone)
        val liturgy = runBlocking { graph.plan.liturgy() }
        // The expected kathisma comes from the same liturgy and today's weekday, so the assertion
        // holds on any day the test runs.
        assertEquals(liturgy.kathismaFor(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)), s.todayKathisma)
        assertTrue(s.circumstances.isNotEmpty())
    }

    @Test
    fun planEntriesCarryTheirReferenceCoverageAndTime() = runBlocking {
        record("Romans 8:31", "Romans 8:32")
        val vm = model()
        // Verses 31 through 39 make nine, and two of them are recorded, hence "2 of 9".
        val romans = vm.resolve(PlanRepository.Passage("Romans", 8, 31, 39))
        assertEquals("Romans 8:31–39" to "Romans 8:31–39", romans.title to romans.subtitle)
        assertEquals("2 of 9" to "2 min", romans.coverageLabel to romans.readingTime)
        // With nothing of Psalm 117 recorded, the coverage label is empty rather than "0 of 2".
        val psalm = vm.psalmEntry(117)
        assertEquals(Triple("Psalm 117", 2, ""), Triple(psalm.title, psalm.total, psalm.coverageLabel))
        // Only the opening 27 characters are compared, so the rest of the preview text is free to
        // change.
        assertEquals("For God so loved the world,", vm.preview(v("John 3:16")).take(27))
    }

    @Test
    fun booksAndChaptersListWhatIsRecordedAndFollowNewTakes() {
        record(*(1..6).map { "Psalms 23:$it" }.toTypedArray(), "Psalms 24:1")
        // Out of order on purpose: the listing keeps the reflections' own order.
        reflect("Psalms 23:1", 2, "second")
        reflect("Psalms 23:1", 1, "first")
        val vm = model()
        vm.openBook("Psalms")
        // Waits for all 150 Psalms chapters; the list is zero-based, so indices 0, 22 and 23 are
        // Psalms 1, 23 and 24.
        var chapters = vm.until { it.chapters.size == 150 }.chapters
        assertEquals(listOf(ChapterState.SILENT, ChapterState.COMPLETE, ChapterState.PARTIAL), listOf(0, 22, 23).map { chapters[it].state })
        // Psalm 24 has one verse recorded out of ten, with an estimated reading time of two
        // minutes.
        assertEquals(listOf(1, 10, 2), listOf(chapters[23].recorded, chapters[23].verses, chapters[23].minutes))

        vm.openChapter(ChapterRef("Psalms", 23))
        val verses = vm.until { it.verses.size == 6 }.verses
        assertTrue(verses.all { it.isRecorded && it.durationMs == 3000L })
        // The reflections come back ordered by ordinal even though ordinal 2 was inserted first.
        assertEquals(listOf("first", "second"), verses[0].reflections.map { it.transcript })
        // Psalm 2 is not Psalm 23: its verses carry none of 23's reflections.
        vm.openChapter(ChapterRef("Psalms", 2))
        assertTrue(vm.until { it.verses.size == 12 }.verses.all { !it.isRecorded && it.reflections.isEmpty() && it.durationMs == null })

        // A refresh lists the open book and chapter again.
        record(*(2..10).map { "Psalms 24:$it" }.toTypedArray(), "Psalms 2:1")
        // record bypasses the view model, so it sees the new takes only after refresh. The wait
        // covers both the chapter list and the open chapter (Psalm 2), whose first verse is now
        // recorded.
        vm.refresh()
        chapters = vm.until { it.chapters[23].state == ChapterState.COMPLETE && it.verses[0].isRecorded }.chapters
        // Index 1 is Psalm 2, which gained its first verse.
        assertEquals(1, chapters[1].recorded)
        vm.closeChapter()
        // closeChapter empties the verse list synchronously, so no wait is needed.
        assertTrue(vm.state.value.verses.isEmpty())
    }

    @Test
    fun quickStartFitsTheMinutesFromWhereTheReaderLeftOff() {
        val vm = model()
        fun pick(cursor: String?, wpm: Int): LibraryViewModel.QuickPick {
            // Both the cursor and the measured words per minute come from preferences; quickStart
            // sizes its span from them.
            runBlocking { graph.prefs.setCursor(cursor); graph.prefs.setMeasuredWpm(wpm) }
            // Waiting until state shows both new values keeps quickStart from using the previous
            // pick's cursor or wpm.
            vm.until { it.cursor == cursor?.let(::v) && it.wpm == wpm }
            var got: LibraryViewModel.QuickPick? = null
            // The result comes only through the callback, so it is captured and awaited. The
            // argument 1 is the number of minutes to fill.
            vm.quickStart(1) { got = it }
            return await({ got })
        }
        // 118 words of Psalm 23 fit 120 a minute; Psalm 24:1 would not.
        assertEquals(LibraryViewModel.QuickPick(v("Psalms 23:1"), v("Psalms 23:6"), "Psalm 23", ChapterRef("Psalms", 23)), pick("Psalms 23:1", 120))
        // With no cursor the canon's first verse opens; a span that is not a whole chapter has none.
        assertEquals(LibraryViewModel.QuickPick(v("Genesis 1:1"), v("Genesis 1:3"), "Genesis 1:1–3", null), pick(null, 60))
        // A verse longer than the minutes is still read.
        assertEquals(v("Esther 8:9"), pick("Esther 8:9", 60).end)
    }

    @Test
    fun memoryWorkStartsAtHearingWhenRecordedAndCanBeForgotten() {
        record("John 3:16")
        val vm = model()
        // John 3:16 has a take and John 3:17–18 does not, which decides the stage each passage
        // starts at.
        vm.addToMemory(v("John 3:16"), v("John 3:16"), "John 3:16")
        vm.addToMemory(v("John 3:17"), v("John 3:18"), "John 3:17–18")
        val s = vm.until { it.memory.size == 2 }
        // Both passages are due as soon as they are added.
        assertEquals(2, s.memoryDue)
        assertEquals(mapOf("John 3:16" to MemoryStage.HEAR.ordinal, "John 3:17–18" to MemoryStage.RECORD.ordinal), s.memory.associate { it.label to it.stage })
        // Only the shared prefix is checked, since both labels begin with it.
        assertTrue(s.message!!.startsWith("John 3:1"))
        vm.removeFromMemory(s.memory.single { it.label == "John 3:16" }.id)
        // Waits on both the size and the due count, since they can update separately.
        assertEquals(listOf("John 3:17–18"), vm.until { it.memory.size == 1 && it.memoryDue == 1 }.memory.map { it.label })
    }

    @Test
    fun playbackQueuesTakesAndReflectionsAsTheModeAllows() {
        record("Psalms 23:1", "Psalms 23:2")
        reflect("Psalms 23:1", 2, "second")
        reflect("Psalms 23:1", 1, "first")
        val vm = model()
        // Each card is reduced to a ¶ marker for reflections plus its first nine characters,
        // enough to tell verses from reflections.
        fun cards() = vm.state.value.listenCards.map { (if (it.isReflection) "¶ " else "") + it.text.take(9) }
        vm.playChapter(ChapterRef("Psalms", 23), QueuePlayer.Mode.WITH_REFLECTIONS)
        // WITH_REFLECTIONS places the reflections after their verse, in ordinal order, then
        // continues with the next verse.
        assertEquals(listOf("The LORD ", "¶ first", "¶ second", "He maketh"), await({ cards() }) { it.size == 4 })
        vm.playSpan(v("Psalms 23:1"), v("Psalms 23:3"), QueuePlayer.Mode.REFLECTIONS_ONLY)
        // REFLECTIONS_ONLY over verses 1–3 yields only the two reflections; verse 3 has no take
        // and adds nothing.
        assertEquals(listOf("¶ first", "¶ second"), await({ cards() }) { it.size == 2 })
        vm.playVerse(v("Psalms 23:2"))
        assertEquals(listOf("He maketh"), await({ cards() }) { it.size == 1 })
        assertEquals("Psalms 23:2", vm.state.value.listenCards.single().reference)
        vm.stopPlayback()
        // stopPlayback clears the playing flag synchronously.
        assertFalse(vm.state.value.playing)
    }

    @Test
    fun voiceLevelsComeFromTheLatestTakeAndTheOnePlaying() {
        speak("Psalms 23:1", 1000)
        speak("Psalms 23:2", 2000)
        val vm = model()
        // The preview uses the latest take, the 2000 ms one: at one level per 50 ms that gives 40,
        // within a tolerance of one.
        vm.readPreviewVoice()
        // One level per 50 ms.
        assertEquals(40.0, vm.until { it.previewVoice != null }.previewVoice!!.size.toDouble(), 1.0)
        vm.playVerse(v("Psalms 23:1"))
        // Playing the 1000 ms take of Psalms 23:1 gives about 20 levels.
        assertEquals(20.0, vm.until { it.listenLevels.isNotEmpty() }.listenLevels.size.toDouble(), 1.0)
    }

    @Test
    fun theCreedIsRecordedKeptAndPlayed() {
        val vm = model()
        val looper = shadowOf(Looper.getMainLooper())
        vm.startCreedRecording()
        // Advancing the main looper 2.5 s runs the recording and its elapsed ticker.
        looper.idleFor(Duration.ofMillis(2500))
        // Elapsed is checked against 2000 rather than 2500 because it updates in steps.
        assertTrue(vm.state.value.creedRecording && vm.state.value.creedElapsedMs >= 2000)
        vm.stopCreedRecording()
        val kept = vm.state.value.creedMs!!
        // The kept length must sit within 100 ms of the 2500 ms that passed.
        assertTrue(kept in 2400..2600)
        // A take under a second leaves the one kept before.
        vm.startCreedRecording()
        looper.idleFor(Duration.ofMillis(500))
        vm.stopCreedRecording()
        assertEquals(kept to false, vm.state.value.creedMs to vm.state.value.creedRecording)
        // A second view model built from scratch reads the same creed length, so the take is
        // persisted and not only held in memory.
        assertEquals(kept, LibraryViewModel(app).until { it.coverage != null }.creedMs)
        vm.playCreed()
        // The label counts the creed as a one-item queue.
        assertEquals("the Creed · 1 of 1", vm.until { it.playingLabel.isNotEmpty() }.playingLabel)
    }

    @Test
    fun sendingRemembersTheChosenLookAndSaysWhyNothingWasBuilt() {
        val vm = model()
        vm.requestSend(v("John 3:16"), v("John 3:17"), "John 3:16–17")
        assertEquals("John 3:16–17", vm.state.value.pendingSend?.title)
        // Dismissing drops the pending send without building anything.
        vm.dismissSend()
        assertNull(vm.state.value.pendingSend)

        vm.requestSend(v("John 3:16"), v("John 3:17"), "John 3:16–17")
        val vigil = VideoStyleChoice(preset = "Vigil", background = "#2A120E")
        // No verse in the span has a take, so the build stops with a message.
        vm.confirmSend(null, asVideo = true, videoChoice = vigil)
        val s = vm.until { !it.packaging && it.message != null }
        assertEquals("none of this is in your voice yet", s.message)
        assertNull(s.pendingSend)
        // The chosen look is remembered and the video introduction is marked as seen even though
        // nothing was built.
        assertEquals(vigil to true, s.video to s.videoIntroSeen)
        assertEquals(vigil, runBlocking { graph.prefs.settings.first().video })
        // Nothing was built, so no chooser activity was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aSendIsBuiltFromTheTakesAndSharedWithTheNote() {
        // Real takes are needed here, because the video is built from recorded audio.
        speak("John 3:16", 1500)
        speak("John 3:17", 1500)
        runBlocking { graph.prefs.setRecipient("Anna") }
        // The reader name shown in state follows the stored recipient preference, so the test
        // waits for it before sending.
        val vm = model().apply { until { it.readerName == "Anna" } }
        vm.requestSend(v("John 3:16"), v("John 3:17"), "John 3:16–17")
        vm.confirmSend("for you", asVideo = true, videoChoice = VideoStyleChoice(preset = "Vigil"))
        // A successful send leaves no message.
        assertNull(vm.until { !it.packaging }.message)
        // The started activity is a chooser; the actual send intent is carried inside
        // EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("video/mp4", send.type)
        // The text is the note, a blank line, then the invitation text built from the title and
        // the reader's name.
        assertEquals("for you\n\n" + Invite.shareText("John 3:16–17 — read by Anna"), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun sharingAsksForANoteUnlessItIsShareNow() {
        val vm = model()
        val file = audio(File(graph.clipStore.sendsDir, "Psalm 23.m4a"))
        fun shared(): Intent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // share only records a pending share that asks for a note; it starts no activity.
        vm.share(file, "Psalm 23")
        assertNull(shadowOf(app).nextStartedActivity)
        vm.confirmShare("for you")
        assertNull(vm.state.value.pendingShare)
        // nextStartedActivity consumes the intent, so each later check sees only newer launches.
        assertEquals("for you\n\n" + Invite.shareText("Psalm 23"), shared().getStringExtra(Intent.EXTRA_TEXT))
        vm.share(file, "Psalm 23")
        // Dismissing discards the pending share without starting anything.
        vm.dismissShare()
        assertNull(shadowOf(app).nextStartedActivity)
        vm.shareNow(file, "Psalm 23")
        // shareNow skips the note, so the text is the invitation alone.
        assertEquals(Invite.shareText("Psalm 23"), shared().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun importBringsRecordingsHomeAndSaysWhatCame() {
        val vm = model()
        val zip = File(app.cacheDir, "old.zip")
        // The archive holds a clip under clips/, a clip at the root, a reflection file and a
        // non-audio file that import must ignore.
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("clips/Psalms_23_1.m4a", "Psalms_23_2.m4a", "Psalms_23_1_R1.m4a", "notes.txt")) {
                out.putNextEntry(ZipEntry(name)); out.write(ByteArray(4096)); out.closeEntry()
            }
        }
        vm.importArchive(Uri.fromFile(zip))
        // Both clip locations count as verses, and the _R1 file counts as one reflection.
        assertEquals("Brought home 2 verses and 1 reflection.", vm.until { it.message != null }.message)
        vm.until { it.coverage?.totalVersesRecorded == 2 && it.coverage?.reflectionCount == 1 }
        vm.importArchive(Uri.fromFile(zip))
        // A second import finds all three recordings already present and adds none.
        vm.until { it.message == "Nothing new was found. 3 recordings were already here." }
        // A picked folder is walked into its subfolders, and a zip inside it is opened too.
        val picked = File(app.cacheDir, "picked/sub").apply { mkdirs() }
        audio(File(picked, "John_3_16.m4a"))
        zip.copyTo(File(picked.parentFile, "old.zip"))
        // The picked tree holds one new clip in a subfolder plus a copy of the same zip; only John
        // 3:16 is new.
        vm.importFolder(FolderDocuments.pick(picked.parentFile!!))
        vm.until { it.message == "Brought home 1 verse." }
        assertTrue(graph.clipStore.clipFile(v("John 3:16")).exists())
    }

    @Test
    fun exportHandsOverTheArchiveOrSaysWhyNot() {
        val vm = model()
        var ready: Pair<File, String>? = null
        vm.exportArchive { f, t -> ready = f to t }
        // With nothing recorded, export reports why and never calls the callback.
        assertEquals("nothing recorded yet", vm.until { it.message != null }.message)
        // Clears the message so the success path can show that it leaves none.
        vm.clearMessage()
        record("Psalms 23:1")
        runBlocking { graph.prefs.setRecipient("Anna") }
        vm.exportArchive { f, t -> ready = f to t }
        val (file, title) = await({ ready })
        // The shared title and the archive's file name are the same string.
        assertEquals(file.nameWithoutExtension, title)
        assertTrue(title.startsWith("Voice Bible — Anna"))
        // The recorded verse is stored under the clips/ folder inside the archive.
        assertTrue(ZipFile(file).use { z -> z.getEntry("clips/Psalms_23_1.m4a") != null })
        assertNull(vm.state.value.message)
    }

    @Test
    fun settingsAreStoredAndTheStateFollowsThem() {
        val vm = model()
        // The surrounding spaces are trimmed before the name is stored.
        vm.setReaderName("  Anna ")
        vm.addRecipient("Ben")
        vm.addRecipient("Cleo")
        // Removal matches regardless of letter case, so the lower-case name removes the
        // capitalised entry.
        vm.removeRecipient("ben")
        val night = VideoStyleChoice(preset = "Midnight")
        vm.setVideoStyle(night)
        vm.setPledge(20)
        vm.setChapterBooks(true)
        // The reader name, the recipients and the video look all surface in state, so one wait
        // covers them.
        val s = vm.until { it.readerName == "Anna" && it.recipients == listOf("Cleo") && it.video == night }
        assertEquals("Anna", s.readerName)
        // The pledge and chapter-books flag are not exposed in this state, so they are checked in
        // the stored settings, polled until the async write lands.
        val stored = await({ runBlocking { graph.prefs.settings.first() } }) { it.pledgeMinutes == 20 && it.chapterBooks }
        // The stored recipient is the trimmed reader name set above.
        assertEquals("Anna", stored.recipient)
    }

    @Test
    fun remindersAreArmedAndTheOnesTakenAwayDisarmed() {
        val vm = model()
        // The shadowed AlarmManager records every alarm the view model schedules.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val morning = Reminder(1, 7, 0, Reminder.ALL_DAYS, Reminder.KIND_PSALMS)
        val evening = Reminder(2, 21, 30, Reminder.WEEKDAYS, Reminder.KIND_CONTINUE)
        vm.setReminders(listOf(morning, evening))
        // Each reminder arms one alarm.
        await({ alarms.scheduledAlarms.size }) { it == 2 }
        vm.setReminders(listOf(evening))
        // Replacing the list cancels the alarm of the reminder that was removed.
        await({ alarms.scheduledAlarms.size }) { it == 1 }
        assertEquals(listOf(evening), runBlocking { graph.prefs.settings.first().reminders })
    }

    @Test
    fun updateCheckLeavesANotice() {
        val manifest = File(app.cacheDir, "version.json")
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        val server = UpdateServer.start(manifest.toPath(), 0)
        // The view model reads the update location from this system property, so the check hits
        // the local server.
        System.setProperty("voicebible.updateUrl", "http://127.0.0.1:${server.address.port}/version.json")
        try {
            val vm = model()
            // The manifest is written after the model loads; a version code of 999 makes it count
            // as newer.
            manifest.writeText("""{"versionCode": 999, "versionName": "9.9", "apk": "http://127.0.0.1/vb.apk", "notes": "Psalms by the day"}""")
            vm.checkForUpdate()
            assertEquals("Version 9.9 is ready: http://127.0.0.1/vb.apk\nPsalms by the day", vm.until { it.notice != null }.notice)
            vm.clearNotice()
            // With the manifest gone the request fails, giving the failure notice.
            manifest.delete()
            vm.checkForUpdate()
            assertEquals("could not reach updates.example", vm.until { it.notice != null }.notice)
        } finally {
            // Clearing the property and stopping the server keep later tests in this process from
            // using them.
            System.clearProperty("voicebible.updateUrl")
            server.stop(0)
        }
    }
}
