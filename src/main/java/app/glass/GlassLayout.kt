/*
 * Builds one path per merged member, unions them, and derives regions from the result: paths
 * covering only members without a fallback color, per-surface layers with earlier surfaces cut
 * out, and pixel-aligned bounds that clipTo narrows to a render rect.
 */
package app.glass

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path as U
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Path
import kotlin.math.ceil
import kotlin.math.floor

internal class GlassLayout(
    val source: GlassMergedField
) {
    val surfaces: List<U> = source.members.map(::createShapePath)
    val combined: U = mergePaths(surfaces)

    val positiveArea: U? = findChain(::isPositiveArea)
    val unclipped: U? = findChain(::isUnclipped)
    val stackedLayers: List<U> by lazy(LazyThreadSafetyMode.NONE) {
        buildStackedLayers(this)
    }
    /**
     * Left and top round down and right and bottom round up, so the box never shrinks: a span of
     * 1.5 to 10.2 becomes 1 to 11.
     */
    val bounds: Rect = combined.getBounds().let {
        Rect(
            floor(it.left),
            floor(it.top),
            ceil(it.right),
            ceil(it.bottom)
        )
    }

    fun clipTo(renderBounds: Rect): Rect? {
        val clipped = intersectRounded(bounds, renderBounds)
        val width = (clipped.right - clipped.left).toInt()
        val height = (clipped.bottom - clipped.top).toInt()
        // Width in the high 32 bits, height in the low 32 bits.
        val size = width.toLong() shl 32 or (height.toLong() and 0xffffffffL)
        return clipped.takeIf { isValidPackedSize(size) }
    }

    // Path covering the members that match the predicate; null when none match.
    private fun findChain(predicate: (GlassMergedMember) -> Boolean): U? {
        if (source.members.none(predicate)) return null
        if (source.members.all(predicate)) return combined

        // Walks surfaces from last to first, so earlier members are applied last: a matching
        // member is unioned in, and a non-matching one cuts its shape out of the area built so
        // far. With A matching before B non-matching the result is A; with A non-matching before B
        // matching it is B minus A.
        return surfaces.indices.reversed().fold(Path()) { rest, index ->
            val op = if (predicate(source.members[index])) PathOperation.Union else PathOperation.Difference
            Path().apply {
                this.op(rest, surfaces[index], op)
            }
        }
    }
}

private fun isPositiveArea(member: GlassMergedMember): Boolean {
    return member.fallbackBaseColor == null && member.backgroundColor.alpha > 0f
}

private fun isUnclipped(member: GlassMergedMember): Boolean {
    return member.fallbackBaseColor == null
}

// Each layer is its surface minus everything that came before it.
private fun buildStackedLayers(layout: GlassLayout): List<U> {
    var remainder = Path()
    return buildList {
        layout.surfaces.forEach { member ->
            add(
                Path().apply {
                    // Overlaps end up only in the earliest surface's layer, so no two layers
                    // overlap, and the first layer is its whole surface.
                    op(member, remainder, PathOperation.Difference)
                }
            )
            remainder = Path().apply {
                op(remainder, member, PathOperation.Union)
            }
        }
    }
}
