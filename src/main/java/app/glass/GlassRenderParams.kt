/*
 * Holds the settings passed to glass rendering: coordinates, refraction, lighting, blur, color and
 * shape values, plus optional blur progress and merged field. Every property is a val, and the
 * hand-written equals, hashCode and toString each cover all thirty fields in the same order. As a
 * result, two parameter sets built from equal inputs compare and hash alike. The import alias only
 * shortens the merged field's type name.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import app.GlassBlurProgress
import app.glass.GlassMergedField as MergedField

/**
 * edgeShadow, backgroundColor and tint hold packed Compose Color values, and lightPosition holds a
 * packed Offset. Keeping them as raw Long means equality and hashing test exact bit patterns.
 */
internal class GlassRenderParams(
    val coordinates: GlassCoordinates,
    val refractionStrength: Float,
    val refractionFoldStrength: Float,
    val specularIntensity: Float,
    val edgeShadow: Long,
    val depth: Float,
    val ambientResponse: Float,
    val backgroundColor: Long,
    val tint: Long,
    val edgeSoftnessPx: Float,
    val blurRadiusPx: Float,
    val blurSigmaPx: Float,
    val progressive: GlassBlurProgress?,
    val refractionHeightPx: Float,
    val chromaticAberrationStrength: Float,
    val surfaceProfile: Float,
    val chromaticAberrationMode: Float,
    val contrast: Float,
    val whitePoint: Float,
    val chromaMultiplier: Float,
    val refractionScalePx: Float,
    val contentNormalBlend: Float,
    val specularExponent: Float,
    val fresnelExponent: Float,
    val cornerRadii: CornerRadii,
    val lightPosition: Long,
    val sampleStepPx: Float,
    val refractionDetailIntensity: Float,
    val edgeRefractionWidthPx: Float,
    val mergedField: MergedField?,
) {
    /**
     * Rebuilds the packed fields for display: Color(x.toULong()) restores each color from its
     * bits, and Offset(lightPosition) restores the two packed floats. The output therefore shows
     * readable values instead of raw longs.
     */
    override fun toString(): String =
        "GlassRenderParams(coordinates=$coordinates, refractionStrength=$refractionStrength, " +
            "refractionFoldStrength=$refractionFoldStrength, specularIntensity=$specularIntensity, " +
            "edgeShadow=${Color(edgeShadow.toULong())}, depth=$depth, ambientResponse=$ambientResponse, " +
            "backgroundColor=${Color(backgroundColor.toULong())}, tint=${Color(tint.toULong())}, " +
            "edgeSoftnessPx=$edgeSoftnessPx, blurRadiusPx=$blurRadiusPx, blurSigmaPx=$blurSigmaPx, " +
            "progressive=$progressive, refractionHeightPx=$refractionHeightPx, " +
            "chromaticAberrationStrength=$chromaticAberrationStrength, surfaceProfile=$surfaceProfile, " +
            "chromaticAberrationMode=$chromaticAberrationMode, contrast=$contrast, " +
            "whitePoint=$whitePoint, chromaMultiplier=$chromaMultiplier, " +
            "refractionScalePx=$refractionScalePx, contentNormalBlend=$contentNormalBlend, " +
            "specularExponent=$specularExponent, fresnelExponent=$fresnelExponent, " +
            "cornerRadii=$cornerRadii, lightPosition=${Offset(lightPosition)}, " +
            "sampleStepPx=$sampleStepPx, refractionDetailIntensity=$refractionDetailIntensity, " +
            "edgeRefractionWidthPx=$edgeRefractionWidthPx, mergedField=$mergedField)"

    /**
     * Folds every field into the result with the usual 31 multiplier, in declaration order. Floats
     * hash by their bit pattern, and a null progressive or mergedField adds 0. A new field must be
     * added here, in equals and in toString together, or equal objects could hash differently.
     */
    override fun hashCode(): Int {
        var result = coordinates.hashCode()
        result = 31 * result + refractionStrength.hashCode()
        result = 31 * result + refractionFoldStrength.hashCode()
        result = 31 * result + specularIntensity.hashCode()
        result = 31 * result + edgeShadow.hashCode()
        result = 31 * result + depth.hashCode()
        result = 31 * result + ambientResponse.hashCode()
        result = 31 * result + backgroundColor.hashCode()
        result = 31 * result + tint.hashCode()
        result = 31 * result + edgeSoftnessPx.hashCode()
        result = 31 * result + blurRadiusPx.hashCode()
        result = 31 * result + blurSigmaPx.hashCode()
        result = 31 * result + (progressive?.hashCode() ?: 0)
        result = 31 * result + refractionHeightPx.hashCode()
        result = 31 * result + chromaticAberrationStrength.hashCode()
        result = 31 * result + surfaceProfile.hashCode()
        result = 31 * result + chromaticAberrationMode.hashCode()
        result = 31 * result + contrast.hashCode()
        result = 31 * result + whitePoint.hashCode()
        result = 31 * result + chromaMultiplier.hashCode()
        result = 31 * result + refractionScalePx.hashCode()
        result = 31 * result + contentNormalBlend.hashCode()
        result = 31 * result + specularExponent.hashCode()
        result = 31 * result + fresnelExponent.hashCode()
        result = 31 * result + cornerRadii.hashCode()
        result = 31 * result + lightPosition.hashCode()
        result = 31 * result + sampleStepPx.hashCode()
        result = 31 * result + refractionDetailIntensity.hashCode()
        result = 31 * result + edgeRefractionWidthPx.hashCode()
        result = 31 * result + (mergedField?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns false at the first field that differs, so the cheap identity and type checks run
     * before any field comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassRenderParams) return false
        if (coordinates != other.coordinates) return false
        // Float fields use compareTo rather than ==. With ==, NaN never equals NaN and -0f equals
        // 0f, which would disagree with Float.hashCode. Using compareTo, depth 0f against -0f
        // gives a nonzero result, so the two are unequal, and their hashes also differ. Two NaN
        // values compare as 0, so they count as equal.
        if (refractionStrength.compareTo(other.refractionStrength) != 0) return false
        if (refractionFoldStrength.compareTo(other.refractionFoldStrength) != 0) return false
        if (specularIntensity.compareTo(other.specularIntensity) != 0) return false
        // Packed longs compare by exact bits, the same bits hashCode uses.
        if (edgeShadow != other.edgeShadow) return false
        if (depth.compareTo(other.depth) != 0) return false
        if (ambientResponse.compareTo(other.ambientResponse) != 0) return false
        if (backgroundColor != other.backgroundColor) return false
        if (tint != other.tint) return false
        if (edgeSoftnessPx.compareTo(other.edgeSoftnessPx) != 0) return false
        if (blurRadiusPx.compareTo(other.blurRadiusPx) != 0) return false
        if (blurSigmaPx.compareTo(other.blurSigmaPx) != 0) return false
        if (progressive != other.progressive) return false
        if (refractionHeightPx.compareTo(other.refractionHeightPx) != 0) return false
        if (chromaticAberrationStrength.compareTo(other.chromaticAberrationStrength) != 0) return false
        if (surfaceProfile.compareTo(other.surfaceProfile) != 0) return false
        if (chromaticAberrationMode.compareTo(other.chromaticAberrationMode) != 0) return false
        if (contrast.compareTo(other.contrast) != 0) return false
        if (whitePoint.compareTo(other.whitePoint) != 0) return false
        if (chromaMultiplier.compareTo(other.chromaMultiplier) != 0) return false
        if (refractionScalePx.compareTo(other.refractionScalePx) != 0) return false
        if (contentNormalBlend.compareTo(other.contentNormalBlend) != 0) return false
        if (specularExponent.compareTo(other.specularExponent) != 0) return false
        if (fresnelExponent.compareTo(other.fresnelExponent) != 0) return false
        if (cornerRadii != other.cornerRadii) return false
        if (lightPosition != other.lightPosition) return false
        if (sampleStepPx.compareTo(other.sampleStepPx) != 0) return false
        if (refractionDetailIntensity.compareTo(other.refractionDetailIntensity) != 0) return false
        if (edgeRefractionWidthPx.compareTo(other.edgeRefractionWidthPx) != 0) return false
        // Like progressive, this defers to the field's own equals, and null equals null.
        if (mergedField != other.mergedField) return false
        return true
    }
}
