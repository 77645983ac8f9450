/*
 * Test helpers that pace the Robolectric main looper against work done on other threads. pass
 * moves the looper clock on, then polls a condition. settleSettings queues a no-op settings write
 * and waits on it through pass.
 */
package ca.zenleren.voicebible

import android.content.Context
import android.os.Looper
import ca.zenleren.voicebible.data.prefs.dataStore
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

/**
 * Lets [ms] pass on the app's clock, then more in short steps until [done] (Room and DataStore
 * answer on their own threads); a time-out reports [state].
 */
fun pass(state: () -> Any?, ms: Long = 0, done: () -> Boolean = { true }) {
    val main = shadowOf(Looper.getMainLooper())
    main.idleFor(Duration.ofMillis(ms))
    // The ten-second limit counts real time, not looper time.
    val end = System.nanoTime() + 10_000_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "timed out in ${state()}" }
        // Each round sleeps 2 ms of real time so other threads can post, then runs 20 ms of the
        // looper so what they posted is handled.
        Thread.sleep(2); main.idleFor(Duration.ofMillis(20))
    }
}

/**
 * Lets the settings writes that the app left under way finish, for a test's end: an edit begun on the main
 * looper runs its change there, and a test that ends first leaves the settings store waiting on it for the
 * rest of the JVM. A no-op edit queues behind them while the main looper runs.
 */
fun settleSettings(app: Context) {
    val done = AtomicBoolean()
    // On IO, updateData waits its turn behind the pending writes; the flag is set only after it
    // returns.
    CoroutineScope(Dispatchers.IO).launch { app.dataStore.updateData { it }; done.set(true) }
    pass({ "settings writes" }) { done.get() }
}
