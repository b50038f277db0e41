/*
 * Modifier element that creates a GlassMemberNode for a binding. When the element changes, it
 * pushes the new group key, transition and binding into the existing node.
 */
package app.glass

import androidx.compose.ui.node.ModifierNodeElement
import app.GlassClusterResult

/**
 * Compose compares elements with the equals generated from these three values to decide whether
 * update runs.
 */
internal data class GlassMemberElement(
    private val binding: GlassMemberBinding,
    private val configuration: GlassNodeConfiguration,
    private val factory: GlassClusterResult<GlassNodeConfiguration>,
) : ModifierNodeElement<GlassMemberNode>() {
    override fun create(): GlassMemberNode =
        GlassMemberNode(
            owner = binding,
            phase = configuration.memberTransition,
            groupKey = configuration.groupKey,
        )

    /**
     * groupKey and binding are always reassigned, but only a changed memberTransition invalidates
     * the node.
     */
    override fun update(node: GlassMemberNode) {
        node.groupKey = configuration.groupKey
        if (node.phase != configuration.memberTransition) {
            node.phase = configuration.memberTransition
            node.invalidate()
        }
        node.setBinding(binding)
    }
}
