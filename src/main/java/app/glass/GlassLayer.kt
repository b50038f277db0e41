package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import app.GlassBounds
import app.GlassHost
import app.GlassInputHost
import app.GlassNode
import app.Renderer
import app.glass.core.MemoryLevel
import org.jetbrains.skia.ImageFilter

/**
 * The renderer of one glass surface: an element's own, or a merged field the container draws.
 * It resolves the surface's style and refraction plan and draws through the render target it
 * picks (the shader renderer, or the plain fallback drawer).
 */
internal class GlassLayer : GlassRuntimeConfiguration(), Renderer<GlassNodeConfiguration> {

    /** What actually draws a glass surface; [WrappedRenderer] and [GlassDrawer] implement it. */
    internal interface RenderTarget {
        fun isAvailable(): Boolean
        fun prepare(drawScope: DrawScope, node: GlassNode)
        fun buildImageFilter(drawScope: DrawScope, node: GlassNode): ImageFilter? = null
        fun draw(drawScope: DrawScope, node: GlassNode)
        fun drawOverlay(drawScope: DrawScope, node: GlassNode)
        fun isFrameCached(): Boolean = false
        fun onFlagsChanged(flags: GlassInteractionTopology) {}
        fun reset() {}
        fun invalidate() {}
        fun detach() {}
        fun dispose()
        fun onMemoryPressure(owner: GlassHost, level: MemoryLevel)
    }

    var renderer: RenderTarget = GlassDrawer(this)
    var refractionResult: RefractionResult? = null
        private set
    var preparedRender: GlassPreparedRender? = null
        private set
    val pass: GlassPreparedRender?
        get() = preparedRender
    var backdrop: GlassInputHost? = null
    var wrappingDisabled: Boolean = false
    var flags: Int = 0
    val source: GlassBrushProvider
        get() = brushProvider
    var clipContent: Boolean = true
    var alpha: Float = 1f
    var renderEffect: RenderEffect? = null
    var renderContext: GraphicsContext? = null
    var host: GlassHost? = null
    var containerSize: Size? = null
    var revealProgress: Float = 1f
    var topLeft: Offset = Offset.Zero
        private set
    val clipRadii: Rect? = null
    val interactionState: GlassInteractionRenderState? = null
    val rippleKeys: GlassInteractionRenderState
        get() = interactionState ?: GlassInteractionRenderState(Offset.Zero)
    val interactionSpec: Float
        get() = effectiveAlpha
    val interactionInput: Float
        get() = interactionSpec
    val anchor: AnchorMode
        get() = interactionTransformPivot
    val scale: Float
        get() = effectiveScale

    fun moveTo(topLeft: Offset) {
        this.topLeft = topLeft
    }

    fun transformFor(size: Size): GlassBounds = GlassBounds.Identity

    fun measure(size: Size): GlassBounds = transformFor(size)

    fun resolveStyle(node: GlassNode): ResolvedGlassStyle = TODO()

    fun invalidate() {
        host?.invalidateDraw()
    }

    override fun update(configuration: GlassNodeConfiguration) {
        style = configuration.style
    }
}
