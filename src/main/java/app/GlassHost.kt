/*
 * Declares what a glass layer needs from its drawing node: a graphics context and a redraw.
 */
package app

import androidx.compose.ui.graphics.GraphicsContext

/**
 * The node a glass layer is drawn by: it owns the graphics context the layer's retained layers
 * come from, and redraws when asked.
 */
internal interface GlassHost {
    val graphicsContext: GraphicsContext

    fun invalidateDraw()
}
