/*
 * Modifier node that links a GlassMemberBinding to the nearest ancestor GlassContainer, found by
 * the traversal key GlassSingleton. On attach and on each placement it looks up that container
 * again, moves its registration from the old container to the new one, and points the binding's
 * layer handle at it. On detach, or when the binding is swapped for an unequal one, it clears the
 * binding's render node and render effect, sets its alpha back to 1 and unlinks itself.
 * Unplacement sets a pending flag and asks the container to lay out again once, and the next
 * onPlaced clears the flag and invalidates again.
 */
package app.glass

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.UnplacedAwareModifierNode
import androidx.compose.ui.node.findNearestAncestor
import androidx.compose.ui.node.requireLayoutCoordinates
import app.GlassHost

internal class GlassMemberNode(
    owner: GlassMemberBinding,
    internal var phase: MemberPhase,
    internal var groupKey: Any?,
) : Modifier.Node(), LayoutAwareModifierNode, TraversableNode,
    UnplacedAwareModifierNode {

    internal var binding: GlassMemberBinding = owner
        private set
    internal var layer: GlassContainer? = null
        private set

    /**
     * True from onUnplaced until the next onPlaced or onDetach; it is exposed as isPendingAttach
     * and isHidden.
     */
    private var pendingAttach = false

    val isPendingAttach: Boolean get() = pendingAttach

    fun setBinding(newBinding: GlassMemberBinding) {
        if (binding === newBinding) return
        // An equal but distinct binding takes over from the old one through takeFrom, without the
        // teardown below, so the layer and member link are not reset.
        if (binding == newBinding) {
            newBinding.takeFrom(binding)
            binding = newBinding
            return
        }
        // An unequal binding gets the same release as onDetach: no render node, no effect, alpha
        // 1, and no member node.
        binding.layerHandle?.setRenderNode(null)
        binding.layer?.setRenderEffect(null)
        binding.layer?.setAlpha(1f)
        binding.setMemberNode(null)
        binding = newBinding
        // Attach to the new binding only while attached; otherwise onAttach does it later.
        if (isAttached) {
            newBinding.setMemberNode(this)
            updateLayer()
        }
    }

    /**
     * Every member node reports the same EmptyValue object as its key.
     */
    override val traverseKey: Any get() = EmptyValue

    override fun onAttach() {
        binding.setMemberNode(this)
        updateLayer()
    }

    override fun onPlaced(coordinates: LayoutCoordinates) {
        // The flag is read before it is cleared so the container found by updateLayer is
        // invalidated once after the node comes back, as in unplaced, then placed, then one
        // invalidateLayout.
        val shouldInvalidate = pendingAttach
        pendingAttach = false
        updateLayer()
        if (shouldInvalidate) invalidate()
    }

    override fun onUnplaced() {
        // The flag stops repeat invalidations until onPlaced clears it.
        if (isAttached && !pendingAttach) {
            pendingAttach = true
            invalidate()
        }
    }

    fun updateLayer() {
        if (!isAttached) return
        // Null when no ancestor has the GlassSingleton key or when that ancestor is not a
        // GlassContainer.
        val nextLayer = findNearestAncestor(GlassSingleton) as? GlassContainer
        if (layer !== nextLayer) {
            // physical is true only when going from no layer to a layer.
            val hadLayer = layer != null
            layer?.removeComponent(this, physical = false)
            layer = nextLayer
            nextLayer?.addComponent(this, physical = !hadLayer)
        }
        // This runs on every call, even when the container has not changed, so the handle always
        // follows the current layer.
        binding.layerHandle?.setRenderNode(nextLayer as GlassHost?)
    }

    fun invalidate() {
        layer?.invalidateLayout()
    }

    fun isIdentityTransform(coordinates: LayoutCoordinates): Boolean {
        // Matrix(transform) wraps this same array, so transformFrom writes the result straight
        // into transform.
        val transform = Matrix().values
        coordinates.transformFrom(requireLayoutCoordinates(), Matrix(transform))
        // Ignore translation: only the linear part of the transform is compared.
        transform[12] = 0f
        transform[13] = 0f
        transform[14] = 0f
        return transform.contentEquals(Matrix().values)
    }

    override fun onDetach() {
        // Uses removeComponent's default physical argument, unlike the explicit false used when
        // switching containers.
        layer?.removeComponent(this)
        pendingAttach = false
        layer = null
        binding.layerHandle?.setRenderNode(null)
        binding.layer?.setRenderEffect(null)
        binding.layer?.setAlpha(1f)
        binding.setMemberNode(null)
    }

    // The names GlassContainer and the reconciler use for the members above.
    internal val state: GlassMemberBinding get() = binding
    internal val owner: GlassMemberBinding get() = binding
    internal val container: GlassContainer? get() = layer
    internal val isHidden: Boolean get() = isPendingAttach
    internal val transition: MemberPhase get() = phase

    internal fun isInside(coordinates: LayoutCoordinates): Boolean = isIdentityTransform(coordinates)

    internal fun onContainerPlaced() = updateLayer()
}

private fun GlassLayer.setRenderEffect(effect: RenderEffect?) {
    renderEffect = effect
}

private fun GlassLayer.setAlpha(value: Float) {
    layerAlpha = value
}
