package app.glass

import androidx.compose.ui.unit.Dp

/**
 * ## OutlineStyle
 *
 * Glass outline style: an edge of a given width, or no edge.
 */
sealed interface OutlineStyle {
    data class Edge(
        val width: Dp,
    ) : OutlineStyle {
        init {
            // A zero width is accepted; only unspecified, non-finite or negative widths throw.
            requireSpecifiedNonNegative(name = "width", value = width)
        }
    }

    /**
     * No edge treatment.
     */
    object NoEdge : OutlineStyle
}
