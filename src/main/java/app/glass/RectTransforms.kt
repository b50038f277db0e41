package app.glass

import androidx.compose.ui.geometry.Rect
import app.GlassBounds

// MARK: - Rect Transforms

/**
 * Scales each edge of [rect] about the anchor derived from [rect] and [bounds],
 * by the horizontal and vertical factors of [bounds].
 */
internal fun transformRect(rect: Rect, bounds: GlassBounds): Rect {
    val anchor = (rect.topLeft + bounds.origin).packedValue
    // The anchor packs two floats: x in the high 32 bits, y in the low 32 bits.
    val anchorX = Float.fromBits((anchor shr 32).toInt())
    val anchorY = Float.fromBits((anchor and 0xffffffffL).toInt())
    // Each edge keeps its offset from the anchor, multiplied by the scale. For example, anchor
    // 100, edge 140 and scaleX 0.5 give 120. A scale of 1 leaves the rect unchanged.
    val x = anchorX + (rect.left - anchorX) * bounds.scaleX
    val y = anchorY + (rect.top - anchorY) * bounds.scaleY
    val right = anchorX + (rect.right - anchorX) * bounds.scaleX
    val bottom = anchorY + (rect.bottom - anchorY) * bounds.scaleY
    return Rect(x, y, right, bottom)
}

/** The name GlassPlacementPlan calls [transformRect] by. */
internal object RectTransforms {
    fun transformRect(rect: Rect, bounds: GlassBounds): Rect = app.glass.transformRect(rect, bounds)
}
