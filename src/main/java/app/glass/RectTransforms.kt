package app.glass

import app.GlassBounds

// MARK: - Rect Transforms

/**
 * Scales each edge of [rect] about the anchor derived from [rect] and [bounds],
 * by the horizontal and vertical factors of [bounds].
 */
fun transformRect(rect: androidx.compose.e.h.g, bounds: GlassBounds): androidx.compose.e.h.g {
    val anchor = androidx.compose.e.h.e.b(rect.h(), bounds.origin)
    // The anchor packs two floats: x in the high 32 bits, y in the low 32 bits.
    val anchorX = Float.fromBits((anchor shr 32).toInt())
    val anchorY = Float.fromBits((anchor and 0xffffffffL).toInt())
    // Each edge keeps its offset from the anchor, multiplied by the scale. For example, anchor
    // 100, edge 140 and scaleX 0.5 give 120. A scale of 1 leaves the rect unchanged.
    val x = anchorX + (rect.a() - anchorX) * bounds.scaleX
    val y = anchorY + (rect.b() - anchorY) * bounds.scaleY
    val right = anchorX + (rect.c() - anchorX) * bounds.scaleX
    val bottom = anchorY + (rect.d() - anchorY) * bounds.scaleY
    return androidx.compose.e.h.g(x, y, right, bottom)
}
