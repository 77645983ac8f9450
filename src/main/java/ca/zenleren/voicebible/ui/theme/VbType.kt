/*
 * Builds a fixed set of TextStyle values once, on first access to VbType, each through a call to
 * base with a font family, several numbers and optional flags. Screens read these properties
 * instead of building styles themselves, so changing one argument here changes every screen that
 * uses that style.
 */
package ca.zenleren.voicebible.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Text styles shared by the app's screens so text stays consistent.
 */
object VbType {

    val label: TextStyle = base(Cormorant, 12.0, 500, 15.5, 0.16)
    /**
     * Differs from label only in its last argument, 0.14 instead of 0.16.
     */
    val labelTight: TextStyle = base(Cormorant, 12.0, 500, 15.5, 0.14)
    /**
     * Passes exactly the same arguments as label, but it is a separate property, so editing one
     * does not change the other.
     */
    val kicker: TextStyle = base(Cormorant, 12.0, 500, 15.5, 0.16)
    val kickerWide: TextStyle = base(Cormorant, 11.0, 500, 14.0, 0.18)
    val display: TextStyle = base(Cormorant, 40.0, 300, 42.4, -0.02)
    /**
     * Number styles such as this one, the clocks, meta, metaSmall and rowValue pass tabularNums =
     * true. The rest leave that flag at base's default.
     */
    val displayNumber: TextStyle = base(Cormorant, 76.0, 300, 80.0, tabularNums = true)
    val ghostNumeral: TextStyle = base(Cormorant, 104.0, 300, 104.0, tabularNums = true)

    // Headings
    val title: TextStyle = base(Cormorant, 31.0, 300, 33.5)
    val titleChapterDone: TextStyle = base(Cormorant, 29.0, 300, 34.0)
    val titleSmall: TextStyle = base(Cormorant, 27.0, 300, 30.0)
    val titleHeader: TextStyle = base(Cormorant, 25.0, 300, 28.0)

    // Reading text
    val readPage: TextStyle = base(Cormorant, 26.0, 300, 40.3)
    val readPageNext: TextStyle = base(Cormorant, 18.0, 300, 28.0)
    val readVerseNumber: TextStyle = base(Lora, 12.0, 400, 15.0, tabularNums = true)

    val passage: TextStyle = base(Cormorant, 19.0, 400, 32.7)
    val verseBody: TextStyle = base(Lora, 17.0, 400, 28.5)
    val body: TextStyle = base(Lora, 16.0, 400, 27.0)
    /**
     * Only this style and helperItalic set italic.
     */
    val bodyItalic: TextStyle = base(Lora, 16.0, 400, 26.5, italic = true)
    val helperItalic: TextStyle = base(Lora, 14.0, 400, 21.5, italic = true)
    val instruction: TextStyle = base(Lora, 15.0, 400, 24.0)
    val note: TextStyle = base(Lora, 13.5, 400, 19.5)
    val clock: TextStyle = base(Lora, 15.0, 400, 19.0, tabularNums = true)
    val clockLarge: TextStyle = base(Lora, 30.0, 400, 34.0, tabularNums = true)

    // Meta / numbers
    val meta: TextStyle = base(Lora, 13.0, 400, 17.5, tabularNums = true)
    val metaSmall: TextStyle = base(Lora, 12.5, 400, 16.5, tabularNums = true)

    // Buttons, rows and headers
    val button: TextStyle = base(Cormorant, 16.0, 500, 20.0, 0.16)
    val buttonLarge: TextStyle = base(Cormorant, 17.0, 500, 21.0, 0.16)
    val buttonSub: TextStyle = base(Lora, 12.5, 400, 16.5)
    val rowLabel: TextStyle = base(Cormorant, 15.5, 400, 19.5)
    val rowValue: TextStyle = base(Cormorant, 17.0, 400, 21.5, tabularNums = true)
    val headerRef: TextStyle = base(Cormorant, 16.0, 400, 20.0)
    val tabLabel: TextStyle = base(Cormorant, 12.0, 500, 15.0, 0.14)
}
