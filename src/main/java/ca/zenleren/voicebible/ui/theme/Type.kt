@file:OptIn(androidx.compose.ui.text.ExperimentalTextApi::class)

package ca.zenleren.voicebible.ui.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import ca.zenleren.voicebible.R

/**
 * Typography. Each font resource is selected per weight, with a matching
 * variable-font weight axis setting.
 */

/** Display family — Cormorant Garamond (`res/font/cormorant_garamond`). */
val Cormorant = FontFamily(
    cormorant(300),
    cormorant(400),
    cormorant(500),
)

/** Reading-body family — Lora (`res/font/lora` upright, `lora_italic` italic). */
val Lora = FontFamily(
    lora(400),
    lora(500),
    lora(400, italic = true),
    lora(500, italic = true),
)

/**
 * Held only so base can reuse the "tnum" feature string.
 */
private val Tabular = TextStyle(fontFeatureSettings = "tnum")

private val TrimmedLineHeight = PlatformTextStyle(includeFontPadding = false)

/**
 * Center splits extra line height evenly above and below, and Trim.None keeps it on the first and
 * last lines too.
 */
private val trimStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/** Full-justify alignment for the reading body. */
val JustifiedText: TextAlign = TextAlign.Justify

/**
 * One file serves every weight. FontWeight lets the family match a requested weight, and the
 * variation setting makes the variable font render that weight.
 */
private fun cormorant(weight: Int): Font =
    Font(
        resId = R.font.cormorant_garamond,
        weight = FontWeight(weight),
        variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
    )

/**
 * Italic comes from its own file, so the style flag and the resource must agree.
 */
private fun lora(weight: Int, italic: Boolean = false): Font =
    Font(
        resId = if (italic) R.font.lora_italic else R.font.lora,
        weight = FontWeight(weight),
        style = if (italic) FontStyle.Italic else FontStyle.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
    )

/**
 * For example, size 16 gives a line height of 16 × 1.4 = 22.4sp, and letterSpacing 0.02 gives 0.02
 * × 16 = 0.32sp.
 */
internal fun base(
    family: FontFamily,
    size: Double,
    weight: Int,
    /** Line height in sp. */
    lineHeight: Double = size * 1.4,
    /** Letter spacing as a fraction of the font size (converted to sp below). */
    letterSpacing: Double = 0.0,
    tabularNums: Boolean = false,
    italic: Boolean = false,
): TextStyle {
    return TextStyle(
        fontFamily = family,
        fontSize = size.sp,
        fontWeight = FontWeight(weight),
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        lineHeight = lineHeight.sp,
        letterSpacing = (letterSpacing * size).sp,
        // No extra font padding, line height centred and untrimmed.
        platformStyle = TrimmedLineHeight,
        lineHeightStyle = trimStyle,
        // Tabular figures via OpenType features, so numerals don't shift width as digits change.
        fontFeatureSettings = if (tabularNums) Tabular.fontFeatureSettings else null,
    )
}
