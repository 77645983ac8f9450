package ca.zenleren.voicebible

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)

class SmokeTest {
    @Test
    fun resources() {
        val c = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("Voice Bible", c.getString(R.string.app_name))
        assertEquals(0xFF161514.toInt(), c.getColor(R.color.vb_page_ground_dark))
        c.assets.open("text/canon.json").close()
    }
}
