/*
 * Key handed to RimEffectSourceProvider to get a rim brush. Data-class equality spans all nine
 * fields, so changing any one of them makes a new key.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal data class GlassRimEffectKey(
    val coordinates: GlassCoordinates,
    val specularIntensity: Float,
    val edgeShadow: Color,
    val specularExponent: Float,
    val edgeSoftnessPx: Float,
    val cornerRadii: CornerRadii,
    val lightPosition: Offset,
    val sampleStepPx: Float,
    val mergedField: GlassMergedField?,
)
