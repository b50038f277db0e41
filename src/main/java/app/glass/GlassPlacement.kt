package app.glass

/** Bounds and measurement of a group of merged glass layers. */
internal interface GlassPlacement {
    val bounds: androidx.compose.e.h.g
    /**
     * GlassPlacementPlan passes key unchanged into the returned merged member.
     */
    fun measure(key: Long): GlassMergedMember
}
