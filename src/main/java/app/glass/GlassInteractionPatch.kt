/*
 * Bundles a patch's bounds and composite bounds with its coordinates and interaction uniforms.
 */
package app.glass

import androidx.compose.ui.unit.IntRect

internal data class GlassInteractionPatch(
    val bounds: IntRect,
    val compositeBounds: IntRect,
    val coordinates: GlassCoordinates,
    val uniforms: GlassInteractionUniforms
)
