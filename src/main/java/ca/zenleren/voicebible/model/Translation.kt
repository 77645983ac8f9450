package ca.zenleren.voicebible.model

/**
 * The two Bible texts offered in-app. Brenton can display a chapter number
 * that differs from the canonical one; [toCanonical] translates a displayed
 * reference back to the canonical one so shared content lines up.
 */
enum class Translation(val short: String, val displayName: String) {
    KJV("KJV", "King James Version"),
    BRENTON("Brenton LXX", "Brenton Septuagint (1851)");

    companion object {
        /** A ref as DISPLAYED in [from] -> the canonical ref the app keys content by.
         *  For Brenton, [hebrewChapter] (when given) replaces the displayed chapter. */
        fun toCanonical(displayed: VerseRef, from: Translation, hebrewChapter: Int?): VerseRef = when (from) {
            // KJV displayed references are already canonical.
            KJV -> displayed
            // Only the chapter is replaced, and book and verse are kept. Without hebrewChapter the
            // ref is returned unchanged.
            BRENTON -> if (hebrewChapter != null) displayed.copy(chapter = hebrewChapter) else displayed
        }
    }
}
