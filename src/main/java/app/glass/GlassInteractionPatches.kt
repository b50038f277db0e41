package app.glass

/**
 * The interaction patch layout of GlassInteractionLayout.kt under the names WrappedRenderer calls
 * it by.
 */
internal object GlassInteractionPatches {
    /** [computeLayout]: the patch the interaction is drawn in, or null when there is none. */
    fun create(
        params: GlassRenderParams,
        uniforms: GlassInteractionUniforms,
        topology: GlassInteractionTopology,
    ): GlassInteractionPatch? = computeLayout(params, uniforms, topology)

    /** [clampMinRadius]: the composite's feather width, a quarter of the radius, at least [minimum]. */
    fun featherWidth(radius: Float, minimum: Float): Float = clampMinRadius(radius, minimum)
}
