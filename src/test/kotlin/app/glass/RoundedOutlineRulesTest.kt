/*
 * Checks how a RoundedCornerShape becomes CornerRadii for a given size, density and layout
 * direction. Corners that overflow a side are shrunk, and start and end map to left and right by
 * direction. Negative or non-finite corners go through three entry points: one throws, one returns
 * null, and one falls back to a default shape. The validity rule for radii and their conversion to
 * a RoundRect are checked as well.
 */
package app.glass

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection.Ltr
import androidx.compose.ui.unit.LayoutDirection.Rtl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A corner of [px] pixels whatever the size, negative and non-finite values included. */
private fun px(px: Float) = object : CornerSize {
    override fun toPx(shapeSize: Size, density: Density) = px
}

/**
 * Arguments follow RoundedCornerShape's start/end order, not left/right.
 */
private fun shape(topStart: Float, topEnd: Float, bottomEnd: Float, bottomStart: Float) =
    RoundedCornerShape(px(topStart), px(topEnd), px(bottomEnd), px(bottomStart))

/**
 * At density 1 a dp equals a pixel, so the default shape's 16dp corners come out as 16 px.
 */
private val density = Density(1f)

/**
 * Compares corners in top-left, top-right, bottom-right, bottom-left order with a 1e-4 tolerance
 * for the scaled values; a null actual fails at the !! before any comparison.
 */
private fun assertRadii(expected: CornerRadii, actual: CornerRadii?) {
    val values = listOf(actual!!.topLeft, actual.topRight, actual.bottomRight, actual.bottomLeft)
    listOf(expected.topLeft, expected.topRight, expected.bottomRight, expected.bottomLeft)
        .zip(values)
        .forEach { (e, a) -> assertEquals(e, a, 1e-4f, "expected $expected, got $actual") }
}

class RoundedOutlineRulesTest {
    @Test
    fun cornersOnOneSideShrinkToTheShorterDimensionAndRtlSwapsStartAndEnd() {
        // 30 + 30 on a 40 high side scale by 40/60 to 20 each.
        val s = shape(topStart = 30f, topEnd = 5f, bottomEnd = 0f, bottomStart = 30f)
        // Left to right maps start to left, and topEnd's 5 is kept as given.
        assertRadii(CornerRadii(20f, 5f, 0f, 20f), s.toRoundedRect(Size(100f, 40f), density, Ltr))
        // Right to left puts the start corners on the right, so the two 20s move to top-right and
        // bottom-right and topEnd's 5 goes to top-left.
        assertRadii(CornerRadii(5f, 20f, 20f, 0f), s.toRoundedRect(Size(100f, 40f), density, Rtl))
    }

    @Test
    fun anOverflowingEdgeScalesAllFourCornersByOneFactor() {
        // The top edge holds 60 + 60 on 100 pixels: every corner scales by 100/120.
        val s = shape(topStart = 60f, topEnd = 60f, bottomEnd = 10f, bottomStart = 0f)
        // The 10-pixel bottomEnd becomes 10 × 100/120 ≈ 8.33; under Rtl it lands on the
        // bottom-left instead.
        assertRadii(CornerRadii(50f, 50f, 10f * 100f / 120f, 0f), s.toRoundedRect(Size(100f, 200f), density, Ltr))
        assertRadii(CornerRadii(50f, 50f, 0f, 10f * 100f / 120f), s.toRoundedRect(Size(100f, 200f), density, Rtl))
    }

    @Test
    fun negativeCornersThrowOrClampAndUnusableCornersFallBackToTheDefaultShape() {
        val size = Size(100f, 100f)
        val negative = shape(-5f, 10f, 10f, 10f)
        // The throwing variant refuses a negative corner, while the nullable variant clamps it to
        // 0 and keeps the rest.
        assertThrows(IllegalArgumentException::class.java) { negative.toRoundedRect(size, density, Ltr) }
        assertRadii(CornerRadii(0f, 10f, 10f, 10f), negative.toRoundedRectOrNull(size, density, Ltr))
        val nan = shape(Float.NaN, 10f, 10f, 10f)
        // NaN and infinite corners give no radii at all.
        assertNull(nan.toRoundedRectOrNull(size, density, Ltr))
        assertNull(shape(10f, 10f, Float.POSITIVE_INFINITY, 10f).toRoundedRectOrNull(size, density, Ltr))
        // The default border shape has 16dp corners.
        assertRadii(CornerRadii(16f, 16f, 16f, 16f), nan.toRoundedRectOrDefault(size, density, Ltr))
        // A null shape also gets the default, and at density 2 its 16dp corners are 32 px.
        assertRadii(CornerRadii(32f, 32f, 32f, 32f), null.toRoundedRectOrDefault(size, Density(2f), Ltr))
        // A clamped result is still a result, so the default is not used.
        assertRadii(CornerRadii(0f, 10f, 10f, 10f), negative.toRoundedRectOrDefault(size, density, Ltr))
    }

    @Test
    fun radiiAreValidOnlyWhenEveryCornerIsFiniteAndNonNegative() {
        assertTrue(CornerRadii(0f, 1f, 2f, 3f).isValid())
        assertFalse(CornerRadii(Float.NaN, 0f, 0f, 0f).isValid())
        assertFalse(CornerRadii(0f, Float.POSITIVE_INFINITY, 0f, 0f).isValid())
        // Zero passes but any negative value fails, even a fraction of a pixel.
        assertFalse(CornerRadii(0f, 0f, -1f, 0f).isValid())
        assertFalse(CornerRadii(0f, 0f, 0f, -0.5f).isValid())
    }

    @Test
    fun roundRectSitsAtTheOriginWithEachCornerInPlace() {
        // The rectangle spans (0, 0) to the size, and the four radii fill top-left, top-right,
        // bottom-right and bottom-left as circular corners.
        assertEquals(
            RoundRect(0f, 0f, 50f, 30f, CornerRadius(1f), CornerRadius(2f), CornerRadius(3f), CornerRadius(4f)),
            CornerRadii(1f, 2f, 3f, 4f).toRoundRect(Size(50f, 30f)),
        )
    }
}
