/*
 * Identifies a retained layer by kind and a packed size, width in the high 32 bits and height in
 * the low. toString unpacks the size into an IntSize.
 */
package app.glass

import androidx.compose.ui.unit.IntSize

internal class GlassRetainedLayer(
    val kind: GlassLayerKind,
    val size: Long,
) {
    override fun toString(): String = "GlassRetainedLayer(kind=$kind, size=${IntSize((size shr 32).toInt(), size.toInt())})"

    override fun hashCode(): Int = 31 * kind.hashCode() + size.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassRetainedLayer) return false
        if (kind != other.kind) return false
        if (size != other.size) return false
        return true
    }
}
