/*
 * Holds a glass element's resolved appearance values (optics, lighting, color adjustments, shape
 * and an optional merged field) as one immutable value.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Equality compares all twenty-one fields; mergedField and fallbackBaseColor are the only nullable
 * ones.
 */
internal data class ResolvedGlassStyle(
    val resolvedOptics: ResolvedGlassOptics,
    val specularIntensity: Float,
    val edgeShadow: Color,
    val ambientResponse: Float,
    val backgroundColor: Color,
    val tint: Color,
    val edgeSoftnessPx: Float,
    val lightPosition: Offset,
    val chromaticAberrationStrength: Float,
    val surfaceProfile: Float,
    val chromaticAberrationMode: Float,
    val alpha: Float,
    val contrast: Float,
    val whitePoint: Float,
    val chromaMultiplier: Float,
    val contentNormalBlend: Float,
    val specularExponent: Float,
    val fresnelExponent: Float,
    val cornerRadii: CornerRadii,
    val mergedField: GlassMergedField?,
    val fallbackBaseColor: Color?,
)
