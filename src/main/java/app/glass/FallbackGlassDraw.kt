package app.glass

import androidx.compose.e.h.k
import androidx.compose.e.i.U
import androidx.compose.e.i.i

/**
 * As a data class, two instances are equal only when every field is equal, including the brushes,
 * paths and member brush list.
 */
private data class FallbackGlassDraw(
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
    val edgeStroke: androidx.compose.e.i.c.k?,
    val edgeShadowAlpha: Float,
    val edgeShadowBrush: i?,
    val interaction: GlassInteractionUniforms,
    val interactionAlpha: Float,
    val interactionBrush: i?,
    val memberLightBrushes: List<i?>?,
)
