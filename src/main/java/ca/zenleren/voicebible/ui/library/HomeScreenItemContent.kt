package ca.zenleren.voicebible.ui.library

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

// Scripture entry on Home: tapping anywhere on the block opens the books.
@Composable
fun LazyItemScope.HomeScreenItemContent(
    onScripture: () -> Unit,
    state: LibraryViewModel.State,
) {
        // Padding comes before pointerInput, so the tap area is the padded-in content and taps in
        // the horizontal screen margin do nothing.
        Column(
            modifier = Modifier
                .padding(horizontal = VbSpace.screenH)
                .pointerInput(Unit) {
                    // The Unit key keeps one tap detector across recompositions.
                    detectTapGestures(onTap = { onScripture() })
                },
        ) {
            Hairline()
            Spacer(Modifier.height(VbSpace.s))
            Row {
                Kicker("scripture")
                // The weighted spacer takes the leftover row width, pushing the label to the right
                // edge.
                Spacer(Modifier.weight(1f))
                Text(
                    "OPEN THE BOOKS",
                    color = vb.goldSoft,
                    style = VbType.labelTight,
                )
            }
            Spacer(Modifier.height(VbSpace.xs))
            Text(
                "All sixty-six books, on the Read page",
                color = vb.ink,
                style = VbType.rowValue,
            )
            // Both counts are shown as they are, so an empty library reads "0 of 0".
            Text(
                "${state.chaptersDone} of ${state.totalChapters} chapters are in your voice",
                color = vb.dim,
                style = VbType.metaSmall,
            )
            Spacer(Modifier.height(VbSpace.s))
        }
}
