/*
 * Describes a backdrop from the sampling element's side: how to draw it, where the element sits in
 * it, how large the element is, and whether it changed since the last capture.
 */
package app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * A backdrop that a glass layer samples: [draw] paints the content behind the element in the
 * backdrop's own coordinates, and [offset] is where the element sits in them.
 */
internal interface OffsetDrawable {
    val offset: Offset

    /** Size of the element the backdrop is sampled for, in pixels. */
    val layerSize: Size

    fun draw(scope: DrawScope)

    /** True when the backdrop changed since it was last captured for this element. */
    fun historyChanged(): Boolean

    /** Identifies the backdrop content now, or null when there is nothing to compare. */
    fun input(): InputSnapshot?
}
