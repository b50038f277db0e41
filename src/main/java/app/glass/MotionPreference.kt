package app.glass

/**
 * Declaration order sets ordinal and compareTo, so reordering these constants changes both.
 */
internal enum class MotionPreference {
    System,
    Reduced,
    Full,
}
