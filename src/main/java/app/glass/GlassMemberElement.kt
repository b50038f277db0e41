package app.glass

import androidx.compose.e.p.af

data class GlassMemberElement(
    private val binding: GlassMemberBinding,
    private val configuration: GlassNodeConfiguration,
    private val factory: GlassClusterResult<GlassNodeConfiguration>,
) : af<GlassMemberNode>() {
    override fun a(): GlassMemberNode =
        GlassMemberNode(
            binding = binding,
            payload = configuration.surfaceSnapshot,
            animation = configuration.memberTransition,
        )

    /**
     * payload and binding are always reassigned, but only a changed memberTransition invalidates
     * the node.
     */
    override fun a(node: GlassMemberNode) {
        node.payload = configuration.surfaceSnapshot
        if (node.animation != configuration.memberTransition) {
            node.animation = configuration.memberTransition
            node.invalidate()
        }
        node.binding = binding
    }
}
