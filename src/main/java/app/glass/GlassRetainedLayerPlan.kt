/*
 * Lists retained layers and checks them against a pixel budget. isWithinBudget needs at least one
 * layer unless allowsEmpty is set. It also needs isValidPackedSize to accept every layer and
 * computeArea to return a total within the limit. A null area fails the check.
 */
package app.glass

internal class GlassRetainedLayerPlan(
    val layers: List<GlassRetainedLayer>,
    val allowsEmpty: Boolean = false,
) {
    // Total retained area must not exceed 4096 * 4096 pixels.
    val isWithinBudget: Boolean
        get() =
            (allowsEmpty || layers.isNotEmpty()) &&
                layers.all { layer -> isValidPackedSize(layer.size) } &&
                computeArea()?.let { area -> area <= 16_777_216L } == true

    /**
     * Sums width times height over all layers and returns 0 for an empty list. Example: 100x50 and
     * 20x20 give 5000 + 400 = 5400. A zero or negative dimension, or a sum that would overflow,
     * yields null.
     */
    fun computeArea(): Long? {
        var area = 0L
        for (layer in layers) {
            // The packed size holds the width in the high 32 bits and the height in the low 32 bits.
            val width = (layer.size shr 32).toInt()
            val height = (layer.size and 0xffffffffL).toInt()
            if (width <= 0 || height <= 0) return null
            val layerArea = width.toLong() * height.toLong()
            // Checked before adding so the sum never wraps past Long.MAX_VALUE.
            if (area > Long.MAX_VALUE - layerArea) return null
            area += layerArea
        }
        return area
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassRetainedLayerPlan) return false
        if (layers != other.layers) return false
        if (allowsEmpty != other.allowsEmpty) return false
        return true
    }

    override fun hashCode(): Int {
        var result = layers.hashCode()
        result = 31 * result + allowsEmpty.hashCode()
        return result
    }

    override fun toString(): String = "GlassRetainedLayerPlan(layers=$layers, allowsEmpty=$allowsEmpty)"
}
