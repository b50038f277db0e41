/*
 * Provides an animating controller with its coroutine scope, the element's current size and a
 * redraw trigger.
 */
package app.glass.effect

import androidx.compose.ui.geometry.Size
import kotlinx.coroutines.CoroutineScope

/** The element an interaction controller animates: its scope, its size and its redraw. */
internal interface ViewportHost {
    val coroutineScope: CoroutineScope
    val size: Size

    fun invalidateDraw()
}
