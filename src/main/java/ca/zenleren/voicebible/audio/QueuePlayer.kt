package ca.zenleren.voicebible.audio

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

/**
 * Plays the day's recorded segments as one queue — already-captured audio only.
 *
 * Backed by ExoPlayer: gapless playback, seam measurement and adjustable speed.
 *
 * There is one queue: the whole day's reading is one continuous listen (verse →
 * that verse's reflection → next), not a playlist you pick from.
 */
class QueuePlayer(context: Context) {

    // handleAudioFocus — becomeNoisy handling (peeling earbuds pauses, doesn't blare)
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(),
            /* handleAudioFocus = */ true,
        )
        .setHandleAudioBecomingNoisy(true)
        .build()

    // A measured transition between two consecutive queue items.
    data class Seam(val fromLabel: String, val toLabel: String, val measuredMs: Long, val crossesKind: Boolean)

    data class Item(
        val label: String,
        val file: File,
        val kind: Kind,              // VERSE / REFLECTION — a seam crossing kinds is the joint that matters
        val durationMs: Long,
        // When set, this item plays ONLY this span of `file`. Null = the whole file.
        val clipStartMs: Long? = null,
        val clipEndMs: Long? = null,
    ) {
        enum class Kind { VERSE, REFLECTION }
    }

    /** Which kinds of segments to listen to. */
    enum class Mode(val label: String) {
        VERSES_ONLY("Verses only"),
        WITH_REFLECTIONS("+ Reflections"),
        REFLECTIONS_ONLY("Reflections only"),
    }

    var speed: Float
        get() = player.playbackParameters.speed
        set(value) { player.setPlaybackSpeed(value) }
    private val seams = mutableListOf<Seam>()
    private var lastTransitionAt: Long = 0L
    private var lastIndex = -1

    private var queue: List<Item> = emptyList()

    /**
     * Null when the queue is empty or the player index lies outside it.
     */
    val currentItem: Item? get() = queue.getOrNull(player.currentMediaItemIndex)

    val measuredSeams: List<Seam> get() = seams.toList()

    /** Whole-queue progress — index-aware, robust to a still-loading duration. */
    fun queueProgress(): Float {
        if (queue.isEmpty()) return 0f
        val total = queue.sumOf { it.durationMs }
        if (total <= 0L) return 0f
        // Uses each Item's durationMs, not the player's, so an unloaded duration cannot skew it.
        // Example: 4000, 6000, 10000 ms at index 1, 3000 ms in: (4000+3000)/20000 = 0.35.
        val done = queue.take(player.currentMediaItemIndex).sumOf { it.durationMs }
        val inItem = player.currentPosition.coerceAtLeast(0L)
        return ((done + inItem).toFloat() / total).coerceIn(0f, 1f)
    }

    /** What's playing + where you are in the queue — for the calm Listen screen. */
    fun positionLabel(): String {
        val item = queue.getOrNull(player.currentMediaItemIndex) ?: return ""
        // Index is shown 1-based: index 2 of 5 reads "3 of 5".
        return "${item.label} · ${player.currentMediaItemIndex + 1} of ${queue.size}"
    }

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Seam gap = time since the last transition minus the previous item's length.
            val now = SystemClock.elapsedRealtime()
            val newIndex = player.currentMediaItemIndex
            // The first transition after play() only records the index and time. With nothing
            // before it, no seam is measured; nor after a seek or skip, which plays no seam.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO &&
                lastIndex in queue.indices && newIndex in queue.indices && lastTransitionAt != 0L
            ) {
                val from = queue[lastIndex]
                // Example: previous item 5000 ms, transition 5120 ms after the last one: seam 120
                // ms. A shorter gap clamps to 0.
                val measured = (now - lastTransitionAt) - from.durationMs
                seams.add(Seam(from.label, queue[newIndex].label,
                    measured.coerceAtLeast(0L), from.kind != queue[newIndex].kind))
            }
            lastIndex = newIndex
            lastTransitionAt = now
        }

        override fun onPlayerError(error: PlaybackException) {
            // Offline / bad file shouldn't kill the morning listen: log it and go on to the next.
            Log.e(TAG, "playback failed on ${currentItem?.label}", error)
            if (player.hasNextMediaItem()) { player.seekToNextMediaItem(); player.prepare() }
        }
    }

    init {
        player.addListener(listener)
    }

    /**
     * Start (or replace) the queue and play it from [startIndex] — how you enter the day's
     * reading: tap verse N and flow onward from there.
     */
    fun play(items: List<Item>, startIndex: Int = 0) {
        // Seam state is reset with the queue, so no seam pairs an item from the old queue with one
        // from the new.
        queue = items
        seams.clear()
        lastIndex = -1
        lastTransitionAt = 0L
        // An empty list clears the player, so nothing from the previous queue keeps playing.
        if (items.isEmpty()) { player.clearMediaItems(); return }
        val mediaItems = items.map { item ->
            val builder = MediaItem.Builder().setUri(item.file.toURI().toString())
            // A clipped item gets a clipping window over its file.
            if (item.clipStartMs != null && item.clipEndMs != null) {
                builder.setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(item.clipStartMs)
                        .setEndPositionMs(item.clipEndMs)
                        .build(),
                )
            }
            builder.build()
        }
        // Position 0 is relative to the item, so a clipped item starts at its clip start.
        player.setMediaItems(mediaItems, startIndex, /* startPositionMs = */ 0)
        player.prepare()
        player.playWhenReady = true
    }

    /** Play a single item on its own (single-note / reflection listening). */
    fun playOne(item: Item) = play(listOf(item), 0)

    fun pause()  { player.pause() }
    fun resume() { player.playWhenReady = true }
    /**
     * The queue is cleared too, so progress reads 0 and the label reads empty afterwards.
     */
    fun stop()   { player.stop(); player.clearMediaItems(); queue = emptyList() }

    fun seekToItem(index: Int) {
        // Out-of-range indices are ignored.
        if (index in queue.indices) {
            player.seekTo(index, /* positionMs = */ 0)
        }
    }

    fun release() {
        // The listener is removed first so no callback touches the queue after release.
        player.removeListener(listener)
        player.release()
    }

    /** Summary of the measured transitions. */
    fun seamReport(): String {
        if (seams.isEmpty()) return "no transitions yet"
        val worst = seams.maxByOrNull { it.measuredMs }
        val crossingSeams = seams.filter { it.crossesKind }
        // Integer division: seams of 100 and 101 ms average 100.
        val avg = seams.sumOf { it.measuredMs } / seams.size
        return buildString {
            append("${seams.size} seams, avg ${avg}ms, worst ${worst?.measuredMs}ms")
            if (crossingSeams.isNotEmpty()) {
                append(" | verse<->reflection: ")
                append(crossingSeams.joinToString(", ") { "${it.measuredMs}ms" })
            }
        }
    }

    companion object {
        private const val TAG = "QueuePlayer"
    }
}
