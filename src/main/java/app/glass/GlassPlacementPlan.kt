/*
 * Combines a list of glass layer snapshots into one merged member. Construction does the shared
 * work once. It unions the layers' layout and sample rects, and builds an entry for each layer
 * bound to a GlassMemberNode owner, holding its resolved interaction and a transform re-anchored
 * into the merged box. It then picks the entry with the largest scale deviation to grow the
 * reported bounds. measure derives the outline, the scale of those bounds against the union, and
 * the interaction anchor in shader space, then hands them to GlassLayoutUtils.createGlassFrame.
 * measure reads layers.first(), so the list must not be empty.
 */
package app.glass

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.node.requireDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import app.GlassBounds
import kotlin.math.max

/** Measures a group of glass layers as one merged member. */
internal class GlassPlacementPlan(
    private val layers: List<GlassMemberSnapshot>,
    private val fallbackDensity: Density,
) : GlassPlacement {
    /**
     * Union of all layout rects; transforms, the outline and the anchor are all expressed against
     * this merged box.
     */
    private val combinedBounds = ItemMerger.unionBounds(layers.map(GlassMemberSnapshot::layoutRect))
    private val combinedShadowBounds =
        ItemMerger.unionBounds(layers.map(GlassMemberSnapshot::sampleLayoutRect))
    /**
     * Layers that are not a GlassMemberNode, or whose owner or owner layer is null, get no entry,
     * so they never become the largest or visible entry.
     */
    private val backdropEntries = layers.mapNotNull { layer ->
        val binding = (layer.layer as? GlassMemberNode)?.owner?.layer ?: return@mapNotNull null
        // An identity transform becomes null, so it neither counts as the largest entry nor
        // changes the bounds.
        val resolvedTransform = binding.transformFor(layer.layoutRect.size)
            .takeUnless { it == GlassBounds.Identity }
        val transform = resolvedTransform?.let {
            // Center-anchored transforms pivot about the merged box's centre, built as half its
            // width and height packed into the Offset's raw bits (x high, y low); a 200×100 union
            // gives pivot (100, 50).
            val transformOrigin = if (binding.anchor == AnchorMode.Center) {
                Offset(
                    (((combinedBounds.right - combinedBounds.left) / 2f).toRawBits().toLong() shl 32) or
                        ((((combinedBounds.bottom - combinedBounds.top) / 2f).toRawBits().toLong()) and 0xffffffffL)
                )
            } else {
                (layer.layoutRect.topLeft - combinedBounds.topLeft).plus(
                    it.origin,
                )
            }
            GlassBounds(
                it.scaleX,
                it.scaleY,
                transformOrigin,
            )
        }
        // An entry whose interaction does not resolve falls back to neutralInteraction.
        LayerEntry(
            layer = layer,
            style = resolveInteraction(
                binding.interactionSpec,
                binding.interactionState,
            ) ?: neutralInteraction,
            transform = transform,
        )
    }
    /**
     * The transformed entry farthest from scale 1 on either axis; ties keep the first, and it is
     * null when no entry has a transform.
     */
    private val largestEntry = backdropEntries
        .filter { it.transform != null }
        .maxByOrNull { it.maxScaleDeviation }
    /**
     * The largest entry if it is animated, otherwise the first animated entry in layer order,
     * otherwise null.
     */
    private val visibleEntry = largestEntry?.takeIf { it.animated }
        ?: backdropEntries.firstOrNull { it.animated }

    /**
     * The union mapped through the largest entry's transform; when there is no transform or
     * transformRect yields null, the plain union is used.
     */
    override val bounds = largestEntry?.transform?.let {
        RectTransforms.transformRect(combinedBounds, it) ?: combinedBounds
    } ?: combinedBounds

    /**
     * Takes density from the attached node of a member or transition layer, otherwise from
     * fallbackDensity.
     */
    private fun density(layer: GlassMemberSnapshot): Density =
        (layer.layer as? GlassMemberNode ?: (layer.layer as? GlassMemberTransition)?.node)
            ?.takeIf { it.isAttached }
            ?.let { it.requireDensity() } ?: fallbackDensity

    override fun measure(key: Long): GlassMergedMember {
        // The first layer's shape is sized to the whole union, not to its own rect.
        val merged = cornerRadiiFor(
            layers.first().shape,
            combinedBounds.size,
            density(layers.first()),
            layers.first().key.layoutDirection,
        )
        // While the first layer is a transition, blend toward the first non-transition layer's outline.
        val transition = layers.first().layer as? GlassMemberTransition
        val content = transition?.let { layers.firstOrNull { candidate -> candidate.layer !is GlassMemberTransition } }
        // When every layer is a transition, content is null and the merged outline is used
        // unblended; progress is clamped to 0..1 before blending.
        val shape = if (transition != null && content != null) {
            lerpOutline(
                cornerRadiiFor(
                    content.shape,
                    combinedBounds.size,
                    density(content),
                    content.key.layoutDirection,
                ),
                merged,
                progress = transition.progress.value.coerceIn(0f, 1f),
            )
        } else {
            merged
        }
        // Per-axis scale of the reported bounds against the union, e.g. 110 wide over 100 gives
        // scaleX 1.1; it is 1 without a transform.
        val boundsScaleX = bounds.right - bounds.left
        val mergedScaleX = combinedBounds.right - combinedBounds.left
        val scaleX = boundsScaleX / mergedScaleX
        val boundsScaleY = bounds.bottom - bounds.top
        val mergedScaleY = combinedBounds.bottom - combinedBounds.top
        val scaleY = boundsScaleY / mergedScaleY
        // key is read as a packed Offset and subtracted from the bounds' top-left to give the
        // shader origin.
        val shaderOrigin = bounds.topLeft - Offset(key)
        // The visible entry's interaction position is relative to its own layer; map it into the
        // merged shader space.
        val anchorPosition = visibleEntry?.let { entry ->
            val s = entry.style.position.packedValue
            // NaN and infinities fail this test, because NaN comparisons are false and an infinity
            // exceeds Float.MAX_VALUE.
            val finite = kotlin.math.abs(Float.fromBits((s shr 32).toInt())) <= Float.MAX_VALUE &&
                kotlin.math.abs(Float.fromBits((s and 0xffffffffL).toInt())) <= Float.MAX_VALUE
            // A non-finite position leaves the anchor unset.
            if (!finite) {
                null
            } else {
                // The position is local to its layer: add the layer's offset in the union, scale
                // it, then add the shader origin; offset (20, 0), position (5, 5) and scale 1.1
                // give (27.5, 5.5) before the origin.
                val anchorCenter = (entry.layer.layoutRect.topLeft - combinedBounds.topLeft).packedValue
                val mappedX = (Float.fromBits((anchorCenter shr 32).toInt()) +
                    Float.fromBits((s shr 32).toInt())) * scaleX
                val mappedY = (Float.fromBits((anchorCenter and 0xffffffffL).toInt()) +
                    Float.fromBits((s and 0xffffffffL).toInt())) * scaleY
                    offsetSum(
                        shaderOrigin,
                        Offset(
                            (mappedX.toRawBits().toLong() shl 32) or
                                (mappedY.toRawBits().toLong() and 0xffffffffL),
                        ),
                    )
            }
        }
        // Radii are scaled by the smaller axis scale; the light radius base is the visible layer's
        // smallest bounds dimension, or 0 when there is none.
        return mergedMember(
            key = key,
            bounds = bounds,
            shadowBounds = combinedShadowBounds,
            material = layers.first().material,
            shape = scaleCornerRadii(shape, kotlin.math.min(scaleX, scaleY)),
            interactionStyle = visibleEntry?.style,
            anchorPosition = anchorPosition,
            lightRadiusBasePx = visibleEntry?.layer?.bounds?.minDimension ?: 0f,
        )
    }

    /**
     * Per-layer data for picking the largest and visible entries and for feeding measure.
     */
    private class LayerEntry(
        val layer: GlassMemberSnapshot,
        val style: ResolvedGlassInteraction,
        val transform: GlassBounds?,
    ) {
        /**
         * Largest distance from 1 of either scale, e.g. 0.9 and 1.05 give 0.1; a null transform
         * counts as 0.
         */
        val maxScaleDeviation =
            transform?.let { max(kotlin.math.abs(1f - it.scaleX), kotlin.math.abs(1f - it.scaleY)) } ?: 0f
        /**
         * Animated when lighting, refraction or white point leaves its neutral value (0, 1, 0);
         * the position alone does not count.
         */
        val animated = style.lightingIntensity != 0f ||
            style.refractionMultiplier != 1f ||
            style.whitePointDelta != 0f
    }
}

/** A merged group's interaction when none of its layers has an interaction state: all neutral. */
private val neutralInteraction = ResolvedGlassInteraction(Offset.Zero, 0f, 0f, 1f, 0f)

private fun cornerRadiiFor(
    shape: CornerBasedShape?,
    size: Size,
    density: Density,
    layoutDirection: LayoutDirection,
): CornerRadii = shape.toRoundedRectOrDefault(size, density, layoutDirection)

private fun lerpOutline(first: CornerRadii, second: CornerRadii, progress: Float): CornerRadii =
    GlassLayoutUtils.interpolateBounds(first, second, progress)

private fun scaleCornerRadii(radii: CornerRadii, factor: Float): CornerRadii = radii * factor

private fun offsetSum(a: Offset, b: Offset): Offset = a + b

/** The merged member of a group, under the argument names [GlassPlacementPlan.measure] uses. */
private fun mergedMember(
    key: Long,
    bounds: Rect,
    shadowBounds: Rect,
    material: ResolvedGlassStyle,
    shape: CornerRadii,
    interactionStyle: ResolvedGlassInteraction?,
    anchorPosition: Offset?,
    lightRadiusBasePx: Float,
): GlassMergedMember = GlassLayoutUtils.createGlassFrame(
    origin = key,
    bounds = bounds,
    sampleBounds = shadowBounds,
    materialStyle = material,
    cornerRadii = shape,
    interaction = interactionStyle,
    interactionPosition = anchorPosition,
    depthRadius = lightRadiusBasePx,
)
