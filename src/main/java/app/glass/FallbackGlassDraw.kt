package app.glass

import androidx.compose.ui.geometry.Size as k
import androidx.compose.ui.graphics.Path as U
import androidx.compose.ui.graphics.Brush as i
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * As a data class, two instances are equal only when every field is equal, including the brushes,
 * paths and member brush list.
 */
internal data class FallbackGlassDraw(
    val size: k,
    val style: ResolvedGlassStyle,
    val shapePath: U?,
    val mergedPaths: GlassLayout?,
    val highlightAlpha: Float,
    val highlightRadius: Float,
    val highlightBrush: i?,
    val edgeAlpha: Float,
    val edgeBrush: i?,
    val edgeDirectAlpha: Float,
    val edgeDirectBrush: i?,
    val stroke: Stroke?,
    val edgeShadowAlpha: Float,
    val edgeShadowBrush: i?,
    val interaction: GlassInteractionUniforms,
    val interactionAlpha: Float,
    val interactionBrush: i?,
    val memberLightBrushes: List<i?>?,
) {
    // The names GlassDrawer reads these fields by.
    val clipPath: U? get() = shapePath
    val layout: GlassLayout? get() = mergedPaths
    val fadedEdgeAlpha: Float get() = edgeDirectAlpha
    val fadedEdgeBrush: i? get() = edgeDirectBrush
    val tintAlpha: Float get() = edgeShadowAlpha
    val tintBrush: i? get() = edgeShadowBrush
    val glow: GlassInteractionUniforms get() = interaction
    val glowAlpha: Float get() = interactionAlpha
    val glowBrush: i? get() = interactionBrush
    val lineBrushes: List<i?>? get() = memberLightBrushes
}
