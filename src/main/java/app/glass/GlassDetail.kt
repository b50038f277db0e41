package app.glass

/** Rendering detail level. */
enum class GlassDetail {
    Simple,
    Full,
}
