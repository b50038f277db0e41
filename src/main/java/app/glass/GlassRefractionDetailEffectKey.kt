/*
 * Holds every input of the refraction-detail stage as one immutable value, also reachable under
 * the shorter alias RefractionDetailKey.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Generated equality compares all sixteen fields, the optional mergedField included, so two keys
 * match only when every size, offset and strength agrees.
 */
internal data class GlassRefractionDetailEffectKey(
    val sampleSize: Size,
    val materialOrigin: Offset,
    val materialSize: Size,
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

/** The name the renderer and the style code give the refraction-detail stage key. */
internal typealias RefractionDetailKey = GlassRefractionDetailEffectKey
