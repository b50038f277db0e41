/*
 * Names each layer kind; GlassRetainedLayer pairs one with a packed size, so layers of equal size
 * still differ by kind.
 */
package app.glass

internal enum class GlassLayerKind {
    Source,
    BlurHorizontal,
    Blurred,
    DepthMixed,
    Optical,
    RefractionDetail,
    RefractionDetailCoverage,
    RefractionComposite,
    Rim,
    InteractionOptical,
    InteractionDetail,
    InteractionDetailCoverage,
    InteractionComposite,
    InteractionLighting,
    GroupComposite,
}
