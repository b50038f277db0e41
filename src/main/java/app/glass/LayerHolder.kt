package app.glass

import androidx.compose.e.i.d.c
import androidx.compose.e.i.y

class LayerHolder {
    var layer: c? = null
        private set
    private var owner: y? = null
    val isLayerActive: Boolean get() = layer?.let { !it.n() } ?: false

    fun attach(visible: Boolean, newOwner: y) {
        // Hidden releases any held layer; visible makes a new one only when none is held or n() is
        // true.
        if (!visible) detach(newOwner)
        else if (layer == null || layer!!.n()) {
            layer = newOwner.b()
            owner = newOwner
        }
    }

    fun detach(fallbackOwner: y) {
        // Release goes through the creating owner; fallbackOwner is used only when none was
        // recorded.
        releaseLayer(layer, owner ?: fallbackOwner)
        layer = null
        owner = null
    }
}
