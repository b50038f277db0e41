/*
 * Holds a press-reaction scale and its origin; Identity, a scale of one about zero, leaves the
 * material as it is.
 */
package app

import androidx.compose.ui.geometry.Offset

/**
 * A scale about [origin], applied to a glass element's material when it reacts to a press.
 */
internal data class GlassBounds(
    val scaleX: Float,
    val scaleY: Float,
    val origin: Offset,
) {
    val center: Offset
        get() = origin

    companion object {
        val Identity = GlassBounds(1f, 1f, Offset.Zero)
    }
}
