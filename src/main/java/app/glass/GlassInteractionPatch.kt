package app.glass

import androidx.compose.ui.unit.IntRect as o

/**
 * Patches are equal only when bounds, compositeBounds, coordinates and uniforms all match.
 */
internal data class GlassInteractionPatch(
    val bounds: o,
    val compositeBounds: o,
    val coordinates: GlassCoordinates,
    val uniforms: GlassInteractionUniforms
)
