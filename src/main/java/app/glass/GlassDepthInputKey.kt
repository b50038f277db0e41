package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * As a data class key, two inputs match only when every field, including merged, is equal.
 */
internal data class GlassDepthInputKey(
    val blur: GlassBlurEffectKey?,
    val depth: Float,
    val interactionOptics: Boolean,
    val sharpDetail: Boolean,
    val backdropBackground: Color?,
    val backdropMergedBackground: GlassMergedField?,
    val backdropMergedOrigin: Offset?,
    val merged: Boolean,
)

/** The fused single-pass filter's variant key is this class (fusedEffectSpec in GlassEffectFilters.kt). */
internal typealias GlassFusedEffectSpec = GlassDepthInputKey
