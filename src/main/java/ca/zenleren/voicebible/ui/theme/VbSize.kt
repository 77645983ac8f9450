package ca.zenleren.voicebible.ui.theme

import androidx.compose.ui.unit.dp

/** Element sizes used across the screens. */
object VbSize {
    // ── Hairlines & affordances ─────────────────────────────────────────────
    /** 1px lines — dividers and borders. */
    val hairline = 1.dp
    /** 48×48 minimum tap target. */
    val touchMin = 48.dp
    /** Record button. */
    val primaryButton = 62.dp
    /** Shared secondary button height. */
    val secondaryButton = 42.dp
    /** Setup flow's large buttons. */
    val setupButton = 62.dp
    /** Calibration button. */
    val calibrationButton = 66.dp
    /** Chapter-done button. */
    val chapterDoneButton = 52.dp
    /** Plan-screen button. */
    val planButton = 48.dp
    /** Commentary pad. */
    val commentaryPadW = 118.dp
    /**
     * Same height as primaryButton and setupButton.
     */
    val commentaryPadH = 62.dp
    /** Verse-number chip and verse play button. */
    val verseChip = 20.dp
    /**
     * versePlay and backControl share 34 dp, and chapterPlay is 4 dp larger.
     */
    val versePlay = 34.dp
    val chapterPlay = 38.dp
    val backControl = 34.dp
    /** CheckBox size. */
    val checkBox = 18.dp

    // ── Grid mosaic cells ───────────────────────────────────────────────────
    /** Progress mosaic cell. */
    val mosaicCell = 13.dp
    /** Recording-home strip cell. */
    val stripCell = 20.dp

    // ── Other drawn sizes ───────────────────────────────────────────────────
    /** Plan day-strip square. */
    val planStrip = 9.dp
    /** Pause mark. */
    val pauseMark = 13.dp
    /** Count-in ring. */
    val countInRing = 52.dp
    /** Progress bar thickness. */
    val progressRule = 3.dp
    /** Level needle. */
    val needleW = 2.dp
    val needleH = 22.dp
    /** Range caption label width. */
    val rangeLabelW = 52.dp
    /** Clock width. */
    val clockW = 44.dp
    /** Live wave: bar count, bar width, gap and height. */
    const val waveBars = 46
    /**
     * The wave is 46 bars at 3 dp plus 45 gaps at 2 dp, so it is 228 dp wide.
     */
    val waveBarW = 3.dp
    val waveGap = 2.dp
    val waveH = 44.dp
    /** Bottom-nav tab glyph + stroke. */
    val tabIcon = 19.dp
    val tabIconStroke = 1.4.dp
    /** Shared back-arrow icon. */
    val backIcon = 17.dp
    val backIconStroke = 1.5.dp
}
