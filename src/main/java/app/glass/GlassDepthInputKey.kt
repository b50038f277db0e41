package app.glass

/**
 * As a data class key, two inputs match only when every field, including merged, is equal.
 */
internal data class GlassDepthInputKey(
    val blur: GlassBlurEffectKey?,
    val depth: Float,
    val interactionOptics: Boolean,
    val sharpDetail: Boolean,
    val backdropBackground: androidx.compose.e.i.o?,
    val backdropMergedBackground: GlassMergedField?,
    val backdropMergedOrigin: androidx.compose.e.h.e?,
    val merged: Boolean,
)
