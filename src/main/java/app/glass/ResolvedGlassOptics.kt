package app.glass

import app.GlassBlurProgress

/**
 * Per-element optics input resolved from the parsed style and the live material size.
 *
 * [refractionHeightPx]/[refractionScalePx] are the normal-field geometry in pixels.
 * [blurRadiusPx]/[progressive] are the mapped background blur.
 * [edgeRefractionWidthPx] is the edge-refraction border width in pixels.
 */
internal data class ResolvedGlassOptics(
    val refractionStrength: Float,
    val refractionFoldStrength: Float,
    val refractionHeightPx: Float,
    val refractionScalePx: Float,
    val depth: Float,
    val blurRadiusPx: Float,
    val progressive: GlassBlurProgress?,
    val refractionDetailIntensity: Float,
    val edgeRefractionWidthPx: Float,
)
