package ca.zenleren.voicebible.ui.components

/** Icon identifiers used across the UI. */
enum class VbIcons { BOOK, MIC, CALENDAR, AUDIO, GEAR, BACK, REWIND, PLAY, STOP, HEART, HOME }
