/*
 * Draws the layers of a glass surface or merged field in a DrawScope: fallback base and
 * direct-edge colors beneath, the backdrop glass clipped to a path, tint above, plus the
 * interaction glow square and stroked edges. Each color layer takes one of two routes. When
 * GlassLayout.clipTo yields no rectangle, each member paints its own surface path. Otherwise all
 * members paint into one SrcOver save layer, where each stacked path first clears what deeper
 * members drew and then adds its own color. Helpers build a member's rounded rectangle and union
 * many paths into one.
 */
package app.glass

import androidx.compose.ui.geometry.Rect as g
import androidx.compose.ui.graphics.Path as U
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.Brush as i
import androidx.compose.ui.graphics.Color as o
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import app.OffsetDrawable

/**
 * Resolves the interaction stroke against coordinates with no offset and scale 1, with the packed
 * size used for both size arguments.
 */
internal fun createDraw(
    state: GlassInteractionRenderState,
    strokeWidth: Float,
    size: Long,
): GlassInteractionUniforms {
    val stroke = createStroke(state, strokeWidth)
    return stroke.resolve(
        GlassCoordinates(Size(size), Offset.Zero, Size(size), 1.0f),
    )
}

// Runs the block with drawing clipped to the path (intersect), then restores the canvas and size
private inline fun DrawScope.clipToPath(
    path: U,
    block: DrawScope.() -> Unit,
) {
    val drawContext = this.drawContext
    // Captured before the block runs so the finally step can put the size back even if the block
    // changes it.
    val previousSize = drawContext.size
    drawContext.canvas.save()
    // The finally branch undoes the canvas change from the line above even when the block throws,
    // so later drawing is not left clipped.
    try {
        // Intersect narrows any clip already in force rather than replacing it, so a path outside
        // the current clip draws nothing.
        drawContext.transform.clipPath(path, ClipOp.Intersect)
        block()
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}

/**
 * Fills the interaction glow square with brush, inside clip when one is given.
 */
private fun DrawScope.drawLayered(
    interaction: GlassInteractionUniforms,
    brush: i?,
    clip: U?,
) {
    // A null brush draws nothing, and the clip is then never applied.
    if (brush == null) return
    val draw: DrawScope.() -> Unit = { drawFill(brush, interaction) }
    if (clip != null) {
        clipToPath(clip) { draw() }
    } else {
        draw()
    }
}

/**
 * Paints one brush per member, either straight onto each surface or through the stacked save layer
 * when the layout yields a clip rectangle for bounds.
 */
internal fun DrawScope.drawPaths(
    layout: GlassLayout,
    brushes: List<i?>,
    bounds: g?,
) {
    // When the layout's bounds and the render bounds don't meet, nothing is drawn and clipTo is
    // never called.
    if (intersectRounded(layout.bounds, bounds).isEmpty) {
        return
    }
    val clipRect = layout.clipTo(bounds)
    // Without a clip rectangle each brush draws on its own surface; brushes is indexed in step
    // with layout.surfaces, so it must not be longer.
    if (clipRect == null) {
        brushes.forEachIndexed { index, brush ->
            if (brush != null) drawPath(layout.surfaces[index], brush)
        }
        return
    }

    val sc = BlendMode.SrcOver
    // The save layer is bounded by clipRect and composited back with SrcOver, so the clearing
    // passes inside it erase only this layer, not what was drawn beneath it.
    withSaveLayer(clipRect, sc) {
        // Reversed, so index 0 is drawn last inside the layer. Each index draws its combined path
        // twice with two blend modes, and a null brush still gets the first pass.
        brushes.indices.reversed().forEach { index ->
            drawPath(layout.stackedLayers[index], Color.Black, blendMode = BlendMode.DstOut)
            // DstOut with opaque black has already cleared the layer under the path; Plus then
            // adds the brush there. Where members 0 and 1 overlap, 1 is drawn first and 0 then
            // clears and repaints the overlap, so the lower index shows.
            brushes[index]?.let {
                drawPath(layout.stackedLayers[index], it, blendMode = BlendMode.Plus)
            }
        }
    }
}

/**
 * With a clip, strokes the clip path while clipped to it, so only the inner half of the stroke
 * shows (a width of 8 leaves 4 px). Without one, strokes the scope's whole rectangle.
 */
private fun DrawScope.drawStrokedEdge(
    brush: i,
    stroke: Stroke,
    clip: U?,
) {
    if (clip != null) clipToPath(clip) {
        drawPath(clip, brush, style = stroke)
    } else {
        drawRect(brush, style = stroke)
    }
}

/**
 * Stacks the layers of one glass surface. Each color layer runs only when at least one member
 * needs it, so a field with no visible tint skips the tint pass.
 */
private fun DrawScope.drawGlassLayers(
    effects: OffsetDrawable,
    layout: GlassLayout,
    alpha: Float,
    useUnclipped: Boolean,
    bounds: g?,
) {
    val members = layout.source.members

    // Fallback base colors, drawn before the glass
    val hasFallback = members.any { it.fallbackBaseColor != null }
    // The call order is the stacking order: fallback and direct-edge layers go beneath the glass,
    // tint above it.
    if (hasFallback) drawHighlightLayer(layout, alpha, bounds, InteractionSelector)

    // Direct-edge colors, drawn before the glass
    if (layout.source.hasDirectEdge) drawHighlightLayer(layout, alpha, bounds, DirectEdgeSelector)

    // Glass, clipped to the chosen path
    val clip = if (useUnclipped) layout.unclipped else layout.positiveArea
    val visibleBounds = intersectRounded(layout.bounds, bounds)
    // The glass is skipped entirely when the chosen clip path is null.
    if (!visibleBounds.isEmpty && clip != null) {
        clipToPath(clip) {
            // alpha reaches the backdrop draw too, so the glass fades together with the color
            // layers.
            drawWithOffset(effects, alpha, visibleBounds)
        }
    }

    // Tint colors, drawn after the glass
    val hasTint = members.any {
        // Only tint alpha above zero counts, so fully transparent tints on every member skip the
        // layer.
        it.tint.alpha > 0f
    }
    if (hasTint) drawHighlightLayer(layout, alpha, bounds, EdgeShadowSelector)
}

/**
 * Fills every member with the color that colorSelector picks, by the same two routes as drawPaths.
 * There are no null entries here, so every member draws.
 */
internal fun DrawScope.drawHighlightLayer(
    layout: GlassLayout,
    alpha: Float,
    bounds: g?,
    colorSelector: (GlassMergedMember) -> o,
) {
    val members = layout.source.members
    if (intersectRounded(layout.bounds, bounds).isEmpty) return
    val clipRect = layout.clipTo(bounds)
    if (clipRect == null) {
        // Member index doubles as the index into layout.surfaces.
        members.forEachIndexed { index, member ->
            val color = colorSelector.invoke(member)
            // The color's alpha is scaled by alpha and passed as its alpha, so 0.5 with an
            // alpha of 0.4 gives 0.2.
            drawPath(layout.surfaces[index], color.copy(alpha = color.alpha * alpha))
        }
        return
    }

    val sc = BlendMode.SrcOver
    withSaveLayer(clipRect, sc) {
        // Same reversed order and two-pass drawing as drawPaths, so index 0 ends up drawn last.
        members.indices.reversed().forEach { index ->
            val color = colorSelector.invoke(members[index])
            // Clears under the member's stacked path even when its color is transparent, so a
            // member without a fallback base color still hides deeper members' color there.
            drawPath(layout.stackedLayers[index], Color.Black, blendMode = BlendMode.DstOut)
            drawPath(layout.stackedLayers[index], color.copy(alpha = color.alpha * alpha), blendMode = BlendMode.Plus)
        }
    }
}

// Fallback base color of a member, or an unspecified color when it has none
private object InteractionSelector : (GlassMergedMember) -> o {
    /**
     * A member without a fallback base color yields Color.Transparent; drawGlassLayers skips this
     * layer only when no member has one.
     */
    override fun invoke(member: GlassMergedMember): o = member.fallbackBaseColor ?: Color.Transparent
}

private object DirectEdgeSelector : (GlassMergedMember) -> o {
    override fun invoke(member: GlassMergedMember): o = member.backgroundColor
}

private object EdgeShadowSelector : (GlassMergedMember) -> o {
    override fun invoke(member: GlassMergedMember): o = member.tint
}

private fun createShape(member: GlassMergedMember): U =
    Path().apply {
        // CornerRadius with one value makes each corner circular; the radii follow RoundRect's
        // order: top-left, top-right, bottom-right, bottom-left.
        addRoundRect(
            RoundRect(
                member.rect,
                CornerRadius(member.cornerRadii.topLeft), CornerRadius(member.cornerRadii.topRight),
                CornerRadius(member.cornerRadii.bottomRight), CornerRadius(member.cornerRadii.bottomLeft),
            ),
        )
    }

// Unites all shapes into one path; an empty list gives an empty path
private fun groupShapes(shapes: List<U>): U =
    shapes.reduceOrNull { merged, shape ->
        Path().apply {
            // Each step unions into a fresh path, so n shapes take n-1 union operations; a single
            // shape comes back as the same object, not a copy.
            op(merged, shape, PathOperation.Union)
        }
    } ?: Path()

/**
 * Fills the square around the interaction position: radius 10 at (50, 50) fills from (40, 40) to
 * (60, 60).
 */
private fun DrawScope.drawFill(
    brush: i,
    interaction: GlassInteractionUniforms,
) {
    drawRect(
        brush,
        interaction.topLeft,
        interaction.size,
    )
}

internal fun DrawScope.drawClippedFill(
    interaction: GlassInteractionUniforms,
    brush: i?,
    clip: U?,
) {
    drawLayered(interaction, brush, clip)
}

internal fun DrawScope.drawStrokedPath(
    brush: i,
    stroke: Stroke,
    clip: U?,
) {
    drawStrokedEdge(brush, stroke, clip)
}

internal fun DrawScope.drawGlass(
    effects: OffsetDrawable,
    layout: GlassLayout,
    alpha: Float,
    useUnclipped: Boolean,
    bounds: g?,
) {
    drawGlassLayers(effects, layout, alpha, useUnclipped, bounds)
}

internal fun createShapePath(member: GlassMergedMember): U = createShape(member)

internal fun mergePaths(shapes: List<U>): U = groupShapes(shapes)

/**
 * Linear in brightness, so 1.0 gives 0.18 and 0.5 gives 0.09.
 */
internal fun computeEdgeAlpha(brightness: Float): Float = 0.18f * brightness


/** The interaction stroke of [state] at [strokeWidth], called with the state first. */
internal fun createStroke(state: GlassInteractionRenderState, strokeWidth: Float): ResolvedGlassInteraction =
    state.createStroke(strokeWidth)

// A merged field with a direct edge has a member whose background color shows.
private val GlassMergedField.hasDirectEdge: Boolean get() = anyActive

// Draws the backdrop at its own offset (drawOffset, GlassLayerDrawing.kt).
private fun DrawScope.drawWithOffset(drawable: OffsetDrawable, alpha: Float, bounds: g) = drawOffset(drawable, alpha, bounds)

// The square the interaction glow fills: centred on its position, its radius to each side.
private val GlassInteractionUniforms.topLeft: Offset get() = position - Offset(radiusPx, radiusPx)
/**
 * The side is twice radiusPx, matching topLeft's shift by radiusPx on each axis, so the square
 * stays centred on position.
 */
private val GlassInteractionUniforms.size: Size get() = Size(2f * radiusPx, 2f * radiusPx)

// The layout's clip for optional render bounds: with none, the layout's own bounds (which
// intersectRounded leaves as they are).
private fun GlassLayout.clipTo(renderBounds: g?): g? = clipTo(renderBounds ?: bounds)
