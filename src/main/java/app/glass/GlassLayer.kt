/*
 * Configuration reaches the layer through two batched paths, each closed by refreshKeys: update
 * from the node's configuration and updateEnvironment from the composition. Invalidations from
 * invalidationListener and from sample are ORed into flags. Each draw refreshes density, layout
 * direction and viewport size, plans refraction over candidate scales in prepareFrame, and swaps
 * in the target that selectRenderer returns. It then clears flags and runs prepare, draw and
 * drawOverlay. attach starts the interaction controller, whose changes reach the current target
 * and the host; detach stops it, and dispose also releases the target.
 */
package app.glass

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import app.GlassBounds
import app.GlassHost
import app.GlassInputHost
import app.GlassNode
import app.PerformanceMode
import app.Renderer
import app.glass.core.GlassRenderException
import app.glass.core.MemoryLevel
import app.glass.effect.ViewportHost
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.ImageFilter
import kotlin.math.max

/**
 * The renderer of one glass surface: an element's own, or a merged field the container draws.
 * It resolves the surface's style and refraction plan each frame and draws through the render
 * target it picks: the shader renderer while refraction runs over a backdrop, the plain
 * fallback drawer otherwise. For an element it also owns the interaction controller.
 */
internal class GlassLayer : GlassRuntimeConfiguration(), Renderer<GlassNodeConfiguration> {

    /** What actually draws a glass surface; [WrappedRenderer] and [GlassDrawer] implement it. */
    internal interface RenderTarget {
        /**
         * Only isAvailable, prepare, draw, drawOverlay, dispose and onMemoryPressure lack a
         * default; the others do nothing or return null or false.
         */
        fun isAvailable(): Boolean
        /**
         * GlassLayer.draw calls prepare, draw and drawOverlay in that order, on the same scope and
         * node, each frame.
         */
        fun prepare(drawScope: DrawScope, node: GlassNode)
        fun buildImageFilter(drawScope: DrawScope, node: GlassNode): ImageFilter? = null
        fun draw(drawScope: DrawScope, node: GlassNode)
        fun drawOverlay(drawScope: DrawScope, node: GlassNode)
        fun isFrameCached(): Boolean = false
        /**
         * Called from the controller's change callback with the new interaction state, before the
         * host is asked to redraw.
         */
        fun onFlagsChanged(flags: GlassInteractionTopology) {}
        fun reset() {}
        fun invalidate() {}
        fun detach() {}
        /**
         * Called when draw replaces this target, when it throws GlassRenderException, and from
         * GlassLayer.dispose.
         */
        fun dispose()
        fun onMemoryPressure(owner: GlassHost, level: MemoryLevel)
    }

    /**
     * Starts as the fallback drawer; draw disposes the old target before it stores a different
     * one.
     */
    var renderer: RenderTarget = GlassDrawer(this)
        private set
    var refractionResult: RefractionResult? = null
        private set
    /**
     * Set only for a Runtime refraction result, to the frame built at its scale; null otherwise.
     */
    var preparedRender: GlassPreparedRender? = null
        private set
    val pass: GlassPreparedRender?
        get() = preparedRender

    /** The backdrop the surface samples, or null when it samples none. */
    var backdrop: GlassInputHost? = null
        private set

    /** Set once the shader renderer failed, so the surface keeps to the fallback drawer. */
    var wrappingDisabled: Boolean = false
        private set

    /** Invalidation bits sent since the render target was last picked. */
    var flags: Int = 0
        /**
         * ORed by onInvalidated and sample, and cleared in draw right after the target is picked,
         * so bits set while that frame draws carry over to the next pick.
         */
        private set
    val source: GlassBrushProvider
        get() = brushProvider

    /** The glass is clipped to the surface's bounds. */
    val clipContent: Boolean = true

    /** An effect the host puts on the surface's layer; cleared when the element lets go of it. */
    var renderEffect: RenderEffect? = null

    /** The element's own fade on top of the style's alpha; reset when the element lets go of it. */
    var layerAlpha: Float = 1f
    /**
     * Taken from the host in attach; detach clears host but leaves this as it is.
     */
    var renderContext: GraphicsContext? = null
    var host: GlassHost? = null

    /** The size the container sizes its members' optics by, so members of one look can merge. */
    var containerSize: Size? = null
        set(value) {
            // While a surface snapshot is configured, its own optical size wins, so the container
            // size is only stored.
            field = value
            if (configuration?.surfaceSnapshot == null) opticalSize = value
        }

    /** How far an appearing surface has materialized, from 0 to 1. */
    var revealProgress: Float = 1f
    var topLeft: Offset = Offset.Zero
        private set

    /**
     * Automatic when the configuration gives none; prepareFrame turns it into the planner's
     * damping.
     */
    var performanceMode: PerformanceMode = PerformanceMode.Automatic
        private set
    private var configuration: GlassNodeConfiguration? = null
    /**
     * Non-null from attach until detach; every input path checks it.
     */
    private var controller: ViewportController? = null
    private var viewportSize: Size = Size.Zero
    /**
     * Read when the controller is created; 1 when the context has no MotionDurationScale.
     */
    private var motionScale: Float = 1f
    private var density: Density = Density(1f)
    private var layoutDirection: LayoutDirection = LayoutDirection.Ltr

    init {
        // Routes the bits reported to invalidationListener into onInvalidated.
        invalidationListener = { flag -> onInvalidated(flag) }
    }

    val interactionState: GlassInteractionRenderState?
        get() = controller?.getSnapshot()

    /** The interaction state the fallback drawer lights the surface with. */
    val rippleKeys: GlassInteractionRenderState
        get() = interactionState ?: GlassInteractionRenderState(viewportSize.center)

    /** The light's radius as a fraction of the surface's size. */
    val interactionSpec: Float
        get() = interactionLightRadiusFraction
    val interactionInput: Float
        get() = interactionSpec
    val anchor: AnchorMode
        get() = interactionTransformPivot

    /** The shape of the surface, compared by the member binding to relayout on change. */
    val size: RoundedCornerShape
        get() = shape
    val scope: GlassOptics
        get() = optics
    val coordinateScope: Alignment
        get() = lightPosition

    /** Only surfaces that sample the same backdrop can merge. */
    val layer: GlassInputHost?
        get() = backdrop

    /** The larger of the interaction's scales, which changes the placement of the element. */
    val scale: Float
        get() = interactionState?.let { max(it.scaleX, it.scaleY) } ?: 1f

    /** Clip bounds of the fallback drawing: the surface's own bounds. */
    val clipRadii: Rect?
        get() = if (clipContent && !viewportSize.isEmpty()) Rect(Offset.Zero, viewportSize) else null

    override fun update(configuration: GlassNodeConfiguration) {
        // Equal configurations are skipped entirely, including refreshKeys.
        if (this.configuration == configuration) return
        this.configuration = configuration
        // endBatch sits in finally, so the batch is closed even when an assignment throws.
        beginBatch()
        try {
            style = configuration.style
            performanceMode = configuration.performanceMode ?: PerformanceMode.Automatic
            interactionTransformTarget = configuration.interactionTransformTarget
            interactionTransformPivot = configuration.interactionTransformPivot
            reducedMotionPolicy = configuration.interactionReducedMotionPolicy
            interactionSource = configuration.interactionSource
            val snapshot = configuration.surfaceSnapshot
            outline = snapshot?.field
            opticalSize = snapshot?.opticalSize ?: containerSize
            // The backdrop changes here only with a snapshot, and a Static input is stored as
            // null; without a snapshot, sample sets it.
            if (snapshot != null) backdrop = snapshot.key.input.takeUnless { it is GlassInputHost.Static }
        } finally {
            endBatch()
        }
        refreshKeys()
    }

    /** Sets the backdrop an element samples; [GlassInputHost.Static] samples none. */
    fun sample(input: GlassInputHost) {
        val next = input.takeUnless { it is GlassInputHost.Static }
        // Identity comparison: an unchanged backdrop sets no bit. Only flags change here; no
        // redraw is requested.
        if (backdrop !== next) {
            backdrop = next
            flags = flags or 4194304
        }
    }

    /** Reads the composition's style, theme and accessibility settings for an element. */
    fun updateEnvironment(
        local: GlassStyle,
        theme: ThemeMode,
        settings: GlassAccessibilitySettings,
        density: Density,
        layoutDirection: LayoutDirection,
    ) {
        this.density = density
        this.layoutDirection = layoutDirection
        beginBatch()
        try {
            localStyle = local
            themeMode = theme
            accessibility = settings
        } finally {
            endBatch()
        }
        refreshKeys()
    }

    /** Starts the interaction controller of an element drawn by [owner] in [scope]. */
    fun attach(owner: GlassHost, scope: CoroutineScope) {
        // Host and graphics context are replaced on every attach, but a controller is created only
        // when none exists, so attaching again before detach keeps the old controller and its
        // scope.
        host = owner
        renderContext = owner.graphicsContext
        if (controller == null) {
            motionScale = scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
            // The callback reads renderer when it fires, so changes reach whichever target is
            // current at that moment.
            controller = ViewportController(ViewportBinding(owner, scope)) { changed ->
                renderer.onFlagsChanged(changed.state)
                owner.invalidateDraw()
            }
            applyInteraction()
        }
    }

    fun detach() {
        // The controller stops before the target detaches; clearing host turns later invalidate
        // calls into no-ops.
        controller?.dispose()
        controller = null
        renderer.detach()
        host = null
    }

    fun dispose() {
        // Detach runs first, so the controller stops before the target is disposed.
        detach()
        renderer.dispose()
    }

    fun onPointerEvent(event: PointerEvent, touchSlop: Float) {
        // Events are dropped while no controller is attached; the size is sent as its packed
        // value.
        controller?.onPointerInput(event, viewportSize.packedValue, touchSlop)
    }

    fun onCancelPointerInput() {
        controller?.onScrollEnd(viewportSize.packedValue)
    }

    fun moveTo(topLeft: Offset) {
        this.topLeft = topLeft
    }

    /** The interaction's scale about the light, or about the centre with [AnchorMode.Center]. */
    fun transformFor(size: Size): GlassBounds {
        // Identity without a controller, or while the state is unscaled.
        val state = interactionState?.takeIf { it.isScaled } ?: return GlassBounds.Identity
        // With a 200 by 100 size and Center anchor the origin is (100, 50); any other anchor
        // scales about the light's position.
        val origin = if (anchor == AnchorMode.Center) size.center else state.position
        return GlassBounds(state.scaleX, state.scaleY, origin)
    }

    fun measure(size: Size): GlassBounds = transformFor(size)

    /** The surface's style resolved for the size [node] samples it at. */
    fun resolveStyle(node: GlassNode): ResolvedGlassStyle {
        val snapshot = configuration?.surfaceSnapshot
        // A snapshot's material is used as stored, with its merged field set; the node's size
        // plays no part.
        if (snapshot != null) return snapshot.material.copy(mergedField = snapshot.field)
        // Otherwise the style is resolved at the node's layer size, with the density and layout
        // direction last seen.
        return resolve(node.layerSize, density, layoutDirection)
    }

    fun invalidate() {
        host?.invalidateDraw()
    }

    /** Plans the frame, picks the render target and draws the surface into [scope]. */
    override fun draw(scope: DrawScope, node: GlassNode) {
        // Nothing is planned or drawn when the combined alpha is zero. Alpha 0.8, layerAlpha 1 and
        // revealProgress 0 give 0, so refractionResult keeps the last frame's value.
        if (scope.size.isEmpty() || alpha * layerAlpha * revealProgress <= 0f) return
        // Refreshed before prepareFrame so that resolveStyle uses this scope's values.
        density = scope.drawContext.density
        layoutDirection = scope.layoutDirection
        if (viewportSize != scope.size) {
            viewportSize = scope.size
            controller?.setGestureSource(interactionSource, viewportSize.packedValue)
        }
        prepareFrame(node)
        val target = selectRenderer()
        if (target !== renderer) {
            renderer.dispose()
            renderer = target
        }
        flags = 0
        // Only GlassRenderException is caught; a new fallback drawer then draws the whole frame
        // again in the same call, and an error there propagates.
        try {
            target.prepare(scope, node)
            target.draw(scope, node)
            target.drawOverlay(scope, node)
        } catch (failure: GlassRenderException) {
            // A shader that fails once keeps failing; the surface falls back for good.
            wrappingDisabled = true
            renderer.dispose()
            renderer = GlassDrawer(this)
            renderer.prepare(scope, node)
            renderer.draw(scope, node)
            renderer.drawOverlay(scope, node)
        }
    }

    private fun prepareFrame(node: GlassNode) {
        val size = node.layerSize
        val resolved = resolveStyle(node)
        val state = interactionState
        val radius = interactionLightRadiusFraction
        // Frames are keyed by the scale they were built at; only the one the plan picks is kept.
        val frames = HashMap<Float, GlassPreparedRender>()
        // Captured before planning, so every candidate frame gets the same previous render.
        val previous = preparedRender
        // planRefraction calls the lambda once per candidate scale. Each call scales the
        // coordinates, resolves style and interaction at them, and returns that frame's plan.
        val result = planRefraction(computeDamping(performanceMode)) { scale ->
            val coordinates = layer(size, Offset.Zero, size, scale)
            val params = resolved.applyScale(coordinates)
            // Without a controller, the light sits at the layer's centre.
            val uniforms = (state ?: GlassInteractionRenderState(size.center)).createStroke(radius).resolve(coordinates)
            params.createFrame(uniforms, dynamics, radius, alpha * layerAlpha * revealProgress, size, previous)
                .also { frames[scale] = it }
                .plan
        }
        refractionResult = result
        // Lookup is by exact Float key: a Runtime result with scaleFactor 0.5 keeps the frame
        // built at 0.5, and any other result type leaves null.
        preparedRender = (result as? RefractionResult.Runtime)?.let { frames[it.scaleFactor] }
    }

    private fun onInvalidated(flag: Int) {
        flags = flags or flag
        // Only this bit re-sends the interaction setup to the controller; every bit reaches the
        // target and the host.
        if (flag == 2097152) applyInteraction()
        renderer.invalidate()
        host?.invalidateDraw()
    }

    /** Hands the interaction slots, motion flags and source to the controller. */
    private fun applyInteraction() {
        val viewport = controller ?: return
        // The reduced and full motion flags come from the policy and the motion scale read at
        // attach.
        val (reduced, full) = resolveMotionFlags(reducedMotionPolicy, motionScale)
        viewport.setLayout(
            GlassInteractionConfiguration(interactionDriver, interactionPositionAnimationSpec, reduced, full),
        )
        // The gesture source is re-sent with the current viewport size after the layout.
        viewport.setGestureSource(interactionSource, viewportSize.packedValue)
    }

    /** The element as the interaction controller sees it. */
    private inner class ViewportBinding(
        private val owner: GlassHost,
        override val coroutineScope: CoroutineScope,
    ) : ViewportHost {
        /**
         * Read on each access, so the controller sees the size from the latest draw.
         */
        override val size: Size
            get() = viewportSize

        override fun invalidateDraw() = owner.invalidateDraw()
    }
}
