/*
 * Bundles every resolved optical input for one glass effect into a data class, so two keys compare
 * equal, and hash alike, only when every field matches, including the nullable merged field.
 */
package app.glass

import androidx.compose.ui.graphics.Color

internal data class GlassOpticalEffectKey(
    val coordinates: GlassCoordinates,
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
    val cornerRadii: CornerRadii,
    val sampleStepPx: Float,
    val edgeRefractionWidthPx: Float,
    val mergedField: GlassMergedField?,
) {
}
