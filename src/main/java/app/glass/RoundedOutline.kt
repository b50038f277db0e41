/*
 * Turns the corner sizes of a CornerBasedShape into pixel radii for a given size, then builds a
 * RoundRect from them. Each corner size is resolved against the size and density. Two shrink
 * passes keep the radii within the box, and start and end corners are placed on left or right by
 * layout direction. The three public entry points share that fitting step and differ in bad input:
 * one throws on negative sizes, one returns null on non-finite sizes, and one falls back to the
 * default border shape and then to zero radii.
 */
package app.glass

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.absoluteValue
import kotlin.math.min

/** Multiplies every corner radius by [factor]. */
operator fun CornerRadii.times(factor: Float): CornerRadii {
    // Each corner is scaled by the same factor, so radii of 8 with factor 0.5 become 4.
    return CornerRadii(
        topLeft = topLeft * factor,
        topRight = topRight * factor,
        bottomRight = bottomRight * factor,
        bottomLeft = bottomLeft * factor,
    )
}

/**
 * Resolves the corner sizes of this shape for [size] and fits them into it.
 * Throws if any corner size is negative.
 */
fun CornerBasedShape.toRoundedRect(
    size: Size,
    density: Density,
    layoutDirection: LayoutDirection,
): CornerRadii {
    val topStart = this.topStart.toPx(size, density)
    val topEnd = this.topEnd.toPx(size, density)
    val bottomEnd = this.bottomEnd.toPx(size, density)
    val bottomStart = this.bottomStart.toPx(size, density)
    // A NaN size also fails this check, because every comparison with NaN is false.
    require(
        topStart >= 0.0f && topEnd >= 0.0f && bottomEnd >= 0.0f && bottomStart >= 0.0f,
    ) {
        "Corner size in Px can't be negative(topStart = $topStart, topEnd = $topEnd, " +
            "bottomEnd = $bottomEnd, bottomStart = $bottomStart)!"
    }
    return createRoundedRect(
        topStart = topStart,
        topEnd = topEnd,
        bottomEnd = bottomEnd,
        bottomStart = bottomStart,
        size = size,
        layoutDirection = layoutDirection,
    )
}

/**
 * @see toRoundedRect
 */
fun CornerBasedShape.toRoundedRectOrNull(
    size: Size,
    density: Density,
    layoutDirection: LayoutDirection,
): CornerRadii? {
    val topStart = this.topStart.toPx(size, density)
    val topEnd = this.topEnd.toPx(size, density)
    val bottomEnd = this.bottomEnd.toPx(size, density)
    val bottomStart = this.bottomStart.toPx(size, density)
    // absoluteValue <= Float.MAX_VALUE is false for infinities and NaN, so any non-finite corner
    // gives null. Finite negative corners are clamped to zero instead of throwing.
    return if (
        topStart.absoluteValue <= Float.MAX_VALUE && topEnd.absoluteValue <= Float.MAX_VALUE &&
        bottomEnd.absoluteValue <= Float.MAX_VALUE && bottomStart.absoluteValue <= Float.MAX_VALUE
    ) {
        createRoundedRect(
            topStart = topStart.coerceAtLeast(0.0f),
            topEnd = topEnd.coerceAtLeast(0.0f),
            bottomEnd = bottomEnd.coerceAtLeast(0.0f),
            bottomStart = bottomStart.coerceAtLeast(0.0f),
            size = size,
            layoutDirection = layoutDirection,
        )
    } else {
        null
    }
}

fun CornerBasedShape?.toRoundedRectOrDefault(
    size: Size,
    density: Density,
    layoutDirection: LayoutDirection,
): CornerRadii {
    // A null receiver, a non-finite size or a result that fails isValid all reach the fallback
    // below.
    val result = this?.toRoundedRectOrNull(size, density, layoutDirection)
    if (result != null && result.isValid()) return result

    // The default shape goes through the throwing variant, and if its radii are still invalid,
    // zero radii are returned.
    val default = GlassDefaults.borderShape.toRoundedRect(size, density, layoutDirection)
    return if (default.isValid()) default else CornerRadii.zero
}

// Shrinks the corner radii so that they fit into the given size.
private fun createRoundedRect(
    topStart: Float,
    topEnd: Float,
    bottomEnd: Float,
    bottomStart: Float,
    size: Size,
    layoutDirection: LayoutDirection,
): CornerRadii {
    // The parameters are copied into vars so the first pass can scale them in place.
    var topStart = topStart
    var topEnd = topEnd
    var bottomEnd = bottomEnd
    var bottomStart = bottomStart
    val width = size.width
    val height = size.height
    val minDimension = min(width, height)
    // The first pass limits each side's pair to the smaller dimension. With width 100, height 40
    // and both start corners 30, the sum of 60 exceeds 40, so k = 2/3 and each becomes 20.
    if (topStart + bottomStart > minDimension) {
        val k = minDimension / (topStart + bottomStart)
        topStart *= k
        bottomStart *= k
    }
    if (topEnd + bottomEnd > minDimension) {
        val k = minDimension / (topEnd + bottomEnd)
        topEnd *= k
        bottomEnd *= k
    }

    // Adjust for RTL
    val radii = if (layoutDirection == LayoutDirection.Ltr) {
        CornerRadii(topStart, topEnd, bottomEnd, bottomStart)
    } else {
        CornerRadii(topEnd, topStart, bottomStart, bottomEnd)
    }

    // The second pass checks every edge against its own length and keeps the smallest scale, so
    // all four radii shrink together. For example, top corners of 60 and 60 on width 100 give
    // 100/120 ≈ 0.83.
    var scale = cornerScale(width, radii.topLeft, radii.topRight)
    scale = min(scale, cornerScale(height, radii.topRight, radii.bottomRight))
    scale = min(scale, cornerScale(width, radii.bottomRight, radii.bottomLeft))
    scale = min(scale, cornerScale(height, radii.bottomLeft, radii.topLeft))

    // A scale of exactly 1.0 means no edge overflowed, so the radii are returned unchanged.
    return if (scale == 1.0) {
        radii
    } else {
        CornerRadii(
            topLeft = (radii.topLeft * scale).toFloat(),
            topRight = (radii.topRight * scale).toFloat(),
            bottomRight = (radii.bottomRight * scale).toFloat(),
            bottomLeft = (radii.bottomLeft * scale).toFloat(),
        )
    }
}

/** Returns 0.0..1.0 if the sum of two points is greater than the length of the side. */
private fun cornerScale(side: Float, corner1: Float, corner2: Float): Double {
    // Summing in double keeps two large floats from overflowing to infinity.
    val sum = corner1.toDouble() + corner2
    return if (sum > side) {
        side / sum
    } else {
        1.0
    }
}

/**
 * Holds only when every radius is finite and non-negative. NaN fails both tests.
 */
fun CornerRadii.isValid(): Boolean {
    return topLeft.absoluteValue <= Float.MAX_VALUE && topLeft >= 0.0f &&
        topRight.absoluteValue <= Float.MAX_VALUE && topRight >= 0.0f &&
        bottomRight.absoluteValue <= Float.MAX_VALUE &&
        bottomRight >= 0.0f &&
        bottomLeft.absoluteValue <= Float.MAX_VALUE && bottomLeft >= 0.0f
}

fun CornerRadii.toRoundRect(size: Size): RoundRect {
    val width = size.width
    val height = size.height
    // The rectangle spans from the origin to size, and each CornerRadius(x) gives a circular
    // corner with equal x and y radii.
    return RoundRect(
        left = 0.0f,
        top = 0.0f,
        right = width,
        bottom = height,
        topLeftCornerRadius = CornerRadius(topLeft),
        topRightCornerRadius = CornerRadius(topRight),
        bottomRightCornerRadius = CornerRadius(bottomRight),
        bottomLeftCornerRadius = CornerRadius(bottomLeft),
    )
}
