/*
 * Builds a frosted-glass surface from a backdrop by chaining GraphicsLayers, each carrying a Skia
 * image filter as its render effect. The top-level helpers turn layers into DrawScope lambdas and
 * bind uniform writes into ShaderBuilder blocks. WrappedRenderer is driven in a fixed order:
 * prepare (or buildImageFilter in single-pass mode) builds or reuses filters, ensures or releases
 * each stage's layer and stores the frame inputs; draw then reads those inputs, asks FramePlanner
 * which stages to re-record and composes the result; drawOverlay draws lighting and rim on top.
 * The filters, brushes and layer identities cached in its fields persist between frames and are
 * dropped by invalidate, detach, dispose, memory pressure and size changes, with brushes dropped
 * only by dispose or memory pressure.
 */
package app.glass

import androidx.compose.ui.graphics.drawscope.DrawScope as f
import androidx.compose.ui.graphics.layer.GraphicsLayer as c
import app.ShaderBuilder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toIntSize
import androidx.compose.ui.unit.toRect
import androidx.compose.ui.unit.toSize
import app.GlassBrush
import app.glass.core.GlassDrawing
import app.GlassHost
import app.GlassNode
import app.glass.core.GlassRenderException
import app.glass.core.ImageFilters
import app.glass.core.MemoryLevel
import app.glass.core.MemoryLevels
import app.glass.core.UniformBuilder
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect

/**
 * Returns a lambda that draws the receiver layer at the scope's current transform, using whatever
 * alpha, blend mode and render effect the layer holds when the lambda runs.
 */
fun c.asDrawBlock(): f.() -> Unit = {
    drawLayer(this@asDrawBlock)
}

/**
 * Returns a lambda that shifts drawing by the negated packed offset, so content at that offset
 * lands at the origin. For example, a packed IntOffset of (10, -4) draws the layer translated by
 * (-10, 4).
 */
fun c.asRenderBlock(offset: Long): f.() -> Unit = {
    val x = -IntOffset(offset).x.toFloat()
    val y = -IntOffset(offset).y.toFloat()
    val translation = Offset(x, y)
    // Both packed components are finite when neither exponent has all bits set
    val exponentBits = 0x7f8000007f800000L
    val finite = ((((translation.packedValue and exponentBits) xor exponentBits) - 0x100000001L) and (Long.MIN_VALUE or 0x80000000L)) == 0L
    if (finite && translation != Offset.Zero) {
        // Compose packs Offset with x in the high 32 bits and y in the low 32 bits, so these two
        // reads give back translation.x and translation.y.
        val dx = Float.fromBits((translation.packedValue shr 32).toInt())
        val dy = Float.fromBits((translation.packedValue and 0xffffffffL).toInt())
        // The translation is applied to the draw context directly and reversed in the finally
        // block, so the scope's transform is restored even when drawing the layer throws.
        drawContext.transform.translate(dx, dy)
        try {
            drawLayer(this@asRenderBlock)
        } finally {
            drawContext.transform.translate(-dx, -dy)
        }
    } else {
        // Non-finite shifts and a shift equal to Offset.Zero draw in place.
        drawLayer(this@asRenderBlock)
    }
}

/**
 * Draws the three layers in argument order and leaves each layer's blend mode as it is, so the
 * result depends on modes set on those layers beforehand.
 */
fun asPaintBlock(first: c, second: c, third: c): f.() -> Unit = {
    drawLayer(first)
    drawLayer(second)
    drawLayer(third)
}

/**
 * Sets the same blend modes that drawDetailComposite and drawInteractionComposite use: the first
 * layer is the base, the second cuts out of it with DstOut and the third adds with Plus. The modes
 * remain set on the layers after the lambda runs.
 */
fun asBlurPresetPaintBlock(first: c, second: c, third: c): f.() -> Unit = {
    first.blendMode = BlendMode.SrcOver
    drawLayer(first)
    second.blendMode = BlendMode.DstOut
    drawLayer(second)
    third.blendMode = BlendMode.Plus
    drawLayer(third)
}

/**
 * Fills the scope's whole area with opaque black and draws no glass effect.
 */
val GlassPresetRenderNone: f.() -> Unit = {
    drawRect(Color.Black)
}

/**
 * ShaderBuilder block that writes the surface uniforms through this renderer's scratch buffers,
 * then the base interaction uniforms. The renderer is bound when the block is created, so the
 * block always uses that renderer's buffers.
 */
internal fun WrappedRenderer.surfaceShaderBlock(effect: GlassOpticalEffectKey, base: GlassInteractionUniforms): ShaderBuilder.() -> Unit = {
    applySurface(effect, this@surfaceShaderBlock.renderState)
    applyBase(base)
}

/**
 * A single call writes both the effect and the base uniforms, again through the bound renderer's
 * scratch buffers.
 */
internal fun WrappedRenderer.combinedShaderBlock(effect: GlassInteractionLightingKey, base: GlassInteractionUniforms): ShaderBuilder.() -> Unit = {
    applyCombined(effect, base, this@combinedShaderBlock.renderState)
}

/**
 * Writes the edge effect uniforms first and the edge base uniforms second, in that order.
 */
internal fun WrappedRenderer.edgeShaderBlock(effect: GlassRefractionDetailEffectKey, base: GlassInteractionUniforms): ShaderBuilder.() -> Unit = {
    applyEdge(effect, this@edgeShaderBlock.renderState)
    applyEdgeBase(base)
}

/**
 * Renders a glass surface as a chain of graphics layers (source, blur, depth,
 * optical, detail, rim, interaction and lighting), or as a single image filter
 * when [GlassRuntime.isSinglePass] is set.
 */
internal class WrappedRenderer(
    private val host: GlassLayer,
    private val source: GlassBrushProvider,
) : GlassLayer.RenderTarget {

    /**
     * Scratch buffers passed to every GlassEffects apply call in this class. A single pool serves
     * all filter builds.
     */
    private val uniforms = BufferPool()

    /** The uniform scratch buffers, for the shader blocks at the top of this file. */
    internal val renderState: BufferPool get() = uniforms

    /**
     * Key of the multi-pass blur currently built into blurFilters. prepareInputs rebuilds
     * blurFilters only when render.blur differs from this key.
     */
    private var blur: GlassBlurEffectKey? = null
    /**
     * Filters for the current blur key. Null when there is no blur or the kernel is empty (see
     * createBlurFilters).
     */
    private var blurFilters: BlurFilters? = null
    /**
     * These four blur-pass brushes are split by direction and by masked or unmasked, and are
     * created lazily in createBlurFilters. invalidate keeps them; only releaseLayers with
     * dropEffects set clears them.
     */
    private var horizontalBrush: GlassBrush? = null
    private var verticalBrush: GlassBrush? = null
    private var maskedHorizontalBrush: GlassBrush? = null
    private var maskedVerticalBrush: GlassBrush? = null
    /**
     * The optical filter is rebuilt whenever render.optical differs from lastOptical, or when no
     * filter is held.
     */
    private var lastOptical: OpticalStyle? = null
    /**
     * Holds the brush that prepareInputs builds the optical filter from. updateLightingVariant
     * clears it whenever the light-mask state flips.
     */
    private var blurEffect: GlassBrush? = null
    private var opticalFilter: ImageFilter? = null
    /**
     * The style from which both detail filters were last built. Both filters are rebuilt together
     * when the style changes.
     */
    private var lastDetail: DetailStyle? = null
    /**
     * In multi-pass mode this holds the primary detail brush. In single-pass mode
     * prepareSinglePassInputs reuses it as the detail brush and clears it whenever the combined
     * brush is rebuilt.
     */
    private var blurEffectAlt: GlassBrush? = null
    private var detailPrimaryFilter: ImageFilter? = null
    /**
     * The brush for the secondary detail filter, built as a layered brush with the secondary flag
     * set.
     */
    private var tintEffect: GlassBrush? = null
    private var detailSecondaryFilter: ImageFilter? = null
    /**
     * lastRim, rimBrush and rimFilter cache the rim filter for updateRim. rimRenderer is created
     * lazily in drawRim and recreated only when the presence of a highlight in the style changes,
     * which the two flags below track.
     */
    private var lastRim: GlassDrawState? = null
    private var rimBrush: GlassBrush? = null
    private var rimRenderer: RimRenderer? = null
    private var rimRendererReady: Boolean = false
    private var rimRendererHighlight: Boolean = false
    /**
     * The ready flag is kept separate from the nullable factory, so a factory call that returns
     * null is not repeated on every mask request.
     */
    private var maskShaderFactory: MaskShaderFactory? = null
    private var maskShaderFactoryReady: Boolean = false
    /**
     * True while the current render carries a light mask. updateLightingVariant sets it, and the
     * lighting cache's factory reads it to choose the masked lighting effect.
     */
    private var recipeChanged: Boolean = false
    private var rimFilter: ImageFilter? = null
    /**
     * Single-pass cache. singlePassFilter is reused while singlePassKey still matches the incoming
     * inputs. singlePassVariant decides whether the combined brush or its inputs must change.
     */
    private var singlePassKey: OpticalKey? = null
    private var singlePassBrush: GlassBrush? = null
    private var singlePassVariant: FilterVariant? = null
    private var blurBrushes: BlurBrushes? = null
    private var singlePassFilter: ImageFilter? = null

    /**
     * Each CachedEffect holds a lazily built brush together with the last style key, interaction,
     * filter, render effect and the layer that effect was applied to. The update methods compare
     * against these fields to skip rebuilds.
     */
    private val opticalInteraction = cachedEffect<OpticalStyle> { GlassEffects.opticalInteractionEffect() }
    private val detailInteraction = cachedEffect<DetailStyle> { GlassEffects.detailInteractionEffect() }
    private val detailSecondaryInteraction = cachedEffect<DetailStyle> { GlassEffects.detailSecondaryInteractionEffect() }
    /**
     * The factory runs only when the cache has no brush. Since updateLightingVariant clears this
     * cache, the next lighting update picks the effect that matches the new mask state.
     */
    private val lighting = cachedEffect<LightingStyle> {
        if (recipeChanged) GlassEffects.lightingMaskedEffect() else GlassEffects.lightingEffect()
    }

    /**
     * State of the interaction composite filter. updateComposite rebuilds it only when the input
     * filter, interaction config or feather scale differs from what is stored here.
     */
    private var compositeBrush: GlassBrush? = null
    private var compositeInput: ImageFilter? = null
    private var compositeInteraction: InteractionConfig? = null
    /**
     * NaN compares unequal even to itself, so right after a clear the check scale !=
     * compositeScale is true and updateComposite builds a new filter.
     */
    private var compositeScale: Float = Float.NaN
    private var compositeRenderEffect: RenderEffect? = null

    /**
     * Each tracker remembers which layer, content and key its interaction layer was last recorded
     * with, so recordInteraction can skip recording identical content again.
     */
    private val opticalTracker = LayerTracker<OpticalStyle>()
    private val detailTracker = LayerTracker<DetailStyle>()
    private val detailSecondaryTracker = LayerTracker<DetailStyle>()

    /**
     * Identities of the layers and the size last recorded into the interaction composite. A change
     * in any of them re-records it.
     */
    private var lastCompositeTarget: GraphicsLayer? = null
    private var lastCompositeOptical: GraphicsLayer? = null
    private var lastCompositeDetail: GraphicsLayer? = null
    private var lastCompositeDetailSecondary: GraphicsLayer? = null
    private var lastCompositeSize: IntSize? = null
    /**
     * The draw counters start at 0 and only go up, so -1 never matches, and the first composite
     * after a detach always records.
     */
    private var lastOpticalDraws: Int = -1
    private var lastDetailDraws: Int = -1
    /**
     * The lighting layer and the area size it last recorded its white fill at.
     */
    private var lastLightingLayer: GraphicsLayer? = null
    private var lastLightingSize: IntSize? = null
    /**
     * The rim layer, style and variant flag last recorded. drawOverlay compares the flag to detect
     * a variant switch.
     */
    private var lastRimLayer: GraphicsLayer? = null
    private var lastRimStyle: GlassDrawState? = null
    private var lastRimFlag: Boolean = false

    /**
     * Owns every stage layer and the current recording size. The context is remembered so that
     * releases outside prepare go through the same GraphicsContext.
     */
    private val layers = LayerStore()
    private var graphicsContext: GraphicsContext? = null

    // Inputs prepared for the current frame.
    private var preparedRender: GlassPreparedRender? = null
    /**
     * Set together by prepare or buildImageFilter and cleared together by clearFrameInputs. While
     * any of them is null, draw does nothing.
     */
    private var renderParams: GlassRenderParams? = null
    private var stageInputs: GlassRenderEffects? = null
    private var interaction: InteractionConfig? = null
    private var interactionState: GlassInteractionPatch? = null

    /**
     * Layer validity from the last updateValidity call. draw feeds stageValidity to
     * FramePlanner.plan and computes it fresh when it is null.
     */
    private var sourceValid: Boolean = false
    private var stageValidity: StageValidity? = null
    /**
     * hasDrawn is true only after a draw completes all its stages. hasFilter is true only after
     * buildImageFilter returns a filter. drawOverlay needs one of the two.
     */
    private var hasDrawn: Boolean = false
    private var hasFilter: Boolean = false
    /**
     * captureKey identifies the backdrop held in the source layer, and frameKey the last completed
     * frame. Both are compared against the next frame to decide what must be recorded again.
     */
    private var captureKey: CaptureKey? = null
    private var frameKey: FrameKey? = null

    /**
     * Each counter goes up whenever its stage records a layer. drawInteractionComposite also
     * compares the two interaction counters to notice that its inputs were re-recorded.
     */
    private var captureCount: Int = 0
    private var blurCount: Int = 0
    private var depthCount: Int = 0
    private var opticalCount: Int = 0
    private var detailCount: Int = 0
    private var rimCount: Int = 0
    private var lightingCount: Int = 0
    private var opticalInteractionCount: Int = 0
    private var detailInteractionCount: Int = 0
    private var compositeCount: Int = 0

    /**
     * Per-frame setup for the multi-pass chain. It builds or reuses filters, sets the layer size,
     * releases the layers of stages that are off and ensures those that are on, then stores the
     * inputs that draw reads. Without a Runtime refraction result or a prepared render, it
     * releases every layer and cache.
     */
    override fun prepare(drawScope: DrawScope, node: GlassNode) {
        // Only buildImageFilter sets this flag, so on this path drawOverlay depends on hasDrawn
        // alone.
        hasFilter = false
        val render = host.preparedRender
        if (host.refractionResult is RefractionResult.Runtime && render != null) {
            val params = render.params
            val interaction = render.interaction
            val inputs = trace("HazeGlass.prepareEffects") { prepareInputs(render) }
            // In single-pass mode without lighting, no stage reads the patch. A null state makes
            // prepareInteraction return at once.
            val state = if (GlassRuntime.isSinglePass() && !render.flags.lighting) null
            else GlassInteractionPatches.create(params, interaction, render.flags)
            trace("HazeGlass.prepareLayers") {
                val size = params.geometry.size.toIntSize()
                val context = node.graphicsContext
                graphicsContext = context
                // On a size change, the rim cache, interaction caches and frame keys are dropped
                // so nothing recorded at the old size is reused. layers.size is set before any
                // layer is ensured below.
                if (layers.size != size) {
                    clearRimCache()
                    layers.size = size
                    resetInteraction()
                    resetFrameState()
                }
                // Computed from the layers as they stand before this frame's releases and ensures.
                // draw reads it when planning which stages to redraw.
                updateValidity(params, inputs)
                // In single-pass mode blur, depth, detail and optical interaction are all off,
                // because those effects go into one combined filter instead of separate layers.
                val blurEnabled = !GlassRuntime.isSinglePass() && hasBlur(params, inputs)
                val depthEnabled = !GlassRuntime.isSinglePass() && hasDepth(params, inputs)
                val detailEnabled = !GlassRuntime.isSinglePass() && inputs.detail != null
                val rimEnabled = inputs.rimFilter != null
                val opticalInteractive = !GlassRuntime.isSinglePass() && render.flags.optical
                val detailInteractive = opticalInteractive && detailEnabled
                val lightingEnabled = render.flags.lighting
                // A native blur filter needs only the blur layer, so the two-pass scratch layer is
                // released. With blur off, both layers go. All releases run before the ensures
                // below.
                if (blurEnabled) {
                    val filters = checkNotNull(inputs.blurFilters)
                    if (filters.nativeFilter != null) {
                        layers.releaseBlurPass(context)
                    }
                } else {
                    layers.releaseBlur(context)
                }
                if (!depthEnabled) {
                    layers.releaseDepth(context)
                }
                if (!detailEnabled) {
                    layers.releaseDetail(context)
                }
                if (!rimEnabled) {
                    layers.releaseRim(context)
                    clearRimCache()
                }
                releaseDisabledInteraction(opticalInteractive, detailInteractive, lightingEnabled, context)
                // The group layer is held only while the render has a group size. draw fails the
                // frame if it needs that layer and finds none.
                layers.groupAlpha.ensure(render.groupSize != null, context)
                layers.ensureSource(context)
                if (blurEnabled) {
                    val filters = checkNotNull(inputs.blurFilters)
                    if (filters.nativeFilter == null) {
                        layers.ensureBlurPass(context)
                    }
                    layers.ensureBlur(context)
                }
                if (depthEnabled) {
                    layers.ensureDepth(context)
                }
                // The optical layer is ensured on every prepared frame, since every path in draw
                // produces an optical layer.
                layers.ensureOptical(context)
                if (detailEnabled) {
                    layers.ensureDetailPrimary(context)
                    layers.ensureDetailSecondary(context)
                    layers.ensureDetailComposite(context)
                }
                if (rimEnabled) {
                    layers.ensureRim(context)
                }
                // Interaction layers are ensured only for the enabled features, which mirrors
                // releaseDisabledInteraction above.
                layers.ensureInteractionLayers(opticalInteractive, detailInteractive, lightingEnabled, context)
                // Must run after the ensures above, because prepareInteraction uses checkNotNull
                // on the interaction layers they create.
                prepareInteraction(render, inputs, state, params)
                preparedRender = render
                renderParams = params
                stageInputs = inputs
                this.interaction = interaction
                interactionState = state
            }
            return
        }
        releaseLayers()
    }

    override fun isAvailable(): Boolean = true

    /**
     * Single-pass entry point. It builds one combined image filter for the host to apply, records
     * the rim and lighting layers that drawOverlay later draws, and stores the frame inputs.
     * Outside single-pass mode, or without a Runtime result and prepared render, it releases
     * everything and returns null.
     */
    override fun buildImageFilter(drawScope: DrawScope, node: GlassNode): ImageFilter? {
        val render = host.preparedRender
        if (GlassRuntime.isSinglePass() && host.refractionResult is RefractionResult.Runtime && render != null) {
            val params = render.params
            val interaction = render.interaction
            // Passing true lets the tint and mask shape enter the single-pass key and the mask
            // filter.
            val inputs = trace("HazeGlass.prepareEffects") { prepareSinglePassInputs(render, true) }
            val state = if (render.flags.lighting) GlassInteractionPatches.create(params, interaction, render.flags) else null
            val context = node.graphicsContext
            val size = params.geometry.size.toIntSize()
            graphicsContext = context
            if (layers.size != size) {
                layers.size = size
                clearRimCache()
                resetInteraction()
                resetFrameState()
            }
            // Only the source, optical, rim and lighting layers matter here. The rim layer is
            // needed only when a rim filter exists.
            layers.ensureSinglePassLayers(inputs.rimFilter != null, render.flags.lighting, context)
            // With no rim, the cache is cleared so that a later rim is recorded from scratch.
            if (inputs.rimFilter == null) {
                clearRimCache()
            }
            // Cleared on every call. A draw that runs afterwards therefore sees no previous frame
            // key, so its frameChanged is true and its single-pass optical layer is recorded
            // again.
            resetFrameState()
            prepareInteraction(render, inputs, state, params)
            preparedRender = render
            renderParams = params
            stageInputs = inputs
            this.interaction = interaction
            interactionState = state
            // drawRim returns null only when a rim filter exists but the rim layer is missing or
            // released. No filter is returned then.
            if (drawRim(drawScope, render, inputs) == null) {
                return null
            }
            if (render.flags.lighting) {
                if (state == null) {
                    return null
                }
                // Resolves the lighting style from the cached lighting key, the patch intensity,
                // edge softness, corner radii and light mask, exactly as draw and
                // prepareInteraction do.
                val style = FramePlanner.resolveLighting(
                    lighting.key, state.intensity, params.edgeSoftnessPx, params.cornerRadii, params.lightMask,
                )
                if (drawLighting(drawScope, style, state) == null) {
                    return null
                }
            }
            // Lets drawOverlay draw the rim and lighting even though no draw has set hasDrawn yet.
            hasFilter = true
            return inputs.opticalFilter
        }
        releaseLayers()
        return null
    }

    /**
     * Pushes the interaction patch into the interaction layers' render effects before any drawing
     * happens. With detail, the optical, detail and secondary detail effects are updated and the
     * composite filter goes onto the interaction composite layer. Without detail, the composite
     * goes onto the optical interaction layer itself. Lighting is updated separately.
     */
    private fun prepareInteraction(
        render: GlassPreparedRender,
        inputs: GlassRenderEffects,
        state: GlassInteractionPatch?,
        params: GlassRenderParams,
    ) {
        if (state == null) {
            return
        }
        // The optical style gets the patch intensity as its coordinates, and the last argument
        // says whether the optical filter is consumed by the composite rather than set on the
        // layer.
        if (!GlassRuntime.isSinglePass() && render.flags.optical) {
            val opticalLayer = checkNotNull(layers.opticalInteractionLayer)
            updateOpticalInteraction(
                opticalLayer,
                render.optical.copy(coordinates = state.intensity),
                state.interaction,
                inputs.detail == null,
            )
            val detail = inputs.detail
            // The composite filter goes on whichever layer draw will overlay: the interaction
            // composite when detail exists, otherwise the optical interaction layer.
            val target = if (detail != null) {
                val style = GlassEffects.withIntensity(detail.style, state.intensity)
                updateDetailInteraction(checkNotNull(layers.detailInteractionLayer), style, state.interaction)
                updateDetailSecondaryInteraction(
                    checkNotNull(layers.detailSecondaryInteractionLayer), style, state.interaction,
                )
                checkNotNull(layers.interactionCompositeLayer)
            } else {
                opticalLayer
            }
            // Without a detail pass the optical interaction filter is fed straight into the composite.
            val input = if (detail == null) checkNotNull(opticalInteraction.filter) else null
            // The feather width comes from the patch radius and the sample step, and becomes the
            // composite's scale, so a change in either forces a new composite filter.
            updateComposite(
                target, input, state,
                GlassInteractionPatches.featherWidth(state.interaction.radiusPx, params.sampleStepPx),
            )
        }
        // Lighting is updated whenever the flag is set, in single-pass and multi-pass alike, with
        // the same resolved style that drawLighting uses.
        if (render.flags.lighting) {
            val layer = checkNotNull(layers.lightingLayer)
            updateLighting(
                layer,
                FramePlanner.resolveLighting(
                    lighting.key, state.intensity, params.edgeSoftnessPx, params.cornerRadii, params.lightMask,
                ),
                state.interaction,
            )
        }
    }

    /**
     * For each interaction feature that is off, releases its layers and clears its tracker and
     * applied-layer caches, so enabling it again starts from new layers and re-applies render
     * effects.
     */
    private fun releaseDisabledInteraction(
        optical: Boolean,
        detail: Boolean,
        lightingEnabled: Boolean,
        context: GraphicsContext,
    ) {
        if (!optical) {
            layers.releaseOpticalInteraction(context)
            detachOpticalInteraction()
        }
        if (!detail) {
            layers.releaseDetailInteraction(context)
            detachDetailInteraction()
        }
        if (!lightingEnabled) {
            layers.releaseLighting(context)
            detachLighting()
        }
    }

    /**
     * Draws the frame from the inputs stored by prepare or buildImageFilter. FramePlanner decides
     * per stage whether to record again or reuse the layer from the previous frame. Every missing
     * layer fails the frame and releases the layers, which forces a full rebuild next time.
     */
    override fun draw(drawScope: DrawScope, node: GlassNode) {
        trace("HazeGlass.runtimeDraw") {
            // When prepare has not run, or flags changed since, nothing is drawn and the layers
            // are left untouched.
            val render = preparedRender ?: return
            val params = renderParams ?: return
            val inputs = stageInputs ?: return
            val interaction = this.interaction ?: return
            val state = interactionState
            // At zero alpha nothing is drawn. Clearing hasDrawn makes the next visible frame
            // capture again instead of reusing the source.
            if (render.alpha <= 0f) {
                hasDrawn = false
                return
            }
            if (!GlassParams.isValidBounds(params.geometry.bounds)) {
                invalidate()
                return
            }
            // Set only after every stage of the frame succeeds. The catch below uses it to decide
            // whether an exception must also drop the layers.
            var completed = false
            // Every failed stage invalidates the layers and stops the frame.
            val drawn: Boolean = try {
                run stages@{
                    val previousFrame = frameKey
                    // In multi-pass mode, the blur enters the frame key only when hasBlur holds. A
                    // blur key with zero progress or radius is thus treated the same as no blur.
                    val frameBlur = if (GlassRuntime.isSinglePass()) {
                        render.blur
                    } else {
                        render.blur?.takeIf { hasBlur(params, inputs) }
                    }
                    // The interaction config enters the frame key only in single-pass mode with
                    // the optical flag set, because only then is the interaction built into the
                    // optical filter itself (see prepareSinglePassInputs).
                    val frame = FramePlanner.frameKey(
                        previousFrame,
                        frameBlur,
                        params.blurProgress,
                        render.optical,
                        interaction.takeIf { GlassRuntime.isSinglePass() && render.flags.optical },
                        render.detail,
                        render.rim,
                    )
                    val decision = FramePlanner.captureDecision(
                        node, params.geometry.density, GlassParams.tintColor(params), captureKey,
                        GlassParams.maskShape(params),
                    )
                    // Without a fresh capture, the held source still carries the tint and mask
                    // shape it was captured with. If either differs from the current values the
                    // source cannot be reused, so the layers are dropped.
                    if (!decision.shouldCapture) {
                        if (captureKey?.tint != GlassParams.tintColor(params)) {
                            invalidate()
                            return@stages false
                        }
                        if (captureKey?.shape != GlassParams.maskShape(params)) {
                            invalidate()
                            return@stages false
                        }
                    }
                    // For example, a decision that wants a capture with the same non-null key as
                    // captureKey, while sourceValid and hasDrawn are both true, reuses the held
                    // source. If any of those conditions fails, the backdrop is captured again.
                    val capture = decision.shouldCapture && (decision.key == null ||
                        decision.key != captureKey || !sourceValid || !hasDrawn)
                    val sourceLayer = if (capture) {
                        trace("HazeGlass.source") { captureSource(drawScope, node, params) }
                    } else {
                        reusableSource()
                    }
                    if (sourceLayer == null) {
                        invalidate()
                        return@stages false
                    }
                    // Uses the validity stored by prepare or by the previous draw. It is computed
                    // here only when those were cleared.
                    val validity = stageValidity ?: computeValidity(params, inputs)
                    val plan = FramePlanner.plan(previousFrame, frame, capture, validity)

                    // Single-pass branch: one optical layer carries the combined filter, and rim
                    // and lighting are drawn here so drawOverlay can use them.
                    if (GlassRuntime.isSinglePass()) {
                        // With no previous frame key, as after buildImageFilter clears it, the
                        // frame always counts as changed.
                        val frameChanged = !(previousFrame != null && previousFrame.matches(frame))
                        // The optical layer is reused only when the source was not captured again,
                        // the frame key matches and a frame was already drawn.
                        val optical = if (!capture && !frameChanged && hasDrawn) {
                            layers.opticalLayer?.takeIf { !it.isReleased }
                        } else {
                            trace("HazeGlass.optical") {
                                drawSinglePassOptical(drawScope, sourceLayer, params, inputs.opticalFilter)
                            }
                        }
                        if (optical == null) {
                            invalidate()
                            return@stages false
                        }
                        val rim = if (plan.redrawRim) {
                            trace("HazeGlass.rim") { drawRim(drawScope, render, inputs) }
                        } else {
                            reusedRim(inputs)
                        }
                        if (rim == null) {
                            invalidate()
                            return@stages false
                        }
                        if (interaction.lighting && state != null) {
                            val lightingLayer = trace("HazeGlass.interactionLighting") {
                                drawLighting(
                                    drawScope,
                                    FramePlanner.resolveLighting(
                                        lighting.key, state.intensity, params.edgeSoftnessPx, params.cornerRadii,
                                        params.lightMask,
                                    ),
                                    state,
                                )
                            }
                            if (lightingLayer == null) {
                                invalidate()
                                return@stages false
                            }
                        }
                        // At full alpha the optical layer is drawn directly. Otherwise it goes
                        // through the group layer, so the fade applies to the result as a whole.
                        if (render.alpha >= 1f) {
                            trace("HazeGlass.compose") { drawComposed(drawScope, optical, node, params, 1f) }
                        } else {
                            val group = layers.groupAlpha.layer?.takeIf { !it.isReleased }
                            if (group == null) {
                                invalidate()
                                return@stages false
                            }
                            val groupSize = render.groupSize
                            if (groupSize == null) {
                                invalidate()
                                return@stages false
                            }
                            trace("HazeGlass.groupAlpha") {
                                group.alpha = render.alpha
                                group.blendMode = BlendMode.SrcOver
                                // Offscreen composites the group's content into its own buffer
                                // before the group alpha is applied, which produces a single
                                // uniform fade.
                                group.compositingStrategy = CompositingStrategy.Offscreen
                                group.renderEffect = null
                                with(drawScope) {
                                    group.record(groupSize) {
                                        trace("HazeGlass.compose") { drawComposed(this, optical, node, params, 1f) }
                                    }
                                }
                                // The outline uses the group's full size, so the group layer is
                                // not cut to a smaller shape.
                                group.setRectOutline(size = groupSize.toSize())
                                drawScope.drawLayer(group)
                            }
                        }
                        // captureKey changes only when this frame captured, so a reused source
                        // keeps the key it was captured under.
                        if (capture) {
                            captureKey = decision.key
                        }
                        frameKey = frame
                        hasDrawn = true
                        // Recorded after drawing, so that the next draw's planning sees the layers
                        // this frame just produced.
                        updateValidity(params, inputs)
                        completed = true
                        return@stages true
                    }

                    // Multi-pass chain: source → blur → depth → optical (plus detail) → composite,
                    // followed by rim, interaction and lighting. Each stage's result feeds the
                    // next, so a null at any step stops the frame.
                    val blurred = if (plan.redrawBlur) {
                        trace("HazeGlass.blur") { drawBlur(drawScope, sourceLayer, params, inputs) }
                    } else {
                        reusedBlur(sourceLayer, params, inputs)
                    }
                    if (blurred == null) {
                        invalidate()
                        return@stages false
                    }
                    // Depth mixes the source with the blurred layer by blur progress.
                    // reuseDepthLayer may supply a layer directly, in which case nothing is
                    // recorded.
                    val depth = if (plan.redrawDepth) {
                        trace("HazeGlass.depth") { drawDepth(drawScope, sourceLayer, blurred, params.blurProgress) }
                    } else {
                        reusedDepth(sourceLayer, blurred, params.blurProgress)
                    }
                    if (depth == null) {
                        invalidate()
                        return@stages false
                    }
                    // When the optical stage is not redrawn, the held optical layer is reused as
                    // it is.
                    val optical = if (plan.redrawOptical) {
                        trace("HazeGlass.optical") { drawOptical(drawScope, depth, params, inputs) }
                    } else {
                        layers.opticalLayer
                    }
                    if (optical == null) {
                        invalidate()
                        return@stages false
                    }
                    // Both detail layers are recorded from the unblurred source, not from the
                    // optical result.
                    val detailInputs = inputs.detail
                    val detailPrimary = if (detailInputs != null) {
                        val layer = if (plan.redrawDetail) {
                            trace("HazeGlass.detail") { drawDetailPrimary(drawScope, sourceLayer, params, detailInputs) }
                        } else {
                            layers.detailPrimaryLayer?.takeIf { !it.isReleased }
                        }
                        if (layer == null) {
                            invalidate()
                            return@stages false
                        }
                        layer
                    } else {
                        null
                    }
                    val detailSecondary = if (detailInputs != null) {
                        val layer = if (plan.redrawDetail) {
                            trace("HazeGlass.detail") {
                                drawDetailSecondary(drawScope, sourceLayer, params, detailInputs)
                            }
                        } else {
                            layers.detailSecondaryLayer?.takeIf { !it.isReleased }
                        }
                        if (layer == null) {
                            invalidate()
                            return@stages false
                        }
                        layer
                    } else {
                        null
                    }
                    // The detail composite is recorded again when the optical or detail stages
                    // were redrawn. Without detail, the optical layer is the composed result.
                    val composed = if (detailPrimary != null && detailSecondary != null) {
                        val layer = if (!plan.redrawOptical && !plan.redrawDetail) {
                            layers.detailCompositeLayer?.takeIf { !it.isReleased }
                        } else {
                            trace("HazeGlass.optical") {
                                drawDetailComposite(drawScope, optical, detailPrimary, detailSecondary, params)
                            }
                        }
                        if (layer == null) {
                            invalidate()
                            return@stages false
                        }
                        layer
                    } else {
                        optical
                    }
                    // A null result means a rim is needed but its layer is unavailable, and the
                    // frame fails.
                    val rim = if (plan.redrawRim) {
                        trace("HazeGlass.rim") { drawRim(drawScope, render, inputs) }
                    } else {
                        reusedRim(inputs)
                    }
                    if (rim == null) {
                        invalidate()
                        return@stages false
                    }
                    // The optical interaction layer is recorded from the depth layer. It is forced
                    // to record again whenever depth was redrawn, and its filter goes to the
                    // composite when there is no detail.
                    val opticalInteractionLayer = if (interaction.optical && state != null) {
                        val layer = trace("HazeGlass.interactionOptical") {
                            drawOpticalInteraction(
                                drawScope, depth, render.optical, state, plan.redrawDepth, inputs.detail == null,
                            )
                        }
                        if (layer == null) {
                            invalidate()
                            return@stages false
                        }
                        layer
                    } else {
                        null
                    }
                    val interactionDetail = inputs.detail
                    // Both detail interaction layers read the source, so a new capture forces both
                    // of them to record again.
                    val detailInteractionLayer = if (interaction.optical && interactionDetail != null && state != null) {
                        val layer = trace("HazeGlass.interactionDetail") {
                            drawDetailInteraction(drawScope, sourceLayer, interactionDetail.style, state, capture)
                        }
                        if (layer == null) {
                            invalidate()
                            return@stages false
                        }
                        layer
                    } else {
                        null
                    }
                    val detailSecondaryInteractionLayer =
                        if (interaction.optical && interactionDetail != null && state != null) {
                            val layer = trace("HazeGlass.interactionDetail") {
                                drawDetailSecondaryInteraction(
                                    drawScope, sourceLayer, interactionDetail.style, state, capture,
                                )
                            }
                            if (layer == null) {
                                invalidate()
                                return@stages false
                            }
                            layer
                        } else {
                            null
                        }
                    // Only when all three interaction layers exist are they merged in the
                    // interaction composite. Otherwise the optical interaction layer alone, or
                    // null, serves as the interaction layer.
                    val interactionLayer = if (opticalInteractionLayer != null && detailInteractionLayer != null &&
                        detailSecondaryInteractionLayer != null && state != null
                    ) {
                        val layer = trace("HazeGlass.interactionDetail") {
                            drawInteractionComposite(
                                drawScope, opticalInteractionLayer, detailInteractionLayer,
                                detailSecondaryInteractionLayer, state,
                            )
                        }
                        if (layer == null) {
                            invalidate()
                            return@stages false
                        }
                        layer
                    } else {
                        opticalInteractionLayer
                    }
                    // The optical filter is passed as the composite input only when the
                    // interaction layer is the optical interaction layer itself, which matches
                    // what prepareInteraction chose.
                    if (interactionLayer != null && state != null) {
                        val input = if (interactionLayer === opticalInteractionLayer) {
                            checkNotNull(opticalInteraction.filter)
                        } else {
                            null
                        }
                        updateComposite(
                            interactionLayer, input, state,
                            GlassInteractionPatches.featherWidth(state.interaction.radiusPx, params.sampleStepPx),
                        )
                    }
                    // The lighting layer is recorded here but drawn later by drawOverlay, above
                    // the composed glass.
                    if (interaction.lighting && state != null) {
                        val lightingLayer = trace("HazeGlass.interactionLighting") {
                            drawLighting(
                                drawScope,
                                FramePlanner.resolveLighting(
                                    lighting.key, state.intensity, params.edgeSoftnessPx, params.cornerRadii,
                                    params.lightMask,
                                ),
                                state,
                            )
                        }
                        if (lightingLayer == null) {
                            invalidate()
                            return@stages false
                        }
                    }
                    // The direct path is taken only at full alpha with no interaction layer.
                    // Otherwise the group layer is used, and its offscreen buffer confines the
                    // interaction overlay's SrcAtop blend to the glass drawn inside the group.
                    if (render.alpha >= 1f && interactionLayer == null) {
                        trace("HazeGlass.compose") {
                            drawComposedWithInteraction(drawScope, composed, interactionLayer, state, node, params)
                        }
                    } else {
                        val group = layers.groupAlpha.layer?.takeIf { !it.isReleased }
                        if (group == null) {
                            invalidate()
                            return@stages false
                        }
                        val groupSize = render.groupSize
                        if (groupSize == null) {
                            invalidate()
                            return@stages false
                        }
                        trace("HazeGlass.groupAlpha") {
                            group.alpha = render.alpha
                            group.blendMode = BlendMode.SrcOver
                            group.compositingStrategy = CompositingStrategy.Offscreen
                            group.renderEffect = null
                            with(drawScope) {
                                group.record(groupSize) {
                                    trace("HazeGlass.compose") {
                                        drawComposedWithInteraction(
                                            this, composed, interactionLayer, state, node, params,
                                        )
                                    }
                                }
                            }
                            group.setRectOutline(size = groupSize.toSize())
                            drawScope.drawLayer(group)
                        }
                    }
                    if (capture) {
                        captureKey = decision.key
                    }
                    frameKey = frame
                    hasDrawn = true
                    updateValidity(params, inputs)
                    completed = true
                    true
                }
            } catch (e: Throwable) {
                if (!completed) {
                    invalidate()
                }
                throw e
            }
            // Any stage that returned false has already called invalidate, and this repeats it for
            // the whole frame.
            if (!drawn) {
                invalidate()
            }
        }
    }

    /**
     * Draws the layers that must sit above the composed glass: the lighting overlay first, then
     * the rim, both at the render alpha. It runs only after a completed draw or after
     * buildImageFilter returned a filter.
     */
    override fun drawOverlay(drawScope: DrawScope, node: GlassNode) {
        trace("HazeGlass.compose") {
            val render = preparedRender ?: return
            val params = renderParams ?: return
            if (!GlassParams.isValidBounds(params.geometry.bounds)) {
                invalidate()
                return
            }
            // Neither a completed draw nor a single-pass filter exists, so the lighting and rim
            // layers may be stale or unrecorded.
            if (!hasDrawn && !hasFilter) {
                return
            }
            val interaction = this.interaction
            // The lighting overlay uses SrcOver here, unlike the SrcAtop interaction overlay
            // inside the composite.
            if (interaction != null && interaction.lighting) {
                val state = interactionState
                if (state != null) {
                    val lightingLayer = layers.lightingLayer?.takeIf { !it.isReleased }
                    if (lightingLayer != null) {
                        drawInteractionOverlay(
                            drawScope, lightingLayer, state, node, params, BlendMode.SrcOver, render.alpha,
                        )
                    }
                }
            }
            val rim = layers.rimLayer?.takeIf { !it.isReleased }
            if (rim != null) {
                // When the rim variant differs from the one last recorded, the rim is recorded
                // again before drawing. If the inputs are gone or the layer is missing, the
                // overlay stops.
                if (GlassRuntime.useRimVariant(drawScope) != lastRimFlag) {
                    val inputs = stageInputs ?: return
                    if (drawRim(drawScope, render, inputs) == null) {
                        return
                    }
                }
                // drawComposed sets the rim layer's alpha to the render alpha, so the rim fades
                // together with the glass.
                drawComposed(drawScope, rim, node, params, render.alpha)
            }
        }
    }

    /**
     * Reports whether the last completed draw left every layer needed to redraw the frame without
     * recording anything again.
     */
    override fun isFrameCached(): Boolean {
        val singlePass = GlassRuntime.isSinglePass()
        // When the inputs were cleared, as by onFlagsChanged, detail is inferred from the last
        // frame key. For example, null stageInputs with a frame key that has detail gives true,
        // and present inputs without detail give false.
        val hasDetail = if (stageInputs?.detail == null) {
            stageInputs == null && frameKey?.detail != null
        } else {
            true
        }
        val currentInteraction = interaction
        val hasState = interactionState != null
        val opticalInteractive = !singlePass && hasState && currentInteraction?.optical == true
        val detailInteractive = opticalInteractive && hasDetail
        val lightingEnabled = hasState && currentInteraction?.lighting == true
        // Requires a completed draw and a valid optical layer before checking anything else.
        if (hasDrawn && layers.isOpticalValid) {
            val alpha = preparedRender?.alpha ?: 1f
            // The group layer must be valid when alpha is translucent or optical interaction is
            // on, because draw routes through it in both cases. Each remaining term requires a
            // valid layer only for a stage that is on.
            if ((!AlphaMath.isTranslucent(alpha) && !opticalInteractive || layers.groupAlpha.isValid) &&
                (singlePass || !hasDetail || layers.isDetailCompositeValid) &&
                (!opticalInteractive || layers.isOpticalInteractionValid) &&
                (!detailInteractive || layers.isDetailInteractionValid &&
                    layers.isDetailSecondaryInteractionValid && layers.isInteractionCompositeValid) &&
                (!lightingEnabled || layers.isLightingValid)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Interaction flags changed between frames. It releases the layers and caches of features that
     * are now off, then clears the stored inputs, so draw does nothing until the next prepare.
     */
    override fun onFlagsChanged(flags: InteractionFlags) {
        val context = graphicsContext ?: return
        val optical = !GlassRuntime.isSinglePass() && flags.optical
        val detail = optical && frameKey?.detail != null
        // While the optical interaction layer is still held, the group layer is also released when
        // optical interaction turns off.
        if (!optical && layers.opticalInteractionLayer != null) {
            layers.groupAlpha.release(context)
        }
        releaseDisabledInteraction(optical, detail, flags.lighting, context)
        if (!optical) {
            invalidateOpticalInteraction()
        }
        if (!detail) {
            invalidateDetailInteraction()
        }
        if (!flags.lighting) {
            invalidateLighting()
        }
        clearFrameInputs()
    }

    /**
     * After this call draw returns early, and stageValidity is computed again on the next draw.
     */
    private fun clearFrameInputs() {
        preparedRender = null
        renderParams = null
        stageInputs = null
        interaction = null
        interactionState = null
        stageValidity = null
    }

    /**
     * Forgets what the layers hold (frame keys, rim cache, interaction caches, inputs) without
     * releasing the layers themselves.
     */
    override fun reset() {
        resetFrameState()
        clearRimCache()
        resetInteraction()
        clearFrameInputs()
        sourceValid = false
    }

    /**
     * Releases the layers and built filters but keeps the brushes, so the next frame rebuilds its
     * filters without creating new brushes.
     */
    override fun invalidate() {
        releaseLayers(dropEffects = false)
    }

    /**
     * With these cleared, the next draw captures again and treats its frame as new.
     */
    private fun resetFrameState() {
        hasDrawn = false
        hasFilter = false
        captureKey = null
        frameKey = null
    }

    /**
     * Clears both the interaction trackers and the interaction filter caches, so every interaction
     * layer is recorded again and has its effect re-applied.
     */
    private fun resetInteraction() {
        detachOpticalInteraction()
        detachDetailInteraction()
        detachLighting()
        invalidateOpticalInteraction()
        invalidateDetailInteraction()
        invalidateLighting()
    }

    /**
     * The composite filter may have been built from the optical interaction filter, so it is
     * cleared together with it.
     */
    private fun invalidateOpticalInteraction() {
        opticalInteraction.invalidate()
        clearComposite()
    }

    private fun clearComposite() {
        compositeBrush = null
        compositeInput = null
        compositeInteraction = null
        compositeScale = Float.NaN
        compositeRenderEffect = null
    }

    private fun invalidateDetailInteraction() {
        detailInteraction.invalidate()
        detailSecondaryInteraction.invalidate()
    }

    private fun invalidateLighting() {
        lighting.invalidate()
    }

    private fun detachOpticalInteraction() {
        opticalTracker.clear()
        opticalInteraction.detach()
    }

    /**
     * Clears the detail trackers and the composite's remembered inputs. Resetting the draw
     * counters to -1 makes the next composite record.
     */
    private fun detachDetailInteraction() {
        detailTracker.clear()
        detailSecondaryTracker.clear()
        lastCompositeTarget = null
        lastCompositeOptical = null
        lastCompositeDetail = null
        lastCompositeDetailSecondary = null
        lastCompositeSize = null
        lastOpticalDraws = -1
        lastDetailDraws = -1
        detailInteraction.detach()
        detailSecondaryInteraction.detach()
    }

    private fun detachLighting() {
        lastLightingLayer = null
        lastLightingSize = null
        lighting.detach()
    }

    private fun clearRimCache() {
        lastRimLayer = null
        lastRimStyle = null
        lastRimFlag = false
    }

    /**
     * Same as invalidate: layers are released and brushes are kept.
     */
    override fun detach() {
        releaseLayers(dropEffects = false)
    }

    /**
     * Drops everything, including brushes and the interaction caches' brushes.
     */
    override fun dispose() {
        releaseLayers(dropEffects = true)
    }

    /**
     * On a level that MemoryLevels says to release at, it frees layers and brushes through the
     * last context, or the owner's context when none is held, and then asks the owner to redraw.
     */
    override fun onMemoryPressure(owner: GlassHost, level: MemoryLevel) {
        if (MemoryLevels.shouldRelease(level)) {
            releaseLayers(graphicsContext ?: owner.graphicsContext)
            owner.invalidateDraw()
        }
    }

    /**
     * Releases every layer and clears all built filters and frame state. With dropEffects set it
     * also drops the brushes, so the next frame creates them again through source.createBrush.
     */
    private fun releaseLayers(context: GraphicsContext? = graphicsContext, dropEffects: Boolean = true) {
        layers.releaseAll(context)
        graphicsContext = null
        blur = null
        blurFilters = null
        lastOptical = null
        opticalFilter = null
        lastDetail = null
        detailPrimaryFilter = null
        detailSecondaryFilter = null
        lastRim = null
        rimFilter = null
        singlePassKey = null
        singlePassFilter = null
        // Brushes survive a release with dropEffects unset. Only filters are cheap enough to
        // rebuild on every invalidate.
        if (dropEffects) {
            horizontalBrush = null
            verticalBrush = null
            maskedHorizontalBrush = null
            maskedVerticalBrush = null
            blurEffect = null
            blurEffectAlt = null
            tintEffect = null
            rimBrush = null
            rimRenderer = null
            rimRendererReady = false
            maskShaderFactory = null
            maskShaderFactoryReady = false
            singlePassBrush = null
            singlePassVariant = null
            blurBrushes = null
            opticalInteraction.clear()
            detailInteraction.clear()
            detailSecondaryInteraction.clear()
            lighting.clear()
            compositeBrush = null
        }
        // Runs after the brush drop, so the interaction caches are detached and invalidated even
        // when their brushes are kept.
        resetInteraction()
        clearFrameInputs()
        sourceValid = false
        clearRimCache()
        resetFrameState()
    }

    /**
     * A held source counts only after a completed draw, so a layer that is allocated but has never
     * been drawn is not reused.
     */
    private fun reusableSource(): GraphicsLayer? {
        val layer = layers.sourceLayer?.takeIf { !it.isReleased } ?: return null
        return if (hasDrawn) layer else null
    }

    /**
     * Without blur the source itself is the blurred stage, matching what drawBlur returns in that
     * case.
     */
    private fun reusedBlur(sourceLayer: GraphicsLayer, params: GlassRenderParams, inputs: GlassRenderEffects): GraphicsLayer? {
        return if (hasBlur(params, inputs)) {
            layers.blurLayer?.takeIf { !it.isReleased }
        } else {
            sourceLayer
        }
    }

    /**
     * Tries the same reuse as drawDepth first, then falls back to the held depth layer if that
     * layer is not released.
     */
    private fun reusedDepth(sourceLayer: GraphicsLayer, blurred: GraphicsLayer, progress: Float): GraphicsLayer? {
        return GlassEffects.reuseDepthLayer(sourceLayer, blurred, progress)
            ?: layers.depthLayer?.takeIf { !it.isReleased }
    }

    /**
     * Unit means the rim is either not needed or still valid. Null means the frame must fail.
     */
    private fun reusedRim(inputs: GlassRenderEffects): Unit? {
        return if (inputs.rimFilter == null) Unit else if (layers.isRimValid) Unit else null
    }

    /**
     * In single-pass mode only the optical and rim layers matter, so the blur, depth and detail
     * stages are reported valid.
     */
    private fun updateValidity(params: GlassRenderParams, inputs: GlassRenderEffects) {
        sourceValid = layers.isSourceValid
        stageValidity = if (GlassRuntime.isSinglePass()) {
            StageValidity(true, true, layers.isOpticalValid, true, inputs.rimFilter == null || layers.isRimValid)
        } else {
            computeValidity(params, inputs)
        }
    }

    /**
     * A stage counts as valid when it is off or its layers are all valid. Blur is valid with a
     * native filter alone, but needs the pass layer as well for the two-pass blur.
     */
    private fun computeValidity(params: GlassRenderParams, inputs: GlassRenderEffects): StageValidity {
        val filters = inputs.blurFilters?.takeIf { hasBlur(params, inputs) }
        return StageValidity(
            filters == null || layers.isBlurValid && (filters.nativeFilter != null || layers.isBlurPassValid),
            !hasDepth(params, inputs) || layers.isDepthValid,
            layers.isOpticalValid,
            inputs.detail == null || layers.isDetailPrimaryValid && layers.isDetailSecondaryValid &&
                layers.isDetailCompositeValid,
            inputs.rimFilter == null || layers.isRimValid,
        )
    }

    /**
     * Captures the backdrop into the source layer with the current tint and, when a mask shape
     * exists, a mask shader built lazily by captureBackdrop. A node that cannot capture falls back
     * to the held source.
     */
    private fun captureSource(drawScope: DrawScope, node: GlassNode, params: GlassRenderParams): GraphicsLayer? {
        if (!node.canCapture) {
            return reusableSource()
        }
        val density = params.geometry.density
        val background = node.backgroundColor
        val target = layers.sourceLayer
        val tint = GlassParams.tintColor(params)
        val shape = GlassParams.maskShape(params)
        // The factory captures the material origin now, so the mask is placed for this frame's
        // geometry.
        val maskFactory: (() -> Shader?)? = if (shape != null) {
            val origin = params.geometry.materialOrigin
            { maskShader(origin, shape) }
        } else {
            null
        }
        val layer = GlassDrawing.captureBackdrop(drawScope, node, tint, density, background, target, maskFactory)
            ?: return null
        // Lets the layer store record the captured layer and its context.
        layers.onSourceCaptured(layer, node.graphicsContext)
        captureCount++
        return layer
    }

    /**
     * Creates the mask shader factory once. If creation returned null, every later call returns
     * null without trying again.
     */
    private fun maskShader(origin: Offset, shape: GlassMergedField): Shader? {
        if (!maskShaderFactoryReady) {
            maskShaderFactory = GlassRuntime.createMaskShaderFactory()
            maskShaderFactoryReady = true
        }
        return maskShaderFactory?.measure(origin.packedValue, shape)
    }

    /**
     * Records the blur stage at the kernel's size. A native filter blurs in one layer; otherwise a
     * horizontal pass into the scratch layer feeds a vertical pass into the blur layer. When blur
     * is off, the source is returned unchanged.
     */
    private fun drawBlur(
        drawScope: DrawScope,
        sourceLayer: GraphicsLayer,
        params: GlassRenderParams,
        inputs: GlassRenderEffects,
    ): GraphicsLayer? {
        val filters = inputs.blurFilters
        if (hasBlur(params, inputs) && filters != null) {
            val kernel = filters.key.kernel
            // Layer properties persist between uses, so the source is reset to full alpha and
            // SrcOver before it is drawn into another stage.
            sourceLayer.alpha = 1f
            sourceLayer.blendMode = BlendMode.SrcOver
            val nativeFilter = filters.nativeFilter
            if (nativeFilter != null) {
                val layer = layers.blurLayer?.takeIf { !it.isReleased } ?: return null
                // Scale and pivot are reset so the recording maps one to one onto the kernel size.
                layer.scaleX = 1f
                layer.scaleY = 1f
                layer.pivotOffset = Offset.Zero
                layer.renderEffect = ImageFilters.toRenderEffect(nativeFilter)
                val size = kernel.size
                with(drawScope) { layer.record(size) { drawLayer(sourceLayer) } }
                layer.setRectOutline(size = size.toSize())
                blurCount++
                return layer
            }
            // Two-pass blur: horizontal pass into its own layer, then vertical pass into the blur layer.
            val size = kernel.size
            // The pass layer must exist here; prepare ensures it only when there is no native
            // filter.
            val pass = layers.blurPassLayer?.takeIf { !it.isReleased } ?: return null
            pass.scaleX = 1f
            pass.scaleY = 1f
            pass.pivotOffset = Offset.Zero
            pass.renderEffect = ImageFilters.toRenderEffect(checkNotNull(filters.horizontalFilter))
            with(drawScope) { pass.record(size) { drawLayer(sourceLayer) } }
            pass.setRectOutline(size = size.toSize())
            val layer = layers.blurLayer?.takeIf { !it.isReleased } ?: return null
            layer.scaleX = 1f
            layer.scaleY = 1f
            layer.pivotOffset = Offset.Zero
            layer.renderEffect = ImageFilters.toRenderEffect(checkNotNull(filters.verticalFilter))
            with(drawScope) { layer.record(size) { drawLayer(pass) } }
            layer.setRectOutline(size = size.toSize())
            blurCount++
            return layer
        }
        return sourceLayer
    }

    /**
     * Mixes source and blurred layers by progress. If reuseDepthLayer supplies a layer it is
     * returned as is; otherwise DepthDrawing records into the held depth layer at the layer
     * store's size.
     */
    private fun drawDepth(
        drawScope: DrawScope,
        sourceLayer: GraphicsLayer,
        blurred: GraphicsLayer,
        progress: Float,
    ): GraphicsLayer? {
        val reused = GlassEffects.reuseDepthLayer(sourceLayer, blurred, progress)
        if (reused != null) {
            return reused
        }
        val layer = layers.depthLayer?.takeIf { !it.isReleased } ?: return null
        // Returns null when no size has been set yet, which fails the frame.
        val size = layers.size ?: return null
        layer.alpha = 1f
        layer.renderEffect = null
        DepthDrawing.drawDepth(drawScope, layer, size, sourceLayer, blurred, progress)
        depthCount++
        return layer
    }

    /**
     * Records the source through the combined single-pass filter at geometry size. Auto
     * compositing leaves the layer to the default strategy.
     */
    private fun drawSinglePassOptical(
        drawScope: DrawScope,
        sourceLayer: GraphicsLayer,
        params: GlassRenderParams,
        filter: ImageFilter,
    ): GraphicsLayer? {
        val layer = layers.opticalLayer?.takeIf { !it.isReleased } ?: return null
        sourceLayer.alpha = 1f
        sourceLayer.blendMode = BlendMode.SrcOver
        layer.alpha = 1f
        layer.blendMode = BlendMode.SrcOver
        layer.compositingStrategy = CompositingStrategy.Auto
        layer.renderEffect = ImageFilters.toRenderEffect(filter)
        val size = params.geometry.size.toIntSize()
        with(drawScope) { layer.record(size) { drawLayer(sourceLayer) } }
        layer.setRectOutline(size = size.toSize())
        opticalCount++
        return layer
    }

    /**
     * Records the depth layer through the optical filter at geometry size. Depth is reset to full
     * alpha and SrcOver because it may be the blurred or source layer reused from an earlier
     * stage.
     */
    private fun drawOptical(
        drawScope: DrawScope,
        depth: GraphicsLayer,
        params: GlassRenderParams,
        inputs: GlassRenderEffects,
    ): GraphicsLayer? {
        val layer = layers.opticalLayer?.takeIf { !it.isReleased } ?: return null
        depth.alpha = 1f
        depth.blendMode = BlendMode.SrcOver
        layer.alpha = 1f
        layer.renderEffect = ImageFilters.toRenderEffect(inputs.opticalFilter)
        layer.compositingStrategy = CompositingStrategy.Auto
        val size = params.geometry.size.toIntSize()
        with(drawScope) { layer.record(size) { drawLayer(depth) } }
        layer.setRectOutline(size = size.toSize())
        opticalCount++
        return layer
    }

    /**
     * Records the source through the primary detail filter at geometry size. The secondary method
     * below does the same with the secondary filter.
     */
    private fun drawDetailPrimary(
        drawScope: DrawScope,
        sourceLayer: GraphicsLayer,
        params: GlassRenderParams,
        detail: DetailFilters,
    ): GraphicsLayer? {
        val layer = layers.detailPrimaryLayer?.takeIf { !it.isReleased } ?: return null
        sourceLayer.alpha = 1f
        sourceLayer.blendMode = BlendMode.SrcOver
        layer.alpha = 1f
        layer.blendMode = BlendMode.SrcOver
        layer.renderEffect = ImageFilters.toRenderEffect(detail.primary)
        val size = params.geometry.size.toIntSize()
        with(drawScope) { layer.record(size) { drawLayer(sourceLayer) } }
        layer.setRectOutline(size = size.toSize())
        detailCount++
        return layer
    }

    /**
     * Shares the source layer with the primary detail pass, so it resets the same source
     * properties before drawing.
     */
    private fun drawDetailSecondary(
        drawScope: DrawScope,
        sourceLayer: GraphicsLayer,
        params: GlassRenderParams,
        detail: DetailFilters,
    ): GraphicsLayer? {
        val layer = layers.detailSecondaryLayer?.takeIf { !it.isReleased } ?: return null
        sourceLayer.alpha = 1f
        sourceLayer.blendMode = BlendMode.SrcOver
        layer.alpha = 1f
        layer.blendMode = BlendMode.SrcOver
        layer.renderEffect = ImageFilters.toRenderEffect(detail.secondary)
        val size = params.geometry.size.toIntSize()
        with(drawScope) { layer.record(size) { drawLayer(sourceLayer) } }
        layer.setRectOutline(size = size.toSize())
        detailCount++
        return layer
    }

    /**
     * Merges the optical base with both detail layers in one offscreen layer at geometry size,
     * with fixed blend modes and draw order.
     */
    private fun drawDetailComposite(
        drawScope: DrawScope,
        optical: GraphicsLayer,
        detailPrimary: GraphicsLayer,
        detailSecondary: GraphicsLayer,
        params: GlassRenderParams,
    ): GraphicsLayer? {
        val layer = layers.detailCompositeLayer?.takeIf { !it.isReleased } ?: return null
        layer.alpha = 1f
        layer.blendMode = BlendMode.SrcOver
        layer.compositingStrategy = CompositingStrategy.Offscreen
        layer.renderEffect = null
        val size = params.geometry.size.toIntSize()
        // Draw order is fixed: the optical base, then the secondary detail layer, then the primary
        // detail layer. The layer is Offscreen so these draws blend with each other before the
        // result is composited.
        // As in the interaction composite (and the single-pass filter), the secondary (coverage)
        // layer cuts out of the optical base (DstOut) and the primary layer adds on top (Plus).
        optical.blendMode = BlendMode.SrcOver
        detailSecondary.blendMode = BlendMode.DstOut
        detailPrimary.blendMode = BlendMode.Plus
        with(drawScope) {
            layer.record(size) {
                drawLayer(optical)
                drawLayer(detailSecondary)
                drawLayer(detailPrimary)
            }
        }
        layer.setRectOutline(size = size.toSize())
        detailCount++
        return layer
    }

    /**
     * Records the rim layer only when its layer, style or variant differs from the last recording.
     * Returns Unit when no rim filter exists, and null when the rim layer is unavailable.
     */
    private fun drawRim(drawScope: DrawScope, render: GlassPreparedRender, inputs: GlassRenderEffects): Unit? {
        val params = render.params
        val filter = inputs.rimFilter ?: return Unit
        val layer = layers.rimLayer?.takeIf { !it.isReleased } ?: return null
        val style = render.rim ?: GlassParams.defaultRim(params)
        val variant = GlassRuntime.useRimVariant(drawScope)
        layer.alpha = 1f
        // Alpha is reset to 1 on every call, because drawComposed in drawOverlay may have left the
        // render alpha on this layer.
        if (layer !== lastRimLayer || style != lastRimStyle || variant != lastRimFlag) {
            val highlight = style.highlight != null
            // A renderer is created once and recreated only when the presence of a highlight
            // changes. createRimRenderer may yield null, which RimDrawing then receives.
            if (!rimRendererReady || rimRendererHighlight != highlight) {
                rimRenderer = GlassRuntime.createRimRenderer(highlight)
                rimRendererReady = true
                rimRendererHighlight = highlight
            }
            val drawn = RimDrawing.drawRim(
                drawScope, layer, params.geometry.size.toIntSize(), rimRenderer, style, variant,
            )
            // The rim filter only applies when the renderer did not draw the rim itself.
            val rimEffect = if (!drawn) filter else null
            layer.renderEffect = rimEffect?.let { ImageFilters.toRenderEffect(it) }
            lastRimLayer = layer
            lastRimStyle = style
            lastRimFlag = variant
            rimCount++
        }
        return Unit
    }

    /**
     * Records the depth layer into the patch-sized optical interaction layer with the patch
     * intensity. It returns the layer even when the tracker skipped recording.
     */
    private fun drawOpticalInteraction(
        drawScope: DrawScope,
        depth: GraphicsLayer,
        optical: OpticalStyle,
        state: GlassInteractionPatch,
        force: Boolean,
        viaComposite: Boolean,
    ): GraphicsLayer? {
        val layer = layers.opticalInteractionLayer?.takeIf { !it.isReleased } ?: return null
        val style = optical.copy(coordinates = state.intensity)
        depth.alpha = 1f
        depth.blendMode = BlendMode.SrcOver
        layer.alpha = 1f
        // Updates the render effect before recording. With viaComposite set, the filter is left
        // for the composite instead of this layer.
        updateOpticalInteraction(layer, style, state.interaction, viaComposite)
        if (recordInteraction(drawScope, layer, depth, style, state, opticalTracker, force)) {
            opticalInteractionCount++
        }
        return layer
    }

    /**
     * Records the source through the detail interaction filter into the patch area. force is set
     * after a capture because the source content changed.
     */
    private fun drawDetailInteraction(
        drawScope: DrawScope,
        sourceLayer: GraphicsLayer,
        detail: DetailStyle,
        state: GlassInteractionPatch,
        force: Boolean,
    ): GraphicsLayer? {
        val layer = layers.detailInteractionLayer?.takeIf { !it.isReleased } ?: return null
        sourceLayer.alpha = 1f
        sourceLayer.blendMode = BlendMode.SrcOver
        layer.alpha = 1f
        layer.blendMode = BlendMode.SrcOver
        val style = GlassEffects.withIntensity(detail, state.intensity)
        updateDetailInteraction(layer, style, state.interaction)
        if (recordInteraction(drawScope, layer, sourceLayer, style, state, detailTracker, force)) {
            detailInteractionCount++
        }
        return layer
    }

    /**
     * Same as drawDetailInteraction but with the secondary detail cache and tracker. Both detail
     * methods add to detailInteractionCount.
     */
    private fun drawDetailSecondaryInteraction(
        drawScope: DrawScope,
        sourceLayer: GraphicsLayer,
        detail: DetailStyle,
        state: GlassInteractionPatch,
        force: Boolean,
    ): GraphicsLayer? {
        val layer = layers.detailSecondaryInteractionLayer?.takeIf { !it.isReleased } ?: return null
        sourceLayer.alpha = 1f
        sourceLayer.blendMode = BlendMode.SrcOver
        layer.alpha = 1f
        layer.blendMode = BlendMode.SrcOver
        val style = GlassEffects.withIntensity(detail, state.intensity)
        updateDetailSecondaryInteraction(layer, style, state.interaction)
        if (recordInteraction(drawScope, layer, sourceLayer, style, state, detailSecondaryTracker, force)) {
            detailInteractionCount++
        }
        return layer
    }

    /**
     * Records content into the patch-sized layer unless the tracker already holds the same layer,
     * content and key and force is unset. Returns whether a recording happened.
     */
    private fun <K> recordInteraction(
        drawScope: DrawScope,
        layer: GraphicsLayer,
        content: GraphicsLayer,
        key: K,
        state: GlassInteractionPatch,
        tracker: LayerTracker<K>,
        force: Boolean,
    ): Boolean {
        if (!tracker.needsRecord(layer, content, key, force)) {
            return false
        }
        // Content is shifted by the patch's top-left. For example, an area at (40, 12) of size
        // 100×60 records the content region from x 40–140 and y 12–72 into a 100×60 layer.
        val offset = state.area.topLeft
        val size = state.area.size
        with(drawScope) {
            layer.record(size) {
                translate(-offset.x.toFloat(), -offset.y.toFloat()) { drawLayer(content) }
            }
        }
        layer.setRectOutline(size = size.toSize())
        tracker.markRecorded(layer, content, key)
        return true
    }

    /**
     * Merges the three interaction layers offscreen at the patch size. It records again only when
     * a layer identity or the size changed, or when either interaction counter moved since the
     * last recording.
     */
    private fun drawInteractionComposite(
        drawScope: DrawScope,
        optical: GraphicsLayer,
        detailPrimary: GraphicsLayer,
        detailSecondary: GraphicsLayer,
        state: GlassInteractionPatch,
    ): GraphicsLayer? {
        val layer = layers.interactionCompositeLayer?.takeIf { !it.isReleased } ?: return null
        layer.alpha = 1f
        layer.blendMode = BlendMode.SrcOver
        layer.compositingStrategy = CompositingStrategy.Offscreen
        layer.renderEffect = null
        optical.blendMode = BlendMode.SrcOver
        detailSecondary.blendMode = BlendMode.DstOut
        detailPrimary.blendMode = BlendMode.Plus
        val size = state.area.size
        // The counters catch a child layer that was recorded again under the same identity, which
        // an identity comparison alone would miss.
        if (layer !== lastCompositeTarget || optical !== lastCompositeOptical ||
            detailPrimary !== lastCompositeDetail || detailSecondary !== lastCompositeDetailSecondary ||
            size != lastCompositeSize || opticalInteractionCount != lastOpticalDraws ||
            detailInteractionCount != lastDetailDraws
        ) {
            with(drawScope) {
                layer.record(size) {
                    drawLayer(optical)
                    drawLayer(detailSecondary)
                    drawLayer(detailPrimary)
                }
            }
            layer.setRectOutline(size = size.toSize())
            lastCompositeTarget = layer
            lastCompositeOptical = optical
            lastCompositeDetail = detailPrimary
            lastCompositeDetailSecondary = detailSecondary
            lastCompositeSize = state.area.size
            lastOpticalDraws = opticalInteractionCount
            lastDetailDraws = detailInteractionCount
            compositeCount++
        }
        return layer
    }

    /**
     * The lighting content is a plain white fill of the patch area. The look comes entirely from
     * the render effect, so the fill is recorded again only for a new layer or a new area size.
     */
    private fun drawLighting(drawScope: DrawScope, style: LightingStyle, state: GlassInteractionPatch): GraphicsLayer? {
        val layer = layers.lightingLayer?.takeIf { !it.isReleased } ?: return null
        layer.alpha = 1f
        layer.blendMode = BlendMode.SrcOver
        updateLighting(layer, style, state.interaction)
        if (layer !== lastLightingLayer || state.area.size != lastLightingSize) {
            val size = state.area.size
            with(drawScope) { layer.record(size) { drawRect(Color.White) } }
            layer.setRectOutline(size = size.toSize())
            lightingCount++
            lastLightingLayer = layer
            lastLightingSize = state.area.size
        }
        return layer
    }

    /**
     * Builds the optical interaction filter only when the style or interaction changed or no
     * effect exists yet. The effect is set on the layer only when it changed or the layer differs
     * from the one last applied to.
     */
    private fun updateOpticalInteraction(
        layer: GraphicsLayer,
        style: OpticalStyle,
        interaction: InteractionConfig,
        viaComposite: Boolean,
    ) {
        val cache = opticalInteraction
        val brush = cache.brush ?: cache.factory().also { cache.brush = it }
        // For example, same style and interaction with a built effect counts as unchanged and
        // keeps the cached filter. A new interaction radius rebuilds it and increments version.
        val changed = !(style == cache.key && interaction == cache.interaction && cache.renderEffect != null)
        if (changed) {
            val filter = brush.buildFilter { builder ->
                GlassEffects.applyOptical(builder, style, uniforms)
                GlassEffects.applyOpticalInteraction(builder, interaction)
            }
            cache.filter = filter
            cache.renderEffect = ImageFilters.toRenderEffect(filter)
            cache.key = style
            cache.interaction = interaction
            cache.version = cache.version + 1
        }
        // With viaComposite set, the filter reaches the screen through the composite input.
        // Clearing appliedLayer makes a later direct use set the effect on the layer again.
        if (viaComposite) {
            cache.appliedLayer = null
        } else if (changed || layer !== cache.appliedLayer) {
            layer.renderEffect = checkNotNull(cache.renderEffect)
            cache.appliedLayer = layer
        }
    }

    /**
     * Same caching as updateOpticalInteraction, using the detail uniforms followed by the detail
     * interaction uniforms. The effect is always set on the layer here.
     */
    private fun updateDetailInteraction(layer: GraphicsLayer, style: DetailStyle, interaction: InteractionConfig) {
        val cache = detailInteraction
        val brush = cache.brush ?: cache.factory().also { cache.brush = it }
        val changed = !(style == cache.key && interaction == cache.interaction && cache.renderEffect != null)
        if (changed) {
            val filter = brush.buildFilter { builder ->
                GlassEffects.applyDetail(builder, style, uniforms)
                GlassEffects.applyDetailInteraction(builder, interaction)
            }
            cache.filter = filter
            cache.renderEffect = ImageFilters.toRenderEffect(filter)
            cache.key = style
            cache.interaction = interaction
            cache.version = cache.version + 1
        }
        if (changed || layer !== cache.appliedLayer) {
            layer.renderEffect = checkNotNull(cache.renderEffect)
            cache.appliedLayer = layer
        }
    }

    /**
     * Identical to updateDetailInteraction but uses the separate secondary cache, whose brush
     * comes from the secondary detail interaction effect.
     */
    private fun updateDetailSecondaryInteraction(
        layer: GraphicsLayer,
        style: DetailStyle,
        interaction: InteractionConfig,
    ) {
        val cache = detailSecondaryInteraction
        val brush = cache.brush ?: cache.factory().also { cache.brush = it }
        val changed = !(style == cache.key && interaction == cache.interaction && cache.renderEffect != null)
        if (changed) {
            val filter = brush.buildFilter { builder ->
                GlassEffects.applyDetail(builder, style, uniforms)
                GlassEffects.applyDetailInteraction(builder, interaction)
            }
            cache.filter = filter
            cache.renderEffect = ImageFilters.toRenderEffect(filter)
            cache.key = style
            cache.interaction = interaction
            cache.version = cache.version + 1
        }
        if (changed || layer !== cache.appliedLayer) {
            layer.renderEffect = checkNotNull(cache.renderEffect)
            cache.appliedLayer = layer
        }
    }

    /**
     * Same caching scheme. The interaction config goes into applyLighting together with the style.
     */
    private fun updateLighting(layer: GraphicsLayer, style: LightingStyle, interaction: InteractionConfig) {
        val cache = lighting
        val brush = cache.brush ?: cache.factory().also { cache.brush = it }
        val changed = !(style == cache.key && interaction == cache.interaction && cache.renderEffect != null)
        if (changed) {
            val filter = brush.buildFilter { builder ->
                GlassEffects.applyLighting(builder, style, interaction, uniforms)
            }
            cache.filter = filter
            cache.renderEffect = ImageFilters.toRenderEffect(filter)
            cache.key = style
            cache.interaction = interaction
            cache.version = cache.version + 1
        }
        if (changed || layer !== cache.appliedLayer) {
            layer.renderEffect = checkNotNull(cache.renderEffect)
            cache.appliedLayer = layer
        }
    }

    /**
     * Sets the composite filter, built from the interaction uniforms and scale, on the given
     * layer. The brush is created once with the first input, and later inputs are bound when
     * filters are built.
     */
    private fun updateComposite(layer: GraphicsLayer, input: ImageFilter?, state: GlassInteractionPatch, scale: Float) {
        val brush = compositeBrush ?: createBrush {
            ImageFilters.runtimeBrush(GlassEffects.compositeEffect(), arrayOf("content"), arrayOf(input))
        }.also {
            compositeBrush = it
            compositeInput = input
            compositeRenderEffect = null
        }
        // The input is compared with != rather than by identity, since it may be null or the
        // optical interaction filter.
        val inputChanged = input != compositeInput
        if (inputChanged || state.interaction != compositeInteraction || scale != compositeScale ||
            compositeRenderEffect == null
        ) {
            val apply: (UniformBuilder) -> Unit = { builder ->
                GlassEffects.applyInteraction(builder, state.interaction, scale)
            }
            // Inputs are re-bound only when the input changed, otherwise the brush's current
            // inputs are reused.
            val filter = if (inputChanged) brush.buildFilter(arrayOf(input), apply) else brush.buildFilter(apply)
            compositeRenderEffect = ImageFilters.toRenderEffect(filter)
            compositeInput = input
            compositeInteraction = state.interaction
            compositeScale = scale
        }
        // Set on every call, so the layer carries the composite even when another effect was set
        // on it earlier.
        layer.renderEffect = checkNotNull(compositeRenderEffect)
    }

    /**
     * Draws a layer inside the glass bounds with the host's clip setting and the given alpha.
     * Alpha is written to the layer and stays there.
     */
    private fun drawComposed(
        drawScope: DrawScope,
        layer: GraphicsLayer,
        node: GlassNode,
        params: GlassRenderParams,
        alpha: Float,
    ) {
        layer.clip = host.clipContent
        layer.alpha = alpha
        GlassDrawing.drawTranslated(drawScope, Offset.Zero, params.geometry.bounds, host.clipContent) {
            drawLayer(layer)
        }
    }

    /**
     * Draws the composed glass at full alpha, then the interaction layer over it with SrcAtop, so
     * the overlay only shows where the glass is already drawn.
     */
    private fun drawComposedWithInteraction(
        drawScope: DrawScope,
        layer: GraphicsLayer,
        interactionLayer: GraphicsLayer?,
        state: GlassInteractionPatch?,
        node: GlassNode,
        params: GlassRenderParams,
    ) {
        drawComposed(drawScope, layer, node, params, 1f)
        if (interactionLayer != null && state != null) {
            drawInteractionOverlay(drawScope, interactionLayer, state, node, params, BlendMode.SrcAtop, 1f)
        }
    }

    /**
     * Draws a patch-sized layer at its area position, clipped to the composite bounds. The layer's
     * own clip is turned off, so only this clip rect limits it.
     */
    private fun drawInteractionOverlay(
        drawScope: DrawScope,
        layer: GraphicsLayer,
        state: GlassInteractionPatch,
        node: GlassNode,
        params: GlassRenderParams,
        blendMode: BlendMode,
        alpha: Float,
    ) {
        layer.clip = false
        layer.alpha = alpha
        layer.blendMode = blendMode
        GlassDrawing.drawTranslated(drawScope, Offset.Zero, params.geometry.bounds, host.clipContent) {
            // The clip is the composite bounds expressed relative to the patch. For example, with
            // the area at (40, 12) and composite bounds from (50, 20) to (90, 60), the clip is
            // (10, 8)–(50, 48), and the translate puts the patch back at (40, 12).
            val clip = state.compositeBounds.translate(-state.area.left, -state.area.top).toRect()
            val offset = Offset(state.area.left.toFloat(), state.area.top.toFloat())
            // A non-finite or zero offset skips the translate and clips at the origin.
            if (offset.isFinite && offset != Offset.Zero) {
                translate(offset.x, offset.y) {
                    clipRect(clip.left, clip.top, clip.right, clip.bottom) { drawLayer(layer) }
                }
            } else {
                clipRect(clip.left, clip.top, clip.right, clip.bottom) { drawLayer(layer) }
            }
        }
    }

    /**
     * Blur needs positive progress, a positive radius and built filters. For example, progress 0.5
     * with radius 0 has no blur.
     */
    private fun hasBlur(params: GlassRenderParams, inputs: GlassRenderEffects): Boolean {
        return params.blurProgress > 0.0f &&
            params.blurRadius > 0.0f &&
            inputs.blurFilters != null
    }

    /**
     * Depth exists only part-way through blur. With progress 1 there is blur but no depth, while
     * 0.5 gives both.
     */
    private fun hasDepth(params: GlassRenderParams, inputs: GlassRenderEffects): Boolean {
        return params.blurProgress > 0.0f &&
            params.blurProgress < 1.0f &&
            hasBlur(params, inputs)
    }

    /**
     * Builds or reuses the multi-pass filters (blur, optical, detail, rim) for this render. It
     * delegates to the single-pass builder when that mode is active.
     */
    private fun prepareInputs(render: GlassPreparedRender): GlassRenderEffects {
        if (GlassRuntime.isSinglePass()) {
            return prepareSinglePassInputs(render)
        }
        updateLightingVariant(render)
        val key = render.blur
        // Blur filters are rebuilt only when the blur key changes. A null key leaves blurFilters
        // null.
        if (key != blur) {
            blurFilters = key?.let { createBlurFilters(it) }
            blur = key
        }
        val optical = render.optical
        // The optical brush is created once with the mask flag of the style first seen. Later
        // builds reuse it until it is cleared.
        if (optical != lastOptical || opticalFilter == null) {
            val brush = blurEffect
                ?: createBrush { GlassEffects.opticalBrush(optical.mask != null) }.also { blurEffect = it }
            opticalFilter = brush.buildFilter { builder -> GlassEffects.applyOptical(builder, optical, uniforms) }
            lastOptical = optical
        }
        val detail = render.detail
        // Rebuilds when the style changed, or when a style exists but either filter is missing. A
        // null style clears both filters.
        if (detail != lastDetail || detail != null && (detailPrimaryFilter == null || detailSecondaryFilter == null)) {
            detailPrimaryFilter = detail?.let { style ->
                val brush = blurEffectAlt ?: createBrush {
                    GlassEffects.layeredBrush(false, false, style.texture != null)
                }.also { blurEffectAlt = it }
                brush.buildFilter { builder -> GlassEffects.applyDetail(builder, style, uniforms) }
            }
            detailSecondaryFilter = detail?.let { style ->
                val brush = tintEffect ?: createBrush {
                    GlassEffects.layeredBrush(false, true, style.texture != null)
                }.also { tintEffect = it }
                brush.buildFilter { builder -> GlassEffects.applyDetail(builder, style, uniforms) }
            }
            lastDetail = detail
        }
        updateRim(render.rim)
        // Every path above leaves opticalFilter built, so this check holds after the rebuild.
        val filter = checkNotNull(opticalFilter)
        val detailFilters = detail?.let {
            DetailFilters(it, checkNotNull(detailPrimaryFilter), checkNotNull(detailSecondaryFilter))
        }
        return GlassRenderEffects(blurFilters, filter, detailFilters, rimFilter)
    }

    // Lighting shaders differ when a light mask is present, so dependent brushes are rebuilt.
    private fun updateLightingVariant(render: GlassPreparedRender) {
        // Brushes built for the other mask state are dropped, and the lighting cache is cleared so
        // its factory picks the matching effect. For example, a mask appearing flips recipeChanged
        // from false to true once and clears these caches a single time.
        val masked = render.params.lightMask != null
        if (masked == recipeChanged) return

        blurEffect = null
        blurEffectAlt = null
        tintEffect = null
        rimBrush = null
        lighting.clear()
        invalidateLighting()
        recipeChanged = masked
    }

    /**
     * Builds one combined filter (blur, optical, detail, optical interaction) for single-pass mode
     * and reuses it while the key matches. Brushes are rebuilt only when the variant's blur,
     * detail or mask flags change, and inputs are re-bound when the variant changes.
     */
    private fun prepareSinglePassInputs(render: GlassPreparedRender, interactive: Boolean = false): GlassRenderEffects {
        updateLightingVariant(render)
        updateRim(render.rim)
        // Tint enters only on the interactive path and only when it has some alpha. Mask shape
        // likewise enters only on the interactive path.
        val tint = GlassParams.tintColor(render.params).takeIf { interactive && it.alpha > 0.0f }
        val shape = GlassParams.maskShape(render.params).takeIf { interactive }
        val interaction = render.interaction.takeIf { render.flags.optical }
        val key = singlePassKey
        // Rebuilds when there is no key or filter, or when any input no longer matches the key.
        if (!(key != null && singlePassFilter != null && GlassEffects.matches(
                key, render.blur, render.params.blurProgress, render.optical, render.detail, interaction, tint, shape,
            ))
        ) {
            val newKey = OpticalKey(
                render.blur, render.params.blurProgress, render.optical, render.detail, interaction, tint, shape,
            )
            val variant = GlassEffects.variantFor(newKey, render.flags.optical)
            val previous = singlePassVariant
            val variantChanged = previous != variant
            // The brush must be rebuilt when there is no previous variant or any of its three
            // flags differs. A variant change with the same flags keeps the brush and only
            // re-binds inputs.
            val brushChanged = !(previous != null && previous.useBlur == variant.useBlur &&
                previous.useDetail == variant.useDetail && previous.useMask == variant.useMask)
            // The mask shader comes from the mask shape, or else from a tint. Two equal gradient
            // stops give a uniform colour shader over the geometry size.
            val maskFilter = if (variantChanged) {
                val size = newKey.optical.geometry.size
                val maskShape = newKey.maskShape
                val shader = maskShape?.let { maskShader(newKey.optical.geometry.materialOrigin, it) }
                    ?: newKey.tint?.let { color ->
                        (Brush.linearGradient(listOf(color, color)) as ShaderBrush).createShader(size)
                    }
                shader?.let { maskFilter(it) }
            } else {
                null
            }
            val blurred = if (variantChanged) {
                blurFilterFor(newKey.blur, newKey.blurProgress, newKey.optical.geometry.size, maskFilter)
            } else {
                null
            }
            // A brush rebuilt here has the new blurred input built in, so the base filter does not
            // re-bind it below.
            val rebuildBrush = singlePassBrush == null || brushChanged
            if (rebuildBrush) {
                singlePassBrush = createBrush {
                    GlassEffects.combinedBrush(blurred, variant.useBlur, variant.useDetail, variant.useMask)
                }
                // Cleared so that the detail brush is created again, with the current mask filter,
                // whenever the combined brush is new.
                blurEffectAlt = null
            }
            val brush = checkNotNull(singlePassBrush)
            val apply: (UniformBuilder) -> Unit = { builder ->
                GlassEffects.applyOptical(builder, newKey.optical, uniforms)
                newKey.detail?.let { GlassEffects.applyDetail(builder, it, uniforms) }
                newKey.interaction?.let { GlassEffects.applyOpticalInteraction(builder, it) }
            }
            // With an unchanged variant, blurred is null and the brush's existing input stays
            // bound.
            val base = if (variantChanged && !rebuildBrush) {
                brush.buildFilter(arrayOf(blurred), apply)
            } else {
                brush.buildFilter(apply)
            }
            singlePassVariant = variant
            val detail = newKey.detail
            val filter = if (detail == null) {
                base
            } else {
                val existing = blurEffectAlt
                val detailBrush = existing ?: createBrush {
                    GlassEffects.layeredBrush(variant.useBlur, false, variant.useMask, maskFilter)
                }.also { blurEffectAlt = it }
                val detailApply: (UniformBuilder) -> Unit = { builder ->
                    GlassEffects.applyDetail(builder, detail, uniforms)
                    newKey.interaction?.let { GlassEffects.applyDetailInteraction(builder, it) }
                }
                // An existing detail brush gets the new mask filter bound when the variant
                // changed. A new brush already has it built in.
                val detailFilter = if (existing != null && variantChanged) {
                    detailBrush.buildFilter(arrayOf(maskFilter), detailApply)
                } else {
                    detailBrush.buildFilter(detailApply)
                }
                // The detail filter is added on top of the base. Runtime failures are wrapped in
                // GlassRenderException so callers see one exception type.
                try {
                    ImageFilters.blend(BlendMode.Plus, base, detailFilter)
                } catch (e: GlassRenderException) {
                    throw e
                } catch (e: RuntimeException) {
                    throw GlassRenderException(e)
                }
            }
            singlePassFilter = filter
            singlePassKey = newKey
        }
        return GlassRenderEffects(null, checkNotNull(singlePassFilter), null, rimFilter)
    }

    /**
     * Rebuilds the rim filter only when the rim style changes. A null style clears it. The brush
     * is created with the highlight flag of the first style and then reused.
     */
    private fun updateRim(style: GlassDrawState?) {
        if (style != lastRim) {
            rimFilter = style?.let { rim ->
                val brush = rimBrush
                    ?: createBrush { GlassEffects.rimBrush(rim.highlight != null) }.also { rimBrush = it }
                brush.buildFilter { builder -> GlassEffects.applyRim(builder, rim, uniforms) }
            }
            lastRim = style
        }
    }

    /**
     * Builds a filter that mixes the unblurred input with its blur by progress. For example,
     * progress 0, no key or an empty kernel all return the input unchanged.
     */
    private fun blurFilterFor(
        key: GlassBlurEffectKey?,
        progress: Float,
        size: Size,
        input: ImageFilter?,
    ): ImageFilter? {
        if (progress <= 0.0001f) return input
        if (key == null) return input
        val kernel = key.kernel?.takeIf { !it.isEmpty } ?: return input
        // A native kernel blurs with a single clamped Gaussian of the same sigma on both axes.
        if (kernel.isNative) {
            val blurred = try {
                ImageFilters.blur(kernel.sigma, kernel.sigma, TileMode.Clamp, input)
            } catch (e: GlassRenderException) {
                throw e
            } catch (e: RuntimeException) {
                throw GlassRenderException(e)
            }
            return GlassRuntime.mixFilters(input, blurred, progress)
        }
        val masked = key.mask != null
        // The pass brushes are cached for the current masked flag and created again when that flag
        // flips.
        val brushes = blurBrushes?.takeIf { it.masked == masked } ?: BlurBrushes(
            masked,
            createBrush { GlassEffects.blurPassBrush(true, masked, null) },
            createBrush { GlassEffects.blurPassBrush(false, masked, null) },
        ).also { blurBrushes = it }
        val mask = key.mask?.let { MaskShaders.createShader(it, key.maskBounds) }
        // The horizontal pass reads the input and the vertical pass reads the horizontal result,
        // so the two passes are chained inside one filter graph.
        val horizontal = brushes.horizontal.buildFilter(arrayOf(input)) { builder ->
            GlassEffects.applyBlurPass(builder, key, kernel.horizontalPass, size.width, size.height)
            if (mask != null) {
                builder.shader("mask", mask)
            }
        }
        val vertical = brushes.vertical.buildFilter(arrayOf(horizontal)) { builder ->
            GlassEffects.applyBlurPass(builder, key, kernel.verticalPass, size.width, size.height)
            if (mask != null) {
                builder.shader("mask", mask)
            }
        }
        return GlassRuntime.mixFilters(input, vertical, progress)
    }

    /**
     * Turns a shader into a filter drawn over the unshifted source, which the blur and detail
     * brushes take as their input.
     */
    private fun maskFilter(shader: Shader): ImageFilter {
        val filter = ImageFilters.shader(shader)
        return ImageFilters.blend(BlendMode.SrcOver, filter, ImageFilters.offset(0.0f, 0.0f))
    }

    /**
     * Builds the multi-pass blur filters. An empty kernel gives null, a native kernel gives one
     * filter, and otherwise there is a horizontal and a vertical pass filter built from cached
     * brushes.
     */
    private fun createBlurFilters(key: GlassBlurEffectKey): BlurFilters? {
        if (key.kernel.isEmpty) {
            return null
        }
        if (key.kernel.isNative) {
            val filter = try {
                checkNotNull(ImageFilters.blur(key.kernel.sigma, key.kernel.sigma, TileMode.Clamp))
            } catch (e: GlassRenderException) {
                throw e
            } catch (e: RuntimeException) {
                throw GlassRenderException(e)
            }
            return BlurFilters(key, filter, null, null)
        }
        val masked = key.mask != null
        // Four brush slots exist, one per direction for each masked state. Each is created at
        // first use and kept across invalidate.
        val horizontal = if (masked) {
            maskedHorizontalBrush ?: createBrush { GlassEffects.blurPassBrush(true, true, null) }
                .also { maskedHorizontalBrush = it }
        } else {
            horizontalBrush ?: createBrush { GlassEffects.blurPassBrush(true, false, null) }
                .also { horizontalBrush = it }
        }
        val vertical = if (masked) {
            maskedVerticalBrush ?: createBrush { GlassEffects.blurPassBrush(false, true, null) }
                .also { maskedVerticalBrush = it }
        } else {
            verticalBrush ?: createBrush { GlassEffects.blurPassBrush(false, false, null) }
                .also { verticalBrush = it }
        }
        val mask = key.mask?.let { MaskShaders.createShader(it, key.maskBounds) }
        // The pass uniforms use the kernel's own size, which is the size drawBlur records these
        // layers at.
        val horizontalFilter = horizontal.buildFilter { builder ->
            GlassEffects.applyBlurPassPixels(
                builder, key, key.kernel.horizontalPass, key.kernel.size.width, key.kernel.size.height,
            )
            if (mask != null) {
                builder.shader("mask", mask)
            }
        }
        val verticalFilter = vertical.buildFilter { builder ->
            GlassEffects.applyBlurPassPixels(
                builder, key, key.kernel.verticalPass, key.kernel.size.width, key.kernel.size.height,
            )
            if (mask != null) {
                builder.shader("mask", mask)
            }
        }
        return BlurFilters(key, null, horizontalFilter, verticalFilter)
    }

    /**
     * Wraps the effect in a lazily created brush whose content input is left unbound (null) until
     * a filter is built.
     */
    private fun <K> cachedEffect(effect: () -> RuntimeEffect): CachedEffect<K> {
        return CachedEffect {
            createBrush { ImageFilters.runtimeBrush(effect(), arrayOf("content"), arrayOf(null)) }
        }
    }

    /**
     * All brush creation goes through the brush provider passed in at construction, inside a trace
     * section.
     */
    private fun createBrush(factory: () -> GlassBrush): GlassBrush {
        return trace("HazeGlass.createRenderEffect") { source.createBrush(factory) }
    }
}

// Names a rendering section; the block runs unchanged.
private inline fun <T> trace(@Suppress("UNUSED_PARAMETER") section: String, block: () -> T): T = block()
