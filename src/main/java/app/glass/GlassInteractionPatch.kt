package app.glass

import androidx.compose.e.z.o

/**
 * Patches are equal only when bounds, compositeBounds, coordinates and uniforms all match.
 */
data class GlassInteractionPatch(
    val bounds: o,
    val compositeBounds: o,
    val coordinates: GlassCoordinates,
    val uniforms: GlassInteractionUniforms
)
