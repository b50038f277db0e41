package app.glass

/** The plans on either side of a blur topology change, each with its scale. */
internal data class BlurTopologyTransition(
    val belowScale: Float,
    val belowPlan: GlassRetainedLayerPlan,
    val aboveScale: Float,
    val abovePlan: GlassRetainedLayerPlan,
)
