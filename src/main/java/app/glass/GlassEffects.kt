/*
 * Gives WrappedRenderer one stateless entry point to the glass shader stages. The *Effect members
 * return RuntimeEffect programs. The *Brush members return GlassBrush stages chosen by flags, some
 * over an optional ImageFilter input. The apply* members write a stage's uniforms into a
 * ShaderBuilder, passing a BufferPool through where they take one. The rest compare a fused effect
 * key with a frame's inputs, pick its variant, derive a detail key and reuse a depth layer. Every
 * member forwards its arguments in the same order to one top-level function and keeps no state of
 * its own.
 */
package app.glass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import app.GlassBrush
import app.ShaderBuilder
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect

/**
 * The effect programs and uniform writers of GlassEffectFilters.kt under the names WrappedRenderer
 * calls them by. Each member forwards to the top-level function named in its comment.
 */
internal object GlassEffects {
    /** [createLightBlur]: the optical program with the optical interaction. */
    fun opticalInteractionEffect(): RuntimeEffect = createLightBlur()

    /** [createLightOutline]: the primary detail program with the detail interaction. */
    fun detailInteractionEffect(): RuntimeEffect = createLightOutline()

    /** [createSparse]: the coverage detail program with the detail interaction. */
    fun detailSecondaryInteractionEffect(): RuntimeEffect = createSparse()

    /** [createOutline]: the interaction lighting program. */
    fun lightingEffect(): RuntimeEffect = createOutline()

    /** [createOutlineBlur]: the interaction lighting program over a merged field. */
    fun lightingMaskedEffect(): RuntimeEffect = createOutlineBlur()

    /** [createFlatBlur]: the interaction composite (feather) program. */
    fun compositeEffect(): RuntimeEffect = createFlatBlur()

    /** [createEmptyFilter]: the optical stage; [merged] picks the merged-field variant. */
    fun opticalBrush(merged: Boolean): GlassBrush = createEmptyFilter(merged)

    /** [createFilterWithOptions]: the refraction detail stage. */
    fun layeredBrush(interaction: Boolean, coverage: Boolean, merged: Boolean, content: ImageFilter? = null): GlassBrush =
        createFilterWithOptions(interaction, coverage, merged, content)

    /** [createDefaultFilter]: the rim filter; [merged] picks the merged-field variant. */
    fun rimBrush(merged: Boolean): GlassBrush = createDefaultFilter(merged)

    /** [createFilterForFlags]: one blur pass; horizontal or vertical, masked (progressive) or not. */
    fun blurPassBrush(horizontal: Boolean, masked: Boolean, content: ImageFilter?): GlassBrush =
        createFilterForFlags(horizontal, masked, content)

    /** [createContentFilter]: the fused single-pass program over [content]. */
    fun combinedBrush(content: ImageFilter?, interaction: Boolean, detail: Boolean, merged: Boolean): GlassBrush =
        createContentFilter(content, interaction, detail, merged)

    /**
     * Optical-stage uniforms for style, written by applyRefractionParams; the pool reference is
     * passed on as given.
     */
    fun applyOptical(builder: ShaderBuilder, style: GlassOpticalEffectKey, pool: BufferPool) =
        applyRefractionParams(builder, style, pool)

    /**
     * Interaction uniforms of the optical stage, written by applyActiveInteraction; unlike
     * applyOptical it takes no pool.
     */
    fun applyOpticalInteraction(builder: ShaderBuilder, interaction: GlassInteractionUniforms) =
        applyActiveInteraction(builder, interaction)

    /**
     * Detail-stage uniforms for style, written by applyDetailParams with the same pool.
     */
    fun applyDetail(builder: ShaderBuilder, style: RefractionDetailKey, pool: BufferPool) =
        applyDetailParams(builder, style, pool)

    /**
     * Detail-stage interaction uniforms go through applyRefractionInteraction, not the
     * applyActiveInteraction that the optical stage uses.
     */
    fun applyDetailInteraction(builder: ShaderBuilder, interaction: GlassInteractionUniforms) =
        applyRefractionInteraction(builder, interaction)

    /**
     * Lighting uniforms come from applyShapeParams, the one writer here that takes both a style
     * key and the interaction uniforms.
     */
    fun applyLighting(
        builder: ShaderBuilder,
        style: GlassInteractionLightingKey,
        interaction: GlassInteractionUniforms,
        pool: BufferPool,
    ) = applyShapeParams(builder, style, interaction, pool)

    /**
     * featherWidth is passed on unchanged; GlassInteractionPatches.featherWidth gives a width with
     * its minimum already applied.
     */
    fun applyInteraction(builder: ShaderBuilder, interaction: GlassInteractionUniforms, featherWidth: Float) =
        applyInteractionFeather(builder, interaction, featherWidth)

    /**
     * Unlike the other writers, this one calls an extension, applySpecularParams, on builder.
     */
    fun applyRim(builder: ShaderBuilder, rim: GlassRimEffectKey, pool: BufferPool) =
        builder.applySpecularParams(rim, pool)

    /**
     * Blur-pass uniforms for one SemanticBlurKernel pass, with the sample size in fractional
     * pixels.
     */
    fun applyBlurPass(builder: ShaderBuilder, key: GlassBlurEffectKey, pass: SemanticBlurKernel, width: Float, height: Float) =
        applySampleParams(builder, key, pass, width, height)

    /** [applySampleParams] with the sample size in whole pixels. */
    fun applyBlurPassPixels(builder: ShaderBuilder, key: GlassBlurEffectKey, pass: SemanticBlurKernel, width: Int, height: Int) =
        applySampleParams(builder, key, pass, width.toFloat(), height.toFloat())

    /**
     * True when key fits these frame inputs, as decided by matchesKey; the nullable inputs are
     * passed on as they are, null included.
     */
    fun matches(
        key: GlassFusedEffectKey,
        blur: GlassBlurEffectKey?,
        progress: Float,
        optical: GlassOpticalEffectKey,
        detail: RefractionDetailKey?,
        interaction: GlassInteractionUniforms?,
        tint: Color?,
        shape: GlassMergedField?,
    ): Boolean = matchesKey(key, blur, progress, optical, detail, interaction, tint, shape)

    /**
     * The fused program spec for key from fusedEffectSpec, with interactive passed through to
     * choose between its variants.
     */
    fun variantFor(key: GlassFusedEffectKey, interactive: Boolean): GlassFusedEffectSpec = fusedEffectSpec(key, interactive)

    /**
     * Returns withCoordinates(detail, coordinates), so the detail key comes first in both calls.
     */
    fun withIntensity(detail: RefractionDetailKey, coordinates: GlassCoordinates): RefractionDetailKey =
        withCoordinates(detail, coordinates)

    /** [lerpShape]: a layer that stands for the depth mix at [progress], or null to record one. */
    fun reuseDepthLayer(source: GraphicsLayer, blurred: GraphicsLayer, progress: Float): GraphicsLayer? =
        lerpShape(source, blurred, progress)
}
