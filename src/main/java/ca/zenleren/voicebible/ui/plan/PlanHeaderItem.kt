/*
 * Draws the heading block of the plan list in a padded column: the caller's today string as a
 * kicker, a short gap, the fixed title and a dimmed note that describes the cycle.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

@Composable
internal fun LazyItemScope.PlanHeaderItem(today: String) {
    // Top padding of m and bottom padding of s set this block apart from the rows below it.
    Column(Modifier.padding(top = VbSpace.m, bottom = VbSpace.s)) {
        // The today text is shown exactly as the caller passes it, with no formatting here.
        Kicker(today)
        Spacer(Modifier.height(VbSpace.xs))
        Text("The Plan", color = vb.ink, style = VbType.title)
        Text(
            "The common cycle — the Psalter across a week, and the readings a reader meets again and again.",
            color = vb.dim,
            style = VbType.note,
        )
    }
}
