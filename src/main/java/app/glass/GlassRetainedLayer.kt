package app.glass

internal class GlassRetainedLayer(
    val kind: GlassLayerKind,
    val size: Long,
) {
    override fun toString(): String = "GlassRetainedLayer(kind=$kind, size=${androidx.compose.e.z.q.a(size)})"

    /**
     * Equality uses kind and the packed size, and the size goes through matching helpers for
     * hashing and comparison.
     */
    override fun hashCode(): Int = 31 * kind.hashCode() + androidx.compose.e.z.q.b(size)

    override fun `equals`(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassRetainedLayer) return false
        if (kind != other.kind) return false
        if (!androidx.compose.e.z.q.a(size, other.size)) return false
        return true
    }
}
