/*
 * Factory whose createRenderer returns a new GlassLayer on each call.
 */
package app.glass

import app.Renderer
import app.RendererFactory

internal object GlassRendererFactory : RendererFactory<GlassNodeConfiguration> {
    override fun createRenderer(): Renderer<GlassNodeConfiguration> = GlassLayer()
}
