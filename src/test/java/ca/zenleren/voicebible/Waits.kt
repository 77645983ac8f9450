package ca.zenleren.voicebible

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Lets [ms] pass on the app's clock, then more in short steps until [done] (Room and DataStore
 * answer on their own threads); a time-out reports [state].
 */
fun pass(state: () -> Any?, ms: Long = 0, done: () -> Boolean = { true }) {
    val main = shadowOf(Looper.getMainLooper())
    main.idleFor(Duration.ofMillis(ms))
    val end = System.nanoTime() + 10_000_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "timed out in ${state()}" }
        Thread.sleep(2); main.idleFor(Duration.ofMillis(20))
    }
}
