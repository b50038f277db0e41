/*
 * Captures the inputs of one glass surface: the merge key, resolved material, merged field,
 * optical size and refraction cap. Its properties are read-only, and it is compared field by
 * field, so two captures with equal inputs are equal and hash alike.
 */
package app.glass

import androidx.compose.ui.geometry.Size

internal class GlassSurfaceSnapshot(
    val key: GlassMergeKey,
    val material: ResolvedGlassStyle,
    val field: GlassMergedField,
    val opticalSize: Size,
    val maxRefractionMultiplier: Float
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassSurfaceSnapshot) return false

        if (key != other.key) return false
        if (material != other.material) return false
        if (field != other.field) return false
        if (opticalSize != other.opticalSize) return false
        // compareTo puts floats in a total order, so NaN matches NaN and 0f differs from -0f; this
        // agrees with Float.hashCode below and keeps equal snapshots hashing alike.
        if (maxRefractionMultiplier.compareTo(other.maxRefractionMultiplier) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + material.hashCode()
        result = 31 * result + field.hashCode()
        result = 31 * result + opticalSize.hashCode()
        result = 31 * result + maxRefractionMultiplier.hashCode()
        return result
    }

    override fun toString(): String =
        "GlassSurfaceSnapshot(key=$key, material=$material, field=$field, " +
                "opticalSize=$opticalSize, maxRefractionMultiplier=$maxRefractionMultiplier)"
}
