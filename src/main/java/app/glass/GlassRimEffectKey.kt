package app.glass

/**
 * Data class equality covers every field, so any change yields a distinct key.
 */
internal data class GlassRimEffectKey(
    val coordinates: GlassCoordinates,
    val specularIntensity: Float,
    val edgeShadow: androidx.compose.e.i.o,
    val specularExponent: Float,
    val edgeSoftnessPx: Float,
    val cornerRadii: CornerRadii,
    val lightPosition: androidx.compose.e.h.e,
    val sampleStepPx: Float,
    val mergedField: GlassMergedField?,
)
