/*
 * Persists user settings in a Preferences DataStore file named "settings" and exposes them all as
 * a single Flow of VbSettings. Each mutator is a suspend edit that writes or removes a few keys.
 * The flow then re-emits the whole object with those changes applied. Absent keys are filled with
 * defaults when read, so a fresh install and cleared keys look the same. The collaborator list is
 * packed into one string with a control-character separator, and reminders go through Reminder's
 * encode and decode pair.
 */
package ca.zenleren.voicebible.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.core.DataStore
import ca.zenleren.voicebible.model.Formulas
import ca.zenleren.voicebible.model.Reminder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate keeps one DataStore per process for this file. Creating a
 * second DataStore on the same file would conflict with it, so all access goes through this
 * extension.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * User settings + resume cursor, plus the collaborator list and the
 * video-export style picker.
 */
class VbPrefs(private val context: Context) {
  // Re-maps the full preference snapshot on every DataStore write, including writes to keys this
  // class does not define. Collectors therefore may see repeated equal VbSettings values.
  val settings: Flow<VbSettings> = context.dataStore.data.map { p ->
    val csv = p[Keys.recipients]
    VbSettings(
      wpm = p[Keys.wpm] ?: VbSettings.DEFAULT_WPM,
      recipient = p[Keys.recipient] ?: "",
      pledgeMinutes = p[Keys.pledge] ?: VbSettings.DEFAULT_PLEDGE,
      darkTheme = p[Keys.dark] ?: true,
      playCommentary = p[Keys.playCommentary] ?: true,
      setupComplete = p[Keys.setupComplete] ?: false,
      cursorRef = p[Keys.cursorRef],
      recipients = if (csv == null) emptyList()
      else csv.split(RECIPIENT_SEP).filter { it.isNotBlank() },
      video = VideoStyleChoice(
        preset = p[Keys.videoPreset] ?: "Candlelight",
        background = p[Keys.videoBg] ?: "#161514",
        text = p[Keys.videoText] ?: "#EFECE6",
        transition = p[Keys.videoTransition] ?: "still",
        viz = p[Keys.videoViz] ?: "candle",
        commentaryContrast = p[Keys.videoCommentaryContrast] ?: true,
        commentaryFullViz = p[Keys.videoCommentaryFullViz] ?: true,
      ),
      noiseSuppression = p[Keys.noiseSuppression] ?: false,
      videoIntroSeen = p[Keys.videoIntroSeen] ?: false,
      reminders = Reminder.decodeAll(p[Keys.reminders]),
      themeAccent = p[Keys.themeAccent] ?: "gold",
      themeTexture = p[Keys.themeTexture] ?: true,
      themeCandle = p[Keys.themeCandle] ?: true,
      announceChapters = p[Keys.announceChapters] ?: true,
      chapterBooks = p[Keys.chapterBooks] ?: false,
    )
  }

  suspend fun setMeasuredWpm(wpm: Int) = context.dataStore.edit {
    // Clamps to the range's endpoints, so a measurement below WPM_RANGE.first is stored as first
    // and one above last is stored as last.
    val r = Formulas.WPM_RANGE
    it[Keys.wpm] = wpm.coerceIn(r.first, r.last)
  }
  suspend fun setRecipient(name: String) = context.dataStore.edit { it[Keys.recipient] = name.trim() }

  /** Appends `name` to the collaborator list (dedup case-insensitively,
   *  preserving insertion order). */
  suspend fun addRecipient(name: String) = context.dataStore.edit {
    // Any separator inside the name becomes a space, so one name can never be split into two
    // entries when the list is read back.
    val v = name.trim().replace(RECIPIENT_SEP, ' ')
    if (v.isBlank()) return@edit
    val current = (it[Keys.recipients] ?: "").split(RECIPIENT_SEP).filter { s -> s.isNotBlank() }
    // Duplicate check ignores case: adding "ann" when "Ann" is present changes nothing and keeps
    // the stored "Ann" casing.
    if (current.any { s -> s.equals(v, ignoreCase = true) }) return@edit
    it[Keys.recipients] = (current + v).joinToString(RECIPIENT_SEP.toString())
  }

  suspend fun removeRecipient(name: String) = context.dataStore.edit {
    val current = (it[Keys.recipients] ?: "").split(RECIPIENT_SEP).filter { s -> s.isNotBlank() }
    val target = name.trim()
    // Drops every case-insensitive match and always rewrites the key, even when nothing matched.
    // An emptied list is stored as "", not removed.
    it[Keys.recipients] = current.filterNot { s -> s.equals(target, ignoreCase = true) }
      .joinToString(RECIPIENT_SEP.toString())
  }

  // All seven style fields are written in one edit, so the settings flow never emits a
  // half-applied style.
  suspend fun setVideoStyle(choice: VideoStyleChoice) = context.dataStore.edit {
    it[Keys.videoPreset] = choice.preset
    it[Keys.videoBg] = choice.background
    it[Keys.videoText] = choice.text
    it[Keys.videoTransition] = choice.transition
    it[Keys.videoViz] = choice.viz
    it[Keys.videoCommentaryContrast] = choice.commentaryContrast
    it[Keys.videoCommentaryFullViz] = choice.commentaryFullViz
  }
  suspend fun setPledge(minutes: Int) = context.dataStore.edit { it[Keys.pledge] = minutes }
  suspend fun setDarkTheme(dark: Boolean) = context.dataStore.edit { it[Keys.dark] = dark }
  suspend fun setPlayCommentary(on: Boolean) = context.dataStore.edit { it[Keys.playCommentary] = on }
  suspend fun setSetupComplete(done: Boolean) = context.dataStore.edit { it[Keys.setupComplete] = done }
  suspend fun setCursor(ref: String?) = context.dataStore.edit {
    // Removing rather than storing an empty string makes cursorRef read back as null.
    if (ref == null) it.remove(Keys.cursorRef) else it[Keys.cursorRef] = ref
  }
  /** Clears the setup gate together with the values chosen during setup. */
  suspend fun resetSetup() = context.dataStore.edit {
    // After these removals the flow reports default wpm, pledge and recipient and an incomplete
    // setup. The cursor, recipient list, reminders, theme and video choices are left intact.
    it.remove(Keys.setupComplete)
    it.remove(Keys.wpm)
    it.remove(Keys.recipient)
    it.remove(Keys.pledge)
  }

  suspend fun setNoiseSuppression(on: Boolean) = context.dataStore.edit { it[Keys.noiseSuppression] = on }
  suspend fun setVideoIntroSeen(seen: Boolean) = context.dataStore.edit { it[Keys.videoIntroSeen] = seen }

  suspend fun setReminders(list: List<Reminder>) = context.dataStore.edit {
    // Stored as one string; the settings flow passes it, possibly null, to Reminder.decodeAll.
    it[Keys.reminders] = Reminder.encodeAll(list)
  }
  suspend fun setThemeAccent(accent: String) = context.dataStore.edit { it[Keys.themeAccent] = accent }
  suspend fun setThemeTexture(on: Boolean) = context.dataStore.edit { it[Keys.themeTexture] = on }
  suspend fun setThemeCandle(on: Boolean) = context.dataStore.edit { it[Keys.themeCandle] = on }
  suspend fun setAnnounceChapters(on: Boolean) = context.dataStore.edit { it[Keys.announceChapters] = on }
  suspend fun setChapterBooks(on: Boolean) = context.dataStore.edit { it[Keys.chapterBooks] = on }

  // The string arguments are the on-disk key names, which differ from the property names (dark is
  // stored as "theme_dark"). Changing a string here makes existing stored values unreachable, so
  // they read as defaults.
  private object Keys {
    val wpm = intPreferencesKey("wpm")
    val recipient = stringPreferencesKey("recipient")
    val pledge = intPreferencesKey("pledge")
    val dark = booleanPreferencesKey("theme_dark")
    val playCommentary = booleanPreferencesKey("plCom")
    val setupComplete = booleanPreferencesKey("setupComplete")
    val cursorRef = stringPreferencesKey("cursorRef")
    val recipients = stringPreferencesKey("recipients")
    val videoPreset = stringPreferencesKey("vidPreset")
    val videoBg = stringPreferencesKey("vidBg")
    val videoText = stringPreferencesKey("vidText")
    val videoTransition = stringPreferencesKey("vidTrans")
    val videoViz = stringPreferencesKey("vidViz")
    val videoCommentaryContrast = booleanPreferencesKey("vidComContrast")
    val videoCommentaryFullViz = booleanPreferencesKey("vidComFullViz")
    val noiseSuppression = booleanPreferencesKey("noiseSuppress")
    val videoIntroSeen = booleanPreferencesKey("vidIntroSeen")
    val reminders = stringPreferencesKey("reminders")
    val themeAccent = stringPreferencesKey("themeAccent")
    val themeTexture = booleanPreferencesKey("themeTexture")
    val themeCandle = booleanPreferencesKey("themeCandle")
    val announceChapters = booleanPreferencesKey("announceChapters")
    val chapterBooks = booleanPreferencesKey("chapterBooks")
  }

  private companion object {
    // ASCII Unit Separator — stripped from names on add, so the recipient
    // list round-trips through a single string-typed DataStore preference.
    val RECIPIENT_SEP = 31.toChar()
  }
}
