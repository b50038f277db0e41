/*
 * Immutable value holding three glass accessibility flags and an optional fallback color, with
 * equality, hashing and text built by hand from all four fields. The init block rejects a fallback
 * color that is unspecified or not fully opaque, so every built instance carries either null or an
 * opaque color.
 */
package app.glass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified

/**
 * Every parameter has a default, so GlassAccessibilitySettings() gives all flags false and no
 * fallback color.
 */
public class GlassAccessibilitySettings public constructor(
    public val reduceTransparency: Boolean = false,
    public val increaseContrast: Boolean = false,
    public val showBorders: Boolean = false,
    public val reducedTransparencyFallbackColor: Color? = null
) {
    init {
        // A null color passes; a given color must be specified and have alpha equal to 1.0f,
        // otherwise construction throws IllegalArgumentException.
        require(reducedTransparencyFallbackColor == null ||
            (reducedTransparencyFallbackColor.isSpecified &&
                reducedTransparencyFallbackColor.alpha == 1.0f)
        ) {
            "reducedTransparencyFallbackColor must be specified and opaque"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassAccessibilitySettings) return false
        if (reduceTransparency != other.reduceTransparency) return false
        if (increaseContrast != other.increaseContrast) return false
        if (showBorders != other.showBorders) return false
        // A null fallback color equals only another null one.
        if (reducedTransparencyFallbackColor != other.reducedTransparencyFallbackColor) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = reduceTransparency.hashCode()
        result = 31 * result + increaseContrast.hashCode()
        result = 31 * result + showBorders.hashCode()
        // A null fallback adds 0 to the hash, so two settings with null colors still hash alike,
        // as equals needs.
        result = 31 * result + (reducedTransparencyFallbackColor?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "GlassAccessibilitySettings(" +
            "reduceTransparency=$reduceTransparency, " +
            "increaseContrast=$increaseContrast, " +
            "showBorders=$showBorders, " +
            "reducedTransparencyFallbackColor=$reducedTransparencyFallbackColor" +
            ")"
    }
}
