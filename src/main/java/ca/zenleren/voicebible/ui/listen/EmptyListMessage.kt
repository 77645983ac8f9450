package ca.zenleren.voicebible.ui.listen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

/**
 * The message shown as a list item while the list has nothing in it,
 * set in the dimmed text colour.
 */
@Composable
fun LazyItemScope.EmptyListMessage() {
    val dim = vb.dim
    // Being a LazyItemScope extension, this can only be called from inside a lazy list's item
    // block; it adds vertical padding only, never horizontal.
    Text(
        text = "Nothing yet. The first psalm you read will appear here, and you " +
            "will be able to hear it back and send it to someone.",
        style = VbType.bodyItalic,
        color = dim,
        modifier = Modifier.padding(vertical = VbSpace.m),
    )
}
