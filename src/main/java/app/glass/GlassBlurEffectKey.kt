/*
 * Value key for one blur configuration: the semantic plan, an optional progressive blur, the
 * mask's origin, size and coordinate scale, and whether the source is opaque. Two keys are equal
 * only when all six fields match, and GlassBlurRenderEffects stores one alongside the filters
 * built for it.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import app.GlassBlurProgress

internal class GlassBlurEffectKey(
    val plan: SemanticBlurPlan,
    val progressive: GlassBlurProgress?,
    val maskOrigin: Offset,
    val maskSize: Size,
    val maskCoordinateScale: Float,
    val sourceIsOpaque: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassBlurEffectKey) return false
        if (plan != other.plan) return false
        if (progressive != other.progressive) return false
        if (maskOrigin != other.maskOrigin) return false
        if (maskSize != other.maskSize) return false
        // compareTo treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike !=, which
        // keeps equals consistent with Float.hashCode below.
        if (maskCoordinateScale.compareTo(other.maskCoordinateScale) != 0) return false
        if (sourceIsOpaque != other.sourceIsOpaque) return false
        return true
    }

    override fun hashCode(): Int {
        var result = plan.hashCode()
        result = 31 * result + (progressive?.hashCode() ?: 0)
        result = 31 * result + maskOrigin.hashCode()
        result = 31 * result + maskSize.hashCode()
        result = 31 * result + maskCoordinateScale.hashCode()
        result = 31 * result + sourceIsOpaque.hashCode()
        return result
    }

    override fun toString(): String {
        return "GlassBlurEffectKey(" +
            "plan=$plan, " +
            "progressive=$progressive, " +
            "maskOrigin=$maskOrigin, " +
            "maskSize=$maskSize, " +
            "maskCoordinateScale=$maskCoordinateScale, " +
            "sourceIsOpaque=$sourceIsOpaque" +
            ")"
    }
}
