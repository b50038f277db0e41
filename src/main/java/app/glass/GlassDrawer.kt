/*
 * Paints a glass surface with plain Compose brushes, strokes and clip paths, acting as a
 * GlassLayer.RenderTarget. prepare resolves the style and interaction uniforms for the node,
 * rebuilds a FallbackGlassDraw cache only when size, style or uniforms change, and reuses each
 * brush whose own inputs still match. It also keeps an offscreen layer ready for use when alpha is
 * below 1. draw paints the body, tints and border from that cache, and drawOverlay adds the lens
 * lines or interaction glow, the tinted border stroke and the radial highlight. Both return
 * without drawing when no cache exists, so prepare has to run before them.
 */
package app.glass

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import app.glass.core.MemoryLevel
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toIntSize
import androidx.compose.ui.unit.toSize
import app.GlassHost
import app.OffsetDrawable
import app.glass.core.MemoryLevels
import app.GlassNode

/**
 * Draws the glass effect straight into the draw scope, caching the brushes, stroke and clip path
 * built for the current size and style.
 */
internal class GlassDrawer(
    private val source: GlassLayer
) : GlassLayer.RenderTarget {

    /**
     * Everything prepare built for the last visible frame; null before the first prepare, after an
     * alpha of 0 and after dispose.
     */
    private var cache: FallbackGlassDraw? = null
    /**
     * Owns the optional offscreen GraphicsLayer that drawFallback records into when alpha is below
     * 1.
     */
    private val layerHolder = LayerHolder()
    /**
     * The graphics context seen by the last prepare; release passes it back so the layer goes to
     * the context it came from.
     */
    private var layer: GraphicsContext? = null

    /**
     * Always true, since isSupported has no condition.
     */
    override fun isAvailable(): Boolean = isSupported

    val isSupported: Boolean
        get() = true

    /**
     * Memory levels that MemoryLevels.shouldRelease rejects are ignored. Otherwise the layer is
     * released and a redraw is requested, and the next prepare calls ensure again.
     */
    override fun onMemoryPressure(host: GlassHost, change: MemoryLevel) {
        if (MemoryLevels.shouldRelease(change)) {
            // Falls back to the host's context when prepare has not stored one yet or dispose has
            // cleared it.
            layerHolder.release(layer ?: host.graphicsContext)
            layer = null
            host.invalidateDraw()
        }
    }

    /**
     * Must run before draw and drawOverlay in each frame, because both read only the cache built
     * here.
     */
    override fun prepare(scope: DrawScope, node: GlassNode) {
        // A fully transparent layer drops the cache and returns, so draw and drawOverlay paint
        // nothing until a visible alpha rebuilds it.
        if (source.alpha == 0f) {
            // Also skips the layer update below, so the stored context and the holder stay as the
            // last visible frame left them.
            cache = null
            return
        }

        // Style and uniforms are resolved on every call, but they only feed the rebuild when one
        // of the checks below differs.
        val s = source.resolveStyle(node)
        val uniforms = GlassPainter.createDraw(
            source.rippleKeys,
            source.interactionSpec,
            scope.size.packedValue
        )

        // Check if we can use the cache
        val currentCache = cache
        // The uniforms are compared by equality, so any change in the interaction state forces a
        // rebuild, even when only one brush depends on it.
        if (currentCache == null ||
            currentCache.size != scope.size ||
            currentCache.style != s ||
            currentCache.glow != uniforms
        ) {

            // Rebuild the cached brushes, stroke and clip path.
            val layout = s.lens?.resolved?.let { info ->
                currentCache?.layout?.takeIf { it.info == info } ?: GlassLayout(info)
            }

            // The clip path comes from the first source that applies: the layout's combined path,
            // then the old clip path if size and shape are unchanged and no layout was used, then
            // a new rounded-rect path. A rectangular shape gives null, and the drawers then skip
            // clipping.
            val shader = layout?.path ?: currentCache?.let {
                if (it.size == scope.size && it.layout == null && it.style.shape == s.shape) it.clipPath
                else null
            } ?: s.shape.let { shape ->
                if (!shape.isRectangle) {
                    shape.toRoundRect(scope.size).let { outline ->
                        Path().also { path -> path.addRoundRect(outline) }
                    }
                } else null
            }

            // Alpha of the highlight gradient's centre. For example, a strength of 0.8 at alpha
            // 0.5 gives 0.25 × 0.8 × 0.5 = 0.1.
            val borderBrush = 0.25f * s.highlightStrength * s.alpha
            // For a 200×100 area with a border width of 4 this is max(50, 16) = 50, so the
            // highlight reaches at least half the shorter side.
            val borderRadius = maxOf(scope.size.minDimension / 2f, s.borderWidth * 4f)

            // The brush is reused only when its alpha, its centre and its radius all match the
            // cache. Otherwise a new white-to-transparent radial gradient is built.
            val highlightBrush = if (borderBrush <= 0f || borderRadius <= 0f) null
            else if (currentCache?.highlightAlpha == borderBrush &&
                currentCache.style.highlightCenter == s.highlightCenter && currentCache.highlightRadius == borderRadius
            ) {
                // Fast path: reuse existing
                currentCache.highlightBrush
            } else {
                listOf(
                    Color.White.copy(alpha = borderBrush),
                    Color.Transparent
                ).let { colors ->
                    Brush.radialGradient(colors, s.highlightCenter, borderRadius)
                }
            }

            // The edge alpha comes only from the style's edgeLighting value. It sets the
            // full-strength edge brush, and the fade-out brush below scales it by alpha.
            val edgeAlpha = GlassPainter.computeEdgeAlpha(s.edgeLighting)

            // Used when the glass is drawn at alpha 1, whether directly or inside the offscreen
            // layer, so it holds the unfaded edge alpha.
            val fadeInBrush = if (s.borderWidth <= 0f || edgeAlpha <= 0f || s.alpha <= 0f) null
            else if (currentCache?.edgeBrush != null && currentCache.edgeAlpha == edgeAlpha &&
                currentCache.size == scope.size
            ) {
                // Fast path: reuse existing
                currentCache.edgeBrush
            } else {
                // A diagonal gradient from the top-left corner to the bottom-right corner, white
                // at the top-left fading to transparent. Its reuse check above therefore compares
                // the size as well as the alpha.
                listOf(
                    Color.White.copy(alpha = edgeAlpha),
                    Color.Transparent
                ).let { colors ->
                    // Offset built from the width and height of the bounds
                    val width = scope.size.width
                    val height = scope.size.height
                    Brush.linearGradient(
                        colors,
                        Offset.Zero,
                        Offset(width, height),
                    )
                }
            }

            // Edge alpha with the style alpha multiplied in. For example, 0.5 × 0.4 gives 0.2.
            val fadedEdgeAlpha = edgeAlpha * s.alpha

            // Used only when drawGlassLayers runs with alpha below 1 and no offscreen layer, where
            // the fading has to be in the brush itself.
            val fadeOutBrush = if (s.borderWidth <= 0f || fadedEdgeAlpha <= 0f) null
            else if (currentCache?.fadedEdgeBrush != null && currentCache.fadedEdgeAlpha == fadedEdgeAlpha &&
                currentCache.size == scope.size
            ) {
                // Fast path: reuse existing
                currentCache.fadedEdgeBrush
            } else {
                listOf(
                    Color.White.copy(alpha = fadedEdgeAlpha),
                    Color.Transparent
                ).let { colors ->
                    // Offset built from the width and height of the bounds
                    val width = scope.size.width
                    val height = scope.size.height
                    Brush.linearGradient(
                        colors,
                        Offset.Zero,
                        Offset(width, height),
                    )
                }
            }

            // Multiplies the border colour's own alpha by the style alpha. A transparent border
            // colour therefore drops the tint, and it also drops the 2-pixel stroke fallback.
            val borderTintAlpha = s.borderColor.alpha * s.alpha

            // Prepare generic border stroke (if needed)
            val strokeWidth = if (s.borderWidth > 0f) {
                // Any positive border width wins, so the tint stroke and the edge brushes share
                // one stroke.
                s.borderWidth
            } else if (borderTintAlpha > 0f) {
                2f // Default to 2 if we have a tint but no specific width
            } else 0f

            // No stroke exists only when strokeWidth is 0, which needs a border width of 0 or less
            // and no tint. For that reason the edge brushes, which need a positive width, and the
            // tint brush, which needs a positive tint alpha, always come with a stroke.
            val borderStroke = if (strokeWidth <= 0f) null
            else if (currentCache?.stroke != null && currentCache.style.borderWidth == s.borderWidth) {
                // Fast path: reuse existing
                currentCache.stroke
            } else {
                // The width is doubled, so a border width of 3 gives a 6-pixel stroke.
                Stroke(strokeWidth * 2.0f)
            }

            // The solid tint is rebuilt only when the border colour or its faded alpha changes.
            val borderTint = if (borderTintAlpha <= 0f) null
            else if (currentCache?.tintAlpha == borderTintAlpha &&
                currentCache.style.borderColor == s.borderColor
            ) {
                // Fast path: reuse existing
                currentCache.tintBrush
            } else {
                SolidColor(s.borderColor.copy(alpha = borderTintAlpha))
            }

            // Glow alpha from the interaction intensity. For example, an intensity of 0.5 at alpha
            // 1 gives 0.16.
            val outerGlowAlpha = 0.32f * uniforms.intensity * s.alpha
            // The glow is reused only when its alpha, centre and radius all match. An inactive
            // interaction gives no glow.
            val outerGlowBrush = if (!uniforms.isVisible || outerGlowAlpha <= 0f) null
            else if (currentCache?.glowAlpha == outerGlowAlpha &&
                currentCache.glow.center == uniforms.center &&
                currentCache.glow.radius == uniforms.radius
            ) {
                // Fast path: reuse existing
                currentCache.glowBrush
            } else {
                listOf(
                    Color.White.copy(alpha = outerGlowAlpha),
                    Color.Transparent
                ).let { colors ->
                    Brush.radialGradient(colors, uniforms.center, uniforms.radius)
                }
            }

            // Brushes for each lens line
            val linesBrush = s.lens?.takeIf { it.hasLines }?.lines?.map { line ->
                val alpha = 0.32f * line.intensity * s.alpha
                // Each lit member gets its own white-to-transparent radial gradient at its light
                // position and radius.
                if (!line.isVisible || alpha <= 0f) null
                else listOf(
                    Color.White.copy(alpha = alpha),
                    Color.Transparent
                ).let { colors ->
                    Brush.radialGradient(colors, line.center, line.radius)
                }
            }

            // The whole cache is replaced at once, so no rebuilt brush is paired with stale fields
            // from the old cache.
            cache = FallbackGlassDraw(
                scope.size,
                s,
                shader,
                layout,
                borderBrush,
                borderRadius,
                highlightBrush,
                edgeAlpha,
                fadeInBrush,
                fadedEdgeAlpha,
                fadeOutBrush,
                borderStroke,
                borderTintAlpha,
                borderTint,
                uniforms,
                outerGlowAlpha,
                outerGlowBrush,
                linesBrush
            )
        }

        // Track the graphics context and whether an offscreen layer is needed
        val intSize = scope.size.toIntSize()
        // The context is refreshed on every visible prepare, so release and ensure work with the
        // context this node currently reports.
        val context = node.graphicsContext
        layer = context

        // The holder is asked for a layer only when this alpha check passes and the rounded size
        // is at least 1×1 pixels. drawFallback uses the layer only when alpha is below 1.
        layerHolder.ensure(isInOpenUnitRange(s.alpha) && intSize.width > 0 && intSize.height > 0, context)
    }

    /**
     * Draws the content itself with isFallback set to false, which leaves out the extra backdrop
     * pass for transparent fills.
     */
    override fun draw(scope: DrawScope, node: GlassNode) {
        drawFallback(scope, node, isFallback = false)
    }

    /**
     * Chooses among three paths: at full alpha it draws directly, below full alpha with a layer it
     * records at alpha 1 into an offscreen layer faded as a whole, and below full alpha without a
     * layer it fades each part separately.
     */
    fun drawFallback(scope: DrawScope, node: GlassNode, isFallback: Boolean) {
        // With no cache, because prepare has not run, alpha was 0 or dispose ran, nothing is
        // drawn.
        val fallback = cache ?: return
        val s = fallback.style
        val fillColor = s.fillColor
        val highlightColor = s.highlightColor

        // 16 is the packed value of an unspecified color; nothing is drawn unless both colors are set
        if (fillColor == 16L || highlightColor == 16L) return
        if (s.alpha <= 0f) return

        // The clip path may be null for rectangular shapes without a layout, and then the body is
        // drawn unclipped.
        val path = fallback.clipPath
        val layout = fallback.layout
        val clipRadii = source.clipRadii
        // The full draw area passed through clippedBounds with source.clipRadii; the backdrop is
        // drawn into this rectangle.
        val borderRadii =
            GlassBackdrop.clippedBounds(Rect(Offset.Zero, scope.size), clipRadii)

        // drawTints draws the backdrop only when the fill is visible. In fallback mode this pass
        // adds it for a transparent fill with no inner tint and no layout, at full alpha and
        // before the layers.
        if (isFallback && s.innerTint == null && layout == null && colorOf(fillColor).alpha <= 0f && !borderRadii.isEmpty) {
            GlassBackdrop.draw(scope, node, 1f, borderRadii)
        }

        if (s.alpha >= 1f) {
            drawGlassLayers(
                scope = scope,
                layout = layout,
                node = node,
                isFallback = isFallback,
                clip = clipRadii,
                path = path,
                cache = fallback,
                s = s,
                fillColor = fillColor,
                edgeClip = borderRadii,
                highlightColor = highlightColor,
                alpha = 1f
            )
        } else if (layerHolder.isValid) {
            // Throws if the holder reports a valid state while holding no layer.
            val graphicsLayer = checkNotNull(layerHolder.layer)
            val size = scope.size.toIntSize()
            // Compositing offscreen makes the layer alpha fade the body, the tints and the border
            // as a single image. Without it, overlapping parts would each show through one
            // another.
            graphicsLayer.alpha = s.alpha
            graphicsLayer.blendMode = BlendMode.SrcOver
            graphicsLayer.compositingStrategy = CompositingStrategy.Offscreen
            // Clears any render effect the reused layer may still hold.
            graphicsLayer.renderEffect = null

            // The recorded content draws at alpha 1, and the layer applies s.alpha once when it is
            // composited.
            scope.recordLayer(graphicsLayer, size, FallbackDrawAction(
                layout = layout,
                node = node,
                isFallback = isFallback,
                clip = clipRadii,
                path = path,
                fallback = fallback,
                style = s,
                fillColor = fillColor,
                shape = borderRadii,
                highlightColor = highlightColor
            ))
            // Gives the layer a rectangular outline that covers the whole draw area.
            graphicsLayer.setRectOutline(size = size.toSize())
            scope.drawLayer(graphicsLayer)
        } else {
            drawGlassLayers(
                scope = scope,
                layout = layout,
                node = node,
                isFallback = isFallback,
                clip = clipRadii,
                path = path,
                cache = fallback,
                s = s,
                fillColor = fillColor,
                edgeClip = borderRadii,
                highlightColor = highlightColor,
                alpha = s.alpha
            )
        }
    }

    /**
     * Captures one frame's drawing inputs so the layer's recording can replay drawGlassLayers with
     * the same arguments as the direct path.
     */
    private class FallbackDrawAction(
        private val layout: GlassLayout?,
        private val node: GlassNode,
        private val isFallback: Boolean,
        private val clip: Rect?,
        private val path: Path?,
        private val fallback: FallbackGlassDraw,
        private val style: ResolvedGlassStyle,
        private val fillColor: Long,
        private val shape: Rect,
        private val highlightColor: Long
    ) : (DrawScope) -> Unit {
        /**
         * Always passes alpha 1, so the border uses the unfaded edge brush and the fade comes only
         * from the layer.
         */
        override operator fun invoke(scope: DrawScope) {
            drawGlassLayers(
                scope = scope,
                layout = layout,
                node = node,
                isFallback = isFallback,
                clip = clip,
                path = path,
                cache = fallback,
                s = style,
                fillColor = fillColor,
                edgeClip = shape,
                highlightColor = highlightColor,
                alpha = 1f
            )
        }
    }

    /**
     * Paints after the content, so the glow, tint stroke and highlight sit on top of it. The
     * highlight colour's unspecified check also gates this overlay.
     */
    override fun drawOverlay(scope: DrawScope, node: GlassNode) {
        val fallback = cache ?: return
        val s = fallback.style
        if (s.highlightColor == 16L) return
        if (s.alpha <= 0f) return
        val path = fallback.clipPath
        val layout = fallback.layout

        // With a layout, each member's line brush is drawn over the layout's paths. Without one,
        // the single interaction glow is drawn through the clip path instead.
        if (layout != null) {
            fallback.lineBrushes?.let { lines -> GlassPainter.drawPaths(scope, layout, lines, source.clipRadii) }
        } else {
            GlassPainter.drawLayeredBrush(scope, fallback.glow, fallback.glowBrush, path)
        }

        fallback.tintBrush?.let {
            // Cannot throw, because a tint brush exists only when the tint alpha is positive, and
            // that always yields a stroke.
            GlassPainter.drawStrokedPath(scope, it, checkNotNull(fallback.stroke), path)
        }

        // The highlight circle is drawn at the cached radius around the style's highlight centre,
        // so it spreads past the shape unless a clip path confines it.
        fallback.highlightBrush?.let { brush ->
            if (path != null) {
                // Clip to the shape's path while drawing the highlight
                val clipOp = ClipOp.Intersect
                val context = scope.drawContext
                val savedSize = context.size
                // The save is matched by the restore in finally, so the clip never leaks into
                // later drawing, even when drawing throws.
                context.canvas.save()
                try {
                    context.transform.clipPath(path, clipOp)
                    scope.drawCircle(brush, fallback.highlightRadius, s.highlightCenter)
                } finally {
                    context.canvas.restore()
                    context.size = savedSize
                }
            } else {
                // A rectangular shape with no layout has no clip path, and the circle is then
                // drawn unclipped.
                scope.drawCircle(brush, fallback.highlightRadius, s.highlightCenter)
            }
        }
    }

    /**
     * Releases the layer through the context seen last and drops the cache, so later draws paint
     * nothing until prepare runs again.
     */
    override fun dispose() {
        layerHolder.release(layer)
        layer = null
        cache = null
    }

    private companion object {
        /**
         * Draw order is inner tint, then fill with backdrop, then highlight. Each color's alpha
         * value is multiplied by alpha.
         */
        private fun drawTints(
            scope: DrawScope,
            s: ResolvedGlassStyle,
            fillColor: Long,
            alpha: Float,
            clip: Rect,
            node: GlassNode,
            highlightColor: Long
        ) {
            // Draw InnerTint if present
            s.innerTint?.let { inner ->
                val color = inner.value.toLong()
                // The inner tint fills the whole area, and the caller's clip path or the layout
                // keeps it within the shape.
                fillWith(
                    scope,
                    colorOf(color).let { it.copy(alpha = it.alpha * alpha) },
                )
            }

            // Draw Fill only if > 0 alpha
            if (colorOf(fillColor).alpha > 0f) {
                // For example, a fill colour with alpha 0.6 drawn at alpha 0.5 is painted at 0.3.
                fillWith(
                    scope,
                    colorOf(fillColor).let { it.copy(alpha = it.alpha * alpha) },
                )

                // Without an inner tint, also draw the backdrop inside the shape
                if (s.innerTint == null && !clip.isEmpty) {
                    // The backdrop is drawn into the clipped bounds at the same alpha, above the
                    // fill colour and below the highlight.
                    GlassBackdrop.draw(scope, node, alpha, clip)
                }
            }

            // Draw Highlight only if > 0 alpha
            if (colorOf(highlightColor).alpha > 0f) {
                // The highlight colour is painted last over the whole area, so it tints both the
                // fill and the backdrop.
                fillWith(
                    scope,
                    colorOf(highlightColor).let { it.copy(alpha = it.alpha * alpha) },
                )
            }
        }

        /**
         * Draws the body first, through the layout or clipped tints, and then the border on top.
         * The alpha argument is 1 on direct and layer paths and the style alpha otherwise.
         */
        private fun drawGlassLayers(
            scope: DrawScope,
            layout: GlassLayout?,
            node: GlassNode,
            isFallback: Boolean,
            clip: Rect?,
            path: Path?,
            cache: FallbackGlassDraw,
            s: ResolvedGlassStyle,
            fillColor: Long,
            edgeClip: Rect,
            highlightColor: Long,
            alpha: Float
        ) {
            // 1. Glass body
            if (layout != null) {
                // With a layout, GlassPainter.drawGlass paints the body and drawTints is not
                // called, so the fill, inner tint and highlight colours are not painted here.
                GlassPainter.drawGlass(scope, node, layout, alpha, isFallback, clip)
            } else if (path != null) {
                // Clip to the shape's path while drawing the tints
                val clipOp = ClipOp.Intersect
                // The context's size is saved and written back along with the canvas restore.
                val context = scope.drawContext
                val savedSize = context.size
                context.canvas.save()
                try {
                    context.transform.clipPath(path, clipOp)
                    drawTints(scope, s, fillColor, alpha, edgeClip, node, highlightColor)
                } finally {
                    context.canvas.restore()
                    context.size = savedSize
                }
            } else {
                // No layout and no path means a rectangular shape, and the tints are then drawn
                // over the whole area.
                drawTints(scope, s, fillColor, alpha, edgeClip, node, highlightColor)
            }

            // 2. Border
            val border = if (alpha >= 1f) cache.edgeBrush else cache.fadedEdgeBrush
            border?.let { brush ->
                val stroke = checkNotNull(cache.stroke)
                GlassPainter.drawStrokedPath(scope, brush, stroke, path)
            }
        }
    }
}

/** A color held in its packed form, as drawFallback and drawTints pass the style colors. */
private fun colorOf(packed: Long): Color = Color(packed.toULong())

/** Fills the whole draw area of [scope] with [color]. */
private fun fillWith(scope: DrawScope, color: Color) = scope.drawRect(color)

/** Records [block] into [layer] at [size]. */
private fun DrawScope.recordLayer(layer: GraphicsLayer, size: IntSize, block: DrawScope.() -> Unit) =
    layer.record(size, block)

/** The drawing helpers of GlassFieldDrawing.kt that the fallback drawer paints with. */
private object GlassPainter {
    // Forwards to the package-level createDraw, which builds the interaction uniforms compared in
    // prepare's cache check.
    fun createDraw(state: GlassInteractionRenderState, radiusFraction: Float, size: Long): GlassInteractionUniforms =
        app.glass.createDraw(state, radiusFraction, size)

    // Forwards to the package-level computeEdgeAlpha, which turns the edge-lighting value into the
    // edge gradient's alpha.
    fun computeEdgeAlpha(brightness: Float): Float = app.glass.computeEdgeAlpha(brightness)

    // Pairs the layout with the list of line brushes, where null entries stand for unlit members,
    // and passes the optional bounds along.
    fun drawPaths(scope: DrawScope, layout: GlassLayout, brushes: List<Brush?>, bounds: Rect?) =
        scope.drawPaths(layout, brushes, bounds)

    // Draws the interaction glow through an optional clip path; prepare leaves the brush null when
    // the glow is inactive.
    fun drawLayeredBrush(scope: DrawScope, interaction: GlassInteractionUniforms, brush: Brush?, clip: Path?) =
        scope.drawClippedFill(interaction, brush, clip)

    // Strokes with the given brush and stroke, passing along an optional clip path that may be
    // null.
    fun drawStrokedPath(scope: DrawScope, brush: Brush, stroke: Stroke, clip: Path?) =
        scope.drawStrokedPath(brush, stroke, clip)

    // The useUnclipped argument receives drawGlassLayers' isFallback flag unchanged.
    fun drawGlass(scope: DrawScope, node: OffsetDrawable, layout: GlassLayout, alpha: Float, useUnclipped: Boolean, bounds: Rect?) =
        scope.drawGlass(node, layout, alpha, useUnclipped, bounds)
}

/** The backdrop helpers of GlassLayerDrawing.kt. */
private object GlassBackdrop {
    /**
     * Intersects the draw rectangle with the optional clip radii through intersectRounded.
     */
    fun clippedBounds(rect: Rect, clip: Rect?): Rect = intersectRounded(rect, clip)

    /**
     * Draws the node's backdrop into the bounds at the given alpha.
     */
    fun draw(scope: DrawScope, node: OffsetDrawable, alpha: Float, bounds: Rect) = scope.drawOffset(node, alpha, bounds)
}

// ResolvedGlassStyle fields under the names the fallback drawer reads them by: the highlight is
// the specular light at lightPosition, the border is the edge (softness width, edge shadow color,
// rim lit by the ambient response), the fill is the background color, the wash is the tint and the
// inner tint is the reduced-transparency base color. Fill and wash travel packed, as Longs.
private val ResolvedGlassStyle.lens: GlassMergedField? get() = mergedField
/**
 * The shape's corner radii; zero radii count as a rectangle, for which prepare builds no clip
 * path.
 */
private val ResolvedGlassStyle.shape: CornerRadii get() = cornerRadii
private val ResolvedGlassStyle.highlightStrength: Float get() = specularIntensity
private val ResolvedGlassStyle.highlightCenter: Offset get() = lightPosition
/**
 * The border width is the style's edge softness in pixels.
 */
private val ResolvedGlassStyle.borderWidth: Float get() = edgeSoftnessPx
private val ResolvedGlassStyle.borderColor: Color get() = edgeShadow
private val ResolvedGlassStyle.edgeLighting: Float get() = ambientResponse
/**
 * Packs the background colour's ULong value into a Long so it can be compared with 16L and rebuilt
 * by colorOf.
 */
private val ResolvedGlassStyle.fillColor: Long get() = backgroundColor.value.toLong()
private val ResolvedGlassStyle.highlightColor: Long get() = tint.value.toLong()
/**
 * A non-null value switches drawTints to the inner-tint path, and it also turns off both backdrop
 * passes.
 */
private val ResolvedGlassStyle.innerTint: Color? get() = fallbackBaseColor

/**
 * Zero radii count as a rectangle, so prepare builds no rounded clip path.
 */
private val CornerRadii.isRectangle: Boolean get() = isZero

// A merged field is laid out by GlassLayout; each member that carries a light gets a glow line.
private val GlassMergedField.resolved: GlassMergedField get() = this
/**
 * True once any member is lit, so a field with only unlit members gives no line list.
 */
private val GlassMergedField.hasLines: Boolean get() = members.any { it.isLit }
private val GlassMergedField.lines: List<GlassMergedMember> get() = members
private val GlassLayout.info: GlassMergedField get() = source
/**
 * The layout's combined path serves as the clip path whenever a layout exists.
 */
private val GlassLayout.path: Path get() = combined

private val GlassMergedMember.intensity: Float get() = lightIntensity
/**
 * Visibility and lighting are the same flag, so an unlit member gets a null brush.
 */
private val GlassMergedMember.isVisible: Boolean get() = isLit
private val GlassMergedMember.center: Offset get() = lightPosition
private val GlassMergedMember.radius: Float get() = lightRadius

// The interaction glow: the light of the element's interaction uniforms.
private val GlassInteractionUniforms.intensity: Float get() = lightingIntensity
/**
 * An inactive interaction gives no glow brush, whatever its intensity.
 */
private val GlassInteractionUniforms.isVisible: Boolean get() = isActive
private val GlassInteractionUniforms.center: Offset get() = position
private val GlassInteractionUniforms.radius: Float get() = radiusPx
