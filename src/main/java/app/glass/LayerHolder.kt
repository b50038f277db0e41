package app.glass

import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.GraphicsContext

class LayerHolder {
    var layer: GraphicsLayer? = null
        private set
    private var owner: GraphicsContext? = null
    val isLayerActive: Boolean get() = layer?.let { !it.isReleased } ?: false

    fun attach(visible: Boolean, newOwner: GraphicsContext) {
        // Hidden releases any held layer; visible makes a new one only when none is held or the held
        // one is released.
        if (!visible) detach(newOwner)
        else if (layer == null || layer!!.isReleased) {
            layer = newOwner.createGraphicsLayer()
            owner = newOwner
        }
    }

    fun detach(fallbackOwner: GraphicsContext?) {
        // Release goes through the creating owner; fallbackOwner is used only when none was
        // recorded.
        releaseLayer(layer, owner ?: fallbackOwner)
        layer = null
        owner = null
    }

    /** [attach] under the name the renderers call it by. */
    fun ensure(visible: Boolean, owner: GraphicsContext) = attach(visible, owner)

    /** [detach] under the name the renderers call it by. */
    fun release(owner: GraphicsContext?) = detach(owner)

    /** [isLayerActive] under the name the renderers read it by. */
    val isValid: Boolean get() = isLayerActive
}

/** Releases [layer] through [owner] ([applyInput]). */
private fun releaseLayer(layer: GraphicsLayer?, owner: GraphicsContext?) = applyInput(layer, owner)
