/*
 * Groups glass member snapshots into clusters and builds the key that decides which members may
 * share one. Input lists are first filtered to finite, positive-area rects. groupAdjacent then
 * folds runs of consecutive compatible members into groups. mergeItems joins those groups
 * transitively by gap distance or links, splits each joined component into clusters of consecutive
 * indices, and reports overflow past four groups. boundsByKey gives each member the union of its
 * group's layout rects, and remapItems reuses an earlier cluster model when all members moved by
 * one whole-pixel offset.
 */
package app.glass

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection
import app.GlassInputHost
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Gathers the host, the layer's scope and coordinate scope, the layout direction and the resolved
 * style values into a GlassMergeKey through mergeKeyOf.
 */
internal fun GlassInputHost.toMergeKey(
    rect: Rect,
    fading: Boolean,
    zIndex: Float,
    layer: GlassLayer,
    style: ResolvedGlassStyle,
    layoutDirection: LayoutDirection,
) = mergeKeyOf(
    backdrop = this,
    fading = fading,
    zIndex = zIndex,
    scope = layer.scope,
    optics = style.resolvedOptics,
    surface = style.surfaceProfile,
    specular = style.specularIntensity,
    highlightPower = style.specularExponent,
    rimShadow = style.edgeShadow,
    rimWidth = style.edgeSoftnessPx,
    ambientResponse = style.ambientResponse,
    aberration = style.chromaticAberrationStrength,
    aberrationLawKey = style.chromaticAberrationMode,
    contrast = style.contrast,
    whitePoint = style.whitePoint,
    saturation = style.chromaMultiplier,
    normalMap = style.contentNormalBlend,
    absorption = style.fresnelExponent,
    coordinateScope = layer.coordinateScope,
    layoutDirection = layoutDirection,
    alpha = style.alpha,
)

/**
 * A member takes part in grouping and spatial merging only when it is mergeable and not fading;
 * groupAdjacent and mergeItems test this on both members being compared.
 */
private val GlassMemberSnapshot.canClusterTransparently: Boolean
    get() = mergeable && !fading

/**
 * A null groupKey never matches, so two members that both lack a key are never grouped together.
 */
internal fun haveSameKey(a: GlassMemberSnapshot, b: GlassMemberSnapshot): Boolean =
    a.groupKey != null && a.groupKey == b.groupKey

/**
 * True when all four edges pass isWholeNumber; remapItems requires this of both the source and the
 * target rect.
 */
internal fun Rect.isIntegralClusterBounds(): Boolean =
    left.isWholeNumber() &&
        top.isWholeNumber() &&
        right.isWholeNumber() &&
        bottom.isWholeNumber()

// Integral and below 2^23 in magnitude.
internal fun Float.isWholeNumber(): Boolean =
    this == floor(toDouble()).toFloat() && abs(this) < 8_388_608f

// Finite on every edge with a positive width and height.
internal val Rect.isRenderablePolicySize: Boolean
    get() =
        left.isFinite() &&
            top.isFinite() &&
            right.isFinite() &&
            bottom.isFinite() &&
            right - left > 0f &&
            bottom - top > 0f

// Square size built from the largest positive minDimension among the finite sizes, or null when none qualifies.
internal fun largestSize(values: List<Size>): Size? =
    values
        .filter {
            it.width.isFinite() && it.height.isFinite() && it.minDimension > 0f
        }
        .maxOfOrNull { it.minDimension }
        ?.let { Size(it, it) }

/**
 * reduce throws on an empty iterable, so callers must pass at least one rect; both call sites in
 * this file pass non-empty lists.
 */
internal fun unionBounds(rects: Iterable<Rect>): Rect = rects.reduce { a, b ->
    Rect(
        left = min(a.left, b.left),
        top = min(a.top, b.top),
        right = max(a.right, b.right),
        bottom = max(a.bottom, b.bottom),
    )
}

/**
 * Returns the Euclidean gap between the rects' nearest edges, or 0 when they overlap or touch.
 * Example: (0,0,10,10) and (13,14,20,20) give dx 3 and dy 4, so the distance is 5.
 */
internal fun Rect.distanceTo(other: Rect): Float {
    val dx = max(left - other.right, max(other.left - right, 0f))
    val dy = max(top - other.bottom, max(other.top - bottom, 0f))
    return hypot(dx.toDouble(), dy.toDouble()).toFloat()
}

/**
 * Compares each item only with the first member of the newest group. A group is therefore a run of
 * consecutive members that share a non-null groupKey and clusterKey and can both cluster
 * transparently. Any break starts a new group, even if a later run would match an earlier one.
 */
internal fun groupAdjacent(items: List<GlassMemberSnapshot>): List<MutableList<GlassMemberSnapshot>> {
    val groups = mutableListOf<MutableList<GlassMemberSnapshot>>()
    items.forEach { item ->
        val group = groups.lastOrNull()
        val first = group?.first()
        if (
            group != null && first != null &&
            haveSameKey(item, first) &&
            first.canClusterTransparently && item.canClusterTransparently &&
            item.clusterKey == first.clusterKey
        ) group.add(item) else groups.add(mutableListOf(item))
    }
    return groups
}

/**
 * Maps each member identity to the union of its group's layoutRects, with groups built by
 * groupAdjacent over members whose rects are renderable; members with non-renderable rects get no
 * entry.
 */
internal fun boundsByKey(
    ambient: List<GlassMemberSnapshot>,
    exactAmbient: Set<Any> = emptySet(),
): Map<Any, Rect> =
    ambient.filter { it.rect.isRenderablePolicySize }.let(::groupAdjacent)
        .flatMap { group ->
            val bounds =
                group
                    .filterNot { it.identity in exactAmbient }
                    // Members in exactAmbient are left out of the union but are still mapped to it.
                    .map { it.layoutRect }
                    .takeIf { it.isNotEmpty() }
                    ?.let(::unionBounds)
            // When every member of a group is in exactAmbient, the bounds are null and the group
            // adds no entries; on a repeated identity, toMap keeps the last pair.
            group.mapNotNull { member -> bounds?.let { member.identity to it } }
        }
        .toMap()

/**
 * The default maxRadius comes from the layoutRect sizes of renderable items and is passed
 * unchanged into the result.
 */
internal fun mergeItems(
    items: List<GlassMemberSnapshot>,
    mergeDistancePx: Float,
    maxRadius: Size? = largestSize(items.filter { it.rect.isRenderablePolicySize }.map { it.layoutRect.size }),
): GlassClusterModel {
    requireFiniteNonNegative("mergeDistancePx", mergeDistancePx)
    val visible = items.filter { it.rect.isRenderablePolicySize }
    val groups = visible.let(::groupAdjacent)
    // Group bounds for the distance checks union rect, whereas boundsByKey unions layoutRect.
    val bounds = groups.map { group -> unionBounds(group.map(GlassMemberSnapshot::rect)) }
    val remaining = groups.indices.toMutableList()
    val clusters = mutableListOf<GlassCluster>()
    val overflow = mutableListOf<GlassClusterOverflow>()

    while (remaining.isNotEmpty()) {
        // Seeds a component with the lowest remaining group index. The cursor loop then scans the
        // growing selected list, so merging is transitive: A near B and B near C puts all three in
        // one component even when A and C are far apart.
        val selected = mutableListOf(remaining.removeAt(0))
        var cursor = 0
        while (cursor < selected.size) {
            val current = selected[cursor]
            val currentGroup = groups[current]
            val currentReference = currentGroup.first()
            val iterator = remaining.iterator()
            while (iterator.hasNext()) {
                val candidate = iterator.next()
                val candidateGroup = groups[candidate]
                val candidateReference = candidateGroup.first()
                val currentMergeable = currentReference.canClusterTransparently
                val candidateMergeable = candidateReference.canClusterTransparently
                // The gap must be strictly below the threshold, so with mergeDistancePx 0,
                // touching groups merge only through a link. Links are matched by reference
                // equality in either direction, between any members of the two groups.
                val spatialMerge = currentMergeable && candidateMergeable &&
                    (bounds[current].distanceTo(bounds[candidate]) < mergeDistancePx ||
                        currentGroup.any { member ->
                            candidateGroup.any { member.link === it.identity || it.link === member.identity }
                        })
                // The first members of both groups must also have equal clusterKeys, so a link
                // alone cannot join groups whose clusterKeys differ.
                val connected = currentMergeable && candidateMergeable &&
                    currentReference.clusterKey == candidateReference.clusterKey &&
                    spatialMerge
                if (connected) {
                    selected.add(candidate)
                    iterator.remove()
                }
            }
            cursor += 1
        }

        // Sorting lets the first four indices split into runs of consecutive indices. Example:
        // selected [2,3,5,6,7] yields clusters [2,3] and [5,6], then [7] alone, plus an overflow
        // entry naming every member of all five groups with count 1.
        selected.sort()
        var subgroup = mutableListOf<Int>()
        selected.take(4).forEach { index ->
            if (subgroup.isNotEmpty() && subgroup.last() != index - 1) {
                clusters.add(subgroup.toGroup(groups)); subgroup = mutableListOf()
            }
            subgroup.add(index)
        }
        // Adds the final run; selected always holds at least the seed, so subgroup is non-empty
        // here.
        clusters.add(subgroup.toGroup(groups))
        // Only the first four groups form shared clusters; every further group stands alone
        // and the whole component is reported as overflow.
        selected.drop(4).forEach { index ->
            clusters.add(listOf(index).toGroup(groups))
        }
        if (selected.size > 4) {
            overflow.add(GlassClusterOverflow(selected.flatMap { groups[it] }.map(GlassMemberSnapshot::identity), selected.size - 4))
        }
    }
    // Orders clusters by the position of each cluster's first member in visible, found through
    // snapshot equality.
    val ordered = clusters.sortedBy { visible.indexOfFirst { item -> item == it.members.first() } }
    return GlassClusterModel(ordered, maxRadius, overflow)
}

/**
 * Turns group indices into a cluster that holds those groups in index order.
 */
private fun List<Int>.toGroup(groups: List<List<GlassMemberSnapshot>>) =
    GlassCluster(map(groups::get))

internal fun remapItems(
    source: GlassClusterModel,
    sourceMembers: List<GlassMemberSnapshot>,
    targetMembers: List<GlassMemberSnapshot>,
    maxRadius: Size?,
): GlassClusterModel? {
    // Reuse needs a positional one-to-one pairing between non-empty lists of equal size; null
    // tells the caller to compute a new model instead.
    if (targetMembers.size != sourceMembers.size || targetMembers.isEmpty()) return null
    // The offset comes from the first pair. For example, source top-left (10,20) and target
    // (13,20) give (3,0), and every other pair must move by this same offset.
    val translation = targetMembers.first().rect.topLeft - sourceMembers.first().rect.topLeft
    if (!translation.x.isWholeNumber() || !translation.y.isWholeNumber()) return null
    val translated =
        targetMembers.indices.associateBy(
            { targetMembers[it].identity },
            { index ->
                val source = sourceMembers[index]
                val target = targetMembers[index]
                // Each target must equal its source shifted by the offset in rect, layoutRect and
                // sampleLayoutRect, with all other fields unchanged, and both rects need
                // whole-number edges. Any mismatch returns null from remapItems.
                if (
                    target != source.copy(
                        rect = source.rect.translate(translation),
                        layoutRect = source.layoutRect.translate(translation),
                        sampleLayoutRect = source.sampleLayoutRect.translate(translation),
                    ) || !source.rect.isIntegralClusterBounds() || !target.rect.isIntegralClusterBounds()
                ) return null
                target
            },
        )
    // Keeps the source's cluster layout and overflow, swapping each member for the target snapshot
    // that has the same identity.
    return GlassClusterModel(source.surfaces.map { cluster ->
        GlassCluster(cluster.memberGroups.map { group -> group.map { member -> translated.getValue(member.identity) } })
    }, maxRadius, source.overflow)
}

/**
 * [GlassMergeKey] under the field names [toMergeKey] uses,
 * given in the key's declaration order: the input host, its enabled flag, the quality fraction,
 * the layer's optics, then the resolved style values and the layer's light alignment.
 */
private fun mergeKeyOf(
    backdrop: GlassInputHost,
    fading: Boolean,
    zIndex: Float,
    scope: GlassOptics,
    optics: ResolvedGlassOptics,
    surface: Float,
    specular: Float,
    highlightPower: Float,
    rimShadow: Color,
    rimWidth: Float,
    ambientResponse: Float,
    aberration: Float,
    aberrationLawKey: Float,
    contrast: Float,
    whitePoint: Float,
    saturation: Float,
    normalMap: Float,
    absorption: Float,
    coordinateScope: Alignment,
    layoutDirection: LayoutDirection,
    alpha: Float,
) = GlassMergeKey(
    input = backdrop,
    expandLayerBounds = fading,
    qualityFraction = zIndex,
    optics = scope,
    resolvedOptics = optics,
    surfaceProfile = surface,
    specularIntensity = specular,
    specularExponent = highlightPower,
    edgeShadow = rimShadow,
    edgeSoftnessPx = rimWidth,
    ambientResponse = ambientResponse,
    chromaticAberrationStrength = aberration,
    chromaticAberrationMode = aberrationLawKey,
    contrast = contrast,
    whitePoint = whitePoint,
    chromaMultiplier = saturation,
    contentNormalBlend = normalMap,
    fresnelExponent = absorption,
    lightAlignment = coordinateScope,
    layoutDirection = layoutDirection,
    alpha = alpha,
)

/** The clusters' groups under the name [remapItems] reads them by. */
private val GlassCluster.memberGroups: List<List<GlassMemberSnapshot>> get() = groups

/**
 * The merge helpers above under the names GlassTransitions, GlassPlacementPlan and
 * GlassMergedField call them by.
 */
internal object ItemMerger {
    fun unionBounds(rects: Iterable<Rect>): Rect = app.glass.unionBounds(rects)

    fun boundsDistance(a: Rect, b: Rect): Float = a.distanceTo(b)

    fun boundsByKey(
        members: List<GlassMemberSnapshot>,
        excludedIdentities: Set<Any> = emptySet(),
    ): Map<Any, Rect> = app.glass.boundsByKey(members, excludedIdentities)

    fun haveSameKey(a: GlassMemberSnapshot, b: GlassMemberSnapshot): Boolean = app.glass.haveSameKey(a, b)

    /**
     * Calls mergeItems without maxRadius, so the default derived from the members' layoutRect
     * sizes applies.
     */
    fun mergeItems(members: List<GlassMemberSnapshot>, threshold: Float): GlassClusterModel =
        app.glass.mergeItems(members, threshold)

    fun isValidBounds(rect: Rect): Boolean = rect.isRenderablePolicySize
}
