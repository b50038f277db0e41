package app.glass

/**
 * Private to this file, so new cases only affect code in this file.
 */
private enum class GlassRenderMode {
    Full,
    Native,
    None
}
