package app.glass

/**
 * Data class, so two prepared renders are equal only when every field matches. Null keys and a
 * null composite size compare equal to each other.
 */
internal data class GlassPreparedRender(
    val params: GlassRenderParams,
    val interactionUniforms: GlassInteractionUniforms,
    val interactionTopology: GlassInteractionTopology,
    val interactionPatchSize: androidx.compose.e.z.q,
    val plan: GlassRetainedLayerPlan,
    val alpha: Float,
    val groupCompositeSize: androidx.compose.e.z.q?,
    val blurKey: GlassBlurEffectKey?,
    val opticalKey: GlassOpticalEffectKey,
    val refractionDetailKey: GlassRefractionDetailEffectKey?,
    val rimKey: GlassRimEffectKey?,
)
