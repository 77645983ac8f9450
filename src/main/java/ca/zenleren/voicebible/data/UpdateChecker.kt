/*
 * Reads the installed build's versionCode, fetches a JSON manifest on the IO dispatcher, and
 * compares the manifest's versionCode against it. Any failure while fetching or parsing is turned
 * into an Update with available false and an error message instead of being thrown.
 */
package ca.zenleren.voicebible.data

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks a hosted JSON manifest for a newer APK than the installed one, fetched with plain
 * [HttpURLConnection].
 */
object UpdateChecker {
    private const val TAG = "UpdateChecker"
    private const val MANIFEST_URL = "https://updates.example/version.json"

    /**
     * Available false with a null error means the installed build is current; a non-null error
     * means the check itself failed.
     */
    data class Update(
        val available: Boolean,
        val versionName: String = "",
        val url: String = "",
        val notes: String = "",
        val error: String? = null,
    )

    suspend fun check(context: Context): Update = withContext(Dispatchers.IO) {
        /**
         * If the version cannot be read, current becomes 0, so any manifest versionCode above 0
         * counts as newer.
         */
        val current = try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (e: Exception) {
            Log.w(TAG, "could not read own version", e)
            0L
        }
        try {
            // The system property points the check at another server, e.g. a local stand-in.
            val conn = URL(System.getProperty("voicebible.updateUrl", MANIFEST_URL)).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.setRequestProperty("Accept", "application/json")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val json = JSONObject(body)
            // A manifest without versionCode yields 0, which is never greater than current, so it
            // never reports an update.
            val remote = json.optLong("versionCode", 0L)
            // Installed 12 and manifest 13 gives an available update; a manifest of 12 or lower
            // does not.
            if (remote > current) {
                Update(
                    available = true,
                    versionName = json.optString("versionName"),
                    url = json.optString("apk", "https://updates.example"),
                    notes = json.optString("notes"),
                )
            } else {
                Update(available = false)
            }
        } catch (e: Exception) {
            Log.w(TAG, "update check failed", e)
            Update(available = false, error = "could not reach updates.example")
        }
    }
}
