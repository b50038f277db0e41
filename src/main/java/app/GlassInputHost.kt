/*
 * Records a layout's drawn content into a retained graphics layer, so glass elements can draw it
 * again as their backdrop. On each draw pass the modifier node records the content, draws the
 * layer in place, then bumps the input's version and calls every registered sampler. Samplers read
 * the layer, its coordinates and a version snapshot to learn what changed. Placement stores the
 * coordinates that sampler offsets are measured from, and detaching releases the layer and clears
 * both.
 */
package app

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.Modifier.Node

/**
 * The backdrop a glass element samples. [Static] samples nothing, so the element is drawn with
 * its plain fallback material.
 */
interface GlassInputHost {
    object Static : GlassInputHost
}

/**
 * A backdrop recorded from the content that [Modifier.glassInput] is put on. Glass elements
 * given it as their input sample that content behind them.
 */
class GlassInputLayer : GlassInputHost {
    internal var layer: GraphicsLayer? = null
    internal var coordinates: LayoutCoordinates? = null

    /** Grows by one each time the content is recorded again. */
    internal var version: Long = 0L
        private set
    /**
     * A LinkedHashSet drops a second registration of the same lambda and calls samplers in the
     * order they were added.
     */
    private val samplers = LinkedHashSet<() -> Unit>()

    internal fun snapshot(): InputSnapshot = InputSnapshot(this, version)

    internal val isRecorded: Boolean
        get() = layer?.isReleased == false && version > 0L

    /** Where [sampler] sits in the recorded content's coordinates. */
    internal fun offsetOf(sampler: LayoutCoordinates): Offset? {
        val own = coordinates?.takeIf { it.isAttached } ?: return null
        // Example: input content at the root origin and a sampler placed at (60, 100) give (60,
        // 100).
        return if (sampler.isAttached) own.localPositionOf(sampler, Offset.Zero) else null
    }

    internal fun draw(scope: DrawScope) {
        val recorded = layer?.takeIf { isRecorded } ?: return
        scope.drawLayer(recorded)
    }

    /** [onChanged] runs each time the content is recorded again, until it is removed. */
    internal fun addSampler(onChanged: () -> Unit) {
        samplers += onChanged
    }

    internal fun removeSampler(onChanged: () -> Unit) {
        samplers -= onChanged
    }

    internal fun recorded() {
        version++
        samplers.toList().forEach { it() }
    }
}

/**
 * Records this content as the backdrop [input] gives to glass elements. The content is drawn in
 * a layer of its own, so it is recorded again only when it changes.
 */
fun Modifier.glassInput(input: GlassInputLayer): Modifier =
    this.graphicsLayer().then(GlassInputElement(input))

private data class GlassInputElement(val input: GlassInputLayer) : ModifierNodeElement<GlassInputNode>() {
    override fun create() = GlassInputNode(input)

    override fun update(node: GlassInputNode) {
        node.input = input
    }
}

private class GlassInputNode(var input: GlassInputLayer) : Node(), DrawModifierNode, LayoutAwareModifierNode {
    override fun onPlaced(coordinates: LayoutCoordinates) {
        input.coordinates = coordinates
    }

    override fun ContentDrawScope.draw() {
        val target = input.layer?.takeUnless { it.isReleased }
            ?: requireGraphicsContext().createGraphicsLayer().also { input.layer = it }
        target.record { this@draw.drawContent() }
        drawLayer(target)
        input.recorded()
    }

    override fun onDetach() {
        input.layer?.let { requireGraphicsContext().releaseGraphicsLayer(it) }
        input.layer = null
        input.coordinates = null
    }
}
