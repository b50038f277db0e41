package app.glass

/**
 * Data class equality covers every field, including mergedField. A changed input yields an unequal
 * key, so new render inputs belong here too.
 */
internal data class GlassRefractionDetailEffectKey(
    val sampleSize: androidx.compose.e.h.k,
    val materialOrigin: androidx.compose.e.h.e,
    val materialSize: androidx.compose.e.h.k,
    val sampleStepPx: Float,
    val refractionStrength: Float,
    val refractionFoldStrength: Float,
    val refractionHeightPx: Float,
    val refractionScalePx: Float,
    val surfaceProfile: Float,
    val edgeSoftnessPx: Float,
    val cornerRadii: CornerRadii,
    val detailWidthPx: Float,
    val detailIntensity: Float,
    val detailVisibility: Float,
    val edgeRefractionWidthPx: Float,
    val mergedField: GlassMergedField?,
)
