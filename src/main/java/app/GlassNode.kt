/*
 * Extends the sampled backdrop with what a renderer also needs from its node: a graphics context,
 * whether capture is possible now, and an underlying colour.
 */
package app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsContext

/**
 * The node a renderer draws one glass surface for: it samples the surface's backdrop and owns
 * the graphics context of its layers.
 */
internal interface GlassNode : OffsetDrawable {
    val graphicsContext: GraphicsContext

    /** False while the backdrop has nothing recorded, so the previous capture must serve. */
    val canCapture: Boolean

    /** Drawn under the backdrop when it is captured. */
    val backgroundColor: Color
}
