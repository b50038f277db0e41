package app.glass

import app.GlassBrush

/**
 * ## DirectShaderFactory
 *
 * [GlassBrushProvider] that invokes the brush constructor directly on the
 * calling thread.
 */
internal object DirectShaderFactory : GlassBrushProvider {
    /**
     * There is no caching, so every call runs build again on the caller's thread.
     */
    override fun createBrush(build: () -> GlassBrush): GlassBrush = build()
}
