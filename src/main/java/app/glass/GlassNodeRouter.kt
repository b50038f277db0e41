/*
 * Tracks the graphics layers of one glass composite's render stages in two parallel arrays: each
 * slot's layer and the graphics context that created it. Callers acquire a slot to get a live
 * layer, created on demand, and release stages in groups as features switch off. updateInteraction
 * and updateAll switch whole groups at once. Every release passes the slot's cached context to
 * applyInput first, so a layer goes back to the context that made it. releaseAll empties every
 * slot and scope together.
 */
package app.glass

import androidx.compose.ui.graphics.layer.GraphicsLayer as c
import androidx.compose.ui.graphics.GraphicsContext as y
import androidx.compose.ui.unit.IntSize

/**
 * Owns one composite's liquid-glass graph children in slots indexed by [GlassLayerKind].
 *
 * The router caches the effective input beside every live child. A child is released through
 * its cached input, falling back to the input passed by the caller.
 */
internal class GlassNodeRouter {
    /**
     * Both arrays are indexed by slot ordinal. sources[i] is the context cached for nodes[i], and
     * it is null when none is cached.
     */
    private val nodes = arrayOfNulls<c>(GlassLayerKind.entries.size)
    private val sources = arrayOfNulls<y>(GlassLayerKind.entries.size)

    /**
     * The setter goes through setNode, so assigning a different layer drops the cached context.
     */
    var sourceNode: c?
        get() = getNode(GlassLayerKind.Source)
        set(value) = setNode(GlassLayerKind.Source, value)
    /**
     * These accessors return the slot's layer even when it is released. Use the has properties
     * below to test liveness.
     */
    val blurHorizontalNode: c? get() = getNode(GlassLayerKind.BlurHorizontal)
    val blurredNode: c? get() = getNode(GlassLayerKind.Blurred)
    val depthMixedNode: c? get() = getNode(GlassLayerKind.DepthMixed)
    val opticalNode: c? get() = getNode(GlassLayerKind.Optical)
    val refractionDetailNode: c? get() = getNode(GlassLayerKind.RefractionDetail)
    val refractionDetailCoverageNode: c? get() = getNode(GlassLayerKind.RefractionDetailCoverage)
    val refractionCompositeNode: c? get() = getNode(GlassLayerKind.RefractionComposite)
    val interactionOpticalNode: c? get() = getNode(GlassLayerKind.InteractionOptical)
    val interactionDetailNode: c? get() = getNode(GlassLayerKind.InteractionDetail)
    val interactionDetailCoverageNode: c? get() = getNode(GlassLayerKind.InteractionDetailCoverage)
    val interactionCompositeNode: c? get() = getNode(GlassLayerKind.InteractionComposite)
    val interactionLightingNode: c? get() = getNode(GlassLayerKind.InteractionLighting)
    val rimNode: c? get() = getNode(GlassLayerKind.Rim)

    /**
     * A slot counts as active only when it holds a node that is not released.
     */
    val hasSource: Boolean get() = isNodeActive(GlassLayerKind.Source)
    val hasBlurHorizontal: Boolean get() = isNodeActive(GlassLayerKind.BlurHorizontal)
    val hasBlurred: Boolean get() = isNodeActive(GlassLayerKind.Blurred)
    val hasDepthMixed: Boolean get() = isNodeActive(GlassLayerKind.DepthMixed)
    val hasOptical: Boolean get() = isNodeActive(GlassLayerKind.Optical)
    val hasRefractionDetail: Boolean get() = isNodeActive(GlassLayerKind.RefractionDetail)
    val hasRefractionDetailCoverage: Boolean get() = isNodeActive(GlassLayerKind.RefractionDetailCoverage)
    val hasRefractionComposite: Boolean get() = isNodeActive(GlassLayerKind.RefractionComposite)
    val hasInteractionOptical: Boolean get() = isNodeActive(GlassLayerKind.InteractionOptical)
    val hasInteractionDetail: Boolean get() = isNodeActive(GlassLayerKind.InteractionDetail)
    val hasInteractionDetailCoverage: Boolean get() = isNodeActive(GlassLayerKind.InteractionDetailCoverage)
    val hasInteractionComposite: Boolean get() = isNodeActive(GlassLayerKind.InteractionComposite)
    val hasInteractionLighting: Boolean get() = isNodeActive(GlassLayerKind.InteractionLighting)
    val hasRim: Boolean get() = isNodeActive(GlassLayerKind.Rim)

    /**
     * Detached first in updateAll and releaseAll, before any slot is released.
     */
    val tracker: LayerHolder = LayerHolder()

    /**
     * Only releaseAll writes this here, resetting it to null.
     */
    var scope: IntSize? = null

    /**
     * Each acquire returns the slot's live layer unchanged, so repeated calls share one layer per
     * slot.
     */
    fun acquireSource(input: y): c = acquireNode(GlassLayerKind.Source, input)
    fun acquireBlurred(input: y): c = acquireNode(GlassLayerKind.Blurred, input)
    fun acquireBlurHorizontal(input: y): c = acquireNode(GlassLayerKind.BlurHorizontal, input)
    fun releaseBlurHorizontal(input: y?) =
        releaseNode(GlassLayerKind.BlurHorizontal, input)
    fun acquireDepthMixed(input: y): c = acquireNode(GlassLayerKind.DepthMixed, input)
    fun acquireOptical(input: y): c = acquireNode(GlassLayerKind.Optical, input)
    fun acquireRefractionDetail(input: y): c = acquireNode(GlassLayerKind.RefractionDetail, input)
    fun acquireRefractionDetailCoverage(input: y): c =
        acquireNode(GlassLayerKind.RefractionDetailCoverage, input)
    fun acquireRefractionComposite(input: y): c =
        acquireNode(GlassLayerKind.RefractionComposite, input)
    fun acquireRim(input: y): c = acquireNode(GlassLayerKind.Rim, input)

    /**
     * Releases horizontal blur before the blurred slot. The next acquire of either creates a fresh
     * layer.
     */
    fun refreshBlurred(input: y?) {
        releaseBlurHorizontal(input)
        releaseNode(GlassLayerKind.Blurred, input)
    }

    fun releaseDepthMixed(input: y?) =
        releaseNode(GlassLayerKind.DepthMixed, input)

    fun releaseRim(input: y?) =
        releaseNode(GlassLayerKind.Rim, input)

    fun releaseInteractionOptical(input: y?) =
        releaseNode(GlassLayerKind.InteractionOptical, input)

    fun releaseInteractionLighting(input: y?) =
        releaseNode(GlassLayerKind.InteractionLighting, input)

    fun releaseRefraction(input: y?) {
        releaseNode(GlassLayerKind.RefractionDetail, input)
        releaseNode(GlassLayerKind.RefractionDetailCoverage, input)
        releaseNode(GlassLayerKind.RefractionComposite, input)
    }

    fun releaseInteraction(input: y?) {
        releaseNode(GlassLayerKind.InteractionDetail, input)
        releaseNode(GlassLayerKind.InteractionDetailCoverage, input)
        releaseNode(GlassLayerKind.InteractionComposite, input)
    }

    /**
     * Acquiring is a no-op for live layers, so calling this every frame keeps existing layers.
     * Example: (true, false, false) keeps or creates InteractionOptical, and releases the three
     * spatial slots and lighting.
     */
    fun updateInteraction(
        shouldBuildOptical: Boolean,
        shouldBuildSpatial: Boolean,
        shouldBuildLighting: Boolean,
        input: y,
    ) {
        if (shouldBuildOptical) acquireNode(GlassLayerKind.InteractionOptical, input)
        else releaseInteractionOptical(input)
        if (shouldBuildSpatial) {
            acquireNode(GlassLayerKind.InteractionDetail, input)
            acquireNode(GlassLayerKind.InteractionDetailCoverage, input)
            acquireNode(GlassLayerKind.InteractionComposite, input)
        } else {
            releaseInteraction(input)
        }
        if (shouldBuildLighting) acquireNode(GlassLayerKind.InteractionLighting, input)
        else releaseInteractionLighting(input)
    }

    /**
     * Releases every stage from Source through InteractionComposite. Only interaction lighting and
     * rim survive, and only if their flags are set. Example: (true, false) leaves just the rim
     * slot filled.
     */
    fun updateAll(shouldBuildRim: Boolean, shouldBuildLighting: Boolean, input: y) {
        tracker.detach(input)
        releaseNode(GlassLayerKind.Source, input)
        refreshBlurred(input)
        releaseDepthMixed(input)
        releaseNode(GlassLayerKind.Optical, input)
        releaseRefraction(input)
        updateInteraction(false, false, shouldBuildLighting, input)
        if (shouldBuildRim) acquireRim(input) else releaseRim(input)
    }

    /**
     * Each slot prefers its cached context over input. Already released or empty slots are skipped
     * by applyInput. Afterwards every slot, cached context and scope is cleared regardless of what
     * was released.
     */
    fun releaseAll(input: y?) {
        tracker.detach(input)
        InactiveNodeOrder.forEach { slot ->
            val node = getNode(slot)
            applyInput(node, sources[slot.ordinal] ?: input)
        }
        nodes.fill(null)
        sources.fill(null)
        scope = null
    }

    private fun getNode(slot: GlassLayerKind): c? = nodes[slot.ordinal]

    private fun setNode(slot: GlassLayerKind, value: c?) {
        // The identity comparison means re-setting the same layer keeps its cached context.
        if (nodes[slot.ordinal] !== value) sources[slot.ordinal] = null
        nodes[slot.ordinal] = value
    }

    fun attachSource(node: c, input: y) {
        // For the same layer, this returns before the cached context can be replaced.
        if (sourceNode === node) return
        sourceNode = node
        // Must follow the setter, which has just cleared the cached context for the new layer.
        sources[GlassLayerKind.Source.ordinal] = input
    }

    private fun isNodeActive(slot: GlassLayerKind): Boolean {
        val node = getNode(slot) ?: return false
        return node.isReleased.not()
    }

    /**
     * An active node is returned as is. An empty or released slot gets input.createGraphicsLayer(),
     * cached with this input. A later release then uses that input whatever the caller
     * passes.
     */
    private fun acquireNode(slot: GlassLayerKind, input: y): c {
        val existing = getNode(slot)
        // A released layer is replaced without another release call, since applyInput would skip
        // it anyway.
        if (existing != null && existing.isReleased.not()) return existing

        val created = input.createGraphicsLayer()
        setNode(slot, created)
        // Must come after setNode, which clears the cache when the slot changes layers.
        sources[slot.ordinal] = input
        return created
    }

    private fun releaseNode(slot: GlassLayerKind, input: y?) {
        val node = getNode(slot)
        applyInput(node, sources[slot.ordinal] ?: input)
        // When the slot held a layer, this also clears its cached context, so a later acquire
        // caches the new one.
        setNode(slot, null)
    }
}
