package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color

/**
 * Metadata for one member of a merged glass body.
 *
 * `tint` and `backgroundColor` are packed 64-bit colors, `lightPosition` and
 * `opticalPosition` packed offsets. All values are validated on construction.
 */
data class GlassMergedMember(
    val rect: Rect,
    val cornerRadii: CornerRadii,
    val tint: Color,
    val backgroundColor: Color,
    val lightPosition: Offset = Offset.Zero,
    val lightRadius: Float = 0f,
    val lightIntensity: Float = 0f,
    val opticalPosition: Offset = Offset.Zero,
    val opticalRadius: Float = 0f,
    val refractionMultiplier: Float = 1f,
    val whitePointDelta: Float = 0f,
    val fallbackBaseColor: Color? = null,
    val layoutRect: Rect = rect,
) {
    /**
     * Runs for copy() too, so copying with an out-of-range value throws IllegalArgumentException.
     */
    init {
        // A finite first corner plus finite, positive differences also forces the opposite corner
        // finite, so zero-size, inverted or NaN rects throw.
        require(rect.left.isFinite() && rect.top.isFinite() && (rect.right - rect.left).isFinite() && (rect.bottom - rect.top).isFinite() && rect.right - rect.left > 0f && rect.bottom - rect.top > 0f) { "rect must be finite with a positive size: $rect" }
        // layoutRect defaults to rect, so this differs from the check above only when passed
        // explicitly.
        require(layoutRect.left.isFinite() && layoutRect.top.isFinite() && (layoutRect.right - layoutRect.left).isFinite() && (layoutRect.bottom - layoutRect.top).isFinite() && layoutRect.right - layoutRect.left > 0f && layoutRect.bottom - layoutRect.top > 0f) { "layoutRect must be finite with a positive size: $layoutRect" }
        require(cornerRadii.isValid()) { "cornerRadii must be finite and non-negative" }
        // Packed offsets hold x in the high 32 bits and y in the low 32 bits.
        require(Float.fromBits((lightPosition.packedValue shr 32).toInt()).isFinite() && Float.fromBits((lightPosition.packedValue and 0xffffffffL).toInt()).isFinite()) { "lightPosition must be finite" }
        require(lightRadius.isFinite() && lightRadius >= 0f) { "lightRadius must be finite and non-negative" }
        require(lightIntensity.isFinite() && lightIntensity >= 0f) { "lightIntensity must be finite and non-negative" }
        // Same high/low packing as lightPosition.
        require(Float.fromBits((opticalPosition.packedValue shr 32).toInt()).isFinite() && Float.fromBits((opticalPosition.packedValue and 0xffffffffL).toInt()).isFinite()) { "opticalPosition must be finite" }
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
     * True when any light value (position, radius, intensity) is off its default, the same test
     * [GlassMergedField.withoutLight] uses to find members to strip.
     */
    val hasNonDefaultParams: Boolean
        get() = lightPosition != Offset.Zero || lightRadius != 0f || lightIntensity != 0f

    /**
     * Spelled out in the order and form of the generated data-class toString.
     */
    override fun toString(): String =
        "GlassMergedMember(rect=$rect, cornerRadii=$cornerRadii, tint=$tint, backgroundColor=$backgroundColor, lightPosition=$lightPosition, lightRadius=$lightRadius, lightIntensity=$lightIntensity, opticalPosition=$opticalPosition, opticalRadius=$opticalRadius, refractionMultiplier=$refractionMultiplier, whitePointDelta=$whitePointDelta, fallbackBaseColor=$fallbackBaseColor, layoutRect=$layoutRect)"
}
