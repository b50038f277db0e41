package app.glass

import androidx.compose.e.h.g
import androidx.compose.e.i.U
import androidx.compose.e.i.c
import androidx.compose.e.i.c.k
import androidx.compose.e.i.i
import androidx.compose.e.i.o

internal fun createDraw(
    state: GlassInteractionRenderState,
    strokeWidth: Float,
    size: Long,
): GlassInteractionUniforms {
    val stroke = createStroke(state, strokeWidth)
    return stroke.withRoundedSize(
        GlassCoordinates(size, androidx.compose.e.h.e.a.a(), size, 1.0f),
    )
}

// Runs the block with drawing clipped to the path (intersect), then restores the canvas and size
private inline fun androidx.compose.e.i.c.f.clipToPath(
    path: U,
    block: androidx.compose.e.i.c.f.() -> Unit,
) {
    val drawContext = e()
    // Captured before the block runs so the finally step can put the size back even if the block
    // changes it.
    val previousSize = drawContext.b()
    drawContext.a().a()
    // The finally branch undoes the canvas change from the line above even when the block throws,
    // so later drawing is not left clipped.
    try {
        drawContext.c().a(path, androidx.compose.e.i.n.a.b())
        block()
    } finally {
        drawContext.a().b()
        drawContext.a(previousSize)
    }
}

private fun androidx.compose.e.i.c.f.drawLayered(
    interaction: GlassInteractionUniforms,
    brush: i?,
    clip: U?,
) {
    // A null brush draws nothing, and the clip is then never applied.
    if (brush == null) return
    val draw: androidx.compose.e.i.c.f.() -> Unit = { drawFill(brush, interaction) }
    if (clip != null) {
        clipToPath(clip) { draw() }
    } else {
        draw()
    }
}

internal fun androidx.compose.e.i.c.f.drawPaths(
    layout: GlassLayout,
    brushes: List<i?>,
    bounds: g?,
) {
    if (intersectRounded(layout.bounds, bounds).f()) {
        return
    }
    val clipRect = layout.clipTo(bounds)
    // Without a clip rectangle each brush draws on its own surface; brushes is indexed in step
    // with layout.surfaces, so it must not be longer.
    if (clipRect == null) {
        brushes.forEachIndexed { index, brush ->
            if (brush != null) a(layout.surfaces[index], brush)
        }
        return
    }

    val sc = c.a.d()
    withSaveLayer(clipRect, sc) {
        // Reversed, so index 0 is drawn last inside the layer. Each index draws its combined path
        // twice with two blend modes, and a null brush still gets the first pass.
        brushes.indices.reversed().forEach { index ->
            a(layout.combined[index], o.a.a(), blendMode = c.a.i())
            brushes[index]?.let {
                a(layout.combined[index], it, blendMode = c.a.m())
            }
        }
    }
}

private fun androidx.compose.e.i.c.f.drawStrokedEdge(
    brush: i,
    stroke: k,
    clip: U?,
) {
    if (clip != null) clipToPath(clip) {
        a(clip, brush, style = stroke)
    } else {
        a(brush, style = stroke)
    }
}

private fun androidx.compose.e.i.c.f.drawGlassLayers(
    effects: GlassBlurRenderEffects,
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
    if (!visibleBounds.f() && clip != null) {
        clipToPath(clip) {
            drawWithOffset(effects, alpha, visibleBounds)
        }
    }

    // Tint colors, drawn after the glass
    val hasTint = members.any {
        it.tint.e() > 0f
    }
    if (hasTint) drawHighlightLayer(layout, alpha, bounds, EdgeShadowSelector)
}

internal fun androidx.compose.e.i.c.f.drawHighlightLayer(
    layout: GlassLayout,
    alpha: Float,
    bounds: g?,
    colorSelector: (GlassMergedMember) -> o,
) {
    val members = layout.source.members
    if (intersectRounded(layout.bounds, bounds).f()) return
    val clipRect = layout.clipTo(bounds)
    if (clipRect == null) {
        members.forEachIndexed { index, member ->
            val color = colorSelector.invoke(member)
            // The color's e() value is scaled by alpha and passed as its alpha, so 0.5 with an
            // alpha of 0.4 gives 0.2.
            a(layout.surfaces[index], color.a(alpha = color.e() * alpha))
        }
        return
    }

    val sc = c.a.d()
    withSaveLayer(clipRect, sc) {
        // Same reversed order and two-pass drawing as drawPaths, so index 0 ends up drawn last.
        members.indices.reversed().forEach { index ->
            val color = colorSelector.invoke(members[index])
            a(layout.combined[index], o.a.a(), blendMode = c.a.i())
            a(layout.combined[index], color.a(alpha = color.e() * alpha), blendMode = c.a.m())
        }
    }
}

// Fallback base color of a member, or an unspecified color when it has none
private object InteractionSelector : (GlassMergedMember) -> o {
    override fun invoke(member: GlassMergedMember): o = member.fallbackBaseColor ?: o.a.f()
}

private object DirectEdgeSelector : (GlassMergedMember) -> o {
    override fun invoke(member: GlassMergedMember): o = member.backgroundColor
}

private object EdgeShadowSelector : (GlassMergedMember) -> o {
    override fun invoke(member: GlassMergedMember): o = member.tint
}

private fun createShape(member: GlassMergedMember): U =
    androidx.compose.e.i.a().apply {
        a(
            androidx.compose.e.h.a(
                rectOf(member.position, member.shape.size),
                member.shape.cornerRadius,
            ),
        )
    }

// Unites all shapes into one path; an empty list gives an empty path
private fun groupShapes(shapes: List<U>): U =
    shapes.reduceOrNull { merged, shape ->
        androidx.compose.e.i.a().apply {
            a(merged, shape, androidx.compose.e.i.Y.a.c())
        }
    } ?: androidx.compose.e.i.a()

private fun androidx.compose.e.i.c.f.drawFill(
    brush: i,
    interaction: GlassInteractionUniforms,
) {
    a(
        brush,
        interaction.topLeft,
        interaction.size,
    )
}

internal fun androidx.compose.e.i.c.f.drawFill2(
    interaction: GlassInteractionUniforms,
    brush: i?,
    clip: U?,
) {
    drawLayered(interaction, brush, clip)
}

internal fun androidx.compose.e.i.c.f.drawStrokedPath(
    brush: i,
    stroke: k,
    clip: U?,
) {
    drawStrokedEdge(brush, stroke, clip)
}

internal fun androidx.compose.e.i.c.f.drawGlass(
    effects: GlassBlurRenderEffects,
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
