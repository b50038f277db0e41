/*
 * Holds one glass member's link to its rendered layer: the modifier node, the layer and its
 * handle, the resolved style, merge key and alpha. update stores new values and invalidates the
 * node only when something drawn changed. takeFrom moves this state from another binding and
 * resets that one. releaseLayer clears it only for the layer being retired.
 */
package app.glass

import androidx.compose.foundation.shape.CornerBasedShape
import app.GlassInputHost

/**
 * As a data class, equals and hashCode use only input and expandLayerBounds. The mutable state
 * below is ignored, so two bindings with the same input and flag compare equal.
 */
internal data class GlassMemberBinding(
    val input: GlassInputHost,
    val expandLayerBounds: Boolean,
) {
    var node: GlassMemberNode? = null

    var layer: GlassLayer? = null
        private set
    var layerHandle: GlassLayerHandle? = null
        private set
    var layerParams: ResolvedGlassStyle? = null
        private set
    var shape: GlassMergeKey? = null
        private set
    var alpha: Float = 1f
        private set
    private var lastSize: CornerBasedShape? = null
    /**
     * Starts as NaN, which is unequal to every float. The first update after construction, after
     * releaseLayer, or after takeFrom from a fresh binding therefore always takes the changed
     * branch.
     */
    private var lastScale: Float = Float.NaN

    fun update(
        layer: GlassLayer,
        layerHandle: GlassLayerHandle,
        params: ResolvedGlassStyle,
        shape: GlassMergeKey,
        alpha: Float,
    ) {
        // Layer and handle are stored on every call, even when nothing drawn changed.
        this.layer = layer
        this.layerHandle = layerHandle
        // Size and scale are read from the incoming layer, so a resized layer invalidates even
        // with identical params, shape and alpha.
        if (layerParams != params || this.shape != shape || this.alpha != alpha ||
            lastSize != layer.size ||
            lastScale != layer.scale
        ) {
            layerParams = params
            this.shape = shape
            this.alpha = alpha
            lastSize = layer.size
            lastScale = layer.scale
            node?.invalidate()
        }
        // Runs on every call, whether or not the node was invalidated.
        node?.updateLayer()
    }

    fun takeFrom(other: GlassMemberBinding) {
        node = other.node
        // Values this binding already holds win. Node, alpha and the last size and scale always
        // come from other.
        layer = layer ?: other.layer
        layerHandle = layerHandle ?: other.layerHandle
        layerParams = layerParams ?: other.layerParams
        shape = shape ?: other.shape
        alpha = other.alpha
        lastSize = other.lastSize
        lastScale = other.lastScale
        // other ends in the same empty state releaseLayer leaves, except that it also loses its
        // node and its handle is not unbound.
        other.node = null
        other.layer = null
        other.layerHandle = null
        other.layerParams = null
        other.shape = null
        other.alpha = 1f
        other.lastSize = null
        other.lastScale = Float.NaN
    }

    fun releaseLayer(retiredLayer: GlassLayer) {
        // The identity check makes a release for a layer that was already replaced a no-op.
        if (layer !== retiredLayer) return
        layerHandle?.bind(null)
        layer = null
        layerHandle = null
        layerParams = null
        shape = null
        alpha = 1f
        lastSize = null
        lastScale = Float.NaN
        node?.invalidate()
    }

    fun setMemberNode(memberNode: GlassMemberNode?) {
        node = memberNode
    }

    // The names GlassContainer and the reconciler use for the members above. `material` is the
    // merge key (held in `shape`), `mergeGroup` and `mergeLevel` its input and enabled flag.
    internal val renderer: GlassLayer? get() = layer
    internal val source: GlassLayerHandle? get() = layerHandle
    internal val material: GlassMergeKey? get() = shape
    internal val mergeGroup: GlassInputHost get() = input
    internal val mergeLevel: Boolean get() = expandLayerBounds

    /** The layer's largest interaction refraction multiplier; null without a layer. */
    internal val blurPx: Float? get() = layer?.run { dynamics.maxRefractionMultiplier }
}
