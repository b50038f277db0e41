package app.glass

import app.glass.engine.GlassHost

internal class GlassMemberNode(
    owner: GlassMemberBinding,
    internal var phase: MemberPhase,
    internal var payload: Any?,
) : androidx.compose.e.s.c(), androidx.compose.e.p.I, androidx.compose.e.p.aU,
    androidx.compose.e.p.aX {

    internal var binding: GlassMemberBinding = owner
        private set
    internal var layer: GlassContainer? = null
        private set

    private var pendingAttach = false

    val isPendingAttach: Boolean get() = pendingAttach

    fun setBinding(newBinding: GlassMemberBinding) {
        if (binding === newBinding) return
        // An equal but distinct binding takes over the old one's state, so the render node, effect
        // and alpha are not reset.
        if (binding == newBinding) {
            newBinding.takeFrom(binding)
            binding = newBinding
            return
        }
        // A different binding: clear the old one's render node, effect and alpha so it stops
        // showing glass before it is dropped.
        binding.layerHandle?.setRenderNode(null)
        binding.layer?.setRenderEffect(null)
        binding.layer?.setAlpha(1f)
        binding.setMemberNode(null)
        binding = newBinding
        // Attach to the new binding only when L() holds; otherwise l_() does it later.
        if (L()) {
            newBinding.setMemberNode(this)
            updateLayer()
        }
    }

    override fun r_(): Any = EmptyValue

    override fun l_() {
        binding.setMemberNode(this)
        updateLayer()
    }

    override fun a(coordinates: androidx.compose.e.m.A) {
        // Read the flag before clearing it, and invalidate only after updateLayer so any new layer
        // gets the relayout.
        val shouldInvalidate = pendingAttach
        pendingAttach = false
        updateLayer()
        if (shouldInvalidate) invalidate()
    }

    override fun b() {
        // The flag stops repeat invalidations until a(...) clears it.
        if (L() && !pendingAttach) {
            pendingAttach = true
            invalidate()
        }
    }

    fun updateLayer() {
        if (!L()) return
        val nextLayer = androidx.compose.e.p.aW.a(this, GlassSingleton.instance) as? GlassContainer
        if (layer !== nextLayer) {
            // promote is true only when going from no layer to a layer.
            val hadLayer = layer != null
            layer?.removeComponent(this, overlay = false)
            layer = nextLayer
            nextLayer?.addComponent(this, promote = !hadLayer)
        }
        // Runs even when the layer is unchanged, so the handle always tracks the current layer, or
        // null.
        binding.layerHandle?.setRenderNode(nextLayer as GlassHost?)
    }

    fun invalidate() {
        layer?.invalidateLayout()
    }

    fun isIdentityTransform(coordinates: androidx.compose.e.m.A): Boolean {
        val transform = androidx.compose.e.i.N.a()
        coordinates.a(androidx.compose.e.p.k.h(this), transform)
        // Ignore translation: only the linear part of the transform is compared.
        transform[12] = 0f
        transform[13] = 0f
        transform[14] = 0f
        return transform.contentEquals(androidx.compose.e.i.N.a())
    }

    /**
     * Resets the same binding state as setBinding, plus the flag and layer, so a later attach
     * starts fresh.
     */
    override fun j() {
        layer?.removeComponent(this)
        pendingAttach = false
        layer = null
        binding.layerHandle?.setRenderNode(null)
        binding.layer?.setRenderEffect(null)
        binding.layer?.setAlpha(1f)
        binding.setMemberNode(null)
    }
}
