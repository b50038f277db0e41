package app.glass

/** Render-equivalence summary of the target interaction paths. */
internal data class GlassInteractionTopology(
    val hasOptics: Boolean,
    val hasLighting: Boolean,
    val maxRefractionMultiplier: Float
) {
    /**
     * Lighting alone counts as an effect, even when hasOptics is false.
     */
    val hasAnyEffect: Boolean get() = hasOptics || hasLighting

    companion object {
        /** The topology of a slot set (top-level [app.glass.fromSlots]). */
        fun fromSlots(slots: GlassInteractionSlots): GlassInteractionTopology = app.glass.fromSlots(slots)
    }
}
