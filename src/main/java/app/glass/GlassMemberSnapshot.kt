/*
 * Immutable record of one member's geometry, merge key, resolved style and flags. Extension
 * properties expose its fields under other names, and several of them share one field.
 */
package app.glass

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.geometry.Rect

/**
 * As a data class it counts as equal only when all twelve fields match, including link, fading and
 * sourceSelection.
 */
internal data class GlassMemberSnapshot(
    val identity: Any,
    val rect: Rect,
    val key: GlassMergeKey,
    val material: ResolvedGlassStyle,
    val translationOnly: Boolean,
    val layoutRect: Rect,
    val link: Any? = null,
    val fading: Boolean = false,
    val sourceSelection: Set<Any> = emptySet(),
    val sampleLayoutRect: Rect = layoutRect,
    val groupKey: Any? = null,
    val shape: CornerBasedShape? = null,
)

// The names GlassContainer (where this is its placement), the reconciler, GlassPlacementPlan and
// the merge helpers use for the fields above.
internal val GlassMemberSnapshot.owner: Any get() = identity
/**
 * owner and layer both return identity. bounds and anchorRect return rect, contentFrame and
 * shapeRect return sampleLayoutRect, and isStable and mergeable return translationOnly.
 */
internal val GlassMemberSnapshot.layer: Any get() = identity
internal val GlassMemberSnapshot.bounds: Rect get() = rect
internal val GlassMemberSnapshot.anchorRect: Rect get() = rect
internal val GlassMemberSnapshot.frame: Rect get() = layoutRect
internal val GlassMemberSnapshot.contentFrame: Rect get() = sampleLayoutRect
internal val GlassMemberSnapshot.shapeRect: Rect get() = sampleLayoutRect
internal val GlassMemberSnapshot.isStable: Boolean get() = translationOnly
internal val GlassMemberSnapshot.mergeable: Boolean get() = translationOnly
internal val GlassMemberSnapshot.mergeTarget: Any? get() = link
internal val GlassMemberSnapshot.isAppearing: Boolean get() = fading
internal val GlassMemberSnapshot.clusterKey: GlassMergeKey get() = key
