package app.glass

import androidx.compose.e.h.e
import androidx.compose.e.i.o

/**
 * Metadata for one member of a merged glass body.
 *
 * `tint` and `backgroundColor` are packed 64-bit colors, `lightPosition` and
 * `opticalPosition` packed offsets. All values are validated on construction.
 */
data class GlassMergedMember(
    val rect: androidx.compose.e.h.g,
    val cornerRadii: CornerRadii,
    val tint: Long,
    val backgroundColor: Long,
    val lightPosition: Long = e.a.a(),
    val lightRadius: Float = 0f,
    val lightIntensity: Float = 0f,
    val opticalPosition: Long = e.a.a(),
    val opticalRadius: Float = 0f,
    val refractionMultiplier: Float = 1f,
    val whitePointDelta: Float = 0f,
    val fallbackBaseColor: o? = null,
    val layoutRect: androidx.compose.e.h.g = rect,
) {
    /**
     * Runs for copy() too, so copying with an out-of-range value throws IllegalArgumentException.
     */
    init {
        // A finite first corner plus finite, positive differences also forces the opposite corner
        // finite, so zero-size, inverted or NaN rects throw.
        require(rect.a().isFinite() && rect.b().isFinite() && (rect.c() - rect.a()).isFinite() && (rect.d() - rect.b()).isFinite() && rect.c() - rect.a() > 0f && rect.d() - rect.b() > 0f) { "rect must be finite with a positive size: $rect" }
        // layoutRect defaults to rect, so this differs from the check above only when passed
        // explicitly.
        require(layoutRect.a().isFinite() && layoutRect.b().isFinite() && (layoutRect.c() - layoutRect.a()).isFinite() && (layoutRect.d() - layoutRect.b()).isFinite() && layoutRect.c() - layoutRect.a() > 0f && layoutRect.d() - layoutRect.b() > 0f) { "layoutRect must be finite with a positive size: $layoutRect" }
        require(cornerRadii.isValid()) { "cornerRadii must be finite and non-negative" }
        // Packed offsets hold x in the high 32 bits and y in the low 32 bits.
        require(Float.fromBits((lightPosition shr 32).toInt()).isFinite() && Float.fromBits((lightPosition and 0xffffffffL).toInt()).isFinite()) { "lightPosition must be finite" }
        require(lightRadius.isFinite() && lightRadius >= 0f) { "lightRadius must be finite and non-negative" }
        require(lightIntensity.isFinite() && lightIntensity >= 0f) { "lightIntensity must be finite and non-negative" }
        // Same high/low packing as lightPosition.
        require(Float.fromBits((opticalPosition shr 32).toInt()).isFinite() && Float.fromBits((opticalPosition and 0xffffffffL).toInt()).isFinite()) { "opticalPosition must be finite" }
        require(opticalRadius.isFinite() && opticalRadius >= 0f) { "opticalRadius must be finite and non-negative" }
        require(refractionMultiplier.isFinite() && refractionMultiplier in 0f..2f) { "refractionMultiplier must be finite and in [0, 2]" }
        require(whitePointDelta.isFinite() && whitePointDelta in -1f..1f) { "whitePointDelta must be finite and in [-1, 1]" }
    }

    /**
     * The defaults of 0 leave a member unlit, and a light needs both a radius and an intensity.
     */
    val isLit: Boolean
        get() = lightIntensity > 0f && lightRadius > 0f

    /**
     * The generated data-class toString would print the packed Long fields as raw numbers.
     */
    override fun toString(): String =
        "GlassMergedMember(rect=$rect, cornerRadii=$cornerRadii, tint=${o.f(tint)}, backgroundColor=${o.f(backgroundColor)}, lightPosition=${e.c(lightPosition)}, lightRadius=$lightRadius, lightIntensity=$lightIntensity, opticalPosition=${e.c(opticalPosition)}, opticalRadius=$opticalRadius, refractionMultiplier=$refractionMultiplier, whitePointDelta=$whitePointDelta, fallbackBaseColor=$fallbackBaseColor, layoutRect=$layoutRect)"
}
