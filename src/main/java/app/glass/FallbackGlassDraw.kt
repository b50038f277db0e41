/*
 * Bundles what one glass draw needs: canvas size, resolved style, clip and merged-layout paths, a
 * stroke, and an alpha and brush pair for each layer. The extension getters below expose several
 * fields under a second name, and each getter returns the stored value unchanged.
 */
package app.glass

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Brush as i
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * As a data class, equality and hashCode cover every field, so two draws built from the same
 * inputs compare equal.
 */
internal data class FallbackGlassDraw(
    val size: Size,
    val style: ResolvedGlassStyle,
    val shapePath: Path?,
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
)

// The names GlassDrawer reads these fields by.
internal val FallbackGlassDraw.clipPath: Path? get() = shapePath
internal val FallbackGlassDraw.layout: GlassLayout? get() = mergedPaths
/**
 * The faded-edge names read the edgeDirect pair, not edgeAlpha and edgeBrush.
 */
internal val FallbackGlassDraw.fadedEdgeAlpha: Float get() = edgeDirectAlpha
internal val FallbackGlassDraw.fadedEdgeBrush: i? get() = edgeDirectBrush
/**
 * The tint names read the edgeShadow pair.
 */
internal val FallbackGlassDraw.tintAlpha: Float get() = edgeShadowAlpha
internal val FallbackGlassDraw.tintBrush: i? get() = edgeShadowBrush
/**
 * The glow names read the interaction values.
 */
internal val FallbackGlassDraw.glow: GlassInteractionUniforms get() = interaction
internal val FallbackGlassDraw.glowAlpha: Float get() = interactionAlpha
internal val FallbackGlassDraw.glowBrush: i? get() = interactionBrush
internal val FallbackGlassDraw.lineBrushes: List<i?>? get() = memberLightBrushes
