/*
 * A factory creates renderers; each renderer takes configurations through update and draws its
 * surface, with a node supplying the backdrop.
 */
package app

import androidx.compose.ui.graphics.drawscope.DrawScope

/** Renders one glass surface from its configuration [C]. */
internal interface Renderer<C> {
    fun update(configuration: C)

    /** Draws the surface into [scope], sampling its backdrop through [node]. */
    fun draw(scope: DrawScope, node: GlassNode)
}

/** Creates the renderers of glass surfaces. */
internal interface RendererFactory<C> {
    fun createRenderer(): Renderer<C>
}

internal typealias GlassClusterResult<C> = RendererFactory<C>
