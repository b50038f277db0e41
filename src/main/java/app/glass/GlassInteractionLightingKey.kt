/*
 * Groups coordinates, edge softness, corner radii and an optional merged field into one key that
 * compares by value.
 */
package app.glass

import app.glass.CornerRadii as GlassCornerRadii

data class GlassInteractionLightingKey(
    val coordinates: GlassCoordinates,
    val edgeSoftnessPx: Float,
    val cornerRadii: GlassCornerRadii,
    val mergedField: GlassMergedField?
)
