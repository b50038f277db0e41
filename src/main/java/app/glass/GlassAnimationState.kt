/*
 * Holds a RefractionResult and an optional GlassPreparedRender, both reassignable in place.
 */
package app.glass

private class GlassAnimationState(
    var state: RefractionResult,
    var target: GlassPreparedRender?,
)
