package app.glass

import app.glass.engine.GlassInputHost

/**
 * Equality compares every field, input and alpha included, so two keys are equal only if all
 * values match.
 */
data class GlassMergeKey(
    val input: GlassInputHost,
    val expandLayerBounds: Boolean,
    val qualityFraction: Float,
    val optics: GlassOptics,
    val resolvedOptics: ResolvedGlassOptics,
    val surfaceProfile: Float,
    val specularIntensity: Float,
    val specularExponent: Float,
    val edgeShadow: androidx.compose.e.i.o,
    val edgeSoftnessPx: Float,
    val ambientResponse: Float,
    val chromaticAberrationStrength: Float,
    val chromaticAberrationMode: Float,
    val contrast: Float,
    val whitePoint: Float,
    val chromaMultiplier: Float,
    val contentNormalBlend: Float,
    val fresnelExponent: Float,
    val lightAlignment: androidx.compose.e.e,
    val layoutDirection: androidx.compose.e.z.s,
    val alpha: Float,
)
