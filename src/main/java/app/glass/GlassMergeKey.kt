/*
 * Value key holding an input host and every optical and lighting setting. As a data class, its
 * equality and hash cover all twenty-one fields, so two keys match only when every setting
 * matches.
 */
package app.glass

import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection
import app.GlassInputHost

internal data class GlassMergeKey(
    val input: GlassInputHost,
    val expandLayerBounds: Boolean,
    val qualityFraction: Float,
    val optics: GlassOptics,
    val resolvedOptics: ResolvedGlassOptics,
    val surfaceProfile: Float,
    val specularIntensity: Float,
    val specularExponent: Float,
    val edgeShadow: Color,
    val edgeSoftnessPx: Float,
    val ambientResponse: Float,
    val chromaticAberrationStrength: Float,
    val chromaticAberrationMode: Float,
    val contrast: Float,
    val whitePoint: Float,
    val chromaMultiplier: Float,
    val contentNormalBlend: Float,
    val fresnelExponent: Float,
    val lightAlignment: Alignment,
    val layoutDirection: LayoutDirection,
    val alpha: Float,
)

// The names GlassTransitions uses for the input host and the enabled flag.
internal val GlassMergeKey.modifier: GlassInputHost get() = input
/**
 * enabled is read straight from expandLayerBounds, not kept as a separate flag.
 */
internal val GlassMergeKey.enabled: Boolean get() = expandLayerBounds
