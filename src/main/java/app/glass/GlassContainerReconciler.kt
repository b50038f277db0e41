package app.glass

import androidx.compose.ui.geometry.Rect as g
import androidx.compose.ui.geometry.Rect
import app.glass.graph.BoundHandle
import app.glass.GlassLayerHandle as GlassItem
import app.glass.GlassLayer
import app.glass.GlassLayer as GlassTarget
import app.PerformanceMode
import app.glass.traceSection as glassTrace
import androidx.compose.ui.node.requireDensity
import kotlin.math.ceil
import kotlin.math.max

/**
 * Reconciles the container's current [GlassClusterModel] into the flat [GlassItem]s the graph draws.
 *
 * A singleton surface reuses its member's own item, while a merged surface keeps one live layer and
 * one `BoundHandle` per surface, updated in place on every reconcile.
 */
internal class GlassContainerReconciler(
    /** The container whose clusters this reconciles; it also hosts the merged layers made here. */
    private val frameHost: GlassContainer,
) {

    /** One live merged backing item per model-surface entry. */
    private class Entry(
        val handle: BoundHandle<GlassNodeConfiguration>,
        val target: GlassLayer,
        val shared: Boolean,
        var config: GlassNodeConfiguration,
        var bounds: g,
        var children: List<GlassItem>,
    )

    /**
     * Keys are lists, so equality is by element. The same nodes in the same order map back to the
     * same entry.
     */
    private val entriesByKey = HashMap<List<Any>, Entry>()

    /** Bounds and layer of every drawn surface, for the budget check. */
    private var shapeRecords: List<Pair<g, GlassLayer>> = emptyList()

    /** Last reconciled model; kept only while every group of it is a singleton. */
    private var lastSnapshot: GlassClusterModel? = null
    private var cachedResult: List<GlassItem> = emptyList()

    /** Reconciles the container's current cluster and returns the flat items the graph draws. Cached. */
    fun reconcile(): List<GlassItem> = glassTrace("HazeGlass.containerReconcile") {
        val model = frameHost.currentCluster
        // The identity check means only the same model instance hits the cache. An equal but newly
        // built model always goes through the full rebuild.
        if (model === lastSnapshot) {
            return cachedResult
        }
        val prevShapeRecords = shapeRecords
        val offset = frameHost.containerDistance
        // Only a whole-pixel shift of the same clusters: translate the existing entries instead of rebuilding.
        if (lastSnapshot != null && lastSnapshot === frameHost.previousCluster &&
            frameHost.densityScale.isWholeNumber() &&
            entriesByKey.values.all { entry ->
                entry.bounds.isIntegralClusterBounds() && entry.bounds.translate(offset).isIntegralClusterBounds()
            }
        ) {
            // This path keeps each entry's config and children and only moves its bounds. The
            // handles stay the same, so the cached items can be returned unchanged.
            for (entry in entriesByKey.values) {
                entry.bounds = entry.bounds.translate(offset)
                entry.handle.update(entry.config, entry.bounds, entry.children)
                entry.target.moveTo(entry.bounds.topLeft)
            }
            // Shape records shift by the same offset so that fitsWithinBudget keeps matching what
            // is drawn.
            shapeRecords = prevShapeRecords.map { (bounds, layer) -> bounds.translate(offset) to layer }
            lastSnapshot = model
            return cachedResult
        }
        val scale = frameHost.densityScale
        // Prune layers/handles of vanished merged groups.
        val liveKeys =
            model.surfaces.filterNot { it.isSingleLeaf }.map { it.distinctNodes }.toSet()
        // The key list is copied before removing, so the HashMap is never changed while its keys
        // are being iterated.
        for (key in entriesByKey.keys.filterNot { it in liveKeys }) {
            entriesByKey.remove(key)?.handle?.remove()
        }
        val items = ArrayList<GlassItem>()
        val records = ArrayList<Pair<g, GlassLayer>>()
        for (surface in model.surfaces) {
            val ordered = surface.members
            val leaves = surface.leafNodes
            val childItems = leaves.mapNotNull { it.owner.layerHandle }
            // Skip surfaces with a leaf that has no item yet.
            if (childItems.size != leaves.size) continue

            if (surface.isSingleLeaf) {
                val child = childItems.single()
                items += child
                leaves.single().owner.layer?.let { records += ordered.single().layoutRect to it }
                continue
            }
            val fields = surface.groups.map { group ->
                if (group.size > 1) {
                    GlassPlacementPlan(group, frameHost.requireDensity())
                } else {
                    GlassMemberMeasurable(group.single())
                }
            }
            val union = (
                ordered.flatMap { member -> listOf(member.anchorRect, member.shapeRect) } +
                    fields.map { it.bounds }
                ).unionRect()
            val bounds = union.inflate(scale)
            // When there is no optical size, the surface is not drawn. A live entry is kept for
            // it.
            val optical = model.opticalSize ?: continue

            val opticalPacked = optical
            val mergedField = GlassMergedField(
                members = fields.map { it.measure(bounds.topLeft.packedValue) },
                mergeDistancePx = scale,
                opticalSize = opticalPacked,
            )
            // Members that are not a GlassMemberNode count as a blur of 1.
            val maxBlurPx = ordered.maxOfOrNull { member ->
                (member.identity as? GlassMemberNode)?.owner?.blurPx ?: 1f
            } ?: 1f
            val energyBlurPx = max(maxBlurPx, mergedField.members.maxOf { it.energyBlurPx })
            val first = ordered.first()
            val fieldConfig = GlassNodeConfiguration(
                GlassStyle.DEFAULT,
                PerformanceMode.Scaled(first.key.qualityFraction),
                null,
                surfaceSnapshot = GlassSurfaceSnapshot(
                    first.key,
                    first.material,
                    mergedField,
                    opticalPacked,
                    energyBlurPx,
                ),
            )
            val groupKey = surface.distinctNodes
            // The layer and binding are created only the first time a group key is seen. The first
            // leaf must already have a layer, or checkNotNull throws.
            val entry = entriesByKey.getOrPut(groupKey) {
                val targetLayer = GlassLayer().also { layer ->
                    layer.renderContext = checkNotNull(leaves.first().owner.layer).renderContext
                    layer.host = frameHost
                }
                val proxiedMembers = ordered.any { it.identity is GlassMemberNode }
                fun backdrop(): GlassTarget = targetLayer
                Entry(
                    handle = childItems.first().bind({ backdrop() }, fieldConfig, bounds, childItems, proxiedMembers),
                    target = targetLayer,
                    shared = proxiedMembers,
                    config = fieldConfig,
                    bounds = bounds,
                    children = childItems,
                )
            }
            // Every pass pushes the current state into the handle. It is also stored so the
            // translate path can reuse it.
            entry.handle.update(fieldConfig, bounds, childItems)
            entry.config = fieldConfig
            entry.bounds = bounds
            entry.children = childItems
            entry.target.moveTo(bounds.topLeft)
            items += entry.handle.item
            records += bounds to entry.target
        }
        shapeRecords = records
        cachedResult = items
        // Only an all-singleton model is remembered. Otherwise the next call skips both the
        // identity cache and the translate path and rebuilds in full.
        lastSnapshot = if (model.surfaces.all { surface -> surface.groups.all { it.size == 1 } }) {
            model
        } else {
            null
        }
        cachedResult
    }

    /** Checks that [clusterBounds] plus every overlapping refraction plan fit the element budget. */
    fun fitsWithinBudget(clusterBounds: g): Boolean {
        val width = ceil(clusterBounds.right - clusterBounds.left).toInt()
        val height = ceil(clusterBounds.bottom - clusterBounds.top).toInt()
        if (!RefractionPass.isValidPackedSize(
                width.toLong() shl 32 or (height.toLong() and 0xffffffffL)
            )
        )
            return false
        // The area is kept as a Long. For example, 5000×5000 = 25,000,000, which already exceeds
        // the budget.
        var used = width.toLong() * height
        for ((bounds, layer) in shapeRecords) {
            val coordinates = layer.pass?.params?.coordinates ?: continue
            val size = coordinates.sampleSize / coordinates.scaleFactor
            val origin = bounds.topLeft.minus(
                coordinates.materialOrigin / coordinates.scaleFactor,
            )
            if (!Rect(origin, size).overlaps(clusterBounds)) continue

            val area = (layer.refractionResult as? RefractionResult.Runtime)?.plan
                ?.computeArea() ?: continue

            // Total budget of 16777216 target elements.
            if (area > 16777216L - used) return false
            used += area
        }
        // This catches a cluster whose area alone exceeds the budget when no plan is counted.
        return used <= 16777216L
    }

    /** Releases every handle and clears all cached state. */
    fun reset() {
        for (entry in entriesByKey.values) entry.handle.remove()
        entriesByKey.clear()
        shapeRecords = emptyList()
        lastSnapshot = null
        cachedResult = emptyList()
    }

    /** Drops every entry whose key contains [inst]. */
    fun removeEntriesContaining(inst: GlassMemberNode) {
        // Clearing the snapshot forces the next reconcile to do a full rebuild.
        lastSnapshot = null
        // This filter also copies the keys first, for the same reason.
        for (key in entriesByKey.keys.filter { inst in it }) {
            entriesByKey.remove(key)?.handle?.remove()
        }
    }
}

// The names reconcile() uses for the cluster helpers of GlassLayoutUtils and ItemMerger.kt.
private val GlassCluster.isSingleLeaf: Boolean get() = GlassLayoutUtils.isSingleLeaf(this)
private val GlassCluster.leafNodes: List<GlassMemberNode> get() = GlassLayoutUtils.leafNodes(this)
private val GlassCluster.distinctNodes: List<Any> get() = GlassLayoutUtils.distinctNodes(this)

private fun List<g>.unionRect(): g = unionBounds(this)

/** The refraction multiplier a merged member's blur energy is counted from. */
private val GlassMergedMember.energyBlurPx: Float get() = refractionMultiplier

private object RefractionPass {
    fun isValidPackedSize(packedSize: Long): Boolean = app.glass.isValidPackedSize(packedSize)
}
