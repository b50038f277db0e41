/*
 * Attaches a glass renderer to one element and keeps it supplied. The node creates a renderer from
 * the factory on attach, and again when the factory changes, and pushes the composition's style,
 * theme, settings, density and layout direction into it. After every update, placement or
 * observed-read change it calls refresh, which hands the renderer its configuration and registers
 * the layer, style and merge key with the configuration's member. As a backdrop sampler, the node
 * redraws whenever its input records again. Drawing scales the glass, and optionally the content,
 * by the press transform, and skips the glass when a container draws it merged.
 */
package app

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.LocalSystemTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.SystemTheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.ObserverModifierNode
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.observeReads
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import app.glass.GlassLayer
import app.glass.MaterialScope
import app.glass.GlassLayerHandle
import app.glass.GlassNodeConfiguration
import app.glass.ThemeMode
import app.glass.settingsStore
import app.glass.styleRegistry
import app.glass.toMergeKey
import androidx.compose.ui.node.invalidateDraw as invalidateNodeDraw

/**
 * The drawing half of a glass element: asks [factory] for the element's renderer, keeps its
 * style, merge key and interaction up to date, and draws the glass behind the element's content
 * unless a container draws it as part of a merged surface.
 */
internal fun Modifier.placeGlassMember(
    factory: RendererFactory<GlassNodeConfiguration>,
    input: GlassInputHost,
    configuration: GlassNodeConfiguration,
    enabled: Boolean,
): Modifier = this then GlassPlacementElement(factory, input, configuration, enabled)

private data class GlassPlacementElement(
    val factory: RendererFactory<GlassNodeConfiguration>,
    val input: GlassInputHost,
    val configuration: GlassNodeConfiguration,
    val enabled: Boolean,
) : ModifierNodeElement<GlassPlacementNode>() {
    override fun create() = GlassPlacementNode(factory, input, configuration, enabled)

    override fun update(node: GlassPlacementNode) {
        node.update(factory, input, configuration, enabled)
    }
}

private class GlassPlacementNode(
    private var factory: RendererFactory<GlassNodeConfiguration>,
    private var input: GlassInputHost,
    private var configuration: GlassNodeConfiguration,
    private var enabled: Boolean,
) : Modifier.Node(),
    DrawModifierNode,
    LayoutAwareModifierNode,
    CompositionLocalConsumerModifierNode,
    ObserverModifierNode,
    PointerInputModifierNode,
    GlassNode,
    GlassHost {

    private var renderer: Renderer<GlassNodeConfiguration>? = null
    private val layer: GlassLayer?
        get() = renderer as? GlassLayer
    private var handle: GlassLayerHandle? = null
    private var coordinates: LayoutCoordinates? = null
    /**
     * The lambda is stored once in a val so the same instance is both added and removed; a new
     * lambda would never match an entry in the input's sampler set.
     */
    private val onBackdropChanged: () -> Unit = { if (isAttached) invalidateDrawing() }

    override val graphicsContext: GraphicsContext
        get() = requireGraphicsContext()

    override val offset: Offset
        get() = coordinates?.let { (input as? GlassInputLayer)?.offsetOf(it) } ?: Offset.Zero

    override var layerSize: Size = Size.Zero
        private set

    override val canCapture: Boolean
        get() = (input as? GlassInputLayer)?.isRecorded == true

    override val backgroundColor: Color
        get() = Color.Transparent

    override fun draw(scope: DrawScope) {
        (input as? GlassInputLayer)?.draw(scope)
    }

    /**
     * This always reports a change, so every check treats this backdrop as changed.
     */
    override fun historyChanged(): Boolean = true

    override fun input(): InputSnapshot? = (input as? GlassInputLayer)?.snapshot()

    fun update(
        factory: RendererFactory<GlassNodeConfiguration>,
        input: GlassInputHost,
        configuration: GlassNodeConfiguration,
        enabled: Boolean,
    ) {
        // The factories are compared with equals before the field is overwritten, so only a
        // different factory leads to the renderer being recreated.
        val factoryChanged = this.factory != factory
        if (this.input !== input) {
            (this.input as? GlassInputLayer)?.removeSampler(onBackdropChanged)
            this.input = input
            // The sampler is not added here while the node is detached; onAttach adds it.
            if (isAttached) (input as? GlassInputLayer)?.addSampler(onBackdropChanged)
        }
        this.factory = factory
        this.configuration = configuration
        this.enabled = enabled
        // A detached node only keeps the new values, and onAttach builds the renderer from them
        // later.
        if (!isAttached) return
        if (factoryChanged) {
            releaseRenderer()
            createRenderer()
        }
        refresh()
    }

    override fun onAttach() {
        (input as? GlassInputLayer)?.addSampler(onBackdropChanged)
        createRenderer()
        // Called directly so the environment is read, and its reads observed, before the first
        // draw.
        onObservedReadsChanged()
    }

    override fun onDetach() {
        (input as? GlassInputLayer)?.removeSampler(onBackdropChanged)
        releaseRenderer()
        coordinates = null
    }

    private fun createRenderer() {
        val created = factory.createRenderer()
        renderer = created
        val glass = created as? GlassLayer ?: return
        // Only a GlassLayer is attached to this node and given a handle; any other renderer just
        // updates and draws.
        glass.attach(this, coroutineScope)
        // On a first attach the coordinates are still null and onPlaced fills them in; when the
        // factory changes later, the existing placement carries over.
        handle = GlassLayerHandle(glass).also { it.coordinates = coordinates }
    }

    private fun releaseRenderer() {
        val glass = layer
        // The member lets go of the layer before the handle is cleared and the layer is disposed.
        if (glass != null) configuration.member?.releaseLayer(glass)
        handle?.setRenderNode(null)
        glass?.dispose()
        renderer = null
        handle = null
    }

    /** Style, theme and accessibility come from the composition; a change runs [refresh] again. */
    @OptIn(InternalComposeUiApi::class)
    override fun onObservedReadsChanged() {
        observeReads {
            // Any system theme other than Dark maps to light.
            val theme = if (currentValueOf(LocalSystemTheme) == SystemTheme.Dark) ThemeMode.Dark else ThemeMode.Light
            layer?.updateEnvironment(
                currentValueOf(styleRegistry),
                theme,
                currentValueOf(settingsStore),
                currentValueOf(LocalDensity),
                currentValueOf(LocalLayoutDirection),
            )
        }
        // Runs after the environment update, so the style resolved in refresh reflects the new
        // values.
        refresh()
    }

    override fun onPlaced(coordinates: LayoutCoordinates) {
        this.coordinates = coordinates
        layerSize = coordinates.size.toSize()
        handle?.coordinates = coordinates
        refresh()
        // The handle is told about placement only after refresh has given the member the new
        // bounds.
        handle?.onPlaced()
    }

    /** Hands the renderer its configuration and the member binding its layer, style and key. */
    private fun refresh() {
        val current = renderer ?: return
        // A disabled element passes its configuration on without an interaction source.
        current.update(if (enabled) configuration else configuration.copy(interactionSource = null))
        val glass = layer ?: return
        glass.sample(input)
        // The merge key needs root bounds, so nothing is registered until the element is placed,
        // attached and has a non-empty size.
        val bounds = coordinates?.takeIf { it.isAttached } ?: return
        if (layerSize.isEmpty()) return
        val style = glass.resolveStyle(this)
        // Automatic resolves to Scaled(1f) here, so quality is 1 unless a fraction is set;
        // Scaled(0.5f), for example, gives 0.5.
        val quality = when (val mode = glass.performanceMode) {
            PerformanceMode.Automatic -> PerformanceMode.resolveAutomatic().fraction
            is PerformanceMode.Scaled -> mode.fraction
        }
        val key = input.toMergeKey(
            Rect(bounds.positionInRoot(), layerSize),
            enabled,
            quality,
            glass,
            style,
            currentValueOf(LocalLayoutDirection),
        )
        // handle is set here, because createRenderer creates it whenever the renderer is a
        // GlassLayer and releaseRenderer clears both together.
        configuration.member?.update(glass, checkNotNull(handle), style, key, glass.alpha)
    }

    /**
     * The interaction's scale transforms the glass, and the content too with
     * [MaterialScope.MaterialAndContent]; a merged surface is transformed by its container.
     */
    override fun ContentDrawScope.draw() {
        val current = renderer
        // A set drawnBy means a container draws this element's glass as part of a merged surface.
        val merged = handle?.drawnBy != null
        // A merged element, or one whose renderer is not a GlassLayer, uses the identity scale, so
        // it is left unscaled here.
        val transform = layer?.takeUnless { merged }?.transformFor(size) ?: GlassBounds.Identity
        val withContent = layer?.interactionTransformTarget == MaterialScope.MaterialAndContent
        scale(transform.scaleX, transform.scaleY, transform.origin) {
            if (current != null && !merged) current.draw(this, this@GlassPlacementNode)
            // With MaterialAndContent the content is drawn inside the scale, so it grows and
            // shrinks with the glass.
            if (withContent) this@draw.drawContent()
        }
        // Otherwise the content is drawn afterwards, unscaled and above the glass.
        if (!withContent) drawContent()
    }

    override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: IntSize) {
        // Only the Main pass reaches the layer, so each event is handled once per dispatch, and a
        // disabled element ignores input.
        if (!enabled || pass != PointerEventPass.Main) return
        layer?.onPointerEvent(pointerEvent, currentValueOf(LocalViewConfiguration).touchSlop)
    }

    override fun onCancelPointerInput() {
        layer?.onCancelPointerInput()
    }

    override fun invalidateDraw() = invalidateDrawing()

    private fun invalidateDrawing() {
        invalidateNodeDraw()
        // A merged element is drawn by its container, so the container's listener is asked to
        // redraw as well as this node.
        val owner = handle?.listener
        if (handle?.drawnBy != null) owner?.invalidateDraw()
    }
}
