/*
 * Checks the argument guards: requireInRange and the non-negative helpers, which return the value
 * when accepted and throw IllegalArgumentException otherwise. It also checks the constructors and
 * setters that rely on them: GlassOptics, SizeSpec, OpticalSizePoint, OutlineStyle.Edge,
 * GlassAccessibilitySettings and GlassStyleScope. Each test first accepts the edge values and then
 * passes the refused ones to rejects.
 */
package app.glass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable

/**
 * Runs each case and requires an IllegalArgumentException from it; the index in the message tells
 * which case did not throw.
 */
private fun rejects(vararg cases: () -> Unit) = cases.forEachIndexed { index, case ->
    assertThrows(IllegalArgumentException::class.java, Executable { case() }, "case $index")
}

class ValidationRulesTest {
    @Test
    fun requireInRangeKeepsBoundsAndRefusesOutsideNanAndInfinityEvenWithAnInfiniteBound() {
        // Both bounds are inclusive, and the accepted value is returned unchanged.
        assertEquals(0f, requireInRange("x", 0f, 0f..1f, "r"))
        assertEquals(1f, requireInRange("x", 1f, 0f..1f, "r"))
        rejects(
            { requireInRange("x", -0.01f, 0f..1f, "r") },
            { requireInRange("x", 1.01f, 0f..1f, "r") },
            { requireInRange("x", Float.NaN, 0f..1f, "r") },
            { requireInRange("x", Float.POSITIVE_INFINITY, 0f..Float.POSITIVE_INFINITY, "r") },
        )
        val error = assertThrows(IllegalArgumentException::class.java) { requireInRange("depth", 2f, 0f..1f, "in 0f..1f") }
        // The message is the name, the word must, then the given description.
        assertEquals("depth must be in 0f..1f", error.message)
    }

    @Test
    fun nonNegativeChecksAcceptZeroAndRefuseNegativeNonFiniteAndUnspecified() {
        assertEquals(0f, requireFiniteNonNegative("x", 0f))
        // The non-negative check comes in a Dp form and a Float form, and both accept zero.
        assertEquals(0.dp, requireSpecifiedNonNegative("x", 0.dp))
        assertEquals(2f, requireSpecifiedNonNegative("x", 2f))
        rejects(
            { requireFiniteNonNegative("x", -1f) },
            { requireFiniteNonNegative("x", Float.NaN) },
            { requireFiniteNonNegative("x", Float.POSITIVE_INFINITY) },
            { requireSpecifiedNonNegative("x", Dp.Unspecified) },
            { requireSpecifiedNonNegative("x", Dp.Infinity) },
            { requireSpecifiedNonNegative("x", (-1).dp) },
            { requireSpecifiedNonNegative("x", Float.NaN) },
        )
    }

    @Test
    fun opticsCheckEveryArgumentAndEveryResponsivePoint() {
        // Every argument at its lowest accepted value, including a zero-width Edge profile,
        // constructs without throwing.
        GlassOptics(
            refractionStrength = 1f, refractionHeightFraction = 0f, refractionDisplacement = 0.dp,
            depth = SizeSpec.Fixed(0f), blurRadius = SizeSpec.Fixed(0.dp), refractionProfile = OutlineStyle.Edge(0.dp),
        )
        rejects(
            { GlassOptics(refractionStrength = 1.1f) },
            { GlassOptics(refractionFoldStrength = -0.1f) },
            { GlassOptics(refractionHeightFraction = Float.NaN) },
            { GlassOptics(refractionDisplacement = (-1).dp) },
            { GlassOptics(refractionDisplacement = Dp.Unspecified) },
            { GlassOptics(refractionDetailIntensity = 2f) },
            { GlassOptics(depth = SizeSpec.Fixed(1.5f)) },
            { GlassOptics(depth = SizeSpec.Responsive(OpticalSizePoint(10.dp, 0.5f), OpticalSizePoint(20.dp, 1.2f))) },
            { GlassOptics(blurRadius = SizeSpec.Fixed((-1).dp)) },
            { GlassOptics(blurRadius = SizeSpec.Responsive(OpticalSizePoint(10.dp, 4.dp), OpticalSizePoint(20.dp, Dp.Unspecified))) },
            { OutlineStyle.Edge((-1).dp) },
        )
    }

    @Test
    fun responsiveSpecsNeedTwoStrictlyIncreasingPositiveSizes() {
        // One point, a repeated size and a decreasing size all fail; a point on its own also needs
        // a positive, finite size.
        rejects(
            { SizeSpec.Responsive(OpticalSizePoint(10.dp, 1f)) },
            { SizeSpec.Responsive(OpticalSizePoint(10.dp, 1f), OpticalSizePoint(10.dp, 1f)) },
            { SizeSpec.Responsive(OpticalSizePoint(20.dp, 1f), OpticalSizePoint(10.dp, 1f)) },
            { OpticalSizePoint(0.dp, 1f) },
            { OpticalSizePoint(Dp.Infinity, 1f) },
        )
    }

    @Test
    fun accessibilityFallbackColorMustBeSpecifiedAndOpaque() {
        // Leaving out the fallback colour is allowed, but a given one must be fully opaque and not
        // Unspecified.
        GlassAccessibilitySettings(reducedTransparencyFallbackColor = null)
        GlassAccessibilitySettings(reducedTransparencyFallbackColor = Color.Red)
        rejects(
            { GlassAccessibilitySettings(reducedTransparencyFallbackColor = Color.Red.copy(alpha = 0.5f)) },
            { GlassAccessibilitySettings(reducedTransparencyFallbackColor = Color.Unspecified) },
        )
    }

    @Test
    fun styleScopeSettersStoreInRangeValuesAndRefuseTheRestBeforeStoring() {
        val values = GlassStyleValues()
        // The scope writes straight into values, which the final comparison reads.
        val scope = GlassStyleScope(values)
        // The widest accepted values: negative contrast and white point, 2 for chroma, no upper bound
        // for the exponents, zero edge softness.
        scope.contrast = -1f
        scope.whitePoint = -1f
        scope.chromaMultiplier = 2f
        scope.specularExponent = 1000f
        scope.edgeSoftness = 0.dp
        rejects(
            { scope.specularIntensity = 1.01f },
            { scope.ambientResponse = -0.01f },
            { scope.chromaticAberrationStrength = Float.NaN },
            { scope.contentNormalBlend = 1.5f },
            { scope.contrast = -1.01f },
            { scope.whitePoint = 1.01f },
            { scope.chromaMultiplier = 2.01f },
            { scope.specularExponent = -1f },
            { scope.fresnelExponent = Float.POSITIVE_INFINITY },
            { scope.edgeSoftness = Dp.Unspecified },
            { scope.edgeSoftness = (-1).dp },
            { scope.edgeShadow = Color.Unspecified },
            { scope.backgroundColor = Color.Unspecified },
            { scope.tint = Color.Unspecified },
        )
        val expected = GlassStyleValues(
            contrast = -1f, whitePoint = -1f, chromaMultiplier = 2f, specularExponent = 1000f, edgeSoftness = 0.dp,
        )
        // Only the five accepted assignments differ from the defaults, so every refused setter
        // threw before writing anything.
        assertEquals(expected, values)
    }
}
