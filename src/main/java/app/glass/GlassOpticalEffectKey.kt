package app.glass

import androidx.compose.ui.graphics.Color
import app.glass.CornerRadii as GlassBlurTaskQueue
import app.glass.GlassCoordinates as GlassOpticalEffectNode
import app.glass.GlassMergedField as GlassShaderRuntime

/**
 * Equality and hashing cover every field, so any changed parameter yields a different key.
 */
internal data class GlassOpticalEffectKey(
    val coordinates: GlassOpticalEffectNode,
    val refractionStrength: Float,
    val refractionFoldStrength: Float,
    val ambientResponse: Float,
    val tint: Color,
    val edgeSoftnessPx: Float,
    val refractionHeightPx: Float,
    val chromaticAberrationStrength: Float,
    val surfaceProfile: Float,
    val chromaticAberrationMode: Float,
    val contrast: Float,
    val whitePoint: Float,
    val chromaMultiplier: Float,
    val refractionScalePx: Float,
    val contentNormalBlend: Float,
    val fresnelExponent: Float,
    val cornerRadii: GlassBlurTaskQueue,
    val sampleStepPx: Float,
    val edgeRefractionWidthPx: Float,
    val mergedField: GlassShaderRuntime?,
) {
}
