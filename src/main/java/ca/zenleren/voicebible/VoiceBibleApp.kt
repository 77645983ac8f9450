/*
 * Application that holds the shared container, built on first access with itself as the context.
 */
package ca.zenleren.voicebible

import android.app.Application

class VoiceBibleApp : Application() {

    /** The app's one set of shared objects, made on first use. */
    val graph: AppContainer by lazy { AppContainer(this) }
}
