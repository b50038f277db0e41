/*
 * Result of clustering: the clusters, an optional optical size and the overflow records, compared
 * and hashed by all three fields. The extension properties below expose the same values under
 * other names, with clusters and groups both returning surfaces.
 */
package app.glass

import androidx.compose.ui.geometry.Size

internal class GlassClusterModel(
    val surfaces: List<GlassCluster>,
    val opticalSize: Size?,
    val overflow: List<GlassClusterOverflow>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassClusterModel) return false
        if (surfaces != other.surfaces) return false
        if (opticalSize != other.opticalSize) return false
        if (overflow != other.overflow) return false
        return true
    }

    override fun hashCode(): Int {
        var result = surfaces.hashCode()
        // A null opticalSize hashes as 0, so equals and hashCode agree when both sizes are null.
        result = 31 * result + (opticalSize?.hashCode() ?: 0)
        result = 31 * result + overflow.hashCode()
        return result
    }

    override fun toString(): String =
        "GlassClusterModel(surfaces=$surfaces, opticalSize=$opticalSize, overflow=$overflow)"
}

// The names GlassContainer and GlassTransitions use for the fields above.
internal val GlassClusterModel.clusters: List<GlassCluster> get() = surfaces
internal val GlassClusterModel.groups: List<GlassCluster> get() = surfaces
internal val GlassClusterModel.overflows: List<GlassClusterOverflow> get() = overflow
internal val GlassClusterModel.bounds: Size? get() = opticalSize
