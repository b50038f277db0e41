package app.glass

import androidx.compose.e.i.Color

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
    companion object {
        @JvmField
        val REQUIRED_FLAGS: Int = GlassShaderRuntime.constructionCount or GlassBlurTaskQueue.instanceCount
    }
}
