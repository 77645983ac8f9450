/*
 * Renders an editor that never holds the style choice itself. Each tap builds a new
 * VideoStyleChoice, either with copy or with VideoStyle.choiceOf, and hands it to onChoice, so the
 * caller must store it and recompose with it before any highlight moves. The choice is resolved
 * into a VideoStyle once per composition, and that one resolved style feeds both the sample card
 * and the full preview dialog. Each swatch and chip decides its own highlight by comparing its
 * value against a field of the current choice. The only local state is whether the preview dialog
 * is open.
 */
package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ca.zenleren.voicebible.data.prefs.VideoStyleChoice
import ca.zenleren.voicebible.model.VideoStyle
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

/**
 * Editor for a video's look: a live sample card, a preview button, then
 * designs, backgrounds, text colours, the way verses enter the frame, and
 * the visualization. Unless hidden, commentary card options follow.
 */
@Composable
fun VideoStyleEditor(
    choice: VideoStyleChoice,
    onChoice: (VideoStyleChoice) -> Unit,
    hideCommentary: Boolean = false,
    /** Levels handed to the preview dialog. */
    previewVoice: FloatArray = FloatArray(0),
    /** Called as the preview opens. */
    onPlay: () -> Unit = {},
) {
    // The card and the dialog read this same resolved instance, so the static sample and the
    // moving preview always agree.
    val style = VideoStyle.from(choice)
    // Full-motion preview dialog, opened by the preview button.
    var previewing by remember { mutableStateOf(false) }
    if (previewing) {
        // The dialog's dismiss callback clears the flag, and the next recomposition drops the
        // dialog from composition.
        VideoPreviewDialog(style, previewVoice) { previewing = false }
    }
    Column(verticalArrangement = Arrangement.spacedBy(VbSpace.s)) {
        PreviewCard(style)
        // onPlay runs before the flag is set, inside the same click, so the caller's side effect
        // starts before the dialog is first composed.
        PrimaryButton(
            "preview",
            Modifier.fillMaxWidth(),
            subLabel = "the Lord's Prayer, moving as your videos will",
            onClick = { onPlay(); previewing = true },
        )

        Kicker("a design, by name", vb.dim)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            verticalArrangement = Arrangement.spacedBy(VbSpace.xxs),
        ) {
            // A preset is highlighted only when its name matches case-insensitively and its whole
            // choice equals the current background, text, transition and viz. If you pick a preset
            // and then change its background, choice.preset still holds that name, but the
            // comparison fails and no preset lights up. The commentary flags are not part of this
            // comparison.
            VideoStyle.PRESETS.forEach { p ->
                val selected = choice.preset.equals(p.name, ignoreCase = true) &&
                    VideoStyle.choiceOf(p).let {
                        // Colour hex strings are compared ignoring case, so a lowercase and an
                        // uppercase spelling of the same colour both match. Transition and viz
                        // keys must match exactly.
                        it.background.equals(choice.background, true) && it.text.equals(choice.text, true) &&
                            it.transition == choice.transition && it.viz == choice.viz
                    }
                // The choice is rebuilt from choiceOf instead of copied, so every field it sets
                // replaces what the user had chosen before.
                PresetSwatch(p, selected) { onChoice(VideoStyle.choiceOf(p)) }
            }
        }

        Kicker("background", vb.dim)
        Row(
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            verticalAlignment = Alignment.Top,
        ) {
            VideoStyle.BACKGROUNDS.forEach { hex ->
                ColorSwatch(hex, choice.background.equals(hex, true)) {
                    // copy keeps the preset name while the background changes, which is why the
                    // preset highlight drops after this tap.
                    onChoice(choice.copy(background = hex))
                }
            }
        }

        Kicker("text", vb.dim)
        Row(
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            verticalAlignment = Alignment.Top,
        ) {
            VideoStyle.TEXTS.forEach { hex ->
                ColorSwatch(hex, choice.text.equals(hex, true)) {
                    // This behaves like the background row: the preset name survives, but the
                    // preset's full match no longer holds.
                    onChoice(choice.copy(text = hex))
                }
            }
        }

        Kicker("how the words move", vb.dim)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            verticalArrangement = Arrangement.spacedBy(VbSpace.xxs),
        ) {
            // The choice stores the transition's key, not the entry. If the stored key matches no
            // entry, no chip shows as selected.
            VideoStyle.Transition.entries.forEach { t ->
                Chip(t.label, selected = choice.transition == t.key) {
                    onChoice(choice.copy(transition = t.key))
                }
            }
        }

        Kicker("the voice, visible", vb.dim)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            verticalArrangement = Arrangement.spacedBy(VbSpace.xxs),
        ) {
            // The viz chips work the same way: the key is stored, and the highlight comes from
            // comparing keys.
            VideoStyle.Viz.entries.forEach { v ->
                Chip(v.label, selected = choice.viz == v.key) {
                    onChoice(choice.copy(viz = v.key))
                }
            }
        }

        // This hides only the controls. The two commentary flags stay in the choice and are
        // carried along by every copy above.
        if (!hideCommentary) {
            Kicker("commentary cards", vb.dim)
            Row(
                horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip inverts only its own flag. The two flags are independent, so both can
                // be on at once.
                Chip("their own colours", selected = choice.commentaryContrast) {
                    onChoice(choice.copy(commentaryContrast = !choice.commentaryContrast))
                }
                Chip("full-screen visualization", selected = choice.commentaryFullViz) {
                    onChoice(choice.copy(commentaryFullViz = !choice.commentaryFullViz))
                }
            }
            Text(
                "Your spoken reflections appear between verses. With these on, " +
                    "their cards flip to the accent colour and the visualization " +
                    "fills the screen.",
                color = vb.dim,
                style = VbType.helperItalic,
            )
        }
    }
}

/** A miniature page: the chosen background, a small heading, a line of
 *  scripture, a sketch of the visualization and its labels. */
@Composable
private fun PreviewCard(style: VideoStyle) {
    // The resolved style carries colour values ready for Color. The choice, by contrast, carries
    // hex strings.
    val bg = Color(style.background)
    val ink = Color(style.text)
    val accent = Color(style.accent)
    // Modifier order matters here: the border is drawn, then the rounded fill, and padding comes
    // last so the text sits inside the coloured area.
    Column(
        Modifier
            .fillMaxWidth()
            .border(VbSize.hairline, vb.line, VbRadius.default)
            .background(bg, VbRadius.default)
            .padding(VbSpace.m),
        verticalArrangement = Arrangement.Top,
    ) {
        // The heading and verse are fixed sample text. Only their colours, and the sketch below
        // them, follow the style.
        Text("PSALM 23 · 1", color = accent, style = VbType.labelTight)
        Spacer(Modifier.height(2.dp))
        Box(Modifier.width(38.dp).height(2.dp).background(accent))
        Spacer(Modifier.height(VbSpace.xs))
        Text(
            "The Lord is my shepherd; I shall not want.",
            color = ink,
            style = VbType.passage,
        )
        Spacer(Modifier.height(VbSpace.s))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Bottom,
        ) {
            // Each branch is a static sketch with hard-coded sizes, not a live level meter. NONE
            // leaves the row empty, so only the labels show.
            when (style.viz) {
                VideoStyle.Viz.NONE -> Unit
                VideoStyle.Viz.BARS -> {
                    // These are eight bars between 6 and 22 dp tall. The row aligns them to the
                    // bottom, so they rise from a common floor.
                    listOf(6, 14, 22, 12, 18, 8, 15, 10).forEach { h ->
                        Box(
                            Modifier
                                .padding(horizontal = 2.dp)
                                .width(4.dp)
                                .height(h.dp)
                                .background(accent, VbRadius.chip),
                        )
                    }
                }
                VideoStyle.Viz.WAVE -> {
                    // Each bar overrides the row's bottom alignment with CenterVertically. The ten
                    // heights, up to 26 dp, therefore spread evenly above and below a middle line.
                    listOf(10, 22, 6, 18, 26, 12, 20, 8, 16, 24).forEach { h ->
                        Box(
                            Modifier
                                .align(Alignment.CenterVertically)
                                .padding(horizontal = 1.dp)
                                .width(2.dp)
                                .height(h.dp)
                                .background(accent, VbRadius.chip),
                        )
                    }
                }
                VideoStyle.Viz.ORB -> {
                    // The orb is filled at 80% alpha, while the ring below is only outlined in the
                    // full accent colour.
                    Box(Modifier.size(20.dp).background(accent.copy(alpha = 0.8f), VbRadius.round))
                }
                VideoStyle.Viz.RING -> {
                    Box(Modifier.size(22.dp).border(2.dp, accent, VbRadius.round))
                }
                VideoStyle.Viz.CANDLE -> {
                    Text("🕯", color = accent, style = VbType.rowValue)
                }
            }
        }
        // The caption names the current transition and viz by their labels. It is right-aligned
        // and drawn in the text colour at 55% alpha.
        Text(
            "${style.transition.label} · ${style.viz.label}",
            modifier = Modifier.fillMaxWidth(),
            color = ink.copy(alpha = 0.55f),
            textAlign = TextAlign.End,
            style = VbType.metaSmall,
        )
    }
}

/** A whole design, seen flat: its backdrop, its accent, its name in its
 *  text colour. Tap to take it. */
@Composable
private fun PresetSwatch(style: VideoStyle, selected: Boolean, onClick: () -> Unit) {
    // The tap handler is installed before the padding, so the whole bordered tile responds, not
    // just the name. It is keyed on onClick, so a new callback restarts detection instead of
    // keeping the old lambda.
    Column(
        Modifier
            .border(
                if (selected) 2.dp else VbSize.hairline,
                if (selected) vb.gold else vb.line,
                VbRadius.default,
            )
            .background(Color(style.background), VbRadius.default)
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) }
            .padding(horizontal = VbSpace.s, vertical = VbSpace.xs),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.width(26.dp).height(2.dp).background(Color(style.accent)))
        Spacer(Modifier.height(4.dp))
        // The name is shown in lower case. The selection check in the editor ignores case, so this
        // display choice does not affect matching.
        Text(
            style.name.lowercase(),
            color = Color(style.text),
            style = VbType.labelTight,
        )
    }
}

/** One colour to tap, its rim gold when chosen. */
@Composable
private fun ColorSwatch(hex: String, selected: Boolean, onClick: () -> Unit) {
    // 0xFF000000 is a Long literal because it exceeds Int.MAX_VALUE. toInt turns it into the
    // packed ARGB int for opaque black, which is handed to parse as its second argument.
    val c = Color(VideoStyle.parse(hex, 0xFF000000.toInt()))
    // The 3 dp padding sits between the rim and the fill, so a 28 dp colour square sits inside a
    // 34 dp box with a gap around it.
    Box(
        Modifier
            .size(34.dp)
            .border(
                if (selected) 2.dp else VbSize.hairline,
                if (selected) vb.gold else vb.line,
                VbRadius.default,
            )
            .padding(3.dp)
            .background(c, VbRadius.default)
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) },
    )
}
