package ca.zenleren.voicebible.ui.components

/**
 * commentary defaults to false, so plain cards need only reference and text.
 */
private data class PreviewCard(
    val reference: String,
    val text: String,
    val commentary: Boolean = false,
)
