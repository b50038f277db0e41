/*
 * Gives style builders a typed, checked write path onto one GlassStyleValues. Each property setter
 * checks its input and stores it straight into the shared values object, so assignments in a block
 * take effect in the order written and the last one wins. Numeric fields go through range helpers,
 * colors must be specified, and the optics, shape, profile, mode and interaction fields pass
 * through unchecked. Fields that a block never assigns keep whatever the values already held.
 */
package app.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp

/**
 * The constructor is internal, so only the module creates a scope; the scope keeps no state of its
 * own, and every property goes to the wrapped values.
 */
class GlassStyleScope internal constructor(private val values: GlassStyleValues) {
    /**
     * Reads the current optics and stores what update returns, so a block can derive a new value
     * from the one an earlier layer set instead of replacing it outright.
     */
    fun updateOptics(update: (GlassOptics) -> GlassOptics) {
        values.optics = update(values.optics)
    }

    var optics: GlassOptics
        get() = values.optics
        set(value) {
            values.optics = value
        }

    var surfaceProfile: EdgeShape
        get() = values.surfaceProfile
        set(value) {
            values.surfaceProfile = value
        }

    var chromaticAberrationMode: GlassDetail
        get() = values.chromaticAberrationMode
        set(value) {
            values.chromaticAberrationMode = value
        }

    var specularIntensity: Float
        get() = values.specularIntensity
        set(value) {
            // Presets use 0.38f to 0.55f here; any value outside 0f..1f is refused before values
            // is touched.
            values.specularIntensity = requireInRange(
                name = "specularIntensity",
                value = value,
                range = 0f..1f,
                requirement = "finite and in 0f..1f",
            )
        }

    var edgeShadow: Color
        get() = Color.Unspecified
        set(value) {
            // require throws IllegalArgumentException for Color.Unspecified, so that sentinel is
            // never stored as a shadow.
            require(value.isSpecified) { "edgeShadow must be specified" }
            values.edgeShadow = value
        }

    var ambientResponse: Float
        get() = values.ambientResponse
        set(value) {
            values.ambientResponse = requireInRange(
                name = "ambientResponse",
                value = value,
                range = 0f..1f,
                requirement = "finite and in 0f..1f",
            )
        }

    var backgroundColor: Color
        get() = Color.Unspecified
        set(value) {
            require(value.isSpecified) { "backgroundColor must be specified" }
            values.backgroundColor = value
        }

    var tint: Color
        get() = Color.Unspecified
        set(value) {
            require(value.isSpecified) { "tint must be specified" }
            values.tint = value
        }

    var edgeSoftness: Dp
        get() = Dp.Unspecified
        set(value) {
            values.edgeSoftness = requireSpecifiedNonNegative("edgeSoftness", value)
        }

    var chromaticAberrationStrength: Float
        get() = values.chromaticAberrationStrength
        set(value) {
            values.chromaticAberrationStrength = requireInRange(
                name = "chromaticAberrationStrength",
                value = value,
                range = 0f..1f,
                requirement = "finite and in 0f..1f",
            )
        }

    var shape: RoundedCornerShape
        get() = values.shape
        set(value) {
            values.shape = value
        }

    var contrast: Float
        get() = values.contrast
        set(value) {
            // Unlike most fields, contrast is signed: the range is -1f..1f, and the presets use 0f
            // to 0.12f.
            values.contrast = requireInRange(
                name = "contrast",
                value = value,
                range = -1f..1f,
                requirement = "finite and in -1f..1f",
            )
        }

    var whitePoint: Float
        get() = values.whitePoint
        set(value) {
            // The signed range lets tinted presets push whitePoint below zero, for example -0.22f,
            // while the base presets sit at 0.17f or 0.55f.
            values.whitePoint = requireInRange(
                name = "whitePoint",
                value = value,
                range = -1f..1f,
                requirement = "finite and in -1f..1f",
            )
        }

    var chromaMultiplier: Float
        get() = values.chromaMultiplier
        set(value) {
            // This is the only range with a bound above 1: 0f..2f admits the 1.5f default and the
            // tinted values of 1.0f to 1.1f.
            values.chromaMultiplier = requireInRange(
                name = "chromaMultiplier",
                value = value,
                range = 0f..2f,
                requirement = "finite and in 0f..2f",
            )
        }

    var contentNormalBlend: Float
        get() = values.contentNormalBlend
        set(value) {
            values.contentNormalBlend = requireInRange(
                name = "contentNormalBlend",
                value = value,
                range = 0f..1f,
                requirement = "finite and in 0f..1f",
            )
        }

    var specularExponent: Float
        get() = values.specularExponent
        set(value) {
            // Only a lower bound applies here, so large exponents pass; the presets use 16f and
            // 24f.
            values.specularExponent = requireFiniteNonNegative(
                name = "specularExponent",
                value = value,
            )
        }

    var fresnelExponent: Float
        get() = values.fresnelExponent
        set(value) {
            // Uses the same check as specularExponent; the presets use 2.5f and 3f.
            values.fresnelExponent = requireFiniteNonNegative(
                name = "fresnelExponent",
                value = value,
            )
        }

    /** How the material responds while the element is hovered; null leaves it at rest. */
    var hoveredInteraction: GlassInteractionResponse?
        get() = values.hoveredInteraction
        set(value) {
            // Stored without validation; assigning null clears any response an earlier layer set.
            values.hoveredInteraction = value
        }

    /** How the material responds while the element is focused; null leaves it at rest. */
    var focusedInteraction: GlassInteractionResponse?
        get() = values.focusedInteraction
        set(value) {
            values.focusedInteraction = value
        }

    /** How the material responds while the element is pressed or dragged; null leaves it at rest. */
    var pressedInteraction: GlassInteractionResponse?
        get() = values.pressedInteraction
        set(value) {
            values.pressedInteraction = value
        }
}
