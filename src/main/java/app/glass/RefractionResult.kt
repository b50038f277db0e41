package app.glass

/**
 * Result of refraction planning.
 * Sealed interface for exhaustive pattern matching.
 *
 * Runtime results carry the retained plan they were computed from.
 */
internal sealed interface RefractionResult {
    /**
     * scaleFactor can be below the requested scale when the search backs off to stay within
     * budget.
     */
    data class Runtime(
        val scaleFactor: Float,
        val plan: GlassRetainedLayerPlan
    ) : RefractionResult

    data class Fallback(val reason: RefractionFailure) : RefractionResult
}
