package app

/** Renders one glass surface from its configuration [C]. */
internal interface Renderer<C> {
    fun update(configuration: C)
}

/** Creates the renderers of glass surfaces. */
internal interface RendererFactory<C> {
    fun createRenderer(): Renderer<C>
}

internal typealias GlassClusterResult<C> = RendererFactory<C>
