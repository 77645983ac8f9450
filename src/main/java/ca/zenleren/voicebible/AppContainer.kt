/*
 * Builds the app's shared data layer once: the database, preferences, file stores and
 * repositories, then the exporter, importer and send service that combine them. Kotlin initialises
 * these properties in declaration order, so each one may only take properties declared above it.
 */
package ca.zenleren.voicebible

import android.content.Context
import ca.zenleren.voicebible.data.AnnouncementStore
import ca.zenleren.voicebible.data.ClipStore
import ca.zenleren.voicebible.data.RecordingImporter
import ca.zenleren.voicebible.data.coverage.CoverageRepository
import ca.zenleren.voicebible.data.db.VbDatabase
import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.data.prefs.VbPrefs
import ca.zenleren.voicebible.data.send.ArchiveExporter
import ca.zenleren.voicebible.data.send.SendService
import ca.zenleren.voicebible.data.text.BibleRepository

/** The objects the screens and view models share, each made once for the app. */
class AppContainer(context: Context) {
    val db: VbDatabase = VbDatabase.open(context)
    val prefs = VbPrefs(context)
    val clipStore = ClipStore(context.filesDir, db)
    val bible = BibleRepository(context.assets)
    val announcements = AnnouncementStore(context.filesDir)
    val plan = PlanRepository(context.assets)
    /**
     * Coverage, exporter, importer and sends must stay below the db, stores and bible they are
     * handed, or they would receive a property that is not yet set.
     */
    val coverage = CoverageRepository(db, bible)
    val exporter = ArchiveExporter(clipStore, db, announcements)
    val importer = RecordingImporter(context, clipStore, announcements)
    val sends = SendService(context, clipStore, db, bible, announcements)
}
