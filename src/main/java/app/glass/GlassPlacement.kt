package app.glass

import androidx.compose.ui.geometry.Rect

/** Bounds and measurement of a group of merged glass layers. */
internal interface GlassPlacement {
    val bounds: Rect
    /**
     * GlassPlacementPlan passes key unchanged into the returned merged member.
     */
    fun measure(key: Long): GlassMergedMember
}
