/*
 * Gathers one render's prepared inputs (parameters, interaction data, layer plan, alpha and
 * per-stage effect keys) into one immutable value, with shorter read-only aliases for several of
 * its fields.
 */
package app.glass

import androidx.compose.ui.unit.IntSize

/**
 * Data-class equality compares all eleven properties; the blur, detail and rim keys and the group
 * size may be null, while the optical key is always set.
 */
internal data class GlassPreparedRender(
    val params: GlassRenderParams,
    val interactionUniforms: GlassInteractionUniforms,
    val interactionTopology: GlassInteractionTopology,
    val interactionPatchSize: IntSize,
    val plan: GlassRetainedLayerPlan,
    val alpha: Float,
    val groupCompositeSize: IntSize?,
    val blurKey: GlassBlurEffectKey?,
    val opticalKey: GlassOpticalEffectKey,
    val refractionDetailKey: GlassRefractionDetailEffectKey?,
    val rimKey: GlassRimEffectKey?,
)

// The names WrappedRenderer reads the prepared render's fields by.
internal val GlassPreparedRender.interaction: GlassInteractionUniforms get() = interactionUniforms
/**
 * Each alias just returns its property.
 */
internal val GlassPreparedRender.flags: GlassInteractionTopology get() = interactionTopology
internal val GlassPreparedRender.groupSize: IntSize? get() = groupCompositeSize
internal val GlassPreparedRender.blur: GlassBlurEffectKey? get() = blurKey
internal val GlassPreparedRender.optical: GlassOpticalEffectKey get() = opticalKey
internal val GlassPreparedRender.detail: GlassRefractionDetailEffectKey? get() = refractionDetailKey
internal val GlassPreparedRender.rim: GlassRimEffectKey? get() = rimKey
