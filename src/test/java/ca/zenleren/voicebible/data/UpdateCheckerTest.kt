/*
 * Tests UpdateChecker.check against a local HTTP server built by UpdateServer, which serves a JSON
 * manifest. Each case writes the manifest to a temporary file, serves it on a system-chosen port,
 * points the voicebible.updateUrl system property at it, and runs the check while blocking. A
 * versionCode above the installed one gives a filled Update, and an equal one gives Update(false).
 * A port that refuses connections gives available false with an error set. The property is cleared
 * after every test so no test sees another's URL.
 */
package ca.zenleren.voicebible.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ca.zenleren.voicebible.stubs.UpdateServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Manifests are built relative to the installed code read from the package manager, so the
     * tests hold whatever that code is.
     */
    private val installed = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode

    /** Serves [manifest] from the stand-in, points the check at it and runs it. */
    private fun check(manifest: String): UpdateChecker.Update {
        // Port 0 lets the system pick a free port, and the real port is read back from
        // server.address.
        val server = UpdateServer.start(tmp.newFile().apply { writeText(manifest) }.toPath(), 0)
        System.setProperty("voicebible.updateUrl", "http://127.0.0.1:${server.address.port}/version.json")
        try {
            return runBlocking { UpdateChecker.check(app) }
        } finally {
            // Stopping in finally frees the port even when the check throws.
            server.stop(0)
        }
    }

    @After fun clear() { System.clearProperty("voicebible.updateUrl") }

    @Test
    fun aNewerManifestReportsTheUpdate() {
        val update = check("""{"versionCode": ${installed + 1}, "versionName": "1.1", "apk": "http://127.0.0.1/vb-1.1.apk", "notes": "Reminders open the reading."}""")
        assertEquals(UpdateChecker.Update(true, "1.1", "http://127.0.0.1/vb-1.1.apk", "Reminders open the reading."), update)
    }

    @Test
    fun noNewerManifestReportsNoneAndNoServerTheError() {
        // The installed version itself is not an update.
        assertEquals(UpdateChecker.Update(false), check("""{"versionCode": $installed, "versionName": "1.0"}"""))
        // A port nothing listens on any more.
        val port = UpdateServer.start(tmp.newFile().toPath(), 0).run { address.port.also { stop(0) } }
        System.setProperty("voicebible.updateUrl", "http://127.0.0.1:$port/version.json")
        val failed = runBlocking { UpdateChecker.check(app) }
        assertEquals(false, failed.available)
        assertNotNull(failed.error)
    }
}
