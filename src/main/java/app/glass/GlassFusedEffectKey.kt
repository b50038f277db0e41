package app.glass

/**
 * As a data class key, a change in any field, including depth, gives a distinct key.
 */
internal data class GlassFusedEffectKey(
    val blur: GlassBlurEffectKey?,
    val depth: Float,
    val optical: GlassOpticalEffectKey,
    val detail: RefractionDetailKey?,
    val interaction: GlassInteractionUniforms?,
    val backdropBackground: androidx.compose.e.i.o?,
    val backdropMergedBackground: GlassMergedField?,
)
