package app.glass

import androidx.compose.e.h.e
import androidx.compose.e.h.g
import kotlin.math.abs
import kotlin.math.min

private class GlassMemberMeasurable(
    private val snapshot: GlassMemberSnapshot,
) : GlassPlacement {
    override val bounds: g
        get() = snapshot.rect

    override fun measure(constraints: Long): GlassMergedMember {
        val placementRect = snapshot.rect
        val sourceRect = snapshot.layoutRect
        // Each axis scale is a ratio of placement to layout rect. A zero denominator gives an
        // infinite or NaN scale.
        val scaleX = (placementRect.c() - placementRect.a()) / (sourceRect.c() - sourceRect.a())
        val scaleY = (placementRect.d() - placementRect.b()) / (sourceRect.d() - sourceRect.b())
        // Corner radii use the smaller axis scale, so scales 2 and 1.5 give radii times 1.5.
        val renderScale = min(scaleX, scaleY)
        val layer = (snapshot.identity as? GlassMemberNode)?.owner?.layer
        val interaction = layer?.let {
            resolveInteraction(it.interactionInput, it.interactionState)
        }
        val sampleOffset = e.a(placementRect.h(), constraints)
        val cornerRadii = snapshot.material.cornerRadii.times(renderScale)
        // Offsets are packed as two float bit patterns: x in the high word, y in the low word.
        val interactionOffset = interaction?.position?.let { position ->
            val x = Float.fromBits((position shr 32).toInt())
            val y = Float.fromBits((position and 0xffffffffL).toInt())
            // abs() <= MAX_VALUE is false for infinity and NaN, so a non-finite position gives a
            // null offset.
            if (abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE) {
                // Scaled x and y are repacked the same way. y is masked so its sign-extended high
                // bits do not overwrite x.
                val scaled = ((x * scaleX).toRawBits().toLong() shl 32) or
                    ((y * scaleY).toRawBits().toLong() and 0xffffffffL)
                e.f(e.b(sampleOffset, e.e(scaled)))
            } else {
                null
            }
        }
        return GlassLayoutUtils.createGlassFrame(
            constraints = constraints,
            placementRect = placementRect,
            sourceRect = snapshot.sampleLayoutRect,
            fill = snapshot.material,
            cornerRadii = cornerRadii,
            interaction = interaction,
            inverseSampleScale = interactionOffset,
            maskRole = placementRect.g(),
        )
    }
}
