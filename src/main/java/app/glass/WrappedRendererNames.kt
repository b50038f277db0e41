/*
 * Maps the short names the renderer uses onto the fields and methods of the glass helper types,
 * through type aliases and one-line extension members. A type alias is the same type as its
 * target, so values pass between the two names with no conversion. Each extension member only
 * reads, writes or calls the one member it names, so results, nullability and failures all come
 * from the target. Extension members have no storage of their own and are resolved by receiver
 * type, so one short name such as size, optical or clear can sit on several types at once.
 */
package app.glass

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import app.GlassBrush
import org.jetbrains.skia.ImageFilter

// The names WrappedRenderer uses for the renderer's helpers. Each declaration below joins a name to
// the helper that holds the thing, with no behaviour of its own. Types first, then the member
// names, grouped by the type they belong to.

internal typealias LayerStore = GlassNodeRouter
/**
 * The generic aliases carry K through unchanged: a LayerTracker<String> is exactly a
 * DrawCacheState<String>.
 */
internal typealias LayerTracker<K> = DrawCacheState<K>
internal typealias CachedEffect<K> = PaintState<K>
internal typealias BlurFilters = GlassBlurRenderEffects
internal typealias DetailFilters = GlassRefractionDetailRenderEffect
internal typealias BlurBrushes = GlassSurfacePair
internal typealias StageValidity = GlassStageAvailability
/**
 * FrameKey, CaptureKey and OpticalKey are plain aliases, so equality between two keys is whatever
 * the target classes define.
 */
internal typealias FrameKey = GlassStageInputs
internal typealias CaptureKey = GlassRuntimeSourceSnapshot
internal typealias OpticalKey = GlassFusedEffectKey
internal typealias FilterVariant = GlassFusedEffectSpec
internal typealias OpticalStyle = GlassOpticalEffectKey
internal typealias DetailStyle = GlassRefractionDetailEffectKey
/**
 * GlassDrawState is the same type as the style parameter that RimDrawing.drawRim takes.
 */
internal typealias GlassDrawState = GlassRimEffectKey
internal typealias LightingStyle = GlassInteractionLightingKey
internal typealias InteractionConfig = GlassInteractionUniforms
internal typealias InteractionFlags = GlassInteractionTopology
/**
 * RimRenderer is the type that drawRim accepts as a nullable renderer.
 */
internal typealias RimRenderer = RimEffectSourceProvider
internal typealias MaskShaderFactory = GlassMeasurer

// GlassNodeRouter (LayerStore): `xLayer` = `xNode`, `isXValid` = `hasX`, `ensureX` = `acquireX`.
internal var GlassNodeRouter.size: IntSize?
    get() = scope
    set(value) {
        // With no backing field, every write lands directly in the router's scope, and every read
        // returns it, null included.
        scope = value
    }
/**
 * groupAlpha returns the router's tracker, typed LayerHolder, and not a number.
 */
internal val GlassNodeRouter.groupAlpha: LayerHolder get() = tracker
internal val GlassNodeRouter.sourceLayer: GraphicsLayer? get() = sourceNode
internal val GlassNodeRouter.blurPassLayer: GraphicsLayer? get() = blurHorizontalNode
internal val GlassNodeRouter.blurLayer: GraphicsLayer? get() = blurredNode
internal val GlassNodeRouter.depthLayer: GraphicsLayer? get() = depthMixedNode
internal val GlassNodeRouter.opticalLayer: GraphicsLayer? get() = opticalNode
internal val GlassNodeRouter.detailPrimaryLayer: GraphicsLayer? get() = refractionDetailNode
internal val GlassNodeRouter.detailSecondaryLayer: GraphicsLayer? get() = refractionDetailCoverageNode
internal val GlassNodeRouter.detailCompositeLayer: GraphicsLayer? get() = refractionCompositeNode
internal val GlassNodeRouter.rimLayer: GraphicsLayer? get() = rimNode
internal val GlassNodeRouter.opticalInteractionLayer: GraphicsLayer? get() = interactionOpticalNode
internal val GlassNodeRouter.detailInteractionLayer: GraphicsLayer? get() = interactionDetailNode
internal val GlassNodeRouter.detailSecondaryInteractionLayer: GraphicsLayer? get() = interactionDetailCoverageNode
internal val GlassNodeRouter.interactionCompositeLayer: GraphicsLayer? get() = interactionCompositeNode
internal val GlassNodeRouter.lightingLayer: GraphicsLayer? get() = interactionLightingNode
/**
 * Each isXValid reads the matching hasX flag at the moment of the call; nothing is cached here.
 */
internal val GlassNodeRouter.isSourceValid: Boolean get() = hasSource
internal val GlassNodeRouter.isBlurPassValid: Boolean get() = hasBlurHorizontal
internal val GlassNodeRouter.isBlurValid: Boolean get() = hasBlurred
internal val GlassNodeRouter.isDepthValid: Boolean get() = hasDepthMixed
internal val GlassNodeRouter.isOpticalValid: Boolean get() = hasOptical
internal val GlassNodeRouter.isDetailPrimaryValid: Boolean get() = hasRefractionDetail
internal val GlassNodeRouter.isDetailSecondaryValid: Boolean get() = hasRefractionDetailCoverage
internal val GlassNodeRouter.isDetailCompositeValid: Boolean get() = hasRefractionComposite
internal val GlassNodeRouter.isRimValid: Boolean get() = hasRim
internal val GlassNodeRouter.isOpticalInteractionValid: Boolean get() = hasInteractionOptical
internal val GlassNodeRouter.isDetailInteractionValid: Boolean get() = hasInteractionDetail
internal val GlassNodeRouter.isDetailSecondaryInteractionValid: Boolean get() = hasInteractionDetailCoverage
internal val GlassNodeRouter.isInteractionCompositeValid: Boolean get() = hasInteractionComposite
internal val GlassNodeRouter.isLightingValid: Boolean get() = hasInteractionLighting
/**
 * The return type is inferred from acquireSource, so any change to that call's result type carries
 * through to every ensureX.
 */
internal fun GlassNodeRouter.ensureSource(context: GraphicsContext) = acquireSource(context)
internal fun GlassNodeRouter.ensureBlurPass(context: GraphicsContext) = acquireBlurHorizontal(context)
internal fun GlassNodeRouter.ensureBlur(context: GraphicsContext) = acquireBlurred(context)
internal fun GlassNodeRouter.ensureDepth(context: GraphicsContext) = acquireDepthMixed(context)
internal fun GlassNodeRouter.ensureOptical(context: GraphicsContext) = acquireOptical(context)
internal fun GlassNodeRouter.ensureDetailPrimary(context: GraphicsContext) = acquireRefractionDetail(context)
internal fun GlassNodeRouter.ensureDetailSecondary(context: GraphicsContext) = acquireRefractionDetailCoverage(context)
internal fun GlassNodeRouter.ensureDetailComposite(context: GraphicsContext) = acquireRefractionComposite(context)
internal fun GlassNodeRouter.ensureRim(context: GraphicsContext) = acquireRim(context)
/**
 * The three flags go to updateInteraction in the same order, optical, detail, lighting, followed
 * by the context.
 */
internal fun GlassNodeRouter.ensureInteractionLayers(
    optical: Boolean,
    detail: Boolean,
    lighting: Boolean,
    context: GraphicsContext,
) = updateInteraction(optical, detail, lighting, context)
/**
 * Only the rim and lighting flags are passed, to updateAll, in that order.
 */
internal fun GlassNodeRouter.ensureSinglePassLayers(rim: Boolean, lighting: Boolean, context: GraphicsContext) =
    updateAll(rim, lighting, context)
/**
 * Release helpers accept a null context and pass it on unchanged, unlike the ensure helpers, which
 * need a non-null one.
 */
internal fun GlassNodeRouter.releaseBlurPass(context: GraphicsContext?) = releaseBlurHorizontal(context)
internal fun GlassNodeRouter.releaseBlur(context: GraphicsContext?) = refreshBlurred(context)
internal fun GlassNodeRouter.releaseDepth(context: GraphicsContext?) = releaseDepthMixed(context)
internal fun GlassNodeRouter.releaseDetail(context: GraphicsContext?) = releaseRefraction(context)
internal fun GlassNodeRouter.releaseOpticalInteraction(context: GraphicsContext?) = releaseInteractionOptical(context)
internal fun GlassNodeRouter.releaseDetailInteraction(context: GraphicsContext?) = releaseInteraction(context)
internal fun GlassNodeRouter.releaseLighting(context: GraphicsContext?) = releaseInteractionLighting(context)
/**
 * The captured layer is handed to the router's attachSource together with the context.
 */
internal fun GlassNodeRouter.onSourceCaptured(layer: GraphicsLayer, context: GraphicsContext) =
    attachSource(layer, context)

// DrawCacheState (LayerTracker): the layer is the draw's target, its content the source.
internal fun <K> DrawCacheState<K>.needsRecord(layer: GraphicsLayer, content: GraphicsLayer, key: K, force: Boolean) =
    shouldDraw(content, layer, key, force)
/**
 * As in needsRecord, the tracker receives content first and layer second. Call sites pass the
 * target layer first, so swapping the two arguments at a call site reverses them as the tracker
 * sees them.
 */
internal fun <K> DrawCacheState<K>.markRecorded(layer: GraphicsLayer, content: GraphicsLayer, key: K) =
    markDrawn(content, layer, key)
/**
 * The star projection lets one clear serve trackers of any key type.
 */
internal fun DrawCacheState<*>.clear() = reset()

// PaintState (CachedEffect).
internal var <K> PaintState<K>.brush: GlassBrush?
    get() = shader
    set(value) {
        // Writing brush replaces the shader field directly; no other PaintState field changes.
        shader = value
    }
/**
 * factory returns the createShader function itself; a brush is built only when that function is
 * invoked.
 */
internal val <K> PaintState<K>.factory: () -> GlassBrush get() = createShader
internal var <K> PaintState<K>.interaction: GlassInteractionUniforms?
    get() = entry
    set(value) {
        // interaction reads and writes the entry field.
        entry = value
    }
internal var <K> PaintState<K>.renderEffect: RenderEffect?
    get() = node
    set(value) {
        // renderEffect reads and writes the node field.
        node = value
    }
internal var <K> PaintState<K>.appliedLayer: GraphicsLayer?
    get() = drawCache
    set(value) {
        // appliedLayer reads and writes the drawCache field.
        drawCache = value
    }
/**
 * The three clearing helpers reach three different methods. Only clear goes to clearShader, while
 * invalidate goes to clearEntries and detach goes to clearDrawCache.
 */
internal fun PaintState<*>.invalidate() = clearEntries()
internal fun PaintState<*>.detach() = clearDrawCache()
internal fun PaintState<*>.clear() = clearShader()

// The stage filter bundle (WrappedRenderer's GlassStageInputs) and its parts.
internal val GlassRenderEffects.blurFilters: GlassBlurRenderEffects? get() = blur
/**
 * Of the bundle's filters, only opticalFilter is declared non-null; blurFilters, detail and
 * rimFilter may be null.
 */
internal val GlassRenderEffects.opticalFilter: ImageFilter get() = optical
internal val GlassRenderEffects.detail: GlassRefractionDetailRenderEffect? get() = refractionDetail
internal val GlassRenderEffects.rimFilter: ImageFilter? get() = rim
/**
 * style, primary and secondary return the detail bundle's key, effect and coverageEffect
 * respectively.
 */
internal val GlassRefractionDetailRenderEffect.style: RefractionDetailKey get() = key
internal val GlassRefractionDetailRenderEffect.primary: ImageFilter get() = effect
internal val GlassRefractionDetailRenderEffect.secondary: ImageFilter get() = coverageEffect
/**
 * masked reports the pair's enabled flag. horizontal is the first brush and vertical the second.
 */
internal val GlassSurfacePair.masked: Boolean get() = enabled
internal val GlassSurfacePair.horizontal: GlassBrush get() = first
internal val GlassSurfacePair.vertical: GlassBrush get() = second

// Frame planning: the frame key, the capture decision and the per-stage redraw plan.
internal fun GlassStageInputs.matches(other: GlassStageInputs): Boolean = matchesInputs(other)
/**
 * The type is inferred from backgroundColor.
 */
internal val GlassRuntimeSourceSnapshot.tint get() = backgroundColor
internal val GlassRuntimeSourceSnapshot.shape: GlassMergedField? get() = mergedBackground
/**
 * shouldCapture is true exactly when the source state reports a drawable source.
 */
internal val GlassRuntimeSourceState.shouldCapture: Boolean get() = hasDrawableSource
internal val GlassRuntimeSourceState.key: GlassRuntimeSourceSnapshot? get() = snapshot
/**
 * Each redrawX flag reads the invalidation field of the same stage.
 */
internal val GlassStageInvalidation.redrawBlur: Boolean get() = blur
internal val GlassStageInvalidation.redrawDepth: Boolean get() = depth
internal val GlassStageInvalidation.redrawOptical: Boolean get() = optical
internal val GlassStageInvalidation.redrawDetail: Boolean get() = detail
internal val GlassStageInvalidation.redrawRim: Boolean get() = rim

// Effect keys.
internal val GlassOpticalEffectKey.mask: GlassMergedField? get() = mergedField
internal val GlassOpticalEffectKey.geometry: GlassCoordinates get() = coordinates
internal val GlassRefractionDetailEffectKey.texture: GlassMergedField? get() = mergedField
internal val GlassRimEffectKey.highlight: GlassMergedField? get() = mergedField
/**
 * blurProgress on the fused key reads its depth field.
 */
internal val GlassFusedEffectKey.blurProgress: Float get() = depth
internal val GlassFusedEffectKey.tint get() = backdropBackground
/**
 * tint and maskShape read the fused key's backdropBackground and backdropMergedBackground fields.
 */
internal val GlassFusedEffectKey.maskShape: GlassMergedField? get() = backdropMergedBackground
/**
 * The three depth-input flags map onto differently named fields: useBlur reads interactionOptics,
 * useDetail reads sharpDetail and useMask reads merged.
 */
internal val GlassDepthInputKey.useBlur: Boolean get() = interactionOptics
internal val GlassDepthInputKey.useDetail: Boolean get() = sharpDetail
internal val GlassDepthInputKey.useMask: Boolean get() = merged

// The blur key: its plan is the kernel; the progressive blur is the mask, over maskSize.
internal val GlassBlurEffectKey.kernel: SemanticBlurPlan get() = plan
/**
 * The type of mask is inferred from the progressive field.
 */
internal val GlassBlurEffectKey.mask get() = progressive
internal val GlassBlurEffectKey.maskBounds: Size get() = maskSize
internal val SemanticBlurPlan.size: IntSize get() = sampleSize
/**
 * isEmpty reads the plan's isNoOp flag and is unrelated to any collection.
 */
internal val SemanticBlurPlan.isEmpty: Boolean get() = isNoOp
internal val SemanticBlurPlan.isNative: Boolean get() = usesNativeWideBlur
/**
 * sigma returns the plan's field named sigmaPx, unchanged.
 */
internal val SemanticBlurPlan.sigma: Float get() = sigmaPx
/**
 * The two passes are the plan's horizontalKernel and verticalKernel, in that order.
 */
internal val SemanticBlurPlan.horizontalPass: SemanticBlurKernel get() = horizontalKernel
internal val SemanticBlurPlan.verticalPass: SemanticBlurKernel get() = verticalKernel

// Interaction: the patch, its uniforms and the topology flags.
internal val GlassInteractionPatch.area: IntRect get() = bounds
/**
 * intensity returns the patch's coordinates and is typed GlassCoordinates.
 */
internal val GlassInteractionPatch.intensity: GlassCoordinates get() = coordinates
internal val GlassInteractionPatch.interaction: GlassInteractionUniforms get() = uniforms
/**
 * GlassInteractionUniforms and GlassInteractionTopology both get optical and lighting properties;
 * the receiver type picks which fields are read.
 */
internal val GlassInteractionUniforms.optical: Boolean get() = isRefracting
internal val GlassInteractionUniforms.lighting: Boolean get() = isActive
internal val GlassInteractionTopology.optical: Boolean get() = hasOptics
internal val GlassInteractionTopology.lighting: Boolean get() = hasLighting

// Render params: geometry is the sample coordinates; blur progress is the depth.
internal val GlassRenderParams.geometry: GlassCoordinates get() = coordinates
internal val GlassRenderParams.blurProgress: Float get() = depth
internal val GlassRenderParams.blurRadius: Float get() = blurRadiusPx
internal val GlassRenderParams.lightMask: GlassMergedField? get() = mergedField
/**
 * GlassCoordinates.size is a float Size, whereas GlassNodeRouter.size and SemanticBlurPlan.size
 * are IntSize values.
 */
internal val GlassCoordinates.size: Size get() = sampleSize
/**
 * density is the same scaleFactor that GlassDrawing.drawTranslated inverts to map sample space
 * back into the node's drawing.
 */
internal val GlassCoordinates.density: Float get() = scaleFactor
/** The sample frame (size, material rect and scale) GlassDrawing maps into the node's space. */
internal val GlassCoordinates.bounds: GlassCoordinates get() = this

// The uniform writers the shader blocks at the top of WrappedRenderer.kt call.
internal fun app.ShaderBuilder.applySurface(effect: GlassOpticalEffectKey, pool: BufferPool) =
    applyRefractionParams(this, effect, pool)
/**
 * Each writer passes its receiving builder as the first argument to the top-level function it
 * names, followed by its own arguments in order.
 */
internal fun app.ShaderBuilder.applyBase(base: GlassInteractionUniforms) = applyActiveInteraction(this, base)
/**
 * The lighting key goes first, then the base uniforms, then the pool, matching applyShapeParams.
 */
internal fun app.ShaderBuilder.applyCombined(
    effect: GlassInteractionLightingKey,
    base: GlassInteractionUniforms,
    pool: BufferPool,
) = applyShapeParams(this, effect, base, pool)
/**
 * applyEdge hands the detail key and the pool to applyDetailParams.
 */
internal fun app.ShaderBuilder.applyEdge(effect: RefractionDetailKey, pool: BufferPool) =
    applyDetailParams(this, effect, pool)
/**
 * applyEdgeBase writes the base uniforms through applyRefractionInteraction.
 */
internal fun app.ShaderBuilder.applyEdgeBase(base: GlassInteractionUniforms) = applyRefractionInteraction(this, base)
