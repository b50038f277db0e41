package app.glass

import androidx.compose.e.i.c_2
import androidx.compose.e.h.e as Offset
import androidx.compose.e.h.k as Size
import androidx.compose.e.i.aF as SolidColor
import androidx.compose.e.i.c.f as DrawScope
import androidx.compose.e.i.c.k as Stroke
import androidx.compose.e.i.d.c as GraphicsLayer
import androidx.compose.e.i.i as Brush
import androidx.compose.e.i.o as Color
import androidx.compose.e.i.U as Path
import app.GlassChange
import app.GlassHost
import app.GlassNode

/**
 * Draws the glass effect straight into the draw scope, caching the brushes, stroke and clip path
 * built for the current size and style.
 */
internal class GlassDrawer(
    private val source: GlassLayer
) : GlassLayer.RenderTarget {

    /**
     * Rebuilt in drawGlass whenever the size, resolved style or glow uniforms differ from the ones
     * stored here. Each brush is also reused on its own narrower key, so a rebuild only replaces
     * what changed.
     */
    private var cache: FallbackGlassDraw? = null
    private val layerHolder = LayerHolder()
    private var layer: androidx.compose.e.i.y? = null

    override val isSupported: Boolean
        get() = true

    override fun onPrepare(host: GlassHost, change: GlassChange) {
        if (UpdateChecks.requiresLayerReset(change)) {
            // Falls back to the host's context when no draw has recorded one yet. Clearing layer
            // and invalidating makes the next draw record a fresh context.
            layerHolder.release(layer ?: host.graphicsContext)
            layer = null
            host.invalidateDraw()
        }
    }

    override fun drawGlass(scope: DrawScope, node: GlassNode) {
        // A fully transparent layer returns before touching the cache, so the previous cache stays
        // as it was.
        if (source.alpha == 0f) return

        val s = source.resolveStyle(node)
        val uniforms = GlassPainter.createDraw(
            source.rippleKeys,
            source.interactionState,
            scope.g()
        )

        // Check if we can use the cache
        val currentCache = cache
        if (currentCache == null ||
            currentCache.size != scope.g() ||
            currentCache.style != s ||
            currentCache.glow != uniforms
        ) {

            // Rebuild the cached brushes, stroke and clip path.
            val layout = s.lens?.resolved?.let { info ->
                currentCache?.layout?.takeIf { it.info == info } ?: GlassLayout(info)
            }

            // Clip path order: the lens layout's path first, then the previous clip path if size
            // and shape are unchanged and there was no layout, then a new outline path. Rectangles
            // get null and are drawn unclipped.
            val shader = layout?.path ?: currentCache?.let {
                if (it.size == scope.g() && it.layout == null && it.style.shape == s.shape) it.clipPath
                else null
            } ?: s.shape.let { shape ->
                if (!shape.isRectangle) {
                    GlassShapes.outline(shape, scope.g())?.let { outline ->
                        androidx.compose.e.i.ax.a().also { path -> Path.a(path, outline, null, 2, null) }
                    }
                } else null
            }

            // This is the highlight alpha, not a brush. For example, strength 1 and alpha 0.8 give
            // 0.25 × 1 × 0.8 = 0.2.
            val borderBrush = 0.25f * s.highlightStrength * s.alpha
            // At least four border widths. For example, a border width of 3 keeps the radius at 12
            // or more.
            val borderRadius = maxOf(Size.b(scope.g()) / 2f, s.borderWidth * 4f)

            val highlightBrush = if (borderBrush <= 0f || borderRadius <= 0f) null
            else if (currentCache?.highlightAlpha == borderBrush &&
                currentCache.style.highlightCenter == s.highlightCenter && currentCache.highlightRadius == borderRadius
            ) {
                // Fast path: reuse existing
                currentCache.highlightBrush
            } else {
                listOf(
                    Color.i(Color.a(Color.a.b(), borderBrush, 0f, 0f, 0f, 14, null)),
                    Color.i(Color.a.f())
                ).let { colors ->
                    Brush.a.a(Brush.a, colors, s.highlightCenter, borderRadius, 0, 8, null)
                }
            }

            val edgeAlpha = GlassPainter.computeEdgeAlpha(s.edgeLighting)

            // The edge brush uses edgeAlpha without the style alpha. It is used when the body is
            // drawn at full opacity, either directly or inside the layer.
            val fadeInBrush = if (s.borderWidth <= 0f || edgeAlpha <= 0f || s.alpha <= 0f) null
            else if (currentCache?.edgeBrush != null && currentCache.edgeAlpha == edgeAlpha &&
                currentCache.size == scope.g()
            ) {
                // Fast path: reuse existing
                currentCache.edgeBrush
            } else {
                listOf(
                    Color.i(Color.a(Color.a.b(), edgeAlpha, 0f, 0f, 0f, 14, null)),
                    Color.i(Color.a.f())
                ).let { colors ->
                    // Offset built from the width and height of the bounds
                    val width = Float.fromBits((scope.g() shr 32).toInt())
                    val height = Float.fromBits((scope.g() and 0xffffffffL).toInt())
                    Brush.a.a(
                        Brush.a,
                        colors,
                        Offset.a.a(),
                        Offset.e((width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL)),
                        0,
                        8,
                        null
                    )
                }
            }

            // Style alpha is built into this brush for the layerless partial-alpha path. For
            // example, edge 0.5 × alpha 0.4 = 0.2.
            val fadedEdgeAlpha = edgeAlpha * s.alpha

            val fadeOutBrush = if (s.borderWidth <= 0f || fadedEdgeAlpha <= 0f) null
            else if (currentCache?.fadedEdgeBrush != null && currentCache.fadedEdgeAlpha == fadedEdgeAlpha &&
                currentCache.size == scope.g()
            ) {
                // Fast path: reuse existing
                currentCache.fadedEdgeBrush
            } else {
                listOf(
                    Color.i(Color.a(Color.a.b(), fadedEdgeAlpha, 0f, 0f, 0f, 14, null)),
                    Color.i(Color.a.f())
                ).let { colors ->
                    // Offset built from the width and height of the bounds
                    val width = Float.fromBits((scope.g() shr 32).toInt())
                    val height = Float.fromBits((scope.g() and 0xffffffffL).toInt())
                    Brush.a.a(
                        Brush.a,
                        colors,
                        Offset.a.a(),
                        Offset.e((width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL)),
                        0,
                        8,
                        null
                    )
                }
            }

            val borderTintAlpha = Color.e(s.borderColor) * s.alpha

            // Prepare generic border stroke (if needed)
            val strokeWidth = if (s.borderWidth > 0f) {
                s.borderWidth
            } else if (borderTintAlpha > 0f) {
                2f // Default to 2 if we have a tint but no specific width
            } else 0f

            // Reuse is keyed only on borderWidth. That is enough because strokeWidth depends only
            // on borderWidth and on whether a tint exists, and a null stroke is never reused. The
            // width is doubled, so a border of 1.5 gives a stroke of 3.
            val borderStroke = if (strokeWidth <= 0f) null
            else if (currentCache?.stroke != null && currentCache.style.borderWidth == s.borderWidth) {
                // Fast path: reuse existing
                currentCache.stroke
            } else {
                Stroke(strokeWidth * 2.0f, 0f, 0, 0, null, 30, null)
            }

            val borderTint = if (borderTintAlpha <= 0f) null
            else if (currentCache?.tintAlpha == borderTintAlpha &&
                currentCache.style.borderColor == s.borderColor
            ) {
                // Fast path: reuse existing
                currentCache.tintBrush
            } else {
                SolidColor(Color.a(s.borderColor, borderTintAlpha, 0f, 0f, 0f, 14, null), null)
            }

            // Scaled like the highlight. For example, intensity 1 and alpha 0.5 give 0.32 × 1 ×
            // 0.5 = 0.16.
            val outerGlowAlpha = 0.32f * uniforms.intensity * s.alpha
            val outerGlowBrush = if (!uniforms.isVisible || outerGlowAlpha <= 0f) null
            else if (currentCache?.glowAlpha == outerGlowAlpha &&
                currentCache.glow.center == uniforms.center &&
                currentCache.glow.radius == uniforms.radius
            ) {
                // Fast path: reuse existing
                currentCache.glowBrush
            } else {
                listOf(
                    Color.i(Color.a(Color.a.b(), outerGlowAlpha, 0f, 0f, 0f, 14, null)),
                    Color.i(Color.a.f())
                ).let { colors ->
                    Brush.a.a(Brush.a, colors, uniforms.center, uniforms.radius, 0, 8, null)
                }
            }

            // Brushes for each lens line
            val linesBrush = s.lens?.takeIf { it.hasLines }?.lines?.map { line ->
                val alpha = 0.32f * line.intensity * s.alpha
                // Invisible lines map to null rather than being dropped, so the brush list keeps
                // one entry per lens line.
                if (!line.isVisible || alpha <= 0f) null
                else listOf(
                    Color.i(Color.a(Color.a.b(), alpha, 0f, 0f, 0f, 14, null)),
                    Color.i(Color.a.f())
                ).let { colors ->
                    Brush.a.a(Brush.a, colors, line.center, line.radius, 0, 8, null)
                }
            }

            cache = FallbackGlassDraw(
                scope.g(),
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
        val intSize = androidx.compose.e.z.r.d(scope.g())
        val context = node.graphicsContext
        // Stored so onPrepare and release can free the layer against the same context.
        layer = context

        // An offscreen layer is requested only for a partial alpha over a non-empty size.
        layerHolder.update(GlassAlpha.isPartial(s.alpha) && GlassSize.hasArea(intSize), context)
    }

    override fun draw(scope: DrawScope, node: GlassNode) {
        drawFallback(scope, node, isFallback = false)
    }

    fun drawFallback(scope: DrawScope, node: GlassNode, isFallback: Boolean) {
        // Nothing is drawn until drawGlass has built the cache.
        val fallback = cache ?: return
        val s = fallback.style
        val fillColor = s.fillColor
        val highlightColor = s.highlightColor

        // 16 is the packed value of an unspecified color; nothing is drawn unless both colors are set
        if (fillColor == 16L || highlightColor == 16L) return
        if (s.alpha <= 0f) return

        val path = fallback.clipPath
        val layout = fallback.layout
        val clipRadii = source.clipRadii
        val borderRadii =
            GlassBackdrop.shapeFor(androidx.compose.e.h.h.a(Offset.a.a(), scope.g()), clipRadii)

        // drawTints draws the backdrop only under a visible fill. This covers the fallback case
        // with a transparent fill, no inner tint and no lens layout.
        if (isFallback && s.innerTint == null && layout == null && Color.e(fillColor) <= 0f && !borderRadii.f()) {
            GlassBackdrop.draw(scope, node, 1f, borderRadii)
        }

        // At full alpha the parts are drawn directly. With a layer, they are recorded at alpha 1
        // and the layer applies the style alpha once, so overlapping parts do not compound.
        // Without a layer, each part is multiplied by the alpha on its own.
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
        } else if (layerHolder.hasLayer) {
            // Safe because hasLayer was checked just above.
            val graphicsLayer = checkNotNull(layerHolder.layer)
            val size = androidx.compose.e.z.r.d(scope.g())
            graphicsLayer.a(s.alpha)
            graphicsLayer.b(c_2.a.d())
            graphicsLayer.a(androidx.compose.e.i.d.b_2.a.b())
            graphicsLayer.a(null)

            scope.a(graphicsLayer, size, FallbackDrawAction(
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
            // Draws the recorded layer from the origin over the whole size.
            GraphicsLayer.a(graphicsLayer, 0L, androidx.compose.e.z.r.b(size), 1, null)
            androidx.compose.e.i.d.d.a(scope, graphicsLayer)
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
     * Captures the draw arguments for recording into the layer. Alpha is fixed at 1 because the
     * layer carries the style alpha.
     */
    private class FallbackDrawAction(
        private val layout: GlassLayout?,
        private val node: GlassNode,
        private val isFallback: Boolean,
        private val clip: androidx.compose.e.h.g,
        private val path: Path?,
        private val fallback: FallbackGlassDraw,
        private val style: ResolvedGlassStyle,
        private val fillColor: Long,
        private val shape: androidx.compose.e.h.g,
        private val highlightColor: Long
    ) : (DrawScope) -> Unit {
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

    override fun drawForeground(scope: DrawScope, node: GlassNode) {
        val fallback = cache ?: return
        val s = fallback.style
        // Unlike drawFallback, only the highlight color has to be specified here.
        if (s.highlightColor == 16L) return
        if (s.alpha <= 0f) return
        val path = fallback.clipPath
        val layout = fallback.layout

        // With a lens layout, the per-line brushes replace the single glow.
        if (layout != null) {
            fallback.lineBrushes?.let { lines -> GlassPainter.drawPaths(scope, layout, lines, source.clipRadii) }
        } else {
            GlassPainter.drawLayeredBrush(scope, fallback.glow, fallback.glowBrush, path)
        }

        fallback.tintBrush?.let {
            // Safe because a tint brush exists only when borderTintAlpha > 0, which makes
            // strokeWidth positive and the stroke non-null.
            GlassPainter.drawStrokedPath(scope, it, checkNotNull(fallback.stroke), path)
        }

        fallback.highlightBrush?.let { brush ->
            if (path != null) {
                // Clip to the shape's path while drawing the highlight
                val clipOp = androidx.compose.e.i.n.a.b()
                val context = scope.e()
                val savedSize = context.b()
                // The clip sits between save and restore. The finally block restores the state and
                // the saved value even if drawing throws.
                context.a().a()
                try {
                    context.c().a(path, clipOp)
                    DrawScope.a(scope, brush, fallback.highlightRadius, s.highlightCenter, 0f, null, null, 0, 120, null)
                } finally {
                    context.a().b()
                    context.a(savedSize)
                }
            } else {
                DrawScope.a(scope, brush, fallback.highlightRadius, s.highlightCenter, 0f, null, null, 0, 120, null)
            }
        }
    }

    override fun release() {
        // Dropping the cache makes the next drawGlass rebuild everything.
        layerHolder.release(layer)
        layer = null
        cache = null
    }

    private companion object {
        /**
         * Draw order is inner tint, then fill with backdrop, then highlight. Each color's Color.e
         * value is multiplied by alpha.
         */
        private fun drawTints(
            scope: DrawScope,
            s: ResolvedGlassStyle,
            fillColor: Long,
            alpha: Float,
            clip: androidx.compose.e.h.g,
            node: GlassNode,
            highlightColor: Long
        ) {
            // Draw InnerTint if present
            s.innerTint?.let { inner ->
                val color = inner.a()
                DrawScope.a(
                    scope,
                    Color.a(color, Color.e(color) * alpha, 0f, 0f, 0f, 14, null),
                    0L, 0L, 0f, null, null, 0, 126, null
                )
            }

            // Draw Fill only if > 0 alpha
            if (Color.e(fillColor) > 0f) {
                DrawScope.a(
                    scope,
                    Color.a(fillColor, Color.e(fillColor) * alpha, 0f, 0f, 0f, 14, null),
                    0L, 0L, 0f, null, null, 0, 126, null
                )

                // Without an inner tint, also draw the backdrop inside the shape
                if (s.innerTint == null && !clip.f()) {
                    GlassBackdrop.draw(scope, node, alpha, clip)
                }
            }

            // Draw Highlight only if > 0 alpha
            if (Color.e(highlightColor) > 0f) {
                DrawScope.a(
                    scope,
                    Color.a(highlightColor, Color.e(highlightColor) * alpha, 0f, 0f, 0f, 14, null),
                    0L, 0L, 0f, null, null, 0, 126, null
                )
            }
        }

        /**
         * The body is drawn before the border so the border stays on top.
         */
        private fun drawGlassLayers(
            scope: DrawScope,
            layout: GlassLayout?,
            node: GlassNode,
            isFallback: Boolean,
            clip: androidx.compose.e.h.g,
            path: Path?,
            cache: FallbackGlassDraw,
            s: ResolvedGlassStyle,
            fillColor: Long,
            edgeClip: androidx.compose.e.h.g,
            highlightColor: Long,
            alpha: Float
        ) {
            // 1. Glass body
            if (layout != null) {
                // A lens layout is painted by GlassPainter in place of the flat tints.
                GlassPainter.drawGlass(scope, node, layout, alpha, isFallback, clip)
            } else if (path != null) {
                // Clip to the shape's path while drawing the tints
                val clipOp = androidx.compose.e.i.n.a.b()
                val context = scope.e()
                val savedSize = context.b()
                context.a().a()
                try {
                    context.c().a(path, clipOp)
                    drawTints(scope, s, fillColor, alpha, edgeClip, node, highlightColor)
                } finally {
                    context.a().b()
                    context.a(savedSize)
                }
            } else {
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
