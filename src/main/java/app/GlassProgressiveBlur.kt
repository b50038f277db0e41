package app

import androidx.compose.ui.graphics.Brush

/**
 * A progressive blur for [app.glass.GlassOptics.progressive]: [brush] paints the mask over the
 * element whose alpha sets how much of the blur radius applies at each point (alpha 1 gives the
 * full radius, alpha 0 no blur). A gradient brush (a ShaderBrush) varies the blur across the
 * element.
 */
data class GlassProgressiveBlur(val brush: Brush)

/** The same type under the name the resolved optics, render params and blur keys use. */
typealias GlassBlurProgress = GlassProgressiveBlur

/** The brush that places the blur mask over the element. */
internal fun GlassProgressiveBlur.placementFor(): Brush? = brush
