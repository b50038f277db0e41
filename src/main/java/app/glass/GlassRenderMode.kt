package app.glass

/**
 * Blur topology of a retained plan; classifyRefraction in RefractionPlan.kt picks it.
 */
internal enum class GlassRenderMode {
    Full,
    Native,
    None
}
