/*
 * Data-class key: two fused effects compare equal exactly when their blur, depth, optics, detail,
 * interaction and backdrop fields all match.
 */
package app.glass

import androidx.compose.ui.graphics.Color

internal data class GlassFusedEffectKey(
    val blur: GlassBlurEffectKey?,
    val depth: Float,
    val optical: GlassOpticalEffectKey,
    val detail: RefractionDetailKey?,
    val interaction: GlassInteractionUniforms?,
    val backdropBackground: Color?,
    val backdropMergedBackground: GlassMergedField?,
)
